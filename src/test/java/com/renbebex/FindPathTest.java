/*
 * Tests auto-walk using the findpath script. The quick slot sends 87, and its answer opens the
 * task panel (mode 11), which the back key closes. goToOfferedTask and openFromMenu from PhoneTest
 * then pick a target on the other map and then 新手村 on the world map. Each walk is checked by
 * polling the current map id and the hero's tile.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;
import unnamed.Role;

/**
 * A quick slot set to 自动寻路 (action 17) asks the server for the find-path list (87); its answer
 * opens the list in the task panel. Walks across maps: a task target on map 2 (89: 1,6) picked on
 * map 1 walks the hero onto map 1's exit and, once map 2's room is in, on to the target; there
 * 新手村 picked on the world map walks him onto map 2's exit toward map 1 (1,7) and map 1's room
 * follows (the script answers the step onto each exit with the other map's room).
 */
@Config(shadows = StartRun.Screen.class)
public class FindPathTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/findpath.txt";
    }

    @Test
    public void theFindPathQuickSlotOpensTheFindPathListAndWalksAcrossMaps() throws Exception {
        View root = world();
        assertEquals(0, frames(87).length);
        // The quick slot on the HUD's bottom row that is set to 自动寻路.
        Phone.touch(root, 250, 438);
        assertTrue(Phone.waitFor(() -> frames(87).length == 1));
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 11));
        // Key code 4 is the back key.
        Phone.key(root, 4);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));

        GameEngine world = MainCanvas.getInstance().getGameView();
        Role hero = GameEngine.getHero();
        goToOfferedTask(root);
        // offsetX 0 means the hero has stopped on the tile rather than passing over it.
        assertTrue(Phone.waitFor(() -> world.currentMission.currentMapId == 2 && hero.tileX == 1 && hero.tileY == 6 && hero.offsetX == 0));

        // Main menu, 地图: 新手村, then 确定.
        openFromMenu(root, 311, 285, 18);
        Phone.touch(root, 394, 128);
        Phone.idle(500);
        Phone.touch(root, 50, 450);
        // Only the column is checked for the arrival on map 1.
        assertTrue(Phone.waitFor(() -> world.currentMission.currentMapId == 1 && hero.tileX == 27));
    }
}
