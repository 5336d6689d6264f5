package unnamed;
import java.lang.reflect.Array;

public class GameEngine {
    public static int uiState;
    public static int attackInterval;
    public static int eventCode;
    public static int buttonOffsetX;
    public static int buttonOffsetY;
    public static boolean paused;
    public static MainCanvas connection;
    public static Role player;
    public static Picture canvas;
    public static int roleButtonX = 370;
    public static int roleButtonY = 413;
    public static int petButtonX = 370;
    public static int petButtonY = 413;
    public static int bottomButtonY = 413;
    public static int layoutOriginX = 0;
    public static int layoutOriginY = 0;
    public static int menuButtonY = 413;
    public static int stageButtonX = 230;
    public static int stageButtonY = 413;
    public static int pageButtonX = 737;
    public static int pageButtonY = 194;
    public static int rightColumnY = 130;
    public static int rightButtonX = 737;
    public static int rightButtonY = 130;
    public static int guideButtonX = 737;
    public static int guideButtonY = 130;
    public static int extraButtonX = 737;
    public static int extraButtonY = 130;
    public static int sideButtonX = 737;
    public static int sideButtonY = 130;
    static int gridOriginX = 100;
    static int gridOriginY = 100;
    static int listItemHeight = 71;
    static int cellHeight = 75;
    static int bottomY = 178;
    static int cellHeight2 = 75;
    static int cellOriginY = 98;
    public static int buttonWidth = 50;
    public static int buttonHeight = 50;
    static final int[][] neighborOffsets;
    public static final String[] menuLabels;
    public static final String[] buttonLabels;
    public static int[] patrolPoints;
    public static int patrolLeg;
    public static int questReminderCount;
    public static int rewardIndex;
    public static int rewardCount;
    Picture topBarImage;
    Picture panelImage;
    public Picture chatPanel;
    public Picture bgImage2;
    public Picture arrowImage;
    public Picture footImage;
    public int footHeight;
    public boolean exitTipShown;
    public int[] dataBuffer;
    public boolean questTimerRunning;
    public boolean questReminderShown;
    public int mapIndex;
    public boolean autoMove;
    public int autoPathX;
    public int autoPathY;
    public int[][] guardTiles;
    public boolean autoPathStarted;
    public boolean bagGuideActive;
    public boolean patrolGuideActive;
    public int counter;
    private byte questReminderState;
    private long questTimerStart;
    private SceneData sceneData;
    private StageMenu stageMenu;
    private ArenaScreen arenaScreen;
    public boolean isVisible;
    private boolean autoAttackToggled;
    private boolean inTransit;
    private int targetMapId;
    private int targetX;
    private int targetY;
    private int quickBarLock;
    private int guideButtonState;
    private boolean guarding;
    private boolean mapEntered;
    private boolean requestDone;
    public boolean active;
    public TileMap tileMap;
    public int currentState;
    public boolean dirty2;
    public TreasureChest treasureChest;
    public BountyScreen activeMenu;
    public PetPanel petPanel;
    public MailSystem mailSystem;
    public PromptState promptState;
    public Picture actionImage;
    public Picture actionImage2;
    public Picture[] buttonPanels;
    private final int[] questReminderDelays;
    private Npc[] npcs;
    private byte npcCount;
    private Portal[] portals;
    private byte portalCount;
    short[][] quickSlotPositions;
    public byte mailGuideStep;
    public byte stageGuideStep;
    public byte bagGuideStep;
    public int[] questPosition;
    public int[] lastQuestPosition;
    public int npcCounter;
    private int giftState;
    private byte quickBarPage;
    public boolean autoAttack;

    private void showStageMenu(String text1, String text2, String text3, String text4, String text5) {
        if (stageMenu == null) {
            stageMenu = new StageMenu(this);
        }
        stageMenu.show(text1, text2, text3, text4, text5);
    }

    private void showMailAttachments(int[] itemIds, int[] counts, String[] names, Item[][] items, int[][] values, int[] amounts, String[] texts, int[] iconIds) {
        uiState = 13;
        mailSystem.setAttachments(itemIds, counts, names, items, values, amounts, texts, iconIds);
    }

