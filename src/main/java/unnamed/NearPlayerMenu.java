/*
 * NearPlayerMenu is a nearby-player list that fills itself from a packet and acts as its own row
 * renderer for a ButtonGroup. update is a two-state machine. In state 0 the list is shown, and
 * choosing a row either acts at once (mode 1 or 2) or opens an eight-action popup (state 1). In
 * the popup, each choice sends a matching request for the player at selectedIndex. update returns
 * true when a choice has been acted on or the list is cancelled, and false while the menu stays
 * open.
 */
package unnamed;

public class NearPlayerMenu implements BattleRenderer {
    public ButtonGroup menu;
    private FriendEntry[] players;
    private int playerCount;
    private int selectedIndex;
    private GameEngine game;
    /**
     * 0 means the player list has input, 1 means the action popup is open.
     */
    private byte state;
    /**
     * 0 opens the action popup on selection, 1 sends a level request for the chosen player, and 2
     * only records the chosen row.
     */
    private int mode;

    public NearPlayerMenu(GameEngine g) {
        game = g;
        state = 0;
        mode = 0;
    }

    public void setMode(int newMode) {
        mode = newMode;
    }

    public void render(CanvasGraphics g) {
        MainCanvas.getInstance().drawDialog(g, "附近玩家", "确定", "返回");
        game.drawInfoBanner(g, Tools.nameColumnX, Tools.headerY, "玩家名称", 20);
        game.drawInfoBanner(g, Tools.levelColumnX, Tools.headerY, "玩家等级", 20);
        if (menu != null) {
            menu.draw(g);
        }
        MainCanvas.drawHeaderPanel(g);
        // The popup is drawn last, so it appears above the list.
        if (state == 1) {
            PopupMenu.getInstance().draw(g);
        }
    }

    @Override
    public void drawFocusedItem(CanvasGraphics g, int i, int x, int y, int width, int rowHeight, int style) {
        MainCanvas.drawFrameSmall(g, x, y, width);
    }

    @Override
    public void drawFocusedItemIn(CanvasGraphics g, int i, int x, int y, int w, int h, int extra, ButtonGroup menu) {

    }

    /**
     * The packet fields have to be read in this order: the count, then an id, name and level for
     * each player. The menu is built only when there is at least one player. selectedIndex is 0
     * for a non-empty list and -1 otherwise.
     */
    public void loadPlayers(PacketReader pkt) {
        players = null;
        this.playerCount = pkt.readCount();
        this.players = new FriendEntry[this.playerCount];
        for (int i = 0; i < this.playerCount; i++) {
            int id = pkt.readId();
            String name = pkt.readString();
            this.players[i] = new FriendEntry(id, name);
            this.players[i].level = pkt.readLevel();
        }
        this.selectedIndex = -1;
        if (this.playerCount > 0) {
            this.selectedIndex = 0;
            menu = new ButtonGroup(Tools.listX, Tools.listY, Tools.listWidth, Tools.listHeight, Tools.listRowHeight, this.players.length, 20);
            menu.setRenderer(this);
        }
    }

    public boolean update() {
        boolean active = true;
        if (state == 0)
        {
            game.flushBuffer();
            if (menu != null)
            {
                ClickResult key = menu.handleKey(MainCanvas.getInstance().heroState);
                if(key.type == 2){
                    if(mode == 1){
                        game.sendRequestLevel(players[key.value].id);
                        
                        return active;
                        
                    }else if( mode == 2)
                    {
                        this.selectedIndex = key.value;
                        
                        return active;
                    }
                    
                    this.selectedIndex = key.value;
                    state = 1;
                    // The popup opens beside the chosen row. For relative row 2, ypos is 70 + 64 =
                    // 134, and x stays at 100.
                    int rowOffset = menu.getRelativeIndex() * 32;
                    int ypos = 70 + rowOffset;
                    // The array order sets the popup indices that the state 1 branch matches, from
                    // 0 to 7.
                    String[] options = { "切磋武功", "战斗PK", "安全交易", "邀请组队", "请求加入", "加为好友", "发送信件", "信息查询" };
                    PopupMenu.getInstance().show(100, ypos, options, true);
                }else if(key.type == 1){
                    this.selectedIndex = -1;
                    
                    return active;
                    
                }
            } else if (game.hasFlag(262144) || game.hasFlag(131072))
            {
                Tools.logDebug("NearPlayer return true");
                this.selectedIndex = -1;
                
                return active;
            }
        }
        else if (state == 1)
        {
            // selectedIndex was set when the popup opened, so it points at the player the action
            // is sent for.
            ClickResult key = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if(key.type == 2){
                int sel = key.value;
                if (sel == 0)
                {
                    this.game.sendSwitchCommand(1, this.players[this.selectedIndex].id); // 切磋
                }
                else if (sel == 1)
                {
                    game.sendOptionThirtyTwo(this.players[this.selectedIndex].id); // 战斗PK
                }
                else if (sel == 2)
                {
                    game.sendIntValue53(this.players[this.selectedIndex].id); // 安全交易
                }
                else if (sel == 3)
                {
                    game.sendIntValue2(this.players[this.selectedIndex].id); // 邀请组队
                }
                else if (sel == 4)
                {
                    game.sendIntValue5(this.players[this.selectedIndex].id); // 请求加入
                }
                else if (sel == 5)
                {
                    game.sendIntValue43(this.players[this.selectedIndex].id); // 加为好友
                }
                else if(sel == 6)
                {
                    game.sendNamed(this.players[this.selectedIndex].id, this.players[this.selectedIndex].name); // 发送信件
                }
                else if(sel == 7)
                {
                    game.sendCommandTwenty(4, this.players[this.selectedIndex].id); // 信息查询
                }
                // Any confirmed action, including an index outside 0 to 7, returns true without
                // resetting state to 0.
                return active;
                
            }else if(key.type == 1){
                // Cancelling the popup goes back to the list, and update keeps returning false.
                this.state = 0;
            }
        }
        return false;
    }

    @Override
    public ClickResult pollEvent() {
        return null;
    }

    @Override
    public void drawItem(CanvasGraphics g, int index, int x, int y, int w, int h, int lh) {
        // Each row gets a solid background before drawItemIn draws its text.
        g.setColor(0xFDDE8C);
        g.fillRect(x, y, w, h);
    }

    @Override
    public void drawItemIn(CanvasGraphics g, int i, int x, int y, int w, int h, int lh, ButtonGroup menu) {
        g.setColor(0);
        if (menu != null && menu.isHighlighted(i)) {
            g.setColor(0xFF0000);
        }
        // The name is inset 10 pixels from the row. The level is drawn at the fixed level column
        // so it lines up under the header drawn in render. A highlighted row is drawn in red, and
        // other rows in black.
        int textX = x + 10;
        int textY = Tools.offsetX + y;
        g.drawString(players[i].name, textX, textY, 20);
        g.drawString(Integer.toString(players[i].level), Tools.levelColumnX, textY, 20);
    }


}
