/*
 * Exercises the pet list from the pets.txt script. It opens the pet screen (mode 9) from the main
 * menu and reads the first bag entry as the pet. It sends the four orders through the order
 * helper, then renames and abandons the pet through the pet's menu and a confirm. Every order is a
 * 25 frame, so the tests count all 25 frames received so far: each step expects exactly one more
 * than the previous one, and the steps must run in this order.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;

/**
 * Pets and mounts (main menu, 骑宠): the server's pet is listed; its menu sends it to fight (the
 * server's answer marks it fighting), to be watched, to rest and to be ridden (25 ops 3, 4, 5,
 * 12; the server's answer to riding seats the hero on it), renames it (改名, the name form: op 9 with the name) and abandons it (遗弃: op 8).
 */
@Config(shadows = StartRun.Screen.class)
public class PetTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/pets.txt";
    }

    @Test
    public void thePetIsOrderedRenamedAndReleased() throws Exception {
        View root = world();
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // Cell 8 (骑宠: third column, top row) opens the pet list.
        Phone.touch(root, 489, 135);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 9));
        Object pet = GameEngine.getHero().getBagItem(0);
        assertEquals("Tiger", field(pet, "name"));
        // The layout (widget_petshow.xma) draws the selected pet's details: its picture's box.
        Phone.idle(1000);
        // The pixels at y 350 and y 100 in the same column differ only when the details picture's
        // box has been drawn over the background.
        assertNotEquals(StartRun.Screen.pixels.getPixel(20, 350), StartRun.Screen.pixels.getPixel(20, 100));

        // The menu's rows, 30 px apart from 道具 at y 85: 出战 175, 观看 205, 休息 235, 骑乘 265.
        assertArrayEquals(new byte[] {3, 0}, order(root, 175, 1));
        // The pet's flags become 5 only after the server has answered the fight order.
        assertTrue(Phone.waitFor(() -> ((Number) field(pet, "flags")).intValue() == 5));
        assertArrayEquals(new byte[] {4, 0}, order(root, 205, 2));
        assertArrayEquals(new byte[] {5, 0}, order(root, 235, 3));
        assertArrayEquals(new byte[] {12, 0}, order(root, 265, 4));
        // The server's answer (ridden) seats the hero on the mount.
        assertTrue(Phone.waitFor(() -> GameEngine.getHero().isRiding() && GameEngine.getHero().ridePetId == 100));

        // 改名 (y 325) asks first; its form's name goes as op 9 (pet 0, u16 byte length, UTF-16LE).
        Phone.touch(root, 260, 108);
        Phone.idle(800);
        Phone.touch(root, 275, 325);
        Phone.idle(800);
        // The touch at 193, 397 is the ask's 确定, which opens the name form; the form is ready once
        // an EditText holds the focus.
        Phone.touch(root, 193, 397);
        assertTrue(Phone.waitFor(() -> root.getRootView().findFocus() instanceof EditText));
        Phone.type(root.getRootView(), "Tora");
        Phone.touch(root, 400, 92);
        assertTrue(Phone.waitFor(() -> frames(25).length == 5));
        // This is the fifth 25 frame: op 9, pet 0, the byte length 8 (four UTF-16LE characters of
        // two bytes each) as a u16, then "Tora".
        assertArrayEquals(new byte[] {9, 0, 8, 0, 'T', 0, 'o', 0, 'r', 0, 'a', 0}, frames(25)[4].payload);

        // 遗弃 (y 295), confirmed.
        Phone.touch(root, 260, 108);
        Phone.idle(800);
        Phone.touch(root, 275, 295);
        Phone.idle(800);
        Phone.touch(root, 193, 397);
        assertTrue(Phone.waitFor(() -> frames(25).length == 6));
        // The abandon order carries only op 8 and pet 0, and is the sixth 25 frame.
        assertArrayEquals(new byte[] {8, 0}, frames(25)[5].payload);
    }

    /** The pet's row opens its menu; the row at y is chosen: the n-th pet packet (25). */
    private byte[] order(View root, int y, int n) throws Exception {
        // Each order reopens the pet's menu from its row at y 108, so the helper works from
        // whatever pet screen the previous order left.
        Phone.touch(root, 260, 108);
        Phone.idle(800);
        Phone.touch(root, 275, y);
        // n is the total count of 25 frames expected after this order, so the helper can only be
        // called with consecutive n.
        assertTrue(Phone.waitFor(() -> frames(25).length == n));
        return frames(25)[n - 1].payload;
    }
}
