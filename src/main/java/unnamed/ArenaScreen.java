/*
 * Drives a five-tab arena screen. onArenaPacket decodes server replies by command number into the
 * fields below. draw paints whichever tab currentTab names, and update turns key and touch input
 * into requests on the GameEngine. currentTab and mode are shared by all three, so a packet that
 * changes them also changes what draw shows and which input branch update takes next. Countdowns
 * are stored as second counts together with the moment they arrived, and elapsed seconds are
 * subtracted at draw time. As ListCallback and BattleRenderer it also paints the rows of its two
 * ButtonGroup lists and the help text.
 */
package unnamed;

public class ArenaScreen implements ListCallback, BattleRenderer {
    /**
     * Rows of the 排名战 tab, sized from the enemies count; left null when the server sends zero
     * rows, so draw and update skip it.
     */
    ButtonGroup challengeList;
    /**
     * Rows of the 英雄榜 tab, built from canChallengeEntries and likewise null when that reply has
     * zero rows.
     */
    ButtonGroup canChallengeList;
    private GameEngine  view;
    /**
     * Horizontal strip of trend arrows cut into square cells as wide as the image is tall;
     * drawItemIn picks a cell by the entry's kind.
     */
    Picture arrowImage;
    /**
     * Sub-state within a tab: 0 plain, 1 row popup or settings dialog, 2 the 排名战 menu popup, 3 the
     * help dialog. Help (3) is drawn and handled only in the tab 0 branches of draw and update.
     */
    int mode;

    // 说明弹窗内容行数
    private int helpLineCount;
    /**
     * Lines the help dialog shows at once, MessageDialog.listHeight / Tools.lineHeight; the scroll
     * bar is drawn and polled only when helpLineCount exceeds it.
     */
    private int helpPageCount;

    private RichText helpText;
    /**
     * Scroll position last reported by the notice scroll bar; draw2 passes it plus one to
     * RichText.draw.
     */
    private int pendingResult;

    /**
     * Option dialog of the 设置 tab, created anew each time a row is opened and read only in mode 1
     * of tab 4.
     */
    MessageDialog popupMenu;
    /**
     * Focused row of the 设置 tab, 0 to 2: character action, pet, pet skill. A tap on another row
     * only moves this; a tap on the focused row opens its options.
     */
    int selectedIndex;

    /**
     * Set from the 排名战 reply: 1 adds 越级挑战 before 说明 in the menu, 2 leaves only 说明, and for any
     * other value the menu still shows 说明 but picking it does nothing. A failed reply forces it to
     * 1.
     */
    byte arenaType =0;

    /**
     * Index into menuTitles; it also equals the command used to request that tab (tab 0 goes
     * through requestArenaRank instead) and the cmd of the reply that fills it.
     */
    private int currentTab;

    /**
     * The order is fixed: drawTabs stacks these top-down and update's tab hit test maps row i to
     * tab i.
     */
    static final String[] menuTitles = {"排名战", "奖励", "英雄榜", "记录", "设置"};

    /**
     * 排名战 rows: kind, when nonzero, picks GameConstants.dungeonNames[kind - 1] for the 职业 column,
     * and value is printed in the last column.
     */
    private FriendEntry[] enemies;

    /**
     * 英雄榜 rows: value holds the flag byte from the packet, where 1 adds 挑战他 to the row popup, and
     * kind picks the trend arrow.
     */
    private FriendEntry[] canChallengeEntries;

    /**
     * Each entry keeps its text in title, the first int in id and the second in value; tab 3
     * formats value minus elapsed seconds.
     */
    private FriendEntry[] personalRecords; // 个人挑战记录
    private FriendEntry[] arenaRecords; // 英雄榜记录

    /**
     * Seconds as of startTime; shared by tabs 0 and 1, so the latest reply of either resets it.
     */
    int chaCooldown;//挑战冷却

    int dailyChances;

    int rank;

    int winStreak;

    /**
     * Seconds until the reward can be claimed, counted from startTime like chaCooldown; update
     * requires it to have run out before claiming.
     */
    int rewardCountdown;

    String rewardText ="";

    /**
     * System.currentTimeMillis() when the 记录 reply arrived; record values are reduced by the
     * seconds elapsed since then.
     */
    long recordStartTime;
    /**
     * Time the last 排名战 or 奖励 reply arrived; both tabs' countdowns subtract whole seconds elapsed
     * since it.
     */
    long startTime;

    /**
     * Saved battle settings: charIndex is 0 for 普攻 or a hero attr id, petIndex is 0 for none or
     * bag position plus one, petSkillIndex is 0 for 普攻, 1000 for 护主, or a pet skill id.
     */
    int charIndex = 0;
    int petIndex = 0;
    int petSkillIndex = 0;

    // 是否显示提示框
    boolean tipShown = false;

    /**
     * Renders seconds with hours, minutes and seconds, dropping the larger units while they are
     * zero: 3725 gives 1小时2分5秒, 65 gives 1分5秒, 5 gives 5秒. Once hours are present all three parts
     * print, so 3600 gives 1小时0分0秒. Zero or negative input, as an expired countdown yields, gives
     * 0秒.
     */
    private String formatTime(int sec) {
        int hour;
        int mini;
        int ss;
        if (sec<=0) {
            return "0秒";
        }
        hour = sec / 3600;
        mini = (sec % 3600) / 60;
        ss = (sec % 3600) % 60;
        StringBuffer buf = new StringBuffer();
        if (hour > 0) {
            buf.append(hour).append("小时");
            buf.append(mini).append("分");
            buf.append(ss).append("秒");
        } else {
            if (mini >0) {
                buf.append(mini).append("分");
                buf.append(ss).append("秒");
            } else {
                buf.append(ss).append("秒");
            }
        }
        return buf.toString();
    }

