/*
 * A read-only form item. build creates the labelled layout through buildLabelled and adds a black
 * TextView holding the text fixed at construction. getView returns that layout, and release drops
 * it, so getView returns null until the next build.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A form item that shows a label and a text; it takes no input.
 */
public class TextArea extends FormItem {
	private String text;
	private LinearLayout root;

	public TextArea(String label, String text) {
		setLabel(label);
		this.text = text;
	}

	@Override
	public void build(Display display, ViewGroup container) {
		root = buildLabelled();
		TextView textView = new TextView(Display.getContext());
		textView.setTextColor(Color.BLACK);
		textView.setText(text);
		root.addView(textView);
	}

	@Override
	public View getView() {
		return root;
	}

	@Override
	public void release() {
		root = null;
	}
}
