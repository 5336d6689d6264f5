package unnamed;

import android.graphics.Matrix;
import java.util.Vector;

import util.MainMidlet;

public class MainCanvas extends TouchKeyView implements BattleRenderer, SlotDrawer, Runnable {

    public static int itemHeight;
    public static boolean customServer;
    public static boolean connectionScreen;
    public static boolean manualLogin;
    public static boolean profileDialogSyncPending;
    public static boolean contactCsMode;
    public static boolean contactWebMode;
    public static boolean statusDialogStackPending;
    public static boolean refreshOnLogin;
    public static boolean extraOptionEnabled;
    public static boolean registrationStatusDialogPending;
    public static boolean statusDialogPending;
    public static String[] serverNames;
    public static byte lastSelectedServer;
    static MainCanvas instance;
    public static byte serverMode;
    public static boolean connTimeoutPending;
    public static boolean connRetryScheduled;
    static Picture frameImage5;
    public static int headSpinLimit;
    public static int cacheLimitValue;
    public static int phoneStatusTagLimit;
    public static boolean busyFlag;
    public static boolean dialogCommand;
    public static boolean autoRestoreMainAuth;
    public static boolean mailSuppressFocus;
    public static boolean statusDialogForcedState;
    private static Picture dialogImage;
    private static boolean soulClear;
    private static boolean pickupClear;
    private static boolean luaHideTg;
    public static int offsetX;
    public static int offsetY;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int pageClipH;
    public static int graphicsTransY;
    public static boolean forcePaletteMode;
    public static float fontSizeScale;
    public static float screenRotation;
    private static int frameDelay = 50;
    public static String channelCode = "MDN73";
    public static byte clientType = 1;
    public static String version = "2.12";
    public static int buildNumber = 1;
    private static byte protocolCode = 110;
    public static String extraParam = "";
    public static boolean isWideScreen = false;
    public static byte accountType = 0;
    public static byte screenMode = 0;
    public static boolean autoLoginPending = false;
    public static boolean autoLoginReady = false;
    public static boolean autoLoginFlag = false;
    public static String serverAddrUrl = "";
    public static String accountName = "";
    public static String savedName = "";
    public static String accountName2 = "";
    public static String accountPass = "";
    public static String accountPassword = "";
    public static String accountEmail = "";
    public static String accountName3 = "";
    public static boolean autoLogin = false;
    public static String accountLoginName = "";
    public static String accountLoginPassword = "";
    public static String mdnLoginName = "";
    public static String mdnLoginPassword = "";
    public static String avatarName = "";
    public static String avatarUrl = "";
    public static String announcementText = "";
    public static String testLoginPassword = "";
    public static String emptyLoginName = "";
    public static String emptyLoginPassword = "";
    public static String chatText = "";
    public static int dialogWidth = 380;
    public static int panelWidth = 145;
    public static int buttonWidth = 510;
    public static int buttonHeight = 35;
    public static String lastMessage = "";
    static Picture frameImage1 = null;
    public static boolean autoLogin2 = false;
    static int iconGap = 7;
    private static String[] tipTexts = {"\u6309ok\u952e\u8f93\u5165\u5b57\u6bcd\u6216\u6570\u5b57",
            "\u6309ok\u952e\u8f93\u5165\u5b57\u6bcd\u6216\u6570\u5b57",
            "\u6309\u6b64\u63d0\u4ea4\u6ce8\u518c\u8d44\u6599", "Invalid", "\u8fd4\u56de\u4e3b\u9009\u9879\u754c\u9762",
            "\u6309ok\u952e\u8f93\u5165\u60a8\u7684\u901a\u884c\u8bc1",
            "\u8bf7\u8f93\u5165\u60a8\u7684\u901a\u884c\u8bc1\u5bc6\u7801"};
    private static String[] noticeTexts = {"\u6e38\u620f\u5b98\u7f51(wap.game.example)",
            "1.\u53ef\u5b9e\u540d\u6ce8\u518c,\u8bbe\u7f6e\u5bc6\u4fdd,\u5b8c\u5584\u8d44\u6599\u3002",
            "2.\u53ef\u9605\u8bfb\u672c\u6e38\u620f\u7528\u6237\u534f\u8bae\u3002",
            "3.\u6b64\u5904\u6ce8\u518c\u89c6\u73a9\u5bb6\u5df2\u540c\u610f\u7528\u6237\u534f\u8bae\u3002"};
    private static String[] sectDescriptions = {"\u91d1\u7cfb\u95e8\u6d3e\u5584\u4e8e\u7528\u6756\uff0c\u62e5\u6709\u6280\u80fd\u7eda\u4e3d\u7684\u6cd5\u5e08\u5a01\u80fd\uff0c\u80fd\u591f\u5c01\u5370\u654c\u4eba\u6cd5\u672f\u3002\u514b\u5236\u6728\u7cfb\u3002",
            "\u6728\u7cfb\u95e8\u6d3e\u5584\u4e8e\u7528\u722a\uff0c\u62e5\u6709\u5341\u6b65\u4e00\u6740\u7684\u523a\u5ba2\u672c\u9886\uff0c\u80fd\u591f\u5bf9\u654c\u4eba\u4e0b\u6bd2\u3002\u514b\u5236\u571f\u7cfb\u3002",
            "\u6c34\u7cfb\u95e8\u6d3e\u5584\u4e8e\u7528\u5251\uff0c\u62e5\u6709\u4ed9\u98ce\u9053\u9aa8\u822c\u7684\u9053\u58eb\u98ce\u91c7\uff0c\u80fd\u591f\u4f7f\u654c\u4eba\u6df7\u4e71\u3002\u514b\u5236\u706b\u7cfb\u3002",
            "\u706b\u7cfb\u95e8\u6d3e\u5584\u4e8e\u7528\u67aa\uff0c\u62e5\u6709\u795e\u79d8\u83ab\u6d4b\u7684\u5deb\u5e08\u98ce\u8303\uff0c\u80fd\u591f\u4f7f\u654c\u4eba\u660f\u7761\u3002\u514b\u5236\u91d1\u7cfb\u3002",
            "\u571f\u7cfb\u95e8\u6d3e\u5584\u4e8e\u7528\u5200\uff0c\u62e5\u6709\u575a\u97e7\u4e0d\u5c48\u7684\u6218\u58eb\u6bc5\u529b\uff0c\u80fd\u591f\u4f7f\u654c\u4eba\u77f3\u5316\u3002\u514b\u5236\u6c34\u7cfb\u3002"};
    protected Thread loopThread;
    public long lastInputTime;
    public RmsStore account;
    public int lineCount;
    public int createStep;
    public int loginMinute;
    public long startTime;
    public TextEntry[] serverList;
    public int pageIndex;
    public byte gameState;
    public long lastTickTime;
    public Picture bgImage;
    public Picture bgImage2;
    public Picture backgroundImage;
    boolean isNetConnected;
    public InputDialog chatSession;
    int btnHeight;
    Animation clickButton;
    public boolean connecting;
    public int[] actionCodes;
    private int idleCounter;
    Picture backgroundImage2;
    long fps;
    PetMenu gameHandler;
    ButtonGroup pointerHandler;
    InfoWidget createHeroWidget;
    InfoWidget menuWidget2;
    InfoWidget userRegWidget;
    int createWidgetX;
    int createWidgetY;
    int cellWidth;
    int cellHeight;
    int cellGap;
    int heroX;
    int heroY;
    int heroRowHeight;
    int heroRowWidth;
    int heroRowGap;
    int selectX;
    int selectY;
    int selectRowHeight;
    int panelBaseY;
    private byte roleIndex;
    private byte headIndex;
    private byte genderIndex;
    private String createdRoleName;
    private long createStartTime;
    private boolean connectPending;
    private int heartBeatCounter;
    private int heartbeatValue;
    NetClient loginConnection;
    private NetClient connection;
    private GameEngine context;
    private pressImage feedbackForm;
    private buttonImage touchListener;
    private ChatDialog loginListener;
    private ChargeCardScreen chargeCardScreen;
    private int scrollOffset;
    private int dialogStep;
    private boolean pendingRequestFlag;
    private boolean gameReady;
    private boolean effectShown;
    private boolean touchHit;
    private byte charSlot;
    private int loginStep;
    private int listOffset;
    private Picture bgImage3;
    private Picture titleImage;
    private Picture buttonImage;
    private Picture frameLayer;
    private Picture avatarLayer;
    private Picture brandTitleImage;
    private Picture downloadTitleImage;
    private Picture downloadHookImage;
    private Picture buttonLayer;
    private Picture cursorImage;
    private Picture coverStartImage;
    private Picture buttonImage2;
    private Picture arrowImage;
    private Picture arrowImage2;
    private Picture arrowImage3;
    private Picture checkImage;
    private Picture dialogImage2;
    private Picture[] buttonImages;
    private Animation[] heroSlots;
    private Animation[] listSlots;
    private Animation[] effectAnims;
    private Animation panelAnim;
    private Picture castBgImage;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int closeW;
    private int closeH;
    private int btnX;
    private int btnY;
    private boolean hasVersionInfo;
    private boolean forcedUpdate;
    private String downloadUrl;
    private boolean enterGameAfterLogin;
    private byte lastHeroIndex;
    private boolean canEnter;
    private Matrix backgroundMatrix;
    private ListLine actionTable;
    private ListLine buttonPanel;
    private ListLine userButtons;
    private int startX;
    private int startY;
    private int frameX;
    private int buttonW;
    private int buttonH;
    private int avatarX;
    private int avatarY;
    private int frameX2;
    private int frameY;
    private int iconX;
    private int iconY;
    private int iconStep;
    private int inputHeight;
    private int hintX;
    private int effectX;
    private int effectY;
    private int leftX;
    private int leftY;
    private int leftW;
    private int leftH;
    private boolean renderLoopActive = false;
    private boolean isFirstFrame = false;
    protected int keyState = 0;
    public int keyPrev = 0;
    public int heroState = 0;
    public byte loginMode = -1;
    public byte loginServerIndex = -1;
    private boolean hasHeartbeat = false;
    public String accountId = "";
    public String password = "";
    public String selectedName = "";
    public String assignedName = "";
    public String assignedPassword = "";
    public String candidateName = "";
    public int[] keyCodes = new int[16];
    private boolean dataLoading = false;
    public String charName = "";
    public String charInfo = "";
    private WeaponSprite[] charSlots = null;
    private int playerCount = 0;
    private boolean frameDirty = false;
    private long lastFrameMillis = 0L;
    public boolean hasMenu = true;
    Thread connThread = null;
    boolean canNavigate = true;
    midlet[] resourceSlots = new midlet[40];
    int resourceCursor = 0;
    int pendingCount = 0;
    Vector pendingResources = new Vector<>();
    boolean hasInput = false;
    int clickX2 = -100;
    int clickY2 = -100;
    private byte iconSpacing = 2;
    private final String[] regionNames = {"\u5357\u5929\u95e8", "\u9b3c\u738b\u5be8", "\u6c34\u6676\u5bab",
            "\u706b\u7130\u5c71", "\u9ed1\u98ce\u6d1e"};
    private int animFrame = 0;
    private int touchX2 = -1;
    private int touchY2 = -1;
    public MainMidlet midlet;

