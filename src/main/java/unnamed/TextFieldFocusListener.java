/*
 * Keeps TextField.cursorPosition in step with its EditText's selection start whenever focus
 * changes. On gaining focus it also asks the InputMethodManager to show the soft keyboard for that
 * EditText.
 */
package unnamed;

import android.content.Context;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class TextFieldFocusListener implements View.OnFocusChangeListener {

     final TextField textField;

    TextFieldFocusListener(TextField textField) {
         this.textField=textField;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
         // The branch reads the view's current focus state, not the hasFocus argument.
         if(!v.hasFocus()){
        Tools.logDebug("textField textView = "+ textField.editText);
        if(textField.editText!=null){
            Tools.logDebug("textfeils lose focus !!! cursor = "+ Selection.getSelectionStart(textField.editText.getText()));
        // Selection.getSelectionStart gives -1 when the text has no selection, and that value is
        // stored as is.
        textField.cursorPosition = Selection.getSelectionStart(textField.editText.getText());
        }
        
        }else{
            Tools.logDebug("textfeils has focus !!! cursor = "+ Selection.getSelectionStart(textField.editText.getText()));
         if(textField.editText!=null)
            textField.cursorPosition = Selection.getSelectionStart(textField.editText.getText());
         InputMethodManager imm = (InputMethodManager)Display.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
         imm.showSoftInput(textField.editText, 0);
         // toggleSoftInput flips keyboard visibility; SHOW_FORCED keeps it open until explicitly
         // hidden.
         imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
