/*
 * On each key release, copies the EditText's selection start into TextField.cursorPosition;
 * returning false passes the event on to normal handling.
 */
package unnamed;

import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;

class TextFieldKeyListener implements View.OnKeyListener {

      final TextField textField;


    TextFieldKeyListener(TextField textField) {
         this.textField =textField;
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            textField.cursorPosition = Selection.getSelectionStart(textField.editText.getText());

        }
        return false;
    }
}
