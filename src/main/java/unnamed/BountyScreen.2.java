package unnamed;

public class BountyScreen implements ListCallback, Paintable, BattleRenderer, SlotDrawer {

    static int cursorX2;
    static int lastGridIndex;
    static int cursorY;
    static int firstSlotX;
    static int barWidth;
    static int buttonRowX;
    static int buttonHeight;
    static int slotSpacingX;
    static int slotSpacingY;
    static int firstSlotY;
    static int panelHeight;
    static int highlightHeight;
    static {
        firstSlotX = 181;
        barWidth = 171;
        buttonRowX = 161;
        buttonHeight = 161;
        slotSpacingX = 100;
        slotSpacingY = 70;
        firstSlotY = 233;
        panelHeight = 420;
        highlightHeight = 150;
    }
    
    private ButtonGroup itemSelector;
    private ButtonGroup detailBox;
    private ButtonGroup donateView;
    private ItemSelector cursor;
    private String[] menuLabels;
    private int[] levelCosts;
    private int filterType;
    private int menuIndex;
    private int scrollOffset;
    private byte modeFlag;
    private byte flagByte;
    private byte lockMask;
    private boolean choiceSent;
    private int cursorIndex;
    private int mode;
    private int appraisalFee;
    public  int flagValue;
    private boolean awaitingChoice;
    private FriendEntry[] disciples;
    private int disciplesCount;
    private int lastPage;
    private Bounds[] npcList;
    private int countdownSeconds;
    private String label;
    private long countdownStartMillis;
    private int actionCode;
    public  String targetName;
    public  int optionCount;
    public  int mode2;
    public  int cursorX;
    public  ForgeRecipe session;
    private int[] selectedIds;
    private int amount;
    private GameEngine screen;
    MessageDialog actionDispatcher;

