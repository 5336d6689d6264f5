/*
 * Creates a character by touch alone: log in, open the list, tap the empty slot twice to reach
 * creation, open the name form, type and confirm, then decode the create frame (3) and the enter
 * frame (4) that the stub server received.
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

/** Characters: an empty slot opens the creation screen; its name form sends 3, then enters with 4. */
public class CreateCharacterTest extends PhoneTest {
    @Test
    public void anEmptySlotCreatesANamedCharacterAndEntersWithIt() throws Exception {
        View root = title();
        enterAccount(root, "tester1", "secret1");
        toCharacters(root);
        // The first tap selects the slot and the second opens creation; the pause keeps the two
        // taps from being read as one.
        Phone.touch(root, 400, 150);
        Phone.idle(500);
        Phone.touch(root, 400, 150);
        assertTrue(inState(6));
        Phone.idle(500);
        Phone.touch(root, 30, 450);
        assertTrue(Phone.waitFor(() -> root.findFocus() instanceof EditText));
        Phone.type(root, "Newbie");
        Phone.touch(root, 400, 114);
        Phone.idle(500);

        // slot byte, u16 byte length, UTF-16LE name, head code, role, 2
        ByteBuffer create = ByteBuffer.wrap(server.waitFor(3, 10000).payload).order(ByteOrder.LITTLE_ENDIAN);
        // The frame is read little-endian in field order; only the slot and the name are checked,
        // and the rest is left unread.
        assertEquals(1, create.get());
        // The u16 length is read as a signed short; "Newbie" in UTF-16LE is 12 bytes.
        byte[] name = new byte[create.getShort()];
        create.get(name);
        assertEquals("Newbie", new String(name, StandardCharsets.UTF_16LE));
        // The enter frame starts with a little-endian int, expected to be 1002 for the created
        // character.
        assertEquals(1002, ByteBuffer.wrap(server.waitFor(4, 10000).payload).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }
}
