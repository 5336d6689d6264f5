/*
 * Sets a quick key's function on the settings screen (mode 23) and checks both the outgoing
 * setting frame and the engine's key table. Touches come in pairs with idles between them, because
 * the first touch of a pair selects and the second acts. key2() keeps only received frames of type
 * 145 whose first byte is 58. Other frames sent on the way are ignored, and exactly one frame must
 * match.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.GameServerStub;
import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * The quick keys (main menu, 技能 cell's list, 快捷设置): key 2 of the first bar is given the
 * function 自动寻路 by touches; the key table keeps it and the server gets setting 58 (57 + slot).
 */
@Config(shadows = StartRun.Screen.class)
public class QuickKeysTest extends PhoneTest {
    @Test
    public void aKeyGivenAFunctionByTouchIsKeptAndSentAsItsSetting() throws Exception {
        View root = world();

        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // Cell 11 opens its list upwards; 快捷设置 is its first entry.
        Phone.touch(root, 489, 360);
        Phone.idle(500);
        Phone.touch(root, 454, 218);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 23));
        Phone.idle(500);
        GameEngine game = MainCanvas.getInstance().getGameView();

        // The 设置 button of key 2: the first touch selects the row, the second opens the functions.
        Phone.touch(root, 670, 172);
        Phone.idle(300);
        Phone.touch(root, 670, 172);
        Phone.idle(500);
        // 自动寻路 (function 13) is the last cell of the grid's second row: a touch selects it, the
        // next one sets it.
        Phone.touch(root, 493, 220);
        Phone.idle(300);
        Phone.touch(root, 493, 220);

        // Polled because the frame is sent only after the second touch on the function is handled.
        assertTrue(Phone.waitFor(() -> key2().length == 1));
        // 58 is 57 plus slot 1, which is where key 2 sits. The value 17 follows, then three zero
        // bytes.
        assertArrayEquals(new byte[] {58, 17, 0, 0, 0}, key2()[0].payload);
        // Slot 1 of the key table must hold the same 17 that went to the server.
        assertEquals(17, game.getAttrValue(1));
    }

    /**
     * Filters the whole received list on each call, so the poll above sees frames as they arrive.
     */
    private GameServerStub.Frame[] key2() {
        return server.getReceived().stream().filter(f -> f.type == 145 && f.payload[0] == 58)
                .toArray(GameServerStub.Frame[]::new);
    }
}
