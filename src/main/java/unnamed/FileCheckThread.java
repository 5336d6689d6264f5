/*
 * Runs startup work off the UI thread, with the path chosen by Tools.variantFlag. Variant 0 copies
 * assets to disk and then checks for an update, while variant 1 checks for a first run. An
 * IOException on either path posts message 13 to the MainActivity handler, and any other flag
 * value does nothing.
 */
package unnamed;

import android.os.Message;

import com.renbebex.MainActivity;

import java.io.IOException;

import util.MainMidlet;

public class FileCheckThread extends Thread {
	final MainMidlet midlet;

	public FileCheckThread(MainMidlet midlet) {
		super();
		this.midlet = midlet;
	}

	@Override
	public void run() {
		if(Tools.variantFlag == 0) {
			midlet.copyAssetsToDisk();
			try {
				midlet.checkUpdate();
			} catch (IOException e) {
				Message msg = MainActivity.getInstance().getHandler()
						.obtainMessage(13);
				MainActivity.getInstance().getHandler().sendMessage(msg);
			}
		} else if(Tools.variantFlag == 1) {
			try {
				midlet.checkFirstRun();
			} catch (IOException e) {
				Message msg = MainActivity.getInstance().getHandler()
						.obtainMessage(13);
				MainActivity.getInstance().getHandler().sendMessage(msg);
			}
		}
	}
}
