/*
 * Deletes a character from the list's action menu and then takes the deletion back. Both the
 * delete (118) and the undo (120) frames must carry the character's id 1001 as a little-endian
 * int. The two passes use the same menu row, so the server's answer dialog has to be closed
 * between them.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** Characters: delete (118) from the list's action menu, then take the deletion back (120). */
public class DeleteCharacterTest extends PhoneTest {
    @Test
    public void theActionMenuDeletesTheCharacterAndTakesItBack() throws Exception {
        View root = title();
        enterAccount(root, "tester1", "secret1");
        toCharacters(root);
        // The first touch opens the action menu; after the pause, the second picks its row.
        Phone.touch(root, 745, 450);
        Phone.idle(500);
        Phone.touch(root, 735, 370);
        assertEquals(1001, ByteBuffer.wrap(server.waitFor(118, 10000).payload).order(ByteOrder.LITTLE_ENDIAN).getInt());

        // The server's answer is shown; its confirm button closes it, and the same menu row now
        // takes the deletion back.
        Phone.idle(1000);
        // The answer dialog's confirm button; closing it lets the next touches reach the menu
        // again.
        Phone.touch(root, 192, 397);
        Phone.idle(500);
        Phone.touch(root, 745, 450);
        Phone.idle(500);
        Phone.touch(root, 735, 370);
        assertEquals(1001, ByteBuffer.wrap(server.waitFor(120, 10000).payload).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }
}
