/*
 * Firework-style banner drawn near a TileMap placement, plus a shared static ten-second timer.
 * setPlacement picks a random target point offset from the placement's pixel origin; draw loads
 * one of three coloured animations the first time and draws it relative to the placement's current
 * position.
 */
package unnamed;

class SponsorBanner {
    /**
     * Timer states: 0 before startTimer, 1 while counting, 2 once checkTimeout has seen more than
     * 10000 ms pass.
     */
    public static int timerState = 0;
    public static long startMillis;

    public TileMap placement;

    public long startTime = 0;
    public Animation anim;
    public int targetX;
    public int targetY;

    public static void startTimer() {
        startMillis = System.currentTimeMillis();
        timerState = 1;
    }

    public static void checkTimeout() {
        if (timerState == 1) {
            long currentMillis = System.currentTimeMillis();
            if (currentMillis - startMillis > 10000) {
                startMillis = 0;
                timerState = 2;
            }
        }
    }

    public void setPlacement(TileMap placement) {
        this.placement = placement;
        startTime = 0;
        // The stored target is absolute, so if the placement later moves, the drawn position
        // shifts by the difference.
        targetX = placement.getPixelX() + Tools.randomBelow(GameConstants.activeCount);
        targetY = placement.getPixelY() + Tools.randomBelow(GameConstants.baseLevel);
    }

    public void draw(CanvasGraphics graphics, boolean mirrored) {
        if (anim == null) {
            // The colour is chosen once per banner; later draws reuse the same animation.
            switch (Tools.randomBelow(3)) {
                case 0:
                    anim = SpriteCache.getInstance().loadPicture("Protechny_blue", "Protechny");
                    break;
                case 1:
                    anim = SpriteCache.getInstance().loadPicture("Protechny_green", "Protechny");
                    break;
                case 2:
                    anim = SpriteCache.getInstance().loadPicture("Protechny_purple", "Protechny");
                    break;
            }
        }
        anim.drawFrame(graphics, 0, targetX - placement.getPixelX(), targetY - placement.getPixelY(), false, 0);
    }

    public boolean drawOrFinish(CanvasGraphics graphics) {
        draw(graphics, false);
        return isFinished();

    }

    public boolean isFinished() {
        // A banner that has never been drawn has no animation and counts as finished.
        return anim == null ? true : anim.isFinished();
    }
}
