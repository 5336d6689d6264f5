package unnamed;

public class GameEngine {
    public static int screenMode;
    public static int globalState;
    public static int sharedCount;
    public static boolean enabledFlag;
    public static MainCanvas connection;
    public static Role player;
    public static byte[] sendBuffer;
    public static Picture sharedPicture;
    public static int GROUND_Y = 370;
    public static int baseLineY = 413;
    public static int groundY2 = 370;
    public static int baseLineY2 = 413;
    public static int baseLineY3 = 413;
    public static int leftMargin = 130;
    public static int originX = 0;
    public static int leftMargin2 = 134;
    public static int originY = 0;
    public static int midX = 194;
    public static int baseLineY4 = 413;
    public static int midX2 = 230;
    public static int rightEdge = 737;
    public static int midX3 = 194;
    public static int leftMargin3 = 130;
    public static int rightEdge2 = 737;
    public static int leftMargin4 = 130;
    public static int leftMargin5 = 130;
    public static int rightEdge3 = 737;
    public static int leftMargin6 = 130;
    static int percentBase = 100;
    static int lowLimit = 75;
    static short boxWidth = 284;
    static short boxHeight = 182;
    static short boxWidth2 = 284;
    static short boxHeight2 = 182;
    static int listTop = 129;
    static int listBottom = 347;
    static int rowStep = 60;
    Picture overlayPicture;
    public Picture framePicture;
    public int fightMode;
    public int stepCount;
    public int stepTotal;
    public int timerValue;
    public int[] values;
    public int currentIndex;
    private Picture cachedTitle;
    private Picture cachedSubtitle;
    private int panelMode;
    private BattleScreen battleRecorder;
    private NearPlayerMenu bangPanel;
    private PlayerInfoPanel eventHandler;
    private TradeWindow exchangeUI;
    private NearbyPlayerMenu bagScreen2;
    private GuildPanel guildPanel;
    private HotListPanel dialogScreen;
    private StatusPanel statusPanel;
    public boolean active;
    private LabelRect[] buffList;
    private int currentCityIndex;
    private boolean inTransit;
    private int savedX;
    private int savedX2;
    private int savedDir;
    private int messageCount2;
    public boolean finished;
    public TileMap currentMission;
    public int pageIndex;
    public MenuData menuData;
    public MailSystem friendPanel;
    public Picture backgroundPicture;
    public Picture borderPicture;
    public Picture iconPicture;
    private String[] messageQueue2;
    short[][] positions;
    public boolean paused;
    private ChatPanel battlePanel;

    /**
     * Handles trade packets; the first byte picks the sub-message, and each branch must read
     * exactly the fields the server sent for that mode or later reads go out of step.
     */
    private void onTradeMessage(PacketReader ey) {
        byte mode = ey.readByte();
        if (mode == 1) {
            int userId = ey.readInt();
            String name = ey.readString();
            byte prof = ey.readByte();
            byte level = ey.readByte();
            // A non-zero profession byte marks the requester as an official account rather than a
            // regular player; only the label in the prompt differs.
            if (prof == 0) {
                showRequestDialog(1, userId, "【[c1]玩家[c0]】【" + name + "," + level + "级】请求和你交易?");
            } else {
                showRequestDialog(1, userId, "【[c1]官方[c0]】【" + name + "," + level + "级】请求和你交易?");
            }
        } else if (mode == 2) {
        } else if (mode == 3) {
            queueMessage("对方取消交易");
            // Dropping the trade window here means any later offer or lock packet for the same
            // trade is ignored by the null checks below.
            exchangeUI = null;
            updateWaitState();
        } else if (mode == 4) {
            // the packet carries both parties; open the trade with the one that is not the player
            for (int i = 0; i < 2; i++) {
                int userId = ey.readInt();
                String name = ey.readString();
                if (userId != player.playerId) {
                    startTrade(userId, name);
                    break;
                }
            }
            // The trailing byte after the two parties is read only to consume it; the loop may
            // break after the first entry, so the second party's fields may still be unread before
            // this.
            ey.readByte();
        } else if (mode == 5) {
            // A zero flag carries an offer of three count bytes, a level and a type; any other
            // value carries only a trade id.
            if (ey.readByte() == 0) {
                byte lvl = ey.readByte();
                byte num1 = ey.readByte();
                byte num2 = ey.readByte();
                byte num3 = ey.readByte();
                short type = ey.readShort();
                if (exchangeUI!=null){
                    // Argument order differs from read order: num3 is passed last, after type.
                    exchangeUI.setOffer(lvl,num1,num2,type,num3);
                   }
            } else {
                int tradeId = ey.readInt();
            if (exchangeUI!=null){
                exchangeUI.setTradeId(tradeId);
               }
            }
        } else if (mode == 6) {
            if (exchangeUI!=null){
                exchangeUI.lock();
               }
        } else if (mode == 7) {
            if (ey.readByte() == 1) {
                queueMessage("交易成功");
            }
            exchangeUI = null;
            updateWaitState();
        }


    }

