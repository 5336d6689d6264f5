/*
 * Walks the social panel using the friends script. The script's spouse list opens the panel first
 * (mode 21), and its tabs switch to master and apprentice (20), friends (19) and blacklist (26).
 * The panel is read by reflection through dialogScreen and its entries array, so the checks reach
 * each row's name and location and the counts. Deletions send the player's id as a little-endian
 * int, and the counts are polled because rows go only once the answer arrives.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * The social panel (社交): the spouse list that the server sends opens it; its tabs ask for the
 * master and apprentice (109), the friends (42) and the blacklist (121); the friend events add
 * (111), remove (112) and update (113) a friend's row; a row's 删除好友 sends 44
 * and 删除黑名 123, with the player's id, and the row goes; the main menu's 交友 opens the panel
 * on the friends (42).
 */
@Config(shadows = StartRun.Screen.class)
public class FriendsTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/friends.txt";
    }

    private static Object panel() {
        // dialogScreen stays null until the server's list has opened the panel.
        return field(MainCanvas.getInstance().getGameView(), "dialogScreen");
    }

    private static String firstName() {
        // Reads row 0, so it is called only while the panel has rows.
        return (String) field(((Object[]) field(panel(), "entries"))[0], "name");
    }

    /** The first row's menu, its fourth entry (删除好友 or 删除黑名). */
    private static void deleteFirstRow(View root) throws Exception {
        // The first row is at y 117: one touch opens its menu, and the second, after the pause,
        // picks the fourth entry.
        Phone.touch(root, 400, 117);
        Phone.idle(800);
        Phone.touch(root, 350, 275);
    }

    @Test
    public void theRelationsAreListedAndAFriendAndABlacklistedPlayerRemoved() throws Exception {
        View root = world();
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 21 && panel() != null));
        assertEquals("Spouse", firstName());

        Phone.touch(root, 60, 222);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 20));
        assertEquals("Master", firstName());

        Phone.touch(root, 60, 97);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 19));
        // Pal, Buddy; Newpal (online) goes before Buddy, Buddy goes, and Pal is at place 7.
        assertTrue(Phone.waitFor(() -> field(((Object[]) field(panel(), "entries"))[0], "location").equals(7)));
        // Two rows remain: Pal, and Newpal, which was added by an event.
        assertEquals(2, field(panel(), "entryCount"));
        assertEquals("Newpal", field(((Object[]) field(panel(), "entries"))[1], "name"));
        deleteFirstRow(root);
        // 0x0fa1 read little-endian is 4001, Pal's id.
        assertArrayEquals(new byte[] {(byte) 0xa1, 0x0f, 0, 0}, server.waitFor(44, 10000).payload);
        assertTrue(Phone.waitFor(() -> field(panel(), "entryCount").equals(1)));
        // The scroll list's total is kept in step with the entry count.
        assertEquals(1, field(field(panel(), "scrollList"), "totalCount"));

        Phone.touch(root, 60, 285);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 26));
        assertEquals("Foe", firstName());
        deleteFirstRow(root);
        // 0x0fa5 is 4005, Foe's id.
        assertArrayEquals(new byte[] {(byte) 0xa5, 0x0f, 0, 0}, server.waitFor(123, 10000).payload);
        assertTrue(Phone.waitFor(() -> field(panel(), "entryCount").equals(0)));

        // Back on the world, the main menu's 交友 asks for the friends (42): 社交 opens on them.
        Phone.key(root, 4);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 489, 210);
        // 交友 reopens the panel on friends, with Pal in the first row.
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 19 && "Pal".equals(firstName())));
    }
}
