package unnamed;

/**
 * Bounty and item-slot screen. Input is routed through mode (which handler runs) and mode2 (the
 * step inside that handler); both must be set before the first update.
 */
public class BountyScreen implements ListCallback, Paintable, BattleRenderer, SlotDrawer {
    static int scratchA;
    static int scratchB;
    static int scratchC;
    static int firstSlotX = 181;
    static int barWidth = 171;
    static int buttonRowX = 161;
    static int buttonHeight = 161;
    static int slotSpacingX = 100;
    static int slotSpacingY = 70;
    static int firstSlotY = 233;
    static int panelHeight = 420;
    static int highlightHeight = 150;
    private static final String[] actionLabels = {
        "\u5bc4\u5b58",
        "\u53d6\u51fa",
        "\u53d6\u6d88"
    };
    private ButtonGroup mainListBox;
    private ButtonGroup targetListBox;
    private ButtonGroup playerListBox;
    private ButtonGroup detailBox;
    private ButtonGroup subListBox;
    private ButtonGroup pageListBox;
    private ButtonGroup popupListBox;
    private ButtonGroup infoListBox;
    private ItemSelector itemSelector;
    private ShopPanel shopPanel;
    private String[] labels;
    private String[] details;
    private String[] option;
    private int[] values;
    private int filterType;
    private int selectedIndex;
    private int scrollTop;
    private byte typeCode;
    private byte subTypeCode;
    private byte levelCode;
    private boolean enabled;
    private int posX;
    private int mode;
    private int subMode;
    public int flagValue;
    private PetPanel bankView;
    private boolean awaitingClose;
    private int slotCount;
    private Item[] categoryItems;
    private int panelType;
    private Item heldItem;
    private FriendEntry[] disciples;
    private int dCount;
    private int sortTab;
    private int pageIndex;
    private String[] menuNames;
    private Bounds[] npcList;
    private int frameCounter;
    private int itemCount;
    private int lastGridIndex;
    private int countdownBase;
    private String label;
    private long lastTime;
    private boolean timerActive;
    private int lastGridRow;
    private Hero[] heroes;
    private int heroCount;
    public String targetName;
    public int optionCount;
    public int mode2;
    public int cursorX;
    public ForgeRecipe session;
    String hint;
    ButtonGroup listBox;
    InfoWidget listPanel;
    InfoWidget bottomOverlay;
    private int[] selectedSlots = new int[5];
    private int[] slotAmounts = new int[5];
    boolean closed = false;
    boolean active = true;
    private int lastItemIndex;
    private int lastPage;
    private int lastRow;
    String[] columnTitles;
    private int[] pairValues;
    private String[] actionNames;
    GameEngine screen;
    MessageDialog dialog;
    private int state;

    public BountyScreen(GameEngine engine) {
        this.lastItemIndex = -1;
        this.lastPage = -1;
        this.lastRow = -1;
        this.columnTitles = new String[]{
            "\u72b6\u6001",
            "\u7b49\u7ea7",
            "\u8d4f\u91d1"
        };
        this.pairValues = new int[2];
        this.actionNames = new String[]{
            "\u91c7\u96c6",
            "\u4fee\u7f2e",
            "\u63d0\u901f"
        };
        Tools.logDebug("---interAct cons ");
        this.screen = engine;
        // A slot value of -1 means "nothing chosen". The send paths rely on this: they skip or
        // pass through negative entries.
        for (int slot = 0; slot < 5; slot++) {
            this.selectedSlots[slot] = -1;
        }
        if (this.dialog == null) {
            this.dialog = new MessageDialog();
        }
        // State starts at -1 and a waiting message is shown until the screen data has been filled
        // in.
        this.state = -1;
        this.dialog.showMessage("\u8bf7\u7a0d\u5019...");
    }