    /**
     * Removes and returns the oldest queued message by shifting the rest down one slot, or returns
     * null when empty. With three messages, slots 1 and 2 move to 0 and 1 and slot 2 is cleared.
     */
    private String pollMessage2() {
        if (messageCount2 != 0){
            String lls = this.messageQueue2[0];
            for (int i = 0 ; i < messageCount2 - 1;i++) {
                this.messageQueue2[i] = this.messageQueue2[1+i];
            }
            // Clearing the vacated tail slot keeps the queue's unused entries null.
            this.messageQueue2[messageCount2-1]= null;
            messageCount2--;
            return lls;
        }else{
            return null;
        }
    }

    /**
     * When the panel mode is 1 the whole packet is handed to the chat panel unread; otherwise the
     * first byte is the online flag.
     */
    private void onUserStatus(PacketReader ey) {
        if (this.panelMode == 1) {
            battlePanel.onFriendQuery(ey);
        } else {
            byte online = ey.readByte();
            if (online == 0) {
                queueMessage("用户不在线...");
            } else if (screenMode != 5) {
                screenMode = 14;
                eventHandler = new PlayerInfoPanel(this);
                eventHandler.readPlayerInfo(ey);
            }
        }
    }


    /**
     * Moves the city selection by touch hit-test or direction input, and enters the selected place
     * on confirm. Tapping an already selected city counts as confirm.
     */
    private void updateMenuSelection() {
        int lv;
        int ch;
        // The city list origin depends on layout; in layout 0 a wide screen shifts it by the
        // canvas offset, e.g. offsetX 40 gives an x origin of 314.
        if (MainCanvas.layoutMode == 0) {
            ch = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
            lv = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
            ch += 274;
            lv += 63;
        } else if (MainCanvas.layoutMode == 1) {
            ch = 174;
            lv = 45;
        } else {
            ch = 274;
            lv = 61;
        }

        boolean flag = false;
        for (int k = 0; k < buffList.length; k++) {
            // Each city hit box is 30 by 16 pixels from its left/top offset relative to the
            // origin.
            if (isInsideArea(ch + buffList[k].left, lv + buffList[k].top, 30, 16, false)) {
                if (currentCityIndex != k) {
                    currentCityIndex = k;
                } else {
                    flag = true;
                }
            }
        }

        if (hasFlag(4096) || checkButtonC()) {
            // The second argument to findNearbyIndex selects the search direction; a negative
            // result means no neighbour, and the selection is left as is.
            int moveTo = findNearbyIndex(currentCityIndex, 0);
            if (moveTo >= 0) {
                currentCityIndex = moveTo;
            }
        } else if (hasFlag(32768) || checkButtonB()) {
            int moveTo = findNearbyIndex(currentCityIndex, 2);
            if (moveTo >= 0) {
                currentCityIndex = moveTo;
            }
        } else if (hasFlag(8192) || checkButtonA()) {
            int moveTo = findNearbyIndex(currentCityIndex, 1);
            if (moveTo >= 0) {
                currentCityIndex = moveTo;
            }
        } else if (hasFlag(16384) || isMenuHit()) {
            int moveTo = findNearbyIndex(currentCityIndex, 3);
            if (moveTo >= 0) {
                currentCityIndex = moveTo;
            }
        } else if (hasFlag(262144)) {
            updateWaitState();
        } else if (flag||(hasFlag(131072) || hasFlag(65536) || checkButtonD())) {
            // Both cached pictures are released and nulled before leaving, so this branch assumes
            // both are still set; running it twice would dereference null.
            cachedTitle.release();
            cachedSubtitle.release();
            cachedSubtitle = cachedTitle = null;
            updateWaitState();
            // The -1 coordinates are passed on to enterPlace together with the chosen city's place
            // id.
            enterPlace(buffList[currentCityIndex].placeId, -1, -1);
        }
    }

