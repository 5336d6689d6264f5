/*
 * Two tests on the rewards script, both starting on the reward panel (mode 37). The first takes
 * day 1 and checks the two 171 frames in order: take, then ask the state again. It closes the
 * panel to mode 0 and touches the HUD chest twice: the first touch sends 143 and sets
 * treasurePending, and the second opens the chest, whose view is world.camera. A tap on the
 * selected cell then sends 144. The second test opens the activity tab, whose panel is the
 * engine's exchangeScreen. It checks that 详情 on an empty row opens nothing and raises no error,
 * while the first row's 详情 opens an overlay.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * The daily login reward: the server's login state (171 type 2: day 1, not yet taken) opens the
 * reward panel on its login tab; 领取 takes the day's reward (171 sub 3) and asks the state again
 * (sub 2). Then the HUD's timed chest (role update 47): a touch asks its contents (143), the next
 * opens the daily chest on them, and a tap on its selected cell opens that one (144). The panel's
 * 当日可做 tab (171 sub 1) lists the day's activities, each row with its 详情.
 */
@Config(shadows = StartRun.Screen.class)
public class RewardTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/rewards.txt";
    }

    @Test
    public void theDaysRewardIsTaken() throws Exception {
        View root = world();
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 37));
        Phone.idle(500);
        // Day 1's 领取.
        Phone.touch(root, 640, 115);
        // At least two frames are awaited, so any later 171 frame does not matter. Only the first
        // two are checked, in order.
        assertTrue(Phone.waitFor(() -> frames(171).length >= 2));
        assertArrayEquals(new byte[] {3}, frames(171)[0].payload);
        assertArrayEquals(new byte[] {2}, frames(171)[1].payload);
        // 返回 closes the panel; the HUD's chest (its timer) asks its contents, the next touch opens
        // the daily chest on them.
        Phone.touch(root, 750, 450);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));
        Phone.touch(root, 28, 150);
        // The frame and the hero's pending flag are both awaited, so the second touch finds the
        // contents already answered.
        assertTrue(Phone.waitFor(() -> frames(143).length == 1 && GameEngine.getHero().treasurePending));
        Phone.idle(500);
        Phone.touch(root, 28, 150);
        GameEngine world = MainCanvas.getInstance().getGameView();
        assertTrue(Phone.waitFor(() -> world.camera != null));
        // The first slot's second entry must be 1, as the server's contents give it.
        assertEquals(1, world.camera.slots[0][1]);
        // A tap on the selected cell opens it (144).
        Phone.idle(500);
        Phone.touch(root, 210, 180);
        assertTrue(Phone.waitFor(() -> frames(144).length == 1));
    }

    @Test
    public void anEmptyActivityRowsDetailsOpenNothing() throws Exception {
        View root = world();
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 37));
        Phone.idle(500);
        // The 当日可做 tab: the server lists one activity in the tab's rows (30 px from y 99).
        Phone.touch(root, 57, 99);
        GameEngine world = MainCanvas.getInstance().getGameView();
        Object panel = field(world, "exchangeScreen");
        // A set list2 and an allowUp of 0 show the server's list has been loaded. The cast unboxes
        // the value read by reflection.
        assertTrue(Phone.waitFor(() -> field(panel, "list2") != null && (int) field(panel, "allowUp") == 0));
        Phone.idle(500);
        // The second row's 详情 place holds no activity: nothing opens, the panel stays (no error
        // screen, which shows the caught exception's text).
        Phone.touch(root, 720, 145);
        Phone.idle(1000);
        assertNull(field(world, "errorText"));
        assertEquals(37, GameEngine.screenMode);
        // overlayOpen stays false, so the empty row opened nothing.
        assertFalse((boolean) field(panel, "overlayOpen"));
        // The first row's 详情 opens its activity.
        Phone.touch(root, 720, 115);
        assertTrue(Phone.waitFor(() -> (boolean) field(panel, "overlayOpen")));
    }
}
