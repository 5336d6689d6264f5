package unnamed;

import java.util.Vector;

public class GameEngine {

    public static int sceneState;
    public static int pendingCount;
    public static int cameraX;
    public static int cameraY;
    public static boolean paused;
    public static MainCanvas connection;
    public static Role player;
    public static byte[] sendBuffer;
    public static Picture canvas;
    public static Picture battleDigitImage;
    static short protocolVersion = 2;
    public static int cameraOffsetX = 300;
    public static int layoutYc = 413;
    public static int firstY = 130;
    public static int layoutZeroB = 0;
    public static int bagBtnY = 194;
    public static int bagBtn2Y = 130;
    static int bottomY = 178;
    static short hudRight = 284;
    static short hudLeft = 182;
    static int dialogW = 60;
    public static int[] autoPathPoints;
    public Picture chatPanel;
    public Picture bgImage;
    public Picture footImage;
    public int pageIndex;
    public int[] dataBuffer;
    public boolean closed;
    private CharInfoPanel activeDialog;
    private BadgePage dialogState;
    public int autoPathX;
    public int autoPathY;
    public boolean dirtyFlag2;
    public boolean blinkFlag;
    public boolean arenaReady;
    public int counter;
    private boolean needsMapRefresh;
    private int panelMode;
    private int selectedIndex2;
    private ItemSelector battleScreen;
    private TradeWindow chatManager;
    private BattleScreen battleRecorder;
    private StageMenu bagManager;
    private NearPlayerMenu bangPanel;
    private TaskPanel bagScreen;
    private PlayerInfoPanel eventHandler;
    private TreasureChest bookScreen;
    private NearbyPlayerMenu bagScreen2;
    private GuildPanel guildPanel;
    private PromptState dialog;
    private MenuDialogPage mailScreen;
    private PathGraph animator;
    private HotListPanel dialogScreen;
    private SettingsPanel battleScreen2;
    private HintPanel hintBox;
    private PointAllocator footerBox;
    private ArenaScreen arenaPanel;
    private ActivityPage listScreen;
    private ArenaScreen arenaScreen;
    private DailyRewardPanel exchangeScreen;
    private AutoSettingPanel craftScreen;
    private DisplaySettingsPage auctionScreen;
    public boolean isVisible;
    private Vector messageList;
    private int score;
    private int exchangeExp;
    private boolean hasOverlay;
    private boolean inTransit;
    private int savedX2;
    private int savedDir;
    private int targetX;
    private int dialogStage;
    private int lastSceneId;
    private int lastMapId;
    private String creditsText;
    private int creditsScroll;
    private String marqueeText;
    private int marqueeScroll;
    private boolean alternateMode;
    public boolean active;
    public TileMap currentMission;
    public int currentState;
    public boolean dirty2;
    public TouchKeyView camera;
    public BountyScreen activeMenu;
    public LearnSkillPanel loadScreen;
    public ChatWindow chatWindow;
    public MailSystem friendPanel;
    public ImageManager imageCache;
    public Picture binfoImage;
    public Picture actionImage;
    public Picture actionImage2;
    public Picture[] buttonPanels;
    private RoleSprite[] actors;
    public int[] carryItems;
    public int npcStepIndex;
    private int actorCount;
    private NpcSprite2[] effects;
    private byte npcCount;
    private NpcSprite[] flags;
    private byte itemCount;
    private int arenaPhase;
    private ChatPanel battlePanel;
    private boolean showHintLayer;
    private boolean pendingClose;

