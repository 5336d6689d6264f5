/*
 * Plain data: a missile's current map tile and the picture drawn there.
 */
package unnamed;

/**
 * A missile in flight over the map (the first commit's GameScreen.projectiles): the tile it is
 * over and its picture, which GameEngine.drawMissiles draws there.
 */
public class Projectile {
    public int tileX;
    public int tileY;
    public Picture picture;
}
