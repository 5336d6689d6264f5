package unnamed;

public class BountyScreen implements ListCallback, Paintable, BattleRenderer, SlotDrawer {

    private static final int PLAYER_PAGE_SIZE = 9;
    static int cursorX2;
    static int barWidth = 171;
    static int buttonRowX = 161;
    static int buttonHeight = 161;
    static int slotSpacingX = 100;
    static int slotSpacingY = 70;
    private static final String[] actionLabels = {"\u5bc4\u5b58", "\u53d6\u51fa", "\u53d6\u6d88"};
    static int firstSlotY = 233;
    static int cursorY;
    static int highlightHeight = 150;
    static int lastGridIndexB;

    // Fields
    public int flagValue;
    private String[] options;
    public int optionCount;
    private int[] choiceIds;
    private int actionCode;
    private int selectedRow;
    private int scrollOffset;
    private PetPanel bankView;
    private ItemSelector cursor;
    private Hero[] equipSlots;
    private int state;
    public int mode2;
    public int resultState;
    private Item[] items;
    private int itemCount;
    String hint;
    private boolean awaitingChoice;
    MessageDialog actionDispatcher;
    ButtonGroup actionSelector;
    private ButtonGroup confirmSelector;
    private GameEngine screen;
    private ShopPanel inventoryRef;
    boolean closed;
    private FriendEntry[] disciples;
    private int disciplesCount;
    private int tipFlags;
    private int countdownBase;
    private int countdownSeconds;
    private boolean choiceSent;
    private boolean menuHidden;
    private int lastPage;
    private int pageIndex;
    private int pageIndex2;
    private String[] itemNames;
    private Bounds[] npcList;
    private ButtonGroup dropSelector;
    private int lastClickIndex;
    private int lastHoverIndex;
    private int[] levelCosts;
    public ForgeRecipe session;
    private String label;
    boolean blinkOn;
    private long countdownStartMillis2;

    @Override
    public void draw(CanvasGraphics g, int x, int y) {
        if (state == 11) {
            // The bank shows 18 items per page, so page 2, row 4 reads items[40]. This index must
            // stay below items.length.
            int idx = 18 * pageIndex2 + selectedRow;
            Item item = items[idx];
            if (item != null) {
                if (item.icon != null) {
                    g.drawImage(item.icon, x, y, 20);
                }
                if (item.sprite.image != null) {
                    g.drawImage(item.sprite.image, x + 28, y, 20);
                }
            }
        }
    }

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

    @Override
    public void drawItemIn(CanvasGraphics g, int index, int screenX, int screenY, int width, int height, int startX, ButtonGroup list) {
        if (state == 8) {
            // Shift has lower precedence than subtraction, so this centres the font inside the
            // row: (rowHeight - fontHeight) / 2 below screenY.
            int p1 = (Tools.rowHeight - Tools.getFontHeight() >> 1) + screenY;
            if (getUnlockStatus(index) == 0) {
                g.setColor(0);
            } else {
                g.setColor(127, 127, 127);
            }
            g.drawString(screen.findNpcById2(npcList[index].offsetX).name, screenX, p1, 20);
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
            g.drawString(disciples[index].nick, p2, p1, 20);
            g.drawString(Integer.toString(disciples[index].value), Tools.rightColumnX, p1, 20);
        } else if (state == 26 || state == 27) {
            int p1 = Tools.textOffsetY + screenY;
            g.setColor(0);
            if (list != null && list.isHighlighted(index)) {
                g.setColor(16711680);
            }
            g.drawString(disciples[index].name, screenX, p1, 20);
            g.drawString(disciples[index].status == 0 ? "\u79bb\u7ebf" : "\u5728\u7ebf", Tools.middleColumnX, p1, 20);
            g.drawString("" + disciples[index].level, Tools.rightColumnX, p1, 20);
        } else if (state == 21) {
            int p2 = screenX + 10;
            int p1 = screenY + Tools.textOffsetY;
            String s = "\u51fa\u9519\u4e86";
            g.setColor(0);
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
            // Only kind 4 looks up an item name by id. Every other kind draws its label with the
            // id appended.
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
            if (disciples[index].kind != 0) {
                // The state image is loaded lazily on first use and then cached on the engine for
                // later rows.
                if (screen.actionImage == null) {
                    screen.actionImage = Tools.loadVipImage("/res/pic/state.png");
                }
                // kind is treated as a bit set. Bit 1 and bit 2 each draw their own 12x12 icon
                // region to the left of the name, and both draw when both bits are set.
                if ((disciples[index].kind & 1) != 0) {
                    Tools.drawImageRegion(g, screen.actionImage, 0, 12, 12, 12, p2 - 15, p1);
                }
                if ((disciples[index].kind & 2) != 0) {
                    Tools.drawImageRegion(g, screen.actionImage, 0, 36, 12, 12, p2 - 15, p1);
                }
            }
            g.drawString(disciples[index].nick, p2, p1, 20);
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
            g.drawString(disciples[index].nick, p2, p1, 20);
            p2 += screen.binfoImage.getLineHeight();
            g.drawString((disciples[index].status == 0) ? "\u7537" : "\u5973", p2, p1, 20);
            p2 += screen.binfoImage.getLineHeight();
            // value is a 1-based faction number. 0 or less draws nothing, and 1 reads
            // factionNames[0].
            if (disciples[index].value > 0) {
                g.drawString(GameConstants.factionNames[disciples[index].value - 1], p2 + 20, p1, 20);
            }
            p2 += screen.binfoImage.getLineHeight();
            g.drawString(Integer.toString(disciples[index].level), p2 + 20, p1, 20);
            g.drawString(Integer.toString(disciples[index].power), Tools.rightColumnX + 20, p1, 20);
        } else if (state == 33) {
            int p2 = MessageDialog.panelX + 10;
            int p1 = Tools.textOffsetY + screenY;
            if (index == lastClickIndex) {
                g.setColor(255);
            } else {
                g.setColor(0);
            }
            g.drawString(this.options[index], p2, p1, 20);
        }
    }

