package unnamed;

import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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
        // Action 1 is MotionEvent.ACTION_UP. The caret is read once the EditText (v) has handled
        // the touch, which runs after this listener.
        if (event.getAction() == 1) {
            final TextView edit = (TextView) v;
            v.post(new Runnable() {
                @Override
                public void run() {
                    Tools.logDebug("textfeild touch up " + Selection.getSelectionStart(edit.getText()));
                    widget.cursorPosition = Selection.getSelectionStart(edit.getText());
                }
            });
        }
        // Returning false leaves the event to the EditText's own handling, so the caret is placed
        // normally.
        return false;
    }
}
