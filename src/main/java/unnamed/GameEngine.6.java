package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import util.MainMidlet;

public class GameEngine {
    public static int gameState;
    public static int pendingCount;
    public static boolean paused;
    public static MainCanvas gameManager;
    public static Role player;
    public static byte[] dataBytes;
    public static Picture imgNumber;
    public static Picture imgBattleNumber;
    public static int firstY = 130;
    public static int secondY = 130;
    public static int thirdY = 130;
    static int panelHeight = 178;
    public static int panelMargin = 50;
    static short panelWidth = 66;
    static int rowHeight = 60;
    static final int[][] layoutTable;
    public static final String[] menuTexts;
    public static final String[] tabTexts;
    public static final String[] tipTexts;
    public static int[] seekTargets;
    public static int autoPathTicks;
    private static byte[] digits;
    Picture arrowImagePic;
    Picture auxImage;
    public Picture bgImage;
    public Picture bgImage1;
    public Picture imgChat;
    public Picture bottomMsgArrow;
    public Picture imgTip;
    public Picture imgMsg;
    public Picture imgInfo;
    public Animation addPointAnim;
    public boolean reportSent;
    public boolean saveSuccess;
    public int msgHeight;
    public PathGraph currentAnimator;
    public int activeIndex;
    public int[] slotValues;
    private String errorText;
    private BadgePage dialogState;
    public boolean autoPathPending;
    public int autoPathX;
    public int autoPathY;
    public int[][] grid;
    public boolean menuOpen;
    public boolean selectorListReady;
    public boolean selectorPending;
    public boolean extraGuide;
    public boolean taskGuide;
    public boolean taskGuide2;
    public boolean fullPackGuide;
    public boolean autoMove;
    public int counter;
    private Picture footImage0;
    private Picture footImage1;
    private Picture imgTab;
    private Picture imgWorldTitle;
    private Picture imgWorldTitle2;
    private Picture imgExp;
    private byte errorType;
    private long timer1;
    private int selectedIndex;
    private int m_nSelectIndex2;
    private ItemSelector itemSelector;
    private ShopPanel chatManager;
    private TaskPanel bagScreen;
    private SkillMenu mailScreen;
    private PathGraph animator;
    private ActivityPage listScreen;
    private Animation seekingAnim;
    public boolean redraw;
    private boolean spinner2Active;
    private int spinAngle2;
    private int spinAngle1;
    private int spinAngle3;
    private LabelRect[] cities;
    private short citys;
    private int citySelIdx;
    private int cityCursor;
    private boolean spinner1Active;
    private boolean spinner3Active;
    private boolean arenaReady;
    public boolean finished;
    public TileMap currentMission;
    public int loadStep;
    public MenuView menuView;
    public LoadScreen loadScreen;
    public ChatPanel chatWindow;
    public MailSystem friendPanel;
    public PopupPanel popup;
    public Picture imgBInfo;
    public Picture imgEff;
    public Picture btmenu4;
    public Picture btmenu5;
    public Picture[] hotkeyImages;
    public byte[] hotkeyOrder;
    private Stack navigationStack = new Stack<>();
    private RoleSprite[] actors;
    private int actorCount;
    private Effect[] effects;
    private byte npcCount;
    String[] skillNames;
    public int skillSwitchFlag;
    public byte extraGuideStep;
    public byte taskGuideStep;
    public byte bagGuideStep;
    public int pageIndex;
    boolean exitRequested;
    private boolean isPaused;
    private ChatPanel battlePanel;

