/*
 * Ends the game through the midlet's engine whenever a dialog using this listener is cancelled.
 */
package unnamed;

import android.content.DialogInterface;

import util.MainMidlet;

public class CancelHandler implements DialogInterface.OnCancelListener {
	final MainMidlet midlet;

	public CancelHandler(MainMidlet midlet) {
		this.midlet = midlet;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		MainMidlet.getGameEngine(midlet).exitGame();
	}
}