    /**
     * 显示提示弹窗。
     */
    private void showTip(String text) {
        // The flag makes draw overlay the shared MessageDialog and makes update feed keys to it
        // first, until confirm or cancel clears it.
        tipShown = true;
        Tools.logDebug("Arena setTip tip" +text);
        MessageDialog.getInstance().showMessage(text);
    }

    /**
     * Like formatTime but drops the seconds: 3725 gives 1小时2分, 59 gives 0分, and zero or negative
     * input still gives 0秒.
     */
    private String formatMinutes(int sec) {
        int hour;
        int mini;
        if (sec<=0) {
            return "0秒";
        }
        hour = sec / 3600;
        mini = (sec % 3600) / 60;
        StringBuffer buf = new StringBuffer();
        if (hour > 0) {
            buf.append(hour).append("小时");
            buf.append(mini).append("分");
        } else {
            buf.append(mini).append("分");
        }
        return buf.toString();
    }

    /**
     * Only keeps the engine and loads the arrow strip; every list and value stays empty until
     * onArenaPacket fills it.
     */
    public ArenaScreen(GameEngine pView) {
        view = pView;
        arrowImage = Tools.loadVipImage("/res/pic/cha_arrow.png");
    }

    /**
     * Tabs stack vertically, tab i at hintY + hintWidth * i, the same spacing update hit-tests;
     * the current tab is tinted cyan, the rest grey.
     */
    private void drawTabs(CanvasGraphics pGraphics) {
        final int y = Tools.hintY;
        for (int i = 0; i < menuTitles.length; i++) {
            if (currentTab == i) {
                pGraphics.setColor(0x4ffdff);
            } else {
                pGraphics.setColor(0xa8a8a8);
            }
            view.drawLabelBox(pGraphics, Tools.hintX, y + Tools.hintWidth * i, menuTitles[i], 20);
        }

    }

    /**
     * Content callback for the help dialog opened by reply 11; paints only while mode is 3, three
     * pixels below the given y, with pendingResult as the scroll position.
     */
    @Override
    public int draw2(CanvasGraphics pGraphics, int i, int j) {
            if (mode==3) {
                helpText.draw(pGraphics, helpText, i,j+3, Tools.getFontHeight()+2, pendingResult+1, helpPageCount);
            }
        return 0;
    }

    @Override
    public int drawWith(CanvasGraphics pGraphics, int i, int j, int k) {
        return 0;
    }

