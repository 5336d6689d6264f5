/*
 * Runs the title's update check against an update host stub that serves a changed resource set.
 * The @Before method closes the default stub on port 8801 before opening one on the resource
 * folder, so the port is free. The first test draws into a fresh bitmap, then checks the title's
 * status text, two sampled pixels and the md5 saved in the app's files. The second test only needs
 * title() to return, which shows the check ended despite the trailing newline.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.UpdateHostStub;
import unnamed.MainCanvas;

/**
 * A newer resource on the update host: the title's check finds another md5, takes the host's file
 * list (bac.txt) and downloads the changed picture (back/480/res/pic/coverStart.png), which the
 * title then draws for its Start button over its cover; the host's md5 is kept for the next check.
 */
@Config(shadows = StartRun.Screen.class)
public class ResourceUpdateTest extends PhoneTest {
    @Before
    public void newerResource() throws Exception {
        // Closed first because the new stub binds the same port.
        update.close();
        update = new UpdateHostStub(8801, "src/test/resources/update/resource");
    }

    @Test
    public void aNewerResourceIsDownloadedAtTheTitleAndDrawn() throws Exception {
        // Set before title(), so the pixels sampled below are the ones drawn during and after the
        // check.
        StartRun.Screen.pixels = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        View root = title();

        assertEquals("更新完成!!!", MainCanvas.getInstance().charName);
        // The Start button is the host's purple picture, not the bundled green one.
        assertEquals(0x8030a0, StartRun.Screen.pixels.getPixel(400, 330) & 0xffffff);
        // The title's cover (cover_480.png) hides the update screen drawn before it.
        assertEquals(0xb8c8d8, StartRun.Screen.pixels.getPixel(700, 150) & 0xffffff);
        // 32 bytes is the length of an md5 in hex, and read returning 32 shows the saved file
        // holds at least that many.
        byte[] md5 = new byte[32];
        try (FileInputStream in = MainActivity.getInstance().openFileInput("md5.txt")) {
            assertEquals(32, in.read(md5));
        }
        assertEquals("8bda02805754a08acd9c3c4e058ccb8f", new String(md5, "US-ASCII"));
    }

    /** The host's md5.txt ends in a newline (33 bytes) and names the client's own set: the check ends at the title. */
    @Test
    public void anMd5FileWithATrailingNewlineStillEndsTheCheck() throws Exception {
        // Replaces the stub that @Before opened, again closing it first to free port 8801.
        update.close();
        update = new UpdateHostStub(8801, "src/test/resources/update/md5-newline");
        // No assertion follows, because reaching the title is what this test requires.
        title();
    }
}