    private void loadAssetsStep() {
        // Lazy-loading process for assets and managers, one step per call
        loadStep++;

        // Each call advances exactly one step, so the loading work is spread across frames; steps
        // 4 and 12 do nothing but still take a call, and every call after step 12 lands in the
        // default branch.
        switch (loadStep) {
            case 1:
                // Load btmenu resources if not yet loaded
                if (btmenu4 == null) {
                    btmenu4 = Tools.createImageFromBuffer("/res/pic/btmenu4.png");
                }
                if (btmenu5 == null) {
                    btmenu5 = Tools.createImageFromBuffer("/res/pic/btmenu5.png");
                }
                break;

            case 2:
                // Initialize ItemManager singleton
                ItemManager.getInstance();
                break;

            case 3:
                // Initialize ImageManager singleton
                ImageManager.getInstance();
                break;

            case 4:
                break;

            case 5:
                // Load hotkey name image
                arrowImagePic = Tools.createImageFromBuffer("/res/pic/hotkeyName.png");
                break;

            case 6:
                // Load hotkey images and their order, then the main UI images
                if (hotkeyImages == null) {
                    hotkeyImages = new Picture[23];
                    for (int i = 0; i < hotkeyImages.length; i++) {
                        // File names are numbered from 1 with two digits: index 0 loads
                        // hotkey01.png and index 22 loads hotkey23.png.
                        hotkeyImages[i] = Tools.createImageFromBuffer("/res/pic/hotkey" +
                                (i < 9 ? "0" + (i + 1) : Integer.toString(i + 1)) + ".png");
                    }
                }
                // Display order of the 23 hotkey images: entry k is the index into hotkeyImages
                // shown in slot k. It must hold every index from 0 to 22, matching the array
                // length above.
                byte[] order = {(byte) 0, (byte) 21, (byte) 2, (byte) 4,
                        (byte) 6, (byte) 8, (byte) 10, (byte) 12, (byte) 14,
                        (byte) 16, (byte) 18, (byte) 20, (byte) 1, (byte) 3,
                        (byte) 5, (byte) 7, (byte) 9, (byte) 11, (byte) 13,
                        (byte) 19, (byte) 15, (byte) 17, (byte) 22};
                hotkeyOrder = order;
                if (bgImage == null) {
                    bgImage = Tools.createImageFromBuffer("/res/pic/main01.png");
                }
                if (bgImage1 == null) {
                    bgImage1 = Tools.createImageFromBuffer("/res/pic/main02.png");
                }
                if (footImage1 == null) {
                    footImage1 = Tools.createImageFromBuffer("/res/pic/foot01.png");
                }
                if (addPointAnim == null) {
                    addPointAnim = new Animation();
                    addPointAnim.loadFromScreen("addPoint", "addPoint");
                    addPointAnim.setSequence(0);
                    addPointAnim.setLooping(true);
                }
                if (footImage0 == null) {
                    // Any deviceType other than 0 or 1 leaves footImage0 null.
                    if (MainCanvas.deviceType == 1) {
                        footImage0 = Tools.createImageFromBuffer("/res/pic/foot00.png");
                    } else if (MainCanvas.deviceType == 0) {
                        if (MainCanvas.isSpecialDevice) {
                            if (MainCanvas.bigType_IsBigScreen == 0) {
                                footImage0 = Tools.createImageFromBuffer("/res/pic/foot00.png");
                            } else {
                                footImage0 = Tools.createImageFromBuffer("/res/pic/foot00_960.png");
                            }
                        } else {
                            footImage0 = Tools.createImageFromBuffer("/res/pic/foot00.png");
                        }
                    }
                }
                if (imgTab == null) {
                    imgTab = Tools.createImageFromBuffer("/res/pic/foot03.png");
                }
                Tools.logDebug("load imgFoot03 = " + imgTab);
                if (imgMsg == null) {
                    imgMsg = Tools.createImageFromBuffer("/res/pic/foot05.png");
                    // msgHeight is set only when imgMsg is first loaded, so it keeps that image's
                    // height on later calls.
                    msgHeight = imgMsg.getHeight();
                }
                if (bottomMsgArrow == null) {
                    bottomMsgArrow = Tools.createImageFromBuffer("/res/pic/botmsg_arrow.png");
                }
                if (imgTip == null) {
                    imgTip = Tools.createImageFromBuffer("/res/pic/botchat.png");
                }
                if (imgChat == null) {
                    imgChat = Tools.createImageFromBuffer("/res/pic/tabTicker.png");
                }
                break;

            case 7:
                // Load additional UI images
                if (imgBInfo == null) {
                    imgBInfo = Tools.createImageFromBuffer("/res/pic/binfo.png");
                }
                if (imgExp == null) {
                    imgExp = Tools.createImageFromBuffer("/res/pic/exp.png");
                }
                if (imgInfo == null) {
                    imgInfo = Tools.createImageFromBuffer("/res/pic/tinfo.png");
                }
                break;

            case 8:
                // Load number and effect images, seeking animation
                if (imgNumber == null) {
                    imgNumber = Tools.createImageFromBuffer("/res/pic/digit.png");
                }
                if (imgBattleNumber == null) {
                    imgBattleNumber = Tools.createImageFromBuffer("/res/pic/digit_battle.png");
                }
                if (imgEff == null) {
                    imgEff = Tools.createImageFromBuffer("/res/pic/state.png");
                }
                seekingAnim = new Animation();
                seekingAnim.loadFromPaths("seeking", "seeking");
                seekingAnim.setSequence(0);
                seekingAnim.setLooping(true);
                break;

            case 9:
                // Load path graphs
                animator = new PathGraph();
                animator.loadPaths();
                // The second path graph exists only for heroes with a second animation; otherwise
                // currentAnimator keeps its old value.
                if (getHero().hasSecondAnimation) {
                    currentAnimator = new PathGraph();
                    currentAnimator.loadPaths();
                }
                break;

            case 10:
                // Load layers
                loadLayers();
                break;

            case 11:
                // Load world data
                loadWorldData();
                break;

            case 12:
                break;

            default:
                // Final steps: configure game state based on player data
                Tools.logDebug("load  m_loopcnt = " + loadStep);

                // Runs on every call past step 12, but only acts while isPaused is set and the
                // player's feature flags have arrived; it enters the saved scene and clears the
                // connecting flag.
                if (isPaused && player.featureFlags != null) {
                    Tools.logDebug("load 2 m_loopcnt = " + loadStep);

                    if (player.guideFlags != null) {
                        // Only the first set guide flag is acted on, in the order task guide,
                        // second task guide, full-pack guide.
                        if (player.guideFlags[0]) {
                            taskGuideStep = 0;
                            taskGuide = true;
                        } else if (player.guideFlags[1]) {
                            taskGuideStep = 0;
                            taskGuide2 = true;
                        } else if (player.guideFlags[2]) {
                            bagGuideStep = -1;
                            fullPackGuide = true;
                            MessageDialog.getInstance().showOptions("提示",
                                    new String[]{"进入指引", "跳过指引"},
                                    "您的背包已满，立即打开背包清理一下吧！", null);
                        }
                    }

                    enterScene(player.sceneId, player.sceneX, player.sceneY, 8);

                    // States 30 and 5 are the ones enterMainState sets, which also starts its own
                    // music, so the scene music is skipped there.
                    if (gameState != 30 && gameState != 5) {
                        MainMidlet.playBgMusic(classifyUnit(currentMission.mapId));
                    }

                    timer1 = System.currentTimeMillis();
                    gameManager.m_isConnecting = false;
                }
                break;
        }
    }