    /**
     * Returns false for an empty array.
     */
    public static boolean containsShort(int n, short[] sArray) {
        for (short value : sArray) {
            if (n != value) continue;
            return true;
        }
        return false;
    }

    private void showNpcList() {
        if (npcCount != 0) {
            uiState = 27;
            String[] names = new String[npcCount];
            for (int i = 0; i < npcCount; i++) {
                names[i] = npcs[i].name;
            }
            PopupMenu.getInstance().show(0, 0, names, true);
        }
    }

    private void onLearnResult(PacketReader packet) {
        byte result = packet.readByte();
        // Result 0 carries an error string from the packet; any other value shows a fixed success
        // text.
        showLearnResult(result, result == 0 ? packet.readString() : "\u5b66\u4e60\u6210\u529f\uff01");
    }

    private boolean isDirectionHeld(int flag) {
        // A direction counts as held either through the canvas's held flags while it reports
        // holding, or through the matching on-screen direction check; the 0x1000..0x8000 bits
        // match the key codes used for up, left, right and down.
        return (connection.heldFlags & flag) != 0 && connection.isHolding()
                || (flag & 0x2000) != 0 && isLeftHeld() || (flag & 0x4000) != 0 && isRightHeld()
                || (flag & 0x1000) != 0 && isUpHeld() || (0x8000 & flag) != 0 && isDownHeld();
    }

    // Looks for a guard NPC next to the player and remembers the tiles around it.
    private void checkGuardNpc() {
        // Checks each neighbouring tile in neighborOffsets order and uses the first match; other
        // NPCs only count while autoMove is set, guard NPCs (kind 3) always.
        int i = 0;
        while (i < neighborOffsets.length) {
            Npc npc = findNpcAt(player.tileX + neighborOffsets[i][0], player.tileY + neighborOffsets[i][1]);
            if (npc == null || npc.kind != 3 && !autoMove) {
                i++;
                continue;
            }
            autoMove = false;
            stopMoving();
            guarding = true;
            // Builds one entry per neighbour offset around the NPC, so guardTiles has the same
            // length as neighborOffsets; updateInput later clears guarding once the player is on
            // none of these tiles.
            int[] dimensions = {neighborOffsets.length, 2};
            guardTiles = (int[][]) Array.newInstance(int.class, dimensions);
            for (int j = 0; j < neighborOffsets.length; j++) {
                guardTiles[j][0] = npc.tileX + neighborOffsets[j][0];
                guardTiles[j][1] = npc.tileY + neighborOffsets[j][1];
            }
            break;
        }
    }

    // Directions: 2 up, 8 down, 4 left, 6 right.
    private void moveUp(int distance) {
        player.direction = 2;
        int tilesWalked = 0;
        int y = player.tileY * 32;
        int start = y + player.offsetY;
        int target = start - distance;
        int moved;
        // Walks one tile boundary (32 px) at a time from the player's tile toward the target,
        // checking each new tile for a block, a portal or the end; step is the tile offset from
        // the current tile and is negative going up.
        while (true) {
            // Clamps the last step so the scan stops exactly on the target pixel rather than
            // overshooting a whole tile.
            if (y < target) {
                y = target;
            }
            int step = y / 32 - player.tileY;
            if (step < 0 && (isBlocked(player.tileX, player.tileY + step) || !tileMap.isWalkable(player.tileX, player.tileY + step))) {
                bumpInto(2);
                // Stops flush against the blocked tile: the player ends at the top edge of the
                // tile just below it. E.g. tileY 5, offsetY 0, blocked at step -2: start 160,
                // moved = 160 - 4*32 = 32, one tile.
                moved = start - (player.tileY + step + 1) * 32;
                break;
            }
            if (step < 0) {
                // Counts only whole tiles crossed, so moves within a tile don't report a walk.
                tilesWalked = -step;
                Portal portal = findPortalAt(player.tileX, player.tileY + step);
                if (portal != null) {
                    usePortal(portal.id);
                    // Entering a portal moves the player fully onto the portal tile before the map
                    // change.
                    moved = start - (player.tileY + step) * 32;
                    break;
                }
            }
            if (y == target) {
                moved = start - y;
                break;
            }
            y -= 32;
        }
        if (tilesWalked != 0) {
            onWalked(2, tilesWalked);
        }
        // A zero move (already blocked at the edge) sends no movement at all.
        if (moved != 0) {
            player.move(2, moved);
        }
    }