    /**
     * A zero count shows a notice only; otherwise the nearby list opens unless screen mode is 5,
     * in which case the rest of the packet is left unread.
     */
    private void onNearbyPlayers(PacketReader ey) {
        byte count = ey.readByte();
        if (count == 0) {
            queueMessage("周围没有人...");
        } else if (screenMode != 5) {
            bagScreen2 = new NearbyPlayerMenu(this);
            screenMode = 8;
            bagScreen2.loadEntries(ey);
        }
    }

    /**
     * Guild packets; most branches create the guild panel lazily and switch to screen mode 16 so
     * the panel is drawn.
     */
    private void onGuildMessage(PacketReader ey) {
        byte id = ey.readByte();
        if (id == 2) {
            if (guildPanel == null) {
                guildPanel = new GuildPanel(this);
            }
            guildPanel.onBangList(ey);
            screenMode = 16;
        } else if (id == 7) {
            int iId = ey.readInt();
            String info = ey.readString();
            showRequestDialog(6, iId, info + "邀请你加入帮派?");
        } else if (id == 8) {
            if (guildPanel == null) {
                guildPanel = new GuildPanel(this);
            }
            guildPanel.onTargetList(ey);
            screenMode = 16;
        } else if (id == 10) {
            cancelWait();
            if (guildPanel == null) {
                guildPanel = new GuildPanel(this);
            }
            guildPanel.onMemberList(ey);
            // Panel mode 1 opens the member list as a ranking view (6) and mode 0 as the plain
            // member list (4); other modes keep the current view.
            if (this.panelMode == 1) {
                guildPanel.setViewMode(6);
                Tools.logDebug("ge , bangpai go type_bang_menberrank");
            } else if (this.panelMode == 0) {
                Tools.logDebug("ge , bangpai go type_bang_menberlist");
                guildPanel.setViewMode(4);
            }
            screenMode = 16;
        } else if (id == 12) {
            queueMessage("已经退出帮派");
            // Clears the player's guild fields after leaving a guild.
            player.setRoleInfo(0, null, 0, 0);
        } else if (id == 13) {
            byte retCode = ey.readByte();
            // A return code other than 1 leaves the rest of the packet unread and the screen
            // unchanged.
            if (retCode == 1) {
                if (guildPanel == null) {
                    guildPanel = new GuildPanel(this);
                }
                guildPanel.onBangInfo(ey);
                screenMode = 16;
            }
        } else if (id == 14) {
            byte retCode = ey.readByte();
            if (retCode == 1) {
                if (guildPanel == null) {
                    guildPanel = new GuildPanel(this);
                }
                guildPanel.onBangDetail(ey);
                screenMode = 16;
            }
        } else if (id == 19) {
            if (guildPanel == null) {
                guildPanel = new GuildPanel(this);
            }
            guildPanel.onTipResult(ey);
        } else if (id == 20) {
            cancelWait();
            if (guildPanel == null) {
                guildPanel = new GuildPanel(this);
            }
            guildPanel.onRankTip(ey);
        } else if (id == 21) {
            // Guild info is only forwarded while the chat screen (mode 12) is showing; otherwise
            // the packet is dropped.
            if (screenMode == 12) {
                battlePanel.onGuildInfo(ey);
            }
        } else if (id == 22) {
            byte state = ey.readByte();
            player.setRetireState(state);
        }
    }

    /**
     * Hit-tests the menu button, whose area depends on the layout; layouts other than 0 and 1 have
     * no menu area and always return false.
     */
    private boolean isMenuHit() {
        boolean result = false;
        if (MainCanvas.layoutMode == 0) {
            int px = (MainCanvas.isWideScreen) ? MainCanvas.offsetX : 0;
            int py = (MainCanvas.isWideScreen ? MainCanvas.offsetY : 0) + 227;
            result = isInsideArea(px + 175, py, 78, 58, false);
        }else if (MainCanvas.layoutMode == 1) {
            result = isInsideArea(119, 156, 48, 45, false);
        }
        return result;
    }