    /**
     * The packet is read from its start: short item id, byte type, byte quality, byte bound flag
     * where any non-zero value means bound, the name string and a short icon id. The item is
     * marked defined only after all fields are read.
     */
    private void receiveItemDef(PacketReader packet) {
        packet.setPosition(0);
        Tools.logDebug("<GameEngine>recvItemDef:");
        short itemId = packet.readShort();
        ItemInfo it = ItemManager.getInstance().getItem(itemId);

        it.type = packet.readByte();
        it.quality = packet.readByte();
        if (packet.readByte() == 0) {
            it.bound = false;
        } else {
            it.bound = true;
        }

        it.name = packet.readString();
        Tools.logDebug("ge it.m_name = " + it.name);

        it.iconId = packet.readShort();
        it.defined = true;
    }

    private void ensureTaskData() {
        if (player.mapData == null) {
            player.requestTaskList();
        }
    }

    /**
     * One bubble pass over the actors by posY: it moves the lowest actor on screen to the end, and
     * keeps an already sorted list sorted, so drawing in array order puts nearer actors on top.
     */
    private void sortActors() {
        // 根据y坐标值升序排序
        for (int i = 0; i < actorCount - 1; i++) {
            if (actors[i].posY > actors[i + 1].posY) {
                RoleSprite tmp = actors[i + 1];
                actors[i + 1] = actors[i];
                actors[i] = tmp;
            }
        }
    }

    private void updateActors() {
        for (int i = 0; i < actorCount; i++) {
            // 自己就不用更新
            if (actors[i].id != player.playerId) {
                // 如果为空闲，或者视野范围外，则直接原地更新为空闲
                if (!actors[i].isMoving() || actors[i].isOutOfView()) {
                    actors[i].standStill();
                }
            }
        }
    }

