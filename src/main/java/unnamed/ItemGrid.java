/*
 * Draws and drives the hero's pack as four tabs of 18 cells each (6 columns by 3 rows), so a flat
 * slot index is tab * 18 + cell and covers slots 0–71. One shared instance keeps a main selection
 * and, after enterSubMode, a second sub selection. handleInput moves whichever selection is
 * current, calls onSelectionChanged, and in sub mode sends the sub and main slot pair through
 * sendTwoByteAction when committed. The constructor sets layout metrics as static fields from
 * MainCanvas.layoutMode, so draw, the hit tests and drawCursor all share one geometry. draw and
 * handleInput go through screen, which setScreen provides.
 */
package unnamed;

public class ItemGrid {
    /**
     * Created lazily by getInstance; the constructor writes the static layout fields, so they only
     * hold the per-layout values once an instance exists.
     */
    static ItemGrid instance;
    public static Picture flagIcon;
    public static Picture lockIcon;
    /**
     * Defaults equal the narrow-screen values of layout 0 and stay in force for any layoutMode
     * other than 0 or 1.
     */
    public static short gridX = 407;
    public static short gridY = 120;
    public static short cellWidth = 64;
    public static short cellHeight = 71;
    public static short listX = 408;
    public static short listY = 72;
    public static short listSpacing = 95;
    public static short highlightWidth = 58;
    public static short highlightHeight = 58;
    static String[] tabLabels;
    public static int iconOffsetX = 18;
    public static int iconOffsetY = 18;
    public static int textOffsetX = 12;
    public static int textOffsetY = 12;
    public static int countOffsetX = 41;
    public GameEngine screen;
    public int selectedTab;
    public int selectedCell;
    public int selectedSubTab;
    public int selectedSubCell;
    private boolean inSubSelect;
    private boolean active;

    public static ItemGrid getInstance() {
        if (instance == null) {
            instance = new ItemGrid();
        }
        return instance;
    }

