/*
 * Runs the in-game mail screens: a mailbox of mails whose entries are laid out as text and
 * emoticons, a send form with two item slots, a gold field and a message, recipient choice from
 * friend or nearby-player lists, and a list of received attachment records. One int state decides
 * what draw renders and what updateState handles each frame. A second int mode tracks popups and
 * pickers inside the send form and the attachment list. Mails sit in a packed array of at most 50
 * SpriteGroup objects, mirrored in the store reached through GameEngine.connection.account. Packet
 * loaders and entry points such as openMailbox, show, setAttachments and addMail set the state
 * that the next frame draws and handles.
 */
package unnamed;

/**
 * Serves as the BattleRenderer for every ButtonGroup and ListLine it creates (setRenderer(this)),
 * so the row-drawing callbacks below branch on state to know which list they are painting.
 */
class MailSystem implements BattleRenderer {
    /**
     * Static layout values set by the constructor from MainCanvas.layoutMode; handleMailMenu
     * passes them to the detail scroller as its touch slop and first init argument.
     */
    static int frameWidth;
    static int listHeight;
    /**
     * -1 is idle (draw paints nothing and updateState returns false); 0 mailbox list, 1 mail
     * popup, 2 mail detail, 3 recipient menu, 4 nearby-player list, 5 friend list, 6 send form, 7
     * attachment list, 8 attachment detail.
     */
    private int state;
    private int listIndex;
    /**
     * Index of the highlighted tab among the three tabNames; drawTabs colours it and updateTabs
     * changes it.
     */
    int tabIndex;
    /**
     * Parallel arrays filled together by setAttachments and indexed by the mailList selection in
     * states 7 and 8; all share length entryCount.
     */
    private String[] memos;
    private int[] moneyAmounts;
    private int[] remainSeconds;
    public String[] senderNames;
    private int[] attachIds;
    public int[] itemIds;
    /**
     * Recipient set by show(); a positive targetId takes precedence over targetName when
     * handleSend sends.
     */
    private int targetId;
    private String targetName;
    private int entryCount;
    /**
     * Sub-mode inside a state. On the send form, 0 is the plain form, 1 the gold input popup and 4
     * the item picker. In the attachment list, 6 means its popup menu is open.
     */
    private int mode;

    /**
     * When true the recipient menu has three rows instead of four, row labels shift, and a friend
     * pick opens the send form instead of calling sendNamed; handleSend clears it every frame.
     */
    public boolean nearbyMode;

    /**
     * Message text from setContent; a non-empty letter counts as one attachment, and null is sent
     * as an empty string.
     */
    private String letter;
    /**
     * Focused field on the send form: 0 and 1 are the item slots, 2 the gold field, 3 the input
     * button.
     */
    private byte selSlot;
    /**
     * Two item slots. A slot with flag 0 holds a pack index in type and a quantity in level, and
     * that quantity has already been subtracted from the pack item.
     */
    private RecordEntry[] attachSlots;
    private int gold;
    /**
     * How many of item slot 0, item slot 1, gold and letter are set, so 0 to 4; sending is refused
     * at 0.
     */
    private byte attachCount;
    /**
     * Recomputed every frame of the send form: 3000 per filled item slot plus 5% of gold, with
     * integer division.
     */
    private int postage;
    /**
     * True while a MessageDialog is shown from showError; handleSend then only waits for that
     * dialog to be dismissed.
     */
    private boolean sending;
    private int mailCount;
    /**
     * Packed array of capacity 50, created lazily by request, addMail or receiveMailRead; entries
     * 0..mailCount-1 are non-null and the rest are null.
     */
    private SpriteGroup[] mails;
    private SpriteGroup curMail;
    /**
     * Entry index drawDetail starts from, counting down to 0; set to the last entry when a mail is
     * opened or grows while open.
     */
    private int mailTop;
    private int pageIndex;
    /**
     * Sprite sheet with two 34x32 frames side by side, reloaded by every openMailbox.
     */
    private Picture mailIcon;
    private ItemSelector itemPicker;
    private Item[][] attachItems;
    private int[][] attachCounts;
    /**
     * Reused for the mailbox list in states 0 to 2 and for the attachment list in states 7 and 8;
     * null when the list would be empty.
     */
    public ButtonGroup mailList;
    /**
     * Built by both loadMailPacket and loadHotPacket, so it holds whichever list arrived last;
     * null for an empty list.
     */
    public ButtonGroup friendList;
    ListLine targetList;
    private FriendEntry[] friends;
    private GameEngine ui;
    /**
     * Row focused by the touch and flag handling in handleMailMenu, kept within 0..5.
     */
    private int cursorRow;
    ScrollBar scroller;
    /**
     * Three labels, matching the three hit areas tested in updateTabs.
     */
    static String[] tabNames = new String[]{"发送信件", "查看信件", "GM信箱"};
    /**
     * In normal mode rows 0 to 3 use these labels directly; in nearby mode row 0 uses label 0 and
     * rows 1 and 2 use labels 2 and 3.
     */
    String[] nearTabLabels = new String[]{"好友列表", "附近玩家", "名称查询", "ID查询"};

    MailSystem(GameEngine engine) {
        this.targetName = "";
        this.nearbyMode = false;
        this.ui = engine;
        // Starts idle, so nothing is drawn or handled until an entry point sets a state.
        this.state = -1;
        this.listIndex = -1;
        if (mailCount > 0) {
            this.listIndex = 0;
        }

        if (this.scroller == null) {
            this.scroller = new ScrollBar();
        }

        // Only layout modes 0 and 1 set the static sizes; any other mode leaves the previous
        // static values, which are 0 if never set.
        if (MainCanvas.layoutMode == 0) {
            frameWidth = 600;
            listHeight = MainCanvas.offsetX + 750;
        } else if (MainCanvas.layoutMode == 1) {
            frameWidth = 349;
            listHeight = 450;
        }

    }

    // Splits the entry's text into text runs and emoticons; returns the number of lines used.
    private int layoutText(String senderName, ItemList entry) {
        // The text wrap width is MainCanvas.screenWidth - margin. The margin is 180 unless layout 0
        // (300) or layout 1 (226) applies.
        int margin = 180;
        if (MainCanvas.layoutMode == 0) {
            margin = 300;
        } else if (MainCanvas.layoutMode == 1) {
            margin = 226;
        }

        // The first line starts after the "name:" prefix. Entries with isBound use the hero's
        // name; others use the sender name plus four filler characters, the same character count
        // as the 【官方】 or 【玩家】 tag that drawDetail prints after the name.
        Role hero = GameEngine.getHero();
        int x = 5 + Tools.getStringWidth(entry.isBound ? hero.name + ":" : senderName + "我我我我" + ":");
        String text = entry.name;
        int length = text.length();
        int runWidth = 0;
        int pos = 0;
        int start = 0;
        int line = 0;

        // Each pass handles one of three cases: an emoticon tag at start, a tag beginning at pos
        // that ends the current run, or one more character added to the run.
        while (pos < length) {
            // An emoticon is found only at the start of a run. Its digits begin two characters
            // into the tag, and the whole tag spans tagLength + 3 characters.
            int tagLength = TextTag.tagLength(text, start);
            if (tagLength > 0) {
                TextTag face = new TextTag();
                face.startX = 2;
                entry.addItem(face);
                face.style = Tools.parseIntSafe(text.substring(start + 2, start + 2 + tagLength));
                pos = tagLength + 3 + start;
                // An emoticon is 32 pixels wide and wraps to the next line when it would pass the
                // wrap width; it is not split.
                if (x + 32 > MainCanvas.screenWidth - margin) {
                    line++;
                    x = 0;
                }

                face.endX = x;
                face.endY = line;
                x += 32;
                start = pos;
                continue;
            }

            // A tag found mid-run flushes the text before it. start is then set to pos, so the
            // next pass sees the tag at start and takes the emoticon branch.
            if (TextTag.tagLength(text, pos) > 0) {
                TextTag run = new TextTag();
                run.startX = 0;
                run.text = text.substring(start, pos);
                run.endX = x;
                run.endY = line;
                run.startY = 0;
                entry.addItem(run);
                x += runWidth;
                runWidth = 0;
                start = pos;
                continue;
            }

            // Example with screenWidth 480 in layout 1: the wrap width is 480 - 226 = 254. With x
            // at 105 the run may grow to 149 pixels before it is flushed.
            runWidth += Tools.measureChar(text.charAt(pos));
            // On overflow the run is flushed without the character at pos and pos is not advanced,
            // so that character is measured again at the start of the new line.
            if (runWidth > MainCanvas.screenWidth - margin - x) {
                TextTag run = new TextTag();
                run.startX = 0;
                run.text = text.substring(start, pos);
                run.endX = x;
                run.endY = line;
                run.startY = 0;
                entry.addItem(run);
                line++;
                runWidth = 0;
                start = pos;
                x = 0;
                continue;
            }

            pos++;
        }

        // Flushes the text left after the last tag or wrap; nothing is added when the text ended
        // on a tag.
        if (start < length) {
            TextTag run = new TextTag();
            run.text = text.substring(start);
            run.startX = 0;
            run.endX = x;
            run.endY = line;
            run.startY = 0;
            entry.addItem(run);
        }

        // Marks the entry as laid out, so drawDetail never runs the layout for it again.
        entry.dirty = true;
        // Returns lines used, counting from 1: text that never wraps returns 1, one wrap returns
        // 2.
        return line + 1;
    }

