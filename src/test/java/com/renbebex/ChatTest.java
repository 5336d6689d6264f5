/*
 * Drives the chat panel through a GM's name menu, then sends an emoticon, a quick phrase and typed
 * text on three channels, and finally opens the system tab. The hero is made a GM by reflection
 * before any menu opens, so that the name menu shows the GM rows. The chat field is set from the
 * engine before nameMenu runs, and each channel's text is found by the channel byte of frame 26,
 * so the order of the channel steps does not affect sentOn.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * The chat panel's channels and tools: a GM's menu on a sender's name (禁止发言, 踢下线, 封号 ->
 * 92), an emoticon on the nearby channel, a quick phrase on the team channel, typed text on the
 * guild channel (26 with the channel), and the server's system line in the 系统 tab.
 */
@Config(shadows = StartRun.Screen.class)
public class ChatTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/chat.txt";
    }

    /**
     * Null until the test reads the panel; nameMenu must not run before that.
     */
    private Object chat;

    /**
     * Touches the sender's name in the first row, right of the tab column, until its menu is open
     * (the first touch selects it).
     */
    private void nameMenu(View root) throws Exception {
        // Up to four touches, each followed by a one-second idle; chatState 1 means the menu is
        // open, and the assertion below fails if it never opens.
        for (int i = 0; i < 4 && !field(chat, "chatState").equals(1); i++) {
            Phone.touch(root, 200, 117);
            Phone.idle(1000);
        }
        assertEquals(1, field(chat, "chatState"));
    }

    /** The text of the last chat frame sent on this channel. */
    private String sentOn(int channel) throws Exception {
        assertTrue(Phone.waitFor(() -> Arrays.stream(frames(26)).anyMatch(f -> f.payload[0] == channel)));
        // reduce keeps the last matching frame, so a channel that sends twice yields its newest
        // text.
        ByteBuffer p = ByteBuffer.wrap(Arrays.stream(frames(26)).filter(f -> f.payload[0] == channel)
                .reduce((a, b) -> b).get().payload).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the channel byte so the buffer stands at the string.
        p.get();
        return RegisterTest.string(p);
    }

    @Test
    public void eachChannelAndToolSends() throws Exception {
        View root = world();
        GameEngine game = MainCanvas.getInstance().getGameView();
        // No packet of this build sets the GM flag (Role.admin); the test makes the hero one.
        Field admin = GameEngine.getHero().getClass().getDeclaredField("admin");
        admin.setAccessible(true);
        // admin is set on the hero object itself, before the panel and its menu are opened.
        admin.set(GameEngine.getHero(), true);
        chat = field(game, "battlePanel");
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 667, 285);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 12));
        Phone.idle(500);

        // A GM's entries follow the six others: 禁止发言 (2), 踢下线 (3), 封号 (1), then Friend's id.
        int[] rows = {295, 325, 355};
        int[] kinds = {2, 3, 1};
        for (int i = 0; i < 3; i++) {
            nameMenu(root);
            Phone.touch(root, 240, rows[i]);
            // A final copy of the count, because the lambda cannot capture the changing i.
            int n = i + 1;
            assertTrue(Phone.waitFor(() -> frames(92).length == n));
            // The kind byte first, then Friend's id bytes as the client sent them.
            assertArrayEquals(new byte[] {(byte) kinds[i], (byte) 0xd2, 0x07, 0, 0}, frames(92)[i].payload);
        }

        // 附近: the face button, the first face, 发送.
        Phone.touch(root, 57, 160);
        Phone.idle(500);
        Phone.touch(root, 637, 441);
        Phone.idle(800);
        Phone.touch(root, 112, 112);
        Phone.idle(800);
        Phone.touch(root, 50, 448);
        // Channel 2 is 附近; the first face is sent as its tag text.
        assertEquals("[#1]", sentOn(2));

        // 队伍: the button right of the face button opens the quick phrases; 确定 takes the first.
        Phone.touch(root, 57, 222);
        Phone.idle(500);
        Phone.touch(root, 675, 447);
        Phone.idle(1500);
        Phone.touch(root, 400, 160);
        Phone.idle(1000);
        Phone.touch(root, 50, 448);
        // Channel 3 is 队伍; the first quick phrase is sent as plain text.
        assertEquals("快点", sentOn(3));

        // 帮派: the input line's form, which holds the last text (the phrase), replaced.
        Phone.touch(root, 57, 285);
        Phone.idle(500);
        Phone.touch(root, 400, 447);
        assertTrue(Phone.waitFor(() -> root.getRootView().findFocus() instanceof EditText));
        ((EditText) root.getRootView().findFocus()).setText("guild hi");
        Phone.idle(500);
        Phone.touch(root, 400, 136);
        Phone.idle(1000);
        Phone.touch(root, 50, 448);
        // Channel 4 is 帮派.
        assertEquals("guild hi", sentOn(4));

        // 系统: the server's system line is listed there.
        Phone.touch(root, 57, 347);
        Phone.idle(500);
        // Index 4 of tabPanels is the 系统 tab.
        Object system = ((Object[]) field(chat, "tabPanels"))[4];
        // size is called by reflection because the list's type is only known as Object here.
        assertEquals(1, system.getClass().getMethod("size").invoke(system));
    }
}
