/*
 * Runs a family of server-driven interaction screens from one object. handlePacket reads an op
 * code, loads the data that screen needs into shared fields and sets state; runState then routes
 * each frame's input by that same state, and render routes the drawing. Inside a state, mode picks
 * a variant (the item-submit and smith screens) and mode2 picks the step, such as list, popup
 * menu, dialog, bag picker or number pad. Replies go back through GameEngine calls: most often
 * requestPetData or sendPetTwoValues for a choice, and sendByteThirteen(0) to close. Fields such
 * as selectedIds, selectedIndex, disciples and items are reused between states, so each op resets
 * what its own screen reads, and the drawing callbacks (draw2, drawWith, draw, drawItemIn) branch
 * on state as well. The static slot positions that both drawing and hit tests use come from
 * loadLayout.
 */
package unnamed;

import util.MainMidlet;

/**
 * Bounty and item-slot screen. Input is routed through mode (which handler runs) and mode2 (the
 * step inside that handler); both must be set before the first update.
 * <p>
 * Screen for the bounty board, crystal shop, pet and item storage, skill learning and pack-slot
 * selection; mode2 holds each screen's sub-state and is reset to 0 or 1 when a dialog or menu
 * closes.
 * <p>
 * Panels for item forging, crafting and timed questions, drawn by state.
 */
public class BountyScreen implements ListCallback, Paintable, BattleRenderer, SlotDrawer {
    /**
     * One less than the number of grid rows drawn under the item description in drawPanel, since
     * drawPanel draws cursorX2 + 1 rows. loadLayout sets 6 for layout 0 and 5 for layout 1.
     */
    static int cursorX2;
    /**
     * Width of the description rows that drawPanel draws with drawGridRows: 337 in layout 0 and
     * 225 in layout 1, as set by loadLayout.
     */
    static int lastGridIndex;
    static int cursorY;
    // 单槽 / 三槽的起始 X
    // Slot positions and spacing
    static int firstSlotX = 181;
    // 双槽的 X
    static int barWidth = 171;
    /**
     * X of the first slot in the rows of three that start left of firstSlotX. These are the mode 6
     * and mode 10 smith screens, the state 16 material list and the state 33 tip buttons. With the
     * default values the three slots sit at 161, 261 and 361.
     */
    static int buttonRowX = 161;
    static int buttonHeight = 161;
    // 三槽横向间距
    static int slotSpacingX = 100;
    // 双槽纵向间距
    static int slotSpacingY = 70;
    // 选择槽 Y
    static int firstSlotY = 233;
    /** Width given to wrapped text. */
    static int textPanelHeight = 420;
    /**
     * Y of the first row of the three-row item list in state 15, and of the separately drawn
     * material slot in state 16. On wide layout-0 screens loadLayout adds offsetY to it.
     */
    static int highlightHeight = 150;
    /**
     * Rows visible at once in the state 29 list that moveCursor handles. The rows sit 26 pixels
     * apart, starting at y 64.
     */
    private static final int PLAYER_PAGE_SIZE = 9;
    /**
     * Popup labels picked through choiceIds in handleMenuInput. Index 0 is offered for an empty
     * open pet slot and index 1 for an occupied one, and index 2 is the last entry of every popup.
     * The popup's result is the position in that two-entry list, not this index.
     */
    private static final String[] actionLabels = {
        "\u5bc4\u5b58",
        "\u53d6\u51fa",
        "\u53d6\u6d88"
    };
    // 可学习技能列表
    private ButtonGroup shopButtons;
    /**
     * List for state 24, built by op 24. It is null when the packet has no entries, and
     * handleConfirmTask then only waits for the 131072 or 262144 flag to close.
     */
    private ButtonGroup targetListBox;
    /**
     * Player list for state 17, rebuilt by each op 17 with one row per entry in disciples.
     */
    private ButtonGroup rankView;
    // 通缉榜列表
    private ButtonGroup detailBox;
    /**
     * Guild shop list for state 21. It is built only when op 21 sends at least one entry, which is
     * why paintGuildShop and updateSecondaryMenu check it for null.
     */
    private ButtonGroup donateView;
    // 晶石商店列表
    private ButtonGroup costWidget;
    /**
     * History list for state 23, built from itemNames when op 23 sends a non-zero count.
     */
    private ButtonGroup dropSelector;
    /**
     * Selector shared by the state 19 and state 31 lists. It is null when the list is empty, and
     * their handlers then close on the 131072 or 262144 flag.
     */
    private ButtonGroup confirmSelector;
    // 背包格选择器
    private ItemSelector itemSelector;
    /**
     * Purchase panel built by op 4. State 4 draws it, and updateQuantityPanel polls it until it
     * reports that it is done.
     */
    private ShopPanel inventoryRef;
    /**
     * Option texts from ops 2, 33 and 35, parallel to levelCosts. Before storing each entry, op 2
     * strips any bracketed prefix from it.
     */
    private String[] options;
    /**
     * Text after the comma in an op 2 option's bracketed prefix, or null when the option has no
     * prefix. In state 2 runState takes the extra path only when both this and menuLabels are
     * non-null for the chosen row.
     */
    private String[] smsTexts;
    /**
     * Text before that comma, parallel to smsTexts and null in the same cases.
     */
    private String[] menuLabels;
    /**
     * Per-option value sent back with requestPetData when a row of an op 2, 33 or 35 list is
     * chosen. In op 33, the values 5, 6 and 7 also switch on the tip buttons.
     */
    private int[] levelCosts;
    /**
     * Pet code filter from op 6. A value of 0 lets every pet in the bag into the list; any other
     * value keeps only the pets whose code matches.
     */
    private int filterType;
    // 当前选中项
    private int selectedIndex;
    /**
     * First visible row of the scrolling lists (state 15 and the state 29 list). The handlers move
     * it together with selectedIndex so the selection stays inside the visible window.
     */
    private int scrollOffset;
    // 物品信息滚动位置
    private byte infoScroll;
    // 物品信息每页行数
    private byte infoPageLines;
    // 物品信息总行数
    private byte flagB;
    /**
     * One-shot guard for replies that must go out only once per screen. handlePacket clears it for
     * every incoming packet, so once a choice is sent, further confirms are ignored until the
     * server answers.
     */
    private boolean choiceSent;
    private int cursorIndex;
    /**
     * Variant within a state. It is the item-submit type in state 3, where it is also handed to
     * the picker as its confirm mode. It is the smith service in state 14, values 1 to 11, which
     * dispatchMode routes. In state 10 it is 0 for a deposit and anything else for a withdrawal.
     */
    private int mode;
    // 通缉方式 (0 = 通缉令, 1 = 金币)
    private int appraisalFee;
    public int flagValue;
    /**
     * Pet picker opened from an empty storage slot in state 30. It exists only after that menu
     * choice, and step 2 of handleMenuInput relies on it.
     */
    private PetPanel bankView;
    /**
     * True while a notice from showNotice is on screen. Handlers that see it read only the
     * notice's dismissal, and clearing the flag is their job.
     */
    private boolean awaitingChoice;
    /**
     * Slot count for state 3, from op 3, drawn and hit-tested from firstSlotX. It indexes the
     * five-entry selectedIds and cascadeIds, so it must be at most 5. Op 22 reuses it for the
     * guild fund limit.
     */
    private int slotCount;
    // 仓库物品，每页 18 格
    // Loaded Items
    private Item[] items;
    /**
     * Number of entries in items. The exception is op 11, where readItems sets it to the last
     * stored slot index plus one; updateInventory hit-tests min(itemCount, 18) cells.
     */
    private int itemCount;
    /**
     * Result item of the op 16 recipe, drawn at the top of the state 16 content.
     */
    private Item heldItem;
    /**
     * Shared row array for many list screens: ops 17, 19, 21, 24, 26, 27, 29 and 31. Each op fills
     * different FriendEntry fields, so a drawer or handler may read only the fields that its own
     * op wrote.
     */
    private FriendEntry[] disciples;
    /**
     * Number of real rows in disciples. The array can be longer: op 19 pads it to whole pages, op
     * 24 keeps at least 20 entries, and op 29 puts a totals entry at exactly this index.
     */
    private int disciplesCount;
    // 通缉榜当前标签
    private int lastPage;
    /**
     * Page number from the last op 19 packet; handleNextPage asks for pageIndex + 1.
     */
    private int pageIndex;
    /**
     * History lines from op 23, which drawItemIn shows numbered from 1.
     */
    private String[] itemNames;
    /**
     * Learnable skills from op 8. In each entry, offsetX is the skill id used with findNpcById2
     * and indexOfAttr, and offsetY is the level that role.level must exceed. sizeX is the cost
     * checked against getPoints, and sizeY the cost checked against getMoney.
     */
    private Bounds[] npcList;
    /**
     * Number of skills read by op 8. It is used both as the length of npcList and as the row count
     * of the skill list.
     */
    private int frameCounter;
    /**
     * Tip buttons enabled by op 33. The bits 0x20, 0x40 and 0x80 are set when an option value of
     * 5, 6 or 7 arrives in a list of more than four options.
     */
    private int tipFlags;
    // Countdown in seconds
    private int countdownSeconds;
    /**
     * Number read by op 33 and placed in front of the question text. When the 30-second countdown
     * runs out, handleCountdown sends ten times this value.
     */
    private int countdownBase;
    /**
     * Score line that op 33 builds from the rank, the score and the top entries. State 33 draws it
     * under the dialog and scrolls it when it is wider than the space.
     */
    private String label;
    /**
     * Start time for the countdowns of states 33 and 35. Both recompute the seconds left from it
     * on every frame.
     */
    private long countdownStartMillis;
    /**
     * Set once a tip button has been used or op 34 has arrived. After that, tip taps are ignored
     * and only the last used button keeps its highlight colour.
     */
    private boolean menuHidden;
    // 仓库当前页
    // Page of the item list in the detail view, 18 items per page
    private int storagePage;
    /**
     * Stored pets for state 30. The array has at least six entries, so ids 101 to 106 and the six
     * grid cells can always index it; a null entry is an empty slot.
     */
    private Hero[] equipSlots;
    /**
     * Number of labels in the current state 30 popup; every place that sets it sets it to 2.
     */
    private int actionCode;
    // 发布通缉当前目标名
    public String targetName;
    /**
     * Number of options from op 2 or op 33. Ops 28 and 29 reset it to 0, and updateInputState
     * sends it with the publish request.
     */
    public int optionCount;
    // 各界面的子状态
    public int mode2;
    // 1 时绘制背包选择器
    public int cursorX;
    /**
     * Option tree from op 37. node is the current menu node; it starts at base, and selectEntry
     * moves it down one level.
     */
    public ForgeRecipe session;
    /**
     * Question text for state 33, prefixed by countdownBase.
     */
    String hint;
    /**
     * Answer list of state 33. Each frame, draw2 moves its top below the wrapped question text and
     * sets how many rows it shows.
     */
    ButtonGroup actionSelector;
    /**
     * Widgets drawn over the state 30 pet storage dialog. Op 30 builds both of them and passes
     * this object to them.
     */
    InfoWidget listPanelA;
    InfoWidget bottomOverlay;
    // 各选择槽对应的背包格，负数表示未选
    private int[] selectedIds = new int[5];
    /**
     * Quantity for each slot, parallel to selectedIds. It is filled from the picker's use count in
     * state 3 and in mode 3, and it is drawn only when above 1.
     */
    private int[] cascadeIds = new int[5];
    /**
     * Latch so that handleNextPage requests the next page of the state 19 list only once. Op 19
     * clears it when a page arrives.
     */
    boolean closed = false;
    /**
     * True when the last op 19 page was full (20 entries). handleNextPage asks for another page
     * only while this is true.
     */
    boolean blinkOn = true;
    // 悬赏金额
    private int amount;
    /**
     * Answer index from op 34, drawn in colour 255 in the state 33 list; -1 means no answer is
     * marked.
     */
    private int lastClickIndex;
    /**
     * Tip button (4 to 6) last used in state 33, highlighted once menuHidden is set; -1 means
     * none.
     */
    private int lastHoverIndex;
    // 通缉榜标签文字
    String[] tabNames;
    /**
     * Two indexes into actionLabels for the state 30 popup.
     */
    private int[] choiceIds;
    private String[] actionNames;
    GameEngine screen;
    /**
     * Dialog shared by most states for titles, messages and option lists. Most handlers treat its
     * resolveKey result type 2 as confirm and type 1 as cancel.
     */
    MessageDialog actionDispatcher;
    // State flags
    private int state;
    private String btnConfirm;

    /**
     * Starts in state -1 with a waiting message in the shared dialog. Every slot of selectedIds is
     * set to -1 so all item slots begin empty, and amount and both click indexes also start at -1.
     */
    public BountyScreen(GameEngine engine) {
        this.amount = -1;
        this.lastClickIndex = -1;
        this.lastHoverIndex = -1;
        this.tabNames = new String[]{
            "\u72b6\u6001",
            "\u7b49\u7ea7",
            "\u8d4f\u91d1"
        };
        this.choiceIds = new int[2];
        this.actionNames = new String[]{
            "\u91c7\u96c6",
            "\u4fee\u7f2e",
            "\u63d0\u901f"
        };
        Tools.logDebug("---interAct cons ");
        this.screen = engine;
        for (int slot = 0; slot < 5; slot++) {
            this.selectedIds[slot] = -1;
        }
        if (this.actionDispatcher == null) {
            this.actionDispatcher = new MessageDialog();
        }
        this.state = -1;
        this.actionDispatcher.showMessage("\u8bf7\u7a0d\u5019...");
    }

