package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The server's NPC list (5) puts an NPC on the map: it is drawn on its tile, above its shadow. */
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
}
