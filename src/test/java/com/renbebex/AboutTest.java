/*
 * Drives the title's Help entry by touch and checks the state reached after each step, using
 * PhoneTest's title and inState helpers.
 */
package com.renbebex;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** The title's Help entry shows 关于游戏 (company, site, service line); its 确定 goes back. */
public class AboutTest extends PhoneTest {
    @Test
    public void helpOpensTheAboutPageAndItsOkReturnsToTheTitle() throws Exception {
        View root = title();
        // The first tap selects the entry, the second opens it.
        Phone.touch(root, 746, 371);
        // The 300 ms idle keeps the two touches apart, so they count as two separate taps.
        Phone.idle(300);
        Phone.touch(root, 746, 371);
        assertTrue(inState(3));

        // 确定 on the about page, and inState(1) is the title again.
        Phone.touch(root, 50, 445);
        assertTrue(inState(1));
    }
}
