/*
 * Declares one call that returns a Picture for a given name.
 */
package unnamed;

public interface SpriteLoader {
	public abstract Picture loadSprite( String name);
}
