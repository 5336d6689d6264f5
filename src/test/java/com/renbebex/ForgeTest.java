/*
 * Forges the clothes using the forge script. The bag item's list opens the forge panel; its
 * preview request (64) and the answer fill the panel's fields, which are read by reflection.
 * Picking the luck stone sends a second preview, and 强化 sends 63 with the same four bytes. shown()
 * joins the message dialog's text so the result message can be compared.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;
import unnamed.MessageDialog;
import unnamed.RichText;

/**
 * The forge: the clothes' 强化 opens the forge panel with the enhancing stone and asks its preview
 * (64, answered with the rate and the values the panel shows); the luck stone is picked from the
 * bag into the material slot (a new preview) and 强化 sends 63 with the three slots; the server's
 * answer (63) shows its message.
 */
@Config(shadows = StartRun.Screen.class)
public class ForgeTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/forge.txt";
    }

    private static String shown() {
        // Reads the message dialog's private text block; null entries are filtered out so that
        // unused lines do not add "null" to the joined string.
        RichText text = (RichText) field(MessageDialog.getInstance(), "textBlock");
        return text == null ? "" : String.join("", java.util.Arrays.stream(text.texts).filter(t -> t != null).toArray(String[]::new));
    }

    @Test
    public void anItemIsForgedWithItsMaterialsAndTheResultShows() throws Exception {
        View root = world();
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 311, 135);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 2));
        Phone.idle(500);

        // The clothes (slot 0): their list, 强化 (third row).
        Phone.touch(root, 439, 155);
        Phone.idle(800);
        Phone.touch(root, 468, 224);
        // The last two bytes change from -1, 0 to 2, 1 once the luck stone in bag slot 2 is added.
        assertArrayEquals(new byte[] {0, 1, -1, 0}, server.waitFor(64, 10000).payload);
        // The forge panel lives in imageCache; the preview's answer sets its successRate to 60.
        assertTrue(Phone.waitFor(() -> MainCanvas.getInstance().getGameView().imageCache != null
                && ((Number) field(MainCanvas.getInstance().getGameView().imageCache, "successRate")).intValue() == 60));

        // The material slot (third), twice: the bag to pick from; the luck stone (slot 2), twice.
        Phone.touch(root, 50, 338);
        Phone.idle(700);
        // Touches come in pairs: the first focuses a cell and the second acts on it.
        Phone.touch(root, 50, 338);
        Phone.idle(1000);
        Phone.touch(root, 564, 148);
        Phone.idle(700);
        Phone.touch(root, 564, 148);
        assertTrue(Phone.waitFor(() -> frames(64).length == 2));
        assertArrayEquals(new byte[] {0, 1, 2, 1}, frames(64)[1].payload);

        // 强化: the forging with the clothes, the enhancing stone and one luck stone.
        Phone.touch(root, 50, 448);
        // Once 63 has arrived, its payload is read from the received frames.
        assertNotNull(server.waitFor(63, 10000));
        assertArrayEquals(new byte[] {0, 1, 2, 1}, frames(63)[0].payload);
        assertTrue(Phone.waitFor(() -> shown().equals("恭喜您，强化成功了！")));
        // showResult is set together with the message, so the panel shows the result as well.
        assertEquals(true, field(MainCanvas.getInstance().getGameView().imageCache, "showResult"));
    }
}