    private void onOperationResult(PacketReader packet) {
        byte result = packet.readByte();
        // Only result 0 reads a message string; others pass an empty one.
        showOperationResult(result, result == 0 ? packet.readString() : "");
    }

    private void updateInput() {
        int i = 0;
        if (stageMenu != null) {
            if (stageMenu.isClosed()) {
                if (stageMenu.type == 2 && !exitTipShown && getRoleData().progress >= 20) {
                    Tools.log("prompt go exittip ");
                    showTip(2);
                    exitTipShown = true;
                }
                stageMenu = null;
                if (arenaScreen != null) {
                    uiState = 35;
                    openArena(1);
                }
            }
            // While a stage menu is open, input is handled only for type 1 during an in-progress
            // transit action; every other case returns so nothing else reacts.
            if (stageMenu == null || stageMenu.type != 1 || !player.inAction || !inTransit) {
                return;
            }
        }
        if (bagGuideActive && bagGuideStep == -1) {
            ClickResult dialogResult = MessageDialog.getInstance().getResult(MainCanvas.getInstance().dialogId);
            // State 2 means the dialog was answered; choice 0 starts the bag guide, any other
            // choice turns it off and tells the server.
            if (dialogResult.state == 2) {
                if (dialogResult.choice == 0) {
                    if (bagGuideActive) {
                        bagGuideStep = 0;
                    }
                } else {
                    bagGuideActive = false;
                    player.guideFlags[2] = false;
                    sendByteParam((byte) 9, 0);
                }
            }
        } else if (tileMap.mapId == 332) {
            if (isTalkPressed() || isKeyPressed(65536)) {
                for (; i < npcCount; i++) {
                    if (npcs[i] != null) {
                        talkToNpc(npcs[i].id);
                        break;
                    }
                }
            }
            if (mailSystem.hasNewMail() && isMailTouched()) {
                openMail();
            }
        } else {
            if (inTransit) {
                if (player.isLocked()) {
                    return;
                }
                // Transit ends only when map and tile both match the target; until then the stored
                // path is followed each frame.
                if (tileMap.mapId == targetMapId && player.tileX == targetX && player.tileY == targetY) {
                    inTransit = false;
                    tileMap.pathIndex = 0;
                } else if (tileMap.hasPath()) {
                    followPath();
                }
            }
            if (getRoleData().guardCheckEnabled && !guarding && !inTransit) {
                checkGuardNpc();
            }
            if (autoMove && tileMap.isSettled() && !inTransit) {
                autoMove = false;
                Npc npc = findNpcAt(autoPathX, autoPathY);
                if (npc != null) {
                    talkToNpc(npc.id);
                }
            }
            if (!autoPathStarted && getRoleData().autoPathPending && getRoleData().autoPathTarget != null) {
                gotoPosition(getRoleData().autoPathMap, getRoleData().autoPathTarget[0], getRoleData().autoPathTarget[1]);
                autoPathStarted = true;
            }
            if (!mapEntered) {
                mapEntered = true;
                onEnterMap();
            }
            if (player.getMainQuest() != null) {
                if (inTransit) {
                    // The reminder timer starts once when the quest position changes during
                    // transit and stops again once it matches the last one.
                    if (!questPosition.equals(lastQuestPosition) && !questTimerRunning) {
                        questTimerRunning = true;
                        questTimerStart = System.currentTimeMillis();
                        Tools.log("--------------------------------------");
                    } else if (questPosition.equals(lastQuestPosition)) {
                        questTimerRunning = false;
                    }
                }
                // Reminds the player of an unfinished main quest, at most three times.
                if (!questReminderShown && questReminderCount < 3 && questReminderState != 2
                        && System.currentTimeMillis() - questTimerStart > questReminderDelays[questReminderCount] && activeMenu == null) {
                    questReminderShown = true;
                    questTimerRunning = false;
                    questReminderCount++;
                    questReminderState = 2;
                    String message = "\u4f60\u5f53\u524d\u8fd8\u6709\u4e3b\u7ebf\u4efb\u52a1[c1]" + player.getMainQuest().getName()
                            + "[c0]\u672a\u5b8c\u6210\uff0c\u5b8c\u6210\u4e3b\u7ebf\u4efb\u52a1\u53ef\u83b7\u5f97[c3]\u4e30\u539a\u7684\u91d1\u94b1\u548c\u7ecf\u9a8c\u5956\u52b1\uff0c[c0]\u662f\u5426\u7acb\u5373\u8fdb\u884c\uff1f";
                    MessageDialog.getInstance().showAlert("\u63d0\u793a", null, new String[]{"\u9a6c\u4e0a\u53bb", "\u518d\u7b49\u7b49"}, message, null);
                }
            }
            if (!isPopupOpen()) {
                if (mailSystem.hasNewMail() && isMailTouched()) {
                    pressKey(1024);
                }
                if (player.hasRoleTip() && isTouched(roleButtonX + buttonOffsetX, roleButtonY + buttonOffsetY, buttonWidth, buttonHeight, false)) {
                    openRoleInfo();
                }
                if (player.hasPetTip() && isTouched(petButtonX + buttonOffsetX, petButtonY + buttonOffsetY, buttonWidth, buttonHeight, false)) {
                    openPetPanel();
                    petPanel.selectTab(0);
                }
                if (isTaskTouched()) {
                    openTaskPanel();
                }
                if (isLeaveTouched()) {
                    leaveDungeon();
                }
                if (isSkillTouched()) {
                    openSkillPanel(0);
                }
                if (isRoleAvatarTouched()) {
                    openRoleInfo();
                }
                if (isPetAvatarTouched()) {
                    openPetPanel();
                }
                if (isCornerMenuTouched()) {
                    openMainMenu();
                }
                toggleFootBar();
                // The task button is checked twice in one frame, so openTaskPanel may run twice on
                // one touch.
                if (isTaskTouched()) {
                    openTaskPanel();
                }
                if (getRoleData().getLevel() >= 25 && isArenaTouched()) {
                    Tools.log("touched arena 2---" + getRoleData().getLevel());
                    openArena(1);
                }
                // autoAttackToggled stops the toggle from flipping again within one press;
                // attackInterval -1 goes with automatic mode, 50 with manual.
                if (isAutoAttackEnabled() && (isAutoAttackTouched() || isKeyPressed(512)) && !autoAttackToggled) {
                    autoAttack = !autoAttack;
                    if (autoAttack) {
                        saveSetting(6, 0);
                        MainCanvas.attackMode = 3;
                        sendByteParam((byte) 82, 3);
                        attackInterval = -1;
                    } else {
                        saveSetting(6, 1);
                        MainCanvas.attackMode = 0;
                        sendByteParam((byte) 82, 0);
                        attackInterval = 50;
                    }
                    autoAttackToggled = true;
                }
                if ((isKeyPressed(512) || isGiftTouched()) && player.hasGift) {
                    if (giftState == 0) {
                        requestGift();
                    } else if (giftState == 1) {
                        if (getRoleData().isBagFull()) {
                            showToast("\u80cc\u5305\u5df2\u6ee1\uff0c\u8bf7\u81f3\u5c11\u7a7a\u51fa\u4e00\u683c\u80cc\u5305");
                        } else {
                            receiveGift();
                        }
                    }
                }
                // The quick bar shows five slots per page, so page 1 maps slot 0 to item index 5.
                int pageStart = quickBarPage * 5;
                if (quickBarLock == 0) {
                    for (int slot = 0; slot < 5; slot++) {
                        if (isTouched(quickSlotPositions[slot][0], quickSlotPositions[slot][1], 50, 50, false)) {
                            useItem(getQuickSlotItem(slot + pageStart));
                            break;
                        }
                    }
                }
                if (guideButtonState == 0 && isTouched(guideButtonX, guideButtonY, buttonWidth, buttonHeight, false)) {
                    guideButtonState = 1;
                } else if (guideButtonState == 3 && isTouched(guideButtonX, guideButtonY, buttonWidth, buttonHeight, false)) {
                    guideButtonState = 2;
                }
                if (isKeyDown(4096, true) || isUpHeld() || isUpTouched()) {
                    if (!player.inAction) {
                        stopAutoActions();
                        if (player.isLocked()) {
                            return;
                        }
                        if (isDirectionHeld(4096)) {
                            moveUpHeld();
                        } else {
                            // All four single-step moves pass 32 - offsetX, the horizontal offset,
                            // even when moving up or down.
                            moveUp(32 - player.offsetX);
                        }
                    }
                } else if (isKeyDown(8192, true) || isLeftHeld() || isLeftTouched()) {
                    if (!player.inAction) {
                        stopAutoActions();
                        if (player.isLocked()) {
                            return;
                        }
                        if (isDirectionHeld(8192)) {
                            moveLeftHeld();
                        } else {
                            moveLeft(32 - player.offsetX);
                        }
                    }
                } else if (isKeyDown(16384, true) || isRightHeld() || isRightTouched()) {
                    if (!player.inAction) {
                        stopAutoActions();
                        if (player.isLocked()) {
                            return;
                        }
                        if (isDirectionHeld(16384)) {
                            moveRightHeld();
                        } else {
                            moveRight(32 - player.offsetX);
                        }
                    }
                } else if (isKeyDown(32768, true) || isDownHeld() || isDownTouched()) {
                    if (!player.inAction) {
                        stopAutoActions();
                        if (player.isLocked()) {
                            return;
                        }
                        if (isDirectionHeld(32768)) {
                            moveDownHeld();
                        } else {
                            moveDown(32 - player.offsetX);
                        }
                    }
                } else if (isKeyPressed(131072) || isTouched(stageButtonX + buttonOffsetX, stageButtonY + buttonOffsetY, buttonWidth, buttonHeight, false)) {
                    openStageMenu();
                    if (stageGuideStep == 0) {
                        stageGuideStep = 1;
                    } else if (bagGuideStep == 0) {
                        bagGuideStep = 1;
                    } else if (mailGuideStep == 0) {
                        mailGuideStep = 1;
                    }
                } else if (isKeyPressed(262144)) {
                    if (!MainCanvas.inDungeon && !MainCanvas.inTeamDungeon) {
                        if (getRoleData().getLevel() >= 20) {
                            openExitMenu();
                        } else {
                            showTextDialog(7, 0, "\u662f\u5426\u9000\u51fa\u6e38\u620f?");
                        }
                    } else {
                        leaveDungeon();
                    }
                } else if (isTalkPressed() || isKeyPressed(65536)) {
                    interact();
                } else if (isKeyPressed(1) || isTouched(pageButtonX + buttonOffsetX, pageButtonY + buttonOffsetY, buttonWidth, buttonHeight, false)) {
                    if (quickBarPage == 0) {
                        quickBarPage = 1;
                    } else {
                        quickBarPage = 0;
                    }
                } else if (isKeyPressed(2)) {
                    useItem(1);
                } else if (isKeyPressed(1024)) {
                    openMail();
                } else if (isKeyPressed(2048)) {
                    openTaskPanel();
                } else if (patrolGuideActive && player.guideShown[6]) {
                    if (tileMap.mapId == 1) {
                        patrolGuideActive = false;
                        player.guideShown[6] = false;
                        sendByteParam((byte) 25, 0);
                    } else if (!inTransit) {
                        if (player.isWalking() && !player.hasArrived()) {
                            return;
                        }
                        // Picks two distinct reachable tiles and walks back and forth between them.
                        if (patrolPoints == null) {
                            patrolPoints = new int[4];
                            // The first patrol point is the player's tile when reachable, else a
                            // random tile at least 4 tiles from the map edge (range 4 to size-5).
                            // The loops run until they find a tile that is both reachable and
                            // walkable, so a map with none would never end them.
                            if (!tileMap.isUnreachable(player.tileX, player.tileY)) {
                                patrolPoints[0] = player.tileX;
                                patrolPoints[1] = player.tileY;
                            } else {
                                do {
                                    patrolPoints[0] = Tools.random(tileMap.size - 8) + 4;
                                    patrolPoints[1] = Tools.random(tileMap.size - 8) + 4;
                                } while (tileMap.isUnreachable(patrolPoints[0], patrolPoints[1]) || !tileMap.isWalkable(patrolPoints[0], patrolPoints[1]));
                            }
                            do {
                                patrolPoints[2] = Tools.random(tileMap.size - 8) + 4;
                                patrolPoints[3] = Tools.random(tileMap.size - 8) + 4;
                            } while (tileMap.isUnreachable(patrolPoints[2], patrolPoints[3]) || !tileMap.isWalkable(patrolPoints[2], patrolPoints[3]));
                            // Redraws the second point until it differs from the first, but unlike
                            // the loop above this one does not recheck walkability.
                            while (patrolPoints[0] == patrolPoints[2] && patrolPoints[1] == patrolPoints[3]) {
                                patrolPoints[2] = Tools.random(tileMap.size - 8) + 4;
                                patrolPoints[3] = Tools.random(tileMap.size - 8) + 4;
                            }
                        }
                        // patrolLeg alternates 0/1 so each finished walk heads to the other point.
                        if (patrolLeg == 0) {
                            walkTo(player.sprite, patrolPoints[2], patrolPoints[3]);
                            patrolLeg = 1;
                        } else if (patrolLeg == 1) {
                            walkTo(player.sprite, patrolPoints[0], patrolPoints[1]);
                            patrolLeg = 0;
                        }
                    }
                } else if (isTouched(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, true)) {
                    // Touches in the bottom-left 159x159 area are ignored for walking.
                    if (isTouched(0, MainCanvas.topMargin * 2 + 327, 159, 159, true)) {
                        return;
                    }
                    if (!player.inAction) {
                        walkTo(player.sprite, tileMap.getOriginTileX() + getTouchX() / 32, tileMap.getOriginTileY() + getTouchY() / 32);
                        int viewTileX = tileMap.getOriginTileX();
                        int touchTileX = getTouchX() / 32 + viewTileX;
                        int viewTileY = tileMap.getOriginTileY();
                        int touchTileY = getTouchY() / 32 + viewTileY;
                        // Also checks the two tiles below the touch, so tapping a sprite's upper
                        // body still finds an NPC standing lower.
                        Npc npc = findNpcAt(touchTileX, touchTileY);
                        if (npc == null) {
                            npc = findNpcAt(touchTileX, touchTileY + 1);
                        }
                        if (npc == null) {
                            npc = findNpcAt(touchTileX, touchTileY + 2);
                        }
                        if (npc != null) {
                            autoMove = true;
                            autoPathX = npc.tileX;
                            autoPathY = npc.tileY;
                        } else {
                            autoMove = false;
                        }
                        connection.resetTouch();
                        // Clears the touch so the same press doesn't trigger another walk next
                        // frame.
                        TouchState.pressX = -1000;
                    }
                }
                if (guardTiles != null && guarding) {
                    int checked = 0;
                    // checked reaches guardTiles.length only if the player is on none of the guard
                    // tiles.
                    for (int j = 0; j < guardTiles.length && (player.tileX != guardTiles[j][0] || player.tileY != guardTiles[j][1]); j++) {
                        checked++;
                    }
                    // The player has left the tiles around the guard.
                    if (checked >= guardTiles.length) {
                        guarding = false;
                        // Index i is still 0 here in this branch, so the loop nulls every row.
                        for (; i < guardTiles.length; i++) {
                            guardTiles[i] = null;
                        }
                        guardTiles = null;
                    }
                }
            }
        }
    }

