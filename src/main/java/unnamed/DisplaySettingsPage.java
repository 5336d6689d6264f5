/*
 * Shows a grid of display options, one row per label with a checkbox for each choice, and edits a
 * local byte copy of MainCanvas's static display flags. The constructor loads that copy. update
 * reads taps on the two preset buttons and on the option cells, and each change marks the copy
 * dirty; on either exit flag it closes or asks whether to save. Saving writes the copy back to
 * MainCanvas, resizes the GameEngine player buffer for the chosen count, toggles autoAttack over
 * channel 6 and sends each slot as a setting. drawPage renders the same state and draws the
 * confirm dialog while it is pending.
 */
package unnamed;

public class DisplaySettingsPage {
    /**
     * Row captions. optionValues needs one row per caption, and no row may have more than four
     * choices because columnX has only four slots.
     */
    private static final String[] labels = {
        "显示人数：", "玩家名称：", "坐骑显示：", "宠物显示：", "装备简化：", "技能特效："
    };
    private static final String[][] optionValues = {
        {"全部", "30人", "10人", "屏蔽玩家"}, {"默认", "屏蔽名称", "屏蔽称号"},
        {"默认", "屏蔽", "屏蔽宠铠"}, {"默认", "屏蔽"},
        {"默认", "简化"}, {"默认", "无特效"}};
    static String[] buttonLabels = {"推荐", "重置"};
    /**
     * Eight slots that mirror MainCanvas flags, where 0 stands for a true flag and 1 for a false
     * one. Slot 0 instead holds the count choice directly, and rows 1 and 2 each span two slots.
     */
    private byte[] settings;
    /**
     * Set by every option or preset change and cleared by saveSettings; it decides whether leaving
     * asks to save.
     */
    private boolean dirty;
    /**
     * While true, update resolves the save dialog first and drawPage draws it.
     */
    private boolean confirmPending;
    private GameEngine game;
    private int page;
    private Picture checkImage;
    private Picture boxImage;

    public DisplaySettingsPage(GameEngine game) {
        this.game = game;
        page = 0;
        checkImage = Tools.loadVipImage("/res/pic/hook.png");
        boxImage = Tools.loadVipImage("/res/pic/hookbox.png");
        loadSettings();
    }

    /**
     * Maps slot bytes back to the checked column of a row. For rows 1 and 2, two zero slots give
     * column 0, a first slot of 1 gives column 1, and any other mix gives column 2; for example,
     * settings[1]=0 with settings[2]=1 checks column 2. Row 4 is inverted, so slot 6 = 1 checks
     * column 0. Unknown rows give -1, which matches no column.
     */
    private int getOption(int index) {
        int option = 1;
        switch (index) {
            case 0:
                option = settings[0];
                break;
            case 1:
                if (settings[1] != 1) {
                    option = (settings[1] == 0 && settings[2] == 0) ? 0 : 2;
                }
                break;
            case 2:
                if (settings[3] != 1) {
                    option = (settings[3] == 0 && settings[4] == 0) ? 0 : 2;
                }
                break;
            case 3:
                option = settings[index + 2];
                break;
            case 4:
                option = 1 - settings[index + 2];
                break;
            case 5:
                option = settings[index + 2];
                break;
            default:
                option = -1;
        }
        return option;
    }

    /**
     * Inverse of getOption. Column 2 on rows 1 and 2 stores 0 then 1, and row 4 stores 1 - value.
     * A value outside a row's known columns leaves the slots unchanged but still marks the page
     * dirty.
     */
    private void setOption(int index, byte value) {
        switch (index) {
            case 0:
                settings[0] = value;
                break;
            case 1:
                if (value == 0) {
                    settings[1] = 0;
                    settings[2] = 0;
                } else if (value == 1) {
                    settings[1] = 1;
                    settings[2] = 1;
                } else if (value == 2) {
                    settings[1] = 0;
                    settings[2] = 1;
                }
                break;
            case 2:
                if (value == 0) {
                    settings[3] = 0;
                    settings[4] = 0;
                } else if (value == 1) {
                    settings[3] = 1;
                    settings[4] = 1;
                } else if (value == 2) {
                    settings[3] = 0;
                    settings[4] = 1;
                }
                break;
            case 3:
                settings[5] = value;
                break;
            case 4:
                settings[6] = (byte) (1 - value);
                break;
            case 5:
                settings[7] = value;
                break;
        }
        dirty = true;
    }