    private void onSparRequest(PacketReader ey) {
        byte doing = ey.readByte();
        if (doing == 1) {
            int userId = ey.readInt();
            String name = ey.readString();
            showRequestDialog(2, userId, name + "要求和你切磋,是否同意?");
        }
    }

    private void onMessageText(PacketReader ey) {
        String text = ey.readString();
        queueMessage(text);
    }

    private void onPkRequest(PacketReader ey) {
        int playerId = ey.readInt();
        String playerName = ey.readString();
        showRequestDialog(8, playerId, playerName + "请求和你PK?");
    }

    private void showInfo(PacketReader ey) {
        String strInfo = ey.readString();
        showTip(strInfo);
    }

    private void showWarning(PacketReader ey) {
        String strInfo = ey.readString();
        showRoleDialog(strInfo);
    }

    /**
     * Chat from the system is queued as a notice and also added to channel 6 of the chat panel;
     * the QQ hall build uses the longer call with extra defaults.
     */
    private void onChatMessage(PacketReader ey) {
        String text = ey.readString();
        boolean toGuild = ey.readByte() == 1;
        battlePanel.queueNotice(text);
        if (MainCanvas.isQQHall) {
            this.battlePanel.sendChatMessage(6, -1, null, text, false, 0, false, toGuild);
        } else {
            this.battlePanel.sendChatMessageSimple(6, -1, null, text, false, toGuild);
        }
    }

    /**
     * Each entry is an actor with tile position and type, optionally followed by a list of ids
     * chained to it.
     */
    private void onMapObjectsUpdate(PacketReader ey) {
        byte size = ey.readByte();
        for (int k = 0; k < size; ++k) {
            int id = ey.readInt();
            byte tileX = ey.readByte();
            byte tileY = ey.readByte();
            byte type = ey.readByte();
            boolean hasElements = false;
            byte elemcount = 0;
            if (ey.readByte() == 1) {
                hasElements = true;
                elemcount = ey.readByte();
            }

            // Stops the whole update if the actor plus its chained elements would not fit; the
            // remaining entries in the packet are left unread.
            if (isFriendListFull(elemcount + 1)) {
                break;
            }

            updateActor(id, tileX, tileY, type);
            if (hasElements) {
                // The chain head is looked up right after updateActor, which is assumed to have
                // added or updated it, so the result is used without a null check.
                RoleSprite minion = findFriendById(id);
                minion.createChain();
                for (int f = 0; f < elemcount; ++f) {
                    int elem = ey.readInt();
                    // The local player is attached to the chain directly instead of being wrapped
                    // in a new weapon sprite.
                    if (elem == player.getPlayerId()) {
                        applyRoleUpdate(player);
                        minion.attachTo(player);
                        continue;
                    }

                    WeaponSprite ws = new WeaponSprite(this, elem);
                    attachWeapon(ws);
                    minion.attachTo(ws);
                }
            }
        }

    }

    /**
     * Moves another sprite by a step; the y value is scaled by 32 to tile units while x is passed
     * as is. The local player's own moves are not echoed back.
     */
    private void onObjectEffect(PacketReader ey) {
        int id = ey.readInt();

        byte xOffset = ey.readByte();
        byte yOffset = ey.readByte();

        if (id != player.getPlayerId()) {
            RoleSprite minion = findFriendById(id);
            if (minion != null) {
                minion.queueStep(xOffset, 32 * yOffset);
            }
        }
    }

