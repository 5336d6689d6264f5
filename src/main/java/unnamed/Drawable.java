package unnamed;

/**
 * Marker type that adds no members to Connection.
 */
public interface Drawable extends Connection {
}
