/*
 * Tracks which Event screen is current on a Display. setCurrent records the new screen and posts a
 * ScreenSwitchTask with the previous and next screens to the display. A ConfirmDialogPage goes to
 * showAlert instead. showAlert binds the dialog to this display, re-posts the current screen as
 * the one beneath it, and then shows the dialog without ever making it current.
 */
package unnamed;

import java.util.Hashtable;

/**
 * One manager per Display, kept in a static table keyed by the display.
 */
public class DisplayManager {
	public static final Object LOCK_SHOWN = new Object();
	public static final Object LOCK_HIDDEN = new Object();

	private static final Hashtable instances = new Hashtable(1);
	Display display;
	private Event current;

	private DisplayManager(Display display2) {
		this.display = display2;
	}

	public static DisplayManager getInstance(Display display) {
		DisplayManager screen = (DisplayManager) instances.get(display);
		if (screen == null) {
			screen = new DisplayManager(display);
			instances.put(display, screen);
		}
		return screen;
	}

	/**
	 * 获取当前的屏幕
	 */
	public Event getCurrent() {
		return current;
	}

	public void showAlert(ConfirmDialogPage alert,
			final Event nextDisplayable) {
		alert.initDisplay(display);
		setCurrent(nextDisplayable);
		alert.getDialogBuilder().show();
	}

	/**
	 * 更换当前的Screen
	 * 
	 * @param nextDisplayable
	 */
	public void setCurrent(Event nextDisplayable) {
		if (nextDisplayable instanceof ConfirmDialogPage) {
			showAlert((ConfirmDialogPage) nextDisplayable, this.current);
		} else {
			Event previous = this.current;
			this.current = nextDisplayable;
			display.post(new ScreenSwitchTask(this, previous, nextDisplayable));
		}
	}
}