    /**
     * Each MainCanvas boolean becomes 0 for true and 1 for false; slot 0 copies displayCount
     * unchanged.
     */
    private void loadSettings() {
        settings = new byte[8];
        settings[0] = MainCanvas.displayCount;
        settings[1] = MainCanvas.showNameTag ? (byte) 0 : 1;
        settings[2] = MainCanvas.showTitles ? (byte) 0 : 1;
        settings[3] = MainCanvas.flagBa ? (byte) 0 : 1;
        settings[4] = MainCanvas.showRideEquip ? (byte) 0 : 1;
        settings[5] = MainCanvas.hideOtherArmor ? (byte) 0 : 1;
        settings[6] = MainCanvas.autoLoginFlag ? (byte) 0 : 1;
        settings[7] = MainCanvas.showEffects ? (byte) 0 : 1;
    }

    /**
     * Preset for the second button. Every slot is 0 except slot 6, so every row, row 4 included,
     * ends on column 0.
     */
    private void applyLowPreset() {
        settings[0] = 0;
        settings[1] = 0;
        settings[2] = 0;
        settings[3] = 0;
        settings[4] = 0;
        settings[5] = 0;
        settings[6] = 1;
        settings[7] = 0;
        dirty = true;
    }

    /**
     * Picks column positions by layoutMode. For each choice it draws an empty box, overlays the
     * check image on the column getOption returns, and places the choice text labelOffset to the
     * right.
     */
    private void drawOptions(CanvasGraphics g) {
        short leftX = Tools.boxWidth;
        int[] columnX = new int[4];
        int labelOffset;
        if (MainCanvas.layoutMode == 0) {
            columnX[0] = MainCanvas.offsetX + 275;
            columnX[1] = MainCanvas.offsetX + 275 + 125;
            columnX[2] = MainCanvas.offsetX + 275 + 125 + 125;
            columnX[3] = MainCanvas.offsetX + 275 + 125 + 125 + 125;
            labelOffset = 37;
        } else if (MainCanvas.layoutMode == 1) {
            columnX[0] = 170;
            columnX[1] = 225;
            columnX[2] = 315;
            columnX[3] = 375;
            labelOffset = 25;
        } else {
            labelOffset = 0;
        }
        // Text rows start Tools.offsetX below the hit rows that update tests, which begin at
        // Tools.arrowX.
        int rowY = Tools.arrowX + Tools.offsetX;
        int rowCount = labels.length;
        for (int i = 0; i < rowCount; i++) {
            g.setColor(0);
            g.drawString(labels[i], leftX, rowY, 20);
            int colCount = optionValues[i].length;
            for (int j = 0; j < colCount; j++) {
                g.drawImage(boxImage, columnX[j], rowY - 3, 0);
                if (j == getOption(i)) {
                    g.drawImage(checkImage, columnX[j], rowY - 3, 0);
                }
                int textX = columnX[j] + labelOffset;
                g.drawString(optionValues[i][j], textX, rowY, 20);
            }
            rowY += Tools.cellSize;
        }
        MainCanvas.drawFooterPanel(g);
    }

    /**
     * Preset for the first button: the count row on column 2, row 1 on column 2, row 2 on column
     * 1, row 3 on column 0, and rows 4 and 5 on column 1.
     */
    private void applyHighPreset() {
        settings[0] = 2;
        settings[1] = 0;
        settings[2] = 1;
        settings[3] = 1;
        settings[4] = 1;
        settings[5] = 0;
        settings[6] = 0;
        settings[7] = 1;
        dirty = true;
    }

    /**
     * MainCanvas is written first so that the count branch reads the new value. Counts 1 and 2 set
     * pendingCount to 30 and 10 and reallocate dataBuffer to that length. Count 3 sets -1 and
     * keeps the old buffer, and any other count sets 50 without reallocating. autoAttack is on
     * only for count 3, and each change is sent as sendSwitchChannel(6, 0) for on or (6, 1) for
     * off.
     */
    private void saveSettings() {
        MainCanvas.displayCount = settings[0];
        MainCanvas.showNameTag = settings[1] == 0;
        MainCanvas.showTitles = settings[2] == 0;
        MainCanvas.flagBa = settings[3] == 0;
        MainCanvas.showRideEquip = settings[4] == 0;
        MainCanvas.hideOtherArmor = settings[5] == 0;
        MainCanvas.autoLoginFlag = settings[6] == 0;
        MainCanvas.showEffects = settings[7] == 0;
        if (MainCanvas.displayCount == 1) {
            GameEngine.pendingCount = 30;
            game.dataBuffer = new int[GameEngine.pendingCount];
            if (game.autoAttack) {
                game.autoAttack = false;
                game.sendSwitchChannel(6, 1);
            }
        } else if (MainCanvas.displayCount == 2) {
            GameEngine.pendingCount = 10;
            game.dataBuffer = new int[GameEngine.pendingCount];
            if (game.autoAttack) {
                game.autoAttack = false;
                game.sendSwitchChannel(6, 1);
            }
        } else if (MainCanvas.displayCount == 3) {
            GameEngine.pendingCount = -1;
            if (!game.autoAttack) {
                game.autoAttack = true;
                game.sendSwitchChannel(6, 0);
            }
        } else {
            GameEngine.pendingCount = 50;
            if (game.autoAttack) {
                game.autoAttack = false;
                game.sendSwitchChannel(6, 1);
            }
        }
        // setting ids are sent starting at 82; slot 6 is flipped before sending
        for (int i = 0; i < settings.length; i++) {
            if (i == 6) {
                // The flip is stored back into the array, so after saving, slot 6 holds the
                // opposite of its pre-save byte; for example, 0 becomes 1 and is sent as 1.
                settings[i] ^= 1;
                game.sendSetting((byte) (i + 82), (int) settings[i]);
            } else {
                game.sendSetting((byte) (i + 82), (int) settings[i]);
            }
        }
        dirty = false;
    }