    public MainCanvas(MainMidlet midlet) {
        setFullScreenMode(true);
        boolean debug = Tools.debugEnabled;
        this.midlet = midlet;
        instance = this;
    }

    public static void randomizeWaitTip() {
        int r1 = Tools.randomBelow(4);
        Tools.logDebug("MainCanvas getWaitTipTop , r1 = " + r1);
        lastMessage = (r1 == 0 ? GameConstants.tipMessages[Tools.randomBelow(GameConstants.tipMessages.length)] : WaitTips.lines[r1][Tools.randomBelow(WaitTips.lines[r1].length)]);
    }

    /**
     * Returns 0 when valid, 1 for an empty user name, 2 for an empty password,
     * 14/15 for a bad user name/password length and 16 when the passwords differ.
     */
    private int validateRegistration(String user, String p1, String p2) {
        int error = 16;
        if (user != null && user.length() != 0) {
            if (p1 != null && p1.length() != 0) {
                if (p2 != null && p2.length() != 0) {
                    if (user.length() < 4 || user.length() > 16) {
                        error = 14;
                    } else if (p1.length() < 4 || p1.length() > 16) {
                        error = 15;
                    } else if (p2.equals(p1)) {
                        error = 0;
                    }
                } else {
                    error = 2;
                }
            } else {
                error = 2;
            }
        } else {
            error = 1;
        }
        return error;
    }

