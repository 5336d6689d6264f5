/*
 * Opens 游戏设置 from the main menu and touches the 屏蔽附近玩家 row once. Switch frame 73 must carry {6,
 * 0}. The engine's autoAttack field goes from false to true. A final count confirms that one touch
 * produced exactly one 73 frame.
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
 * The game settings (main menu, 技能 cell's list, 游戏设置): a touch on the 屏蔽附近玩家 row turns
 * the option on once and tells the server with 73 (switch 6, 0).
 */
@Config(shadows = StartRun.Screen.class)
public class SettingsTest extends PhoneTest {
    @Test
    public void aTouchOnHideNearbyPlayersTurnsItOnAndSendsTheSwitch() throws Exception {
        View root = world();

        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // Cell 11 (third column, bottom row) opens its list upwards; 游戏设置 is its second entry.
        Phone.touch(root, 489, 360);
        Phone.idle(500);
        // The list's entries are 30 px apart: 454,218 is the first entry (as in QuickKeysTest) and
        // 454,248 the second.
        Phone.touch(root, 454, 248);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 23));
        Phone.idle(500);
        GameEngine game = MainCanvas.getInstance().getGameView();
        // The flag is checked off first, so the later true can come only from the touch.
        assertTrue(!game.autoAttack);

        // 屏蔽附近玩家 is the fifth row of the list.
        Phone.touch(root, 640, 375);
        assertArrayEquals(new byte[] {6, 0}, server.waitFor(73, 10000).payload);
        Phone.idle(500);
        assertTrue(game.autoAttack);
        // Counting after the idle would catch a repeated send of the switch.
        assertEquals(1, server.getReceived().stream().filter(f -> f.type == 73).count());
    }
}
