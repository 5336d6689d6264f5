/*
 * Shows and edits automatic-play settings on two tabbed pages, and reports each change to the game
 * through GameEngine.sendSetting. The first page pairs checkboxes with four numeric limits kept in
 * static fields, so the values outlive any one panel. The second page toggles entries of the
 * hero's uiFlags. handleInput first lets tab taps switch selectedPage, and then both it and
 * drawPanel branch on that page. A limit is edited through PopupManager: a second tap on a limit
 * bar opens the popup, and while editing is true all input goes to it.
 */
package unnamed;

/**
 * Settings dialog with two tabs: page 0 holds potion thresholds and toggles, page 1 holds feature
 * toggles backed by the hero's uiFlags.
 */
public class AutoSettingPanel {

    /**
     * Limits shown in the bars and sent as the value of settings 26 to 29. They are static, so
     * every panel instance sees the same numbers, and a limit is sent only while its matching
     * toggle below is on.
     */
    public static int playerHpLimit, playerMpLimit, petHpLimit, petMpLimit;
    /**
     * Toggles for the four limits; turning one on sends its current limit, and turning it off
     * sends 0 for the same setting.
     */
    public static boolean autoUseHpPotion, autoUseMpPotion, autoUsePetHpPotion, autoUsePetMpPotion;
    /**
     * True while the numeric popup is open; handleInput then passes all input to PopupManager, and
     * drawLimitPage draws the popup over the page.
     */
    private boolean editing;
    private GameEngine game;
    /**
     * selectedPage is 0 or 1 and picks the page. cursor marks the focused row of the first page,
     * wraps within 0 to 7 on key presses, and decides which limit a confirmed popup value is
     * written to.
     */
    private int selectedPage, cursor;
    private Picture checkImage, checkBoxImage;

    /**
     * Tab captions; drawTabs draws one per entry, but updateSelectedPage hit-tests exactly two
     * tabs, so this array and that loop must keep the same length.
     */
    static String[] pageNames = {"设置1", "设置2"};
    /**
     * Rows of the second page; the label at index 1 ends with an open parenthesis that
     * drawFeaturePage closes after the remaining battle count.
     */
    private static final String[] featureLabels
            = {"自动接受组队/入队邀请", "自动寻怪(剩余战斗",
                    "组队时跟随队长离开当前地图", "队长/单人遇到十妖时避开战斗", "宠物忠诚度低于70时自动使用口粮"};

    /**
     * Indices 0 to 5 are the row labels of the first page; 6 and 7 are the suffixes drawn after
     * the HP and MP limit bars.
     */
    private static final String[] thresholdLabels
            = {"人物气血低于", "人物法力低于", "自动使用双倍修炼令", "宠物气血低于",
                "宠物法力低于", "自动使用宠双修炼符", "%时,自动补满气血", "%时,自动补满法力"};

    /**
     * Starts on the first page with the first row focused, and loads the checkbox and tick images
     * used by both pages.
     */
    public AutoSettingPanel(GameEngine game) {
        this.game = game;
        selectedPage = 0;
        cursor = 0;
        checkImage = Tools.loadVipImage("/res/pic/hook.png");
        checkBoxImage = Tools.loadVipImage("/res/pic/hookbox.png");
    }

    /**
     * Maps a row of the feature page to its uiFlags slot; the order is not sequential, since
     * row 1 reads slot 6 and rows 2 to 4 read slots 3 to 5.
     */
    private boolean isSubOptionOn(int k) {
        boolean b;
        Role me = GameEngine.getHero();
        switch (k) {
            case 0:
                b = me.uiFlags[2];
                break;
            case 1:
                b = me.uiFlags[6];
                break;
            case 2:
                b = me.uiFlags[3];
                break;
            case 3:
                b = me.uiFlags[4];
                break;
            case 4:
                b = me.uiFlags[5];
                break;
            default:
                b = false;
                break;
        }
        return b;
    }

    /**
     * Maps a row of the threshold page to its checkbox state; rows 0, 1, 3 and 4 read static
     * fields, rows 2 and 5 read uiFlags 0 and 1, and other rows are unchecked.
     */
    private boolean isOptionOn(int k) {
        boolean b = false;
        Role me = GameEngine.getHero();
        switch (k) {
            case 0:
                b = autoUseHpPotion;
                break;
            case 1:
                b = autoUseMpPotion;
                break;
            case 2:
                b = me.uiFlags[0];
                break;
            case 3:
                b = autoUsePetHpPotion;
                break;
            case 4:
                b = autoUsePetMpPotion;
                break;
            case 5:
                b = me.uiFlags[1];
                break;
            default:
                break;
        }
        return b;
    }

