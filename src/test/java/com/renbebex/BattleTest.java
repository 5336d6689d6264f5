/*
 * Starts from the server's battle start, checks the battle screen's pixels for the hero, the
 * monster and the command row, attacks the monster, and checks both the command frame 22 and the
 * return to the world. The battle recorder is captured before the attack because the engine clears
 * its field when the battle ends, and the finished flag can then only be read through the saved
 * reference.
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
 * Battle: the server's battle start (21) shows the battle screen with the hero and a monster; the
 * user's touches choose 攻击 and the monster, the client sends its command (22); the server's
 * round (23) with a won outcome plays and the hero is back in the world.
 */
@Config(shadows = StartRun.Screen.class)
public class BattleTest extends PhoneTest {
    @Override
    protected String script() {
        // The battle script starts the battle at entry and answers the command with a won round
        // (23).
        return "src/test/resources/scripts/battle.txt";
    }

    @Test
    public void attackingTheMonsterWinsTheBattle() throws Exception {
        View root = world();
        // Screen mode 5 is the battle screen.
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 5));
        GameEngine engine = MainCanvas.getInstance().getGameView();
        Object battle = field(engine, "battleRecorder");
        Phone.idle(300);
        // The monster (its placeholder is violet) stands right of the middle, the hero left of it;
        // the command row at the bottom has 攻击 chosen.
        assertEquals(0x8040c0, StartRun.Screen.pixels.getPixel(460, 160) & 0xffffff);
        assertEquals(0xd4af37, StartRun.Screen.pixels.getPixel(340, 160) & 0xffffff);
        assertEquals(0x805020, StartRun.Screen.pixels.getPixel(5, 475) & 0xffffff);

        // 攻击 in the command row, then the monster.
        Phone.touch(root, 57, 465);
        Phone.idle(300);
        Phone.touch(root, 460, 160);
        assertTrue(Phone.waitFor(() -> frames(22).length == 1));
        // Attack (1), battle 1, the hero's position 0 at the monster's position 10.
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0}, frames(22)[0].payload);

        // Mode 0 is the world again; the engine drops its recorder, but the saved one is marked
        // finished.
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));
        assertEquals(null, field(engine, "battleRecorder"));
        assertTrue((Boolean) field(battle, "finished"));
    }
}