    /**
     * Single-slot flow. Step 1 waits for confirm or cancel, or opens the picker when the slot is
     * touched or the 65536 flag is set. Step 2 waits for the picker to finish. Confirm always
     * sends a quantity of 1.
     */
    private void handleSingleSlotA() {
        if (this.mode2 == 1) {
            this.screen.disconnect();
            // The picker opens either when the 65536 flag is set or when the slot area at
            // firstSlotX, firstSlotY is hit. Only when neither is true are keys passed to the
            // dialog.
            if (!this.screen.hasFlag(65536) && !this.screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    this.screen.sendPetTwoValues(1, this.selectedSlots[0], 1);
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }
                this.itemSelector.start(0);
                this.mode2 = 2;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.isDone()) {
                int chosen = this.itemSelector.getChosenIndex();
                // slots past the unlocked package rows cannot be used
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showWarning("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    // The range check is repeated so that negative indices, such as a cancelled
                    // pick, fall through without changing the selection. Empty slots are ignored
                    // as well.
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots && GameEngine.getHero().getPackItem(chosen) != null) {
                        this.selectedSlots[0] = chosen;
                    }
                    // Returning to step 1 happens on every valid or cancelled pick, whether or not
                    // a slot was stored.
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Same flow as handleSingleSlotA, except that the picker is started with argument 1 and the
     * chosen quantity is stored in slotAmounts[0], which is then sent on confirm.
     */
    private void handleSlotWithQuantity() {
        if (this.mode2 == 1) {
            this.screen.disconnect();
            if (!this.screen.hasFlag(65536) && !this.screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    this.screen.sendPetTwoValues(1, this.selectedSlots[0], this.slotAmounts[0]);
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }
                this.itemSelector.start(1);
                this.mode2 = 2;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.isDone()) {
                int chosen = this.itemSelector.getChosenIndex();
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showWarning("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots && GameEngine.getHero().getPackItem(chosen) != null) {
                        this.selectedSlots[0] = chosen;
                        // The quantity is only updated together with a valid slot, so
                        // slotAmounts[0] always belongs to selectedSlots[0].
                        this.slotAmounts[0] = this.itemSelector.getQuantity();
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Unlike the other single-slot handlers, this one does not call disconnect before reading
     * input, and it builds the picker without the extra argument.
     */
    private void handleSlotPick() {
        if (this.mode2 == 1) {
            if (!this.screen.hasFlag(65536) && !this.screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    this.screen.sendPetTwoValues(1, this.selectedSlots[0], 1);
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen);
                }
                this.itemSelector.start(0);
                this.mode2 = 2;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.isDone()) {
                int chosen = this.itemSelector.getChosenIndex();
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showWarning("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(chosen);
                        if (item != null) {
                            this.selectedSlots[0] = chosen;
                            // A non-tradable item is still selected, but dropSlot is also called
                            // for it immediately, while the picker result is handled.
                            if (!item.isTradable()) {
                                this.screen.dropSlot(chosen);
                            }
                        }
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Same steps as handleSlotPick, but with disconnect first and the picker created with argument
     * 1.
     */
    private void handleSlotUnequip() {
        if (this.mode2 == 1) {
            this.screen.disconnect();
            if (!this.screen.hasFlag(65536) && !this.screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    this.screen.sendPetTwoValues(1, this.selectedSlots[0], 1);
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }
                this.itemSelector.start(0);
                this.mode2 = 2;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.isDone()) {
                int chosen = this.itemSelector.getChosenIndex();
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showWarning("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(chosen);
                        if (item != null) {
                            this.selectedSlots[0] = chosen;
                            if (!item.isTradable()) {
                                this.screen.dropSlot(chosen);
                            }
                        }
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Three slots side by side, spaced slotSpacingX apart starting at buttonRowX. The first touch
     * on a slot selects it; a second touch on the same slot opens the picker for it.
     */
    private void handleRowSlotsThree() {
        int slot;
        if (this.mode2 == 1) {
            this.screen.disconnect();
            boolean reselected = false;
            for (slot = 0; slot < 3; ++slot) {
                if (this.screen.hitTest(buttonRowX + slotSpacingX * slot, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    if (this.selectedIndex != slot) {
                        this.selectedIndex = slot;
                    } else {
                        reselected = true;
                    }
                }
            }
            // touching the selected slot again opens the item picker
            if (reselected || this.screen.hasFlag(65536)) {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }
                this.itemSelector.start(0);
                this.mode2 = 2;
                return;
            }
            ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                // Only slots that have been set are packed to the front of ids. With slots {5, -1,
                // 9}, ids becomes {5, 9} and count is 2.
                int[] ids = new int[3];
                int count = 0;
                for (int i = 0; i < 3; ++i) {
                    if (this.selectedSlots[i] >= 0) {
                        ids[count] = this.selectedSlots[i];
                        ++count;
                    }
                }
                this.screen.sendItemIds(1, ids, count);
                return;
            }
            if (result.type == 1) {
                this.screen.sendByteThirteen(0);
                return;
            }
            // Result types 6 and 7 move the selection left and right, clamped to 0..2.
            if (result.type == 6) {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                }
                return;
            }
            if (result.type == 7) {
                if (this.selectedIndex < 2) {
                    ++this.selectedIndex;
                }
                return;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.isDone()) {
                slot = this.itemSelector.getChosenIndex();
                if (slot >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showWarning("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (slot >= 0 && slot < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(slot);
                        if (item != null) {
                            // The pick is stored in whichever slot is currently selected, not
                            // always slot 0.
                            this.selectedSlots[this.selectedIndex] = slot;
                            if (!item.isTradable()) {
                                this.screen.dropSlot(slot);
                            }
                        }
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Split or convert flow. awaitingClose is checked before mode2, so while it is set, any
     * confirm or cancel only closes the screen.
     */
    private void handleSplitItem() {
        if (this.awaitingClose) {
            ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2 || result.type == 1) {
                this.awaitingClose = false;
                this.screen.sendByteThirteen(0);
            }
        } else if (this.mode2 == 1) {
            this.screen.disconnect();
            if (!this.screen.hasFlag(65536) && !this.screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    // Confirming needs a chosen item. The option list is sized by that item's
                    // attrCount, and the dialog calls back into this screen. Step 3 then handles
                    // the selection.
                    if (this.selectedSlots[0] >= 0) {
                        this.mode2 = 3;
                        // The array holds attrCount null entries, one per attribute of the chosen
                        // item.
                        String[] attributes = new String[GameEngine.getHero().getPackItem(this.selectedSlots[0]).attrCount];
                        this.dialog.showOptions("\u9009\u62e9\u5c5e\u6027", attributes, null, this);
                    } else {
                        this.showNotice("\u62c6\u5206\u524d\u8bf7\u9009\u62e9\u8981\u62c6\u5206\u7684\u88c5\u5907\uff01");
                    }
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }
                this.itemSelector.start(0);
                this.mode2 = 2;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.isDone()) {
                int chosen = this.itemSelector.getChosenIndex();
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showWarning("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(chosen);
                        if (item != null) {
                            this.selectedSlots[this.selectedIndex] = chosen;
                            if (!item.isTradable()) {
                                this.screen.dropSlot(chosen);
                            }
                        }
                    }
                    this.mode2 = 1;
                }
            }
        } else if (this.mode2 == 3) {
            this.updateConvertSelection();
        }
    }

    /**
     * Two slots stacked vertically, 70 pixels apart at firstSlotX. Touch, reselect and send behave
     * as in handleRowSlotsThree.
     */
    private void handleRowSlotsTwo() {
        int slot;
        if (this.mode2 == 1) {
            this.screen.disconnect();
            boolean reselected = false;
            for (slot = 0; slot < 2; ++slot) {
                if (this.screen.hitTest(firstSlotX, firstSlotY + slot * 70, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    if (this.selectedIndex != slot) {
                        this.selectedIndex = slot;
                    } else {
                        reselected = true;
                    }
                }
            }
            if (reselected || this.screen.hasFlag(65536)) {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }
                this.itemSelector.start(0);
                this.mode2 = 2;
                return;
            }
            ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                // As in the three-slot case, unset entries are skipped, so count can be 0, 1 or 2.
                int[] ids = new int[2];
                int count = 0;
                for (int i = 0; i < 2; ++i) {
                    if (this.selectedSlots[i] >= 0) {
                        ids[count] = this.selectedSlots[i];
                        ++count;
                    }
                }
                this.screen.sendItemIds(1, ids, count);
                return;
            }
            if (result.type == 1) {
                this.screen.sendByteThirteen(0);
                return;
            }
            // This layout uses result types 3 and 4 for moving the selection up and down, where
            // the horizontal layouts use 6 and 7.
            if (result.type == 3) {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                }
                return;
            }
            if (result.type == 4) {
                if (this.selectedIndex < 2) {
                    ++this.selectedIndex;
                }
                return;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.isDone()) {
                slot = this.itemSelector.getChosenIndex();
                if (slot >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showWarning("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (slot >= 0 && slot < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(slot);
                        if (item != null) {
                            this.selectedSlots[this.selectedIndex] = slot;
                            if (!item.isTradable()) {
                                this.screen.dropSlot(slot);
                            }
                        }
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Maps mode to its handler. Modes 7 and 11 share the split flow, and modes 8 and 9 share the
     * two-slot flow. Any other value does nothing.
     */
    private void dispatchMode() {
        if (this.mode == 1) {
            this.handleSingleSlotA();
        } else if (this.mode == 2) {
            this.updateDoubleSelection();
        } else if (this.mode == 3) {
            this.handleSlotWithQuantity();
        } else if (this.mode == 4) {
            this.handleSlotPick();
        } else if (this.mode == 5) {
            this.handleSlotUnequip();
        } else if (this.mode == 6) {
            this.handleRowSlotsThree();
        } else if (this.mode == 7 || this.mode == 11) {
            this.handleSplitItem();
        } else if (this.mode == 8 || this.mode == 9) {
            this.handleRowSlotsTwo();
        } else if (this.mode == 10) {
            this.handleGridSlotsThree();
        }
    }

    /**
     * Three horizontal slots like handleRowSlotsThree, but the pick does not check tradability.
     */
    private void handleGridSlotsThree() {
        int chosen;
        int slot;
        if (this.mode2 == 1) {
            this.screen.disconnect();
            boolean reselected = false;
            for (slot = 0; slot < 3; ++slot) {
                if (this.screen.hitTest(buttonRowX + slotSpacingX * slot, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    if (this.selectedIndex != slot) {
                        this.selectedIndex = slot;
                    } else {
                        reselected = true;
                    }
                }
            }
            if (reselected || this.screen.hasFlag(65536)) {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }
                this.itemSelector.start(0);
                this.mode2 = 2;
                return;
            }
            ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                // All three entries are sent as they are, with a fixed count of 3. Unset slots
                // therefore go out as -1 instead of being compacted.
                this.screen.sendItemIds(1, this.selectedSlots, 3);
                return;
            }
            if (result.type == 1) {
                this.screen.sendByteThirteen(0);
                return;
            }
            if (result.type == 6) {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                }
                return;
            }
            if (result.type == 7) {
                if (this.selectedIndex < 2) {
                    ++this.selectedIndex;
                }
                return;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.isDone()) {
                chosen = this.itemSelector.getChosenIndex();
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showWarning("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots && GameEngine.getHero().getPackItem(chosen) != null) {
                        this.selectedSlots[this.selectedIndex] = chosen;
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Scrolling list of rows. Only three rows are hit-tested, from scrollTop up to scrollTop + 2,
     * with row y = highlightHeight + slotSpacingY * (row - scrollTop). For example, scrollTop 4
     * puts row 5 at 150 + 70 = 220.
     */
    private void handleItemList() {
        int row;
        this.screen.disconnect();
        boolean reselected = false;
        // three rows are visible, starting at scrollTop
        for (row = this.scrollTop; row < this.scrollTop + 3; ++row) {
            if (this.screen.hitTest(firstSlotX, highlightHeight + slotSpacingY * (row - this.scrollTop), ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                if (this.selectedIndex != row) {
                    Tools.logDebug("interact handleCItem ---cursel  = " + this.selectedIndex);
                    this.selectedIndex = row;
                } else {
                    reselected = true;
                }
                // The loop stops at the first row hit, so only one row can change the selection
                // per touch.
                break;
            }
        }
        if (!reselected && !this.screen.hasFlag(65536)) {
            ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                Tools.logDebug("interact handleCItem 1---");
                this.screen.requestPetData(1, this.selectedIndex);
            } else if (result.type == 1) {
                this.screen.sendByteThirteen(0);
            } else {
                // The scroll bar is read only when the dialog returned neither confirm nor cancel.
                // Result types 3, 4 and 11 all carry the new top row in value.
                InputResult scrollResult = PetMenu.getNoticeInstance().onTouch(MainCanvas.getInstance().heroState);
                if (scrollResult.type == 3) {
                    this.scrollTop = scrollResult.value;
                } else if (scrollResult.type == 4) {
                    this.scrollTop = scrollResult.value;
                } else if (scrollResult.type == 11) {
                    this.scrollTop = scrollResult.value;
                }
            }
        } else {
            // Touching the already selected row, or having the 65536 flag set, requests the data
            // at once without waiting for a confirm.
            Tools.logDebug("interact handleCItem 2---");
            this.screen.requestPetData(1, this.selectedIndex);
        }
    }

    /**
     * In this handler step 0 is the main view and step 1 is the picker, one lower than in the
     * other slot handlers.
     */
    private void handleSlotMove() {
        int chosen;
        if (this.mode2 == 0) {
            this.screen.disconnect();
            // The third-column slot opens the picker only when panelType is 4. In other panel
            // types only the 65536 flag opens it.
            if ((this.panelType != 4 || !this.screen.hitTest(buttonRowX + slotSpacingX * 2, highlightHeight, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) && !this.screen.hasFlag(65536)) {
                ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    this.screen.requestPetData(1, this.selectedSlots[0]);
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }
                this.itemSelector.start(0);
                this.mode2 = 1;
            }
        } else if (this.mode2 == 1) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.isDone()) {
                chosen = this.itemSelector.getChosenIndex();
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showWarning("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(chosen);
                        if (item != null) {
                            this.selectedSlots[0] = chosen;
                            if (!item.isTradable()) {
                                this.screen.dropSlot(chosen);
                            }
                        }
                    }
                    // Returning to step 0 here corresponds to returning to step 1 in the other
                    // handlers.
                    this.mode2 = 0;
                }
            }
        }
    }

    /**
     * Step 0 reads the player list, and a confirm opens a one-entry popup. Step 1 waits on that
     * popup. Confirming sends the selected entry's id and then closes the screen.
     */
    private void handleViewPlayer() {
        this.screen.flushBuffer();
        if (this.mode2 == 0) {
            ClickResult result = this.playerListBox.handleKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                PopupManager.getInstance().showMenu(0, 0, new String[]{"\u67e5\u770b\u73a9\u5bb6"}, true);
                this.mode2 = 1;
            } else if (result.type == 1) {
                this.screen.sendByteThirteen(0);
            }
        } else if (this.mode2 == 1) {
            ClickResult menuResult = PopupManager.getInstance().pollResult(MainCanvas.getInstance().heroState);
            if (menuResult.type == 2) {
                // This indexes disciples by the list's current selection, so the list and the
                // array must stay in the same order.
                this.screen.sendCommandTwenty(3, this.disciples[this.playerListBox.getSelectedIndex()].id);
                this.screen.sendByteThirteen(0);
            } else if (menuResult.type == 1) {
                this.mode2 = 0;
            }
        }

    }

    /**
     * When there is no target list, only the 131072 or 262144 flags close the screen.
     */
    private void handleConfirmTask() {
        this.screen.flushBuffer();
        if (this.targetListBox != null) {
            ClickResult result = this.targetListBox.handleKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                // A dCount of 0 means the list has no real entries, so selecting it closes the
                // screen instead of requesting data.
                if (this.dCount != 0) {
                    this.screen.requestPetData(1, this.disciples[result.value].id);
                } else {
                    this.screen.sendByteThirteen(0);
                }
            } else if (result.type == 1) {
                this.screen.sendByteThirteen(0);
            }
        } else if (this.screen.hasFlag(131072) || this.screen.hasFlag(262144)) {
            this.screen.sendByteThirteen(0);
        }
    }


    /**
     * Step 0 is the sortable list, step 1 is the row popup menu and step 2 is the detail dialog.
     * Both popup and dialog confirm request data for the row selected in detailBox.
     */
    private void handleTaskMenu() {
        int selected;
        this.screen.flushBuffer();
        if (this.mode2 == 1) {
            ClickResult menuResult = PopupManager.getInstance().pollResult(MainCanvas.getInstance().heroState);
            if (2 == menuResult.type) {
                if (menuResult.value == 0) {
                    this.mode2 = 2;
                    selected = this.detailBox.getSelectedIndex();
                    // remaining time is kept in minutes
                    String text = new StringBuffer().append("\u76ee\u6807: " + this.disciples[selected].name).append('|').append("\u7b49\u7ea7: " + this.disciples[selected].level).append('|').append("\u72b6\u6001: " + (this.disciples[selected].online == 1 ? "\u5728\u7ebf" : "\u79bb\u7ebf")).append('|').append("\u4efb\u52a1\u72b6\u6001:" + (this.disciples[selected].taskState == 1 ? "\u5df2\u9886" : "\u672a\u9886")).append('|').append("\u5931\u6548\u65f6\u95f4:" + this.disciples[selected].remainMinutes / 60 / 24 + "\u5929" + this.disciples[selected].remainMinutes / 60 % 24 + "\u5c0f\u65f6" + this.disciples[selected].remainMinutes % 60 + "\u5206").append('|').append("\u8d4f\u91d1: " + this.disciples[selected].reward).append('|').toString();
                    this.dialog.showOptionsWithLabels("\u901a\u7f09\u4ee4", null, new String[]{
                        "\u9886\u53d6",
                        "\u53d6\u6d88"
                    }, text, null);
                } else {
                    selected = this.detailBox.getSelectedIndex();
                    this.screen.requestPetData(1, this.disciples[selected].id);
                    this.mode2 = 0;
                }
            } else if (menuResult.type == 1) {
                this.mode2 = 0;
            }
        } else if (this.mode2 == 2) {
            ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
            if (2 == result.type) {
                selected = this.detailBox.getSelectedIndex();
                this.screen.requestPetData(1, this.disciples[selected].id);
                this.mode2 = 0;
            } else if (result.type == 1) {
                this.mode2 = 0;
            }
        } else if (this.mode2 == 0) {
            // sort tabs on the left side
            for (int tab = 0; tab < 3; ++tab) {
                if (this.screen.hitTest(19, tab * 71 + 70, 91, 47, false) && this.sortTab != tab) {
                    this.sortTab = tab;
                    if (tab == 0) {
                        this.moveOnlineFirst();
                    } else if (tab == 1) {
                        this.sortByName();
                    } else if (tab == 2) {
                        this.sortByRewardDesc();
                    }
                    // After the disciples have been re-sorted, the list selection goes back to the
                    // top so that it does not point at a moved entry.
                    this.detailBox.setSelectedIndex(0);
                }
            }
            if (this.detailBox != null) {
                ClickResult listResult = this.detailBox.handleKey(MainCanvas.getInstance().heroState);
                if (listResult.type == 2) {
                    // With the 131072 flag set, a list confirm requests data at once, skipping the
                    // popup.
                    if (this.screen.hasFlag(131072)) {
                        this.screen.requestPetData(1, this.disciples[listResult.value].id);
                    } else if (this.dCount != 0) {
                        this.mode2 = 1;
                        // The popup is placed level with the selected visible row: relativeIndex *
                        // Tools.cellSize + 90.
                        selected = this.detailBox.getRelativeIndex() * Tools.cellSize + 90;
                        String[] menu = new String[]{
                            "\u67e5\u770b\u8be6\u60c5",
                            "\u9886\u53d6\u4efb\u52a1"
                        };
                        PopupManager.getInstance().showMenu(350, selected, menu, true);
                    } else {
                        this.screen.sendByteThirteen(0);
                    }
                } else if (listResult.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            }

        }
    }

}
