/*
 * Drives the world's HUD by touching the shadowed screen, then checks the engine's static
 * screenMode, screen pixels and the frames the client sent. The helper tap gives each button a
 * round trip: a touch, a wait for the button's mode, the back key, then a wait for mode 0. Because
 * of that round trip, every button is pressed from the world, whatever came before it.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;

/**
 * The world's HUD buttons: the task button opens the task list, the skill button the skills, the
 * first quick slot its quick action (the default keys put the role's status there), the chat
 * button the chat panel and the menu button the main menu; the back key returns to the world. The
 * page button shows the quick bar's second page (keys 5-9): the first slot's picture is key 5's
 * (hotkey15, its 1 white where page one's hotkey09 is blue) and a tap runs key 5's action (14, the
 * team: 29 {3, 1}).
 */
@Config(shadows = StartRun.Screen.class)
public class HudTest extends PhoneTest {
    @Test
    public void eachHudButtonOpensItsScreen() throws Exception {
        View root = world();
        // Each call ends in mode 0 after a 500 ms idle, so the next button is tapped from the
        // world.
        tap(root, 770, 158, 11);
        tap(root, 770, 225, 17);
        tap(root, 250, 438, 1);
        tap(root, 650, 94, 12);
        tap(root, 638, 438, 22);
        // The page button lies left of the first slot at 250,438. After it turns the bar, the
        // slot's pixel at 247,440 must be pure white, with the alpha byte masked off.
        Phone.touch(root, 199, 438);
        assertTrue(Phone.waitFor(() -> (StartRun.Screen.pixels.getPixel(247, 440) & 0xffffff) == 0xffffff));
        Phone.touch(root, 250, 438);
        // This is the same first-slot touch that opened mode 1 above. Now it must send exactly one
        // 29 frame whose payload starts with 3, showing the slot runs page two's action.
        assertTrue(Phone.waitFor(() -> frames(29).length == 1 && frames(29)[0].payload[0] == 3));
    }

    /**
     * The quick bar's page button (inside the stick's circle) turns the bar, and a tap on its
     * fourth slot runs the slot's quick action, 自动寻路 (17: the find-path list, 87); the stick
     * does not read the page button's touch again, so the hero takes no step (9).
     */
    @Test
    public void aQuickSlotTapRunsTheSlotAndTheHeroStays() throws Exception {
        View root = world();
        // The page button sits at 200,440, and the 300 ms idle lets the bar turn before the slot
        // is touched.
        Phone.touch(root, 200, 440);
        Phone.idle(300);
        Phone.touch(root, 443, 438);
        // After the find-path list frame (87), the extra 500 ms gives a stray walk time to send a
        // 9 before the count is checked.
        assertNotNull(server.waitFor(87, 10000));
        Phone.idle(500);
        assertEquals(0, frames(9).length);
    }

    /** A tap on the button opens the screen of that mode; the back key closes it again. */
    private static void tap(View root, int x, int y, int screenMode) throws Exception {
        Phone.touch(root, x, y);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == screenMode));
        // Key code 4 is Android's KEYCODE_BACK.
        Phone.key(root, 4);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));
        Phone.idle(500);
    }
}
