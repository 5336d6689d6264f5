/*
 * Plays a text script against MainActivity and prints what the phone's system would report after
 * each step. run() first sets up Robolectric's log, media and storage shadows, the shared screen
 * bitmap and both local servers, and only then builds the activity. It passes each line's command
 * and numbers to Phone, to the latest dialog or to the PNG writer. After every line, log() reports
 * only what changed. Screen makes every SurfaceView draw into one static bitmap, which the shot
 * step and other tests read.
 */
package com.renbebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.GameServerStub;
import stubs.UpdateHostStub;

/**
 * The phone: starts MainActivity under Robolectric with the game server and update host stand-ins
 * on this machine, plays a script of what a person does (one step a line: wait MS, touch X Y,
 * drag X1 Y1 X2 Y2, key CODE, type TEXT, button TEXT: a shown dialog's button, shot FILE.png) and
 * writes what the screen shows as PNG (a shown dialog over it). It plays the R.raw sounds and has
 * a mounted SD card; after each step it logs what the phone's system would: the activities started,
 * the notifications posted and the sounds' states.
 * Run by README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = StartRun.Screen.class)
public class StartRun {

    /** The phone's screen: what a SurfaceView locks and posts is drawn into one bitmap. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        /**
         * Shared by all holders and read by the shot step and by other tests' pixel checks. It
         * must hold a mutable bitmap before the game first locks a canvas, so run() sets it before
         * building the activity.
         */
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

    /**
     * The create listener may add players from another thread while log() iterates on the test
     * thread; a copy-on-write list allows both without a ConcurrentModificationException.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<Object, String> logged = new HashMap<>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Gives every data source default media info, which ShadowMediaPlayer needs before it will
        // prepare and play a source such as an R.raw sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 800 by 480 matches the w800dp-h480dp qualifiers at mdpi, where one dp is one pixel; the
        // shot step's centring assumes the same size.
        Screen.pixels = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        // Port 9100 is the one OpenApiSdk.proxyIpList names. The server, update and script system
        // properties override the default paths.
        GameServerStub server = new GameServerStub(9100, System.getProperty("server", "run/server.txt"));
        UpdateHostStub update = new UpdateHostStub(8801, System.getProperty("update", "run/update"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "run/start.txt")))) {
            // Splits once, so "type hello world" keeps "hello world" in a[1] with its space, and
            // "drag 10 20 30 40" gives n = 10, 20, 30, 40. A blank line gives a[0] = "", which
            // falls to the default and only logs. A command short of numbers throws and ends the
            // run.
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
                case "button":
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    // Tries BUTTON_NEUTRAL (-3), BUTTON_NEGATIVE (-2) and BUTTON_POSITIVE (-1) in
                    // turn and clicks the first whose text equals the whole rest of the line. With
                    // no dialog showing or no match, nothing happens.
                    for (int b = AlertDialog.BUTTON_NEUTRAL; dialog != null && dialog.isShowing() && b <= AlertDialog.BUTTON_POSITIVE; b++) {
                        Button button = dialog.getButton(b);
                        if (button != null && a[1].equals(button.getText().toString())) {
                            button.performClick();
                            break;
                        }
                    }
                    break;
                case "shot":
                    // A copy, so the dimming and dialog drawn below stay out of the shared screen
                    // bitmap.
                    Bitmap shot = Screen.pixels.copy(Bitmap.Config.ARGB_8888, true);
                    View content = ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
                    // Only a SurfaceView fills Screen.pixels; other content, such as an ordinary
                    // layout, is drawn from the view tree onto white.
                    if (!(content instanceof SurfaceView)) {
                        shot.eraseColor(0xFFFFFFFF);
                        root.draw(new Canvas(shot));
                    }
                    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                    if (shown != null && shown.isShowing()) {
                        View window = shown.getWindow().getDecorView();
                        Canvas canvas = new Canvas(shot);
                        canvas.drawColor(0x99000000);
                        // Centres the dialog's window on the 800 by 480 screen: a 400 by 200
                        // window is drawn from (200, 140).
                        canvas.translate((800 - window.getWidth()) / 2f, (480 - window.getHeight()) / 2f);
                        window.draw(canvas);
                    }
                    try (FileOutputStream out = new FileOutputStream(new File(n[0]))) {
                        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                default:
                    break;
            }
            log(activity);
        }
        server.close();
        update.close();
    }

    private void log(MainActivity activity) {
        // getNextStartedActivity removes each intent it returns, so every started activity is
        // logged once.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Log.i("ActivityTaskManager", "START " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Inflates the notification's layout and logs its texts whenever they change, such as
            // a progress that moved.
            change(n, "NotificationManager", texts(n.contentView.apply(activity, null)).trim());
        }
        for (MediaPlayer p : players) {
            // Only players with a source resource id are reported, since only such an id can be
            // turned into a name below.
            if (shadowOf(p).getSourceResId() != 0) {
                change(p, "MediaPlayer", activity.getResources().getResourceEntryName(shadowOf(p).getSourceResId()) + " " + shadowOf(p).getState());
            }
        }
    }

    private void change(Object key, String tag, String line) {
        // put returns the previous line, or null the first time, and line.equals(null) is false.
        // So a key's first line is always logged, and later ones only when they differ.
        if (!line.equals(logged.put(key, line))) {
            Log.i(tag, line);
        }
    }

    /** The texts and progress a view shows. */
    private static String texts(View v) {
        // Joins the leaves depth first in child order: a TextView "Level" then a ProgressBar at 30
        // of 100 give " Level 30/100", which log() trims. Other leaves add nothing.
        if (v instanceof ViewGroup) {
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all.append(texts(((ViewGroup) v).getChildAt(i)));
            }
            return all.toString();
        }
        return v instanceof TextView ? " " + ((TextView) v).getText() : v instanceof ProgressBar ? " " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax() : "";
    }

}
