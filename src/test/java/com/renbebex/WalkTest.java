/*
 * Walks the hero by a tap and by a D-pad key. It then checks the hero's tile, the type-9 reports
 * the server collected, and the screen's colours at fixed points, which show how far the map
 * scrolled.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.Role;

/**
 * Walking in the world: a tap on the map walks the hero there along the road and the D-pad takes
 * one step; each tile walked is reported to the server as packet 9 (direction, tiles) and the map
 * scrolls with the hero.
 */
@Config(shadows = StartRun.Screen.class)
public class WalkTest extends PhoneTest {
    /**
     * Colours without alpha, compared with pixel(), which masks the alpha off.
     */
    private static final int ROAD = 0xc8b478;
    private static final int GRASS = 0x5a9a4a;

    @Test
    public void tapAndDpadWalkTheHeroReportTheStepsAndScrollTheMap() throws Exception {
        View root = world();
        Role hero = GameEngine.getHero();
        // The hero (tile 15,10) stands where the map's roads cross, at the screen's middle.
        assertEquals(ROAD, pixel(400, 100));

        // A tap six tiles to the right on the road: the hero walks there, one report a tile.
        Phone.touch(root, 592, 240);
        assertTrue(Phone.waitFor(() -> hero.tileX == 21 && hero.offsetX == 0 && steps().size() == 6));
        assertEquals(10, hero.tileY);
        for (byte[] step : steps()) {
            assertArrayEquals(new byte[] {6, 1}, step);
        }
        // The map scrolled left under the hero: the road that ran through the middle moved two
        // tiles left (the map's right edge stops the view from following further).
        Phone.idle(300);
        assertEquals(GRASS, pixel(400, 100));
        assertEquals(ROAD, pixel(336, 100));
        assertEquals(ROAD, pixel(100, 240));

        // The D-pad's down key: one tile down, reported as direction 8, and the map moves up.
        Phone.key(root, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(Phone.waitFor(() -> hero.tileY == 11 && hero.offsetY == 0 && steps().size() == 7));
        // get(6) is the seventh report, the one from the key.
        assertArrayEquals(new byte[] {8, 1}, steps().get(6));
        Phone.idle(300);
        // The horizontal road moved up with the map, so y 200 now lies on it and y 240 on grass.
        assertEquals(ROAD, pixel(100, 200));
        assertEquals(GRASS, pixel(100, 240));
    }

    private List<byte[]> steps() {
        return server.getReceived().stream().filter(f -> f.type == 9).map(f -> f.payload).collect(Collectors.toList());
    }

    private static int pixel(int x, int y) {
        return StartRun.Screen.pixels.getPixel(x, y) & 0xffffff;
    }
}
