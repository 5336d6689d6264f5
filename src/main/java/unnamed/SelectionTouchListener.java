package unnamed;

import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;

/**
 * Records the caret position of the text field when a touch ends.
 */
class SelectionTouchListener implements View.OnTouchListener {
    final TextField widget;

    SelectionTouchListener(TextField field) {
        this.widget = field;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Action 1 is MotionEvent.ACTION_UP.
        if (event.getAction() == 1) {
            Tools.logDebug("textfeild touch up " + Selection.getSelectionStart(this.widget.editText.getText()));
            widget.cursorPosition = Selection.getSelectionStart(this.widget.editText.getText());
        }
        // Returning false leaves the event to the EditText's own handling, so the caret is placed
        // normally.
        return false;
    }
}
