/*
 * Tracks the map being loaded. With no map, whether null from the start or after release, the
 * screen counts as finished at once.
 */
package unnamed;

/**
 * The engine's loading screen in screen 0 (GameEngine.loadingScreen): it is finished once the map
 * that it waits for is loaded, and release lets go of that map.
 */
public class LoadingScreen {
    private TileMap map;

    public LoadingScreen(TileMap map) {
        this.map = map;
    }

    public boolean isFinished() {
        return map == null || map.isLoaded();
    }

    public void release() {
        map = null;
    }
}
