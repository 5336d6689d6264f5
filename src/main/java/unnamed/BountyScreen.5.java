package unnamed;

/**
 * Panels for item forging, crafting and timed questions, drawn by state.
 */
public class BountyScreen implements ListCallback, Drawable, BattleRenderer, SlotDrawer {
    // Slot positions and spacing
    static int firstSlotX = 181;
    static int padXRight = 171;
    static int buttonRowX = 161;
    static int lockedCellY = 161;
    static int nextSkillSpacing = 100;
    static int contentCellSpacing = 70;
    static int vPad = 233;
    /** Width given to wrapped text. */
    static int textPanelHeight = 420;
    static int highlightHeight = 150;

    static int cursorX2;
    static int lastGridIndexB;
    static int cursorY;
    private ButtonGroup itemSelector;
    private ButtonGroup detailBox;
    private int highlightIndex;
    private int pageIndex;
    private byte modeFlagT;
    private byte flagByte;
    private byte flagB;
    private int mode;
    private int appraiseState;
    public int flagValue;
    private int slotCount;
    private Item[] items;
    private int itemCount;
    private Item heldItem;
    private int equipmentIndex;
    private int countdownSeconds;       // Countdown in seconds
    private String label;
    private boolean hintDismissed;
    private int levelLimit;     // Page of the item list in the detail view, 18 items per page
    public int optionCount;
    public int mode2;
    public int cursorX;
    public ForgeRecipe session;
    String hint;
    ButtonGroup actionSelector;
    private int[] selectedIds;
    private int[] cascadeIds;
    boolean closed;
    boolean blinkOn;
    private int lastHoverIndex;
    private int state;

