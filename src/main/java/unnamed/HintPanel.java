/*
 * Draws one fixed line of text, centred horizontally, 60 pixels above the bottom edge.
 */
package unnamed;

/**
 * A one-line hint over the world scene (GameEngine.hintBox): its text in a dark box at the foot
 * of the screen.
 */
public class HintPanel {
    private String text;

    public HintPanel(String text) {
        this.text = text;
    }

    public void draw(CanvasGraphics g) {
        // Each side gets 8 pixels of padding: a 100-pixel-wide text gives a 116-pixel box with the
        // text starting at x + 8.
        int width = Tools.getStringWidth(text) + 16;
        int height = Tools.getFontHeight() + 8;
        int x = (MainCanvas.screenWidth - width) / 2;
        int y = MainCanvas.screenHeight - height - 60;
        g.setColor(0x202040);
        g.fillRect(x, y, width, height);
        g.setColor(0xffffff);
        g.drawRect(x, y, width, height);
        g.drawString(text, x + 8, y + 4, 20);
    }
}
