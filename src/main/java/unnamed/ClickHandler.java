/*
 * Ends the game through the midlet's engine whenever any dialog button is clicked, whatever
 * `which` is.
 */
package unnamed;

import android.content.DialogInterface;

import util.MainMidlet;

public class ClickHandler implements DialogInterface.OnClickListener {
	final MainMidlet midlet;

	public ClickHandler(MainMidlet midlet) {
		this.midlet = midlet;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainMidlet.getGameEngine(midlet).exitGame();
	}

}
