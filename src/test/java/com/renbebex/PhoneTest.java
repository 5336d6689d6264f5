package com.renbebex;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.GameServerStub;
import stubs.UpdateHostStub;

/** The phone (800x480, landscape) with the game server and update host stand-ins on this machine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class PhoneTest {
    protected GameServerStub server;
    protected UpdateHostStub update;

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
}
