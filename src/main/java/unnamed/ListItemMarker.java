/*
 * Declares no members of its own; implementing it adds nothing beyond Connection.
 */
package unnamed;

public interface ListItemMarker extends Connection {
}
