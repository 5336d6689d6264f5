/*
 * Registers an account from the title screen and checks the sent frame and the saved user. The
 * form is an InputDialog set as the canvas's chatSession. Its fields at heights 60, 128 and 196
 * are filled with fill(), and the type 2 payload is decoded with string(). RegisterEmptyNameTest
 * and RegisterSuggestedTest share both helpers. The server's yes shows as state 7 and as the user
 * name saved by the midlet.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import unnamed.InputDialog;
import unnamed.MainCanvas;

/** Register on the title: the form's name and password go out as type 2; the server's yes saves them and lists the servers. */
public class RegisterTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/register.txt";
    }

    @Test
    public void registeringSendsTheTypedAccountAndGoesOnToTheServerList() throws Exception {
        View root = title();
        Phone.touch(root, 745, 325);
        assertTrue(Phone.waitFor(() -> MainCanvas.getInstance().chatSession instanceof InputDialog));
        Phone.idle(500);
        fill(root, 60, "newuser1");
        fill(root, 128, "pass123");
        fill(root, 196, "pass123");
        Phone.touch(root, 400, 250);
        Phone.idle(1000);

        // The payload holds two strings back to back. Each string() call advances the buffer's
        // position, so the reads must follow the sent order.
        ByteBuffer payload = ByteBuffer.wrap(server.waitFor(2, 10000).payload).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("newuser1", string(payload));
        assertEquals("pass123", string(payload));
        assertTrue(inState(7));
        assertEquals("newuser1", MainCanvas.getInstance().midlet.getSavedUser());
    }

    /** Touches the form's field at this height and types into it. */
    static void fill(View root, int y, String text) throws Exception {
        View before = root.findFocus();
        Phone.touch(root, 400, y);
        // Waiting for a different focused EditText proves the touch moved focus to this field, so
        // the text is not typed into the previous one.
        assertTrue(Phone.waitFor(() -> root.findFocus() instanceof EditText && root.findFocus() != before));
        Phone.type(root, text);
        Phone.idle(500);
    }

    /** A string as the client writes it: u16 byte length, UTF-16 little-endian. */
    static String string(ByteBuffer payload) {
        // The length is read in the byte order the caller set on the buffer. For "newuser1", 8
        // UTF-16 characters give 16. A length above 32767 reads as negative, and the array
        // allocation then throws.
        byte[] chars = new byte[payload.getShort()];
        payload.get(chars);
        return new String(chars, StandardCharsets.UTF_16LE);
    }
}