    public static void drawPanelFrame(CanvasGraphics g, byte style) {
        if (style == 0) {
            if (isWideScreen) {
                drawTiledFrame(g, Tools.gapSmall + offsetX, Tools.rowHeight + offsetY, 111, Tools.panelWidth);
                drawTiledFrame(g, offsetX + 111 + 14, Tools.rowHeight + offsetY, 667, Tools.panelWidth);
                drawBoxPanel(g, offsetX + 15, offsetY + 66, 99, 344);
            } else {
                drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 111, Tools.panelWidth);
                drawTiledFrame(g, 111 + 14, Tools.rowHeight, 667, Tools.panelWidth);
                drawBoxPanel(g, 15, 66, 99, 344);
            }
        } else if (style == 1) {
            drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 88, Tools.panelWidth);
            drawTiledFrame(g, 88 + 7, Tools.rowHeight, 380, Tools.panelWidth);
            drawBoxPanel(g, 8, 45, 79, 230);
        }
    }

    public static void drawFrameSmall(CanvasGraphics g, int x, int y, int w1) {
        if (frameImage5 == null) {
            frameImage5 = Tools.loadVipImage("/res/pic/frame5.png");
        }
        g.setClipRect(x, y, w1, frameImage5.getHeight());
        g.drawImage(frameImage5, x, y, 20);
        Tools.clearScreen(g);
    }

    public static void drawTiledFrame(CanvasGraphics g, int x, int y, int w1, int h) {
        if (frameImage1 == null) {
            frameImage1 = Tools.loadVipImage("/res/pic/frame1.png");
        }
        g.setClipRect(x, y, 5, 5);
        Tools.drawImageRegion(g, frameImage1, 0, 0, 5, 5, x, y);
        g.setClipRect(x + 5, y, w1 - 10, 5);
        int sx = x + 5;
        int t1 = (w1 - 10) / 50;
        for (int w = 0; w < t1; ++w) {
            Tools.drawImageRegion(g, frameImage1, 5, 0, 50, 5, sx, y);
            sx += 50;
        }
        Tools.drawImageRegion(g, frameImage1, 5, 0, x + w1 - 5 - sx, 5, sx, y);
        g.setClipRect(x + w1 - 5, y, 5, 5);
        g.drawImageRegion(frameImage1, 59, 0, 5, 5, 0, x + w1 - 5, y, 0);
        g.setClipRect(x, y + 5, w1, h - 10);
        int tx2 = w1 / 30 + 1;
        int ty = (h - 10) / 30 + 1;
        int ppx = y + 5;
        int ppy = x;
        for (int j = 0; j < tx2; ++j) {
            for (int k1 = 0; k1 < ty; ++k1) {
                g.drawImageRegion(frameImage1, 5, 5, 30, 30, 0, ppy, ppx, 20);
                ppx += 30;
            }
            ppy += 30;
            ppx -= ty * 30;
        }
        g.setClipRect(x, y + h - 5, 5, 5);
        g.drawImageRegion(frameImage1, 0, 59, 5, 5, 0, x, y + h - 5, 0);
        g.setClipRect(x + 5, y + h - 5, w1 - 10, 5);
        int px = x + 4;
        int w2 = (w1 - 8) / 50 + 1;
        for (int i = 0; i < w2; ++i) {
            g.drawImageRegion(frameImage1, 5, 0, 50, 5, 0, px, y + h - 5, 20);
            px += 50;
        }
        g.setClipRect(x + w1 - 5, y + h - 5, 5, 5);
        Tools.drawImageRegion(g, frameImage1, 59, 59, 5, 5, x + w1 - 5, y + h - 5);
        Tools.clearScreen(g);
    }

    public static void fillRect(CanvasGraphics g, int x, int y, int w1, int h, int c) {
        g.setColor(c);
        g.drawRect(x, y, w1 - 1, h - 1);
    }

    public static void drawSoftKeys(CanvasGraphics g, String leftKey, String rightKey) {
        if (screenMode == 0) {
            g.setColor(16777215);
            if (isWideScreen) {
                g.drawString(leftKey, offsetX + 8 + 22, GameConstants.screenHeight - 22 + offsetY, 36);
                g.drawString(rightKey, GameConstants.screenWidth - 8 + offsetX - 22, GameConstants.screenHeight - 22 + offsetY, 40);
            } else {
                g.drawString(leftKey, 30, GameConstants.screenHeight - 22, 36);
                g.drawString(rightKey, GameConstants.screenWidth - 8 - 22, GameConstants.screenHeight - 22, 40);
            }
        } else if (screenMode == 1) {
            g.setColor(16777215);
            g.drawString(leftKey, 17, GameConstants.screenHeight - 12, 36);
            g.drawString(rightKey, GameConstants.screenWidth - 5 - 12, GameConstants.screenHeight - 12, 40);
        }
    }

    public static void drawDialog(CanvasGraphics g, String s, String sk1, String sk2) {
        Tools.clearScreen(g);
        if (screenMode == 0) {
            if (isWideScreen) {
                Tools.drawImageRegion(g, dialogImage, 0, 0, 400, 67, offsetX, offsetY);
                g.drawImageRegion(dialogImage, 0, 0, 400, 67, 2, offsetX + 400, offsetY + 0, 20);
                g.setColor(15120229);
                g.fillRect(offsetX + 0, offsetY + 67, 800, 480 - 139);
                g.setColor(2498851);
                g.fillRect(offsetX + 0, offsetY + 67, 10, 480 - 139);
                g.fillRect(offsetX + 800 - 10, offsetY + 67, 10, 480 - 139);
                Tools.drawImageRegion(g, dialogImage, 0, 67, 400, 72, offsetX + 0, offsetY + 60 + 348);
                g.drawImageRegion(dialogImage, 0, 67, 400, 72, 2, offsetX + 400, offsetY + 60 + 348, 20);
            } else {
                Tools.drawImageRegion(g, dialogImage, 0, 0, 400, 67, 0, 0);
                g.drawImageRegion(dialogImage, 0, 0, 400, 67, 2, 400, 0, 20);
                g.setColor(15120229);
                g.fillRect(0, 67, 800, 480 - 139);
                g.setColor(2498851);
                g.fillRect(0, 67, 10, 480 - 139);
                g.fillRect(800 - 10, 67, 10, 480 - 139);
                Tools.drawImageRegion(g, dialogImage, 0, 67, 400, 72, 0, 60 + 348);
                g.drawImageRegion(dialogImage, 0, 67, 400, 72, 2, 400, 60 + 348, 20);
            }
        } else if (screenMode == 1) {
            Tools.drawImageRegion(g, dialogImage, 0, 0, 240, 47, 0, 0);
            g.drawImageRegion(dialogImage, 0, 0, 240, 41, 2, 240, 0, 20);
            g.setColor(15120229);
            g.fillRect(0, 47, 480, 240 - 14);
            g.setColor(2498851);
            g.fillRect(0, 47, 4, 240 - 14);
            g.fillRect(480 - 4, 47, 4, 240 - 14);
            Tools.drawImageRegion(g, dialogImage, 0, 47, 240, 47, 0, 240 - 14 + 47);
            g.drawImageRegion(dialogImage, 0, 47, 240, 47, 2, 240, 240 - 14 + 47, 20);
        }
        int frameWidth = 800;
        int titleY = 10;
        if (screenMode == 0) {
            frameWidth = 800 - 19;
            titleY = isWideScreen ? 15 + offsetY : 15;
        } else if (screenMode == 1) {
            frameWidth = 480 - 8;
            titleY = 8;
        }
        if (isWideScreen) {
            drawTiledFrame(g, Tools.gapSmall + offsetX, Tools.rowHeight + offsetY, frameWidth, Tools.panelWidth);
        } else {
            drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, frameWidth, Tools.panelWidth);
        }
        Tools.clearScreen(g);
        g.setColor(16777215);
        g.drawString(s, canvasWidth >> 1, titleY, 17);
        drawSoftKeys(g, sk1, sk2);
    }

    private void onLoginReply(PacketReader reader) {
        dialogStep = 0;
        Tools.logDebug("--- recv Main Login -----");
        byte ret = reader.readByte();
        if (ret == 0) {
            byte errId = reader.readByte();
            if (errId == 0) {
                dialogStep = 3;
            }
            if (errId == 2) {
                dialogStep = 4;
            }
            if (errId == 3) {
                dialogStep = 5;
            }
            gameState = 1;
            Tools.logDebug("error msg = " + GameConstants.loginMessages[dialogStep - 1] + ", m_error = " + dialogStep);
            MessageDialog.getInstance().showOptions("\u5931\u8d25", null, GameConstants.loginMessages[dialogStep - 1], null);
            idleCounter = 0;
            Tools.logDebug("canvas login failed !!!");
            if (connection != null) {
                connection.stop();
            }
            return;
        }
        if (contactWebMode) {
            serverAddrUrl = reader.readString();
            accountName = reader.readString();
        } else {
            reader.skip(4);
        }
        Tools.logDebug("canvas read char !!");
        charSlots = null;
        playerCount = reader.readByte();
        this.charSlots = new WeaponSprite[6];
        for (int i = 0; i < playerCount; ++i) {
            if (charSlots[i] == null) {
                charSlots[i] = new WeaponSprite(context, 0);
            }
            charSlots[i].slotCount = reader.readInt();
            if (charSlots[i].slotCount > 0) {
                charSlots[i].roleName = reader.readString();
                charSlots[i].roleLevel = reader.readByte();
                charSlots[i].spare = reader.readByte();
                charSlots[i].roleJob = reader.readByte();
                charSlots[i].female = (reader.readByte() != 0);
                charSlots[i].quality = reader.readLong();
                charSlots[i].spareLong = reader.readLong();
                charSlots[i].durability = reader.readLong();
                charSlots[i].serverId = reader.readByte();
                charSlots[i].remainHours = reader.readInt() / 3600;
                charSlots[i].frameSize = 8;
                charSlots[i].rebuild();
            }
        }
        if (playerCount > 0) {
            charSlots[0].setCell(8, 32);
            Tools.logDebug("canvas go --0" + playerCount);
        }
        if (statusDialogStackPending || refreshOnLogin) {
            refresh2();
        }
        account.setUserInfo(accountId, password, selectedName, autoLogin2 ? 1 : 0, iconSpacing);
        Tools.logDebug("canvas go GAME_SELCHAR--1");
        if (canNavigate) {
            Tools.logDebug("canvas go GAME_SELCHAR--2");
            canNavigate = false;
            isFirstFrame = false;
            heartBeatCounter = 0;
            hasHeartbeat = true;
            if (loginMode == 0 || loginMode == 2) {
                Tools.logDebug("canvas go GAME_SELCHAR--3");
                gameState = 10;
                idleCounter = 0;
                listOffset = 0;
            } else if (loginMode == 1) {
                Tools.logDebug("canvas go GAME_SELCHAR--4");
                playerCount = 0;
                startCharCreate();
            }
        } else if (gameState == 11) {
            isFirstFrame = true;
            createStartTime = System.currentTimeMillis();
            if (connecting) {
                sendAccountRequest((charSlots[lastHeroIndex].slotCount));
            } else {
                sendAccountRequest((charSlots[idleCounter].slotCount));
            }
            canNavigate = true;
        } else if (gameState == 13) {
            Tools.logDebug("------canvas req createchar charname = " + createdRoleName);
            canNavigate = true;
            isFirstFrame = true;
            createStartTime = System.currentTimeMillis();
            int v = (genderIndex == 0) ? (headIndex * 2 - 1) : (headIndex * 2);
            if (!contactCsMode) {
                showStatus("\u89d2\u8272\u521b\u5efa\u4e2d...\uff0c\u6210\u529f\u540e\u5c06\u8fdb\u5165\u9b54\u4e0e\u9053\u7684\u4ed9\u4fa0\u4e16\u754c\u4e2d");
            } else {
                showStatus("\u89d2\u8272\u521b\u5efa\u4e2d...\uff0c\u6210\u529f\u540e\u5c06\u8fdb\u5165\u4ed9\u9b54\u5947\u4fa0\u7684\u4e16\u754c\u4e2d");
            }
            sendCreateChar(createdRoleName, v, roleIndex);
        }
    }

    // Packet layout: slot byte, name length (short), name chars, header, model, then a trailing 2
    private void sendCreateChar(String name, int header, int modelIdx) {
        GameEngine.sendBuffer[0] = charSlot;
        int uc = name.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, 0 + 1, uc);
        Tools.writeStringRaw(GameEngine.sendBuffer, 0 + 1 + 2, name);
        int off = 1 + 2 + uc;
        GameEngine.sendBuffer[off++] = (byte) header;
        GameEngine.sendBuffer[off++] = (byte) modelIdx;
        GameEngine.sendBuffer[off++] = 2;
        connection.sendPacket(3, GameEngine.sendBuffer, off);
    }

    private void onResourceReceived(byte[] data, int length) {
        short code = Tools.readShort(data, 0);
        String str = Tools.readString(data, 2, (int) code);
        int prefixLen = code + 2;
        Tools.logDebug("ge recv a get res, str = " + str);
        pendingResources.removeElement(str);
        String assetPath = str.substring(str.indexOf("res/n5800") + "res/n5800".length());
        if (isWithinResourceFolder(assetPath)) {
            account.saveResource(assetPath, data, prefixLen, length - prefixLen);
            synchronized (RmsStore.buffer) {
                for (int i = 0; i < resourceSlots.length; i++) {
                    midlet channel = resourceSlots[i];
                    if (channel != null && channel.getName().equals(assetPath)) {
                        channel.write(data, prefixLen, length - prefixLen);
                        resourceSlots[i] = null;
                        this.pendingCount--;
                    }
                }
            }
        } else {
            Tools.logDebug("ge skip res outside resource folder, str = " + str);
        }
        if (pendingResources.size() >= 1) {
            this.fetchResource((String) pendingResources.elementAt(0));
        }
    }

    private static boolean isWithinResourceFolder(String path) {
        String[] parts = path.split("[/\\\\]");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("..")) {
                return false;
            }
        }
        return true;
    }
}
