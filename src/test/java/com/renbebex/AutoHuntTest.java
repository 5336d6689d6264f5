/*
 * Plays the auto-hunt settings against a scripted server that starts with the hp drug on at 40%.
 * Each setting change is checked through the 145 frames it sends, filtered by setting id. Then
 * auto seek is started, and the test checks that the hero's hp drop makes the client send exactly
 * one 15 drug use. The steps depend on order: the hp limit, the mp box, then 设置2, then the quick
 * slot.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.AutoSettingPanel;
import unnamed.GameEngine;

/**
 * Auto hunting's settings (main menu, cell 11's 自动设置): the kept hp drug setting (on at 40%) is
 * given 50% on the panel's number pad and sent (145 {26, 50}); the mp drug's box is ticked (145
 * {27, 0}); 设置2's 自动寻怪 box is checked and 确定 starts auto seek (154 {1}), which the server
 * grants; the hero's hp falling to 30 of 100 then uses the drug in the bag (15 sub 1, slot 1),
 * once: the refill brings it back over the limit. The 一键挂机 quick slot stops and restarts it.
 */
@Config(shadows = StartRun.Screen.class)
public class AutoHuntTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/auto-hunt.txt";
    }

    @Test
    public void theHpLimitIsSetAndALowHpUsesTheDrug() throws Exception {
        View root = world();
        // The script's kept settings must already hold before anything is touched.
        assertTrue(AutoSettingPanel.autoUseHpPotion);
        assertEquals(40, AutoSettingPanel.playerHpLimit);

        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 489, 360);
        Phone.idle(800);
        Phone.touch(root, 454, 308);
        // Mode 33 is the auto settings panel.
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 33));
        Phone.idle(800);
        // The hp limit's box: a touch puts the cursor on it, the next opens the number pad; 5, 0, 确定.
        Phone.touch(root, 345, 80);
        Phone.idle(500);
        Phone.touch(root, 345, 80);
        Phone.idle(800);
        Phone.touch(root, 592, 236);
        Phone.idle(500);
        Phone.touch(root, 182, 236);
        Phone.idle(500);
        Phone.touch(root, 193, 397);
        assertTrue(Phone.waitFor(() -> settings(26).length == 1));
        // Setting id 26, then the value 50 as four bytes, low byte first.
        assertArrayEquals(new byte[] {26, 50, 0, 0, 0}, settings(26)[0].payload);
        // Setting the limit uses no drug.
        assertEquals(0, frames(15).length);
        // 人物法力's box: the mp drug goes on at its limit (145 {27, 0}).
        Phone.touch(root, 150, 114);
        assertTrue(Phone.waitFor(() -> settings(27).length == 1));
        assertTrue(AutoSettingPanel.autoUseMpPotion);

        // 设置2: 自动寻怪's box is checked; 确定 asks to start auto seek (154 {1}), which the
        // server grants: auto seek runs (145 {25, 1}); the hp drop uses the drug.
        Phone.touch(root, 50, 160);
        Phone.idle(800);
        Phone.touch(root, 150, 114);
        Phone.idle(800);
        Phone.touch(root, 50, 448);
        assertTrue(Phone.waitFor(() -> frames(154).length == 1));
        assertArrayEquals(new byte[] {1}, frames(154)[0].payload);
        assertTrue(Phone.waitFor(() -> GameEngine.getHero().autoSeek));
        // Uses the newest 145 {25, …} frame, whose byte 1 holds 1 while auto seek runs.
        assertTrue(Phone.waitFor(() -> settings(25)[settings(25).length - 1].payload[1] == 1));
        assertTrue(Phone.waitFor(() -> frames(15).length == 1));
        // Sub 1, then slot 1 as four bytes, low byte first.
        assertArrayEquals(new byte[] {1, 1, 1, 0, 0}, frames(15)[0].payload);
        assertTrue(Phone.waitFor(() -> GameEngine.getHero().hp == 100));
        Phone.idle(1000);
        // A second later there is still only one 15 frame, so the refill to 100 stopped further
        // drug use.
        assertEquals(1, frames(15).length);

        // 一键挂机 (quick slot 1, kept as 145 {57, 19}) stops auto seek (145 {25, 0}), then starts
        // it again (145 {25, 1}, 154 {1}).
        Phone.touch(root, 250, 438);
        assertTrue(Phone.waitFor(() -> !GameEngine.getHero().autoSeek));
        assertEquals(0, settings(25)[settings(25).length - 1].payload[1]);
        Phone.touch(root, 250, 438);
        assertTrue(Phone.waitFor(() -> frames(154).length == 2));
        assertArrayEquals(new byte[] {1}, frames(154)[1].payload);
        assertTrue(Phone.waitFor(() -> GameEngine.getHero().autoSeek));
    }

    /**
     * Returns the 145 frames whose first byte is the given setting id, in the order they were
     * received, so the last one is the newest.
     */
    private stubs.GameServerStub.Frame[] settings(int id) {
        return server.getReceived().stream().filter(f -> f.type == 145 && f.payload[0] == id)
                .toArray(stubs.GameServerStub.Frame[]::new);
    }
}
