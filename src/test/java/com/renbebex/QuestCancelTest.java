/*
 * Drives the client through cancelling a task against a scripted server and checks the outgoing
 * frame and the hero's task count. The detail request (38) is awaited first, so the task is loaded
 * before one task is counted. Touches then move the task panel's state from 2 (detail) to 3
 * (menu). Each step waits for its state, so no touch lands on a screen that is not yet drawn.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * Cancelling a task: in the task's detail, the left soft key opens its menu; 取消任务 sends the
 * task's id (39) and the server's removal (39, action 0) takes it off the list.
 */
@Config(shadows = StartRun.Screen.class)
public class QuestCancelTest extends PhoneTest {
    @Override
    protected String script() {
        // The server's replies come from this script, which must hold the task, its detail and the
        // removal that brings the count to zero.
        return "src/test/resources/scripts/quest-cancel.txt";
    }

    @Test
    public void cancellingATaskSendsItsId() throws Exception {
        View root = world();
        assertNotNull(server.waitFor(38, 10000));
        assertEquals(1, GameEngine.getHero().getTaskCount());
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 667, 135);
        GameEngine engine = MainCanvas.getInstance().getGameView();
        // Both conditions are awaited because the panel object is captured from bagScreen next,
        // and its state is then read by reflection.
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 11 && engine.bagScreen != null));
        Object panel = engine.bagScreen;
        Phone.touch(root, 400, 84);
        assertTrue(Phone.waitFor(() -> field(panel, "state").equals(2)));
        Phone.touch(root, 50, 448);
        assertTrue(Phone.waitFor(() -> field(panel, "state").equals(3)));
        // The menu's second row, 取消任务.
        Phone.touch(root, 60, 400);

        // {101, 0} is task 101 as a little-endian short, the same id the detail request carries in
        // QuestTest.
        assertArrayEquals(new byte[] {101, 0}, server.waitFor(39, 10000).payload);
        // The count drops only once the server's removal has been handled, so it is polled rather
        // than asserted once.
        assertTrue(Phone.waitFor(() -> GameEngine.getHero().getTaskCount() == 0));
    }
}
