package com.renbebex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The phone's finger and clock for the runner and the tests: the main looper runs in real time. */
final class Phone {
    private Phone() {
    }

    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Lets the main looper run until the condition holds or 20 s pass. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked between 10 ms idles; when the 20 s run out it is checked once
        // more, so the returned value is the state at the end.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
        }
        return condition.getAsBoolean();
    }

    /** A finger stays down for a few of the game's 50 ms frames. */
    static void touch(View root, float x, float y) throws InterruptedException {
        event(root, MotionEvent.ACTION_DOWN, x, y);
        // 150 ms of idling spans three of the game's 50 ms frames, so the down is seen before the
        // up.
        idle(150);
        event(root, MotionEvent.ACTION_UP, x, y);
    }

    static void drag(View root, float x1, float y1, float x2, float y2) throws InterruptedException {
        event(root, MotionEvent.ACTION_DOWN, x1, y1);
        idle(150);
        event(root, MotionEvent.ACTION_MOVE, x2, y2);
        idle(150);
        event(root, MotionEvent.ACTION_UP, x2, y2);
    }

    /** A key stays down for a few frames too (a press shorter than a frame is never seen). */
    static void key(View root, int code) throws InterruptedException {
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(150);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Types into the view that has the focus in the window. */
    static void type(View root, String text) {
        View focus = root.findFocus();
        // When the focus is not a TextView, nothing is typed.
        if (focus instanceof TextView) {
            ((TextView) focus).append(text);
        }
    }

    private static void event(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, with meta state 0. Every event therefore
        // starts its own gesture; the drag's up is not tied to its down.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