    private void moveDown(int distance) {
        player.direction = 8;
        int tilesWalked = 0;
        int y = player.tileY * 32;
        int start = y + player.offsetY;
        int target = start + distance;
        int moved;
        while (true) {
            // Moving down, y starts at the top of the current tile and can pass the target inside
            // the same tile; in that case the remaining sub-tile distance is used directly.
            if (y > target) {
                if (y / 32 == target / 32) {
                    moved = target - start;
                    break;
                }
                y = target;
            }
            int step = y / 32 - player.tileY;
            if (step > 0 && (isBlocked(player.tileX, player.tileY + step) || !tileMap.isWalkable(player.tileX, player.tileY + step))) {
                bumpInto(8);
                // Stops one tile short of the blocked tile, at the top of the last free tile. E.g.
                // tileY 5, offsetY 0, blocked at step 2: start 160, moved = 6*32 - 160 = 32.
                moved = (player.tileY + step - 1) * 32 - start;
                break;
            }
            if (step > 0) {
                Portal portal = findPortalAt(player.tileX, player.tileY + step);
                if (portal != null) {
                    usePortal(portal.id);
                    moved = (player.tileY + step) * 32 - start;
                    tilesWalked = step;
                    break;
                }
                tilesWalked = step;
            }
            if (y == target) {
                moved = y - start;
                break;
            }
            y += 32;
        }
        if (tilesWalked != 0) {
            onWalked(8, tilesWalked);
        }
        if (moved != 0) {
            player.move(8, moved);
        }
    }