    private void handleLoginPacket(PacketReader packet) {
        if (panelMode == 0) {
            if (exchangeScreen == null) {
                exchangeScreen = new DailyRewardPanel(this, 1);
            }
            if (exchangeScreen != null) {
                exchangeScreen.applyServerData(packet);
            }
            this.sceneState = 37;
        } else if (panelMode == 1) {
            // In mode 1 the reward panel opens only when the result byte is 2 and the code byte is
            // 0. Three bytes are skipped before the panel data is read.
            byte result = packet.readByte();
            if (result == 2) {
                packet.readByte();
                byte code = packet.readByte();
                GameConfig.logDebug("currentState = " + code);
                if (code == 0) {
                    packet.skipBytes(3);
                    if (exchangeScreen == null) {
                        this.exchangeScreen = new DailyRewardPanel(this, 1);
                    }
                    if (exchangeScreen != null) {
                        exchangeScreen.applyServerData(packet);
                    }
                    this.sceneState = 37;
                }
            }
        }
    }

    /**
     * Inserts a marker into the list kept sorted by its map row. Returns its index, or -1 when the list is full.
     */
    private int addMarker(int x, int y, int actionState, int monsterId) {
        if (this.npcCount < 30) {
            byte count = this.npcCount;
            int index = 0;
            while (true) {
                if (index >= this.npcCount) {
                    index = count;
                    break;
                }
                if (monsterId <= effects[index].row) {
                    break;
                }
                index++;
            }
            // Shifts from the end toward index so no entry is overwritten before it is moved.
            for (int i = this.npcCount; i > index; i--) {
                effects[i] = effects[i - 1];
            }
            effects[index] = new NpcSprite2(x);
            effects[index].column = (byte) actionState;
            effects[index].row = (byte) monsterId;
            effects[index].kind = (byte) y;
            this.npcCount++;
            return index;
        }
        return -1;
    }

    public static void drawNumberPair(CanvasGraphics g, int x, int y, int first, int second) {
        // drawNumber returns the width drawn. The 5-pixel separator goes right after the first
        // number, and the second number starts 6 pixels later, leaving one pixel of gap.
        int separatorX = x + drawNumber(g, 0, x, y, first);
        GameConfig.drawRegion(g, canvas, 50, 10, 5, 10, separatorX, y);
        drawNumber(g, 0, separatorX + 6, y, second);
    }

    private void handleScoreInfo(PacketReader packet) {
        score = packet.readInt();
        exchangeExp = packet.readInt();
    }

    /**
     * Inserts a flag into the list kept sorted by its map row. Returns it, or null when the list is full.
     */
    private NpcSprite addFlag(int id, int column, int row, int kind) {
        if (this.itemCount < 30) {
            byte count = this.itemCount;
            int index = 0;
            while (true) {
                if (index >= this.itemCount) {
                    index = count;
                    break;
                }
                if (row <= flags[index].row) {
                    break;
                }
                index++;
            }
            // Entries are moved from the tail down so each one is copied before its slot is
            // reused.
            for (int i = this.itemCount; i > index; i--) {
                flags[i] = flags[i - 1];
            }
            flags[index] = new NpcSprite(this, id);
            flags[index].column = (byte) column;
            flags[index].row = (byte) row;
            flags[index].kind = (byte) kind;
            this.itemCount++;
            return flags[index];
        }
        return null;
    }

    private void handleRoleMove(PacketReader packet) {
        int roleId = packet.readInt();
        byte x = packet.readByte();
        byte y = packet.readByte();
        byte direction = packet.readByte();
        if (roleId == player.id) {
            player.setPosition(x, y, direction);
        } else {
            Role other = (Role) findRole(roleId);
            if (other != null && other.loaded) {
                other.setPosition(x, y, direction);
            }
        }
    }

