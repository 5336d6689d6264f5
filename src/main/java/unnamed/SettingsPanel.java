/*
 * Drives a settings panel in one of two layouts: with layout 0 it edits ten shortcut slots (two
 * pages of five keys), and with layout 1 it shows a scrollable list of nine on/off game options.
 * update() handles input and draw() paints; both dispatch on layout and, for shortcuts, on mode.
 * Mode 0 is the key list and mode 1 the 16-icon feature grid that assigns a feature to the
 * selected key. The option list is a ButtonGroup that has this panel registered as its renderer,
 * and its presses become server messages and local flag changes. The four chat-channel switches
 * live in toggleStates and are mirrored as the low four bits of game.fightMode.
 */
package unnamed;

import util.MainMidlet;

// 游戏设置面板
class SettingsPanel implements BattleRenderer {
    // 0：快捷设置；其他：游戏设置
    public int layout;

    //---------- 功能设置 ----------
    // 功能名称
    private static String[] featureNames = {
        "附近玩家列表",
        "物品背包",
        "一键补血",
        "一键补蓝",
        "人物状态",
        "宠物状态",
        "任务列表",
        "世界地图",
        "创建队伍",
        "离开队伍",
        "队伍查看",
        "个人店铺",
        "游戏帮助",
        "自动寻路",
        "好友列表",
        "一键挂机"
    };
    // 功能介绍
    private static String[] featureDescriptions = {
        "当前屏幕中所有玩家的名字的显示列表，可以用来选中玩家查看信息与交流。",
        "打开自己的（人物背包）界面，对背包进行操作。",
        "只有在（人物背包）中有恢复血的药品或道具时才能快捷回血，直到药品或道具用完。",
        "只有在（人物背包）中有恢复法力的药品或道具时才能快捷回法力，直到药品或道具用完。",
        "打开自己的（人物状态）界面，查看自己的当前属性。",
        "打开（宠物状态）界面，查看当前拥有的各个宠物的属性和操作宠物。",
        "在（任务列表）中查看当前所有已经接到的任务提示。",
        "查看整个游戏世界的微缩地图。",
        "快速建立玩家自己的队伍，并使自己成为这个队伍的队长。",
        "使自己脱离组队的状态，当自己是队长时可以解散队伍。",
        "进入队伍界面,查看队伍信息",
        "快速打开自己的（个人店铺），查看店里的出售物品或放上新的物品。",
        "游戏的操作和规则帮助和说明。",
        "快速打开（自动寻路）的界面。",
        "快速打开自己的（好友列表）查看朋友的位置和在线情况并和他们联系。",
        "开启或关闭自动寻怪挂机功能。"
    };

    //---------- 游戏设置 ----------
    // 游戏设置项目名称
    private static final String[] toggleNames = {
        "声音开关",
        "任务追踪",
        "任务自动交互",
        "任务指引箭头",
        "屏蔽附近玩家",
        "世界聊天频道",
        "附近聊天频道",
        "战斗聊天频道",
        "帮派聊天频道"
    };
    // 游戏设置项目介绍
    private static final String[] toggleDescriptions = {
        "控制声音的开与关",
        "打开后可直接看到当前追踪任务状态",
        "打开后能在NPC附近自动与有任务的NPC进行交互",
        "系统指定任务可在地图显示指引箭头",
        "可选择屏蔽或显示周围玩家",
        "可关闭或打开世界聊天频道",
        "可关闭或打开附近聊天频道",
        "可关闭或打开战斗聊天频道",
        "可关闭或打开帮派聊天频道"
    };

    // 列表框
    ButtonGroup menuList;
    // 目前编辑的快捷键
    private int selectedKey;
    // 目前选中的功能项目
    private int selectedFeature;
    // 当前页（一、二）
    private int selectedPage;
    // 聊天频道项目的开关设置
    private boolean[] toggleStates;
    // 引用游戏引擎
    private GameEngine game;
    // 设置面板子模式
    int mode;

    /**
     * Starts in mode 0 with page, key and feature selections all at their default 0. The option
     * list and channel states are built only for layout 1, from the current game.fightMode bits,
     * so a shortcut panel has neither menuList nor toggleStates.
     */
    public SettingsPanel(GameEngine game, int layout) {
        this.game = game;
        this.mode = 0;
        this.layout = layout;
        if (layout == 1) applyFlags(game.fightMode);

    }

