package unnamed;

/**
 * Screen for the bounty board, crystal shop, pet and item storage, skill learning and pack-slot
 * selection; mode2 holds each screen's sub-state and is reset to 0 or 1 when a dialog or menu
 * closes.
 */
public class BountyScreen implements ListCallback, Paintable, BattleRenderer, SlotDrawer {

    // 单槽 / 三槽的起始 X
    static int firstSlotX;
    // 双槽的 X
    static int pairSlotX;
    static int buttonRowX;
    static int buttonHeight;
    // 三槽横向间距
    static int slotSpacingX;
    // 双槽纵向间距
    static int slotSpacingY;
    // 选择槽 Y
    static int firstSlotY;
    static int panelHeight;
    static int highlightHeight;

    // 可学习技能列表
    private ButtonGroup skillList;
    // 通缉榜列表
    private ButtonGroup detailBox;
    // 晶石商店列表
    private ButtonGroup costWidget;
    // 背包格选择器
    private BackPack cursor;
    // 当前选中项
    private int selectedIndex;
    // 物品信息滚动位置
    private byte infoScroll;
    // 物品信息每页行数
    private byte infoPageLines;
    // 物品信息总行数
    private byte infoLines;
    // 通缉方式 (0 = 通缉令, 1 = 金币)
    private int bountyMethod;
    public int flagValue;
    private PetPanel bankView;
    private boolean awaitingChoice;

    // 仓库物品，每页 18 格
    private Item[] items;
    private int itemCount;
    private CrystalEntry[] crystalEntries;
    private int crystalIndex;
    // 通缉榜当前标签
    private int bountyTab;
    private SkillEntry[] skillEntries;
    private String label;
    // 仓库当前页
    private int storagePage;
    private int actionCode;
    // 发布通缉当前目标名
    public String targetName;
    public int optionCount;
    // 各界面的子状态
    public int mode2;
    // 1 时绘制背包选择器
    public int panelMode;
    InfoWidget listPanelA;
    InfoWidget bottomOverlay;
    // 各选择槽对应的背包格，负数表示未选
    private int[] selectedIds;
    // 悬赏金额
    private int amount;
    // 通缉榜标签文字
    String[] tabNames;

    private GameScreen screen;
    MessageDialog actionDispatcher;

    private void drawBountyBoard(CanvasGraphics g) {
        MainCanvas.drawDialogAtPosition(g, "通缉榜", "确定", "返回");
        MainCanvas.drawPanelFrame(g, MainCanvas.layoutMode);
        short tabX = Tools.hintX;
        short tabY = Tools.hintY;
        for (int tab = 0; tab < 3; tab++) {
            if (this.bountyTab == tab) {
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
            PopupManager.getInstance().draw(g);
        } else if (this.mode2 == 2) {
            this.actionDispatcher.drawDialog(g);
        }

    }

    private void handleSlotSelect() {
        if (this.cursor.isActive()) {
            int slot = this.cursor.getSelectedIndex();
            Role hero = GameScreen.getHero();
            // Usable pack slots are (packageLevel + 2) * 18 + packageSlots; e.g. level 1 with 4
            // extra slots gives 58, so slot 58 and above only show the tip and send nothing.
            if (slot >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                this.cursor.showTip("该行囊格已失效，不能操作！");
            } else if (slot >= 0 && hero.getPackItem(slot) != null) {
                this.screen.sendInteract(1, slot, this.cursor.getRelativeIndex());
            } else {
                this.screen.closePanel(0);
            }
        }

    }

    private void drawCrystalShop(CanvasGraphics g) {
        MainCanvas.getInstance();
        MainCanvas.drawDialog(g, "晶石商店", "确定", "返回");
        g.setColor(0);
        g.drawString("物品", 16, 55, 20);
        MainCanvas.getInstance().drawBox(g, 99, 52, 496, 20);
        // crystalIndex must be a valid index into crystalEntries before this screen draws, or the
        // array access throws.
        g.drawString("金" + this.crystalEntries[this.crystalIndex].metal + "木" + this.crystalEntries[this.crystalIndex].wood + "水" + this.crystalEntries[this.crystalIndex].water + "火" + this.crystalEntries[this.crystalIndex].fire + "土"
                + this.crystalEntries[this.crystalIndex].earth, 105, 55, 20);
        this.screen.drawInfoBanner(g, 16, 86, "类  型", 20);
        this.screen.drawInfoBanner(g, 225, 86, "物  品", 20);
        this.screen.drawInfoBanner(g, 484, 86, "所需水晶", 20);
        if (this.costWidget != null) {
            this.costWidget.draw(g);
        }

        MainCanvas.drawGridRows(g, 14923881, 7, Tools.contentX, 117, Tools.bannerWidth, Tools.rowHeight);
    }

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
                PopupManager.getInstance().draw(g);
            }

