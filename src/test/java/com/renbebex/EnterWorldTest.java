/*
 * Picks the first character and follows it into the world: the enter frame (4) with id 1001,
 * canvas state 25, map 1 in the current mission and the hero on tile column 15. The Screen shadow
 * draws into an 800x480 bitmap, so pixel checks can see the hero and the grass. The heartbeat
 * count comes from the frames that the stub server has received.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * Pick a character: the game login again, the role (4), the room (10), the map and the hero drawn,
 * and the heartbeat (102) at the interval that the server gave.
 */
@Config(shadows = StartRun.Screen.class)
public class EnterWorldTest extends PhoneTest {
    @Test
    public void pickingTheCharacterEntersTheWorldAndShowsMapAndHero() throws Exception {
        // The shadowed screen draws into this bitmap, so it has to exist before the activity
        // renders.
        StartRun.Screen.pixels = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        View root = title();
        enterAccount(root, "tester1", "secret1");
        toCharacters(root);
        Phone.touch(root, 200, 150);

        assertEquals(1001, ByteBuffer.wrap(server.waitFor(4, 10000).payload).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertTrue(inState(25));
        assertTrue(Phone.waitFor(() -> MainCanvas.getInstance().getGameView().currentMission != null
                && MainCanvas.getInstance().getGameView().currentMission.currentMapId == 1));
        assertEquals(15, GameEngine.getHero().tileX);
        // Once the loading screen is gone, the hero's body stands in the middle of the screen, on
        // the map's grass.
        assertTrue(Phone.waitFor(() -> (StartRun.Screen.pixels.getPixel(400, 225) & 0xffffff) == 0x3060c0));
        // The grass is checked only once, after the hero's pixel has shown that drawing is under
        // way.
        assertEquals(0x5a9a4a, StartRun.Screen.pixels.getPixel(600, 400) & 0xffffff);
        // The game connection's heartbeat is empty (the account connection's keep-alive holds an
        // int); once the server has answered one with 20 frames of 50 ms, several go out in 4 s
        // (none at the default 250 frames).
        assertTrue(Phone.waitFor(() -> heartbeats() > 0));
        // Counting from the first heartbeat measures only the interval. At 20 frames of 50 ms, one
        // goes out each second, so 4 s gives about four and the check for two leaves slack.
        long first = heartbeats();
        Phone.idle(4000);
        assertTrue(heartbeats() >= first + 2);
    }

    private long heartbeats() {
        // Counts over everything received so far, so callers compare two counts instead of reading
        // one.
        return server.getReceived().stream().filter(f -> f.type == 102 && f.payload.length == 0).count();
    }
}