    /**
     * Draws six rows, each a checkbox ticked according to isOptionOn plus its label; HP rows 0 and
     * 3 and MP rows 1 and 4 also get a limit bar and a suffix, while rows 2 and 5 have no bar.
     */
    private void drawLimitPage(CanvasGraphics g) {
        // optionX is where labels start and opstrLen is the width of a limit bar; these layout
        // branches match the ones in handleInput, which hit-tests the same bars.
        int optionX = 0, thresholdY = 0, wideWidth = 49, opstrLen;
        int x0 = Tools.boxWidth;
        if (MainCanvas.layoutMode == 0) {
            optionX = (MainCanvas.isWideScreen ? (MainCanvas.offsetX + 189) : 189);
            opstrLen = wideWidth;

        } else if (MainCanvas.layoutMode == 1) {
            opstrLen = 35;
            optionX = 126;
        } else {
            optionX = 189;
            opstrLen = wideWidth;
        }

        int y0 = Tools.arrowX + Tools.offsetX;

        // 渲染
        for (int i = 0; i < 6; i++) {
            g.drawImage(checkBoxImage, x0, y0 - 3, 0);
            // 打勾
            if (isOptionOn(i)) {
                g.drawImage(checkImage, x0, y0 - 3, 0);
            }
            // 选项的内容
            g.setColor(0);
            g.drawString(thresholdLabels[i], optionX, y0, 0x00);
            // Bar x always comes from the width of the first label, so all four bars line up in
            // one column whatever each row's label length. Example: layoutMode 1 with a
            // first-label width of 100 puts every bar at 226, 35 wide, and its suffix at 261.
            thresholdY = optionX + Tools.getStringWidth(thresholdLabels[0]);
            // 绘制阈值
            if (i == 0 || i == 3) {
                // The row under cursor gets the highlighted bar; the other rows get a plain frame.
                if (i == cursor) {
                    game.drawHorizontalBar(g, thresholdY, y0 - 3, opstrLen, 20);
                } else {
                    MainCanvas.getInstance().drawFrameBar(g, thresholdY, y0 - 3, opstrLen, 20);
                }
                if (i == 0) {
                    g.drawString(new StringBuilder().append(playerHpLimit).toString(),
                            thresholdY + 8, y0, 0x14);
                } else if (i == 3) {
                    g.drawString(new StringBuilder().append(petHpLimit).toString(),
                            thresholdY + 8, y0, 0x14);
                }
                // 增加偏移量
                thresholdY += ( opstrLen);
                // 绘制后续文字
                g.drawString(thresholdLabels[6], thresholdY, y0, 0);
            }
            if (i == 1 || i == 4) {
                if (i == cursor) {
                    game.drawHorizontalBar(g, thresholdY, y0 - 3, opstrLen, 20);
                } else {
                    MainCanvas.getInstance().drawFrameBar(g, thresholdY, y0 - 3, opstrLen, 20);
                }
                if (i == 1) {
                    g.drawString(new StringBuilder().append(playerMpLimit).toString(),thresholdY + 8, y0, 0x14);
                } else if (i == 4) {
                    g.drawString(new StringBuilder().append(petMpLimit).toString(),thresholdY + 8, y0, 0x14);
                }
                thresholdY = thresholdY + opstrLen;
                g.drawString(thresholdLabels[7], thresholdY, y0, 0);
            }
            // 递增
            y0 = y0 + Tools.cellSize;
        }
        MainCanvas.drawFooterPanel(g);
        // Drawn after the rows and footer so the popup sits on top of them.
        if (editing) {
            PopupManager.getInstance().draw(g);
        }
    }

    /**
     * Draws one checkbox row per featureLabels entry, ticked according to isSubOptionOn, in the
     * same label column as the first page.
     */
    private void drawFeaturePage(CanvasGraphics g) {
        int optionX = 0;
        int x = Tools.boxWidth;
        // 动态布局计算
        if (MainCanvas.layoutMode == 0) {
            optionX = (MainCanvas.isWideScreen ? (MainCanvas.offsetX + 189) : 189);
        } else if (MainCanvas.layoutMode == 1) {
            optionX = 126;
        } else {
            optionX = 189;
        }
        int y = Tools.arrowX + Tools.offsetX;
        for (int i = 0, len = featureLabels.length; i < len; i++) {
            g.drawImage(checkBoxImage, x,y - 3, 0);
            if (isSubOptionOn(i)) {
                g.drawImage(checkImage, x, y - 3, 0x00);
            }
            g.setColor(0x00);
            g.drawString(featureLabels[i], optionX, y, 0x14);
            // Example: with autoBattleCount 12 this row reads its label followed by "12次)", placed
            // right after the label's measured width.
            if (i == 1) {
                g.drawString(new StringBuilder().append(GameEngine.getHero().autoBattleCount).append("次)").toString(),
                        optionX + Tools.getStringWidth(featureLabels[i]), y, 0x14);
            }
            y = y + Tools.cellSize;
        }
        MainCanvas.drawFooterPanel(g);
    }