    /**
     * Writes into the slot chosen by selSlot, not into a slot passed in. slot -1 empties it;
     * otherwise flag stores the source, type the pack index and level the amount, narrowed to byte
     * and short.
     */
    private void setAttachSlot(int source, int slot, int amount) {
        if (slot == -1) {
            this.attachSlots[this.selSlot] = null;
        } else {
            if (this.attachSlots[this.selSlot] == null) {
                this.attachSlots[this.selSlot] = new RecordEntry();
            }

            this.attachSlots[this.selSlot].flag = (byte) source;
            this.attachSlots[this.selSlot].type = (byte) slot;
            this.attachSlots[this.selSlot].level = (short) amount;
        }

    }

    // Empties send slot i and returns its held amount to the pack item.
    private void releaseSlot(int i) {
        RecordEntry entry = this.attachSlots[i];
        // Only flag-0 slots hold amounts taken from the pack, so only they are given back; a
        // missing pack item just drops the amount.
        if (entry != null && entry.flag == 0) {
            Item item = GameEngine.getHero().getPackItem(entry.type);
            if (item != null) {
                item.count += entry.level;
            }
        }

        this.attachSlots[i] = null;
    }

    /**
     * Removes curMail, found by id, rather than the argument.
     */
    private void deleteMail(SpriteGroup mail) {
        SpriteGroup current = this.curMail;
        int found = -1;

        for (int i = 0; i < this.mailCount; ++i) {
            if (this.mails[i].id == current.id) {
                found = i;
            }
        }

        // Shifts later mails down one place so 0..mailCount-1 stays packed, which findMail,
        // hasUnread and drawItemIn rely on.
        for (; found < this.mailCount - 1; ++found) {
            this.mails[found] = this.mails[found + 1];
        }

        this.mails[this.mailCount - 1] = null;
        --this.mailCount;
        // The store row is addressed by both the mail id and its store id kept in total.
        GameEngine.connection.account.deleteMail(current.id, current.total);
        // With no mails left mailList becomes null, so handleMailbox falls back to its flag check
        // for leaving.
        if (this.mailCount == 0) {
            this.listIndex = -1;
            this.mailList = null;
        } else {
            // Keeps the index within the shrunken list after the last row is deleted.
            if (this.listIndex >= this.mailCount) {
                --this.listIndex;
            }

            this.mailList.setTotalCount(this.mailCount);
        }

    }

    /**
     * Linear search over live mails; returns the first with that id or null.
     */
    private SpriteGroup findMail(int id) {
        for (int i = 0; i < this.mailCount; ++i) {
            if (this.mails[i].id == id) {
                return this.mails[i];
            }
        }

        return null;
    }