    /**
     * Places the player, then rebuilds per-scene state. The map load, object clearing and centring
     * must run in this order: centring uses the player's new tile and the map loaded just before
     * it.
     */
    private void enterScene(int sceneId, int tileX, int tileY, int direction) {
        player.placeInScene(sceneId, tileX, tileY, direction);
        // A buffer is allocated only for 1 to 49 pending entries. Zero, negative or 50 and above
        // leave it null.
        if (pendingCount > 0 && pendingCount < 50) {
            dataBuffer = new int[pendingCount];
        } else {
            dataBuffer = null;
        }
        carryItems = new int[50];
        npcStepIndex = 0;
        if (currentMission == null) {
            currentMission = new TileMap(this);
        }
        autoPathPoints = null;
        // Auto-seek is switched off and saved unless the player follows a leader whose team status
        // is 0. Only such a follower keeps the seek settings across the scene change.
        if (player.isLeader() || !player.inTeam() || player.inTeam() && player.teamStatus != 0) {
            GameConfig.logDebug("gameEngine ----will NOT Seek !!");
            autoPathPoints = null;
            player.autoSeek = false;
            player.settings[6] = false;
            saveSetting((byte) 25, 0);
            arenaReady = false;
        }
        // needsMapRefresh and the null chatPanel make drawMiniMap build a new minimap image sized
        // for this map on its next frame.
        currentMission.load(sceneId, null);
        needsMapRefresh = true;
        chatPanel = null;
        clearSceneObjects();
        currentMission.centerOn(player.tileX, player.tileY, player.offsetX, player.offsetY);
        arenaPhase = 2;
        currentMission.scrollStep = 0;
        dirtyFlag2 = false;
        currentMission.pendingEvents.removeAllElements();
        // State 12 is left untouched, so a scene change under it does not reset the screen to the
        // world view.
        if (sceneState != 12) {
            sceneState = 0;
            // An interact panel opened for another map is dropped. One that belongs to this map
            // brings the screen to state 3.
            if (activeMenu != null && currentMission.mapId != activeMenu.sceneId) {
                GameConfig.logDebug(">>Remove the interact that not belong this scene!");
                activeMenu = null;
            }
            if (activeMenu != null && sceneState == 0) {
                sceneState = 3;
            }
            // A transit started toward a different scene is abandoned. Otherwise the next hop is
            // resolved below.
            if (inTransit && lastSceneId != sceneId) {
                inTransit = false;
            }
            if (inTransit) {
                int targetScene = animator.getTargetScene();
                // Target scene 0 means the saved tile is the final goal. Otherwise the exit toward
                // the target is looked up on this map, falling back to the path graph's entry
                // point.
                if (targetScene == 0) {
                    targetX = savedX2;
                    dialogStage = savedDir;
                } else {
                    FrameData exit = currentMission.findExit(targetScene, player.tileX, player.tileY);
                    if (exit == null) {
                        targetX = -1;
                        dialogStage = -1;
                    } else {
                        targetX = exit.tileX;
                        dialogStage = exit.tileY;
                    }
                    if (targetX == -1 || dialogStage == -1) {
                        FrameData entry = animator.findEntry(sceneId, targetScene);
                        targetX = entry.tileX;
                        dialogStage = entry.tileY;
                    }
                }
                lastSceneId = targetScene;
                // A -1 coordinate means no destination was found, so transit stops instead of
                // pathing to an invalid tile.
                if (targetX != -1 && dialogStage != -1) {
                    currentMission.findPath(player.tileX, player.tileY, targetX, dialogStage, false);
                } else {
                    inTransit = false;
                }
            }
            if (pendingClose) {
                pendingClose = false;
                lastMapId = currentMission.mapId;
                handlePendingClose();
            }
            closed = true;
            refreshHud();
        }
    }