    /**
     * Chain (mount and follow) updates; the type byte decides which fields follow, and in types 2
     * and 7 the position bytes are read only when both sprites are found.
     */
    private void onEntityMove(PacketReader ey) {
        byte pType = ey.readByte();

        if (pType == 1) {
            int heroId = ey.readInt();
            RoleSprite minion = findFriendById(heroId);
            if (minion != null) {
                minion.createChain();
            }
        } else if (pType == 2) {
            int heroId = ey.readInt();
            int otherId = ey.readInt();
            RoleSprite minion = findFriendById(heroId);
            if (minion != null && minion.hasChain()) {
                RoleSprite minionOther = findFriendById(otherId);
                if (minionOther != null) {
                    byte tileX = ey.readByte();
                    byte tileY = ey.readByte();
                    byte way = ey.readByte();
                    minion.attachTo(minionOther);
                    // The local player's position is driven locally, so server positions for it
                    // are ignored here and in the other branches.
                    if (heroId != player.getPlayerId()) {
                        minion.setTileAndChain(tileX, tileY, way);
                    }
                }
            }
        } else if (pType == 3) {
            int heroId = ey.readInt();
            int otherId = ey.readInt();
            byte tileX = ey.readByte();
            byte tileY = ey.readByte();
            byte way = ey.readByte();
            RoleSprite minion = findFriendById(otherId);
            RoleSprite heroOther = findFriendById(heroId);
            if (minion != null) {
                // A linked sprite is placed at the server position and unlinked before its chain
                // is dissolved.
                if (minion.linked) {
                    minion.setTileAndChain(tileX, tileY, way);
                    minion.linked = false;
                }
                if (minion.chain != null) {
                    minion.dissolveChain();
                } else {
                    minion.mountState = 0;
                }
            }
            if (heroOther != null) {
                heroOther.linked = true;
                heroOther.mountState = 0;
                if (heroOther.chain != null) {
                    // move this sprite to the head of its chain
                    for (int k = 1; k < heroOther.chain.count; ++k) {
                        if (heroOther.roleId == heroOther.chain.members[k].roleId) {
                            RoleSprite minion2 = heroOther.chain.members[0];
                            heroOther.chain.members[0] = heroOther;
                            heroOther.chain.members[k] = minion2;
                            break;
                        }
                    }
                } else {
                    heroOther.createChain();
                }
            }
        } else if (pType == 4) {
            int heroId = ey.readInt();
            byte tileX = ey.readByte();
            byte tileY = ey.readByte();
            byte way = ey.readByte();
            RoleSprite minion = findFriendById(heroId);
            if (minion != null) {
                if (heroId != player.getPlayerId()) {
                    minion.setTileAndChain(tileX, tileY, way);
                }
                minion.clearChain();
            }
            // Clears a pending mount request once the server reports the player's chain cleared.
            if (heroId == player.pendingMountId) {
                player.pendingMountId = 0;
            }
        } else if (pType == 5) {
            int hero = ey.readInt();
            byte tileX = ey.readByte();
            byte tileY = ey.readByte();
            byte way = ey.readByte();
            RoleSprite minion = findFriendById(hero);
            if (minion != null && minion.chain != null) {
                // The previous head is unlinked and this sprite takes slot 0; its old slot, if
                // any, receives the previous head.
                minion.chain.members[0].linked = false;
                minion.linked = true;
                minion.mountState = 0;
                for (int i = 1; i < minion.chain.count; i++) {
                    if (minion.chain.members[i].roleId == minion.roleId) {
                        minion.chain.members[i] = minion.chain.members[0];
                    }
                }
                minion.chain.members[0] = minion;
                if (minion.roleId == player.playerId) {
                    // Taking the head of a chain ends the player's in-transit state.
                    inTransit = false;
                }

                minion.setTileAndChain(tileX, tileY, way);
            }
        } else if (pType == 6) {
            int id = ey.readInt();
            int heroId = ey.readInt();
            byte tileX = ey.readByte();
            byte tileY = ey.readByte();
            byte way = ey.readByte();
            RoleSprite minion = findFriendById(heroId);
            if (minion != null) {
                if (minion.chain != null) {
                    minion.dissolveChain();
                }
                minion.setTileOnly(tileX, tileY, way);
                // The first id is stored as the mount state after any chain is dissolved.
                minion.mountState = id;
            }
        } else if (pType == 7) {
            int id = ey.readInt();
            int subId = ey.readInt();
            byte tileX = ey.readByte();
            byte tileY = ey.readByte();
            byte way = ey.readByte();
            RoleSprite minion = findFriendById(id);
            if (minion != null && minion.hasChain()) {
                RoleSprite minionSub = findFriendById(subId);
                if (minionSub != null) {
                    minion.attachTo(minionSub);
                    if (id != player.getPlayerId()) {
                        minion.setTileAndChain(tileX, tileY, way);
                    }
                }
            }
        }
    }

