/*
 * Walks the bag through use, open, move, lock, sort and quick heal, and checks each bag frame 15
 * the client sends in turn. Every action is found by its position among all frames 15 sent so far,
 * so the steps must keep their order: adding, removing or reordering a step shifts the index of
 * every later action. Between touches, fixed idles give lists and prompts time to open.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;

/**
 * The bag's actions, each an answer of bag packet 15: a potion used (sub 1; the server's count
 * shows), a gift opened and a bag row opened (used, the row after its prompt), the potion moved
 * (sub 2) and locked (sub 4), the bag sorted (sub 2 for each item moved down) and the quick heal
 * (sub 3).
 */
@Config(shadows = StartRun.Screen.class)
public class BagActionsTest extends PhoneTest {
    @Override
    protected String script() {
        // The scripted server fills the bag with the potion, the gift, the bag row and the clothes
        // used below.
        return "src/test/resources/scripts/bag.txt";
    }

    /** The n-th (from 1) bag action sent. */
    private byte[] action(int n) throws InterruptedException {
        // n counts from 1, so n must be at least 1; the wait fails the assertion if fewer than n
        // frames arrive in time.
        assertTrue(Phone.waitFor(() -> frames(15).length >= n));
        return frames(15)[n - 1].payload;
    }

    @Test
    public void theBagUsesMovesLocksSortsAndHeals() throws Exception {
        View root = world();
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 311, 135);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 2));
        Phone.idle(500);

        // The potion (slot 0, selected): its list, 使用 (second row); the server leaves four.
        Phone.touch(root, 439, 155);
        Phone.idle(800);
        Phone.touch(root, 468, 194);
        // Sub 1 from slot 0, matching the potion that is selected at entry.
        assertArrayEquals(new byte[] {1, 0, 1, 0, 0}, action(1));
        // The count is read from the hero's pack item, so 4 shows the server's answer was applied
        // to the bag.
        assertTrue(Phone.waitFor(() -> ((Number) field(GameEngine.getHero().getPackItem(0), "count")).intValue() == 4));

        // The gift (slot 1): a touch selects it, a second opens its list; 使用.
        Phone.touch(root, 500, 148);
        // The pause lets the first touch select the cell before the second touch opens its list.
        Phone.idle(600);
        Phone.touch(root, 500, 148);
        Phone.idle(800);
        Phone.touch(root, 532, 194);
        assertArrayEquals(new byte[] {1, 1, 1, 0, 0}, action(2));

        // The bag row (slot 2): 使用 asks first; 确定 opens it.
        Phone.touch(root, 564, 148);
        Phone.idle(600);
        Phone.touch(root, 564, 148);
        Phone.idle(800);
        Phone.touch(root, 596, 194);
        Phone.idle(800);
        // The prompt's 确定; without it no frame 15 is sent for the bag row, and action(3) would
        // wait and fail.
        Phone.touch(root, 193, 397);
        assertArrayEquals(new byte[] {1, 2, 1, 0, 0}, action(3));

        // The potion again: 移动 (fifth row), then the last cell of the second row, twice.
        Phone.touch(root, 436, 148);
        Phone.idle(600);
        Phone.touch(root, 436, 148);
        Phone.idle(800);
        Phone.touch(root, 468, 284);
        Phone.idle(800);
        Phone.touch(root, 756, 218);
        Phone.idle(600);
        Phone.touch(root, 756, 218);
        // The move frame's bytes as the client writes them after the second touch on the target
        // cell.
        assertArrayEquals(new byte[] {2, 11, 0}, action(4));

        // 加锁 (eighth row) once the safety lock has its password.
        GameEngine.getHero().setGuildName("1234");
        Phone.touch(root, 436, 148);
        Phone.idle(600);
        Phone.touch(root, 436, 148);
        Phone.idle(800);
        Phone.touch(root, 468, 374);
        assertArrayEquals(new byte[] {4, 0}, action(5));

        // 操作: 整理背包 moves the clothes (slot 5) down to the gaps, one slot at a time.
        Phone.touch(root, 40, 448);
        Phone.idle(800);
        Phone.touch(root, 60, 400);
        // Sorting sends one move per slot: from 5 to 4, then from 4 to 3.
        assertArrayEquals(new byte[] {2, 5, 4}, action(6));
        assertArrayEquals(new byte[] {2, 4, 3}, action(7));
        // The item with itemId 1 now stands in slot 3, so both moves were applied locally.
        assertEquals(1, ((Number) field(GameEngine.getHero().getPackItem(3), "itemId")).intValue());

        // 操作: 一键加血.
        Phone.touch(root, 40, 448);
        Phone.idle(800);
        Phone.touch(root, 60, 340);
        // The quick heal is sub 3 with a single trailing byte.
        assertArrayEquals(new byte[] {3, 0}, action(8));
    }
}
