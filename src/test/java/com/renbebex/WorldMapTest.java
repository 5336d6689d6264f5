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
import unnamed.MainCanvas;
import unnamed.Role;

/**
 * Path-finding (J9): a task target picked from the offered tasks (89: map 1, tile 20,12) and a
 * place picked on the world map (野外, map 2) walk the hero there along the path the client finds:
 * to the tile on this map, and to this map's exit toward the other map (tile 28,10 in scene.dat,
 * reached through path.dat's map graph). On the world map the arrow keys move the pick to the
 * place on that side.
 */
@Config(shadows = StartRun.Screen.class)
public class WorldMapTest extends PhoneTest {
    @Test
    public void aTaskTargetAndAWorldMapPlaceWalkTheHeroThere() throws Exception {
        View root = world();
        Role hero = GameEngine.getHero();

        goToOfferedTask(root);
        // Along the road five tiles right, then two down, one report a tile.
        assertTrue(Phone.waitFor(() -> hero.tileX == 20 && hero.tileY == 12 && hero.offsetY == 0 && steps().size() == 7));
        for (int i = 0; i < 7; i++) {
            assertArrayEquals(new byte[] {(byte) (i < 5 ? 6 : 8), 1}, steps().get(i));
        }

        // Main menu, 地图: the world map; a tap picks 野外, a second one goes there.
        openFromMenu(root, 311, 285, 18);
        Phone.touch(root, 505, 128);
        Phone.idle(500);
        Phone.touch(root, 505, 128);
        assertTrue(Phone.waitFor(() -> hero.tileX == 28 && hero.tileY == 10 && hero.offsetX == 0));
        assertEquals(0, GameEngine.screenMode);
    }

    @Test
    public void theArrowKeysPickThePlaceOnThatSide() throws Exception {
        View root = world();
        GameEngine engine = MainCanvas.getInstance().getGameView();
        // 新手村 (this map) is picked; 野外 lies to its right, on the same row.
        openFromMenu(root, 311, 285, 18);
        assertEquals(0, field(engine, "currentCityIndex"));
        Phone.key(root, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(Phone.waitFor(() -> field(engine, "currentCityIndex").equals(1)));
        Phone.key(root, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(Phone.waitFor(() -> field(engine, "currentCityIndex").equals(0)));
    }

    private List<byte[]> steps() {
        return server.getReceived().stream().filter(f -> f.type == 9).map(f -> f.payload).collect(Collectors.toList());
    }
}
