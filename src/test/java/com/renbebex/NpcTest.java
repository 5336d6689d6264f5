/*
 * Checks how the client draws an NPC by replaying the npc.txt server script and sampling the
 * bitmap that StartRun.Screen draws into. Each test reaches the world through PhoneTest.world()
 * and waits until the NPC's body colour appears on its tile. The second test then steps the hero
 * and checks that the NPC is still drawn and that the engine's arena phase never became the error
 * screen.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.MainCanvas;

/**
 * The server's NPC list (5) puts an NPC on the map: it is drawn on its tile, above its shadow. A
 * mark whose animation the client lacks (126) leaves the NPC drawn and the world running.
 */
@Config(shadows = StartRun.Screen.class)
public class NpcTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/npc.txt";
    }

    @Test
    public void theServersNpcListDrawsTheNpcOnItsTile() throws Exception {
        View root = world();

        // Tile 18,8 is three tiles right of and two above the hero (tile 15,10, drawn at the
        // screen's middle); the NPC's body (npc01) stands on it, its shadow at its feet.
        assertTrue(Phone.waitFor(() -> (StartRun.Screen.pixels.getPixel(496, 160) & 0xffffff) == 0xc03030));
        assertEquals(0x202020, StartRun.Screen.pixels.getPixel(470, 192) & 0xffffff);
        assertEquals(0x5a9a4a, StartRun.Screen.pixels.getPixel(560, 160) & 0xffffff);
    }

    @Test
    public void aMarkWithoutItsAnimationLeavesTheNpcDrawn() throws Exception {
        View root = world();
        assertTrue(Phone.waitFor(() -> (StartRun.Screen.pixels.getPixel(496, 160) & 0xffffff) == 0xc03030));

        // One step right (the map moves a tile left): the server marks the Guard (126, mark 2),
        // whose qmark animation is not shipped; after the client's wait for the file (10 s) the
        // Guard is still drawn and no error screen (arena phase 24) shows.
        Phone.key(root, KeyEvent.KEYCODE_DPAD_RIGHT);
        // 12 s covers the client's 10 s wait for the missing animation file, with 2 s to spare,
        // before the Guard is looked for again.
        Phone.idle(12000);
        // After the step the map has moved one 32 px tile left, so the same body colour is now at
        // 496 − 32 = 464, at the same height.
        assertTrue(Phone.waitFor(() -> (StartRun.Screen.pixels.getPixel(464, 160) & 0xffffff) == 0xc03030));
        assertNotEquals(24, field(MainCanvas.getInstance().getGameView(), "arenaPhase"));
    }
}
