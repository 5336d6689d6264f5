/*
 * Wraps a java.net.Socket as a StreamConnection. The constructor resolves the host and connects
 * immediately, both streams come straight from the socket, and configure sets linger or a read
 * timeout.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SocketConnection implements StreamConnection {
    private byte mode;
    private Socket socket;

    /**
     * Lookup or connect failures are printed and thrown on to the caller.
     */
    public SocketConnection(String host, int port, boolean timeouts) throws IOException {
        try {
            InetAddress addr = InetAddress.getByName(host);
            socket = new Socket(addr, port);
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
            throw uhe;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public InputStream openInput() throws IOException {
        return socket.getInputStream();
    }

    /**
     * Type 1 enables SO_LINGER with value in seconds. Type 0 sets the read timeout in
     * milliseconds, where 0 waits forever. Any other type is only recorded in mode.
     */
    public void configure(byte type, int value) throws SocketException {
        mode = type;
        if (mode == 1) {
            socket.setSoLinger(true, value);
        } else if (mode == 0) {
            socket.setSoTimeout(value);
        }
    }

    /**
     * Clearing the field after closing makes a repeated close do nothing.
     */
    public void close() throws IOException {
        if (socket != null) {
            Tools.logDebug("SocketConnection close !!!!");
            socket.close();
        }
        socket = null;
    }

    public OutputStream openOutput() throws IOException {
        return socket.getOutputStream();
    }
}