    private void updateEffects() {
        // Only the first npcCount effects are visited, and only those whose life is not negative
        // are updated.
        for (int i = 0; i < npcCount; i++) {
            if (effects[i].life >= 0.0F) {
                effects[i].update();
            }
        }

        if (effects[0] == null) {
            effects[0] = null;
        }
    }

    private void enterLoadingState() {
        gameState = 28;
        requestRecordList();

        dialogState = new BadgePage(this);
        dialogState.init();
    }

    private void enterLoadScreen() {
        gameState = 29;
        loadScreen.initList();
    }

    private void clearSelection() {
        gameState = 2;
        // While the full-pack guide runs, opening the selector moves it to step 2.
        if (fullPackGuide) {
            bagGuideStep = 2;
        }
        itemSelector = new ItemSelector(this, 2);
        itemSelector.pollEvent();
        selectorPending = false;
    }

    private void enterMainState() {
        // arenaReady picks state 30 over state 5.
        gameState = (arenaReady) ? 30 : 5;
        MainMidlet.playBgMusic(1);
    }

    private void resetSelection() {
        gameState = 6;
        m_nSelectIndex2 = 0;
        selectedIndex = -1;
    }

    private void enterTaskState() {
        gameState = 9;
        chatWindow = new ChatPanel(this);
        requestArena(12);
    }

    private void enterMapState() {
        gameState = 11;
        bagScreen = new TaskPanel(this);
        bagScreen.resetToTaskList();

        // The old scroll position is restored only when the hero keeps it and the index is not -1.
        if (getHero().keepTaskScroll && getHero().taskScrollIndex != -1) {
            bagScreen.scrollTaskList(getHero().taskScrollIndex);
        }

        // Entering this screen moves the active task guide forward: step 2 for the first guide,
        // step 4 for the second.
        if (taskGuide) {
            taskGuideStep = 2;
        } else if (taskGuide2) {
            taskGuideStep = 4;
        }
    }

    private void enterShopState() {
        gameState = 17;
        mailScreen = new SkillMenu(this);
    }

    private void enterSettingsState() {
        gameState = 12;
        battlePanel.onUpdate();
        battlePanel.resetChat();
    }

    private void enterNpcDialog() {
        chatManager = new ShopPanel(this, 3);
        chatManager.setShop(player.getShopId(), player.shopName);
        // Requests items 0 to 400 of the shop after the shop is set, since the query refers to
        // that shop.
        chatManager.queryItem(0, 400);
        gameState = 4;
    }

    private void startMail() {
        friendPanel.nearbyMode = true;
        refreshView();
    }

    /**
     * Reads the city table from world.dat: a short count, then per city a short id, a short name
     * length and that many name bytes, short x, short y and short area id, all through
     * Tools.readShort and Tools.readString.
     */
    private void loadWorldData() {
        InputStream in; // 文件输入流
        try {
            in = Tools.openCommonAsset("/res/dat/world.dat");
        } catch (Exception e) {
            Tools.logDebug("Open open file:/res/dat/world.dat");
            return;
        }

        try {
            int f_row;
            int f_collom;

            // The file's city coordinates are scaled per screen type; for deviceType 0 a stored x
            // of 3 becomes 3 * 37 = 111 and a stored y of 3 becomes 3 * 19 = 57. Other device
            // types put every city at 0,0.
            if (MainCanvas.deviceType == 0) {
                f_row = 37;
                f_collom = 19;
            } else if (MainCanvas.deviceType == 1) {
                f_row = 21;
                f_collom = 12;
            } else {
                f_collom = 0;
                f_row = 0;
            }

            // Only the first 4096 bytes of the file are read, so the whole table must fit in that
            // buffer.
            byte[] b = new byte[4096];

            in.read(b, 0, 4096);

            int bCnt = 0, sCnt;

            citys = Tools.readShort(b, bCnt);
            bCnt += 2;
            cities = new LabelRect[citys];
            for (int i = 0; i < citys; i++) {
                cities[i] = new LabelRect();
                cities[i].id = Tools.readShort(b, bCnt);
                bCnt += 2;
                sCnt = Tools.readShort(b, bCnt);
                bCnt += 2;
                cities[i].name = Tools.readString(b, bCnt, sCnt);
                bCnt += sCnt;
                // The scaled value is cast back to short, so a product above 32767 wraps.
                cities[i].x = (short) (Tools.readShort(b, bCnt) * f_row);
                bCnt += 2;
                cities[i].y = (short) (Tools.readShort(b, bCnt) * f_collom);
                bCnt += 2;
                cities[i].areaId = Tools.readShort(b, bCnt);
                bCnt += 2;
            }
            // The stream is closed only when parsing finishes; an IOException leaves the city
            // array as far as it was filled.
            in.close();
        } catch (IOException ex) {
        }
    }

