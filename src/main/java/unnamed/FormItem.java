/*
 * Base for form items. Each holds an optional label and, once attach is called, the form it
 * reports value changes to. Subclasses build their views in build and can use buildLabelled as the
 * outer layout.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An item that a Form holds: it builds its own view when the form is shown and tells the form
 * (listener) when its value changes.
 */
public abstract class FormItem {
	private String label;
	protected Event listener;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** Called when the item is appended to a form. */
	public void attach(Form form) {
		// The form is kept as an Event so the item can call its changed method.
		listener = form;
	}

	public Event getForm() {
		return listener;
	}

	/** A vertical layout with the item's label, if it has one, on top. */
	protected LinearLayout buildLabelled() {
		LinearLayout root = new LinearLayout(Display.getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		// An empty label is treated like null, and no label view is added.
		if (label != null && label.length() > 0) {
			TextView labelView = new TextView(Display.getContext());
			labelView.setTextColor(Color.BLACK);
			labelView.setText(label);
			root.addView(labelView);
		}
		return root;
	}

	/** Builds the item's view for a form being shown in the given container. */
	public abstract void build(Display display, ViewGroup container);

	public abstract View getView();

	/** Lets go of the views when the form goes; the item keeps its values. */
	public void release() {
	}
}