    private void onRequestResult(PacketReader packet) {
        // Result 0 shows the server's message; anything else marks the request done.
        if (packet.readByte() == 0) {
            showMessage(packet.readString());
        } else {
            requestDone = true;
        }
    }

    private void moveLeft(int distance) {
        player.direction = 4;
        int tilesWalked = 0;
        int x = player.tileX * 32;
        int start = x + player.offsetX;
        int target = start - distance;
        // This check has an empty body, so it has no effect.
        if (target / 32 - player.tileX < -1) {}
        int moved;
        while (true) {
            if (x < target) {
                x = target;
            }
            int step = x / 32 - player.tileX;
            if (step < 0 && (isBlocked(player.tileX + step, player.tileY) || !tileMap.isWalkable(player.tileX + step, player.tileY))) {
                bumpInto(4);
                // Stops at the left edge of the tile just right of the blocked tile, mirroring the
                // upward case.
                moved = start - (player.tileX + step + 1) * 32;
                break;
            }
            if (step < 0) {
                tilesWalked = -step;
                Portal portal = findPortalAt(player.tileX + step, player.tileY);
                if (portal != null) {
                    usePortal(portal.id);
                    moved = start - (player.tileX + step) * 32;
                    break;
                }
            }
            if (x == target) {
                moved = start - x;
                break;
            }
            x -= 32;
        }
        if (tilesWalked != 0) {
            onWalked(4, tilesWalked);
        }
        if (moved != 0) {
            player.move(4, moved);
        }
    }

