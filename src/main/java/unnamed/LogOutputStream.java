/*
 * Turns written bytes into verbose Android log lines under the given tag. Bytes are buffered until
 * a newline, which logs the buffer and starts a new one.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class LogOutputStream extends OutputStream {
	private String tag;
	private ByteArrayOutputStream buff = new ByteArrayOutputStream();

	public LogOutputStream(String tag) {
		this.tag = tag;
	}

	@Override
	public void write(int oneByte) {
		if (oneByte == '\n') {
			// The newline itself is not logged. Bytes decode with the platform default charset,
			// and text with no trailing newline stays buffered.
			String msg = new String(buff.toByteArray());
			Log.v(tag, msg);
			buff = new ByteArrayOutputStream();
		} else {
			buff.write(oneByte);
		}
	}
}
