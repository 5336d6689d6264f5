/*
 * Drops a sprite from a random point inside the anchor map's view down to a target height,
 * optionally jittering it sideways and wrapping it at the view edges. setAnchor must run first to
 * place the sprite. The caller then calls update each frame until it returns true, which happens
 * two seconds after landing.
 */
package unnamed;

class AnimatedSprite {

    public int target;

    public int speed;

    public long lastTime;

    public TileMap anchor;

    public boolean jitter;

    public int progress = 0;

    public int offset = 0;

    public void setAnchor(TileMap map) {
        this.anchor = map;
        int randomX = Tools.randomBelow(GameConstants.activeCount);
        int randomY = Tools.randomBelow(GameConstants.baseLevel);
        this.offset = randomX + (this.anchor.getCameraX() * 16 + this.anchor.getOffsetX());
        // progress starts baseLevel pixels above target, so with baseLevel 60 and speed 3 the
        // sprite lands after 20 updates.
        this.target = this.anchor.getCameraY() * 16 + this.anchor.getOffsetY() + randomY;
        this.progress = this.target - GameConstants.baseLevel;
    }

    public void draw(CanvasGraphics g, boolean moving) {
    }

    public boolean update(CanvasGraphics g) {
        boolean finished = false;
        if (this.progress >= this.target) {
            this.draw(g, false);
            finished = System.currentTimeMillis() - this.lastTime > 2000L;
        } else {
            this.progress += this.speed;
            if (this.jitter) {
                int current = this.offset;
                int step = -4;
                if (Tools.randomBelow(2) == 0) {
                    step = 4;
                }

                this.offset = current + step;
            }

            if (this.progress >= this.target) {
                // The landing time is stamped once, on the frame where progress reaches target,
                // and that starts the two-second wait.
                this.lastTime = System.currentTimeMillis();
            }

            // wrap horizontally around the visible area
            if (this.offset < this.anchor.getCameraX() * 16 + this.anchor.getOffsetX() - 32) {
                // Example: with view left 100 and activeCount 240, an offset of 67 is below 68 and
                // becomes 339.
                this.offset += GameConstants.activeCount + 32;
            } else if (this.offset > this.anchor.getCameraX() * 16 + this.anchor.getOffsetX() + GameConstants.activeCount + 32) {
                this.offset -= GameConstants.activeCount + 64;
            }

            this.draw(g, true);
            finished = false;
        }

        return finished;
    }
}
