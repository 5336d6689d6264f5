/*
 * ItemSelector runs the backpack screen. It draws the hero panels, the item grid and the equipment
 * slots, and it turns grid, popup and dialog input into local changes or server requests. The mode
 * field splits it in two. Mode 1 uses update→handleBackpackInput and render→drawBackpack, and the
 * caller reads the pick back through getPendingSlot and getUseCount once update returns true. Mode
 * 2 uses handleInput and drawScreen, which share the integer state field that decides which
 * overlay owns input and drawing. ItemGrid, PopupMenu, PopupManager, MessageDialog and ScrollBar
 * are shared singletons driven from here. The static entryIds array carries guide-highlighted item
 * ids between instances.
 */
package unnamed;

class ItemSelector implements ListCallback, Paintable, SpriteLoader, SlotDrawer {
    /**
     * Static, so it outlives each ItemSelector instance. It holds item ids that the guide
     * highlights in the grid and points at in the action popup. A null value means no guided
     * items. The second constructor moves the cursor to entryIds[0]. Actions 1 and 5 and the
     * cancel key in handleInput shrink it or clear it.
     */
    public static int[] entryIds;
    /**
     * Labels are indexed by action id, the values stored in actionIds. Each index from 0 to 21
     * matches the case of the same number in handleActionSelect's switch, so a new action needs a
     * label here and a case there, in the same position.
     */
    private static String[] actionLabels = {"\u4fe1\u606f", "\u88c5\u5907", "\u4e22\u5f03", "\u5378\u4e0b", "\u653e\u5e97", "\u4f7f\u7528",
        "\u5ba0\u7269", "\u5f3a\u5316", "\u5236\u4f5c", "\u7eff\u88c5", "\u5347\u534e", "\u7ed1\u5b9a", "\u9576\u5d4c",
        "\u96d5\u7422", "\u8bb0\u5f55", "\u79fb\u52a8", "\u4fee\u7406", "\u5168\u4f7f", "\u5168\u4e22", "\u5b66\u4e60", "\u52a0\u9501", "\u89e3\u9501"};
    static final String[] tipTexts = {"\u6309[c1]\u65b9\u5411\u952e[c0]\u9009\u4e2d\u9053\u5177\u540e\uff0c\u6309OK\u952e\u8c03\u51fa\u9053\u5177\u529f\u80fd\u5217\u8868",
        "\u9009\u4e2d\u9053\u5177\u540e[c1]\u518d\u6b21\u70b9\u51fb[c0]\u8be5\u9053\u5177\u8c03\u51fa\u529f\u80fd\u5217\u8868",
        "[c1]\u9009\u4e2d\u88c5\u5907[c0]\u6587\u5b57\uff0c[c1]\u6309OK\u952e[c0]\u53ef\u6267\u884c\u76f8\u5e94\u529f\u80fd\uff0c\u6309\u53f3\u8f6f\u952e\u53ef\u5173\u95ed\u8be5\u5217\u8868",
        "[c1]\u9009\u4e2d\u88c5\u5907[c0]\u6587\u5b57\uff0c[c1]\u5e76\u518d\u6b21\u70b9\u51fb\u8be5\u6587\u5b57[c0]\u53ef\u6267\u884c\u76f8\u5e94\u529f\u80fd\uff0c\u70b9\u51fb\u5c4f\u5e55\u53f3\u4e0b\u89d2\u7684\u53d6\u6d88\u6309\u94ae\u53ef\u4ee5\u5173\u95ed\u8be5\u5217\u8868",
        "[c1]\u9009\u4e2d\u4f7f\u7528[c0]\u6587\u5b57\uff0c[c1]\u6309OK\u952e[c0]\u53ef\u6267\u884c\u76f8\u5e94\u529f\u80fd\uff0c\u6309\u53f3\u8f6f\u952e\u53ef\u5173\u95ed\u8be5\u5217\u8868",
        "[c1]\u9009\u4e2d\u4f7f\u7528[c0]\u6587\u5b57\uff0c[c1]\u5e76\u518d\u6b21\u70b9\u51fb\u8be5\u6587\u5b57[c0]\u53ef\u6267\u884c\u76f8\u5e94\u529f\u80fd\uff0c\u70b9\u51fb\u5c4f\u5e55\u53f3\u4e0b\u89d2\u7684\u53d6\u6d88\u6309\u94ae\u53ef\u4ee5\u5173\u95ed\u8be5\u5217\u8868"};
    private GameEngine game;
    /**
     * Set only by the constructors. A value of 1 sends update to handleBackpackInput and render to
     * drawBackpack. A value of 2 sends them to handleInput and drawScreen. With any other value
     * update returns false while render still calls drawScreen.
     */
    private int mode;
    MessageDialog petDialog;
    MessageDialog growthDialog;
    /**
     * Index of the first description line shown, minus one, because draw2 passes scrollOffset + 1
     * to the text renderer. The scroll bar's types 3, 4 and 11 write it.
     */
    public int scrollOffset;
    /**
     * Line count of the description shown last, which draw2 fills from countLines. The scroll bar
     * is drawn as a bar and takes touch input only when this exceeds pageHeight.
     */
    public int scrollPos;
    /**
     * Number of description lines that fit in the dialog: listHeight / (fontHeight + 2). For
     * example, a listHeight of 200 with a font height of 18 gives 10 lines.
     */
    public int pageHeight;
    /**
     * A value of 0 makes handleBackpackInput return any non-empty slot at once with a count of 1.
     * It skips the invalid-row check, the lock check and the count prompt. Both constructors set
     * 1, and setConfirmMode can change it afterwards.
     */
    private byte confirmMode;
    /**
     * True only when the two-argument constructor is given mode 1. In that case
     * handleBackpackInput refuses locked items with a timed message.
     */
    private boolean checkLock;
    /**
     * Overlay state shared by the input and draw paths. 0 is the grid, 1 is the action popup (the
     * count input in mode 1), 2 is item info, 3 is the craft panel, 4 is the three-row quick menu,
     * 5 is the pet list and 6 is the growth dialog. 7 is the item-1809 popup, 8 and 9 are the
     * ten-row location lists, 10 is the learn-result dialog, 12 is equipment info, 13 is
     * equipment-slot focus and 14 is the equipment popup.
     */
    private int state;
    /**
     * Number of valid entries at the front of actionIds. Only these become popup rows, and a row
     * index from PopupMenu is looked up within them.
     */
    private int optionCount;
    /**
     * Sized 10. The longest list built in handleInput fills 9 entries (levels below 10), so a
     * longer list would need a larger array.
     */
    private int[] actionIds;
    /**
     * Equipment panel position, 0 to 8. The keys wrap it at both ends and mapSlotIndex turns it
     * into the hero's equipment slot. drawSlotItem also compares it with hero.packageSlots.
     */
    private int slotIndex;
    /**
     * Count returned by the mode-1 pick. It is 1 for single items or when confirmMode is 0, and
     * otherwise it is the number typed into the count prompt, from 1 to item.count.
     */
    private int useCount;
    /**
     * Set to -1 just before a skill-book request for the battle pet. onLearnResult overwrites it
     * from the reply, or with 0 on failure.
     */
    private int forgottenSkillId;
    private int learnedSkillId;
    /**
     * Grid index chosen in mode 1, or -1 when the player cancels. getPendingSlot exposes it.
     */
    private int pendingSlot;
    private int petSelectIndex;
    /**
     * Reset to 0 in drawBackpack and drawScreen after widgetList.draw returns. draw increments it
     * each time an equipment icon is loaded lazily.
     */
    private int itemCounter;
    /**
     * Chooses what a confirmed prompt does in handleMessageResult. 0 only closes it, 1 and 2 send
     * sendPetSwap for one unit or for the whole stack, 3 sends the pet restore request and 4 sends
     * sendWalk for the selected item.
     */
    private int messageKind;
    /**
     * While true, handleInput sends every key to handleMessageResult and drawScreen draws the
     * dialog on top. showPrompt, showError and onReforgeResult set it.
     */
    private boolean messagePending;
    InfoWidget widgetList;
    /**
     * Frame countdown for showMessage. drawBackpack draws the box and decrements it once per
     * frame. handleBackpackInput takes no other input while it is positive and sets it to -1 when
     * the player confirms or cancels. Only the mode-1 methods read it.
     */
    private int messageTimer;

    /**
     * Builds a mode-1 picker with checkLock false, so locked items can be picked.
     */
    ItemSelector(GameEngine game) {
        // Allocated first because handleInput writes into it by index without any further check.
        this.actionIds = new int[10];
        this.game = game;
        // ItemGrid is a single shared instance. Rebinding it to this game, resetting it and
        // activating it stops an earlier screen's selection or inactive state from leaking into
        // this one.
        ItemGrid.getInstance().setScreen(this.game);
        ItemGrid.getInstance().reset();
        ItemGrid.getInstance().setActive(true);
        this.mode = 1;
        this.checkLock = false;
        this.confirmMode = 1;
        // The field is always null at this point, so each selector builds its own widget from the
        // layout resource. The widget draws through this object's draw and loadSprite callbacks.
        if (this.widgetList == null) {
            Tools.logDebug("back pack new a widget !!!");
            this.widgetList = new InfoWidget(this, this, "/res/ui/widget_pack_info.xma");
        }
    }

    /**
     * Mode 1 here turns on the lock check. Mode 2 may show the full-pack guide message at once and
     * moves the cursor to the first guided item.
     */
    ItemSelector(GameEngine game, int mode) {
        this.actionIds = new int[10];
        this.game = game;
        ItemGrid.getInstance().setScreen(this.game);
        ItemGrid.getInstance().reset();
        ItemGrid.getInstance().setActive(true);
        this.mode = mode;
        if (mode == 1) {
            this.checkLock = true;
        }

        this.confirmMode = 1;
        if (this.widgetList == null) {
            Tools.logDebug("back pack new a widget !!!");
            this.widgetList = new InfoWidget(this, this, "/res/ui/widget_pack_info.xma");
        }

        // When the full-pack guide is running and its target is 2, the guide label appears as a
        // message right away. showError sets messagePending, so the first confirm goes to
        // handleMessageResult.
        if (mode == 2 && this.game.fullPackGuideDone && this.game.guideTarget == 2) {
            Tools.logDebug("BackPack cons 2-----------------   ");
            this.showError(GameEngine.buttonLabels[this.game.guideTarget]);
        }

        // Places the grid cursor on the first guided id so that the highlight and the cursor agree
        // from the first frame.
        if (entryIds != null) {
            ItemGrid.getInstance().selectItem(entryIds[0]);
        }

    }

    /**
     * Draws an item's display name and always returns null. The name is built from template.level.
     * Levels below 10, and level 22, get a "+N" enhance prefix when enhanceLevel > 0. Levels 10 to
     * 12 get the quality prefix. Item 615 at level 13 is colored by its first attribute, and other
     * items use the plain name. A bound suffix is added in every branch that has one. For example,
     * a level-5 item with enhanceLevel 3 becomes "+3" followed by the prefix and the name.
     */
    public static String drawItemName(Item item, CanvasGraphics graphics, int x, int y) {
        String text = null;
        graphics.setColor(0);
        int type = item.template.level;
        // Level 22 fails this test, so it takes the last branch with enhance levels 0 to 9.
        if (type >= 10 && type != 22) {
            if (type < 13) {
                String levelText = item.getQualityPrefix(graphics);
                text = levelText + item.template.name;
                if (item.isBound()) {
                    text = text + "(\u7ed1)";
                }
            } else if (type == 13) {
                // Item 615 with at least one attribute is red when the first attrId is in the
                // primary set and brown otherwise. With no attributes, it shows the name with the
                // unidentified suffix and no bound suffix.
                if (item.itemId == 615) {
                    if (item.attributeCount > 0) {
                        text = item.template.name;
                        if (GameConstants.isInPrimaryIds(item.attributes[0].attrId)) {
                            graphics.setColorRgb(255, 0, 0);
                        } else {
                            graphics.setColorRgb(136, 91, 15);
                        }

                        if (item.isBound()) {
                            text = text + "(\u7ed1)";
                        }
                    } else {
                        text = item.template.name + "\uff08\u672a\u9274\u5b9a\uff09";
                    }
                } else {
                    text = item.template.name;
                    if (item.isBound()) {
                        text = text + "(\u7ed1)";
                    }
                }
            } else {
                text = item.template.name;
                if (item.isBound()) {
                    text = text + "(\u7ed1)";
                }
            }
        } else {
            String levelText = item.getQualityPrefix(graphics);
            if (item.enhanceLevel > 0) {
                // The cast makes enhanceLevel print as a number in the concatenation.
                text = "+" + (int) item.enhanceLevel + levelText + item.template.name;
            } else {
                text = levelText + item.template.name;
            }

            if (item.isBound()) {
                text = text + "(\u7ed1)";
            }
        }

        // Applied after the bound suffix, so this mark always comes last. It uses the same < 13
        // test that covers levels 10 to 12 and those below 10.
        if (item.template.level < 13 && item.extraAttributes != null) {
            text = text + "(\u4ed9)";
        }

        // setColor(0) runs at the start, so a color set by getQualityPrefix or by the 615 branch
        // is still in effect here.
        graphics.drawString(text, x, y, 20);
        return null;
    }