    // 初始化频道开关状态和列表框
    private void applyFlags(int flags) {
        // Each of the four channel switches is read from one bit of flags, entry i from bit 1<<i.
        // For example, flags 5 (binary 0101) turns on entries 0 and 2.
        toggleStates = new boolean[4];
        toggleStates[0] = (flags & 1) == 1;
        toggleStates[1] = (flags & 2) == 2;
        toggleStates[2] = (flags & 4) == 4;
        toggleStates[3] = (flags & 8) == 8;
        // List geometry depends on the screen layout, and for a layoutMode other than 0 or 1 no
        // list is created. Both variants hold toggleNames.length (nine) rows, and this panel is
        // registered as the list's renderer.
        if (MainCanvas.layoutMode == 0) {
            menuList = new ButtonGroup(MainCanvas.offsetX + 542, MainCanvas.offsetY +74, 177, 67, 5, toggleNames.length, 20);
            menuList.setRenderer(this);
            menuList.moveScrollBar(28);
            menuList.getScrollBar().setHeight(400);
        } else if (MainCanvas.layoutMode == 1) {
            menuList = new ButtonGroup(360, 48, 55, 44, 5, toggleNames.length, 20);
            menuList.setRenderer(this);
            menuList.moveScrollBar(28);
            menuList.getScrollBar().setHeight(300);
        }
    }

    // 切换标志位
    private void toggleFlag(int index) {
        // Flips bit 1<<index of game.fightMode, the same bit applyFlags reads into
        // toggleStates[index]. Indexes outside 0–3 change nothing. For example, index 2 XORs 4, so
        // a fightMode of 5 becomes 1.
        switch (index) {
            case 0:
                game.fightMode ^= 1;
                break;
            case 1:
                game.fightMode ^= 2;
                break;
            case 2:
                game.fightMode ^= 4;
                break;
            case 3:
                game.fightMode ^= 8;
        }

    }

    /**
     * Paints the option page: two frames, the description of the row currently selected in
     * menuList over a lined area, a banner titled 描述, and last the list itself so that it sits on
     * top. It reads menuList, which the constructor builds for layout 1.
     */
    private void drawOptions(CanvasGraphics gfx){
        MainCanvas.drawDialogAtPosition(gfx,"游戏设置","确定","返回");
        byte layoutMode = MainCanvas.layoutMode;
        // Wide screens shift the same layout by MainCanvas.offsetX/offsetY, while layoutMode 1
        // uses a smaller fixed layout.
        if (layoutMode == 0){
            if (MainCanvas.isWideScreen){
                MainCanvas.drawTiledFrame(gfx, MainCanvas.offsetX + 10, MainCanvas.offsetY + 61, 191, 353);
                MainCanvas.drawTiledFrame(gfx, MainCanvas.offsetX + 204, MainCanvas.offsetY + 61, 587, 353);
                MainCanvas.drawBox(gfx,MainCanvas.offsetX + 211, MainCanvas.offsetY + 70, 517, 341);
                MainCanvas.drawGridRows(gfx, 14923881, 8, MainCanvas.offsetX + 16, Tools.boxX, 140, Tools.cellSize);
                Tools.drawWrappedLines(gfx, toggleDescriptions[this.menuList.getSelectedIndex()], Tools.arrowY, Tools.boxX - Tools.lineHeight + Tools.cellSize, 140, 0, Tools.cellSize);
            }else{
                MainCanvas.drawTiledFrame(gfx, 10, 61, 191, 353);
                MainCanvas.drawTiledFrame(gfx, 204, 61, 587, 353);
                MainCanvas.drawBox(gfx, 211, 70, 517, 341);

                MainCanvas.drawGridRows(gfx, 14923881, 8, 16, Tools.boxX, 140, Tools.cellSize);
                Tools.drawWrappedLines(gfx, toggleDescriptions[this.menuList.getSelectedIndex()], Tools.arrowY, Tools.boxX - Tools.lineHeight + Tools.cellSize, 140, 0, Tools.cellSize);
            }
        }else if (layoutMode == 1){
            MainCanvas.drawTiledFrame(gfx, Tools.gapSmall, Tools.rowHeight, 118, Tools.panelWidth);
            MainCanvas.drawTiledFrame(gfx, 128, Tools.rowHeight, 348, Tools.panelWidth);
            MainCanvas.drawBox(gfx, 134, Tools.rowHeight+2, 300, 228);


            MainCanvas.drawGridRows(gfx, 14923881, 7, 12, Tools.boxX, 112, Tools.cellSize);
            var description = toggleDescriptions[menuList.getSelectedIndex()];
            var textX = Tools.arrowY;
            var lineY = Tools.boxX - Tools.lineHeight;
            Tools.drawWrappedLines(gfx, description, textX, lineY + Tools.cellSize, 112, 0, Tools.cellSize);
        }
        game.drawInfoBanner(gfx, Tools.arrowY, Tools.cardX, "描述", 20);
        menuList.draw(gfx);
    }

