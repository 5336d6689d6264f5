package unnamed;

import android.util.Log;

import java.io.IOException;

public class ConnectionFactory {
    /**
     * The scheme prefix picks the type. A file: string yields a FileSource; an unmatched
     * string falls to the final else and yields an HttpConnection.
     */
    public static final Connection open(String connectionString, int mode, boolean timeouts)
            throws IOException {
        Connection conn = null;
        if(connectionString.startsWith("file:")){
            conn = new FileSource(connectionString);
        }
        else if (connectionString.startsWith("socket://")) {
            int i = connectionString.indexOf(":", "socket://".length());
            String address = connectionString.substring("socket://".length(), i);
            int port = Integer.parseInt(connectionString.substring(i + 1, connectionString.length()));
            Log.d("socket", "  host=" + address + "  port=" + port);
            conn = new SocketConnection(address, port, timeouts);
            Log.d("socket", "  host=" + address + "  port=" + port);
        }
        else if (connectionString.startsWith("http:")) {
            // The test is "http:" with the colon, so "https:" strings do not match here and reach
            // the fallback instead.
            return new HttpConnector(connectionString);
        }
        else if (connectionString.startsWith("sms://")) {
            return new EmptyListener();
        }
        else {
            return new HttpConnection(connectionString);
        }
        return conn;
    }
}
