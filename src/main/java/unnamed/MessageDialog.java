/*
 * Shows a modal dialog made of a title bar, optional content, an optional scrolling list and two
 * corner buttons, and turns key state or touches into ClickResult values. Layout sizes are static
 * and set by the constructor from MainCanvas.layoutMode, so every instance shares them;
 * getInstance keeps one lazily created instance. A caller fills the dialog with showMessage,
 * showOptions or showOptionsWithLabels, draws it with drawDialog and reads input with resolveKey.
 * When items are given, createList builds a ButtonGroup that calls back into this class to paint
 * each row.
 */
package unnamed;

public class MessageDialog implements BattleRenderer {
    public static Picture barImage;
    static MessageDialog instance;
    /**
     * Panel geometry in pixels, shared by all instances and written by each constructor call;
     * panelX centres the panel on the screen.
     */
    public static int panelX, panelY, panelWidth, panelHeight, textWidth, listHeight, titleHeight, buttonWidth;
    static Picture lightTile, darkTile, buttonImage;
    public static final String[] defaultButtonLabels = {"确定", "取消"};
    /**
     * List rows; when this is null or empty the dialog has no list, and resolveKey reads key bits
     * and the two buttons instead.
     */
    String[] items;
    /**
     * When set, it paints the content area in place of textBlock and supplies the x offset of each
     * list row's text.
     */
    protected ListCallback callback;
    RichText textBlock;
    ButtonGroup listView;
    String title = "";
    String[] buttonLabels = defaultButtonLabels;
    /**
     * Last list selection recorded by resolveKey; each show method resets it to 0.
     */
    private int selectedIndex;

    public static MessageDialog getInstance() {
        if (instance == null) {
            instance = new MessageDialog();
        }
        return instance;
    }

    /**
     * The button image holds two states stacked vertically, so only half its height is used. A
     * touched button draws the image shifted up by that half inside a one-half clip, which shows
     * the lower state; otherwise the upper state shows. Anchor 17 moves x right by half the image
     * width before drawing.
     */
    public static void drawButton(CanvasGraphics g, int x, int y, String text, int anchor) {
        if (buttonImage == null) {
            buttonImage = Tools.loadVipImage("/res/pic/nbar5.png");
        }
        int w = buttonImage.getWidth();
        int h = buttonImage.getHeight() >> 1; // 除以2
        // 处理锚点
        if (anchor == 17) {
            x = x + (w >> 1);
        }

        // 判断点击并绘制
        if (MainCanvas.getInstance().isAreaTouched(x, y, w, h)) {

            g.setClipRect(x, y, w, h);
            g.drawImage(buttonImage, x, y - h, 0x14);
            // 绘制文字（居中显示）
            g.drawString(text, x + (w >> 1), y + ((h - Tools.getFontHeight()) >> 1), 0x11);

        } else {
            g.setClipRect(x, y, w, h);
            g.drawImage(buttonImage, x, y, 0x14);
            // 绘制文字（居中显示）
            g.drawString(text, x + (w >> 1), y + ((h - Tools.getFontHeight()) >> 1), 0x11);

        }
    }

    // 绘制亮色方格背景
    public static void drawLightTiles(CanvasGraphics g) {
        // 40像素间距
        for (int x = 0; x < 24; x++) {
            // Together with the outer loop this covers 24 columns by 16 rows of 40-pixel tiles, a
            // 960 by 640 area from the top-left corner; the tiles come from loadTiles, which the
            // constructor calls.
            for (int y = 0; y < 16; y++) {
                // 左上角对齐绘制
                g.drawImage(lightTile, x * 40, y * 40, 0x14);
            }
        }
    }