    /**
     * Spawn or despawn of another actor; the local player's own id is skipped and the remaining
     * bytes are not read.
     */
    private void onEntitySpawn(PacketReader ey) {
        int id = ey.readInt();
        if (id != player.getPlayerId()) {
            byte valid = ey.readByte();

            if (valid == 1) {
                byte xx = ey.readByte();
                byte xy = ey.readByte();
                byte dir = ey.readByte();
                updateActor(id, xx, xy, dir);
                if (ey.readByte() == 1) {
                    RoleSprite actor = findFriendById(id);
                    if (actor != null) {
                        actor.createChain();
                        byte elements = ey.readByte();
                        for (int k = 0; k < elements; ++k) {
                            int subId = ey.readInt();
                            WeaponSprite subObj = new WeaponSprite(this, subId);
                            attachWeapon(subObj);
                            actor.attachTo(subObj);
                        }
                    }
                }
            } else {
                removeFriendById(id);
            }
        }
    }

    private void onGuildOpen(PacketReader ey) {
        cancelWait();
        if (this.panelMode == 0) {
            // The near-player menu opens only once and never over screen mode 5.
            if (screenMode != 5 && bangPanel == null) {
                bangPanel = new NearPlayerMenu(this);
                bangPanel.loadPlayers(ey);
                bangPanel.setMode(0);
                screenMode = 10;
            }
        } else if (this.panelMode == 1) {
            friendPanel.loadHotPacket(ey);
        } else if (this.panelMode == 2) {
            if (guildPanel == null) {
                guildPanel = new GuildPanel(this);
            }
            guildPanel.onNearPlayers(ey);
            screenMode = 16;
        }
    }

    private void onItemNames(PacketReader ey) {
        byte count = ey.readByte();
        for (int k = 0; k < count; ++k) {
            short id = ey.readShort();
            String text = ey.readString();
            player.addTask(id, text);
        }
    }

    private void onServerStrings(PacketReader ey) {
        String text1 = ey.readString();
        String text2 = ey.readString();
        String text3 = ey.readString();
        String text4 = ey.readString();
        String text5 = ey.readString();
        showOptionDialog(text1, text2, text3, text4, text5);
    }

    private void onItemEvent(PacketReader ey) {
        byte action = ey.readByte();
        short id = ey.readShort();

        if (action == 0) {
            player.removeTask(id);
        } else if (action == 1) {
            String text = ey.readString();
            player.addTask(id, text);
        } else if (action == 2) {
            player.finishTask(id);
        }
    }

    private void onItemUse(PacketReader ey) {
        byte unk = ey.readByte();
        byte itemPos = ey.readByte();

        short itemId = ey.readShort();
        Item item = null;


        if (itemId != 0) {
            if (unk == 0) {
                item = player.getEquip(itemPos);
            } else {
                item = player.getWarehouseItem(itemPos);
            }

            if (item != null) {
                applyItemUpdate(item, ey);
            }
        }
    }

    /**
     * Rewinds to the start so the channel byte is read from the beginning of the payload.
     */
    private void onChatPacket(PacketReader ey) {
        ey.seek(0);
        byte cha = ey.readByte();
        int fromId = ey.readInt();
        String fromName = ey.readString();
        String text = ey.readString();
        boolean block = false;
        // The QQ hall build carries two extra trailing bytes: a block flag and an end marker.
        if (MainCanvas.isQQHall) {
            block = ey.readByte() == 1;
            byte endby = ey.readByte();
            battlePanel.sendChatMessage(cha, fromId, fromName, text, block, endby, false, false);
        } else {
            battlePanel.sendChatMessageSimple(cha, fromId, fromName, text, false, false);
        }
        // Channel 5 messages are also passed to the battle recorder when one exists; channel 2
        // shows the text above the sender's sprite.
        if (cha == 5&&battleRecorder!=null) {
            battleRecorder.applyChatTo(fromId, fromName, text);
        }
        if (cha == 2) {
            RoleSprite character = findFriendById(fromId);
            if (character != null) {
                character.setChatText(text);
            }

        }

    }

    private void setFightMode(PacketReader ey) {
        fightMode = ey.readByte();
    }

