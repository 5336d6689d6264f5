/*
 * Shows a social panel with four tabs (friends, spouses, master–apprentice, blacklist) above a
 * scrolling list of player rows. Server replies fill the rows through loadFromPacket,
 * loadHotMasterPacket, loadHotFuqiPacket or loadBlacklist; each rebuilds entries, selectedTab and
 * the ButtonGroup scroll list, which calls back into drawItem and drawItemIn for each row.
 * addEntry, removeEntryById and updateEntry patch the rows in place. handleInput and
 * handleInputSimple switch tabs by sending a request and showing a wait message that the loaders
 * cancel, and open a PopupMenu for a picked row whose choices send commands about that player.
 */
package unnamed;

class HotListPanel implements BattleRenderer {
    /**
     * The array index equals selectedTab, and both drawTabs and the hit-test loops in the input
     * handlers assume exactly four tabs.
     */
    static final String[] tabNames = {
        "好友",
        "夫妻",
        "师徒",
        "黑名单"
    };
    /**
     * Set to null whenever the list is empty or the spouse tab is requested; draw and the list
     * branch of the input handlers check for null first.
     */
    ButtonGroup scrollList;
    private int selectedTab;
    /**
     * Only the first entryCount slots are live: removeEntry lowers the count without shrinking the
     * array, so slots past it can hold stale rows.
     */
    private FriendEntry[] entries;
    private int entryCount;
    /**
     * Row index in entries, or -1 when there are no rows.
     */
    private int selectedEntry;
    /**
     * While true, the input handlers send input to the PopupMenu instead of the list, and draw
     * paints the popup over the panel.
     */
    private boolean showingMenu;
    private GameEngine screen;

    public HotListPanel(final GameEngine screen) {
        super();
        this.screen = screen;
    }

    private void removeEntry(final int index) {
        // Shifts every later row one slot left to close the gap, e.g. removing index 1 of [A, B,
        // C] gives [A, C] with entryCount 2.
        for (int i = index; i < this.entryCount - 1; ++i) {
            this.entries[i] = this.entries[i + 1];
        }
        --this.entryCount;
        // With no rows left, the scroll list is dropped entirely rather than kept at size zero.
        if (this.entryCount == 0) {
            this.selectedEntry = -1;
            this.scrollList = null;
        }
        // Keeps the selection in range: removing the last of 3 rows while row 2 is selected moves
        // the selection to row 1. When the list just emptied, -1 is not >= 0, so it stays -1.
        if (this.selectedEntry >= this.entryCount) {
            --this.selectedEntry;
        }
        if (this.scrollList != null) {
            this.scrollList.setTotalCount(this.entryCount);
        }
    }

    /** Removes the row of this player, if listed (a friend removed, 112). */
    void removeEntryById(final int id) {
        // Stops at the first row with a matching id, so only one row is removed even if the id
        // appears twice.
        for (int i = 0; i < this.entryCount; ++i) {
            if (this.entries[i].id == id) {
                this.removeEntry(i);
                if (this.scrollList != null) {
                    this.scrollList.setTotalCount(this.entryCount);
                }
                return;
            }
        }
    }

