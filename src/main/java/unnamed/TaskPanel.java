/*
 * Runs a task screen as a small state machine held in state: 1 task list, 2 task detail, 3 detail
 * popup, 4 target choice, 5 path list, 6 task locations. handleTaskInput checks the tab row first
 * and then acts on the current state, while drawTaskScreen draws the view for the same state. The
 * panel is also the renderer for its own ButtonGroup lists, so drawItemIn checks state to decide
 * what each row shows. readTasks and readTaskUpdate read node lists from packets and switch to
 * state 5 or 6. Several steps move the host's guide fields (forceRedraw, guideStep2Done,
 * battleMode) through toggleAutoRoute and send settings through the host.
 */
package unnamed;

/**
 * The ButtonGroup lists built here call back into drawItem, drawItemIn and drawFocusedItem to
 * paint their rows.
 */
class TaskPanel implements BattleRenderer {
    /**
     * Tab labels drawn by drawTabs; the array index is the tabIndex value, and its two entries
     * match the two rectangles that updateTabSelection tests.
     */
    static String[] taskTabNames = new String[]{"\u5df2\u63a5\u4efb\u52a1", "\u53ef\u63a5\u4efb\u52a1"};
    /**
     * Built by readTasks or readTaskUpdate only when the node count is above zero; drawing and
     * input check it for null.
     */
    ButtonGroup pathList;
    /**
     * Set when an entry is chosen in state 1; the state 2 drawing and input read it without a null
     * check.
     */
    TaskInfo currentTask;
    /**
     * Target index inside currentTask; it is reset to 0 on entering detail, and key moves keep it
     * within 0..getTotal()-1.
     */
    private int pathIndex;
    /**
     * Nodes from the last path packet; rows of pathList index straight into this array.
     */
    private RewardData[] pathNodes;
    private int pathCount;
    /**
     * Set by enterTaskDetail; while true, the next 262144 flag in state 2 only clears it instead
     * of going back to the list.
     */
    private boolean backPending;
    /**
     * Written while drawing the detail view and read and reset to -1 by the next state 2 input
     * call, so a touch takes effect only after a draw has run.
     */
    private int hoverIndex = -1;
    int tabIndex = 0;
    private GameEngine host;
    // 1 task list, 2 task detail, 3 detail menu, 4 target choice, 5 path list, 6 task locations
    private int state;
    /**
     * Null when the hero had no tasks at construction, and every use except enterTaskDetail and
     * the detail states checks for that.
     */
    ButtonGroup taskList;

    TaskPanel(GameEngine host) {
        this.host = host;
        // The panel always opens on the task list.
        this.state = 1;
        int n = GameEngine.getHero().getTaskCount();
        if (n > 0) {
            // The row count n is fixed here from the hero's task count at construction time.
            this.taskList = new ButtonGroup(Tools.boxWidth, Tools.arrowX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap + 1, n, 20);
            this.taskList.setRenderer(this);
        }
    }

    // blinking corner marks around the selected entry
    private void drawFrame(CanvasGraphics g, int x, int y, int w, int h) {
        // Blinks: currentState / 2 % 2 is 1 for currentState 2 or 3, so the marks draw, and 0 for
        // 0, 1, 4 or 5, so they are skipped.
        if (this.host.currentState / 2 % 2 != 0) {
            // Outer set: two 5-pixel strokes from each of the four corners.
            g.setColorRgb(0, 252, 255);
            g.drawLine(x, y, x + 5, y);
            g.drawLine(x, y, x, y + 5);
            g.drawLine(x, y + h, x + 5, y + h);
            g.drawLine(x, y + h - 5, x, y + h);
            g.drawLine(x + w, y, x + w - 5, y);
            g.drawLine(x + w, y, x + w, y + 5);
            g.drawLine(x + w, y + h, x + w - 5, y + h);
            g.drawLine(x + w, y + h - 5, x + w, y + h);
            // Inner set in a second color, one pixel inside and 4 pixels long, so each corner
            // shows two tones.
            g.setColorRgb(0, 0, 255);
            int x1 = x + 1;
            int y1 = y + 1;
            int innerH = h - 2;
            int innerW = w - 2;
            g.drawLine(x1, y1, x1 + 4, y1);
            g.drawLine(x1, y1, x1, y1 + 4);
            g.drawLine(x1, y1 + innerH, x1 + 4, y1 + innerH);
            g.drawLine(x1, y1 + innerH - 4, x1, y1 + innerH);
            g.drawLine(x1 + innerW, y1, x1 + innerW - 4, y1);
            g.drawLine(x1 + innerW, y1, x1 + innerW, y1 + 4);
            g.drawLine(x1 + innerW, y1 + innerH, x1 + innerW - 4, y1 + innerH);
            g.drawLine(x1 + innerW, y1 + innerH - 4, x1 + innerW, y1 + innerH);
        }
    }