    /**
     * Opens a confirm prompt whose action is chosen by kind when handleMessageResult sees a
     * confirm. The hasValue argument is not read.
     */
    private void showPrompt(int kind, String text, boolean hasValue) {
        this.messagePending = true;
        this.messageKind = kind;
        MessageDialog.getInstance().showMessage(text);
    }

    /**
     * Fills the info box, which is widget element 120. On tab 3 the text depends on whether
     * slotIndex is below hero.packageSlots while packageExtraSlots > 0. If so, the expiry message
     * from the hero is used. Otherwise a fixed notice is used. Text wider than 280 pixels scrolls
     * instead of being drawn in place.
     */
    private void drawSlotItem(CanvasGraphics graphics, Item item, int x, int y) {
        Role hero = GameEngine.getHero();
        graphics.setColor(0);
        if (item == null) {
            // An empty slot shows text only on tab 3. On other tabs nothing is drawn.
            if (ItemGrid.getInstance().getActiveTab() == 3) {
                if (this.slotIndex < hero.packageSlots && hero.packageExtraSlots > 0) {
                    graphics.setColor(0);
                    if (hero.warehouseExpireMsg != null) {
                        if (Tools.getStringWidth(hero.warehouseExpireMsg) > 280) {
                            Tools.scrollText(graphics, hero.warehouseExpireMsg, x, y, 280, 5, 0);
                        } else {
                            graphics.drawString(hero.warehouseExpireMsg, x, y, 20);
                        }
                    }
                } else {
                    graphics.setColor(0);
                    if (Tools.getStringWidth("\u8be5\u884c\u56ca\u683c\u5c1a\u672a\u5f00\u542f\uff0c\u53ef\u901a\u8fc7\u5341\u5996\u526f\u672c\u83b7\u5f97") > 280) {
                        Tools.scrollText(graphics, "\u8be5\u884c\u56ca\u683c\u5c1a\u672a\u5f00\u542f\uff0c\u53ef\u901a\u8fc7\u5341\u5996\u526f\u672c\u83b7\u5f97", x, y, 280, 5, 0);
                    } else {
                        graphics.drawString("\u8be5\u884c\u56ca\u683c\u5c1a\u672a\u5f00\u542f\uff0c\u53ef\u901a\u8fc7\u5341\u5996\u526f\u672c\u83b7\u5f97", x, y, 20);
                    }
                }
            }
        } else if (item.template != null) {
            // A filled slot on tab 3 gets a note when the grid has focus. The note is the expiry
            // message in parentheses while the condition holds, and a fixed notice otherwise.
            // Other tabs, or an unfocused grid, show the plain tooltip.
            if (ItemGrid.getInstance().getActiveTab() == 3 && ItemGrid.getInstance().isActive()) {
                if (this.slotIndex < hero.packageSlots && hero.packageExtraSlots > 0) {
                    String note = hero.warehouseExpireMsg == null ? null : "(" + hero.warehouseExpireMsg + ")";
                    this.game.drawItemTooltip(graphics, item, note, x, y, 0, 350);
                } else if (this.slotIndex >= hero.packageSlots || hero.packageExtraSlots <= 0) {
                    this.game.drawItemTooltip(graphics, item, "(\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u8bf7\u79fb\u51fa\u540e\u4f7f\u7528\u3002)", x, y, 0, 350);
                }
            } else {
                this.game.drawItemTooltip(graphics, item, null, x, y, 0, 350);
            }
        }

    }