    private void enterWorldMap() {
        // A map with no entry in the city table, which yields -1, cannot show the world map and
        // the state is left unchanged.
        citySelIdx = findDialogIndex(currentMission.mapId);
        if (citySelIdx == -1) {
            showTip("此场景不可查看世界地图");
            return;
        }

        gameState = 18;

        if (imgWorldTitle == null) {
            imgWorldTitle = Tools.createImageFromBuffer("/res/pic/world.png");
        }
        if (imgWorldTitle2 == null) {
            imgWorldTitle2 = Tools.createImageFromBuffer("/res/pic/winfo.png");
        }
        cityCursor = citySelIdx;
    }

    /**
     * Picks one of two report choices by touch; touching the already chosen row confirms it, and
     * touching the other row only selects it.
     */
    private void checkErrorReport() {
        int width = 354;

        // After a report has been sent and recorded, the next call switches to net page 5 and
        // clears both flags.
        if (reportSent && saveSuccess) {
            reportSent = false;
            saveSuccess = false;
            gameManager.setNetPage(5);
        }

        // Row positions per screen: deviceType 0 uses the 480 layout shifted by the canvas
        // offsets, deviceType 1 the 320 layout with a narrower width of 212.
        int x = 197, y = 282 + Tools.lineHeight;
        if (MainCanvas.deviceType == 0) {
            // 480
            x = 197 + MainCanvas.offsetX;
            y = 282 + Tools.lineHeight + MainCanvas.offsetY;
        } else if (MainCanvas.deviceType == 1) {
            // 320
            x = 128;
            y = 178 + Tools.lineHeight;
            width = 212;
        }
        boolean isSel = false;
        for (int i = 0; i < 2; i++) {
            if (hitTest(x, y + Tools.lineHeight * i, width, Tools.lineHeight, false)) {
                if (errorType != i) {
                    errorType = (byte) i;
                } else {
                    isSel = true;
                }
            }
        }

        // While flag 4096 or 32768 is set, no report is sent and each call toggles the selected
        // row between 0 and 1.
        if (!hasFlag(4096) && !hasFlag(32768)) {
            if (isSel || hasFlag(131072) || hasFlag(65536) || hasFlag(262144)) {
                reportSent = true;
                StringBuffer errStr = new StringBuffer();
                errStr.append("安卓BUG->");
                errStr.append(MainCanvas.lastMessage2);
                if (MainCanvas.deviceType == 0) {
                    // 480
                    errStr.append(";屏幕:480;");
                } else if (MainCanvas.deviceType == 1) {
                    // 320
                    errStr.append(";屏幕:320;");
                }
                errStr.append("版本:").append(MainCanvas.clientVersion);
                errStr.append("-").append(MainCanvas.clientBuild);
                errStr.append("-ad").append(MainCanvas.channelId);
                errStr.append("异常:").append(errorText);

                gameManager.sendReport(0, errStr.toString());
                saveSuccess = true;
            }
        } else {
            // XOR with 1 switches 0 to 1 and 1 to 0.
            errorType ^= 1;
        }
    }

