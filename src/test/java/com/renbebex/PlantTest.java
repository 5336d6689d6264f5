/*
 * Covers planting with the plants.txt script. The server opens the planting panel itself after the
 * world loads (engine.activeMenu in state 20, two items). The first slot's menu then harvests a
 * plant and tends the one that remains. The test then closes the panel and uses the action button
 * menu (screen mode 25) twice on another player's plant. Each answer may show either in
 * creditsText or in the message queue, so both are checked.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * Planting: the server's planting panel (interact op 20) shows the plants; a plant's menu
 * harvests it (采集: 13 with order 1 and the item) and, on the panel that comes back, tends the
 * next one (修缮: order 3). Another's plant on the hero's tile is stolen (偷窃) and sabotaged (破坏)
 * from the action button's menu (12 with the choice); the server's answers show.
 */
@Config(shadows = StartRun.Screen.class)
public class PlantTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/plants.txt";
    }

    @Test
    public void plantsAreHarvestedTendedStolenAndSabotaged() throws Exception {
        View root = world();
        GameEngine engine = MainCanvas.getInstance().getGameView();
        assertTrue(Phone.waitFor(() -> engine.activeMenu != null && field(engine.activeMenu, "state").equals(20)));
        assertEquals(2, field(engine.activeMenu, "itemCount"));
        Object plant = ((Object[]) field(engine.activeMenu, "items"))[0];
        // growth 100 on the first plant is what lets it be harvested.
        assertEquals(100, ((Number) field(plant, "growth")).intValue());

        // The first slot's menu: 采集, 修缮, 提速.
        Phone.touch(root, 60, 105);
        Phone.idle(800);
        Phone.touch(root, 95, 117);
        // The harvest frame carries order 1 in its fourth byte; the tend frame that follows
        // differs only there (3).
        assertArrayEquals(new byte[] {1, 2, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0}, server.waitFor(13, 10000).payload);

        // The server's answer replaces the panel with one item left, so the same first slot now
        // holds the next plant.
        assertTrue(Phone.waitFor(() -> field(engine.activeMenu, "itemCount").equals(1)));
        Phone.touch(root, 60, 105);
        Phone.idle(800);
        Phone.touch(root, 95, 147);
        assertTrue(Phone.waitFor(() -> frames(13).length == 2));
        assertArrayEquals(new byte[] {1, 2, 0, 3, 0, 0, 0, 0, 1, 0, 0, 0}, frames(13)[1].payload);

        // 返回; then another's plant, on the hero's tile: the action button's 偷窃 and 破坏 (its
        // rows, 30 px high from the hero's tile at 384, 224), each answered with a message.
        Phone.touch(root, 750, 448);
        assertTrue(Phone.waitFor(() -> engine.activeMenu == null));
        String[] answers = {"偷得布衣", "破坏成功"};
        for (int n = 1; n <= 2; n++) {
            // The effectively final copy lets the lambdas capture the loop's counter.
            int choice = n;
            Phone.touch(root, 740, 420);
            assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 25));
            Phone.idle(500);
            // Rows are 30 px apart below the hero's tile, so choice 1 is at y 239 and choice 2 at
            // y 269. The frame sent is just the choice byte.
            Phone.touch(root, 404, 209 + choice * 30);
            assertTrue(Phone.waitFor(() -> frames(12).length == choice));
            assertArrayEquals(new byte[] {(byte) choice}, frames(12)[choice - 1].payload);
            assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0 && (answers[choice - 1].equals(field(engine, "creditsText"))
                    || Arrays.asList((Object[]) field(engine, "messageQueue")).contains(answers[choice - 1]))));
        }
    }
}
