/*
 * Opens the main menu from the world and follows System to 离开游戏. It then checks three things: the
 * client sends a 300 frame, MainCanvas returns to title state 1, and the game view is dropped.
 */
package com.renbebex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/** Leave the game from the world: the main menu (top right corner), System, 离开游戏. */
@Config(shadows = StartRun.Screen.class)
public class LogOutTest extends PhoneTest {
    @Test
    public void leavingTheGameFromTheMainMenuClosesTheGameConnectionAndShowsTheTitle() throws Exception {
        View root = world();
        // The count is taken before any menu touch, so only a 300 sent by this test can raise it.
        long before = disconnects();

        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // System (cell 7: second column, bottom row) opens its list; the hero is below level 20,
        // so 离开游戏, the list's second entry, goes straight back to the title.
        Phone.touch(root, 311, 360);
        Phone.idle(500);
        Phone.touch(root, 280, 308);

        assertTrue(Phone.waitFor(() -> disconnects() > before));
        assertTrue(inState(1));
        assertNull(MainCanvas.getInstance().getGameView());
    }

    private long disconnects() {
        // Counts every frame of type 300 the stub has received so far, in this test.
        return server.getReceived().stream().filter(f -> f.type == 300).count();
    }
}
