/*
 * Enters the world, where the script places a map object whose picture the client lacks. The
 * client must ask for it with 149, carrying the path as UTF-16LE. The server's reply is then
 * drawn, checked by one pixel, and kept through the account's loadResource store. The last wait
 * confirms that the engine recorded a request time and closed its waiting overlay.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * A resource missing in the world: a map object (60) whose picture the client lacks is asked for
 * over the game connection (149, its name) while the engine waits, and the server's 149 (name and
 * bytes) is stored in the record store and drawn on the map.
 */
@Config(shadows = StartRun.Screen.class)
public class SocketResourceTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/resource.txt";
    }

    @Test
    public void aMissingPictureIsFetchedOverTheGameConnectionStoredAndDrawn() throws Exception {
        world();

        byte[] asked = server.waitFor(149, 20000).payload;
        // The whole payload decodes as the path, so no length prefix precedes it, unlike the
        // register strings.
        assertEquals("res/n5800/res/pic/obj20560.png", new String(asked, StandardCharsets.UTF_16LE));
        // The object stands at tile 17,10, two tiles right of the hero, in the server's colour.
        assertTrue(Phone.waitFor(() -> (StartRun.Screen.pixels.getPixel(464, 240) & 0xffffff) == 0xc03090));
        // A non-null load shows the fetched bytes were stored under the plain /res/pic path.
        assertNotNull(MainCanvas.getInstance().account.loadResource("/res/pic/obj20560.png"));
        // The engine's wait for it (updateFrame's updateState) has ended with the task done: its
        // progress prompt is closed.
        GameEngine engine = MainCanvas.getInstance().getGameView();
        // The casts unbox values read by reflection. A lastRequestTime above 0 shows a request was
        // made, and a false hasOverlay shows the prompt has gone.
        assertTrue(Phone.waitFor(() -> (long) field(engine, "lastRequestTime") > 0 && !(boolean) field(engine, "hasOverlay")));
    }
}