    private void drawScene(CanvasGraphics g) {
        switch (sceneState) {
            case 0:
                {
                    drawWorld(g);
                    battlePanel.drawMessages(g);
                    drawStatusIcons(g);
                    drawMarquee(g);
                    drawClock(g);
                    // Gauges stack downward from top by step, and each shown gauge pushes the next
                    // one down. Example with layoutMode 0, level 25 or more, a pet and unread
                    // mail: the level gauge is at 130, the pet at 197 and the mail gauge at 264.
                    // The computed Y values are kept in statics for use outside this method.
                    int top = 130;
                    int step = 67;
                    if (MainCanvas.layoutMode == 1) {
                        top = 82;
                        step = 45;
                    }
                    if (getRole().getLevel() >= 25) {
                        firstY = top;
                        drawGauge(g, 22, cameraOffsetX, firstY);
                        if (getRole().petId > 0) {
                            bagBtn2Y = top + step;
                            drawPetStatus(g);
                            if (friendPanel.hasUnread()) {
                                layoutYc = step + (top + step);
                                drawGauge(g, 0, cameraOffsetX, layoutYc);
                            }
                        } else if (friendPanel.hasUnread()) {
                            layoutYc = step + top;
                            drawGauge(g, 0, cameraOffsetX, layoutYc);
                        }
                    } else if (getRole().petId > 0) {
                        bagBtn2Y = top;
                        drawPetStatus(g);
                        if (friendPanel.hasUnread()) {
                            layoutYc = step + top;
                            drawGauge(g, 0, cameraOffsetX, layoutYc);
                        }
                    } else if (friendPanel.hasUnread()) {
                        layoutYc = top;
                        drawGauge(g, 0, cameraOffsetX, layoutYc);
                    }
                    if (camera != null) {
                        camera.draw(g);
                    }
                    if (dialog != null) {
                        dialog.draw(g);
                    }
                    if (footerBox != null) {
                        footerBox.draw(g);
                    }
                    if (hintBox != null) {
                        hintBox.draw(g);
                    }
                    break;
                }
            case 1:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                activeDialog.draw(g);
                break;
            case 2:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                battleScreen.draw(g);
                break;
            case 3:
                drawWorld(g);
                if (dialog != null) {
                    dialog.draw(g);
                }
                if (activeMenu != null) {
                    activeMenu.draw(g);
                }
                break;
            case 4:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                chatManager.draw(g);
                break;
            case 5:
                battleRecorder.draw(g, false);
                break;
            case 6:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                if (dialog != null) {
                    dialog.draw(g);
                }
                drawShop(g);
                break;
            case 7:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                bagManager.draw(g);
                break;
            case 8:
                {
                    drawWorld(g);
                    if (dialog != null) {
                        dialog.draw(g);
                    }
                    // Converts the player's tile to screen pixels at 32 pixels per tile. The panel
                    // is anchored one tile below the player, raised by 2 pixels.
                    int x = (player.tileX - currentMission.getViewTileX()) * 32;
                    int y = (player.tileY - currentMission.getViewTileY() + 1) * 32 - 2;
                    bagScreen2.draw(g, x, y);
                    break;
                }
            case 9:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                chatWindow.draw(g);
                break;
            case 10:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                bangPanel.draw(g);
                break;
            case 11:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                bagScreen.draw(g);
                break;
            case 12:
                // States 12 and 13 draw the battle view instead of the world when dirty2 is set,
                // then dim it before drawing the panel.
                if (MainCanvas.hasSidePanel && !dirty2) {
                    drawWorld(g);
                } else if (MainCanvas.hasSidePanel && dirty2) {
                    battleRecorder.draw(g, alternateMode);
                }
                drawDimmer(g);
                battlePanel.drawInput(g);
                break;
            case 13:
                if (MainCanvas.hasSidePanel && !dirty2) {
                    drawWorld(g);
                } else if (MainCanvas.hasSidePanel && dirty2) {
                    battleRecorder.draw(g, alternateMode);
                }
                drawDimmer(g);
                friendPanel.draw(g);
                break;
            case 14:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                eventHandler.draw(g);
                break;
            case 15:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                bookScreen.draw(g);
                break;
            case 16:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                guildPanel.draw(g);
                break;
            case 17:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                mailScreen.draw(g);
                break;
            case 18:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                drawSystemMenu(g);
                break;
            case 19:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                if (dialogScreen != null) {
                    dialogScreen.draw(g);
                }
                break;
            case 20:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                if (dialogScreen != null) {
                    dialogScreen.draw(g);
                }
                break;
            case 21:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                if (dialogScreen != null) {
                    dialogScreen.draw(g);
                }
                break;
            case 22:
                drawSelection(g, selectedIndex2);
                break;
            case 23:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                if (battleScreen2 != null) {
                    battleScreen2.draw(g);
                }
                break;
            case 25:
                drawWorld(g);
                if (dialog != null) {
                    dialog.draw(g);
                }
                OverlayManager.getInstance().draw(g);
                break;
            case 26:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                if (dialogScreen != null) {
                    dialogScreen.draw(g);
                }
                break;
            case 27:
                drawWorld(g);
                if (dialog != null) {
                    dialog.draw(g);
                }
                OverlayManager.getInstance().draw(g);
                break;
            case 28:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                dialogState.draw(g);
                break;
            case 29:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                loadScreen.draw(g);
                break;
            case 30:
                if (battleRecorder != null) {
                    battleRecorder.draw(g, true);
                }
                break;
            case 31:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                if (arenaPanel != null) {
                    arenaPanel.draw(g);
                }
                break;
            case 32:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                if (listScreen != null) {
                    listScreen.draw(g);
                }
                break;
            case 33:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                if (craftScreen != null) {
                    craftScreen.draw(g);
                }
                break;
            case 34:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                if (auctionScreen != null) {
                    auctionScreen.draw(g);
                }
                break;
            case 35:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                if (arenaScreen != null) {
                    arenaScreen.draw(g);
                }
                break;
            case 36:
                if (battleRecorder != null) {
                    battleRecorder.draw(g, true);
                }
                break;
            case 37:
                if (MainCanvas.hasSidePanel) {
                    drawWorld(g);
                }
                if (exchangeScreen != null) {
                    exchangeScreen.draw(g);
                }
                break;
            default:
                break;
        }
        drawOverlay(g);
        if (hasOverlay) {
            drawHint(g);
        }
        boolean debug = GameConfig.debugMode;
    }

