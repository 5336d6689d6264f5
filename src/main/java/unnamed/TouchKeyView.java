/*
 * Tracks touch positions in static fields that every instance and caller shares, and gives hit
 * tests over them for boxes given as x, y, width and height. Each instance also owns a
 * GameSurfaceView between onAttach and onDetach, listens to its keys, remaps the codes and passes
 * them to the onKeyDown, onKeyRepeat and onKeyUp hooks. Subclasses override those hooks and must
 * implement onSceneChanged.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

public abstract class TouchKeyView extends Event implements View.OnKeyListener {	
	/**
	 * touchState starts as TOUCH_MOVE, which neither consumeTap nor isPressStarted accepts.
	 */
	static final int TOUCH_MOVE = -1, TOUCH_PRESS = 0, TOUCH_RELEASE = 1;
	
	/**
	 * consumeTap reads the click and touch points, and isPressStarted reads the press and touch
	 * points.
	 */
	public static int touchX, touchY, pressX, pressY, clickX, clickY;
	public static int touchState = TOUCH_MOVE;
	
	public static boolean containsTouch (int x, int y, int w, int h)
	{
		// Edges are inclusive here, but consumeClick and containsPress use strict bounds, so a
		// point on the border passes only this test.
		return touchX >= x && touchX <= x + w && touchY >= y && touchY <= y + h;
	}
	
	// A consumed click is moved off-screen so it is handled only once
	public static boolean consumeClick (int x, int y, int w, int h)
	{
		// Strict bounds: for x = 10 and w = 20, only clickX from 11 to 29 passes.
		if (clickX > x &&  clickX < x + w && clickY > y && clickY < y + h) {
			// -1000 fails the strict test for any box with x and y of -1000 or more, so the next
			// call returns false.
			clickX = -1000; clickY = -1000;
			return true;
		}
		return false;
	}
	
	public static boolean containsPress (int x, int y, int w, int h)
	{
		return pressX > x &&  pressX < x + w && pressY > y && pressY < y + h;
	}
	
	public static boolean consumeTap (int x, int y, int w, int h)
	{
		// Short-circuit order matters: consumeClick clears the click as soon as it lies inside,
		// even if the touch check after it then fails.
		if (touchState == TOUCH_RELEASE && consumeClick(x, y, w, h) && containsTouch(x, y, w, h)) {
			// The touch point is moved off-screen too, so containsTouch also fails for every later
			// test until a new touch arrives.
			clickX = -1000; clickY = -1000;
			touchX = -1000; touchY = -1000;
			return true;
		}
		return false;
	}
	
	public static boolean isPressStarted (int x, int y, int w, int h)
	{
		// For x = 0 and w = 100, both the press and the current touch must have an x inside: the
		// press from 1 to 99, the touch from 0 to 100.
		return touchState == TOUCH_PRESS && containsPress(x, y, w, h) && containsTouch(x, y, w, h);
	}
	
	public static long lastEventTime;
	
	protected abstract void onSceneChanged (CanvasGraphics g);
	
	protected void onPointerMove(int x, int y) {}
	protected void onKeyDown (int k) {
		// By default any key press triggers a redraw.
		refresh();
	}
	protected void onPointerUp(int x, int y) {}
	protected void onKeyUp (int k) {}
	protected void onKeyRepeat (int k) {}
	
	public void onActiveChanged(boolean active) {}
	
	/**
	 * Null outside the onAttach to onDetach window, so getView then returns null and refresh does
	 * nothing.
	 */
	private GameSurfaceView keyView;
	
	protected TouchKeyView ()
	{
		super();
		mode = 0;
	}

	// The view always fills the screen, so there is nothing to switch.
	public void setFullScreenMode(boolean full) {}
	
	@Override
	public void onAttach(Display mainView)
	{
		// A new view is made on every attach, and it gets this listener so that onKey sees its
		// keys.
		keyView = new GameSurfaceView(this, Display.getContext());
		keyView.setOnKeyListener(this);
	}

	@Override
	public void onDetach() {
		// The listener is removed before the reference is dropped, so the old view no longer calls
		// back into this instance.
		keyView.setOnKeyListener(null);
		keyView = null;
	}

	@Override
	public View getView() {
		return keyView;
	}

	@Override
	public void onPause() {}
	
	public void refresh ()
	{
		if (keyView != null) keyView.redraw();
	}

	// Maps Android key codes to the game's own key codes before dispatching them
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Rejects events from any other view, and every event while detached, since keyView is
		// then null.
		if (v != keyView) return false;
		// Codes not listed here pass through unchanged.
		switch (keyCode) {
		// These are the Android D-pad codes: center becomes the phone's fire key -5 and
		// up/left/right/down its arrow codes -1/-3/-4/-2, which MainCanvas.onKeyDown and onKeyUp read.
		case 23: keyCode = -5; break;
		case 19: keyCode = -1; break;
		case 21: keyCode = -3; break;
		case 22: keyCode = -4; break;
		case 20: keyCode = -2; break;
		case KeyEvent.KEYCODE_BACK: keyCode = -7; break;
		case KeyEvent.KEYCODE_MENU: keyCode = -6; break;
		}
		// Any other action dispatches nothing.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Only the first ACTION_DOWN counts as a press; auto-repeats go to onKeyRepeat.
			if (event.getRepeatCount() == 0) onKeyDown(keyCode);
			else onKeyRepeat(keyCode);
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			// Key-up gets the remapped code as well, so it matches the code of the key-down.
			onKeyUp(keyCode);
		}
		// Compared against the remapped code, not the original Android code.
		if (keyCode == KeyEvent.KEYCODE_BACK) return true;
		// Returning false leaves the event unconsumed, as Android's OnKeyListener contract
		// defines.
		return false;
	}
		
}
