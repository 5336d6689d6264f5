/*
 * Listens for the keyboard's Done action (editor action id 6) on a text field and calls onShow on
 * the field's form; returning false lets the default editor handling still run.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

class EditorDoneListener implements TextView.OnEditorActionListener {
    final TextField owner;

    EditorDoneListener(TextField display) {
        this.owner = display;
    }

    @Override
    public boolean onEditorAction(TextView pView, int nID, KeyEvent pEvent) {
        if (nID == 6) {
            Tools.logDebug("----touched a done");
            ((Form) this.owner.getForm()).onShow();
        }
        return false;
    }
}
