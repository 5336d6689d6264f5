/*
 * Logs in with a wrong password through the title's touch controls. For two server answers, chosen
 * by test name, it checks that the message dialog's text contains the login error and that the
 * game is back in state 1.
 */
package com.renbebex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import unnamed.GameConstants;
import unnamed.MessageDialog;

/** Log in refused: the game login's error answer shows its message and goes back to the title. */
public class WrongPasswordTest extends PhoneTest {
    @Rule
    public TestName test = new TestName();

    /** The error-id-1 case's login answer comes from its own script. */
    @Override
    protected String script() {
        // Any other test uses the default wrong-password script.
        return test.getMethodName().equals("anOtherErrorIdShowsTheLoginErrorOnTheTitle")
                ? "src/test/resources/scripts/wrong-password-id1.txt" : "src/test/resources/scripts/wrong-password.txt";
    }

    @Test
    public void aRefusedLoginShowsTheServersReasonOnTheTitle() throws Exception {
        logInWithAWrongPassword();
        assertTrue(inState(1));
        // The Field is looked up once, while MessageDialog.getInstance() is read anew on every
        // poll.
        Field text = MessageDialog.class.getDeclaredField("textBlock");
        text.setAccessible(true);
        assertTrue(Phone.waitFor(() -> {
            try {
                Object block = text.get(MessageDialog.getInstance());
                // The text block's pieces are joined before the check, so the message is found
                // even when it is split across pieces.
                return block != null && String.join("", ((unnamed.RichText) block).texts).contains(GameConstants.loginMessages[2]);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
    }

    /** Error id 1, which has no message of its own: the login error (用户名不存在或者密码不对) still shows. */
    @Test
    public void anOtherErrorIdShowsTheLoginErrorOnTheTitle() throws Exception {
        logInWithAWrongPassword();
        assertTrue(Phone.waitFor(() -> {
            Object block = field(MessageDialog.getInstance(), "textBlock");
            return block != null && String.join("", ((unnamed.RichText) block).texts).contains(GameConstants.loginMessages[2]);
        }));
        assertTrue(inState(1));
    }

    /** The account tester1 with a wrong password, Start, the first server: the login (1) goes out. */
    private void logInWithAWrongPassword() throws Exception {
        View root = title();
        enterAccount(root, "tester1", "wrong");
        Phone.touch(root, 399, 329);
        // State 7 follows the Start touch; the next touch picks the first server.
        assertTrue(inState(7));
        Phone.idle(1000);
        Phone.touch(root, 60, 88);

        // Waits up to 10 s for a type-1 frame, the login.
        assertNotNull(server.waitFor(1, 10000));
    }
}
