/*
 * The string and URL constructors chain down to url.openConnection(). The URLConnection
 * constructor keeps no reference, so instances carry no state.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnection implements Connection, StreamConnection, ListItemMarker, Drawable {
	
	public HttpConnection(String url) throws IOException {
		this(new URL(url));
	}

	public HttpConnection(URL url) throws IOException {
		this(url.openConnection());
	}

	public HttpConnection(URLConnection conn) {
	}
}