    private void handleSwitchFlags(PacketReader packet) {
        byte value = packet.readByte();
        byte mode = packet.readByte();
        if (player.switchFlags == null) {
            player.switchFlags = new boolean[83];
        }
        if (player.settings == null) {
            player.settings = new boolean[7];
        }
        // mode 1: value is a count of flags that follow; otherwise a single flag index
        if (mode == 1) {
            for (int i = 0; i < value; i++) {
                setSwitchFlag(i, packet.readInt());
            }
            return;
        }
        setSwitchFlag(value, packet.readInt());
    }

    private void showNotice(String text) {
        if (dialog == null) {
            dialog = new PromptState(this);
        }
        dialog.addNotice(text);
    }

    private void setMessageText(int id, String text) {
        if (messageList == null) {
            messageList = new Vector<>();
        }
        // Replaces the text of an existing entry with the same id, or appends a new one. Ids are
        // stored as short.
        for (int i = 0; i < messageList.size(); i++) {
            TextEntry entry = (TextEntry) messageList.elementAt(i);
            if (entry.id == id) {
                entry.text = text;
                return;
            }
        }
        TextEntry entry = new TextEntry();
        entry.id = (short) id;
        entry.text = text;
        messageList.addElement(entry);
    }

    private void drawClock(CanvasGraphics g) {
        // The clock is the server-given hour and minute plus the minutes elapsed since
        // clockBaseMillis. Example: base 10:50 with 75 minutes elapsed gives minute 50+15=65 and
        // hour 10+1=11, so total = 11*60+65 = 725, which is 12:05. The minute part may exceed 59,
        // but the total is still correct.
        long minutes = (System.currentTimeMillis() - MainCanvas.getInstance().clockBaseMillis) / 60000L;
        int minute = MainCanvas.getInstance().clockMinute + (int) (minutes % 60L);
        int hour = MainCanvas.getInstance().clockHour;
        int total = ((int) (minutes / 60L) + hour) * 60 + minute;
        drawTime(g, 0, MainCanvas.screenHeight - 10, total);
    }

    private void handleSceneReady(PacketReader packet) {
        refreshHud();
        closed = true;
    }

