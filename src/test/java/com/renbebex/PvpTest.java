/*
 * Plays the PvP entries of a nearby player's popup against the pvp.txt script. The choose helper
 * opens the nearby list (screen mode 8) and Rival's row popup, and touches the entry at a given y.
 * After each entry the test answers Rival's counter-request or watches his battle, checking each
 * frame type's payload. Frames of types 33, 32 and 22 are counted from the start of the test, so
 * the three parts must run in this order.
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
 * PvP with a nearby player (the HUD's action button asks who is near, 55; a row's popup):
 * 切磋武功 sends the spar request (33), Rival's own request is accepted (33 sub 1) and the spar
 * battle runs until the hero flees; 战斗PK sends the PK request (32), Rival's is refused (32 sub 1);
 * 观看战斗 asks to watch his battle (22 type 7), which then plays by itself without a command.
 */
@Config(shadows = StartRun.Screen.class)
public class PvpTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/pvp.txt";
    }

    @Test
    public void sparPkAndWatchingABattle() throws Exception {
        View root = world();

        choose(root, 75);
        assertTrue(Phone.waitFor(() -> frames(33).length == 1));
        // The request is 0 then 1, and ends with the same bytes 7, 0, 0, 0 as the accepted answer
        // below, which carries Rival's id.
        assertArrayEquals(new byte[] {0, 1, 7, 0, 0, 0}, frames(33)[0].payload);
        // Rival's request (33) asks; 确定 accepts: the spar battle starts.
        Phone.idle(1500);
        Phone.touch(root, 193, 397);
        assertTrue(Phone.waitFor(() -> frames(33).length == 2));
        assertArrayEquals(new byte[] {1, 1, 7, 0, 0, 0}, frames(33)[1].payload);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 5));
        Phone.idle(500);
        // 逃跑: the round has the hero flee, the battle ends.
        Phone.touch(root, 513, 465);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));

        choose(root, 105);
        assertTrue(Phone.waitFor(() -> frames(32).length == 1));
        assertArrayEquals(new byte[] {0, 7, 0, 0, 0}, frames(32)[0].payload);
        // Rival's PK request asks; 取消 refuses it.
        Phone.idle(1500);
        Phone.touch(root, 606, 397);
        assertTrue(Phone.waitFor(() -> frames(32).length == 2));
        assertArrayEquals(new byte[] {1, 0, 7, 0, 0, 0}, frames(32)[1].payload);

        choose(root, 315);
        assertTrue(Phone.waitFor(() -> frames(22).length == 2));
        // A 22 frame was already sent earlier in the test, so the watch request is the second:
        // type 7, then Rival's id 7 in four bytes.
        assertArrayEquals(new byte[] {7, 7, 0, 0, 0}, frames(22)[1].payload);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 5));
        GameEngine engine = MainCanvas.getInstance().getGameView();
        Object battle = field(engine, "battleRecorder");
        // Rival's round plays, the battle ends and the hero is back in the world; no command of
        // his went out.
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));
        // The recorder is read once the battle has started; finished set true and no third 22
        // frame show the round played without the hero's command.
        assertTrue((Boolean) field(battle, "finished"));
        assertEquals(2, frames(22).length);
    }

    /** The action button lists who is near; a touch on Rival's row, then the popup's entry at y. */
    private static void choose(View root, int y) throws Exception {
        Phone.touch(root, 740, 420);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 8));
        Phone.idle(800);
        // Rival's row in the nearby list; 800 ms idles let the list and then the popup open.
        Phone.touch(root, 200, 120);
        Phone.idle(800);
        Phone.touch(root, 398, y);
    }
}
