/*
 * Android SurfaceView that renders the game and forwards touch input. Each redraw locks the whole
 * screen rectangle (the size captured when the view was built), wraps the canvas in a reused
 * CanvasGraphics and lets the game draw into it via onSceneChanged before posting. Touch events
 * are converted into static TouchKeyView fields (press, move and release points plus a state
 * code), divided by the MainCanvas background scale when scaling is on, with pointer callbacks
 * into the game on down and up. The surface callbacks are empty, so drawing happens only when
 * redraw or drawRegion is called or when onDraw fires.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;

    private int width;
    private int height;

    final TouchKeyView game;

    public CanvasGraphics renderer;

    public GameSurfaceView(TouchKeyView game, Context context) {
        super(context);

        this.game = game;

        setFocusableInTouchMode(true);

        // set the callback to receive the events for when the canvas is created and/or modified
        holder = getHolder();
        holder.addCallback(this);

        // The size is read once here; neither surfaceChanged nor onSizeChanged updates it, so
        // redraw keeps using the construction-time dimensions.
        width = game.getWidth();
        height = game.getHeight();
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void redraw() {
        drawRegion(0, 0, width, height);
    }

    public void drawRegion(int left, int top, int right, int bottom) {
        synchronized (holder) {
            // lockCanvas returns null while the surface is not ready, in which case the frame is
            // skipped without calling the game.
            Canvas c = holder.lockCanvas(new Rect(left, top, right, bottom));
            if (c != null) {
                // One CanvasGraphics is created on the first successful lock and then retargeted
                // to each new canvas, so state kept in it carries over between frames.
                if (renderer == null) {
                    renderer = new CanvasGraphics(c);
                } else {
                    renderer.setCanvas(c);
                }
                game.onSceneChanged(renderer);
                // Posting must come after onSceneChanged so the whole frame is shown at once;
                // every successful lock is paired with this unlock inside the synchronized block.
                holder.unlockCanvasAndPost(c);
            }
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        redraw();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        return super.onKeyUp(keyCode, msg);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // invalidate leads to onDraw, which performs a full redraw at the stored size.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent msg) {
        switch (msg.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Down, move and up each publish into static TouchKeyView fields, so only one view
                // instance at a time can feed input.
                TouchKeyView.lastEventTime = System.currentTimeMillis();
                TouchKeyView.pressX = Math.round(msg.getX());
                TouchKeyView.pressY = Math.round(msg.getY());
                // A press has no touch point until it moves, as after the first commit's release
                // (-1): the last release point below is not read again by the stick.
                TouchKeyView.touchX = -1;
                TouchKeyView.touchY = -1;
                TouchKeyView.touchState = 2;
                if (MainCanvas.useScaledBackground) {
                    // Raw screen pixels become background coordinates: with backgroundScaleX 1.5,
                    // a touch at x 300 becomes pressX 200.
                    TouchKeyView.pressX = (int) (TouchKeyView.pressX / MainCanvas.backgroundScaleX);
                    TouchKeyView.pressY = (int) (TouchKeyView.pressY / MainCanvas.backgroundScaleY);
                }
                game.onPointerMove(TouchKeyView.pressX, TouchKeyView.pressY);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // touchState codes used here: 2 after a press, 0 while moving, 1 after release or
                // cancel.
                TouchKeyView.touchState = 1;
                // onPointerUp receives raw screen coordinates, before scaling, unlike onPointerMove.
                game.onPointerUp(Math.round(msg.getX()), Math.round(msg.getY()));
                TouchKeyView.clickX = Math.round(msg.getX());
                TouchKeyView.clickY = Math.round(msg.getY());
                if (MainCanvas.useScaledBackground) {
                    TouchKeyView.clickX = (int) (TouchKeyView.clickX / MainCanvas.backgroundScaleX);
                    TouchKeyView.clickY = (int) (TouchKeyView.clickY / MainCanvas.backgroundScaleY);
                }
                // The touch point ends at the release point, where consumeTap looks for it.
                TouchKeyView.touchX = TouchKeyView.clickX;
                TouchKeyView.touchY = TouchKeyView.clickY;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                TouchKeyView.touchX = Math.round(msg.getX());
                TouchKeyView.touchY = Math.round(msg.getY());
                if (MainCanvas.useScaledBackground) {
                    TouchKeyView.touchX = (int) (TouchKeyView.touchX / MainCanvas.backgroundScaleX);
                    TouchKeyView.touchY = (int) (TouchKeyView.touchY / MainCanvas.backgroundScaleY);
                }
                TouchKeyView.touchState = 0;
                break;
            }
        }
        // Returning true consumes every event, which keeps the move and up events of a gesture
        // coming to this view.
        return true;
    }
}
