/*
 * Replays the talk script and taps the Guard, then checks the talk request, the interact panel's
 * state and options, and the option reply byte for byte. After the server closes the panel, it
 * checks the hero's tile and talks again with the OK button. Each step waits on frame counts or
 * the engine's screenMode and activeMenu.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * Talking to an NPC: a tap on the NPC walks the hero to it and asks the server to talk (12, the
 * NPC's id); the server's interact answer (12, op 2) opens the interact panel with the NPC's words
 * and options, and the option the user taps goes back as the interaction reply (13: op 1, one int
 * argument, the option's value); the server's 14 closes the panel. Beside the NPC, the world's OK
 * button asks to talk too (12 without an id: the server knows where the hero stands).
 */
@Config(shadows = StartRun.Screen.class)
public class NpcTalkTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/npctalk.txt";
    }

    @Test
    public void aTapOnTheNpcTalksAndTheChosenOptionIsSent() throws Exception {
        View root = world();
        GameEngine game = MainCanvas.getInstance().getGameView();
        // npcCount reaching 1 shows the Guard is on the map before he is tapped; the idle lets him
        // be drawn.
        assertTrue(Phone.waitFor(() -> ((Number) field(game, "npcCount")).intValue() == 1));
        Phone.idle(1000);

        // The Guard stands on tile 18,8: three tiles right of and two above the hero.
        Phone.touch(root, 496, 176);
        // Exactly one 12 frame, so the walk and tap send the talk only once.
        assertTrue(Phone.waitFor(() -> frames(12).length == 1));
        // The payload is the NPC's id in two little-endian bytes: 7.
        assertArrayEquals(new byte[] {7, 0}, frames(12)[0].payload);

        // The answer opens the interact panel with the Guard's choice menu.
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 3 && game.activeMenu != null));
        // State 2 is the choice menu.
        assertEquals(2, field(game.activeMenu, "state"));
        assertArrayEquals(new String[] {"Trade", "Farewell"}, (String[]) field(game.activeMenu, "options"));

        // A tap on the second option (value 102) answers with it; the server then closes the panel.
        Phone.idle(500);
        // 200,188 lands on the second option row.
        Phone.touch(root, 200, 188);
        assertTrue(Phone.waitFor(() -> frames(13).length == 1));
        // Op 1, then 1, 0 for one int argument, then 102 as a little-endian int.
        assertArrayEquals(new byte[] {1, 1, 0, 102, 0, 0, 0}, frames(13)[0].payload);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));
        // The mode returning to 0 and activeMenu being null both show the server's 14 closed the
        // panel.
        assertNull(game.activeMenu);

        // The walk stopped beside the Guard (tile 18,9): the OK button (bottom right) asks to
        // talk again.
        assertEquals(18, GameEngine.getHero().tileX);
        assertEquals(9, GameEngine.getHero().tileY);
        Phone.idle(1000);
        Phone.touch(root, 711, 394);
        assertTrue(Phone.waitFor(() -> frames(12).length == 2));
        // An empty payload is the talk request without an id.
        assertEquals(0, frames(12)[1].payload.length);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 3 && game.activeMenu != null));
    }
}
