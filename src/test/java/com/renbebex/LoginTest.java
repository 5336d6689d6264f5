/*
 * Types an account on the title, taps Start at 399,329 and waits up to ten seconds for the
 * server-list request (103). It then checks login state 7 and the first server's name, which comes
 * from the stub's answer.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import unnamed.MainCanvas;

/** Log in: an account typed on the title, Start, the account connection's server list (103). */
public class LoginTest extends PhoneTest {
    @Test
    public void loginWithAnAccountAsksForTheServerListAndShowsIt() throws Exception {
        View root = title();
        enterAccount(root, "tester1", "secret1");
        Phone.touch(root, 399, 329);

        assertNotNull(server.waitFor(103, 10000));
        assertTrue(inState(7));
        assertEquals("Server1", MainCanvas.getInstance().serverList[0].name);
    }
}