    public void handleResult(PacketReader dis) {
        byte dataType = dis.readByte();
        byte success = dis.readByte();

        // The error text is only present on failure. On success, no further bytes are read.
        if (success == 0) {
            String errMsg = dis.readString();
            resultState = 2;
            showNotice(errMsg);
        } else if (dataType == 1) {
            resultState = 2;
            showNotice("\u4ed9\u5668\u94f8\u9020\u6210\u529f\uff01");
        } else if (dataType == 2) {
            resultState = 2;
            showNotice("\u4ed9\u5668\u84dd\u5c5e\u6027\u8f6c\u6362\u6210\u529f\uff01");
        } else if (dataType == 3) {
            resultState = 2;
            showNotice("\u4ed9\u5668\u7eff\u5c5e\u6027\u8f6c\u6362\u6210\u529f\uff01");
        }
    }

    public void openOptionMenu() {
        // When the menu reports not empty, it is shown without an option list. Options are passed
        // only when isEmpty is false and options exist.
        if (!session.menu.isEmpty()) {
            actionDispatcher.showOptions(session.menu.title, null, session.menu.footer, null);
        } else if (session.menu.options != null) {
            String[] opts = new String[session.menu.options.length];
            for (int i = 0; i < session.menu.options.length; i++) {
                opts[i] = session.menu.options[i].label;
            }
            actionDispatcher.showOptions(session.menu.title, opts, session.menu.footer, null);
        } else {
            actionDispatcher.showOptions(session.menu.title, null, session.menu.footer, null);
        }
    }

    public void drawMasterInfo(CanvasGraphics g) {
        MainCanvas.getInstance().drawDialog(g, "\u67e5\u770b\u5e08\u5085", "\u62dc\u5e08", "\u8fd4\u56de");
        screen.drawInfoBanner(g, Tools.arrowY, Tools.cardX, "\u540d\u79f0", 20);
        screen.drawInfoBanner(g, Tools.arrowY + screen.binfoImage.getLineHeight(), Tools.cardX, "\u6027\u522b", 20);
        screen.drawInfoBanner(g, Tools.arrowY + screen.binfoImage.getLineHeight() * 2, Tools.cardX, "\u95e8\u6d3e", 20);
        screen.drawInfoBanner(g, Tools.arrowY + screen.binfoImage.getLineHeight() * 3, Tools.cardX, "\u7b49\u7ea7", 20);
        screen.drawInfoBanner(g, Tools.rightColumnX, Tools.cardX, "\u53ef\u6536\u5f92\u5f1f", 20);
        if (confirmSelector != null) {
            confirmSelector.draw(g);
        }
        MainCanvas.drawHeaderPanel(g);
    }

