/*
 * Replays the notice script and follows the engine's marqueeText and dialog fields by reflection
 * while the server's notices arrive. promptText rebuilds the open prompt's text from its RichText
 * lines, so each wait can compare the whole message. The test ends on the menu action that
 * switches to mode 11.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;
import unnamed.PromptState;
import unnamed.RichText;

/**
 * The server's notices over the world: two system texts (130) run through the marquee one after
 * the other, a tip (132) opens the prompt box, and after it is closed a text message (20) opens it
 * again; a menu action (46) opens the task list as the menu's own entry does.
 */
@Config(shadows = StartRun.Screen.class)
public class NoticeTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/notice.txt";
    }

    @Test
    public void systemTextsRunInTheMarqueeAndTipsAndMessagesOpenThePrompt() throws Exception {
        View root = world();
        GameEngine engine = MainCanvas.getInstance().getGameView();
        // The second system text waits for the first to scroll away, then it goes too.
        assertTrue(Phone.waitFor(() -> "今晚八点|世界BOSS".equals(field(engine, "marqueeText"))));
        // Null is the marquee's empty value, so this waits until both texts have gone.
        assertTrue(Phone.waitFor(() -> field(engine, "marqueeText") == null));

        // Read once rather than polled: the tip is expected to be open by the time the marquee is
        // empty.
        assertEquals("星灵仙子：点这里打开背包", promptText(engine));
        // 193,397 is the prompt's close button; closing leaves the engine's dialog null.
        Phone.touch(root, 193, 397);
        assertTrue(Phone.waitFor(() -> field(engine, "dialog") == null));

        // After this touch the prompt must show the message text, and the engine must switch to
        // mode 11.
        Phone.touch(root, 600, 240);
        assertTrue(Phone.waitFor(() -> "你收到一条消息".equals(promptText(engine))));
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 11));
    }

    /** The text of the prompt box that stands open, or null. */
    private static String promptText(GameEngine engine) {
        PromptState prompt = (PromptState) field(engine, "dialog");
        // Only state 0 counts as open; any other state reads as no prompt, so waits on the text
        // keep polling.
        if (prompt == null || prompt.state != 0) {
            return null;
        }
        RichText text = (RichText) field(field(prompt, "dialog"), "textBlock");
        StringBuilder all = new StringBuilder();
        // size bounds the join, so only the lines in use are joined, not every slot of texts.
        for (int i = 0; i < text.size; i++) {
            all.append(text.texts[i]);
        }
        return all.toString();
    }
}
