/*
 * Checks how incoming world-channel lines (26) are shown: as a white band over the world and as
 * the first line of the chat panel's world list. The second test uses a script whose line holds a
 * letter tag and checks both that no error was caught and that the text is kept as written. The
 * panel's world list is read through reflection on GameEngine and ChatPanel, joining the pieces of
 * its first entry.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.annotation.Config;

import unnamed.ChatPanel;
import unnamed.GameEngine;
import unnamed.ItemBlock;
import unnamed.MainCanvas;
import unnamed.MessageQueue;

/**
 * A world-channel line from the server (26) scrolls over the top of the world and stands in the
 * chat panel's world list; a line whose text holds a bracket-hash tag of two letters stands there
 * as written.
 */
@Config(shadows = StartRun.Screen.class)
public class ChatReceiveTest extends PhoneTest {
    /**
     * JUnit sets this public rule before each test, so script() can choose the script by the
     * running method's name.
     */
    @Rule
    public TestName test = new TestName();

    /** The letter-tag case's world line comes from its own script. */
    @Override
    protected String script() {
        // Every other test keeps the default script, which carries the plain world line.
        return test.getMethodName().equals("aLineWithALetterTagStandsAsWritten")
                ? "src/test/resources/scripts/chat-tag.txt" : super.script();
    }

    @Test
    public void aWorldChannelLineShowsOverTheWorldAndInTheChatList() throws Exception {
        View root = world();
        // The message band at the top of the world holds the line in white.
        assertTrue(Phone.waitFor(() -> count(0xffffff, 125, 0, 400, 80) > 50));

        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 667, 285);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 12));
        Phone.idle(500);
        // The joined pieces start with the channel tag, then the sender, a colon and the text.
        assertEquals("[世]Friend:hi there", firstWorldLine());
    }

    @Test
    public void aLineWithALetterTagStandsAsWritten() throws Exception {
        // "[#ab] hi": the bracket-hash form of a face ([#1] to [#36]) with two letters in it is no
        // face; the line comes with the room (10) and stands in the world list as written (no error
        // screen, which shows the caught exception's text).
        world();
        assertNotNull(server.waitFor(10, 10000));
        Phone.idle(1000);
        // errorText is read straight from the engine; null means nothing was caught while the line
        // was being handled.
        assertNull(field(GameEngine.class, "errorText").get(MainCanvas.getInstance().getGameView()));
        assertEquals("[世]Friend:[#ab] hi", firstWorldLine());
    }

    /**
     * Both ranges are half-open: x1 and y1 are counted, x2 and y2 are not.
     */
    private static int count(int rgb, int x1, int y1, int x2, int y2) {
        int n = 0;
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
                if ((StartRun.Screen.pixels.getPixel(x, y) & 0xffffff) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The world tab's first line as the panel laid it out: the channel tag, name, colon, text. */
    private static String firstWorldLine() throws Exception {
        // The chat panel is kept in the engine's battlePanel field; tab 0 of tabPanels is the
        // world list.
        ChatPanel panel = (ChatPanel) field(GameEngine.class, "battlePanel").get(MainCanvas.getInstance().getGameView());
        MessageQueue world = ((MessageQueue[]) field(ChatPanel.class, "tabPanels").get(panel))[0];
        ItemBlock line = world.entries[0];
        StringBuilder text = new StringBuilder();
        // Only the first pieceCount pieces belong to the line; any later entries in the array are
        // not read.
        for (int i = 0; i < line.pieceCount; i++) {
            text.append(line.pieces[i].text);
        }
        return text.toString();
    }

    /**
     * This overload returns the Field itself, so callers choose the instance with get, as they do
     * for the engine's fields above.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
