/*
 * Lays out, stores and draws chat traffic for a tabbed chat panel and for a scrolling ticker over
 * the game screen, and runs the panel's touch and key handling. Incoming messages enter through
 * sendChatMessage or sendChatMessageSimple. These wrap the text into one-row ItemBlocks made of
 * TextTag pieces, file the rows into the per-tab MessageQueues, and append ticker rows to the
 * messages buffer that drawMessageList scrolls away. updateInput and drawInput both branch on
 * chatState, so a state set by a packet handler such as onFriendQuery or onPShopQuery decides
 * which sub-panel is drawn and updated next. selectedMsg, scrollIndex and selectedDetail are
 * shared by the list drawing, the blinking selection frame and the context menu.
 */
package unnamed;

public class ChatPanel implements ListCallback {
    /**
     * Capacity of the ticker buffer; addLine drops the oldest row once this many are stored.
     */
    private static int maxLines = 20;
    /**
     * Bracketed tag shown at the start of each row, indexed by the message channel 0 to 6;
     * channels 0 and 6 share the same tag.
     */
    private static String[] channelTags = {"系", "世", "附", "队", "帮", "战", "系"};
    private static String[] channelTitles = {"世界频道", "附近频道", "队伍频道", "帮派频道", "频道设置"};
    /**
     * Tab button labels, indexed by currentTab - 1 in drawTabs.
     */
    private static String[] channelLabels = {"世界", "附近", "队伍", "帮派", "系统"};
    /**
     * Dialog titles for the chat panel, indexed by currentTab - 1 in drawChatPanel.
     */
    private static String[] channelHeaders = {"世界频道", "附近频道", "队伍频道", "帮派频道", "系统频道"};
    /**
     * Panel-row colors indexed by channel; ticker rows take their colors from applyChannelColor
     * instead.
     */
    private static int[] tagColors = {16711680, 0, 1543656, 6063110, 10232065, 53247, 16711680};
    /**
     * Static, so every ChatPanel shares it: the wrap width of panel rows and the width of list
     * rows and grid lines. The constructor sets it from the layout mode.
     */
    static int chatWidth;
    /**
     * panelWidth is the x position handed to listScroller.init; panelHeight is the wrap width used
     * for ticker rows. A wide screen in layout mode 0 enlarges both.
     */
    static int panelWidth = 750;
    static int panelHeight = 480;
    /**
     * Number of list rows drawn at once; drawMessages stops after this many non-null entries.
     */
    static int visibleRows;
    /**
     * Popup labels indexed by the action codes stored in menuActions; handleMenuResult branches on
     * the same codes.
     */
    private static String[] menuItems = {"信息查询", "发送信件", "查看店铺", "加为好友", "申请入帮", "信息", "禁止发言", "踢下线", "封号", "加黑名单"};
    /**
     * True while the ticker has rows to show; the first frame after it was false restarts
     * scrollOffset at 0.
     */
    public static boolean scrolling;
    /**
     * Text of the input box, shared statically. The face picker and shop picker append "[#n]" and
     * "[*n]" tags to it; null makes drawInputBox show the placeholder.
     */
    public static String inputText = "";
    /**
     * Ticker buffer: entries 0 to messageCount - 1 are valid, oldest at index 0.
     */
    private ItemBlock[] messages;
    private int messageCount;
    /**
     * Notices waiting for the ticker top bar, up to five; queueNotice drops any beyond that.
     */
    private String[] pendingNotices;
    private int pendingCount;
    /**
     * Pixels the ticker has scrolled up since its first row was placed.
     */
    private int scrollOffset;
    private String currentNotice;
    private int noticeWidth;
    /**
     * Pixels the current notice has moved in from the right edge.
     */
    private int noticeX;
    /**
     * 1-based tab number; the shown queue is tabPanels[currentTab - 1].
     */
    private int currentTab;
    /**
     * Queue index of the selected row in the current tab, or -1 for none.
     */
    private int selectedMsg;
    /**
     * Piece index of the selected name or item inside the selected row, or -1 for none.
     */
    private int selectedDetail;
    /**
     * Queue index of the entry drawn in the top list row; lower rows show older entries.
     */
    private int scrollIndex;
    private int pageIndex;
    private ShopPanel pShopPanel;
    private PlayerInfoPanel friendPanel;
    /**
     * Set by showError; while true updateInput only polls the message dialog and ignores
     * everything else.
     */
    private boolean busy;
    /**
     * Millisecond timestamp of the last world-channel send, checked against the 120-second limit
     * in sendChannelMessage.
     */
    private long lastChatTime;
    private long lastShoutTime;
    /**
     * Row and piece captured when a piece is opened; they stay fixed while selectedMsg and
     * selectedDetail move, and draw2 and handleMenuResult read them.
     */
    private int detailMsgIndex;
    private int detailIndex;
    private GuildInfo guildInfo;
    /**
     * Panel mode read by updateInput and drawInput: -1 closed, 0 list, 1 popup menu, 2 player
     * info, 3 own shop picker, 4 face picker, 5 detail dialog, 6 dialog using guildInfo, 7 another
     * player's shop.
     */
    public int chatState;
    /**
     * First detail-dialog row shown, driven by the notice scroll bar in state 5.
     */
    public int detailOffset;
    /**
     * Row count of the detail content; scrolling is enabled only when it exceeds maxVisibleRows.
     */
    public int gradeValue;
    public int maxVisibleRows;
    /**
     * Action codes for the entries of the open popup, in display order; menuCount says how many
     * are valid.
     */
    private byte[] menuActions;
    private int menuCount;
    private GameEngine chatView;
    private Picture chatIcon;
    /**
     * Seven queues; the routing in addLineToPanel fills indexes 0 to 4, while showSlotInfo scans
     * all seven.
     */
    private MessageQueue[] tabPanels;
    ScrollBar listScroller;
    public int inputX;
    public int inputY;
    public int inputWidth;
    public int inputHeight;
    /**
     * Set when a touch opens a piece; updateInput then treats it like the open key and
     * handleMenuResult clears it.
     */
    boolean detailOpen = false;
    String pendingText = "";
    ItemBlock selectedLine = null;

    public ChatPanel(GameEngine engine) {
        this.messages = new ItemBlock[maxLines];
        this.pendingNotices = new String[5];
        this.menuActions = new byte[10];
        this.detailOpen = false;
        this.pendingText = "";
        this.selectedLine = null;
        this.chatView = engine;
        this.tabPanels = new MessageQueue[7];

        // Each queue is built with its 1-based number.
        for(int i = 0; i < 7; ++i) {
            this.tabPanels[i] = new MessageQueue(i + 1);
        }

        this.chatState = -1;
        // Besides being drawn, the icon's height sets the hit size of the two buttons to the right
        // of the input box in updateInput.
        this.chatIcon = Tools.loadImage("/res/pic/chatInfo.png");
        if (this.listScroller == null) {
            this.listScroller = new ScrollBar();
        }

        // Layout mode 0 is the large layout and mode 1 the small one; any other mode keeps the
        // static sizes and leaves the input box at zero size.
        if (MainCanvas.layoutMode == 0) {
            chatWidth = 600;
            visibleRows = 8;
            // A wide screen grows the panel by offsetX horizontally and by twice offsetX
            // vertically.
            if (MainCanvas.isWideScreen) {
                panelWidth = MainCanvas.offsetX + 750;
                panelHeight = MainCanvas.offsetX * 2 + 480;
            } else {
                panelWidth = 750;
                panelHeight = 480;
            }

            this.inputX = MainCanvas.offsetX + 140;
            // The input box sits 52 pixels above baseLevel, shifted by the vertical screen offset.
            this.inputY = GameConstants.baseLevel - 52 + MainCanvas.offsetY;
            this.inputWidth = 480;
            this.inputHeight = 38;
        } else if (MainCanvas.layoutMode == 1) {
            chatWidth = 349;
            visibleRows = 7;
            panelWidth = 450;
            panelHeight = 270;
            this.inputX = 81;
            this.inputY = 287;
            this.inputWidth = 269;
            this.inputHeight = 24;
        }

    }