    /**
     * Paints the shortcut list: two page tabs, a reset label and five rows for the keys of the
     * selected page. Each row shows the key number, the icon and name of the feature held in slot
     * selectedPage*5+key, and a 设置 button that is highlighted on selectedKey.
     */
    private void drawShortcuts(CanvasGraphics gfx) {
        MainCanvas.drawDialogAtPosition(gfx,"快捷设置","确定","返回");
        byte layoutMode = MainCanvas.layoutMode;
        MainCanvas.drawPanelFrame(gfx, layoutMode);
        int y = Tools.hintY;

        // The selected page tab is drawn in one colour and the other tab in a second colour. Tabs
        // are stacked Tools.hintWidth apart from Tools.hintY, the same positions updateMenu
        // hit-tests.
        for(int page = 0; page < 2; ++page) {
            if (this.selectedPage == page) {
                gfx.setColor(5242367);
            } else {
                gfx.setColor(11053224);
            }

            game.drawLabelBox(gfx, Tools.hintX, y, page == 0 ? "一栏" : "二栏", 20);
            y += Tools.hintWidth;
        }

        // The reset label's y (273, plus offsetY on wide screens, or 226 at layoutMode 1) must
        // match resetY in updateMenu, which hit-tests the same spot.
        if (layoutMode == 0) {
            y = 273;
            if (MainCanvas.isWideScreen) {
                y = 273 + MainCanvas.offsetY;
            }
        } else if (layoutMode == 1) {
            y = 226;
        }

        gfx.setColor(11053224);
        game.drawLabelBox(gfx, Tools.hintX, y, "重置", 20);
        int key;
        int rowX;
        int slotX;
        int buttonX;
        if (layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                MainCanvas.drawBox(gfx, MainCanvas.offsetX + 131, MainCanvas.offsetY + 65, 647, 343);
            } else {
                MainCanvas.drawBox(gfx, 131, 65, 647, 343);
            }
        } else if (layoutMode == 1) {
            MainCanvas.drawBox(gfx, 98, 45, 372, 230);
        }

