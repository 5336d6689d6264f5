package unnamed;

/**
 * Marker type for HTTP connections; it adds no members to StreamConnection.
 */
public interface Page extends StreamConnection {
}