    /**
     * While unpaused, the 262144 flag opens the "loading too long, quit?" prompt; while paused,
     * result type 2 quits to the main screen and type 1 resumes.
     */
    private void checkLoadingTimeout() {
        if (!paused) {
            if (hasFlag(262144)) {
                MessageDialog.getInstance().showMessage("加载时间太长, 是否退出?");
                paused = true;
            }
        } else {
            ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
                paused = false;
                connection.resetToMain();
            } else if (result.type == 1) {
                paused = false;
            }
        }
    }

    private void onMailQuery(PacketReader ey) {
        Tools.logDebug("<GameEngine>recvQueryHot:");
        // From any screen other than these modes the packet is treated as mail; from these it
        // opens the hot list instead.
        if (screenMode != 6
                && screenMode != 0
                && screenMode != 3
                && screenMode != 26
                && screenMode != 20
                && screenMode != 21) {
            Tools.logDebug("ge go mail ----");
            friendPanel.loadMailPacket(ey);
            screenMode = 13;
        } else {
            dialogScreen = new HotListPanel(this);
            this.screenMode = 19;
            dialogScreen.loadFromPacket(ey);
        }

    }

    private void onMailQueryResult(PacketReader ey) {
        dialogScreen = null;
        dialogScreen = new HotListPanel(this);
        this.screenMode = 20;
        dialogScreen.loadHotMasterPacket(ey);
    }


    /**
     * Returns true only when a direction input is present and the player is idle and not busy. The
     * up input is tested first, and its consumeFlag call runs before any other input is checked.
     */
    private boolean canAct() {
        if (!(consumeFlag(4096, true) || hasFlag(4096) || isSwipeUp() || isDragUp())) {
            if (consumeFlag(8192, true) || hasFlag(8192) || isSwipeLeft() || isSwipeLeft2()) {
                return player.isIdle() && !player.isBusy();
            }

            if (consumeFlag(16384, true) || hasFlag(16384) || isSwipeRight() || isSwipeRight2()) {
                return player.isIdle() && !player.isBusy();
            }

            if (consumeFlag(32768, true) || hasFlag(32768) || isSwipeDown() || isSwipeDown2()) {
                return player.isIdle() && !player.isBusy();
            }
        }else{
            if (player.isIdle() && !player.isBusy()){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }

    /**
     * Walks the player along the mission path. Path points already sharing a row or column with
     * the player are consumed; if the first point shares neither, the saved place is entered
     * instead.
     */
    private void updatePathMovement() {
        if (currentMission.pendingSteps == 0) {
            int pathX = -1;
            int pathY = -1;

            // skip path points already lined up with the player
            while (!currentMission.isPathEmpty()) {
                if (currentMission.getPathStartX() == player.tileX
                        || currentMission.getPathStartY() == player.tileY) {
                    // pathY holds the path's x and pathX its y; the names are swapped but are used
                    // consistently below.
                    pathY = currentMission.getPathStartX();
                    pathX = currentMission.getPathStartY();
                    currentMission.advancePath();
                } else if (pathY == -1 || pathX == -1) {
                    enterPlace(savedX, savedX2, savedDir);
                    return;
                } else {
                    break;
                }
            }

            if (pathY == -1 || pathX == -1) {
                return;
            }

            if (player.tileX < pathY) {
                // Steps are in pixels at 32 per tile, corrected by the sub-tile offset; moving 2
                // tiles right with offsetX 5 gives 2*32-5 = 59. extraCount is the facing code.
                currentMission.pendingSteps = (pathY - player.tileX) * 32 - player.offsetX;
                currentMission.extraCount = 6;
            } else if (player.tileX > pathY) {
                currentMission.pendingSteps = (player.tileX - pathY) * 32 + player.offsetX;
                currentMission.extraCount = 4;
            } else if (player.tileY > pathX) {
                currentMission.pendingSteps = (player.tileY-pathX) * 32 + player.offsetY;
                currentMission.extraCount = 2;
            } else if (player.tileY < pathX) {
                currentMission.pendingSteps = (pathX - player.tileY) * 32 - player.offsetY;
                currentMission.extraCount = 8;
            }
        }

        // Moves at most the player's speed per call, e.g. speed 8 with 59 pending moves 8 and
        // leaves 51.
        int step = currentMission.pendingSteps > player.speed ? player.speed : currentMission.pendingSteps;
        currentMission.pendingSteps -= step;
        dispatchAction(step);
    }


    private void onRankQuery(PacketReader ey) {
        dialogScreen = null;
        dialogScreen = new HotListPanel(this);
        this.screenMode = 21;
        dialogScreen.loadHotFuqiPacket(ey);
    }

    /**
     * Facing codes map to tile deltas: 8 is y+1, 4 is x-1, 6 is x+1, 2 is y-1; any other positive
     * code gives no delta.
     */
    private void applyMoveInput() {
        int dirY = -1;
        int dirX = 0;

        if (player.facing > 0) {
            if (player.facing != 2) {
                if (player.facing == 8) {
                    dirY = 1;
                } else if (player.facing == 4) {
                    dirX = -1;
                    dirY = 0;
                } else if (player.facing == 6) {
                    dirY = 0;
                    dirX = 1;
                } else {
                    dirY = 0;
                }
            }
            player.moveDir = player.facing;

            // A marker on the faced tile sends the facing to the server.
            if (hasMarkerAt(player.tileX + dirX, dirY + player.tileY)) {
                sendSetLevel(player.facing);
            }
        }
    }

    private void onAuctionQuery(PacketReader ey) {
        dialogScreen = null;
        dialogScreen = new HotListPanel(this);
        this.screenMode = 26;
        dialogScreen.loadBlacklist(ey);
    }

    private void refreshTimer() {
        walkUp(player.speed);
    }

    /**
     * NPC positions arrive in 16-per-tile units; temp 37 gives tileY 2 and offsetY 5. The speed
     * byte is sent scaled by 100.
     */
    private void onNpcMove(PacketReader ey) {
        int id = ey.readVarInt();

        NpcSprite2 npc = findNpcById(id);

        if (npc == null) {
            Tools.logDebug("NPC is null");
        }else{
            int tempY = ey.readVarInt();
            int temp = ey.readVarInt();
            npc.tileY = (byte) (temp / 16);
            npc.offsetY = (byte) (temp % 16);
            npc.moveDirection = ey.readByte();
            npc.targetSpeed = ey.readVarInt() / 100.0F;
            npc.lastUpdate = System.currentTimeMillis();
            int now;
            // Behind the target, the NPC runs at twice the target speed until expireTime; ahead of
            // it, it stops until then. Distance 32 at speed 2.0 gives 32*100000/200 = 16000 ms.
            if (tempY > npc.tileX * 16 + npc.offsetX) {
                now = tempY - npc.tileX * 16 - npc.offsetX;
                npc.expireTime = npc.lastUpdate + (long) (now * 1000 * 100 / (npc.targetSpeed * 100.0F));
                npc.speed = npc.targetSpeed * 2.0F;
            } else if (tempY < npc.tileX * 16 + npc.offsetX) {
                now = npc.tileX * 16 + npc.offsetX - tempY;
                npc.expireTime = npc.lastUpdate + (long) (now * 1000 * 100 / (npc.targetSpeed * 100.0F));
                npc.speed = 0.0F;
            } else {
                npc.speed = npc.targetSpeed;
            }
        }
    }

    private void refreshNpcs() {
        walkDown(player.speed);
    }

    public static void requestItemDef(int itemid) {
        String s = "<GameEngine>reqItemDef:";
        Tools.logDebug(s + itemid);
        // Item definition requests carry only the 2-byte id.
        Tools.writeShort(sendBuffer, 0, itemid);
        connection.sendBytes(101, sendBuffer, 2);
    }


    private void onNpcInfo(PacketReader ey) {
        int id = ey.readVarInt();
        NpcSprite2 npc = findNpcById(id);

        if (npc == null) {
            Tools.logDebug("NPC is null");
        }else{
            npc.chatMessage = ey.readText();
            // Old chat lines are cleared before the new message is laid out.
            npc.chatLines = null;
            npc.chatLinesExtra = null;
            npc.layoutChat(npc.chatMessage);
            npc.chatStartTime = System.currentTimeMillis();
            npc.blinkTimer = 0;
        }
    }
    private void refreshPanels() {
        walkLeft(player.speed);
    }
}
