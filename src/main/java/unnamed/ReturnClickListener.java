/*
 * Dialog button handler that, for any button pressed, asks the MainMidlet to release its game
 * engine.
 */
package unnamed;

import android.content.DialogInterface;

import util.MainMidlet;

public class ReturnClickListener implements DialogInterface.OnClickListener {

    final MainMidlet midlet;

    public ReturnClickListener(MainMidlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
         midlet.releaseEngine();
    }
}