    private void onNpcStateUpdate(PacketReader packet) {
        int npcId = packet.readInt();
        byte state = packet.readByte();
        Npc npc = findNpcById(npcId);
        if (npc != null) {
            npc.setState(state);
        }
    }

    private boolean toggleFootBar() {
        if (footImage == null) {
            footImage = Tools.loadImage("/res/pic/foot05.png");
            footHeight = footImage.getHeight();
        }
        // Toggles between the collapsed foot bar (image height) and the screen bottom when the
        // arrow is touched; always returns false.
        if (footHeight == footImage.getHeight()) {
            if (isTouched(MainCanvas.screenWidth - 66 - 60, footHeight - arrowImage.getHeight(), arrowImage.getWidth() + 20, arrowImage.getHeight(), false)) {
                footHeight = Tools.screenBottom;
            }
        } else if (isTouched(MainCanvas.screenWidth - 66 - 60, footHeight - arrowImage.getHeight(), arrowImage.getWidth() + 20, arrowImage.getHeight(), false)) {
            footHeight = footImage.getHeight();
        }
        return false;
    }

    private void moveRight(int distance) {
        player.direction = 6;
        int tilesWalked = 0;
        int x = player.tileX * 32;
        int start = x + player.offsetX;
        int target = start + distance;
        int moved;
        while (true) {
            // Same rules as moving down: if the scan passes the target inside the same tile, the
            // sub-tile remainder is the move.
            if (x > target) {
                if (x / 32 == target / 32) {
                    moved = target - start;
                    break;
                }
                x = target;
            }
            int step = x / 32 - player.tileX;
            if (step > 0 && (isBlocked(player.tileX + step, player.tileY) || !tileMap.isWalkable(player.tileX + step, player.tileY))) {
                bumpInto(6);
                // Stops at the left edge of the last free tile before the blocked one.
                moved = (player.tileX + step - 1) * 32 - start;
                break;
            }
            if (step > 0) {
                Portal portal = findPortalAt(player.tileX + step, player.tileY);
                if (portal != null) {
                    usePortal(portal.id);
                    moved = (player.tileX + step) * 32 - start;
                    tilesWalked = step;
                    break;
                }
                tilesWalked = step;
            }
            if (x == target) {
                moved = x - start;
                break;
            }
            x += 32;
        }
        if (tilesWalked != 0) {
            onWalked(6, tilesWalked);
        }
        if (moved != 0) {
            player.move(6, moved);
        }
    }

