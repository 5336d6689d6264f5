package unnamed;

/**
 * Combined screen and drawing interface.
 */
public interface state extends Screen, Drawable {
}