    /**
     * Tests the two preset buttons at the same positions drawTitles uses, hintWidth apart. The
     * first hit applies its preset and returns, so one tap applies at most one preset.
     */
    private void pollPresetChoice() {
        int itemCount = 2;
        for (int i = 0; i < itemCount; i++) {
            if (game.hitTest(Tools.hintX, Tools.hintY + Tools.hintWidth * i,
                    Tools.itemWidth, Tools.itemHeight, false)) {
                if (i == 1) {
                    applyLowPreset();
                } else {
                    applyHighPreset();
                }
                return;
            }
        }
    }

    private void showSaveConfirm() {
        confirmPending = true;
        // Two-choice dialog. update treats result type 2 as save-and-close and type 1 as close
        // without saving.
        MessageDialog.getInstance().showOptionsWithLabels("提示",
                null, new String[]{"是", "否"},
                "是否保存当前更改？", null);
    }

    public void drawPage(CanvasGraphics g) {
        MainCanvas.getInstance();
        MainCanvas.drawDialogAtPosition(g, "显示设置", "确定", "返回");
        MainCanvas.drawPanelFrame(g, MainCanvas.layoutMode);
        drawTitles(g);
        Tools.resetClip(g);
        drawOptions(g);
        if (confirmPending) {
            MessageDialog.getInstance().drawDialog(g);
        }
    }

    /**
     * Returns true once the page should close. While a dialog is pending, any result other than
     * types 1 and 2 falls through to the normal tap handling below.
     */
    public boolean update() {
        boolean done = false;
        if (confirmPending) {
            ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                saveSettings();
                confirmPending = false;
                return true;
            }
            if (result.type == 1) {
                confirmPending = false;
                return true;
            }
        }
        pollPresetChoice();
        GameEngine.getHero();
        int[] columnX = new int[4];
        if (MainCanvas.layoutMode == 0) {
            columnX[0] = MainCanvas.offsetX + 275;
            columnX[1] = MainCanvas.offsetX + 275 + 125;
            columnX[2] = MainCanvas.offsetX + 275 + 125 + 125;
            columnX[3] = MainCanvas.offsetX + 275 + 125 + 125 + 125;
        } else if (MainCanvas.layoutMode == 1) {
            columnX[0] = 170;
            columnX[1] = 225;
            columnX[2] = 315;
            columnX[3] = 375;
        }
        short rowY = Tools.arrowX;
        int rowCount = labels.length;
        for (int i = 0; i < rowCount; i++) {
            int colCount = optionValues[i].length;
            for (int j = 0; j < colCount; j++) {
                // Each choice's hit box is a cellSize square at its column, moving down cellSize
                // per row. A tap sets the row to that column even if it is already checked, and
                // still marks the page dirty.
                if (game.hitTest(columnX[j], Tools.cellSize * i + rowY,
                        Tools.cellSize, Tools.cellSize, false)) {
                    setOption(i, (byte) j);
                }
            }
        }
        // Either flag requests leaving; with unsaved changes the save dialog opens instead, and
        // the page closes on a later update.
        if (game.hasFlag(0x20000) || game.hasFlag(0x40000)) {
            if (dirty) {
                showSaveConfirm();
            } else {
                done = true;
            }
        }
        return done;
    }

    /**
     * Draws the preset buttons stacked hintWidth apart from hintY, in the order pollPresetChoice
     * tests them.
     */
    public void drawTitles(CanvasGraphics g) {
        int y = Tools.hintY;
        for (int i = 0; i < buttonLabels.length; i++) {
            g.setColor(0xa8a8a8);
            game.drawLabelBox(g, Tools.hintX, y, buttonLabels[i], 20);
            y += Tools.hintWidth;
        }
    }
}
