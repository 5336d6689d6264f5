/*
 * Taps the title's Exit entry twice and waits until the activity reports that it is finishing.
 */
package com.renbebex;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** The title's Exit entry ends the program: the game loop stops and the activity finishes. */
public class ExitTest extends PhoneTest {
    @Test
    public void exitOnTheTitleFinishesTheActivity() throws Exception {
        View root = title();
        // The first tap selects the entry, the second runs it.
        Phone.touch(root, 746, 418);
        Phone.idle(300);
        Phone.touch(root, 746, 418);

        // The tap is handled asynchronously, so the finishing flag is polled.
        assertTrue(Phone.waitFor(() -> MainActivity.getInstance().isFinishing()));
    }
}
