/*
 * A static timer shared by every coin: start() records the time and sets state 1, and tick() moves
 * state to 2 once more than 5000 ms have passed. Callers must keep calling tick for that to
 * happen. Each instance draws one coin frame placed relative to the anchor's camera.
 */
package unnamed;

class CoinAnimation extends AnimatedSprite {
	public static long startTime;
	public static int size = 20;
	public static int state = 0;

	public static void start() {
		startTime = System.currentTimeMillis();
		state = 1;
	}
	
	public static void tick() {
		if (state == 1) {
			if (System.currentTimeMillis()-startTime > 5000) {
				startTime = 0;
				state = 2;
			}
		}
	}
	
	public Animation coinImage;

	@Override
	public void setAnchor(TileMap cam) {
		super.setAnchor(cam);

		this.jitter = false;
		this.speed = 8;
	}

	@Override
	public void draw(CanvasGraphics graphics, boolean drawRect) {
		if (coinImage == null) {
			coinImage=SpriteCache.getInstance().loadPicture("coin", "coin");
		}
		// offset serves as x and progress as y. The camera position is scaled by 32 and then
		// shifted by the anchor's pixel offset.
		this.coinImage.drawFrame(graphics, 0, this.offset - anchor.getCameraX() * 32 - anchor.getOffsetX(), this.progress - anchor.getCameraY() * 32 - anchor.getOffsetY(),true, 0);
	}
}