    @Override
    public int draw2(CanvasGraphics g, int x, int y) {
        switch (state) {
        case 3:
        {
            int scx = firstSlotX, scy = vPad;
            // One slot per slotCount, each one skill spacing to the right; selectedIds and
            // cascadeIds must hold at least slotCount entries. An id below 0 marks an empty slot.
            for (int i = 0; i < slotCount; i++) {
                ItemGrid.drawFlag(g, scx, scy);
                if (i == highlightIndex) ItemGrid.drawSelectedFrame(g, scx, scy);
                if (selectedIds[i] >= 0) {
                    Item ci = GameScreen.getHero().getItemAt(selectedIds[i]);
                    if (ci != null && ci.image != null) {
                        g.drawImage(ci.image, scx + ItemGrid.iconOffsetX, scy + ItemGrid.iconOffsetY, 20);
                    }
                    // A stack count is shown only above 1.
                    if (cascadeIds[i] > 1) {
                        GameScreen.drawTinyNumber(g, 0, scx + ItemGrid.countOffsetX, scy, cascadeIds[i]);
                    }
                }
                scx += nextSkillSpacing;
            }
            break;
        }
        case 11:
            if (mode2 == 2) {
                // Item detail tooltip
                Item ti = items[levelLimit * 18 + highlightIndex];
                int tx = x + 10, ty = y + 10;
                if (ti.image != null) g.drawImage(ti.image, tx, ty, 20);
                // The description is built once, at the message box text width, and kept on the
                // item for later frames.
                if (ti.description == null) ti.buildDescription(MessageDialog.textWidth);
                BackPack.drawSlot(ti, g, tx + 28, ty);
                // The line count is kept as a byte, and the scroll range is only set when there is
                // at least one line.
                flagB = (byte)ti.description.countLines();
                if (flagB != 0) PetMenu.getNoticeInstance().setMax(flagB);                          // Set scroll range for description
                // modeFlagT + 1 and flagByte go through unchanged to the description drawer
                // together with the line step of font height + 2.
                ti.description.draw(g, ti.description, tx, ty + 30, Tools.getFontHeight() + 2, modeFlagT + 1, flagByte);
            }
            break;
        case 12:
        {   // Appraisal: one slot, lists the item's blue attributes
            int ax = x + 10, ay = y + 10;
            Tools.drawWrappedLines(g, "鉴定得到1－3条随机蓝属性。鉴定费:" + appraiseState, ax, ay, textPanelHeight, 0, Tools.lineHeight);
            int wsx = firstSlotX, wsy = vPad;
            ItemGrid.drawSelectedFrame(g, wsx, wsy);
            if (selectedIds[0] >= 0) {
                Item ci = GameScreen.getHero().getItemAt(selectedIds[0]);
                if (ci != null && ci.image != null) {
                    g.drawImage(ci.image, wsx + ItemGrid.iconOffsetX, wsy + ItemGrid.iconOffsetY, 20);
                }
                // The null check above only guards the image; the attribute read here runs
                // whenever the slot id is >= 0.
                if (ci.hasAttributes()) {
                    g.setColorRgb(0, 0, 255);
                    for (int ai = 0; ai < ci.attrCount; ai++) {
                        if (!GameConstants.isInPrimaryIds(ci.attrs[ai].attrId)) {
                            // Attribute ids are 1-based, so the name table is read at attrId - 1.
                            // Each non-primary attribute moves down one cell.
                            g.drawString(GameConstants.effectNames[ci.attrs[ai].attrId - 1] + ":" + ci.attrs[ai].attrValue, wsx + 82, wsy + 7, 20);
                            wsy += Tools.cellSize;
                        }
                    }
                }
            }
            break;
        }
        case 13:
        {   // Merge three jewellery pieces of one tier
            int mx = x + 10, my = y + 10;
            Tools.drawWrappedLines(g, "3件同级首饰可以合成1件上级首饰。", mx, my, textPanelHeight, 0, Tools.lineHeight);
            int ssx = firstSlotX, ssy = vPad;
            // The merge view always has three slots, whatever slotCount is.
            for (int i = 0; i < 3; i++) {
                ItemGrid.drawFlag(g, ssx, ssy);
                if (i == highlightIndex) ItemGrid.drawSelectedFrame(g, ssx, ssy);
                if (selectedIds[i] >= 0) {
                    Item ci = GameScreen.getHero().getItemAt(selectedIds[i]);
                    if (ci != null) {
                        if (ci.image == null) {
                            // An item without an image gets its definition looked up first and
                            // then its image by the definition's image name; the two are kept on
                            // the item so later frames skip both lookups.
                            if (ci.definition == null) ci.definition = ItemManager.getInstance().getItem(ci.getItemId());
                            ci.image = ImageManager.getInstance().getByName(ci.definition.imageName);
                        }
                        if (ci.image != null) g.drawImage(ci.image, ssx + ItemGrid.iconOffsetX, ssy + ItemGrid.iconOffsetY, 20);
                    }
                }
                ssx += nextSkillSpacing;
            }
            break;
        }
        case 14:
        {   // Smith services, chosen by mode
            int ix = x + 10, iy = y + 10;
            if (mode == 4) {
                // Repair a weapon or armour
                Tools.drawWrappedLines(g, "放入一件需要修理的武器或者防具.", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                int gsx = firstSlotX, gsy = vPad;
                ItemGrid.drawSelectedFrame(g, gsx, gsy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameScreen.getHero().getItemAt(selectedIds[0]);
                    if (ci != null && ci.image != null) g.drawImage(ci.image, gsx + ItemGrid.iconOffsetX, gsy + ItemGrid.iconOffsetY, 20);
                    // Durability is shown only for items below level 10.
                    if (ci.level < 10) {
                        String s = "耐久度 " + ci.durability;
                        g.drawString(s, gsx + 82, gsy + 20, 20);
                    }
                }
            } else if (mode == 1) {
                // Appraise a blue crystal
                Tools.drawWrappedLines(g, "鉴定后随机得到一个蓝属性，只有鉴定过的蓝水晶才能制作蓝色装备", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                int asx = firstSlotX, asy = vPad;
                ItemGrid.drawSelectedFrame(g, asx, asy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameScreen.getHero().getItemAt(selectedIds[0]);
                    if (ci != null) {
                        if (ci.image != null) g.drawImage(ci.image, asx + ItemGrid.iconOffsetX, asy + ItemGrid.iconOffsetY, 20);
                        // Only the first attribute of the crystal is shown, and only if it has
                        // one.
                        if (ci.attrCount > 0) {
                            g.setColorRgb(0, 0, 255);
                            String s = GameConstants.effectNames[ci.attrs[0].attrId - 1] + ":" + ci.attrs[0].attrValue;
                            g.drawString(s, asx + 82, asy + 20, 20);
                        }
                    }
                }
            } else if (mode == 2) {
                // Convert the stat requirement between two items
                Tools.drawWrappedLines(g, "我可以帮你转换属性限制。每转换一次消耗一颗天换石。", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                // The two conversion slots are stacked down one content cell apart, starting at
                // the right-padded x.
                int rsx = padXRight, rsy = vPad;
                for (int i = 0; i < 2; i++) {
                    ItemGrid.drawFlag(g, rsx, rsy);
                    if (i == highlightIndex) ItemGrid.drawSelectedFrame(g, rsx, rsy);
                    if (selectedIds[i] >= 0) {
                        Item ci = GameScreen.getHero().getItemAt(selectedIds[i]);
                        if (ci != null) {
                            if (ci.image != null) g.drawImage(ci.image, rsx + ItemGrid.iconOffsetX, rsy + ItemGrid.iconOffsetY, 20);
                            // The stat requirement line needs level below 10 and a base kind from
                            // 1 up, since basicStatNames is read at baseKind - 1.
                            if (ci.level < 10 && ci.baseKind > 0) {
                                String s = GameConstants.basicStatNames[ci.baseKind - 1] + ci.baseValue;
                                g.drawString(s, rsx + 82, rsy + 27 - Tools.getFontHeight(), 20);
                            }
                        }
                    }
                    rsy += contentCellSpacing;
                }
            } else if (mode == 5) {
                // Forge white equipment into blue
                Tools.drawWrappedLines(g, "本城只有我才可以把白色的武器和防具制成华丽的蓝装。请放入要制作的武器或防具。", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                int fsx = firstSlotX, fsy = vPad;
                ItemGrid.drawSelectedFrame(g, fsx, fsy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameScreen.getHero().getItemAt(selectedIds[0]);
                    if (ci != null) {
                        if (ci.image != null) g.drawImage(ci.image, fsx + ItemGrid.iconOffsetX, fsy + ItemGrid.iconOffsetY, 20);
                        if (ci.level < 10 && ci.baseKind > 0) {
                            String s = GameConstants.basicStatNames[ci.baseKind - 1] + ci.baseValue;
                            int sx = fsx + 62, sy = fsy + 27;
                            g.drawString(s, sx, sy - Tools.getFontHeight(), 20);
                        }
                    }
                }
            } else if (mode == 6) {
                // One to three appraised blue crystals forge blue equipment
                Tools.drawWrappedLines(g, "放1-3个鉴定过、属性不重复的蓝水晶，打造蓝装。", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                int bsx = buttonRowX, bsy = vPad;
                for (int i = 0; i < 3; i++) {
                    ItemGrid.drawFlag(g, bsx, bsy);
                    if (i == highlightIndex) ItemGrid.drawSelectedFrame(g, bsx, bsy);
                    if (selectedIds[i] >= 0) {
                        Item ci = GameScreen.getHero().getItemAt(selectedIds[i]);
                        if (ci != null && ci.image != null) g.drawImage(ci.image, bsx + ItemGrid.iconOffsetX, bsy + ItemGrid.iconOffsetY, 20);
                    }
                    bsx += nextSkillSpacing;
                }
            } else if (mode == 7 || mode == 11) {
                // Extract one attribute; mode2 3 shows the chosen item
                if (mode2 == 3) {
                    // Unlike the other slot views, this one reads selectedIds[0] without the >= 0
                    // check and uses the item without a null check.
                    Item ci = GameScreen.getHero().getItemAt(selectedIds[0]);
                    if (ci.image == null) {
                        if (ci.definition == null) ci.definition = ItemManager.getInstance().getItem(ci.getItemId());
                        ci.image = ImageManager.getInstance().getByName(ci.definition.imageName);
                    }
                    if (ci.image != null) g.drawImage(ci.image, ix, iy, 20);
                    String s = ci.describe(g);
                    g.drawString(s + ci.definition.displayName, ix + 28, iy + 28 - Tools.getFontHeight(), 20);
                    // Returns at once, so the hint text and the slot frame below are not drawn in
                    // this view.
                    return 62;
                }
                Tools.drawWrappedLines(g, "我可以帮您拆出装备上的一条属性，完全保留属性值。但拆出后原装备将消失。", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                int isx = firstSlotX, isy = vPad;
                ItemGrid.drawSelectedFrame(g, isx, isy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameScreen.getHero().getItemAt(selectedIds[0]);
                    if (ci != null && ci.image != null) g.drawImage(ci.image, isx + ItemGrid.iconOffsetX, isy + ItemGrid.iconOffsetY, 20);
                }
            } else if (mode == 8 || mode == 9) {
                // Attach a gem's attribute to the same attribute of an item
                if (mode == 8) {
                    Tools.drawWrappedLines(g, "我可将祖母绿或海蓝宝上的属性附着到装备上的相同属性上。", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                } else {
                    Tools.drawWrappedLines(g, "我可将月光石上的属性附着到首饰上的相同属性上。", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                }
                int tsx = firstSlotX, tsy = vPad;
                for (int i = 0; i < 2; i++) {
                    ItemGrid.drawFlag(g, tsx, tsy);
                    if (i == highlightIndex) ItemGrid.drawSelectedFrame(g, tsx, tsy);
                    if (selectedIds[i] >= 0) {
                        Item ci = GameScreen.getHero().getItemAt(selectedIds[i]);
                        if (ci != null) {
                            if (ci.image != null) g.drawImage(ci.image, tsx + ItemGrid.iconOffsetX, tsy + ItemGrid.iconOffsetY, 20);
                            // Only items with code 615 show their first attribute next to the
                            // slot.
                            if (ci.code == 615 && ci.attrCount > 0) {
                                g.drawString(GameConstants.effectNames[ci.attrs[0].attrId - 1] + "+" + ci.attrs[0].attrValue, tsx + 82, tsy + 28 - Tools.getFontHeight(), 20);
                            }
                        }
                    }
                    // 70 is the same step as contentCellSpacing, written as a number.
                    tsy += 70;
                }
            } else if (mode == 10) {
                // Synthesize blue gems
                int btnY = Tools.drawWrappedLines(g, "我可以将相同属性的蓝水晶合成升级。请放入2颗要合成的蓝水晶和1张水晶合成卷。", ix, iy, textPanelHeight, 0, Tools.lineHeight) * Tools.lineHeight + iy;
                g.drawString("合成费:  1000", ix, btnY, 20);
                int bsx = buttonRowX, bsy = vPad;
                for (int i = 0; i < 3; i++) {
                    ItemGrid.drawFlag(g, bsx, bsy);
                    if (i == highlightIndex) ItemGrid.drawSelectedFrame(g, bsx, bsy);
                    if (selectedIds[i] >= 0) {
                        Item ci = GameScreen.getHero().getItemAt(selectedIds[i]);
                        if (ci != null) {
                            if (ci.image == null) {
                                if (ci.definition == null) ci.definition = ItemManager.getInstance().getItem(ci.getItemId());
                                ci.image = ImageManager.getInstance().getByName(ci.definition.imageName);
                            }
                            if (ci.image != null) g.drawImage(ci.image, bsx + ItemGrid.iconOffsetX, bsy + ItemGrid.iconOffsetY, 20);
                        }
                    }
                    bsx += nextSkillSpacing;
                }
            } else if (mode == 3) {
                // Merge three low-tier materials into one of the next tier
                Tools.drawWrappedLines(g, "三个同种低级材料可以合成一个高一级的材料", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                int msx = firstSlotX, msy = vPad;
                ItemGrid.drawSelectedFrame(g, msx, msy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameScreen.getHero().getItemAt(selectedIds[0]);
                    if (ci != null) {
                        if (ci.image == null) {
                            if (ci.definition == null) ci.definition = ItemManager.getInstance().getItem(ci.getItemId());
                            ci.image = ImageManager.getInstance().getByName(ci.definition.imageName);
                        }
                        if (ci.image != null) g.drawImage(ci.image, msx + ItemGrid.iconOffsetX, msy + ItemGrid.iconOffsetY, 20);
                    }
                }
            }
            break;
        }
        case 15:
        {   // Choose the item to craft
            g.setColorRgb(0);
            g.drawString("选择要合成的物品:", x + 10, y + 10, 20);
            int isx = firstSlotX, isy = highlightHeight;
            // The list shows three rows from pageIndex and stops early at the last item, so a
            // short last page leaves empty rows.
            for (int i = pageIndex; i < pageIndex + 3; i++) {
                if (i == itemCount - 1);
                if (i >= itemCount) break;
                ItemGrid.drawFlag(g, isx, isy);
                if (i == highlightIndex) ItemGrid.drawSelectedFrame(g, isx, isy);
                Item ci = items[i];
                if (ci != null) {
                    if (ci.image == null) {
                        // Here the definition is always looked up again when the image is missing,
                        // not only when it is null.
                        ci.definition = ItemManager.getInstance().getItem(ci.getItemId());
                        ci.image = ImageManager.getInstance().getByName(ci.definition.imageName);
                    }
                    if (ci.image != null) g.drawImage(ci.image, isx + ItemGrid.iconOffsetX, isy + ItemGrid.iconOffsetY, 20);
                    // The name uses the definition, which stays set once it has been looked up.
                    g.drawString(ci.definition.displayName, isx + 62, isy + 28, 20);
                }
                isy += contentCellSpacing;
            }
            break;
        }
        case 16:
        {   // Recipe: result item and its three materials
            g.setColorRgb(0);
            if (heldItem.image == null) {
                heldItem.definition = ItemManager.getInstance().getItem(heldItem.getItemId());
                heldItem.image = ImageManager.getInstance().getByName(heldItem.definition.imageName);
            }
            int hx = x + 10, hy = y + 5;
            if (heldItem.image != null) g.drawImage(heldItem.image, hx, hy, 20);
            g.drawString(heldItem.definition.displayName, hx + 28, hy + 3, 20);
            hy += 28;
            g.drawString("需要材料：", hx, hy, 20);
            int rx = buttonRowX, ry = vPad;
            // With four entries, items[0] gets its own framed slot further down, and the material
            // list shows items[1..3]; otherwise it shows items[0..2].
            int si = (itemCount == 4) ? 1 : 0;                         // With four entries the first one is drawn apart
            for (int i = si; i < si + 3; i++) {
                Item ci = items[i];
                if (ci != null) {
                    if (ci.image == null) {
                        ci.definition = ItemManager.getInstance().getItem(ci.getItemId());
                        ci.image = ImageManager.getInstance().getByName(ci.definition.imageName);
                    }
                    // items[0] only falls in this loop when there are not four entries, so with
                    // fewer entries and selectedIds[0] at -1 the icon is skipped but the name and
                    // count are still drawn.
                    if (!(i == 0 && itemCount == 4 && selectedIds[0] == -1)) {
                        if (ci.image != null) g.drawImage(ci.image, rx, ry, 20);
                    }
                    String s = ci.definition.displayName + "*" + Integer.toString(ci.count);
                    // For item codes 640 to 642 the grade is put before the name as a level
                    // prefix.
                    if (ci.code == 640 || ci.code == 641 || ci.code == 642) {
                        s = (int)ci.grade + "级" + s;
                    }
                    g.drawString(s, rx + 28, ry + 3, 20);
                }
                ry += 28;
            }
            if (itemCount == 4) {
                // The separate slot sits two slot spacings right of the material column: 161 + 2 *
                // 100 = 361, at the height of the highlight row.
                int sx = buttonRowX + 2 * nextSkillSpacing, sy = highlightHeight;
                ItemGrid.drawSelectedFrame(g, sx, sy);
                Item s0 = items[0];
                if (s0 != null) {
                    if (s0.image == null) { s0.definition = ItemManager.getInstance().getItem(s0.getItemId()); s0.image = ImageManager.getInstance().getByName(s0.definition.imageName); }
                    if (s0.image != null) g.drawImage(s0.image, sx + ItemGrid.iconOffsetX, sy + ItemGrid.iconOffsetY, 20);
                    String ss = s0.definition.displayName + "*" + Integer.toString(s0.count);
                    // The same grade prefix rule as in the material list applies to this slot.
                    if (s0.code == 640 || s0.code == 641 || s0.code == 642) { ss = (int)s0.grade + "级" + ss; }
                    g.drawString(ss, sx + 62, sy + 3, 20);
                }
            }
            break;
        }
        case 33:
        {   // Question text, answer list, countdown and three option buttons
            int ly = y + 10;
            int buttonGap = 140;
            int buttonOffsetY = 0;
            int infoOffsetY = 314;
            // Layout 0 moves the button row down by the screen offset on wide screens only; layout
            // 1 uses a tighter gap and a fixed row height.
            if (MainCanvas.layoutMode == 0) {
                if (MainCanvas.isWideScreen) buttonOffsetY = MainCanvas.offsetY;
                buttonGap = 140;
                infoOffsetY = 314 + buttonOffsetY;
            } else if (MainCanvas.layoutMode == 1) {
                buttonGap = 95;
                infoOffsetY = 216;
            }
            // drawWrappedLines returns the number of lines, so the list starts right under the
            // hint; 3 lines at a line height of 20 with ly = y + 10 give y + 70.
            int nextY = Tools.drawWrappedLines(g, hint, x, ly, textPanelHeight, 0, Tools.lineHeight) * Tools.lineHeight + ly;
            // The list top is moved each frame, because the hint length can change.
            actionSelector.setTop(nextY);
            if (optionCount < 5) {
                // With fewer than five options the list may run down to the bottom of the message
                // box, less its title height. With five or more it stops at the countdown and
                // button row, so the buttons are not covered.
                int liLines = (MessageDialog.panelY + MessageDialog.panelHeight - MessageDialog.titleHeight - nextY) / Tools.cellSize;
                actionSelector.setVisibleCount(liLines);
            } else {
                // Integer division drops a partly fitting row; 100 px of space with 30 px cells
                // gives 3 rows.
                int liLines = (infoOffsetY - nextY) / Tools.cellSize;
                actionSelector.setVisibleCount(liLines);
            }
            actionSelector.draw(g);
            int bw = 350;
            g.setColorRgb(0);
            if (MainCanvas.layoutMode == 0) {
                // Only layouts 0 and 1 draw the countdown, and each passes its own anchor value;
                // bw becomes 300 or 200 for them and stays 350 otherwise.
                g.drawString(countdownSeconds + "秒", PetMenu.textRightX, infoOffsetY, 24);
                bw = 300;
            } else if (MainCanvas.layoutMode == 1) {
                g.drawString(countdownSeconds + "秒", PetMenu.textRightX, infoOffsetY, 40);
                bw = 200;
            }
            int bx = buttonRowX;
            // 4: double score; 5: show the right answer; 6: show a wrong answer
            for (int i = 4; i < 7; i++) {
                // Before the hint is dismissed, each button is white when its own bit is set in
                // equipmentIndex: 0x20 for button 4, 0x40 for 5 and 0x80 for 6. Other bits do not
                // matter here.
                if (!hintDismissed) {   // Colour taken from the bits 0x20, 0x40 and 0x80
                    if (i == 4) {
                        if ((equipmentIndex & 0x20) != 0) g.setColorRgb(0xFFFFFF);
                        else g.setColorRgb(0x168168);
                    } else if (i == 5) {
                        if ((equipmentIndex & 0x40) != 0) g.setColorRgb(0xFFFFFF);
                        else g.setColorRgb(0x168168);
                    } else if (i == 6) {
                        if ((equipmentIndex & 0x80) != 0) g.setColorRgb(0xFFFFFF);
                        else g.setColorRgb(0x168168);
                    }
                } else {                // Otherwise the hovered button is highlighted
                    // After dismissal, the button whose index equals lastHoverIndex is drawn cyan;
                    // lastHoverIndex must use the same 4 to 6 range as the loop.
                    if (lastHoverIndex == i) g.setColorRgb(79, 255, 255);
                    else g.setColorRgb(0x168168);
                }
                if (i == 4) MessageDialog.drawButton(g, bx, infoOffsetY, "双倍积分", 20);
                else if (i == 5) MessageDialog.drawButton(g, bx, infoOffsetY, "显示正解", 20);
                else if (i == 6) MessageDialog.drawButton(g, bx, infoOffsetY, "显示错解", 20);
                bx += buttonGap;
            }
            // A label wider than bw scrolls inside a clip of exactly bw by one line plus 2 px; a
            // shorter one is drawn once at the same left edge.
            if (Tools.getStringWidth(label) > bw) {
                // The left edge centres bw on screen; a 480 px screen with bw 300 gives 240 - 150
                // = 90.
                g.setClipRect((GameConstants.screenWidth >> 1) - (bw >> 1), MessageDialog.panelY + MessageDialog.panelHeight - 10 - Tools.getFontHeight(), bw, Tools.getFontHeight() + 2);
                Tools.scrollTextAlt(g, label, (GameConstants.screenWidth >> 1) - (bw >> 1), MessageDialog.panelY + MessageDialog.panelHeight - 10 - Tools.getFontHeight(), bw, 3, 0xFFFFFF);
                // The clip set above is not reset here, so later drawing in this frame stays
                // inside it unless the caller resets it.
                g.setColorRgb(0xFFFFFF);
            } else {
                g.setColorRgb(0xFFFFFF);
                g.drawString(label, (GameConstants.screenWidth >> 1) - (bw >> 1), MessageDialog.panelY + MessageDialog.panelHeight - 10 - Tools.getFontHeight(), 20);
            }
        }
            break;
        case 36:
        {   // Casting equipment into an immortal weapon, chosen by mode2
            int px = x + 10, py = y + 10;
            if (mode2 == 1) {
                // Put in the equipment to cast
                Tools.drawWrappedLines(g, "请放入想要铸造成仙器的装备。", px, py, textPanelHeight, 0, Tools.lineHeight);
                int isx = firstSlotX, isy = vPad;
                ItemGrid.drawSelectedFrame(g, isx, isy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameScreen.getHero().getItemAt(selectedIds[0]);
                    if (ci != null) {
                        if (ci.image != null) g.drawImage(ci.image, isx + ItemGrid.iconOffsetX, isy + ItemGrid.iconOffsetY, 20);
                        // A count above 1 is drawn as a small number at the slot corner.
                        if (cascadeIds[0] > 1) GameScreen.drawTinyNumber(g, 0, isx + ItemGrid.countOffsetX, isy + 1, cascadeIds[0]);
                        // Code 611 shows its stone level with the level text instead of the
                        // display name.
                        String s = ci.code == 611 ? ci.stoneLevel + "级炼化石" : ci.definition.displayName;
                        g.drawString(s, isx + 82, isy + 28, 20);
                    }
                }
            } else if (mode2 == 2) {
                // Spirit blue attribute conversion
                Tools.drawWrappedLines(g, "转换仙器铸造的蓝属性。转换费：4000", px, py, textPanelHeight, 0, Tools.lineHeight);
                int isx = firstSlotX, isy = vPad;
                ItemGrid.drawSelectedFrame(g, isx, isy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameScreen.getHero().getItemAt(selectedIds[0]);
                    if (ci != null) {
                        if (ci.image != null) g.drawImage(ci.image, isx + ItemGrid.iconOffsetX, isy + ItemGrid.iconOffsetY, 20);
                        if (ci.extraAttrs != null) {
                            // This text stays when no attribute matches the test in the loop.
                            String s = "hhh";
                            // Blue conversion shows the first attribute that is not a primary id;
                            // the green branch below shows the first that is.
                            for (int j = 0; j < ci.extraAttrs.length; j++) { // first attribute that is not a primary one
                                if (!GameConstants.isInPrimaryIds(ci.extraAttrs[j].attrId)) {
                                    s = GameConstants.effectNames[ci.extraAttrs[j].attrId - 1] + "+" + ci.extraAttrs[j].attrValue;
                                    break;
                                }
                            }
                            g.setColorRgb(0x9400d3);
                            g.drawString(s, isx + 82, isy + 28, 20);
                        }
                    }
                }
            } else if (mode2 == 3) {
                // Spirit green attribute conversion
                Tools.drawWrappedLines(g, "转换仙器铸造的绿属性。转换费：4000", px, py, textPanelHeight, 0, Tools.lineHeight);
                int isx = firstSlotX, isy = vPad;
                ItemGrid.drawSelectedFrame(g, isx, isy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameScreen.getHero().getItemAt(selectedIds[0]);
                    // Here the image is drawn only when extraAttrs exists, unlike the blue branch.
                    if (ci != null && ci.extraAttrs != null) {
                        if (ci.image != null) g.drawImage(ci.image, isx + ItemGrid.iconOffsetX, isy + ItemGrid.iconOffsetY, 20);
                        String s = "hhh";
                        for (int j = 0; j < ci.extraAttrs.length; j++) {
                            if (GameConstants.isInPrimaryIds(ci.extraAttrs[j].attrId)) {
                                s = GameConstants.effectNames[ci.extraAttrs[j].attrId - 1] + "+" + ci.extraAttrs[j].attrValue;
                                break;
                            }
                        }
                        g.setColorRgb(0x9400d3);
                        g.drawString(s, isx + 82, isy + 28, 20);
                    }
                }
            }
            break;
        }
        default:
            break;
        }
        return 0;
    }

}