    // Splits a message into at most nine lines for the chat panel tabs, newest line added first.
    private int layoutTaggedLine(int tab, int time, String sender, String text, boolean hasBadge) {
        // Wrap width in pixels; with layout mode 0 this is 600, so a row holds whatever fits in
        // 600 pixels after the tag and name.
        int limit = chatWidth;
        // Holds finished rows in order; at most nine are ever stored, so the tenth slot stays
        // empty.
        ItemBlock[] lines = new ItemBlock[10];
        int lineCount = 0;
        ItemBlock line = new ItemBlock();
        // Every row of the message is initialised with the same tab, id and sender, so
        // showSlotInfo and handleMenuResult can work from any row.
        line.init(tab, time, sender);
        TextTag head = new TextTag();
        // startX marks the piece kind: 0 plain text, 1 sender name, 2 face, 3 item link; startY
        // carries the color, endX the x offset and endY the row, which is 0 for the pieces built
        // here.
        head.startX = 0;
        head.startY = tagColors[tab];
        head.text = "[" + channelTags[tab] + "]";
        head.endX = 0;
        head.endY = 0;
        line.addPiece(head);
        // x is the pen position in pixels for the next piece on the current row.
        int x = 0 + Tools.stringWidth(head.text);
        // Channels 1 to 5 show a selectable sender name and a colon after the tag; channels 0 and
        // 6 show the tag only.
        if (tab > 0 && tab < 6) {
            TextTag name = new TextTag();
            name.startX = 1;
            // The name uses one fixed color whatever the channel.
            name.startY = 9181555;
            name.text = sender;
            name.endX = x;
            name.endY = 0;
            line.addPiece(name);
            int nameEnd = Tools.stringWidth(name.text) + x;
            TextTag colon = new TextTag();
            colon.startX = 0;
            colon.startY = tagColors[tab];
            colon.text = ":";
            colon.endX = nameEnd;
            colon.endY = 0;
            line.addPiece(colon);
            x = nameEnd + Tools.stringWidth(colon.text);
        }

        int highlight = 0;
        // On channel 6 a leading '>' is stripped and all following text takes the highlight color
        // 35723 instead of the channel color.
        if (tab == 6 && text.substring(0, 1).equals(">")) {
            highlight = 1;
            text = text.substring(1, text.length());
        }

        // Loop invariant: start is the first character not yet emitted, pos is the scan position,
        // and pendingWidth is the measured width of text[start, pos).
        int len = text.length();
        int start = 0;
        int pos = 0;
        int pendingWidth = 0;

        while(pos < len) {
            // The face check looks at start, not pos: plain text before a tag is flushed first by
            // the branches that test pos, and they set start = pos, so the next pass lands here.
            int faceLen = TextTag.tagLength(text, start);
            if (faceLen > 0) {
                int nextCount;
                // A face cell is 26 pixels wide; with limit 600 and x = 590, 616 exceeds 600, so
                // the face opens a new row at x = 0.
                if (x + 26 > limit) {
                    // Once nine rows are stored the full row is not kept, and the new row replaces
                    // it, so text past the ninth row is lost.
                    if (lineCount < 9) {
                        nextCount = lineCount + 1;
                        lines[lineCount] = line;
                    } else {
                        nextCount = lineCount;
                    }

                    line = new ItemBlock();
                    line.init(tab, time, sender);
                    x = 0;
                } else {
                    nextCount = lineCount;
                }

                TextTag piece = new TextTag();
                piece.startX = 2;
                piece.endX = x;
                // The face number lies between a two-character opener and one closing character,
                // hence the offsets +2 and the total skip of faceLen + 3.
                piece.style = Tools.parseNumber(text.substring(start + 2, start + 2 + faceLen));
                line.addPiece(piece);
                faceLen += 3;
                pos = faceLen + start;
                x += 26;
                start = pos;
                lineCount = nextCount;
            } else {
                // matchColorCode returns 1 for a four-character "[*d]" link, so the item number is
                // the single digit at start + 2.
                int itemLen = matchColorCode(text, start);
                if (itemLen > 0) {
                    // An item icon takes 34 pixels, wrapping the same way as a face.
                    if (x + 34 > limit) {
                        if (lineCount < 9) {
                            lines[lineCount] = line;
                            ++lineCount;
                        }

                        line = new ItemBlock();
                        line.init(tab, time, sender);
                        x = 0;
                    }

                    TextTag piece = new TextTag();
                    piece.startX = 3;
                    piece.endX = x;
                    piece.endY = 0;
                    piece.flags = Tools.parseNumber(text.substring(start + 2, start + 2 + itemLen));
                    line.addPiece(piece);
                    // Requests the item details so that showSlotInfo can later attach the
                    // slot to this piece.
                    forwardToView(time, piece.flags);
                    // Skips all four characters of the link.
                    itemLen += 3;
                    pos = itemLen + start;
                    x += 34;
                    start = pos;
                } else if (TextTag.tagLength(text, pos) > 0) {
                    TextTag piece = new TextTag();
                    piece.startX = 0;
                    piece.text = text.substring(start, pos);
                    piece.endX = x;
                    piece.endY = 0;
                    if (highlight != 0) {
                        piece.startY = 35723;
                    } else {
                        piece.startY = tagColors[tab];
                    }

                    line.addPiece(piece);
                    x += pendingWidth;
                    pendingWidth = 0;
                    start = pos;
                } else if (matchColorCode(text, pos) > 0) {
                    TextTag piece = new TextTag();
                    piece.startX = 0;
                    piece.text = text.substring(start, pos);
                    piece.endX = x;
                    piece.endY = 0;
                    if (highlight != 0) {
                        piece.startY = 35723;
                    } else {
                        piece.startY = tagColors[tab];
                    }

                    line.addPiece(piece);
                    x += pendingWidth;
                    pendingWidth = 0;
                    start = pos;
                } else {
                    // Adds the next character's width; if the row would overflow, text up to pos
                    // is flushed and a new row starts. pos is not advanced, so that character is
                    // measured again on the new row: with x = 580, limit 600 and 12-pixel
                    // characters, the second character after x pushes 24 + 580 past 600 and moves
                    // to the next row.
                    pendingWidth = Tools.charWidth(text.charAt(pos)) + pendingWidth;
                    if (pendingWidth + x > limit) {
                        TextTag piece = new TextTag();
                        piece.startX = 0;
                        piece.text = text.substring(start, pos);
                        piece.endX = x;
                        piece.endY = 0;
                        if (highlight != 0) {
                            piece.startY = 35723;
                        } else {
                            piece.startY = tagColors[tab];
                        }

                        line.addPiece(piece);
                        if (lineCount < 9) {
                            lines[lineCount] = line;
                            ++lineCount;
                        }

                        line = new ItemBlock();
                        line.init(tab, time, sender);
                        pendingWidth = 0;
                        start = pos;
                        x = 0;
                    } else {
                        ++pos;
                    }
                }
            }
        }

        // Any text after the last tag or wrap point goes onto the current row.
        if (start < len) {
            TextTag piece = new TextTag();
            piece.text = text.substring(start);
            piece.startX = 0;
            piece.endX = x;
            piece.endY = 0;
            if (highlight != 0) {
                piece.startY = 35723;
            } else {
                piece.startY = tagColors[tab];
            }

            line.addPiece(piece);
        }

        // The last row is stored only while fewer than nine are held.
        if (lineCount < 9) {
            lines[lineCount] = line;
            ++lineCount;
        }

        // Rows are handed over last first, so the message's first row becomes the newest queue
        // entry; drawMessages draws downward from the newest entry, which puts the first row on
        // top and the rest below it in reading order.
        for(int k = 0; k < lineCount; ++k) {
            this.addLineToPanel(tab, lines[lineCount - 1 - k], hasBadge);
        }

        // The row count is what the callers pass to moveSelection to keep the top row on the
        // newest entry.
        return lineCount;
    }

    /**
     * Wraps the same way as layoutTaggedLine, but the first row is created through initBadged with
     * hasBadge and extra, 13 pixels are reserved after the name for the badge, and rows are filed
     * with flag instead of hasBadge.
     */
    private int layoutWrappedLine(int tab, int time, String sender, String text, boolean hasBadge, int extra, boolean flag) {
        int limit = chatWidth;
        ItemBlock[] lines = new ItemBlock[10];
        ItemBlock line = new ItemBlock();
        line.initBadged(tab, time, sender, hasBadge, extra);
        TextTag head = new TextTag();
        head.startX = 0;
        head.startY = tagColors[tab];
        head.text = "[" + channelTags[tab] + "]";
        head.endX = 0;
        head.endY = 0;
        line.addPiece(head);
        int x = 0 + Tools.stringWidth(head.text);
        if (tab > 0 && tab < 6) {
            TextTag name = new TextTag();
            name.startX = 1;
            name.startY = 9181555;
            name.text = sender;
            name.endX = x;
            name.endY = 0;
            line.addPiece(name);
            // The 13 extra pixels leave room for the badge drawn after the name, so the colon does
            // not overlap it.
            int nameEnd = (hasBadge ? 13 : 0) + Tools.stringWidth(name.text) + x;
            TextTag colon = new TextTag();
            colon.startX = 0;
            colon.startY = tagColors[tab];
            colon.text = ":";
            colon.endX = nameEnd;
            colon.endY = 0;
            line.addPiece(colon);
            x = nameEnd + Tools.stringWidth(colon.text);
        }

        boolean highlight;
        if (tab == 6 && text.substring(0, 1).equals(">")) {
            highlight = true;
            text = text.substring(1, text.length());
        } else {
            highlight = false;
        }

        int len = text.length();
        int start = 0;
        int lineCount = 0;
        int pendingWidth = 0;
        int pos = 0;

        // Same scan as in layoutTaggedLine: tags at start are emitted, tags at pos flush the text
        // before them, and plain characters are measured until the row overflows.
        while(pos < len) {
            int faceLen = TextTag.tagLength(text, start);
            if (faceLen > 0) {
                int nextCount;
                if (x + 26 > limit) {
                    if (lineCount < 9) {
                        nextCount = lineCount + 1;
                        lines[lineCount] = line;
                    } else {
                        nextCount = lineCount;
                    }

                    line = new ItemBlock();
                    line.init(tab, time, sender);
                    x = 0;
                } else {
                    nextCount = lineCount;
                }

                TextTag piece = new TextTag();
                piece.startX = 2;
                piece.endX = x;
                piece.style = Tools.parseNumber(text.substring(start + 2, start + 2 + faceLen));
                line.addPiece(piece);
                faceLen += 3;
                pos = faceLen + start;
                x += 26;
                start = pos;
                lineCount = nextCount;
            } else {
                int itemLen = matchColorCode(text, start);
                if (itemLen > 0) {
                    if (x + 34 > limit) {
                        if (lineCount < 9) {
                            lines[lineCount] = line;
                            ++lineCount;
                        }

                        line = new ItemBlock();
                        line.init(tab, time, sender);
                        x = 0;
                    }

                    TextTag piece = new TextTag();
                    piece.startX = 3;
                    piece.endX = x;
                    piece.endY = 0;
                    piece.flags = Tools.parseNumber(text.substring(start + 2, start + 2 + itemLen));
                    line.addPiece(piece);
                    // Each item link asks the engine for its slot; showSlotInfo attaches the reply
                    // to this piece later.
                    forwardToView(time, piece.flags);
                    itemLen += 3;
                    pos = itemLen + start;
                    x += 34;
                    start = pos;
                } else if (TextTag.tagLength(text, pos) > 0) {
                    TextTag piece = new TextTag();
                    piece.startX = 0;
                    piece.text = text.substring(start, pos);
                    piece.endX = x;
                    piece.endY = 0;
                    if (highlight) {
                        piece.startY = 35723;
                    } else {
                        piece.startY = tagColors[tab];
                    }

                    line.addPiece(piece);
                    x += pendingWidth;
                    pendingWidth = 0;
                    start = pos;
                } else if (matchColorCode(text, pos) > 0) {
                    TextTag piece = new TextTag();
                    piece.startX = 0;
                    piece.text = text.substring(start, pos);
                    piece.endX = x;
                    piece.endY = 0;
                    if (highlight) {
                        piece.startY = 35723;
                    } else {
                        piece.startY = tagColors[tab];
                    }

                    line.addPiece(piece);
                    x += pendingWidth;
                    pendingWidth = 0;
                    start = pos;
                } else {
                    // Measures one more character; the overflowing character is not consumed and
                    // starts the next row.
                    pendingWidth = Tools.charWidth(text.charAt(pos)) + pendingWidth;
                    if (pendingWidth + x > limit) {
                        TextTag piece = new TextTag();
                        piece.startX = 0;
                        piece.text = text.substring(start, pos);
                        piece.endX = x;
                        piece.endY = 0;
                        if (highlight) {
                            piece.startY = 35723;
                        } else {
                            piece.startY = tagColors[tab];
                        }

                        line.addPiece(piece);
                        if (lineCount < 9) {
                            lines[lineCount] = line;
                            ++lineCount;
                        }

                        line = new ItemBlock();
                        line.init(tab, time, sender);
                        pendingWidth = 0;
                        start = pos;
                        x = 0;
                    } else {
                        ++pos;
                    }
                }
            }
        }

        if (start < len) {
            TextTag piece = new TextTag();
            piece.text = text.substring(start);
            piece.startX = 0;
            piece.endX = x;
            piece.endY = 0;
            if (highlight) {
                piece.startY = 35723;
            } else {
                piece.startY = tagColors[tab];
            }

            line.addPiece(piece);
        }

        if (lineCount < 9) {
            lines[lineCount] = line;
            ++lineCount;
        }

        for(int k = 0; k < lineCount; ++k) {
            // Rows go newest-last as in layoutTaggedLine; the flag argument, not hasBadge, decides
            // whether system rows also reach queue 0.
            this.addLineToPanel(tab, lines[lineCount - 1 - k], flag);
        }

        return lineCount;
    }

