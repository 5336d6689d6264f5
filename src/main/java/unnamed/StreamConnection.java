package unnamed;

/**
 * A connection with input and output streams (socket, HTTP).
 */
public interface StreamConnection extends Connection {
}
