/*
 * Runs a full trade from the hero's side against the trade script, acting only through touches. It
 * checks each type-53 frame the client sends by its position in the list, and reads the trade
 * window's state by reflection. Each step waits for the previous frame before the next touch, so
 * frames(53)[k] is the request of the k-th step.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * The trade: Friend's request (53 mode 1) is accepted (53 sub 2) and the server's start (53 mode 4)
 * opens the trade window (screen 24); the hero offers two clothes (53 sub 5, sub 0) and 50 money
 * (53 sub 5, sub 1); Friend's item, money and lock show on his side; the hero's confirm (53 sub 6)
 * is answered with the result (53 mode 7), which closes the window and shows 交易成功.
 */
@Config(shadows = StartRun.Screen.class)
public class TradeTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/trade.txt";
    }

    @Test
    public void bothSidesOfferLockAndTheTradeIsDone() throws Exception {
        View root = world();
        GameEngine game = MainCanvas.getInstance().getGameView();
        // Friend's request shows as a dialog first; the touches below need it.
        assertTrue(Phone.waitFor(() -> field(game, "dialog") != null));
        // The prompt's 确定, held until the answer is out.
        long now = SystemClock.uptimeMillis();
        // Both events share one time, so the press and release make one tap, with only the wait
        // for the first frame between them.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 193, 397, 0));
        assertTrue(Phone.waitFor(() -> frames(53).length > 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 193, 397, 0));
        // Sub 2 with 1, then the partner's id 2002 = 0x07d2 as four little-endian bytes, d2 07 00
        // 00; partnerId below must match.
        assertArrayEquals(new byte[] {2, 1, (byte) 0xd2, 7, 0, 0}, frames(53)[0].payload);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 24));
        Object trade = field(game, "exchangeUI");
        assertEquals(2002, field(trade, "partnerId"));
        Phone.idle(800);

        // The own first row, 物品, the bag's clothes (slot 0) twice; the count pad: 2, 确定.
        Phone.touch(root, 440, 160);
        Phone.idle(1000);
        Phone.touch(root, 455, 104);
        Phone.idle(1000);
        Phone.touch(root, 436, 148);
        Phone.idle(600);
        Phone.touch(root, 436, 148);
        Phone.idle(1000);
        Phone.touch(root, 345, 236);
        Phone.idle(400);
        Phone.touch(root, 193, 397);
        assertTrue(Phone.waitFor(() -> frames(53).length > 1));
        assertArrayEquals(new byte[] {5, 0, 0, 0, 0, 2}, frames(53)[1].payload);
        // Friend's answer: his clothes in his first row, 500 money, and his lock.
        assertTrue(Phone.waitFor(() -> (Boolean) field(trade, "partnerConfirmed")));
        // Reads partnerOffers[0].owner.itemId by reflection: Friend's first row holds item 1.
        assertEquals(1, field(field(((Object[]) field(trade, "partnerOffers"))[0], "owner"), "itemId"));
        assertEquals(500, field(trade, "partnerMoney"));

        // The own money field twice; the pad: 5, 0, 确定.
        Phone.touch(root, 510, 385);
        Phone.idle(600);
        Phone.touch(root, 510, 385);
        Phone.idle(1000);
        Phone.touch(root, 591, 236);
        Phone.idle(400);
        Phone.touch(root, 181, 236);
        Phone.idle(400);
        Phone.touch(root, 193, 397);
        assertTrue(Phone.waitFor(() -> frames(53).length > 2));
        // The pad's 5 then 0 make 50, sent after sub 5 and sub 1 as four little-endian bytes, 50 0
        // 0 0.
        assertArrayEquals(new byte[] {5, 1, 50, 0, 0, 0}, frames(53)[2].payload);
        Phone.idle(800);

        // 交易: the hero confirms; the result closes the window.
        Phone.touch(root, 50, 450);
        assertTrue(Phone.waitFor(() -> frames(53).length > 3));
        assertArrayEquals(new byte[] {6}, frames(53)[3].payload);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));
        // The window's object is dropped when the result closes it.
        assertNull(field(game, "exchangeUI"));
        // The message may already be showing or still queued; either counts.
        assertTrue(Phone.waitFor(() -> "交易成功".equals(field(game, "creditsText"))
                || Arrays.asList((Object[]) field(game, "messageQueue")).contains("交易成功")));
    }
}
