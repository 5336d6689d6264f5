/*
 * Replays the others.txt script and follows two other players by reading pixel colours of the
 * drawn world. The test first waits for the client's request (34) for a player's data, and checks
 * that its id is one of the two. It then counts body, name and icon pixels at fixed screen spots.
 * After the hero's step it checks those spots again, shifted one tile. The helpers names and icons
 * count pixels in boxes relative to a body's centre, and pixel strips alpha from StartRun.Screen's
 * bitmap.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Other players on the map: the room's answer (11) puts Alice and Bob beside the hero; the client
 * asks each one's data (34) and draws them with their names; after the hero's step Alice walks
 * two tiles down (9) and Bob leaves (11).
 */
@Config(shadows = StartRun.Screen.class)
public class OtherPlayersTest extends PhoneTest {
    /**
     * BODY is the colour the players' bodies are sampled for; ROAD is what a tile shows once
     * nobody stands on it.
     */
    private static final int BODY = 0x3060c0;
    private static final int ROAD = 0xc8b478;

    @Override
    protected String script() {
        return "src/test/resources/scripts/others.txt";
    }

    @Test
    public void twoPlayersAreDrawnWithNamesOneMovesOneLeaves() throws Exception {
        View root = world();
        // The client asked the data of a player it did not know yet (34: its id).
        assertTrue(Phone.waitFor(() -> frames(34).length > 0));
        byte[] asked = frames(34)[0].payload;
        // The first two payload bytes are the asked id, little-endian: for example 0xd1, 0x07
        // gives 0x07d1 = 2001. Either player may be asked first, so both ids are accepted.
        int id = (asked[0] & 0xff) | (asked[1] & 0xff) << 8;
        assertTrue(asked.length == 4 && (id == 2001 || id == 2002));
        // Alice (tile 17,10) two tiles right of the hero (15,10, the screen's middle), Bob (13,10)
        // two tiles left: both bodies on the road, each name above its head.
        assertTrue(Phone.waitFor(() -> pixel(464, 230) == BODY && pixel(336, 230) == BODY));
        assertTrue(Phone.waitFor(() -> names(464, 140) > 0 && names(336, 140) > 0));
        // Alice's flag bit 1 puts the status icon (the state strip's first cell) left of her
        // name; Bob has none.
        assertTrue(icons(464) > 0);
        assertEquals(0, icons(336));

        // One step left (the map moves a tile right): Alice went to tile 17,13, Bob is gone.
        Phone.key(root, KeyEvent.KEYCODE_DPAD_LEFT);
        // The map has shifted one tile right, so Alice's column is now 464 + 32 = 496, and Bob's
        // old spot at 336 + 32 = 368 must show bare road.
        assertTrue(Phone.waitFor(() -> pixel(496, 290) == BODY && pixel(368, 240) == ROAD));
        assertEquals(0, names(368, 140));
        // The names band is looked for lower down (y 204 instead of 140) because Alice has moved
        // down the map.
        assertTrue(names(496, 204) > 0);
    }

    /** Pixels of the name colour (yellow, 0xffe947) in a band from y top, above a body centred at x. */
    private static int names(int x, int top) {
        int count = 0;
        // Scans a box 60 px wide centred on x and 40 px tall from top, counting every pixel that
        // passes the yellow test.
        for (int px = x - 30; px < x + 30; px++) {
            for (int py = top; py < top + 40; py++) {
                int p = pixel(px, py);
                // Uses per-channel thresholds (red above 0xf0, green above 0xd0, blue below 0x80)
                // rather than equality, so 0xffe947 and shades near it all count. The icons
                // helper, by contrast, needs an exact match.
                count += (p >> 16) > 0xf0 && (p >> 8 & 0xff) > 0xd0 && (p & 0xff) < 0x80 ? 1 : 0;
            }
        }
        return count;
    }

    /** Pixels of the state strip's colour (0x9050c0) left of a name centred at x. */
    private static int icons(int x) {
        int count = 0;
        // Scans the strip from 50 px to 10 px left of the body's centre, rows 130 to 189, where a
        // status icon sits before the name.
        for (int px = x - 50; px < x - 10; px++) {
            for (int py = 130; py < 190; py++) {
                count += pixel(px, py) == 0x9050c0 ? 1 : 0;
            }
        }
        return count;
    }

    private static int pixel(int x, int y) {
        return StartRun.Screen.pixels.getPixel(x, y) & 0xffffff;
    }
}
