/*
 * Draws a titled dialog with wrapped body text above a ButtonGroup of options, and acts as that
 * group's BattleRenderer for item backgrounds, option text and focus frames. confirmChoice reads
 * the menu's key result and decides whether the dialog is finished.
 */
package unnamed;

public class MenuDialogPage implements BattleRenderer {
    ButtonGroup menu;
    private GameEngine game;
    private int mode;
    private String title;
    private String text;
    private String[] options;

    public void drawDialog(CanvasGraphics g) {
        MainCanvas.getInstance();
        MainCanvas.drawDialog(g, title, "确定", "返回");
        // Text wraps to GameConstants.activeCount minus 32 pixels, starting at Tools.boxY,
        // Tools.cardX.
        Tools.drawWrappedLines(g, text.toString(), Tools.boxY, Tools.cardX, GameConstants.activeCount - 32, 0, 0);
        if (menu != null) {
            menu.draw(g);
        }
        MainCanvas.drawGridRows(g, 0xe3b869, Tools.rowGap, Tools.boxY,
                Tools.cellSize + Tools.panelOffset, Tools.bannerWidth, Tools.cellSize);
    }

    /**
     * A focused item gets only a small frame over its background; the in-group focus variant below
     * draws nothing.
     */
    @Override
    public void drawFocusedItem(CanvasGraphics g, int index, int itemX, int itemY,
                                int itemWidth, int itemHeight, int padding) {
        MainCanvas.drawFrameSmall(g, itemX, itemY, itemWidth);
    }

    @Override
    public void drawFocusedItemIn(CanvasGraphics g, int index, int itemX, int itemY,
                                  int itemWidth, int itemHeight, int padding, ButtonGroup owner) {
    }

    @Override
    public ClickResult pollEvent() {
        return null;
    }

    /**
     * Flushes the engine buffer, then asks the menu for a key result. Type 1 returns true. Type 2
     * returns true only in mode 0, where it sends command value + 1 unless the last option was
     * picked; the last option sends nothing but still closes. Any other result or mode returns
     * false.
     */
    public boolean confirmChoice() {
        boolean done = true;
        game.flushBuffer();
        ClickResult result = menu.handleKey(MainCanvas.getInstance().heroState);
        if (result.type == 1) {
            return true;
        }
        if (result.type == 2) {
            if (mode == 0) {
                if (result.value < options.length - 1) {
                    game.sendRawCommand(result.value + 1);
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return done;
    }

    @Override
    public void drawItem(CanvasGraphics g, int index, int itemX, int itemY,
                         int itemWidth, int itemHeight, int padding) {
        g.setColor(0xfdde8c);
        g.fillRect(itemX, itemY, itemWidth, itemHeight);
    }

    @Override
    public void drawItemIn(CanvasGraphics g, int index, int itemX, int itemY,
                           int itemWidth, int itemHeight, int padding, ButtonGroup owner) {
        int textY = Tools.offsetX + itemY;
        g.setColor(0);
        // A highlighted option is drawn in red, all others in black.
        if (owner != null && owner.isHighlighted(index)) {
            g.setColor(0xff0000);
        }
        g.drawString(options[index], itemX, textY, 0);
    }
}