    /**
     * Draws the shared PopupMenu; what it shows is whatever handleTaskInput last passed to show().
     */
    private void drawPathMenu(CanvasGraphics g) {
        PopupMenu.getInstance().draw(g);
    }

    /**
     * Only the first touched tab counts, and touching the current tab does nothing. Choosing tab 1
     * sends a request and shows a wait message; the view changes only when readTaskUpdate arrives.
     */
    private void updateTabSelection() {
        // Tab i is tested at hintY + tabSpacing * i, the same place drawTabs draws it.
        int idx = 0;
        while (idx < 2) {
            if (!this.host.hitTest(Tools.hintX, Tools.hintY + Tools.tabSpacing * idx, Tools.itemWidth, Tools.itemHeight, false)) {
                ++idx;
                continue;
            }
            if (idx != this.tabIndex) {
                this.tabIndex = idx;
                // Going back to tab 0 shows the list; if the forceRedraw guide stage is on,
                // toggleAutoRoute ends it.
                if (this.tabIndex == 0) {
                    this.state = 1;
                    if (!this.host.forceRedraw) break;
                    this.toggleAutoRoute();
                    break;
                }
                Role role = GameEngine.getHero();
                // With no list the selection is -1, and that value is what gets stored and sent.
                int selectedIdx = this.taskList != null ? this.taskList.getSelectedIndex() : -1;
                // When tracking is on, the current selection is saved on the hero and sent as
                // setting 1 before the request goes out.
                if (role.taskTrackingEnabled) {
                    role.trackedTaskIndex = (short) selectedIdx;
                    this.host.sendSetting((byte) 1, selectedIdx);
                }
                this.host.requestEnemyList();
                this.host.showMessage("\u8bf7\u7a0d\u5019..", true);
                break;
            }
            break;
        }
    }

    /**
     * Same popup singleton as drawPathMenu; in state 4 it holds the target names shown by the
     * state 3 handler.
     */
    private void drawResultMenu(CanvasGraphics g) {
        PopupMenu.getInstance().draw(g);
    }

    /**
     * Callers only call this while forceRedraw or guideStep2Done is set: the first branch turns
     * the forceRedraw stage into the guideStep2Done stage (battleMode 0), and a later call with
     * only guideStep2Done set ends that stage (battleMode -1).
     */
    private void toggleAutoRoute() {
        if (this.host.forceRedraw) {
            this.host.forceRedraw = false;
            GameEngine.getHero().uiFlags[0] = false;
            this.host.sendByteInt145((byte) 7, 0);
            this.host.battleMode = 0;
            this.host.guideStep2Done = true;
            GameEngine.getHero().uiFlags[1] = true;
            this.host.sendByteInt145((byte) 8, 2);
        } else {
            this.host.guideStep2Done = false;
            this.host.battleMode = -1;
            GameEngine.getHero().uiFlags[1] = false;
            this.host.sendByteInt145((byte) 8, 0);
        }
    }

