/*
 * Checks that the main-task reminder shows over the world and that answering it gives input back
 * to the world. The engine's questReminderState is read by reflection: it is 2 while the dialog
 * shows and 0 once it is answered. A pixel sampled while the dialog shows must change after it
 * closes. A touch on the menu button that then reaches mode 22 proves the world takes touches
 * again.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;
import unnamed.MessageDialog;

/**
 * The main-task reminder: a held main task (id 1) brings 提示 with 马上去/再等等 over the world;
 * 再等等 closes it and the world takes touches again.
 */
@Config(shadows = StartRun.Screen.class)
public class QuestReminderTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/quest-reminder.txt";
    }

    @Test
    public void theReminderShowsAndGoesWhenAnswered() throws Exception {
        View root = world();
        GameEngine engine = MainCanvas.getInstance().getGameView();
        // The cast to byte is needed because the field holds a boxed Byte, and equals against the
        // Integer 2 would never be true.
        assertTrue(Phone.waitFor(() -> field(engine, "questReminderState").equals((byte) 2)));
        assertEquals("提示", field(MessageDialog.getInstance(), "title"));
        // The idle lets a frame be drawn, so the sampled pixel shows the dialog.
        Phone.idle(500);
        int shown = StartRun.Screen.pixels.getPixel(300, 240);
        // This touch lands on 再等等.
        Phone.touch(root, 606, 397);
        assertTrue(Phone.waitFor(() -> field(engine, "questReminderState").equals((byte) 0)));
        Phone.idle(500);
        assertNotEquals(shown, StartRun.Screen.pixels.getPixel(300, 240));
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
    }
}
