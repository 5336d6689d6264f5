/*
 * Registers a name that the scripted server refuses with a suggested account, then takes the
 * suggestion. After the first registration, the client must be in state 1 before the touch on
 * 立即使用. That touch sends a second type 2 frame. registrations() keeps the type 2 frames in arrival
 * order, so index 1 is the suggestion, decoded with RegisterTest.string.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import stubs.GameServerStub.Frame;
import unnamed.InputDialog;
import unnamed.MainCanvas;

/** A refused registration with a suggested account: "立即使用" registers the suggestion (type 2 again). */
public class RegisterSuggestedTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/register-suggested.txt";
    }

    @Test
    public void takingTheSuggestedAccountRegistersIt() throws Exception {
        View root = title();
        Phone.touch(root, 745, 325);
        assertTrue(Phone.waitFor(() -> MainCanvas.getInstance().chatSession instanceof InputDialog));
        Phone.idle(500);
        RegisterTest.fill(root, 60, "newuser1");
        RegisterTest.fill(root, 128, "pass123");
        RegisterTest.fill(root, 196, "pass123");
        Phone.touch(root, 400, 250);
        Phone.idle(1000);
        assertNotNull(server.waitFor(2, 10000));
        // State 1 is reached only after the server's refusal has been handled, so the touch that
        // follows has its button.
        assertTrue(inState(1));
        Phone.idle(1000);
        Phone.touch(root, 192, 397);

        assertTrue(Phone.waitFor(() -> registrations().size() == 2));
        // Both strings are read in turn from one little-endian buffer: the suggested account, then
        // its password, as the server's script gave them.
        ByteBuffer payload = ByteBuffer.wrap(registrations().get(1).payload).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("auto0001", RegisterTest.string(payload));
        assertEquals("pw0001", RegisterTest.string(payload));
    }

    /**
     * Re-filters all received frames on each call, so a size of 2 means exactly two registrations
     * have arrived.
     */
    private List<Frame> registrations() {
        return server.getReceived().stream().filter(f -> f.type == 2).collect(Collectors.toList());
    }
}
