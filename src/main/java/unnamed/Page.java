package unnamed;

/**
 * Marker type for screens; it adds no members to GameScreen.
 */
public interface Page extends GameScreen {
}
