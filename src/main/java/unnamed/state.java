package unnamed;

/**
 * Combined connection marker interface.
 */
public interface state extends Connection, Drawable {
}