    /**
     * Draws num with 7 by 10 glyphs taken from row y 38 of imgNumber, digit d at x 7 * d. align 1
     * ends the number at x, align 2 shifts it left by 3 px per digit, and any other align starts
     * it at x. It returns the width in pixels, 7 per digit; a minus sign is not drawn, only its
     * space is allowed for when aligning.
     */
    public static int drawTinyNumber(CanvasGraphics g, int align, int x, int y, int num) {
        int cnt = 0;
        int value;
        if (num < 0) {
            value = -num;
        } else {
            value = num;
        }
        // Digits are collected least significant first into the shared static buffer, then drawn
        // from the end of it; for 305 the buffer holds 5,0,3 and 3,0,5 is drawn.
        while (value > 0) {
            digits[cnt] = (byte) (value % 10);
            value /= 10;
            cnt++;
        }

        // Zero yields no digits from the loop, so one zero digit is set here.
        if (num == 0) {
            digits[0] = 0;
            cnt = 1;
        }

        int starty = 10;
        int startxnn = 0;
        int startx = 0;

        if (num < 0) {
            if (align == 1) {
                x -= 7 * (cnt + 1);
            } else if (align == 2) {
                x -= 7 * (cnt + 1);
            }
        } else {
            if (align == 1) {
                x -= 7 * cnt;
            } else if (align == 2) {
                x -= 3 * cnt;
            }
        }

        int w = 7;
        int h = 10;
        for (int j = cnt - 1; j >= 0; j--) {
            Tools.drawImageRegion(g, imgNumber, digits[j] * w + startxnn, starty + 28, w, h, x + startx, y);
            startx += w;
        }
        return 7 * cnt;
    }

    private void showMailResult(int mailId, int action, String queryStr) {
        gameState = 0;
        if (action == 1) {
            int index = 0;
            // If the mail id is not found, index stays 0 and the first sender's name is used.
            for (int i = 0; i < friendPanel.itemIds.length; i++) {
                if (mailId == friendPanel.itemIds[i]) {
                    index = i;
                    break;
                }
            }
            queueMessage(friendPanel.senderNames[index] + "的邮件收取" + queryStr);
        } else {
            queueMessage(queryStr);
        }
    }

    /**
     * Sweeps a filled arc by 20 degrees per call; the sweep is negative, so it grows from nothing
     * to a full circle. The spinner stops when the angle reaches exactly 360, which needs a start
     * that is a multiple of 20.
     */
    private void drawSpinner1(CanvasGraphics g, int midx, int midy) {
        g.setColor(173, 3, 229);
        if (MainCanvas.deviceType == 0) {
            g.fillArc(midx, midy, 50, 50, 360 - spinAngle1, spinAngle1 - 360);
        } else if (MainCanvas.deviceType == 1) {
            g.fillArc(midx, midy, 35, 35, 360 - spinAngle1, spinAngle1 - 360);
        }
        spinAngle1 += 20;

        if (spinAngle1 == 360) {
            spinner1Active = false;
        }
    }

    /**
     * Draws seconds as MM:SS with battle digits, each field padded to two digits; 125 seconds
     * draws 02:05. The colon glyph is the region at x 200 of imgBattleNumber, and a minute value
     * of 100 or more draws wider than the 44 px given to its field.
     */
    public static void drawClock(CanvasGraphics g, int x, int y, int second) {
        int minute = second / 60;
        int sec = second % 60;
        int startx = x;

        if (minute < 10) {
            drawBigNumber(g, 20, startx, y, 0);
            startx += 22;
            drawBigNumber(g, 20, startx, y, minute);
            startx += 22;
        } else {
            drawBigNumber(g, 20, startx, y, minute);
            startx += 44;
        }

        g.drawRegion(imgBattleNumber, 200, 0, 20, 22, 0, startx, y, 20);
        startx += 22;

        if (sec < 10) {
            drawBigNumber(g, 20, startx, y, 0);
            startx += 22;
            drawBigNumber(g, 20, startx, y, sec);
            startx += 22;
        } else {
            drawBigNumber(g, 20, startx, y, sec);
            startx += 44;
        }
    }

    /**
     * Tile positions are 32 px; x is centred in the tile with role.offsetX added, and y sits 2 px
     * above the bottom of the tile plus role.y, both made relative to the scrolled view.
     */
    private void drawActor(CanvasGraphics g, Role role) {
        int x = (role.tileX - currentMission.getViewCol()) * 32 + 16 + role.offsetX;
        int y = (role.tileY - currentMission.getViewRow() + 1) * 32 - 2 + role.y - currentMission.getScrollY();

        role.draw(g, (x - currentMission.getScrollX()), y);
    }

    private void handleChange(PacketReader packet) {
        gameState = 32;
        if (listScreen == null) {
            listScreen = new ActivityPage(this);
        }
        listScreen.readPacket(packet);
    }