    /**
     * Formats "month-day hour:minute" without zero padding (3, 7, 9, 5 gives "3-7 9:5"). Returns
     * the pixel width so the caller can place the name after it.
     */
    private int drawSenderLine(CanvasGraphics g, int x, int y, int month, int day, int hour, int minute) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(month);
        buffer.append("-");
        buffer.append(day);
        buffer.append(" ");
        buffer.append(hour);
        buffer.append(":");
        buffer.append(minute);
        g.setColor(0);
        g.drawString(buffer.toString(), x, y, 20);
        return Tools.getStringWidth(buffer.toString());
    }

    /**
     * The id is not used; state 8 reads the selected row from mailList when it draws and handles.
     */
    private void enterDetail(int itemId) {
        Tools.logDebug("mailsys go enterEmailDetail ---");
        this.state = 8;
    }

    private void drawTabs(CanvasGraphics g) {
        int y = Tools.hintY;

        // Tabs are stacked vertically hintWidth apart from hintY, the same geometry updateTabs
        // hit-tests, so drawing and touch stay aligned.
        for (int i = 0; i < tabNames.length; ++i) {
            if (i == this.tabIndex) {
                g.setColor(5242367);
            } else {
                g.setColor(11053224);
            }

            ui.drawLabelBox(g, Tools.hintX, y, tabNames[i], 20);
            y += Tools.hintWidth;
        }

    }

    /**
     * Draws the mailbox list with its sender and count column headers in states 0 and 1.
     */
    private void drawSendHeader(CanvasGraphics g) {
        ui.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "发信人", 20);
        ui.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "信件数量", 20);
        if (this.mailList != null) {
            this.mailList.draw(g);
        }

        MainCanvas.drawFooterPanel(g);
    }

    private void drawOverlay(CanvasGraphics g) {
        PopupMenu.getInstance().draw(g);
    }

    // Moves unread mails to the front of the list.
    private void compactMails() {
        if (this.mailCount == 0) {
            return;
        }

        SpriteGroup[] sorted = new SpriteGroup[50];
        int count = 0;

        for (int i = 0; i < this.mailCount; ++i) {
            SpriteGroup mail = this.mails[i];
            if (mail.flipped) {
                int insertAt;
                for (insertAt = 0; insertAt < count && sorted[insertAt].flipped; ++insertAt) {
                }

                for (int j = count - 1; j >= insertAt; --j) {
                    sorted[j + 1] = sorted[j];
                }

                sorted[insertAt] = mail;
            } else {
                sorted[count] = mail;
            }

            ++count;
        }

        this.mails = null;
        this.mails = sorted;
    }

    private void drawDetail(CanvasGraphics g) {
        MainCanvas.drawFooterPanel(g);
        // Draws nothing but the footer until a mail is open and its entries are loaded.
        if (this.mails != null && this.curMail != null && this.curMail.entries != null) {
            Role hero = GameEngine.getHero();
            // The first row sits one cell below arrowX and moves up one cell per scroller step.
            // Example: cellSize 30 and offset 2 puts it 30 pixels above arrowX.
            int lineY = Tools.arrowX + Tools.cellSize - this.scroller.getOffset() * Tools.cellSize;
            g.setColor(0);
            // Clips to a viewport rowGap + 1 cells tall, the same row count given to the scroller
            // in handleMailMenu.
            g.setClipRect(Tools.boxWidth, Tools.arrowX, Tools.bannerHeight, Tools.cellSize * (Tools.rowGap + 1));
            g.setColor(0);

            // Walks from mailTop down to entry 0, so the highest-indexed entry is drawn at the
            // top.
            for (int index = this.mailTop; index >= 0; --index) {
                ItemList entry = this.curMail.entries[index];
                if (entry != null) {
                    int left = Tools.boxWidth;
                    g.setColorRgb(140, 25, 115);
                    // The sender prefix starts 3 pixels after the date and time text.
                    int x = left + (this.drawSenderLine(g, left, lineY - Tools.getFontHeight(), entry.rarity, entry.category, entry.quality, entry.tier) + 3);
                    if (entry.isBound) {
                        String label = hero.name + ":";
                        int oldColor = g.getColor();
                        g.setColorRgb(9, 171, 255);
                        g.drawString(label, x, lineY - Tools.getFontHeight(), 20);
                        g.setColor(oldColor);
                    } else {
                        int oldColor = g.getColor();
                        String name = this.curMail.name;
                        g.setColorRgb(140, 25, 115);
                        g.drawString(name, x, lineY - Tools.getFontHeight(), 20);
                        int tagX = x + Tools.getStringWidth(name);
                        String label;
                        // Per entry, isLocked chooses between the 【官方】 and 【玩家】 tags after the
                        // sender name.
                        if (entry.isLocked) {
                            g.setColor(16711680);
                            label = "【官方】";
                        } else {
                            g.setColor(2919470);
                            label = "【玩家】";
                        }

                        g.drawString(label, tagX, lineY - Tools.getFontHeight(), 20);
                        int colonX = Tools.getStringWidth(label) + tagX;
                        g.setColorRgb(140, 25, 115);
                        g.drawString(":", colonX, lineY - Tools.getFontHeight(), 20);
                        g.setColor(oldColor);
                    }

                    int lines = 1;
                    // The first draw of an entry lays it out and adds its line count to
                    // curMail.cursor, so the scroll range grows as entries are seen.
                    if (!entry.dirty) {
                        this.curMail.cursor += this.layoutText(this.curMail.name, entry);
                        this.scroller.setMax(this.curMail.cursor);
                    }

                    // Resets the clip to the viewport before the tags of this entry are drawn.
                    g.setClipRect(Tools.boxWidth, Tools.arrowX, Tools.bannerHeight, Tools.cellSize * (Tools.rowGap + 1));

                    for (int i = 0; i < entry.count; ++i) {
                        TextTag tag = entry.items[i];
                        // startX 0 or 1 is a text run drawn at its colour in startY; 2 is an
                        // emoticon drawn 25 pixels above the row baseline using face index style -
                        // 1; other values draw nothing.
                        if (tag.startX != 0 && tag.startX != 1) {
                            if (tag.startX == 2) {
                                int tagY = tag.endY * Tools.cellSize + lineY;
                                ui.drawFaceCell(g, tag.style - 1, tag.endX + x, tagY - 25);
                            }
                        } else {
                            int tagY = tag.endY * Tools.cellSize + lineY;
                            g.setColor(tag.startY);
                            g.drawString(tag.text, tag.endX + x, tagY - Tools.getFontHeight(), 20);
                        }

                        // The row of the last tag gives the entry height; an entry with no tags
                        // keeps a height of 1.
                        lines = tag.endY + 1;
                    }

                    lineY = Tools.cellSize * lines + lineY;
                }
            }

            this.scroller.draw(g);
            // After the scrollbar the clip moves to a one-cell strip at the top of the screen for
            // the scrolling warning line.
            g.setClipRect(0, 5, MainCanvas.screenWidth, Tools.cellSize);
            MessageDialog.drawLightTiles(g);
            g.setColor(16777215);
            Tools.scrollText(g, "请不要轻易告诉他人账号、密码与密保等个人重要信息，以防被骗!", 12, 5 + Tools.offsetX, MainCanvas.screenWidth - 4, 3, 65280);
        }
    }

    private void resetState() {
        // Going back to -1 makes draw paint nothing and updateState return false until an entry
        // point is called again.
        this.state = -1;
    }

    private void drawSelectHeader(CanvasGraphics g) {
        ui.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "选收信人", 20);
        if (this.targetList != null) {
            this.targetList.drawItems(g);
        }

        MainCanvas.drawFooterPanel(g);
    }

    /**
     * Draws the attachment list for state 7 with its sender and remaining-hours column headers,
     * and its popup while mode is 6.
     */
    private void drawView(CanvasGraphics g) {
        MainCanvas.getInstance();
        MainCanvas.drawDialog(g, "查看信件", "确定", "返回");
        ui.drawInfoBanner(g, Tools.arrowY, Tools.cardX, "发件人", 20);
        ui.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "剩余时间(小时)", 20);
        if (this.mailList != null) {
            this.mailList.draw(g);
        }

        MainCanvas.drawHeaderPanel(g);
        if (this.mode == 6) {
            PopupMenu.getInstance().draw(g);
        }

    }

    /**
     * Returns true only when the user leaves the mailbox, after resetting to idle.
     */
    private boolean handleMailbox() {
        boolean done = false;
        // Tab touches are handled before list input each frame.
        this.updateTabs();
        if (this.mailList != null) {
            ClickResult input = this.mailList.handleKey(MainCanvas.getInstance().heroState);
            if (input.type == 2) {
                int selected = this.mailList.getRowsAfter();
                // The selection is checked against the array capacity (50), not mailCount.
                if (selected < 0 || selected > this.mails.length - 1) {
                    return done;
                }

                this.state = 1;
                this.curMail = this.mails[selected];
                // The order of these six options must match the case numbers in handleMailMenu.
                String[] options = new String[]{"查看信件", "信息查询", "加为好友", "查看店铺", "删除信件", "清空信箱"};
                // The popup is placed 30 pixels per visible row below y 100; for example, row 2
                // puts it at 160.
                int popupY = this.mailList.getSelectedIndex() * 30 + 100;
                PopupMenu.getInstance().show(200, popupY, options, true);
            }

            if (input.type == 1) {
                this.resetState();
                done = true;
            }
        } else if (ui.hasFlag(262144) || ui.hasFlag(131072)) {
            this.resetState();
            done = true;
        }

        return done;
    }

    /**
     * Shows attachment record selected in mailList with the same frame geometry as drawSendPage,
     * so both pages look alike.
     */
    private void drawAttachView(CanvasGraphics g) {
        int index = this.mailList.getSelectedIndex();
        GameEngine.getHero();
        MainCanvas.drawDialogAtPosition(g, "信件详情", "收取", "返回");
        int memoX;
        int memoWidth;
        int slotStep;
        int slotY;
        int slotX;
        int fieldWidth;
        int moneyY;
        int senderY;
        int fieldX;
        int labelX;
        // Layout 0 shifts everything by the canvas offset on wide screens; any mode other than 0
        // or 1 uses slotStep 0, so both slots draw at one spot.
        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                labelX = MainCanvas.offsetX + 15;
                fieldX = MainCanvas.offsetX + 109;
                senderY = MainCanvas.offsetY + 129;
                slotX = MainCanvas.offsetX + 24;
                slotY = MainCanvas.offsetY + 217;
                moneyY = MainCanvas.offsetY + 370;
                memoX = MainCanvas.offsetX + 413;
                memoWidth = 397;
                MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 10, MainCanvas.offsetY + 61, 388, 353);
                MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 402, MainCanvas.offsetY + 61, 390, 353);
                MainCanvas.drawBorderBox(g, MainCanvas.offsetX + 17, MainCanvas.offsetY + 209, 69, 153);
                MainCanvas.drawGridRows(g, 14923881, 2, MainCanvas.offsetX + 92, MainCanvas.offsetY + 279, 296, 80);
                slotStep = 80;
                fieldWidth = 280;
            } else {
                memoX = 413;
                memoWidth = 397;
                MainCanvas.drawTiledFrame(g, 10, 61, 388, 353);
                MainCanvas.drawTiledFrame(g, 402, 61, 390, 353);
                MainCanvas.drawBorderBox(g, 17, 209, 69, 153);
                MainCanvas.drawGridRows(g, 14923881, 2, 92, 279, 296, 80);
                slotStep = 80;
                slotY = 217;
                slotX = 24;
                fieldWidth = 280;
                moneyY = 370;
                senderY = 129;
                fieldX = 109;
                labelX = 15;
            }
        } else if (MainCanvas.layoutMode == 1) {
            memoX = 244;
            memoWidth = 223;
            MainCanvas.drawTiledFrame(g, 4, 41, 234, 238);
            MainCanvas.drawTiledFrame(g, 240, 41, 236, 238);
            MainCanvas.drawBorderBox(g, 19, 153, 46, 94);
            MainCanvas.drawGridRows(g, 14923881, 2, 70, 198, 161, 48);
            slotStep = 48;
            slotY = 157;
            slotX = 23;
            fieldWidth = 150;
            moneyY = 251;
            senderY = 88;
            fieldX = 81;
            labelX = 14;
        } else {
            slotX = 0;
            fieldWidth = 280;
            moneyY = 370;
            senderY = 129;
            fieldX = 109;
            labelX = 15;
            slotStep = 0;
            slotY = 0;
            memoWidth = 397;
            memoX = 413;
        }

        ui.drawInfoBanner(g, Tools.arrowY, Tools.cardX, "邮寄信息", 20);
        int rowHeight = Tools.cellSize;
        g.setColor(0);
        g.drawString("发件人", labelX, senderY, 20);
        MainCanvas.getInstance().drawFrameBar(g, fieldX, senderY - 3, fieldWidth, 20);
        g.setColor(16711680);
        g.drawString(this.senderNames[index], fieldX, senderY, 20);
        g.setColor(0);
        g.drawString("邮寄道具", labelX, senderY + rowHeight, 20);

        // Two attachment slots, one slotStep apart vertically.
        for (int i = 0; i < 2; ++i) {
            ItemGrid.drawFlag(g, slotX, slotY);
            if (this.attachItems[index] != null) {
                Item item = this.attachItems[index][i];
                if (item != null) {
                    // Item images are loaded lazily: the template comes from ItemManager by item
                    // id and the image from ImageManager by the template's posY, then both are
                    // cached on the item.
                    if (item.image == null) {
                        item.template = ItemManager.getInstance().getItem(item.itemId);
                        item.image = ImageManager.getInstance().getById(item.template.posY);
                    }

                    if (item.image != null) {
                        g.drawImage(item.image, ItemGrid.iconOffsetX + slotX, ItemGrid.iconOffsetY + slotY, 20);
                    }

                    // A count is drawn only for stacks above 1.
                    if (item.count > 1) {
                        GameEngine.drawTinyNumber(g, 0, ItemGrid.countOffsetX + slotX, slotY + 1, item.count);
                    }

                    g.setColor(0);
                    g.drawString(item.template.name, slotX + 75, slotY + 20, 20);
                }
            }

            slotY += slotStep;
        }

        g.setColor(0);
        g.drawString("邮寄金钱", labelX, moneyY, 20);
        MainCanvas.getInstance().drawFrameBar(g, fieldX, moneyY - 3, fieldWidth, 20);
        g.drawString(Integer.toString(this.moneyAmounts[index]), fieldX + 6, moneyY, 20);
        int top = Tools.cardX;
        g.setColor(0);
        ui.drawInfoBanner(g, memoX, top, "邮寄留言", 20);
        int memoTop = top + rowHeight;
        MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, memoX, memoTop + rowHeight, memoWidth, Tools.cellSize);
        // Subtraction binds tighter than the shift, so this centres text in a row: rowHeight 30
        // and font height 20 give an inset of 5.
        int memoY = memoTop + (rowHeight - Tools.getFontHeight() >> 1);
        if (this.memos[index] != null) {
            Tools.drawWrappedLines(g, this.memos[index], memoX, memoY, memoWidth, 0, Tools.cellSize);
        }

    }

    /**
     * Acts on the popup opened by handleMailbox; returns true only for option 1, otherwise false.
     */
    private boolean handleMailMenu() {
        boolean done = true;
        ClickResult input = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
        if (input.type == 2) {
            int selected = this.mailList.getRowsAfter();
            Tools.logDebug("mail handleMenu m_cursel = " + selected);
            // Like handleMailbox, this compares against the array capacity rather than mailCount.
            if (selected >= this.mails.length) {
                this.state = 0;
                return false;
            }

            switch (input.value) {
                case 0:
                    // Opening a mail first loads its stored entries if they are not loaded yet. It then clears the
                    // unread mark and writes that change to the store.
                    if (!this.curMail.visible) {
                        GameEngine.connection.account.loadMails(this.curMail);
                        this.curMail.visible = true;
                    }

                    // flipped is the unread mark; it is cleared in memory and written to the store
                    // with the entry count.
                    if (this.curMail.flipped) {
                        this.curMail.flipped = false;
                        GameEngine.connection.account.updateMail(this.curMail.id, this.curMail.flipped, this.curMail.entryCount);
                    }

                    this.state = 2;
                    // Starts drawing from the last entry. The scroller is given curMail.cursor
                    // lines, which grows later as drawDetail lays out entries.
                    this.mailTop = this.curMail.entryCount - 1;
                    this.scroller.init(listHeight, Tools.cardX, (Tools.rowGap + 1) * Tools.cellSize, this.curMail.cursor, Tools.rowGap + 1);
                    this.scroller.setTouchSlop(frameWidth);
                    break;
                case 1:
                    // Option 1 passes the mail id on and ends the mail system by returning true,
                    // leaving state at 1.
                    ui.sendCommandTwenty(3, this.curMail.id);
                    return done;
                // Option 2 passes the mail id to the engine and returns to the list.
                case 2: {
                    SpriteGroup mail = this.curMail;
                    ui.sendIntValue43(mail.id);
                    this.state = 0;
                    break;
                }
                // Option 3 passes the mail id to the engine and stays in the popup state.
                case 3: {
                    SpriteGroup mail = this.curMail;
                    ui.sendInt50(mail.id);
                    break;
                }
                case 4:
                    this.state = 0;
                    this.deleteMail(this.curMail);
                    break;
                case 5:
                    this.state = 0;
                    this.clearAll();
                    break;
                default:
                    break;
            }
        } else if (input.type == 1) {
            this.state = 0;
        }

        boolean pressed = false;

        // Six 18-pixel rows from y 105: the first tap on a row only moves cursorRow, a second tap
        // on the same row counts as a press.
        for (int row = 0; row < 6; ++row) {
            if (ui.hitTest(86, row * 18 + 105, 68, 18, false)) {
                if (this.cursorRow != row) {
                    this.cursorRow = row;
                } else {
                    pressed = true;
                }
            }
        }

        // Flags 4096 and 32768 move the cursor up and down within 0..5.
        if (ui.hasFlag(4096)) {
            if (this.cursorRow > 0) {
                --this.cursorRow;
            }
        } else if (ui.hasFlag(32768)) {
            if (this.cursorRow < 5) {
                ++this.cursorRow;
            }
        } else if (!pressed && !ui.hasFlag(65536) && !ui.hasFlag(131072)) {
            // When nothing else fired, flag 262144 goes back to the list.
            if (ui.hasFlag(262144)) {
                this.state = 0;
            }
        } else if (this.cursorRow != 0 && this.cursorRow != 1 && this.cursorRow != 2 && this.cursorRow != 3 && this.cursorRow != 4) {
        }

        return false;
    }

    /**
     * Handles the open mail: either of two flags replies to the sender by id and name, and flag
     * 262144 goes back to the list.
     */
    private void handleDetail() {
        this.updateTabs();
        // Makes the scroller the canvas handler each frame, then passes it the current touch
        // state.
        MainCanvas.getInstance().setHandler(this.scroller);
        if (!ui.hasFlag(65536) && !ui.hasFlag(131072)) {
            if (ui.hasFlag(262144)) {
                this.state = 0;
            }
        } else {
            SpriteGroup mail = this.curMail;
            ui.sendNamed(mail.id, mail.name);
        }

        this.scroller.onTouch(MainCanvas.getInstance().heroState);
    }

    private void drawNotice(CanvasGraphics g) {
        MessageDialog.getInstance().drawDialog(g);
    }

    /**
     * Clears the store before the memory array, and resets indexes so the next openMailbox starts
     * empty.
     */
    private void clearAll() {
        GameEngine.connection.account.clearMailBoxes();

        for (int i = 0; i < this.mailCount; ++i) {
            this.mails[i] = null;
        }

        this.mailList = null;
        this.mailCount = 0;
        this.listIndex = 0;
        this.pageIndex = 0;
    }

    /**
     * Returns true only when the user backs out; list selections start requests and keep the state
     * at 3.
     */
    private boolean handleTarget() {
        boolean done = true;
        this.updateTabs();
        if (this.targetList != null) {
            ClickResult input = this.targetList.handleKey(MainCanvas.getInstance().heroState);
            if (input.type == 2) {
                int focus = this.targetList.getFocus();
                if (this.nearbyMode) {
                    // Row 0 asks for the friend list in both modes and shows a wait message.
                    if (focus == 0) {
                        ui.sendEmpty42();
                        ui.showMessage("请稍候...", true);
                        // Moves the shared touch and click points off screen so the pending tap is
                        // not read again by the list that opens next.
                        TouchKeyView.touchX = -1000;
                        TouchKeyView.touchY = -1000;
                        TouchKeyView.clickX = -1000;
                        TouchKeyView.clickY = -1000;
                        Tools.logDebug("mail will req hotlist---");
                    }

                    // In nearby mode rows 1 and 2 send commands 35 and 34; in normal mode the rows
                    // map to a pending parameter and commands 27 and 28.
                    if (focus == 1) {
                        ui.sendCommandH(35);
                    } else if (focus == 2) {
                        ui.sendCommandH(34);
                    }
                } else if (focus == 0) {
                    Tools.logDebug("mailsys req friends -----");
                    ui.sendEmpty42();
                    ui.showMessage("请稍候...", true);
                    TouchKeyView.touchX = -1000;
                    TouchKeyView.touchY = -1000;
                    TouchKeyView.clickX = -1000;
                    TouchKeyView.clickY = -1000;
                    Tools.logDebug("mail will req hotlist---");
                } else if (focus == 1) {
                    ui.setPendingParam(1);
                    ui.showMessage("请稍候...", true);
                } else if (focus == 2) {
                    ui.sendCommandH(27);
                } else if (focus == 3) {
                    ui.sendCommandH(28);
                }
            } else if (input.type == 1) {
                this.nearbyMode = false;
                return done;
            }
        } else if (ui.hasFlag(131072) || ui.hasFlag(262144)) {
            this.nearbyMode = false;
            return done;
        }

        return false;
    }

    /**
     * Runs the send form. Returns true only when the form is cancelled with flag 262144.
     */
    private boolean handleSend() {
        boolean result = false;
        if (!this.sending) {
            int filledSlots = 0;

            for (int i = 0; i < 2; ++i) {
                if (this.attachSlots[i] != null) {
                    ++filledSlots;
                }
            }

            // Example: two filled slots and 1000 gold give 2 * 3000 + 1000 * 5 / 100 = 6050; gold
            // below 20 adds nothing.
            this.postage = filledSlots * 3000 + this.gold * 5 / 100;
            this.attachCount = 0;
            if (this.attachSlots[0] != null) {
                ++this.attachCount;
            }

            if (this.attachSlots[1] != null) {
                ++this.attachCount;
            }

            if (this.gold > 0) {
                ++this.attachCount;
            }

            if (this.letter != null && this.letter.length() > 0) {
                ++this.attachCount;
            }

            int slotY;
            int fieldWidth;
            int moneyY;
            int fieldX;
            int inputX;
            int slotStep;
            int slotX;
            // Same coordinates as drawSendPage, so the hit areas match the drawn slots, gold field
            // and input button.
            if (MainCanvas.layoutMode == 0) {
                if (MainCanvas.isWideScreen) {
                    fieldX = MainCanvas.offsetX + 109;
                    slotX = MainCanvas.offsetX + 24;
                    slotY = MainCanvas.offsetY + 217;
                    moneyY = MainCanvas.offsetY + 370;
                    inputX = MainCanvas.offsetX + 692;
                    fieldWidth = 280;
                    slotStep = 80;
                } else {
                    slotY = 217;
                    fieldWidth = 280;
                    moneyY = 370;
                    fieldX = 109;
                    inputX = 692;
                    slotStep = 80;
                    slotX = 24;
                }
            } else if (MainCanvas.layoutMode == 1) {
                slotY = 157;
                fieldWidth = 150;
                moneyY = 251;
                fieldX = 81;
                inputX = 396;
                slotStep = 48;
                slotX = 23;
            } else {
                inputX = 692;
                slotStep = 0;
                fieldWidth = 280;
                moneyY = 370;
                fieldX = 109;
                slotX = 0;
                slotY = 0;
            }

            if (this.mode == 0) {
                boolean pressed;
                // For the slots and the gold field, the first tap only focuses and a tap on the
                // focused one counts as a press; the input button is pressed on its first tap.
                if (ui.hitTest(slotX, slotY, ItemGrid.cellWidth, ItemGrid.cellHeight, false)) {
                    if (this.selSlot != 0) {
                        this.selSlot = 0;
                        pressed = false;
                    } else {
                        pressed = true;
                    }
                } else if (ui.hitTest(slotX, slotY + slotStep, ItemGrid.cellWidth, ItemGrid.cellHeight, false)) {
                    if (this.selSlot != 1) {
                        this.selSlot = 1;
                        pressed = false;
                    } else {
                        pressed = true;
                    }
                } else if (ui.hitTest(fieldX, moneyY - 3, fieldWidth, 32, false)) {
                    if (this.selSlot != 2) {
                        this.selSlot = 2;
                        pressed = false;
                    } else {
                        pressed = true;
                    }
                } else if (ui.hitTest(inputX, Tools.cardX, Tools.itemWidth, Tools.itemHeight, false)) {
                    this.selSlot = 3;
                    pressed = true;
                } else {
                    pressed = false;
                }

                // Flag 65536 presses whatever field is focused.
                for (int i = 0; i < 4; ++i) {
                    if (this.selSlot == i && ui.hasFlag(65536)) {
                        Tools.logDebug("mailSys m_mail_sel : " + this.selSlot);
                        pressed = true;
                        break;
                    }
                }

                if (pressed) {
                    // Slots open the item picker, the gold field opens a number input capped at
                    // the hero's money, and the input button sends command 36.
                    switch (this.selSlot) {
                        case 0:
                        case 1:
                            this.mode = 4;
                            this.itemPicker = new ItemSelector(ui, 1);
                            break;
                        case 2:
                            this.mode = 1;
                            PopupManager.getInstance().setInput(GameEngine.getHero().getMoney(), "输入金币", null);
                            PopupManager.getInstance().showCaption("金钱");
                            break;
                        case 3:
                            ui.sendCommandH(36);
                            break;
                        default:
                            break;
                    }
                }

                // Cancelling keeps the slots; their amounts stay subtracted from the pack until
                // show allocates new slots.
                if (ui.hasFlag(262144)) {
                    ui.sendHeartbeat();
                    this.resetSend();
                    return true;
                }

                if (ui.hasFlag(131072)) {
                    // At least one of item, gold or letter is required; otherwise an error dialog
                    // is shown and sending is set.
                    if (this.attachCount > 0) {
                        Role hero = GameEngine.getHero();
                        // A positive id is used first, then a non-empty name; sending to oneself
                        // is refused by id or by name, and refusals set GameEngine.sendResult to
                        // 0.
                        if (this.targetId > 0) {
                            if (hero.roleId == this.targetId) {
                                ui.queueMessage("不能给自己发送邮件！");
                                this.resetSend();
                                GameEngine.sendResult = 0;
                            } else {
                                // An empty slot is sent as slot -1 and amount -1.
                                byte slot1 = this.attachSlots[0] == null ? (byte) -1 : this.attachSlots[0].type;
                                short amount1 = this.attachSlots[0] == null ? (short) -1 : this.attachSlots[0].level;
                                byte slot2 = this.attachSlots[1] == null ? (byte) -1 : this.attachSlots[1].type;
                                short amount2 = this.attachSlots[1] == null ? (short) -1 : this.attachSlots[1].level;
                                ui.sendNamedValues128(this.targetId, slot1, amount1, slot2, amount2, this.gold, this.letter == null ? "" : this.letter);
                                this.resetSend();
                            }
                        } else if (this.targetName != null && this.targetName.length() > 0) {
                            if (this.targetName.equals(hero.name)) {
                                ui.queueMessage("不能给自己发送邮件！");
                                this.resetSend();
                                GameEngine.sendResult = 0;
                            } else {
                                byte slot1 = this.attachSlots[0] == null ? (byte) -1 : this.attachSlots[0].type;
                                short amount1 = this.attachSlots[0] == null ? (short) -1 : this.attachSlots[0].level;
                                byte slot2 = this.attachSlots[1] == null ? (byte) -1 : this.attachSlots[1].type;
                                short amount2 = this.attachSlots[1] == null ? (short) -1 : this.attachSlots[1].level;
                                ui.submitPayment(this.targetName, slot1, amount1, slot2, amount2, this.gold, this.letter == null ? "" : this.letter);
                                this.resetSend();
                            }
                        } else {
                            ui.queueMessage("ID或名字无效，发送失败！");
                            this.resetSend();
                            GameEngine.sendResult = 0;
                        }
                    } else {
                        this.showError("邮件内容至少一项不能为空！");
                    }
                }
            } else {
                if (this.mode == 4) {
                    // update() returns true when the picker closes; a pending slot below 0 means
                    // nothing was picked, and the form returns to mode 0 either way.
                    if (this.itemPicker.update()) {
                        int packIndex = this.itemPicker.getPendingSlot();
                        if (packIndex >= 0) {
                            Role hero = GameEngine.getHero();
                            Item item = hero.getPackItem(packIndex);
                            // Example: packageLevel 1 gives packStart 54. With 18 packageSlots,
                            // indexes up to 71 pass, 72 and above fail, and 54 to 71 also need
                            // packageExtraSlots >= 0.
                            int packStart = hero.packageLevel * 18 + 36;
                            if (item.isBound()) {
                                this.showError("该物品已绑定，无法交易。");
                            } else if (item.locked) {
                                this.showError("该物品已加锁，无法交易。");
                            } else if (item.isTask()) {
                                this.showError("任务物品，无法交易。");
                            } else if (packIndex < packStart + hero.packageSlots
                                    && (packIndex < packStart || packIndex >= packStart + hero.packageSlots || hero.packageExtraSlots >= 0)) {
                                // The slot's old amount is returned to the pack before the new
                                // pick is stored and subtracted, so the pack count matches what
                                // the slots hold.
                                this.releaseSlot(this.selSlot);
                                this.setAttachSlot(0, packIndex, this.itemPicker.getUseCount());
                                item.count -= this.itemPicker.getUseCount();
                            } else {
                                this.showError("行囊格失效，无法使用。");
                            }
                        }

                        this.mode = 0;
                    }
                    return result;
                }

                if (this.mode == 1) {
                    ClickResult input = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
                    // Confirm stores the entered gold; cancel sets gold back to 0.
                    if (input.type == 2) {
                        this.gold = input.value;
                        this.mode = 0;
                    } else if (input.type == 1) {
                        this.mode = 0;
                        this.gold = 0;
                    }
                }
            }

            this.nearbyMode = false;
            return result;
        }

        // While an error dialog is up, either confirm or cancel on it just clears sending.
        ClickResult input = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
        if (input.type == 2 || input.type == 1) {
            this.sending = false;
        }

        return result;
    }

    /**
     * Handles the attachment list and its popup; returns true when it hands control back, false
     * while it stays open.
     */
    private boolean handleAttach() {
        boolean done = true;
        if (this.mode == 6) {
            ClickResult input = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (input.type == 2) {
                // The popup's option order must match the cases below.
                int selected = this.mailList.getSelectedIndex();
                if (selected >= this.itemIds.length) {
                    this.state = 7;
                    this.mode = 0;
                }

                switch (input.value) {
                    case 0:
                        // Option 0 opens the attachment detail page for the selected row.
                        this.enterDetail(this.itemIds[selected]);
                        break;
                    case 1:
                        // Options 1 to 3 pass the selected record's second id to the engine and
                        // return true; option 1 sets mode 0, options 2 and 3 set mode -1.
                        ui.sendCommandTwenty(3, this.attachIds[selected]);
                        this.mode = 0;
                        return done;
                    case 2:
                        ui.sendIntValue43(this.attachIds[selected]);
                        this.mode = -1;
                        return done;
                    case 3:
                        ui.sendInt50(this.attachIds[selected]);
                        this.mode = -1;
                        return done;
                    default:
                        break;
                }
            } else if (input.type == 1) {
                this.state = 7;
                this.mode = 0;
                return false;
            }
        } else if (this.mailList != null) {
            ClickResult input = this.mailList.handleKey(MainCanvas.getInstance().heroState);
            if (input.type == 2) {
                this.mode = 6;
                // The popup sits one cell per visible row below y 70.
                int popupY = this.mailList.getRelativeIndex() * Tools.cellSize + 70;
                String[] options = new String[]{"查看信件", "信息查询", "加为好友", "查看店铺"};
                PopupMenu.getInstance().show(200, popupY, options, true);
            } else if (input.type == 1) {
                this.mode = 0;
                return done;
            }
        } else if (ui.hasFlag(131072) || ui.hasFlag(262144)) {
            this.mode = 0;
            return done;
        }

        return false;
    }

    /**
     * Clears the form but keeps attachSlots and the recipient. This is why the next show
     * allocates fresh slots.
     */
    private void resetSend() {
        this.nearbyMode = false;
        this.selSlot = 0;
        this.mode = 0;
        this.gold = 0;
        this.letter = null;
    }

    /**
     * Flag 262144 goes back to the attachment list; flag 131072 asks to collect the selected
     * record by its item id, goes idle and returns true.
     */
    private boolean handleAttachDetail() {
        boolean done = false;
        if (ui.hasFlag(262144)) {
            this.state = 7;
            this.mode = 0;
        } else if (ui.hasFlag(131072)) {
            int selected = this.mailList.getSelectedIndex();
            ui.queryPayment(this.itemIds[selected]);
            this.state = -1;
            this.mode = 0;
            done = true;
        }

        return done;
    }

    public void updateTabs() {
        // Hit-tests the same three stacked tabs that drawTabs draws; a tap on a different tab
        // switches screens through the engine, and the loop stops at the first tab hit.
        for (int tab = 0; tab < 3; ++tab) {
            if (ui.hitTest(Tools.hintX, Tools.hintY + Tools.hintWidth * tab, Tools.itemWidth, Tools.itemHeight, false)) {
                if (tab != this.tabIndex) {
                    this.tabIndex = tab;
                    if (this.tabIndex == 0) {
                        ui.openRoleMenu();
                    } else if (this.tabIndex == 1) {
                        ui.showMainScreen();
                    } else if (this.tabIndex == 2) {
                        ui.showGmTab();
                    }
                }
                break;
            }
        }

    }

    /**
     * Sends the id with a null name; openChatByName sends id -1 with a name.
     */
    public void openChat(int id) {
        ui.sendNamed(id, null);
    }

    /**
     * Starts the send form for a recipient with two new empty slots; the other form fields keep
     * the values resetSend left.
     */
    public void show(int id, String name) {
        this.targetId = id;
        this.targetName = name;
        this.state = 6;
        this.attachSlots = new RecordEntry[2];
        this.mode = 0;
    }

    /**
     * Adds one entry to a mail, creating the mail if the id is new. The last argument passed to
     * the store and to addEntry is true here and false in receiveMailRead.
     */
    public void addMail(int mailId, String name, String text, int month, int day, int hour, int minute, boolean official) {
        SpriteGroup mail = this.findMail(mailId);
        if (mail != null) {
            // Stored entries are loaded before appending, so the new entry follows them.
            if (!mail.visible) {
                GameEngine.connection.account.loadMails(mail);
                mail.visible = true;
            }

            // A full mail takes no more entries; the warning also shows right after the append
            // that fills it.
            if (!mail.isFull()) {
                GameEngine.connection.account.appendMail(mail.total, text, month, day, hour, minute, official, true);
                mail.addEntry(text, month, day, hour, minute, official, true);
            }

            if (mail.isFull()) {
                ui.queueMessage("信件已满，请清理信箱");
            }
        } else if (this.mailCount < 50) {
            int storeId = GameEngine.connection.account.createMailBox(mailId, name, text, month, day, hour, minute, official, true);
            if (storeId > 0) {
                if (this.mails == null) {
                    this.mails = new SpriteGroup[50];
                }

                mail = new SpriteGroup(mailId, name, official);
                mail.total = storeId;
                this.mails[this.mailCount++] = mail;
                mail.addEntry(text, month, day, hour, minute, official, true);
                mail.visible = true;
            }
        }

        // If that mail is open in state 2 it stays read and mailTop moves to its new last entry.
        if (this.mailList != null) {
            this.mailList.setTotalCount(this.mailCount);
            if (this.state != 2 || this.curMail == null || this.curMail.id != mailId) {
                return;
            }

            if (mail != null) {
                mail.flipped = false;
            }

            this.mailTop = this.curMail.entryCount - 1;
            Tools.logDebug("mail add sendmail , m_mailtop = " + this.mailTop);
        }

    }

    /**
     * Adds a mail header from stored data, up to 50. Its entries are not loaded here; they are
     * loaded when the mail is opened or appended to.
     */
    public void request(int mailId, String name, boolean official, int entryCount, boolean unread, int storeId) {
        if (this.mailCount < 50) {
            if (this.mails == null) {
                this.mails = new SpriteGroup[50];
            }

            SpriteGroup mail = new SpriteGroup(mailId, name, official);
            mail.entryCount = entryCount;
            mail.flipped = unread;
            mail.total = storeId;
            this.mails[this.mailCount++] = mail;
        }

    }

    public void drawMailbox(CanvasGraphics g) {
        // In the detail view the confirm label changes to reply, which handleDetail performs.
        if (this.state != 2) {
            MainCanvas.drawDialogAtPosition(g, "信箱", "确定", "返回");
        } else {
            MainCanvas.drawDialogAtPosition(g, "信箱", "回复", "返回");
        }

        MainCanvas.drawPanelFrame(g, MainCanvas.layoutMode);
        this.drawTabs(g);
    }

    @Override
    public void drawFocusedItem(CanvasGraphics g, int index, int x, int y, int width, int height, int anchor) {
        // The recipient menu draws its highlight at bannerHeight width, the same width pollEvent
        // hit-tests.
        if (this.state == 3) {
            MainCanvas.drawFrameSmall(g, x, y, Tools.bannerHeight);
        } else {
            MainCanvas.drawFrameSmall(g, x, y, width);
        }

    }

    @Override
    public void drawFocusedItemIn(CanvasGraphics g, int index, int x, int y, int width, int height, int anchor, ButtonGroup list) {
    }

    /**
     * Reads a byte count, then per friend an int id, a string name, a short level and two unsigned
     * bytes for location and friendship, and shows the result in state 5.
     */
    public void loadMailPacket(PacketReader reader) {
        this.state = 5;
        Tools.logDebug("mail get friend_list ----");
        byte count = reader.readByte();
        this.friends = new FriendEntry[count];

        for (int i = 0; i < count; ++i) {
            FriendEntry friend = new FriendEntry();
            friend.id = reader.readInt();
            friend.name = reader.readString();
            friend.level = reader.readShort();
            friend.location = reader.readUnsignedByte();
            friend.friendship = reader.readUnsignedByte();
            this.friends[i] = friend;
        }

        // An empty list leaves friendList null, so state 5 only leaves through its flags.
        if (count != 0) {
            this.friendList = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, count, 20);
            this.friendList.setRenderer(this);
            MainCanvas.getInstance().setPointerHandler((ButtonGroup) null);
        } else {
            this.friendList = null;
        }

        // Ends the wait message raised when the request was sent.
        ui.cancelWait();
    }

    public void openChatByName(String name) {
        ui.sendNamed(-1, name);
    }

    /**
     * Copies the attachment records and shows them in state 7. Every input array must have at
     * least ids.length entries, and items and counts need two per row.
     */
    public void setAttachments(int[] ids, int[] senderIds, String[] names, Item[][] items, int[][] counts, int[] money, String[] memoTexts, int[] seconds) {
        this.state = 7;
        this.listIndex = 0;
        this.pageIndex = 0;
        this.entryCount = ids.length;
        this.itemIds = new int[this.entryCount];
        this.attachIds = new int[this.entryCount];
        this.senderNames = new String[this.entryCount];
        this.attachCounts = new int[this.entryCount][2];
        this.attachItems = new Item[this.entryCount][2];
        this.moneyAmounts = new int[this.entryCount];
        this.memos = new String[this.entryCount];
        this.remainSeconds = new int[this.entryCount];

        for (int i = 0; i < this.entryCount; ++i) {
            this.itemIds[i] = ids[i];
            this.attachIds[i] = senderIds[i];
            this.senderNames[i] = names[i];
            this.attachCounts[i][0] = counts[i][0];
            this.attachCounts[i][1] = counts[i][1];
            this.attachItems[i][0] = items[i][0];
            this.attachItems[i][1] = items[i][1];
            this.moneyAmounts[i] = money[i];
            this.memos[i] = memoTexts[i];
            this.remainSeconds[i] = seconds[i];
        }

        if (this.entryCount > 0) {
            // An empty set leaves mailList null, so handleAttach leaves through its flags.
            this.mailList = new ButtonGroup(Tools.boxY, Tools.boxX, Tools.bannerWidth, Tools.cellSize, Tools.rowGap, this.entryCount, 20);
            this.mailList.setRenderer(this);
        } else {
            this.mailList = null;
        }

    }

    @Override
    public ClickResult pollEvent() {
        // Only the recipient menu reports taps itself: it returns event type 5 with the row hit,
        // over three or four rows; every other case returns null.
        if (this.state == 3) {
            int rows = this.nearbyMode ? 3 : 4;

            for (int i = 0; i < rows; ++i) {
                if (MainCanvas.getInstance().hitTest(Tools.boxWidth, Tools.boxX + Tools.cellSize * i, Tools.bannerHeight, Tools.cellSize, false)) {
                    return new ClickResult(5, i);
                }
            }
        }

        return null;
    }

    /**
     * Like addMail, but the entry flag is false and the mail is marked unread. A new mail is
     * added in memory even when the store call returns no id, in which case `total` is left unset.
     */
    public void receiveMailRead(int mailId, String name, String text, int month, int day, int hour, int minute, boolean official) {
        // Stored entries are loaded before appending, as in addMail.
        SpriteGroup mail = this.findMail(mailId);
        if (mail != null) {
            if (!mail.visible) {
                GameEngine.connection.account.loadMails(mail);
                mail.visible = true;
            }

            if (!mail.isFull()) {
                GameEngine.connection.account.appendMail(mail.total, text, month, day, hour, minute, official, false);
                mail.addEntry(text, month, day, hour, minute, official, false);
            }

            if (mail.isFull()) {
                ui.queueMessage("信件已满，请清理信箱");
            }

            // The mail is marked unread after every incoming entry.
            mail.flipped = true;
        } else if (this.mailCount < 50) {
            if (this.mails == null) {
                this.mails = new SpriteGroup[50];
            }

            // At 50 mails a new one is dropped.
            mail = new SpriteGroup(mailId, name, official);
            this.mails[this.mailCount++] = mail;
            mail.addEntry(text, month, day, hour, minute, official, false);
            mail.visible = true;
            mail.flipped = true;
            int storeId = GameEngine.connection.account.createMailBox(mailId, name, text, month, day, hour, minute, official, false);
            if (storeId > 0) {
                mail.total = storeId;
            }
        }

        // If the mail is open in state 2 it is marked read again and mailTop moves to its last
        // entry.
        if (this.mailList != null) {
            this.mailList.setTotalCount(this.mailCount);
            if (this.state != 2 || this.curMail == null || this.curMail.id != mailId) {
                return;
            }

            if (mail != null) {
                mail.flipped = false;
            }

            this.mailTop = this.curMail.entryCount - 1;
        }

    }

    /**
     * Paints one screen chosen by state; states other than 0 to 8, such as -1, draw nothing.
     */
    public void draw(CanvasGraphics g) {
        if (this.state == 0) {
            this.drawMailbox(g);
            this.drawSendHeader(g);
        } else if (this.state == 1) {
            this.drawMailbox(g);
            this.drawSendHeader(g);
            this.drawOverlay(g);
        } else if (this.state == 2) {
            this.drawMailbox(g);
            this.drawDetail(g);
        } else if (this.state == 3) {
            this.drawMailbox(g);
            this.drawSelectHeader(g);
        } else if (this.state == 4) {
            this.drawMailbox(g);
            ui.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "玩家名称", 20);
            ui.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "玩家等级", 20);
            if (this.friendList != null) {
                Tools.logDebug("mail sys draw list friends ---");
                this.friendList.draw(g);
            }

            MainCanvas.drawFooterPanel(g);
        } else if (this.state == 5) {
            this.drawMailbox(g);
            ui.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "友好度", 20);
            ui.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "玩家名称", 20);
            ui.drawInfoBanner(g, Tools.cardY, Tools.cardX, "当前位置", 20);
            if (this.friendList != null) {
                this.friendList.draw(g);
            }

            MainCanvas.drawFooterPanel(g);
        } else if (this.state == 6) {
            this.drawSendPage(g);
        } else if (this.state == 7) {
            this.drawView(g);
        } else if (this.state == 8) {
            this.drawAttachView(g);
        }

    }

    @Override
    public void drawItem(CanvasGraphics g, int index, int x, int y, int width, int height, int anchor) {
        if (this.state == 3) {
            g.setColor(16637580);
            g.fillRect(x, y, Tools.bannerHeight, height);
        } else {
            g.setColor(16637580);
            g.fillRect(x, y, width, height);
        }

    }

    @Override
    public void drawItemIn(CanvasGraphics g, int index, int x, int y, int width, int height, int anchor, ButtonGroup list) {
        // States 0 and 1 draw mail rows; the other branches draw friend, nearby-player,
        // recipient-menu and attachment rows.
        if (this.state != 0 && this.state != 1) {
            if (this.state == 5) {
                int textX = x + 10;
                int textY = Tools.offsetX + y;
                g.setColor(0);
                if (list != null && list.isHighlighted(index)) {
                    g.setColor(16711680);
                }

                g.drawString(this.friends[index].name, textX, textY, 20);
                // Location 0 is shown as offline; otherwise the engine maps the location code to a
                // name, and nothing is drawn if it returns null.
                if (this.friends[index].location == 0) {
                    g.drawString("离线", Tools.cardY, textY, 20);
                } else {
                    String location = ui.getPetName(this.friends[index].location);
                    if (location != null) {
                        g.drawString(location, Tools.cardY, textY, 20);
                    }
                }

                g.drawString(Integer.toString(this.friends[index].friendship), Tools.cardHeight, textY, 20);
            } else if (this.state == 4) {
                Tools.logDebug("mailsys state_nearplayer_list draw front ---");
                g.setColor(0);
                int textY = Tools.offsetX + y;
                g.drawString(this.friends[index].name, x + 10, textY, 20);
                g.drawString(Integer.toString(this.friends[index].level), Tools.cardHeight, textY, 20);
            } else if (this.state == 3) {
                g.setColor(0);
                int textX = x + 10;
                int textY = Tools.offsetX + y;
                // In nearby mode rows 1 and 2 skip label 1 and show labels 2 and 3.
                if (this.nearbyMode) {
                    if (index == 0) {
                        g.drawString(this.nearTabLabels[index], textX, textY, 20);
                    } else {
                        g.drawString(this.nearTabLabels[index + 1], textX, textY, 20);
                    }
                } else {
                    g.drawString(this.nearTabLabels[index], textX, textY, 20);
                }
            } else if (this.state == 7) {
                g.setColor(0);
                int textY = Tools.offsetX + y;
                g.drawString(this.senderNames[index], x + 10, textY, 20);
                // Integer division shows whole hours: 7199 seconds shows 1.
                g.drawString("" + this.remainSeconds[index] / 3600, Tools.cardHeight, textY, 20);
            }
        } else {
            // Mails are listed newest first.
            SpriteGroup mail = this.mails[this.mailCount - 1 - index];
            // Unread mails use the left icon frame and read mails the right one.
            if (mail.flipped) {
                Tools.drawImageRegion(g, this.mailIcon, 0, 0, 34, 32, x, y + 3);
            } else {
                Tools.drawImageRegion(g, this.mailIcon, 34, 0, 34, 32, x, y + 3);
            }

            int textX = x + 40;
            g.setColor(0);
            if (list != null && list.isHighlighted(index)) {
                g.setColor(16711680);
            }

            g.drawString(mail.name, textX, Tools.offsetX + y, 20);
            int tagX = textX + Tools.getStringWidth(mail.name);
            // The row tag depends on the mail's looping flag, while the detail view chooses per
            // entry from isLocked.
            if (mail.looping) {
                g.setColor(16711680);
                g.drawString("【官方】", tagX, Tools.offsetX + y, 20);
            } else {
                g.setColor(2919470);
                g.drawString("【玩家】", tagX, Tools.offsetX + y, 20);
            }

            g.setColor(0);
            // The count column shows the mail's stored entry count.
            g.drawString(Integer.toString(mail.entryCount), Tools.cardHeight, Tools.offsetX + y, 20);
        }

    }

    /**
     * Reads a byte count, then per player an int id, a string name and a short level, and shows
     * the result in state 4.
     */
    public void loadHotPacket(PacketReader reader) {
        Tools.logDebug("mailsys gotNearPlayer---");
        this.state = 4;
        this.friends = null;
        byte count = reader.readByte();
        this.friends = new FriendEntry[count];

        for (int i = 0; i < count; ++i) {
            int playerId = reader.readInt();
            String name = reader.readString();
            this.friends[i] = new FriendEntry(playerId, name);
            this.friends[i].level = reader.readShort();
        }

        if (count > 0) {
            this.friendList = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, count, 20);
            this.friendList.setRenderer(this);
        } else {
            this.friendList = null;
        }

        ui.cancelWait();
    }

    public void setContent(String text) {
        this.letter = text;
    }

    /**
     * Shows the mailbox tab. The list widget only holds a count, so compactMails can reorder the
     * array after the widget is built.
     */
    public void openMailbox() {
        Tools.logDebug("mailsys go mailbox ---");
        this.state = 0;
        this.listIndex = -1;
        this.tabIndex = 1;
        this.pageIndex = 0;
        if (this.mailCount > 0) {
            this.listIndex = 0;
            this.mailList = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, this.mailCount, 20);
            this.mailList.setRenderer(this);
        } else {
            this.mailList = null;
        }

        this.mailIcon = Tools.loadVipImage("/res/pic/mail.png");
        // Unread mails move to the front of the array while each group keeps its order.
        this.compactMails();
    }

    /**
     * Draws the send form for state 6, using the same layout branches as handleSend's hit tests.
     */
    public void drawSendPage(CanvasGraphics g) {
        Role hero = GameEngine.getHero();
        MainCanvas.drawDialogAtPosition(g, "邮寄物品", "发送", "返回");
        int memoX;
        int memoWidth;
        int inputX;
        int slotStep;
        int slotY;
        int slotX;
        int fieldWidth;
        int moneyY;
        int targetY;
        int fieldX;
        int labelX;
        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                labelX = MainCanvas.offsetX + 15;
                fieldX = MainCanvas.offsetX + 109;
                targetY = MainCanvas.offsetY + 129;
                slotX = MainCanvas.offsetX + 24;
                slotY = MainCanvas.offsetY + 217;
                moneyY = MainCanvas.offsetY + 370;
                inputX = MainCanvas.offsetX + 692;
                memoX = MainCanvas.offsetX + 413;
                memoWidth = 397;
                MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 10, MainCanvas.offsetY + 61, 388, 353);
                MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 402, MainCanvas.offsetY + 61, 390, 353);
                MainCanvas.drawBorderBox(g, MainCanvas.offsetX + 17, MainCanvas.offsetY + 209, 69, 153);
                MainCanvas.drawGridRows(g, 14923881, 2, MainCanvas.offsetX + 92, MainCanvas.offsetY + 279, 296, 80);
                slotStep = 80;
                fieldWidth = 280;
            } else {
                memoX = 413;
                memoWidth = 397;
                MainCanvas.drawTiledFrame(g, 10, 61, 388, 353);
                MainCanvas.drawTiledFrame(g, 402, 61, 390, 353);
                MainCanvas.drawBorderBox(g, 17, 209, 69, 153);
                MainCanvas.drawGridRows(g, 14923881, 2, 92, 279, 296, 80);
                inputX = 692;
                slotStep = 80;
                slotY = 217;
                slotX = 24;
                fieldWidth = 280;
                moneyY = 370;
                targetY = 129;
                fieldX = 109;
                labelX = 15;
            }
        } else if (MainCanvas.layoutMode == 1) {
            memoX = 244;
            memoWidth = 223;
            MainCanvas.drawTiledFrame(g, 4, 41, 234, 238);
            MainCanvas.drawTiledFrame(g, 240, 41, 236, 238);
            MainCanvas.drawBorderBox(g, 19, 153, 46, 94);
            MainCanvas.drawGridRows(g, 14923881, 2, 70, 198, 161, 48);
            inputX = 396;
            slotStep = 48;
            slotY = 157;
            slotX = 23;
            fieldWidth = 150;
            moneyY = 251;
            targetY = 88;
            fieldX = 81;
            labelX = 14;
        } else {
            slotX = 0;
            fieldWidth = 280;
            moneyY = 370;
            targetY = 129;
            fieldX = 109;
            labelX = 15;
            memoX = 413;
            inputX = 692;
            slotStep = 0;
            slotY = 0;
            memoWidth = 397;
        }

        ui.drawInfoBanner(g, Tools.arrowY, Tools.cardX, "邮寄信息", 20);
        int rowHeight = Tools.cellSize;
        g.setColor(0);
        g.drawString("收件人", labelX, targetY, 20);
        MainCanvas.getInstance().drawFrameBar(g, fieldX, targetY - 3, fieldWidth, 20);
        g.setColor(16711680);
        // A null name shows the numeric id with an "<id>" prefix instead.
        g.drawString(this.targetName != null ? this.targetName : "<id>" + this.targetId, fieldX, targetY, 20);
        g.setColor(0);
        g.drawString("邮寄道具", labelX, targetY + rowHeight, 20);

        for (int i = 0; i < 2; ++i) {
            ItemGrid.drawFlag(g, slotX, slotY);
            if (i == this.selSlot) {
                ItemGrid.drawSelectedFrame(g, slotX, slotY);
            }

            // Only flag-0 slots are drawn. The count shown is the slot's own amount, not what is
            // left in the pack.
            if (this.attachSlots[i] != null && this.attachSlots[i].flag == 0) {
                Item item = hero.getPackItem(this.attachSlots[i].type);
                if (item != null) {
                    if (item.image == null) {
                        item.template = ItemManager.getInstance().getItem(item.itemId);
                        item.image = ImageManager.getInstance().getById(item.template.posY);
                    }

                    if (item.image != null) {
                        g.drawImage(item.image, ItemGrid.iconOffsetX + slotX, ItemGrid.iconOffsetY + slotY, 20);
                    }

                    if (this.attachSlots[i].level > 1) {
                        GameEngine.drawTinyNumber(g, 0, ItemGrid.countOffsetX + slotX, slotY + 1, this.attachSlots[i].level);
                    }

                    g.setColor(0);
                    g.drawString(item.template.name, slotX + 75, slotY + 20, 20);
                }
            }

            slotY += slotStep;
        }

        g.setColor(0);
        g.drawString("邮寄金钱", labelX, moneyY, 20);
        MainCanvas.getInstance().drawFrameBar(g, fieldX, moneyY - 3, fieldWidth, 20);
        // The gold field gets a highlight bar while it is focused.
        if (this.selSlot == 2) {
            ui.drawHorizontalBar(g, fieldX, moneyY - 3, fieldWidth, 20);
        }

        g.drawString(Integer.toString(this.gold), fieldX + 6, moneyY, 20);
        int top = Tools.cardX;
        g.setColor(16777215);
        ui.drawLabelBox(g, inputX, top, "输 入", 20);
        g.setColor(0);
        ui.drawInfoBanner(g, memoX, top, "邮寄留言", 20);
        int memoTop = top + rowHeight;
        // The message area is two rows shorter than the rowGap, which leaves room for the fee
        // block below it.
        MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 2, memoX, memoTop + rowHeight, memoWidth, Tools.cellSize);
        int textInset = rowHeight - Tools.getFontHeight() >> 1;
        int memoY = memoTop + textInset;
        if (this.letter != null) {
            Tools.drawWrappedLines(g, this.letter, memoX, memoY, memoWidth, 0, Tools.cellSize);
        }

        // The fee block starts rowGap - 1 rows below the top of the panel and shows the postage
        // from the last handleSend frame.
        int feeTop = Tools.cardX + (Tools.rowGap - 1) * rowHeight;
        ui.drawInfoBanner(g, memoX, feeTop, "邮寄费用", 20);
        g.setColor(0);
        int feeY = feeTop + (rowHeight + textInset);
        g.drawString("本次邮递费用为", memoX, feeY, 20);
        int feeX = memoX + Tools.getStringWidth("本次邮递费用为");
        MainCanvas.getInstance().drawFrameBar(g, feeX, feeY - 3, 110, 20);
        g.setColor(0);
        g.drawString(Integer.toString(this.postage), feeX + 6, feeY, 20);
        // Overlays are drawn last in this order: gold input, item picker, then the error dialog on
        // top.
        if (this.mode == 1) {
            PopupManager.getInstance().draw(g);
        }

        if (this.mode == 4) {
            this.itemPicker.render(g);
        }

        if (this.sending) {
            this.drawNotice(g);
        }

    }

    /**
     * Setting sending makes handleSend wait for this dialog before it takes form input again.
     */
    public void showError(String message) {
        this.sending = true;
        MessageDialog.getInstance().showMessage(message);
    }

    /**
     * nearbyMode must be set before this call, since it fixes the list at three or four rows.
     */
    public void openTargetSelect() {
        Tools.logDebug("mailsys go Target ---");
        this.state = 3;
        this.listIndex = 0;
        this.tabIndex = 0;
        this.targetList = new ListLine(Tools.boxWidth, Tools.boxX, Tools.cellSize, !this.nearbyMode ? 4 : 3, 20, false, true);
        this.targetList.setRenderer(this);
    }

    /**
     * Flushes engine input first, then runs the handler for the current state. States 3, 6, 7 and
     * 8 return their handler's result; states 2, 4 and 5 return false.
     */
    public boolean updateState() {
        ui.flushBuffer();
        boolean result;
        if (this.state == 0) {
            result = this.handleMailbox();
        } else if (this.state == 1) {
            result = this.handleMailMenu();
        } else {
            if (this.state == 2) {
                this.handleDetail();
            } else {
                if (this.state == 3) {
                    return this.handleTarget();
                }

                if (this.state == 4) {
                    this.updateTabs();
                    if (this.friendList != null) {
                        ClickResult input = this.friendList.handleKey(MainCanvas.getInstance().heroState);
                        // Picking a nearby player passes its id and name to the engine and goes
                        // back to the recipient menu.
                        if (input.type == 2) {
                            int selected = input.value;
                            int playerId = this.friends[selected].id;
                            String name = this.friends[selected].name;
                            ui.sendNamed(playerId, name);
                            this.state = 3;
                        } else if (input.type == 1) {
                            this.state = 3;
                        }
                    } else if (ui.hasFlag(262144) || ui.hasFlag(131072)) {
                        this.state = 3;
                    }
                } else if (this.state == 5) {
                    this.updateTabs();
                    if (this.friendList != null) {
                        ClickResult input = this.friendList.handleKey(MainCanvas.getInstance().heroState);
                        if (input.type == 2) {
                            Tools.logDebug("mail state_friend list -- ok");
                            int selected = input.value;
                            int playerId = this.friends[selected].id;
                            String name = this.friends[selected].name;
                            // In normal mode a friend pick goes back to the recipient menu; in
                            // nearby mode it opens the send form for that friend.
                            if (!this.nearbyMode) {
                                ui.sendNamed(playerId, name);
                            } else {
                                ui.openMail(playerId, name);
                            }

                            this.state = !this.nearbyMode ? 3 : 6;
                            Tools.logDebug("mail friends go " + this.state);
                        } else if (input.type == 1) {
                            this.state = 3;
                        }
                    } else if (ui.hasFlag(262144) || ui.hasFlag(131072)) {
                        this.state = 3;
                    }
                } else {
                    if (this.state == 6) {
                        return this.handleSend();
                    }

                    if (this.state == 7) {
                        return this.handleAttach();
                    }

                    if (this.state == 8) {
                        return this.handleAttachDetail();
                    }
                }
            }

            result = false;
        }

        return result;
    }

    /**
     * Scans only live mails and stops at the first unread one; returns false when there are no
     * mails.
     */
    public boolean hasUnread() {
        boolean found = false;

        for (int i = 0; i < this.mailCount; ++i) {
            if (this.mails[i].flipped) {
                found = true;
                break;
            }
        }

        return found;
    }
}