    /**
     * State machine on mode2. 0 is the list with sort tabs, 1 is the row popup, 2 is the detail
     * dialog, 3 edits the amount, and 4 is the number pad. Each branch either keeps its state or
     * moves to another one.
     */
    private void updateMenuState() {
        screen.flushBuffer();
        if (mode2 == 1) {
            ClickResult result = PopupManager.getInstance().getResult(MainCanvas.getInstance().heroState);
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
                    mode2 = 3;
                    // Amount editing starts from the entry's current reward.
                    amount = disciples[index].reward;
                } else {
                    screen.sendPetTwoValues(1, 2, disciples[index].memberId);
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
            if (!screen.hasFlag(131072)) {
                if (!screen.hitTest(172, 151, 190, 26, false) && !screen.hasFlag(65536)) {
                    if (screen.hasFlag(262144)) {
                        mode2 = 0;
                    }
                } else {
                    mode2 = 4;
                    // The pad's range runs from the current reward up to the hero's money.
                    NumberPad.getInstance().setInputRange(disciples[index].reward, GameEngine.getHero().getMoney(), "\u8f93\u5165\u91d1\u989d", this);
                    PopupManager.getInstance().showCaption("\u91d1\u94b1");
                }
            } else {
                screen.submitBounty(1, 1, disciples[index].memberId, amount);
                mode2 = 0;
            }
        } else if (mode2 == 4) {
            ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
            if (2 == result.type) {
                amount = result.value;
                // Both confirm and cancel return to state 3, so the amount stays editable until it
                // is submitted or dismissed.
                mode2 = 3;
            } else if (1 == result.type) {
                mode2 = 3;
            }
        } else if (mode2 == 0) {
            for (int i = 0; i < 3; i++) {
                // The three tabs sit 71 px apart starting at y 70 (70, 141, 212). The list is
                // re-sorted only when the tapped tab differs from the current one.
                if (screen.hitTest(19, i * 71 + 70, 91, 47, false) && lastPage != i) {
                    lastPage = i;
                    if (i == 0) {
                        moveOnlineFirst();
                    } else if (i == 1) {
                        sortByLevelDesc();
                    } else if (i == 2) {
                        sortByRewardDesc();
                    }
                    // The order has just changed, so the selection is reset to the first row.
                    detailBox.setSelectedIndex(0);
                }
            }
            ClickResult result = detailBox.handleKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                // With no entries there is nothing to act on, so confirm closes the screen like
                // cancel.
                if (disciplesCount != 0) {
                    mode2 = 1;
                    // The popup is drawn level with the selected row's visible position.
                    int menuY = detailBox.getRelativeIndex() * Tools.cellSize + 90;
                    String[] labels = new String[]{"\u67e5\u770b\u8be6\u60c5", "\u4fee\u6539\u8d4f\u91d1", "\u53d6\u6d88\u901a\u7f09"};
                    PopupManager.getInstance().showMenu(200, menuY, labels, true);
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
     * menuIndex runs from 0 to 3.
     */
    private void updateInputState() {
        if (mode2 == 1) {
            ClickResult result = PopupManager.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                int choice = result.value;
                if (choice == 0) {
                    GameEngine.connection.sendOpcode(33);
                } else if (choice == 1) {
                    screen.applyOption1();
                } else if (choice == 2) {
                    screen.applyOption2();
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
            // For rows 0 and 1, the first tap only moves the cursor and a second tap on the same
            // row activates it.
            for (int i = 0; i < 2; i++) {
                if (screen.hitTest(btnX, Tools.cardX + Tools.cellSize + 10 + i * 40, 250, 32, false)) {
                    if (menuIndex != i) {
                        menuIndex = i;
                    } else {
                        hovered = 1;
                    }
                }
            }
            // Rows 2 and 3 activate on the first tap.
            for (int i = 0; i < 2; i++) {
                if (screen.hitTest(Tools.boxY, Tools.cellSize + btnY + 10 + i * 39, 250, 32, false)) {
                    menuIndex = i + 2;
                    hovered = 1;
                }
            }
            screen.flushBuffer();
            if (screen.hasFlag(131072)) {
                screen.confirmSelection(1, optionCount, targetName, appraisalFee, amount);
                return;
            }
            if (screen.hasFlag(262144)) {
                screen.sendByteThirteen(0);
                return;
            }
            if (screen.hasFlag(4096)) {
                // Cursor movement is clamped to the range 0..3 and does not wrap.
                if (menuIndex > 0) {
                    menuIndex--;
                }
                return;
            }
            if (screen.hasFlag(32768)) {
                if (menuIndex < 3) {
                    menuIndex++;
                }
                return;
            }
            // Nothing activates unless a row was activated by touch or the 65536 flag is set.
            if (hovered == 0 && !screen.hasFlag(65536)) {
                return;
            }
            if (menuIndex == 0) {
                mode2 = 1;
                String[] labels = new String[]{"\u624b\u52a8\u8f93\u5165", "\u67e5\u9ed1\u540d\u5355", "\u597d\u53cb\u540d\u5355"};
                PopupManager.getInstance().showMenu(133, 105, labels, true);
                return;
            }
            if (menuIndex == 1) {
                mode2 = 2;
                PopupManager.getInstance().setInput(GameEngine.getHero().getMoney(), "\u60ac\u8d4f", this);
                PopupManager.getInstance().showCaption("\u8bf7\u8f93\u5165\u4f60\u8981\u60ac\u8d4f\u7684\u91d1\u989d");
                return;
            }
            // Rows 2 and 3 only toggle appraisalFee between 0 and 1, which is later passed to
            // confirmSelection.
            if (menuIndex == 2) {
                appraisalFee = 0;
                return;
            }
            if (menuIndex == 3) {
                appraisalFee = 1;
            }
            return;
        }
    }

    /**
     * In-place two-pointer partition: entries with status 0 are swapped toward the end and the
     * others toward the front. The relative order inside each group is not kept, and an empty list
     * does nothing.
     */
    private void moveOnlineFirst() {
        int last = disciplesCount - 1;
        for (int i = 0; i <= last; i++) {
            if (disciples[i].status == 0) {
                // Moves last back past trailing status-0 entries. Once it meets i, every remaining
                // entry has status 0 and the pass is done.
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
     * Exchange sort, descending by level, in O(n²) with no stable order for equal levels. Only the
     * first disciplesCount entries are touched.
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
     * Same exchange sort, descending by reward.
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

    private void updateSecondaryMenu() {
        screen.flushBuffer();
        // If donateView is absent, the screen can only be closed.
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

    private void updateConvertSelection() {
        // The connection is dropped before reading the dialog result.
        screen.disconnect();
        ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
        if (result.type == 2) {
            Item item = GameEngine.getHero().getItemAt(selectedIds[0]);
            int value = result.value;
            if (item.kind == 22) {
                // Only kind 22 items remap the chosen value; other kinds send it unchanged. With
                // baseValue 10 and extraValue 5, a value of 17 becomes 17 - 15 + 6 = 8, a value of
                // 12 becomes 12 - 10 + 3 = 5, and a value below 10 is left as is.
                if (value >= item.baseValue + item.extraValue) {
                    value = value - item.baseValue - item.extraValue + 6;
                } else if (result.value >= item.baseValue) {
                    value = value - item.baseValue + 3;
                }
            }
            screen.sendPetTwoValues(1, selectedIds[0], value);
        } else if (result.type == 1) {
            screen.sendByteThirteen(0);
        }
    }

    private void updateForgeSlots() {
        Role role = GameEngine.getHero();
        if (cursorX == 1) {
            if (cursor.isReady()) {
                cursorX = 0;
                int slot = cursor.getSelectedSlot();
                // Usable bag capacity is (packageLevel + 2) * 18 + packageSlots; packageLevel 1
                // with 4 extra slots gives 58. A slot at or past that index only shows a tip and
                // selects nothing.
                if (slot >= (role.packageLevel + 2) * 18 + role.packageSlots) {
                    cursor.showTip("\u8be5\u884c\u56ca\u683c\u5df2\u5931\u6548\uff0c\u4e0d\u80fd\u64cd\u4f5c\uff01");
                } else if (slot >= 0) {
                    int bagLimit = (role.packageLevel + 2) * 18;
                    if (slot < role.packageSlots + bagLimit) {
                        Item item = GameEngine.getHero().getItemAt(slot);
                        if (item != null) {
                            selectedIds[0] = slot;
                            // Bound items are still stored in selectedIds, but the screen is only
                            // told about unbound ones.
                            if (!item.isBound()) {
                                screen.onSlotSelected(slot);
                            }
                            // An item with no gem moves to state 2. The option dialog then opens
                            // on the next frame that sees input, in the branch below.
                            if (item.gem == null && mode2 != 1) {
                                cursorX = 2;
                                showNotice("\u8bf7\u9009\u62e9\u4ed9\u5668\u518d\u8fdb\u884c\u5c5e\u6027\u8f6c\u6362\uff01");
                            }
                        }
                    }
                }
            }
        } else {
            // A pending choice is consumed on the first frame with any of these inputs, so the
            // dialog or selector reopens at most once per pending choice.
            if (awaitingChoice && (screen.isConnected() || screen.hasFlag(131072) || screen.hasFlag(262144) || screen.hasFlag(65536))) {
                awaitingChoice = false;
                if (cursorX == 2) {
                    cursorX = 0;
                    actionDispatcher.showOptions("\u5236\u4f5c\u4ed9\u5668", null, null, this);
                    return;
                }
                startTooltip();
            }
            if (mode2 == 1) {
                if (!screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false) && !screen.hasFlag(65536)) {
                    ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                    if (result.type == 2) {
                        if (selectedIds[0] < 0) {
                            showNotice("\u8bf7\u653e\u5165\u8981\u94f8\u9020\u7684\u88c5\u5907\uff01");
                        } else {
                            screen.placeItem(mode2, selectedIds[0]);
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
                            screen.placeItem(mode2, selectedIds[0]);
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
                            screen.placeItem(mode2, selectedIds[0]);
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
     * The selector is created on first use and reused afterwards; cursorX 1 marks it as open, so
     * updateForgeSlots polls it.
     */
    private void startTooltip() {
        if (cursor == null) {
            cursor = new ItemSelector(screen);
        }
        cursor.open(0);
        cursorX = 1;
    }

    private void updateCraftSelection() {
        ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
        if (result.type == 2) {
            int value = result.value;
            // -1 from the dialog is treated as the first option.
            if (value == -1) {
                value = 0;
            }
            // A node with no options ends the interaction. A callback is sent first only when it
            // has a follow-up and needsCallback is 1.
            if (session.root.options == null) {
                if (session.root.followUp != null) {
                    if (session.root.needsCallback == 1) {
                        Tools.logDebug("Need call back");
                        screen.sendIntPair(session.root.callbackId, 0);
                        screen.closeInteract();
                    } else {
                        screen.closeInteract();
                    }
                } else {
                    screen.closeInteract();
                }
            } else {
                if (value >= session.root.options.length) {
                    Tools.logDebug("this shoudnot happen, but i will collect ");
                }
                // A leaf option closes the interaction, sending its callback when required. An
                // option with children or a follow-up descends via selectEntry.
                if (session.root.options[value].options == null) {
                    if (session.root.options[value].followUp != null) {
                        selectEntry(value);
                    } else {
                        if (session.root.options[value].needsCallback == 1) {
                            Tools.logDebug("Need call back opt");
                            screen.sendIntPair(session.root.options[value].callbackId, 0);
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

    private void updateDismiss() {
        ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
        if (result.type == 2 || result.type == 1) {
            screen.updateWaitState();
        }
    }

    private void updateCountdown() {
        // Seconds left from a 20-second window: 5.4 s elapsed gives 20 - 5 = 15. After 20 s the
        // value is zero or negative. Java's % keeps the sign of the dividend, so it stays at or
        // below zero (81 s gives -61 % 60 = -1), and the timeout branch runs again on every later
        // call.
        countdownSeconds = (20 - (int) ((System.currentTimeMillis() - countdownStartMillis) / 1000L)) % 60;
        // Integer division then multiply rounds the first cost down to a multiple of ten, so 125
        // becomes 120. This rounded value is what gets sent when time runs out.
        int tenths = levelCosts[0] / 10;
        if (countdownSeconds <= 0) {
            screen.requestPetData(1, tenths * 10);
        } else {
            ClickResult result = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                // choiceSent makes a confirmed choice go out only once, even if the dialog reports
                // confirmation on several frames.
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
        // Stays 1 when offsetY is not below roleLevel, so none of the checks below run.
        int status = 1;
        if (index >= 0 && index < npcList.length) {
            Role role = GameEngine.getHero();
            role.indexOfAttr(npcList[index].offsetX);
            if (npcList[index].offsetY < role.roleLevel) {
                // IDs below 50 form chains of four: (offsetX - 1) % 4 + 1 maps 5, 6, 7, 8 to tiers
                // 1, 2, 3, 4. IDs 21 and 22 are tier 1, 23 and 24 are tier 3, and they use the
                // explicit prerequisite IDs below.
                if (npcList[index].offsetX < 50) {
                    if (role.roleLevel < 10) {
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
                    // Each tier needs a higher role level (10, 20, 40, 60) and every earlier ID in
                    // the chain at 20, 40 or 60 respectively. An attribute that is missing (-1)
                    // fails.
                    if (tier == 1) {
                        if (role.roleLevel < 10) {
                            return 2;
                        }
                    } else {
                        int slot2;
                        if (tier == 2) {
                            if (role.roleLevel < 20) {
                                return 2;
                            }
                            int slot1;
                            if (npcList[index].offsetX == 6) {
                                slot1 = role.indexOfAttr(21);
                            } else if (npcList[index].offsetX == 18) {
                                slot1 = role.indexOfAttr(22);
                            } else {
                                slot1 = role.indexOfAttr(npcList[index].offsetX - 1);
                            }
                            if (slot1 == -1) {
                                return 2;
                            }
                            if (role.getAttrValue(slot1) < 20) {
                                return 2;
                            }
                        } else if (tier == 3) {
                            if (role.roleLevel < 40) {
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
                            if (npcList[index].offsetX == 23) {
                                slot2 = role.indexOfAttr(6);
                            } else if (npcList[index].offsetX == 24) {
                                slot2 = role.indexOfAttr(18);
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
                            if (role.roleLevel < 60) {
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
                            if (npcList[index].offsetX == 8) {
                                slot3 = role.indexOfAttr(21);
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
                // IDs 51 to 70 need role level 40. Tier 1 there has no prerequisite; other tiers
                // need the preceding IDs of the chain. ID 50 itself matches none of the ranges and
                // skips straight to the cost checks.
                if (npcList[index].offsetX > 50 && npcList[index].offsetX < 71) {
                    if (role.roleLevel < 40) {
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
                // IDs 101 to 121 need role level 20, and 121 is a tier-1 start. 110, 111 and 112
                // take 121 as a prerequisite in place of the normal preceding ID.
                if (npcList[index].offsetX > 100 && npcList[index].offsetX < 122) {
                    if (role.roleLevel < 20) {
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
                            if (role.roleLevel < 40) {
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
                            if (role.roleLevel < 60) {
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
                if (role.getMoney() < npcList[index].sizeX) {
                    status = 3;
                } else if (role.getPoints() < npcList[index].sizeY) {
                    status = 4;
                } else {
                    status = 0;
                }
            }
        } else {
            status = 2;
        }
        return status;
    }

    /**
     * Bits 1 to 3 each append a label; bit 0 and higher bits add nothing.
     */
    private String describeAttributes(byte flags) {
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
        // If no bit appended anything, text is still the same literal reference, so == detects the
        // empty result and the fallback label is returned.
        return text == "" ? "\u65e0" : text;
    }

    /**
     * Each positive field appends its label and value. If all five fields are zero, a fixed
     * fallback text is returned instead.
     */
    private String describeElements(FriendEntry member) {
        String text = "";
        if (member.level > 0) {
            text = new StringBuilder(String.valueOf("")).append("\u91d1").append(member.level).toString();
        }
        if (member.status > 0) {
            text = new StringBuilder(String.valueOf(text)).append("\u6728").append(member.status).toString();
        }
        if (member.reward > 0) {
            text = new StringBuilder(String.valueOf(text)).append("\u6c34").append(member.reward).toString();
        }
        if (member.timeLeft > 0) {
            text = new StringBuilder(String.valueOf(text)).append("\u706b").append(member.timeLeft).toString();
        }
        String result = member.earth > 0 ? new StringBuilder(String.valueOf(text)).append("\u571f").append(member.earth).toString() : text;
        return member.level == 0 && member.status == 0 && member.reward == 0 && member.timeLeft == 0 && member.earth == 0 ? "\u4efb\u610f1\u6676\u77f3" : result;
    }

    /**
     * Layout 0 moves the x positions by offsetX and the y positions by offsetY on wide screens.
     * Layout 1 uses fixed smaller values. Any other mode keeps whatever values were set before.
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
            BountyScreen.panelHeight = 420;
            // highlightHeight also gets the vertical offset on wide screens, unlike buttonHeight
            // and panelHeight.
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
            BountyScreen.panelHeight = 257;
            BountyScreen.highlightHeight = 110;
        }
    }
}