    private void onAllianceDefenseInvite(PacketReader packet) {
        showTextDialog(10, packet.readShort(),
                "\u60a8\u7684\u76df\u53cb" + packet.readString()
                + "\u5e2e\u6d3e\u9080\u8bf7\u672c\u5e2e\u534f\u52a9\u9632\u5b88\u672c\u5468\u7684\u6d77\u5916\u4ed9\u5883\u4e4b\u6218\u3002");
    }

    private boolean isCornerMenuTouched() {
        return isTouched(MainCanvas.screenWidth - 66, 0, footImage.getWidth(), footImage.getHeight() - 20, false);
    }

    private void removeNpc(int npcId) {
        Tools.log("ge recv remove NPC !!!");
        int index = 0;
        while (true) {
            if (index >= npcCount) {
                index = -1;
                break;
            }
            if (npcs[index].id == npcId) {
                break;
            }
            index++;
        }
        if (index != -1) {
            npcs[index] = null;
            // Shifts the rest down to keep npcs packed in slots 0..npcCount-1, which the index
            // loops here rely on; an unknown id changes nothing.
            for (; index < npcCount - 1; index++) {
                npcs[index] = npcs[index + 1];
            }
            if (npcs[npcCount - 1] != null) {
                npcs[npcCount - 1] = null;
            }
            npcCount--;
        }
    }

