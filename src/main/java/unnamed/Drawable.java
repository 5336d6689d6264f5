package unnamed;

/**
 * Marker type that adds no members to Base.
 */
public interface Drawable extends Base {
}