    /**
     * Draws one ticker row at baseY with pieces offset 125 pixels right, and returns the number of
     * rows drawn (endY + 1 of the last drawn piece), or 0 for a null row. It stops early once a
     * piece's row would reach 19 pixels above baseLevel.
     */
    private int drawMessageLine(CanvasGraphics g, ItemBlock line, int baseY) {
        int idx = 0;
        if (line != null && line.pieces != null) {
            int rowH = Tools.lineHeight;
            int scrollY = Tools.textOffset;
            int result = 0;

            for(; idx < line.pieceCount; ++idx) {
                TextTag piece = line.pieces[idx];
                g.setColor(piece.startY);
                // Example: rowH 24, baseY 300 and baseLevel 340 give 0 * 24 + 300 + 24 = 324,
                // which reaches 321, so drawing stops and the rows finished so far are returned.
                if (piece.endY * rowH + baseY + rowH >= GameConstants.baseLevel - 19) {
                    return result;
                }

                if (piece.startX != 0 && piece.startX != 1) {
                    if (piece.startX == 2) {
                        int y = piece.endY * rowH + baseY;
                        // Face numbers are 1-based in the text; the face picker inserts pageIndex
                        // + 1, so subtracting 1 returns the picker's 0-based index.
                        this.chatView.drawFaceCell(g, piece.style - 1, piece.endX + 125, y + scrollY - 3);
                    } else if (piece.startX == 3) {
                        // font holds the slot attached by showSlotInfo; until that reply arrives
                        // the link draws nothing.
                        Slot slot = piece.font;
                        if (slot != null) {
                            Item item;
                            // Flag 0 means the slot holds an item; any other value means it holds
                            // a Hero whose portrait is shown.
                            if (slot.flag == 0) {
                                item = slot.owner;
                                if (item != null) {
                                    if (item.image == null) {
                                        // Template and image are looked up on first draw and
                                        // cached on the item, so later frames skip the lookup.
                                        item.template = ItemManager.getInstance().getItem(item.itemId);
                                        item.image = ImageManager.getInstance().getById(item.template.posY);
                                    }

                                    if (item.image != null) {
                                        g.drawImage(item.image, piece.endX + 125, piece.endY * rowH + baseY + scrollY, 20);
                                    }
                                }
                            } else {
                                Hero hero = slot.icon;
                                if (hero.getStats() == null) {
                                    Tools.log("<Chat>drawBotMsg3:" + (int) hero.code);
                                }

                                if (hero.icon == null && hero.getStats() != null) {
                                    // The portrait file is chosen by the score of the hero's
                                    // stats, and the loaded image is cached on the hero.
                                    hero.icon = Tools.loadImage("/res/head/mhead" + hero.getStats().getScore() + ".png");
                                }

                                if (hero.icon != null) {
                                    g.drawImage(hero.icon, piece.endX + 125, piece.endY * rowH + baseY + scrollY, 20);
                                }
                            }
                        }
                    }
                } else {
                    int y = piece.endY * rowH + baseY;
                    g.drawString(piece.text, piece.endX + 125, y + scrollY, 20);
                    // Only name pieces of badged rows get the badge, placed right after the name
                    // text.
                    if (MainCanvas.isQQHall && piece.startX == 1 && line.hasBadge) {
                        this.chatView.drawVipBadge(g, line.badgeType, piece.endX + 125 + Tools.stringWidth(piece.text), y - Tools.textOffset + Tools.lineHeight - 20);
                    }
                }

                result = piece.endY + 1;
            }

            return result;
        } else {
            return 0;
        }
    }

    // Returns 1 when an item link tag "[*n]" with n in 0..5 starts at pos.
    private int matchColorCode(String text, int pos) {
        int result = 0;
        // The length check keeps charAt(pos + 3) in range; "[*3]" yields 1, while "[*7]" or a
        // three-character tail yields 0 and stays plain text.
        if (text.length() - pos >= 4 && text.charAt(pos) == '[' && text.charAt(pos + 1) == '*' && text.charAt(pos + 3) == ']') {
            char code = text.charAt(pos + 2);
            if (code >= '0' && code <= '5') {
                result = 1;
            }
        }

        return result;
    }

    /**
     * Sends the row's id and the item digit to the engine; showSlotInfo later matches slots by the
     * same pair of values.
     */
    private void forwardToView(int senderId, int itemId) {
        this.chatView.sendWithValue52(1, senderId, itemId);
    }

    // Builds the scrolling bar lines shown over the game screen.
    private void addLineToTab(int tab, int time, String sender, String text) {
        // Ticker rows wrap at panelHeight, for example 480 pixels in layout mode 0 on a standard
        // screen, not at chatWidth.
        int lineLimit = panelHeight;
        boolean highlight = false;
        ItemBlock line = new ItemBlock();
        line.init(tab, time, sender);
        TextTag head = new TextTag();
        head.startX = 0;
        // Ticker pieces take their color from applyChannelColor rather than tagColors.
        this.applyChannelColor(head, tab);
        head.text = "[" + channelTags[tab] + "]";
        head.endX = 0;
        head.endY = 0;
        line.addPiece(head);
        int x = 0 + Tools.stringWidth(head.text);
        // Only channel 6 strips a leading '>' to switch to the highlight color 16766720.
        if (tab == 6) {
            if (text.substring(0, 1).equals(">")) {
                highlight = true;
                text = text.substring(1, text.length());
            }
        } else {
            highlight = false;
        }

        if (tab > 0 && tab < 6) {
            TextTag name = new TextTag();
            name.startX = 1;
            this.applyChannelColor(name, tab);
            name.text = sender;
            name.endX = x;
            name.endY = 0;
            line.addPiece(name);
            int nameEnd = Tools.stringWidth(name.text) + x;
            TextTag colon = new TextTag();
            colon.startX = 0;
            this.applyChannelColor(colon, tab);
            colon.text = ":";
            colon.endX = nameEnd;
            colon.endY = 0;
            line.addPiece(colon);
            x = nameEnd + Tools.stringWidth(colon.text);
        }

        int len = text.length();
        int start = 0;
        int pos = 0;
        int pendingWidth = 0;

        // Same tag and width scan as the panel layout, but finished rows go straight into the
        // ticker through addLine with no row cap, and no item request is sent; showSlotInfo also
        // scans the ticker, so the request made by the panel layout fills these links too.
        while(pos < len) {
            int faceLen = TextTag.tagLength(text, start);
            if (faceLen > 0) {
                if (x + 26 > lineLimit) {
                    this.addLine(line);
                    line = new ItemBlock();
                    line.init(tab, time, sender);
                    x = 0;
                }

                TextTag piece = new TextTag();
                piece.startX = 2;
                piece.endX = x;
                piece.style = Tools.parseNumber(text.substring(start + 2, start + 2 + faceLen));
                this.applyChannelColor(piece, tab);
                line.addPiece(piece);
                // Four-character skip for a face tag, measured the same way as in the panel
                // layout.
                pos = faceLen + 3 + start;
                x += 26;
                start = pos;
            } else {
                int itemLen = matchColorCode(text, start);
                if (itemLen > 0) {
                    if (x + 34 > lineLimit) {
                        this.addLine(line);
                        line = new ItemBlock();
                        line.init(tab, time, sender);
                        x = 0;
                    }

                    TextTag piece = new TextTag();
                    piece.startX = 3;
                    piece.endX = x;
                    piece.endY = 0;
                    piece.flags = Tools.parseNumber(text.substring(start + 2, start + 2 + itemLen));
                    this.applyChannelColor(piece, tab);
                    line.addPiece(piece);
                    pos = itemLen + 3 + start;
                    x += 34;
                    start = pos;
                } else if (TextTag.tagLength(text, pos) > 0) {
                    TextTag piece = new TextTag();
                    piece.startX = 0;
                    piece.text = text.substring(start, pos);
                    piece.endX = x;
                    piece.endY = 0;
                    if (highlight) {
                        piece.startY = 16766720;
                    } else {
                        this.applyChannelColor(piece, tab);
                    }

                    line.addPiece(piece);
                    start = pos;
                    x += 0 + pendingWidth;
                    pendingWidth = 0;
                } else if (matchColorCode(text, pos) > 0) {
                    TextTag piece = new TextTag();
                    piece.startX = 0;
                    piece.text = text.substring(start, pos);
                    piece.endX = x;
                    piece.endY = 0;
                    if (highlight) {
                        piece.startY = 16766720;
                    } else {
                        this.applyChannelColor(piece, tab);
                    }

                    line.addPiece(piece);
                    start = pos;
                    x += 0 + pendingWidth;
                    pendingWidth = 0;
                } else {
                    pendingWidth += Tools.charWidth(text.charAt(pos));
                    // The overflowing character is kept for the next row because pos stays put.
                    if (pendingWidth + x > lineLimit) {
                        TextTag piece = new TextTag();
                        piece.startX = 0;
                        piece.text = text.substring(start, pos);
                        piece.endX = x;
                        piece.endY = 0;
                        if (highlight) {
                            piece.startY = 16766720;
                        } else {
                            this.applyChannelColor(piece, tab);
                        }

                        line.addPiece(piece);
                        this.addLine(line);
                        line = new ItemBlock();
                        line.init(tab, time, sender);
                        start = pos;
                        x = 0;
                        pendingWidth = 0;
                    } else {
                        ++pos;
                    }
                }
            }
        }

        if (start < len) {
            TextTag piece = new TextTag();
            piece.text = text.substring(start);
            piece.startX = 0;
            piece.endX = x;
            piece.endY = 0;
            if (highlight) {
                piece.startY = 16766720;
            } else {
                this.applyChannelColor(piece, tab);
            }

            line.addPiece(piece);
        }

        // The final row is always added, even when it holds only the tag.
        this.addLine(line);
    }

    /**
     * Builds ticker rows like addLineToTab, but the first row is created through initBadged, and
     * when the badge display flag of MainCanvas is on, 13 pixels are reserved after the tag and
     * after the name.
     */
    private void addBadgeLineToTab(int tab, int time, String sender, String text, boolean hasBadge, int extra) {
        int lineLimit = panelHeight;
        boolean highlight = false;
        ItemBlock line = new ItemBlock();
        line.initBadged(tab, time, sender, hasBadge, extra);
        TextTag head = new TextTag();
        head.startX = 0;
        this.applyChannelColor(head, tab);
        head.text = "[" + channelTags[tab] + "]";
        head.endX = 0;
        head.endY = 0;
        line.addPiece(head);
        int x;
        if (MainCanvas.isQQHall) {
            x = 0 + ((hasBadge ? 13 : 0) + Tools.stringWidth(head.text));
        } else {
            x = 0 + Tools.stringWidth(head.text);
        }

        // Only the system channel can switch on the highlight color.
        if (tab == 6) {
            if (text.substring(0, 1).equals(">")) {
                highlight = true;
                text = text.substring(1, text.length());
            } else {
                highlight = false;
            }
        }

        if (tab > 0 && tab < 6) {
            TextTag name = new TextTag();
            name.startX = 1;
            this.applyChannelColor(name, tab);
            name.text = sender;
            name.endX = x;
            name.endY = 0;
            line.addPiece(name);
            int nameEnd;
            if (MainCanvas.isQQHall) {
                nameEnd = (hasBadge ? 13 : 0) + Tools.stringWidth(name.text) + x;
            } else {
                nameEnd = Tools.stringWidth(name.text) + x;
            }

            TextTag colon = new TextTag();
            colon.startX = 0;
            this.applyChannelColor(colon, tab);
            colon.text = ":";
            colon.endX = nameEnd;
            colon.endY = 0;
            line.addPiece(colon);
            x = nameEnd + Tools.stringWidth(colon.text);
        }

        int len = text.length();
        int start = 0;
        int pos = 0;
        int pendingWidth = 0;

        // Same scan as addLineToTab; each overflowing row is pushed with addLine, which may drop
        // the oldest ticker row once twenty are held.
        while(pos < len) {
            int faceLen = TextTag.tagLength(text, start);
            if (faceLen > 0) {
                if (x + 26 > lineLimit) {
                    this.addLine(line);
                    line = new ItemBlock();
                    line.init(tab, time, sender);
                    x = 0;
                }

                TextTag piece = new TextTag();
                piece.startX = 2;
                piece.endX = x;
                piece.style = Tools.parseNumber(text.substring(start + 2, start + 2 + faceLen));
                this.applyChannelColor(piece, tab);
                line.addPiece(piece);
                pos = faceLen + 3 + start;
                x += 26;
                start = pos;
            } else {
                int itemLen = matchColorCode(text, start);
                if (itemLen > 0) {
                    if (x + 34 > lineLimit) {
                        this.addLine(line);
                        line = new ItemBlock();
                        line.init(tab, time, sender);
                        x = 0;
                    }

                    TextTag piece = new TextTag();
                    piece.startX = 3;
                    piece.endX = x;
                    piece.endY = 0;
                    piece.flags = Tools.parseNumber(text.substring(start + 2, start + 2 + itemLen));
                    this.applyChannelColor(piece, tab);
                    line.addPiece(piece);
                    pos = itemLen + 3 + start;
                    x += 34;
                    start = pos;
                } else if (TextTag.tagLength(text, pos) > 0) {
                    TextTag piece = new TextTag();
                    piece.startX = 0;
                    piece.text = text.substring(start, pos);
                    piece.endX = x;
                    piece.endY = 0;
                    if (highlight) {
                        piece.startY = 16766720;
                    } else {
                        this.applyChannelColor(piece, tab);
                    }

                    line.addPiece(piece);
                    start = pos;
                    x += 0 + pendingWidth;
                    pendingWidth = 0;
                } else if (matchColorCode(text, pos) > 0) {
                    TextTag piece = new TextTag();
                    piece.startX = 0;
                    piece.text = text.substring(start, pos);
                    piece.endX = x;
                    piece.endY = 0;
                    if (highlight) {
                        piece.startY = 16766720;
                    } else {
                        this.applyChannelColor(piece, tab);
                    }

                    line.addPiece(piece);
                    start = pos;
                    x += 0 + pendingWidth;
                    pendingWidth = 0;
                } else {
                    pendingWidth += Tools.charWidth(text.charAt(pos));
                    if (pendingWidth + x > lineLimit) {
                        TextTag piece = new TextTag();
                        piece.startX = 0;
                        piece.text = text.substring(start, pos);
                        piece.endX = x;
                        piece.endY = 0;
                        if (highlight) {
                            piece.startY = 16766720;
                        } else {
                            this.applyChannelColor(piece, tab);
                        }

                        line.addPiece(piece);
                        this.addLine(line);
                        line = new ItemBlock();
                        line.init(tab, time, sender);
                        start = pos;
                        x = 0;
                        pendingWidth = 0;
                    } else {
                        ++pos;
                    }
                }
            }
        }

        if (start < len) {
            TextTag piece = new TextTag();
            piece.text = text.substring(start);
            piece.startX = 0;
            piece.endX = x;
            piece.endY = 0;
            if (highlight) {
                piece.startY = 16766720;
            } else {
                this.applyChannelColor(piece, tab);
            }

            line.addPiece(piece);
        }

        // The last row is always pushed.
        this.addLine(line);
    }

