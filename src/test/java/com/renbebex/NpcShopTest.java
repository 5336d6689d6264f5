/*
 * Replays the shop script and taps the Guard so the hero walks over and talks. It then drives the
 * shop grid, count pad and bag with touches at fixed points, with idles between them. Both trades
 * go back as interaction replies (13), and the two payloads differ only in their final count.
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
 * An NPC's shop: talking to the Guard opens his goods (interact op 4) in the shop grid; the
 * stackable good (金疮散, kind 14), chosen, asks its count and is bought with the interaction reply
 * (13: op 1, the good's index, the count) and the server's answer fills the bag. The Guard then asks for an item (op 3): the bought clothes, picked from the bag, go
 * back in the same reply (the bag slot, one piece).
 */
@Config(shadows = StartRun.Screen.class)
public class NpcShopTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/npcshop.txt";
    }

    @Test
    public void theGuardSellsAndBuys() throws Exception {
        View root = world();
        GameEngine game = MainCanvas.getInstance().getGameView();
        // npcCount reaching 1 shows the Guard is on the map before he is tapped; the idle lets him
        // be drawn.
        assertTrue(Phone.waitFor(() -> ((Number) field(game, "npcCount")).intValue() == 1));
        Phone.idle(1000);

        // The Guard on tile 18,8: the hero walks there and talks (12); his shop opens.
        Phone.touch(root, 496, 176);
        // The 15-second wait covers the walk before the talk request.
        assertNotNull(server.waitFor(12, 15000));
        // State 4 is the shop grid.
        assertTrue(Phone.waitFor(() -> game.activeMenu != null && ((Number) field(game.activeMenu, "state")).intValue() == 4));
        Object shop = field(game.activeMenu, "inventoryRef");
        // The first good's count of 50 shows the goods have arrived.
        assertEquals(50, ((Number) field(((Object[]) field(shop, "items"))[0], "count")).intValue());

        // The second good, 金疮散, touched twice: the count pad, 3, 确定 buy three; the server puts
        // clothes in bag slot 1.
        Phone.idle(500);
        // The first touch selects the good and the second opens the count pad. 427,236 is the
        // pad's 3, and 193,397 its 确定.
        Phone.touch(root, 134, 110);
        Phone.idle(600);
        Phone.touch(root, 134, 110);
        Phone.idle(1000);
        Phone.touch(root, 427, 236);
        Phone.idle(400);
        Phone.touch(root, 193, 397);
        assertNotNull(server.waitFor(13, 10000));
        // The last four bytes are the count as a little-endian int, 3 here; the sale below sends 1
        // there.
        assertArrayEquals(new byte[] {1, 2, 0, 1, 0, 0, 0, 0, 3, 0, 0, 0}, frames(13)[0].payload);
        // Bag slot 1 being filled shows the server's answer to the purchase was applied.
        assertTrue(Phone.waitFor(() -> GameEngine.getHero().getPackItem(1) != null));

        // The Guard's item slot opens the bag; slot 1 is picked and 确定 sells it.
        assertTrue(Phone.waitFor(() -> ((Number) field(game.activeMenu, "state")).intValue() == 3));
        Phone.idle(500);
        // 210,262 is the Guard's item slot that opens the bag. 500,148, touched twice, picks bag
        // slot 1, and 193,397 confirms.
        Phone.touch(root, 210, 262);
        Phone.idle(1000);
        Phone.touch(root, 500, 148);
        Phone.idle(600);
        Phone.touch(root, 500, 148);
        Phone.idle(1000);
        Phone.touch(root, 193, 397);
        assertTrue(Phone.waitFor(() -> frames(13).length == 2));
        // This is the same layout as the purchase, with a count of 1 for one piece of the clothes.
        assertArrayEquals(new byte[] {1, 2, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0}, frames(13)[1].payload);
    }
}
