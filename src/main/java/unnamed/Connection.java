package unnamed;

/**
 * What ConnectionFactory.open returns: a socket, HTTP, file or message connection.
 */
public interface Connection {
}
