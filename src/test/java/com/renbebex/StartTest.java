/*
 * Starts the app with a known user id and checks, in order, that sign-in hands the id to the game,
 * that state 1 is reached with a MainMidlet, and that the server got the handshake.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.android.sdk.OpenApiSdk;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.GameServerStub;
import unnamed.MainCanvas;
import util.MainMidlet;

/** The start: splash, platform sign-in, the midlet from /jad.properties, the title screen. */
public class StartTest extends PhoneTest {
    @Test
    public void startShowsTheTitleAfterSignInAndTheAccountHandshake() throws Exception {
        // Set before the activity is built so the sign-in answer already carries it; accountName3
        // is checked against it below.
        OpenApiSdk.userId = "u-42";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(Phone.waitFor(() -> MainCanvas.loginPending));
        assertEquals("u-42", MainCanvas.accountName3);
        // The null check keeps the condition from throwing while no MainCanvas exists yet.
        assertTrue(Phone.waitFor(() -> MainCanvas.getInstance() != null && MainCanvas.getInstance().gameState == 1));
        assertTrue(MainActivity.getMidlet(activity) instanceof MainMidlet);
        GameServerStub.Frame hello = server.waitFor(GameServerStub.HANDSHAKE, 5000);
        assertNotNull(hello);
        assertEquals(0x30, hello.payload[0]);
    }
}
