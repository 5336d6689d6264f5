/*
 * Each sprite draws one 14 by 13 pixel frame from a shared image strip and steps through 12 frames
 * on calls that pass true. The class also holds a timer shared by every instance: startTimer sets
 * timerState to 1, and checkTimeout moves it to 2 once more than 20 seconds have passed.
 */
package unnamed;

class FlowerEffect extends AnimatedSprite {
    public static Picture image;
    public static long startTime;
    public static int maxWait = 50;
    public static int timerState = 0;
    public int frame;

    public static void startTimer() {
        startTime = System.currentTimeMillis();
        timerState = 1;
    }

    public static void checkTimeout() {
        if (timerState == 1 && System.currentTimeMillis() - startTime > 20000L) {
            startTime = 0;
            timerState = 2;
        }
    }

    @Override
    public void setAnchor(TileMap anchor) {
        super.setAnchor(anchor);
        // A random start frame keeps the sprites out of step with each other.
        this.frame = Tools.randomBelow(13);
        this.jitter = true;
        this.speed = 4;
    }

    @Override
    public void draw(CanvasGraphics g, boolean nC) {
        if (image == null) {
            image = ImageManager.getInstance().getByName("/res/pic/peach_flower.png");
        }
        if (nC) {
            this.frame = (this.frame + 1) % 12;
        }
        // World pixels become screen pixels by subtracting the camera tile times 16 and the
        // anchor's pixel offset.
        Tools.drawImageRegion(g, image, this.frame * 14, 0, 14, 13, (this.offset - (anchor.getCameraX() * 16)) - anchor.getOffsetX(), (this.progress - (anchor.getCameraY() * 16)) - anchor.getOffsetY());
    }
}
