/*
 * Follows a task from the server's push to the task panel and the offered-tasks tab. The client's
 * detail request (38) is awaited first. The main menu (mode 22) and its 任务 cell then lead to mode
 * 11 with bagScreen set. A touch on the first row puts the panel in state 2 with that task as
 * currentTask. The 可接任务 tab sends 89, and the answer builds a new panel, so state 6 is read from
 * engine.bagScreen afresh rather than from the captured panel.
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
 * Tasks: the server's task (37) makes the client ask its detail (38); main menu, 任务 lists it, a
 * touch on it shows its goal, and the 可接任务 tab asks the server for the tasks on offer (89).
 */
@Config(shadows = StartRun.Screen.class)
public class QuestTest extends PhoneTest {
    @Test
    public void theServersTaskIsListedWithItsGoal() throws Exception {
        View root = world();
        // Task 101 as a little-endian short.
        assertArrayEquals(new byte[] {101, 0}, server.waitFor(38, 10000).payload);

        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // Cell 12 (任务: fourth column, top row) opens the task list; its first row is the task.
        Phone.touch(root, 667, 135);
        GameEngine engine = MainCanvas.getInstance().getGameView();
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 11 && engine.bagScreen != null));
        // getTask(0) is the object the panel must later hold as currentTask, compared with equals
        // below.
        Object task = GameEngine.getHero().getTask(0);
        assertEquals("寻找村长", field(task, "name"));
        Object panel = engine.bagScreen;
        Phone.touch(root, 400, 84);
        assertTrue(Phone.waitFor(() -> field(panel, "state").equals(2)));
        assertEquals(task, field(panel, "currentTask"));
        // The goal text is the first entry of the task data's texts array, while target holds the
        // progress word.
        assertEquals("去村口找村长谈话", ((String[]) field(field(task, "data"), "texts"))[0]);
        assertEquals("未完成", field(task, "target"));

        // The answer opens a new panel on the tab's list.
        Phone.touch(root, 57, 161);
        // Only the request's arrival is checked, not its payload.
        assertNotNull(server.waitFor(89, 10000));
        assertTrue(Phone.waitFor(() -> field(engine.bagScreen, "state").equals(6)));
    }
}