        if (layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                y = MainCanvas.offsetY + 70;

                // Rows are 67 pixels apart starting at offsetY+70, with the button column at
                // offsetX+599, the same origin and pitch updateMenu hit-tests.
                for(key = 0; key < 5; y += 67) {
                    rowX = MainCanvas.offsetX + 135;
                    gfx.setColor(0);
                    Tools.drawImageRegion(gfx, game.btnImage1, 0, 0, 641, 75, rowX, y);
                    gfx.drawString((Integer.toString(key + 1)) + "键", rowX + 52, y + 35 - (Tools.getFontHeight() >> 1), 17);
                    slotX = MainCanvas.offsetX + 285;
                    game.drawSlotImage(gfx, slotX + 6, y + 17, game.getAttrValue((this.selectedPage * 5) + key));
                    // A slot stores the feature index plus 4, so 4 is subtracted before indexing
                    // featureNames. For example, a slot holding 6 shows 一键补血 (index 2). The slot
                    // value must lie in 4–19 for this lookup.
                    gfx.drawString(featureNames[game.getAttrValue((this.selectedPage * 5) + key) - 4], MainCanvas.offsetX + 393, y + 35 - (Tools.getFontHeight() >> 1), 20);
                    buttonX = MainCanvas.offsetX + 599;
                    if (key == this.selectedKey) {
                        Tools.drawImageRegion(gfx, game.btnImage1, 641, 0, 177, 75, buttonX, y);
                    }

                    gfx.drawString("设置", buttonX + 72, y + 35 - (Tools.getFontHeight() >> 1), 17);
                    ++key;
                }
            } else {
                y = 70;

                for(key = 0; key < 5; y += 67) {
                    gfx.setColor(0);
                    Tools.drawImageRegion(gfx, game.btnImage1, 0, 0, 641, 75, 135, y);
                    gfx.drawString((Integer.toString(key + 1)) + "键", 187, y + 35 - (Tools.getFontHeight() >> 1), 17);
                    game.drawSlotImage(gfx, 295, y + 20, game.getAttrValue((this.selectedPage * 5) + key));
                    gfx.drawString(featureNames[game.getAttrValue((this.selectedPage * 5) + key) - 4], 393, y + 35 - (Tools.getFontHeight() >> 1), 20);
                    if (key == this.selectedKey) {
                        Tools.drawImageRegion(gfx, game.btnImage1, 641, 0, 177, 75, 599, y);
                    }

                    gfx.drawString("设置", 671, y + 35 - (Tools.getFontHeight() >> 1), 17);
                    ++key;
                }
            }
        } else if (layoutMode == 1) {
            // At layoutMode 1 the rows are 44 pixels apart from y 50. Each row background is
            // pieced together from several regions of btnImage1, and the button at x 356 matches
            // buttonX in updateMenu.
            for(key = 0; key < 5; ++key) {
                Tools.drawImageRegion(gfx, game.btnImage1, 0, 0, 28, 55, 102, 50 + key * 44);
                Tools.drawImageRegion(gfx, game.btnImage1, 16, 0, 28, 55, 129, 50 + key * 44);
                Tools.drawImageRegion(gfx, game.btnImage1, 0, 0, 55, 55, 157, 50 + key * 44);
                Tools.drawImageRegion(gfx, game.btnImage1, 55, 0, 144, 55, 212, 50 + key * 44);
                Tools.drawImageRegion(gfx, game.btnImage1, 0, 55, 107, 55, 356, 50 + key * 44);
                gfx.setColor(0);
                gfx.drawString((Integer.toString(key + 1)) + "键", 130, 75 - (Tools.getFontHeight() >> 1) + key * 44, 17);
                game.drawSlotImage(gfx, 168, key * 44 + 60, game.getAttrValue((this.selectedPage * 5) + key));
                gfx.drawString(featureNames[game.getAttrValue((this.selectedPage * 5) + key) - 4], 250, 75 - (Tools.getFontHeight() >> 1) + key * 44, 20);
                if (key == this.selectedKey) {
                    Tools.drawImageRegion(gfx, game.btnImage1, 107, 55, 107, 55, 356, 50 + key * 44);
                }

                gfx.drawString("设置", 410, 75 - (Tools.getFontHeight() >> 1) + key * 44, 17);
            }
        }

    }

    /**
     * Paints the feature picker: the selected feature's name in a bar, a grid of 16 icons with the
     * selected one framed, and the selected feature's description.
     */
    private void drawFeatureMenu(CanvasGraphics gfx) {
        MainCanvas.drawDialogAtPosition(gfx,"选择功能","确定","返回");
        byte layoutMode = MainCanvas.layoutMode;
        if (layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                MainCanvas.drawTiledFrame(gfx, Tools.gapSmall + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 560, Tools.panelWidth);
                MainCanvas.drawTiledFrame(gfx, MainCanvas.offsetX + 574, Tools.rowHeight + MainCanvas.offsetY, 216, Tools.panelWidth);
            } else {
                MainCanvas.drawTiledFrame(gfx, Tools.gapSmall, Tools.rowHeight, 560, Tools.panelWidth);
                MainCanvas.drawTiledFrame(gfx, 574, Tools.rowHeight, 216, Tools.panelWidth);
            }
        } else if (layoutMode == 1) {
            MainCanvas.drawTiledFrame(gfx, Tools.gapSmall, Tools.rowHeight, 348, Tools.panelWidth);
            MainCanvas.drawTiledFrame(gfx, 358, Tools.rowHeight, 118, Tools.panelWidth);
        }

        // For an unknown layoutMode the name is drawn at the origin with a zero-width bar.
        int nameWidth = 0;
        int nameY;
        int nameX;
        if (layoutMode == 0) {
            nameX = MainCanvas.offsetX + 36;
            nameY = MainCanvas.offsetY + 70;
            nameWidth = 235;
        } else if (layoutMode == 1) {
            nameWidth = 186;
            nameY = 52;
            nameX = 18;
        } else {
            nameY = 0;
            nameX = 0;
        }

        gfx.setColor(0);
        gfx.drawString("名称", nameX, nameY, 20);
        MainCanvas.getInstance().drawFrameBar(gfx, nameX + 50, nameY - 3, nameWidth, 20);
        gfx.drawString(featureNames[this.selectedFeature], nameX + 56, nameY, 20);
        if (layoutMode == 0) {
            MainCanvas.drawBox(gfx, MainCanvas.offsetX + 34, MainCanvas.offsetY + 111, 501, 208);
        } else {
            MainCanvas.drawBox(gfx, 12, nameY + 28, 332, 186);
        }

        int gridX = 0;
        int gridY = 0;
        int cellPitch = 0;
        // gridX, gridY and cellPitch must match the values updateMenu uses in mode 1, because taps
        // are mapped back to cells with the same formula.
        if (layoutMode == 0) {
            gridX = MainCanvas.offsetX + 38;
            gridY = MainCanvas.offsetY + 115;
            cellPitch = 70;
        } else if (layoutMode == 1) {
            gridX = 20;
            gridY = 102;
            cellPitch = ItemGrid.highlightWidth + 8;
        }

        // 功能图标按每行 7 个排列
        for(int index = 0; index < 16; ++index) {
            // Index 9 lands in column 2 of row 1, so cellX = 2*cellPitch + gridX and cellY =
            // cellPitch + gridY. The 16 icons fill two full rows and two cells of a third.
            int cellX = index % 7 * cellPitch + gridX;
            int cellY = index / 7 * cellPitch + gridY;
            ItemGrid.drawFlag(gfx, cellX, cellY);
            if (index == this.selectedFeature) {
                ItemGrid.drawSelectedFrame(gfx, cellX, cellY);
            }

            if (index < 20) {
                if (layoutMode == 0) {
                    // Icons are looked up by index + 4, the same offset used when a feature is
                    // stored into a slot.
                    game.drawSlotImage(gfx, cellX + 14, cellY + 14, index + 4);
                } else if (layoutMode == 1) {
                    game.drawSlotImage(gfx, cellX + 6, cellY + 6, index + 4);
                }
            }
        }

        // At layoutMode 1 the banner and text shift 10 pixels right and the wrap width narrows
        // from 192 to 116.
        int textX = Tools.cardHeight;
        short bannerY = Tools.cardX;
        if (layoutMode == 0) {
            game.drawInfoBanner(gfx, textX, bannerY, "功能介绍", 20);
            int lineY = bannerY + Tools.cellSize;
            MainCanvas.drawGridRows(gfx, 14923881, 7, textX, lineY, 192, Tools.cellSize);
            Tools.drawWrappedLines(gfx, featureDescriptions[this.selectedFeature], textX, lineY + Tools.offsetX, 192, 0, Tools.cellSize);
        } else if (layoutMode == 1) {
            game.drawInfoBanner(gfx, textX + 10, bannerY, "功能介绍", 20);
            int lineY = bannerY + Tools.cellSize;
            MainCanvas.drawGridRows(gfx, 14923881, 7, textX, lineY, 116, Tools.cellSize);
            Tools.drawWrappedLines(gfx, featureDescriptions[this.selectedFeature], textX + 10, lineY + Tools.offsetX, 116, 0, Tools.cellSize);
        }

    }

    // 处理游戏设置面板的按键输入
    private boolean handleOptionPress() {
        // Feeds the current hero state to menuList and acts on its result. Type 1 returns true,
        // which update passes on. Type 2 toggles the row given by result.value, and every type
        // other than 1 returns false.
        var finished = true;
        ClickResult result = this.menuList.handleKey(MainCanvas.getInstance().heroState);
        if (result.type != 1) {
            if (result.type == 2) {
                Role hero = GameEngine.getHero();
                switch (result.value) {
                    case 0:
                        // Row 0 (声音开关) flips MainCanvas.autoLogin2, which drawItemIn shows as that
                        // row's state. It then starts music for the class of the current map, or
                        // stops the music.
                        MainCanvas.autoLogin2 = !MainCanvas.autoLogin2;
                        GameEngine.connection.sendLoginRequest();
                        if (MainCanvas.autoLogin2) {
                            // 启动背景音乐
                            MainMidlet.playBgMusic(this.game.classifyUnit(this.game.currentMission.currentMapId));
                        }else{
                            MainMidlet.stopMusic();
                        }
                        break;
                    case 1:
                        hero.taskTrackingEnabled = !hero.taskTrackingEnabled;
                        // Task tracking (setting id 0) is sent as 1 when on. Ids 2 and 6 below use
                        // the opposite encoding and send 0 when on.
                        this.game.sendSetting((byte)0, hero.taskTrackingEnabled ? 1 : 0);
                        break;
                    case 2:
                        hero.autoTaskInteraction = !hero.autoTaskInteraction;
                        this.game.sendSetting((byte)2, hero.autoTaskInteraction ? 0 : 1);
                        break;
                    case 3:
                        hero.taskArrowEnabled = !hero.taskArrowEnabled;
                        this.game.sendSetting((byte)6, hero.taskArrowEnabled ? 0 : 1);
                        // Turning the arrow on creates and loads a PathGraph into
                        // game.inventoryView only if none exists yet, so later toggles reuse it.
                        if (hero.taskArrowEnabled && game.inventoryView == null){
                            game.inventoryView = new PathGraph();
                            game.inventoryView.loadPaths();
                        }
                        break;
                    case 4:
                        Tools.logDebug("press 4");
                        // Row 4 toggles game.autoAttack and sends channel 6 with 0 when the flag
                        // becomes true and 1 when it becomes false.
                        game.autoAttack = !game.autoAttack;
                        if (game.autoAttack){
                            game.sendSwitchChannel(6, 0);
                        }else {
                            game.sendSwitchChannel(6, 1);
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Rows 5–8 map to channel numbers 1–4 and to toggleStates and fightMode
                        // bit indexes 0–3. The value sent comes from the state before the flip: 0
                        // if the channel was on, 1 if off. For example, row 7 while on sends (3,
                        // 0), XORs fightMode with 4 and sets toggleStates[2] to false, so the
                        // array and the bits stay equal.
                        game.sendSwitchChannel(result.value - 5 + 1, toggleStates[result.value - 5] ? 0 : 1);
                        toggleFlag(result.value - 5);
                        toggleStates[result.value - 5] = !toggleStates[result.value - 5];
                }
            }

            // Reached for every result except type 1, including type 2 after its toggle.
            finished = false;
        }
        return finished;
    }

    // 主绘制方法
    public void draw(CanvasGraphics gfx) {
            // Mode matters only for layout 0; any other layout paints the option list.
            if (layout == 0){
                if (this.mode == 0) {
                    drawShortcuts(gfx);
                } else if (this.mode == 1) {
                    drawFeatureMenu(gfx);
                }
            }else {
                drawOptions(gfx);
            }
    }

    // 绘制焦点指示器
    @Override
    public void drawFocusedItem(CanvasGraphics gfx, int index, int x, int y, int width, int height, int anchor) {
        // Paints the list's focus marker from btnImage1: one region at layoutMode 0, or two
        // adjacent regions at layoutMode 1.
        if (MainCanvas.layoutMode == 0){
            Tools.drawImageRegion(gfx, game.btnImage1, 641, 0, 177, 75, x, y);
        }else if (MainCanvas.layoutMode == 1){
            Tools.drawImageRegion(gfx, game.btnImage1, 107, 55, 20, 55, x, y);
            Tools.drawImageRegion(gfx, game.btnImage1, 179, 55, 35, 55, x+20, y);
        }

    }

    /**
     * Paints the highlighted row background. At layoutMode 0 it is shifted 329 pixels left of the
     * x the list passes. At layoutMode 1 it is drawn at fixed x positions from 160 to 386, so only
     * y follows the list.
     */
    @Override
    public void drawFocusedItemIn(CanvasGraphics gfx, int index, int x, int y, int width, int height, int anchor,ButtonGroup listBox) {
        if (MainCanvas.layoutMode == 0){
            Tools.drawImageRegion(gfx, game.btnImage1, 135, 0, 506, 75, x-329, y);
        }else if (MainCanvas.layoutMode == 1){
            Tools.drawImageRegion(gfx, game.btnImage1, 0, 0, 55, 55, 160, y);
            Tools.drawImageRegion(gfx, game.btnImage1, 55, 0, 144, 55, 215, y);
            Tools.drawImageRegion(gfx, game.btnImage1, 0, 0, 55, 55, 359, y);
            Tools.drawImageRegion(gfx, game.btnImage1, 0, 0, 28, 55, 359, y);
            Tools.drawImageRegion(gfx, game.btnImage1, 16, 0, 28, 55, 386, y);
        }
    }

    // 主更新方法 - 处理输入和状态更新
    public boolean update() {
        // Passes on the handler's result: the exit flag from updateMenu for shortcuts, or the
        // finished flag from handleOptionPress for options.
        return layout == 0 ? updateMenu() : handleOptionPress();
    }

    // 用户输入事件（由列表框发起）
    @Override
    public ClickResult pollEvent() {
        // Returns null, so this renderer supplies no input events of its own.
        return null;
    }

    // 绘制列表项
    @Override
    public void drawItem(CanvasGraphics gfx, int index, int x, int y, int width, int height, int anchor) {

    }

    /**
     * Paints one option row: its 1-based number and its name to the left of x (300 pixels, or 168
     * after a 12-pixel shift at layoutMode 1), and its 开/关 state at the middle of the row. Each
     * state is read from where handleOptionPress stores it, so a toggle shows on the next paint.
     */
    @Override
    public void drawItemIn(CanvasGraphics gfx,int index, int x, int y, int width, int height, int anchor,ButtonGroup listBox) {
        int textY;
        if (MainCanvas.layoutMode == 0) {
            textY = y + 20;
        } else if (MainCanvas.layoutMode == 1) {
            x -= 12;
            textY = y + 16;
        } else {
            textY = 0;
            x = 0;
        }

        gfx.setColor(0);
        if (MainCanvas.layoutMode == 0) {
            gfx.drawString(Integer.toString(index + 1), x - 300, textY, anchor);
            gfx.drawString(toggleNames[index], x -300+ 75, textY, 20);
        } else if (MainCanvas.layoutMode == 1) {
            gfx.drawString(Integer.toString(index + 1), x - 168, textY, anchor);
            gfx.drawString(toggleNames[index], x - 168 + 55, textY, 20);
        }

        switch (index) {
            case 0:
                // Row 0 uses the anchor the list passes; the other rows use anchor 20.
                gfx.drawString(MainCanvas.autoLogin2 ? "开" : "关", (width >> 1) + x, textY, anchor);
                break;
            case 1:
                gfx.drawString(GameEngine.getHero().taskTrackingEnabled ? "开" : "关", (width >> 1) + x, textY, 20);
                break;
            case 2:
                gfx.drawString(GameEngine.getHero().autoTaskInteraction ? "开" : "关", (width >> 1) + x, textY, 20);
                break;
            case 3:
                gfx.drawString(GameEngine.getHero().taskArrowEnabled ? "开" : "关", (width >> 1) + x, textY, 20);
                break;
            case 4:
                gfx.drawString(game.autoAttack ? "开" : "关", (width >> 1) + x, textY, 20);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                // Rows 5–8 read toggleStates[0–3], the chat-channel switches.
                gfx.drawString(this.toggleStates[index - 5] ? "开" : "关", (width >> 1) + x, textY, 20);
        }

    }

    // 处理快捷设置和功能菜单的导航和选择
    public boolean updateMenu() {
        // Processes one frame of shortcut input and returns true only when mode 0 sees flag
        // 262144, which asks to leave the panel. Mode 0 chooses the page and key. Mode 1 chooses a
        // feature and, on confirmation, saves it into the slot and returns to mode 0.
        var exit = false;
        if (this.mode == 0) {
            int buttonX;
            int firstRowY;
            int resetY;
            int rowHeight;
            int rowWidth;
            // These geometry values repeat the ones drawShortcuts uses, so each hit box covers a
            // painted button.
            if (MainCanvas.layoutMode == 0) {
                buttonX = MainCanvas.offsetX + 599;
                firstRowY = MainCanvas.offsetY + 70;
                resetY = MainCanvas.offsetY + 273;
                rowHeight = 67;
                rowWidth = 177;
            } else if (MainCanvas.layoutMode == 1) {
                buttonX = 356;
                firstRowY = 50;
                resetY = 226;
                rowHeight = 44;
                rowWidth = 107;
            } else {
                buttonX = 0;
                firstRowY = 0;
                resetY = 0;
                rowHeight = 0;
                rowWidth = 0;
            }

            // Page and reset actions are checked before the rows and do not stop the row handling
            // below in the same frame. Reset asks the connection to reset shortcuts without
            // changing the selection.
            if (this.game.hasFlag(2) || this.game.hitTest(Tools.hintX, Tools.hintY, Tools.itemWidth, Tools.itemHeight, false)) {
                this.selectedPage = 0;
            } else if (this.game.hasFlag(4) || this.game.hitTest(Tools.hintX, Tools.hintY + Tools.hintWidth, Tools.itemWidth, Tools.itemHeight, false)) {
                this.selectedPage = 1;
            } else if (this.game.hasFlag(512) || this.game.hitTest(Tools.hintX, resetY, Tools.itemWidth, Tools.itemHeight, false)) {
                GameEngine.connection.resetShortcuts();
            }

            int row = 0;
            // 再次点中已选中的行时为 1
            int confirmed;

            // Scans the five 设置 buttons in order. The first one hit either moves selectedKey to
            // that row (confirmed 0) or, if that row is already selected, confirms it (1). If
            // nothing is hit, confirmed stays 0.
            while(true) {
                if (row >= 5) {
                    confirmed = 0;
                    break;
                }

                if (this.game.hitTest(buttonX, firstRowY + rowHeight * row, rowWidth, rowHeight, false)) {
                    if (this.selectedKey != row) {
                        this.selectedKey = row;
                        confirmed = 0;
                    } else {
                        confirmed = 1;
                    }
                    break;
                }

                ++row;
            }
            // 处理快捷键列表的按键
            if (confirmed == 0 && !this.game.hasFlag(131072) && !this.game.hasFlag(65536)) {
                // Runs only when nothing was confirmed and neither flag 131072 nor 65536 is set.
                // Flag 262144 requests exit. Flag 4096 moves to the previous key, wrapping from 0
                // to 4, and flag 32768 moves to the next key, wrapping from 4 to 0.
                if (this.game.hasFlag(262144)) {
                    exit = true;
                } else if (this.game.hasFlag(4096)) {
                    if (this.selectedKey > 0) {
                        --this.selectedKey;
                    } else {
                        this.selectedKey = 4;
                    }
                } else if (this.game.hasFlag(32768)) {
                    ++this.selectedKey;
                    if (this.selectedKey >= 5) {
                        this.selectedKey = 0;
                    }
                }
            } else {
                // A second tap on the selected button, or flag 131072 or 65536, opens the feature
                // grid for selectedKey.
                this.mode = 1;
            }
        } else if (this.mode == 1) {
            int gridX;
            int gridY;
            int cellPitch;
            // Uses the same grid geometry as drawFeatureMenu.
            if (MainCanvas.layoutMode == 0) {
                gridX = MainCanvas.offsetX + 38;
                gridY = MainCanvas.offsetY + 115;
                cellPitch = 70;
            } else if (MainCanvas.layoutMode == 1) {
                gridX = 20;
                gridY = 102;
                cellPitch = ItemGrid.highlightWidth + 8;
            } else {
                gridX = 0;
                gridY = 0;
                cellPitch = 0;
            }

            int index = 0;
            int confirmed;

            while(true) {
                if (index >= 16) {
                    confirmed = 0;
                    break;
                }

                int column = index % 7;
                int line = index / 7;
                if (this.game.hitTest(column * cellPitch + gridX, line * cellPitch + gridY, cellPitch, cellPitch, false)) {
                    if (this.selectedFeature != index) {
                        this.selectedFeature = index;
                        confirmed = 0;
                    } else {
                        confirmed = 1;
                    }
                    break;
                }

                ++index;
            }

            if (confirmed == 0 && !this.game.hasFlag(131072) && !this.game.hasFlag(65536)) {
                // Flag 262144 returns to the key list without saving. Flags 4096 and 32768 move by
                // a row of 7 and stop at the edges: from 10, moving down would reach 17, which is
                // not below 16, so the selection stays. Flags 8192 and 16384 step by one within
                // 0–15 without wrapping.
                if (this.game.hasFlag(262144)) {
                    this.mode = 0;
                } else if (this.game.hasFlag(4096)) {
                    if (this.selectedFeature > 6) {
                        this.selectedFeature -= 7;
                    }
                } else if (this.game.hasFlag(32768)) {
                    if (this.selectedFeature + 7 < featureNames.length) {
                        this.selectedFeature += 7;
                    }
                } else if (this.game.hasFlag(8192)) {
                    if (this.selectedFeature > 0) {
                        --this.selectedFeature;
                    }
                } else if (this.game.hasFlag(16384) && this.selectedFeature < featureNames.length - 1) {
                    ++this.selectedFeature;
                }
            } else {
                // Confirming marks the game active, stores selectedFeature + 4 into slot
                // page*5+key through the connection, and sends the same value as setting id slot +
                // 57. For example, page 1, key 2 and feature 13 (自动寻路) give slot 7, id 64 and
                // value 17.
                this.game.active = true;
                GameEngine.connection.setKeyCode((this.selectedPage * 5) + this.selectedKey, this.selectedFeature + 4);
                this.game.sendSetting((this.selectedPage * 5) + this.selectedKey + 57, this.selectedFeature + 4);
                this.mode = 0;
            }
        }

        // Stays false in mode 1, so the feature grid never closes the panel directly.
        return exit;
    }
}
