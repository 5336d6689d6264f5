package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.tencent.android.sdk.OpenApiSdk;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.GameServerStub;
import stubs.UpdateHostStub;
import unnamed.MainCanvas;
import util.MainMidlet;

/** The start: splash, platform sign-in, the midlet from /jad.properties, the title screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {
    private GameServerStub server;
    private UpdateHostStub update;

    @Before
    public void standIns() throws Exception {
        server = new GameServerStub(9100, "run/server.txt");
        update = new UpdateHostStub(8801, "run/update");
    }

    @After
    public void close() throws Exception {
        server.close();
        update.close();
    }


    @Test
    public void startShowsTheTitleAfterSignInAndTheAccountHandshake() throws Exception {
        OpenApiSdk.userId = "u-42";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(Phone.waitFor(() -> MainCanvas.loginPending));
        assertEquals("u-42", MainCanvas.accountName3);
        assertTrue(Phone.waitFor(() -> MainCanvas.getInstance() != null && MainCanvas.getInstance().gameState == 1));
        assertTrue(MainActivity.getMidlet(activity) instanceof MainMidlet);
        GameServerStub.Frame hello = server.waitFor(GameServerStub.HANDSHAKE, 5000);
        assertNotNull(hello);
        assertEquals(0x30, hello.payload[0]);
    }
}
