package com.renbebex;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;

/**
 * The world's HUD buttons: the task button opens the task list, the skill button the skills, the
 * first quick slot its quick action (the default keys put the role's status there), the chat
 * button the chat panel and the menu button the main menu; the back key returns to the world.
 */
@Config(shadows = StartRun.Screen.class)
public class HudTest extends PhoneTest {
    @Test
    public void eachHudButtonOpensItsScreen() throws Exception {
        View root = world();
        tap(root, 770, 158, 11);
        tap(root, 770, 225, 17);
        tap(root, 250, 438, 1);
        tap(root, 650, 94, 12);
        Phone.touch(root, 638, 438);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
    }

    /** A tap on the button opens the screen of that mode; the back key closes it again. */
    private static void tap(View root, int x, int y, int screenMode) throws Exception {
        Phone.touch(root, x, y);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == screenMode));
        Phone.key(root, 4);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));
        Phone.idle(500);
    }
}
