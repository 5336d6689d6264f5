/*
 * Replays the mall script, opens the main menu and taps the Pay cell, then waits for the goods to
 * fill chatManager. It buys the one good on the 升级 tab through touches at fixed points. It checks
 * the purchase frame byte for byte and follows the success message from MessageDialog until it is
 * closed.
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
 * The mall: the main menu's Pay cell asks for it (56); the server's goods (146) open the mall, the
 * good shows on its tab (升级), and buying it with 通宝 sends 57 (goods id, one piece, pay style 0);
 * the server's answer shows 购买成功！.
 */
@Config(shadows = StartRun.Screen.class)
public class MallTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/mall.txt";
    }

    @Test
    public void theMallListsItsGoodsAndSellsOne() throws Exception {
        View root = world();
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // 667,360 is the Pay cell.
        Phone.touch(root, 667, 360);
        assertNotNull(server.waitFor(56, 10000));
        GameEngine game = MainCanvas.getInstance().getGameView();
        // Mode 4 alone is not enough: the goods must have arrived and set chatManager before
        // itemCount can be read.
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 4 && field(game, "chatManager") != null));
        // Read through Number, so the check holds whatever integer width the field has.
        assertEquals(1, ((Number) field(field(game, "chatManager"), "itemCount")).intValue());

        // The 升级 tab, then its first good twice: the pay style (通宝 first), 确定.
        Phone.idle(500);
        Phone.touch(root, 57, 161);
        Phone.idle(800);
        // The first touch selects the good and the second, after a 600 ms idle, opens the
        // pay-style choice. 193,397 is the dialog's 确定, the same point used to close the message
        // below.
        Phone.touch(root, 185, 107);
        Phone.idle(600);
        Phone.touch(root, 185, 107);
        Phone.idle(1000);
        Phone.touch(root, 193, 397);
        assertNotNull(server.waitFor(57, 10000));
        // One byte each: goods id 5, one piece, pay style 0 for 通宝.
        assertArrayEquals(new byte[] {5, 1, 0}, frames(57)[0].payload);
        assertTrue(Phone.waitFor(() -> {
            RichText text = (RichText) field(MessageDialog.getInstance(), "textBlock");
            // Only the first line of the RichText is compared.
            return text != null && "购买成功！".equals(text.texts[0]);
        }));
        // The message's 确定 closes it.
        Phone.idle(500);
        Phone.touch(root, 193, 397);
        // The message counts as closed when chatManager's messageShown reads false.
        assertTrue(Phone.waitFor(() -> field(field(game, "chatManager"), "messageShown").equals(false)));
    }
}