    /**
     * Decodes one arena reply. Reads must follow the server's field order exactly, since each read
     * advances the packet; unknown commands are ignored. Most branches start with a status byte
     * where 1 means data follows and anything else means a message string follows, shown through
     * showTip.
     */
    public void onArenaPacket(int cmd, PacketReader packet) {
        // Clears the wait message that tab switching and menu requests put up.
        view.cancelWait();
        Tools.logDebug("Arena recvArena opt = "+cmd);
        if (cmd == 0) { // 排名战
            currentTab = 0;
            mode = 0;
            // The arena type byte comes before the status byte, so it is consumed even when the
            // status reports failure.
            arenaType = packet.readByte();
            if (packet.readByte() == 1) {
                // Each row is name, int id, short level, byte kind, int value, in that order.
                byte objCount = packet.readByte();
                Tools.logDebug("m_nObjs = " + objCount);
                enemies = new FriendEntry[objCount];
                for (int j = 0; j < objCount; j++) {
                    String sEnemyName = packet.readString();
                    int nEnemyID = packet.readInt();
                    short nEnemyLev = packet.readShort();
                    byte oParam = packet.readByte();
                    int nParam = packet.readInt();
                    enemies[j] = new FriendEntry();
                    enemies[j].name = sEnemyName;
                    enemies[j].id = nEnemyID;
                    enemies[j].level = nEnemyLev;
                    enemies[j].kind = oParam;
                    enemies[j].value = nParam;
                }

                // With zero rows enemies is an empty array but the list is null, so row drawing
                // and list key handling are skipped.
                if (objCount!=0) {
                    challengeList = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap
                        , objCount, 20);
                    challengeList.setRenderer(this);
                } else {
                    challengeList= null;
                }
                // Cooldown and rank follow the rows; stamping startTime here lets draw count the
                // cooldown down.
                chaCooldown = packet.readInt();
                rank = packet.readInt();
                startTime = System.currentTimeMillis();
            } else {
                mode = 0;
                // On failure the menu falls back to the two-item form.
                arenaType = 1;
                showTip(packet.readString());
            }

        } else if (cmd == 1) { // 奖励
            currentTab = 1;
            if (packet.readByte() == 1) {
                chaCooldown = packet.readInt();
                // Read order: cooldown int, chances short, rank int, streak short, reward
                // countdown int, reward text.
                dailyChances = packet.readShort();
                rank = packet.readInt();
                winStreak = packet.readShort();
                rewardCountdown = packet.readInt();
                rewardText = packet.readString();

                Tools.logDebug("Arena recvArena chaCD = "+chaCooldown);
                // Restamping startTime restarts both the cooldown and the reward countdown from
                // the values just read, and also moves tab 0's cooldown base.
                startTime = System.currentTimeMillis();
            } else {
                showTip(packet.readString());
            }
        } else if (cmd == 2) { // 英雄榜
            currentTab = 2;
            if (packet.readByte() == 1) {
                byte objCount = packet.readByte();
                // Rows here end with a one-byte flag instead of an int value; the flag is stored
                // in value.
                canChallengeEntries = new FriendEntry[objCount];
                for (int j = 0; j < objCount; j++) {
                    String sEnemyName = packet.readString();
                    int nEnemyID = packet.readInt();
                    short nEnemyLev = packet.readShort();
                    byte oParam = packet.readByte();
                    byte nFlag = packet.readByte();
                    canChallengeEntries[j] = new FriendEntry();
                    canChallengeEntries[j].name = sEnemyName;
                    canChallengeEntries[j].id = nEnemyID;
                    canChallengeEntries[j].level = nEnemyLev;
                    canChallengeEntries[j].kind = oParam;
                    canChallengeEntries[j].value = nFlag;
                    Tools.logDebug(j+"   Arena recvArena canCha = "+nFlag);
                }

                if (objCount!=0) {
                    canChallengeList = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap
                        , objCount, 20);
                    canChallengeList.setRenderer(this);
                } else {
                    canChallengeList= null;
                }
            } else {
                showTip(packet.readString());
            }
        } else if (cmd == 3) { // 记录
            currentTab = 3;
            // Two record lists follow, personal then hero list, each a count byte and per entry a
            // string and two ints; a zero count sets that list to null.
            if (packet.readByte() == 1) {
                byte objCount = packet.readByte();
                if (objCount!=0) {
                    personalRecords = new FriendEntry[objCount];
                    for (int j = 0; j < objCount; j++) {
                        String sName = packet.readString();
                        int oTime = packet.readInt();
                        int nCooldown = packet.readInt();
                        personalRecords[j] = new FriendEntry();
                        personalRecords[j].title = sName;
                        personalRecords[j].id = oTime;
                        personalRecords[j].value = nCooldown;
                    }
                } else {
                    personalRecords = null;
                }
                byte objCount2 = packet.readByte();
                if (objCount2!=0) {
                    arenaRecords = new FriendEntry[objCount2];
                    for (int j = 0; j < objCount2; j++) {
                        String sName = packet.readString();
                        int oTime = packet.readInt();
                        int nCooldown = packet.readInt();
                        arenaRecords[j] = new FriendEntry();
                        arenaRecords[j].title = sName;
                        arenaRecords[j].id = oTime;
                        arenaRecords[j].value = nCooldown;
                    }
                } else {
                    arenaRecords = null;
                }
                // draw measures elapsed time for both lists from this moment.
                recordStartTime = System.currentTimeMillis();
            } else {
                showTip(packet.readString());
            }
        } else if (cmd == 4) { // 设置
            currentTab = 4;
            // The settings reply has no status byte: three shorts for character, pet and pet
            // skill.
            charIndex = packet.readShort();
            petIndex = packet.readShort();
            petSkillIndex = packet.readShort();
            Tools.logDebug("Arena index_char = "+charIndex+", index_pet = "+petIndex+", index_petskill = "+petSkillIndex);
        } else if (cmd == 5) {
            // Only a failure has a visible effect: it drops any popup state and shows the message.
            if (packet.readByte() != 1) {
                mode = 0;
                showTip(packet.readString());
            }

        } else if (cmd == 6) { // 提示
            showTip(packet.readString());
        } else if (cmd == 10) {
            // Both outcomes just show the message string that follows.
            if (packet.readByte() == 1) {
                showTip(packet.readString());
            } else {
                showTip(packet.readString());
            }
        } else if (cmd == 11) { // 说明
            {
                // Lays the help text out at the dialog width, opens the shared dialog with this
                // object as content renderer so draw2 paints it, and sizes the scroll bar to total
                // lines against lines per page. currentTab is left unchanged.
                String sText = packet.readString();
                mode=3;
                helpText = new RichText();
                helpText.layout(sText,MessageDialog.textWidth);
                helpLineCount = helpText.countLines();
                MessageDialog.getInstance().showOptions("说明", null, null, this);
                helpPageCount=MessageDialog.listHeight/Tools.lineHeight;
                ScrollBar.getNoticeInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, helpLineCount, helpPageCount);
            }
        }
    }

    /**
     * Paints the tab in currentTab, then the tip dialog on top when tipShown is set. Each tab
     * draws the titled frame with its soft-key labels, the tab strip, its own body and the footer,
     * and popups or dialogs last so they cover the body.
     */
    public void draw(CanvasGraphics pGraphics) {
        if (currentTab==0) {
            MainCanvas.getInstance();
            MainCanvas.drawDialogAtPosition(pGraphics, "竞技场", "操作", "返回");
            MainCanvas.drawPanelFrame(pGraphics, MainCanvas.layoutMode);
            drawTabs(pGraphics);
            // Column headers follow layoutMode: 1 has 玩家, 等级, 排名; 0 inserts 职业 before 排名, matching
            // the columns drawItemIn writes.
            view.drawInfoBanner(pGraphics, Tools.cardWidth, Tools.cardX, "玩家", 20);
            view.drawInfoBanner(pGraphics, Tools.cardWidth+view.binfoImage.getWidth(), Tools.cardX, "等级", 20);
            if (MainCanvas.layoutMode == 1) {
                view.drawInfoBanner(pGraphics, Tools.cardWidth+view.binfoImage.getWidth()*2, Tools.cardX, "排名", 20);
            } else if (MainCanvas.layoutMode == 0) {
                view.drawInfoBanner(pGraphics, Tools.cardWidth+view.binfoImage.getWidth()*2, Tools.cardX, "职业", 20);
                view.drawInfoBanner(pGraphics, Tools.cardWidth+view.binfoImage.getWidth()*3, Tools.cardX, "排名", 20);
            }
            if (challengeList!=null) {
                challengeList.draw(pGraphics);
            }
            // Whole seconds since the reply; once they pass chaCooldown the rest is negative and
            // formatTime prints 0秒. For example, a cooldown of 300 read 75 s ago shows 3分45秒.
            int cal2 = (int) ((System.currentTimeMillis() - startTime) / 1000);
            int rest = chaCooldown-cal2;
            int btnX = Tools.cardWidth;
            int btnY = Tools.cardX+Tools.cellSize*6+Tools.offsetX;

            String cd = formatTime(rest);
            pGraphics.setColor(0x000000);
            pGraphics.drawString("挑战冷却: "+cd+", 当前排名: "+rank, btnX, btnY, 20);

            MainCanvas.drawFooterPanel(pGraphics);
            // Popups come after the footer so they draw over it; mode 1 is the row popup, 2 the
            // menu.
            if (mode==1 || mode==2) {
                PopupMenu.getInstance().draw(pGraphics);
            }
            if (mode==3) {
                MessageDialog.getInstance().drawDialog(pGraphics);
                // The scroll bar appears only if the help text has more lines than fit; otherwise
                // just its frame is drawn.
                if (helpLineCount>helpPageCount) {
                    ScrollBar.getNoticeInstance().drawBar(pGraphics);
                } else {
                    ScrollBar.getNoticeInstance().drawFrame(pGraphics);
                }
            }
        } else if (currentTab==1) {
            MainCanvas.getInstance();
            MainCanvas.drawDialogAtPosition(pGraphics, "奖励", "领取", "返回");
            MainCanvas.drawPanelFrame(pGraphics, MainCanvas.layoutMode);
            drawTabs(pGraphics);


            Tools.resetClip(pGraphics);

            int nowX = Tools.cardWidth;
            int nowY = Tools.arrowX+Tools.offsetX;
            // Both countdowns on this tab subtract the same elapsed seconds from startTime.
            int cal2 = (int) ((System.currentTimeMillis() - startTime) / 1000);
            String cd = formatTime(chaCooldown-cal2);
            pGraphics.setColor(0x000000);                    pGraphics.drawString("挑战冷却: "+cd, nowX, nowY, 20);
            nowY+=Tools.cellSize;
            pGraphics.drawString("当日还可挑战: "+dailyChances+"次", nowX, nowY, 20);
            nowY+=Tools.cellSize;
            pGraphics.drawString("你当前竞技场排名: "+rank, nowX, nowY, 20);
            nowY+=Tools.cellSize;
            pGraphics.drawString("当前连胜: "+winStreak+"场", nowX, nowY, 20);
            nowY+=Tools.cellSize;
            String sn = formatTime(rewardCountdown-cal2);
            pGraphics.drawString("领取奖励倒计时: "+sn, nowX, nowY, 20);
            nowY+=Tools.cellSize;
            // The reward text can be long, so it is wrapped over several cellSize lines rather
            // than drawn on one.
            Tools.drawWrappedLines(pGraphics, "可领取奖励: "+rewardText, nowX, nowY, Tools.bannerHeight, 0, Tools.cellSize);
            MainCanvas.drawFooterPanel(pGraphics);
        } else if (currentTab==2) {
            MainCanvas.getInstance();
            MainCanvas.drawDialogAtPosition(pGraphics, "英雄榜", "操作", "返回");
            MainCanvas.drawPanelFrame(pGraphics, MainCanvas.layoutMode);
            drawTabs(pGraphics);
            view.drawInfoBanner(pGraphics, Tools.cardWidth, Tools.cardX, "排名", 20);
            view.drawInfoBanner(pGraphics, Tools.cardWidth+view.binfoImage.getWidth(), Tools.cardX, "玩家", 20);
            view.drawInfoBanner(pGraphics, Tools.cardWidth+view.binfoImage.getWidth()*2, Tools.cardX, "等级", 20);
            view.drawInfoBanner(pGraphics, Tools.cardWidth+view.binfoImage.getWidth()*3, Tools.cardX, "趋势", 20);
            if (canChallengeList!=null) {
                canChallengeList.draw(pGraphics);

            }
            MainCanvas.drawFooterPanel(pGraphics);
            if (mode==1) {
                PopupMenu.getInstance().draw(pGraphics);
            }
        } else if (currentTab==3) {
            MainCanvas.getInstance();
            MainCanvas.drawDialogAtPosition(pGraphics, "战斗记录", "确定", "返回");
            MainCanvas.drawPanelFrame(pGraphics, MainCanvas.layoutMode);
            drawTabs(pGraphics);


            // Layout: 个人挑战 heading, personal rows from the next line down, 英雄榜 heading three lines
            // below the first heading, then hero list rows one line below that heading.
            int nowX = Tools.cardWidth;
            int nowY = Tools.arrowX+Tools.cellSize;
            int nowH = Tools.cardHeight;
            pGraphics.setColor(0x000000);
            Tools.resetClip(pGraphics);
            nowY = Tools.arrowX+Tools.offsetX;
            pGraphics.drawString("个人挑战", nowX, nowY, 20);
            nowY+=Tools.cellSize*3;
            pGraphics.drawString("英雄榜", nowX, nowY, 20);
            // Each record prints its value minus seconds since the 记录 reply, in hours and minutes,
            // then 前 and its text; for example, value 7260 read 60 s ago gives 2小时0分前.
            int cal2 = (int) ((System.currentTimeMillis() - recordStartTime) / 1000);
            nowY=Tools.arrowX+Tools.offsetX+Tools.cellSize;
            if (personalRecords != null) {
                for (int i = 0; i < personalRecords.length; i++) {
                    if (personalRecords[i] != null) {
                        int tm = personalRecords[i].value;
                        int ttn = tm-cal2;
                        String nn = personalRecords[i].title;
                        String sn = formatMinutes(ttn);
                        sn=sn+"前,"+nn;
                        // Rows are placed by index, so a null entry leaves an empty line.
                        pGraphics.drawString(sn, nowX, nowY+Tools.cellSize*i, 20);
                    }
                }
            }
            nowY+=Tools.cellSize*3;
            if (arenaRecords != null) {
                for (int i = 0; i < arenaRecords.length; i++) {
                    if (arenaRecords[i] != null) {
                        int tm = arenaRecords[i].value;
                        int ttn = tm-cal2;
                        String nn = arenaRecords[i].title;
                        String sn = formatMinutes(ttn);
                        sn=sn+"前,"+nn;
                        pGraphics.drawString(sn, nowX, nowY, 20);
                    }
                    // The line advances even for a null entry, keeping each row at its index
                    // position.
                    nowY+=Tools.cellSize;
                }
            }

            MainCanvas.drawFooterPanel(pGraphics);
        } else if (currentTab==4) {
            MainCanvas.getInstance();
            MainCanvas.drawDialogAtPosition(pGraphics, "战斗设置", "确定", "返回");
            MainCanvas.drawPanelFrame(pGraphics, MainCanvas.layoutMode);
            drawTabs(pGraphics);
            Tools.resetClip(pGraphics);




            // Labels sit at cardWidth and values bteX further right in bars btnW wide; layoutMode
            // 1 narrows both. update uses the same numbers to hit-test the bars.
            int nowX = Tools.cardWidth;
            int nowY = Tools.arrowX;
            int btnW = 200;
            int bteX = 200;
            if (MainCanvas.layoutMode == 0) {
                btnW = 200;
                bteX = 200;
            } else if (MainCanvas.layoutMode == 1) {
                btnW = 180;
                bteX = 150;
            }
            pGraphics.setColor(0x000000);
            pGraphics.drawString("战斗设置", nowX, nowY+Tools.offsetX, 20);
            nowY+=Tools.cellSize;
            pGraphics.drawString("人物战斗", nowX, nowY+Tools.offsetX, 20);
            nowY+=Tools.cellSize;
            pGraphics.drawString("出战宠物", nowX, nowY+Tools.offsetX, 20);
            nowY+=Tools.cellSize;
            pGraphics.drawString("宠物技能", nowX, nowY+Tools.offsetX, 20);
            nowY+=Tools.cellSize;

            nowX+=bteX;
            nowY=Tools.arrowX+Tools.cellSize+Tools.offsetX;
            for (int i = 0; i < 3; i++) {

                // The focused row gets the highlighted bar, the others the plain frame.
                if (i==selectedIndex) {
                    view.drawHorizontalBar(pGraphics, nowX, nowY-3, btnW, 20);
                } else {
                    MainCanvas.getInstance().drawFrameBar(pGraphics, nowX, nowY-3, btnW, 20);
                }
                if (i==0) {
                    String label="";
                    // The label is found by scanning the hero's attr ids for charIndex and taking
                    // that entry's label; with no match the label stays empty.
                    if (charIndex==0) {
                        label="普攻";
                    } else {
                        Role me = GameEngine.getHero();
                        for (int j = 0; j < me.getAttrPairCount(); j++) {
                            int npc = me.getAttrId(j);
                            Skill item = view.findNpcById2(npc);
                            if (npc==charIndex) {
                                label = item.label;
                            }
                        }
                    }
                    // Labels are drawn at nowX + btnW / 2, the horizontal middle of the bar.
                    pGraphics.drawString(label, (btnW>>1)+nowX, nowY, 17);
                } else if (i==1) {
                    String label="";
                    // petIndex - 1 is the bag position; the loop only matches inside getPetCount,
                    // so an index beyond it shows an empty label.
                    if (petIndex==0) {
                        label="无";
                    } else {
                        Role me = GameEngine.getHero();
                        int bagCount = GameEngine.getHero().getPetCount();
                        for (int j = 0; j < bagCount; j++) {
                            if (j==petIndex-1) {
                                label=me.getBagItem(j).name;
                            }
                        }
                    }
                    pGraphics.drawString(label, (btnW>>1)+nowX, nowY, 17);
                } else if (i==2) {
                    String label="";
                    if (petIndex==0) {
                        label="无";
                    } else {
                        // 0 and 1000 are fixed choices; any other value is looked up among the
                        // chosen pet's skill ids.
                        if (petSkillIndex==0) {
                            label="普攻";
                        } else if (petSkillIndex==1000) {
                            label="护主";
                        } else {
                            Hero me = GameEngine.getHero().getBagItem(petIndex-1);
                            // If the bag slot is empty, petIndex is reset to 0 during drawing, so
                            // the pet row shows 无 from the next frame on.
                            if (me==null) {
                                Tools.logDebug("--Arena index_pet = "+petIndex);
                                label="无";
                                petIndex=0;
                            } else {
                                for (int j = 0; j < me.getSkillCount(); j++) {
                                    int npc = me.getSkillId(j);
                                    if (npc==petSkillIndex) {
                                        Skill item = view.findNpcById2(npc);
                                        label = item.label;
                                    }
                                }
                            }
                        }
                    }
                    pGraphics.drawString(label, (btnW>>1)+nowX, nowY, 17);
                }
                nowY+=Tools.cellSize;
            }
            MainCanvas.drawFooterPanel(pGraphics);

            // The settings dialog is drawn only while it is open in mode 1.
            if (mode==1 && popupMenu!=null) {
                popupMenu.drawDialog(pGraphics);
            }
        }
        // Drawn last so a tip covers every tab and popup.
        if (tipShown) {
            MessageDialog.getInstance().drawDialog(pGraphics);
        }
    }

    /**
     * Focus marker for list rows: a small frame over the cell.
     */
    @Override
    public void drawFocusedItem(CanvasGraphics pGraphics, int index, int drawX, int drawY, int cellWidth, int drawMode,
                                int length) {
        MainCanvas.drawFrameSmall(pGraphics, drawX, drawY, cellWidth);
    }

    @Override
    public void drawFocusedItemIn(CanvasGraphics pGraphics, int index, int drawX, int drawY, int cellWidth,
                                  int drawMode, int length, ButtonGroup scrollListBox) {
    }

    /**
     * Handles one frame of input. A pending tip is offered the keys first, then the current tab
     * and mode decide, and finally the tab strip is hit-tested unless a branch returned earlier.
     * Returns true on back or list cancel, after sendCommandTwenty, and after saving settings;
     * false otherwise.
     */
    public boolean update() {
        ClickResult inputResult;
        // Confirm (2) or cancel (1) closes the tip; the same input still reaches the tab handling
        // below.
        if (tipShown) {
            inputResult = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            if (inputResult.type == 2) {
                tipShown = false;
            } else if (inputResult.type == 1) {
                tipShown = false;
            }
        }
        int tabIndex;
        int btnH;
        int nowY;
        int nowX;
        int btnW;
        int bteX;
        if (currentTab==0) {
            if (mode==0) {
                // The hit boxes repeat drawItemIn's 挑战 button geometry: mul column widths past the
                // row start plus 80, width 60 in layout 1 and 100 otherwise, one box per row from
                // one cellSize below cardX. Five rows are checked, and j must be within enemies.
                btnW = 100;
                int mul=3;
                if (MainCanvas.layoutMode == 1) {
                    btnW = 60;
                    mul=2;
                }
                for (int j = 0; j < 5; j++) {
                    boolean openMenu = view.hitTest(Tools.boxWidth+10+view.binfoImage.getWidth()*mul+80,
                            Tools.cardX+Tools.cellSize+Tools.cellSize*j, btnW, Tools.cellSize, false);
                    if (openMenu && enemies != null && j < enemies.length) {
                        // The stored touch Y is set to -1000, away from every hit box, before the
                        // request goes out.
                        TouchKeyView.touchY = -1000;
                        view.requestArena(enemies[j].id, false);
                        Tools.logDebug("Arena press cha "+j);
                        return false;
                    }
                }
                if (challengeList!=null) {
                    // List confirm (2) opens a one-item 查看信息 popup; cancel (1) leaves the screen.
                    inputResult = challengeList.handleKey(MainCanvas.getInstance().heroState);
                    if (inputResult.type == 2) {
                        PopupMenu.getInstance().show(0, 0,
                                new String[] { "查看信息" }, true);
                        mode = 1;
                    } else if (inputResult.type == 1) {
                        return true;
                    }
                }
                // After flushBuffer, flag 131072 is the menu key that opens the 说明 menu and 262144
                // is back.
                view.flushBuffer();
                if (view.hasFlag(131072)) { // 菜单
                    // The popup is placed so its bottom edge sits at btnH: y = btnH - items *
                    // itemHeight, for example 279 - 2 * itemHeight in layout 1 with two items.
                    // Wide screens add MainCanvas.offsetX to x and, in layout 0, offsetY to btnH.
                    btnH = 415;
                    if (MainCanvas.layoutMode == 0) {
                        btnH = 415;
                        if (MainCanvas.isWideScreen) {
                            btnH += MainCanvas.offsetY;
                        }
                    } else if (MainCanvas.layoutMode == 1) {
                        btnH = 279;
                    }
                    String[] params;
                    if (arenaType==1) {
                        params = new String[] { "越级挑战", "说明" };
                    } else {
                        params = new String[] { "说明" };
                    }
                    PopupMenu popupManager = PopupMenu.getInstance();
                    int tmpX = 0;
                    if (MainCanvas.isWideScreen) {
                        tmpX += MainCanvas.offsetX;
                    }
                    popupManager.show(tmpX+9, btnH - params.length * PopupMenu.itemHeight,
                            params, false);
                    mode = 2;
                } else if (view.hasFlag(262144)) {
                    return true;
                }
            } else if (mode==1) {
                // The popup has only 查看信息, so value 0 sends command 20 with the id of the enemy
                // focused in the list.
                inputResult = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
                if (inputResult.type == 2) {
                    TouchKeyView.touchY = -1000;
                    mode = 0;
                    if (inputResult.value == 0) {
                        tabIndex = challengeList.getSelectedIndex();
                        view.sendCommandTwenty(3, enemies[tabIndex].id);
                        return true;
                    }
                } else if (inputResult.type == 1) {
                    mode = 0;
                }
            } else if (mode==2) {
                inputResult = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
                if (inputResult.type == 2) {
                    TouchKeyView.touchY = -1000;
                    mode = 0;
                    // Item numbers depend on the menu arenaType built: with 1, item 0 is 越级挑战
                    // (rank request 2 plus a wait message) and item 1 is 说明 (request 11); with 2,
                    // item 0 is 说明.
                    if (arenaType==1) {
                        if (inputResult.value == 0) {
                            view.requestArenaRank(2);
                            view.showMessage("请稍候...", true);
                        } else if (inputResult.value == 1) {
                            view.requestArena(11);
                        }
                    } else if (arenaType==2) {
                        if (inputResult.value == 0) {
                            view.requestArena(11);
                        }
                    }
                } else if (inputResult.type == 1) {
                    mode = 0;
                }
            } else if (mode == 3) {// 说明窗
                // Confirm or cancel closes the dialog, but the scroll bar is still polled in this
                // frame.
                inputResult = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
                if (inputResult.type == 2 || inputResult.type == 1) {
                    mode = 0;
                }
                if (helpLineCount>helpPageCount) {
                    ClickResult res = ScrollBar.getNoticeInstance().onTouch(MainCanvas.getInstance().heroState);
                    // Scroll results 3, 4 and 11 all store the new position for draw2.
                    if (res.type == 3) {
                        pendingResult = res.value;
                        return false;
                    }
                    if (res.type == 4) {
                        pendingResult = res.value;
                        return false;
                    }
                    if (res.type == 11) {
                        pendingResult = res.value;
                        return false;
                    }
                }
                // Help mode always returns here, so the tab strip is not hit-tested while the
                // dialog is open.
                return false;
            }
        } else if (currentTab==1) {
            view.flushBuffer();
            if (view.hasFlag(131072)) { // 菜单
                // Claiming is allowed only after rewardCountdown seconds have passed since the 奖励
                // reply; for example, a countdown of 60 with 61 s elapsed gives rest -1 and sends
                // both requests.
                int cal2 = (int) ((System.currentTimeMillis() - startTime) / 1000);
                int rest = rewardCountdown-cal2;
                if (rest<=0) {
                    view.requestArenaInfo();
                    view.requestArena(1);
                } else {
                    showTip("请稍等再领取奖励!");
                }
            } else if (view.hasFlag(262144)) {
                return true;
            }
        } else if (currentTab==2) {
            view.flushBuffer();
            if (mode==0) {
                if (canChallengeList!=null) {
                    inputResult = canChallengeList.handleKey(MainCanvas.getInstance().heroState);
                    // The row comes from the list result value; a flag of 1 in that row adds 挑战他
                    // as item 1.
                    if (inputResult.type == 2) {
                        TouchKeyView.touchY = -1000;
                        tabIndex = inputResult.value;
                        if (canChallengeEntries[tabIndex].value==1) {
                            PopupMenu.getInstance().show(0, 0, new String[] { "查看信息", "挑战他" }, true);
                        } else {
                            PopupMenu.getInstance().show(0, 0, new String[] { "查看信息" }, true);
                        }
                        mode = 1;
                    } else if (inputResult.type == 1) {
                        return true;
                    }
                } else {
                    // With no list, menu and back both leave.
                    if (view.hasFlag(131072) || view.hasFlag(262144)) {
                        return true;
                    }
                }
            } else if (mode == 1) {
                inputResult = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
                if (inputResult.type == 2) { // 按下选择/触摸
                    TouchKeyView.touchY = -1000;
                    mode = 0;
                    // Here the row comes from getSelectedIndex, the list's focus, not from the
                    // popup result.
                    tabIndex = canChallengeList.getSelectedIndex();
                    if (inputResult.value == 0) {
                        view.sendCommandTwenty(3, canChallengeEntries[tabIndex].id);
                        return true;
                    } else if (inputResult.value == 1) {
                        // Unlike 查看信息, challenging returns false and keeps this screen.
                        view.requestArena(canChallengeEntries[tabIndex].id, true);
                    }
                } else if (inputResult.type == 1) { // 按下取消
                    mode = 0;
                }
            }
        } else if (currentTab==3) {
            view.flushBuffer();
            if (view.hasFlag(131072) || view.hasFlag(262144)) {
                return true;
            }
        } else if (currentTab==4) {
            view.flushBuffer();
            if (mode==0) {
                // Bars are hit-tested with the same widths and x offsets draw uses, one cellSize
                // per row starting one cell below arrowX.
                nowY = Tools.arrowX+Tools.cellSize;
                btnW = 200;
                bteX = 200;
                if (MainCanvas.layoutMode == 0) {
                    btnW = 200;
                    bteX = 200;
                } else if (MainCanvas.layoutMode == 1) {
                    btnW = 180;
                    bteX = 150;
                }
                nowX = Tools.cardWidth+bteX;
                for (int i = 0; i < 3; i++) {
                    boolean openMenu = view.hitTest(nowX, nowY,
                            btnW, Tools.cellSize, false);

                    if (openMenu) {
                        TouchKeyView.touchY = -1000;
                        // Two-step selection: the first tap focuses a row, a tap on the focused
                        // row opens its dialog.
                        if (i==selectedIndex) {
                            if (selectedIndex==0) {
                                popupMenu = new MessageDialog();
                                Role me = GameEngine.getHero();
                                // Option 0 is 普攻 and option k is the hero's attr k - 1, so mode 1
                                // maps the dialog index back with getAttrId(index - 1).
                                String[] cp = new String[me.getAttrPairCount()+1];
                                cp[0]="普攻";
                                for (int j = 0; j < me.getAttrPairCount(); j++) {
                                    int npc = me.getAttrId(j);
                                    Skill item = view.findNpcById2(npc);
                                    cp[j+1] = item.label;
                                }
                                popupMenu.showOptions("选择人物操作", cp, null, null);
                                mode = 1;
                            } else if (selectedIndex==1) {
                                popupMenu = new MessageDialog();
                                Role me = GameEngine.getHero();
                                // Option 0 is 无 and option k is bag slot k - 1, which is exactly
                                // the petIndex encoding, so mode 1 stores the index directly.
                                String[] cp = new String[GameEngine.getHero().getPetCount()+1];
                                cp[0]="无";
                                for (int j = 0; j < me.getPetCount(); j++) {
                                    cp[j+1] = me.getBagItem(j).name;
                                }
                                popupMenu.showOptions("选择宠物", cp, null, null);
                                mode = 1;
                            } else if (selectedIndex==2) {
                                popupMenu = new MessageDialog();
                                // Pet skills need a pet: with petIndex 0 a dialog object is
                                // created but never shown and mode stays 0, and an empty bag slot
                                // resets petIndex to 0.
                                if (petIndex!=0) {
                                    Hero me = GameEngine.getHero().getBagItem(petIndex-1);
                                    if (me==null) {
                                        petIndex=0;
                                    } else {
                                        // Options 0 and 1 are the fixed 普攻 and 护主, and skills
                                        // start at 2; mode 1 maps them to 0, 1000 or
                                        // getSkillId(index - 2).
                                        String[] cp = new String[me.getSkillCount() + 2];
                                        cp[0]="普攻";
                                        cp[1]="护主";
                                        for (int j = 0; j < me.getSkillCount(); j++) {
                                            int npc = me.getSkillId(j);
                                            Skill item = view.findNpcById2(npc);
                                            cp[j+2] = item.label;
                                        }
                                        popupMenu.showOptions("选择宠物", cp, null, null);
                                        mode = 1;
                                    }
                                }
                            }
                        } else {
                            selectedIndex=i;
                        }
                    }
                    nowY+=Tools.cellSize;
                }
            // 确定或返回都会保存设置
            if (view.hasFlag(131072) || view.hasFlag(262144)) {
                // Only reached in mode 0, so keys pressed while a dialog is open go to the dialog
                // instead of saving.
                view.sendArenaSaveSetting(charIndex, petIndex, petSkillIndex);
                return true;
            }
            } else if (mode==1) {
                // Mode 1 always returns to mode 0 on confirm or cancel; only confirm changes a
                // setting.
                inputResult = popupMenu.resolveKey(MainCanvas.getInstance().heroState);
                if (inputResult.type == 2) {
                    if (selectedIndex==0) {
                        tabIndex = inputResult.value;
                        if (tabIndex==0) {
                            charIndex=0;
                        } else {
                            Role me = GameEngine.getHero();
                            charIndex = me.getAttrId(tabIndex-1);
                        }

                    } else if (selectedIndex==1) {
                        // Choosing a different pet keeps petSkillIndex as it was.
                        petIndex = inputResult.value;
                    } else if (selectedIndex==2) {
                        if (inputResult.value==1) {
                            petSkillIndex=1000;
                        } else if (inputResult.value==0) {
                            petSkillIndex=0;
                        } else {
                            Hero me = GameEngine.getHero().getBagItem(petIndex-1);
                            petSkillIndex = me.getSkillId(inputResult.value - 2);
                        }
                    }
                    mode = 0;
                } else if (inputResult.type == 1) {
                    mode = 0;
                }
            }
        }
        // Tab bar hit test runs after the per-tab handling. Only the first tab hit counts. Tab 0
        // is reopened through requestArenaRank(1) and the others through requestArena with their
        // index. A wait message shows until the reply packet arrives.
        for (int i = 0; i < 5; i++) {
            boolean openMenu = view.hitTest(Tools.hintX, Tools.hintY + Tools.hintWidth * i, Tools.itemWidth, Tools.itemHeight, false);
            if (openMenu) {
                if (i!=currentTab) {
                    currentTab=i;
                    if (i==0) {
                        view.requestArenaRank(1);
                    } else {
                        view.requestArena(i);
                    }
                    view.showMessage("请稍候...", true);
                }
                break;
            }
        }
        return false;
    }

    @Override
    public ClickResult pollEvent() {
        return null;
    }

    /**
     * Row background: fills the cell with a light tone, using the drawMode argument as the fill
     * height.
     */
    @Override
    public void drawItem(CanvasGraphics pGraphics, int index, int drawX, int drawY, int cellWidth, int drawMode,
                         int length) {
        pGraphics.setColor(0xfdde8c);
        pGraphics.fillRect(drawX, drawY, cellWidth, drawMode);
    }

    /**
     * Writes one row's columns for the list of the current tab, in red when the list reports the
     * row highlighted. Tab 0 shows name, level, class in layout 0, the value and a 挑战 button; tab
     * 2 shows position index + 1, name, level and trend arrow.
     */
    @Override
    public void drawItemIn(CanvasGraphics pGraphics, int index, int drawX, int drawY, int cellWidth, int drawMode,
                           int length, ButtonGroup scrollListBox) {
        Tools.resetClip(pGraphics);
        int nowX = drawX+10;
        int nowY = drawY+Tools.offsetX;
        if (scrollListBox.isHighlighted(index)) {
            pGraphics.setColor(0xff0000);
        } else {
            pGraphics.setColor(0x000000);
        }
        if (currentTab==0) {
            pGraphics.drawString(enemies[index].name, nowX, nowY, 20);
            nowX+=view.binfoImage.getWidth();
            pGraphics.drawString(enemies[index].level+"级", nowX+view.binfoImage.getWidth()-10, nowY, 24);
            int btnW = 60;
            if (MainCanvas.layoutMode == 1) {
                btnW = 60;
            } else if (MainCanvas.layoutMode == 0) {
                btnW = 100;
                nowX+=view.binfoImage.getWidth();
                // A kind of 0 leaves the class column blank, and the class column exists only in
                // layout 0.
                if (enemies[index].kind != 0) {
                    pGraphics.drawString(GameConstants.dungeonNames[enemies[index].kind-1], nowX+20, nowY, 20);
                }
            }
            nowX+=view.binfoImage.getWidth();
            pGraphics.drawString(""+enemies[index].value, nowX, nowY, 20);

            // This button x, the row start plus two or three column widths plus 80, is what update
            // hit-tests in tab 0.
            view.drawWideBanner(pGraphics, nowX+80, nowY-Tools.offsetX, "挑战", btnW, 20, 0xffffff);
        }
        if (currentTab==2) {
            pGraphics.drawString(""+(index+1), nowX, nowY, 20);
            nowX+=view.binfoImage.getWidth();
            pGraphics.drawString(canChallengeEntries[index].name, nowX, nowY, 20);
            nowX+=view.binfoImage.getWidth();
            pGraphics.drawString(""+canChallengeEntries[index].level+"级", nowX+20, nowY, 20);
            nowX+=view.binfoImage.getWidth();
            // Cells are square with the image height as side, so cell n starts at n * gap; kinds
            // other than 0 to 2 draw no arrow.
            int gap = arrowImage.getHeight();
            // 箭头图按列切分：1 为第一列，2 为第二列，0 为第三列
            if (canChallengeEntries[index].kind == 0) {
                pGraphics.drawImageRegion(arrowImage, gap*2, 0, gap, gap, 0, nowX+30, nowY, 20);
            } else if (canChallengeEntries[index].kind == 1) {
                pGraphics.drawImageRegion(arrowImage, 0, 0, gap, gap, 0, nowX+30, nowY, 20);
            } else if (canChallengeEntries[index].kind == 2) {
                pGraphics.drawImageRegion(arrowImage, gap, 0, gap, gap, 0, nowX+30, nowY, 20);
            }

        }
    }
}
