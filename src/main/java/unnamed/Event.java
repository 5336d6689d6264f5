/*
 * Base for screens that the DisplayManager shows. It holds the screen's MenuButtons and the one
 * SkillEventListener that hears their presses. initDisplay builds views through onAttach, and
 * setOwner then creates an Android Button per MenuButton in the screen's container. dispose tears
 * down in the order onDetach, _dispose, release, clear. Item changes flow from changed to
 * handleMessage to _handleMessage. Most hooks are empty or null-returning defaults for subclasses.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Vector;

/**
 * A screen that the DisplayManager shows: the game canvas or a form. A screen carries buttons
 * (MenuButton) and the listener that is told when one is pressed; a form shows its buttons below
 * its items.
 */
public abstract class Event {
	protected int state;
	protected int mode;

	private SkillEventListener controller;
	private final Vector buttons = new Vector();

	/** Builds the screen's views for the display; by default this is onAttach. */
	public void initDisplay(Display display) {
		onAttach(display);
	}

	public void onAttach(Display display) {
	}

	public void onDetach() {
	}

	/** Lets go of the screen's views once it is no longer shown. */
	public void dispose() {
		onDetach();
		_dispose();
		release();
		clear();
	}

	protected void _dispose() {
	}

	public void release() {
	}

	public void clear() {
	}

	public void onPause() {
	}

	/** The view to show; a form shows its scroll view. */
	public View getView() {
		// With no override this yields null, because getScrollView returns null by default.
		return getScrollView();
	}

	public View getScrollView() {
		return null;
	}

	public ViewGroup getContainer() {
		return null;
	}

	public ViewGroup getParentView() {
		return null;
	}

	public void focusFirst() {
	}

	public void step() {
	}

	public void refresh() {
	}

	public int getWidth() {
		// Size comes from the shared view host, so every screen reports the full host size unless
		// it overrides this.
		return Display.getHost().getWidth();
	}

	public int getHeight() {
		return Display.getHost().getHeight();
	}

	/**
	 * Set by the DisplayManager when the screen is shown (null when it goes). Once shown, the
	 * buttons are added to the screen's container, each telling the listener when pressed.
	 */
	public void setOwner(DisplayManager manager) {
		ViewGroup parent = getContainer();
		// Nothing is added when the screen is being hidden (null manager) or has no container,
		// which is the default.
		if (manager == null || parent == null) {
			return;
		}
		// Each showing builds fresh Android Button views, while the MenuButton objects themselves
		// persist across showings.
		for (int i = 0; i < buttons.size(); i++) {
			final MenuButton button = (MenuButton) buttons.elementAt(i);
			Button view = new Button(Display.getContext());
			view.setText(button.getLabel());
			view.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so calling setCommandListener after the
					// screen is shown still takes effect.
					if (controller != null) {
						controller.onSkillEvent(button, Event.this);
					}
				}
			});
			button.attachView(view);
			parent.addView(view);
		}
	}

	public void setCommandListener(SkillEventListener listener) {
		controller = listener;
	}

	public SkillEventListener getController() {
		return controller;
	}

	public void addButton(MenuButton button) {
		buttons.addElement(button);
	}

	public Vector getButtons() {
		return buttons;
	}

	/** An item of this screen changed its value. */
	public void changed(FormItem item) {
		// Changes go through handleMessage to _handleMessage, so a subclass can hook either level;
		// by default nothing happens.
		handleMessage(item);
	}

	protected void handleMessage(FormItem item) {
		_handleMessage(item);
	}

	protected void _handleMessage(FormItem item) {
	}
}
