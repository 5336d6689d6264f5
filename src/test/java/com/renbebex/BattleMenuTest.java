/*
 * Drives two battle rounds and the auto mode through touches on the battle screen and checks each
 * command frame 22 in the order it was sent. In each round the hero acts first, then his pet; the
 * chat panel is opened over the battle in between, and the test returns to the battle before
 * asking for auto rounds. Frame counts are cumulative across the whole test, so each wait names
 * the total expected so far.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;

/**
 * The battle menu (BattleTest plays 攻击): the hero casts his skill on the wolf, then his pet
 * attacks; next round the hero uses the drug in his bag and the pet defends; 聊天 sends a line on
 * the battle channel; 自动 gives the server's auto rounds, which the client plays by itself.
 */
@Config(shadows = StartRun.Screen.class)
public class BattleMenuTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/battle-menu.txt";
    }

    @Test
    public void skillItemPetChatAndAutoRounds() throws Exception {
        View root = world();
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 5));
        Phone.idle(500);

        // 技能, its list's 火球, the wolf: skill (2), battle 1, the hero (0) at the wolf (10), skill 1.
        command(root, 171, 465, 100, 420, 460, 160);
        assertTrue(Phone.waitFor(() -> frames(22).length == 1));
        // Type 2 (skill), then the acting position 0, the target 10 and skill 1, as the comment
        // above lays them out.
        assertArrayEquals(new byte[] {2, 1, 0, 0, 0, 0, 10, 1, 0, 0, 0, 0}, frames(22)[0].payload);
        // The pet's turn: 攻击, the wolf.
        command(root, 57, 465, 460, 160);
        assertTrue(Phone.waitFor(() -> frames(22).length == 2));
        // The sixth byte is the pet's position, 5, where the hero's frame had 0.
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 5, 10, 0, 0, 0, 0, 0}, frames(22)[1].payload);

        // The server asks the next round: 物品, the drug in bag slot 1 (item, on the hero himself);
        // the pet's 防御.
        command(root, 285, 465, 100, 420);
        assertTrue(Phone.waitFor(() -> frames(22).length == 3));
        // Type 6 (item) aimed at the hero himself (target 0), using the drug in bag slot 1.
        assertArrayEquals(new byte[] {6, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0}, frames(22)[2].payload);
        command(root, 399, 465);
        assertTrue(Phone.waitFor(() -> frames(22).length == 4));
        // Type 3 (defend) from the pet at 5 aimed at itself (5).
        assertArrayEquals(new byte[] {3, 1, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0}, frames(22)[3].payload);

        // 聊天: the chat panel's battle tab over the battle; a typed line goes out on channel 5.
        command(root, 741, 465);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 12));
        Phone.touch(root, 400, 447);
        assertTrue(Phone.waitFor(() -> root.getRootView().findFocus() instanceof EditText));
        Phone.type(root.getRootView(), "go go");
        Phone.idle(500);
        Phone.touch(root, 400, 136);
        Phone.idle(1000);
        Phone.touch(root, 50, 448);
        // Frame 26 is read little-endian; the channel byte comes first, then the string read by
        // RegisterTest.string.
        ByteBuffer chat = ByteBuffer.wrap(server.waitFor(26, 10000).payload).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(5, chat.get());
        assertEquals("go go", RegisterTest.string(chat));
        // 取消 closes the panel: the battle again.
        Phone.touch(root, 750, 448);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 5));

        // 自动 asks for auto rounds (22 sub 11); the server grants three, each the hero's and the
        // pet's attack on the wolf, sent with no touch.
        command(root, 627, 465);
        // Eleven frames: the four earlier commands, the auto request and six auto commands (three
        // rounds, each with the hero and the pet).
        assertTrue(Phone.waitFor(() -> frames(22).length == 11));
        assertArrayEquals(new byte[] {11}, frames(22)[4].payload);
        for (int i = 5; i < 11; i++) {
            // Odd indexes are the hero (position 0) and even indexes the pet (position 5); for
            // example, i = 5 gives 0 and i = 6 gives 5.
            assertArrayEquals(new byte[] {1, 1, 0, 0, 0, (byte) (i % 2 == 1 ? 0 : 5), 10, 0, 0, 0, 0, 0}, frames(22)[i].payload);
        }
        Phone.idle(1000);
        // After another idle the count is still 11, so no commands were sent beyond the three
        // granted rounds.
        assertEquals(11, frames(22).length);
    }

    /** Touches one after another on the battle screen. */
    private static void command(View root, int... xy) throws Exception {
        // xy holds x,y pairs; an odd count would read past the end of the array.
        for (int i = 0; i < xy.length; i += 2) {
            Phone.touch(root, xy[i], xy[i + 1]);
            // The idle lets each touch's screen change settle before the next touch.
            Phone.idle(600);
        }
    }
}
