/*
 * Replays a script that leaves out the settings, so the loader stays at step 12. It then reads
 * single pixels of the shadowed screen bitmap to see first the loading panel and then the quit
 * prompt drawn over it.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.MainCanvas;

/**
 * While the world loads (the loader waits for the settings, 145, which this script leaves out),
 * the loading screen shows its tip and 加载中... strip; the back key opens its quit prompt over it.
 */
@Config(shadows = StartRun.Screen.class)
public class LoadingTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/loading.txt";
    }

    @Test
    public void theLoadingScreenShowsUntilTheWorldIsReady() throws Exception {
        // This is set before the title is shown, so every frame from the start is drawn into an
        // 800 by 480 ARGB bitmap that the asserts can read.
        StartRun.Screen.pixels = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        View root = title();
        enterAccount(root, "tester1", "secret1");
        toCharacters(root);
        Phone.touch(root, 200, 150);
        assertTrue(inState(25));
        // Step 12 is where the loader waits; the 1000 ms idle gives the panel time to be drawn.
        assertTrue(Phone.waitFor(() -> MainCanvas.getInstance().getGameView().loadStep == 12));
        Phone.idle(1000);
        // The loading panel (its placeholder background) fills the screen while the loader waits.
        assertEquals(0xe6b765, StartRun.Screen.pixels.getPixel(600, 250) & 0xffffff);
        Phone.key(root, KeyEvent.KEYCODE_BACK);
        // 加载时间太长, 是否退出? is drawn over it.
        assertTrue(Phone.waitFor(() -> (StartRun.Screen.pixels.getPixel(300, 200) & 0xffffff) == 0x7090b8));
    }
}
