/*
 * Walks the mail flow from the world through the friend panel's states: 3 is the recipient menu
 * and 6 is the send form. Each panel value is read by reflection on friendPanel. The 128 frame is
 * decoded little-endian, one field after another, so any change to the letter's layout must change
 * these reads in the same order.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * Mail: main menu, 信箱 (the recipient menu), ID查询's form takes the player id, the send form's
 * 输入 takes the message, and 发送 sends the letter to that id (128 sub 1/0).
 */
@Config(shadows = StartRun.Screen.class)
public class MailTest extends PhoneTest {
    @Test
    public void aLetterGoesToThePlayerId() throws Exception {
        View root = world();
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // Cell 10 (信箱: third column, third row) opens the recipient menu (state 3).
        Phone.touch(root, 489, 285);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 13));
        Object mail = field(MainCanvas.getInstance().getGameView(), "friendPanel");
        assertEquals(3, field(mail, "state"));
        // The fourth row, ID查询: a touch focuses it, a second one opens its form.
        Phone.touch(root, 400, 204);
        Phone.idle(500);
        // The same point is touched twice: the first touch only focuses the row, and the 500 ms
        // idle keeps the second from merging with it.
        Phone.touch(root, 400, 204);
        assertTrue(Phone.waitFor(() -> root.getRootView().findFocus() instanceof EditText));
        // Typed into whichever EditText holds focus; 400,92 then confirms the form.
        Phone.type(root.getRootView(), "2002");
        Phone.touch(root, 400, 92);
        Phone.idle(500);
        // The send form (state 6) for id 2002; its 输入 button opens the message form.
        assertTrue(Phone.waitFor(() -> field(mail, "state").equals(6)));
        assertEquals(2002, field(mail, "targetId"));
        Phone.touch(root, 737, 99);
        assertTrue(Phone.waitFor(() -> root.getRootView().findFocus() instanceof EditText));
        Phone.type(root.getRootView(), "hello friend");
        Phone.touch(root, 400, 92);
        Phone.idle(1000);
        assertEquals("hello friend", field(mail, "letter"));
        // 50,448 is the send form's 发送.
        Phone.touch(root, 50, 448);

        // Sub 1/0, the id, two empty item slots (pack index and count -1), no gold, the message
        // as u16 byte length and UTF-16 little-endian.
        ByteBuffer payload = ByteBuffer.wrap(server.waitFor(128, 10000).payload).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, payload.get());
        assertEquals(0, payload.get());
        // After the two sub bytes, the id 2002 follows as a four-byte little-endian int.
        assertEquals(2002, payload.getInt());
        assertEquals(-1, payload.getInt());
        assertEquals(0, payload.getInt());
        // The shared reader from RegisterTest decodes the length-prefixed UTF-16 text at the
        // buffer's position.
        assertEquals("hello friend", RegisterTest.string(payload));
        // The form stays open, emptied for the next letter.
        assertTrue(Phone.waitFor(() -> field(mail, "letter") == null));
        assertEquals(6, field(mail, "state"));
    }
}
