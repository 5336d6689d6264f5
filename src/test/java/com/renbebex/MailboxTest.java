/*
 * Replays the mail script and waits until the friend panel counts one mail. It then opens the
 * mailbox and steps the panel through states 0, 1 and 2 with touches, reading the shown letter's
 * sender and text through reflection.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * A letter from the server (48) lands in the mailbox: main menu, 信箱, the 查看信件 tab lists its
 * sender, and the row's 查看信件 shows the letter.
 */
@Config(shadows = StartRun.Screen.class)
public class MailboxTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/mail.txt";
    }

    @Test
    public void theServersLetterIsInTheMailbox() throws Exception {
        View root = world();
        Object mail = field(MainCanvas.getInstance().getGameView(), "friendPanel");
        // Waiting here first keeps the menu from opening before the server's letter (48) is
        // counted. equals is needed because field returns a boxed value.
        assertTrue(Phone.waitFor(() -> field(mail, "mailCount").equals(1)));
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 489, 285);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 13));
        // The 查看信件 tab (left column, second) lists the mails; a touch on the first row opens
        // its menu, whose first row, 查看信件, shows the letter (state 2).
        Phone.touch(root, 57, 161);
        // State 0 is the mail list.
        assertTrue(Phone.waitFor(() -> field(mail, "state").equals(0)));
        Phone.touch(root, 400, 114);
        // State 1 is the row's menu.
        assertTrue(Phone.waitFor(() -> field(mail, "state").equals(1)));
        Phone.touch(root, 253, 114);
        assertTrue(Phone.waitFor(() -> field(mail, "state").equals(2)));
        // curMail is the letter now shown: name holds the sender, and the first entry's name holds
        // the text.
        Object letter = field(mail, "curMail");
        assertEquals("Friend", field(letter, "name"));
        assertEquals("see you soon", field(((Object[]) field(letter, "entries"))[0], "name"));
        assertEquals(false, field(letter, "flipped"));
    }
}