    /**
     * Like drawSpinner1, but the angle is reset to 0 when the full circle is reached, so the next
     * activation starts from an empty arc.
     */
    private void drawSpinner2(CanvasGraphics g, int midx, int midy) {
        g.setColor(173, 3, 229);
        if (MainCanvas.deviceType == 0) {
            g.fillArc(midx, midy, 50, 50, 360 - spinAngle2, spinAngle2 - 360);
        } else if (MainCanvas.deviceType == 1) {
            g.fillArc(midx, midy, 35, 35, 360 - spinAngle2, spinAngle2 - 360);
        }
        spinAngle2 += 20;

        if (spinAngle2 == 360) {
            spinner2Active = false;
            spinAngle2 = 0;
        }
    }

    /**
     * Same layout as drawTinyNumber but with 20 by 22 glyphs from the top row of imgBattleNumber,
     * advancing 22 px per digit, while the alignment shift still uses 7 or 3 px per digit. Nothing
     * is returned.
     */
    public static void drawBigNumber(CanvasGraphics g, int align, int x, int y, int num) {
        int cnt = 0;
        int value;
        if (num < 0) {
            value = -num;
        } else {
            value = num;
        }

        while (value > 0) {
            digits[cnt] = (byte) (value % 10);
            value /= 10;
            cnt += 1;
        }

        if (num == 0) {
            digits[0] = 0;
            cnt = 1;
        }

        int starty = 0;
        int startxnn = 0;
        int startx = 0;

        if (num < 0) {
            if (align == 1) {
                x -= 7 * (cnt + 1);
            } else if (align == 2) {
                x -= 7 * (cnt + 1);
            }
        } else {
            if (align == 1) {
                x -= 7 * cnt;
            } else if (align == 2) {
                x -= 3 * cnt;
            }
        }

        int w = 20;
        int h = 22;
        for (int j = cnt - 1; j >= 0; j--) {
            Tools.drawImageRegion(g, imgBattleNumber, digits[j] * w + startxnn, starty, w, h, x + startx, y);
            startx += 22;
        }
    }

    /**
     * Type 0 travels to a map tile and marks the auto path pending; type 1 fills
     * ItemSelector.entryIds and returns early; types 2 and 4 start a guide and report it with
     * sendByteState; type 3 turns the extra guide on or off.
     */
    private void receiveAutoPath(PacketReader packet) {
        byte type = packet.readByte();
        if (type == 0) {
            short mapId = packet.readShort();
            byte tileX = packet.readByte();
            byte tileY = packet.readByte();
            Tools.logDebug("ge recv autopath mapId = " + (int) mapId + ", pos : " + (int) tileX + "," + (int) tileY);
            enterMapAt(mapId, tileX, tileY);
            autoPathX = tileX;
            autoPathY = tileY;
            autoPathPending = true;
            if (player.getAutoPath() != null) {
                timer1 = System.currentTimeMillis();
                autoPathTicks = 0;
            }
        } else {
            if (type == 1) {
                byte count = packet.readByte();
                // count is a signed byte, so a value above 127 reads as negative and the array
                // creation throws.
                ItemSelector.entryIds = new int[count];
                for (int i = 0; i < count; i++) {
                    int value = packet.readInt();
                    ItemSelector.entryIds[i] = value;
                }
                selectorListReady = true;
                selectorPending = true;
                gameManager.hideWaiting();
                gameManager.refreshScreen();
                return;
            }
            if (type == 2) {
                taskGuide = true;
                taskGuideStep = 0;
                // guideFlags must already exist here; this branch writes to it without a null
                // check.
                player.guideFlags[0] = true;
                sendByteState((byte) 7, 2);
                Tools.logDebug("recv guide task --");
            } else if (type == 3) {
                byte state = packet.readByte();
                if (state == 0) {
                    extraGuide = true;
                    extraGuideStep = 0;
                } else if (state == 1) {
                    extraGuide = false;
                    extraGuideStep = -1;
                }
            } else if (type == 4) {
                fullPackGuide = true;
                player.guideFlags[2] = true;
                sendByteState((byte) 9, 2);
                Tools.logDebug("recv guide full pack --");
            }
        }
    }