    /**
     * Loads the shared images once, then sets sizes for layoutMode 0 or 1; in mode 0 only panelY
     * differs, shifted by MainCanvas.offsetY on wide screens. Any other mode leaves the sizes as
     * they were.
     */
    public MessageDialog() {
        if (barImage == null) {
            barImage = Tools.loadVipImage("/res/pic/nbar.png");
        }
        loadTiles();
        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                panelY = MainCanvas.offsetY + 57;
                panelWidth = 510;
                panelHeight = 360;
                textWidth = 435;
                titleHeight = 51;
                buttonWidth = 97;
                listHeight = 233;
            } else {
                panelY = 57;
                panelWidth = 510;
                panelHeight = 360;
                textWidth = 435;
                titleHeight = 51;
                buttonWidth = 97;
                listHeight = 233;
            }
        } else if (MainCanvas.layoutMode == 1) {
            panelY = 41;
            panelWidth = 320;
            panelHeight = 238;
            textWidth = 279;
            titleHeight = 32;
            buttonWidth = 72;
            listHeight = 164;
        }
        // The shift binds after the subtraction, so this centres the panel: a 640-pixel screen
        // with panelWidth 510 gives panelX 65.
        panelX = MainCanvas.screenWidth - panelWidth >> 1;
    }

    /**
     * Same 960 by 640 grid as drawLightTiles, drawn with the darker tile.
     */
    public static void drawDarkTiles(CanvasGraphics g) {
        // 方格背景
        for (int x = 0; x < 24; x++) {
            for (int y = 0; y < 16; y++) {
                g.drawImage(darkTile, x * 40, y * 40, 0x14);
            }
        }
    }

    // 加载方格图像
    public static void loadTiles() {
        // Each tile is loaded only once, so repeated calls reuse the images.
        if (lightTile == null) {
            lightTile = Tools.loadImage("/res/pic/test.png");
        }
        if (darkTile == null) {
            darkTile = Tools.loadImage("/res/pic/test2.png");
        }
    }

    // 输入接口
    public ClickResult resolveKey(int heroState) {
        // 如果有列表项，优先处理列表项
        if (items != null && items.length != 0) {
            ClickResult result = listView.handleKey(heroState);
            // 记录选中项
            this.selectedIndex = result.value;
            if (result.type == 2) { // 确认
                return new ClickResult(2, result.value);
            } else if (result.type == 1) { // 取消
                return new ClickResult(1, result.value);
            } else if (result.type == 5) {
                return new ClickResult(5, result.value);
            }
        } else {
            // 没有列表项，仅处理按钮操作
            if ((heroState & 0x1000) != 0) {
                return new ClickResult(3, -1);
            }

            if ((heroState & 0x8000) != 0) {
                return new ClickResult(4, -1);
            }
            if ((heroState & 0x40000) != 0) {
                return new ClickResult(1, -1);
            }
            if ((heroState & 0x10000) != 0 || (heroState & 0x20000) != 0) {
                return new ClickResult(2, -1);
            }

        }
        // Touch buttons are checked after keys, and touchY is reset to -1000 once one is hit.
        // Confirm returns the list's current selection and cancel the last stored selectedIndex,
        // or -1 for either without a list.
        if (isConfirmHovered()) {
            TouchKeyView.touchY = -1000; // 重置触摸位
            if (items != null && items.length != 0) {
                selectedIndex = listView.getSelectedIndex();
                return new ClickResult(2, selectedIndex);
            } else {
                return new ClickResult(2, -1);
            }
        } else if (isCancelHovered()) {
            TouchKeyView.touchY = -1000;

            if (items != null && items.length != 0) {
                // 取消并返回当前选中项
                return new ClickResult(1, selectedIndex);
            } else {
                // 如果没有列表项，取消按钮的操作
                return new ClickResult(1, -1);
            }
        }
        return ClickResult.NONE;
    }

    // 主绘制函数
    public void drawDialog(CanvasGraphics gc) {
        // 设置屏幕裁剪区域
        gc.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // 绘制方格背景
        drawLightTiles(gc);
        // 绘制面板标题栏
        gc.drawImage(barImage, panelX, panelY, 0x14);
        // 绘制标题文字
        if (title != null) {
            // 白色标题文字
            gc.setColor(16777215);

            // The title is vertically centred in the title bar: with titleHeight 51 and a font
            // height of 21 it starts 15 pixels below panelY.
            gc.drawString(title, panelX + 15,
                    panelY + (titleHeight - Tools.getFontHeight() >> 1), 0x14);

        }
        // 绘制按钮文字
        if (buttonLabels != null) {

            // Button labels sit bottom-centred in the left and right buttonWidth strips at the
            // panel bottom, the same strips that isConfirmHovered and isCancelHovered test.
            gc.setColor(16777215);
            // 左按钮文字
            gc.drawString(buttonLabels[0],
                    panelX + (buttonWidth >> 1),
                    panelY + panelHeight
                            - (titleHeight - Tools.getFontHeight() >> 1),
                    0x21);

            gc.drawString(buttonLabels[1],
                    panelX + panelWidth
                            - (buttonWidth >> 1),
                    panelY + panelHeight
                            - (titleHeight - Tools.getFontHeight() >> 1),
                    0x21);

        }
        // 当前Y坐标（初始在标题之后）
        int currentY = panelY + titleHeight;
        // Content stacks downward from below the title bar; the callback takes precedence, so
        // textBlock is not drawn when both are set.
        int lineHeight = Tools.lineHeight;
        // 绘制内容区域
        if (callback != null) {
            // 外部回调渲染
            int customHeight = callback.draw2(gc, panelX + 10, currentY);
            currentY += customHeight;
        } else if (textBlock != null) {
            // Text drawing starts one lineHeight above currentY, and currentY then advances by
            // lineHeight per wrapped line so the list begins below the text.
            RichText.drawText(gc, textBlock, panelX + 10, currentY - lineHeight, Tools.getFontHeight() + 2);
            currentY += lineHeight
                    * textBlock.countLines();
        }
        if (items != null) {
            // 列表控件
            listView.setTop(currentY);
            // The list fills what remains above the button band: with panelY 57, panelHeight 360,
            // titleHeight 51, currentY 160 and cellSize 40, (360 + 57 - 51 - 160) / 40 gives 5
            // visible rows.
            int visible = (panelHeight + panelY - titleHeight - currentY)
                    / Tools.cellSize;
            listView.setVisibleCount(visible);
            listView.draw(gc);
        }

    }

    /**
     * Painted by the list for the focused row: a filled rectangle starting one pixel in from the
     * row's corner.
     */
    @Override
    public void drawFocusedItem(CanvasGraphics g, int index, int x, int y, int itemWidth, int itemHeight, int alpha) {
        // 设置填充色
        g.setColor(0xc5b6b8);
        // 绘制填充区域
        g.fillRect(x + 1, y + 1, itemWidth, itemHeight);
    }

    @Override
    public void drawFocusedItemIn(CanvasGraphics g, int index, int lineIndex, int y, int width, int height, int prevHeight, ButtonGroup listBox) {
        return;
    }

    // 快捷显示信息
    public void showMessage(String text) {
        // Resets the dialog to a plain notice: list and callback cleared, text wrapped to
        // textWidth, and the default button labels.
        title = "提示";
        items = null;
        textBlock = null;
        if (text != null) {
            textBlock = new RichText(text, textWidth);
        }
        callback = null;
        selectedIndex = 0;
        buttonLabels = defaultButtonLabels;
    }

    /**
     * Replaces all content; text, when given, is wrapped to textWidth, and a new list is built
     * only when items is non-null.
     */
    public void showOptions(String title, String[] items, String text, ListCallback callback) {
        this.title = title;
        this.items = items;
        this.callback = null;
        textBlock = null;
        if (text != null) {
            textBlock = new RichText(text, textWidth);
        }
        this.callback = callback;
        selectedIndex = 0;
        buttonLabels = defaultButtonLabels;
        createList(this.items);


    }

    /**
     * Works like showOptions, but a null buttonLabels falls back to the default pair; a given
     * array needs at least two labels, since drawDialog reads indices 0 and 1.
     */
    public void showOptionsWithLabels(String title, String[] items, String[] buttonLabels, String text, ListCallback callback) {
        this.title = title;
        this.items = items;
        this.callback = null;
        textBlock = null;
        if (text != null) {
            textBlock = new RichText(text, textWidth);
        }
        this.callback = callback;
        selectedIndex = 0;
        if (buttonLabels != null) {
            this.buttonLabels = buttonLabels;
        } else {
            this.buttonLabels = defaultButtonLabels;
        }
        createList(this.items);

    }

    /**
     * Builds the list at the panel origin, textWidth wide with cellSize rows; drawDialog later
     * moves its top below the content and sets how many rows show. This dialog is the list's
     * renderer, so the list calls back into drawItem, drawItemIn and drawFocusedItem.
     */
    void createList(String[] items) {
        if (items != null) {
            int width = textWidth;
            // 初始化列表控件
            listView = new ButtonGroup(panelX, panelY, width,
                    Tools.cellSize, 6, items.length, 0x14);
            // 设置绘制器
            listView.setRenderer(this);
            // 启用滚动条
            listView.setScrollable(true);
            listView.getScrollBar().setX(ScrollBar._size3);
            listView.getScrollBar().setY(ScrollBar._size4);
            listView.getScrollBar().setHeight(ScrollBar._size5);
        }

    }

    @Override
    public ClickResult pollEvent() {
        return null;
    }

    @Override
    public void drawItem(CanvasGraphics g, int index, int x, int y, int width, int height, int alpha) {
        g.setColor(0xfff2d4);
        g.fillRect(x + 1, y + 1, width, height);
    }

    @Override
    public void drawItemIn(CanvasGraphics g, int index, int lineIndex, int y, int cellWidth, int contentHeight, int prevHeight, ButtonGroup listBox) {
        // Text y is the row y plus Tools.offsetX. With a callback, its return value is the text's
        // x offset from panelX; otherwise the text starts 10 pixels in. Highlighted rows are drawn
        // in red and others in black, and null items are skipped.
        int maxContent = y + Tools.offsetX;
        int startX = (callback != null) ? (panelX + callback.drawWith(g, index, lineIndex, maxContent)) : (panelX + 10);
        // 1. 黑色普通文字 2. 红色高亮文字
        g.setColor(0x000000); // 默认黑色
        if (listBox != null && listBox.isHighlighted(index)) {
            g.setColor(0xff0000); // 选中时红色
        }

        // 绘制选项文字
        if (items[index] != null) {
            g.drawString(items[index], startX, maxContent, 0x14);
        }
    }

    public void setTitle(String newTitle) {
        this.title = newTitle;
    }

    /**
     * Confirm is the buttonWidth-wide, titleHeight-tall strip at the panel's bottom-left corner;
     * cancel is the matching strip at the bottom-right.
     */
    public boolean isConfirmHovered() {
        return MainCanvas.getInstance().hitTest(panelX,
                panelY + panelHeight - titleHeight, buttonWidth, titleHeight, false);
    }

    public boolean isCancelHovered() {
        return MainCanvas.getInstance().hitTest(panelX + panelWidth - buttonWidth,
                panelY + panelHeight - titleHeight, buttonWidth, titleHeight, false);
    }

    /**
     * Value of the last list result seen by resolveKey, or 0 after a show method.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

}
