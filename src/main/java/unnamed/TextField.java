/*
 * A text-entry form item whose text lives in two places. While built, the EditText is the source
 * of truth; otherwise it is the text field. build creates the view with a length filter, an
 * optional password type and four listeners that keep cursorPosition up to date. release copies
 * the typed text back before dropping the view, so getText, setText and insert work whether or not
 * the form is shown. setText changes the field at once but changes the view later on the UI
 * thread.
 */
package unnamed;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A form item for typed text over an EditText: a label, at most maxSize characters, hidden
 * characters when the constraints hold 64 (password). The text outlives the view, so a form
 * shown again shows what was typed.
 */
public class TextField extends FormItem {
	/**
	 * Non-null only between build and release; getText reads from it while it is set.
	 */
	EditText editText;
	/** Caret position, kept by the field's listeners. */
	int cursorPosition;

	private String text;
	private int maxSize;
	private int constraints;
	private LinearLayout root;

	public TextField(String label, String text, int maxSize, int constraints) {
		setLabel(label);
		// A null initial text becomes empty, so getText never returns null before the first build.
		this.text = text == null ? "" : text;
		this.maxSize = maxSize;
		this.constraints = constraints;
	}

	@Override
	public void build(Display display, ViewGroup container) {
		root = buildLabelled();
		EditText edit = new EditText(Display.getContext());
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSize) });
		// Only bit 64 is read; other constraint bits do not change the input type.
		if ((constraints & 64) != 0) {
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		edit.setText(text);
		edit.setOnFocusChangeListener(new TextFieldFocusListener(this));
		edit.setOnKeyListener(new TextFieldKeyListener(this));
		edit.setOnEditorActionListener(new EditorDoneListener(this));
		edit.setOnTouchListener(new SelectionTouchListener(this));
		root.addView(edit);
		editText = edit;
	}

	@Override
	public View getView() {
		return root;
	}

	public TextView getTextView() {
		return editText;
	}

	public String getText() {
		if (editText != null) {
			return editText.getText().toString();
		}
		return text;
	}

	/** Sets the text; a shown field is changed on the UI thread. */
	public void setText(final String newText) {
		text = newText;
		// Captured in a local, so the posted change still targets this view even if release clears
		// the field first.
		final EditText edit = editText;
		if (edit != null) {
			Display.getHost().post(new Runnable() {
				@Override
				public void run() {
					// Until this runs, getText still reads the old view text.
					edit.setText(newText);
				}
			});
		}
	}

	/** Inserts src at the position (kept within the text). */
	public void insert(String src, int position) {
		String old = getText();
		// With "abc", position 10 inserts at 3 and position −2 inserts at 0.
		int at = Math.max(0, Math.min(position, old.length()));
		setText(old.substring(0, at) + src + old.substring(at));
	}

	public int getCaretPosition() {
		return cursorPosition;
	}

	/** The initial input mode is a hint for the phone's keyboard; Android's keyboard picks its own. */
	public void setInputMode(int mode) {
	}

	@Override
	public void release() {
		if (editText != null) {
			// The typed text is copied back before the view is dropped, so the next build shows
			// it.
			text = editText.getText().toString();
		}
		editText = null;
		root = null;
	}
}
