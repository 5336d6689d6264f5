package com.renbebex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.GameServerStub;
import stubs.UpdateHostStub;
import unnamed.GameEngine;
import unnamed.MainCanvas;

/** The phone (800x480, landscape) with the game server and update host stand-ins on this machine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class PhoneTest {
    protected GameServerStub server;
    protected UpdateHostStub update;

    /** The server script; a test with other answers names its own. */
    protected String script() {
        return "run/server.txt";
    }

    @Before
    public void standIns() throws Exception {
        server = new GameServerStub(9100, script());
        update = new UpdateHostStub(8801, "run/update");
    }

    @After
    public void close() throws Exception {
        server.close();
        update.close();
    }

    static boolean inState(int gameState) throws InterruptedException {
        // MainCanvas.getInstance() is checked for null first, because it may be unset before the
        // activity has created it.
        return Phone.waitFor(() -> MainCanvas.getInstance() != null && MainCanvas.getInstance().gameState == gameState);
    }

    /** Starts the program and waits for the title screen; gives the window's root view. */
    static View title() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(inState(1));
        // The extra second lets the title screen finish drawing, so that the first touch is not
        // lost.
        Phone.idle(1000);
        return activity.getWindow().getDecorView();
    }

    /** Fills in the title's account form and confirms it. */
    static void enterAccount(View root, String name, String password) throws Exception {
        Phone.touch(root, 350, 195);
        assertTrue(Phone.waitFor(() -> root.findFocus() instanceof EditText));
        Phone.type(root, name);
        // The touch at 400, 125 moves the focus to the password field and 400, 182 confirms. Only
        // the first field's focus is waited for.
        Phone.touch(root, 400, 125);
        Phone.type(root, password);
        Phone.touch(root, 400, 182);
        Phone.idle(2000);
    }

    /** Start on the title, then the list's first server: the game login's character list. */
    static void toCharacters(View root) throws Exception {
        Phone.touch(root, 399, 329);
        assertTrue(inState(7));
        Phone.idle(1000);
        Phone.touch(root, 60, 88);
        // States 7 and 10 are the server list and the character list that this path passes
        // through.
        assertTrue(inState(10));
    }

    /** From the character list, the hero enters the world (its map is drawn on StartRun.Screen). */
    static void toWorld(View root) throws Exception {
        Phone.touch(root, 200, 150);
        assertTrue(inState(25));
        // The world counts as entered only once the current mission exists and is on map 1; state
        // 25 alone is not enough.
        assertTrue(Phone.waitFor(() -> MainCanvas.getInstance().getGameView().currentMission != null
                && MainCanvas.getInstance().getGameView().currentMission.currentMapId == 1));
        Phone.idle(1000);
    }

    /** The program started, an account entered, the character picked: the world, drawn. */
    static View world() throws Exception {
        // A fresh bitmap is set before the program starts, so StartRun.Screen draws the new run
        // into it and no pixels are left from an earlier test.
        StartRun.Screen.pixels = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        View root = title();
        enterAccount(root, "tester1", "secret1");
        toCharacters(root);
        toWorld(root);
        return root;
    }

    /** Main menu, 任务, the 可接任务 tab: the server's offered task (89), its row, then 确定. */
    void goToOfferedTask(View root) throws Exception {
        openFromMenu(root, 667, 135, 11);
        Phone.touch(root, 57, 161);
        // The test blocks for up to 10 s until the client has sent the task request (89).
        assertNotNull(server.waitFor(89, 10000));
        Phone.idle(1000);
        Phone.touch(root, 400, 115);
        Phone.idle(500);
        Phone.touch(root, 50, 450);
    }

    /** The main menu's cell at x, y opens the screen of that mode. */
    static void openFromMenu(View root, int x, int y, int mode) throws Exception {
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, x, y);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == mode));
    }

    /** The frames of this type that the server has received so far. */
    GameServerStub.Frame[] frames(int type) {
        // Returns a snapshot of the received frames at the time of the call, which is why waiting
        // lambdas call it again on every poll.
        return server.getReceived().stream().filter(f -> f.type == type).toArray(GameServerStub.Frame[]::new);
    }

    /** A field of the program that it keeps to itself. */
    static Object field(Object owner, String name) {
        try {
            // Only the owner's own class is searched; a field declared in a superclass is not
            // found, and the failure is rethrown unchecked.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