            if (this.awaitingChoice) {
                this.actionDispatcher.drawDialog(g);
            }
        }

    }

    private boolean handleSkillLearn() {
        boolean handled = true;
        if (this.mode2 == 0) {
            this.screen.resetInput();
            ClickResult result = this.skillList.handleKey(MainCanvas.getInstance().inputState);
            // Result type 2 is a confirm; the value is a skill list index and is checked by
            // getUnlockStatus before anything is sent.
            if (result.type == 2) {
                int status = this.getUnlockStatus(result.value);
                if (status == 0) {
                    Tools.logDebug("interact skill " + result.value);
                    this.screen.sendInteract(1, result.value);
                } else {
                    String message;
                    // Each refusal sets mode2 to 1 so the next key goes to the message dialog;
                    // status 4 and any unknown status share the same text.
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
                // Type 1 closes the panel; this early return yields true, while every other path
                // falls through to return false.
                if (result.type == 1) {
                    this.screen.closePanel(0);
                    return handled;
                }

                // Types 3, 4 and 5 move the list focus; skill details are requested only the first
                // time, while findSkill still reports a null detail.
                if ((result.type == 3 || result.type == 4 || result.type == 5) && this.screen.findSkill(this.skillEntries[result.value].id).detail == null) {
                    this.screen.requestSkillInfo(this.skillEntries[result.value].id);
                }
            }
        } else if (this.mode2 == 1) {
            ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().inputState);
            // Either confirm or cancel on the message returns to the skill list.
            if (result.type == 2 || result.type == 1) {
                this.mode2 = 0;
            }
        }

        return false;
    }

    private void handleTaskDialog() {
        ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().inputState);
        if (result.type == 2) {
            this.screen.sendInteract(1, result.value);
        } else if (result.type == 1) {
            this.screen.closePanel(0);
        }

    }

    private void drawWantedBoardPage(CanvasGraphics g) {
        // Sub-states 3 and 4 replace the whole board with the amount page, with the number pad
        // drawn on top in state 4.
        if (this.mode2 != 3 && this.mode2 != 4) {
            MainCanvas.drawDialogAtPosition(g, "通缉榜", "确定", "返回");
            MainCanvas.drawPanelFrame(g, MainCanvas.layoutMode);
            short tabX = Tools.hintX;
            short tabY = Tools.hintY;

            for (int tab = 0; tab < 3; tab++) {
                if (this.bountyTab == tab) {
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
            // The popup menu returns at once so the dialog of state 2 is never drawn in the same
            // frame.
            if (this.mode2 == 1) {
                PopupManager.getInstance().draw(g);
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

    private void handleBountyDialog() {
        ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().inputState);
        if (result.type == 2) {
            this.screen.sendInteract(1, result.value);
        } else if (result.type == 1) {
            this.screen.closePanel(0);
        }

    }

    private void drawBountyAmount(CanvasGraphics g) {
        MainCanvas.getInstance();
        MainCanvas.drawDialog(g, "通辑发布", "确定", "返回");
        g.setColor(0);
        Tools.drawWrappedLines(g, "已经被人领取的任务无法修改悬赏金额。", 16, 54, GameConstants.screenWidth - 32, 0, 26);
        g.setColor(0);
        g.drawString("悬赏金额", 172, 151, 20);
        MainCanvas.getInstance().drawBox(g, 288, 148, 190, 20);
        this.screen.drawFocusFrame(g, 288, 148, 190, 20);
        g.drawString(Integer.toString(this.amount), 294, 151, 20);
    }

    private void handleNoticeDialog() {
        ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().inputState);
        if (result.type == 2) {
            this.screen.sendInteract(1, result.value);
        } else if (result.type == 1) {
            this.screen.closePanel(0);
        }

    }

    private void drawPublishNotice(CanvasGraphics g) {
        MainCanvas.drawDialogAtPosition(g, "发布通缉", "确定", "返回");
        int noteX = 410;
        int noteWidth = 380;
        int methodY;
        int fieldX;
        // Layout 0 on a wide screen shifts every frame and field by the canvas offset; other
        // layouts use fixed positions, and an unknown layout keeps the default note area.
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
        // Rows start 10 pixels under the header banner and each later field sits 40 pixels lower.
        int rowY = Tools.headerY + Tools.rowHeight + 10;
        this.screen.drawInfoBanner(g, Tools.sectionX, Tools.headerY, "通缉概况", 20);
        g.setColor(0);
        g.drawString("目标昵称", labelX, rowY, 20);
        MainCanvas.getInstance().drawBox(g, fieldX, rowY - 3, 250, 20);
        // selectedIndex 0 and 1 focus the name and amount fields; 2 and 3 focus the two method
        // options.
        if (this.selectedIndex == 0) {
            this.screen.drawFocusFrame(g, fieldX, rowY - 3, 250, 20);
        }

        if (this.targetName != null && this.targetName != "") {
            g.drawString(this.targetName, fieldX + 6, rowY, 20);
        }

        rowY += 40;
        g.drawString("悬赏金额", labelX, rowY, 20);
        MainCanvas.getInstance().drawBox(g, fieldX, rowY - 3, 250, 20);
        if (this.selectedIndex == 1) {
            this.screen.drawFocusFrame(g, fieldX, rowY - 3, 250, 20);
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
        // The white dot marks the chosen method: bountyMethod 0 sits on the first option, 1 is
        // moved 39 pixels down onto the second.
        Tools.fillCircle(g, labelX + 17, this.bountyMethod * 39 + optionY + 17, 6);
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

    private void updateInventory() {
        // The buffer is flushed first so every hit test and flag below sees this frame's input.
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

            // Tapping one of the four page tabs switches page and resets the cell focus to the
            // first cell.
            for (int tab = 0; tab < 4; tab++) {
                if (this.screen.hitTest(tab * tabSpacing + tabX, tabY, Tools.itemWidth, Tools.itemHeight, false) && this.storagePage != tab) {
                    this.storagePage = tab;
                    this.selectedIndex = 0;
                }
            }

            int confirmed = 0;

            // Cells are laid out six per row; e.g. cell 8 is column 2, row 1. A second tap on the
            // focused cell sets confirmed and opens the menu.
            for (int cell = 0; cell < this.itemCount; cell++) {
                if (this.screen.hitTest(cell % 6 * cellSpacingX + gridX - 10, cell / 6 * cellSpacingY + gridY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    if (this.selectedIndex != cell) {
                        this.selectedIndex = cell;
                    } else {
                        confirmed = 1;
                    }
                }
            }

            // Flags 131072 and 65536 also open the item menu; otherwise the other flags close or
            // move the focus within the 18 cells of a page.
            if (confirmed == 0 && !this.screen.hasFlag(131072) && !this.screen.hasFlag(65536)) {
                if (this.screen.hasFlag(262144)) {
                    this.screen.closePanel(0);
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
                PopupManager.getInstance().showMenu(menuX, menuY, options, true);
            }
        } else if (this.mode2 == 1) {
            ClickResult menuResult = PopupManager.getInstance().handleInput(MainCanvas.getInstance().inputState);
            if (menuResult.type == 2) {
                this.mode2 = 0;
                // Menu option 0 shows item info; any other option withdraws the item.
                if (menuResult.value == 0) {
                    this.mode2 = 2;
                    this.actionDispatcher.showOptions("物品信息", null, null, this);
                    this.infoScroll = 0;
                    // Lines per info page are the dialog list height divided by the font height
                    // plus 2 pixels of spacing.
                    this.infoPageLines = (byte) (MessageDialog.listHeight / (Tools.getFontHeight() + 2));
                    this.actionDispatcher.showOptions("装备信息", null, null, this);
                    PetMenu.getNoticeInstance().init(PetMenu.barWidth, PetMenu.barY, PetMenu.barX, 10, this.infoPageLines);
                } else {
                    Item item = this.items[this.storagePage * 18 + this.selectedIndex];
                    if (item != null) {
                        // A stack of more than one asks for a count on the number pad in state 3;
                        // a single item is withdrawn at once with count 1.
                        if (item.count > 1) {
                            PopupManager.getInstance().setInput(item.count, "输入数量", this);
                            PopupManager.getInstance().showCaption("数量");
                            this.mode2 = 3;
                        } else {
                            this.screen.sendInteract(1, this.storagePage * 18 + this.selectedIndex, 1);
                        }
                    }
                }
            } else if (menuResult.type == 1) {
                this.mode2 = 0;
            }
        } else if (this.mode2 == 2) {
            ClickResult dialogResult = this.actionDispatcher.resolveKey(MainCanvas.getInstance().inputState);
            if (dialogResult.type == 2 || dialogResult.type == 1) {
                this.mode2 = 0;
            }

            // The scroll bar takes touches only when the info text is longer than one page.
            if (this.infoLines > this.infoPageLines) {
                ClickResult scrollResult = PetMenu.getNoticeInstance().onTouch(MainCanvas.getInstance().inputState);
                if (scrollResult.type == 3) {
                    this.infoScroll = (byte) scrollResult.value;
                } else if (scrollResult.type == 4) {
                    this.infoScroll = (byte) scrollResult.value;
                } else if (scrollResult.type == 11) {
                    this.infoScroll = (byte) scrollResult.value;
                }
            }
        } else if (this.mode2 == 3) {
            ClickResult countResult = PopupManager.getInstance().handleInput(MainCanvas.getInstance().inputState);
            if (countResult.type == 2) {
                // The chosen count is sent for the same page-relative slot, then the grid is shown
                // again.
                this.screen.sendInteract(1, this.storagePage * 18 + this.selectedIndex, countResult.value);
                this.mode2 = 0;
            } else if (countResult.type == 1) {
                this.mode2 = 0;
            }
        }

    }

    private void drawItemMenu(CanvasGraphics g) {
        PopupManager.getInstance().draw(g);
    }

    /**
     * Returns how many cells the current storage page holds from storageCount and 18 cells per
     * page.
     */
    private int currentPageSlots() {
        Role hero = GameScreen.getHero();
        int slots;
        // With at least one full page, pages up to fullPages count as full and later pages get the
        // remainder.
        if (hero.storageCount / 18 > 0) {
            int fullPages = hero.storageCount / 18;
            if (this.storagePage > fullPages) {
                slots = (hero.storageCount - (this.storagePage - 1) * 18) % 18;
            } else {
                slots = 18;
            }
        } else if (this.storagePage > hero.storageCount / 18 + 1) {
            slots = 0;
        } else {
            slots = hero.storageCount % 18;
        }

        return slots;
    }

    private void drawActivePanel(CanvasGraphics g) {
        if (this.panelMode == 1) {
            this.cursor.draw(g);
        } else {
            this.actionDispatcher.drawDialog(g);
            if (this.awaitingChoice) {
                this.actionDispatcher.drawDialog(g);
            }
        }

    }

    private void updateSingleSelection() {
        if (this.mode2 == 1) {
            // Tapping the slot or flag 65536 opens the pack picker; any other input goes to the
            // dialog, where confirm sends selectedIds[0].
            if (!this.screen.hasFlag(65536) && !this.screen.hitTest(firstSlotX, firstSlotY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().inputState);
                if (result.type == 2) {
                    Tools.logDebug("interact ---- oident  ");
                    this.screen.sendInteract(1, this.selectedIds[0]);
                } else if (result.type == 1) {
                    this.screen.closePanel(0);
                }
            } else {
                // The pack picker is created on first use and reused after that.
                if (this.cursor == null) {
                    this.cursor = new BackPack(this.screen, 1);
                }

                this.cursor.open(0);
                this.mode2 = 2;
            }
        } else if (this.mode2 == 2 && this.cursor.isActive()) {
            Role hero = GameScreen.getHero();
            int slot = this.cursor.getSelectedIndex();
            if (slot >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                this.cursor.showTip("该行囊格已失效，不能操作！");
            } else {
                if (slot >= 0 && slot < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    Item item = GameScreen.getHero().getPackItem(slot);
                    if (item != null) {
                        // An item that is not empty is marked in the pack, but even an empty one
                        // is stored as the selection.
                        if (!item.isEmpty()) {
                            this.screen.markSlot(slot);
                        }

                        this.selectedIds[0] = slot;
                    }
                }

                this.mode2 = 1;
            }
        }

    }

    private void updateTripleSelection() {
        if (this.mode2 == 1) {
            this.screen.resetInput();
            int confirmed = 0;

            // A second tap on the focused slot of the three sets confirmed and opens the pack
            // picker for it.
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
                ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().inputState);
                if (result.type == 2) {
                    int[] ids = new int[3];
                    int count = 0;

                    // Unselected slots hold negative ids and are skipped, so ids is packed and
                    // count may be less than 3, even 0.
                    for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
                        if (this.selectedIds[slotIndex] >= 0) {
                            ids[count] = this.selectedIds[slotIndex];
                            ++count;
                        }
                    }

                    Tools.logDebug("interact rep 1");
                    this.screen.sendItemIds(1, ids, count);
                    // Returns after sending so no other key is handled in the same frame.
                    return;
                }

                if (result.type == 1) {
                    this.screen.closePanel(0);
                } else if (result.type == 6) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                } else if (result.type == 7 && this.selectedIndex < 2) {
                    ++this.selectedIndex;
                }
            } else {
                if (this.cursor == null) {
                    this.cursor = new BackPack(this.screen, 1);
                }

                this.cursor.open(0);
                this.mode2 = 2;
            }

        } else if (this.mode2 == 2) {
            Role hero = GameScreen.getHero();
            if (this.cursor.isActive()) {
                int slot = this.cursor.getSelectedIndex();
                if (slot >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.cursor.showTip("该行囊格已失效，不能操作！");
                } else {
                    // A slot is stored only if it is in range and holds an item; any other pick
                    // returns to state 1 with no change.
                    if (slot >= 0 && slot < (hero.packageLevel + 2) * 18 + hero.packageSlots && GameScreen.getHero().getPackItem(slot) != null) {
                        this.selectedIds[this.selectedIndex] = slot;
                    }

                    this.mode2 = 1;
                }
            }
        }
    }

    private void updateDoubleSelection() {
        if (this.mode2 == 1) {
            this.screen.resetInput();
            int confirmed = 0;

            for (int slotIndex = 0; slotIndex < 2; slotIndex++) {
                // The two slots stack vertically at pairSlotX, slotSpacingY apart.
                if (this.screen.hitTest(pairSlotX, firstSlotY + slotSpacingY * slotIndex, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                    if (this.selectedIndex != slotIndex) {
                        this.selectedIndex = slotIndex;
                    } else {
                        confirmed = 1;
                    }
                }
            }

            if (confirmed == 0 && !this.screen.hasFlag(65536)) {
                ClickResult result = this.actionDispatcher.resolveKey(MainCanvas.getInstance().inputState);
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
                    this.screen.closePanel(0);
                } else if (result.type == 3) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                } else if (result.type == 4 && this.selectedIndex < 1) {
                    ++this.selectedIndex;
                }
            } else {
                if (this.cursor == null) {
                    this.cursor = new BackPack(this.screen, 1);
                }

                this.cursor.open(0);
                this.mode2 = 2;
            }

        } else if (this.mode2 == 2) {
            Role hero = GameScreen.getHero();
            if (this.cursor.isActive()) {
                int slot = this.cursor.getSelectedIndex();
                if (slot >= (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                    this.cursor.showTip("该行囊格已失效，不能操作！");
                } else {
                    if (slot >= 0 && slot < (hero.packageLevel + 2) * 18 + hero.packageSlots) {
                        Item item = GameScreen.getHero().getPackItem(slot);
                        if (item != null) {
                            // The pick is stored first; marking applies only to items that are not
                            // empty.
                            this.selectedIds[this.selectedIndex] = slot;
                            if (!item.isEmpty()) {
                                this.screen.markSlot(slot);
                            }
                        }
                    }

                    this.mode2 = 1;
                }
            }
        }
    }

    static {
        firstSlotX = 181;
        pairSlotX = 171;
        buttonRowX = 161;
        buttonHeight = 161;
        slotSpacingX = 100;
        slotSpacingY = 70;
        firstSlotY = 233;
        panelHeight = 420;
        highlightHeight = 150;
    }
}
