/*
 * Plays the activity list against a scripted test server. It checks each 152 request the client
 * sends and what the list page shows after the server's answer. The page is read by reflection
 * through field(). The same page object is polled after each tab touch, so the page must stay open
 * while the tabs change.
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
 * The activity list (main menu, Help, 活动列表) asks for today's activities (152 tab 0) and lists
 * the server's answer; its tabs ask for tomorrow's (1) and the festival's (2), whose lists the
 * server's answers (152, and the activity data 159 for the open page) show.
 */
@Config(shadows = StartRun.Screen.class)
public class ActivityTest extends PhoneTest {
    @Override
    protected String script() {
        // The scripted answers in this file set what the assertions expect, such as two entries
        // with 答题活动 first.
        return "src/test/resources/scripts/activities.txt";
    }

    @Test
    public void todaysTomorrowsAndFestivalActivitiesAreListed() throws Exception {
        View root = world();
        // Opens the main menu, which is screen mode 22.
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // Help (first column, fourth row), then its fourth entry, 活动列表.
        Phone.touch(root, 133, 360);
        Phone.idle(800);
        Phone.touch(root, 98, 278);
        // server.waitFor waits up to 10 s for the first 152 frame, and its payload {0} is the
        // today tab.
        assertArrayEquals(new byte[] {0}, server.waitFor(152, 10000).payload);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 32));
        // Reads the page once, and later waits poll this same object.
        Object page = field(MainCanvas.getInstance().getGameView(), "listScreen");
        assertTrue(Phone.waitFor(() -> field(page, "list") != null));
        Object[] entries = (Object[]) field(page, "entries");
        assertEquals(2, entries.length);
        assertEquals("答题活动", field(entries[0], "name"));
        assertEquals("20:00-21:00", field(entries[0], "note"));

        // The tabs, 62 px apart from y 69: 明日 and 节日.
        Phone.touch(root, 57, 161);
        // frames(152) holds every 152 frame sent so far, so a length of 2 means the tab touch sent
        // exactly one more.
        assertTrue(Phone.waitFor(() -> frames(152).length == 2));
        assertArrayEquals(new byte[] {1}, frames(152)[1].payload);
        assertTrue(Phone.waitFor(() -> field(page, "list") != null && "帮派战".equals(name(page))));
        // The festival's list comes as activity data (159) into the open page.
        Phone.touch(root, 57, 223);
        assertTrue(Phone.waitFor(() -> frames(152).length == 3));
        assertArrayEquals(new byte[] {2}, frames(152)[2].payload);
        assertTrue(Phone.waitFor(() -> field(page, "list") != null && "春节活动".equals(name(page))));
        // The festival tab is index 2, matching the {2} payload above.
        assertEquals(2, field(page, "selectedTab"));
        // Still mode 32, so switching tabs never left the page.
        assertEquals(32, GameEngine.screenMode);
    }

    /** The first listed activity's name. */
    private static Object name(Object page) {
        return field(((Object[]) field(page, "entries"))[0], "name");
    }
}
