package com.renbebex;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.GameServerStub;
import stubs.UpdateHostStub;

/**
 * The phone: starts MainActivity under Robolectric with the game server and update host stand-ins
 * on this machine, plays a script of what a person does (one step a line: wait MS, touch X Y,
 * drag X1 Y1 X2 Y2, key CODE, type TEXT, shot FILE.png) and writes what the screen shows as PNG.
 * Run by README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = StartRun.Screen.class)
public class StartRun {

    /** The phone's screen: what a SurfaceView locks and posts is drawn into one bitmap. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        static Bitmap pixels;

        @Implementation
        protected SurfaceHolder getHolder() {
            return new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Canvas lockCanvas() {
                    return new Canvas(pixels);
                }

                @Override
                public Canvas lockCanvas(Rect dirty) {
                    return new Canvas(pixels);
                }
            };
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Screen.pixels = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        GameServerStub server = new GameServerStub(9100, System.getProperty("server", "run/server.txt"));
        UpdateHostStub update = new UpdateHostStub(8801, System.getProperty("update", "run/update"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "run/start.txt")))) {
            String[] a = line.trim().split("\\s+", 2);
            String[] n = a.length > 1 ? a[1].split("\\s+") : new String[0];
            View root = activity.getWindow().getDecorView();
            switch (a[0]) {
                case "wait":
                    Phone.idle(Long.parseLong(n[0]));
                    break;
                case "touch":
                    Phone.touch(root, Float.parseFloat(n[0]), Float.parseFloat(n[1]));
                    break;
                case "drag":
                    Phone.drag(root, Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3]));
                    break;
                case "key":
                    Phone.key(root, Integer.parseInt(n[0]));
                    break;
                case "type":
                    Phone.type(root, a[1]);
                    break;
                case "shot":
                    Bitmap shot = Screen.pixels.copy(Bitmap.Config.ARGB_8888, true);
                    View content = ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
                    if (!(content instanceof SurfaceView)) {
                        shot.eraseColor(0xFFFFFFFF);
                        root.draw(new Canvas(shot));
                    }
                    try (FileOutputStream out = new FileOutputStream(new File(n[0]))) {
                        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                default:
                    break;
            }
        }
        server.close();
        update.close();
    }

}