    // 主绘制函数
    public void drawPanel(CanvasGraphics gc) {
        MainCanvas.getInstance();
        MainCanvas.drawDialogAtPosition(gc, "自动设置", "确定", "返回");
        MainCanvas.drawPanelFrame(gc, MainCanvas.layoutMode);
        drawTabs(gc);
        Tools.resetClip(gc);
        // 根据选中页面绘制
        if (selectedPage == 0) {
            drawLimitPage(gc);
        } else if (selectedPage == 1) {
            drawFeaturePage(gc);
        }
    }

    /**
     * Hit-tests the two tab boxes at the positions drawTabs uses, each hintWidth below the
     * previous one. The first tab hit becomes selectedPage, and no hit leaves it unchanged.
     */
    private void updateSelectedPage() {
        for (int i = 0; i < 2; i++) {
            boolean pressed = game.hitTest(Tools.hintX, Tools.hintY + Tools.hintWidth * i, Tools.itemWidth, Tools.itemHeight, false);
            if (pressed) {
                if (i != selectedPage) {
                    selectedPage = i;
                }
                break;
            }
        }
    }

    /**
     * Handles one round of input for the current page. It returns true only after confirmTransfer
     * runs for a leave key; every other path returns false.
     */
    public boolean handleInput() {
        // 同步玩家选中的页面
        updateSelectedPage();
        Role me = GameEngine.getHero();
        if (selectedPage == 0) {
            // While the popup is open it owns input: a type 2 result stores the value into the
            // limit chosen by cursor and closes the popup, type 1 closes it with nothing stored,
            // and any other result keeps it open.
            if (editing) {
                ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
                if (result.type == 2) {
                    if (cursor == 0) {
                        playerHpLimit = result.value;
                        // The new limit is sent only when its toggle is on; otherwise it is kept
                        // locally and goes out when the toggle is next switched on.
                        if (autoUseHpPotion) {
                            game.sendSetting((byte) 26, playerHpLimit);
                        }
                    } else if (cursor == 1) {
                        playerMpLimit = result.value;
                        if (autoUseMpPotion) {
                            game.sendSetting((byte) 27, playerMpLimit);
                        }
                    } else if (cursor == 3) {
                        petHpLimit = result.value;
                        if (autoUsePetHpPotion) {
                            game.sendSetting((byte) 28, petHpLimit);
                        }
                    } else if (cursor == 4) {
                        petMpLimit = result.value;
                        if (autoUsePetMpPotion) {
                            game.sendSetting((byte) 29, petMpLimit);
                        }
                    }
                    editing = false;
                } else if (result.type == 1) {
                    editing = false;
                }
                return false;
            }
            // These layout values repeat drawLimitPage's so the hit boxes fall on the drawn bars;
            // change both together.
            int x0 = Tools.boxWidth;
            int optionX = 0;
            int wideWidth = 49;
            if (MainCanvas.layoutMode == 0) {
                optionX = (MainCanvas.isWideScreen ? (MainCanvas.offsetX + 189) : 189);
                wideWidth = 49;
            } else if (MainCanvas.layoutMode == 1) {
                wideWidth = 35;
                optionX = 126;
            } else {
                optionX = 189;
                wideWidth = 49;
            }
            // Checkbox hit boxes start at Tools.arrowX and step down one cellSize per row, each a
            // cellSize square at the checkbox column.
            int y0 = Tools.arrowX;
            for (int i = 0; i < 6; i++) {
                if (game.hitTest(x0, y0, Tools.cellSize, Tools.cellSize, false)) {
                    // Example: with autoUseHpPotion off and playerHpLimit 50, a tap on row 0 turns
                    // it on and sends setting 26 with 50; a second tap turns it off and sends 26
                    // with 0. Rows 2 and 5 flip uiFlags 0 and 1 and send settings 19 and 20 with 1
                    // for on and 0 for off.
                    switch (i) {
                        case 0:
                            autoUseHpPotion = !autoUseHpPotion;
                            if (autoUseHpPotion) {
                                game.sendSetting((byte) 26, playerHpLimit);
                                break;
                            }
                            game.sendSetting((byte) 26, 0);
                            break;
                        case 1:
                            autoUseMpPotion = !autoUseMpPotion;
                            if (autoUseMpPotion) {
                                game.sendSetting((byte) 27, playerMpLimit);
                                break;
                            }
                            game.sendSetting((byte) 27, 0);
                            break;
                        case 2:
                            me.uiFlags[0] = !me.uiFlags[0];
                            game.sendSetting((byte) 19, me.uiFlags[0] ? 1 : 0);
                            break;
                        case 3:
                            autoUsePetHpPotion = !autoUsePetHpPotion;
                            if (autoUsePetHpPotion) {
                                game.sendSetting((byte) 28, petHpLimit);
                                break;
                            }
                            game.sendSetting((byte) 28, 0);
                            break;
                        case 4:
                            autoUsePetMpPotion = !autoUsePetMpPotion;
                            if (autoUsePetMpPotion) {
                                game.sendSetting((byte) 29, petMpLimit);
                                break;
                            }
                            game.sendSetting((byte) 29, 0);
                            break;
                        case 5:
                            me.uiFlags[1] = !me.uiFlags[1];
                            game.sendSetting((byte) 20, me.uiFlags[1] ? 1 : 0);
                            break;
                    }
                }
                // Only the four limit rows have bars. The first tap on a bar moves cursor to that
                // row. A tap on the bar already under cursor opens the numeric popup with a
                // caption naming the limit, and sets editing so later input goes to the popup.
                if (i == 0 || i == 3 || i == 1 || i == 4) {
                    int len = optionX + Tools.getStringWidth(thresholdLabels[0]);
                    if (game.hitTest(len, y0, wideWidth, Tools.cellSize, false)) {
                        if (cursor != i) {
                            cursor = i;
                        } else {
                            PopupManager.getInstance().setInput(99, "请设置下限:", null);
                            String optionText = "";
                            if (i == 0) {
                                optionText = "人物气血";

                            } else if (i == 1) {
                                optionText = "人物法力";

                            } else if (i == 3) {
                                optionText = "宠物气血";
                            } else if (i == 4) {
                                optionText = "宠物法力";
                            }
                            PopupManager.getInstance().showCaption(optionText + "下限");
                            editing = true;
                        }
                    }
                }
                y0 = y0 + Tools.cellSize;
            }

            // 按键操作
            if (game.hasFlag(32768)) {
                cursor++;
                if (cursor > 7) {
                    cursor = 0;
                }
            } else if (game.hasFlag(4096)) {
                cursor--;
                if (cursor < 0) {
                    cursor = 7;
                }
            }

            if (game.hasFlag(262144) || game.hasFlag(131072)) {
                // On leaving, auto seek (packet 154) is switched on or off by uiFlags[6], the flag
                // toggled by row 1 of the feature page.
                game.confirmTransfer(me.uiFlags[6]);
                return true;
            }
            game.hasFlag(65536);
            return false;
        } else if (selectedPage == 1) {
            // On the second page each row's hit box is a cellSize square at the checkbox column,
            // placed i cells below Tools.arrowX.
            int x0 = Tools.boxWidth;
            int y0 = Tools.arrowX;
            int length = featureLabels.length;
            for (int i = 0; i < length; i++) {
                if (game.hitTest(x0, y0 + i * Tools.cellSize, Tools.cellSize, Tools.cellSize, false)) {
                    switch (i) {
                        // Rows 0, 2, 3 and 4 send settings 21 to 24 with 0 when the flag becomes
                        // true and 1 when it becomes false, the reverse of the values sent for
                        // settings 19 and 20. Row 1 sends nothing; its flag takes effect through
                        // confirmTransfer on leaving.
                        case 0:
                            me.uiFlags[2] = !me.uiFlags[2];
                            game.sendSetting((byte) 21, me.uiFlags[2] ? 0 : 1);
                            break;
                        case 1:
                            me.uiFlags[6] = !me.uiFlags[6];
                            break;
                        case 2:
                            me.uiFlags[3] = !me.uiFlags[3];
                            game.sendSetting((byte) 22, me.uiFlags[3] ? 0 : 1);
                            break;
                        case 3:
                            me.uiFlags[4] = !me.uiFlags[4];
                            game.sendSetting((byte) 23, me.uiFlags[4] ? 0 : 1);
                            break;

                        case 4:
                            me.uiFlags[5] = !me.uiFlags[5];
                            game.sendSetting((byte) 24, me.uiFlags[5] ? 0 : 1);
                            break;
                    }
                }
            }
            // Same leave handling as the first page, checked only after this round's taps have
            // been applied.
            if (game.hasFlag(131072) || game.hasFlag(262144)) {
                game.confirmTransfer(me.uiFlags[6]);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one label box per page name, the selected one in the highlight colour and the others
     * grey, each hintWidth below the previous one.
     */
    public void drawTabs(CanvasGraphics gc) {
        int y = Tools.hintY;
        int length = pageNames.length;
        for (int i = 0; i < length; i++) {
            if (i == selectedPage) {
                gc.setColor(0x4ffdff);
            } else {
                gc.setColor(0xa8a8a8);
            }
            game.drawLabelBox(gc, Tools.hintX, y, pageNames[i], 0x14);
            y = y + Tools.hintWidth;
        }
    }
}