    /**
     * Mode 1 of state 14. In step 1 the dialog is up: touching the slot or the 65536 flag opens
     * the bag picker (step 2), confirm sends the chosen slot with a count of 1, and cancel closes.
     * In step 2 the picker's choice is stored only if it is a usable bag slot that holds an item,
     * and then the dialog returns.
     */
    private void handleSingleSlotA() {
        if (this.mode2 == 1) {
            this.screen.flushBuffer();
            if (!this.screen.hasFlag(65536) && !this.screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    this.screen.sendPetTwoValues(1, this.selectedIds[0], 1);
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }
                this.itemSelector.setConfirmMode(0);
                this.mode2 = 2;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.update()) {
                // The usable bag size is (packageLevel + 2) * 18 + packageSlots. With packageLevel
                // 1 and packageSlots 4 that is 58, so slot 58 and above only shows the message and
                // the picker stays open.
                int chosen = this.itemSelector.getPendingSlot();
                // slots past the unlocked package rows cannot be used
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showMessage("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    // A negative slot or an empty one leaves selectedIds[0] as it was, but the
                    // picker still closes back to step 1.
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots && GameEngine.getHero().getPackItem(chosen) != null) {
                        this.selectedIds[0] = chosen;
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Same flow as handleSingleSlotA, except that the picker is started with argument 1 and the
     * chosen quantity is stored in cascadeIds[0], which is then sent on confirm.
     */
    private void handleSlotWithQuantity() {
        // Step 1 flushes input and then reads the dialog unless the slot was touched. The quantity
        // sent on confirm is the one stored in step 2 together with the slot.
        if (this.mode2 == 1) {
            this.screen.flushBuffer();
            if (!this.screen.hasFlag(65536) && !this.screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    // Sends the bag slot together with the quantity that was picked with it. Both
                    // keep their previous values if the last pick was not valid.
                    this.screen.sendPetTwoValues(1, this.selectedIds[0], this.cascadeIds[0]);
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }
                // Confirm mode 1 is used only by this mode of state 14, and the pick below reads
                // getUseCount as well as the slot.
                this.itemSelector.setConfirmMode(1);
                this.mode2 = 2;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.update()) {
                int chosen = this.itemSelector.getPendingSlot();
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showMessage("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots && GameEngine.getHero().getPackItem(chosen) != null) {
                        this.selectedIds[0] = chosen;
                        // The quantity is only updated together with a valid slot, so
                        // cascadeIds[0] always belongs to selectedIds[0].
                        this.cascadeIds[0] = this.itemSelector.getUseCount();
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Mode 4 of state 14, with the same steps as handleSingleSlotA. The differences are that step
     * 1 does not flush input first, the picker is built with the one-argument constructor, and a
     * non-tradable pick also sends a detail request.
     */
    private void handleSlotPick() {
        if (this.mode2 == 1) {
            if (!this.screen.hasFlag(65536) && !this.screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    this.screen.sendPetTwoValues(1, this.selectedIds[0], 1);
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen);
                }
                this.itemSelector.setConfirmMode(0);
                this.mode2 = 2;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.update()) {
                int chosen = this.itemSelector.getPendingSlot();
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showMessage("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(chosen);
                        if (item != null) {
                            this.selectedIds[0] = chosen;
                            // A non-tradable item is still selected, and its details (16) are
                            // asked for at once, while the picker result is handled.
                            if (!item.isTradable()) {
                                this.screen.sendByteOneInt16(chosen);
                            }
                        }
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Mode 5 of state 14. The steps match handleSlotPick, except that step 1 flushes input before
     * reading and the picker is built with the extra argument 1.
     */
    private void handleSlotUnequip() {
        if (this.mode2 == 1) {
            this.screen.flushBuffer();
            if (!this.screen.hasFlag(65536) && !this.screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    this.screen.sendPetTwoValues(1, this.selectedIds[0], 1);
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }
                this.itemSelector.setConfirmMode(0);
                this.mode2 = 2;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.update()) {
                int chosen = this.itemSelector.getPendingSlot();
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showMessage("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(chosen);
                        if (item != null) {
                            this.selectedIds[0] = chosen;
                            if (!item.isTradable()) {
                                this.screen.sendByteOneInt16(chosen);
                            }
                        }
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Mode 6 of state 14, with three slots in a row. In step 1, a touch selects a slot, a second
     * touch on the selected slot (or the 65536 flag) opens the picker, and confirm sends the
     * filled slots. In step 2 the pick goes into the selected slot.
     */
    private void handleRowSlotsThree() {
        int slot;
        if (this.mode2 == 1) {
            this.screen.flushBuffer();
            boolean reselected = false;
            // Each slot is tested at buttonRowX + slotSpacingX * slot. Every slot is checked, with
            // no early exit, so selectedIndex ends on the last slot that was hit.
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
                this.itemSelector.setConfirmMode(0);
                this.mode2 = 2;
                return;
            }
            ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                // Only filled slots are sent, packed in order: selectedIds {-1, 12, 7} gives ids
                // {12, 7} with a count of 2, and an all-empty row sends a count of 0.
                int[] ids = new int[3];
                int count = 0;
                for (int i = 0; i < 3; ++i) {
                    if (this.selectedIds[i] >= 0) {
                        ids[count] = this.selectedIds[i];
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
            // Result types 6 and 7 step selectedIndex down or up by one, clamped to the range 0 to
            // 2.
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
            if (this.itemSelector.update()) {
                slot = this.itemSelector.getPendingSlot();
                if (slot >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showMessage("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (slot >= 0 && slot < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(slot);
                        if (item != null) {
                            // The pick goes into the currently selected slot. A non-tradable item
                            // also triggers the detail request sent with sendByteOneInt16.
                            this.selectedIds[this.selectedIndex] = slot;
                            if (!item.isTradable()) {
                                this.screen.sendByteOneInt16(slot);
                            }
                        }
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Split or convert flow. awaitingChoice is checked before mode2, so while it is set, any
     * confirm or cancel only closes the screen.
     */
    private void handleSplitItem() {
        // The notice check comes first so that an open notice swallows the key result before any
        // step handling.
        if (this.awaitingChoice) {
            ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2 || result.type == 1) {
                this.awaitingChoice = false;
                this.screen.sendByteThirteen(0);
            }
        } else if (this.mode2 == 1) {
            this.screen.flushBuffer();
            if (!this.screen.hasFlag(65536) && !this.screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    // Confirming with no item opens showNotice, which sets awaitingChoice. The
                    // next confirm or cancel then closes the screen instead of returning to this
                    // step.
                    if (this.selectedIds[0] >= 0) {
                        // Step 3 lists one row per attribute of the chosen item. The array holds
                        // only nulls; drawWith has the branch that draws these rows (state 14,
                        // modes 7 and 11, step 3), with this object passed as the dialog callback.
                        this.mode2 = 3;
                        String[] attributes = new String[GameEngine.getHero().getPackItem(this.selectedIds[0]).attributeCount];
                        this.actionDispatcher.showOptions("\u9009\u62e9\u5c5e\u6027", attributes, null, this);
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
                this.itemSelector.setConfirmMode(0);
                this.mode2 = 2;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.update()) {
                int chosen = this.itemSelector.getPendingSlot();
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showMessage("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(chosen);
                        if (item != null) {
                            this.selectedIds[this.selectedIndex] = chosen;
                            if (!item.isTradable()) {
                                this.screen.sendByteOneInt16(chosen);
                            }
                        }
                    }
                    this.mode2 = 1;
                }
            }
        } else if (this.mode2 == 3) {
            // Step 3 hands the key result to updateConvertSelection, which sends the chosen
            // attribute together with the item's bag slot.
            this.updateConvertSelection();
        }
    }

    /**
     * Modes 8 and 9 of state 14, with two slots stacked vertically. Touch, picker and confirm work
     * as in the three-slot row, but the slots are found by their Y position.
     */
    private void handleRowSlotsTwo() {
        int slot;
        if (this.mode2 == 1) {
            this.screen.flushBuffer();
            boolean reselected = false;
            for (slot = 0; slot < 2; ++slot) {
                // The slots are tested 70 pixels apart from firstSlotY: with the default 233 they
                // sit at 233 and 303.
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
                this.itemSelector.setConfirmMode(0);
                this.mode2 = 2;
                return;
            }
            ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                int[] ids = new int[2];
                int count = 0;
                for (int i = 0; i < 2; ++i) {
                    if (this.selectedIds[i] >= 0) {
                        ids[count] = this.selectedIds[i];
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
            // Result types 3 and 4 step between slot 0 and slot 1.
            if (result.type == 3) {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                }
                return;
            }
            if (result.type == 4) {
                if (this.selectedIndex < 1) {
                    ++this.selectedIndex;
                }
                return;
            }
        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.update()) {
                slot = this.itemSelector.getPendingSlot();
                if (slot >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showMessage("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (slot >= 0 && slot < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(slot);
                        if (item != null) {
                            this.selectedIds[this.selectedIndex] = slot;
                            if (!item.isTradable()) {
                                this.screen.sendByteOneInt16(slot);
                            }
                        }
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Routes state 14 input by mode. Modes 7 and 11 share the split flow and modes 8 and 9 the
     * two-slot flow; any other mode, such as 0, leaves the frame without handling input.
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
     * Mode 10 of state 14, with three slots in a row. Op 14 has already put the bag index of item
     * 616 into slot 2. Touch, keys and picker work as in mode 6.
     */
    private void handleGridSlotsThree() {
        int chosen;
        int slot;
        if (this.mode2 == 1) {
            this.screen.flushBuffer();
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
                this.itemSelector.setConfirmMode(0);
                this.mode2 = 2;
                return;
            }
            ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                // Unlike mode 6, this sends all three entries of selectedIds as they stand,
                // including any that are -1, with a fixed count of 3.
                this.screen.sendItemIds(1, this.selectedIds, 3);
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
            if (this.itemSelector.update()) {
                chosen = this.itemSelector.getPendingSlot();
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showMessage("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    // There is no detail request here. The pick is stored if the slot holds an
                    // item, whatever its tradability.
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots && GameEngine.getHero().getPackItem(chosen) != null) {
                        this.selectedIds[this.selectedIndex] = chosen;
                    }
                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Scrolling list of rows. Only three rows are hit-tested, from scrollOffset up to scrollOffset + 2,
     * with row y = highlightHeight + slotSpacingY * (row - scrollOffset). For example, scrollOffset 4
     * puts row 5 at 150 + 70 = 220.
     */
    private void handleItemList() {
        // Input for state 15. The list, its scroll bar and its three visible rows were set up by
        // op 15.
        int row;
        this.screen.flushBuffer();
        boolean reselected = false;
        // three rows are visible, starting at scrollOffset
        for (row = this.scrollOffset; row < this.scrollOffset + 3; ++row) {
            if (this.screen.hitTest(firstSlotX, highlightHeight + slotSpacingY * (row - this.scrollOffset), ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                if (this.selectedIndex != row) {
                    Tools.logDebug("interact handleCItem ---cursel  = " + this.selectedIndex);
                    this.selectedIndex = row;
                } else {
                    reselected = true;
                }
                // Only the first row that was hit counts.
                break;
            }
        }
        // A tap on a new row only moves the selection. A second tap on the selected row, or the
        // 65536 flag, requests that row at once.
        if (!reselected && !this.screen.hasFlag(65536)) {
            ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                Tools.logDebug("interact handleCItem 1---");
                // The row index itself, not an item id, is sent as the choice.
                this.screen.requestPetData(1, this.selectedIndex);
            } else if (result.type == 1) {
                this.screen.sendByteThirteen(0);
            } else {
                // Without a confirm or cancel, the shared notice scroll bar is polled. Its results
                // 3, 4 and 11 each carry the new first row, which is copied into scrollOffset.
                ClickResult scrollResult = ScrollBar.getNoticeInstance().onTouch(MainCanvas.getInstance().heroState);
                if (scrollResult.type == 3) {
                    this.scrollOffset = scrollResult.value;
                } else if (scrollResult.type == 4) {
                    this.scrollOffset = scrollResult.value;
                } else if (scrollResult.type == 11) {
                    this.scrollOffset = scrollResult.value;
                }
            }
        } else {
            Tools.logDebug("interact handleCItem 2---");
            this.screen.requestPetData(1, this.selectedIndex);
        }
    }

    /**
     * State 16, the recipe screen. Step 0 is the dialog: confirm sends the bag slot in
     * selectedIds[0], which op 16 fills when the first item of a four-entry recipe is found in the
     * bag and otherwise leaves at -1, and cancel closes. Step 1 is the picker, and its choice is
     * stored as in the state 14 flows.
     */
    private void handleSlotMove() {
        int chosen;
        if (this.mode2 == 0) {
            this.screen.flushBuffer();
            // The third-column slot opens the picker only when itemCount is 4. In other panel
            // types only the 65536 flag opens it.
            if ((this.itemCount != 4 || !this.screen.hitTest(buttonRowX + slotSpacingX * 2, highlightHeight, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) && !this.screen.hasFlag(65536)) {
                ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    this.screen.requestPetData(1, this.selectedIds[0]);
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }
                this.itemSelector.setConfirmMode(0);
                this.mode2 = 1;
            }
        } else if (this.mode2 == 1) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.update()) {
                chosen = this.itemSelector.getPendingSlot();
                if (chosen >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showMessage("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else {
                    if (chosen >= 0 && chosen < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(chosen);
                        if (item != null) {
                            this.selectedIds[0] = chosen;
                            if (!item.isTradable()) {
                                this.screen.sendByteOneInt16(chosen);
                            }
                        }
                    }
                    this.mode2 = 0;
                }
            }
        }
    }

    /**
     * State 17 player list. Confirm opens a one-entry popup; choosing that entry sends the
     * player's id with sendCommandTwenty(3, id) and then closes the screen, while cancelling the
     * popup returns to the list.
     */
    private void handleViewPlayer() {
        this.screen.flushBuffer();
        if (this.mode2 == 0) {
            ClickResult result = this.rankView.handleKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                PopupMenu.getInstance().show(0, 0, new String[]{"\u67e5\u770b\u73a9\u5bb6"}, true);
                this.mode2 = 1;
            } else if (result.type == 1) {
                this.screen.sendByteThirteen(0);
            }
        } else if (this.mode2 == 1) {
            ClickResult menuResult = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (menuResult.type == 2) {
                // Uses the list's current selection, so the entry that was selected when the popup
                // opened is the one sent.
                this.screen.sendCommandTwenty(3, this.disciples[this.rankView.getSelectedIndex()].id);
                this.screen.sendByteThirteen(0);
            } else if (menuResult.type == 1) {
                this.mode2 = 0;
            }
        }

    }

    /**
     * State 24 list. Confirm requests the chosen entry's id and cancel closes; without a list,
     * only the two flags are read.
     */
    private void handleConfirmTask() {
        this.screen.flushBuffer();
        if (this.targetListBox != null) {
            ClickResult result = this.targetListBox.handleKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                // A disciplesCount of 0 means the list has no real entries, so selecting it closes the
                // screen instead of requesting data.
                if (this.disciplesCount != 0) {
                    // result.value is the row index into disciples; the entry's id is what goes
                    // out.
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
     * State 26 board. Step 0 is the list with three sort tabs, step 1 a two-entry popup, and step
     * 2 a detail dialog. Both choices end in requesting the selected entry's id, either straight
     * away or after the dialog is confirmed.
     */
    private void handleTaskMenu() {
        int selected;
        this.screen.flushBuffer();
        if (this.mode2 == 1) {
            ClickResult menuResult = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (2 == menuResult.type) {
                // Choice 0 shows a detail dialog built from the selected entry. Any other choice
                // requests that entry directly and goes back to the list.
                if (menuResult.value == 0) {
                    this.mode2 = 2;
                    selected = this.detailBox.getSelectedIndex();
                    // remaining time is kept in minutes
                    String text = new StringBuffer().append("\u76ee\u6807: " + this.disciples[selected].name).append('|').append("\u7b49\u7ea7: " + this.disciples[selected].level).append('|').append("\u72b6\u6001: " + (this.disciples[selected].status == 1 ? "\u5728\u7ebf" : "\u79bb\u7ebf")).append('|').append("\u4efb\u52a1\u72b6\u6001:" + (this.disciples[selected].claimed == 1 ? "\u5df2\u9886" : "\u672a\u9886")).append('|').append("\u5931\u6548\u65f6\u95f4:" + this.disciples[selected].timeLeft / 60 / 24 + "\u5929" + this.disciples[selected].timeLeft / 60 % 24 + "\u5c0f\u65f6" + this.disciples[selected].timeLeft % 60 + "\u5206").append('|').append("\u8d4f\u91d1: " + this.disciples[selected].reward).append('|').toString();
                    // The detail text joins its fields with '|'. With a timeLeft of 1570 minutes
                    // the expiry part reads 1 day, 2 hours and 10 minutes: 1570 / 60 = 26 hours,
                    // 26 / 24 = 1, 26 % 24 = 2, and 1570 % 60 = 10.
                    this.actionDispatcher.showOptionsWithLabels("\u901a\u7f09\u4ee4", null, new String[]{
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
            ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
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
                // The tab rows are 71 pixels apart from y 70, so at 70, 141 and 212. Re-sorting
                // happens only when a different tab is touched, and the list selection then
                // returns to the top.
                if (this.screen.hitTest(19, tab * 71 + 70, 91, 47, false) && this.lastPage != tab) {
                    this.lastPage = tab;
                    if (tab == 0) {
                        this.moveOnlineFirst();
                    } else if (tab == 1) {
                        this.sortByLevelDesc();
                    } else if (tab == 2) {
                        this.sortByRewardDesc();
                    }
                    this.detailBox.setSelectedIndex(0);
                }
            }
            if (this.detailBox != null) {
                ClickResult listResult = this.detailBox.handleKey(MainCanvas.getInstance().heroState);
                if (listResult.type == 2) {
                    // If the 131072 flag is set in this frame, the chosen entry is requested at
                    // once. Otherwise a non-empty list opens the two-entry popup, and an empty
                    // list closes the screen.
                    if (this.screen.hasFlag(131072)) {
                        this.screen.requestPetData(1, this.disciples[listResult.value].id);
                    } else if (this.disciplesCount != 0) {
                        this.mode2 = 1;
                        // The popup's Y follows the row on screen: with a cellSize of 30 and
                        // relative row 2 it opens at 2 * 30 + 90 = 150.
                        selected = this.detailBox.getRelativeIndex() * Tools.cellSize + 90;
                        String[] menu = new String[]{
                            "\u67e5\u770b\u8be6\u60c5",
                            "\u9886\u53d6\u4efb\u52a1"
                        };
                        PopupMenu.getInstance().show(350, selected, menu, true);
                    } else {
                        this.screen.sendByteThirteen(0);
                    }
                } else if (listResult.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            }

        }
    }


    /**
     * State 27, a board with an editable amount. Step 0 is the sortable list, step 1 a three-entry
     * popup, step 2 the detail dialog, step 3 the amount editor drawn by drawBountyAmount, and
     * step 4 the number pad that feeds it.
     */
    private void updateMenuState() {
        screen.flushBuffer();
        if (mode2 == 1) {
            ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (2 == result.type) {
                int choice = result.value;
                int index = detailBox.getSelectedIndex();
                if (choice == 0) {
                    mode2 = 2;
                    StringBuffer buffer = new StringBuffer()
                            .append("\u76ee\u6807: " + disciples[index].name).append('|')
                            .append("\u7b49\u7ea7: " + disciples[index].level).append('|')
                            .append(new StringBuilder("\u72b6\u6001: ").append(disciples[index].status == 1 ? "\u5728\u7ebf" : "\u79bb\u7ebf").toString()).append('|')
                            .append(new StringBuilder("\u4efb\u52a1\u72b6\u6001:").append(disciples[index].claimed == 1 ? "\u5df2\u9886" : "\u672a\u9886").toString()).append('|')
                            .append("\u5931\u6548\u65f6\u95f4:" + disciples[index].timeLeft / 60 / 24 + "\u5929" + disciples[index].timeLeft / 60 % 24 + "\u5c0f\u65f6" + disciples[index].timeLeft % 60 + "\u5206").append('|')
                            .append("\u8d4f\u91d1: " + disciples[index].reward).append('|');
                    actionDispatcher.showOptionsWithLabels("\u901a\u7f09\u4ee4", null, new String[]{"\u9886\u53d6", "\u53d6\u6d88"}, buffer.toString(), null);
                } else if (choice == 1) {
                    // Choice 1 opens the amount editor, starting from the entry's current reward.
                    // Choice 2 sends the entry id with sendPetTwoValues(1, 2, id) and returns to
                    // the list.
                    mode2 = 3;
                    amount = disciples[index].reward;
                } else {
                    screen.sendPetTwoValues(1, 2, disciples[index].id);
                    mode2 = 0;
                }
            } else if (result.type == 1) {
                mode2 = 0;
            }
        } else if (mode2 == 2) {
            ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
            if (2 == result.type || result.type == 1) {
                mode2 = 0;
            }
        } else if (mode2 == 3) {
            screen.flushBuffer();
            int index = detailBox.getSelectedIndex();
            // In step 3, the 131072 flag sends the entry id and amount with sendPositionPacket.
            // Touching the 190 x 26 region that starts at the amount label, or the 65536 flag,
            // opens the number pad. The 262144 flag returns to the list without sending.
            if (!screen.hasFlag(131072)) {
                if (!screen.hitTest(172, 151, 190, 26, false) && !screen.hasFlag(65536)) {
                    if (screen.hasFlag(262144)) {
                        mode2 = 0;
                    }
                } else {
                    mode2 = 4;
                    // The pad is given the entry's current reward and the hero's money as its
                    // range arguments, and it reports back through this object.
                    PopupManager.getInstance().setInputRange(disciples[index].reward, GameEngine.getHero().getMoney(), "\u8f93\u5165\u91d1\u989d", this);
                    PopupManager.getInstance().showCaption("\u91d1\u94b1");
                }
            } else {
                screen.sendPositionPacket(1, 1, disciples[index].id, amount);
                mode2 = 0;
            }
        } else if (mode2 == 4) {
            ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
            // A confirmed pad value replaces amount. Either way the editor returns to step 3, so
            // the change can still be sent or dropped.
            if (2 == result.type) {
                amount = result.value;
                mode2 = 3;
            } else if (1 == result.type) {
                mode2 = 3;
            }
        } else if (mode2 == 0) {
            for (int i = 0; i < 3; i++) {
                if (screen.hitTest(19, i * 71 + 70, 91, 47, false) && lastPage != i) {
                    lastPage = i;
                    if (i == 0) {
                        moveOnlineFirst();
                    } else if (i == 1) {
                        sortByLevelDesc();
                    } else if (i == 2) {
                        sortByRewardDesc();
                    }
                    detailBox.setSelectedIndex(0);
                }
            }
            // Same tab sorting as in handleTaskMenu. Confirm on a non-empty list opens the
            // three-entry popup at x 200 beside the selected row; an empty list closes the screen.
            ClickResult result = detailBox.handleKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                if (disciplesCount != 0) {
                    mode2 = 1;
                    int menuY = detailBox.getRelativeIndex() * Tools.cellSize + 90;
                    String[] labels = new String[]{"\u67e5\u770b\u8be6\u60c5", "\u4fee\u6539\u8d4f\u91d1", "\u53d6\u6d88\u901a\u7f09"};
                    PopupMenu.getInstance().show(200, menuY, labels, true);
                    return;
                }
                screen.sendByteThirteen(0);
                return;
            }
            if (result.type == 1) {
                screen.sendByteThirteen(0);
            }
            return;
        }
    }

    /**
     * mode2 0 is the form, 1 is the target-source popup, and 2 is the number pad for the amount.
     * selectedIndex runs from 0 to 3.
     */
    private void updateInputState() {
        // The popup offers three ways to get a target name. A name that arrives later goes through
        // setTitle.
        if (mode2 == 1) {
            ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                int choice = result.value;
                // Choice 0 opens account dialog 33, and choices 1 and 2 send the two empty
                // requests. mode2 stays 1 after them; only a cancel here, or setTitle, brings the
                // form back.
                if (choice == 0) {
                    GameEngine.connection.openAccountDialog(33);
                } else if (choice == 1) {
                    screen.sendEmpty121();
                } else if (choice == 2) {
                    screen.sendEmpty42();
                }
            } else if (result.type == 1) {
                mode2 = 0;
            }
        } else if (mode2 == 2) {
            ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                amount = result.value;
                mode2 = 0;
            } else if (result.type == 1) {
                mode2 = 0;
            }
        } else if (mode2 == 0) {
            // The field X depends on the layout: 129 (plus offsetX on wide screens) in layout 0,
            // 81 in layout 1, and 129 for any other layout. btnY is the top of the method section.
            int btnX = 129;
            int btnY;
            if (MainCanvas.layoutMode == 0) {
                btnX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 129;
                btnY = (MainCanvas.isWideScreen ? MainCanvas.offsetY : 0) + 224;
            } else if (MainCanvas.layoutMode == 1) {
                btnX = 81;
                btnY = 168;
            } else {
                btnY = 224;
            }
            int hovered = 0;
            for (int i = 0; i < 2; i++) {
                // The two text fields are tested at btnX, 40 pixels apart from Tools.cardX +
                // cellSize + 10. A first tap selects a field, and a second tap on it acts like the
                // 65536 flag.
                if (screen.hitTest(btnX, Tools.cardX + Tools.cellSize + 10 + i * 40, 250, 32, false)) {
                    if (selectedIndex != i) {
                        selectedIndex = i;
                    } else {
                        hovered = 1;
                    }
                }
            }
            for (int i = 0; i < 2; i++) {
                // The two method options sit 39 pixels apart below btnY. A single tap both selects
                // an option and acts on it, so it applies straight away.
                if (screen.hitTest(Tools.boxY, Tools.cellSize + btnY + 10 + i * 39, 250, 32, false)) {
                    selectedIndex = i + 2;
                    hovered = 1;
                }
            }
            screen.flushBuffer();
            // The 131072 flag sends the whole form: optionCount, targetName, appraisalFee (0 or 1)
            // and amount.
            if (screen.hasFlag(131072)) {
                screen.sendNamedValues13(1, optionCount, targetName, appraisalFee, amount);
                return;
            }
            if (screen.hasFlag(262144)) {
                screen.sendByteThirteen(0);
                return;
            }
            // Flags 4096 and 32768 step selectedIndex within 0 to 3 without acting on it.
            if (screen.hasFlag(4096)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                return;
            }
            if (screen.hasFlag(32768)) {
                if (selectedIndex < 3) {
                    selectedIndex++;
                }
                return;
            }
            if (hovered == 0 && !screen.hasFlag(65536)) {
                return;
            }
            // Acting on row 0 opens the three-entry target popup, and row 1 opens the amount pad
            // set up with the hero's money. Rows 2 and 3 set appraisalFee to 0 or 1, which moves
            // the white dot that drawPublishNotice draws.
            if (selectedIndex == 0) {
                mode2 = 1;
                String[] labels = new String[]{"\u624b\u52a8\u8f93\u5165", "\u67e5\u9ed1\u540d\u5355", "\u597d\u53cb\u540d\u5355"};
                PopupMenu.getInstance().show(133, 105, labels, true);
                return;
            }
            if (selectedIndex == 1) {
                mode2 = 2;
                PopupManager.getInstance().setInput(GameEngine.getHero().getMoney(), "\u60ac\u8d4f", this);
                PopupManager.getInstance().showCaption("\u8bf7\u8f93\u5165\u4f60\u8981\u60ac\u8d4f\u7684\u91d1\u989d");
                return;
            }
            if (selectedIndex == 2) {
                appraisalFee = 0;
                return;
            }
            if (selectedIndex == 3) {
                appraisalFee = 1;
            }
            return;
        }
    }

    /**
     * Moves entries whose status is not 0 ahead of those with status 0 by swapping from both ends,
     * so the order within each group is not kept. For statuses [0, 1, 0, 1], i = 0 swaps with last
     * = 3, giving [1, 1, 0, 0] and last = 2; at i = 2 the inner scan finds last <= i and the
     * method returns.
     */
    private void moveOnlineFirst() {
        int last = disciplesCount - 1;
        for (int i = 0; i <= last; i++) {
            if (disciples[i].status == 0) {
                // Moves last down past the trailing status-0 entries, stopping when it reaches i.
                for (; disciples[last].status == 0 && last > i; last--);
                if (last <= i) {
                    return;
                }
                FriendEntry tmp = disciples[i];
                disciples[i] = disciples[last];
                disciples[last] = tmp;
                last--;
            }
        }
    }

    /**
     * Sorts by level, highest first, with a plain exchange sort: every later entry with a higher
     * level is swapped into position i. This takes O(n²) time over the rows a byte count allows,
     * and entries with equal levels may change order.
     */
    private void sortByLevelDesc() {
        int last = disciplesCount - 1;
        for (int i = 0; i < disciplesCount - 1; i++) {
            for (int j = i + 1; j < disciplesCount; j++) {
                if (disciples[i].level < disciples[j].level) {
                    FriendEntry tmp = disciples[i];
                    disciples[i] = disciples[j];
                    disciples[j] = tmp;
                }
            }
        }
    }

    /**
     * The same exchange sort as sortByLevelDesc, keyed on reward, highest first.
     */
    private void sortByRewardDesc() {
        int last = disciplesCount - 1;
        for (int i = 0; i < disciplesCount - 1; i++) {
            for (int j = i + 1; j < disciplesCount; j++) {
                if (disciples[i].reward < disciples[j].reward) {
                    FriendEntry tmp = disciples[i];
                    disciples[i] = disciples[j];
                    disciples[j] = tmp;
                }
            }
        }
    }

    /**
     * State 21 guild shop. Confirm requests the chosen row index and cancel closes; without a
     * list, either flag closes.
     */
    private void updateSecondaryMenu() {
        screen.flushBuffer();
        if (donateView != null) {
            ClickResult result = donateView.handleKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                screen.requestPetData(1, result.value);
            } else if (result.type == 1) {
                screen.sendByteThirteen(0);
            }
        } else if (screen.hasFlag(262144) || screen.hasFlag(131072)) {
            screen.sendByteThirteen(0);
        }
    }

    /**
     * Sends the attribute row chosen in the dialog, together with the bag slot of the item being
     * split. It is used by state 18 and by step 3 of modes 7 and 11.
     */
    private void updateConvertSelection() {
        screen.flushBuffer();
        ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
        if (result.type == 2) {
            // Reads the bag item at selectedIds[0], so that slot must still hold an item.
            Item item = GameEngine.getHero().getPackItem(selectedIds[0]);
            int value = result.value;
            if (item.type == 22) {
                // Only type 22 items remap the chosen value; other types send it unchanged. With
                // baseAttrCount 10 and bonusAttrCount 5, a value of 17 becomes 17 - 15 + 6 = 8, a
                // value of 12 becomes 12 - 10 + 3 = 5, and a value below 10 is left as is.
                if (value >= item.baseAttrCount + item.bonusAttrCount) {
                    value = value - item.baseAttrCount - item.bonusAttrCount + 6;
                } else if (result.value >= item.baseAttrCount) {
                    value = value - item.baseAttrCount + 3;
                }
            }
            screen.sendPetTwoValues(1, selectedIds[0], value);
        } else if (result.type == 1) {
            screen.sendByteThirteen(0);
        }
    }

    /**
     * State 36, the forge. While cursorX is 1, the picker runs and a usable pick goes into
     * selectedIds[0]. Otherwise any open notice is dismissed first, and then mode2 (the forge
     * kind) decides the checks: confirm sends the kind and the slot, and touching the slot or the
     * 65536 flag reopens the picker.
     */
    private void updateForgeSlots() {
        Role role = GameEngine.getHero();
        if (cursorX == 1) {
            if (itemSelector.update()) {
                cursorX = 0;
                int slot = itemSelector.getPendingSlot();
                if (slot >= (role.packageLevel + 2) * 18 + role.packageSlots) {
                    itemSelector.showMessage("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else if (slot >= 0) {
                    int bagLimit = (role.packageLevel + 2) * 18;
                    if (slot < role.packageSlots + bagLimit) {
                        Item item = GameEngine.getHero().getPackItem(slot);
                        if (item != null) {
                            selectedIds[0] = slot;
                            // Bound items are still stored in selectedIds, but details (16) are
                            // asked only for unbound ones.
                            if (!item.isBound()) {
                                screen.sendByteOneInt16(slot);
                            }
                            // A pick without extraAttributes in a conversion kind (mode2 2 or 3)
                            // keeps the slot but puts up a notice. cursorX 2 makes dismissing that
                            // notice reopen the forge dialog instead of the picker.
                            if (item.extraAttributes == null && mode2 != 1) {
                                cursorX = 2;
                                showNotice("\u8bf7\u9009\u62e9\u4ed9\u5668\u518d\u8fdb\u884c\u5c5e\u6027\u8f6c\u6362\uff01");
                            }
                        }
                    }
                }
            }
        } else {
            // While a notice is up, any screen hit or one of the three flags dismisses it. After a
            // result or conversion notice (cursorX 2) the forge dialog is shown again; after any
            // other notice the picker opens.
            if (awaitingChoice && (GameEngine.connection.hitScreen() || screen.hasFlag(131072) || screen.hasFlag(262144) || screen.hasFlag(65536))) {
                awaitingChoice = false;
                if (cursorX == 2) {
                    cursorX = 0;
                    actionDispatcher.showOptions("\u5236\u4f5c\u4ed9\u5668", null, null, this);
                    return;
                }
                startTooltip();
            }
            // mode2 is the forge kind from op 36 and is sent as the second value, so the three
            // branches differ only in their notice text.
            if (mode2 == 1) {
                if (!screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false) && !screen.hasFlag(65536)) {
                    ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                    if (result.type == 2) {
                        if (selectedIds[0] < 0) {
                            showNotice("\u8bf7\u653e\u5165\u8981\u94f8\u9020\u7684\u88c5\u5907\uff01");
                        } else {
                            screen.sendPetTwoValues(1, mode2, selectedIds[0]);
                        }
                    } else if (result.type == 1) {
                        screen.sendByteThirteen(0);
                    }
                } else {
                    startTooltip();
                }
            } else if (mode2 == 2) {
                if (!screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false) && !screen.hasFlag(65536)) {
                    ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                    if (result.type == 2) {
                        if (selectedIds[0] < 0) {
                            showNotice("\u8bf7\u653e\u5165\u8981\u8f6c\u6362\u5c5e\u6027\u7684\u88c5\u5907\uff01");
                        } else {
                            screen.sendPetTwoValues(1, mode2, selectedIds[0]);
                        }
                    } else if (result.type == 1) {
                        screen.sendByteThirteen(0);
                    }
                } else {
                    startTooltip();
                }
            } else if (mode2 == 3) {
                if (!screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false) && !screen.hasFlag(65536)) {
                    ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                    if (result.type == 2) {
                        if (selectedIds[0] < 0) {
                            showNotice("\u8bf7\u653e\u5165\u8981\u8f6c\u6362\u5c5e\u6027\u7684\u88c5\u5907\uff01");
                        } else {
                            screen.sendPetTwoValues(1, mode2, selectedIds[0]);
                        }
                    } else if (result.type == 1) {
                        screen.sendByteThirteen(0);
                    }
                } else {
                    startTooltip();
                }
            }
        }
    }

    /**
     * Opens the bag picker for state 36, building it on first use. cursorX 1 switches both
     * updateForgeSlots and drawActivePanel over to the picker.
     */
    private void startTooltip() {
        if (itemSelector == null) {
            itemSelector = new ItemSelector(screen);
        }
        itemSelector.setConfirmMode(0);
        cursorX = 1;
    }

    /**
     * State 37 dialog tree. A confirm walks the tree from the current node: the screen either
     * descends into the chosen option or closes, and a callback id is sent first when the node
     * asks for one. Cancel closes.
     */
    private void updateCraftSelection() {
        ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
        if (result.type == 2) {
            int value = result.value;
            // A value of -1 is treated as the first row.
            if (value == -1) {
                value = 0;
            }
            // A node without options ends the dialog. A callback id goes out first only when the
            // node has a followUp and needsCallback is 1.
            if (session.node.options == null) {
                if (session.node.followUp != null) {
                    if (session.node.needsCallback == 1) {
                        Tools.logDebug("Need call back");
                        screen.sendIntPair(session.node.callbackId, 0);
                        screen.closeInteract();
                    } else {
                        screen.closeInteract();
                    }
                } else {
                    screen.closeInteract();
                }
            } else {
                if (value >= session.node.options.length) {
                    Tools.logDebug("this shoudnot happen, but i will collect ");
                }
                // A chosen option with its own options or with a followUp becomes the current node
                // and is shown. A leaf closes after sending its callback id when needsCallback is
                // 1.
                if (session.node.options[value].options == null) {
                    if (session.node.options[value].followUp != null) {
                        selectEntry(value);
                    } else {
                        if (session.node.options[value].needsCallback == 1) {
                            Tools.logDebug("Need call back opt");
                            screen.sendIntPair(session.node.options[value].callbackId, 0);
                        }
                        screen.closeInteract();
                    }
                } else {
                    selectEntry(value);
                }
            }
        } else if (result.type == 1) {
            screen.sendByteThirteen(0);
        }
    }

    /**
     * Any confirm or cancel on the dialog calls updateWaitState. State -1 uses it, and so does
     * state 37 through the fall-through in runState.
     */
    private void updateDismiss() {
        ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
        if (result.type == 2 || result.type == 1) {
            screen.updateWaitState();
        }
    }

    /**
     * State 35. The seconds left are recomputed from countdownStartMillis: after 5 seconds the
     * value is (20 - 5) % 60 = 15, and after 25 seconds it is -5, which counts as expired. On
     * expiry the request sends levelCosts[0] rounded down to tens (57 gives 50), once, so
     * levelCosts must not be empty.
     */
    private void updateCountdown() {
        countdownSeconds = (20 - (int) ((System.currentTimeMillis() - countdownStartMillis) / 1000L)) % 60;
        int tenths = levelCosts[0] / 10;
        if (countdownSeconds <= 0) {
            if (!choiceSent) {
                screen.requestPetData(1, tenths * 10);
                choiceSent = true;
            }
        } else {
            ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                if (!choiceSent) {
                    screen.requestPetData(1, levelCosts[result.value]);
                    choiceSent = true;
                }
            } else if (result.type == 1) {
                screen.sendByteThirteen(0);
            }
        }
    }

    // 0: can be learned, 1: role level not above the requirement,
    // 2: bad index or prerequisites missing, 3 and 4: one of the two costs cannot be paid
    private int getUnlockStatus(int index) {
        // Every check below returns 2 on the first failed prerequisite, so the order of the checks
        // only affects speed, not the result.
        int status = 1;
        if (index >= 0 && index < npcList.length) {
            Role role = GameEngine.getHero();
            role.indexOfAttr(npcList[index].offsetX);
            // The required level must be strictly below the role's level: offsetY 30 with a role
            // level of 30 leaves status 1.
            if (npcList[index].offsetY < role.level) {
                // For skill ids below 50, ids 21 and 22 are tier 1, ids 23 and 24 are tier 3, and
                // the others are (id - 1) % 4 + 1, so 5 is tier 1, 6 tier 2, 7 tier 3 and 8 tier
                // 4. Tiers need role level 10, 20, 40 or 60, and tiers 2 to 4 add one to three
                // prerequisite attributes at 20, 40 or 60.
                if (npcList[index].offsetX < 50) {
                    if (role.level < 10) {
                        return 2;
                    }
                    int tier;
                    if (npcList[index].offsetX == 21) {
                        tier = 1;
                    } else if (npcList[index].offsetX == 22) {
                        tier = 1;
                    } else if (npcList[index].offsetX != 23 && npcList[index].offsetX != 24) {
                        tier = (npcList[index].offsetX - 1) % 4 + 1;
                    } else {
                        tier = 3;
                    }
                    if (tier == 1) {
                        if (role.level < 10) {
                            return 2;
                        }
                    } else {
                        int slot2;
                        if (tier == 2) {
                            if (role.level < 20) {
                                return 2;
                            }
                            int slot1;
                            if (npcList[index].offsetX == 6) {
                                slot1 = role.indexOfAttr(21);
                            } else if (npcList[index].offsetX == 18) {
                                slot1 = role.indexOfAttr(22);
                            } else {
                                // Tier 2 needs the skill one id below at 20 or more, with 6 using
                                // 21 and 18 using 22 instead. A result of -1 from indexOfAttr
                                // means the role lacks that skill.
                                slot1 = role.indexOfAttr(npcList[index].offsetX - 1);
                            }
                            if (slot1 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot1) < 20) {
                                return 2;
                            }
                        } else if (tier == 3) {
                            if (role.level < 40) {
                                return 2;
                            }
                            int slot1;
                            if (npcList[index].offsetX == 23) {
                                slot1 = role.indexOfAttr(21);
                            } else if (npcList[index].offsetX == 24) {
                                slot1 = role.indexOfAttr(22);
                            } else {
                                slot1 = role.indexOfAttr(npcList[index].offsetX - 1);
                            }
                            if (slot1 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot1) < 40) {
                                return 2;
                            }
                            // The second prerequisite of tier 3 is two ids below, with the same
                            // remaps that the paintSkillLearning limit text uses: 23 needs 6, 24
                            // needs 18, 7 needs 21 and 19 needs 22.
                            if (npcList[index].offsetX == 23) {
                                slot2 = role.indexOfAttr(6);
                            } else if (npcList[index].offsetX == 24) {
                                slot2 = role.indexOfAttr(18);
                            } else if (npcList[index].offsetX == 7) {
                                slot2 = role.indexOfAttr(21);
                            } else if (npcList[index].offsetX == 19) {
                                slot2 = role.indexOfAttr(22);
                            } else {
                                slot2 = role.indexOfAttr(npcList[index].offsetX - 2);
                            }
                            if (slot2 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot2) < 40) {
                                return 2;
                            }
                        } else if (tier == 4) {
                            if (role.level < 60) {
                                return 2;
                            }
                            int slot1 = role.indexOfAttr(npcList[index].offsetX - 1);
                            if (slot1 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot1) < 60) {
                                return 2;
                            }
                            slot2 = role.indexOfAttr(npcList[index].offsetX - 2);
                            if (slot2 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot2) < 60) {
                                return 2;
                            }
                            // Tier 4 needs the three ids below at 60 each, with 8 and 20 remapped
                            // to 21 and 22 for the third prerequisite.
                            int slot3;
                            if (npcList[index].offsetX == 8) {
                                slot3 = role.indexOfAttr(21);
                            } else if (npcList[index].offsetX == 20) {
                                slot3 = role.indexOfAttr(22);
                            } else {
                                slot3 = role.indexOfAttr(npcList[index].offsetX - 3);
                            }
                            if (slot3 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot3) < 60) {
                                return 2;
                            }
                        }
                    }
                }
                // Ids 51 to 70 need role level 40. Their tier, (id - 51) % 4 + 1, adds one, two or
                // three predecessors at 20, 40 or 60; tier 1 (51, 55 and so on) adds nothing.
                if (npcList[index].offsetX > 50 && npcList[index].offsetX < 71) {
                    if (role.level < 40) {
                        return 2;
                    }
                    int tier = (npcList[index].offsetX - 51) % 4 + 1;
                    if (tier == 2) {
                        int slot1 = role.indexOfAttr(npcList[index].offsetX - 1);
                        if (slot1 == -1) {
                            return 2;
                        }
                        if (role.getAttrValue(slot1) < 20) {
                            return 2;
                        }
                    } else {
                        int slot2;
                        if (tier == 3) {
                            int slot1 = role.indexOfAttr(npcList[index].offsetX - 1);
                            if (slot1 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot1) < 40) {
                                return 2;
                            }
                            slot2 = role.indexOfAttr(npcList[index].offsetX - 2);
                            if (slot2 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot2) < 40) {
                                return 2;
                            }
                        } else if (tier == 4) {
                            int slot1 = role.indexOfAttr(npcList[index].offsetX - 1);
                            if (slot1 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot1) < 60) {
                                return 2;
                            }
                            slot2 = role.indexOfAttr(npcList[index].offsetX - 2);
                            if (slot2 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot2) < 60) {
                                return 2;
                            }
                            int slot3 = role.indexOfAttr(npcList[index].offsetX - 3);
                            if (slot3 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot3) < 60) {
                                return 2;
                            }
                        }
                    }
                }
                // Ids 101 to 121 need level 20. Id 121 counts as tier 1 and stands in as a
                // predecessor for 110, 111 and 112. Tier 3 also needs level 40 and tier 4 level
                // 60.
                if (npcList[index].offsetX > 100 && npcList[index].offsetX < 122) {
                    if (role.level < 20) {
                        return 2;
                    }
                    int tier;
                    if (npcList[index].offsetX != 121) {
                        tier = (npcList[index].offsetX - 101) % 4 + 1;
                    } else {
                        tier = 1;
                    }
                    if (tier == 2) {
                        int slot1;
                        if (npcList[index].offsetX == 110) {
                            slot1 = role.indexOfAttr(121);
                        } else {
                            slot1 = role.indexOfAttr(npcList[index].offsetX - 1);
                        }
                        if (slot1 == -1) {
                            return 2;
                        }
                        if (role.getAttrValue(slot1) < 20) {
                            return 2;
                        }
                    } else {
                        int slot2;
                        if (tier == 3) {
                            if (role.level < 40) {
                                return 2;
                            }
                            int slot1 = role.indexOfAttr(npcList[index].offsetX - 1);
                            if (slot1 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot1) < 40) {
                                return 2;
                            }
                            if (npcList[index].offsetX == 111) {
                                slot2 = role.indexOfAttr(121);
                            } else {
                                slot2 = role.indexOfAttr(npcList[index].offsetX - 2);
                            }
                            if (slot2 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot2) < 40) {
                                return 2;
                            }
                        } else if (tier == 4) {
                            if (role.level < 60) {
                                return 2;
                            }
                            int slot1 = role.indexOfAttr(npcList[index].offsetX - 1);
                            if (slot1 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot1) < 60) {
                                return 2;
                            }
                            slot2 = role.indexOfAttr(npcList[index].offsetX - 2);
                            if (slot2 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot2) < 60) {
                                return 2;
                            }
                            int slot3;
                            if (npcList[index].offsetX == 112) {
                                slot3 = role.indexOfAttr(121);
                            } else {
                                slot3 = role.indexOfAttr(npcList[index].offsetX - 3);
                            }
                            if (slot3 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot3) < 60) {
                                return 2;
                            }
                        }
                    }
                }
                // The costs are checked only after all prerequisites pass, and money before
                // points, so a skill short of both reports 3. Ids outside the three ranges (50, 71
                // to 100, and 122 and up) reach this point after the level check alone.
                if (role.getMoney() < npcList[index].sizeY) {
                    status = 3;
                } else if (role.getPoints() < npcList[index].sizeX) {
                    status = 4;
                } else {
                    status = 0;
                }
            }
        } else {
            // An index outside npcList reports 2.
            status = 2;
        }
        return status;
    }

    /**
     * Joins a text for each of bits 1, 2 and 3 set in flags. Bit 0 is tested but adds nothing, so
     * flags 1 alone gives the placeholder. For example, flags 10 (bits 1 and 3) gives the bit-1
     * text followed by the bit-3 text.
     */
    private String describeAttributes(int flags) {
        String text = "";
        for (int bit = 0; bit < 4; bit++) {
            if ((1 << bit & flags) == 0) continue;
            if (bit == 1) {
                text = new StringBuilder(String.valueOf(text)).append("\u52a0\u901f\u6210\u957f").toString();
            } else if (bit == 2) {
                text = new StringBuilder(String.valueOf(text)).append("\u4eba\u4e3a\u7834\u574f\t").toString();
            } else if (bit == 3) {
                text = new StringBuilder(String.valueOf(text)).append("\u6c34\u571f\u6d41\u5931").toString();
            }
        }
        // The reference comparison holds only while text is still the starting literal, which is
        // the case when no bit appended anything.
        return text == "" ? "\u65e0" : text;
    }

    /**
     * Builds the crystal cost text from level, value, amount, cost and extra. Each field gets its
     * own prefix character and is skipped when not positive. For example, level 2 and cost 1 give
     * the first prefix with 2, then the fourth prefix with 1.
     */
    private String describeElements(FriendEntry member) {
        String text = "";
        if (member.level > 0) {
            text = new StringBuilder(String.valueOf("")).append("\u91d1").append(member.level).toString();
        }
        if (member.value > 0) {
            text = new StringBuilder(String.valueOf(text)).append("\u6728").append(member.value).toString();
        }
        if (member.amount > 0) {
            text = new StringBuilder(String.valueOf(text)).append("\u6c34").append(member.amount).toString();
        }
        if (member.cost > 0) {
            text = new StringBuilder(String.valueOf(text)).append("\u706b").append(member.cost).toString();
        }
        String result = member.extra > 0 ? new StringBuilder(String.valueOf(text)).append("\u571f").append(member.extra).toString() : text;
        // Negative values are skipped above but do not count as zero here, so only exact zeros in
        // all five fields select the fallback text.
        return member.level == 0 && member.value == 0 && member.amount == 0 && member.cost == 0 && member.extra == 0 ? "\u4efb\u610f1\u6676\u77f3" : result;
    }

    /**
     * Sets the static slot positions for the current MainCanvas layout. Layout 0 shifts the x
     * values by offsetX and firstSlotY by offsetY on wide screens, layout 1 uses fixed smaller
     * values, and any other layout keeps the current values. For example, a wide layout 0 with
     * offsetX 40 gives firstSlotX 221. Hit tests and drawing read these same statics, so they must
     * be loaded before either runs.
     */
    public static void loadLayout() {
        int zero = 0;
        if (MainCanvas.layoutMode == 0) {
            BountyScreen.cursorX2 = 6;
            BountyScreen.lastGridIndex = 337;
            BountyScreen.cursorY = 130;
            int shiftO;
            if (MainCanvas.isWideScreen) {
                shiftO = MainCanvas.offsetX;
            } else {
                shiftO = 0;
            }
            shiftO += 181;
            BountyScreen.firstSlotX = shiftO;
            int shiftP;
            if (MainCanvas.isWideScreen) {
                shiftP = MainCanvas.offsetX;
            } else {
                shiftP = 0;
            }
            shiftP += 171;
            BountyScreen.barWidth = shiftP;
            int shiftQ;
            if (MainCanvas.isWideScreen) {
                shiftQ = MainCanvas.offsetX;
            } else {
                shiftQ = 0;
            }
            shiftQ += 161;
            BountyScreen.buttonRowX = shiftQ;
            BountyScreen.buttonHeight = 161;
            BountyScreen.slotSpacingX = 100;
            BountyScreen.slotSpacingY = 70;
            int shiftU;
            if (MainCanvas.isWideScreen) {
                shiftU = MainCanvas.offsetY;
            } else {
                shiftU = 0;
            }
            shiftU += 233;
            BountyScreen.firstSlotY = shiftU;
            BountyScreen.textPanelHeight = 420;
            // highlightHeight also gets the vertical offset on wide screens, unlike buttonHeight
            // and textPanelHeight.
            BountyScreen.highlightHeight = (MainCanvas.isWideScreen ? MainCanvas.offsetY : zero) + 150;
        } else if (MainCanvas.layoutMode == 1) {
            BountyScreen.cursorX2 = 5;
            BountyScreen.lastGridIndex = 225;
            BountyScreen.cursorY = 92;
            BountyScreen.firstSlotX = 99;
            BountyScreen.barWidth = 99;
            BountyScreen.buttonRowX = 92;
            BountyScreen.buttonHeight = 95;
            BountyScreen.slotSpacingX = 55;
            BountyScreen.slotSpacingY = 42;
            BountyScreen.firstSlotY = 166;
            BountyScreen.textPanelHeight = 257;
            BountyScreen.highlightHeight = 110;
        }
    }


   /**
    * Op 3: opens state 3 with slotCount empty slots and the first slot selected. mode is narrowed
    * to a byte; it later sets both the picker's confirm mode and whether quantities are sent along
    * with the ids.
    */
   private void openItemSubmit(int modeValue, int slotCount) {
      this.state = 3;
      this.mode = (byte)modeValue;
      this.slotCount = slotCount;

      for(int i = 0; i < 5; ++i) {
         this.selectedIds[i] = -1;
      }

      this.selectedIndex = 0;
      this.mode2 = 1;
      this.actionDispatcher.showOptions("提交物品", (String[])null, (String)null, this);
   }


   /**
    * Op 1: a plain notice in state 1, with no options and no callback. runState then sends
    * sendByteThirteen(1) once on confirm, or 0 on cancel.
    */
   private void showMessage(String title, String message) {
      this.state = 1;
      this.actionDispatcher.showOptions(title, (String[])null, message, (ListCallback)null);
   }

   /**
    * Rounds the minutes up to whole hours, then divides those hours by 60 as a float. For example,
    * 5400 minutes give 90 hours and the string 1.5, and drawPanel keeps only the first three
    * characters. A result of 0 hours returns a fixed zero with four decimals.
    */
   private String formatHours(int minutes) {
      int hours = minutes / 60;
      if(minutes % 60 > 0) {
         ++hours;
      }

      return hours == 0?"0.0000":String.valueOf((float)hours / 60.0F);
   }

   /**
    * Shows a one-line notice and sets awaitingChoice. The calling handler watches that flag and
    * clears it when the notice is dismissed.
    */
   private void showNotice(String notice) {
      this.awaitingChoice = true;
      this.actionDispatcher.showMessage(notice);
   }

   /**
    * Op 2: a state 2 list of the parsed options, with the title kept in targetName. runState maps
    * the chosen row through levelCosts.
    */
   private void openChoice(String target, String prompt) {
      this.state = 2;
      this.targetName = target;
      this.selectedIndex = 0;
      this.actionDispatcher.showOptions(target, this.options, prompt, (ListCallback)null);
   }


   /**
    * Moves the op 37 tree down to the option at index and shows it. The index must lie within the
    * current node's options.
    */
   private void selectEntry(int index) {
      MenuNode entry = this.session.node.options[index];
      this.session.node = entry;
      this.openOptionMenu();
   }

   /**
    * Op 11: bank contents. Each record is a slot byte, an item id, the item body read by
    * screen.readItem, and a count byte. Records with slots outside 0 to 71 are read but dropped,
    * and itemCount becomes the last kept slot plus one, so slots 3, 40 and then 5 leave it at 6.
    * With a count of 0 or less, items keeps its old array and itemCount is 0.
    */
   private void readItems(PacketReader reader) {
      byte count = reader.readByte();
      this.itemCount = 0;
      if(count > 0) {
         // 72 slots cover all four bank tabs of 18 slots each (paintBank indexes storagePage * 18 +
         // i).
         this.items = new Item[72];

         for(int slot = 0; slot < count; ++slot) {
            byte slotIndex = reader.readByte();
            short itemId = reader.readShort();
            Item item = new Item(itemId);
            this.screen.readItem(item, reader);
            item.count = reader.readByte();
            if(slotIndex >= 0 && slotIndex < this.items.length) {
               this.items[slotIndex] = item;
               this.itemCount = slotIndex + 1;
            }
         }
      }

      // The bank opens in state 11 with cell 0 selected.
      this.state = 11;
      this.scrollOffset = 0;
      this.selectedIndex = 0;
   }

   private void paintNotice(CanvasGraphics g) {
      this.actionDispatcher.drawDialog(g);
   }

   private void paintPrompt(CanvasGraphics g) {
      this.actionDispatcher.drawDialog(g);
   }

   private void paintItemSelector(CanvasGraphics g) {
      this.itemSelector.render(g);
   }

   /**
    * State 8: the skill list on the left, the requirements on the right and the description below.
    * Frame sizes and column positions are chosen per layout, and a wide layout 0 shifts them by
    * offsetX. For any other layout no frames are drawn and the requirement rows get a width of 0.
    */
   private void paintSkillLearning(CanvasGraphics g) {
      MainCanvas.drawDialogAtPosition(g, "学习技能", "确定", "返回");
      int cellSize = Tools.cellSize;
      int descWidth;
      int valueBoxWidth;
      int moneyBoxX;
      int moneyX;
      int potentialBoxX;
      int rightX;
      int levelX;
      int reqWidth;
      int listWidth;
      if(MainCanvas.layoutMode == 0) {
         if(MainCanvas.isWideScreen) {
            MainCanvas.drawTiledFrame(g, Tools.gapSmall + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 389, 243);
            MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 401, Tools.rowHeight + MainCanvas.offsetY, 390, 243);
            MainCanvas.drawTiledFrame(g, Tools.gapSmall + MainCanvas.offsetX, MainCanvas.offsetY + 307, 780, 110);
            rightX = MainCanvas.offsetX + 414;
            potentialBoxX = MainCanvas.offsetX + 466;
            moneyX = MainCanvas.offsetX + 593;
            moneyBoxX = MainCanvas.offsetX + 645;
            levelX = MainCanvas.offsetX + 208;
            descWidth = 740;
            valueBoxWidth = 105;
            reqWidth = 374;
            listWidth = 330;
         } else {
            MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 389, 243);
            MainCanvas.drawTiledFrame(g, 401, Tools.rowHeight, 390, 243);
            MainCanvas.drawTiledFrame(g, Tools.gapSmall, 307, 780, 110);
            descWidth = 740;
            valueBoxWidth = 105;
            moneyBoxX = 645;
            moneyX = 593;
            potentialBoxX = 466;
            rightX = 414;
            levelX = 208;
            reqWidth = 374;
            listWidth = 330;
         }
      } else if(MainCanvas.layoutMode == 1) {
         MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 234, 150);
         MainCanvas.drawTiledFrame(g, 240, Tools.rowHeight, 236, 150);
         MainCanvas.drawTiledFrame(g, Tools.gapSmall, 194, 472, 85);
         descWidth = 452;
         valueBoxWidth = 65;
         moneyBoxX = 390;
         moneyX = 350;
         potentialBoxX = 280;
         rightX = 240;
         levelX = 138;
         reqWidth = 224;
         listWidth = 194;
      } else {
         descWidth = 740;
         valueBoxWidth = 105;
         moneyBoxX = 645;
         moneyX = 593;
         potentialBoxX = 466;
         rightX = 414;
         levelX = 208;
         reqWidth = 0;
         listWidth = 274;
      }

      this.screen.drawInfoBanner(g, Tools.arrowY, Tools.cardX, "技能名称", 20);
      this.screen.drawInfoBanner(g, levelX, Tools.cardX, "等级", 20);
      this.screen.drawInfoBanner(g, MainCanvas.offsetX + Tools.gapSmall, (Tools.rowGap - 1) * cellSize + Tools.cardX, "技能说明", 20);
      if(this.shopButtons != null) {
         this.shopButtons.draw(g);
      }

      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 2, Tools.arrowY, Tools.cellSize + Tools.cardX, listWidth, Tools.cellSize);
      // The requirement panel is drawn only when the list selection is a valid index.
      int slot = this.shopButtons.getSelectedIndex();
      if(slot >= 0 && slot < this.npcList.length) {
         short infoY = Tools.cardX;
         this.screen.drawInfoBanner(g, rightX, Tools.cardX, "学习要求", 20);
         MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 2, rightX, Tools.cardX + Tools.cellSize, reqWidth, Tools.cellSize);
         int lineHeight = Tools.cellSize;
         g.setColor(0);
         int offset = Tools.offsetX;
         int textY = infoY + (lineHeight + offset);
         g.drawString("潜能", rightX, textY, 20);
         MainCanvas.getInstance().drawFrameBar(g, potentialBoxX, textY - 3, valueBoxWidth, 20);
         g.drawString(Integer.toString(this.npcList[slot].sizeX), potentialBoxX + 6, textY, 20);
         g.drawString("金钱", moneyX, textY, 20);
         MainCanvas.getInstance().drawFrameBar(g, moneyBoxX, textY - 3, valueBoxWidth, 20);
         g.drawString(Integer.toString(this.npcList[slot].sizeY), moneyBoxX + 6, textY, 20);
         int limitY = textY + lineHeight;
         g.drawString("限制", rightX, limitY, 20);
         // number of requirement lines shown for this skill
         int tier;
         // Uses the same tier rule as getUnlockStatus, except that every id of 71 and up other
         // than 121 uses (id - 101) % 4 + 1. Tier 1 shows a single level text, tier 2 one
         // prerequisite at 20, tier 3 two at 40 and tier 4 three at 60, each on its own line.
         if(this.npcList[slot].offsetX < 50) {
            if(this.npcList[slot].offsetX != 21 && this.npcList[slot].offsetX != 22) {
               if(this.npcList[slot].offsetX != 23 && this.npcList[slot].offsetX != 24) {
                  tier = (this.npcList[slot].offsetX - 1) % 4 + 1;
               } else {
                  tier = 3;
               }
            } else {
               tier = 1;
            }
         } else if(this.npcList[slot].offsetX < 71) {
            tier = (this.npcList[slot].offsetX - 51) % 4 + 1;
         } else if(this.npcList[slot].offsetX == 121) {
            tier = 1;
         } else {
            tier = (this.npcList[slot].offsetX - 101) % 4 + 1;
         }

         String limitText;
         if(tier == 1) {
            // The tier 1 text depends on the id range: the "none" text below 50, level 40 for 50
            // to 70, and level 20 above that.
            limitText = this.npcList[slot].offsetX < 50?"无":(this.npcList[slot].offsetX < 71?"人物等级40":"人物等级20");
            g.setColor(0);
            g.drawString(limitText, potentialBoxX, limitY, 20);
         } else if(tier == 2) {
            limitText = this.npcList[slot].offsetX == 6?this.screen.findNpcById2(21).label + "20":(this.npcList[slot].offsetX == 18?this.screen.findNpcById2(22).label + "20":(this.npcList[slot].offsetX == 110?this.screen.findNpcById2(121).label + "20":this.screen.findNpcById2(this.npcList[slot].offsetX - 1).label + "20"));
            g.setColor(0);
            g.drawString(limitText, potentialBoxX, limitY, 20);
         } else if(tier == 3) {
            limitText = this.npcList[slot].offsetX == 23?this.screen.findNpcById2(21).label + "40":(this.npcList[slot].offsetX == 24?this.screen.findNpcById2(22).label + "40":this.screen.findNpcById2(this.npcList[slot].offsetX - 1).label + "40");
            g.setColor(0);
            g.drawString(limitText, potentialBoxX, limitY, 20);
            limitText = this.npcList[slot].offsetX == 7?this.screen.findNpcById2(21).label + "40":(this.npcList[slot].offsetX == 19?this.screen.findNpcById2(22).label + "40":(this.npcList[slot].offsetX == 111?this.screen.findNpcById2(121).label + "40":(this.npcList[slot].offsetX == 23?this.screen.findNpcById2(6).label + "40":(this.npcList[slot].offsetX == 24?this.screen.findNpcById2(18).label + "40":this.screen.findNpcById2(this.npcList[slot].offsetX - 2).label + "40"))));
            g.drawString(limitText, potentialBoxX, limitY + lineHeight, 20);
         } else {
            limitText = this.screen.findNpcById2(this.npcList[slot].offsetX - 1).label + "60";
            g.setColor(0);
            g.drawString(limitText, potentialBoxX, limitY, 20);
            int limitY2 = limitY + lineHeight;
            limitText = this.screen.findNpcById2(this.npcList[slot].offsetX - 2).label + "60";
            g.drawString(limitText, potentialBoxX, limitY2, 20);
            limitY2 += lineHeight;
            limitText = this.npcList[slot].offsetX == 8?this.screen.findNpcById2(21).label + "60":(this.npcList[slot].offsetX == 20?this.screen.findNpcById2(22).label + "60":(this.npcList[slot].offsetX == 112?this.screen.findNpcById2(121).label + "60":this.screen.findNpcById2(this.npcList[slot].offsetX - 3).label + "60"));
            g.drawString(limitText, potentialBoxX, limitY2, 20);
         }

         if(slot >= 0) {
            // The description comes from the skill record. While it is still null nothing is drawn
            // here; handleSkillLearn requests it as the cursor moves.
            String description = this.screen.findNpcById2(this.npcList[slot].offsetX).text;
            if(description != null) {
               Tools.scrollText(g, description, Tools.boxY, Tools.cardX + Tools.rowGap * lineHeight + offset, descWidth, 4, 0);
            }

            MainCanvas.drawGridRows(g, 14923881, 2, Tools.boxY, Tools.rowGap * lineHeight + Tools.cardX, descWidth, Tools.cellSize);
         }

         // A refusal message (mode2 1) is drawn over the panel.
         if(this.mode2 == 1) {
            this.actionDispatcher.drawDialog(g);
         }
      }

   }

