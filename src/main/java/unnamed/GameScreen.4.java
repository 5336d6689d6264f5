package unnamed;

import java.util.Stack;

import util.MainMidlet;

/**
 * Client-side game engine: holds screen-layout coordinates, scene and battle state, and the actors
 * on the current map, and builds and sends outgoing packets through one shared sendBuffer. Every
 * send method overwrites that buffer from index 0, so a packet must be handed to
 * connection.sendPacket before the next one is built.
 */
public class GameScreen {
    public static int sceneMode;
    public static int tickCount;
    public static int listPanelOffset;
    public static int cameraX;
    public static int cameraY;
    public static boolean paused;
    public static GameConfig connection;
    public static Role player;
    public static byte[] sendBuffer;
    public static Picture battleDigitImage;
    public static Picture canvasImage;
    static short protocolVersion = 2;
    public static int cityX = 370;
    public static int cityY = 413;
    public static int homeX = 370;
    public static int homeY = 413;
    public static int cameraOffsetX = 300;
    public static int topPanelY = 413;
    public static int topPanelX = 130;
    public static int rightButtonX = 0;
    public static int rightButtonY = 134;
    public static int rightButton2X = 0;
    public static int rightButton2Y = 194;
    public static int bottomButtonX = 530;
    public static int bottomButtonY = 413;
    public static int bottomButton2X = 230;
    public static int bottomButton2Y = 413;
    public static int bagBtnX = 737;
    public static int bagBtnY = 194;
    public static int bagPanelX = 130;
    public static int cornerButtonX = 737;
    public static int cornerButtonY = 130;
    public static int shopBtnX = 737;
    public static int shopBtnY = 130;
    public static int bagScrollLimit = 737;
    public static int bagScrollHeight = 130;
    public static int guildBtnX = 737;
    public static int guildBtnY = 130;
    static int gridOriginX = 100;
    static int gridOriginY = 100;
    static int listItemHeight = 71;
    static int cellWidth = 75;
    static int bottomY = 178;
    static int cellHeight = 75;
    static int cellOriginY = 98;
    public static int defaultListCount = 50;
    public static int defaultPageSize = 50;
    static short barOffset = 66;
    static short tileHeight = 234;
    static short tileSpacing = 66;
    static short tileOffset = 402;
    static short defaultSlotSize = 14;
    static short hudRight = 284;
    static short hudLeft = 182;
    static short buttonShortX = 284;
    static short iconH = 182;
    static short buttonLongX = 284;
    static int centerX = 129;
    static int centerY = 347;
    static int dialogW = 60;
    static int iconTopY = 84;
    public static int drawIndex;
    Picture infoImage;
    Picture actionImage2;
    Picture binfoImage;
    public Picture chestPanel;
    public Picture chatPanel;
    public Picture bgImage;
    public Picture headImage;
    public Picture bgImage2;
    public Picture arrowImage;
    public Picture arrowImage2;
    public Picture footImage;
    public Animation chatAnimation;
    public Animation guideArrowAnimation;
    public Animation effectAnimation;
    public boolean bugReportPending;
    public boolean bugReportSent;
    public int footHeight;
    public int fightMode;
    public PathGraph mapGraph;
    public boolean dirty;
    public int dirtyRegion;
    public int alliancePoints;
    public int[] dataBuffer;
    public int visibleCount;
    public int[] chestReward;
    public int[][] chestRewards;
    private CharInfoPanel activeDialog;
    public int currentState;
    private int previousSceneMode;
    private BattleScreen battle;
    private Snapshot snapshot;
    private PromptState dialog;
    private PathGraph pathGraph;
    private boolean inTransit;
    private int destMapId;
    private int destX;
    private int destY;
    private int targetX;
    private int targetY;
    private int nextMapId;
    private int returnMapId;
    private int returnX;
    private int returnY;
    private int returnDir;
    private boolean hasPendingPath;
    private String chestTitle;
    private boolean alternateMode;
    public TileMap sceneMap;
    public int stepCounter;
    public boolean inBattle;
    public MenuPanel menu;
    public Interact interact;
    public TaskPanel taskPanel;
    public ModePanel modePanel;
    public Picture panelImage;
    public Picture frameImage;
    public Picture[] buttonPanels;
    /**
     * Holds boxed sceneMode values; endBattle pops one to restore the mode that was active before
     * the battle, but only while an interact is still open.
     */
    private Stack navigationStack = new Stack<>();
    private RoleSprite[] actors;
    public final int maxMembers;
    public int[] carryItems;
    public int npcStepIndex;
    private int actorCount;
    private FloatingText[] floatingTexts;
    short[][] bagSlotPositions;
    String[] tipTexts;
    public int everyDayChestIndex;
    public int selectedValue;
    private int engineState;
    private NoticeBoard noticeBoard;
    public boolean showTeamOnly;

