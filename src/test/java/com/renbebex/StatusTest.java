/*
 * Opens the character sheet through the main menu by touch and checks, by reflection, that it
 * shows the hero's own Role values. It then stages attribute points and checks that 确定 sends one
 * type-18 frame per point and clears the staging.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.GameServerStub;
import unnamed.GameEngine;
import unnamed.MainCanvas;
import unnamed.Role;

/**
 * The character status (main menu, 人物, 人物属性): the sheet shows the role's values, a free
 * attribute point staged on a cell's plus button goes to the server as 18 (sub 1) on 确定.
 */
@Config(shadows = StartRun.Screen.class)
public class StatusTest extends PhoneTest {
    @Test
    public void theStatusSheetShowsTheRoleAndSendsAStagedAttributePoint() throws Exception {
        View root = world();

        // The top right corner opens the main menu, screen mode 22.
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // Cell 0 (人物) opens its list; its first entry is 人物属性.
        Phone.touch(root, 133, 135);
        Phone.idle(500);
        Phone.touch(root, 97, 188);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 1));
        Object sheet = field(MainCanvas.getInstance().getGameView(), "activeDialog");
        Role hero = (Role) field(sheet, "hero");
        // The sheet holds the hero object itself, not a copy.
        assertSame(GameEngine.getHero(), hero);
        assertEquals(10, hero.getLevel());
        assertEquals(100, hero.getHp());
        assertEquals(10, hero.getAttack());
        assertEquals(5, hero.getFreePoints());

        // The second cell of the first column (an attribute) is selected by a touch, then its plus
        // button stages points while free points are left.
        Phone.touch(root, 60, 345);
        Phone.idle(300);
        // A pixel left of the touched cell, with its alpha masked off, must show this colour once
        // the touch has been handled.
        assertEquals(0xd79108, StartRun.Screen.pixels.getPixel(30, 345) & 0xffffff);
        Phone.touch(root, 180, 345);
        Phone.idle(300);
        int staged = ((int[]) field(sheet, "assignedStr"))[0];
        // Accepts any count from 1 up to the 5 free points the hero has.
        assertTrue(staged >= 1 && staged <= 5);

        Phone.touch(root, 52, 449);
        // One frame per staged point: with 3 staged, three type-18 frames must arrive, each with
        // payload {1, 2}.
        assertTrue(Phone.waitFor(() -> points().length == staged));
        for (GameServerStub.Frame f : points()) {
            assertArrayEquals(new byte[] {1, 2}, f.payload);
        }
        // Sending clears the staged count.
        assertEquals(0, ((int[]) field(sheet, "assignedStr"))[0]);
    }

    private GameServerStub.Frame[] points() {
        return server.getReceived().stream().filter(f -> f.type == 18).toArray(GameServerStub.Frame[]::new);
    }
}
