/*
 * Plays an arena visit, a challenge and a second visit against a scripted server. It checks each
 * 161 frame's payload and reads the engine's arena fields by reflection. Each step waits on
 * screenMode: 35 is the arena, 30 the battle and 0 the world. The 161 frame count has to grow by
 * one at each step, so the index into frames(161) names the request.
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
 * Arena: the HUD's arena button (level 25) asks for it (161 sub 1) and the ranking battle shows the
 * server's opponents; 挑战 on Ace sends the challenge (161 sub 5), the arena's battle (162) plays by
 * itself (state 30, no command asked) and ends in the world; the arena opened again shows the
 * server's hero list on its 英雄榜 tab (161 sub 2) and is left with 返回.
 */
@Config(shadows = StartRun.Screen.class)
public class ArenaTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/arena.txt";
    }

    @Test
    public void rankingChallengeAndLeaving() throws Exception {
        View root = world();
        // Kept so that arenaScreen, battleRecorder and arenaReady can be read by reflection.
        GameEngine engine = MainCanvas.getInstance().getGameView();

        Phone.touch(root, 38, 165);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 35));
        assertArrayEquals(new byte[] {1}, frames(161)[0].payload);
        Object arena = field(engine, "arenaScreen");
        Object[] opponents = (Object[]) field(arena, "enemies");
        assertEquals(2, opponents.length);
        assertEquals("Ace", field(opponents[0], "name"));
        // rank is the player's own rank, 5, and the challenge below does not carry it.
        assertEquals(5, field(arena, "rank"));

        // 挑战 in Ace's row: 161 sub 5 with his id, not over his rank.
        Phone.idle(500);
        Phone.touch(root, 745, 114);
        assertTrue(Phone.waitFor(() -> frames(161).length == 2));
        // The id follows the sub as four bytes, low byte first, the same order as the 50 in
        // AutoHuntTest's {26, 50, 0, 0, 0}.
        assertArrayEquals(new byte[] {5, (byte) 0xf5, 1, 0, 0, 0}, frames(161)[1].payload);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 30));
        // Read while in mode 30 so the same recorder can be checked once the world is back.
        Object battle = field(engine, "battleRecorder");
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));
        assertTrue((Boolean) field(battle, "finished"));
        // Over the whole run no 22 frame was sent.
        assertEquals(0, frames(22).length);
        assertEquals(false, field(engine, "arenaReady"));

        Phone.touch(root, 38, 165);
        // Both conditions are waited on together, so the third 161 frame and the arena screen are
        // seen at once.
        assertTrue(Phone.waitFor(() -> frames(161).length == 3 && GameEngine.screenMode == 35));
        // The 英雄榜 tab asks for the hero list (161 sub 2) and shows the server's hero (a touch
        // again if a loaded machine's frames let the first one pass unseen).
        for (int i = 0; i < 3 && frames(161).length < 4; i++) {
            Phone.idle(800);
            Phone.touch(root, 50, 220);
        }
        assertTrue(Phone.waitFor(() -> frames(161).length >= 4));
        assertArrayEquals(new byte[] {2}, frames(161)[3].payload);
        Object arenaAgain = field(engine, "arenaScreen");
        // The hero list's answer is read from canChallengeEntries on the newly opened arenaScreen.
        assertTrue(Phone.waitFor(() -> field(arenaAgain, "canChallengeEntries") != null));
        assertEquals("Champion", field(((Object[]) field(arenaAgain, "canChallengeEntries"))[0], "name"));
        Phone.idle(800);
        // 返回 closes the arena back to the world, mode 0.
        Phone.touch(root, 750, 448);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));
    }
}