   private void paintNumberPad(CanvasGraphics g) {
      PopupManager.getInstance().draw(g);
   }

   /**
    * State 11 bank. The header shows appraisalFee as the balance, followed by four page tabs, a 6
    * x 3 grid for storagePage, and an info column for the selected cell. Layouts 0 and 1 give
    * fixed geometry; any other layout leaves every size at 0.
    */
   private void paintBank(CanvasGraphics g) {
      Role role = GameEngine.getHero();
      MainCanvas.drawDialogAtPosition(g, "钱  庄", "确定", "取消");
      int infoWidth = 0;
      int cellWidth;
      int gridY;
      int gridX;
      int tabSpacing;
      int tabY;
      int cellHeight;
      int tabX;
      if(MainCanvas.layoutMode == 0) {
         if(MainCanvas.isWideScreen) {
            MainCanvas.drawTiledFrame(g, Tools.gapSmall + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 566, Tools.panelHeight);
            MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 580, Tools.rowHeight + MainCanvas.offsetY, 211, Tools.panelHeight);
            MainCanvas.drawBox(g, MainCanvas.offsetX + 22, MainCanvas.offsetY + 111, 544, 293);
            g.setColor(0);
            g.drawString("存款", MainCanvas.offsetX + 33, MainCanvas.offsetY + 73, 20);
            int boxX = MainCanvas.offsetX + 78;
            int boxY = MainCanvas.offsetY + 68;
            MainCanvas.getInstance().drawFrameBar(g, boxX, boxY, 486, 20);
            int textY = MainCanvas.offsetY + 73;
            g.drawString(Integer.toString(this.appraisalFee), boxX + 6, textY, 20);
            tabX = MainCanvas.offsetX + 43;
            tabY = MainCanvas.offsetY + 127;
            gridX = MainCanvas.offsetX + 43;
            gridY = MainCanvas.offsetY + 188;
            infoWidth = 192;
            cellWidth = 88;
            tabSpacing = 136;
            cellHeight = 71;
         } else {
            MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 566, Tools.panelHeight);
            MainCanvas.drawTiledFrame(g, 580, Tools.rowHeight, 211, Tools.panelHeight);
            MainCanvas.drawBox(g, 22, 111, 544, 293);
            g.setColor(0);
            g.drawString("存款", 33, 73, 20);
            MainCanvas.getInstance().drawFrameBar(g, 78, 68, 486, 20);
            g.drawString(Integer.toString(this.appraisalFee), 84, 73, 20);
            infoWidth = 192;
            cellWidth = 88;
            gridY = 188;
            gridX = 43;
            tabSpacing = 136;
            tabY = 127;
            tabX = 43;
            cellHeight = 71;
         }
      } else if(MainCanvas.layoutMode == 1) {
         MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 342, Tools.panelHeight);
         MainCanvas.drawTiledFrame(g, 348, Tools.rowHeight, 128, Tools.panelHeight);
         MainCanvas.drawBox(g, 12, 89, 328, 186);
         g.setColor(0);
         g.drawString("存款", 12, 58, 20);
         MainCanvas.getInstance().drawFrameBar(g, 58, 54, 286, 20);
         g.drawString(Integer.toString(this.appraisalFee), 64, 58, 20);
         infoWidth = 120;
         cellWidth = 56;
         gridY = 140;
         gridX = 17;
         tabSpacing = 82;
         tabY = 97;
         tabX = 17;
         cellHeight = 46;
      } else {
         cellWidth = 0;
         gridY = 0;
         gridX = 0;
         tabSpacing = 0;
         tabY = 0;
         tabX = 0;
         cellHeight = 0;
      }

      Tools.resetClip(g);
      // Four tabs are drawn; only the one equal to storagePage gets the highlight colour.
      for(int tab = 0; tab < 4; ++tab) {
         g.setColor(tab == this.storagePage?16770149:8882055);
         this.screen.drawLabelBox(g, tabX, tabY, "仓库", 20);
         tabX += tabSpacing;
      }

      Tools.resetClip(g);
      for(int i = 0; i < 18; ++i) {
         // Cell i sits at column i % 6 and row i / 6, so cell 14 is column 2, row 2.
         int x = i % 6 * cellWidth + gridX;
         int y = i / 6 * cellHeight + gridY;
         ItemGrid.drawFlag(g, x, y);
         // On pages after the first, a cell is drawn locked when it lies at or past
         // currentPageSlots() or when role.timeEnd is 0 or less. The first page is never drawn
         // locked.
         if(this.storagePage > 0 && (i >= this.currentPageSlots() || role.timeEnd <= 0)) {
            ItemGrid.drawHighlight(g, x, y);
         }

         if(i == this.selectedIndex) {
            ItemGrid.drawSelectedFrame(g, x, y);
         }

         // The absolute slot is storagePage * 18 + i. For example, page 2, cell 5 reads items[41].
         int itemIndex = this.storagePage * 18 + i;
         if(this.items != null) {
            Item item = this.items[itemIndex];
            if(item != null) {
               // The template and the image are looked up only when missing and are then kept on
               // the item.
               if(item.template == null) {
                  item.template = ItemManager.getInstance().getItem(item.itemId);
               }

               if(item.template.isVisible()) {
                  if(item.image == null) {
                     item.image = ImageManager.getInstance().getById(item.template.posY);
                  }

                  if(item.image != null) {
                     g.drawImage(item.image, ItemGrid.iconOffsetX + x, ItemGrid.iconOffsetY + y, 20);
                  }

                  if(item.count > 1) {
                     GameEngine.drawTinyNumber(g, 0, ItemGrid.countOffsetX + x, y + 1, item.count);
                  }

                  if(item.bound) {
                     Picture lockIcon = ItemGrid.lockIcon;
                     // x and y are recomputed for each cell, so moving them 20 pixels for the lock
                     // icon affects only this cell.
                     x += 20;
                     y += 20;
                     Tools.drawImageAt(g, lockIcon, x, y);
                  }
               }
            }
         }
      }

      g.setColor(0);
      this.screen.drawInfoBanner(g, Tools.arrowX, Tools.cardX, "物品介绍", 20);
      short infoX = Tools.arrowX;
      int infoY = Tools.cardX + Tools.cellSize;
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, infoX, infoY, infoWidth, Tools.cellSize);
      if(this.selectedIndex >= 0 && this.items != null) {
         g.setColor(0);
         Item item = this.items[this.storagePage * 18 + this.selectedIndex];
         if(item != null) {
            this.screen.drawItemTooltip(g, item, null, infoX, infoY + Tools.offsetX, 1, infoWidth);
         } else {
            // An empty cell beyond the first 18 slots explains itself. Slots below 18 + timeStart
            // (timeStart counts only while timeEnd > 0) show the storage expiry message, and later
            // slots show the locked text. With timeStart 10, page 1 cell 5 (slot 23) is open and
            // cell 12 (slot 30) is locked.
            int pageStart = this.storagePage * 18;
            int slotIndex = this.selectedIndex + pageStart;
            if(slotIndex >= 18) {
               g.setColor(0);
               int openSlots;
               if(role.timeEnd > 0) {
                  openSlots = role.timeStart;
               } else {
                  openSlots = 0;
               }

               openSlots += 18;
               if(slotIndex < openSlots) {
                  if(role.storeExpireMsg != null) {
                     Tools.drawWrappedLines(g, role.storeExpireMsg, infoX, infoY + Tools.offsetX, infoWidth, 0, Tools.cellSize);
                  }
               } else {
                  Tools.drawWrappedLines(g, "该仓库栏尚未开启，可通过十妖副本获得", infoX, infoY + Tools.offsetX, infoWidth, 0, Tools.cellSize);
               }
            }
         }
      } else {
         // Without items, the same open-slot bound decides whether the locked text is shown.
         int pageStart = this.storagePage * 18;
         int slotIndex = this.selectedIndex + pageStart;
         int openSlots;
         if(role.timeEnd > 0) {
            openSlots = role.timeStart;
         } else {
            openSlots = 0;
         }

         openSlots += 18;
         if(slotIndex >= openSlots) {
            g.setColor(0);
            Tools.drawWrappedLines(g, "该仓库栏尚未开启，可通过十妖副本获得", infoX, infoY, infoWidth, 0, Tools.cellSize);
         }
      }

      // The overlays follow updateInventory's step: 1 is the popup, 2 the item info dialog, and 3
      // the quantity pad.
      if(this.mode2 == 1) {
         PopupMenu.getInstance().draw(g);
      }

      if(this.mode2 == 2) {
         this.actionDispatcher.drawDialog(g);
         // The notice scroll bar is drawn only when flagB exceeds infoPageLines; otherwise just its
         // frame is drawn.
         if(this.flagB > this.infoPageLines) {
            ScrollBar.getNoticeInstance().drawBar(g);
         } else {
            ScrollBar.getNoticeInstance().drawFrame(g);
         }
      }

      if(this.mode2 == 3) {
         PopupManager.getInstance().draw(g);
      }

   }

   /**
    * State 14 drawing. Every mode shows the shared dialog, plus the bag picker in step 2; modes 7
    * and 11 in step 3 show only the dialog with its attribute rows. Modes outside 1 to 11 draw
    * nothing.
    */
   private void paintItemSubmit(CanvasGraphics g) {
      if(this.mode == 1) {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.itemSelector.render(g);
         }
      } else if(this.mode == 2) {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.itemSelector.render(g);
         }
      } else if(this.mode == 3) {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.itemSelector.render(g);
         }
      } else if(this.mode == 4) {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.itemSelector.render(g);
         }
      } else if(this.mode == 5) {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.itemSelector.render(g);
         }
      } else if(this.mode == 6) {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.itemSelector.render(g);
         }
      } else if(this.mode != 7 && this.mode != 11) {
         if(this.mode != 8 && this.mode != 9) {
            if(this.mode == 10) {
               this.actionDispatcher.drawDialog(g);
               if(this.mode2 == 2) {
                  this.itemSelector.render(g);
               }
            }
         } else {
            this.actionDispatcher.drawDialog(g);
            if(this.mode2 == 2) {
               this.itemSelector.render(g);
            }
         }
      } else if(this.mode2 == 3) {
         this.actionDispatcher.drawDialog(g);
      } else {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.itemSelector.render(g);
         }
      }

   }

   /**
    * State 17: the player list, with targetName as the header of the second column, and the popup
    * while mode2 is 1.
    */
   private void paintRanking(CanvasGraphics g) {
      MainCanvas.getInstance();
      MainCanvas.drawDialog(g, "排行榜", "确定", "返回");
      this.screen.drawInfoBanner(g, Tools.arrowY, Tools.cardX, "名称", 20);
      this.screen.drawInfoBanner(g, Tools.arrowX, Tools.cardX, this.targetName, 20);
      this.rankView.draw(g);
      MainCanvas.drawHeaderPanel(g);
      if(this.mode2 == 1) {
         PopupMenu.getInstance().draw(g);
      }

   }

   /**
    * State 3 input. y0 holds firstSlotX and y1 holds firstSlotY, and the slots lie slotSpacingX
    * apart, so with the defaults slot 2 starts at 381. Step 1 is the dialog and step 2 the picker.
    */
   private void updateSelection() {
      int y0 = BountyScreen.firstSlotX;
      int y1 = BountyScreen.firstSlotY;
      if(this.mode2 == 1) {
         int localX = 0;

         // true when the already selected slot is tapped again
         boolean pressed;
         // Stops at the first slot hit. pressed ends true only when that slot was already
         // selected; a tap on another slot just moves the selection.
         while(true) {
            if(localX >= this.slotCount) {
               pressed = false;
               break;
            }

            pressed = this.screen.hitTest(BountyScreen.slotSpacingX * localX + y0, y1, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false);
            if(!pressed) {
               ++localX;
            } else {
               if(this.selectedIndex != localX) {
                  this.selectedIndex = localX;
                  pressed = false;
               } else {
                  pressed = true;
               }
               break;
            }
         }

         if(pressed || this.screen.hasFlag(65536)) {
            Tools.debugLog("interact hand3 press B_SEL");
            if(this.itemSelector == null) {
               this.itemSelector = new ItemSelector(this.screen, 1);
            }

            // The picker's confirm mode is this screen's mode, as received in op 3.
            this.itemSelector.setConfirmMode(this.mode);
            this.mode2 = 2;
            return;
         }

         ClickResult kr = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
         if(kr.type == 2) {
            // Filled slots are packed in order together with their quantities: ids {4, -1, 9} and
            // counts {1, 0, 3} become arr {4, 9}, arrn {1, 3} and k = 2. Mode 0 sends the ids
            // only; any other mode sends pairs.
            int[] arr = new int[5];
            int[] arrn = new int[5];
            int k = 0;

            for(int i = 0; i < 5; ++i) {
               if(this.selectedIds[i] >= 0) {
                  arr[k] = this.selectedIds[i];
                  arrn[k] = this.cascadeIds[i];
                  ++k;
               }
            }

            if(this.mode == 0) {
               this.screen.sendItemIds(1, arr, k);
            } else {
               this.screen.sendItemPairs(1, arr, arrn, k);
            }
         } else if(kr.type == 1) {
            this.screen.sendByteThirteen(0);
         }
      } else if(this.mode2 == 2 && this.itemSelector.update()) {
         // Unlike the state 14 flows, there is no bag-size check here; any non-negative slot that
         // holds an item is taken.
         int itemId = this.itemSelector.getPendingSlot();
         // A selection is stored only when the chosen bag slot still holds an item; otherwise the
         // slot keeps its old value.
         if(itemId >= 0 && GameEngine.getHero().getPackItem(itemId) != null) {
            this.selectedIds[this.selectedIndex] = itemId;
            this.cascadeIds[this.selectedIndex] = this.itemSelector.getUseCount();
         }

         this.mode2 = 1;
      }

   }

   /**
    * State 21: the hero's guild contribution in a box half as wide as GameConstants.activeCount,
    * then the list with three column headers.
    */
   private void paintGuildShop(CanvasGraphics g) {
      MainCanvas.getInstance();
      MainCanvas.drawDialog(g, "帮贡商店", "确定", "返回");
      g.setColor(0);
      short labelX = Tools.arrowY;
      short labelY = Tools.headerY;
      g.drawString("我的帮贡", labelX, labelY, 20);
      int boxX = labelX + Tools.getStringWidth("我的帮贡");
      MainCanvas.getInstance().drawFrameBar(g, boxX, labelY - 3, GameConstants.activeCount >> 1, 20);
      g.drawString(Integer.toString(GameEngine.getHero().guildContribution), boxX + 6, labelY, 20);
      this.screen.drawInfoBanner(g, Tools.arrowY, Tools.cellSize + Tools.headerY, "类  型", 20);
      this.screen.drawInfoBanner(g, Tools.cardY, Tools.cellSize + Tools.headerY, "物  品", 20);
      this.screen.drawInfoBanner(g, Tools.arrowX, Tools.cellSize + Tools.headerY, "兑 换 数", 20);
      if(this.donateView != null) {
         this.donateView.draw(g);
      }

      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 1, Tools.boxY, Tools.cellSize + Tools.boxX, Tools.bannerWidth, Tools.cellSize);
   }

   /**
    * State 4. Once the panel reports done, this sends the chosen index and quantity, or closes
    * when no index was chosen or the quantity is 0. It does so only once per packet.
    */
   private void updateQuantityPanel() {
      if(this.inventoryRef.update()) {
         int idx = this.inventoryRef.getChosenIndex();
         int count = this.inventoryRef.getQuantity();
         if(!this.choiceSent) {
            if(idx >= 0 && count > 0) {
               this.screen.sendPetTwoValues(1, idx, count);
            } else {
               this.screen.sendByteThirteen(0);
            }

            this.choiceSent = true;
         }
      }

   }

   /**
    * State 23: the history list drawn over eight grid rows.
    */
   private void paintHistory(CanvasGraphics g) {
      MainCanvas.getInstance();
      MainCanvas.drawDialog(g, "历史记录", "确定", "返回");
      if(this.dropSelector != null) {
         this.dropSelector.draw(g);
      }

      MainCanvas.drawGridRows(g, 14923881, 8, Tools.boxY, Tools.headerY, Tools.bannerWidth, Tools.cellSize);
   }

   /**
    * State 24: the entry list over nine grid rows, starting at y 60.
    */
   private void paintMarriageHall(CanvasGraphics g) {
      MainCanvas.getInstance();
      MainCanvas.drawDialog(g, "婚姻殿堂", "确定", "返回");
      if(this.targetListBox != null) {
         this.targetListBox.draw(g);
      }

      MainCanvas.drawGridRows(g, 14923881, 9, Tools.boxY, 60, Tools.bannerWidth, Tools.cellSize);
   }

   // returns true only when the dialog was cancelled
   private boolean updateConfirm() {
      ClickResult kr = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
      // Confirm sends sendByteThirteen(1) only the first time; the screen stays open until a
      // packet arrives or the player cancels.
      if(kr.type == 2) {
         if(!this.choiceSent) {
            this.screen.sendByteThirteen(1);
            this.choiceSent = true;
         }
      } else if(kr.type == 1) {
         this.screen.sendByteThirteen(0);
         return true;
      }

      return false;
   }

   /**
    * State 6. The dialog lists only pets that match filterType, so the row must be mapped back to
    * a bag index. With filterType 3, pet codes [1, 3, 2, 3] and row 1, matched reaches 1 at index
    * 3, and 3 is sent. If no pet matches, -1 is sent, and a value of -1 from the dialog closes the
    * screen.
    */
   private void updatePetChoice() {
      int petIndex = 0;
      ClickResult kr = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
      if(kr.type == 2) {
         Tools.debugLog("inter hand pet kr.value = " + kr.value);
         if(kr.value != -1) {
            Role role = GameEngine.getHero();
            int matched = -1;

            while(true) {
               if(petIndex >= role.getPetCount()) {
                  petIndex = -1;
                  break;
               }

               Hero pet = role.getBagItem(petIndex);
               if(this.filterType == 0 || pet.code == this.filterType) {
                  ++matched;
               }

               if(matched == kr.value) {
                  break;
               }

               ++petIndex;
            }

            this.screen.requestPetData(1, petIndex);
            return;
         }

         this.screen.sendByteThirteen(0);
      } else if(kr.type == 1) {
         this.screen.sendByteThirteen(0);
      }

   }

    /**
     * State 26: three sort tabs down the left, with the chosen one in the bright colour, then the
     * column headers and the list. The popup and the detail dialog are drawn over it in steps 1
     * and 2.
     */
    private void drawBountyBoard(CanvasGraphics g) {
        MainCanvas.drawDialogAtPosition(g, "通缉榜", "确定", "返回");
        MainCanvas.drawPanelFrame(g, MainCanvas.layoutMode);
        short tabX = Tools.hintX;
        short tabY = Tools.hintY;
        for (int tab = 0; tab < 3; tab++) {
            if (this.lastPage == tab) {
                g.setColor(5242367);
            } else {
                g.setColor(11053224);
            }
            this.screen.drawLabelBox(g, tabX, tabY + Tools.hintWidth * tab, this.tabNames[tab], 20);
        }

        short nameX = Tools.nameColumnX;
        short headerY = Tools.headerY;
        this.screen.drawInfoBanner(g, nameX, headerY, "目标名称", 20);
        short statusX = Tools.statusColumnX;
        this.screen.drawInfoBanner(g, statusX, headerY, "目标状态", 20);
        short rewardX = Tools.rewardColumnX;
        this.screen.drawInfoBanner(g, rewardX, headerY, "悬赏金额", 20);
        if (this.detailBox != null) {
            this.detailBox.draw(g);
        }

        int gap = Tools.rowGap;
        short gridX = Tools.nameColumnX;
        short gridY = Tools.headerY;
        MainCanvas.drawGridRows(g, 14923881, gap, gridX, Tools.rowHeight + gridY, Tools.tableWidth, Tools.rowHeight);
        if (this.mode2 == 1) {
            PopupMenu.getInstance().draw(g);
        } else if (this.mode2 == 2) {
            this.actionDispatcher.drawDialog(g);
        }

    }

    /**
     * State 7, the picker alone. A usable slot that holds an item sends the slot and the use
     * count. An empty or negative pick closes the screen, and a slot past the bag size shows the
     * message and keeps the picker open.
     */
    private void handleSlotSelect() {
        if (this.itemSelector.update()) {
            int slot = this.itemSelector.getPendingSlot();
            Role hero = GameEngine.getHero();
            if (slot >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                this.itemSelector.showMessage("该行囊格已失效，不能操作！");
            } else if (slot >= 0 && hero.getPackItem(slot) != null) {
                this.screen.sendPetTwoValues(1, slot, this.itemSelector.getUseCount());
            } else {
                this.screen.sendByteThirteen(0);
            }
        }

    }

    /**
     * State 29: the header, the column titles and the price list. The totals come from the extra
     * entry that op 29 adds at disciples[disciplesCount].
     */
    private void drawCrystalShop(CanvasGraphics g) {
        MainCanvas.getInstance();
        MainCanvas.drawDialog(g, "晶石商店", "确定", "返回");
        g.setColor(0);
        g.drawString("物品", 16, 55, 20);
        MainCanvas.getInstance().drawBox(g, 99, 52, 496, 20);
        // disciples[disciplesCount] is the extra entry after the list that holds the five
        // crystal totals (level, value, amount, cost, extra = metal, wood, water, fire, earth).
        g.drawString("金" + this.disciples[this.disciplesCount].level + "木" + this.disciples[this.disciplesCount].value + "水" + this.disciples[this.disciplesCount].amount + "火" + this.disciples[this.disciplesCount].cost + "土"
                + this.disciples[this.disciplesCount].extra, 105, 55, 20);
        this.screen.drawInfoBanner(g, 16, 86, "类  型", 20);
        this.screen.drawInfoBanner(g, 225, 86, "物  品", 20);
        this.screen.drawInfoBanner(g, 484, 86, "所需水晶", 20);
        if (this.costWidget != null) {
            this.costWidget.draw(g);
        }

        MainCanvas.drawGridRows(g, 14923881, 7, Tools.contentX, 117, Tools.bannerWidth, Tools.rowHeight);
    }

    /**
     * State 30: in step 2 only the pet picker is drawn. Otherwise this draws the frames for the
     * layout, both widgets, the popup in step 1 and any open notice.
     */
    private void drawPetStorage(CanvasGraphics g) {
        if (this.mode2 == 2) {
            this.bankView.drawPetStatus(g);
        } else {
            MainCanvas.drawDialogAtPosition(g, "宠物仓库", "确定", "返回");
            if (MainCanvas.layoutMode == 0) {
                if (MainCanvas.isWideScreen) {
                    MainCanvas.drawTiledFrame(g, Tools.boxX + MainCanvas.offsetX, Tools.boxY + MainCanvas.offsetY, 259, Tools.panelWidth);
                    MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 272, Tools.boxY + MainCanvas.offsetY, 519, Tools.panelWidth);
                    MainCanvas.drawBorderBox(g, MainCanvas.offsetX + 31, MainCanvas.offsetY + 130, 215, 142);
                } else {
                    MainCanvas.drawTiledFrame(g, Tools.boxX, Tools.boxY, 259, Tools.panelWidth);
                    MainCanvas.drawTiledFrame(g, 272, Tools.boxY, 519, Tools.panelWidth);
                    MainCanvas.drawBorderBox(g, 31, 130, 215, 142);
                }
            } else if (MainCanvas.layoutMode == 1) {
                MainCanvas.drawTiledFrame(g, Tools.boxX, Tools.boxY, 130, Tools.panelWidth);
                MainCanvas.drawTiledFrame(g, 136, Tools.boxY, 340, Tools.panelWidth);
                MainCanvas.drawBorderBox(g, 6, 102, 126, 89);
            }

            if (this.listPanelA != null) {
                this.listPanelA.draw(g);
            }

            if (this.bottomOverlay != null) {
                this.bottomOverlay.draw(g);
            }

            if (this.mode2 == 1) {
                PopupMenu.getInstance().draw(g);
            }

            if (this.awaitingChoice) {
                this.actionDispatcher.drawDialog(g);
            }
        }

    }

    /**
     * State 8. In step 0, confirm learns a skill whose status is 0; otherwise it shows the refusal
     * for that status and moves to step 1, where confirm or cancel returns to the list. Cursor
     * moves (types 3, 4 and 5) fetch the description of the skill at result.value when it is not
     * loaded yet.
     */
    private boolean handleSkillLearn() {
        boolean handled = true;
        if (this.mode2 == 0) {
            this.screen.flushBuffer();
            ClickResult result = this.shopButtons.handleKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                int status = this.getUnlockStatus(result.value);
                if (status == 0) {
                    Tools.logDebug("interact skill " + result.value);
                    this.screen.requestPetData(1, result.value);
                } else {
                    String message;
                    if (status == 1) {
                        this.mode2 = 1;
                        message = "等级不够，请升级后再来学。";
                    } else if (status == 2) {
                        this.mode2 = 1;
                        message = "根基未牢，不能学习此技能。";
                    } else if (status == 3) {
                        this.mode2 = 1;
                        message = "金钱不够，不能学习。";
                    } else if (status == 4) {
                        this.mode2 = 1;
                        message = "潜能不够，不能学习。";
                    } else {
                        this.mode2 = 1;
                        message = "潜能不够，不能学习。";
                    }
                    this.actionDispatcher.showMessage(message);
                }
            } else {
                if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                    return handled;
                }

                if ((result.type == 3 || result.type == 4 || result.type == 5) && this.screen.findNpcById2(this.npcList[result.value].offsetX).text == null) {
                    this.screen.requestSkillInfo(this.npcList[result.value].offsetX);
                }
            }
        } else if (this.mode2 == 1) {
            ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2 || result.type == 1) {
                this.mode2 = 0;
            }
        }

        return false;
    }

    /**
     * State 10: the bank number pad from op 10. A confirmed value is sent with requestPetData, and
     * cancel closes.
     */
    private void handleTaskDialog() {
        ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
        if (result.type == 2) {
            this.screen.requestPetData(1, result.value);
        } else if (result.type == 1) {
            this.screen.sendByteThirteen(0);
        }

    }

    /**
     * State 27. In steps 3 and 4 only the amount editor is drawn, plus the pad in step 4.
     * Otherwise this draws the same board as drawBountyBoard, with seven grid rows starting from
     * Tools.tableX.
     */
    private void drawWantedBoardPage(CanvasGraphics g) {
        if (this.mode2 != 3 && this.mode2 != 4) {
            MainCanvas.drawDialogAtPosition(g, "通缉榜", "确定", "返回");
            MainCanvas.drawPanelFrame(g, MainCanvas.layoutMode);
            short tabX = Tools.hintX;
            short tabY = Tools.hintY;

            for (int tab = 0; tab < 3; tab++) {
                if (this.lastPage == tab) {
                    g.setColor(5242367);
                } else {
                    g.setColor(11053224);
                }

                this.screen.drawLabelBox(g, tabX, tabY + Tools.hintWidth * tab, this.tabNames[tab], 20);
            }

            short nameX = Tools.nameColumnX;
            short headerY = Tools.headerY;
            this.screen.drawInfoBanner(g, nameX, headerY, "目标名称", 20);
            short statusX = Tools.statusColumnX;
            this.screen.drawInfoBanner(g, statusX, headerY, "目标状态", 20);
            short rewardX = Tools.rewardColumnX;
            this.screen.drawInfoBanner(g, rewardX, headerY, "悬赏金额", 20);
            if (this.detailBox != null) {
                this.detailBox.draw(g);
            }

            short gridX = Tools.tableX;
            short gridY = Tools.headerY;
            MainCanvas.drawGridRows(g, 14923881, 7, gridX, Tools.rowHeight + gridY, Tools.tableWidth, Tools.rowHeight);
            if (this.mode2 == 1) {
                PopupMenu.getInstance().draw(g);
                return;
            }

            if (this.mode2 == 2) {
                this.actionDispatcher.drawDialog(g);
            }
            return;
        }

        this.drawBountyAmount(g);
        if (this.mode2 == 4) {
            PopupManager.getInstance().draw(g);
        }
    }

    /**
     * State 22: the guild fund pad from op 22, with the same confirm and cancel replies as
     * handleTaskDialog.
     */
    private void handleBountyDialog() {
        ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
        if (result.type == 2) {
            this.screen.requestPetData(1, result.value);
        } else if (result.type == 1) {
            this.screen.sendByteThirteen(0);
        }

    }

    /**
     * The amount editor of state 27, steps 3 and 4: a notice line, the label at (172, 151) and the
     * value box at (288, 148). The label position matches the hit test in updateMenuState.
     */
    private void drawBountyAmount(CanvasGraphics g) {
        MainCanvas.getInstance();
        MainCanvas.drawDialog(g, "通辑发布", "确定", "返回");
        g.setColor(0);
        Tools.drawWrappedLines(g, "已经被人领取的任务无法修改悬赏金额。", 16, 54, MainCanvas.screenWidth - 32, 0, 26);
        g.setColor(0);
        g.drawString("悬赏金额", 172, 151, 20);
        MainCanvas.getInstance().drawBox(g, 288, 148, 190, 20);
        this.screen.drawHorizontalBar(g, 288, 148, 190, 20);
        g.drawString(Integer.toString(this.amount), 294, 151, 20);
    }

    /**
     * State 25: the quantity pad that op 25 set up with 99. Confirm sends the value and cancel
     * closes.
     */
    private void handleNoticeDialog() {
        ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
        if (result.type == 2) {
            this.screen.requestPetData(1, result.value);
        } else if (result.type == 1) {
            this.screen.sendByteThirteen(0);
        }

    }

    /**
     * State 28 form: the name and amount fields, the two method options with a dot on the chosen
     * one, and a help column. The layout decides the field X and the method Y, matching the hit
     * tests in updateInputState. A highlight bar marks selectedIndex 0 or 1, and a small frame
     * marks 2 or 3.
     */
    private void drawPublishNotice(CanvasGraphics g) {
        MainCanvas.drawDialogAtPosition(g, "发布通缉", "确定", "返回");
        int noteX = 410;
        int noteWidth = 380;
        int methodY;
        int fieldX;
        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                MainCanvas.drawTiledFrame(g, Tools.boxX + MainCanvas.offsetX, Tools.boxY + MainCanvas.offsetY, 397, Tools.panelWidth);
                MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 408, Tools.boxY + MainCanvas.offsetY, 386, Tools.panelWidth);
                fieldX = MainCanvas.offsetX + 129;
                methodY = MainCanvas.offsetY + 224;
                noteX = MainCanvas.offsetX + 410;
                noteWidth = 380;
            } else {
                MainCanvas.drawTiledFrame(g, Tools.boxX, Tools.boxY, 397, Tools.panelWidth);
                MainCanvas.drawTiledFrame(g, 408, Tools.boxY, 386, Tools.panelWidth);
                noteX = 410;
                noteWidth = 380;
                methodY = 224;
                fieldX = 129;
            }
        } else if (MainCanvas.layoutMode == 1) {
            MainCanvas.drawTiledFrame(g, Tools.boxX, Tools.boxY, 342, Tools.panelWidth);
            MainCanvas.drawTiledFrame(g, 348, Tools.boxY, 128, Tools.panelWidth);
            noteX = 352;
            noteWidth = 116;
            methodY = 168;
            fieldX = 81;
        } else {
            methodY = 224;
            fieldX = 99;
        }

        short labelX = Tools.contentX;
        int rowY = Tools.headerY + Tools.rowHeight + 10;
        this.screen.drawInfoBanner(g, Tools.sectionX, Tools.headerY, "通缉概况", 20);
        g.setColor(0);
        g.drawString("目标昵称", labelX, rowY, 20);
        MainCanvas.getInstance().drawBox(g, fieldX, rowY - 3, 250, 20);
        if (this.selectedIndex == 0) {
            this.screen.drawHorizontalBar(g, fieldX, rowY - 3, 250, 20);
        }

        // targetName is compared by reference with the empty literal. Ops 28 and 29 store exactly
        // that literal, so no name is drawn until something else is stored.
        if (this.targetName != null && this.targetName != "") {
            g.drawString(this.targetName, fieldX + 6, rowY, 20);
        }

        rowY += 40;
        g.drawString("悬赏金额", labelX, rowY, 20);
        MainCanvas.getInstance().drawBox(g, fieldX, rowY - 3, 250, 20);
        if (this.selectedIndex == 1) {
            this.screen.drawHorizontalBar(g, fieldX, rowY - 3, 250, 20);
        }

        g.drawString(Integer.toString(this.amount), fieldX + 6, rowY, 20);
        this.screen.drawInfoBanner(g, labelX, methodY, "通缉方式", 20);
        int optionY = Tools.rowHeight + 10 + methodY;
        if (this.selectedIndex == 2) {
            MainCanvas.drawFrameSmall(g, labelX, optionY, 250);
        } else if (this.selectedIndex == 3) {
            MainCanvas.drawFrameSmall(g, labelX, optionY + 39, 250);
        }

        g.setColor(9203517);
        Tools.fillCircle(g, labelX + 17, optionY + 17, 13);
        Tools.fillCircle(g, labelX + 17, optionY + 17 + 39, 13);
        g.setColor(16777215);
        // The white dot marks the chosen method: appraisalFee 0 sits on the first option, 1 is
        // moved 39 pixels down onto the second.
        Tools.fillCircle(g, labelX + 17, this.appraisalFee * 39 + optionY + 17, 6);
        g.setColor(0);
        int textY = optionY + Tools.textOffset;
        g.drawString("缴纳通缉令", 65, textY, 20);
        g.drawString("缴纳30000金币", 65, textY + 39, 20);
        short noteY = Tools.headerY;
        this.screen.drawInfoBanner(g, noteX, noteY, "通缉说明", 20);
        MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, noteX, noteY + Tools.rowHeight, noteWidth, Tools.rowHeight);
        Tools.drawWrappedLines(g, "无法输入目标名称时, 可以从黑名单中快捷选择目标", noteX, noteY + (Tools.rowHeight + Tools.textOffset), noteWidth, 0, Tools.rowHeight);
        if (this.mode2 == 1) {
            this.drawItemMenu(g);
        } else if (this.mode2 == 2) {
            PopupManager.getInstance().draw(g);
        }

    }

    /**
     * State 11 bank input. Step 0 handles tabs, cells and keys; touching the selected occupied
     * cell, or a confirm flag, opens the popup (step 1). Step 1 leads either to the info dialog
     * (step 2) or to a withdrawal, which asks for a quantity (step 3) when more than one item is
     * stacked. The geometry for each layout matches paintBank.
     */
    private void updateInventory() {
        this.screen.flushBuffer();
        if (this.mode2 == 0) {
            int gridY;
            int gridX;
            int tabSpacing;
            int tabX;
            int tabY;
            int cellSpacingX;
            int cellSpacingY;
            if (MainCanvas.layoutMode == 0) {
                if (MainCanvas.isWideScreen) {
                    tabX = MainCanvas.offsetX + 43;
                    tabY = MainCanvas.offsetY + 127;
                    gridX = MainCanvas.offsetX + 43;
                    gridY = MainCanvas.offsetY + 188;
                    tabSpacing = 136;
                    cellSpacingX = 88;
                    cellSpacingY = 71;
                } else {
                    gridY = 188;
                    gridX = 43;
                    tabSpacing = 136;
                    tabX = 43;
                    tabY = 127;
                    cellSpacingX = 88;
                    cellSpacingY = 71;
                }
            } else if (MainCanvas.layoutMode == 1) {
                gridY = 140;
                gridX = 17;
                tabSpacing = 82;
                tabX = 17;
                tabY = 97;
                cellSpacingX = 56;
                cellSpacingY = 46;
            } else {
                cellSpacingY = 0;
                cellSpacingX = 0;
                gridY = 0;
                gridX = 0;
                tabSpacing = 0;
                tabY = 0;
                tabX = 0;
            }

            for (int tab = 0; tab < 4; tab++) {
                // Switching tabs resets the selection to the first cell.
                if (this.screen.hitTest(tab * tabSpacing + tabX, tabY, Tools.itemWidth, Tools.itemHeight, false) && this.storagePage != tab) {
                    this.storagePage = tab;
                    this.selectedIndex = 0;
                }
            }

            int confirmed = 0;

            // Only the first min(itemCount, 18) cells are hit-tested, and the test box starts 10
            // pixels left of the drawn cell.
            for (int cell = 0; cell < Math.min(this.itemCount, 18); cell++) {
                if (this.screen.hitTest(cell % 6 * cellSpacingX + gridX - 10, cell / 6 * cellSpacingY + gridY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    if (this.selectedIndex != cell) {
                        this.selectedIndex = cell;
                    } else {
                        confirmed = 1;
                    }
                }
            }

            if (confirmed == 0 && !this.screen.hasFlag(131072) && !this.screen.hasFlag(65536)) {
                // Flags 8192 and 16384 step one cell within 0 to 17; flags 4096 and 32768 step a
                // whole row of 6. From cell 14, +6 would give 20, so the selection stays put.
                if (this.screen.hasFlag(262144)) {
                    this.screen.sendByteThirteen(0);
                } else if (this.screen.hasFlag(8192)) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                } else if (this.screen.hasFlag(16384)) {
                    if (this.selectedIndex < 17) {
                        ++this.selectedIndex;
                    }
                } else if (this.screen.hasFlag(4096)) {
                    if (this.selectedIndex > 5) {
                        this.selectedIndex -= 6;
                    }
                } else if (this.screen.hasFlag(32768) && this.selectedIndex + 6 < 18) {
                    this.selectedIndex += 6;
                }
            } else if (this.itemCount > 0 && this.items[this.storagePage * 18 + this.selectedIndex] != null) {
                this.mode2 = 1;
                int menuX = ItemGrid.cellWidth * (this.selectedIndex % 6) + gridX + 30;
                int menuY = ItemGrid.cellHeight * (this.selectedIndex / 6) + gridY + 30;
                String[] options = new String[]{"信息", "取出"};
                PopupMenu.getInstance().show(menuX, menuY, options, true);
            }
        } else if (this.mode2 == 1) {
            ClickResult menuResult = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (menuResult.type == 2) {
                this.mode2 = 0;
                if (menuResult.value == 0) {
                    this.mode2 = 2;
                    this.actionDispatcher.showOptions("物品信息", null, null, this);
                    this.infoScroll = 0;
                    // Lines per page are listHeight / (font height + 2): a 200-pixel list with
                    // 20-pixel text fits 9 lines, and the scroll bar is set up for that page size.
                    this.infoPageLines = (byte) (MessageDialog.listHeight / (Tools.getFontHeight() + 2));
                    this.actionDispatcher.showOptions("装备信息", null, null, this);
                    ScrollBar.getNoticeInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, 10, this.infoPageLines);
                } else {
                    Item item = this.items[this.storagePage * 18 + this.selectedIndex];
                    if (item != null) {
                        // A stack asks for a quantity; a single item is withdrawn at once from
                        // slot storagePage * 18 + selectedIndex.
                        if (item.count > 1) {
                            PopupManager.getInstance().setInput(item.count, "输入数量", this);
                            PopupManager.getInstance().showCaption("数量");
                            this.mode2 = 3;
                        } else {
                            this.screen.sendPetTwoValues(1, this.storagePage * 18 + this.selectedIndex, 1);
                        }
                    }
                }
            } else if (menuResult.type == 1) {
                this.mode2 = 0;
            }
        } else if (this.mode2 == 2) {
            ClickResult dialogResult = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
            if (dialogResult.type == 2 || dialogResult.type == 1) {
                this.mode2 = 0;
            }

            // The scroll bar is polled only when the description has more lines than fit on a
            // page. draw2 updates flagB while drawing.
            if (this.flagB > this.infoPageLines) {
                ClickResult scrollResult = ScrollBar.getNoticeInstance().onTouch(MainCanvas.getInstance().heroState);
                if (scrollResult.type == 3) {
                    this.infoScroll = (byte) scrollResult.value;
                } else if (scrollResult.type == 4) {
                    this.infoScroll = (byte) scrollResult.value;
                } else if (scrollResult.type == 11) {
                    this.infoScroll = (byte) scrollResult.value;
                }
            }
        } else if (this.mode2 == 3) {
            ClickResult countResult = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
            if (countResult.type == 2) {
                // Withdraws the pad's quantity from the same absolute slot.
                this.screen.sendPetTwoValues(1, this.storagePage * 18 + this.selectedIndex, countResult.value);
                this.mode2 = 0;
            } else if (countResult.type == 1) {
                this.mode2 = 0;
            }
        }

    }

    private void drawItemMenu(CanvasGraphics g) {
        PopupMenu.getInstance().draw(g);
    }

    /**
     * Returns how many cells the current storage page holds from the open storage slots
     * (timeStart) and 18 cells per page.
     */
    private int currentPageSlots() {
        Role hero = GameEngine.getHero();
        int slots;
        // For example, with timeStart 25, page 1 has 18 cells and page 2 has (25 - 18) % 18 = 7.
        // With timeStart 10, page 1 has 10 cells and page 2 has 0.
        if (hero.timeStart / 18 > 0) {
            int fullPages = hero.timeStart / 18;
            if (this.storagePage > fullPages) {
                slots = (hero.timeStart - (this.storagePage - 1) * 18) % 18;
            } else {
                slots = 18;
            }
        } else if (this.storagePage > hero.timeStart / 18 + 1) {
            slots = 0;
        } else {
            slots = hero.timeStart % 18;
        }

        return slots;
    }

    /**
     * State 36: the picker while cursorX is 1, otherwise the forge dialog.
     */
    private void drawActivePanel(CanvasGraphics g) {
        if (this.cursorX == 1) {
            this.itemSelector.render(g);
        } else {
            this.actionDispatcher.drawDialog(g);
            if (this.awaitingChoice) {
                this.actionDispatcher.drawDialog(g);
            }
        }

    }

    /**
     * State 12, with one slot. Step 1 confirms with the bag slot in selectedIds[0], or opens the
     * picker on a touch or flag. Step 2 stores a usable pick and returns.
     */
    private void updateSingleSelection() {
        if (this.mode2 == 1) {
            if (!this.screen.hasFlag(65536) && !this.screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    Tools.logDebug("interact ---- oident  ");
                    this.screen.requestPetData(1, this.selectedIds[0]);
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }

                this.itemSelector.setConfirmMode(0);
                this.mode2 = 2;
            }
        } else if (this.mode2 == 2 && this.itemSelector.update()) {
            Role hero = GameEngine.getHero();
            int slot = this.itemSelector.getPendingSlot();
            if (slot >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                this.itemSelector.showMessage("该行囊格已失效，不能操作！");
            } else {
                if (slot >= 0 && slot < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    Item item = GameEngine.getHero().getPackItem(slot);
                    if (item != null) {
                        // The details (16) of an item that is not empty are asked for, but even
                        // an empty one is stored as the selection.
                        if (!item.isEmpty()) {
                            this.screen.sendByteOneInt16(slot);
                        }

                        this.selectedIds[0] = slot;
                    }
                }

                this.mode2 = 1;
            }
        }

    }

    /**
     * State 13: three slots from firstSlotX, slotSpacingX apart (181, 281 and 381 by default),
     * matching where draw2 draws them. Confirm packs the filled slots as handleRowSlotsThree does,
     * and types 6 and 7 move the selection.
     */
    private void updateTripleSelection() {
        if (this.mode2 == 1) {
            this.screen.flushBuffer();
            int confirmed = 0;

            for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
                if (this.screen.hitTest(firstSlotX + slotSpacingX * slotIndex, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    if (this.selectedIndex != slotIndex) {
                        this.selectedIndex = slotIndex;
                    } else {
                        confirmed = 1;
                    }
                }
            }

            if (confirmed == 0 && !this.screen.hasFlag(65536)) {
                ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    int[] ids = new int[3];
                    int count = 0;

                    for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
                        if (this.selectedIds[slotIndex] >= 0) {
                            ids[count] = this.selectedIds[slotIndex];
                            ++count;
                        }
                    }

                    Tools.logDebug("interact rep 1");
                    this.screen.sendItemIds(1, ids, count);
                    return;
                }

                if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                } else if (result.type == 6) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                } else if (result.type == 7 && this.selectedIndex < 2) {
                    ++this.selectedIndex;
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }

                this.itemSelector.setConfirmMode(0);
                this.mode2 = 2;
            }

        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.update()) {
                int slot = this.itemSelector.getPendingSlot();
                if (slot >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showMessage("该行囊格已失效，不能操作！");
                } else {
                    if (slot >= 0 && slot < (hero.packageLevel + 2) * 18 + hero.packageSlots && GameEngine.getHero().getPackItem(slot) != null) {
                        this.selectedIds[this.selectedIndex] = slot;
                    }

                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Mode 2 of state 14: two slots stacked at barWidth. Confirm packs the filled slots, and types
     * 3 and 4 move between slot 0 and slot 1.
     */
    private void updateDoubleSelection() {
        if (this.mode2 == 1) {
            this.screen.flushBuffer();
            int confirmed = 0;

            for (int slotIndex = 0; slotIndex < 2; slotIndex++) {
                // The two slots stack vertically at barWidth, slotSpacingY apart.
                if (this.screen.hitTest(barWidth, firstSlotY + slotSpacingY * slotIndex, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    if (this.selectedIndex != slotIndex) {
                        this.selectedIndex = slotIndex;
                    } else {
                        confirmed = 1;
                    }
                }
            }

            if (confirmed == 0 && !this.screen.hasFlag(65536)) {
                ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    int[] ids = new int[2];
                    int count = 0;

                    for (int slotIndex = 0; slotIndex < 2; slotIndex++) {
                        if (this.selectedIds[slotIndex] >= 0) {
                            ids[count] = this.selectedIds[slotIndex];
                            ++count;
                        }
                    }

                    this.screen.sendItemIds(1, ids, count);
                } else if (result.type == 1) {
                    this.screen.sendByteThirteen(0);
                } else if (result.type == 3) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                } else if (result.type == 4 && this.selectedIndex < 1) {
                    ++this.selectedIndex;
                }
            } else {
                if (this.itemSelector == null) {
                    this.itemSelector = new ItemSelector(this.screen, 1);
                }

                this.itemSelector.setConfirmMode(0);
                this.mode2 = 2;
            }

        } else if (this.mode2 == 2) {
            Role hero = GameEngine.getHero();
            if (this.itemSelector.update()) {
                int slot = this.itemSelector.getPendingSlot();
                if (slot >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.itemSelector.showMessage("该行囊格已失效，不能操作！");
                } else {
                    if (slot >= 0 && slot < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameEngine.getHero().getPackItem(slot);
                        if (item != null) {
                            // The pick is stored first; details (16) are asked only for items that
                            // are not empty.
                            this.selectedIds[this.selectedIndex] = slot;
                            if (!item.isEmpty()) {
                                this.screen.sendByteOneInt16(slot);
                            }
                        }
                    }

                    this.mode2 = 1;
                }
            }
        }
    }

    /**
     * Draws the state-specific content with its top-left near x, y. It returns 62 for the state 14
     * split-item header and 0 in every other case.
     */
    @Override
    public int draw2(CanvasGraphics g, int x, int y) {
        switch (state) {
        case 3:
        {
            // State 3: slotCount slots from firstSlotX, each with the picked item's icon and, when
            // above 1, its quantity.
            int scx = firstSlotX, scy = firstSlotY;
            for (int i = 0; i < slotCount; i++) {
                ItemGrid.drawFlag(g, scx, scy);
                if (i == selectedIndex) ItemGrid.drawSelectedFrame(g, scx, scy);
                if (selectedIds[i] >= 0) {
                    Item ci = GameEngine.getHero().getPackItem(selectedIds[i]);
                    if (ci != null && ci.image != null) {
                        g.drawImage(ci.image, scx + ItemGrid.iconOffsetX, scy + ItemGrid.iconOffsetY, 20);
                    }
                    if (cascadeIds[i] > 1) {
                        GameEngine.drawTinyNumber(g, 0, scx + ItemGrid.countOffsetX, scy, cascadeIds[i]);
                    }
                }
                scx += slotSpacingX;
            }
            break;
        }
        case 11:
            if (mode2 == 2) {
                // Item detail tooltip
                Item ti = items[storagePage * 18 + selectedIndex];
                int tx = x + 10, ty = y + 10;
                if (ti.image != null) g.drawImage(ti.image, tx, ty, 20);
                // The description is built on first use at the dialog's text width. Its line count
                // is stored in flagB, which updateInventory and paintBank compare with
                // infoPageLines.
                if (ti.description == null) ti.buildDescription(MessageDialog.textWidth);
                ItemSelector.drawItemName(ti, g, tx + 28, ty);
                flagB = (byte)ti.description.countLines();
                if (flagB != 0) ScrollBar.getNoticeInstance().setMax(flagB);                          // Set scroll range for description
                // infoScroll + 1 and infoPageLines go through unchanged to the description drawer
                // together with the line step of font height + 2.
                ti.description.draw(g, ti.description, tx, ty + 30, Tools.getFontHeight() + 2, infoScroll + 1, infoPageLines);
            }
            break;
        case 12:
        {   // Appraisal: one slot, lists the item's blue attributes
            int ax = x + 10, ay = y + 10;
            // The fee text wraps at textPanelHeight, which serves as the wrap width.
            Tools.drawWrappedLines(g, "鉴定得到1－3条随机蓝属性。鉴定费:" + appraisalFee, ax, ay, textPanelHeight, 0, Tools.lineHeight);
            int wsx = firstSlotX, wsy = firstSlotY;
            ItemGrid.drawSelectedFrame(g, wsx, wsy);
            if (selectedIds[0] >= 0) {
                Item ci = GameEngine.getHero().getPackItem(selectedIds[0]);
                if (ci != null && ci.image != null) {
                    g.drawImage(ci.image, wsx + ItemGrid.iconOffsetX, wsy + ItemGrid.iconOffsetY, 20);
                }
                // The attributes are read only when the slot still holds an item.
                if (ci != null && ci.hasAttributes()) {
                    g.setColorRgb(0, 0, 255);
                    for (int ai = 0; ai < ci.attributeCount; ai++) {
                        // Only attributes outside the primary id set are listed, one row per
                        // cellSize below the slot; effectNames is read at attrId - 1.
                        if (!GameConstants.isInPrimaryIds(ci.attributes[ai].attrId)) {
                            g.drawString(GameConstants.effectNames[ci.attributes[ai].attrId - 1] + ":" + ci.attributes[ai].attrValue, wsx + 82, wsy + 7, 20);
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
            int ssx = firstSlotX, ssy = firstSlotY;
            for (int i = 0; i < 3; i++) {
                ItemGrid.drawFlag(g, ssx, ssy);
                if (i == selectedIndex) ItemGrid.drawSelectedFrame(g, ssx, ssy);
                if (selectedIds[i] >= 0) {
                    Item ci = GameEngine.getHero().getPackItem(selectedIds[i]);
                    if (ci != null) {
                        if (ci.image == null) {
                            if (ci.template == null) ci.template = ItemManager.getInstance().getItem(ci.getItemId());
                            ci.image = ImageManager.getInstance().getById(ci.template.posY);
                        }
                        if (ci.image != null) g.drawImage(ci.image, ssx + ItemGrid.iconOffsetX, ssy + ItemGrid.iconOffsetY, 20);
                    }
                }
                ssx += slotSpacingX;
            }
            break;
        }
        case 14:
        {   // Smith services, chosen by mode
            int ix = x + 10, iy = y + 10;
            if (mode == 4) {
                // Repair a weapon or armour
                Tools.drawWrappedLines(g, "放入一件需要修理的武器或者防具.", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                int gsx = firstSlotX, gsy = firstSlotY;
                ItemGrid.drawSelectedFrame(g, gsx, gsy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameEngine.getHero().getPackItem(selectedIds[0]);
                    if (ci != null && ci.image != null) g.drawImage(ci.image, gsx + ItemGrid.iconOffsetX, gsy + ItemGrid.iconOffsetY, 20);
                    if (ci.level < 10) {
                        String s = "耐久度 " + ci.durability;
                        g.drawString(s, gsx + 82, gsy + 20, 20);
                    }
                }
            } else if (mode == 1) {
                // Appraise a blue crystal
                Tools.drawWrappedLines(g, "鉴定后随机得到一个蓝属性，只有鉴定过的蓝水晶才能制作蓝色装备", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                int asx = firstSlotX, asy = firstSlotY;
                ItemGrid.drawSelectedFrame(g, asx, asy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameEngine.getHero().getPackItem(selectedIds[0]);
                    if (ci != null) {
                        if (ci.image != null) g.drawImage(ci.image, asx + ItemGrid.iconOffsetX, asy + ItemGrid.iconOffsetY, 20);
                        if (ci.attributeCount > 0) {
                            g.setColorRgb(0, 0, 255);
                            String s = GameConstants.effectNames[ci.attributes[0].attrId - 1] + ":" + ci.attributes[0].attrValue;
                            g.drawString(s, asx + 82, asy + 20, 20);
                        }
                    }
                }
            } else if (mode == 2) {
                // Convert the stat requirement between two items
                Tools.drawWrappedLines(g, "我可以帮你转换属性限制。每转换一次消耗一颗天换石。", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                // The two slots of mode 2 are drawn at barWidth, slotSpacingY apart, matching
                // updateDoubleSelection.
                int rsx = barWidth, rsy = firstSlotY;
                for (int i = 0; i < 2; i++) {
                    ItemGrid.drawFlag(g, rsx, rsy);
                    if (i == selectedIndex) ItemGrid.drawSelectedFrame(g, rsx, rsy);
                    if (selectedIds[i] >= 0) {
                        Item ci = GameEngine.getHero().getPackItem(selectedIds[i]);
                        if (ci != null) {
                            if (ci.image != null) g.drawImage(ci.image, rsx + ItemGrid.iconOffsetX, rsy + ItemGrid.iconOffsetY, 20);
                            // The stat requirement line needs level below 10 and a limit type from
                            // 1 up, since basicStatNames is read at limitType - 1.
                            if (ci.level < 10 && ci.limitType > 0) {
                                String s = GameConstants.basicStatNames[ci.limitType - 1] + ci.limitValue;
                                g.drawString(s, rsx + 82, rsy + 27 - Tools.getFontHeight(), 20);
                            }
                        }
                    }
                    rsy += slotSpacingY;
                }
            } else if (mode == 5) {
                // Forge white equipment into blue
                Tools.drawWrappedLines(g, "本城只有我才可以把白色的武器和防具制成华丽的蓝装。请放入要制作的武器或防具。", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                int fsx = firstSlotX, fsy = firstSlotY;
                ItemGrid.drawSelectedFrame(g, fsx, fsy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameEngine.getHero().getPackItem(selectedIds[0]);
                    if (ci != null) {
                        if (ci.image != null) g.drawImage(ci.image, fsx + ItemGrid.iconOffsetX, fsy + ItemGrid.iconOffsetY, 20);
                        if (ci.level < 10 && ci.limitType > 0) {
                            String s = GameConstants.basicStatNames[ci.limitType - 1] + ci.limitValue;
                            int sx = fsx + 62, sy = fsy + 27;
                            g.drawString(s, sx, sy - Tools.getFontHeight(), 20);
                        }
                    }
                }
            } else if (mode == 6) {
                // One to three appraised blue crystals forge blue equipment
                Tools.drawWrappedLines(g, "放1-3个鉴定过、属性不重复的蓝水晶，打造蓝装。", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                // Mode 6 uses buttonRowX for its three slots, the same positions that
                // handleRowSlotsThree tests.
                int bsx = buttonRowX, bsy = firstSlotY;
                for (int i = 0; i < 3; i++) {
                    ItemGrid.drawFlag(g, bsx, bsy);
                    if (i == selectedIndex) ItemGrid.drawSelectedFrame(g, bsx, bsy);
                    if (selectedIds[i] >= 0) {
                        Item ci = GameEngine.getHero().getPackItem(selectedIds[i]);
                        if (ci != null && ci.image != null) g.drawImage(ci.image, bsx + ItemGrid.iconOffsetX, bsy + ItemGrid.iconOffsetY, 20);
                    }
                    bsx += slotSpacingX;
                }
            } else if (mode == 7 || mode == 11) {
                // Extract one attribute; mode2 3 shows the chosen item
                if (mode2 == 3) {
                    Item ci = GameEngine.getHero().getPackItem(selectedIds[0]);
                    if (ci.image == null) {
                        if (ci.template == null) ci.template = ItemManager.getInstance().getItem(ci.getItemId());
                        ci.image = ImageManager.getInstance().getById(ci.template.posY);
                    }
                    if (ci.image != null) g.drawImage(ci.image, ix, iy, 20);
                    String s = ci.getQualityPrefix(g);
                    g.drawString(s + ci.template.name, ix + 28, iy + 28 - Tools.getFontHeight(), 20);
                    return 62;
                }
                Tools.drawWrappedLines(g, "我可以帮您拆出装备上的一条属性，完全保留属性值。但拆出后原装备将消失。", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                int isx = firstSlotX, isy = firstSlotY;
                ItemGrid.drawSelectedFrame(g, isx, isy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameEngine.getHero().getPackItem(selectedIds[0]);
                    if (ci != null && ci.image != null) g.drawImage(ci.image, isx + ItemGrid.iconOffsetX, isy + ItemGrid.iconOffsetY, 20);
                }
            } else if (mode == 8 || mode == 9) {
                // Attach a gem's attribute to the same attribute of an item
                if (mode == 8) {
                    Tools.drawWrappedLines(g, "我可将祖母绿或海蓝宝上的属性附着到装备上的相同属性上。", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                } else {
                    Tools.drawWrappedLines(g, "我可将月光石上的属性附着到首饰上的相同属性上。", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                }
                int tsx = firstSlotX, tsy = firstSlotY;
                for (int i = 0; i < 2; i++) {
                    ItemGrid.drawFlag(g, tsx, tsy);
                    if (i == selectedIndex) ItemGrid.drawSelectedFrame(g, tsx, tsy);
                    if (selectedIds[i] >= 0) {
                        Item ci = GameEngine.getHero().getPackItem(selectedIds[i]);
                        if (ci != null) {
                            if (ci.image != null) g.drawImage(ci.image, tsx + ItemGrid.iconOffsetX, tsy + ItemGrid.iconOffsetY, 20);
                            if (ci.itemId == 615 && ci.attributeCount > 0) {
                                g.drawString(GameConstants.effectNames[ci.attributes[0].attrId - 1] + "+" + ci.attributes[0].attrValue, tsx + 82, tsy + 28 - Tools.getFontHeight(), 20);
                            }
                        }
                    }
                    // 70 is the same step as slotSpacingY, written as a number.
                    tsy += 70;
                }
            } else if (mode == 10) {
                // Synthesize blue gems
                int btnY = Tools.drawWrappedLines(g, "我可以将相同属性的蓝水晶合成升级。请放入2颗要合成的蓝水晶和1张水晶合成卷。", ix, iy, textPanelHeight, 0, Tools.lineHeight) * Tools.lineHeight + iy;
                g.drawString("合成费:  1000", ix, btnY, 20);
                int bsx = buttonRowX, bsy = firstSlotY;
                for (int i = 0; i < 3; i++) {
                    ItemGrid.drawFlag(g, bsx, bsy);
                    if (i == selectedIndex) ItemGrid.drawSelectedFrame(g, bsx, bsy);
                    if (selectedIds[i] >= 0) {
                        Item ci = GameEngine.getHero().getPackItem(selectedIds[i]);
                        if (ci != null) {
                            if (ci.image == null) {
                                if (ci.template == null) ci.template = ItemManager.getInstance().getItem(ci.getItemId());
                                ci.image = ImageManager.getInstance().getById(ci.template.posY);
                            }
                            if (ci.image != null) g.drawImage(ci.image, bsx + ItemGrid.iconOffsetX, bsy + ItemGrid.iconOffsetY, 20);
                        }
                    }
                    bsx += slotSpacingX;
                }
            } else if (mode == 3) {
                // Merge three low-tier materials into one of the next tier
                Tools.drawWrappedLines(g, "三个同种低级材料可以合成一个高一级的材料", ix, iy, textPanelHeight, 0, Tools.lineHeight);
                int msx = firstSlotX, msy = firstSlotY;
                ItemGrid.drawSelectedFrame(g, msx, msy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameEngine.getHero().getPackItem(selectedIds[0]);
                    if (ci != null) {
                        if (ci.image == null) {
                            if (ci.template == null) ci.template = ItemManager.getInstance().getItem(ci.getItemId());
                            ci.image = ImageManager.getInstance().getById(ci.template.posY);
                        }
                        if (ci.image != null) g.drawImage(ci.image, msx + ItemGrid.iconOffsetX, msy + ItemGrid.iconOffsetY, 20);
                    }
                }
            }
            break;
        }
        case 15:
        {   // Choose the item to craft
            g.setColor(0);
            g.drawString("选择要合成的物品:", x + 10, y + 10, 20);
            int isx = firstSlotX, isy = highlightHeight;
            // The list shows three rows from scrollOffset and stops early at the last item, so a
            // short last page leaves empty rows.
            for (int i = scrollOffset; i < scrollOffset + 3; i++) {
                if (i == itemCount - 1);
                if (i >= itemCount) break;
                ItemGrid.drawFlag(g, isx, isy);
                if (i == selectedIndex) ItemGrid.drawSelectedFrame(g, isx, isy);
                // These items are the op 15 list. Their template is looked up again whenever the
                // image is still missing.
                Item ci = items[i];
                if (ci != null) {
                    if (ci.image == null) {
                        ci.template = ItemManager.getInstance().getItem(ci.getItemId());
                        ci.image = ImageManager.getInstance().getById(ci.template.posY);
                    }
                    if (ci.image != null) g.drawImage(ci.image, isx + ItemGrid.iconOffsetX, isy + ItemGrid.iconOffsetY, 20);
                    g.drawString(ci.template.name, isx + 62, isy + 28, 20);
                }
                isy += slotSpacingY;
            }
            break;
        }
        case 16:
        {   // Recipe: result item and its three materials
            g.setColor(0);
            if (heldItem.image == null) {
                heldItem.template = ItemManager.getInstance().getItem(heldItem.getItemId());
                heldItem.image = ImageManager.getInstance().getById(heldItem.template.posY);
            }
            int hx = x + 10, hy = y + 5;
            if (heldItem.image != null) g.drawImage(heldItem.image, hx, hy, 20);
            g.drawString(heldItem.template.name, hx + 28, hy + 3, 20);
            hy += 28;
            g.drawString("需要材料：", hx, hy, 20);
            int rx = buttonRowX, ry = firstSlotY;
            int si = (itemCount == 4) ? 1 : 0;                         // With four entries the first one is drawn apart
            for (int i = si; i < si + 3 && i < itemCount; i++) {
                Item ci = items[i];
                if (ci != null) {
                    if (ci.image == null) {
                        ci.template = ItemManager.getInstance().getItem(ci.getItemId());
                        ci.image = ImageManager.getInstance().getById(ci.template.posY);
                    }
                    if (!(i == 0 && itemCount == 4 && selectedIds[0] == -1)) {
                        if (ci.image != null) g.drawImage(ci.image, rx, ry, 20);
                    }
                    String s = ci.template.name + "*" + Integer.toString(ci.count);
                    // Items 640, 641 and 642 get their level placed in front of the name.
                    if (ci.itemId == 640 || ci.itemId == 641 || ci.itemId == 642) {
                        s = (int)ci.level + "级" + s;
                    }
                    g.drawString(s, rx + 28, ry + 3, 20);
                }
                ry += 28;
            }
            // With four entries, entry 0 is drawn in the third-column frame at highlightHeight,
            // the spot that handleSlotMove hit-tests to open the picker.
            if (itemCount == 4) {
                int sx = buttonRowX + 2 * slotSpacingX, sy = highlightHeight;
                ItemGrid.drawSelectedFrame(g, sx, sy);
                Item s0 = items[0];
                if (s0 != null) {
                    if (s0.image == null) { s0.template = ItemManager.getInstance().getItem(s0.getItemId()); s0.image = ImageManager.getInstance().getById(s0.template.posY); }
                    if (s0.image != null) g.drawImage(s0.image, sx + ItemGrid.iconOffsetX, sy + ItemGrid.iconOffsetY, 20);
                    String ss = s0.template.name + "*" + Integer.toString(s0.count);
                    if (s0.itemId == 640 || s0.itemId == 641 || s0.itemId == 642) { ss = (int)s0.level + "级" + ss; }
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
            // The button row's Y is 314 (plus offsetY on a wide layout 0), or 216 in layout 1. The
            // buttons are 140 or 95 pixels apart.
            int infoOffsetY = 314;
            if (MainCanvas.layoutMode == 0) {
                if (MainCanvas.isWideScreen) buttonOffsetY = MainCanvas.offsetY;
                buttonGap = 140;
                infoOffsetY = 314 + buttonOffsetY;
            } else if (MainCanvas.layoutMode == 1) {
                buttonGap = 95;
                infoOffsetY = 216;
            }
            int nextY = Tools.drawWrappedLines(g, hint, x, ly, textPanelHeight, 0, Tools.lineHeight) * Tools.lineHeight + ly;
            actionSelector.setTop(nextY);
            // Visible answer rows: with fewer than five options they run to the bottom of the
            // dialog panel, otherwise they stop at the button row. For example, with panelY 50,
            // panelHeight 400, titleHeight 30, nextY 120 and cellSize 30: (50 + 400 - 30 - 120) /
            // 30 = 10 rows.
            if (optionCount < 5) {
                int liLines = (MessageDialog.panelY + MessageDialog.panelHeight - MessageDialog.titleHeight - nextY) / Tools.cellSize;
                actionSelector.setVisibleCount(liLines);
            } else {
                int liLines = (infoOffsetY - nextY) / Tools.cellSize;
                actionSelector.setVisibleCount(liLines);
            }
            actionSelector.draw(g);
            int bw = 350;
            g.setColor(0);
            // The countdown is drawn at the scroll bar's X on the button row. bw is the width the
            // score line may take: 300 in layout 0, 200 in layout 1, and 350 otherwise.
            if (MainCanvas.layoutMode == 0) {
                g.drawString(countdownSeconds + "秒", ScrollBar._size3, infoOffsetY, 24);
                bw = 300;
            } else if (MainCanvas.layoutMode == 1) {
                g.drawString(countdownSeconds + "秒", ScrollBar._size3, infoOffsetY, 40);
                bw = 200;
            }
            int bx = buttonRowX;
            // 4: double score; 5: show the right answer; 6: show a wrong answer
            for (int i = 4; i < 7; i++) {
                // Before the hint is dismissed, each button is white when its own bit is set in
                // tipFlags: 0x20 for button 4, 0x40 for 5 and 0x80 for 6. Other bits do not
                // matter here.
                if (!menuHidden) {   // Colour taken from the bits 0x20, 0x40 and 0x80
                    if (i == 4) {
                        if ((tipFlags & 0x20) != 0) g.setColor(0xFFFFFF);
                        else g.setColor(0x168168);
                    } else if (i == 5) {
                        if ((tipFlags & 0x40) != 0) g.setColor(0xFFFFFF);
                        else g.setColor(0x168168);
                    } else if (i == 6) {
                        if ((tipFlags & 0x80) != 0) g.setColor(0xFFFFFF);
                        else g.setColor(0x168168);
                    }
                } else {                // Otherwise the hovered button is highlighted
                    if (lastHoverIndex == i) g.setColorRgb(79, 255, 255);
                    else g.setColor(0x168168);
                }
                if (i == 4) MessageDialog.drawButton(g, bx, infoOffsetY, "双倍积分", 20);
                else if (i == 5) MessageDialog.drawButton(g, bx, infoOffsetY, "显示正解", 20);
                else if (i == 6) MessageDialog.drawButton(g, bx, infoOffsetY, "显示错解", 20);
                bx += buttonGap;
            }
            // A score line wider than bw scrolls inside a clip centred on the screen; a shorter
            // one is drawn once from the same left edge.
            if (Tools.getStringWidth(label) > bw) {
                g.setClipRect((MainCanvas.screenWidth >> 1) - (bw >> 1), MessageDialog.panelY + MessageDialog.panelHeight - 10 - Tools.getFontHeight(), bw, Tools.getFontHeight() + 2);
                Tools.scrollTextAlt(g, label, (MainCanvas.screenWidth >> 1) - (bw >> 1), MessageDialog.panelY + MessageDialog.panelHeight - 10 - Tools.getFontHeight(), bw, 3, 0xFFFFFF);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xFFFFFF);
                g.drawString(label, (MainCanvas.screenWidth >> 1) - (bw >> 1), MessageDialog.panelY + MessageDialog.panelHeight - 10 - Tools.getFontHeight(), 20);
            }
        }
            break;
        case 36:
        {   // Casting equipment into an immortal weapon, chosen by mode2
            // The state 36 content follows mode2, the forge kind (1 to 3) from op 36.
            int px = x + 10, py = y + 10;
            if (mode2 == 1) {
                // Put in the equipment to cast
                Tools.drawWrappedLines(g, "请放入想要铸造成仙器的装备。", px, py, textPanelHeight, 0, Tools.lineHeight);
                int isx = firstSlotX, isy = firstSlotY;
                ItemGrid.drawSelectedFrame(g, isx, isy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameEngine.getHero().getPackItem(selectedIds[0]);
                    if (ci != null) {
                        if (ci.image != null) g.drawImage(ci.image, isx + ItemGrid.iconOffsetX, isy + ItemGrid.iconOffsetY, 20);
                        if (cascadeIds[0] > 1) GameEngine.drawTinyNumber(g, 0, isx + ItemGrid.countOffsetX, isy + 1, cascadeIds[0]);
                        // Item 611 is labelled by its level plus a fixed suffix; other items by
                        // their template name.
                        String s = ci.itemId == 611 ? ci.level + "级炼化石" : ci.template.name;
                        g.drawString(s, isx + 82, isy + 28, 20);
                    }
                }
            } else if (mode2 == 2) {
                // Spirit blue attribute conversion
                Tools.drawWrappedLines(g, "转换仙器铸造的蓝属性。转换费：4000", px, py, textPanelHeight, 0, Tools.lineHeight);
                int isx = firstSlotX, isy = firstSlotY;
                ItemGrid.drawSelectedFrame(g, isx, isy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameEngine.getHero().getPackItem(selectedIds[0]);
                    if (ci != null) {
                        if (ci.image != null) g.drawImage(ci.image, isx + ItemGrid.iconOffsetX, isy + ItemGrid.iconOffsetY, 20);
                        if (ci.extraAttributes != null) {
                            String s = "hhh";
                            for (int j = 0; j < ci.extraAttributes.length; j++) { // first attribute that is not a primary one
                                if (!GameConstants.isInPrimaryIds(ci.extraAttributes[j].attrId)) {
                                    s = GameConstants.effectNames[ci.extraAttributes[j].attrId - 1] + "+" + ci.extraAttributes[j].attrValue;
                                    break;
                                }
                            }
                            g.setColor(0x9400d3);
                            g.drawString(s, isx + 82, isy + 28, 20);
                        }
                    }
                }
            } else if (mode2 == 3) {
                // Spirit green attribute conversion
                Tools.drawWrappedLines(g, "转换仙器铸造的绿属性。转换费：4000", px, py, textPanelHeight, 0, Tools.lineHeight);
                int isx = firstSlotX, isy = firstSlotY;
                ItemGrid.drawSelectedFrame(g, isx, isy);
                if (selectedIds[0] >= 0) {
                    Item ci = GameEngine.getHero().getPackItem(selectedIds[0]);
                    if (ci != null && ci.extraAttributes != null) {
                        if (ci.image != null) g.drawImage(ci.image, isx + ItemGrid.iconOffsetX, isy + ItemGrid.iconOffsetY, 20);
                        // Green conversion shows the first extra attribute that is in the primary
                        // set, the reverse of the blue branch. The fixed placeholder stays if none
                        // matches.
                        String s = "hhh";
                        for (int j = 0; j < ci.extraAttributes.length; j++) {
                            if (GameConstants.isInPrimaryIds(ci.extraAttributes[j].attrId)) {
                                s = GameConstants.effectNames[ci.extraAttributes[j].attrId - 1] + "+" + ci.extraAttributes[j].attrValue;
                                break;
                            }
                        }
                        g.setColor(0x9400d3);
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

	
	/**
	 * Draws one attribute row of the item at selectedIds[0], for the split dialog (state 14, modes
	 * 7 and 11, step 3) and for state 18. The row index arrives as selectedIndex, and that bag
	 * slot must hold an item. For example, with baseAttrCount 2 and bonusAttrCount 1, rows 0 and 1
	 * are green, row 2 is blue and row 3 is grey.
	 */
	@Override
	public int drawWith(CanvasGraphics canvasGraphics, int selectedIndex, int offset, int y) {
		if ((state == 14 && (mode == 7 || mode == 11) && mode2 == 3) || state == 18) {
	        int slotIndex = selectedIndex;
	        int slotLabelX = offset + 10;

	        Item selectedItem = GameEngine.getHero().getPackItem(selectedIds[0]);

	        // The colour tiers are split by baseAttrCount and bonusAttrCount. Slots before baseAttrCount are
	        // green, slots in [baseAttrCount, baseAttrCount + bonusAttrCount) are blue, and the rest are
	        // grey.
	        if (slotIndex < selectedItem.baseAttrCount) {
	            canvasGraphics.setColor(0xFF00);
	        } else if (slotIndex < selectedItem.baseAttrCount + selectedItem.bonusAttrCount) {
	            canvasGraphics.setColor(0xFF);
	        } else {
	            canvasGraphics.setColor(0x555555);
	        }

	        // An attrId of zero or below shows the unset label. Otherwise effectNames is indexed
	        // from zero, so attrId 1 reads entry 0 and effectNames needs at least attrId
	        // entries.
	        String slotText = selectedItem.attributes[slotIndex].attrId <= 0
	                ? "未镶嵌"
	                : GameConstants.effectNames[selectedItem.attributes[slotIndex].attrId - 1] + ":" + selectedItem.attributes[slotIndex].attrValue;

	        canvasGraphics.drawString(slotText, slotLabelX, y, 20);
	    }
		
		return 0;
	}
	
    
    /**
     * SlotDrawer callback for the state 30 widgets. Ids 101 to 106 are the storage cells, 107 to
     * 109 the selected pet's name and item, and 111 to 134 its stats. Every id above 106 reads
     * equipSlots[selectedIndex].
     */
    @Override
	public void draw(CanvasGraphics g, int index, short x, short y, short extra) {
    	int id = index;
    	
        if (id >= 101 && id <= 106) {
            Role role = GameEngine.getHero();
            int slotIndex = id - 101;

            // Cell 0 is always open; cell n is drawn locked when n exceeds petSlotCount or the
            // slot time has run out. With petSlotCount 2, cells 1 and 2 are open and cells 3 to 5
            // are locked.
            if (slotIndex > 0 && (slotIndex > role.petSlotCount || role.petSlotSeconds <= 0)) {
                ItemGrid.drawHighlight(g, x, y);
            } else {
                ItemGrid.drawFlag(g, x, y);
            }

            if (selectedIndex == id - 101) {
                ItemGrid.drawSelectedFrame(g, x, y);
            }

            if (equipSlots[slotIndex] != null) {
                if (equipSlots[slotIndex].icon == null) {
                    // The head icon is loaded once per pet from a path built from its score, then
                    // kept in icon.
                    equipSlots[slotIndex].icon = Tools.loadVipImage("/res/head/mhead" + equipSlots[slotIndex].getStats().getScore() + ".png");
                }

                g.drawImage(equipSlots[slotIndex].icon,
                        x + ItemGrid.textOffsetX,
                        y + ItemGrid.textOffsetY,
                        20);
            }

        } else if (id == 107) {
            MainCanvas panel = MainCanvas.getInstance();
            panel.drawFrameBar(g, x, y, extra, 20);

            // Ids 107 to 134 all read equipSlots[selectedIndex], so selectedIndex has to stay within
            // the bounds of equipSlots.
            Hero hero = equipSlots[selectedIndex];
            if (hero != null) {
                g.drawString(
                    hero.name,
                    x + 6,
                    y + 3,
                    20
                );
            }

        } else if (id == 108) {
            ItemGrid.drawFlag(g, x, y);

            Hero hero = equipSlots[selectedIndex];
            // Nothing is drawn for a pet whose group is 0.
            if (hero != null && hero.group != 0) {
                if (hero.moveSet.template == null) {
                    hero.moveSet.template =
                        ItemManager.getInstance().getItem(hero.moveSet.getItemId());
                }
                if (hero.moveSet.template.isVisible()) {
                    hero.moveSet.image =
                        ImageManager.getInstance().getById(hero.moveSet.template.posY);
                }
                if (hero.moveSet.image != null) {
                    g.drawImage(hero.moveSet.image,
                            x + ItemGrid.iconOffsetX,
                            y + ItemGrid.iconOffsetY,
                            20);
                }
            }
            
        } else if (id == 109) {
            Hero hero = equipSlots[selectedIndex];
            if (hero != null && hero.group != 0) {
                g.setColor(0);
                hero.moveSet.draw(g);
                g.drawString(
                        "+" + (int) hero.moveSet.enhanceLevel + " " + hero.moveSet.template.name,
                        x, y, 20 );
            }
        } else if (id >= 111 && id <= 134) {
			Hero hero = equipSlots[selectedIndex];
			if (id >= 111 && id <= 134) {
				MainCanvas panel = MainCanvas.getInstance();
				panel.drawFrameBar(g, x, y, extra, 20);

				short paddingX = (short) (x + 6);
				short paddingY = (short) (y + 3);

				if (hero != null) {
					switch (id) {
						case 111:
							g.drawString(
								String.valueOf(hero.level),
								paddingX, paddingY,
								20
							);
							break;

						case 112:
							g.drawString(
								String.valueOf(hero.stamina),
								paddingX, paddingY, 20
							);
							break;

						case 113:
							// Element 0 has its own text. Other elements index elementNames from
							// 0, so element 1 reads entry 0.
							int elementIndex = hero.element;
							if (elementIndex == 0) {
								g.drawString("无", paddingX, paddingY, 20);
							} else {
								g.drawString(
									GameConstants.elementNames[elementIndex - 1],
									paddingX, paddingY, 20
								);
							}
							break;

						case 114:
							StringBuffer skillInfo = new StringBuffer();
							// Each skill is written as name(exp), comma-separated. A skill id with
							// no record still gets its comma, so the separators stay in step.
							for (int i = 0; i < hero.getSkillCount(); i++) {
								int skillId = hero.getSkillId(i);
								Skill npc = screen.findNpcById2(skillId);
								if (npc != null) {
									skillInfo.append(npc.label);
									skillInfo.append("(");
									skillInfo.append(hero.getSkillExp(i));
									skillInfo.append(")");
								}
								if (i != hero.getSkillCount() - 1) {
									skillInfo.append(",");
								}
							}
							g.drawString(skillInfo.toString(), paddingX, paddingY, 20);
							break;

						case 115:
							// The result of evaluate() is used 1-based against gradeNames.
							int gradeIndex = hero.evaluate();
							g.drawString(
									GameConstants.gradeNames[gradeIndex - 1],
									paddingX, paddingY, 20
							);
							break;

						case 116:
							// Ids 116 to 120 show getPoint 1, 2, 4, 5 and 3 in that order, so id
							// 118 is point 4 and id 120 is point 3.
							int point1 = hero.getPoint(1);
							g.drawString(String.valueOf(point1), paddingX, paddingY, 20);
							break;

						case 117:
							int point2 = hero.getPoint(2);
							g.drawString(String.valueOf(point2),paddingX, paddingY, 20);
							break;

						case 118:
							int point3 = hero.getPoint(4);
							g.drawString(String.valueOf(point3), paddingX, paddingY, 20);
							break;

						case 119:
							int point4 = hero.getPoint(5);
							g.drawString(String.valueOf(point4), paddingX, paddingY, 20);
							break;

						case 120:
							int point5 = hero.getPoint(3);
							g.drawString(String.valueOf(point5), paddingX, paddingY, 20);
							break;

						case 121:
							int pointsLeft = hero.pointsLeft;
							g.drawString(String.valueOf(pointsLeft), paddingX, paddingY, 20);
							break;

						case 127:
							// The bars start 5 pixels left of and 2 pixels above the text
							// position.
							paddingX -= 5;
							paddingY -= 2;
							screen.drawHpBar(g, paddingX, paddingY, extra,
									hero.power, hero.getHp());

							break;

						case 128:
							paddingX -= 5;
							paddingY -= 2;
							screen.drawProgressBar(g, paddingX, paddingY, extra,
									hero.exp, hero.getWeight());
							break;

						case 129:
							paddingX -= 5;
							paddingY -= 2;
							screen.drawExpBar(g, paddingX, paddingY, extra,
									hero.getDefense(), hero.getCooldown());
							break;

						case 130:
							g.drawString(String.valueOf(hero.getSerial()), paddingX, paddingY, 20);
							break;

						case 131:
							g.drawString(String.valueOf(hero.getAgility()), paddingX, paddingY, 20);
							break;

						case 132:
							g.drawString(String.valueOf(hero.getMana()), paddingX, paddingY, 20);
							break;

						case 133:
							g.drawString(String.valueOf(hero.getSpeed()), paddingX, paddingY, 20);
							break;

						case 134:
							g.drawString(String.valueOf(hero.getLuck()), paddingX, paddingY, 20);
							break;

						default:
							break;
					}

					// Ids 122–126 show the entries of points
					if (id >= 122 && id <= 126) {
						g.drawString(String.valueOf(hero.points[id - 122]), paddingX, paddingY, 20);
					}
				}
			}

		}
    }

	/**
	 * Both values are narrowed to a byte first, so only -128 to 127 survive unchanged. A bag index
	 * of -1 from indexOfItem stays -1, leaving the slot empty.
	 */
	public void setSlot(int index, int itemId, int count) {
		this.selectedIds[index] = (byte) itemId;
		this.cascadeIds[index] = (byte) count;
	}
	
	/**
	 * Type 0 closes; any other type sends msg with sendNamedItem.
	 */
	public void showMessage(int type, String msg) {
        if (type == 0) {
            screen.sendByteThirteen(0);
        } else {
            screen.sendNamedItem(1, msg);
        }
    }
	
    /**
     * State 20: an 8 x 4 grid whose first four top-row cells hold the op 20 items, and a
     * description column for the selected item. Layout 1 uses a tighter grid, and a wide layout 0
     * shifts the grid by the screen offsets.
     */
    public void drawPanel(CanvasGraphics g) {
    	MainCanvas.drawDialogAtPosition(g, "资源种植", "确定","返回");

        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                MainCanvas.drawTiledFrame( g, Tools.gapSmall + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 566, Tools.panelWidth);
                MainCanvas.drawTiledFrame(g, 580 + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 211, Tools.panelWidth);
                MainCanvas.drawBox(g, 33 + MainCanvas.offsetX, 78 + MainCanvas.offsetY, 517, 280);
            } else {
                MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 566, Tools.panelWidth);
                MainCanvas.drawTiledFrame(g, 580, Tools.rowHeight, 211, Tools.panelWidth);
                MainCanvas.drawBox( g, 33, 78, 517, 280);
            }
        } else if (MainCanvas.layoutMode == 1) {
        	MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 342, Tools.panelWidth);
        	MainCanvas.drawTiledFrame(g, 348, Tools.rowHeight, 128, Tools.panelWidth);
            MainCanvas.drawBox(g, 12, 51, 328, 186);
        }

        int mapX = 38, mapY = 83;
        int dX = 64, dY = 71;
        if (MainCanvas.layoutMode == 0) {
            mapX = 38 + (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0);
            mapY = 83 + (MainCanvas.isWideScreen ? MainCanvas.offsetY : 0);
            dX = 64;
            dY = 71;
        } else if (MainCanvas.layoutMode == 1) {
            mapX = 17;
            mapY = 56;
            dX = 40;
            dY = 46;
        }

        int countX = 8;
        int countY = 4;

        for (int i = 0; i < countX; i++) {
            for (int j = 0; j < countY; j++) {
                ItemGrid.drawFlag( g, i * dX + mapX, j * dY + mapY);
            }
        }

        // Items occupy the first four cells of the top row
        int cellX = mapX;

        for (int itemIndex = 0; itemIndex < 4; itemIndex++) {
            if (itemIndex == selectedIndex) {
                ItemGrid.drawSelectedFrame( g, cellX, mapY);
            }

            if (itemIndex < itemCount && items[itemIndex] != null) {
                if (items[itemIndex].image == null) {
                    if (items[itemIndex].template == null) {
                        items[itemIndex].template = ItemManager.getInstance().getItem(items[itemIndex].getItemId());
                    }
                    items[itemIndex].image = ImageManager.getInstance().getById(items[itemIndex].template.posY);
                }

                if (items[itemIndex].image != null) {
                    g.drawImage(items[itemIndex].image,
                    		ItemGrid.iconOffsetX + cellX,
                            ItemGrid.iconOffsetY + mapY,
                            20);
                }
            }
            cellX += dX;
        }

        short headerX = Tools.cardHeight;
        short headerY = Tools.cardX;
        
        screen.drawInfoBanner(g, headerX, headerY, "物品说明", 20);

        Item item = null;
        // selectedIndex can range over all four cells while fewer items may be loaded. This check
        // keeps items from being indexed past itemCount, and item stays null for empty cells.
        if (selectedIndex < itemCount && itemCount > 0) {
            item = items[selectedIndex];
        }

        int startX = headerX;
        int startY = Tools.cardX + Tools.cellSize;
        
        // The row count is cursorX2 + 1, so one row is drawn even when cursorX2 is 0.
        MainCanvas.drawGridRows(g, 0xE3B869,  cursorX2 + 1, headerX, startY, lastGridIndex, Tools.cellSize);
        
        int textY = startY + Tools.offsetX;

        g.setColor(0);

        if (item == null) {
            // nothing selected
        } else if ((item.flags & 1) != 0) {
            g.drawString(
                    item.template.name,
                    startX,
                    textY,
                    20
            );
            
            g.drawString(
                    "可采集",
                    startX,
                    textY + Tools.cellSize,
                    20
            );
        } else {
            g.drawString(
                    item.template.name,
                    startX,
            		textY,
                    20
            );
            
            g.drawString(
                    "生长：" + (item.growth < 100 ? "差" : (item.growth == 100 ? "普通" : "良好")),
                    startX,
                    textY + Tools.cellSize,
                    20
            );
            g.drawString(
                    "情况：" + describeAttributes(item.flags),
                    startX,
                    textY + Tools.cellSize * 2,
                    20
            );
            g.drawString(
                    "成长率：" + (int) item.growth + "%",
                    startX,
                    textY + Tools.cellSize * 3,
                    20
            );
            // formatHours always yields at least three characters, such as 1.5 for 5400 minutes,
            // and only those three are shown.
            g.drawString(
                    "采集还剩" + formatHours(item.timeLeft).substring(0, 3) + "小时",
                    startX,
                    textY + Tools.cellSize * 4,
                    20
            );
        }

        if (mode2 == 1) {
            PopupMenu.getInstance().draw(g);
        }
    }

	@Override
	public void drawFocusedItemIn(CanvasGraphics canvasGraphics, int i, int x, int y, int width, int height,
			int extra, ButtonGroup scroller) {
	}

	/**
	 * Background for the focused row: a solid fill in state 33, the small frame elsewhere.
	 */
	@Override
	public void drawFocusedItem(CanvasGraphics canvasGraphics, int index, int x, int y, int width, int height,
			int extra) {
		if (state == 33) {
            canvasGraphics.setColor(0xC5B6B8);
            canvasGraphics.fillRect(x, y, width, height);
        } else {
            MainCanvas.drawFrameSmall(canvasGraphics, x, y, width);
        }
	}
    
    /**
     * Entry point for interaction packets. The first byte is the op code, and each branch reads
     * that op's fields in packet order, fills the shared fields and usually sets state. Op 11 is
     * handled by readItems; ops 9 and 32 only forward a string.
     */
    public void handlePacket(final PacketReader reader) {
        final int code = reader.readByte();
        // Every packet clears choiceSent, so the new screen can send one reply.
        this.choiceSent = false;
        Tools.logDebug("interact op = " + code);
        if (code == 1) {
            final String message = reader.readString();
            final String password = reader.readString();
            this.showMessage(message, password);
        }
        else if (code == 2) {
            final String eventTitle = reader.readString();
            final String eventBody = reader.readString();
            byte page;
            page = (byte)(this.optionCount = reader.readByte());
            this.options = new String[this.optionCount];
            this.levelCosts = new int[this.optionCount];
            this.menuLabels = new String[this.optionCount];
            this.smsTexts = new String[this.optionCount];
            for (byte i = 0; i < page; ++i) {
                this.levelCosts[i] = reader.readInt();
                this.options[i] = reader.readString();
                Tools.logDebug("Interact option i :" + this.options[i]);
                // An option may carry a "[p]label,text[/p]" prefix
                final int btnStart = this.options[i].indexOf("[p]");
                final int btnEnd = this.options[i].indexOf("[/p]");
                // For example, "[p]A,B[/p]Text" stores Text as the option, A in menuLabels and B
                // in smsTexts. The bracketed part must contain a comma (char 44).
                if (btnStart != -1 && btnEnd != -1) {
                    final String menu_title = this.options[i].substring(btnStart + 3, btnEnd);
                    this.options[i] = this.options[i].substring(btnEnd + 4);
                    final int index = menu_title.indexOf(44);
                    this.menuLabels[i] = menu_title.substring(0, index);
                    this.smsTexts[i] = menu_title.substring(index + 1);
                }
                else {
                    this.menuLabels[i] = null;
                    this.smsTexts[i] = null;
                }
            }
            this.openChoice(eventTitle, eventBody);
        }
        else if (code == 3) {
            // Op 3 reads the submit mode first, then the slot count.
            final int count = reader.readByte();
            final int item_count = reader.readByte();
            this.openItemSubmit(count, item_count);
        }
        else if (code == 4) {
            // Op 4: a category byte and an item count, then each item's id, body and price for the
            // shop panel.
            final int page2 = reader.readByte();
            final int count2 = reader.readByte();
            this.inventoryRef = new ShopPanel(this.screen, 1);
            this.inventoryRef.setCapacity(count2);
            for (int j = 0; j < count2; ++j) {
                final short item_index = reader.readShort();
                final Item item = new Item(item_index);
                this.screen.readItem(item, reader);
                final int gold = reader.readInt();
                this.inventoryRef.addGoods(item, gold);
            }
            this.inventoryRef.setCategory(page2);
            this.state = 4;
        }
        else if (code == 5) {
            final String openSkillMsg = reader.readString();
            this.state = 5;
            this.actionDispatcher.showMessage(openSkillMsg);
            this.choiceSent = false;
        }
        else if (code == 6) {
            // Op 6: a title, a string that is skipped, and the pet code filter. Only matching pets
            // are listed, in bag order, as name(level).
            this.targetName = reader.readString();
            reader.readString();
            this.filterType = reader.readShort();
            this.state = 6;
            final Role player1 = GameEngine.getHero();
            int count3 = 0;
            for (int m = 0; m < player1.getPetCount(); ++m) {
                final Hero pet = player1.getBagItem(m);
                if (this.filterType == 0 || pet.code == this.filterType) {
                    ++count3;
                }
            }
            if (count3 != 0) {
                final String[] openSkillPets = new String[count3];
                for (int n = 0, ne = 0; n < player1.getPetCount(); ++n) {
                    final Hero pet2 = player1.getBagItem(n);
                    if (this.filterType == 0 || pet2.code == this.filterType) {
                        openSkillPets[ne] = String.valueOf(pet2.name) + "(" + Integer.toString(pet2.level) + "级)";
                        ++ne;
                    }
                }
                this.actionDispatcher.showOptions("\u9009\u62e9\u5ba0\u7269", openSkillPets, "\u8bf7\u9009\u62e9\u5ba0\u7269", null);
            }
            else {
                this.actionDispatcher.showOptions("\u9009\u62e9\u5ba0\u7269", null, "\u8bf7\u9009\u62e9\u5ba0\u7269", null);
            }
        }
        else if (code == 7) {
            if (this.itemSelector == null) {
                this.itemSelector = new ItemSelector(this.screen, 1);
            }
            this.itemSelector.setConfirmMode(reader.readByte());
            this.state = 7;
        }
        else if (code == 8) {
            // Op 8: each skill is an id, a required level and the two costs. npcList[0] is read
            // right away, so the list must have at least one entry.
            this.frameCounter = reader.readByte();
            this.npcList = new Bounds[this.frameCounter];
            for (int n2 = 0; n2 < this.frameCounter; ++n2) {
                this.npcList[n2] = new Bounds();
                this.npcList[n2].offsetX = reader.readShort();
                this.npcList[n2].offsetY = reader.readShort();
                this.npcList[n2].sizeX = reader.readInt();
                this.npcList[n2].sizeY = reader.readInt();
            }
            this.shopButtons = new ButtonGroup(Tools.arrowY, Tools.cardX + Tools.cellSize, LearnSkillPanel.listWidth, Tools.cellSize, Tools.rowGap - 3, this.frameCounter, 20);
            this.shopButtons.setRenderer(this);
            if (this.screen.findNpcById2(this.npcList[0].offsetX).text == null) {
                this.screen.requestSkillInfo(this.npcList[0].offsetX);
            }
            this.scrollOffset = (this.selectedIndex = 0);
            this.state = 8;
            this.mode2 = 0;
        }
        else if (code == 9) {
            final String openSkillTargets = reader.readString();
            this.state = 9;
            this.screen.sendCommand(32, openSkillTargets);
        }
        else if (code == 10) {
            // Op 10. Mode 0 is a deposit: the pad is set up with the hero's money and the limit
            // line is bankLevel² × 1000. Other modes are withdrawals up to appraisalFee, showing
            // bankLevel² × 500 + 1000. With bankLevel 3 those limits are 9000 and 5500.
            this.mode = reader.readByte();
            this.appraisalFee = reader.readInt();
            this.state = 10;
            final Role self = GameEngine.getHero();
            if (this.mode == 0) {
                PopupManager.getInstance().setInput(GameEngine.getHero().getMoney(), "\u5b58\u5165\u91d1\u94b1", this);
                PopupManager.getInstance().showFourLines("\u73b0\u91d1", self.getMoney(), "\u4e0a\u9650", self.bankLevel * self.bankLevel * 1000, "\u5b58\u6b3e", this.appraisalFee, "\u5b58\u5165");
            }
            else {
                PopupManager.getInstance().setInput(this.appraisalFee, "\u53d6\u51fa\u91d1\u94b1", this);
                PopupManager.getInstance().showFourLines("\u73b0\u91d1", self.getMoney(), "\u4e0a\u9650", self.bankLevel * self.bankLevel * 500 + 1000, "\u5b58\u6b3e", this.appraisalFee, "\u53d6\u51fa");
            }
        }
        else if (code == 11) {
            this.readItems(reader);
        }
        else if (code == 12) {
            this.state = 12;
            this.appraisalFee = reader.readShort();
            this.mode2 = 1;
            this.actionDispatcher.showOptions("\u9970\u54c1\u9274\u5b9a", null, null, this);
        }
        else if (code == 13) {
            this.state = 13;
            this.mode2 = 1;
            this.actionDispatcher.showOptions("\u5347\u7ea7\u9970\u54c1", null, null, this);
        }
        else if (code == 14) {
            this.state = 14;
            this.mode2 = 1;
            this.mode = reader.readByte();
            this.selectedIndex = 0;
            // Mode 6 starts with all slots empty; mode 10 puts the bag index of item 616 into slot
            // 2 with a count of 1.
            if (this.mode == 6) {
                for (int n3 = 0; n3 < 5; ++n3) {
                    this.selectedIds[n3] = -1;
                }
            }
            else if (this.mode == 10) {
                this.setSlot(2, GameEngine.getHero().indexOfItem(616), 1);
            }
            String title_str = null;
            switch (this.mode) {
                case 8:
                case 9: {
                    title_str = "\u9644\u7740\u5c5e\u6027";
                    break;
                }
                case 7:
                case 11: {
                    title_str = "\u5206\u89e3\u88c5\u5907";
                    break;
                }
                case 6: {
                    title_str = "\u653e\u5165\u84dd\u6c34\u6676";
                    break;
                }
                case 2: {
                    title_str = "\u8f6c\u6362\u5c5e\u6027";
                    break;
                }
                case 1: {
                    title_str = "\u9274\u5b9a\u84dd\u6c34\u6676";
                    break;
                }
                case 10: {
                    title_str = "\u5408\u6210\u84dd\u6c34\u6676";
                    break;
                }
                case 3: {
                    title_str = "\u70bc\u5316\u77f3\u5408\u6210";
                    break;
                }
                case 4: {
                    title_str = "\u4fee\u7406\u88c5\u5907";
                    break;
                }
                case 5: {
                    title_str = "\u653e\u5165\u88c5\u5907";
                    break;
                }
            }
            this.actionDispatcher.showOptions(title_str, null, null, this);
            Tools.logDebug("interact op 14 , ctype = " + this.mode);
        }
        else if (code == 15) {
            this.state = 15;
            // Op 15: the list of item ids to craft. The notice scroll bar is set to itemCount rows
            // with 3 visible, matching handleItemList.
            this.itemCount = reader.readByte();
            if (this.itemCount > 0) {
                this.items = new Item[this.itemCount];
                for (int n4 = 0; n4 < this.itemCount; ++n4) {
                    final short item_id = reader.readShort();
                    this.items[n4] = new Item(item_id);
                }
            }
            this.actionDispatcher.showOptions("\u9009\u62e9\u7269\u54c1", null, null, this);
            ScrollBar.getNoticeInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, this.itemCount, 3);
            this.selectedIndex = 0;
        }
        else if (code == 16) {
            this.state = 16;
            // Op 16: the result id, then each material's id, count and flags, and a final int read
            // into amount only when there are materials. A four-entry recipe preselects the bag
            // slot holding entry 0's item, if there is one.
            final short make_id = reader.readShort();
            this.heldItem = new Item(make_id);
            this.itemCount = reader.readByte();
            if (this.itemCount > 0) {
                this.items = new Item[this.itemCount];
                for (int n5 = 0; n5 < this.itemCount; ++n5) {
                    final short item_id2 = reader.readShort();
                    this.items[n5] = new Item(item_id2);
                    this.items[n5].count = reader.readByte();
                    this.items[n5].flags = reader.readByte();
                }
                this.amount = reader.readInt();
            }
            for (int n6 = 0; n6 < 5; ++n6) {
                this.selectedIds[n6] = -1;
            }
            if (this.itemCount == 4) {
                final int equip_index = GameEngine.getHero().indexOfItem(this.items[0].itemId);
                if (equip_index != -1) {
                    this.selectedIds[0] = equip_index;
                }
            }
            this.selectedIndex = 0;
            this.mode2 = 0;
            this.actionDispatcher.showOptions("\u5236\u4f5c\u7269\u54c1", null, null, this);
        }
        else if (code == 17) {
            this.state = 17;
            // Op 17: one skipped byte, the column title, then an id, a name and a level for each
            // player.
            reader.skip(1);
            this.targetName = reader.readString();
            this.disciplesCount = reader.readByte();
            Tools.logDebug("interact m_nrank = " + this.disciplesCount);
            this.disciples = new FriendEntry[this.disciplesCount];
            for (int n7 = 0; n7 < this.disciplesCount; ++n7) {
                final int id = reader.readInt();
                final String username = reader.readString();
                final FriendEntry entry = new FriendEntry(id, username);
                entry.level = reader.readInt();
                this.disciples[n7] = entry;
            }
            this.rankView = new ButtonGroup(Tools.boxY, Tools.boxX, Tools.bannerWidth, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
            this.rankView.setRenderer(this);
        }
        else if (code == 18) {
            this.state = 18;
            this.appraisalFee = reader.readByte();
            this.selectedIndex = 0;
            this.actionDispatcher.showOptions("\u9009\u62e9\u5c5e\u6027", null, null, this);
        }
        else if (code == 19) {
            this.state = 19;
            if (this.disciples == null) {
                this.disciples = new FriendEntry[20];
            }
            this.closed = false;
            // An op 19 page holds up to 20 entries.
            this.pageIndex = reader.readByte();
            Tools.logDebug("interact recv page = " + this.pageIndex);
            final byte get_num = reader.readByte();
            Tools.logDebug("bangpai got list , page = " + this.pageIndex + ", num = " + get_num);
            // A full page of 20 means more pages may follow
            if (get_num < 20) {
                this.blinkOn = false;
            }
            else {
                this.blinkOn = true;
            }
            final FriendEntry[] tlist = new FriendEntry[Math.max(0, get_num)];
            for (int n8 = 0; n8 < get_num; ++n8) {
                final FriendEntry entry2 = new FriendEntry();
                entry2.id = reader.readInt();
                entry2.name = reader.readString();
                entry2.level = reader.readInt();
                entry2.status = reader.readUnsignedByte();
                entry2.value = reader.readUnsignedByte();
                tlist[n8] = entry2;
            }
            // Later pages are appended after the first (page - 1) * 20 kept entries. For page 3
            // with 12 entries: kept is 40, the array size is max(60, 52) = 60, disciplesCount is
            // 52, and the selection moves to row 40.
            if (this.pageIndex > 1) {
                final int kept = Math.min((this.pageIndex - 1) * 20, this.disciples.length);
                final FriendEntry[] dest = new FriendEntry[Math.max(this.pageIndex * 20, kept + tlist.length)];
                System.arraycopy(this.disciples, 0, dest, 0, kept);
                System.arraycopy(tlist, 0, dest, kept, tlist.length);
                this.disciplesCount = tlist.length + kept;
                this.disciples = dest;
                this.confirmSelector = new ButtonGroup(Tools.listX, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
                this.confirmSelector.setRenderer(this);
                this.confirmSelector.setSelectedIndex(kept);
                this.confirmSelector.getScrollBar().setOffsetClamped(kept - Tools.rowGap);
            }
            else {
                this.disciples = tlist;
                this.disciplesCount = tlist.length;
                if (this.disciplesCount > 0) {
                    this.confirmSelector = new ButtonGroup(Tools.listX, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
                    this.confirmSelector.setRenderer(this);
                }
                else {
                    this.confirmSelector = null;
                }
                // Only the first page calls cancelWait.
                this.screen.cancelWait();
            }
            if (this.disciplesCount > 0) {
                this.confirmSelector = new ButtonGroup(Tools.boxY, Tools.boxX, Tools.bannerWidth, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
                this.confirmSelector.setRenderer(this);
            }
            this.scrollOffset = (this.selectedIndex = 0);
        }
        else if (code == 20) {
            this.state = 20;
            // Op 20: for each item, its flags, id, growth, quality and time left.
            this.itemCount = reader.readByte();
            if (this.itemCount > 0) {
                this.items = new Item[this.itemCount];
                for (int n9 = 0; n9 < this.itemCount; ++n9) {
                    final int bind_type = reader.readUnsignedByte();
                    final short item_id3 = reader.readShort();
                    this.items[n9] = new Item(item_id3);
                    this.items[n9].flags = bind_type;
                    this.items[n9].growth = reader.readByte();
                    this.items[n9].quality = reader.readByte();
                    this.items[n9].timeLeft = reader.readInt();
                }
            }
            this.selectedIndex = 0;
            this.mode2 = 0;
        }
        else if (code == 21) {
            this.state = 21;
            // Op 21: the contribution total, then for each entry a kind, the number shown in the
            // right column, and a value that is an item id when kind is 3.
            GameEngine.getHero().guildContribution = reader.readInt();
            this.disciplesCount = reader.readByte();
            if (this.disciplesCount > 0) {
                this.disciples = new FriendEntry[this.disciplesCount];
                for (int n10 = 0; n10 < this.disciplesCount; ++n10) {
                    this.disciples[n10] = new FriendEntry();
                    this.disciples[n10].kind = reader.readByte();
                    this.disciples[n10].status = reader.readUnsignedShort();
                    this.disciples[n10].value = reader.readInt();
                }
                this.donateView = new ButtonGroup(Tools.boxY, Tools.boxX + Tools.cellSize, Tools.bannerWidth, Tools.cellSize, Tools.rowGap - 1, this.disciplesCount, 20);
                this.donateView.setRenderer(this);
            }
            this.selectedIndex = 0;
            this.mode2 = 0;
        }
        else if (code == 22) {
            // Op 22: the current fund and its limit, shown on the pad together with the hero's
            // money.
            this.appraisalFee = reader.readInt();
            this.slotCount = reader.readInt();
            this.state = 22;
            final Role self = GameEngine.getHero();
            PopupManager.getInstance().setInput(GameEngine.getHero().getMoney(), "\u6350\u732e\u5e2e\u6d3e\u8d44\u91d1", this);
            PopupManager.getInstance().showFourLines("\u73b0\u91d1", self.getMoney(), "\u8d44\u91d1", this.appraisalFee, "\u4e0a\u9650", this.slotCount, "\u5b58\u5165");
        }
        else if (code == 23) {
            this.state = 23;
            final byte gift_num = reader.readByte();
            this.scrollOffset = (this.selectedIndex = 0);
            if (gift_num != 0) {
                this.itemNames = new String[gift_num];
                for (int n11 = 0; n11 < gift_num; ++n11) {
                    this.itemNames[n11] = reader.readString();
                }
                if (gift_num > 0) {
                    this.dropSelector = new ButtonGroup(Tools.boxY, Tools.arrowX, Tools.bannerWidth, Tools.cellSize, Tools.rowGap + 1, gift_num, 20);
                    this.dropSelector.setRenderer(this);
                }
            }
        }
        else if (code == 24) {
            this.state = 24;
            this.disciplesCount = reader.readByte();
            // Op 24 reuses disciples, growing it to at least 20 entries when it is too short.
            // Entries past the count may still hold earlier rows.
            if (this.disciples == null || this.disciples.length < this.disciplesCount) {
                this.disciples = new FriendEntry[Math.max(20, this.disciplesCount)];
            }
            if (this.disciplesCount != 0) {
                for (int n12 = 0; n12 < this.disciplesCount; ++n12) {
                    final FriendEntry entry3 = new FriendEntry();
                    entry3.id = reader.readInt();
                    entry3.text = reader.readString();
                    this.disciples[n12] = entry3;
                }
                this.targetListBox = new ButtonGroup(Tools.boxY, Tools.arrowX, Tools.bannerWidth, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
                this.targetListBox.setRenderer(this);
            }
            else {
                this.targetListBox = null;
            }
            this.scrollOffset = (this.selectedIndex = 0);
        }
        else if (code == 25) {
            this.state = 25;
            // Op 25: a value kept in appraisalFee, then a quantity pad set up with 99.
            this.appraisalFee = reader.readShort();
            PopupManager.getInstance().setInput(99, "\u8f93\u5165\u6570\u91cf", this);
            PopupManager.getInstance().showCaption("\u6570\u91cf");
        }
        else if (code == 26 || code == 27) {
            if (code == 26) {
                this.state = 26;
            }
            else if (code == 27) {
                this.state = 27;
            }
            // Ops 26 and 27 share one layout per entry: id, name, level, claimed flag, reward,
            // seconds left and status. The list is then sorted online-first, with tab 0 selected.
            this.disciplesCount = reader.readByte();
            this.disciples = null;
            this.disciples = new FriendEntry[this.disciplesCount];
            for (int n13 = 0; n13 < this.disciplesCount; ++n13) {
                final FriendEntry entry4 = new FriendEntry();
                entry4.id = reader.readInt();
                entry4.name = reader.readString();
                entry4.level = reader.readByte();
                entry4.claimed = reader.readByte();
                entry4.reward = reader.readInt();
                // timeLeft arrives in seconds; 3601 seconds become 60 + 1 = 61 minutes below.
                entry4.timeLeft = reader.readInt();
                // Seconds to whole minutes, rounded up
                entry4.timeLeft = entry4.timeLeft / 60 + ((entry4.timeLeft % 60 != 0) ? 1 : 0);
                entry4.status = reader.readByte();
                this.disciples[n13] = entry4;
            }
            this.moveOnlineFirst();
            this.lastPage = 0;
            this.mode2 = 0;
            this.detailBox = new ButtonGroup(Tools.cardWidth, Tools.cardX + Tools.cellSize, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
            this.detailBox.setRenderer(this);
        }
        else if (code == 28) {
            this.state = 28;
            this.selectedIndex = 0;
            this.mode2 = 0;
            this.cursorIndex = 0;
            this.targetName = "";
            this.amount = 0;
            this.optionCount = 0;
        }
        else if (code == 29) {
            this.state = 29;
            this.selectedIndex = 0;
            this.mode2 = 0;
            this.cursorIndex = 0;
            this.targetName = "";
            this.amount = 0;
            this.optionCount = 0;
            this.disciplesCount = reader.readByte();
            this.disciples = null;
            // Op 29 allocates one extra entry for the five totals that are read after the list.
            this.disciples = new FriendEntry[this.disciplesCount + 1];
            for (int n14 = 0; n14 < this.disciplesCount; ++n14) {
                final FriendEntry entry5 = new FriendEntry();
                entry5.status = reader.readByte();
                entry5.id = reader.readInt();
                entry5.level = reader.readByte();
                entry5.value = reader.readByte();
                entry5.amount = reader.readByte();
                entry5.cost = reader.readByte();
                entry5.extra = reader.readByte();
                this.disciples[n14] = entry5;
            }
            // The extra last entry holds the totals
            this.disciples[this.disciplesCount] = new FriendEntry();
            this.disciples[this.disciplesCount].level = reader.readByte();
            this.disciples[this.disciplesCount].value = reader.readByte();
            this.disciples[this.disciplesCount].amount = reader.readByte();
            this.disciples[this.disciplesCount].cost = reader.readByte();
            this.disciples[this.disciplesCount].extra = reader.readByte();
            this.costWidget = new ButtonGroup(Tools.boxY, 117, Tools.bannerWidth, Tools.cellSize, 6, this.disciplesCount, 20);
            this.costWidget.setRenderer(this);
        }
        else if (code == 30) {
            this.state = 30;
            final byte get_pet_num = reader.readByte();
            // Op 30: at least six pet slots are allocated so every storage cell can be indexed.
            // Each pet is read by readBankPet and marked ready.
            this.equipSlots = new Hero[Math.max(6, get_pet_num)];
            for (int n15 = 0; n15 < get_pet_num; ++n15) {
                final short pet_bank_pet_type_id = reader.readShort();
                this.equipSlots[n15] = new Hero(pet_bank_pet_type_id);
                this.screen.readBankPet(this.equipSlots[n15], reader);
                this.equipSlots[n15].ready = true;
            }
            this.listPanelA = new InfoWidget(this, null, "/res/ui/widget_pet_bank.xma");
            this.bottomOverlay = new InfoWidget(this, null, "/res/ui/widget_personal_shop_pet.xma");
            this.selectedIndex = 0;
        }
        else if (code == 31) {
            this.state = 31;
            this.disciplesCount = reader.readByte();
            Tools.logDebug("inter num = " + this.disciplesCount);
            this.disciples = null;
            this.disciples = new FriendEntry[this.disciplesCount];
            for (int n16 = 0; n16 < this.disciplesCount; ++n16) {
                final FriendEntry entry6 = new FriendEntry();
                entry6.id = reader.readInt();
                entry6.name = reader.readString();
                entry6.level = reader.readByte();
                entry6.value = reader.readByte();
                entry6.amount = reader.readByte();
                entry6.cost = reader.readByte();
                this.disciples[n16] = entry6;
            }
            if (this.disciplesCount > 0) {
                this.confirmSelector = new ButtonGroup(Tools.boxY, Tools.boxX, Tools.bannerWidth, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
                this.confirmSelector.setRenderer(this);
            }
            else {
                this.confirmSelector = null;
            }
            this.scrollOffset = 0;
            this.selectedIndex = 0;
        }
        else if (code == 32) {
            // Op 32 moves to state 9, which has no case in runState or render, and forwards the
            // string with command 38; op 9 does the same with command 32.
            final String openPetBank = reader.readString();
            this.state = 9;
            this.screen.sendCommand(38, openPetBank);
        }
        else if (code == 33) {
            this.state = 33;
            // Op 33 rebuilds tipFlags from the option values. After the options, the packet holds
            // countdownBase, rank, score and a top list of name and score pairs, which become the
            // label text.
            this.tipFlags = 0;
            final String title2 = reader.readString();
            final String body2 = reader.readString();
            final byte num_option = reader.readByte();
            Tools.logDebug("INTERACT_EXAMINATION name = " + title2 + ", msg = " + body2 + ", num = " + num_option);
            this.optionCount = num_option;
            this.options = new String[num_option];
            this.levelCosts = new int[num_option];
            for (int n17 = 0; n17 < num_option; ++n17) {
                this.levelCosts[n17] = reader.readInt();
                this.options[n17] = reader.readString();
                // Tip bits are taken only when more than four options arrive, which also makes
                // draw2 size the answer list to the button row.
                if (num_option > 4) {
                    if (this.levelCosts[n17] == 5) {
                        this.tipFlags |= 0x20;
                    }
                    else if (this.levelCosts[n17] == 6) {
                        this.tipFlags |= 0x40;
                    }
                    else if (this.levelCosts[n17] == 7) {
                        this.tipFlags |= 0x80;
                    }
                }
            }
            this.actionSelector = new ButtonGroup(MessageDialog.panelX, MessageDialog.panelY, MessageDialog.textWidth, Tools.cellSize, 6, 4, 20);
            this.actionSelector.setRenderer(this);
            this.actionSelector.setScrollable(true);
            this.actionSelector.getScrollBar().setX(ScrollBar._size3);
            this.actionSelector.getScrollBar().setY(ScrollBar._size4);
            this.actionSelector.getScrollBar().setHeight(ScrollBar._size5);
            this.actionDispatcher.showOptions(title2, null, null, this);
            final StringBuffer buff = new StringBuffer();
            this.countdownBase = reader.readByte();
            this.hint = String.valueOf(this.countdownBase) + "." + body2;
            final short rank = reader.readShort();
            final short score = reader.readShort();
            buff.append("您当前第").append(rank).append("名，").append(score).append("分。");
            for (byte top_num = reader.readByte(), n18 = 0; n18 < top_num; ++n18) {
                final String name = reader.readString();
                final short b = reader.readShort();
                buff.append("第").append(n18 + 1).append("名:").append(name).append("(").append(b).append("分) ");
            }
            this.label = buff.toString();
            Tools.logDebug("inter exam m_tipMsg = " + this.label);
            this.lastClickIndex = -1;
            this.lastHoverIndex = -1;
            this.menuHidden = false;
            this.countdownStartMillis = System.currentTimeMillis();
        }
        else if (code == 34) {
            // Op 34: the answer index to mark; after it, the tip buttons stop reacting.
            this.lastClickIndex = reader.readByte();
            this.menuHidden = true;
        }
        else if (code == 35) {
            this.state = 35;
            // Op 35: a question with its options shown in the dialog; its 20-second countdown
            // starts now.
            final String title3 = reader.readString();
            final String body3 = reader.readString();
            final byte num2 = reader.readByte();
            this.options = new String[num2];
            this.levelCosts = new int[num2];
            for (int n19 = 0; n19 < num2; ++n19) {
                this.levelCosts[n19] = reader.readInt();
                this.options[n19] = reader.readString();
            }
            this.actionDispatcher.showOptions(title3, this.options, body3, null);
            this.countdownStartMillis = System.currentTimeMillis();
        }
        else if (code == 36) {
            this.state = 36;
            // Op 36: the forge kind goes into mode2, and draw2 case 36 shows which texts go with
            // values 1 to 3.
            this.mode2 = reader.readByte();
            this.actionDispatcher.showOptions("\u5236\u4f5c\u4ed9\u5668", null, null, this);
        }
        else if (code == 37) {
            this.state = 37;
            (this.session = new ForgeRecipe()).read(reader);
            this.session.node = this.session.base;
            this.openOptionMenu();
        }
    }
    
    /**
     * Stores a target name for the state 28 form and returns the form to step 0.
     */
    public void setTitle(final String str) {
        this.targetName = str;
        this.mode2 = 0;
    }
    
    @Override
    public ClickResult pollEvent() {
        return null;
    }
    
    /**
     * State 19: the list with two column headers.
     */
    public void drawGangList(final CanvasGraphics g) {
        MainCanvas.getInstance();
        MainCanvas.drawDialog(g, "\u5e2e\u6d3e\u5217\u8868", "确定", "返回");
        this.screen.drawInfoBanner(g, Tools.arrowY, Tools.cardX, "\u540d\u79f0", 20);
        this.screen.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "\u7e41\u8363\u5ea6", 20);
        if (this.confirmSelector != null) {
            this.confirmSelector.draw(g);
        }
        MainCanvas.drawHeaderPanel(g);
    }

    /**
     * Only state 11 draws here, for the selected absolute slot 18 * storagePage + selectedIndex.
     */
    @Override
    public void draw(CanvasGraphics g, int x, int y) {
        if (state == 11) {
            int idx = 18 * storagePage + selectedIndex;
            Item item = items[idx];
            if (item != null) {
                if (item.image != null) {
                    g.drawImage(item.image, x, y, 20);
                }
                // Its name beside the icon, as the held item's (item.template, set when its cell was drawn).
                if (item.template.name != null) {
                    g.drawString(item.template.name, x + 28, y, 20);
                }
            }
        }
    }

    /**
     * Row background: one colour for state 33, another everywhere else.
     */
    @Override
    public void drawItem(CanvasGraphics g, int index, int screenX, int screenY, int width, int height, int startX) {
        if (state == 33) {
            g.setColor(16773844);
            g.fillRect(screenX, screenY, width, height);
        } else {
            g.setColor(16637580);
            g.fillRect(screenX, screenY, width, height);
        }
    }

    /**
     * Row renderer for the state lists. Each branch reads the FriendEntry fields that its own op
     * filled, and highlighted rows are drawn red (16711680) where the branch checks for them.
     */
    @Override
    public void drawItemIn(CanvasGraphics g, int index, int screenX, int screenY, int width, int height, int startX, ButtonGroup list) {
        if (state == 8) {
            // State 8 rows are black when learnable and grey otherwise, so getUnlockStatus runs
            // for every visible row on every frame.
            int p1 = (Tools.rowHeight - Tools.getFontHeight() >> 1) + screenY;
            if (getUnlockStatus(index) == 0) {
                g.setColor(0);
            } else {
                g.setColorRgb(127, 127, 127);
            }
            g.drawString(screen.findNpcById2(npcList[index].offsetX).label, screenX, p1, 20);
            g.drawString("Lv " + Integer.toString(npcList[index].offsetY), Tools.levelColumnX + 10, p1, 20);
        } else if (state == 24) {
            g.setColor(0);
            if (list != null && list.isHighlighted(index)) {
                g.setColor(16711680);
            }
            g.drawString(disciples[index].name, screenX, Tools.textOffsetY + screenY, 20);
        } else if (state == 17) {
            int p2 = screenX + 10;
            int p1 = Tools.textOffsetY + screenY;
            g.setColor(0);
            if (list != null && list.isHighlighted(index)) {
                g.setColor(16711680);
            }
            g.drawString(disciples[index].name, p2, p1, 20);
            g.drawString(Integer.toString(disciples[index].level), Tools.rightColumnX, p1, 20);
        } else if (state == 26 || state == 27) {
            int p1 = Tools.textOffsetY + screenY;
            g.setColor(0);
            if (list != null && list.isHighlighted(index)) {
                g.setColor(16711680);
            }
            g.drawString(disciples[index].name, screenX, p1, 20);
            g.drawString(disciples[index].status == 0 ? "\u79bb\u7ebf" : "\u5728\u7ebf", Tools.middleColumnX, p1, 20);
            g.drawString("" + disciples[index].reward, Tools.rightColumnX, p1, 20);
        } else if (state == 21) {
            int p2 = screenX + 10;
            int p1 = screenY + Tools.textOffsetY;
            String s = "\u51fa\u9519\u4e86";
            g.setColor(0);
            // Kinds 0 to 3 each pick a type text, and any other kind keeps the fallback set above.
            // Kind 3 rows show the item name for value; other kinds show the number.
            switch (disciples[index].kind) {
                case 0:
                    s = "\u7ecf\u9a8c";
                    break;
                case 1:
                    s = "\u6f5c\u80fd";
                    break;
                case 2:
                    s = "\u9053\u884c";
                    break;
                case 3:
                    s = "\u7269\u54c1";
                    break;
            }
            g.drawString(s, p2, p1, 20);
            if (disciples[index].kind == 3) {
                ItemInfo item = ItemManager.getInstance().getItem(disciples[index].value);
                if (item != null) {
                    g.drawString(item.name, Tools.middleColumnX, p1, 20);
                }
            } else {
                g.drawString(Integer.toString(disciples[index].value), Tools.middleColumnX, p1, 20);
            }
            g.drawString(Integer.toString(disciples[index].status), Tools.rightColumnX, p1, 20);
        } else if (state == 29) {
            int p2 = screenX + 10;
            int p1 = screenY + Tools.textOffsetY;
            String s = "\u51fa\u9519\u4e86";
            g.setColor(0);
            if (list != null && list.isHighlighted(index)) {
                g.setColor(16711680);
            }
            switch (disciples[index].kind) {
                case 0:
                    s = "\u7ecf\u9a8c";
                    break;
                case 1:
                    s = "\u6f5c\u80fd";
                    break;
                case 2:
                    s = "\u9053\u884c";
                    break;
                case 3:
                    s = "\u7269\u54c1";
                    break;
            }
            g.drawString(s, p2, p1, 20);
            if (disciples[index].kind == 4) {
                ItemInfo item = ItemManager.getInstance().getItem(disciples[index].id);
                if (item != null) {
                    g.drawString(item.name, Tools.middleColumnX, p1, 20);
                }
            } else {
                g.drawString(s + Integer.toString(disciples[index].id), Tools.middleColumnX, p1, 20);
            }
            g.drawString(describeElements(disciples[index]), Tools.rightColumnX, p1, 24);
        } else if (state == 23) {
            g.setColor(0);
            g.drawString((index + 1) + "." + itemNames[index], screenX + 10, Tools.textOffsetY + screenY, 20);
        } else if (state == 19) {
            g.setColor(0);
            if (list != null && list.isHighlighted(index)) {
                g.setColor(16711680);
            }
            int p1 = screenY + Tools.textOffsetY;
            int p2 = screenX + 10;
            // Kind bits 1 and 2 each draw a 12 x 12 icon from state.png, left of the name.
            if (disciples[index].kind != 0) {
                if (screen.actionImage == null) {
                    screen.actionImage = Tools.loadVipImage("/res/pic/state.png");
                }
                if ((disciples[index].kind & 1) != 0) {
                    Tools.drawImageRegion(g, screen.actionImage, 0, 12, 12, 12, p2 - 15, p1);
                }
                if ((disciples[index].kind & 2) != 0) {
                    Tools.drawImageRegion(g, screen.actionImage, 0, 36, 12, 12, p2 - 15, p1);
                }
            }
            g.drawString(disciples[index].name, p2, p1, 20);
            g.drawString(Integer.toString(disciples[index].value), Tools.rightColumnX, p1, 20);
        } else if (state == 31) {
            g.setColor(0);
            if (list != null && list.isHighlighted(index)) {
                g.setColor(16711680);
            }
            int p1 = screenY + Tools.textOffsetY;
            int p2 = screenX + 5;
            GameEngine.drawTinyNumber(g, 20, p2, p1, index);
            p2 += 10;
            g.drawString(disciples[index].name, p2, p1, 20);
            // The columns step by the width of screen.binfoImage. A value of 1 or more names a
            // dungeon from dungeonNames[value - 1].
            p2 += screen.binfoImage.getWidth();
            g.drawString((disciples[index].status == 0) ? "\u7537" : "\u5973", p2, p1, 20);
            p2 += screen.binfoImage.getWidth();
            if (disciples[index].value > 0) {
                g.drawString(GameConstants.dungeonNames[disciples[index].value - 1], p2 + 20, p1, 20);
            }
            p2 += screen.binfoImage.getWidth();
            g.drawString(Integer.toString(disciples[index].level), p2 + 20, p1, 20);
            g.drawString(Integer.toString(disciples[index].power), Tools.rightColumnX + 20, p1, 20);
        } else if (state == 33) {
            int p2 = MessageDialog.panelX + 10;
            int p1 = Tools.textOffsetY + screenY;
            // The row matching lastClickIndex from op 34 is drawn in colour 255.
            if (index == lastClickIndex) {
                g.setColor(255);
            } else {
                g.setColor(0);
            }
            g.drawString(this.options[index], p2, p1, 20);
        }
    }

    /**
     * Forge result. A success byte of 0 shows the message read from the packet; otherwise dataType
     * 1 to 3 picks the success notice. All four cases set cursorX 2, so dismissing the notice
     * reopens the forge dialog. Other data types change nothing.
     */
    public void handleResult(PacketReader dis) {
        byte dataType = dis.readByte();
        byte success = dis.readByte();

        if (success == 0) {
            String errMsg = dis.readString();
            cursorX = 2;
            showNotice(errMsg);
        } else if (dataType == 1) {
            cursorX = 2;
            showNotice("\u4ed9\u5668\u94f8\u9020\u6210\u529f\uff01");
        } else if (dataType == 2) {
            cursorX = 2;
            showNotice("\u4ed9\u5668\u84dd\u5c5e\u6027\u8f6c\u6362\u6210\u529f\uff01");
        } else if (dataType == 3) {
            cursorX = 2;
            showNotice("\u4ed9\u5668\u7eff\u5c5e\u6027\u8f6c\u6362\u6210\u529f\uff01");
        }
    }

    /**
     * Shows the current op 37 node. When isEmpty() is false, only its title and footer are shown.
     * When it is true and the node has options, their labels are shown as a list; otherwise again
     * only the title and footer.
     */
    public void openOptionMenu() {
        if (!session.node.isEmpty()) {
            actionDispatcher.showOptions(session.node.title, null, session.node.footer, null);
        } else if (session.node.options != null) {
            String[] opts = new String[session.node.options.length];
            for (int i = 0; i < session.node.options.length; i++) {
                opts[i] = session.node.options[i].label;
            }
            actionDispatcher.showOptions(session.node.title, opts, session.node.footer, null);
        } else {
            actionDispatcher.showOptions(session.node.title, null, session.node.footer, null);
        }
    }

    /**
     * State 31: the list with five column headers spaced by binfoImage's width.
     */
    public void drawMasterInfo(CanvasGraphics g) {
        MainCanvas.getInstance().drawDialog(g, "\u67e5\u770b\u5e08\u5085", "\u62dc\u5e08", "\u8fd4\u56de");
        screen.drawInfoBanner(g, Tools.arrowY, Tools.cardX, "\u540d\u79f0", 20);
        screen.drawInfoBanner(g, Tools.arrowY + screen.binfoImage.getWidth(), Tools.cardX, "\u6027\u522b", 20);
        screen.drawInfoBanner(g, Tools.arrowY + screen.binfoImage.getWidth() * 2, Tools.cardX, "\u95e8\u6d3e", 20);
        screen.drawInfoBanner(g, Tools.arrowY + screen.binfoImage.getWidth() * 3, Tools.cardX, "\u7b49\u7ea7", 20);
        screen.drawInfoBanner(g, Tools.rightColumnX, Tools.cardX, "\u53ef\u6536\u5f92\u5f1f", 20);
        if (confirmSelector != null) {
            confirmSelector.draw(g);
        }
        MainCanvas.drawHeaderPanel(g);
    }

    /**
     * State 29 list: up to PLAYER_PAGE_SIZE rows, 26 pixels apart from y 64, each as wide as the
     * screen. With 12 rows and scrollOffset 5, 7 rows are tested.
     */
    public void moveCursor() {
        screen.flushBuffer();
        boolean matched = false;
        int visibleCount = ((PLAYER_PAGE_SIZE < disciplesCount - scrollOffset) ? PLAYER_PAGE_SIZE : (disciplesCount - scrollOffset));
        for (int i = 0; i < visibleCount; ++i) {
            if (screen.hitTest(0, 64 + i * 26, MainCanvas.screenWidth, 19, false)) {
                if (selectedIndex != scrollOffset + i) {
                    selectedIndex = scrollOffset + i;
                } else {
                    matched = true;
                }
            }
        }
        // A second tap, or the 131072 or 65536 flag, requests the row index. The two small targets
        // at (77, 306) and (145, 306), or flags 4096 and 32768, step the selection and scroll once
        // it leaves the 9-row window.
        if (!matched && !screen.hasFlag(131072)) {
            if (screen.hasFlag(262144)) {
                screen.sendByteThirteen(0);
            } else if (screen.hasFlag(65536)) {
                screen.requestPetData(1, selectedIndex);
            } else if (screen.hitTest(77, 306, 23, 12, false) || screen.hasFlag(4096)) {
                if (selectedIndex > 0) {
                    --selectedIndex;
                    if (scrollOffset > selectedIndex) {
                        --scrollOffset;
                    }
                }
            } else if ((screen.hitTest(145, 306, 23, 12, false) || screen.hasFlag(32768)) && selectedIndex < disciplesCount - 1) {
                ++selectedIndex;
                if (selectedIndex > scrollOffset + PLAYER_PAGE_SIZE - 1) {
                    ++scrollOffset;
                }
            }
        } else {
            screen.requestPetData(1, selectedIndex);
        }
    }

    /**
     * Draws the active state; a state without a case, such as 9, draws nothing.
     */
    public void render(CanvasGraphics g) {
        switch (state) {
            case -1:
                actionDispatcher.drawDialog(g);
                break;
            case 1:
                paintNotice(g);
                break;
            case 2:
                paintPrompt(g);
                break;
            case 3:
                if (mode2 == 1) {
                    actionDispatcher.drawDialog(g);
                } else if (mode2 == 2) {
                    itemSelector.render(g);
                }
                break;
            case 4:
                inventoryRef.draw(g);
                break;
            case 5:
                actionDispatcher.drawDialog(g);
                break;
            case 6:
                actionDispatcher.drawDialog(g);
                break;
            case 7:
                paintItemSelector(g);
                break;
            case 8:
                paintSkillLearning(g);
                break;
            case 10:
                PopupManager.getInstance().draw(g);
                break;
            case 11:
                paintBank(g);
                break;
            case 12:
                actionDispatcher.drawDialog(g);
                if (mode2 == 2) {
                    itemSelector.render(g);
                }
                break;
            case 13:
                actionDispatcher.drawDialog(g);
                if (mode2 == 2) {
                    itemSelector.render(g);
                }
                break;
            case 14:
                paintItemSubmit(g);
                break;
            case 15:
                actionDispatcher.drawDialog(g);
                ScrollBar.getNoticeInstance().draw(g);
                break;
            case 16:
                actionDispatcher.drawDialog(g);
                if (mode2 == 1) {
                    itemSelector.render(g);
                }
                break;
            case 17:
                paintRanking(g);
                break;
            case 18:
                actionDispatcher.drawDialog(g);
                break;
            case 19:
                drawGangList(g);
                break;
            case 20:
                drawPanel(g);
                break;
            case 21:
                paintGuildShop(g);
                break;
            case 22:
                paintNumberPad(g);
                break;
            case 23:
                paintHistory(g);
                break;
            case 24:
                paintMarriageHall(g);
                break;
            case 25:
                PopupManager.getInstance().draw(g);
                break;
            case 26:
                drawBountyBoard(g);
                break;
            case 27:
                drawWantedBoardPage(g);
                break;
            case 28:
                drawPublishNotice(g);
                break;
            case 29:
                drawCrystalShop(g);
                break;
            case 30:
                drawPetStorage(g);
                break;
            case 31:
                drawMasterInfo(g);
                break;
            case 33:
                actionDispatcher.drawDialog(g);
                break;
            case 35:
                actionDispatcher.drawDialog(g);
                g.setColor(16777215);
                g.drawString(countdownSeconds + "\u79d2", MainCanvas.screenWidth >> 1, MessageDialog.panelY + MessageDialog.panelHeight - 10 - Tools.getFontHeight(), 17);
                break;
            case 37:
                actionDispatcher.drawDialog(g);
                break;
            case 36:
                drawActivePanel(g);
                break;
        }
    }

    /**
     * State 30 pet storage. Step 0 has six cells in a 3 x 2 grid: a second tap or a confirm flag
     * opens a two-entry popup, 262144 closes, and 8192 and 16384 cycle through 0 to 5. Step 1
     * handles that popup, and step 2 the pet picker used for depositing.
     */
    public void handleMenuInput() {
        boolean matched = false;
        screen.flushBuffer();
        if (mode2 == 0) {
            if (!awaitingChoice) {
                int pitchX;
                int pitchY;
                int left;
                int top;
                if (MainCanvas.layoutMode == 0) {
                    left = 36 + (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0);
                    top = 133 + (MainCanvas.isWideScreen ? MainCanvas.offsetY : 0);
                    pitchX = 73;
                    pitchY = 74;
                } else if (MainCanvas.layoutMode == 1) {
                    left = 10;
                    top = 106;
                    pitchX = 40;
                    pitchY = 43;
                } else {
                    top = 0;
                    left = 0;
                    pitchX = 0;
                    pitchY = 0;
                }
                for (int i = 0; i < 6; ++i) {
                    int slotX = left + i % 3 * pitchX;
                    int slotY = top + i / 3 * pitchY;
                    if (screen.hitTest(slotX, slotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                        if (selectedIndex != i) {
                            selectedIndex = i;
                        } else {
                            matched = true;
                        }
                        break;
                    }
                }
                if (screen.hasFlag(262144)) {
                    screen.sendByteThirteen(0);
                } else if (matched || screen.hasFlag(131072) || screen.hasFlag(65536)) {
                    // Uses the same lock rule as draw, so cell 0 is always open. A locked empty
                    // cell only shows a notice; a locked cell that still holds a pet gets the same
                    // popup as an open occupied cell.
                    if (selectedIndex != 0 && (selectedIndex > GameEngine.getHero().petSlotCount || GameEngine.getHero().petSlotSeconds <= 0)) {
                        if (equipSlots[selectedIndex] == null) {
                            showNotice("\u8be5\u5ba0\u7269\u4ed3\u5e93\u680f\u5c1a\u672a\u5f00\u542f\uff0c\u8bf7\u901a\u8fc7\u5341\u5996\u526f\u672c\u83b7\u5f97\u3002");
                            return;
                        }
                        mode2 = 1;
                        choiceIds[0] = 1;
                        choiceIds[1] = 2;
                        actionCode = 2;
                        // The popup sits beside the cell: cell 4 gives x 61 + 1 * 73 = 134 and y
                        // 157 + 1 * 74 = 231.
                        int popupX = 61 + selectedIndex % 3 * 73;
                        int popupY = 157 + selectedIndex / 3 * 74;
                        String[] labels = new String[actionCode];
                        for (int i = 0; i < actionCode; ++i) {
                            labels[i] = actionLabels[choiceIds[i]];
                        }
                        PopupMenu.getInstance().show(popupX, popupY, labels, true);
                        return;
                    }
                    mode2 = 1;
                    if (equipSlots[selectedIndex] == null) {
                        choiceIds[0] = 0;
                        choiceIds[1] = 2;
                        actionCode = 2;
                    } else {
                        choiceIds[0] = 1;
                        choiceIds[1] = 2;
                        actionCode = 2;
                    }
                    int popupX = 61 + selectedIndex % 3 * 73;
                    int popupY = 157 + selectedIndex / 3 * 74;
                    String[] labels = new String[actionCode];
                    for (int i = 0; i < actionCode; ++i) {
                        labels[i] = actionLabels[choiceIds[i]];
                    }
                    PopupMenu.getInstance().show(popupX, popupY, labels, true);
                } else if (screen.hasFlag(8192)) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = 5;
                    }
                } else if (screen.hasFlag(16384)) {
                    ++selectedIndex;
                    if (selectedIndex > 5) {
                        selectedIndex = 0;
                    }
                }
            } else {
                ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (result.type == 2 || result.type == 1) {
                    awaitingChoice = false;
                    return;
                }
            }
        } else if (mode2 == 1) {
            ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                int action = result.value;
                // Entry 0 on an empty cell opens the pet picker in mode 3. On an occupied cell it
                // sends the cell index with sendPetTwoValues(1, 1, ...).
                if (equipSlots[selectedIndex] == null) {
                    if (action == 0) {
                        bankView = new PetPanel(screen);
                        bankView.setMode(3);
                        mode2 = 2;
                    } else {
                        mode2 = 0;
                    }
                } else if (action == 0) {
                    screen.sendPetTwoValues(1, 1, selectedIndex);
                } else {
                    mode2 = 0;
                }
            } else if (result.type == 1) {
                mode2 = 0;
            }
        } else if (mode2 == 2 && bankView.update()) {
            int petId = bankView.getSelectedPetId();
            if (petId < 0) {
                mode2 = 0;
            } else {
                Hero pet = GameEngine.getHero().getBagItem(petId);
                if (pet != null) {
                    // A pet with flag bit 0x1, 0x2 or 0x8 is refused, each with its own popup; any
                    // other pet is sent with sendPetTwoValues(1, 0, petId).
                    if ((pet.flags & 0x1) == 0x1) {
                        bankView.showPopup("\u89c2\u770b\u5ba0\u7269\u4e0d\u80fd\u5bc4\u5b58\u3002");
                    } else if ((pet.flags & 0x2) == 0x2) {
                        bankView.showPopup("\u51fa\u6218\u5ba0\u7269\u4e0d\u80fd\u5bc4\u5b58\u3002");
                    } else if ((pet.flags & 0x8) == 0x8) {
                        bankView.showPopup("\u4e58\u9a91\u5ba0\u7269\u4e0d\u80fd\u5bc4\u5b58\u3002");
                    } else {
                        screen.sendPetTwoValues(1, 0, petId);
                    }
                }
            }
        }
    }

    public void resetMode() {
        mode2 = 0;
    }

    /**
     * State 20: four cells on one row, 64 pixels apart (40 in layout 1). A second tap or a confirm
     * flag on a cell holding an item opens a three-entry popup; 262144 closes, and 8192 and 16384
     * move within 0 to 3.
     */
    public void handleTeamInput() {
        screen.flushBuffer();
        if (mode2 == 0) {
            int pitchX = 64;
            int top = 83;
            int left = 38;
            if (MainCanvas.layoutMode == 0) {
                left = 38 + (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0);
                top = 83 + (MainCanvas.isWideScreen ? MainCanvas.offsetY : 0);
            } else if (MainCanvas.layoutMode == 1) {
                top = 56;
                pitchX = 40;
                left = 17;
            }
            boolean matched = false;
            for (int i = 0; i < 4; ++i) {
                int slotX = left + i * pitchX;
                int slotY = top;
                if (screen.hitTest(slotX, slotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    if (selectedIndex != i) {
                        selectedIndex = i;
                    } else {
                        matched = true;
                    }
                    break;
                }
            }
            if (matched || screen.hasFlag(131072) || screen.hasFlag(65536)) {
                if (selectedIndex < itemCount && items[selectedIndex] != null) {
                    mode2 = 1;
                    String[] labels = new String[]{"\u91c7\u96c6", "\u4fee\u7f2e", "\u63d0\u901f"};
                    int popupX = 63 + selectedIndex * 51;
                    PopupMenu.getInstance().show(popupX, 102, labels, true);
                }
            } else if (screen.hasFlag(262144)) {
                screen.sendByteThirteen(0);
            } else if (screen.hasFlag(8192)) {
                if (selectedIndex > 0) {
                    --selectedIndex;
                }
            } else if (screen.hasFlag(16384)) {
                if (selectedIndex < 3) {
                    ++selectedIndex;
                }
            }
        } else if (mode2 == 1) {
            ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                int action = result.value;
                // Popup entry 0 maps to 1, and entries 1 and 2 map to 3 and 4; the result is sent
                // with the item's id. mode2 stays 1 until a cancel.
                int packType = (action == 0) ? 1 : (action + 2);
                screen.sendPetTwoValues(1, packType, items[selectedIndex].itemId);
            } else if (result.type == 1) {
                mode2 = 0;
            }
        }
    }

    /**
     * State 23 history: any confirm or cancel closes, and without a list either flag closes.
     */
    public void handleStateEight() {
        screen.flushBuffer();
        if (dropSelector != null) {
            ClickResult result = dropSelector.handleKey(MainCanvas.getInstance().heroState);
            if (result.type == 2 || result.type == 1) {
                screen.sendByteThirteen(0);
            }
        } else if (screen.hasFlag(131072) || screen.hasFlag(262144)) {
            screen.sendByteThirteen(0);
        }
    }

    /**
     * State 19 list. Rows confirmed by type 2 or 8 send the entry id. Type 10 at a multiple of 20
     * asks for the next page once, and only when the last page was full.
     */
    public void handleNextPage() {
        int index;
        screen.flushBuffer();
        if (confirmSelector != null) {
            ClickResult result = confirmSelector.handleKey(MainCanvas.getInstance().heroState);
            if (result.type == 2 || result.type == 8) {
                index = result.value;
                screen.sendPetTwoValues(1, 1, disciples[index].id);
            } else if (result.type == 1) {
                screen.sendByteThirteen(0);
            } else if (result.type == 10 && result.value % 20 == 0 && blinkOn && !closed) {
                closed = true;
                Tools.logDebug("-----interact go next page !!");
                screen.sendPetTwoValues(1, 0, pageIndex + 1);
            }
        } else if (screen.hasFlag(262144) || screen.hasFlag(131072)) {
            screen.sendByteThirteen(0);
        }
    }

    /**
     * State 31 list. Confirm requests the entry id. The next-page request needs type 10 with a
     * value of exactly 20 and has no latch.
     */
    public void handleNextPageSimple() {
        int index;
        screen.flushBuffer();
        if (confirmSelector != null) {
            ClickResult result = confirmSelector.handleKey(MainCanvas.getInstance().heroState);
            if (result.type == 2 || result.type == 8) {
                index = result.value;
                screen.requestPetData(1, disciples[index].id);
            } else if (result.type == 1) {
                screen.sendByteThirteen(0);
            } else if (result.type == 10 && result.value == 20) {
                Tools.logDebug("-----interact go next page !!");
                screen.sendPetTwoValues(1, 0, pageIndex + 1);
            }
        } else if (screen.hasFlag(262144) || screen.hasFlag(131072)) {
            screen.sendByteThirteen(0);
        }
    }

    /**
     * State 33, once per frame: recompute the 30-second countdown, read both the dialog and the
     * answer list, then the tip buttons. The seconds left are (30 - elapsed) % 60, so 12 elapsed
     * seconds leave 18.
     */
    public void handleCountdown() {
        this.countdownSeconds = (30 - (int) ((System.currentTimeMillis() - countdownStartMillis) / 1000L)) % 60;
        if (this.countdownSeconds <= 0) {
            // The request fires once, on the first call after the countdown runs out. From 31 s
            // on, the value is negative and this method returns before it looks at any input.
            if (!choiceSent) {
                screen.requestPetData(1, this.countdownBase * 10);
                choiceSent = true;
            }
            return;
        }
        int pitchX = 140;
        int top = 314;
        if (MainCanvas.layoutMode == 0) {
            top += (MainCanvas.isWideScreen ? MainCanvas.offsetY : 0);
        } else if (MainCanvas.layoutMode == 1) {
            top = 216;
            pitchX = 95;
        }
        ClickResult result1 = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
        ClickResult result2 = actionSelector.handleKey(MainCanvas.getInstance().heroState);
        if (result2.type == 2 || result1.type == 2) {
            if (!choiceSent) {
                // levelCosts is indexed with the answer list's result value.
                int categoryIndex = levelCosts[result2.value];
                screen.requestPetData(1, categoryIndex);
                choiceSent = true;
            }
        } else if (result2.type == 1 || result1.type == 1) {
            screen.sendByteThirteen(0);
        }
        if (menuHidden) {
            return;
        }
        boolean matched = false;
        // each enabled tip bit ahead of the tapped button shifts the entry index by one
        byte index = 3;
        for (int i = 4; i < 7; ++i) {
            // The buttons sit at buttonRowX + (i - 4) * pitchX, so at 161, 301 and 441 with the
            // defaults. index ends at 3 plus one for each enabled bit up to the tapped button:
            // flags 0x20 and 0x80 with button 6 give 5, so levelCosts[5] is sent. The tip entries
            // are expected after four ordinary options, in bit order.
            int slotX = buttonRowX + (i - 4) * pitchX;
            int slotY = top;
            if (screen.hitTest(slotX, slotY, Tools.tipButtonWidth, Tools.tipButtonHeight, false)) {
                if (i == 4) {
                    if ((tipFlags & 0x20) != 0) {
                        matched = true;
                        ++index;
                        lastHoverIndex = i;
                    }
                } else if (i == 5) {
                    if ((tipFlags & 0x20) != 0) {
                        ++index;
                    }
                    if ((tipFlags & 0x40) != 0) {
                        matched = true;
                        ++index;
                        lastHoverIndex = i;
                    }
                } else if (i == 6) {
                    if ((tipFlags & 0x20) != 0) {
                        ++index;
                    }
                    if ((tipFlags & 0x40) != 0) {
                        ++index;
                    }
                    if ((tipFlags & 0x80) != 0) {
                        matched = true;
                        ++index;
                        lastHoverIndex = i;
                    }
                }
            }
        }
        // A used tip hides further tip input and resets selectedIndex; the request goes out once
        // per packet.
        if (matched) {
            menuHidden = true;
            selectedIndex = 0;
            if (!choiceSent) {
                Tools.logDebug("inter press tip !!!  " + index);
                int categoryIndex = levelCosts[index];
                screen.requestPetData(1, categoryIndex);
                choiceSent = true;
            }
        }
    }


    /**
     * Per-frame input entry that runs the handler for state. It returns true only when state 1 or
     * state 2 is cancelled; state 5 returns the result of updateConfirm, state 8 that of
     * handleSkillLearn, and every other case returns false.
     */
    public boolean runState() {
        boolean handled = true;
        switch (state) {
            case 37:
                updateCraftSelection();
                // falls through to the dismiss handling
            case -1:
                updateDismiss();
                break;
            case 1:
                // State 1 replies 1 once on confirm and 0 on cancel.
                ClickResult act1 = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (act1.type == 2) {
                    if (!choiceSent) {
                        screen.sendByteThirteen(1);
                        choiceSent = true;
                    }
                } else if (act1.type == 1) {
                    screen.sendByteThirteen(0);
                    return handled;
                }
                break;
            case 2:
                ClickResult act2 = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (act2.type == 2) {
                    // A row beyond levelCosts is ignored. Rows with both a menu label and a text
                    // take the extra path: for operator index 0, Tools.sendSms must succeed before
                    // the row is requested, and a failure closes the screen. Other operators
                    // request the row and also open a web page. choiceSent is set in every case.
                    int sel = act2.value;
                    if (!choiceSent && sel < levelCosts.length) {
                        Tools.logDebug("inter act kr2.value = " + act2.value);
                        if (menuLabels != null && smsTexts != null && sel < menuLabels.length && menuLabels[sel] != null &&
                            smsTexts[sel] != null) {
                            if (MainMidlet.getOperatorIndex() == 0) {
                                if (Tools.sendSms("10669999", "824")) {
                                    screen.requestPetData(1, levelCosts[sel]);
                                } else {
                                    screen.sendByteThirteen(0);
                                }
                            } else {
                                screen.requestPetData(1, levelCosts[sel]);
                                MainCanvas.getInstance().openUrl("http://sqq.3g.qq.com");
                            }
                        } else {
                            Tools.logDebug("inter opt no sms !!!");
                            screen.requestPetData(1, levelCosts[sel]);
                        }
                        choiceSent = true;
                    }
                } else if (act2.type == 1) {
                    screen.sendByteThirteen(0);
                    return handled;
                }
                break;
            case 3:
                updateSelection();
                break;
            case 4:
                updateQuantityPanel();
                break;
            case 5:
                return updateConfirm();
            case 6:
                updatePetChoice();
                break;
            case 7:
                handleSlotSelect();
                break;
            case 8:
                return handleSkillLearn();
            case 10:
                handleTaskDialog();
                break;
            case 11:
                updateInventory();
                break;
            case 12:
                updateSingleSelection();
                break;
            case 13:
                updateTripleSelection();
                break;
            case 14:
                dispatchMode();
                break;
            case 15:
                handleItemList();
                break;
            case 16:
                handleSlotMove();
                break;
            case 17:
                handleViewPlayer();
                break;
            case 18:
                updateConvertSelection();
                break;
            case 19:
                handleNextPage();
                break;
            case 20:
                handleTeamInput();
                break;
            case 21:
                updateSecondaryMenu();
                break;
            case 22:
                handleBountyDialog();
                break;
            case 23:
                handleStateEight();
                break;
            case 24:
                handleConfirmTask();
                break;
            case 25:
                handleNoticeDialog();
                break;
            case 26:
                handleTaskMenu();
                break;
            case 27:
                updateMenuState();
                break;
            case 28:
                updateInputState();
                break;
            case 29:
                moveCursor();
                break;
            case 30:
                handleMenuInput();
                break;
            case 31:
                handleNextPageSimple();
                break;
            case 33:
                handleCountdown();
                break;
            case 35:
                updateCountdown();
                break;
            case 36:
                updateForgeSlots();
                break;
            default:
                break;
        }
        return false;
    }

}