    /**
     * Files one panel row into the queues and, when the affected queue is on screen, rebuilds
     * listScroller with the new size while keeping its current offset so the view does not jump.
     */
    private void addLineToPanel(int tab, ItemBlock line, boolean hasBadge) {
        // Queue 0 collects every chat channel from 1 to 5, plus channels 0 and 6 when hasBadge is
        // true.
        if (tab >= 1 && tab <= 5 || (tab == 6 || tab == 0) && hasBadge) {
            this.tabPanels[0].add(line);
        }

        int size;
        int offset;
        // Rebuilds the scroller whenever tab 1 is shown, whether or not this row went to queue 0.
        if (this.currentTab == 1) {
            size = this.tabPanels[0].size();
            offset = this.listScroller.getOffset();
            this.listScroller.init(panelWidth, Tools.scrollBarY, visibleRows * Tools.lineHeight, size, visibleRows);
            this.listScroller.setOffset(offset);
        }

        // Channels 2, 3 and 4 each also have their own queue at index tab - 1.
        if (tab == 2 || tab == 3 || tab == 4) {
            this.tabPanels[tab - 1].add(line);
            if (this.currentTab == tab) {
                Tools.log("fdb add 1");
                size = this.tabPanels[tab - 1].size();
                offset = this.listScroller.getOffset();
                this.listScroller.init(panelWidth, Tools.scrollBarY, visibleRows * Tools.lineHeight, size, visibleRows);
                this.listScroller.setOffset(offset);
            }
        }

        // Channel 5 rows share queue 2 with channel 3, so they show on tab 3.
        if (tab == 5) {
            this.tabPanels[2].add(line);
            if (this.currentTab == 2) {
                size = this.tabPanels[2].size();
                offset = this.listScroller.getOffset();
                this.listScroller.init(panelWidth, Tools.scrollBarY, visibleRows * Tools.lineHeight, size, visibleRows);
                this.listScroller.setOffset(offset);
            }
        }

        // Channels 0 and 6 always land in queue 4.
        if (tab == 6 || tab == 0) {
            this.tabPanels[4].add(line);
            if (this.currentTab == 6) {
                Tools.log("sys add 1");
                size = this.tabPanels[4].size();
                offset = this.listScroller.getOffset();
                this.listScroller.init(panelWidth, Tools.scrollBarY, visibleRows * Tools.lineHeight, size, visibleRows);
                this.listScroller.setOffset(offset);
            }
        }

    }

    // Blinking corner brackets around the selected piece.
    private void drawFrame(CanvasGraphics g, int x, int y, int width, int height) {
        // tickCount / 2 % 2 toggles every two ticks, so the brackets show for two ticks and hide
        // for two.
        if (this.chatView.tickCount / 2 % 2 != 0) {
            g.setColorRgb(0, 252, 255);
            g.drawLine(x, y, x + 5, y);
            g.drawLine(x, y, x, y + 5);
            g.drawLine(x, y + height, x + 5, y + height);
            g.drawLine(x, y + height - 5, x, y + height);
            g.drawLine(x + width, y, x + width - 5, y);
            g.drawLine(x + width, y, x + width, y + 5);
            g.drawLine(x + width, y + height, x + width - 5, y + height);
            g.drawLine(x + width, y + height - 5, x + width, y + height);
            // A second set of brackets, 1 pixel inside and 4 pixels long, is drawn in the second
            // color.
            g.setColorRgb(0, 0, 255);
            ++y;
            x += 1;
            height -= 2;
            width -= 2;
            g.drawLine(x, y, x + 4, y);
            g.drawLine(x, y, x, y + 4);
            g.drawLine(x, y + height, x + 4, y + height);
            g.drawLine(x, y + height - 4, x, y + height);
            g.drawLine(x + width, y, x + width - 4, y);
            g.drawLine(x + width, y, x + width, y + 4);
            g.drawLine(x + width, y + height, x + width - 4, y + height);
            g.drawLine(x + width, y + height - 4, x + width, y + height);
        }

    }

    /**
     * Sets the ticker color by channel: 0 and 6 share one color, 3 and 5 share another, and
     * channel 1 falls to the default. A null piece is ignored.
     */
    private void applyChannelColor(TextTag piece, int tab) {
        if (piece != null) {
            switch (tab) {
                case 0:
                case 6:
                    piece.startY = 16711680;
                    break;
                case 2:
                    piece.startY = 16776960;
                    break;
                case 3:
                case 5:
                    piece.startY = 1441539;
                    break;
                case 4:
                    piece.startY = 3322367;
                    break;
                default:
                    piece.startY = 16777215;
                    break;
            }
        }

    }

    /**
     * With 20 rows held, removeOldestMessage shifts them down to 19 and the new row goes in at
     * index 19.
     */
    private void addLine(ItemBlock line) {
        if (this.messageCount >= maxLines) {
            this.removeOldestMessage();
        }

        this.messages[this.messageCount++] = line;
    }

    /**
     * Pixel height of a ticker row from the row index of its last piece; drawMessageList uses it
     * to tell when the top row has scrolled off. The row needs at least one piece.
     */
    private int lineHeight(ItemBlock line) {
        return (line.pieces[line.pieceCount - 1].endY + 1) * Tools.lineHeight;
    }

    private void showError(String text) {
        // Setting busy makes updateInput hand every frame to checkPending until the dialog is
        // answered.
        this.busy = true;
        MessageDialog.getInstance().showMessage(text);
    }

