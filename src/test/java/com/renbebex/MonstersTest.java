/*
 * Replays the monsters script and tells whether a monster is drawn on a tile by sampling single
 * screen pixels. The samples are compared with two fixed colours, MONSTER and GRASS. Arrow keys
 * move the hero one tile, and the expected x coordinates shift by one tile width with each step.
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
 * Monsters on the map: the room's answer adds two (97) and they are drawn on their tiles; after
 * the hero's step the server takes one away (98) and it is gone. A monster of kind 5 (97 with its
 * looks) does not stop the world drawing.
 */
@Config(shadows = StartRun.Screen.class)
public class MonstersTest extends PhoneTest {
    /**
     * These are RGB values without alpha, to match pixel, which masks alpha off.
     */
    private static final int MONSTER = 0x8040c0;
    private static final int GRASS = 0x5a9a4a;

    @Override
    protected String script() {
        return "src/test/resources/scripts/monsters.txt";
    }

    @Test
    public void monstersAreDrawnAndOneRemovedIsGone() throws Exception {
        View root = world();
        // 501 at tile 17,8 and 502 at 13,8: two tiles right and left of the hero (15,10, the
        // screen's middle), two rows up.
        assertTrue(Phone.waitFor(() -> pixel(456, 150) == MONSTER && pixel(328, 150) == MONSTER));

        // One step left (the map moves a tile right): 501 moved with the map, 502 is gone.
        Phone.key(root, KeyEvent.KEYCODE_DPAD_LEFT);
        // Tiles are 32 pixels wide here, since 456 − 328 = 128 spans four tiles. A step left moves
        // the map 32 pixels right, so 501 is now at 488, and 360 is where 502 would be.
        assertTrue(Phone.waitFor(() -> pixel(488, 150) == MONSTER && pixel(360, 150) == GRASS));
        // 502's old place shows grass as well, so 502 was not left behind.
        assertEquals(GRASS, pixel(328, 150));
    }

    @Test
    public void aMonsterOfKindFiveKeepsTheWorldDrawing() throws Exception {
        View root = world();
        assertTrue(Phone.waitFor(() -> pixel(456, 150) == MONSTER));

        // One step right (the map moves a tile left): the server adds 503, a monster of kind 5;
        // the world keeps drawing, 501 moved with the map, and no error screen (arena phase 24).
        Phone.key(root, KeyEvent.KEYCODE_DPAD_RIGHT);
        Phone.idle(2000);
        // The step right moves the map 32 pixels left: 456 − 32 = 424.
        assertTrue(Phone.waitFor(() -> pixel(424, 150) == MONSTER));
        assertNotEquals(24, field(MainCanvas.getInstance().getGameView(), "arenaPhase"));
    }

    /**
     * Screen colour at x,y with the alpha byte removed.
     */
    private static int pixel(int x, int y) {
        return StartRun.Screen.pixels.getPixel(x, y) & 0xffffff;
    }
}