    /**
     * Frame for mode 1. It draws the title bar, the panel frames for the layout, the hero, the
     * widget and the grid, then the guide highlights, then the overlay for state 1 or 2, and last
     * the timed message box. This order puts each layer over the one before it.
     */
    private void drawBackpack(CanvasGraphics graphics) {
        MainCanvas.drawDialogAtPosition(graphics, "\u88c5\u5907\u80cc\u5305", "\u64cd\u4f5c", "\u8fd4\u56de");
        // Layout 0 uses the large coordinates and shifts everything by offsetX and offsetY on wide
        // screens. Layout 1 uses the compact set without offsets. Any other layout draws no frames
        // or hero.
        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                MainCanvas.drawTiledFrame(graphics, Tools.gapSmall + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 388, Tools.panelWidth);
                MainCanvas.drawTiledFrame(graphics, 400 + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 391, 274);
                MainCanvas.drawTiledFrame(graphics, 400 + MainCanvas.offsetX, 340 + MainCanvas.offsetY, 391, 74);
                MainCanvas.drawBox(graphics, 12 + MainCanvas.offsetX, 66 + MainCanvas.offsetY, 224, 265);
                GameEngine.getHero().drawSelf(graphics, 125 + MainCanvas.offsetX, 239 + MainCanvas.offsetY);
            } else {
                MainCanvas.drawTiledFrame(graphics, Tools.gapSmall, Tools.rowHeight, 388, Tools.panelWidth);
                MainCanvas.drawTiledFrame(graphics, 400, Tools.rowHeight, 391, 274);
                MainCanvas.drawTiledFrame(graphics, 400, 340, 391, 74);
                MainCanvas.drawBox(graphics, 12, 66, 224, 265);
                GameEngine.getHero().drawSelf(graphics, 125, 239);
            }
        } else if (MainCanvas.layoutMode == 1) {
            MainCanvas.drawTiledFrame(graphics, Tools.gapSmall, Tools.rowHeight, 234, Tools.panelWidth);
            MainCanvas.drawBox(graphics, 6, 45, 134, 170);
            MainCanvas.drawTiledFrame(graphics, 240, Tools.rowHeight, 236, 194);
            MainCanvas.drawTiledFrame(graphics, 240, 236, 236, 43);
            GameEngine.getHero().drawSelf(graphics, 72, 176);
        }

        this.widgetList.draw(graphics);
        this.itemCounter = 0;
        this.drawGrid(graphics);
        // Highlights are drawn only while the grid has input (state 0), so an open popup does not
        // show stray arrows.
        if (entryIds != null && this.state == 0) {
            for(int i = 0; i < entryIds.length; ++i) {
                int index = ItemGrid.getInstance().findItemIndex(entryIds[i]);
                if (index != -1) {
                    // Grid indices count 18 cells per tab in rows of 6. Index 25, for example,
                    // gives tab 1 and cell 7, which is column 1 and row 1 of that tab.
                    int tab = index / 18;
                    int cell = index % 18;
                    if (tab == ItemGrid.getInstance().getActiveTab()) {
                        int cellX = ItemGrid.gridX + ItemGrid.cellWidth * (cell % 6);
                        int cellY = ItemGrid.gridY + cell / 6 * ItemGrid.cellHeight;
                        graphics.setColor(64256);
                        graphics.drawRect(cellX + 1, cellY + 1, ItemGrid.highlightWidth - 3, ItemGrid.highlightHeight - 3);
                        this.game.drawGuideArrow(graphics, cellX, cellY, "\u70b9\u51fb\u9009\u4e2d\u9053\u5177");
                    }
                }
            }
        }

        // In mode 1, state 1 is the count prompt opened by PopupManager.setInput.
        if (this.state == 1) {
            PopupManager.getInstance().draw(graphics);
        }

        if (this.state == 2) {
            MessageDialog.getInstance().drawDialog(graphics);
        }

        if (this.messageTimer > 0) {
            this.drawMessageBox(graphics);
            // Counted down per drawn frame. showMessage sets 12, so the box stays for 12 frames
            // unless the player dismisses it first.
            --this.messageTimer;
        }

    }

    /**
     * Rebuilds entryIds without the given id. The copy is sized length - 1, so the id must occur
     * exactly once. An absent id overflows the new array, and a repeated id leaves a trailing 0.
     * handleActionSelect calls it only after isMarked has found the id, and only when more than
     * one id remains.
     */
    private void removeMarked(int id) {
        int[] previous = new int[entryIds.length];
        System.arraycopy(entryIds, 0, previous, 0, entryIds.length);
        entryIds = new int[entryIds.length - 1];
        int next = 0;

        for(int i = 0; i < previous.length; ++i) {
            if (previous[i] != id) {
                entryIds[next] = previous[i];
                ++next;
            }
        }

    }

    private void drawPetDialog(CanvasGraphics graphics) {
        this.petDialog.drawDialog(graphics);
    }

    private void drawGrowthDialog(CanvasGraphics graphics) {
        this.growthDialog.drawDialog(graphics);
    }

    private void drawPopup(CanvasGraphics graphics) {
        PopupMenu.getInstance().draw(graphics);
    }

    /**
     * Draws the ten-row list for states 8 and 9. Row i shows "name(level,rank)" from
     * hero.getSkill(i). A row with no record keeps the placeholder text set when the list was
     * opened.
     */
    private void drawItemNames(CanvasGraphics graphics) {
        Role hero = GameEngine.getHero();

        for(int i = 0; i < 10; ++i) {
            RewardData record = hero.getSkill(i);
            if (record != null) {
                // The name is looked up once through getPetName and cached in record.text, so
                // later frames skip the lookup.
                if (record.text == null) {
                    record.text = this.game.getPetName(record.value);
                }

                String text = record.text + "(" + Integer.toString(record.level) + "," + Integer.toString(record.rank) + ")";
                PopupMenu.getInstance().setItemText(text, i);
                PopupMenu.getInstance().setTextWidth(Tools.getStringWidth(text));
            }
        }

        PopupMenu.getInstance().draw(graphics);
    }

    /**
     * Input step for mode 1. It returns true only when a pick or a cancel is final. A pick fills
     * pendingSlot and useCount, and a cancel sets pendingSlot to -1. Every other path returns
     * false and the step runs again on the next update.
     */
    private boolean handleBackpackInput() {
        this.game.flushBuffer();
        // While the timed message is up, input goes only to the dialog, and confirm or cancel ends
        // the countdown. Nothing reaches the grid on those steps.
        if (this.messageTimer > 0) {
            ClickResult input = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            if (input.type == 2 || input.type == 1) {
                this.messageTimer = -1;
            }

            return false;
        } else {
            if (this.state == 0) {
                ClickResult input = ItemGrid.getInstance().handleInput(MainCanvas.getInstance().heroState);
                // Input types 2 and 8 both count as a pick here. In mode 2, type 8 opens the quick
                // menu instead.
                if (input.type == 2 || input.type == 8) {
                    Tools.logDebug("--- backPack pressed ok");
                    Role hero = GameEngine.getHero();
                    int selected = ItemGrid.getInstance().getSelectedIndex();
                    Item item = hero.getPackItem(selected);
                    if (item == null) {
                        return false;
                    }

                    // With confirmMode 0 the pick returns before the row, lock and count checks
                    // that follow.
                    if (this.confirmMode == 0) {
                        this.pendingSlot = selected;
                        this.useCount = 1;
                        return true;
                    }

                    // Usable slots are 36 base plus 18 per package level, plus packageSlots while
                    // packageExtraSlots is positive. For example, packageLevel 1 with 18 active
                    // extra slots allows indices 0 to 71, so index 72 or higher is refused.
                    int baseSlots = hero.packageLevel * 18 + 36;
                    int extraSlots = hero.packageExtraSlots > 0 ? hero.packageSlots : 0;
                    if (selected >= extraSlots + baseSlots) {
                        this.showMessage("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                        return false;
                    }

                    if (this.checkLock && item.locked) {
                        this.showMessage("\u8be5\u7269\u54c1\u5df2\u52a0\u9501\uff0c\u8bf7\u89e3\u9501\u540e\u518d\u64cd\u4f5c\uff01");
                        return false;
                    }

                    if (this.confirmMode == 0) {
                        this.pendingSlot = selected;
                        this.useCount = 1;
                        return true;
                    }

                    // A stack of one returns straight away. Larger stacks open the count prompt
                    // and move to state 1, and the final result comes on a later update.
                    if (item.count <= 1) {
                        this.pendingSlot = selected;
                        this.useCount = 1;
                        return true;
                    }

                    // The prompt's maximum is the stack size, and this object is passed as its
                    // callback.
                    PopupManager.getInstance().setInput(item.count, "\u8f93\u5165\u6570\u91cf", this);
                    PopupManager.getInstance().showCaption("\u6570\u91cf");
                    this.state = 1;
                } else if (input.type == 1) {
                    this.pendingSlot = -1;
                    return true;
                }
            } else if (this.state == 1) {
                ClickResult input = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
                if (input.type == 2) {
                    Role hero = GameEngine.getHero();
                    this.state = 0;
                    Item item = hero.getPackItem(ItemGrid.getInstance().getSelectedIndex());
                    if (item == null) {
                        return false;
                    }

                    int amount = input.value;
                    // A typed amount outside 1 to count drops back to state 0 with no result, so
                    // the player must pick again.
                    if (amount > 0 && amount <= item.count) {
                        this.pendingSlot = ItemGrid.getInstance().getSelectedIndex();
                        this.useCount = amount;
                        return true;
                    }
                } else if (input.type == 1) {
                    this.state = 0;
                }
            } else if (this.state == 2) {
                // Flags 8192 and 16384 move the grid while info is open. Input types 6 and 7
                // report the new slot, and the dialog reopens for it. On an empty slot the method
                // runs again at once.
                if (this.game.hasFlag(8192) || this.game.hasFlag(16384)) {
                    ClickResult input = ItemGrid.getInstance().handleInput(MainCanvas.getInstance().heroState);
                    if (input.type == 6 || input.type == 7) {
                        int slot = input.value;
                        Item item = GameEngine.getHero().getPackItem(slot);
                        if (item != null) {
                            if (item.template.description == null) {
                                this.game.requestItemDesc(item.itemId);
                            }

                            this.scrollOffset = 0;
                            // pageHeight and the scroll bar are reset to match the dialog reopened
                            // for the new item.
                            this.pageHeight = MessageDialog.listHeight / (Tools.getFontHeight() + 2);
                            ScrollBar.getNoticeInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, 10, this.pageHeight);
                            MessageDialog.getInstance().showOptions("\u7269\u54c1\u4fe1\u606f", null, null, this);
                        } else {
                            this.handleBackpackInput();
                        }
                    } else if (input.type == 0) {
                        return false;
                    }

                    return false;
                }

                ClickResult input = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
                if (input.type == 2 || input.type == 1) {
                    this.state = 0;
                    return false;
                }

                // The bar is consulted only when the description is longer than a page. Its input
                // types 3, 4 and 11 all copy the bar value into scrollOffset.
                if (this.scrollPos > this.pageHeight) {
                    ClickResult scroll = ScrollBar.getNoticeInstance().onTouch(MainCanvas.getInstance().heroState);
                    if (scroll.type == 3) {
                        this.scrollOffset = scroll.value;
                    } else if (scroll.type == 4) {
                        this.scrollOffset = scroll.value;
                    } else if (scroll.type == 11) {
                        this.scrollOffset = scroll.value;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Runs the chosen row of the action popup. The row index is mapped through actionIds to an
     * action id, and the switch handles that id for the item under the grid cursor. state is reset
     * to 0 first, and only the cases that open another overlay set a new state.
     */
    private void handleActionSelect() {
        ClickResult input = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
        if (input.type == 2) {
            Role hero = GameEngine.getHero();
            int selected = ItemGrid.getInstance().getSelectedIndex();
            // The item is read again from the cursor, so a slot emptied while the popup was open
            // just closes it.
            Item item = hero.getPackItem(selected);
            if (item == null) {
                this.state = 0;
            } else {
                this.state = 0;
                switch (this.actionIds[input.value]) {
                    case 0:
                        // Detail data and the template description are each requested only when
                        // missing. The dialog opens at once and builds its text from whatever has
                        // arrived.
                        if (!item.isInfoReady()) {
                            this.game.sendByteOneInt16(selected);
                        }

                        if (item.template.description == null) {
                            this.game.requestItemDesc(item.itemId);
                        }

                        Tools.logDebug("backpack go item detail ");
                        this.state = 2;
                        this.scrollOffset = 0;
                        this.pageHeight = MessageDialog.listHeight / (Tools.getFontHeight() + 2);
                        // The description is wrapped to the dialog text width before the dialog
                        // opens, so draw2 can count its lines for the scroll bar.
                        item.buildDescription(MessageDialog.textWidth);
                        MessageDialog.getInstance().showOptions("\u7269\u54c1\u4fe1\u606f", null, null, this);
                        ScrollBar.getNoticeInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, 10, this.pageHeight);
                        this.scrollOffset = 0;
                        break;
                    case 1:
                        this.game.sendByteSeventeen(ItemGrid.getInstance().getSelectedIndex());
                        // When the guide list is ready and this item is guided, its id is dropped.
                        // The last remaining id clears the whole array instead, because
                        // removeMarked cannot make a zero-length copy.
                        if (this.game.selectorListReady && this.isMarked(item)) {
                            if (entryIds.length > 1) {
                                this.removeMarked(item.itemId);
                            } else {
                                entryIds = null;
                            }
                        }
                        break;
                    case 2:
                        // Template levels 17 and 18 are refused first, then locked items.
                        // Otherwise a kind-1 prompt opens, and the full-pack guide and guide flag
                        // 2 are cleared and reported with sendSetting(9, 0).
                        if (item.template.level != 17 && item.template.level != 18) {
                            if (item.locked) {
                                this.showError("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c");
                            } else {
                                this.showPrompt(1, "\u786e\u5b9a\u8981\u4e22\u5f03\u5417\uff1f", false);
                                this.game.fullPackGuideDone = false;
                                GameEngine.getHero().guideFlags[2] = false;
                                this.game.sendSetting((byte)9, 0);
                            }
                        } else {
                            this.showError("\u4efb\u52a1\u54c1\u65e0\u6cd5\u4e22\u5f03");
                        }
                        break;
                    case 5:
                        if (item.locked) {
                            this.showError("\u8bf7\u89e3\u9501\u540e\u518d\u4f7f\u7528\uff01");
                        } else if (item.itemId == 631) {
                            // Item 631 opens the pet list, state 5. Its rows are the names of
                            // hero.getBagItem(i) for each i below getPetCount. petSelectIndex is
                            // set to 0, or to -1 when there are no pets.
                            this.state = 5;
                            if (hero.getPetCount() > 0) {
                                this.petSelectIndex = 0;
                            } else {
                                this.petSelectIndex = -1;
                            }

                            this.petDialog = new MessageDialog();
                            int petCount = GameEngine.getHero().getPetCount();
                            String[] petNames = new String[petCount];

                            for(int i = 0; i < petCount; ++i) {
                                petNames[i] = GameEngine.getHero().getBagItem(i).name;
                            }

                            this.petDialog.showOptions("\u5ba0\u7269\u9009\u62e9", petNames, null, this);
                        } else if (item.itemId == 1809) {
                            this.state = 7;
                            // The popup is placed 30 pixels right of and below the item's cell.
                            // Cell 8, for example, is column 2 and row 1, so x = gridX +
                            // 2*cellWidth + 30 + offsetX and y = cellHeight + gridY + 30 +
                            // offsetY.
                            int cell = ItemGrid.getInstance().getSelectedIndex() % 18;
                            int menuX = ItemGrid.gridX + cell % 6 * ItemGrid.cellWidth + 30 + MainCanvas.offsetX;
                            short gridY = ItemGrid.gridY;
                            int menuY = cell / 6 * ItemGrid.cellHeight + gridY + 30 + MainCanvas.offsetY;
                            PopupMenu.getInstance().show(menuX, menuY, new String[]{"\u661f\u5bff\u6751", "\u8d8a\u4ead\u90e1", "\u4e39\u9633\u57ce", "\u4e91\u5dde\u57ce"}, 2);
                        } else if (item.itemId == 1815) {
                            // Item 1815 is refused while hero.hasChain() is true. Otherwise state
                            // 8 opens a ten-row list filled with placeholders, and the records are
                            // requested when not yet loaded. drawItemNames replaces the
                            // placeholders as records arrive.
                            if (hero.hasChain()) {
                                this.showError("\u7ec4\u961f\u65f6\u4e0d\u53ef\u4f7f\u7528\u98de\u884c\u7b26");
                            } else {
                                this.state = 8;
                                String[] entries = new String[10];
                                if (!hero.isSkillsLoaded()) {
                                    this.game.requestFriendList();
                                }

                                Tools.logDebug("backpack go use fly ");

                                for(int i = 0; i < 10; ++i) {
                                    entries[i] = "---------";
                                }

                                // x is (activeCount - 110) >> 1, half of activeCount minus 110. An
                                // activeCount of 480, for example, gives 185.
                                PopupMenu.getInstance().show(GameConstants.activeCount - 110 >> 1, 50, entries, true);
                            }
                        } else if (item.itemId == 1834) {
                            this.showError("\u8bf7\u627e\u5ba0\u7269\u4ed9\u5b50\u89e3\u7ed1\u5ba0\u7269");
                        } else if (item.itemId != 2076 && item.itemId != 2077 && item.itemId != 2078) {
                            // A guided type-17 item clears every guided id before the use request
                            // is sent.
                            if (this.isMarked(item) && item.type == 17) {
                                entryIds = null;
                            }

                            this.game.startArenaTimer();
                            this.game.sendWalk(selected, 0, 0, 1);
                        } else if (item.itemId == 2076 && hero.packageLevel < 1) {
                            // Item 2076 needs packageLevel of at least 1. Items 2077 and 2078 skip
                            // this check.
                            this.showPrompt(0, "\u8bf7\u5148\u5f00\u542f\u7b2c\u4e09\u884c\u56ca\uff01", true);
                        } else {
                            // Items 2076, 2077 and 2078 each open a kind-4 prompt, whose confirm
                            // sends the same sendWalk used for ordinary items. The wording depends
                            // on whether the matching capacity is already active. When attributes
                            // or attributes[0] is missing, the amount shows as a single space.
                            switch(item.itemId) {
                                case 2076:
                                    if (hero.packageSlots > 0 && hero.packageExtraSlots > 0) {
                                        this.showPrompt(4, "\u662f\u5426\u7528" + (item.attributes != null && item.attributes[0] != null ? "" + (int) item.attributes[0].attrValue : " ") + "\u683c\u884c\u56ca\u66ff\u6362\u5df2\u7ecf\u88c5\u5907\u7684" + hero.packageSlots + "\u683c\u884c\u56ca\uff1f", item.attributes != null && item.attributes[0] != null);
                                    } else {
                                        this.showPrompt(4, "\u786e\u5b9a\u8981\u5f00\u542f" + (item.attributes != null && item.attributes[0] != null ? "" + (int) item.attributes[0].attrValue : " ") + "\u683c\u7b2c\u56db\u884c\u56ca\uff1f", item.attributes != null && item.attributes[0] != null);
                                    }
                                    break;
                                case 2077:
                                    if (hero.timeStart > 0 && hero.timeEnd > 0) {
                                        this.showPrompt(4, "\u662f\u5426\u7528" + (item.attributes != null && item.attributes[0] != null ? "" + (int) item.attributes[0].attrValue : " ") + "\u683c\u4ed3\u5e93\u680f\u66ff\u6362\u5df2\u7ecf\u88c5\u5907\u7684" + hero.timeStart + "\u683c\u4ed3\u5e93\u680f\uff1f", item.attributes != null && item.attributes[0] != null);
                                    } else {
                                        this.showPrompt(4, "\u786e\u5b9a\u8981\u5f00\u542f" + (item.attributes != null && item.attributes[0] != null ? "" + (int) item.attributes[0].attrValue : " ") + "\u683c\u4ed3\u5e93\u680f\uff1f", item.attributes != null && item.attributes[0] != null);
                                    }
                                    break;
                                case 2078:
                                    if (hero.petSlotCount > 0 && hero.petSlotSeconds > 0) {
                                        this.showPrompt(4, "\u662f\u5426\u7528" + (item.attributes != null && item.attributes[0] != null ? "" + (int) item.attributes[0].attrValue : " ") + "\u683c\u5ba0\u7269\u4ed3\u5e93\u66ff\u6362\u5df2\u7ecf\u88c5\u5907\u7684" + hero.petSlotCount + "\u683c\u5ba0\u7269\u4ed3\u5e93\uff1f", item.attributes != null && item.attributes[0] != null);
                                    } else {
                                        this.showPrompt(4, "\u786e\u5b9a\u8981\u5f00\u542f" + (item.attributes != null && item.attributes[0] != null ? "" + (int) item.attributes[0].attrValue : " ") + "\u683c\u5ba0\u7269\u4ed3\u5e93\uff1f", item.attributes != null && item.attributes[0] != null);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 6:
                        // Locked items are refused unless their type is 22. Nothing is sent when
                        // there is no battle pet (index below 0). Type 22 sends code 11 and any
                        // other type sends code 6, both with the pet index and the slot.
                        if (item.locked && item.type != 22) {
                            this.showError("\u8bf7\u89e3\u9501\u540e\u518d\u4f7f\u7528\uff01");
                        } else {
                            this.state = 0;
                            int petIndex = hero.getBattlePetIndex();
                            if (petIndex >= 0) {
                                if (item.type == 22) {
                                    this.game.sendThreeBytes25(11, petIndex, selected);
                                } else {
                                    this.game.sendThreeBytes25(6, petIndex, selected);
                                }
                            }
                        }
                        break;
                    case 7:
                        if (item.locked) {
                            this.showError("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                        } else {
                            this.state = 0;
                            // Actions 7, 9, 10, 12 and 13 share one pattern. They check the lock
                            // and item state, then build an EquipCraftPanel in the matching mode
                            // with this slot in slot 0 and the material slot in slot 1 where one
                            // applies, then move to state 3. An existing game.imageCache is reused
                            // as it is.
                            if (hero.indexOfItem(610) == -1) {
                                this.showError("\u9700\u8981\u5f3a\u5316\u5b9d\u77f3\u4f5c\u4e3a\u6750\u6599\u3002");
                            } else {
                                // Only action 7 also calls sendEnhance while building the panel,
                                // and only when the pack holds item 610.
                                if (this.game.imageCache == null) {
                                    this.game.imageCache = new EquipCraftPanel(this.game, 1);
                                    this.game.imageCache.setSlot0(selected);
                                    this.game.imageCache.setSlot(1, hero.indexOfItem(610), 1);
                                    this.game.imageCache.sendEnhance();
                                }

                                this.state = 3;
                            }
                        }
                        break;
                    case 8:
                        // Action 8 has no lock check and no material slot.
                        if (this.game.imageCache == null) {
                            this.game.imageCache = new EquipCraftPanel(this.game, 2);
                            this.game.imageCache.setSlot0(selected);
                        }

                        this.state = 3;
                        break;
                    case 9:
                        if (item.locked) {
                            this.showError("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                        } else if (item.quality == 0) {
                            this.showError("\u53ea\u6709\u84dd\u88c5\u624d\u53ef\u4ee5\u505a\u7eff\u88c5");
                        } else {
                            if (this.game.imageCache == null) {
                                this.game.imageCache = new EquipCraftPanel(this.game, 3);
                                this.game.imageCache.setSlot0(selected);
                                this.game.imageCache.setSlot(1, hero.indexOfItem(622), 1);
                            }

                            this.state = 3;
                        }
                        break;
                    case 10:
                        // Like action 0, detail data is requested when missing even if the checks
                        // below then refuse the action.
                        if (!item.isInfoReady()) {
                            this.game.sendByteOneInt16(selected);
                        }

                        if (item.locked) {
                            this.showError("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                        } else if (item.attributeCount == 0) {
                            this.showError("\u53ea\u6709\u84dd\u88c5\u548c\u7eff\u88c5\u53ef\u4ee5\u5347\u534e");
                        } else {
                            if (this.game.imageCache == null) {
                                this.game.imageCache = new EquipCraftPanel(this.game, 4);
                                this.game.imageCache.setSlot0(selected);
                                this.game.imageCache.setSlot(1, hero.indexOfItem(612), 1);
                            }

                            this.state = 3;
                        }
                        break;
                    case 11:
                        this.state = 0;
                        // The local equipment is updated before the request is sent. Action 20
                        // sends the same request, sendPairFour15.
                        hero.updateEquip(selected);
                        this.game.sendPairFour15(selected);
                        break;
                    case 12:
                        if (item.locked) {
                            this.showError("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                        } else if (item.type == 22) {
                            // Scans for the first socket whose attrValue and extra are both 0.
                            // With sockets (5,0), (0,0), (3,1), for example, the loop stops at 1.
                            // When it reaches attributeCount there is no free socket.
                            int socket;
                            for(socket = 0; socket < item.attributeCount && (item.attributes[socket].attrValue != 0 || item.attributes[socket].extra != 0); ++socket) {
                            }

                            if (socket == item.attributeCount) {
                                this.showError("\u8be5\u88c5\u5907\u6ca1\u6709\u591a\u4f59\u7684\u5b54\u53ef\u4ee5\u9576\u5d4c\uff01");
                            } else {
                                if (this.game.imageCache == null) {
                                    this.game.imageCache = new EquipCraftPanel(this.game, 7);
                                    this.game.imageCache.setSlot0(selected);
                                }

                                this.state = 3;
                            }
                        } else if (item.quality == 0) {
                            this.showError("\u53ea\u6709\u9274\u5b9a\u8fc7\u7684\u9996\u9970\u624d\u53ef\u80fd\u9576\u5d4c");
                        } else {
                            // Non-type-22 items with quality above 0 use panel mode 5 with item
                            // 630 as material. Panel mode 7 above takes no material.
                            if (this.game.imageCache == null) {
                                this.game.imageCache = new EquipCraftPanel(this.game, 5);
                                this.game.imageCache.setSlot0(selected);
                                this.game.imageCache.setSlot(1, hero.indexOfItem(630), 1);
                            }

                            this.state = 3;
                        }
                        break;
                    case 13:
                        if (item.locked) {
                            this.showError("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                        } else if (item.quality == 0) {
                            this.showError("\u53ea\u6709\u9274\u5b9a\u8fc7\u7684\u9996\u9970\u624d\u53ef\u80fd\u96d5\u7422");
                        } else {
                            if (this.game.imageCache == null) {
                                this.game.imageCache = new EquipCraftPanel(this.game, 6);
                                this.game.imageCache.setSlot0(selected);
                                this.game.imageCache.setSlot(1, hero.indexOfItem(612), 1);
                            }

                            this.state = 3;
                        }
                        break;
                    case 14:
                        if (item.locked) {
                            this.showError("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                        } else if (item.itemId == 1815) {
                            // Only item 1815 acts here, opening the list in state 9. Its confirm
                            // in handleInput then sends a different flag and refreshes the
                            // records.
                            this.state = 9;
                            String[] entries = new String[10];
                            if (!hero.isSkillsLoaded()) {
                                this.game.requestFriendList();
                            }

                            Tools.logDebug("backpack go signaddr ");

                            for(int i = 0; i < 10; ++i) {
                                entries[i] = "---------";
                            }

                            PopupMenu.getInstance().show(GameConstants.activeCount - 110 >> 1, 50, entries, true);
                        }
                        break;
                    case 15:
                        this.state = 0;
                        // Hands control to the grid's sub-mode. state stays 0, so handleInput
                        // keeps feeding the grid.
                        ItemGrid.getInstance().enterSubMode();
                        break;
                    case 16:
                        // Action 16 sends a use request for one unit without checking the lock or
                        // the guide list.
                        this.game.sendWalk(selected, 0, 0, 1);
                        break;
                    case 17:
                        if (item.locked) {
                            this.showError("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                        } else {
                            this.game.startArenaTimer();
                            // Action 17 sends the whole stack count in one request.
                            this.game.sendWalk(selected, 0, 0, item.count);
                        }
                        break;
                    case 18:
                        if (item.locked) {
                            this.showError("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                        } else if (item.template.level != 17 && item.template.level != 18) {
                            // Same refusals as action 2. A kind-2 confirm sends sendPetSwap with
                            // the full count.
                            this.showPrompt(2, "\u786e\u5b9a\u8981\u5168\u90e8\u4e22\u5f03\u5417\uff1f", false);
                        } else {
                            this.showError("\u4efb\u52a1\u54c1\u65e0\u6cd5\u4e22\u5f03");
                        }
                        break;
                    case 19:
                        // Only type-21 items act. They need a battle pet and refuse while that
                        // pet's visible flag is set. The skill ids are cleared to -1 before the
                        // request, and onLearnResult reports the result.
                        if (item.type == 21) {
                            if (hero.getBattlePetIndex() == -1) {
                                this.showError("\u53ea\u5bf9\u51fa\u6218\u5ba0\u4f7f\u7528\uff0c\u8bf7\u51c6\u5907\u597d\u51fa\u6218\u5ba0");
                            } else {
                                Hero pet = hero.getBagItem(hero.getBattlePetIndex());
                                if (pet != null) {
                                    if (pet.visible) {
                                        this.showError("\u8bf7\u89e3\u9501\u5ba0\u7269\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                                    } else {
                                        this.forgottenSkillId = -1;
                                        this.learnedSkillId = -1;
                                        this.game.sendThreeBytes25(6, hero.getBattlePetIndex(), selected);
                                    }
                                }
                            }
                        }
                        break;
                    case 20:
                        // Locking needs a non-empty lock password. locked is set locally before
                        // the request, so the lock icon shows at once.
                        if (hero.getLockPassword() != null && hero.getLockPassword().length() >= 1) {
                            item.locked = true;
                            this.game.sendPairFour15(selected);
                        } else {
                            this.showError("\u60a8\u8fd8\u672a\u8bbe\u7f6e\u5b89\u5168\u9501\u5bc6\u7801\uff01");
                        }
                        break;
                    case 21:
                        // Unlike action 20, the item is not changed here. The request goes through
                        // sendCommand with a prompt, and the slot is stored in game.selectedIndex.
                        this.game.sendCommand(39, "\u8bf7\u8f93\u5165\u5b89\u5168\u9501\u5bc6\u7801");
                        this.game.selectedIndex = selected;
                        break;
                    default:
                        break;
                }
            }
        } else if (input.type == 1) {
            this.state = 0;
        }

    }

    /**
     * Frame for mode 2. State 3 draws only the craft panel. Any other state draws the same base
     * layers as drawBackpack, then the overlay for the current state, and last the pending prompt
     * so it covers everything.
     */
    private void drawScreen(CanvasGraphics graphics) {
        if (this.state == 3) {
            this.game.imageCache.draw(graphics);
        } else {
            MainCanvas.drawDialogAtPosition(graphics, "\u88c5\u5907\u80cc\u5305", "\u64cd\u4f5c", "\u8fd4\u56de");
            if (MainCanvas.layoutMode == 0) {
                if (MainCanvas.isWideScreen) {
                    MainCanvas.drawTiledFrame(graphics, Tools.gapSmall + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 388, Tools.panelWidth);
                    MainCanvas.drawTiledFrame(graphics, 400 + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 391, 274);
                    MainCanvas.drawTiledFrame(graphics, 400 + MainCanvas.offsetX, 340 + MainCanvas.offsetY, 391, 74);
                    MainCanvas.drawBox(graphics, 12 + MainCanvas.offsetX, 66 + MainCanvas.offsetY, 224, 265);
                    GameEngine.getHero().drawSelf(graphics, 125 + MainCanvas.offsetX, 239 + MainCanvas.offsetY);
                } else {
                    MainCanvas.drawTiledFrame(graphics, Tools.gapSmall, Tools.rowHeight, 388, Tools.panelWidth);
                    MainCanvas.drawTiledFrame(graphics, 400, Tools.rowHeight, 391, 274);
                    MainCanvas.drawTiledFrame(graphics, 400, 340, 391, 74);
                    MainCanvas.drawBox(graphics, 12, 66, 224, 265);
                    GameEngine.getHero().drawSelf(graphics, 125, 239);
                }
            } else if (MainCanvas.layoutMode == 1) {
                MainCanvas.drawTiledFrame(graphics, Tools.gapSmall, Tools.rowHeight, 234, Tools.panelWidth);
                MainCanvas.drawBox(graphics, 6, 45, 134, 170);
                MainCanvas.drawTiledFrame(graphics, 240, Tools.rowHeight, 236, 194);
                MainCanvas.drawTiledFrame(graphics, 240, 236, 236, 43);
                GameEngine.getHero().drawSelf(graphics, 72, 176);
            }

            this.widgetList.draw(graphics);
            this.itemCounter = 0;
            this.drawGrid(graphics);
            // The guide arrows use the same tab and cell mapping as drawBackpack and show only in
            // state 0.
            if (entryIds != null && this.state == 0) {
                for(int i = 0; i < entryIds.length; ++i) {
                    int index = ItemGrid.getInstance().findItemIndex(entryIds[i]);
                    if (index != -1) {
                        int tab = index / 18;
                        int cell = index % 18;
                        if (tab == ItemGrid.getInstance().getActiveTab()) {
                            int cellX = ItemGrid.gridX + ItemGrid.cellWidth * (cell % 6);
                            int cellY = ItemGrid.gridY + cell / 6 * ItemGrid.cellHeight;
                            graphics.setColor(64256);
                            graphics.drawRect(cellX + 1, cellY + 1, ItemGrid.highlightWidth - 3, ItemGrid.highlightHeight - 3);
                            this.game.drawGuideArrow(graphics, cellX, cellY, "\u70b9\u51fb\u7269\u54c1\u8fdb\u884c\u64cd\u4f5c");
                        }
                    }
                }
            }

            // States 1 and 14 draw the popup. States 2 and 12 draw the info dialog with the bar or
            // its empty frame, and states 8 and 9 draw the named list. States 4, 5, 6, 7 and 10
            // each draw their own overlay.
            if (this.state != 1 && this.state != 14) {
                if (this.state == 2 || this.state == 12) {
                    MessageDialog.getInstance().drawDialog(graphics);
                    if (this.scrollPos > this.pageHeight) {
                        ScrollBar.getNoticeInstance().drawBar(graphics);
                    } else {
                        ScrollBar.getNoticeInstance().drawFrame(graphics);
                    }
                } else if (this.state == 4) {
                    PopupMenu.getInstance().draw(graphics);
                } else if (this.state == 5) {
                    this.drawPetDialog(graphics);
                } else if (this.state == 6) {
                    this.drawGrowthDialog(graphics);
                } else if (this.state == 7) {
                    this.drawPopup(graphics);
                } else if (this.state != 8 && this.state != 9) {
                    if (this.state == 10) {
                        MessageDialog.getInstance().drawDialog(graphics);
                    }
                } else {
                    this.drawItemNames(graphics);
                }
            } else {
                PopupMenu.getInstance().draw(graphics);
                if (this.state == 1) {
                    // In state 1 a guided item gets an arrow on the popup's second row, menuY +
                    // itemHeight. handleInput places the cursor on that same row.
                    int selected = ItemGrid.getInstance().getSelectedIndex();
                    Item item = GameEngine.getHero().getPackItem(selected);
                    if (item != null && this.game.selectorListReady && this.isMarked(item)) {
                        short menuX = PopupMenu.getInstance().getX();
                        short menuY = PopupMenu.getInstance().getY();
                        int arrowY = menuY + PopupMenu.itemHeight;
                        this.game.drawGuideArrow(graphics, menuX, arrowY, "\u70b9\u51fb\u4f7f\u7528\u53ef\u4ee5\u6253\u5f00\u793c\u76d2");
                    } else if (item != null && this.game.fullPackGuideDone && this.game.guideTarget == 3) {
                        short menuX = PopupMenu.getInstance().getX();
                        short menuY = PopupMenu.getInstance().getY();
                        // In the full-pack guide, the arrow points at the drop row, the second to
                        // last.
                        int arrowY = menuY + PopupMenu.itemHeight * (PopupMenu.getInstance().getItemCount() - 2);
                        this.game.drawGuideArrow(graphics, menuX, arrowY, GameEngine.buttonLabels[this.game.guideTarget]);
                    }
                }
            }

            // Drawn after every overlay, so a prompt opened from a popup stays on top of it.
            if (this.messagePending) {
                this.drawMessageBox(graphics);
            }

        }
    }

    /**
     * Handles a key while a prompt is pending. A confirm first checks for a pending guide step in
     * state 0, 1 or 2. If one is found, it clears that guide flag, reports it with sendSetting and
     * ends, and the kind's action does not run. Otherwise the kind's action runs. Cancel only
     * closes the prompt.
     */
    private void handleMessageResult() {
        ClickResult input = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
        if (input.type == 2) {
            if (this.state == 0) {
                if (GameEngine.getHero().guideFlags[4]) {
                    this.messagePending = false;
                    GameEngine.getHero().guideFlags[4] = false;
                    this.game.sendSetting((byte)11, 1);
                    return;
                }
            } else if (this.state == 1) {
                if (GameEngine.getHero().guideFlags[5]) {
                    this.messagePending = false;
                    GameEngine.getHero().guideFlags[5] = false;
                    this.game.sendSetting((byte)12, 1);
                    return;
                }
            } else if (this.state == 2 && GameEngine.getHero().guideFlags[11]) {
                GameEngine.getHero().guideFlags[11] = false;
                this.game.sendSetting((byte)18, 1);
                this.messagePending = false;
                return;
            }

            this.messagePending = false;
            // Every kind acts on the current grid cursor, so moving the cursor while a prompt is
            // pending would change the target.
            if (this.messageKind == 1) {
                this.game.sendPetSwap(ItemGrid.getInstance().getSelectedIndex(), 1);
            } else if (this.messageKind == 2) {
                Item item = GameEngine.getHero().getPackItem(ItemGrid.getInstance().getSelectedIndex());
                if (item != null) {
                    this.game.sendPetSwap(ItemGrid.getInstance().getSelectedIndex(), item.count);
                }
            } else if (this.messageKind == 3) {
                // Kind 3 uses the pet chosen in petDialog and the pack slot of item 631. A missing
                // 631 gives -1, which is passed on as it is.
                int itemSlot = GameEngine.getHero().indexOfItem(631);
                this.game.sendThreeBytes25(6, this.petDialog.getSelectedIndex(), itemSlot);
            } else if (this.messageKind == 4) {
                this.game.startArenaTimer();
                this.game.sendWalk(ItemGrid.getInstance().getSelectedIndex(), 0, 0, 1);
            }
        } else if (input.type == 1) {
            this.messagePending = false;
        }

    }

    private void drawGrid(CanvasGraphics graphics) {
        ItemGrid.getInstance().draw(graphics);
    }

    private void drawMessageBox(CanvasGraphics graphics) {
        MessageDialog.getInstance().drawDialog(graphics);
    }

    /**
     * Input step for mode 2. It returns true to leave the screen when flag 262144 is set on an
     * equipment slot, when the grid is cancelled, or when a state 8 or 9 list confirms. Other
     * steps return false.
     */
    private boolean handleInput() {
        boolean result = false;
        // The buffer is not flushed in the popup and list states 1, 4, 7, 8, 9 and 14, whose input
        // is read through PopupMenu.getResult.
        if (this.state != 9 && this.state != 1 && this.state != 4 && this.state != 14 && this.state != 7 && this.state != 8) {
            this.game.flushBuffer();
        }

        if (this.messagePending) {
            this.handleMessageResult();
        } else if (this.state == 0) {
            ClickResult input = ItemGrid.getInstance().handleInput(MainCanvas.getInstance().heroState);
            // Input type 8 opens the three-row quick menu, placed so its bottom edge sits at
            // menuBottom: y = menuBottom - 3 * itemHeight. With an itemHeight of 30 on the
            // standard layout, y is 325.
            if (input.type == 8) {
                this.state = 4;
                int menuBottom = 415;
                if (MainCanvas.layoutMode == 0) {
                    if (MainCanvas.isWideScreen) {
                        menuBottom = MainCanvas.offsetY + 415;
                    }
                } else if (MainCanvas.layoutMode == 1) {
                    menuBottom = 279;
                }

                int menuX = 9;
                if (MainCanvas.isWideScreen) {
                    menuX = 9 + MainCanvas.offsetX;
                }

                PopupMenu.getInstance().show(menuX, menuBottom - PopupMenu.itemHeight * 3, new String[]{"\u4e00\u952e\u52a0\u8840", "\u4e00\u952e\u52a0\u84dd", "\u6574\u7406\u80cc\u5305"}, false);
            } else if (input.type == 2) {
                Role hero = GameEngine.getHero();
                int selected = ItemGrid.getInstance().getSelectedIndex();
                Item item = hero.getPackItem(selected);
                int baseSlots = hero.packageLevel * 18 + 36;
                int extraSlots = hero.packageExtraSlots > 0 ? hero.packageSlots : 0;
                // An item in a row past the usable slot count gets only four actions (0, 15, 2 and
                // lock/unlock), whatever its level.
                if (selected >= extraSlots + baseSlots && item != null) {
                    this.actionIds[0] = 0;
                    this.actionIds[1] = 15;
                    this.actionIds[2] = 2;
                    if (item.locked) {
                        this.actionIds[3] = 21;
                    } else {
                        this.actionIds[3] = 20;
                    }

                    this.optionCount = 4;
                } else {
                    // An empty cell opens no menu, and the step ends before the equipment-slot
                    // touch check.
                    if (item == null || item.template == null) {
                        return result;
                    }

                    // Each branch writes the action ids for one template level and sets
                    // optionCount to match. The last row is always 21 for a locked item and 20
                    // otherwise. A locked level-5 item, for example, gets 0,1,7,9,10,11,15,2,21
                    // with an optionCount of 9.
                    if (item.template.level < 10) {
                        this.actionIds[0] = 0;
                        this.actionIds[1] = 1;
                        this.actionIds[2] = 7;
                        this.actionIds[3] = 9;
                        this.actionIds[4] = 10;
                        this.actionIds[5] = 11;
                        this.actionIds[6] = 15;
                        this.actionIds[7] = 2;
                        if (item.locked) {
                            this.actionIds[8] = 21;
                        } else {
                            this.actionIds[8] = 20;
                        }

                        this.optionCount = 9;
                    } else if (item.template.level < 13) {
                        this.actionIds[0] = 0;
                        this.actionIds[1] = 1;
                        this.actionIds[2] = 12;
                        this.actionIds[3] = 13;
                        this.actionIds[4] = 11;
                        this.actionIds[5] = 15;
                        this.actionIds[6] = 2;
                        if (item.locked) {
                            this.actionIds[7] = 21;
                        } else {
                            this.actionIds[7] = 20;
                        }

                        this.optionCount = 8;
                    } else if (item.template.level == 13) {
                        if (item.itemId == 631) {
                            this.actionIds[0] = 0;
                            this.actionIds[1] = 5;
                            this.actionIds[2] = 15;
                            this.actionIds[3] = 2;
                            if (item.locked) {
                                this.actionIds[4] = 21;
                            } else {
                                this.actionIds[4] = 20;
                            }

                            this.optionCount = 5;
                        } else if (item.itemId != 2076 && item.itemId != 2077 && item.itemId != 2078) {
                            this.actionIds[0] = 0;
                            this.actionIds[1] = 15;
                            this.actionIds[2] = 2;
                            if (item.locked) {
                                this.actionIds[3] = 21;
                            } else {
                                this.actionIds[3] = 20;
                            }

                            this.optionCount = 4;
                        } else {
                            this.actionIds[0] = 0;
                            this.actionIds[1] = 5;
                            this.actionIds[2] = 15;
                            this.actionIds[3] = 2;
                            if (item.locked) {
                                this.actionIds[4] = 21;
                            } else {
                                this.actionIds[4] = 20;
                            }

                            this.optionCount = 5;
                        }
                    } else if (item.template.level == 14) {
                        this.actionIds[0] = 0;
                        this.actionIds[1] = 5;
                        this.actionIds[2] = 17;
                        this.actionIds[3] = 6;
                        this.actionIds[4] = 15;
                        this.actionIds[5] = 2;
                        this.actionIds[6] = 18;
                        if (item.locked) {
                            this.actionIds[7] = 21;
                        } else {
                            this.actionIds[7] = 20;
                        }

                        this.optionCount = 8;
                    } else if (item.template.level == 16) {
                        if (item.itemId != 750 && item.itemId != 780) {
                            this.actionIds[0] = 0;
                            this.actionIds[1] = 5;
                            this.actionIds[2] = 17;
                            this.actionIds[3] = 6;
                            this.actionIds[4] = 15;
                            this.actionIds[5] = 2;
                            this.actionIds[6] = 18;
                            if (item.locked) {
                                this.actionIds[7] = 21;
                            } else {
                                this.actionIds[7] = 20;
                            }

                            this.optionCount = 8;
                        } else {
                            this.actionIds[0] = 0;
                            this.actionIds[1] = 6;
                            this.actionIds[2] = 15;
                            this.actionIds[3] = 2;
                            if (item.locked) {
                                this.actionIds[4] = 21;
                            } else {
                                this.actionIds[4] = 20;
                            }

                            this.optionCount = 5;
                        }
                    } else if (item.template.level == 15) {
                        this.actionIds[0] = 0;
                        this.actionIds[1] = 5;
                        this.actionIds[2] = 15;
                        this.actionIds[3] = 2;
                        if (item.locked) {
                            this.actionIds[4] = 21;
                        } else {
                            this.actionIds[4] = 20;
                        }

                        this.optionCount = 5;
                    } else if (item.template.level == 17) {
                        this.actionIds[0] = 0;
                        this.actionIds[1] = 5;
                        this.actionIds[2] = 15;
                        this.actionIds[3] = 2;
                        if (item.locked) {
                            this.actionIds[4] = 21;
                        } else {
                            this.actionIds[4] = 20;
                        }

                        this.optionCount = 5;
                    } else if (item.template.level == 18) {
                        this.actionIds[0] = 0;
                        this.actionIds[1] = 5;
                        this.actionIds[2] = 15;
                        this.actionIds[3] = 2;
                        if (item.locked) {
                            this.actionIds[4] = 21;
                        } else {
                            this.actionIds[4] = 20;
                        }

                        this.optionCount = 5;
                    } else if (item.template.level == 19) {
                        if (item.itemId == 1815) {
                            this.actionIds[0] = 0;
                            this.actionIds[1] = 5;
                            this.actionIds[2] = 14;
                            this.actionIds[3] = 15;
                            this.actionIds[4] = 2;
                            if (item.locked) {
                                this.actionIds[5] = 21;
                            } else {
                                this.actionIds[5] = 20;
                            }

                            this.optionCount = 6;
                        } else if (item.itemId != 1827 && item.itemId != 1828 && item.itemId != 1829) {
                            this.actionIds[0] = 0;
                            this.actionIds[1] = 5;
                            this.actionIds[2] = 15;
                            this.actionIds[3] = 2;
                            if (item.locked) {
                                this.actionIds[4] = 21;
                            } else {
                                this.actionIds[4] = 20;
                            }

                            this.optionCount = 5;
                        } else {
                            this.actionIds[0] = 0;
                            this.actionIds[1] = 16;
                            this.actionIds[2] = 15;
                            this.actionIds[3] = 2;
                            if (item.locked) {
                                this.actionIds[4] = 21;
                            } else {
                                this.actionIds[4] = 20;
                            }

                            this.optionCount = 5;
                        }
                    } else if (item.template.level == 21) {
                        this.actionIds[0] = 0;
                        this.actionIds[1] = 19;
                        this.actionIds[2] = 15;
                        this.actionIds[3] = 2;
                        if (item.locked) {
                            this.actionIds[4] = 21;
                        } else {
                            this.actionIds[4] = 20;
                        }

                        this.optionCount = 5;
                    } else if (item.template.level == 22) {
                        this.actionIds[0] = 0;
                        this.actionIds[1] = 6;
                        this.actionIds[2] = 7;
                        this.actionIds[3] = 12;
                        this.actionIds[4] = 11;
                        this.actionIds[5] = 15;
                        this.actionIds[6] = 2;
                        if (item.locked) {
                            this.actionIds[7] = 21;
                        } else {
                            this.actionIds[7] = 20;
                        }

                        this.optionCount = 8;
                    } else {
                        this.actionIds[0] = 0;
                        this.actionIds[1] = 15;
                        this.actionIds[2] = 2;
                        if (item.locked) {
                            this.actionIds[3] = 21;
                        } else {
                            this.actionIds[3] = 20;
                        }

                        this.optionCount = 4;
                    }

                    Tools.logDebug("backpack is " + (int) item.itemId);
                    // During the full-pack guide, guideTarget becomes 3 so drawScreen points at
                    // the second-to-last row. Items 1804 and 1822 instead get a four-row list that
                    // starts with action 19.
                    if (this.game.fullPackGuideDone) {
                        if (item.itemId != 1804 && item.itemId != 1822) {
                            this.game.guideTarget = 3;
                        } else {
                            Tools.logDebug("backpack is \u50a8\u8840\u77f3");
                            this.actionIds[0] = 0;
                            this.actionIds[1] = 19;
                            this.actionIds[2] = 15;
                            if (item.locked) {
                                this.actionIds[3] = 21;
                            } else {
                                this.actionIds[3] = 20;
                            }

                            this.optionCount = 4;
                        }
                    }
                }

                // Row i shows the label of action actionIds[i]. handleActionSelect maps the chosen
                // row back through the same array.
                String[] labels = new String[this.optionCount];

                for(int i = 0; i < this.optionCount; ++i) {
                    labels[i] = actionLabels[this.actionIds[i]];
                }

                // input.value is the grid index, and % 18 gives the cell on the current tab, laid
                // out as in handleActionSelect's 1809 popup.
                int cell = input.value % 18;
                int menuX = ItemGrid.gridX + cell % 6 * ItemGrid.cellWidth + 30 + MainCanvas.offsetX;
                short gridY = ItemGrid.gridY;
                int menuY = cell / 6 * ItemGrid.cellHeight + gridY + 30 + MainCanvas.offsetY;
                PopupMenu.getInstance().show(menuX, menuY, labels, 2);
                // A guided item puts the cursor on its use row, the second. During the full-pack
                // guide, the cursor is on the drop row, the second to last.
                if (this.isMarked(item)) {
                    PopupMenu.getInstance().setSelectedIndex(1);
                } else if (this.game.fullPackGuideDone) {
                    PopupMenu.getInstance().setSelectedIndex(PopupMenu.getInstance().getItemCount() - 2);
                }

                this.state = 1;
            } else if (input.type == 1) {
                entryIds = null;
                return true;
            }

            // Runs on every state-0 step whatever the grid reported. Touching an equipment slot
            // takes focus from the grid and enters state 13 on that position.
            int touched = this.findSlotUnderTouch();
            if (touched != -1) {
                ItemGrid.getInstance().setActive(false);
                Tools.logDebug("---back go state_choose_equip, cursel = " + this.slotIndex);
                this.state = 13;
                this.slotIndex = touched;
            }
        } else if (this.state == 1) {
            this.handleActionSelect();
        } else if (this.state == 2) {
            // Without the move flags, the dialog closes on confirm or cancel and the scroll bar is
            // read otherwise. With a flag set, the grid moves and the dialog reopens for the new
            // cell, and an empty cell runs the step again.
            if (!this.game.hasFlag(8192) && !this.game.hasFlag(16384)) {
                ClickResult input = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
                if (input.type != 2 && input.type != 1) {
                    if (this.scrollPos > this.pageHeight) {
                        ClickResult scroll = ScrollBar.getNoticeInstance().onTouch(MainCanvas.getInstance().heroState);
                        if (scroll.type == 3) {
                            this.scrollOffset = scroll.value;
                        } else if (scroll.type == 4) {
                            this.scrollOffset = scroll.value;
                        } else if (scroll.type == 11) {
                            this.scrollOffset = scroll.value;
                        }
                    }
                } else {
                    this.state = 0;
                }
            } else {
                ClickResult input = ItemGrid.getInstance().handleInput(MainCanvas.getInstance().heroState);
                if (input.type == 6 || input.type == 7) {
                    int selected = ItemGrid.getInstance().getSelectedIndex();
                    Item item = GameEngine.getHero().getPackItem(selected);
                    if (item != null) {
                        if (item.template.description == null) {
                            this.game.requestItemDesc(item.itemId);
                        }

                        this.scrollOffset = 0;
                        this.pageHeight = MessageDialog.listHeight / (Tools.getFontHeight() + 2);
                        ScrollBar.getNoticeInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, 10, this.pageHeight);
                        MessageDialog.getInstance().showOptions("\u7269\u54c1\u4fe1\u606f", null, null, this);
                    } else {
                        this.handleInput();
                    }
                } else if (input.type == 0) {
                }
            }
        } else if (this.state == 4) {
            ClickResult input = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (input.type == 1) {
                this.state = 0;
            } else if (input.type == 2) {
                // Rows 0 and 1 send sendSetMode with the row number. Any other row sorts the pack
                // locally through arrangePack.
                if (input.value == 0) {
                    this.game.sendSetMode(0);
                } else if (input.value == 1) {
                    this.game.sendSetMode(1);
                } else {
                    GameEngine.getHero().arrangePack();
                }

                this.state = 0;
            }
        } else if (this.state == 5) {
            // Choosing a pet opens the growth dialog in state 6, titled with its grade. Cancel, or
            // a value of -1, goes back to state 0.
            ClickResult input = this.petDialog.resolveKey(MainCanvas.getInstance().heroState);
            if (input.type == 2) {
                if (input.value != -1) {
                    // evaluate() is 1-based, so grade 1 reads gradeNames[0].
                    int grade = GameEngine.getHero().getBagItem(this.petDialog.getSelectedIndex()).evaluate();
                    this.growthDialog = new MessageDialog();
                    this.growthDialog.showOptionsWithLabels("\u6210\u957f\u54c1\u8d28:" + GameConstants.gradeNames[grade - 1], null, new String[]{"\u7528\u5f52\u5143\u9732", "\u53d6\u6d88"}, null, this);
                    this.state = 6;
                } else {
                    this.state = 0;
                }
            } else if (input.type == 1) {
                this.state = 0;
            }
        } else if (this.state == 6) {
            // The title is recomputed on every step so it follows the pet's current evaluate()
            // result.
            int grade = GameEngine.getHero().getBagItem(this.petDialog.getSelectedIndex()).evaluate();
            this.growthDialog.setTitle("\u6210\u957f\u54c1\u8d28:" + GameConstants.gradeNames[grade - 1]);
            ClickResult input = this.growthDialog.resolveKey(MainCanvas.getInstance().heroState);
            if (input.type == 2) {
                Role hero = GameEngine.getHero();
                // The pack must hold item 631. The pet must not be flagged visible and its group
                // must be 0. Above level 1 the player confirms a kind-3 prompt, and at level 1 or
                // below the request goes straight out. Cancel returns to the pet list.
                int itemSlot = hero.indexOfItem(631);
                if (itemSlot == -1) {
                    this.showError("\u6ca1\u6709\u5f52\u5143\u9732!");
                } else {
                    Hero pet = hero.getBagItem(this.petDialog.getSelectedIndex());
                    if (pet.visible) {
                        this.showError("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c!");
                    } else if (pet.group > 0) {
                        this.showError("\u8bf7\u5378\u4e0b\u5ba0\u7269\u94e0\u7532\u540e\u518d\u4f7f\u7528\u5f52\u5143\u9732!");
                    } else if (pet.level > 1) {
                        this.showPrompt(3, "\u5f52\u539f\u540e\u5ba0\u7269\u7b49\u7ea7\u5c06\u56de\u52301\u7ea7\uff0c\u5e76\u9057\u5fd8\u6240\u6709\u5929\u751f\u6280\u80fd", true);
                    } else {
                        Tools.logDebug("backpack state_pet_growup --- ");
                        this.game.sendThreeBytes25(6, this.petDialog.getSelectedIndex(), itemSlot);
                    }
                }
            } else if (input.type == 1) {
                this.state = 5;
            }
        } else if (this.state == 7) {
            ClickResult input = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (input.type == 2) {
                this.state = 0;
                this.game.startArenaTimer();
                // The row chosen in the popup is passed as the third value of the use request.
                this.game.sendWalk(ItemGrid.getInstance().getSelectedIndex(), 0, input.value, 1);
            } else if (input.type == 1) {
                this.state = 0;
            }
        } else if (this.state != 8 && this.state != 9) {
            if (this.state == 13) {
                // Touching the focused slot a second time counts as a confirm, and touching a
                // different slot only moves focus.
                int touched = this.findSlotUnderTouch();
                boolean confirmed = false;
                if (touched != -1) {
                    if (touched != this.slotIndex) {
                        this.slotIndex = touched;
                    } else {
                        confirmed = true;
                    }
                }

                // Flag 1 returns to the grid. Flags 16384 and 8192 step forward and back, wrapping
                // 8 to 0 and 0 to 8. Flags 65536 and 131072, or a second touch, open the slot
                // popup. Flag 262144 ends the screen.
                if (this.game.hasFlag(1)) {
                    this.state = 0;
                    ItemGrid.getInstance().setActive(true);
                } else if (this.game.hasFlag(16384)) {
                    ++this.slotIndex;
                    if (this.slotIndex == 9) {
                        this.slotIndex = 0;
                    }
                } else if (this.game.hasFlag(8192)) {
                    --this.slotIndex;
                    if (this.slotIndex == -1) {
                        this.slotIndex = 8;
                    }
                } else if (!confirmed && !this.game.hasFlag(65536) && !this.game.hasFlag(131072)) {
                    if (this.game.hasFlag(262144)) {
                        return true;
                    }
                } else {
                    // An empty equipment slot opens nothing.
                    if (GameEngine.getHero().getEquip(this.mapSlotIndex(this.slotIndex)) == null) {
                        return result;
                    }

                    this.state = 14;
                    Tools.logDebug("back pack   press ok!!! ");
                    this.actionIds[0] = 0;
                    this.actionIds[1] = 3;
                    this.optionCount = 2;
                    String[] labels = new String[]{actionLabels[this.actionIds[0]], actionLabels[this.actionIds[1]]};
                    int menuX;
                    int menuY;
                    // Positions 0, 3, 5 and 7 take the left column and position 1 the middle one.
                    // Positions 2, 4, 6 and 8 take the right column at 2 * cellWidth. Rows are 0
                    // to 2, then 3 to 4, then 5 to 6, then 7 to 8. Position 4, for example, gives
                    // x = 2*cellWidth + 65 + offsetX and y = cellHeight + 100 + offsetY.
                    if (this.slotIndex != 0 && this.slotIndex != 3 && this.slotIndex != 5 && this.slotIndex != 7) {
                        if (this.slotIndex == 1) {
                            menuX = ItemGrid.cellWidth + 65 + MainCanvas.offsetX;
                        } else {
                            menuX = ItemGrid.cellWidth * 2 + 65 + MainCanvas.offsetX;
                        }
                    } else {
                        menuX = MainCanvas.offsetX + 65;
                    }

                    if (this.slotIndex < 3) {
                        menuY = MainCanvas.offsetY + 100;
                    } else if (this.slotIndex < 5) {
                        menuY = ItemGrid.cellHeight + 100 + MainCanvas.offsetY;
                    } else if (this.slotIndex < 7) {
                        menuY = ItemGrid.cellHeight * 2 + 100 + MainCanvas.offsetY;
                    } else {
                        menuY = ItemGrid.cellHeight * 3 + 100 + MainCanvas.offsetY;
                    }

                    PopupMenu.getInstance().show(menuX, menuY, labels, 1);
                }

                // A pointer over the grid returns focus to it, and the same input is passed on so
                // the touch also moves the grid cursor.
                if (ItemGrid.getInstance().isPointerOverGrid()) {
                    this.state = 0;
                    ItemGrid.getInstance().setActive(true);
                    ItemGrid.getInstance().handleInput(MainCanvas.getInstance().heroState);
                }
            } else if (this.state == 14) {
                ClickResult input = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
                if (input.type == 2) {
                    Role hero = GameEngine.getHero();
                    // The popup acts on the equipment slot, not on the panel position. Row 0 opens
                    // the info dialog in state 12, and row 1 sends sendByteZero17 and goes back to
                    // focus.
                    int equipSlot = this.mapSlotIndex(this.slotIndex);
                    Item item = hero.getEquip(equipSlot);
                    if (item == null) {
                        return result;
                    }

                    if (input.value == 0) {
                        if (!item.isInfoReady()) {
                            this.game.sendByteZero16(equipSlot);
                        }

                        item.buildDescription(MessageDialog.textWidth);
                        MessageDialog.getInstance().showOptions("\u88c5\u5907\u4fe1\u606f", null, null, this);
                        this.scrollOffset = 0;
                        this.pageHeight = MessageDialog.listHeight / (Tools.getFontHeight() + 2);
                        ScrollBar.getNoticeInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, 10, this.pageHeight);
                        this.state = 12;
                    } else if (input.value == 1) {
                        this.game.sendByteZero17(equipSlot);
                        this.state = 13;
                    }
                } else if (input.type == 1) {
                    this.state = 13;
                }
            } else if (this.state == 12) {
                // With no move flag, confirm or cancel returns to slot focus and the scroll bar is
                // read otherwise. A move flag steps the position with wrap-around and reopens info
                // for the new slot.
                if (!this.game.hasFlag(8192) && !this.game.hasFlag(16384)) {
                    ClickResult input = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
                    if (input.type == 2 || input.type == 1) {
                        this.state = 13;
                        return result;
                    }

                    if (this.scrollPos > this.pageHeight) {
                        ClickResult scroll = ScrollBar.getNoticeInstance().onTouch(MainCanvas.getInstance().heroState);
                        if (scroll.type == 3) {
                            this.scrollOffset = scroll.value;
                        } else if (scroll.type == 4) {
                            this.scrollOffset = scroll.value;
                        } else if (scroll.type == 11) {
                            this.scrollOffset = scroll.value;
                        }
                    }
                } else {
                    if (this.game.hasFlag(8192)) {
                        --this.slotIndex;
                        if (this.slotIndex == -1) {
                            this.slotIndex = 8;
                        }
                    } else {
                        ++this.slotIndex;
                        if (this.slotIndex == 9) {
                            this.slotIndex = 0;
                        }
                    }

                    int equipSlot = this.mapSlotIndex(this.slotIndex);
                    Item item = GameEngine.getHero().getEquip(equipSlot);
                    // An empty slot runs the step again from the new position instead of opening a
                    // dialog.
                    if (item == null) {
                        this.handleInput();
                    } else {
                        if (item.template.description == null) {
                            this.game.requestItemDesc(item.itemId);
                        }

                        MessageDialog.getInstance().showOptions("\u7269\u54c1\u4fe1\u606f", null, null, this);
                        this.scrollOffset = 0;
                        this.pageHeight = MessageDialog.listHeight / (Tools.getFontHeight() + 2);
                        ScrollBar.getNoticeInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, 10, this.pageHeight);
                    }
                }
            } else if (this.state == 3) {
                // The panel reports when it is finished. Clearing game.imageCache then makes the
                // next craft action build a fresh panel, because those cases create one only when
                // it is null.
                if (this.game.imageCache.update()) {
                    this.state = 0;
                    this.game.imageCache = null;
                }
            } else if (this.state == 10) {
                // State 10 is the learn-result message. Confirm or cancel returns to the grid.
                ClickResult input = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
                if (input.type == 2 || input.type == 1) {
                    this.state = 0;
                }
            }
        } else {
            // States 8 and 9: choosing a recorded location for the flying talisman
            ClickResult input = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            // State 8 starts the arena timer and sends 0 as the third value. State 9 sends 1 and
            // requests the records again. Both end the screen by returning true.
            if (input.type == 2) {
                if (this.state == 8) {
                    this.game.startArenaTimer();
                    this.game.sendFiveValues(ItemGrid.getInstance().getSelectedIndex(), 0, 0, input.value, 1);
                } else {
                    this.game.sendFiveValues(ItemGrid.getInstance().getSelectedIndex(), 0, 1, input.value, 1);
                    this.game.requestFriendList();
                }

                result = true;
            } else if (input.type == 1) {
                this.state = 0;
            }
        }

        return result;
    }

    /**
     * Header callback from the dialogs. State 5 draws two column captions and a rule line and
     * returns fontHeight + 8 as the header height. State 6 draws the growth stats. States 2 and 12
     * draw the icon, the name and the scrolled description. Every other case returns 0.
     */
    @Override
    public int draw2(CanvasGraphics graphics, int x, int y) {
        if (this.state != 2 && this.state != 12) {
            if (this.state == 5) {
                graphics.setColor(0);
                graphics.drawString("\u5ba0\u7269\u540d", x + 20, y, 20);
                graphics.drawString("\u7b49\u7ea7", x + 420, y, 24);
                graphics.drawLine(x, y + Tools.getFontHeight() + 3, x + 440, y + Tools.getFontHeight() + 3);
                return Tools.getFontHeight() + 8;
            }

            if (this.state == 6 && GameEngine.getHero().getPetCount() != 0) {
                PetPanel.drawGrowthStats(graphics, GameEngine.getHero().getBagItem(this.petDialog.getSelectedIndex()), x, y);
            }
        } else {
            Role hero = GameEngine.getHero();
            Item item;
            // State 2 shows the pack item under the grid cursor, and state 12 shows the equipped
            // item at the focused position.
            if (this.state == 2) {
                item = hero.getPackItem(ItemGrid.getInstance().getSelectedIndex());
            } else {
                item = hero.getEquip(this.mapSlotIndex(this.slotIndex));
            }

            if (item != null) {
                int iconX = x + 10;
                // The template and the image are loaded when first needed and then kept on the
                // item, so later frames reuse them.
                if (item.image == null) {
                    if (item.template == null) {
                        item.template = ItemManager.getInstance().getItem(item.getItemId());
                    }

                    item.image = ImageManager.getInstance().getById(item.template.posY);
                }

                if (item.image != null) {
                    graphics.drawImage(item.image, iconX, y, 20);
                }

                drawItemName(item, graphics, iconX + 28, y);
                if (item.description == null) {
                    item.buildDescription(MessageDialog.textWidth);
                }

                // When template.locked is set, the description is rebuilt on every call, not only
                // when it is missing.
                if (item.template.locked) {
                    item.buildDescription(MessageDialog.textWidth);
                }

                // The line count is stored in scrollPos, which drives the scroll tests in both
                // input paths. A count of 0 leaves the bar's maximum unchanged.
                if (item.description != null) {
                    this.scrollPos = item.description.countLines();
                    if (this.scrollPos != 0) {
                        ScrollBar.getNoticeInstance().setMax(this.scrollPos);
                    }

                    // Draws from scrollOffset + 1 for pageHeight lines, spaced fontHeight + 2
                    // apart, the same spacing used to compute pageHeight.
                    item.description.draw(graphics, item.description, iconX, y + 30, Tools.getFontHeight() + 2, this.scrollOffset + 1, this.pageHeight);
                }
            }
        }

        return 0;
    }

    /**
     * Per-row callback for the dialog lists. In state 5 it draws the pet level at x + 400 and
     * reports a row height of 30. Other states add nothing and return 0.
     */
    @Override
    public int drawWith(CanvasGraphics graphics, int index, int x, int y) {
        int height = 0;
        if (this.state == 5) {
            Hero pet = GameEngine.getHero().getBagItem(index);
            graphics.setColor(0);
            graphics.drawString(pet.level + "", x + 400, y, 20);
            height = 30;
        }

        return height;
    }

    public void setConfirmMode(int confirmMode) {
        this.confirmMode = (byte)confirmMode;
    }

    /**
     * Chooses the frame by mode. Only mode 1 uses drawBackpack, and every other mode uses
     * drawScreen.
     */
    public void render(CanvasGraphics graphics) {
        if (this.mode == 1) {
            this.drawBackpack(graphics);
        } else {
            this.drawScreen(graphics);
        }

    }

    /**
     * Element callback from the widget. Ids 101 to 110 draw the hero stat fields, ids 111 to 119
     * draw equipment positions 0 to 8, and id 120 draws the info box. Other ids draw nothing.
     */
    @Override
    public void draw(CanvasGraphics graphics, int id, short x, short y, short width) {
        Role hero = GameEngine.getHero();
        if (id >= 101 && id <= 110) {
            // Each stat field is clipped to 26 pixels high and drawn over a 20-pixel frame bar.
            graphics.setClipRect(x, y, width, 26);
            MainCanvas.getInstance().drawFrameBar(graphics, x, y, width, 20);
            int textX = (short)(x + 6);
            short textY = (short)(y + 3);
            switch(id) {
                case 101:
                    // The bars undo the 6-pixel text inset and the 3-pixel drop, so they start at
                    // the element's own x and y.
                    textX -= 6;
                    this.game.drawHpBar(graphics, (short)textX, (short)(textY - 3), width, hero.getHp(), hero.getMaxHp());
                    break;
                case 102:
                    textX -= 6;
                    this.game.drawExpBar(graphics, (short)textX, (short)(textY - 3), width, hero.getExpPoints(), hero.getMaxExp());
                    break;
                case 103:
                    graphics.drawString(hero.getAttack() + "", textX, textY, 20);
                    break;
                case 104:
                    graphics.drawString(hero.getDefense() + "", textX, textY, 20);
                    break;
                case 105:
                    graphics.drawString(hero.getHitRate() + "", textX, textY, 20);
                    break;
                case 106:
                    graphics.drawString(hero.getDodgeRate() + "", textX, textY, 20);
                    break;
                case 107:
                    graphics.drawString(hero.getCritRate() + "", textX, textY, 20);
                    break;
                case 108:
                    graphics.drawString(hero.getMagicAttack() + "", textX, textY, 20);
                    break;
                case 109:
                    graphics.drawString(hero.getMagicDefense() + "", textX, textY, 20);
                    break;
                case 110:
                    graphics.drawString(hero.getSpeed() + "", textX, textY, 20);
                    break;
                default:
                    break;
            }
        } else if (id >= 111 && id <= 119) {
            // The focus frame shows only in mode 2 while the equipment panel owns input (states
            // 12, 13 and 14) and this position is focused.
            if ((this.state == 13 || this.state == 14 || this.state == 12) && this.mode == 2 && this.slotIndex == id - 111) {
                ItemGrid.drawSelectedFrame(graphics, x, y);
            }

            Item item = hero.getEquip(this.mapSlotIndex(id - 111));
            if (item != null) {
                // Unlike draw2, the template is reloaded whenever the image is missing, and each
                // such load is counted in itemCounter.
                if (item.image == null) {
                    item.template = ItemManager.getInstance().getItem(item.getItemId());
                    item.image = ImageManager.getInstance().getById(item.template.posY);
                    ++this.itemCounter;
                }

                if (item.image != null) {
                    // At durability 0, positions 0, 1, 3, 4 and 8 (ids 111, 112, 114, 115 and 119)
                    // get the highlight behind the icon.
                    if (item.durability == 0 && (id == 111 || id == 112 || id == 115 || id == 114 || id == 119)) {
                        ItemGrid.drawHighlight(graphics, x, y);
                    }

                    graphics.drawImage(item.image, ItemGrid.iconOffsetX + x, ItemGrid.iconOffsetY + y, 20);
                }

                if (item.locked) {
                    Tools.drawImageAt(graphics, ItemGrid.lockIcon, x + 20, y + 20);
                }
            }
        } else if (id == 120) {
            // The info box follows the grid while it is active and the focused equipment slot
            // otherwise.
            if (ItemGrid.getInstance().isActive()) {
                this.drawSlotItem(graphics, hero.getPackItem(ItemGrid.getInstance().getSelectedIndex()), x, y);
            } else {
                Item item = hero.getEquip(this.mapSlotIndex(this.slotIndex));
                if (item != null) {
                    this.drawSlotItem(graphics, item, x, y);
                }
            }
        }

    }

    /**
     * Handles the skill-book reply. A non-zero first byte means success, followed by two ints: the
     * learned skill id, then the forgotten one. The message lists both, then every skill of the
     * battle pet with its label and "LV" plus getSkillExp(i). Segments are joined with '|', and
     * the doubled '|' leaves one empty segment. On success with no battle pet it returns early,
     * before the dialog or the state change.
     */
    public void onLearnResult(PacketReader reader) {
        if (reader.readByte() != 0) {
            this.learnedSkillId = reader.readInt();
            this.forgottenSkillId = reader.readInt();
            StringBuffer buffer = new StringBuffer();
            buffer.append("\u5b66\u4e60\u6210\u529f\uff01");
            buffer.append('|');
            Skill learned = this.game.findNpcById2(this.learnedSkillId);
            buffer.append("\u4e60\u5f97\u4e86:");
            buffer.append(learned == null ? "" : learned.label);
            buffer.append('|');
            Skill forgotten = this.game.findNpcById2(this.forgottenSkillId);
            buffer.append("\u9057\u5fd8\u4e86:");
            buffer.append(forgotten == null ? "" : forgotten.label);
            buffer.append('|');
            buffer.append('|');
            buffer.append("\u5df2\u5b66\u6280\u80fd");
            buffer.append('|');
            Role hero = GameEngine.getHero();
            Hero pet = hero.getBagItem(hero.getBattlePetIndex());
            if (pet == null) {
                return;
            }

            for(int i = 0; i < pet.getSkillCount(); ++i) {
                int skillId = pet.getSkillId(i);
                Skill skill = this.game.findNpcById2(skillId);
                buffer.append((skill == null ? "" : skill.label) + "   ");
                buffer.append("LV" + pet.getSkillExp(i));
                buffer.append('|');
            }

            MessageDialog.getInstance().showMessage(buffer.toString());
        } else {
            // A failure sets both ids to 0 and shows a fixed two-part message.
            this.learnedSkillId = 0;
            this.forgottenSkillId = 0;
            StringBuffer buffer = new StringBuffer();
            buffer.append("\u5b66\u4e60\u5931\u8d25\uff01").append('|').append("\u4f60\u5df2\u7ecf\u5b66\u4f1a\u4e86\u8be5\u6280\u80fd\uff01");
            MessageDialog.getInstance().showMessage(buffer.toString());
        }

        // State 10 keeps the result dialog up until confirm or cancel.
        this.state = 10;
    }

    /**
     * Timed message for the mode-1 path, lasting 12 frames. Only drawBackpack and
     * handleBackpackInput read messageTimer.
     */
    public void showMessage(String text) {
        this.messageTimer = 12;
        MessageDialog.getInstance().showMessage(text);
    }

    /**
     * Runs one input step for the current mode. Mode 1 uses handleBackpackInput, mode 2 uses
     * handleInput, and any other mode returns false.
     */
    public boolean update() {
        return this.mode == 1 ? this.handleBackpackInput() : (this.mode == 2 ? this.handleInput() : false);
    }

    /**
     * Linear scan of entryIds that stops at the first match. A null array means no item is marked.
     */
    public boolean isMarked(Item item) {
        boolean marked = false;
        if (entryIds != null) {
            for(int i = 0; i < entryIds.length; ++i) {
                if (item.itemId == entryIds[i]) {
                    marked = true;
                    return marked;
                }
            }

            return marked;
        } else {
            return marked;
        }
    }

    // Maps a position on the equipment panel to the hero's equipment slot.
    public int mapSlotIndex(int position) {
        // Position to equipment slot: 0→4, 1→0, 2→5, 3→2, 4→1, 5→7, 6→8, 7→6, 8→3. Each of slots 0
        // to 8 is reached once. Any other position gives 0.
        return position == 0 ? 4 : (position == 1 ? 0 : (position == 2 ? 5 : (position == 3 ? 2 : (position == 4 ? 1 : (position == 5 ? 7 : (position == 6 ? 8 : (position == 7 ? 6 : (position == 8 ? 3 : 0))))))));
    }

    /**
     * Requests missing detail data and the template description for the item under the grid
     * cursor. It changes no state and opens nothing, so it is safe to call before showing the
     * item.
     */
    public void prepareItem() {
        int selected = ItemGrid.getInstance().getSelectedIndex();
        Item item = GameEngine.getHero().getPackItem(selected);
        if (item != null) {
            if (!item.isInfoReady()) {
                this.game.sendByteOneInt16(selected);
            }

            if (item.template != null && item.template.description == null) {
                this.game.requestItemDesc(item.itemId);
            }
        }

    }

    /**
     * Draws the selected pack item's icon at x,y and its template name 30 pixels to the right. The
     * template and the image are loaded when needed, as in draw2.
     */
    @Override
    public void draw(CanvasGraphics graphics, int x, int y) {
        Item item = GameEngine.getHero().getPackItem(ItemGrid.getInstance().getSelectedIndex());
        if (item != null) {
            if (item.image == null) {
                if (item.template == null) {
                    item.template = ItemManager.getInstance().getItem(item.getItemId());
                }

                item.image = ImageManager.getInstance().getById(item.template.posY);
            }

            if (item.image != null) {
                graphics.drawImage(item.image, x, y, 20);
            }

            if (item.template != null && item.template.name != null) {
                graphics.drawString(item.template.name, x + 30, y, 20);
            }
        }

    }

    /**
     * A status byte of 1 shows a fixed success text. Any other value reads the text from the
     * packet. Either way the text shows as a pending prompt, so the next key goes to
     * handleMessageResult.
     */
    public void onReforgeResult(PacketReader reader) {
        String text;
        if (reader.readByte() == 1) {
            text = "\u9576\u5d4c\u6210\u529f\uff01\u5c5e\u6027\u503c\u5df2\u9644\u52a0\u3002";
        } else {
            text = reader.readString();
        }

        MessageDialog.getInstance().showMessage(text);
        this.messagePending = true;
    }

    /**
     * Kind 0 means confirm only closes the message, after handleMessageResult's guide checks.
     */
    public void showError(String text) {
        this.messagePending = true;
        this.messageKind = 0;
        MessageDialog.getInstance().showMessage(text);
    }

    public int getPendingSlot() {
        return this.pendingSlot;
    }

    /**
     * Returns ItemGrid.flagIcon for every name.
     */
    @Override
    public Picture loadSprite(String name) {
        return ItemGrid.flagIcon;
    }

    /**
     * Reads a status byte, skips one byte and reads a detail byte. The packet's string is shown
     * only when status is 1 and detail is 0, and in every other case it is left unread.
     */
    public void onStringResult(PacketReader reader) {
        byte status = reader.readByte();
        reader.skip(1);
        byte detail = reader.readByte();
        if (status == 1 && detail == 0) {
            this.showError(reader.readString());
        }

    }

    public int getUseCount() {
        return this.useCount;
    }

    // Returns the equipment panel position under the pointer, or -1 if none.
    public int findSlotUnderTouch() {
        // Hit-tests the nine equipment rectangles. Row 0 has positions 0 to 2, 77 pixels apart,
        // and rows 1 to 3 have positions 3-4, 5-6 and 7-8, 152 pixels apart. A later match
        // overwrites an earlier one, so the last match is returned.
        int found = -1;
        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                found = -1;

                // Wide screens add offsetX and offsetY to the layout-0 coordinates. A touch on the
                // rectangle at x 171, y 203, for example, gives row 2 with i = 1, which is
                // position 6.
                for(int i = 0; i < 3; ++i) {
                    if (this.game.hitTest(i * 77 + 19 + MainCanvas.offsetX, MainCanvas.offsetY + 73, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                        found = i;
                    }
                }

                for(int i = 0; i < 2; ++i) {
                    if (this.game.hitTest(i * 152 + 19 + MainCanvas.offsetX, MainCanvas.offsetY + 138, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                        found = i + 3;
                    }
                }

                for(int i = 0; i < 2; ++i) {
                    if (this.game.hitTest(i * 152 + 19 + MainCanvas.offsetX, MainCanvas.offsetY + 203, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                        found = i + 5;
                    }
                }

                for(int i = 0; i < 2; ++i) {
                    if (this.game.hitTest(i * 152 + 19 + MainCanvas.offsetX, MainCanvas.offsetY + 267, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                        found = i + 7;
                    }
                }

                return found;
            }

            found = -1;

            for(int i = 0; i < 3; ++i) {
                if (this.game.hitTest(i * 77 + 19, 73, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    found = i;
                }
            }

            for(int i = 0; i < 2; ++i) {
                if (this.game.hitTest(i * 152 + 19, 138, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    found = i + 3;
                }
            }

            for(int i = 0; i < 2; ++i) {
                if (this.game.hitTest(i * 152 + 19, 203, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    found = i + 5;
                }
            }

            for(int i = 0; i < 2; ++i) {
                if (this.game.hitTest(i * 152 + 19, 267, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    found = i + 7;
                }
            }

            return found;
        } else if (MainCanvas.layoutMode == 1) {
            // Layout 1 uses a compact grid with columns 43 pixels apart in row 0, 86 pixels apart
            // in the other rows, and rows 40 pixels apart. Any other layout returns -1.
            found = -1;

            for(int i = 0; i < 3; ++i) {
                if (this.game.hitTest(i * 43 + 11, 51, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    found = i;
                }
            }

            for(int i = 0; i < 2; ++i) {
                if (this.game.hitTest(i * 86 + 11, 91, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    found = i + 3;
                }
            }

            for(int i = 0; i < 2; ++i) {
                if (this.game.hitTest(i * 86 + 11, 131, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    found = i + 5;
                }
            }

            for(int i = 0; i < 2; ++i) {
                if (this.game.hitTest(i * 86 + 11, 171, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    found = i + 7;
                }
            }

            return found;
        } else {
            return found;
        }
    }
}
