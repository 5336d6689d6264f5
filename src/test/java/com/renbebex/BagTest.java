/*
 * Opens the bag from the main menu, checks that the item the server placed there at entry carries
 * its count and a resolved definition, then drops it through the item's list and confirm prompt
 * and checks the bag frame the client sends. It uses the default script.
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

/**
 * The bag (main menu, 物品): the item the server put in the bag at entry is shown with its
 * definition, and dropping it (the item's list, 丢弃, confirmed) asks the server with 15 sub 0.
 */
@Config(shadows = StartRun.Screen.class)
public class BagTest extends PhoneTest {
    @Test
    public void theBagShowsTheServersItemAndDropsIt() throws Exception {
        View root = world();

        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // Cell 4 (物品: second column, top row) opens the bag.
        Phone.touch(root, 311, 135);
        // Screen mode 22 is the main menu and 2 is the bag; the idle lets the bag finish drawing
        // before its cells are touched.
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 2));
        Phone.idle(500);
        Object item = GameEngine.getHero().getPackItem(0);
        assertNotNull(item);
        // The count 3 and the definition's name come from the entry script; template is null until
        // the definition is resolved.
        assertEquals(3, field(item, "count"));
        Object definition = field(item, "template");
        assertNotNull(definition);
        assertEquals("布衣", field(definition, "name"));

        // The first cell is selected: a touch on it opens its list; 丢弃 is its eighth row.
        Phone.touch(root, 439, 155);
        Phone.idle(500);
        Phone.touch(root, 468, 375);
        Phone.idle(500);
        // The confirm button; the drop frame is sent only after it.
        Phone.touch(root, 193, 397);

        // Drop (sub 0) from slot 0, one piece.
        assertArrayEquals(new byte[] {0, 0, 1}, server.waitFor(15, 10000).payload);
    }
}
