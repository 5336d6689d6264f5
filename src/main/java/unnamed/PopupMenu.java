/*
 * A single shared pop-up menu. show stores the rows, resets the cursor and sizes the width from
 * the widest label. Each frame, getResult passes the key bits to readResult, which checks touches
 * before keys, and records the result type that getChoice reports. draw paints a backdrop and one
 * row per label, with the cursor row highlighted. Because every caller shares the same instance,
 * show must run before getResult or draw, and a new show replaces the previous menu.
 */
package unnamed;

/**
 * The pop-up action menu shown next to a list entry, a bag cell or a player: one row per
 * label, chosen by touch or by the up/down and confirm keys. getResult reports type 2 with the
 * chosen row, type 1 on cancel.
 */
class PopupMenu {
    /**
     * One instance for the whole game; a second menu's show overwrites the first menu's rows and
     * position.
     */
    private static PopupMenu instance;
    /** Height of one menu row. */
    public static int itemHeight = 30;

    private short x;
    private short y;
    private int width;
    private String[] items;
    private int itemCount;
    private boolean cancelable;
    private int selectedIndex;
    private int choice;

    public static PopupMenu getInstance() {
        if (instance == null) {
            instance = new PopupMenu();
        }
        return instance;
    }

    /** Opens the menu with its first row at x, y; a cancelable menu also closes on a touch outside it. */
    public void show(int x, int y, String[] items, boolean cancelable) {
        // Kept as short; coordinates outside the short range wrap around.
        this.x = (short) x;
        this.y = (short) y;
        this.items = items;
        this.itemCount = items.length;
        this.cancelable = cancelable;
        // Each show starts with the cursor on the first row.
        this.selectedIndex = 0;
        int widest = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && Tools.getStringWidth(items[i]) > widest) {
                widest = Tools.getStringWidth(items[i]);
            }
        }
        // Adds 10 px of margin on each side, because draw starts the text 10 px in. A widest label
        // of 80 px gives a width of 100.
        this.width = widest + 20;
    }

    /** The bag and chat menus pass a non-zero mode, which opens them cancelable. */
    public void show(int x, int y, String[] items, int mode) {
        // A mode of 0 opens the menu non-cancelable.
        this.show(x, y, items, mode != 0);
    }

    public short getX() {
        return this.x;
    }

    public short getY() {
        return this.y;
    }

    /** How the last answer was given: 2 a row chosen, 1 cancelled, 3 or 4 moved up or down. */
    public short getChoice() {
        return (short) this.choice;
    }

    public int getItemCount() {
        return this.itemCount;
    }

    /** Puts the cursor on the given row. */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Grows the array to exactly index + 1 and copies the old rows. Any gap rows stay null: draw
     * still paints them, but without text.
     */
    public void setItemText(String text, int index) {
        if (this.items == null || index >= this.items.length) {
            String[] grown = new String[index + 1];
            if (this.items != null) {
                System.arraycopy(this.items, 0, grown, 0, this.items.length);
            }
            this.items = grown;
        }
        this.items[index] = text;
        // The width is not recomputed here; call setTextWidth when the new label is wider.
        if (index >= this.itemCount) {
            this.itemCount = index + 1;
        }
    }

    public void setTextWidth(int textWidth) {
        this.width = textWidth + 20;
    }

    /** Reads a touch or the keys: type 2 with the chosen row, 1 on cancel, NONE otherwise. */
    public ClickResult getResult(int keys) {
        ClickResult result = this.readResult(keys);
        this.choice = result.type;
        return result;
    }

    private ClickResult readResult(int keys) {
        MainCanvas canvas = MainCanvas.getInstance();
        // Rows are tested top to bottom before any key is read, so in the same call a touch takes
        // precedence over keys. A touched row also becomes the cursor row.
        for (int i = 0; i < this.itemCount; i++) {
            int cy = this.y + i * itemHeight;
            if (canvas.hitTest(this.x, cy, this.width, itemHeight, false)) {
                this.selectedIndex = i;
                return new ClickResult(2, i);
            }
        }
        // When no row was hit, a touch anywhere on screen cancels, but only for a cancelable menu.
        if (this.cancelable && canvas.hitTest(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, false)) {
            return new ClickResult(1, this.selectedIndex);
        }
        if (keys == 0 || this.itemCount == 0) {
            return ClickResult.NONE;
        }
        // Bit 32768 moves the cursor down and wraps: with 3 rows, index 2 becomes 0. Bit 4096
        // moves it up and wraps 0 to 2.
        if ((keys & 32768) != 0) {
            if (++this.selectedIndex >= this.itemCount) {
                this.selectedIndex = 0;
            }
            return new ClickResult(4, this.selectedIndex);
        } else if ((keys & 4096) != 0) {
            if (--this.selectedIndex < 0) {
                this.selectedIndex = this.itemCount - 1;
            }
            return new ClickResult(3, this.selectedIndex);
        } else if ((keys & 131072) != 0 || (keys & 65536) != 0) {
            return new ClickResult(2, this.selectedIndex);
        } else if ((keys & 262144) != 0) {
            return new ClickResult(1, this.selectedIndex);
        }
        return ClickResult.NONE;
    }

    public void draw(CanvasGraphics g) {
        // A menu that was never shown, or has no rows, draws nothing.
        if (this.items == null || this.itemCount == 0) {
            return;
        }
        int h = this.itemCount * itemHeight;
        // The clip is reset first, because an earlier drawing step may have left a smaller one.
        g.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0x302010);
        // The backdrop extends 2 px beyond the rows on every side.
        g.fillRect(this.x - 2, this.y - 2, this.width + 4, h + 4);
        for (int i = 0; i < this.itemCount; i++) {
            int cy = this.y + i * itemHeight;
            g.setColor(i == this.selectedIndex ? 0x886020 : 0x504030);
            g.fillRect(this.x, cy, this.width - 1, itemHeight - 1);
            if (this.items[i] != null) {
                g.setColor(0xFFFFFF);
                // Centres the text in the row: with itemHeight 30 and a font height of 20, it
                // starts 5 px below the row top.
                g.drawString(this.items[i], this.x + 10, cy + (itemHeight - Tools.getFontHeight() >> 1), 20);
            }
        }
    }
}