    private void drawTaskDetail(CanvasGraphics g) {
        int rewardX;
        int rewardWidth;
        int listWidth;
        int listTop;
        int statusX;
        // Layout mode 0 uses fixed coordinates, shifted by the MainCanvas offsets on wide screens;
        // mode 1 uses a smaller set; any other mode uses the unshifted mode 0 values.
        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                statusX = MainCanvas.offsetX + 254;
                listTop = MainCanvas.offsetY + 147;
                rewardX = MainCanvas.offsetX + 512;
                rewardWidth = 180;
                listWidth = 300;
            } else {
                rewardX = 512;
                rewardWidth = 180;
                listWidth = 300;
                listTop = 147;
                statusX = 254;
            }
        } else if (MainCanvas.layoutMode == 1) {
            rewardX = 291;
            rewardWidth = 168;
            listWidth = 130;
            listTop = 98;
            statusX = 194;
        } else {
            rewardX = 512;
            rewardWidth = 180;
            listWidth = 300;
            listTop = 147;
            statusX = 254;
        }
        this.host.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "\u4efb\u52a1\u76ee\u6807", 20);
        this.host.drawInfoBanner(g, Tools.cardWidth, statusX, "\u5b8c\u6210\u72b6\u6001", 20);
        this.host.drawInfoBanner(g, rewardX, Tools.cardX, "\u4efb\u52a1\u5956\u52b1", 20);
        short colX = Tools.boxWidth;
        int lineHeight = Tools.lineHeight;
        // The banners and any popup still draw before the task data arrives; only the body waits
        // for isLoaded.
        if (this.currentTask.isLoaded()) {
            g.setColor(0);
            RichText info = this.currentTask.getRewardInfo();
            int checkedCount = 0;
            // Starts one line above listTop so the first segment that begins a line moves rowY
            // down to exactly listTop.
            int rowY = listTop - lineHeight;
            for (int index = 0; index < info.size; ++index) {
                int textX;
                // A color id of -1 means the default color 0.
                if (info.colorIds[index] == -1) {
                    g.setColor(0);
                } else {
                    g.setColor(info.colorIds[index]);
                }
                // A segment that starts a line goes to colX on a new row; any other segment stays
                // on the current row at colX + widths[index]. Example: segment 0 starts a line at
                // listTop, and segment 1 with width 40 draws at colX + 40 on that same row.
                if (info.lineStarts[index]) {
                    rowY += lineHeight;
                    ++checkedCount;
                    textX = colX;
                } else {
                    textX = colX + info.widths[index];
                }
                // Text is placed one font height above rowY, so rowY marks the bottom of each row.
                g.drawString(info.texts[index], textX, rowY - Tools.getFontHeight(), 20);
                // For each target whose reward segment is this one, a touch on the text box stores
                // that target in hoverIndex for the next input call.
                for (int item = 0; item < this.currentTask.getTotal(); ++item) {
                    if (index != this.currentTask.getRewardIndex(item) || !this.host.hitTest(textX - 1, rowY - Tools.getFontHeight() - 1, Tools.getStringWidth(info.texts[index]) + 1, Tools.getFontHeight(), false)) continue;
                    this.hoverIndex = item;
                }
                // Only the segment for the current target gets the blinking frame; the bounds
                // check skips it when pathIndex is outside 0..getTotal()-1, for example when the
                // task has no targets.
                if (this.pathIndex < 0 || this.pathIndex >= this.currentTask.getTotal() || index != this.currentTask.getRewardIndex(this.pathIndex)) continue;
                this.drawFrame(g, textX - 1, rowY - Tools.getFontHeight() - 1, Tools.getStringWidth(info.texts[index]) + 1, Tools.getFontHeight());
                if (!this.host.guideStep2Done) continue;
                this.host.drawGuideArrow22(g, textX, rowY, GameEngine.helpTexts[this.host.battleMode]);
            }
            int rowsBottom = (checkedCount < 2 ? 2 : checkedCount) * lineHeight + listTop;
            String targetText = this.currentTask.getTarget();
            short targetX = Tools.cardWidth;
            int targetY = Tools.cellSize + statusX;
            Tools.drawWrappedLines(g, targetText, targetX, Tools.offsetX + targetY, listWidth, 0, Tools.lineHeight);
            // The award text is optional and is wrapped into the reward column only when present.
            if (this.currentTask.getAward() != null) {
                Tools.drawWrappedLines(g, this.currentTask.getAward(), rewardX, listTop - lineHeight, rewardWidth, 0, Tools.lineHeight);
            }
        }
        // States 3 and 4 draw the popup over the detail view rather than replacing it.
        if (this.state == 3) {
            this.drawPathMenu(g);
            if (this.host.guideStep2Done) {
                this.host.drawGuideArrow22(g, MainCanvas.offsetX + 40, GameConstants.baseLevel - 35 + MainCanvas.offsetY - PopupMenu.itemHeight * 2, GameEngine.helpTexts[this.host.battleMode]);
            }
        }
        if (this.state == 4) {
            this.drawResultMenu(g);
        }
    }

    /**
     * State 5 view: its own dialog and two banners, then the path list and a header panel.
     */
    private void drawFindPathPanel(CanvasGraphics g) {
        MainCanvas.getInstance();
        MainCanvas.drawDialog(g, "\u81ea\u52a8\u5bfb\u8def", "\u5bfb\u8def", "\u8fd4\u56de");
        this.host.drawInfoBanner(g, Tools.arrowY, Tools.cardX, "\u540d\u79f0", 20);
        this.host.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "\u5750\u6807", 20);
        if (this.pathList != null) {
            this.pathList.draw(g);
        }
        MainCanvas.drawHeaderPanel(g);
    }

    /**
     * State 6 view, drawn inside the task dialog and tabs set up by drawTaskScreen; the guide
     * arrow points one cell below the first row while forceRedraw is set.
     */
    private void drawTaskLocation(CanvasGraphics g) {
        this.host.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "\u4efb\u52a1\u540d\u79f0", 20);
        this.host.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "\u4f4d \u7f6e", 20);
        if (this.pathList != null) {
            this.pathList.draw(g);
        }
        MainCanvas.drawFooterPanel(g);
        if (this.host.forceRedraw) {
            this.host.drawGuideArrow2(g, Tools.cardY, Tools.arrowX + Tools.cellSize, GameEngine.helpTexts[this.host.battleMode]);
        }
    }

    /**
     * Changes only the view; the list selection, currentTask and pathIndex are kept.
     */
    public void resetToTaskList() {
        this.state = 1;
    }

    /**
     * Does nothing when the hero had no tasks at construction.
     */
    public void scrollTaskList(int idx) {
        if (this.taskList != null) {
            this.taskList.setSelectedIndex(idx);
        }
    }

    /**
     * Needs taskList to exist; it leaves currentTask as it is, and the state 2 code reads that
     * field. flag becomes backPending, so the next back flag in detail is absorbed.
     */
    public void enterTaskDetail(int idx, boolean flag) {
        this.state = 2;
        this.pathIndex = 0;
        this.taskList.setSelectedIndex(idx);
        backPending = flag;
    }

    /**
     * The active tab gets its own color, and each label sits tabSpacing below the one before.
     */
    public void drawTabs(CanvasGraphics g) {
        int tabY = Tools.hintY;
        for (int i = 0; i < taskTabNames.length; ++i) {
            if (i == this.tabIndex) {
                g.setColor(5242367);
            } else {
                g.setColor(11053224);
            }
            this.host.drawLabelBox(g, Tools.hintX, tabY, taskTabNames[i], 20);
            tabY += Tools.tabSpacing;
        }
    }

    @Override
    public void drawFocusedItem(CanvasGraphics g, int index, int x, int y, int w, int h, int extra) {
        // Both lists use the same small frame for their focused row.
        MainCanvas.drawFrameSmall(g, x, y, w);
    }

    @Override
    public void drawFocusedItemIn(CanvasGraphics g, int index, int x, int y, int w, int h, int extra, ButtonGroup list) {
    }

    /**
     * Wire layout: an int count, then for each node a text, a value and two ints kept as bytes, so
     * values outside -128..127 wrap (200 becomes -56).
     */
    public void readTasks(PacketReader reader) {
        this.pathCount = reader.readInt();
        this.pathNodes = new RewardData[this.pathCount];
        for (int i = 0; i < this.pathCount; ++i) {
            RewardData node = new RewardData();
            node.text = reader.readText();
            node.value = reader.readValue();
            node.level = (byte) reader.readInt();
            node.rank = (byte) reader.readInt();
            this.pathNodes[i] = node;
        }
        if (this.pathCount > 0) {
            Tools.logDebug("task go path ----");
            // The path list uses a different position and size from the location list built in
            // readTaskUpdate.
            this.pathList = new ButtonGroup(Tools.pathListX, Tools.boxX, Tools.bannerWidth, Tools.cellSize, Tools.rowGap, this.pathCount, 20);
            this.pathList.setRenderer(this);
        }
        // The view switches to state 5 whatever the count.
        this.state = 5;
    }

    @Override
    public ClickResult pollEvent() {
        // The panel raises no events this way; its input goes through handleTaskInput.
        return null;
    }

    public void drawTaskScreen(CanvasGraphics g) {
        // State 5 has its own dialog; every other state draws the task dialog, frame and tabs
        // before its own view.
        if (this.state != 5) {
            MainCanvas.getInstance();
            MainCanvas.drawDialogAtPosition(g, "\u4efb\u52a1", "\u786e\u5b9a", "\u8fd4\u56de");
            MainCanvas.drawPanelFrame(g, MainCanvas.layoutMode);
            this.drawTabs(g);
            if (this.state == 1) {
                GameEngine.getHero();
                if (this.taskList != null) {
                    this.taskList.draw(g);
                }
                MainCanvas.drawFooterPanel(g);
                // While forceRedraw is set, the arrow points at the second tab, at hintY +
                // tabSpacing.
                if (this.host.forceRedraw) {
                    this.host.drawGuideArrow2(g, 5 + Tools.boxWidth, Tools.tabSpacing + Tools.hintY, GameEngine.helpTexts[this.host.battleMode]);
                }
                if (this.host.guideStep2Done && this.host.battleMode != 0) {
                    this.host.drawGuideArrow2(g, Tools.cardY, Tools.arrowX, GameEngine.helpTexts[this.host.battleMode]);
                }
            } else if (this.state == 6) {
                this.drawTaskLocation(g);
            } else if (this.state == 2 || this.state == 3 || this.state == 4) {
                this.drawTaskDetail(g);
            }
        } else {
            this.drawFindPathPanel(g);
        }
    }

    @Override
    public void drawItem(CanvasGraphics g, int index, int x, int y, int w, int h, int extra) {
        // Row background fill; resetClip runs after it on every row.
        g.setColor(16637580);
        g.fillRect(x, y, w, h);
        Tools.resetClip(g);
    }

    @Override
    public void drawItemIn(CanvasGraphics g, int index, int x, int y, int w, int h, int extra, ButtonGroup list) {
        int rowY2;
        if (this.state == 1) {
            rowY2 = Tools.offsetX + y;
            g.setColor(0);
            // A highlighted row is drawn in a second color.
            if (list != null && list.isHighlighted(index)) {
                g.setColor(16711680);
            }
            g.drawString(GameEngine.getHero().getTask(index).getName(), x + 20, rowY2, 20);
        } else if (this.state == 5) {
            rowY2 = Tools.offsetX + y;
            g.setColor(0);
            if (list != null && list.isHighlighted(index)) {
                g.setColor(16711680);
            }
            g.drawString(this.pathNodes[index].text, x, rowY2, 20);
            g.drawString("(" + Integer.toString(this.pathNodes[index].level) + "," + Integer.toString(this.pathNodes[index].rank) + ")", Tools.cardHeight, rowY2, 20);
        } else if (this.state == 6) {
            rowY2 = Tools.offsetX + y;
            g.setColor(0);
            if (list != null && list.isHighlighted(index)) {
                g.setColor(16711680);
            }
            g.drawString(this.pathNodes[index].text, x, rowY2, 20);
            String s = this.host.getPetName(this.pathNodes[index].value);
            if (s != null) {
                g.drawString(s, Tools.cardHeight, rowY2, 20);
            }
        }
    }

    /**
     * Same wire layout as readTasks, but this opens the task location view, state 6, on tab 1.
     * It also ends the wait started in updateTabSelection.
     */
    public void readTaskUpdate(PacketReader reader) {
        this.pathCount = reader.readInt();
        this.pathNodes = new RewardData[this.pathCount];
        for (int i = 0; i < this.pathCount; ++i) {
            RewardData node = new RewardData();
            node.text = reader.readText();
            node.value = reader.readValue();
            node.level = (byte) reader.readInt();
            node.rank = (byte) reader.readInt();
            this.pathNodes[i] = node;
        }
        if (this.pathCount > 0) {
            // Location list geometry; it shares the banner height used by the task list.
            this.pathList = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, this.pathCount, 20);
            this.pathList.setRenderer(this);
        }
        this.state = 6;
        this.tabIndex = 1;
        this.host.cancelWait();
        // During the forceRedraw guide stage, battleMode 3 picks the helpTexts entry that the
        // arrows show.
        if (this.host.forceRedraw) {
            this.host.battleMode = 3;
        }
    }

    /**
     * Returns true when this call consumed the input, and false otherwise, including when the
     * chosen task has no targets.
     */
    public boolean handleTaskInput() {
        boolean handled = true;
        // The host buffer is not flushed in the popup states 3 and 4.
        if (this.state != 4 && this.state != 3) {
            this.host.flushBuffer();
        }
        // Tab touches are handled on every call before the state check, so a tab switch can change
        // the state this same call acts on.
        this.updateTabSelection();
        Role role = GameEngine.getHero();
        if (this.state == 1) {
            if (this.taskList != null) {
                ClickResult r = this.taskList.handleKey(MainCanvas.getInstance().heroState);
                if (r.type == 2) {
                    Role role2 = GameEngine.getHero();
                    int idx = r.value;
                    // The range check uses the hero's current task count, which can differ from
                    // the list's fixed row count.
                    if (idx >= 0 && idx < role2.getTaskCount()) {
                        this.state = 2;
                        this.pathIndex = 0;
                        TaskInfo task = role2.getTask(idx);
                        // When the details aren't ready, a request goes out with the task id; the
                        // detail body stays blank until isLoaded holds.
                        if (!task.isReady()) {
                            Tools.logDebug("taskd t req infotask !!!");
                            this.host.sendShortValue38(task.getId());
                        }
                        this.currentTask = task;
                        if (this.host.guideStep2Done) {
                            this.host.battleMode = 5;
                        }
                    }
                } else if (r.type == 1) {
                    if (role.taskTrackingEnabled) {
                        role.trackedTaskIndex = (short) r.value;
                        this.host.sendSetting((byte) 1, r.value);
                    }
                    return handled;
                }
            } else if (this.host.hasFlag(262144) || this.host.hasFlag(131072)) {
                return handled;
            }
        } else if (this.state == 2) {
            // The list selection is read here because it is the index sent as the tracking setting
            // when navigating.
            int selected = this.taskList.getSelectedIndex();
            // Until the task loads, only flag 262144 acts: it clears backPending, or else goes
            // back to the list.
            if (!this.currentTask.isLoaded()) {
                if (this.host.hasFlag(262144)) {
                    if (this.backPending) {
                        this.backPending = false;
                        return handled;
                    }
                    this.state = 1;
                }
            } else {
                // true when the touched entry was already the selected one
                boolean moved;
                // Example: with pathIndex 0, touching target 2 only selects it (pathIndex 2, moved
                // false); touching target 2 again sets moved and navigates below.
                if (this.hoverIndex >= 0) {
                    if (this.pathIndex != this.hoverIndex) {
                        this.pathIndex = this.hoverIndex;
                        moved = false;
                    } else {
                        moved = true;
                    }
                    this.hoverIndex = -1;
                } else {
                    moved = false;
                }
                // Opens a two-entry popup and enters state 3. In layout 0 on a normal screen it
                // sits at x 10, y 415 - 2 * itemHeight. Any other layout opens no menu but still
                // enters state 3.
                if (this.host.hasFlag(131072)) {
                    this.state = 3;
                    int menuX;
                    int n;
                    if (MainCanvas.layoutMode == 0) {
                        menuX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 10;
                        if (MainCanvas.isWideScreen) {
                            n = MainCanvas.offsetY;
                        } else {
                            n = 0;
                        }
                        int menuY = 415 + n - PopupMenu.itemHeight * 2;
                        PopupMenu.getInstance().show(menuX, menuY, new String[]{"\u81ea\u52a8\u5bfb\u8def", "\u53d6\u6d88\u4efb\u52a1"}, false);
                    } else if (MainCanvas.layoutMode == 1) {
                        n = 279 - PopupMenu.itemHeight * 2;
                        PopupMenu.getInstance().show(10, n, new String[]{"\u81ea\u52a8\u5bfb\u8def", "\u53d6\u6d88\u4efb\u52a1"}, false);
                    }
                    if (this.host.guideStep2Done) {
                        this.toggleAutoRoute();
                    }
                } else if (this.host.hasFlag(262144)) {
                    if (this.backPending) {
                        this.backPending = false;
                        return handled;
                    }
                    this.state = 1;
                    if (this.host.guideStep2Done) {
                        this.toggleAutoRoute();
                    }
                } else if (this.host.hasFlag(8192)) {
                    if (this.pathIndex > 0) {
                        --this.pathIndex;
                    }
                } else if (this.host.hasFlag(16384) && this.pathIndex < this.currentTask.getTotal() - 1) {
                    ++this.pathIndex;
                }
                // Navigates to the current target's three item values, and sets the guide target
                // only when the hero has an active task. A task with no targets returns false
                // before any setting is sent.
                if (moved || this.host.hasFlag(65536)) {
                    if (this.host.guideStep2Done) {
                        this.toggleAutoRoute();
                    }
                    Role role2 = GameEngine.getHero();
                    if (this.currentTask.getTotal() == 0) {
                        return false;
                    }
                    if (role2.taskTrackingEnabled) {
                        role2.trackedTaskIndex = (short) selected;
                        this.host.sendSetting((byte) 1, selected);
                    }
                    this.host.navigateTo(this.currentTask.getItemValue1(this.pathIndex), this.currentTask.getItemValue2(this.pathIndex), this.currentTask.getItemValue3(this.pathIndex));
                    if (GameEngine.getHero().findActiveTask() != null) {
                        this.host.setGuideTarget(this.currentTask.getItemValue1(this.pathIndex), this.currentTask.getItemValue2(this.pathIndex), this.currentTask.getItemValue3(this.pathIndex));
                    }
                    return handled;
                }
            }
        } else if (this.state == 3) {
            // Popup entry 0 navigates to a target and entry 1 calls sendSetRate with the task id;
            // result type 1 goes back to detail.
            ClickResult r = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (r.type == 2) {
                TaskInfo task = role.getTask(this.taskList.getSelectedIndex());
                if (r.value == 0) {
                    GameEngine.getHero();
                    int count = task.getTotal();
                    if (count != 0) {
                        // One target navigates at once, several open a second popup of target
                        // names in state 4, and zero targets do nothing.
                        if (count == 1) {
                            this.host.navigateTo(task.getItemValue1(0), task.getItemValue2(0), task.getItemValue3(0));
                            if (GameEngine.getHero().findActiveTask() == null) return handled;
                            this.host.setGuideTarget(task.getItemValue1(0), task.getItemValue2(0), task.getItemValue3(0));
                            return handled;
                        }
                        // Centers the popup: with activeCount 480 the left edge is (480 - 110) >>
                        // 1 = 185, and with baseLevel 400 and three names the top is (400 - 90) >>
                        // 1 = 155.
                        int menuX = GameConstants.activeCount - 110 >> 1;
                        int n = task.getTotal();
                        String[] names = new String[n];
                        for (int j = 0; j < n; ++j) {
                            names[j] = task.getItemName(j);
                        }
                        int menuY = GameConstants.baseLevel - n * 30 >> 1;
                        PopupMenu.getInstance().show(menuX, menuY, names, true);
                        this.state = 4;
                    }
                } else if (r.value == 1) {
                    GameEngine.getHero();
                    this.host.sendSetRate(task.getId());
                    return handled;
                }
            } else if (r.type == 1) {
                this.state = 2;
            }
        } else if (this.state == 4) {
            // r.value is the chosen target index in the order of the names given to the popup in
            // state 3.
            ClickResult r = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (r.type == 2) {
                TaskInfo task = GameEngine.getHero().getTask(this.taskList.getSelectedIndex());
                this.host.navigateTo(task.getItemValue1(r.value), task.getItemValue2(r.value), task.getItemValue3(r.value));
                if (GameEngine.getHero().findActiveTask() != null) {
                    this.host.setGuideTarget(task.getItemValue1(r.value), task.getItemValue2(r.value), task.getItemValue3(r.value));
                }
                return handled;
            }
            if (r.type == 1) {
                this.state = 2;
            }
        } else if (this.state == 5 || this.state == 6) {
            // States 5 and 6 share input: choosing a node navigates to its value, level and rank
            // and stores level and rank as the host's auto path position.
            if (this.pathList != null) {
                ClickResult r = this.pathList.handleKey(MainCanvas.getInstance().heroState);
                if (r.type == 2) {
                    Tools.logDebug("task hand  press ok!");
                    int idx = r.value;
                    // Only the upper bound is checked before the node index is used.
                    if (idx < this.pathNodes.length) {
                        this.host.navigateTo(this.pathNodes[idx].value, this.pathNodes[idx].level, this.pathNodes[idx].rank);
                        this.host.autoPathX = this.pathNodes[idx].level;
                        this.host.autoPathY = this.pathNodes[idx].rank;
                        if (GameEngine.getHero().findActiveTask() != null) {
                            this.host.setGuideTarget(this.pathNodes[idx].value, this.pathNodes[idx].level, this.pathNodes[idx].rank);
                        }
                    }
                    // Choosing a node or a type 1 result both end the forceRedraw guide stage.
                    if (this.host.forceRedraw) {
                        this.toggleAutoRoute();
                    }
                    return handled;
                }
                if (r.type == 1) {
                    if (this.host.forceRedraw) {
                        this.toggleAutoRoute();
                    }
                    return handled;
                }
            } else if (this.host.hasFlag(131072) || this.host.hasFlag(262144)) {
                return handled;
            }
        }
        // Input that none of the branches above consumed reports false.
        return false;
    }
}
