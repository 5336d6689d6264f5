/*
 * Presses the back key in the world and confirms the exit prompt. It then checks that a new
 * type-300 frame reached the server, that the title is showing and that MainCanvas no longer holds
 * a game view.
 */
package com.renbebex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.MainCanvas;

/** The back key in the world asks 是否退出游戏? (hero below level 20); 确定 leaves for the title. */
@Config(shadows = StartRun.Screen.class)
public class BackKeyExitTest extends PhoneTest {
    @Test
    public void backKeyAndConfirmCloseTheGameConnectionAndShowTheTitle() throws Exception {
        View root = world();
        // The count is taken before the key press, so only frames sent after it can pass the wait.
        long before = disconnects();

        Phone.key(root, KeyEvent.KEYCODE_BACK);
        Phone.idle(500);
        // 确定 under the prompt 是否退出游戏?
        Phone.touch(root, 193, 397);

        assertTrue(Phone.waitFor(() -> disconnects() > before));
        assertTrue(inState(1));
        assertNull(MainCanvas.getInstance().getGameView());
    }

    private long disconnects() {
        // Counts every type-300 frame the server has received, which the test takes as its
        // disconnect signal.
        return server.getReceived().stream().filter(f -> f.type == 300).count();
    }
}
