package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;

/**
 * A quick slot set to 自动寻路 (action 17) asks the server for the find-path list (87); its answer
 * opens the list in the task panel.
 */
@Config(shadows = StartRun.Screen.class)
public class FindPathTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/findpath.txt";
    }

    @Test
    public void theFindPathQuickSlotOpensTheFindPathList() throws Exception {
        View root = world();
        assertEquals(0, frames(87).length);
        Phone.touch(root, 250, 438);
        assertTrue(Phone.waitFor(() -> frames(87).length == 1));
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 11));
    }
}
