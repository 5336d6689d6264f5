/*
 * Sends one line on the world channel from the chat panel. It opens the panel from the main menu,
 * types into the input form, confirms it and sends, then decodes frame 26 to check the channel
 * byte and the text, and checks that the panel stays open afterwards.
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

/** Chat from the world: main menu, 聊天, the input line's form, 确定, then 发送 on the world channel (26). */
@Config(shadows = StartRun.Screen.class)
public class ChatSendTest extends PhoneTest {
    @Test
    public void theTypedTextGoesOutOnTheWorldChannel() throws Exception {
        View root = world();

        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 667, 285);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 12));
        // The input line under the list opens the form; its 确定 keeps the text for the panel.
        Phone.touch(root, 400, 447);
        // A focused EditText means the input form is open and ready for typing.
        assertTrue(Phone.waitFor(() -> root.getRootView().findFocus() instanceof EditText));
        Phone.type(root.getRootView(), "hello all");
        Phone.idle(500);
        // The form's 确定 keeps the text; only the 发送 touch below sends frame 26.
        Phone.touch(root, 400, 136);
        Phone.idle(1000);
        Phone.touch(root, 50, 448);

        // Channel 1 (world), then the text as u16 byte length and UTF-16 little-endian.
        ByteBuffer payload = ByteBuffer.wrap(server.waitFor(26, 10000).payload).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, payload.get());
        assertEquals("hello all", RegisterTest.string(payload));
        // After sending, the screen is still the chat panel (12).
        assertEquals(12, GameEngine.screenMode);
    }
}
