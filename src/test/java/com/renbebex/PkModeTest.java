/*
 * Sets the PK mode through the main menu's cell 11 and the mode panel (screen mode 13), using the
 * pk-mode.txt script. It checks the one-byte 131 frame, the marquee text from the server's 130
 * answer and the panel closing.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * The PK mode setting (main menu, cell 11's PK模式): the panel lists the modes; PK模式 sends 131
 * with its index, 1, and the server's answer (130) runs on the marquee; the panel closes.
 */
@Config(shadows = StartRun.Screen.class)
public class PkModeTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/pk-mode.txt";
    }

    @Test
    public void choosingAModeSendsItAndTheAnswerShows() throws Exception {
        View root = world();
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // Cell 11 first opens a submenu; its entry at 454, 188 then opens the panel.
        Phone.touch(root, 489, 360);
        Phone.idle(800);
        Phone.touch(root, 454, 188);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 13));
        Phone.idle(800);
        Phone.touch(root, 400, 255);
        assertTrue(Phone.waitFor(() -> frames(131).length == 1));
        assertArrayEquals(new byte[] {1}, frames(131)[0].payload);
        GameEngine engine = MainCanvas.getInstance().getGameView();
        assertTrue(Phone.waitFor(() -> "已切换为PK模式".equals(field(engine, "marqueeText"))));
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode != 13));
        // Counting again after the panel has closed shows that the choice was sent only once.
        assertEquals(1, frames(131).length);
    }
}