    public void moveCursor() {
        screen.flushBuffer();
        boolean matched = false;
        // At most PLAYER_PAGE_SIZE rows are visible. With 12 entries and scrollOffset 5, only 7
        // rows are tested.
        int visibleCount = ((PLAYER_PAGE_SIZE < disciplesCount - scrollOffset) ? PLAYER_PAGE_SIZE : (disciplesCount - scrollOffset));
        for (int i = 0; i < visibleCount; ++i) {
            // Rows are 26 px apart starting at y 64, and each has a 19 px tall hit band across the
            // full screen width.
            if (screen.hitTest(0, 64 + i * 26, GameConstants.screenWidth, 19, false)) {
                if (selectedRow != scrollOffset + i) {
                    selectedRow = scrollOffset + i;
                } else {
                    matched = true;
                }
            }
        }
        // A second tap on the already selected row, or flag 131072, requests data for that row.
        // Otherwise the other flags and the arrow hit areas are checked in order.
        if (!matched && !screen.hasFlag(131072)) {
            if (screen.hasFlag(262144)) {
                screen.sendByteThirteen(0);
            } else if (screen.hasFlag(65536)) {
                screen.requestPetData(1, selectedRow);
            } else if (screen.hitTest(77, 306, 23, 12, false) || screen.hasFlag(4096)) {
                if (selectedRow > 0) {
                    --selectedRow;
                    // Scrolling up keeps the selection inside the visible page by pulling the
                    // offset back one row.
                    if (scrollOffset > selectedRow) {
                        --scrollOffset;
                    }
                }
            } else if ((screen.hitTest(145, 306, 23, 12, false) || screen.hasFlag(32768)) && selectedRow < disciplesCount - 1) {
                ++selectedRow;
                // Scrolling down moves the offset once the selection passes the last visible row
                // (scrollOffset + 8).
                if (selectedRow > scrollOffset + PLAYER_PAGE_SIZE - 1) {
                    ++scrollOffset;
                }
            }
        } else {
            screen.requestPetData(1, selectedRow);
        }
    }