    /**
     * Shifts scrollIndex by delta rows so the top row keeps showing the newest entry, clamped to
     * size - 1, and keeps the selection within seven rows of the top row and on a selectable
     * piece.
     */
    private void moveSelection(int delta) {
        if (this.selectedMsg == -1) {
            // With nothing selected, both indexes point at delta - 1, the last of the first delta
            // entries.
            this.scrollIndex = delta - 1;
            this.selectedMsg = this.scrollIndex;
        } else {
            int tab = this.currentTab - 1;
            if (tab < this.tabPanels.length && tab >= 0) {
                this.scrollIndex += delta;
                // Example: size 30, scrollIndex 27 and delta 3 give 30, which is clamped to 29.
                if (this.scrollIndex >= this.tabPanels[tab].size()) {
                    this.scrollIndex = this.tabPanels[tab].size() - 1;
                }

                // Example: with scrollIndex 29 a selection at 20 is below 22, so it moves to 22
                // and its piece choice is cleared.
                if (this.selectedMsg < this.scrollIndex - 7) {
                    this.selectedMsg = this.scrollIndex - 7;
                    this.selectedDetail = -1;
                }

                if (this.selectedMsg >= 0 && this.selectedMsg < this.tabPanels[tab].entries.length) {
                    ItemBlock line = this.tabPanels[tab].entries[this.selectedMsg];
                    if (line != null) {
                        if (this.selectedDetail >= line.pieceCount) {
                            this.selectedDetail = -1;
                        }

                        // Plain text and face pieces cannot be selected, so such a choice is
                        // dropped.
                        if (this.selectedDetail >= 0 && (line.pieces[this.selectedDetail].startX == 0 || line.pieces[this.selectedDetail].startX == 2)) {
                            this.selectedDetail = -1;
                        }

                        // Falls back to the first name or item piece; it stays -1 when the row has
                        // none.
                        if (this.selectedDetail == -1) {
                            for(int i = 0; i < line.pieceCount; ++i) {
                                if (line.pieces[i].startX == 1 || line.pieces[i].startX == 3) {
                                    this.selectedDetail = i;
                                    break;
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    private void switchTab(int tab) {
        // Clears the unread flag of the queue at currentTab - 1 at call time; updateInput sets
        // currentTab before calling, so there it is the newly chosen tab's flag that is cleared.
        this.tabPanels[this.currentTab - 1].setVisible(false);
        this.selectedMsg = -1;
        this.scrollIndex = -1;
        this.selectedDetail = -1;
        this.currentTab = tab;
        this.resetScroll();
    }

    private void drawTabs(CanvasGraphics g) {
        MainCanvas.drawPanelFrame(g, MainCanvas.layoutMode);
        short x = Tools.tabX;
        int y = Tools.tabY;

        // Five labels stacked by tabSpacing: the current tab in one color, a flagged tab among the
        // first four in a second color, and the rest in a third.
        for(int i = 0; i < 5; ++i) {
            if (i == this.currentTab - 1) {
                g.setColor(5242367);
                this.chatView.drawLabelBox(g, x, y, channelLabels[i], 20);
            } else if (i < 4 && this.tabPanels[i].isVisible()) {
                g.setColor(65364);
                this.chatView.drawLabelBox(g, x, y, channelLabels[i], 20);
            } else {
                g.setColor(11053224);
                this.chatView.drawLabelBox(g, x, y, channelLabels[i], 20);
            }

            y += Tools.tabSpacing;
        }

    }

    private void drawSystemLayer(CanvasGraphics g) {
        PopupMenu.getInstance().draw(g);
    }

    /**
     * Draws the visible rows of the current queue from scrollIndex downward, handles touch
     * selection in list state, draws the blinking frame around the selected or opened piece, and
     * finishes with grid lines, the scroller and any popup or detail dialog on top.
     */
    private void drawMessages(CanvasGraphics g) {
        short top = Tools.listY;
        short left = Tools.boxWidth;
        int count = 0;
        Tools.resetClip(g);
        // Screen row of the selection: scrollIndex 12 with selectedMsg 10 puts the highlight on
        // row 2.
        int rowIdx = this.scrollIndex - this.selectedMsg;
        if (rowIdx >= 0 && rowIdx <= visibleRows - 1) {
            MainCanvas.drawFrameSmall(g, left, rowIdx * Tools.lineHeight + top, chatWidth);
        }

        int scrollY = Tools.textOffset;
        int rowY = top + scrollY;

        // Null entries are skipped without using a row, so at most visibleRows real rows are
        // drawn.
        for(int row = this.scrollIndex; row >= 0 && count <= visibleRows - 1; --row) {
            ItemBlock line = this.tabPanels[this.currentTab - 1].entries[row];
            if (line != null) {
                // Touch selection runs during drawing and only in list state, using the same row
                // positions that are drawn.
                if (this.chatState == 0) {
                    for(int j = 0; j < line.pieceCount; ++j) {
                        TextTag piece = line.pieces[j];
                        if (piece.startX == 1 || piece.startX == 3) {
                            // Hit width is the name text width for a name, and 34 pixels for an
                            // item icon.
                            int w = piece.startX == 1 ? Tools.stringWidth(piece.text) : 34;
                            if (!this.busy && this.chatView.hitTest(piece.endX + left, rowY - scrollY, w, Tools.lineHeight, false)) {
                                Tools.log("chat touch m_curmsg = " + this.selectedMsg);
                                // Parks the touch x off-screen so this tap is not matched again.
                                TouchKeyView.touchX = -1000;
                                // The first tap on a piece only selects it; a second tap on the
                                // already selected piece opens it.
                                if (this.selectedMsg != row || this.selectedDetail != j) {
                                    this.selectedMsg = row;
                                    this.selectedDetail = j;
                                    Tools.log("chat touch detail1 = " + this.detailMsgIndex + ", detail2 = " + this.detailIndex);
                                    break;
                                }

                                // Opening copies the selection into the detail indexes, which
                                // updateInput reads to show the menu or the detail dialog.
                                this.detailOpen = true;
                                this.detailMsgIndex = this.selectedMsg;
                                this.detailIndex = this.selectedDetail;
                                Tools.log("chat showdetails touch detail1 = " + this.detailMsgIndex + ", detail2 = " + this.detailIndex);
                                break;
                            }
                        }
                    }
                }

                for(int j = 0; j < line.pieceCount; ++j) {
                    TextTag piece = line.pieces[j];
                    if (piece.startX != 0 && piece.startX != 1) {
                        if (piece.startX == 2) {
                            this.chatView.drawFaceCell(g, piece.style - 1, piece.endX + left, rowY - 3);
                        } else if (piece.startX == 3) {
                            Slot slot = piece.font;
                            if (slot != null) {
                                if (slot.flag == 0) {
                                    Item item = slot.owner;
                                    if (item != null) {
                                        // The template is fetched through the engine on first draw
                                        // and cached; items whose template is not visible draw no
                                        // icon.
                                        if (item.template == null) {
                                            item.template = this.chatView.getItemInfo(item.itemId);
                                        }

                                        if (item.template.isVisible()) {
                                            if (item.image == null) {
                                                item.image = ImageManager.getInstance().getById(item.template.posY);
                                            }

                                            if (item.image != null) {
                                                g.drawImage(item.image, piece.endX + left + 17, rowY, 17);
                                            }
                                        }
                                    }
                                } else {
                                    Hero hero = slot.icon;
                                    if (hero.icon == null && hero.getStats() != null) {
                                        hero.icon = Tools.loadImage("/res/head/mhead" + hero.getStats().getScore() + ".png");
                                    }

                                    g.drawImage(hero.icon, piece.endX + left + 17, rowY + 17 - scrollY, 3);
                                }
                            }
                        }
                    } else {
                        g.setColor(piece.startY);
                        g.drawString(piece.text, piece.endX + left, rowY, 20);
                        if (piece.startX == 1 && MainCanvas.isQQHall && line.hasBadge) {
                            int px = piece.endX + left;
                            this.chatView.drawVipBadge(g, line.badgeType, Tools.stringWidth(piece.text) + px, rowY - scrollY + Tools.lineHeight - 20);
                        }
                    }
                }

                ++count;
                rowY = Tools.lineHeight + rowY;
            }
        }

        // While a piece is open, the frame follows that piece instead of the moving selection.
        int selRow = this.selectedMsg;
        int selDetail = this.selectedDetail;
        if (this.detailOpen) {
            selRow = this.detailMsgIndex;
            selDetail = this.detailIndex;
        }

        // No frame is drawn on tab 5.
        if (selRow >= 0 && this.currentTab < 5) {
            ItemBlock line = this.tabPanels[this.currentTab - 1].entries[selRow];
            if (line != null && selDetail >= 0 && selDetail < line.pieceCount) {
                TextTag piece = line.pieces[selDetail];
                // Frame width: the name width (plus 13 when the badge follows it), 34 for an item,
                // 22 for any other piece.
                int w = piece.startX == 1 ? (MainCanvas.isQQHall && line.hasBadge ? Tools.stringWidth(piece.text) + 13 : Tools.stringWidth(piece.text)) : (piece.startX == 3 ? 34 : 22);
                // The frame is drawn only when the row is within maxRows + 1 rows below the top.
                if (this.scrollIndex - selRow >= 0 && this.scrollIndex - selRow < Tools.maxRows + 1) {
                    this.drawFrame(g, left + piece.endX, top + (this.scrollIndex - selRow) * Tools.lineHeight, w, Tools.lineHeight);
                }
            }
        }

        // Grid lines are drawn for visibleRows + 1 boundaries over the list.
        MainCanvas.drawGridRows(g, 14923872, visibleRows + 1, Tools.boxWidth, top, chatWidth, Tools.lineHeight);
        this.listScroller.draw(g);
        // State 1 draws the popup menu and state 5 the detail dialog above the list.
        if (this.chatState == 1) {
            this.drawSystemLayer(g);
        } else if (this.chatState == 5) {
            this.drawHelperScreen(g);
        }

    }

    private void drawBottomBar(CanvasGraphics g) {
        // drawBottomBar and drawOverlay both draw the shared message dialog.
        MessageDialog.getInstance().drawDialog(g);
    }

    private void drawOverlay(CanvasGraphics g) {
        MessageDialog.getInstance().drawDialog(g);
    }

    /**
     * In states 0, 1, 2, 5 and 6, falls back to list state when nothing is selected or the
     * selected row has no chosen piece; states 3, 4 and 7 are left alone.
     */
    private void refreshSelection() {
        if (this.chatState == 0 || this.chatState == 1 || this.chatState == 2 || this.chatState == 5 || this.chatState == 6) {
            if (this.selectedMsg < 0) {
                this.chatState = 0;
            } else if (this.selectedMsg < this.tabPanels[this.currentTab - 1].entries.length) {
                ItemBlock line = this.tabPanels[this.currentTab - 1].entries[this.selectedMsg];
                if (line != null) {
                    // A piece index past the row's end is cleared, which then also forces list
                    // state.
                    if (this.selectedDetail >= line.pieceCount) {
                        this.selectedDetail = -1;
                    }

                    if (this.selectedDetail == -1) {
                        Tools.log("chat checkTag forse state = 0");
                        this.chatState = 0;
                    }
                }
            }
        }

    }

    private void drawChatPanel(CanvasGraphics g) {
        // Tab 5 gets a different confirm label and no input box; the other tabs get a send label
        // and the input box.
        if (this.currentTab == 5) {
            MainCanvas.drawDialog(g, channelHeaders[this.currentTab - 1], "确定", "取消");
        } else {
            MainCanvas.drawDialog(g, channelHeaders[this.currentTab - 1], "发送", "取消");
        }

        if (this.currentTab != 5) {
            this.drawInputBox(g);
        }

        this.drawTabs(g);
        Tools.resetClip(g);
        this.drawMessages(g);
        boolean overlay = Tools.touchMode;
        // The message dialog is drawn only while an error is being shown.
        if (this.busy) {
            this.drawBottomBar(g);
        }

        // The notice bar is drawn last so it sits over the whole panel.
        this.drawNoticeBar(g);
    }

    /**
     * Selects the newest entry and its first name or item piece, then rebuilds the scroller for
     * the current queue, which happens even when the queue is empty.
     */
    private void resetScroll() {
        int tab = this.currentTab - 1;
        if (this.tabPanels[tab].size() > 0 && tab >= 0 && tab < this.tabPanels.length) {
            this.scrollIndex = this.tabPanels[tab].size() - 1;
            this.selectedMsg = this.scrollIndex;
            ItemBlock line = this.tabPanels[tab].entries[this.selectedMsg];

            for(int i = 0; i < line.pieceCount; ++i) {
                if (line.pieces[i].startX == 1 || line.pieces[i].startX == 3) {
                    this.selectedDetail = i;
                    break;
                }
            }

        }
        this.listScroller.init(panelWidth, Tools.scrollBarY, visibleRows * Tools.lineHeight, this.tabPanels[this.currentTab - 1].size(), visibleRows);
    }

    private void drawInputBox(CanvasGraphics g) {
        g.setColor(13684940);
        g.fillRect(this.inputX, this.inputY, this.inputWidth, this.inputHeight);
        g.setColor(2003199);
        g.drawRect(this.inputX - 1, this.inputY - 1, this.inputWidth + 2, this.inputHeight + 2);
        g.setColor(0);
        if (inputText != null) {
            // Long text is shifted left so its end stays visible: inputWidth 480 and a 600-pixel
            // string draw at inputX - 120 - 4 inside the clip, with the caret at the right edge.
            if (Tools.stringWidth(inputText) > this.inputWidth - 4) {
                g.setClip(this.inputX, this.inputY, this.inputWidth, this.inputHeight);
                g.drawString(inputText, this.inputX - (Tools.stringWidth(inputText) - this.inputWidth) - 4, this.inputY + 4, 20);
                g.setColor(49151);
                // tickCount / 2 % 3 makes the caret show in two of every three phases.
                if (this.chatView.tickCount / 2 % 3 != 0) {
                    g.drawString("│", this.inputX + this.inputWidth, this.inputY + 7, 24);
                }
            } else {
                g.drawString(inputText, this.inputX + 2, this.inputY + 4, 20);
                g.setColor(49151);
                if (this.chatView.tickCount / 2 % 3 != 0) {
                    g.drawString("│", this.inputX + 1 + Tools.stringWidth(inputText), this.inputY + 4, 20);
                }
            }
        } else {
            g.setColor(7105644);
            // The placeholder is centred: >> 1 halves the spare width.
            g.drawString("输入文字", this.inputX + (this.inputWidth - Tools.stringWidth("输入文字") >> 1), this.inputY + 4, 20);
        }

        Tools.resetClip(g);
        if (this.chatIcon != null) {
            g.drawImage(this.chatIcon, this.inputX + this.inputWidth + 2, this.inputY - 2, 0);
        }

    }

    /**
     * Moves selectedDetail to the previous name or item piece within the selected row, wrapping to
     * the last such piece; nothing happens when no piece is selected.
     */
    private void selectPrevMessage() {
        if (this.selectedMsg >= 0) {
            ItemBlock line = this.tabPanels[this.currentTab - 1].entries[this.selectedMsg];
            if (this.selectedDetail != -1) {
                boolean found = false;

                for(int i = this.selectedDetail - 1; i >= 0; --i) {
                    if (line.pieces[i].startX == 1 || line.pieces[i].startX == 3) {
                        this.selectedDetail = i;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    for(int i = line.pieceCount - 1; i >= 0; --i) {
                        if (line.pieces[i].startX == 1 || line.pieces[i].startX == 3) {
                            this.selectedDetail = i;
                            return;
                        }
                    }

                }
            }
        }
    }

    private void drawNoticeList(CanvasGraphics g) {
        this.chatView.drawFacePicker(g, this.pageIndex);
    }

    /**
     * Moves selectedDetail to the next name or item piece within the selected row, wrapping to the
     * first such piece.
     */
    private void selectNextMessage() {
        if (this.selectedMsg >= 0) {
            ItemBlock line = this.tabPanels[this.currentTab - 1].entries[this.selectedMsg];
            if (this.selectedDetail != -1) {
                boolean found = false;

                int i;
                for(i = this.selectedDetail + 1; i < line.pieceCount; ++i) {
                    if (line.pieces[i].startX == 1 || line.pieces[i].startX == 3) {
                        this.selectedDetail = i;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    for(i = 0; i < line.pieceCount; ++i) {
                        if (line.pieces[i].startX == 1 || line.pieces[i].startX == 3) {
                            this.selectedDetail = i;
                            return;
                        }
                    }

                }
            }
        }
    }

    private void drawPShop(CanvasGraphics g) {
        this.pShopPanel.draw(g);
    }

    /**
     * Polls the error dialog; result types 2 and 1 both dismiss it and release the panel.
     */
    private void checkPending() {
        ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
        if (result.type == 2 || result.type == 1) {
            TouchKeyView.touchY = -1000;
            this.busy = false;
        }

    }

    /**
     * Draws the detail dialog with a full scroll bar only when the content rows exceed the visible
     * rows, and just its frame otherwise.
     */
    private void drawHelperScreen(CanvasGraphics g) {
        MessageDialog.getInstance().drawDialog(g);
        if (this.gradeValue > this.maxVisibleRows) {
            ScrollBar.getNoticeInstance().drawBar(g);
        } else {
            ScrollBar.getNoticeInstance().drawFrame(g);
        }

    }

    /**
     * Builds the popup labels from menuActions and switches to state 1 so updateInput routes input
     * to handleMenuResult.
     */
    private void openContextMenu() {
        this.chatState = 1;
        int x = MainCanvas.offsetX + 200;
        String[] items = new String[this.menuCount];

        for(int i = 0; i < this.menuCount; ++i) {
            items[i] = menuItems[this.menuActions[i]];
        }

        PopupMenu.getInstance().show(x, 100, items, 2);
    }

    private void handleMenuResult() {
        // Result type 2 means an entry was chosen and type 1 means the menu was cancelled.
        ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
        if (result.type == 2) {
            TouchKeyView.touchY = -1000;
            this.detailOpen = false;
            // Acts on the row captured when the piece was opened; the sender id comes from the
            // row, not the piece.
            ItemBlock line = this.tabPanels[this.currentTab - 1].entries[this.detailMsgIndex];
            TextTag piece = line.pieces[this.detailIndex];
            Tools.log("chat handlemenu now, detail1 = " + this.detailMsgIndex + ", detail2 = " + this.detailIndex);
            // The popup index is mapped through menuActions to an action code, so the codes stay
            // fixed however many entries were shown.
            int choice = result.value;
            if (piece.startX == 1) {
                this.chatState = 0;
                // Code 0 sends command 20 with the sender id, 1 opens mail, 2, 3, 4 and 9 call
                // their engine requests, and 6, 7 and 8 send request 92 with the values 2, 3 and
                // 1.
                if (this.menuActions[choice] == 0) {
                    this.chatView.sendCommandTwenty(1, line.senderId);
                } else if (this.menuActions[choice] == 1) {
                    this.chatView.openMail(line.senderId, line.senderName);
                    this.chatState = 0;
                } else if (this.menuActions[choice] == 2) {
                    this.chatView.sendInt50(line.senderId);
                } else if (this.menuActions[choice] == 3) {
                    this.chatView.sendIntValue43(line.senderId);
                } else if (this.menuActions[choice] == 4) {
                    this.chatView.retireGeneral(line.senderId);
                } else if (this.menuActions[choice] == 6) {
                    this.chatView.sendPairNinetyTwo(line.senderId, 2);
                } else if (this.menuActions[choice] == 7) {
                    this.chatView.sendPairNinetyTwo(line.senderId, 3);
                } else if (this.menuActions[choice] == 8) {
                    this.chatView.sendPairNinetyTwo(line.senderId, 1);
                } else if (this.menuActions[choice] == 9) {
                    this.chatView.sendInt122(line.senderId);
                }
            } else if (this.menuActions[choice] == 5) {
                Tools.log("chat handlemenu , will NOT print !!");
                this.chatView.sendInt50(line.senderId);
            }
        } else if (result.type == 1) {
            TouchKeyView.touchY = -1000;
            this.chatState = 0;
            this.detailOpen = false;
        }

    }

    /**
     * Shifts every row down by one and clears the last slot; it needs at least one stored row.
     */
    private void removeOldestMessage() {
        for(int i = 0; i < this.messageCount - 1; ++i) {
            this.messages[i] = this.messages[i + 1];
        }

        this.messages[this.messageCount - 1] = null;
        --this.messageCount;
    }

    @Override
    public int draw2(CanvasGraphics g, int x, int y) {
        if (this.detailMsgIndex >= 0 || this.detailMsgIndex < this.tabPanels[this.currentTab - 1].entries.length - 1) {
            ItemBlock line = this.tabPanels[this.currentTab - 1].entries[this.detailMsgIndex];
            if (line == null) {
                this.chatState = 0;
            } else {
                TextTag piece = line.pieces[this.detailIndex];
                if (piece == null) {
                    this.chatState = 0;
                } else {
                    Slot slot = piece.font;
                    if (slot == null) {
                        this.chatState = 0;
                    } else {
                        Item item = slot.owner;
                        Hero hero = slot.icon;
                        int x3 = x + 10;
                        int y3 = y + 10;
                        int lh;
                        if (hero != null) {
                            if (hero.icon == null && hero.getStats() != null) {
                                hero.icon = Tools.loadImage("/res/head/mhead" + hero.getStats().getScore() + ".png");
                            }

                            g.drawImage(hero.icon, x3, y3 - 5, 20);
                            g.setColor(0);
                            g.drawString(hero.name, x3 + 50, y3, 20);
                            y3 += 30;
                            lh = Tools.fontHeight() + 2;
                            // The clip covers maxVisibleRows + 1 rows, and the text is lifted by
                            // detailOffset rows: with a 22-pixel row and detailOffset 2 it starts
                            // 44 pixels above the clip top.
                            g.setClip(x3, y3, MessageDialog.textWidth, this.maxVisibleRows * lh + lh);
                            y3 -= this.detailOffset * lh;
                            g.setColor(0);
                            g.drawString("等级:" + (int) hero.level, x3, y3, 20);
                            y3 += lh;
                            g.drawString("寿命:" + (int) hero.turns, x3, y3, 20);
                            y3 += lh;
                            // Element names are 1-based, and 0 prints the none label.
                            if (hero.element > 0) {
                                g.drawString("属相:" + GameConstants.elementNames[hero.element - 1], x3, y3, 20);
                            } else {
                                g.drawString("属相:无", x3, y3, 20);
                            }

                            y3 += lh;
                            g.drawString("成长:" + GameConstants.gradeNames[hero.evaluate() - 1], x3, y3, 20);
                            y3 += lh;
                            PetPanel.drawGrowthStats(g, hero, x3, y3);
                        } else if (item != null) {
                            if (item.image == null) {
                                if (item.template == null) {
                                    item.template = ItemManager.getInstance().getItem(item.getItemId());
                                }

                                item.image = ImageManager.getInstance().getById(item.template.posY);
                            }

                            if (item.image != null) {
                                g.drawImage(item.image, x3, y3, 20);
                            }

                            ItemSelector.drawItemName(item, g, x3 + 28, y3);
                            y3 += 30;
                            if (item.description == null) {
                                item.buildDescription(MessageDialog.textWidth);
                            }

                            // Locked templates rebuild the description on every draw, not only the
                            // first time.
                            if (item.template.locked) {
                                item.buildDescription(MessageDialog.textWidth);
                            }

                            if (item.description != null) {
                                // The description's line count becomes gradeValue, which sets the
                                // scroll bar maximum and decides whether updateInput lets the bar
                                // scroll.
                                this.gradeValue = item.description.countLines();
                                if (this.gradeValue != 0) {
                                    ScrollBar.getNoticeInstance().setMax(this.gradeValue);
                                }

                                item.description.draw(g, item.description, x3, y3, Tools.detailRowHeight, this.detailOffset + 1, this.maxVisibleRows);
                            }
                        }
                    }
                }
            }

            return 0;
        } else {
            this.chatState = 0;
            return 0;
        }
    }

    @Override
    public int drawWith(CanvasGraphics g, int x, int y, int width) {
        // Draws nothing and reports 0.
        return 0;
    }

    public void onUpdate() {
    }

    public void update(int seconds) {
        // Stores the given seconds as milliseconds, the reference time for the world-channel rate
        // limit.
        this.lastChatTime = seconds * 1000;
        Tools.log("<Chat>setLastChat:" + seconds);
    }

    /**
     * Attaches a slot to every item piece whose row id equals channel and whose digit equals
     * itemId, in all seven queues and in the ticker; every matching piece shares the same slot
     * object.
     */
    public void showSlotInfo(int channel, int itemId, Slot slot) {
        for(int k = 0; k < 7; ++k) {
            for(int i = 0; i < this.tabPanels[k].size(); ++i) {
                ItemBlock line = this.tabPanels[k].entries[i];
                if (line.senderId == channel) {
                    for(int j = 0; j < line.pieceCount; ++j) {
                        TextTag piece = line.pieces[j];
                        if (piece.startX == 3 && piece.flags == itemId) {
                            piece.font = slot;
                        }
                    }
                }
            }
        }

        for(int i = 0; i < this.messageCount; ++i) {
            ItemBlock line = this.messages[i];
            if (line.senderId == channel) {
                for(int j = 0; j < line.pieceCount; ++j) {
                    TextTag piece = line.pieces[j];
                    if (piece.startX == 3 && piece.flags == itemId) {
                        piece.font = slot;
                    }
                }
            }
        }

    }

    /**
     * Lays out panel rows with the wrapped variant, keeps the selection or raises the unread flag,
     * then adds ticker rows; the two strings are passed to both layouts in the same order.
     */
    public void sendChatMessage(int channel, int type, String text, String sender, boolean hasBadge, int extra, boolean flag, boolean flag2) {
        int lines = this.layoutWrappedLine(channel, type, text, sender, hasBadge, extra, flag2);
        // Channel 1 follows the selection only when tab 1 is shown in list state; otherwise tab 1
        // is flagged.
        if (channel == 1) {
            if (this.chatState == 0 && this.currentTab == 1) {
                this.moveSelection(lines);
            } else {
                this.tabPanels[0].setVisible(true);
            }
        } else if (this.chatState == 0 && (channel == this.currentTab || (channel == 0 || channel == 6) && (this.currentTab == 1 || this.currentTab == 5) || channel == 5 && this.currentTab == 3)) {
            this.moveSelection(lines);
        } else if (channel != 0 && channel != 6) {
            this.tabPanels[channel - 1].setVisible(true);
        } else {
            this.tabPanels[4].setVisible(true);
        }

        if (this.currentTab < 6) {
            this.refreshSelection();
        }

        // This reduces to channel != 6 || flag2, so system rows reach the ticker only when flag2
        // is set.
        if (channel != 6 || channel == 6 && flag2) {
            this.addBadgeLineToTab(channel, type, text, sender, hasBadge, extra);
        }

    }

    /**
     * Same flow as sendChatMessage with the tagged layout, and the ticker always gets the message.
     */
    public void sendChatMessageSimple(int channel, int type, String text, String sender, boolean hasBadge, boolean flag) {
        int lines = this.layoutTaggedLine(channel, type, text, sender, flag);
        if (channel == 1) {
            if (this.chatState == 0 && this.currentTab == 1) {
                this.moveSelection(lines);
            } else {
                this.tabPanels[0].setVisible(true);
            }
        } else if (this.chatState == 0 && (channel == this.currentTab || (channel == 0 || channel == 6) && (this.currentTab == 1 || this.currentTab == 5) || channel == 5 && this.currentTab == 3)) {
            this.moveSelection(lines);
        } else if (channel != 0 && channel != 6) {
            this.tabPanels[channel - 1].setVisible(true);
        } else {
            this.tabPanels[4].setVisible(true);
        }

        if (this.currentTab < 6) {
            this.refreshSelection();
        }

        this.addLineToTab(channel, type, text, sender);
    }

    public void sendChannelMessage(int channel, String text) {
        this.chatState = 0;
        // Null or empty text is ignored, though the state has already been set to list.
        if (text != null && text.length() != 0) {
            if (channel == 1) {
                // World channel: an admin always sends and resets the clock; anyone else must wait
                // 120 seconds, so a retry 90000 ms after the last send fails with an error.
                if (GameEngine.getHero().isAdmin()) {
                    this.lastChatTime = System.currentTimeMillis();
                    this.chatView.sendTextOption(channel, text);
                } else if (System.currentTimeMillis() - this.lastChatTime > 120000L) {
                    this.lastChatTime = System.currentTimeMillis();
                    this.chatView.sendTextOption(channel, text);
                } else {
                    this.showError("说话太快，发言失败");
                }
            } else if (channel == 2) {
                if (System.currentTimeMillis() - this.lastShoutTime > 20000L) {
                    this.lastShoutTime = System.currentTimeMillis();
                    this.chatView.sendTextOption(channel, text);
                } else {
                    this.showError("说话太快，发言失败");
                }
            } else {
                this.chatView.sendTextOption(channel, text);
            }

            this.refreshSelection();
        }
    }

    // Scrolls the current notice across the top line and pulls the next queued one.
    public void drawNoticeBar(CanvasGraphics g) {
        if (this.currentNotice != null) {
            g.setClip(0, 0, MainCanvas.screenWidth, Tools.lineHeight);
            MessageDialog.drawLightTiles(g);
            g.setColorRgb(23, 248, 97);
            // The notice is drawn at screenWidth - noticeX, so it enters from the right edge and
            // moves 5 pixels left per frame.
            g.drawString(this.currentNotice, MainCanvas.screenWidth - this.noticeX, Tools.textOffset + 0, 20);
            this.noticeX += 5;
            // Example: screen width 800 and a 200-pixel notice end once noticeX passes 1000, after
            // 201 frames, when the notice has fully left the left edge.
            if (this.noticeX > this.noticeWidth + MainCanvas.screenWidth) {
                this.currentNotice = null;
                if (this.pendingCount > 0) {
                    this.currentNotice = this.pendingNotices[0];
                    this.noticeWidth = Tools.stringWidth(this.currentNotice);

                    // Pulls the next notice off the front of the queue and shifts the rest down.
                    for(int i = 0; i < this.pendingCount - 1; ++i) {
                        this.pendingNotices[i] = this.pendingNotices[i + 1];
                    }

                    this.pendingNotices[this.pendingCount - 1] = null;
                    --this.pendingCount;
                    this.noticeX = 0;
                }
            }
        }

    }

    /**
     * Reads an int shop id (0 means offline), the shop name, a byte item count, then per item a
     * byte category, short item id, byte level, byte flag, int price and int quantity, and finally
     * an official byte equal to 1. It then opens the shop in state 7.
     */
    public void onPShopQuery(PacketReader reader) {
        Tools.log("chat queryPShop ---");
        reader.seek(0);
        int shopId = reader.readInt();
        if (shopId != 0) {
            String shopName = reader.readString();
            this.pShopPanel = new ShopPanel(this.chatView, 3);
            this.pShopPanel.setShop(shopId, shopName);
            byte count = reader.readByte();

            for(int i = 0; i < count; ++i) {
                byte category = reader.readByte();
                short itemId = reader.readShort();
                byte level = reader.readByte();
                byte flag = reader.readByte();
                int price = reader.readInt();
                int quantity = reader.readInt();
                this.pShopPanel.setItem(category, itemId, level, flag, price, quantity);
            }

            boolean official = reader.readByte() == 1;
            this.pShopPanel.official = official;
            this.pShopPanel.queryItem(0, MessageDialog.textWidth);
            this.chatState = 7;
        } else {
            this.showError("用户不在线!");
        }
    }

    public void queueNotice(String text) {
        // With nothing showing, the notice starts at once; otherwise it is queued while fewer than
        // five are waiting.
        if (this.currentNotice == null) {
            this.currentNotice = text;
            this.noticeX = 0;
            this.noticeWidth = Tools.stringWidth(this.currentNotice);
        } else if (this.pendingCount < 5) {
            this.pendingNotices[this.pendingCount++] = text;
        }

    }

    public void onOnlineStatus(boolean online) {
        if (!online) {
            this.showError("用户不在线!");
        }

    }

    public void onFinish() {
    }

    /**
     * Unlike switchTab, this leaves the unread flags alone and forces list state.
     */
    public void switchToTab(int tab) {
        this.currentTab = tab;
        this.selectedMsg = -1;
        this.scrollIndex = -1;
        this.selectedDetail = -1;
        this.chatState = 0;
        this.resetScroll();
    }

    public void onFriendQuery(PacketReader reader) {
        // A first byte of 0 means the player is offline; otherwise the info panel is reused or
        // created, filled from the packet, and shown in state 2.
        if (reader.readByte() == 0) {
            this.showError("此用户不在线。");
        } else {
            if (this.friendPanel == null) {
                this.friendPanel = new PlayerInfoPanel(this.chatView);
            }

            this.friendPanel.readPlayerInfo(reader);
            this.chatState = 2;
        }

    }

    /**
     * Draws the ticker strip and its toggle buttons, scrolls the stored rows up one pixel per
     * call, and returns true while any row is stored.
     */
    public boolean drawMessageList(CanvasGraphics g) {
        int w = 547;
        int h = 124;
        boolean result = false;
        int boxH = 608;
        // Mode 0 widens the clip by twice offsetX; mode 1 uses smaller sizes.
        if (MainCanvas.layoutMode == 0) {
            boxH = MainCanvas.offsetX * 2 + 608;
        } else if (MainCanvas.layoutMode == 1) {
            boxH = 321;
            w = 279;
            h = 94;
        }

        int screenH = this.chatView.footHeight;
        g.setColor(16777215);
        // On map 332 the narrower width w is used for the clip.
        g.setClip(h, 0, this.chatView.currentMission.currentMapId != 332 ? boxH : w, screenH);
        MessageDialog.drawLightTiles(g);
        // The right half of the arrow sprite is used when footHeight equals the foot image height,
        // and the left half otherwise.
        if (this.chatView.footHeight == this.chatView.footImage.getHeight()) {
            g.drawRegion(this.chatView.arrowImage, this.chatView.arrowImage.getWidth() >> 1, 0, this.chatView.arrowImage.getWidth() >> 1, this.chatView.arrowImage.getHeight(), 0, MainCanvas.screenWidth - 66 - 50, this.chatView.footHeight - this.chatView.arrowImage.getHeight(), 20);
            // The button position is written to GameEngine so the engine's hit tests match what is
            // drawn.
            GameEngine.chatButtonX = MainCanvas.screenWidth - 66 - 110;
            GameEngine.chatButtonY = this.chatView.footHeight - this.chatView.arrowImage.getHeight();
            g.drawImage(this.chatView.arrowImage2, GameEngine.chatButtonX, GameEngine.chatButtonY, 20);
        } else {
            g.drawRegion(this.chatView.arrowImage, 0, 0, this.chatView.arrowImage.getWidth() >> 1, this.chatView.arrowImage.getHeight(), 0, MainCanvas.screenWidth - 66 - 50, this.chatView.footHeight - this.chatView.arrowImage.getHeight(), 20);
            GameEngine.chatButtonX = MainCanvas.screenWidth - 66 - 110;
            GameEngine.chatButtonY = this.chatView.footHeight - this.chatView.arrowImage.getHeight();
            g.drawImage(this.chatView.arrowImage2, GameEngine.chatButtonX, GameEngine.chatButtonY, 20);
        }

        if (this.messageCount != 0) {
            if (!scrolling) {
                scrolling = true;
                this.scrollOffset = 0;
            }

            int totalH = 0;

            // Rows stack from y = 44 - scrollOffset, each taking its drawn row count times
            // lineHeight; drawing stops once the total passes footHeight.
            for(int i = 0; i < this.messageCount; ++i) {
                totalH += this.drawMessageLine(g, this.messages[i], totalH + 44 - this.scrollOffset) * Tools.lineHeight;
                if (totalH > screenH) {
                    break;
                }
            }

            g.setClip(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
            ++this.scrollOffset;
            // With a 24-pixel row the top row is dropped when scrollOffset reaches 68; resetting
            // to 44 puts the next row at y 0, where it already was.
            if (this.scrollOffset >= this.lineHeight(this.messages[0]) + 44) {
                this.removeOldestMessage();
                this.scrollOffset = 44;
            }

            return true;
        } else {
            scrolling = false;
            return result;
        }
    }

    public ShopPanel getPShop() {
        return this.pShopPanel;
    }

    public void drawInput(CanvasGraphics g) {
        // States 0, 1 and 5 draw the list panel, whose menu and detail are drawn inside
        // drawMessages; state -1 matches no branch and draws nothing.
        if (this.chatState != 0 && this.chatState != 1 && this.chatState != 5) {
            if (this.chatState == 2) {
                if (this.friendPanel != null) {
                    this.friendPanel.draw(g);
                }
            } else if (this.chatState == 3) {
                this.drawPShop(g);
            } else if (this.chatState == 4) {
                this.drawNoticeList(g);
            } else if (this.chatState == 6) {
                this.drawChatPanel(g);
                this.drawOverlay(g);
            } else if (this.chatState == 7) {
                this.pShopPanel.draw(g);
            }
        } else {
            this.drawChatPanel(g);
        }

    }

    public void onFriendUpdate(PacketReader reader) {
        // Updates that arrive with no info panel open are ignored.
        if (this.friendPanel != null) {
            this.friendPanel.updateSlot(reader);
        }

    }

    public void onFriendMember(PacketReader reader) {
        if (this.friendPanel != null) {
            this.friendPanel.readPet(reader);
        }

    }

    /**
     * Handles one frame of input for the current state; it returns true only when the close flag
     * is seen in list state, after chatState is set to -1.
     */
    public boolean updateInput() {
        boolean result = false;
        if (this.busy) {
            this.checkPending();
        } else {
            if (this.chatState == 0) {
                // The list scroller becomes the canvas touch handler while the list is shown.
                MainCanvas.getInstance().setHandler(this.listScroller);

                for(int i = 0; i < 5; ++i) {
                    if (this.chatView.hitTest(Tools.tabX, Tools.tabY + Tools.tabSpacing * i, Tools.tabWidth, Tools.tabHeight, false)) {
                        if (this.currentTab != i + 1) {
                            // currentTab is set before switchTab, so switchTab clears the flag of
                            // the tab just chosen.
                            this.currentTab = i + 1;
                            this.switchTab(this.currentTab);
                        }
                        break;
                    }
                }

                // Tapping the input box opens the canvas text form for tabs 1 to 4.
                if (this.chatView.hitTest(this.inputX, this.inputY, this.inputWidth, this.inputHeight, false) && this.currentTab < 5) {
                    MainCanvas.getInstance().openChannelForm(this.currentTab);
                    this.chatState = 0;
                }

                if (this.chatView.hitTest(this.inputX + this.inputWidth, this.inputY, this.chatIcon.getHeight(), this.chatIcon.getHeight(), false)) {
                    this.chatState = 4;
                }

                // The second button sits 40 pixels right of the icon button and registers a login
                // listener on the connection.
                if (this.chatView.hitTest(this.inputX + this.inputWidth + 40, this.inputY, this.chatIcon.getHeight(), this.chatIcon.getHeight(), false)) {
                    GameEngine.connection.registerLoginListener();
                }

                ClickResult scroll = this.listScroller.onTouch(MainCanvas.getInstance().heroState);
                if (scroll.type == 3) {
                    // Scroll types 3, 4 and 11 all count from the newest entry: max 25 and value 0
                    // give scrollIndex 24.
                    this.scrollIndex = this.listScroller.getMax() - 1 - scroll.value;
                } else if (scroll.type == 4) {
                    this.scrollIndex = this.listScroller.getMax() - 1 - scroll.value;
                } else if (scroll.type == 11) {
                    this.scrollIndex = this.listScroller.getMax() - 1 - scroll.value;
                }

                short top = Tools.listY;
                short left = Tools.boxWidth;

                // Checks eight touchable rows; a row counts only when the queue holds more entries
                // than the row number.
                for(int i = 0; i < 8; ++i) {
                    if (MainCanvas.getInstance().isAreaTouched(left, Tools.lineHeight * i + top, chatWidth, Tools.lineHeight) && i < this.tabPanels[this.currentTab - 1].size()) {
                        Tools.log("chat handle press " + i);
                        // Tapping the already selected row changes nothing.
                        if (this.scrollIndex - this.selectedMsg == i) {
                            Tools.log("chat handle press self");
                        } else {
                            this.selectedMsg = this.scrollIndex - i;
                            Tools.log("chat 111 m_curmsg = " + this.selectedMsg);
                            int lineIdx = this.tabPanels[this.currentTab - 1].size() - 1 - this.selectedMsg;
                            if (lineIdx < this.tabPanels[this.currentTab - 1].entries.length) {
                                ItemBlock line = this.tabPanels[this.currentTab - 1].entries[lineIdx];
                                if (line != null && line.pieceCount >= 2) {
                                    this.selectedDetail = 1;
                                }
                            }
                        }
                    }
                }

                // Flags 8192 and 16384 step through the selectable pieces of the selected row and
                // end the frame.
                if (this.chatView.hasFlag(8192)) {
                    this.selectPrevMessage();
                    return result;
                }

                if (this.chatView.hasFlag(16384)) {
                    this.selectNextMessage();
                    return result;
                }

                if (this.chatView.hasFlag(131072)) {
                    TouchKeyView.touchY = -1000;
                    // In battle, sends from tab 3 go to channel 5, whose rows are also filed into
                    // tab 3's queue.
                    if (this.chatView.inBattle && this.currentTab == 3) {
                        this.sendChannelMessage(5, inputText);
                        return result;
                    }

                    this.sendChannelMessage(this.currentTab, inputText);
                    return result;
                }

                // Without an opened piece or flag 65536 the frame ends here; flag 262144 then
                // closes the panel.
                if (!this.detailOpen && !this.chatView.hasFlag(65536)) {
                    if (this.chatView.hasFlag(262144)) {
                        this.chatState = -1;
                        result = true;
                    }
                    return result;
                }

                if (this.currentTab < 5 && this.detailMsgIndex >= 0 && this.detailMsgIndex < this.tabPanels[this.currentTab - 1].entries.length) {
                    ItemBlock line = this.tabPanels[this.currentTab - 1].entries[this.detailMsgIndex];
                    // Rows sent by the player's own hero are refused with an error.
                    if (line.senderId != GameEngine.getHero().getId() && this.detailIndex >= 0 && this.detailIndex < line.pieces.length) {
                        TextTag piece = line.pieces[this.detailIndex];
                        if (piece == null) {
                            this.detailOpen = false;
                            this.chatState = 0;
                            return result;
                        }

                        Slot slot;
                        // A name piece opens the player menu: five entries always, one more when
                        // the hero has no role id, and three more for admins.
                        if (piece.startX == 1) {
                            this.menuActions[0] = 0;
                            this.menuActions[1] = 1;
                            this.menuActions[2] = 2;
                            this.menuActions[3] = 3;
                            this.menuActions[4] = 9;
                            this.menuCount = 5;
                            if (!GameEngine.getHero().hasRoleId()) {
                                this.menuActions[this.menuCount++] = 4;
                            }

                            if (GameEngine.getHero().isAdmin()) {
                                this.menuActions[this.menuCount++] = 6;
                                this.menuActions[this.menuCount++] = 7;
                                this.menuActions[this.menuCount++] = 8;
                            }

                            this.openContextMenu();
                            return result;
                        }

                        // Any other piece opens the detail dialog in state 5 when its slot has
                        // arrived.
                        this.chatState = 5;
                        slot = piece.font;
                        if (slot != null) {
                            if (slot.owner != null) {
                                this.detailOffset = 0;
                                // Example: a list height of 205 and a detail row height of 20 give
                                // (205 - 25) / 20 = 9 visible rows.
                                this.maxVisibleRows = (MessageDialog.listHeight - 25) / Tools.detailRowHeight;
                                MessageDialog.getInstance().showOptions("商品信息", null, null, this);
                                ScrollBar.getNoticeInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, 10, this.maxVisibleRows);
                                return result;
                            }

                            MessageDialog.getInstance().showOptions("宠物信息", null, null, this);
                            this.detailOffset = 0;
                            this.maxVisibleRows = (MessageDialog.listHeight - 45) / Tools.detailRowHeight;
                            // Pets use a fixed nine rows of content.
                            this.gradeValue = 9;
                            ScrollBar.getNoticeInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, this.gradeValue, this.maxVisibleRows);
                        }
                        return result;
                    }

                    this.showError("不能对自己操作");
                    this.detailOpen = false;
                }
                return result;
            }

            if (this.chatState == 1) {
                this.handleMenuResult();
            } else if (this.chatState == 2) {
                // When the info panel reports it has finished, it is discarded and the list
                // returns.
                if (this.friendPanel.update()) {
                    this.friendPanel = null;
                    this.chatState = 0;
                }
            } else if (this.chatState == 3) {
                if (this.pShopPanel.update()) {
                    // A picked index appends a "[*index]" link to the input text, but only when
                    // the hero's warehouse slot at that index exists.
                    int itemIndex = this.pShopPanel.getSelectedIndex();
                    if (itemIndex >= 0) {
                        Slot picked = GameEngine.getHero().getWarehouseSlot(itemIndex);
                        this.pShopPanel = null;
                        if (picked != null) {
                            if (inputText != null) {
                                String original = inputText;
                                StringBuilder builder = new StringBuilder(String.valueOf(original));
                                inputText = builder.append("[*").append(itemIndex).append("]").toString();
                            } else {
                                inputText = "[*" + itemIndex + "]";
                            }
                        }

                        this.chatState = 0;
                    } else {
                        this.chatState = 0;
                    }
                }
            } else if (this.chatState == 4) {
                ClickResult pick = this.chatView.findTouchedSlot(this.pageIndex);
                // Type 2 picks a face and appends "[#n]" with the 1-based number; type 1 cancels;
                // types 3, 4, 6 and 7 only change the page.
                if (pick.type == 2) {
                    this.pageIndex = pick.value;
                    if (inputText != null) {
                        String original = inputText;
                        StringBuilder builder = new StringBuilder(String.valueOf(original));
                        inputText = builder.append("[#").append(this.pageIndex + 1).append("]").toString();
                    } else {
                        inputText = "[#" + (this.pageIndex + 1) + "]";
                    }

                    this.chatState = 0;
                } else if (pick.type == 1) {
                    this.chatState = 0;
                } else if (pick.type == 6 || pick.type == 7 || pick.type == 3 || pick.type == 4) {
                    this.pageIndex = pick.value;
                }
            } else if (this.chatState == 5) {
                ClickResult result2 = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
                // Either dialog answer closes the detail and clears the opened piece.
                if (result2.type == 2 || result2.type == 1) {
                    TouchKeyView.touchY = -1000;
                    this.chatState = 0;
                    this.detailOpen = false;
                }

                // The notice scroll bar moves the detail only when its content overflows.
                if (this.gradeValue > this.maxVisibleRows) {
                    ClickResult scroll = ScrollBar.getNoticeInstance().onTouch(MainCanvas.getInstance().heroState);
                    if (scroll.type == 3) {
                        this.detailOffset = scroll.value;
                    } else if (scroll.type == 4) {
                        this.detailOffset = scroll.value;
                    } else if (scroll.type == 11) {
                        this.detailOffset = scroll.value;
                    }
                }
            } else if (this.chatState == 6) {
                ClickResult dialog = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
                // Accepting this dialog sends a request with the stored guild id.
                if (dialog.type == 2) {
                    this.chatState = 0;
                    this.chatView.requestGeneralDetail(this.guildInfo.id);
                } else if (dialog.type == 1) {
                    this.chatState = 0;
                }
            } else if (this.chatState == 7 && this.pShopPanel.update()) {
                this.pShopPanel = null;
                this.chatState = 0;
                this.refreshSelection();
            }
        }
        return result;
    }

    /**
     * Returns to tab 1 in list state with the newest row selected, and uses chatWidth as the
     * scroller's touch slop.
     */
    public void resetChat() {
        this.currentTab = 1;
        this.selectedMsg = -1;
        this.scrollIndex = -1;
        this.selectedDetail = -1;
        this.chatState = 0;
        this.resetScroll();
        this.listScroller.setTouchSlop(chatWidth);
    }

    public void onGuildInfo(PacketReader reader) {
        // A first byte of 0 means the player is offline or has no guild; otherwise an int id,
        // name, leader, byte level, short rank, int activity and slogan follow, and they are shown
        // as '|'-separated lines.
        if (reader.readByte() == 0) {
            this.showError("用户不在线或者没有加入帮派!");
        } else {
            this.guildInfo = new GuildInfo(this);
            this.guildInfo.id = reader.readInt();
            this.guildInfo.name = reader.readString();
            this.guildInfo.leader = reader.readString();
            this.guildInfo.level = reader.readByte();
            this.guildInfo.rank = reader.readShort();
            this.guildInfo.activity = reader.readInt();
            this.guildInfo.slogan = reader.readString();
            StringBuffer buffer = new StringBuffer();
            buffer.append("名称:").append(this.guildInfo.name).append('|');
            buffer.append("帮主:").append(this.guildInfo.leader).append('|');
            buffer.append("等级:").append(this.guildInfo.level).append('|');
            buffer.append("排名:").append(this.guildInfo.rank).append('|');
            buffer.append("活跃:").append(this.guildInfo.activity).append('|');
            buffer.append("口号:").append(this.guildInfo.slogan);
            MessageDialog.getInstance().showOptionsWithLabels("帮派信息", null, new String[]{"申请加入", "取消"}, buffer.toString(), null);
        }
    }

    public void closePanel() {
        this.chatState = 0;
        this.refreshSelection();
    }

    /**
     * Opens the face picker by switching to state 4.
     */
    public void goExp() {
        Tools.log("chat go exp---");
        this.chatState = 4;
    }

    /**
     * Opens the hero's own shop in state 3 with auto close set; updateInput reads the chosen index
     * when the panel finishes.
     */
    public void openPShopPanel() {
        Role role = GameEngine.getHero();
        this.chatState = 3;
        this.pShopPanel = new ShopPanel(this.chatView, 3);
        this.pShopPanel.setShop(role.getId(), role.name);
        this.pShopPanel.setAutoClose(true);
    }

}