    /**
     * Draws name labels over actors. The player's own actor always gets its name; another role
     * needs sprites enabled, a visible tile, loaded data, the team-only filter passed, and a team
     * id listed or teammate status.
     */
    private void drawActors(Painter painter) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].roleId == player.roleId) {
                drawPlayerName(painter);
            } else if (GameConfig.showSprites) {
                // Every actor that is not the player is assumed to be an OtherRole; any other
                // subtype here would throw ClassCastException.
                OtherRole role = (RoleSprite) actors[i];
                if (sceneMap.isVisible(role.tileX, role.tileY) && role.loaded && (!showTeamOnly || player.isTeammate(actors[i])) && (containsTeamId(role.roleId) || player.isTeammate(role))) {
                    drawRoleName(painter, role);
                }
            }
        }
    }

    /**
     * Reads a monster-add record in a fixed field order. When createMonster returns null, the type
     * byte and the fields after it are not read at all.
     */
    private void recvMonsterAdd(PacketReader reader) {
        Tools.logDebug("<GameEngine>recvMonsterAdd:");
        Monster monster = createMonster(reader.readInt(), reader.readByte(), reader.readByte(), reader.readByte());
        if (monster != null) {
            monster.type = reader.readByte();
            // types 0, 2, 3 and 4 only carry an owner id
            if (monster.type != 0 && monster.type != 2 && monster.type != 3 && monster.type != 4) {
                if (reader.readByte() == 0) {
                    monster.active = false;
                } else {
                    monster.active = true;
                }
                monster.firstId = reader.readInt();
                monster.firstLevel = reader.readByte();
                monster.secondId = reader.readInt();
                monster.secondLevel = reader.readByte();
                monster.thirdId = reader.readInt();
                monster.thirdLevel = reader.readByte();
            } else {
                monster.ownerId = reader.readInt();
            }
        }
    }

    /**
     * Sorts and updates the actors, then draws them in sorted order, so the sort order decides
     * which actor is painted over which. drawIndex is left at the index of the actor being drawn
     * for use by the draw calls.
     */
    private void drawScene(Painter painter) {
        visibleCount = 0;
        sortActors();
        updateActors();
        for (int i = 0; i < actorCount; i++) {
            drawIndex = i;
            if (actors[i].roleId == player.roleId) {
                drawPlayer(painter);
            } else {
                RoleSprite role = (RoleSprite) actors[i];
                if (role != null) {
                    if (!showTeamOnly || player.isTeammate(role)) {
                        // Off-screen or unloaded roles still advance their animation frame, so
                        // their animation stays in step when they come into view.
                        if (!sceneMap.isVisible(role.tileX, role.tileY)) {
                            role.advanceFrame();
                            continue;
                        }
                        if (!role.loaded) {
                            // ask the server once for the data of a role not loaded yet
                            if (!role.infoRequested) {
                                requestRoleInfo(role.roleId);
                                role.infoRequested = true;
                            }
                            role.advanceFrame();
                            continue;
                        }
                    }
                    // A role skipped by the team-only filter reaches this test too, but fails its
                    // first term and is not drawn; in that case its frame is not advanced.
                    if ((!showTeamOnly || player.isTeammate(role)) && (containsTeamId(role.roleId) || player.isTeammate(role)) && role.visible) {
                        drawRole(painter, role);
                        role.advanceFrame();
                    }
                }
            }
        }
    }

    private void recvMonsterRemove(PacketReader reader) {
        Tools.logDebug("<GameEngine>recvMonsterRemove:");
        removeMonster(reader.readInt());
    }

    /**
     * inBattle is set before initBattle runs, so the flag is already true during battle setup.
     */
    public void startBattle() {
        inBattle = true;
        initBattle();
    }

    public void sendByte35(int value) {
        sendBuffer[0] = (byte) value;
        connection.sendPacket(35, sendBuffer, 1);
    }

    void openModePanel() {
        sceneMode = 13;
        modePanel.open();
    }

    public void sendIntValue11(int value) {
        sendBuffer[0] = 11;
        Tools.writeInt(sendBuffer, 1, value);
        connection.sendPacket(29, sendBuffer, 5);
    }

    public void pauseConnection() {
        connection.pause();
    }

    public void sendIntValue2(int value) {
        sendBuffer[0] = 2;
        Tools.writeInt(sendBuffer, 1, value);
        connection.sendPacket(29, sendBuffer, 5);
    }

    public void resumeConnection() {
        connection.resume();
    }

    public void sendIntValue10(int value) {
        sendBuffer[0] = 10;
        Tools.writeInt(sendBuffer, 1, value);
        connection.sendPacket(29, sendBuffer, 5);
    }

    public void showNotices() {
        noticeBoard.show();
    }

    public void sendByteValue7(int value) {
        sendBuffer[0] = 7;
        sendBuffer[1] = (byte) value;
        connection.sendPacket(29, sendBuffer, 2);
    }

    public void enterArena() {
        enterArenaState();
    }

    public void sendByteValue3(int value) {
        sendBuffer[0] = 3;
        sendBuffer[1] = (byte) value;
        // Sends 3 bytes although only two are written here; the third byte is whatever an earlier
        // send left in sendBuffer.
        connection.sendPacket(29, sendBuffer, 3);
    }

    /**
     * Saves the current mode before switching to mode 22 so it can be restored later.
     */
    public void enterArenaState() {
        previousSceneMode = sceneMode;
        sceneMode = 22;
    }

    public void sendIntValue5(int value) {
        sendBuffer[0] = 5;
        Tools.writeInt(sendBuffer, 1, value);
        connection.sendPacket(29, sendBuffer, 5);
    }

    public void hideNotices() {
        noticeBoard.hide();
    }

    public void sendByteZero17(int state) {
        sendBuffer[0] = 0;
        sendBuffer[1] = (byte) state;
        connection.sendPacket(17, sendBuffer, 2);
    }

    public void closeConnection() {
        connection.close();
    }

    public void sendShortValue38(int value) {
        Tools.writeShort(sendBuffer, 0, value);
        connection.sendPacket(38, sendBuffer, 2);
    }

    /**
     * Drops the current interact and returns from mode 3 to mode 0. When guide flag 6 is set at
     * guide step 3, it shows tipTexts[1] once, clears the flag and reports guide id 13 to the
     * server.
     */
    public void closeInteract() {
        releaseInteract();
        Tools.logDebug("<GameEigine>closeInteract:");
        interact = null;
        if (sceneMode == 3) {
            sceneMode = 0;
        }
        if (player.guideFlags[6] && player.guideStep == 3) {
            Tools.logDebug("close need show tip ");
            showTip(tipTexts[1]);
            player.guideFlags[6] = false;
            sendByteInt145((byte) 13, 1);
        }
    }

    public void sendByteZero16(int state) {
        sendBuffer[0] = 0;
        sendBuffer[1] = (byte) state;
        connection.sendPacket(16, sendBuffer, 2);
    }

    /**
     * Frees the battle before changing the scene. In mode 5, a battle that ended on another map
     * reloads the return map; otherwise the player is placed back on the current map and the mode
     * becomes 0, or 3 when an interact for this map is still open.
     */
    public void endBattle() {
        battle.dispose();
        battle = null;
        // Asks for garbage collection right after the battle's resources are released, before the
        // scene is reloaded.
        System.gc();
        inBattle = false;
        if (sceneMode == 5) {
            if (sceneMap.currentMapId != returnMapId) {
                Tools.logDebug("ge end battle ---1");
                enterScene(returnMapId, returnX, returnY, returnDir);
                sceneMap.refresh();
            } else {
                sceneMap.refresh();
                sceneMap.placePlayer(player.tileX, player.tileY, player.dirX, player.dirY);
                engineState = 2;
                sceneMode = 0;
                // An interact left over from another map is dropped, so mode 3 is restored only
                // for an interact that belongs to this scene.
                if (interact != null && sceneMap.currentMapId != interact.mapId) {
                    Tools.logDebug(">>Remove the interact that not belong this scene from battle!");
                    interact = null;
                }
                if (interact != null && sceneMode == 0) {
                    sceneMode = 3;
                }
            }
            if (!navigationStack.empty() && interact != null) {
                sceneMode = (Integer) navigationStack.pop();
            }
            MainMidlet.playBgMusic(getMapMusic(sceneMap.currentMapId));
        } else {
            MainMidlet.playBgMusic(getMapMusic(sceneMap.currentMapId));
        }
        // Id 103 marks the mount and the ride that get a visual effect again after every battle,
        // whatever the scene mode was.
        if (player.getEquippedMount() != null && player.getEquippedMount().id == 103) {
            player.showMountEffect();
        }
        if (player.getRideId() == 103) {
            player.showRideEffect();
        }
    }

    public void sendByteOneInt16(int state) {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte) state;
        connection.sendPacket(16, sendBuffer, 2);
    }

    public void sendEmpty143() {
        connection.sendPacket(143, sendBuffer, 0);
    }

    public void sendIntValue43(int value) {
        sendBuffer[0] = 0;
        Tools.writeInt(sendBuffer, 1, value);
        connection.sendPacket(43, sendBuffer, 5);
    }

    public void sendEmpty144() {
        connection.sendPacket(144, sendBuffer, 0);
    }

    public void sendInt122(int value) {
        Tools.writeInt(sendBuffer, 0, value);
        connection.sendPacket(122, sendBuffer, 4);
    }

    /**
     * Clears all chest reward state; -1 in everyDayChestIndex means no daily chest is selected.
     * Calling it when chestRewards is already null is harmless.
     */
    public void destroyChestData() {
        Tools.logDebug("<GameEngine>destory ChestData");
        chestReward = null;
        everyDayChestIndex = -1;
        chestTitle = null;
        if (chestRewards != null) {
            for (int i = 0; i < chestRewards.length; i++) {
                chestRewards[i] = null;
            }
            chestRewards = null;
            return;
        }
    }

    public void sendInt44(int value) {
        Tools.writeInt(sendBuffer, 0, value);
        connection.sendPacket(44, sendBuffer, 4);
    }

    public void sendByteEleven22() {
        sendBuffer[0] = 11;
        connection.sendPacket(22, sendBuffer, 1);
    }

    public void sendInt123(int value) {
        Tools.writeInt(sendBuffer, 0, value);
        connection.sendPacket(123, sendBuffer, 4);
    }

    public void sendByteTwelve() {
        sendBuffer[0] = 12;
        connection.sendPacket(29, sendBuffer, 1);
    }

    public void sendInt133(int value) {
        Tools.writeInt(sendBuffer, 0, value);
        connection.sendPacket(133, sendBuffer, 4);
    }

    public void sendByteThirteen() {
        sendBuffer[0] = 13;
        connection.sendPacket(29, sendBuffer, 1);
    }

    public void sendPairZero49(int value) {
        sendBuffer[0] = 0;
        sendBuffer[1] = (byte) value;
        connection.sendPacket(49, sendBuffer, 2);
    }

    void sendByteOne29() {
        sendBuffer[0] = 1;
        connection.sendPacket(29, sendBuffer, 1);
    }

    public void sendModeThree(int mode) {
        sendModeCommand(3, mode);
    }

    public void sendByteEight() {
        sendBuffer[0] = 8;
        connection.sendPacket(29, sendBuffer, 1);
    }

    public void sendModeFour(int mode) {
        sendModeCommand(4, mode);
    }

    public void sendByteNine() {
        sendBuffer[0] = 9;
        connection.sendPacket(29, sendBuffer, 1);
    }

    public void sendModeTwelve(int mode) {
        sendModeCommand(12, mode);
    }

    public void sendEmpty42() {
        connection.sendPacket(42, sendBuffer, 0);
    }

    public void sendModeFive(int mode) {
        sendModeCommand(5, mode);
    }

    public void sendEmpty109() {
        connection.sendPacket(109, sendBuffer, 0);
    }

    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
    }

    public void sendEmpty117() {
        connection.sendPacket(117, sendBuffer, 0);
    }

    public void sendByteValue25(int value) {
        sendBuffer[0] = 13;
        sendBuffer[1] = (byte) value;
        connection.sendPacket(25, sendBuffer, 2);
    }

    public void sendEmpty121() {
        connection.sendPacket(121, sendBuffer, 0);
    }

    public void sendPairFour15(int changeIndex) {
        sendBuffer[0] = 4;
        sendBuffer[1] = (byte) changeIndex;
        connection.sendPacket(15, sendBuffer, 2);
    }

    public void sendEmpty134() {
        // Unlike the other empty sends, this one passes null in place of sendBuffer; it relies on
        // sendPacket not reading the buffer when the length is 0.
        connection.sendPacket(134, null, 0);
    }

    public void sendInt50(int value) {
        Tools.writeInt(sendBuffer, 0, value);
        connection.sendPacket(50, sendBuffer, 4);
    }

    public void sendByteThree53() {
        sendBuffer[0] = 3;
        connection.sendPacket(53, sendBuffer, 1);
    }

    public void sendIntValue53(int value) {
        sendBuffer[0] = 1;
        Tools.writeInt(sendBuffer, 1, value);
        connection.sendPacket(53, sendBuffer, 5);
    }

    /**
     * Reuses a slot chosen by allocFloatingText and returns that slot's object, so the caller's
     * reference points into the shared floatingTexts array.
     */
    public FloatingText addFloatingText(int kind, String text, int x, int y, int life) {
        int index = allocFloatingText(kind, x, y, life);
        floatingTexts[index].text = text;
        return floatingTexts[index];
    }

    /**
     * Sets every screen coordinate for the active layout mode. Mode 0 shifts positions by
     * GameConfig.offsetX/offsetY (often doubled), mode 1 uses fixed values, and any other mode
     * keeps the field initialisers. The Cursor and Interact layouts are loaded first.
     */
    public void initLayout() {
        ItemGrid.getInstance();
        Interact.loadLayout();
        if (GameConfig.layoutMode == 0) {
            cityX = 43;
            cityY = 48;
            homeX = 43;
            homeY = 106;
            cameraOffsetX = 3;
            rightButtonX = GameConfig.offsetX * 2 + 746;
            rightButtonY = GameConfig.offsetY * 2 + 265;
            rightButton2X = GameConfig.offsetX * 2 + 746;
            rightButton2Y = GameConfig.offsetY * 2 + 200;
            bottomButtonX = GameConfig.offsetX * 2 + 530;
            bottomButtonY = GameConfig.offsetY * 2 + 414;
            bottomButton2X = GameConfig.offsetX * 2 + 614;
            bottomButton2Y = GameConfig.offsetY * 2 + 414;
            bagBtnX = 174;
            bagBtnY = GameConfig.offsetY * 2 + 414;
            cornerButtonX = GameConfig.offsetX * 2 + 746;
            cornerButtonY = GameConfig.offsetY * 2 + 134;
            shopBtnX = GameConfig.offsetX * 2 + 549;
            shopBtnY = GameConfig.offsetY * 2 + 427;
            listPanelOffset = 140;
            // Derived from the two button positions: with offsetX 0 this is 549 - 174 = 375.
            bagScrollLimit = shopBtnX - bagBtnX;
            bagScrollHeight = 55;
            guildBtnX = 55;
            guildBtnY = 21;
            gridOriginX = GameConfig.offsetX + 100;
            gridOriginY = GameConfig.offsetY + 100;
            listItemHeight = 71;
            cellWidth = 75;
            bottomY = 178;
            cellHeight = 75;
            cellOriginY = GameConfig.offsetY + 98;
            cameraX = -10;
            cameraY = -10;
            defaultListCount = 70;
            defaultPageSize = 70;
            centerX = 129;
            centerY = GameConfig.offsetY * 2 + 337;
            dialogW = 130;
            iconTopY = 50;
            // The five bag slots spread offsetX evenly in fifths: with offsetX 50 the x values are
            // 238, 311, 385, 458 and 531.
            bagSlotPositions = new short[][]{{(short) (GameConfig.offsetX / 5 + 228), (short) (GameConfig.offsetY * 2 + 414)},
                    {(short) (GameConfig.offsetX / 5 * 2 + 291), (short) (GameConfig.offsetY * 2 + 414)},
                    {(short) (GameConfig.offsetX / 5 * 3 + 355), (short) (GameConfig.offsetY * 2 + 414)},
                    {(short) (GameConfig.offsetX / 5 * 4 + 418), (short) (GameConfig.offsetY * 2 + 414)},
                    {(short) (GameConfig.offsetX + 481), (short) (GameConfig.offsetY * 2 + 414)}};
            barOffset = 66;
            tileHeight = (short) (GameConfig.offsetY * 2 + 234);
            tileSpacing = 66;
            tileOffset = (short) (GameConfig.offsetY * 2 + 402);
            defaultSlotSize = 14;
            hudRight = (short) (GameConfig.offsetY * 2 + 284);
            hudLeft = 182;
            buttonShortX = (short) (GameConfig.offsetY * 2 + 284);
            iconH = (short) (GameConfig.offsetX * 2 + 696);
            buttonLongX = (short) (GameConfig.offsetY * 2 + 379);
        } else if (GameConfig.layoutMode == 1) {
            cityX = 32;
            cityY = 35;
            homeX = 32;
            homeY = 78;
            cameraOffsetX = 3;
            topPanelY = 143;
            rightButtonX = 440;
            rightButtonY = 194;
            rightButton2X = 440;
            rightButton2Y = 143;
            bottomButtonX = 283;
            bottomButtonY = 270;
            bottomButton2X = 386;
            bottomButton2Y = 275;
            bagBtnX = 85;
            bagBtnY = 275;
            cornerButtonX = 440;
            cornerButtonY = 96;
            shopBtnX = 338;
            shopBtnY = 284;
            listPanelOffset = 40;
            bagScrollLimit = 251;
            bagScrollHeight = 41;
            guildBtnX = 41;
            guildBtnY = 21;
            gridOriginX = 40;
            gridOriginY = 55;
            listItemHeight = 46;
            cellWidth = 50;
            bottomY = 107;
            cellHeight = 55;
            cellOriginY = 50;
            cameraX = -10;
            cameraY = -10;
            defaultListCount = 57;
            defaultPageSize = 57;
            centerX = 68;
            centerY = 230;
            dialogW = 80;
            iconTopY = 40;
            bagSlotPositions = new short[][]{{127, 275}, {169, 275}, {212, 275}, {253, 275}, {295, 275}};
            barOffset = 11;
            tileHeight = 179;
            tileSpacing = 11;
            tileOffset = 277;
            defaultSlotSize = -7;
            hudRight = 196;
            hudLeft = 91;
            buttonShortX = 196;
            iconH = 421;
            buttonLongX = 262;
        }
    }

    public void sendByteNineteen(byte mainType) {
        sendBuffer[0] = 19;
        sendBuffer[1] = mainType;
        connection.sendPacket(54, sendBuffer, 2);
    }

    public void sendBytePair146(byte mainType, byte subType) {
        sendBuffer[0] = mainType;
        sendBuffer[1] = subType;
        connection.sendPacket(146, sendBuffer, 2);
    }

    public void sendByteInt145(byte id, int param3) {
        sendBuffer[0] = id;
        Tools.writeInt(sendBuffer, 1, param3);
        connection.sendPacket(145, sendBuffer, 5);
    }

    public void sendBytePair170(int mainType, int subType) {
        sendBuffer[0] = (byte) mainType;
        sendBuffer[1] = (byte) subType;
        connection.sendPacket(170, sendBuffer, 2);
    }

    /**
     * Sends the player toward a tile on any map. On the same map it paths straight to the tile; on
     * another map it paths to the exit for the next map on the map-graph route, and the walk
     * continues from there. A destination of -1 on the same map only ends the transit. Nothing
     * happens while movement is locked and the lock cannot be overridden.
     */
    public void navigateTo(int destMapId, int destX, int destY) {
        if (!player.isMovementLocked() || player.canOverrideLock()) {
            if (player.isMoving()) {
                player.cancelMove();
            }
            this.destMapId = destMapId;
            this.destX = destX;
            this.destY = destY;
            if (sceneMap.currentMapId == destMapId) {
                targetX = this.destX;
                targetY = this.destY;
                if (targetX != -1 && targetY != -1) {
                    if (sceneMap.findPath(player.tileX, player.tileY, targetX, targetY, false)) {
                        inTransit = true;
                        updatePathMovement();
                    }
                } else {
                    inTransit = false;
                }
            } else if (pathGraph.hasPath(sceneMap.currentMapId, destMapId)) {
                int nextMap = pathGraph.nextNode();
                // When no exit tile for the next map is found nearby, the graph link position is
                // used instead; findLink is expected to succeed then, since its result is read
                // without a null check.
                MapPoint exit = sceneMap.findNearestExit(nextMap, player.tileX, player.tileY);
                if (exit == null) {
                    targetX = -1;
                    targetY = -1;
                } else {
                    targetX = exit.x;
                    targetY = exit.y;
                }
                if (targetX == -1 || targetY == -1) {
                    FrameData link = pathGraph.findLink(sceneMap.currentMapId, nextMap);
                    targetX = link.x;
                    targetY = link.y;
                }
                nextMapId = nextMap;
                int startX = player.tileX;
                int startY = player.tileY;
                // standing on the exit itself: step to a free neighbour first
                if (player.tileX == targetX && player.tileY == targetY && sceneMap.hasExitAt(player.tileX, player.tileY)) {
                    if (player.tileY > 0 && sceneMap.isWalkable(player.tileX, player.tileY - 1)) {
                        startY = player.tileY - 1;
                        walkUp(32);
                    } else if (player.tileY < sceneMap.getMapHeight() - 1 && sceneMap.isWalkable(player.tileX, player.tileY + 1)) {
                        startY = player.tileY + 1;
                        walkDown(32);
                    } else if (player.tileX > 0 && sceneMap.isWalkable(player.tileX - 1, player.tileY)) {
                        startX = player.tileX - 1;
                        walkLeft(32);
                    } else if (player.tileX < sceneMap.getMapWidth() - 1 && sceneMap.isWalkable(player.tileX + 1, player.tileY)) {
                        startX = player.tileX + 1;
                        walkRight(32);
                    }
                }
                if (sceneMap.findPath(startX, startY, targetX, targetY, false)) {
                    inTransit = true;
                    // If the player is already moving, such as the one-tile step above, path
                    // movement is not started here but left to continue after that step.
                    if (!player.isMoving()) {
                        updatePathMovement();
                    }
                }
            }
        }
    }

    /**
     * Packet 13 layout: direction byte, 3, then three fields each made of a 0 byte and an int.
     * That is 1 + 1 + 3 × 5 = 17 bytes.
     */
    public void sendPositionPacket(int d, int tx, int ty, int id) {
        sendBuffer[0] = (byte) d;
        sendBuffer[1] = 3;
        sendBuffer[2] = 0;
        Tools.writeInt(sendBuffer, 3, tx);
        sendBuffer[7] = 0;
        Tools.writeInt(sendBuffer, 8, ty);
        sendBuffer[12] = 0;
        Tools.writeInt(sendBuffer, 13, id);
        connection.sendPacket(13, sendBuffer, 17);
    }

    /**
     * The byte order on the wire is mode, toY, fromX, fromY, toX, which differs from the parameter
     * order. Every coordinate is cut to a byte, so only values 0 to 255 (or -128 to 127) survive.
     */
    public void sendFiveValues(int mode, int fromX, int fromY, int toX, int toY) {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte) mode;
        sendBuffer[2] = (byte) toY;
        sendBuffer[3] = (byte) fromX;
        sendBuffer[4] = (byte) fromY;
        sendBuffer[5] = (byte) toX;
        connection.sendPacket(15, sendBuffer, 6);
    }

    public void sendSixValues22(int mainId, int instanceId, int param1, int param2, int paramSmall, int param3) {
        sendBuffer[0] = (byte) mainId;
        Tools.writeInt(sendBuffer, 1, instanceId);
        sendBuffer[5] = (byte) param1;
        sendBuffer[6] = (byte) param2;
        Tools.writeInt(sendBuffer, 7, paramSmall);
        sendBuffer[11] = (byte) param3;
        connection.sendPacket(22, sendBuffer, 12);
    }

    /**
     * The text is written as 2 bytes per char after a 16-byte header: a 5-char string gives
     * textLen 10 and a packet of 26 bytes. Long text has to fit in sendBuffer.
     */
    public void sendNamedValues128(int id, int slot, int count, int kind, int mode, int value, String text) {
        sendBuffer[0] = 1;
        sendBuffer[1] = 0;
        Tools.writeInt(sendBuffer, 2, id);
        sendBuffer[6] = (byte) slot;
        sendBuffer[7] = (byte) count;
        sendBuffer[8] = (byte) kind;
        sendBuffer[9] = (byte) mode;
        Tools.writeInt(sendBuffer, 10, value);
        int textLen = text.length() * 2;
        Tools.writeShort(sendBuffer, 14, textLen);
        Tools.writeStringRaw(sendBuffer, 16, text);
        connection.sendPacket(128, sendBuffer, textLen + 16);
    }

    void showPrompt(int kind, int stage, String message) {
        if (dialog == null) {
            dialog = new PromptState(this);
        }
        dialog.begin(kind, stage, message);
    }

    /**
     * Variable-length layout: header 10 bytes, then the string at 2 bytes per char, then two
     * 5-byte (0, int) fields. A 4-char name gives 10 + 8 + 5 + 5 = 28 bytes.
     */
    public void sendNamedValues13(int type, int value, String structName, int key, int param) {
        sendBuffer[0] = (byte) type;
        sendBuffer[1] = 4;
        sendBuffer[2] = 0;
        Tools.writeInt(sendBuffer, 3, value);
        sendBuffer[7] = 1;
        int l = structName.length() * 2;
        Tools.writeShort(sendBuffer, 8, l);
        Tools.writeStringRaw(sendBuffer, 10, structName);
        l += 10;
        sendBuffer[l] = 0;
        Tools.writeInt(sendBuffer, l + 1, key);
        l += 5;
        sendBuffer[l] = 0;
        Tools.writeInt(sendBuffer, l + 1, param);
        l += 5;
        connection.sendPacket(13, sendBuffer, l);
    }

    /**
     * Dispatches one incoming packet by opcode. Every packet is ignored while engineState is 24.
     * Any exception from a handler is logged and swallowed, so one bad packet does not stop later
     * ones.
     */
    public void handlePacket(int opcode, PacketReader reader) {
        if (engineState != 24) {
            try {
                switch (opcode) {
                    case 4:
                        loadPacket(reader);
                        break;
                    case 5:
                        readNpcList(reader);
                        break;
                    case 6:
                        onMapObjectsUpdate(reader);
                        break;
                    case 7:
                        readEquipment(reader);
                        break;
                    case 8:
                        readItemUpdates(reader);
                        break;
                    case 9:
                        onObjectEffect(reader);
                        break;
                    case 10:
                        applyRoomState(reader);
                        break;
                    case 11:
                        onEntitySpawn(reader);
                        break;
                    case 12:
                        readInteract(reader);
                        break;
                    case 13:
                        openInteract(reader);
                        break;
                    case 14:
                        closeInteract();
                        break;
                    case 15:
                        recvUnitUpdate(reader);
                        break;
                    case 16:
                        onItemUse(reader);
                        break;
                    case 17:
                        recvFlagUpdate(reader);
                        break;
                    case 18:
                        readNpcStep(reader);
                        if (activeDialog != null) {
                            activeDialog.updateSlots();
                        }
                        break;
                    case 19:
                        routeMessage(reader);
                        break;
                    case 21:
                        // In alternate mode the running battle is aborted and the server is told
                        // with packet 134. After that, battle is null, so the packet falls through
                        // to readPetList.
                        if (alternateMode) {
                            sendEmpty134();
                            if (battle != null) {
                                battle.abort();
                            }
                            battle = null;
                            engineState = 2;
                            alternateMode = false;
                        }
                        // While a battle runs, this packet is copied and kept on the battle for
                        // later instead of being applied now.
                        if (battle != null) {
                            Tools.logDebug("GE SAVE battle!!");
                            battle.pendingRecord = new PacketReader(reader);
                            break;
                        }
                        readPetList(reader);
                        break;
                    case 22:
                        handleCommand(reader);
                        break;
                    case 23:
                        if (battle != null) {
                            battle.readResult(reader, alternateMode);
                            hasPendingPath = false;
                        }
                        break;
                    case 24:
                        recvObjectList(reader);
                        break;
                    case 25:
                        recvPetAction(reader);
                        break;
                    case 26:
                        onChatPacket(reader);
                        break;
                    case 28:
                        recvEquipChange(reader);
                        break;
                    case 29:
                        recvTeamAction(reader);
                        break;
                    case 30:
                        onEntityMove(reader);
                        break;
                    case 31:
                        onMessageText(reader);
                        break;
                    case 32:
                        onPkRequest(reader);
                        break;
                    case 33:
                        onSparRequest(reader);
                        break;
                    case 34:
                        applyPlayerUpdate(reader);
                        break;
                    case 35:
                        onGuildOpen(reader);
                        break;
                    case 41:
                        recvItemUpdate(reader);
                        break;
                    case 42:
                        onMailQuery(reader);
                        break;
                    case 43:
                        showAddFriendResult(reader);
                        break;
                    case 45:
                        showFriendStatusChange(reader);
                        break;
                    case 46:
                        handleMenuAction(reader);
                        break;
                    case 47:
                        recvBufMail(reader);
                        break;
                    case 48:
                        recvMailQuery(reader);
                        break;
                    case 49:
                        recvBagUpdate(reader);
                        break;
                    case 50:
                        handleBattlePacket(reader);
                        break;
                    case 51:
                        recvChatResponse(reader);
                        break;
                    case 52:
                        recvItemUpdate2(reader);
                        break;
                    case 109:
                        onMailQueryResult(reader);
                        break;
                    case 110:
                        dispatchAiEvent(reader);
                        break;
                    case 111:
                        relayBuddyEventB(reader);
                        break;
                    case 112:
                        relayBuddyEventC(reader);
                        break;
                    case 113:
                        relayBuddyEventD(reader);
                        break;
                    case 114:
                        consumeAndRoute(reader);
                        break;
                    case 115:
                        onPacketByType(reader);
                        break;
                    case 122:
                        showBlacklistResult(reader);
                        break;
                    case 135:
                        readPetList(reader);
                        break;
                    case 136:
                        handleCommand(reader);
                        break;
                    case 137:
                        if (battle != null) {
                            battle.abort();
                        }
                        break;
                    case 138:
                        readAutoAttack(reader);
                        break;
                    default:
                        routeUnknown(opcode, reader);
                        break;
                }
            } catch (Exception ex) {
                logException(ex);
            }
        }
    }

    public void postNotice(int kind, String text) {
        noticeBoard.add(kind, text);
    }

    public void requestArena(int arenaId, boolean flag) {
        Tools.logDebug("ge reqArena");
        sendBuffer[0] = 5;
        Tools.writeInt(sendBuffer, 1, arenaId);
        // The flag is sent as one byte, 1 for true and 0 for false.
        sendBuffer[5] = (byte) (!flag ? 0 : 1);
        connection.sendPacket(161, sendBuffer, 6);
    }
}
