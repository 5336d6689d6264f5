/*
 * Plays one scripted session through the level ranking, the badge page and its title tab, checking
 * both client state read by reflection and the frames the client sent to the scripted server.
 * Every touch is followed by a wait on the screen mode, menu state or frame it should produce
 * before the next touch, so the order of touches matters: the main menu only opens once the
 * ranking panel is closed, and the title is chosen only after the badge frame has gone out.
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
 * Rankings, badges and titles: the server's ranking (interact op 17) lists its players; the badge
 * page (main menu, Role, 荣誉勋章) shows the owned badge, and wearing it (140 kind 0, badge number
 * + 1) shows it on the hero; choosing a title sends its row (140 kind 1).
 */
@Config(shadows = StartRun.Screen.class)
public class BadgeTest extends PhoneTest {
    @Override
    protected String script() {
        // The scripted server sends the ranking at entry, which is why the test starts by waiting
        // for it rather than opening it.
        return "src/test/resources/scripts/badges.txt";
    }

    @Test
    public void theRankingBadgeAndTitle() throws Exception {
        View root = world();
        GameEngine engine = MainCanvas.getInstance().getGameView();
        // Screen mode 3 with an active menu in state 17 is the ranking panel; checking activeMenu
        // first keeps field() from reading a menu that does not exist yet.
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 3 && engine.activeMenu != null
                && field(engine.activeMenu, "state").equals(17)));
        Object[] players = (Object[]) field(engine.activeMenu, "disciples");
        assertEquals(2, players.length);
        assertEquals("Alpha", field(players[0], "name"));
        assertEquals("等级排行", engine.activeMenu.targetName);
        // This touch closes the panel; the main-menu touch below depends on activeMenu being null.
        Phone.touch(root, 750, 448);
        assertTrue(Phone.waitFor(() -> engine.activeMenu == null));

        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 133, 135);
        Phone.idle(800);
        Phone.touch(root, 98, 218);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 28));
        // The second row, 魔道金冠 (badge 0), owned: a touch on it wears it (a touch again if a
        // loaded machine's frames let the first one pass unseen).
        for (int i = 0; i < 3 && (frames(140).length == 0 || frames(140)[frames(140).length - 1].payload.length != 3); i++) {
            Phone.idle(800);
            Phone.touch(root, 600, 178);
            Phone.idle(800);
        }
        assertTrue(Phone.waitFor(() -> frames(140).length > 0 && frames(140)[frames(140).length - 1].payload.length == 3));
        // Kind 0 (wear), then the badge number plus one: badge 0 is sent as 1.
        assertArrayEquals(new byte[] {0, 1, 0}, frames(140)[frames(140).length - 1].payload);
        // The hero keeps the sent value, 1, not the row's badge number 0.
        assertEquals(1, GameEngine.getHero().getBadgeId());

        // The 称谓 tab, then its second title.
        Phone.touch(root, 57, 161);
        Phone.idle(500);
        Phone.touch(root, 600, 178);
        // The wait is on the kind byte because, until the title is chosen, the last frame 140 is
        // still the badge frame with kind 0.
        assertTrue(Phone.waitFor(() -> frames(140)[frames(140).length - 1].payload[0] == 1));
        assertArrayEquals(new byte[] {1, 1, 0}, frames(140)[frames(140).length - 1].payload);
    }
}