    /** Adds a row (a friend added, 111), growing the list by one. */
    void addEntry(final FriendEntry e) {
        // Grows by exactly one slot, which leaves entries[entryCount] free for insertEntry to
        // shift rows into.
        final FriendEntry[] grown = new FriendEntry[this.entryCount + 1];
        if (this.entryCount > 0) {
            System.arraycopy(this.entries, 0, grown, 0, this.entryCount);
        }
        this.entries = grown;
        this.insertEntry(e);
        // The first row of an empty panel creates the scroll list and selects row 0; later rows
        // only update its total.
        if (this.scrollList == null) {
            this.selectedEntry = 0;
            (this.scrollList = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, this.entryCount, 20)).setRenderer(this);
        }
        else {
            this.scrollList.setTotalCount(this.entryCount);
        }
    }

    /** Sets a listed player's place and online state (113). */
    void updateEntry(final int id, final int location, final int status) {
        // Every row with this id is updated, and no row is moved, even when the status changes
        // between zero and non-zero.
        for (int i = 0; i < this.entryCount; ++i) {
            if (this.entries[i].id == id) {
                this.entries[i].location = location;
                this.entries[i].status = status;
            }
        }
    }

    private void insertEntry(final FriendEntry e) {
        if (e.status != 0) {
            // entries with a non-zero status go before the first one with status 0, or at the front
            int i = 0;
            while (i < this.entryCount) {
                if (this.entries[i].status == 0) {
                    break;
                }
                ++i;
            }
            // When no status-zero row exists, the new row goes to the very front instead of after
            // the other non-zero rows.
            if (i >= this.entryCount) {
                i = 0;
            }
            // Shifts rows i..entryCount-1 up one slot, e.g. [X(2), Y(0)] plus Z(5) finds Y at i =
            // 1 and gives [X, Z, Y].
            for (int j = this.entryCount - 1; j >= i; --j) {
                this.entries[j + 1] = this.entries[j];
            }
            this.entries[i] = e;
            ++this.entryCount;
        }
        else {
            // Status-zero rows are appended at the end.
            this.entries[this.entryCount++] = e;
        }
    }

    private void drawDialog(final CanvasGraphics g) {
        PopupMenu.getInstance().draw(g);
    }

    private void drawTabs(final CanvasGraphics g) {
        // Tabs start at hintY and step by hintWidth, the same step the input handlers use for
        // their tab hit boxes.
        int tx = Tools.hintY;
        for (int i = 0; i < HotListPanel.tabNames.length; ++i) {
            if (this.selectedTab == i) {
                g.setColor(5242367);
            }
            else {
                g.setColor(11053224);
            }
            this.screen.drawLabelBox(g, Tools.hintX, tx, HotListPanel.tabNames[i], 20);
            tx += Tools.hintWidth;
        }
    }

    public void draw(final CanvasGraphics g) {
        MainCanvas.getInstance();
        MainCanvas.drawDialogAtPosition(g, "社交", "确定", "返回");
        MainCanvas.drawPanelFrame(g, MainCanvas.layoutMode);
        this.drawTabs(g);
        // The heading over the score column depends on the screen mode: mode 26 gets one label,
        // every other mode the other.
        if (GameEngine.screenMode == 26) {
            this.screen.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "仇恨度", 20);
        }
        else {
            this.screen.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "友好度", 20);
        }
        this.screen.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "玩家名称", 20);
        this.screen.drawInfoBanner(g, Tools.cardY, Tools.cardX, "当前位置", 20);
        // Rows are drawn only when a list exists; the footer follows, and the popup comes last so
        // that it overlays everything.
        if (this.scrollList != null) {
            this.scrollList.draw(g);
        }
        MainCanvas.drawFooterPanel(g);
        if (this.showingMenu) {
            this.drawDialog(g);
        }
    }

    @Override
    public void drawFocusedItem(final CanvasGraphics g, final int index, final int x, final int y, final int w, final int h, final int state) {
        MainCanvas.drawFrameSmall(g, x, y, w);
    }

    @Override
    public void drawFocusedItemIn(final CanvasGraphics g, final int index, final int x, final int y, final int w, final int h, final int state, final ButtonGroup sl) {
    }

    public void loadFromPacket(final PacketReader pkt) {
        // Each record is read in the order id, name, location (short), status, role; entries is
        // sized to exactly count.
        final byte count = pkt.readByte();
        this.entries = new FriendEntry[count];
        this.entryCount = 0;
        for (int i = 0; i < count; ++i) {
            final FriendEntry e = new FriendEntry();
            e.id = pkt.readInt();
            e.name = pkt.readString();
            e.location = pkt.readShort();
            e.status = pkt.readNumber();
            e.role = pkt.readNumber();
            // Sorting through insertEntry puts rows with a non-zero status ahead of those with
            // status zero.
            this.insertEntry(e);
        }
        // Always resets the tab to 0; loadBlacklist reuses this method and overrides the tab
        // afterwards.
        this.selectedTab = 0;
        this.selectedEntry = -1;
        if (this.entryCount > 0) {
            this.selectedEntry = 0;
        }
        // Sized to count, which equals entryCount here because every record is inserted.
        if (count != 0) {
            (this.scrollList = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, count, 20)).setRenderer(this);
        }
        else {
            this.scrollList = null;
        }
        // Clears the wait message that a tab switch shows in the input handlers.
        this.screen.cancelWait();
    }

    public boolean handleInput() {
        boolean handled = false;
        if (!this.showingMenu) {
            // Tab hit boxes all share x hintX and sit hintWidth apart in y. Only a tab different
            // from the current one sends a request, and the new tab takes effect before the reply
            // arrives.
            for (int i = 0; i < 4; ++i) {
                if (this.screen.hitTest(Tools.hintX, Tools.hintY + Tools.hintWidth * i, Tools.itemWidth, Tools.itemHeight, false)) {
                    if (i != this.selectedTab) {
                        this.selectedTab = i;
                        if (this.selectedTab == 0) {
                            this.screen.sendEmpty42();
                        }
                        else if (this.selectedTab == 1) {
                            // The spouse tab drops the old list at once; the other tabs keep
                            // showing their old rows until their reply replaces them.
                            this.scrollList = null;
                            this.screen.sendEmpty117();
                        }
                        else if (this.selectedTab == 2) {
                            this.screen.sendEmpty109();
                        }
                        else if (this.selectedTab == 3) {
                            this.screen.sendEmpty121();
                        }
                        this.screen.showMessage("请稍候..", true);
                    }
                    // Stops at the first tab hit, so one call switches at most one tab.
                    break;
                }
            }
            this.screen.flushBuffer();
            if (this.entryCount == 0) {
                // With an empty list, flag 131072 or 262144 leaves the panel. If activeMenu is
                // set, the screen mode also goes back to 3 with mode2 = 0.
                if (this.screen.hasFlag(131072) || this.screen.hasFlag(262144)) {
                    this.selectedEntry = -1;
                    if (this.screen.activeMenu != null) {
                        GameEngine.screenMode = 3;
                        this.screen.activeMenu.mode2 = 0;
                        return true;
                    }
                    return true;
                }
            }
            else if (this.scrollList != null) {
                // The scroll list reads the current input itself; result type 2 picks a row and
                // type 1 leaves the panel.
                final ClickResult ir = this.scrollList.handleKey(MainCanvas.getInstance().heroState);
                if (ir.type == 2) {
                    // When another menu is waiting for a target, the picked row's id and name go
                    // to it instead of opening the popup.
                    if (this.screen.activeMenu != null) {
                        this.screen.activeMenu.optionCount = this.entries[ir.value].id;
                        this.screen.activeMenu.targetName = this.entries[ir.value].name;
                        GameEngine.screenMode = 3;
                        this.screen.activeMenu.mode2 = 0;
                        return true;
                    }
                    this.showingMenu = true;
                    // The popup's y follows the row's visible position; with a relative index of 2
                    // and a cellSize of 40 it would be 170 + 80 = 250.
                    final int tx = 170 + this.scrollList.getRelativeIndex() * Tools.cellSize;
                    String deleteLabel = null;
                    // Only screen modes 19 and 26 get a delete label for the fourth menu item.
                    if (GameEngine.screenMode == 19) {
                        deleteLabel = "删除好友";
                    }
                    else if (GameEngine.screenMode == 26) {
                        deleteLabel = "删除黑名";
                    }
                    final String[] menuItems = { "信息查询", "发送信件", "查看店铺", deleteLabel };
                    PopupMenu.getInstance().show(300, tx, menuItems, true);
                }
                else if (ir.type == 1) {
                    // In nearby mode the panel leaves to screen mode 0 and returns false rather
                    // than true.
                    if (this.screen.friendPanel.nearbyMode) {
                        GameEngine.screenMode = 0;
                        Tools.logDebug("hotlist line press s2!!");
                        return handled;
                    }
                    else if (this.screen.activeMenu != null) {
                        GameEngine.screenMode = 3;
                        this.screen.activeMenu.mode2 = 0;
                        Tools.logDebug("hotlist line press s2!!");
                        return true;
                    }
                    Tools.logDebug("hotlist line press s2!!");
                    // Leaving the panel clears the row selection.
                    this.selectedEntry = -1;
                    return true;
                }
            }
        }
        else {
            final ClickResult ir = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            // The row the popup acts on is the scroll list's selected index into entries.
            final int pcIndex = this.scrollList.getSelectedIndex();
            if (ir.type == 2) {
                // Values follow the order of menuItems: 0 queries info, 1 sends a letter, 2 views
                // the shop, 3 deletes.
                if (ir.value == 0) {
                    this.screen.sendCommandTwenty(3, this.entries[pcIndex].id);
                    handled = true;
                }
                else if (ir.value == 1) {
                    this.screen.sendNamed(this.entries[pcIndex].id, this.entries[pcIndex].name);
                    handled = true;
                }
                else if (ir.value == 2) {
                    this.screen.sendInt50(this.entries[pcIndex].id);
                    handled = true;
                }
                else if (ir.value == 3) {
                    // Delete sends the mode's own command, closes the popup and drops the row
                    // locally without waiting for a reply. Choices 0–2 leave the popup open.
                    if (GameEngine.screenMode == 19) {
                        this.showingMenu = false;
                        this.screen.sendInt44(this.entries[pcIndex].id);
                        this.removeEntry(pcIndex);
                    }
                    else if (GameEngine.screenMode == 26) {
                        this.showingMenu = false;
                        this.screen.sendInt123(this.entries[pcIndex].id);
                        this.removeEntry(pcIndex);
                    }
                }
            }
            else if (ir.type == 1) {
                // Type 1 only closes the popup, with no command sent.
                this.showingMenu = false;
            }
        }
        return handled;
    }

    @Override
    public ClickResult pollEvent() {
        return null;
    }

    @Override
    public void drawItem(final CanvasGraphics g, final int index, final int x, final int y, final int w, final int h, final int state) {
        // Each row gets the same solid background; the text comes from drawItemIn.
        g.setColor(16637580);
        g.fillRect(x, y, w, h);
    }

    @Override
    public void drawItemIn(final CanvasGraphics g, final int index, final int x, final int y, final int w, final int h, final int state, final ButtonGroup sl) {
        // Tabs 0 and 3 show the name, then a place column driven by status, then role as a number
        // in the score column.
        if (this.selectedTab == 0 || this.selectedTab == 3) {
            final int drawX = x + 10;
            final int drawY = y + Tools.offsetX;
            g.setColor(0);
            g.drawString(this.entries[index].name, drawX, drawY, 20);
            final short drawX2 = Tools.cardY;
            // A status of 0 shows the offline label; otherwise getPetName maps status to a text,
            // and nothing is drawn if it returns null.
            if (this.entries[index].status == 0) {
                g.drawString("离线", drawX2, drawY, 20);
            }
            else {
                final String pn = this.screen.getPetName(this.entries[index].status);
                if (pn != null) {
                    g.drawString(pn, drawX2, drawY, 20);
                }
            }
            final short drawX3 = Tools.cardHeight;
            g.drawString(Integer.toString(this.entries[index].role), drawX3, drawY, 20);
        }
        else if (this.selectedTab == 2 || this.selectedTab == 1) {
            final int drawY2 = y + Tools.offsetX;
            g.setColor(0);
            String txt = "";
            if (this.selectedTab == 2) {
                // Role 0 gets the master tag on tab 2 and the husband tag on tab 1; any other role
                // gets apprentice or wife.
                if (this.entries[index].role == 0) {
                    txt = "[师]" + this.entries[index].name;
                }
                else {
                    txt = "[徒]" + this.entries[index].name;
                }
            }
            else if (this.entries[index].role == 0) {
                txt = "[夫]" + this.entries[index].name;
            }
            else {
                txt = "[妻]" + this.entries[index].name;
            }
            g.drawString(txt, x + 10, drawY2, 20);
            final short drawX4 = Tools.cardY;
            if (this.entries[index].location == 0) {
                g.drawString("离线", drawX4, drawY2, 20);
            }
            else {
                final String petName = this.screen.getPetName(this.entries[index].location);
                if (petName != null) {
                    g.drawString(petName, drawX4, drawY2, 20);
                }
            }
            final short drawX5 = Tools.cardHeight;
            g.drawString(Integer.toString(this.entries[index].status), drawX5, drawY2, 20);
        }
    }

    public void loadHotMasterPacket(final PacketReader pkt) {
        // Records here are read in the order role (short), id, name, location, status, which
        // differs from loadFromPacket.
        final byte count = pkt.readByte();
        this.entries = new FriendEntry[count];
        this.entryCount = 0;
        for (int i = 0; i < count; ++i) {
            final FriendEntry e = new FriendEntry();
            e.role = pkt.readShort();
            e.id = pkt.readInt();
            e.name = pkt.readString();
            Tools.logDebug("hotlist name = " + e.name);
            e.location = pkt.readNumber();
            e.status = pkt.readNumber();
            this.insertEntry(e);
        }
        // Sets tab 2, so drawItemIn uses the master–apprentice layout for these rows.
        this.selectedTab = 2;
        this.selectedEntry = -1;
        if (this.entryCount > 0) {
            this.selectedEntry = 0;
        }
        if (count != 0) {
            (this.scrollList = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, this.entries.length, 20)).setRenderer(this);
        }
        else {
            this.scrollList = null;
        }
        this.screen.cancelWait();
        Tools.logDebug("hot master cancelWait ---- ");
    }

    public void loadHotFuqiPacket(final PacketReader pkt) {
        // The wait is cancelled before anything is read, so it clears even when the reply is
        // empty.
        this.screen.cancelWait();
        Tools.logDebug("hot fuqi cancelWait ---- ");
        this.selectedTab = 1;
        final byte count = pkt.readByte();
        // An empty reply clears the rows and the list but leaves the entries array as it was;
        // entryCount 0 keeps those rows hidden.
        if (count == 0) {
            this.entryCount = 0;
            this.selectedEntry = -1;
            this.selectedTab = 1;
            this.scrollList = null;
        }
        else {
            // A non-zero count always yields exactly one record, read in the same field order as
            // loadHotMasterPacket; insertEntry is bypassed.
            this.entryCount = 1;
            this.selectedEntry = 0;
            (this.scrollList = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, 1, 20)).setRenderer(this);
            this.entries = new FriendEntry[1];
            final FriendEntry e = new FriendEntry();
            e.role = pkt.readShort();
            e.id = pkt.readInt();
            e.name = pkt.readString();
            e.location = pkt.readNumber();
            e.status = pkt.readNumber();
            this.entries[0] = e;
        }
    }

    /**
     * Same tab and list handling as handleInput, but without flushBuffer, without the hand-off to
     * activeMenu or nearby mode, and with a three-item popup that has no delete.
     */
    public boolean handleInputSimple() {
        boolean handled = false;
        if (!this.showingMenu) {
            for (int i = 0; i < 4; ++i) {
                if (this.screen.hitTest(Tools.hintX, Tools.hintY + Tools.hintWidth * i, Tools.itemWidth, Tools.itemHeight, false)) {
                    if (i != this.selectedTab) {
                        this.selectedTab = i;
                        if (this.selectedTab == 0) {
                            this.screen.sendEmpty42();
                        }
                        else if (this.selectedTab == 1) {
                            this.scrollList = null;
                            this.screen.sendEmpty117();
                        }
                        else if (this.selectedTab == 2) {
                            this.screen.sendEmpty109();
                        }
                        else if (this.selectedTab == 3) {
                            this.screen.sendEmpty121();
                        }
                        this.screen.showMessage("请稍候..", true);
                    }
                    break;
                }
            }
            // With an empty list, flag 131072 or 262144 only clears the selection and returns
            // true.
            if (this.entryCount == 0) {
                if (this.screen.hasFlag(131072) || this.screen.hasFlag(262144)) {
                    this.selectedEntry = -1;
                    return true;
                }
            }
            else if (this.scrollList != null) {
                final ClickResult ir = this.scrollList.handleKey(MainCanvas.getInstance().heroState);
                if (ir.type == 2) {
                    this.showingMenu = true;
                    final int tx = 170 + this.scrollList.getRelativeIndex() * Tools.cellSize;
                    final String[] menuItems = { "信息查询", "发送信件", "查看店铺" };
                    PopupMenu.getInstance().show(300, tx, menuItems, true);
                }
                else if (ir.type == 1) {
                    this.selectedEntry = -1;
                    return true;
                }
            }
        }
        else {
            // Only choices 0–2 exist here; type 1 closes the popup.
            final ClickResult ir = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            final int pcIndex = this.scrollList.getSelectedIndex();
            if (ir.type == 2) {
                if (ir.value == 0) {
                    this.screen.sendCommandTwenty(3, this.entries[pcIndex].id);
                    handled = true;
                }
                else if (ir.value == 1) {
                    this.screen.sendNamed(this.entries[pcIndex].id, this.entries[pcIndex].name);
                    handled = true;
                }
                else if (ir.value == 2) {
                    this.screen.sendInt50(this.entries[pcIndex].id);
                    handled = true;
                }
            }
            else if (ir.type == 1) {
                this.showingMenu = false;
            }
        }
        return handled;
    }

    public void loadBlacklist(final PacketReader pkt) {
        // The tab is set after loading because loadFromPacket always resets it to 0.
        this.loadFromPacket(pkt);
        this.selectedTab = 3;
    }
}
