/*
 * Opens the Guard's bank through a shared helper and runs two paths: withdrawing three items from
 * the first cell through the cell menu and number pad, and tapping below the grid on the last
 * page, then cancelling. Both paths check the interaction reply frame 13 the client sends. The
 * helper waits for the Guard to be placed before touching him, and each later step waits on the
 * menu's mode2 or storagePage field.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * The bank: talking to the Guard opens it (interact op 11) with 金疮散 x5 in its first cell; the
 * cell's menu 取出 asks the count on the number pad, and 确定 withdraws three with the interaction
 * reply (13: op 1, the slot, the count). A tap under the last page's grid picks no cell.
 */
@Config(shadows = StartRun.Screen.class)
public class BankTest extends PhoneTest {
    @Override
    protected String script() {
        // The bank script places the Guard and answers his frame 12 with the bank (op 11).
        return "src/test/resources/scripts/bank.txt";
    }

    @Test
    public void threeAreWithdrawnFromTheFirstCell() throws Exception {
        View root = world();
        GameEngine game = openBank(root);
        // A tap on the focused first cell opens its menu (信息, 取出); then 取出, 3 and 确定.
        Phone.touch(root, 70, 215);
        // mode2 1 is the cell's menu; mode2 3, below, is the number pad.
        assertTrue(Phone.waitFor(() -> ((Number) field(game.activeMenu, "mode2")).intValue() == 1));
        Phone.idle(500);
        Phone.touch(root, 105, 263);
        assertTrue(Phone.waitFor(() -> ((Number) field(game.activeMenu, "mode2")).intValue() == 3));
        Phone.idle(500);
        // The pad key for 3; the count sent below comes from this touch.
        Phone.touch(root, 427, 236);
        Phone.idle(400);
        Phone.touch(root, 193, 397);
        assertNotNull(server.waitFor(13, 10000));
        // Only one frame 13 is sent on this path, so index 0 is the withdrawal.
        assertArrayEquals(new byte[] {1, 2, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0}, frames(13)[0].payload);
    }

    @Test
    public void aTapUnderTheLastPagesGridPicksNoCell() throws Exception {
        View root = world();
        GameEngine game = openBank(root);
        // The fourth page's tab, then a tap under the grid's last column (where a 24th cell would be).
        Phone.touch(root, 490, 150);
        // storagePage counts from 0, so 3 is the fourth page.
        assertTrue(Phone.waitFor(() -> ((Number) field(game.activeMenu, "storagePage")).intValue() == 3));
        Phone.touch(root, 500, 440);
        Phone.idle(500);
        // No cell is there: the bank still answers (not the error screen), 取消 sends 13 {0, 0}.
        Phone.touch(root, 748, 448);
        assertNotNull(server.waitFor(13, 10000));
        // The cancel reply {0, 0} is the first frame 13 here, which shows the empty-cell tap sent
        // nothing.
        assertArrayEquals(new byte[] {0, 0}, frames(13)[0].payload);
    }

    /** A tap on the Guard (12) is answered with his bank (op 11). */
    private GameEngine openBank(View root) throws Exception {
        GameEngine game = MainCanvas.getInstance().getGameView();
        // npcCount 1 means the Guard is on the map; the idle lets him be drawn before the touch.
        assertTrue(Phone.waitFor(() -> ((Number) field(game, "npcCount")).intValue() == 1));
        Phone.idle(1000);

        Phone.touch(root, 496, 176);
        assertNotNull(server.waitFor(12, 15000));
        // State 11 is the bank panel; waiting for frame 12 first ties the panel to the touch on
        // the Guard.
        assertTrue(Phone.waitFor(() -> game.activeMenu != null && ((Number) field(game.activeMenu, "state")).intValue() == 11));
        Phone.idle(500);
        return game;
    }
}
