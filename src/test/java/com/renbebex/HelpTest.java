/*
 * Opens the help list from the world menu twice, using the help script: once for the service
 * number and once for the notices. Both answers show in the game view's dialog field, which is
 * read by reflection. text() joins the message box's RichText lines so they can be compared. The
 * second run also checks that no 9 frame went out and that the back key closes the notice without
 * the quit prompt.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;
import unnamed.RichText;

/**
 * The world menu's help (求助): its list opens over the menu; 客服电话 shows the service number in
 * the prompt box, and 系统公告 asks the server for its notices (108) and shows the answer there
 * too, which the back key closes. The HUD's menu button right after the prompt's 确定 opens the
 * menu and walks nobody (the stick does not read that 确定 again).
 */
@Config(shadows = StartRun.Screen.class)
public class HelpTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/help.txt";
    }

    @Test
    public void theHelpListShowsTheServiceNumberAndTheNotices() throws Exception {
        View root = world();
        GameEngine engine = MainCanvas.getInstance().getGameView();
        openHelp(root);
        Phone.touch(root, 97, 218);
        // The prompt sits in engine.dialog, and its message box is in that object's own dialog
        // field.
        assertTrue(Phone.waitFor(() -> field(engine, "dialog") != null
                && "电话：021-00000000".equals(text(field(field(engine, "dialog"), "dialog")))));
        // 确定 closes the prompt and clears engine.dialog.
        Phone.touch(root, 193, 397);
        assertTrue(Phone.waitFor(() -> field(engine, "dialog") == null));

        openHelp(root);
        assertEquals(0, frames(9).length);
        Phone.touch(root, 97, 248);
        server.waitFor(108, 10000);
        assertTrue(Phone.waitFor(() -> field(engine, "dialog") != null
                && "今日维护公告".equals(text(field(field(engine, "dialog"), "dialog")))));
        // The back key closes the notice and does not reach the world (是否退出游戏?).
        Phone.key(root, 4);
        assertTrue(Phone.waitFor(() -> field(engine, "dialog") == null));
        // After the pause the dialog is still null, so no quit prompt opened in the notice's
        // place.
        Phone.idle(500);
        assertNull(field(engine, "dialog"));
    }

    /** The HUD's menu button (the main menu), then its 求助 cell (bottom left): the help list. */
    private static void openHelp(View root) throws Exception {
        Phone.touch(root, 638, 438);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.idle(500);
        Phone.touch(root, 132, 360);
        Phone.idle(1000);
    }

    /** The text of a message box, or null. */
    private static String text(Object dialog) {
        RichText text = (RichText) field(dialog, "textBlock");
        if (text == null) {
            // Null means no message is shown, and the caller's equals check then fails.
            return null;
        }
        StringBuilder all = new StringBuilder();
        // Only the first size lines are joined; texts may have spare slots beyond them.
        for (int i = 0; i < text.size; i++) {
            all.append(text.texts[i]);
        }
        return all.toString();
    }
}