    ItemGrid() {
        super();
        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                // On a wide screen the list and grid origins are shifted by the canvas offsets,
                // while cell sizes stay the same.
                ItemGrid.listX = (short)(MainCanvas.offsetX + 408);
                ItemGrid.listY = (short)(MainCanvas.offsetY + 72);
                ItemGrid.listSpacing = 95;
                ItemGrid.highlightWidth = 58;
                ItemGrid.highlightHeight = 58;
                ItemGrid.gridX = (short)(MainCanvas.offsetX + 407);
                ItemGrid.gridY = (short)(MainCanvas.offsetY + 120);
                ItemGrid.cellWidth = 64;
                ItemGrid.cellHeight = 71;
                ItemGrid.iconOffsetX = 18;
                ItemGrid.iconOffsetY = 18;
                ItemGrid.textOffsetX = 12;
                ItemGrid.textOffsetY = 12;
                ItemGrid.countOffsetX = 41;
            }
            else {
                ItemGrid.listX = 408;
                ItemGrid.listY = 72;
                ItemGrid.listSpacing = 95;
                ItemGrid.highlightWidth = 58;
                ItemGrid.highlightHeight = 58;
                ItemGrid.gridX = 407;
                ItemGrid.gridY = 120;
                ItemGrid.cellWidth = 64;
                ItemGrid.cellHeight = 71;
                ItemGrid.iconOffsetX = 18;
                ItemGrid.iconOffsetY = 18;
                ItemGrid.textOffsetX = 12;
                ItemGrid.textOffsetY = 12;
                ItemGrid.countOffsetX = 41;
            }
        }
        else if (MainCanvas.layoutMode == 1) {
            // Layout 1 uses a smaller grid: 38 x 45 cells, 38-pixel highlights and closer tab
            // spacing.
            ItemGrid.listX = 245;
            ItemGrid.listY = 52;
            ItemGrid.listSpacing = 57;
            ItemGrid.highlightWidth = 38;
            ItemGrid.highlightHeight = 38;
            ItemGrid.gridX = 244;
            ItemGrid.gridY = 95;
            ItemGrid.cellWidth = 38;
            ItemGrid.cellHeight = 45;
            ItemGrid.iconOffsetX = 8;
            ItemGrid.iconOffsetY = 8;
            ItemGrid.textOffsetX = 5;
            ItemGrid.textOffsetY = 5;
            ItemGrid.countOffsetX = 25;
        }
    }

    public static void drawFlag(final CanvasGraphics g, final int x, final int y) {
        if (MainCanvas.layoutMode == 0) {
            // Each helper copies a region of flagIcon at source coordinates chosen per layout.
            // drawFlag paints the empty cell background at highlightWidth x highlightHeight.
            Tools.drawImageRegion(g, ItemGrid.flagIcon, 174, 0, ItemGrid.highlightWidth, ItemGrid.highlightHeight, x, y);
        }
        else if (MainCanvas.layoutMode == 1) {
            Tools.drawImageRegion(g, ItemGrid.flagIcon, 114, 0, ItemGrid.highlightWidth, ItemGrid.highlightHeight, x, y);
        }
    }

    public static void drawSelectedFrame(final CanvasGraphics g, final int x, final int y) {
        if (MainCanvas.layoutMode == 0) {
            Tools.drawImageRegion(g, ItemGrid.flagIcon, 116, 116, ItemGrid.highlightWidth, ItemGrid.highlightHeight, x, y);
        }
        else if (MainCanvas.layoutMode == 1) {
            Tools.drawImageRegion(g, ItemGrid.flagIcon, 76, 76, ItemGrid.highlightWidth, ItemGrid.highlightHeight, x, y);
        }
    }

    public static void drawHighlight(final CanvasGraphics g, final int x, final int y) {
        if (MainCanvas.layoutMode == 0) {
            Tools.drawImageRegion(g, ItemGrid.flagIcon, 174, 58, ItemGrid.highlightWidth, ItemGrid.highlightHeight, x, y);
        }
        else if (MainCanvas.layoutMode == 1) {
            Tools.drawImageRegion(g, ItemGrid.flagIcon, 114, 38, ItemGrid.highlightWidth, ItemGrid.highlightHeight, x, y);
        }
    }

    public static void drawLargeFrame(final CanvasGraphics g, final int x, final int y) {
        if (MainCanvas.layoutMode == 0) {
            // The large frame and highlight use fixed sizes per layout (52 x 37 or 36 x 24) rather
            // than the cell highlight size.
            Tools.drawImageRegion(g, ItemGrid.flagIcon, 174, 116, 52, 37, x, y);
        }
        else if (MainCanvas.layoutMode == 1) {
            Tools.drawImageRegion(g, ItemGrid.flagIcon, 114, 76, 36, 24, x, y);
        }
    }

    public static void drawLargeHighlight(final CanvasGraphics g, final int x, final int y) {
        if (MainCanvas.layoutMode == 0) {
            Tools.drawImageRegion(g, ItemGrid.flagIcon, 174, 153, 52, 37, x, y);
        }
        else if (MainCanvas.layoutMode == 1) {
            Tools.drawImageRegion(g, ItemGrid.flagIcon, 114, 100, 36, 24, x, y);
        }
    }

    public int findItemIndex(final int itemId) {
        // Scans all 72 slots (4 tabs x 18) and returns the first slot holding this item id, or -1
        // if none does.
        for (int i = 0; i < 72; ++i) {
            final Item itm = GameEngine.getHero().getPackItem(i);
            if (itm != null && itm.itemId == itemId) {
                return i;
            }
        }
        return -1;
    }

    public void draw(final CanvasGraphics g) {
        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                MainCanvas.drawBox(g, 404 + MainCanvas.offsetX, 66 + MainCanvas.offsetY, 384, 260);
            }
            else {
                MainCanvas.drawBox(g, 404, 66, 384, 260);
            }
        }
        else if (MainCanvas.layoutMode == 1) {
            MainCanvas.drawBox(g, 242, 45, 232, 185);
        }
        int tx = ItemGrid.listX;
        int ty = ItemGrid.listY;
        for (int i = 0; i < 4; ++i) {
            // The highlighted tab is the sub selection's tab while in sub mode, otherwise the main
            // one.
            if ((!this.inSubSelect && i == this.selectedTab) || (this.inSubSelect && i == this.selectedSubTab)) {
                g.setColor(16770149);
            }
            else {
                g.setColor(8882055);
            }
            this.screen.drawSpeechLabel(g, tx, ty, ItemGrid.tabLabels[i], 20);
            tx += ItemGrid.listSpacing;
        }
        Tools.resetClip(g);
        final Role source = GameEngine.getHero();
        // each tab is a 6 x 3 grid of 18 cells
        for (int idx = 0; idx < 18; ++idx) {
            // Column is idx % 6 and row is idx / 6; e.g. idx 13 is column 1, row 2, at gridX +
            // cellWidth, gridY + 2 * cellHeight.
            final int bx = ItemGrid.gridX + ItemGrid.cellWidth * (idx % 6);
            final int by = ItemGrid.gridY + ItemGrid.cellHeight * (idx / 6);
            drawFlag(g, bx, by);
            // On tab 3 a cell gets the highlight overlay when its index reaches packageSlots, or
            // on every cell when packageExtraSlots is 0 or less.
            if (this.selectedTab == 3 && (idx >= source.packageSlots || source.packageExtraSlots <= 0)) {
                drawHighlight(g, bx, by);
            }
            // The main cursor is hidden in sub mode unless the sub selection is browsing the same
            // tab, so both cursors can show together.
            if (idx == this.selectedCell && this.active && (!this.inSubSelect || this.selectedSubTab == this.selectedTab)) {
                this.drawCursor(g, idx);
            }
            if (this.inSubSelect && idx == this.selectedSubCell && this.active) {
                this.drawCursor(g, this.selectedSubCell);
            }
            Item itm = null;
            // Cells show the sub selection's tab while in sub mode, so the main cursor's tab may
            // not be the one on screen.
            final Item item = source.getPackItem((!this.inSubSelect) ? (this.selectedTab * 18 + idx) : (this.selectedSubTab * 18 + idx));
            if (item != null) {
                itm = item;
                // The template and image are loaded on first draw and cached on the item. If the
                // template is not visible, image stays null and this lookup runs again on each
                // draw.
                if (itm.image == null) {
                    itm.template = this.screen.getItemInfo(itm.getItemId());
                    if (itm.template.isVisible()) {
                        itm.image = ImageManager.getInstance().getById(itm.template.posY);
                    }
                }
                if (itm.image != null) {
                    g.drawImage(itm.image, ItemGrid.iconOffsetX + bx, ItemGrid.iconOffsetY + by, 20);
                    // A count is drawn only for stacks of more than one.
                    if (itm.count > 1) {
                        GameEngine.drawTinyNumber(g, 0, ItemGrid.countOffsetX + bx, by + 1, itm.count);
                    }
                    if (itm.locked) {
                        final Picture icon = ItemGrid.lockIcon;
                        final int n = bx + 20;
                        final int n2 = by + 20;
                        Tools.drawImageAt(g, icon, n, n2);
                    }
                }
            }
        }
    }

    public void drawCursor(final CanvasGraphics g, final int cell) {
        // Uses the same column and row arithmetic as draw, so a cell index from 0 to 17 lands on
        // its grid position.
        drawSelectedFrame(g, ItemGrid.gridX + ItemGrid.cellWidth * (cell % 6), ItemGrid.gridY + ItemGrid.cellHeight * (cell / 6));
    }

    public void setScreen(final GameEngine s) {
        this.screen = s;
    }

    public void setActive(final boolean a) {
        // Changing the active state always leaves sub mode, dropping any unfinished sub selection.
        this.active = a;
        this.inSubSelect = false;
    }

    public boolean isOccupied(final Item i) {
        return i != null && !i.isEmpty();
    }

    public void reset() {
        // Goes back to tab 0, cell 0 and refreshes the slot info for flat slot 0.
        this.selectedTab = (this.selectedCell = 0);
        this.onSelectionChanged(0);
    }

    public void selectItem(final int itemId) {
        final int index = getInstance().findItemIndex(itemId);
        if (index != -1) {
            // A flat slot splits back into tab and cell; e.g. slot 40 gives tab 2, cell 4. An item
            // not found leaves the selection unchanged.
            this.selectedTab = index / 18;
            this.selectedCell = index % 18;
            this.onSelectionChanged(index);
        }
    }

    public int getSelectedIndex() {
        // E.g. main selection tab 1, cell 5 gives 23; in sub mode the sub tab and cell are used
        // instead.
        return (!this.inSubSelect) ? (this.selectedTab * 18 + this.selectedCell) : (this.selectedSubTab * 18 + this.selectedSubCell);
    }

    /**
     * Shows slot info only when the slot holds a non-empty item. The description is asked for
     * when the item's template has none.
     */
    void onSelectionChanged(final int flatIndex) {
        final Item item = GameEngine.getHero().getPackItem(flatIndex);
        if (item != null) {
            if (this.isOccupied(item)) {
                this.screen.showSlotInfo(flatIndex);
            }
            // The description is requested only when a template exists, whatever isOccupied said.
            if (item.template != null && item.template.description == null) {
                this.screen.requestItemDesc(item.itemId);
            }
        }
    }

    public int getActiveTab() {
        return this.inSubSelect ? this.selectedSubTab : this.selectedTab;
    }

    public ClickResult handleInput(final int key) {
        short lTw;
        short lTh;
        // Tab hit boxes take their size from the layout. Any other layoutMode gives them zero
        // size, so tabs cannot be hit.
        if (MainCanvas.layoutMode == 0) {
            lTw = Tools.itemWidth;
            lTh = Tools.itemHeight;
        }
        else if (MainCanvas.layoutMode == 1) {
            lTw = 55;
            lTh = 37;
        }
        else {
            lTw = 0;
            lTh = 0;
        }
        for (int i = 0; i < 4; ++i) {
            if (this.screen.hitTest(ItemGrid.listX + ItemGrid.listSpacing * i, ItemGrid.listY, lTw, lTh, false)) {
                // Tabs 2 and 3 need pack level 1; without it the whole call returns NONE before
                // cells or flags are checked.
                if (i >= 2 && !GameEngine.getHero().hasPackLevel(1)) {
                    return ClickResult.NONE;
                }
                // In main mode a tab hit moves to that tab's cell 0 and returns type 5 with value
                // 0, not the flat index.
                if (!this.inSubSelect) {
                    this.selectedCell = 0;
                    this.selectedTab = i;
                    this.onSelectionChanged(i * 18);
                    return new ClickResult(5, 0);
                }
                // In sub mode a tab hit does not return, so the cell hit test and the flag checks
                // below still run in the same call.
                this.selectedSubCell = 0;
                this.selectedSubTab = i;
                this.onSelectionChanged(i * 18);
            }
        }
        for (int j = 0; j < 18; ++j) {
            final int cx = j % 6;
            final int cy = j / 6;
            final int screenCx = ItemGrid.gridX + cx * ItemGrid.cellWidth;
            final int screenCy = ItemGrid.gridY + cy * ItemGrid.cellHeight;
            if (this.screen.hitTest(screenCx, screenCy, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                // The first tap on a cell moves the cursor (type 5); tapping the selected cell
                // again returns type 2 with its flat slot.
                if (!this.inSubSelect) {
                    if (this.selectedCell != j) {
                        this.selectedCell = j;
                        this.onSelectionChanged(this.selectedTab * 18 + this.selectedCell);
                        return new ClickResult(5, this.selectedTab * 18 + this.selectedCell);
                    }
                    return new ClickResult(2, this.selectedTab * 18 + this.selectedCell);
                }
                else if (this.selectedSubCell != j) {
                    this.selectedSubCell = j;
                    this.onSelectionChanged(this.selectedSubTab * 18 + this.selectedSubCell);
                }
                else {
                    // Tapping the selected sub cell again commits: the sub slot and the main slot
                    // go to the server. The main selection then moves to the sub cell and sub mode
                    // ends.
                    this.screen.sendTwoByteAction(this.selectedSubTab * 18 + this.selectedSubCell, this.selectedTab * 18 + this.selectedCell);
                    this.selectedTab = this.selectedSubTab;
                    this.selectedCell = j;
                    this.inSubSelect = false;
                }
            }
        }
        // Flag 8192 steps back one cell and wraps from 0 to 17; in main mode it returns type 6
        // with the new flat slot.
        if (this.screen.hasFlag(8192)) {
            if (!this.inSubSelect) {
                if (this.selectedCell > 0) {
                    --this.selectedCell;
                }
                else {
                    this.selectedCell = 17;
                }
                this.onSelectionChanged(this.selectedTab * 18 + this.selectedCell);
                return new ClickResult(6, this.selectedTab * 18 + this.selectedCell);
            }
            if (this.selectedSubCell > 0) {
                --this.selectedSubCell;
            }
            else {
                this.selectedSubCell = 17;
            }
            this.onSelectionChanged(this.selectedSubTab * 18 + this.selectedSubCell);
        }
        else if (this.screen.hasFlag(16384)) {
            if (!this.inSubSelect) {
                if (this.selectedCell < 17) {
                    ++this.selectedCell;
                }
                else {
                    this.selectedCell = 0;
                }
                this.onSelectionChanged(this.selectedTab * 18 + this.selectedCell);
                return new ClickResult(7, this.selectedTab * 18 + this.selectedCell);
            }
            if (this.selectedSubCell < 17) {
                ++this.selectedSubCell;
            }
            else {
                this.selectedSubCell = 0;
            }
            this.onSelectionChanged(this.selectedSubTab * 18 + this.selectedSubCell);
        }
        else if (this.screen.hasFlag(4096)) {
            if (!this.inSubSelect) {
                if (this.selectedCell > 5) {
                    this.selectedCell -= 6;
                }
                else {
                    this.selectedCell += 12;
                }
                this.onSelectionChanged(this.selectedTab * 18 + this.selectedCell);
                return new ClickResult(3, this.selectedTab * 18 + this.selectedCell);
            }
            if (this.selectedSubCell > 5) {
                this.selectedSubCell -= 6;
            }
            else {
                this.selectedSubCell += 12;
            }
            this.onSelectionChanged(this.selectedSubTab * 18 + this.selectedSubCell);
        }
        else if (this.screen.hasFlag(32768)) {
            if (!this.inSubSelect) {
                if (this.selectedCell < 12) {
                    this.selectedCell += 6;
                }
                else {
                    this.selectedCell -= 12;
                }
                this.onSelectionChanged(this.selectedTab * 18 + this.selectedCell);
                return new ClickResult(4, this.selectedTab * 18 + this.selectedCell);
            }
            if (this.selectedSubCell < 12) {
                this.selectedSubCell += 6;
            }
            else {
                this.selectedSubCell -= 12;
            }
            this.onSelectionChanged(this.selectedSubTab * 18 + this.selectedSubCell);
        }
        else if (this.screen.hasFlag(2)) {
            if (!this.inSubSelect) {
                if (this.selectedTab != 0) {
                    this.selectedTab = (this.selectedCell = 0);
                    this.onSelectionChanged(this.selectedTab * 18 + this.selectedCell);
                    return new ClickResult(5, 0);
                }
            }
            else if (this.selectedSubTab != 0) {
                this.selectedSubTab = (this.selectedSubCell = 0);
                this.onSelectionChanged(this.selectedSubTab * 18 + this.selectedSubCell);
            }
        }
        else if (this.screen.hasFlag(4)) {
            if (!this.inSubSelect) {
                if (this.selectedTab != 1) {
                    this.selectedCell = 0;
                    this.selectedTab = 1;
                    this.onSelectionChanged(this.selectedTab * 18 + this.selectedCell);
                    return new ClickResult(5, 0);
                }
            }
            else if (this.selectedSubTab != 1) {
                this.selectedSubTab = 1;
                this.selectedSubCell = 0;
                this.onSelectionChanged(this.selectedSubTab * 18 + this.selectedSubCell);
            }
        }
        else if (this.screen.hasFlag(8)) {
            // Tabs 2 and 3 need pack level 1 here as well.
            if (!GameEngine.getHero().hasPackLevel(1)) {
                return ClickResult.NONE;
            }
            if (!this.inSubSelect) {
                if (this.selectedTab != 2) {
                    this.selectedCell = 0;
                    this.selectedTab = 2;
                    this.onSelectionChanged(this.selectedTab * 18 + this.selectedCell);
                    return new ClickResult(5, 0);
                }
            }
            else if (this.selectedSubTab != 2) {
                this.selectedSubTab = 2;
                this.selectedSubCell = 0;
                this.onSelectionChanged(this.selectedSubTab * 18 + this.selectedSubCell);
            }
        }
        else if (this.screen.hasFlag(16)) {
            if (!GameEngine.getHero().hasPackLevel(1)) {
                return ClickResult.NONE;
            }
            if (!this.inSubSelect) {
                if (this.selectedTab != 3) {
                    this.selectedCell = 0;
                    this.selectedTab = 3;
                    this.onSelectionChanged(this.selectedTab * 18 + this.selectedCell);
                    return new ClickResult(5, 0);
                }
            }
            else if (this.selectedSubTab != 3) {
                this.selectedSubTab = 3;
                this.selectedSubCell = 0;
                this.onSelectionChanged(this.selectedSubTab * 18 + this.selectedSubCell);
            }
        }
        else if (this.screen.hasFlag(131072)) {
            if (!this.inSubSelect) {
                return new ClickResult(8, this.selectedTab * 18 + this.selectedCell);
            }
            this.screen.sendTwoByteAction(this.selectedSubTab * 18 + this.selectedSubCell, this.selectedTab * 18 + this.selectedCell);
            this.inSubSelect = false;
        }
        else if (this.screen.hasFlag(65536)) {
            if (!this.inSubSelect) {
                return new ClickResult(2, this.selectedTab * 18 + this.selectedCell);
            }
            this.screen.sendTwoByteAction(this.selectedSubTab * 18 + this.selectedSubCell, this.selectedTab * 18 + this.selectedCell);
            this.inSubSelect = false;
        }
        else if (this.screen.hasFlag(262144)) {
            if (this.inSubSelect) {
                this.inSubSelect = false;
            }
            else {
                return new ClickResult(1, this.selectedTab * 18 + this.selectedCell);
            }
        }
        // Sub-mode moves and commits also end here, since they never build a result.
        return ClickResult.NONE;
    }

    public void enterSubMode() {
        // Sub mode starts on the main selection's tab and cell, so an immediate commit sends the
        // same slot as both values.
        this.inSubSelect = true;
        this.selectedSubCell = this.selectedCell;
        this.selectedSubTab = this.selectedTab;
    }

    public boolean isPointerOverGrid() {
        // Covers the whole 6 x 3 grid area first, then the four tab boxes sized as in handleInput.
        if (MainCanvas.getInstance().hitTest(ItemGrid.gridX, ItemGrid.gridY, ItemGrid.cellWidth * 6, ItemGrid.cellHeight * 3, true)) {
            return true;
        }
        short lTw;
        short lTh;
        if (MainCanvas.layoutMode == 0) {
            lTw = Tools.itemWidth;
            lTh = Tools.itemHeight;
        }
        else if (MainCanvas.layoutMode == 1) {
            lTw = 55;
            lTh = 37;
        }
        else {
            lTw = 0;
            lTh = 0;
        }
        for (int i = 0; i < 4; ++i) {
            if (this.screen.hitTest(ItemGrid.listX + ItemGrid.listSpacing * i, ItemGrid.listY, lTw, lTh, false)) {
                return true;
            }
        }
        return false;
    }

    public boolean isActive() {
        return this.active;
    }

    static {
        // Four tab labels, the last three identical; draw indexes them by tab number 0 to 3.
        ItemGrid.tabLabels = new String[] { "\u5305\u88f9", "\u884c\u56ca", "\u884c\u56ca", "\u884c\u56ca" };
        // Both icons load when the class initializes, so the static draw helpers can use them
        // without an instance.
        ItemGrid.flagIcon = Tools.loadVipImage("/res/pic/flag.png");
        ItemGrid.lockIcon = Tools.loadVipImage("/res/pic/lock.png");
    }
}