    public void render(CanvasGraphics g) {
        switch (state) {
            case -1:
                actionDispatcher.draw(g);
                break;
            case 1:
                drawDialog(g);
                break;
            case 2:
                drawPrompt(g);
                break;
            case 3:
                if (mode2 == 1) {
                    actionDispatcher.draw(g);
                } else if (mode2 == 2) {
                    cursor.draw(g);
                }
                break;
            case 4:
                inventoryRef.draw(g);
                break;
            case 5:
                actionDispatcher.draw(g);
                break;
            case 6:
                actionDispatcher.draw(g);
                break;
            case 7:
                drawItemPicker(g);
                break;
            case 8:
                drawSkillLearnPanel(g);
                break;
            case 10:
                PopupManager.getInstance().draw(g);
                break;
            case 11:
                drawBankPanel(g);
                break;
            case 12:
                actionDispatcher.draw(g);
                if (mode2 == 2) {
                    cursor.draw(g);
                }
                break;
            case 13:
                actionDispatcher.draw(g);
                if (mode2 == 2) {
                    cursor.draw(g);
                }
                break;
            case 14:
                drawByMode(g);
                break;
            case 15:
                actionDispatcher.draw(g);
                PetMenu.getNoticeInstance().draw(g);
                break;
            case 16:
                actionDispatcher.draw(g);
                if (mode2 == 1) {
                    cursor.draw(g);
                }
                break;
            case 17:
                drawRankPanel(g);
                break;
            case 18:
                actionDispatcher.draw(g);
                break;
            case 19:
                drawGangList(g);
                break;
            case 20:
                drawPanel(g);
                break;
            case 21:
                drawContributionShop(g);
                break;
            case 22:
                drawInfoPanel(g);
                break;
            case 23:
                drawHistoryPanel(g);
                break;
            case 24:
                drawMarriagePanel(g);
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
                actionDispatcher.draw(g);
                break;
            case 35:
                actionDispatcher.draw(g);
                g.setColor(16777215);
                // The countdown is drawn centred, anchor 17, one font height plus 10 px above the
                // panel bottom.
                g.drawString(countdownSeconds + "\u79d2", GameConstants.screenWidth >> 1, MessageDialog.panelY + MessageDialog.panelHeight - 10 - Tools.getFontHeight(), 17);
                break;
            case 37:
                actionDispatcher.draw(g);
                break;
            case 36:
                drawActivePanel(g);
                break;
        }
    }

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
                    // Six slots are laid out in three columns and two rows. Slot 4 is in column 1,
                    // row 1, which is left + 73, top + 74 in layout 0. Layouts other than 0 and 1
                    // collapse every slot onto 0,0.
                    int slotX = left + i % 3 * pitchX;
                    int slotY = top + i / 3 * pitchY;
                    if (screen.hitTest(slotX, slotY, ItemGrid.slotWidth, ItemGrid.slotHeight, false)) {
                        if (selectedRow != i) {
                            selectedRow = i;
                        } else {
                            matched = true;
                        }
                        break;
                    }
                }
                if (screen.hasFlag(262144)) {
                    screen.sendByteThirteen(0);
                } else if (matched || screen.hasFlag(131072) || screen.hasFlag(65536)) {
                    // Slot 0 is always usable. Any other slot past availableSlots, or any slot
                    // when spareSlots is 0 or less, is locked: an empty locked slot only shows a
                    // notice, and a filled one only offers the withdraw and cancel labels.
                    if (selectedRow != 0 && (selectedRow > GameEngine.getHero().availableSlots || GameEngine.getHero().spareSlots <= 0)) {
                        if (equipSlots[selectedRow] == null) {
                            showNotice("\u8be5\u5ba0\u7269\u4ed3\u5e93\u680f\u5c1a\u672a\u5f00\u542f\uff0c\u8bf7\u901a\u8fc7\u5341\u5996\u526f\u672c\u83b7\u5f97\u3002");
                            return;
                        }
                        mode2 = 1;
                        // choiceIds index actionLabels, and actionCode is how many of them are
                        // shown.
                        choiceIds[0] = 1;
                        choiceIds[1] = 2;
                        actionCode = 2;
                        // The popup is anchored with the fixed layout-0 pitches, whatever
                        // layoutMode is. Slot 4 gives 61 + 73, 157 + 74.
                        int popupX = 61 + selectedRow % 3 * 73;
                        int popupY = 157 + selectedRow / 3 * 74;
                        String[] labels = new String[actionCode];
                        for (int i = 0; i < actionCode; ++i) {
                            labels[i] = actionLabels[choiceIds[i]];
                        }
                        PopupManager.getInstance().show(popupX, popupY, labels, true);
                        return;
                    }
                    mode2 = 1;
                    if (equipSlots[selectedRow] == null) {
                        choiceIds[0] = 0;
                        choiceIds[1] = 2;
                        actionCode = 2;
                    } else {
                        choiceIds[0] = 1;
                        choiceIds[1] = 2;
                        actionCode = 2;
                    }
                    int popupX = 61 + selectedRow % 3 * 73;
                    int popupY = 157 + selectedRow / 3 * 74;
                    String[] labels = new String[actionCode];
                    for (int i = 0; i < actionCode; ++i) {
                        labels[i] = actionLabels[choiceIds[i]];
                    }
                    PopupManager.getInstance().show(popupX, popupY, labels, true);
                } else if (screen.hasFlag(8192)) {
                    --selectedRow;
                    if (selectedRow < 0) {
                        // Keyboard movement wraps around all six slots in both directions.
                        selectedRow = 5;
                    }
                } else if (screen.hasFlag(16384)) {
                    ++selectedRow;
                    if (selectedRow > 5) {
                        selectedRow = 0;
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
            ClickResult result = PopupManager.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                int action = result.value;
                // For an empty slot, action 0 opens the pet picker to deposit a pet. For a filled
                // slot, action 0 sends a withdraw for that slot. Any other action returns to the
                // grid.
                if (equipSlots[selectedRow] == null) {
                    if (action == 0) {
                        bankView = new PetPanel(screen);
                        bankView.setMode(3);
                        mode2 = 2;
                    } else {
                        mode2 = 0;
                    }
                } else if (action == 0) {
                    screen.sendPetTwoValues(1, 1, selectedRow);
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
                Hero pet = GameEngine.getHero().findPet(petId);
                if (pet != null) {
                    // Pets flagged 0x1, 0x2 or 0x8 are refused with a popup and nothing is sent.
                    // The bits are checked in that order, so only the first matching message
                    // appears.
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
                if (screen.hitTest(slotX, slotY, ItemGrid.slotWidth, ItemGrid.slotHeight, false)) {
                    if (selectedRow != i) {
                        selectedRow = i;
                    } else {
                        matched = true;
                    }
                    break;
                }
            }
            if (matched || screen.hasFlag(131072) || screen.hasFlag(65536)) {
                // The popup only opens for a slot that holds an item. Empty slots ignore the
                // confirm.
                if (selectedRow < itemCount && items[selectedRow] != null) {
                    mode2 = 1;
                    String[] labels = new String[]{"\u91c7\u96c6", "\u4fee\u7f2e", "\u63d0\u901f"};
                    // Popup x steps 51 px per slot, so slot 2 opens at x 165.
                    int popupX = 63 + selectedRow * 51;
                    PopupManager.getInstance().show(popupX, 102, labels, true);
                }
            } else if (screen.hasFlag(262144)) {
                screen.sendByteThirteen(0);
            } else if (screen.hasFlag(8192)) {
                if (selectedRow > 0) {
                    --selectedRow;
                }
            } else if (screen.hasFlag(16384)) {
                if (selectedRow < 3) {
                    ++selectedRow;
                }
            }
        } else if (mode2 == 1) {
            ClickResult result = PopupManager.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                int action = result.value;
                // Popup choice 0 is sent as type 1 and later choices are shifted by two: 1 becomes
                // 3 and 2 becomes 4.
                int packType = (action == 0) ? 1 : (action + 2);
                screen.sendPetTwoValues(1, packType, items[selectedRow].uid);
            } else if (result.type == 1) {
                mode2 = 0;
            }
        }
    }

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

    public void handleNextPage() {
        int index;
        screen.flushBuffer();
        if (confirmSelector != null) {
            ClickResult result = confirmSelector.handleKey(MainCanvas.getInstance().heroState);
            // Both type 2 and type 8 count as picking an entry, and the entry's id is sent rather
            // than its list index.
            if (result.type == 2 || result.type == 8) {
                index = result.value;
                screen.sendPetTwoValues(1, 1, disciples[index].id);
            } else if (result.type == 1) {
                screen.sendByteThirteen(0);
            } else if (result.type == 10 && result.value % 20 == 0 && blinkOn && !closed) {
                closed = true;
                Tools.logDebug("-----interact go next page !!");
                screen.sendPetTwoValues(1, 0, lastPage + 1);
            }
        } else if (screen.hasFlag(262144) || screen.hasFlag(131072)) {
            screen.sendByteThirteen(0);
        }
    }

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

    public void handleCountdown() {
        // Seconds left counts down from 30. After 12.4 s have elapsed the value is 30 - 12 = 18.
        // Java's % keeps the sign, so once more than 30 s have elapsed the result stays negative
        // (for example 30 - 31 = -1), and the % 60 never wraps it back to a positive number.
        this.countdownSeconds = (30 - (int) ((System.currentTimeMillis() - countdownStartMillis2) / 1000L)) % 60;
        if (this.countdownSeconds <= 0) {
            // The request fires on every call made while the elapsed time reads exactly 30 s, not
            // just once. From 31 s on, the value is negative and this method returns before it
            // looks at any input.
            if (this.countdownSeconds == 0) {
                // The request value is countdownBase scaled by ten, so a base of 3 sends 30.
                screen.requestPetData(1, this.countdownBase * 10);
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
        // A confirm from either the dialog or the list triggers the request. In both cases the
        // category is looked up with the list's result value.
        if (result2.type == 2 || result1.type == 2) {
            // choiceSent makes sure only one category request goes out per countdown, whether it
            // comes from a confirm key or a tip button tap.
            if (!choiceSent) {
                int categoryIndex = levelCosts[result2.value];
                screen.requestPetData(1, categoryIndex);
                choiceSent = true;
            }
        } else if (result2.type == 1 || result1.type == 1) {
            screen.sendByteThirteen(0);
        }
        // Once a tip button has been tapped, the buttons are no longer hit-tested.
        if (menuHidden) {
            return;
        }
        boolean matched = false;
        // each enabled tip bit ahead of the tapped button shifts the entry index by one
        byte index = 3;
        // Buttons 4 to 6 sit in one row, pitchX apart, starting at buttonRowX. For example, button
        // 5 in layout 0 is at x = 161 + 140.
        for (int i = 4; i < 7; ++i) {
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
                    // For example, with tipFlags 0x20 | 0x80, tapping button 6 adds one for 0x20,
                    // skips the unset 0x40 and adds one for 0x80. That gives index 5 and reads
                    // levelCosts[5]. If the tapped button's own bit is clear, matched stays false
                    // and nothing is sent.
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
        // The menu is hidden and the row is reset even when a request was already sent, so later
        // calls skip the button hit-tests.
        if (matched) {
            menuHidden = true;
            selectedRow = 0;
            if (!choiceSent) {
                Tools.logDebug("inter press tip !!!  " + index);
                int categoryIndex = levelCosts[index];
                screen.requestPetData(1, categoryIndex);
                choiceSent = true;
            }
        }
    }

}