    private void showTip(String text) {
        if (dialog == null) {
            dialog = new PromptState(this);
        }
        dialog.addTip(text);
    }

    private boolean isNear(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        // Squared distance is compared, so no square root is needed. Points closer than 5 tiles
        // count as near. Example: dx=3, dy=4 gives 25, which is not near.
        return dx * dx + dy * dy < 25;
    }

    private void updateActor(int id, int x, int y, int direction) {
        int found = 0;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].getId() == id) {
                found = 1;
                actors[i].setPosition(x, y, direction);
                break;
            }
        }
        // At most 50 actors are tracked, and unknown ids past that are ignored. The player's own
        // id adds the player object instead of creating a new other player.
        if (found == 0 && actorCount < 50) {
            if (id == player.getId()) {
                addActor(player);
            } else {
                Role other = new Role(this, id);
                other.setPosition(x, y, direction);
                addActor(other);
            }
        }
    }

    private void setLoadText(int id, String text) {
        loadScreen.setText(id, text);
    }

    private void drawCredits(CanvasGraphics g) {
        // Each line scrolls up 2 pixels per frame inside a 48-pixel clip band, so it takes 24
        // frames before the next line replaces it.
        if (creditsText != null) {
            int width = GameConfig.textWidth(creditsText);
            int x = (MainCanvas.screenWidth - width) / 2;
            g.setClip(x, 64, width, 48);
            g.setColor(255, 255, 255);
            drawText(g, creditsText, x, 112 - GameConfig.fontHeight() - creditsScroll, 16777215);
            creditsScroll += 2;
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (creditsScroll >= 48) {
                creditsText = nextCreditLine();
                creditsScroll = 0;
            }
        }
    }

    private void handleMissionPath(PacketReader packet) {
        player.missionPathPos = new int[2];
        player.missionMapId = packet.readShort();
        player.missionPathPos[0] = packet.readByte();
        player.missionPathPos[1] = packet.readByte();
        GameConfig.logDebug(">>Got mission path Pos" + player.missionPathPos[0] + "," + player.missionPathPos[1]);
        // The raw values are saved before the -1 check, so a -1 position is stored too. In memory,
        // a -1 in either coordinate clears the path.
        saveSetting((byte) 3, player.missionMapId);
        saveSetting((byte) 4, player.missionPathPos[0]);
        saveSetting((byte) 5, player.missionPathPos[1]);
        if (player.missionPathPos[0] == -1 || player.missionPathPos[1] == -1) {
            player.missionPathPos = null;
        }
        dirtyFlag2 = false;
    }

    private void showMessage(String text) {
        if (dialog == null) {
            dialog = new PromptState(this);
        }
        dialog.addMessage(text);
    }

    private void setChatText(int id, String text) {
        chatWindow.setText(id, text);
    }

    private void drawMarquee(CanvasGraphics g) {
        GameConfig.resetFont(g);
        if (this.marqueeText != null) {
            // lines are separated by '|', the last one is drawn lowest
            int separator = this.marqueeText.lastIndexOf(124);
            if (separator > 0) {
                String line = this.marqueeText.substring(separator + 1);
                drawText(g, line, MainCanvas.screenWidth - GameConfig.textWidth(line) - 100, 154 - marqueeScroll, 16777215);
            } else {
                String marqueeText = this.marqueeText;
                drawText(g, marqueeText, MainCanvas.screenWidth - GameConfig.textWidth(marqueeText) - 100, 154 - marqueeScroll, 16777215);
            }
            // Earlier lines are drawn upward from y 134 in 25-pixel steps above the last line at
            // 154. The block rises 3 pixels per frame and is replaced after 16 frames.
            int y = 134;
            int previous;
            for (; separator > 0; separator = previous) {
                previous = this.marqueeText.lastIndexOf(124, separator - 1);
                String line;
                if (previous > 0) {
                    line = this.marqueeText.substring(previous + 1, separator);
                } else {
                    line = this.marqueeText.substring(0, separator);
                }
                drawText(g, line, MainCanvas.screenWidth - GameConfig.textWidth(line) - 100, y - marqueeScroll, 16777215);
                y -= 25;
            }
            marqueeScroll += 3;
            if (marqueeScroll >= 48) {
                this.marqueeText = nextMarqueeLine();
                marqueeScroll = 0;
            }
            return;
        }
    }

    private void handleInteractStart(PacketReader packet) {
        GameConfig.logDebug("---go m_interact");
        // A first byte of 1 opens a new interact panel, replacing any existing one.
        if (packet.readByte() == 1) {
            if (sceneState == 5) {
                changeState(3);
            } else {
                GameConfig.logDebug("---go m_interact2");
                sceneState = 3;
            }
            activeMenu = new BountyScreen(this);
        }
    }

    private void resetAndShow(String text) {
        sceneState = 0;
        showAlert(text);
    }

    private void openTreasure(int id, String text) {
        bookScreen = new TreasureChest(this);
        bookScreen.open(id, text);
        sceneState = 15;
    }

    private void drawWorld(CanvasGraphics g) {
        // Nothing is drawn until the map is ready. Layers are painted back to front, so sprites
        // sit between the lower and upper map layers and names and popups go on top.
        if (currentMission.isReady()) {
            currentMission.drawGround(g);
            if (player.showTileGrid) {
                currentMission.drawGrid(g);
            }
            currentMission.drawLower(g);
            currentMission.drawMiddle(g);
            drawItems(g);
            drawNpcs(g);
            drawEffects(g);
            drawOthers(g);
            drawSelf(g);
            drawMissiles(g);
            currentMission.drawUpper(g);
            updateView();
            drawNames(g);
            // The camera is recentred only after the player moves, so a still player leaves the
            // view where it is.
            if (player.hasMoved()) {
                currentMission.centerOn(player.tileX, player.tileY, player.offsetX, player.offsetY);
            }
            drawBubbles(g);
            drawPopups(g);
            if (showHintLayer) {
                drawMiniMap(g);
            }
            currentMission.drawCursor(g, player.tileX, player.tileY);
            if (currentMission.mapId == 332) {
                drawScorePanel(g);
            }
            drawDamage(g);
            drawTips(g);
            tickAnimations();
            drawCredits(g);
        }
    }

    /**
     * The panel is reused if one exists and is tagged with the current scene, which lets
     * enterScene discard it after a map change. Leaving state 5 goes through changeState, while
     * other states switch directly.
     */
    private void handleInteract(PacketReader packet) {
        refreshHud();
        GameConfig.logDebug("---do m_interact");
        if (activeMenu == null) {
            activeMenu = new BountyScreen(this);
        }
        activeMenu.read(packet);
        activeMenu.sceneId = getRole().sceneId;
        if (sceneState == 5) {
            changeState(3);
        } else {
            sceneState = 3;
        }
    }

    private void drawScorePanel(CanvasGraphics g) {
        // The panel's left edge depends on the layout mode, and in mode 0 it is shifted right by
        // the side panel width when one is shown. Four lines of labels and values are drawn, then
        // a hint line under them.
        int x = 673;
        if (MainCanvas.layoutMode == 0) {
            x = (MainCanvas.hasSidePanel ? MainCanvas.sidePanelWidth : 0) + 673;
        } else if (MainCanvas.layoutMode == 1) {
            x = 410;
        }
        int width = MainCanvas.screenWidth - x;
        int height = GameConfig.lineHeight * 4;
        int lineHeight = GameConfig.lineHeight;
        g.setClip(x, 0, width, height);
        PanelPainter.fillShade(g);
        g.setColor(16777215);
        g.drawString("\u5f53\u524d\u79ef\u5206:", x, 0, 20);
        g.setColor(1638144);
        g.drawString("" + score, x, 0 + lineHeight, 20);
        g.setColor(16777215);
        g.drawString("\u53ef\u5151\u7ecf\u9a8c:", x, 0 + lineHeight + lineHeight, 20);
        g.setColor(65526);
        g.drawString("" + exchangeExp, x, lineHeight + (0 + lineHeight + lineHeight), 20);
        g.setClip(x, 0 + height + 1, width, GameConfig.lineHeight);
        PanelPainter.fillShade(g);
        GameConfig.drawWrappedText(g, "\u70b9\u51fbOK\u53ef\u6311\u6218\u66f4\u9ad8\u79ef\u5206\u533a\u57df", x, height + 0 + 1, width, 1,
                1638144);
    }

    private void handleSelfMove(PacketReader packet) {
        packet.readInt();
        byte x = packet.readByte();
        byte y = packet.readByte();
        byte direction = packet.readByte();
        // A team member's move packet moves the leader, and other members follow through the
        // leader. A solo player moves directly. An active transit then recomputes its path from
        // the new tile.
        if (player.inTeam()) {
            if (player.isLeader()) {
                player.walkTo(x, y, direction);
            } else {
                RoleSprite leader = player.getTeamLeader();
                if (leader != null) {
                    leader.walkTo(x, y, direction);
                }
            }
        } else {
            player.walkTo(x, y, direction);
        }
        if (inTransit) {
            currentMission.findPath(player.tileX, player.tileY, targetX, dialogStage, false);
        }
    }

    private void drawMiniMap(CanvasGraphics g) {
        // Each tile takes protocolVersion pixels on the minimap, which is 2 by default. The cached
        // image has a 1-pixel border on each side, hence the +2.
        int width = currentMission.widthTiles * protocolVersion;
        int height = currentMission.heightTiles * protocolVersion;
        // No minimap is drawn on maps 280 and 332.
        if (currentMission.mapId != 280 && currentMission.mapId != 332) {
            g.drawImage(footImage, MainCanvas.screenWidth - 66, 0, 20);
            if (chatPanel == null) {
                chatPanel = Picture.createImage(width + 2, height + 2);
            }
            if (needsMapRefresh) {
                CanvasGraphics mapGraphics = chatPanel.getGraphics();
                mapGraphics.setColor(0);
                width += 2;
                height += 2;
                mapGraphics.fillRect(0, 0, width, height);
                currentMission.drawMiniMap(mapGraphics, 1, 1);
                mapGraphics.setColor(255, 0, 0);
                needsMapRefresh = false;
            }
            g.drawImage(chatPanel, MainCanvas.screenWidth - currentMission.widthTiles * protocolVersion - 4, 2, 20);
            g.setColor(255, 0, 0);
            // Markers are drawn as 3-pixel crosses at their scaled tile position relative to the
            // minimap's left edge.
            for (int i = 0; i < npcCount; i++) {
                NpcSprite2 marker = effects[i];
                int markX = MainCanvas.screenWidth - currentMission.widthTiles * protocolVersion - 1 + marker.column * protocolVersion;
                int markY = marker.row * protocolVersion + 0 + 1;
                g.drawLine(markX - 1, markY, markX + 1, markY);
                g.drawLine(markX, markY - 1, markX, markY + 1);
            }
            g.setColor(16776960);
            for (int i = 0; i < itemCount; i++) {
                NpcSprite flag = flags[i];
                if (flag != null) {
                    int markX = MapLayout.miniMapRight - currentMission.widthTiles - 1 + flag.column;
                    int markY = flag.row + 0 + 1;
                    g.drawLine(markX - 1, markY, markX + 1, markY);
                    g.drawLine(markX, markY - 1, markX, markY + 1);
                }
            }
            g.setColor(0, 255, 0);
            int selfX = MainCanvas.screenWidth - currentMission.widthTiles * protocolVersion - 1 + player.tileX * protocolVersion;
            int selfY = 0 + player.tileY * protocolVersion + 1;
            g.drawLine(selfX, selfY - 1, selfX, selfY + 1);
            g.drawLine(selfX - 1, selfY, selfX + 1, selfY);
            return;
        }
    }
}
