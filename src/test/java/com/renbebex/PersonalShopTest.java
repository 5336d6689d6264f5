/*
 * Drives the personal shop end to end from the pshop.txt script. It first fills the hero's own
 * stall cell through the menu, the count pad and the price pad, then checks the 49 frame and the
 * warehouse slot the server's answer fills. Next it goes back to the world, opens a nearby
 * player's stall with 50, and buys from it with 51. The touches are fixed screen points with idles
 * between them, so each touch relies on the previous screen having had time to open. The stall
 * being viewed is read by reflection from the engine's chatManager field.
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

/**
 * The personal shop: the main menu's Shop opens the hero's own stall (我的店铺); an empty cell's
 * 物品 picks a bag item, its count and its price, and sends them (49 sub 1: kind 0, the bag slot,
 * the count, the price); the server's answer fills the stall's slot. Back in the world, a nearby
 * player's 查看店铺 (50, her id) opens her stall from the server's answer; buying its good sends
 * 51 (her id, the cell, the good's index) and the server's answer shows.
 */
@Config(shadows = StartRun.Screen.class)
public class PersonalShopTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/pshop.txt";
    }

    @Test
    public void anItemIsPutInTheStallWithAPrice() throws Exception {
        View root = world();
        Phone.touch(root, 770, 20);
        // Mode 22 is the main menu opened by the corner touch; its Shop cell then opens mode 4,
        // the stall screen.
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 133, 285);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 4));
        Phone.idle(800);

        // The first cell (selected): its list, 物品; the bag's clothes (slot 0) twice.
        Phone.touch(root, 65, 165);
        Phone.idle(800);
        Phone.touch(root, 90, 140);
        Phone.idle(1000);
        Phone.touch(root, 436, 148);
        Phone.idle(600);
        // The clothes in bag slot 0 are touched twice, with an idle between the touches, before
        // the count pad appears.
        Phone.touch(root, 436, 148);
        Phone.idle(1000);
        // The count pad: 2, 确定; the price pad: 8, 0, 确定.
        Phone.touch(root, 345, 236);
        Phone.idle(400);
        Phone.touch(root, 193, 397);
        Phone.idle(1000);
        Phone.touch(root, 345, 308);
        Phone.idle(400);
        Phone.touch(root, 181, 236);
        Phone.idle(400);
        Phone.touch(root, 193, 397);

        assertNotNull(server.waitFor(49, 10000));
        // The frame starts with sub 1, kind 0 and bag slot 0. It ends with the price 80 as four
        // little-endian bytes (80, 0, 0, 0), and the count 2 sits between them.
        assertArrayEquals(new byte[] {1, 0, 0, 2, 80, 0, 0, 0}, frames(49)[0].payload);
        assertTrue(Phone.waitFor(() -> GameEngine.getHero().getWarehouse()[0] != null));
        Object slot = GameEngine.getHero().getWarehouse()[0];
        // The stall's first slot is filled only by the server's answer; its owner item has id 1.
        assertEquals(1, ((Number) field(field(slot, "owner"), "itemId")).intValue());
        assertEquals(80, ((Number) field(slot, "count")).intValue());

        // Back to the world; the nearby list (55), Alice's menu, 查看店铺.
        Phone.key(root, 4);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));
        // The action button is touched up to four times, 1.5 s apart, until the client has sent
        // the nearby-list request (55). A touch that lands before the world accepts input would
        // otherwise be lost.
        for (int i = 0; i < 4 && frames(55).length == 0; i++) {
            Phone.touch(root, 740, 420);
            Phone.idle(1500);
        }
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 8));
        Phone.idle(500);
        Phone.touch(root, 210, 126);
        Phone.idle(800);
        Phone.touch(root, 400, 225);
        assertTrue(Phone.waitFor(() -> frames(50).length > 0));
        // Alice's id 21 is sent as four little-endian bytes.
        assertArrayEquals(new byte[] {21, 0, 0, 0}, frames(50)[0].payload);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 4));
        Object shop = field(MainCanvas.getInstance().getGameView(), "chatManager");
        // The stall being viewed is held in the engine's chatManager field; its items array
        // mirrors the server's answer.
        Object good = ((Object[]) field(shop, "items"))[0];
        assertEquals(1, ((Number) field(field(good, "owner"), "itemId")).intValue());
        assertEquals(80, ((Number) field(good, "count")).intValue());
        Phone.idle(800);

        // The selected cell, 购买, the confirm's 确定.
        Phone.touch(root, 65, 165);
        Phone.idle(1000);
        Phone.touch(root, 90, 140);
        Phone.idle(1000);
        Phone.touch(root, 193, 397);
        assertTrue(Phone.waitFor(() -> frames(51).length > 0));
        // The frame starts with the same four id bytes as the 50 frame, followed by the cell and
        // the good's index.
        assertArrayEquals(new byte[] {21, 0, 0, 0, 0, 7, 0, 0, 0}, frames(51)[0].payload);
        assertTrue(Phone.waitFor(() -> "购买成功".equals(field(shop, "message"))));
    }
}
