/*
 * Follows the newbie guide using the guide script. On the game view, battleMode tracks the guide's
 * step through 0, 1 and 2. The bubble is found by counting its fill colour inside a box of the
 * shadowed screen's bitmap. Each tap on the button the bubble points at must move both the screen
 * mode and the step.
 */
package com.renbebex;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * The newbie task guide (the server's 153 type 2): its bubble points at the HUD's menu button,
 * then at the main menu's task cell, then into the task list, one step for each tap the player
 * makes.
 */
@Config(shadows = StartRun.Screen.class)
public class GuideTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/guide.txt";
    }

    @Test
    public void theGuideMovesOnAsThePlayerFollowsIt() throws Exception {
        View root = world();
        GameEngine engine = MainCanvas.getInstance().getGameView();
        // Before any tap, the step is polled to be 0.
        assertTrue(Phone.waitFor(() -> engine.battleMode == 0));
        // The bubble stands above the menu button at the bottom right.
        assertTrue(Phone.waitFor(() -> bubble(540, 280, 720, 350) > 1000));

        Phone.touch(root, 638, 438);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        assertTrue(Phone.waitFor(() -> engine.battleMode == 1));
        assertTrue(Phone.waitFor(() -> bubble(390, 85, 545, 140) > 1000));

        Phone.touch(root, 667, 135);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 11));
        assertTrue(Phone.waitFor(() -> engine.battleMode == 2));
    }

    /** The guide bubble's pixels in the box. */
    private static int bubble(int x1, int y1, int x2, int y2) {
        // The box is half-open, with x2 and y2 excluded; a 180 by 70 box gives 12600 pixels to
        // scan.
        int n = 0;
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
                // Alpha is masked off, so only the RGB value is compared.
                if ((StartRun.Screen.pixels.getPixel(x, y) & 0xffffff) == 0xfff5c8) {
                    n++;
                }
            }
        }
        return n;
    }
}
