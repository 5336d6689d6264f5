/*
 * Tests a map change with the portal.txt script. A tap two tiles right walks the hero onto the
 * portal, and the client sends 58. The test then waits until the mission is on map 2 with the hero
 * at tile x 5, and checks that road pixels fill both sides of the screen.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * Changing maps: the hero walks onto the portal (97 put it two tiles right of him), the client asks
 * for its map (58 with the portal's id) and the server's room on map 2 (10) is shown: the map's
 * road fills the screen where map 1 had grass.
 */
@Config(shadows = StartRun.Screen.class)
public class PortalTest extends PhoneTest {
    private static final int ROAD = 0xc8b478;

    @Override
    protected String script() {
        return "src/test/resources/scripts/portal.txt";
    }

    @Test
    public void walkingOntoThePortalAsksForItsMapAndShowsIt() throws Exception {
        View root = world();
        Phone.idle(1000);
        // A tap on the portal's tile (17,10).
        Phone.touch(root, 464, 240);
        assertTrue(Phone.waitFor(() -> frames(58).length > 0));
        // The portal id is sent as two little-endian bytes: 0x59, 0x02 gives 0x0259 = 601.
        assertArrayEquals(new byte[] {0x59, 0x02}, frames(58)[0].payload);
        GameEngine world = MainCanvas.getInstance().getGameView();
        assertTrue(Phone.waitFor(() -> world.currentMission.currentMapId == 2 && GameEngine.getHero().tileX == 5));
        // Two points far apart both showing road confirm that map 2 is drawn, not map 1's grass.
        assertTrue(Phone.waitFor(() -> pixel(600, 400) == ROAD && pixel(250, 400) == ROAD));
    }

    private static int pixel(int x, int y) {
        return StartRun.Screen.pixels.getPixel(x, y) & 0xffffff;
    }
}