    // True when the squared distance between the two points is below the given value
    private boolean isWithinRange(int x1, int y1, int x2, int y2, int rangeSq) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return dx * dx + dy * dy < rangeSq;
    }

    /**
     * Type 0 and type 3 both switch auto seek off and report state 0 on channel 25; type 1 reports
     * the server's answer to turning it on; type 2 sets the seek task, where task 0 also stops
     * auto move and clears the seek targets.
     */
    private void handleEquip(PacketReader packet) {
        byte ator = packet.readByte();
        if (ator == 0) {
            // 关闭自动寻路
            Tools.logDebug("recvAutoSeek Get closeAuto back");
            player.autoSeekOn = false;
            player.featureFlags[6] = false;
            sendByteState((byte) 25, 0);
        } else if (ator == 1) {
            byte opt_1 = packet.readByte();
            if (opt_1 == 0) {
                byte no = packet.readByte();
                if (no == 0) {
                    showMessage("您今日可用次数已用完！");
                } else if (no == 1) {
                    showMessage("当前场景不能挂机！");
                }
                player.autoSeekOn = false;
                player.featureFlags[6] = false;
                sendByteState((byte) 25, 0);
            } else if (opt_1 == 1) {
                autoMove = true;
                player.autoSeekOn = true;
                sendByteState((byte) 25, 1);
            }
        } else if (ator == 2) {
            short taskId = packet.readShort();
            if (taskId == -1) {
                // error
                Tools.logDebug("Error! how could it be?");
            } else {
                player.autoSeekTaskId = taskId;
                // Task id 0 means no target remains, so movement stops.
                if (taskId == 0) {
                    autoMove = false;
                    sendByteState((byte) 25, 0);
                    seekTargets = null;
                }
            }
        } else if (ator == 3) {
            // 关闭自动寻路
            player.autoSeekOn = false;
            player.featureFlags[6] = false;
            sendByteState((byte) 25, 0);
        }
    }

    /**
     * Like drawSpinner1, followed by clearing the screen through Tools.clearScreen on every call.
     */
    private void drawSpinner3(CanvasGraphics g, int midx, int midy) {
        g.setColor(173, 3, 229);
        if (MainCanvas.deviceType == 0) {
            g.fillArc(midx, midy, 50, 50, 360 - spinAngle3, spinAngle3 - 360);
        } else if (MainCanvas.deviceType == 1) {
            g.fillArc(midx, midy, 35, 35, 360 - spinAngle3, spinAngle3 - 360);
        }
        spinAngle3 += 20;

        if (spinAngle3 == 360) {
            spinner3Active = false;
        }
        Tools.clearScreen(g);
    }

    /**
     * Same as drawTinyNumber with the same glyphs, but alignment shifts by 5 px per digit for
     * align 1 and 3 px for align 2, and it returns nothing.
     */
    public static void drawSmallNumber(CanvasGraphics g, int align, int x, int y, int num) {
        int cnt = 0;
        int value;
        if (num < 0) {
            value = -num;
        } else {
            value = num;
        }
        while (value > 0) {
            digits[cnt] = (byte) (value % 10);
            value /= 10;
            cnt += 1;
        }

        if (num == 0) {
            digits[0] = 0;
            cnt = 1;
        }

        int starty = 10;
        int startxnn = 0;
        int startx = 0;

        if (num < 0) {
            if (align == 1) {
                x -= 5 * (cnt + 1);
            } else if (align == 2) {
                x -= 3 * (cnt + 1);
            }
        } else {
            if (align == 1) {
                x -= 5 * cnt;
            } else if (align == 2) {
                x -= 3 * cnt;
            }
        }

        int w = 7;
        int h = 10;
        for (int j = cnt - 1; j >= 0; j--) {
            Tools.drawImageRegion(g, imgNumber, digits[j] * w + startxnn, starty + 28, w, h, x + startx, y);
            startx += w;
        }
    }

    /**
     * Draws "current/total": the slash glyph is the 5 px wide region at x 50 of imgNumber, and
     * total starts 6 px after the end of current.
     */
    public static void drawFraction(CanvasGraphics g, int x, int y, int current, int total) {
        int len = drawNumber(g, 0, x, y, current);
        Tools.drawImageRegion(g, imgNumber, 50, 10, 5, 10, x + len, y);
        drawNumber(g, 0, x + len + 6, y, total);
    }
}