    private void onOpenPanel(PacketReader packet) {
        switch (packet.readByte()) {
            case 1:
                EventPanel.open();
                break;
            case 2:
                RankPanel.open();
                break;
            case 3:
                RewardPanel.open();
                break;
            default:
                break;
        }
    }

    private boolean isPetAvatarTouched() {
        boolean touched = false;
        if (MainCanvas.layoutMode == 0) {
            touched = isTouched(0, 58, 119, 60, false);
        } else if (MainCanvas.layoutMode == 1) {
            touched = isTouched(0, 43, 85, 43, false);
        }
        return touched;
    }

    private Npc findNpcById(int npcId) {
        for (int i = 0; i < npcCount; i++) {
            if (npcs[i].id == npcId) {
                return npcs[i];
            }
        }
        return null;
    }

    private void onTileMapPacket(PacketReader packet) {
        TileMap.handlePacket(packet);
    }

    private boolean isRoleAvatarTouched() {
        boolean touched = false;
        if (MainCanvas.layoutMode == 0) {
            touched = isTouched(0, 0, 119, 60, false);
        } else if (MainCanvas.layoutMode == 1) {
            touched = isTouched(0, 0, 85, 43, false);
        }
        return touched;
    }

    private void removePortal(int portalId) {
        int index = 0;
        while (true) {
            if (index >= portalCount) {
                index = -1;
                break;
            }
            if (portals[index].id == portalId) {
                break;
            }
            index++;
        }
        if (index != -1) {
            portals[index] = null;
            for (; index < portalCount - 1; index++) {
                portals[index] = portals[index + 1];
            }
            // Clears the last slot, which now holds a duplicate after the shift.
            portals[portalCount - 1] = null;
            portalCount--;
        }
    }
}
