/*
 * Answers three server prompts from the prompts.txt script, read through the engine's dialog
 * field: the quiz (state 5) and two requests (state 1). Each answer keeps the finger down until
 * its frame reaches the server, then lifts it. Once all three are answered the dialog is gone.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.MainCanvas;

/**
 * The server's quiz (169) is answered with the chosen answer's index (169); its PK request (32)
 * is accepted (32: sub 1, yes, the id) and its spar request (33) refused (33: sub 1, no, the id).
 */
@Config(shadows = StartRun.Screen.class)
public class PromptTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/prompts.txt";
    }

    @Test
    public void theQuizAndTheRequestsAreAnswered() throws Exception {
        View root = world();
        assertTrue(Phone.waitFor(() -> promptState() == 5));
        // The second answer, 2, then 确定.
        Phone.touch(root, 200, 188);
        Phone.idle(500);
        // The chosen answer's index is 1, the second answer counted from 0.
        assertArrayEquals(new byte[] {1}, answer(root, 193, 397, 169));

        // The finger leaves as soon as an answer is out, so the next prompt does not take it too.
        assertTrue(Phone.waitFor(() -> promptState() == 1));
        // The request answer is sub 1, yes 1, then the id as four little-endian bytes: 0xd2, 0x07
        // gives 2002. The refusal below carries 0 and 2003 (0xd3).
        assertArrayEquals(new byte[] {1, 1, (byte) 0xd2, 7, 0, 0}, answer(root, 193, 397, 32));
        assertTrue(Phone.waitFor(() -> promptState() == 1));
        assertArrayEquals(new byte[] {1, 0, (byte) 0xd3, 7, 0, 0}, answer(root, 606, 397, 33));
        // A prompt that is answered is dropped.
        assertTrue(Phone.waitFor(() -> promptState() == -1));
    }

    /** A touch on the prompt's button that lasts until the answer (this type) is sent. */
    private byte[] answer(View root, int x, int y, int type) throws Exception {
        long now = SystemClock.uptimeMillis();
        // The same timestamp is used for the down and the up.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(Phone.waitFor(() -> frames(type).length > 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return frames(type)[0].payload;
    }

    /** The open prompt's state (5 quiz, 1 a request), -1 when none is open. */
    private static int promptState() {
        Object prompt = field(MainCanvas.getInstance().getGameView(), "dialog");
        // A missing dialog gives -1; otherwise the Byte in its state field is unboxed.
        return prompt == null ? -1 : (Byte) field(prompt, "state");
    }
}
