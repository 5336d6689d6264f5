/*
 * Runs the whole login side of the game on one canvas. A render thread (run) computes each frame's
 * key edges, advances the byte state machine in gameState through updateState, and draws the
 * matching screen through render2. The network clients deliver replies to handlePacket and
 * connection events to handleNetworkEvent. The states cover the splash (5), the title (1, 18, 19),
 * the pages of drawHelpScreen and drawScorePanel (2, 3), the server list (7), hero selection (10)
 * and creation (6), and the waiting screens (11 to 17); in state 25 GameEngine takes over updating
 * and drawing. Requests are built in the shared GameEngine.sendBuffer and sent on loginConnection
 * (account server) or connection (game server). Most entry points only set gameState and open a
 * connection, and the connected event then sends the request that state needs, while dialogStep,
 * heroState and touchX2/touchY2 decide who gets each frame's input.
 */
package unnamed;

import android.graphics.Matrix;
import android.os.Message;
import java.util.Calendar;
import java.util.Vector;

import util.MainMidlet;

/**
 * Login/title screen canvas. It drives a state machine on gameState, turns raw key codes into bit
 * flags in keyState, routes incoming packets by message id, and draws list items for the title,
 * role-creation and role-select screens.
 * <p>
 * Login, registration and guest-entry screen: builds the request packets, handles the server
 * replies and draws the shared dialog frames for each layout mode.
 */
public class MainCanvas extends TouchKeyView implements BattleRenderer, SlotDrawer, Runnable {

    /**
     * Handshake id that sendLoginHandshake sends on the account connection. prepareTitle sets it
     * to 180 when isQQHall is set and to 48 otherwise, so the value depends on the build, not on
     * the screen.
     */
    public static int itemHeight;
    /**
     * When set, the title shows three tappable slot icons whose index becomes iconSpacing,
     * loadTitleResources loads the titleDL images, and initLayout picks the action codes {0, 1,
     * 3}. Both registration paths then force iconSpacing to 2 before registering.
     */
    public static boolean accountEnabled;
    /**
     * Read only by initLayout, where it selects the five action codes {4, 0, 1, 2, 3} when
     * accountEnabled and isQQHall are both off.
     */
    public static boolean isAltMode;
    /**
     * Login variant flag. sendLoginByState then sends accountLoginName/accountLoginPassword,
     * validateAccount skips its local checks, and the start, back and option taps go to the
     * midlet's accountLogin handlers.
     */
    public static boolean accountLoginMode;
    /**
     * Login variant flag. sendLoginByState then sends mdnLoginName/mdnLoginPassword, and the
     * start, back and option taps go to the midlet's contactDetail handlers.
     */
    public static boolean contactDetail;
    /**
     * Login variant flag. sendNamedLogin is used, the title loads the coverJ7 images,
     * drawScorePanel shows the support lines, and role creation shows its own wait text.
     */
    public static boolean contactCsMode;
    /**
     * When set, a successful login reply carries two extra strings that are read into
     * serverAddrUrl and accountName, the brand image is drawn on the title, and the action list
     * offers codes 9 and 10.
     */
    public static boolean contactWebMode;
    /**
     * flagN and flagO select the alternate title layouts (init3GTitleLayout1/2). With either one
     * set, both the title drawing and its input handler depend on whether the account store holds
     * a user name.
     */
    public static boolean flagN;
    public static boolean flagO;
    /**
     * 黑底启动画面
     */
    public static boolean flagP;
    /**
     * 白底启动画面
     */
    public static boolean emptyLoginMode;
    public static boolean statusDialogPending;
    /**
     * Account server addresses. getServerAddress indexes this array with accountType whenever
     * isQQHall is off, so accountType must lie within its bounds.
     */
    public static String[] serverNames;
    public static byte accountType;
    /**
     * Set by the constructor to the latest canvas and returned by getInstance; static helpers such
     * as draw use it to reach instance methods.
     */
    static MainCanvas instance;
    public static byte serverMode;
    public static boolean connTimeoutPending;
    public static boolean connRetryScheduled;
    /**
     * frame5.png, loaded by drawFrameSmall on first use and then kept for every later highlight.
     */
    static Picture frameImage5;
    public static int headSpinLimit;
    public static int cacheLimitValue;
    public static int phoneStatusTagLimit;
    public static boolean busyFlag;
    public static boolean dialogCommand;
    public static boolean autoRestoreMainAuth;
    public static boolean flagBa;
    public static boolean autoLoginFlag;
    // Display settings 82-89 (DisplaySettingsPage, GameEngine setting replies, RoleSprite).
    public static byte displayCount;
    public static boolean showNameTag;
    public static boolean showTitles;
    public static boolean showRideEquip;
    public static boolean hideOtherArmor;
    public static boolean showEffects;
    // Build and scene flags the engine and shop read (exit menu, dungeon exit, pay channels).
    public static boolean hideHomepage;
    public static boolean inDungeon;
    public static boolean inTeamDungeon;
    public static boolean isQQChannel;
    public static boolean isTencentPay;
    public static boolean is91Channel;
    public static boolean isTBaoChannel;
    public static boolean isBaoruanChannel;
    public static boolean isUcChannel;
    public static boolean isHuaweiChannel;
    public static boolean isLeQuanChannel;
    public static boolean IS_AS_PAD_ALREADY;
    /**
     * Bar image shared by every dialog-frame drawer. loadTitleResources loads frame_hollow.png on
     * wide screens and frame.png otherwise, so those drawers need it to have run first.
     */
    private static Picture dialogImage;
    private static boolean soulClear;
    public static boolean pickupClear;
    public static boolean luaHideTg;
    /**
     * 绘制区域X偏移
     */
    public static int offsetX;
    /**
     * 绘制区域Y偏移
     */
    public static int offsetY;
    /**
     * 屏幕宽度
     */
    public static int screenWidth;
    /**
     * 屏幕高度
     */
    public static int screenHeight;
    public static int pageClipH;
    public static int graphicsTransY;
    public static boolean forcePaletteMode;
    public static float fontSizeScale;
    public static float screenRotation;
    /**
     * Target frame length in milliseconds for run. initLayout replaces the initial 50 with 80 for
     * layouts 0 and 1.
     */
    private static int frameDelay = 50;
    /**
     * 渠道代码
     */
    public static String channelCode = "MDN73";
    /**
     * Written as a short into the login and guest packets. sendRegister also splits it, OR-ing its
     * low four bits into one byte and sending the rest shifted right by 4, and sendFeedback puts
     * it in the system-mail header.
     */
    public static byte channelId = 1;
    /**
     * 客户端版本号
     */
    public static String clientVersion = "2.12";
    public static int clientBuild = 1;
    /**
     * Written as a short into every login, registration and guest packet and into the system-mail
     * header of sendFeedback. initLayout sets it per layout and wide-screen phase (110 to 114), so
     * the screen variant changes the value the server receives.
     */
    private static byte buttonRowY = 110;
    /**
     * Trailing length-prefixed string of the registration, guest, quick-registration, login and
     * full-registration packets.
     */
    public static String lastMessage2 = "";
    public static boolean isWideScreen = false;
    /**
     * Selects one of three wide-screen coordinate and image sets (0, 1, 2). Any other value leaves
     * those wide-screen branches unassigned, so they keep their previous values or stay null.
     */
    public static byte phaseByte = 0;
    /**
     * 0 selects the large coordinate set and 1 the small one. Most drawing and hit-test code here
     * does nothing for any other value.
     */
    public static byte layoutMode = 0;
    /**
     * Hall mode. Game and account addresses come from savedName, server levels are read as ints,
     * handshakes use the 13-byte frame, and registration is never sent.
     */
    public static boolean isQQHall = false;
    public static boolean isQQHallLogo = false;
    /**
     * In hall-logo mode the start and back areas act only while this is set; otherwise they show a
     * wait toast.
     */
    public static boolean loginPending = false;
    /**
     * serverAddrUrl and accountName are read from the login reply only in contactWebMode.
     */
    public static String serverAddrUrl = "";
    public static String accountName = "";
    /**
     * Address string parsed for both connections in hall mode, and returned by getServerAddress
     * there.
     */
    public static String savedName = "";
    /**
     * Credentials for sendLogin, which sendLoginByState uses in hall mode when isQQHallLogo is
     * off.
     */
    public static String accountName2 = "";
    public static String accountPass = "";
    /**
     * accountName3, accountPassword and accountEmail are the first three strings of
     * sendFullRegister.
     */
    public static String accountPassword = "";
    public static String accountEmail = "";
    public static String accountName3 = "";
    public static boolean autoLogin = false;
    /**
     * The account*, mdn*, avatar*, testLoginPassword, emptyLogin* and chatText fields below are
     * the string payloads of the alternative login variants that sendLoginByState chooses between.
     */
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
    // 进度条位置与尺寸
    public static int panelWidth = 380;
    public static int panelHeight = 145;
    /**
     * The loading screens draw the bar at x panelHeight and y panelWidth with width buttonWidth.
     * wait.png holds the empty strip in its top buttonHeight rows and the fill strip just below
     * it.
     */
    public static int buttonWidth = 510;
    public static int buttonHeight = 35;
    /**
     * Current wait tip, chosen at random by randomizeWaitTip and shown on the loading screens.
     */
    public static String lastMessage = "";
    /**
     * frame1.png, the tile source for drawTiledFrame, loaded on first use.
     */
    static Picture frameImage1 = null;
    /**
     * Music toggle. It is stored in the account record as level 1 or 0, and prepareTitle and
     * goMainMenu restore it from there.
     */
    public static boolean autoLogin2 = false;
    /**
     * Number of visible server rows on the list screen and the page size given to the scroll bar.
     * initLayout sets 8, 9 or 11 on wide layout-0 screens, 8 on normal ones and 7 on layout 1.
     */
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
    /**
     * Role descriptions, indexed by roleIndex - 1 in the role-creation info panel.
     */
    private static String[] sectDescriptions = {"\u91d1\u7cfb\u95e8\u6d3e\u5584\u4e8e\u7528\u6756\uff0c\u62e5\u6709\u6280\u80fd\u7eda\u4e3d\u7684\u6cd5\u5e08\u5a01\u80fd\uff0c\u80fd\u591f\u5c01\u5370\u654c\u4eba\u6cd5\u672f\u3002\u514b\u5236\u6728\u7cfb\u3002",
            "\u6728\u7cfb\u95e8\u6d3e\u5584\u4e8e\u7528\u722a\uff0c\u62e5\u6709\u5341\u6b65\u4e00\u6740\u7684\u523a\u5ba2\u672c\u9886\uff0c\u80fd\u591f\u5bf9\u654c\u4eba\u4e0b\u6bd2\u3002\u514b\u5236\u571f\u7cfb\u3002",
            "\u6c34\u7cfb\u95e8\u6d3e\u5584\u4e8e\u7528\u5251\uff0c\u62e5\u6709\u4ed9\u98ce\u9053\u9aa8\u822c\u7684\u9053\u58eb\u98ce\u91c7\uff0c\u80fd\u591f\u4f7f\u654c\u4eba\u6df7\u4e71\u3002\u514b\u5236\u706b\u7cfb\u3002",
            "\u706b\u7cfb\u95e8\u6d3e\u5584\u4e8e\u7528\u67aa\uff0c\u62e5\u6709\u795e\u79d8\u83ab\u6d4b\u7684\u5deb\u5e08\u98ce\u8303\uff0c\u80fd\u591f\u4f7f\u654c\u4eba\u660f\u7761\u3002\u514b\u5236\u91d1\u7cfb\u3002",
            "\u571f\u7cfb\u95e8\u6d3e\u5584\u4e8e\u7528\u5200\uff0c\u62e5\u6709\u575a\u97e7\u4e0d\u5c48\u7684\u6218\u58eb\u6bc5\u529b\uff0c\u80fd\u591f\u4f7f\u654c\u4eba\u77f3\u5316\u3002\u514b\u5236\u6c34\u7cfb\u3002"};
    protected Thread loopThread;
    /**
     * Time of the last key press. canProcessInput requires at least 200 ms to have passed since
     * it.
     */
    public long lastInputTime;
    /**
     * Persistent account record, created by loadAccount. It holds the user name, password,
     * nickname (used as the remembered server), level (music flag) and serverId (iconSpacing).
     */
    public RmsStore account;
    /**
     * Fill width of the loading bar on the update, version and login screens. It grows by 8 on
     * each drawn frame and wraps at the bar width, and the three screens share it.
     */
    public int lineCount;
    public int createStep;
    public int loginMinute;
    public long startTime;
    /**
     * Servers from the last list reply, or the single entry from a guest reply. Every server index
     * in this class points into it, so it must be filled before the list or login code runs.
     */
    public TextEntry[] serverList;
    /**
     * Counts drawn frames; render2 increments it once per call.
     */
    public int pageIndex;
    /**
     * Current screen state. updateState and render2 both switch on it, and the reply and network
     * handlers move it between screens.
     */
    public byte gameState;
    /**
     * Time the splash started; state 5 moves to the main menu 3000 ms after it.
     */
    public long lastTickTime;
    /**
     * wait.png, the two-strip loading bar image.
     */
    public Picture bgImage;
    /**
     * frame9.png, loaded lazily by drawFrameBarAlt.
     */
    public Picture bgImage2;
    /**
     * Left-side portrait drawn by drawLoginPanel and loaded there on first use according to screen
     * size.
     */
    public Picture backgroundImage;
    /**
     * True once the account connection reported connected in a state that sends the handshake. The
     * entry points send their request at once when it is set and call createAccConn otherwise.
     */
    boolean isNetConnected;
    /**
     * Input dialog currently shown, if any. handleDialogAction and handleRegisterCheck read its
     * fields and clear it.
     */
    public InputDialog chatSession;
    int btnHeight;
    /**
     * Touch-feedback animation that drawClickButton draws on top of every screen.
     */
    Animation clickButton;
    /**
     * Set by connectSelectedServer. While it is true, handleRoleSelect calls beginLogin() instead
     * of handling the slots, and a state-11 login reply enters with lastHeroIndex rather than
     * idleCounter.
     */
    public boolean connecting;
    /**
     * Action code for each row of the title list. The code decides both what a tap on the row does
     * and which strip of title.png labels it.
     */
    public int[] actionCodes;
    /**
     * Current selection: the server index on the list screen and the hero slot on the selection
     * screen. Several reset paths set it back to 0.
     */
    private int idleCounter;
    Picture backgroundImage2;
    /**
     * Frames per second as measured by run.
     */
    long fps;
    /**
     * Scroll bar that receives the pointer y on every move.
     */
    ScrollBar gameHandler;
    /**
     * Button group that setPointerHandler stores; it gets pointer presses and its scroll bar
     * becomes gameHandler.
     */
    ButtonGroup pointerHandler;
    InfoWidget createHeroWidget;
    InfoWidget menuWidget2;
    InfoWidget userRegWidget;
    /**
     * Top-left of the title action list. initLayout and the 3G layouts lift createWidgetY by one
     * row pitch for each action beyond three.
     */
    int createWidgetX;
    int createWidgetY;
    /**
     * cellWidth is the row pitch of the action list, while cellHeight and cellGap are the width
     * and height of each row's hit area, as pollEvent uses them in state 1.
     */
    int cellWidth;
    int cellHeight;
    int cellGap;
    /**
     * heroX/heroY with heroRowHeight, heroRowWidth and heroRowGap give the origin, pitch, width
     * and hit height of the three state-4 rows.
     */
    int heroX;
    int heroY;
    int heroRowHeight;
    int heroRowWidth;
    int heroRowGap;
    /**
     * Role-creation panel origin; its first row sits one selectRowHeight below selectY.
     */
    int selectX;
    int selectY;
    /**
     * Row pitch of the role-creation panel and of the list line built from it.
     */
    int selectRowHeight;
    /**
     * Width of the role-creation rows, used both for their hit areas and for the frame bars drawn
     * under them.
     */
    int panelBaseY;
    /**
     * Role choice in creation, kept within 1..5. It indexes sectDescriptions, regionNames and the
     * preview and effect arrays, so 0 would fall outside them.
     */
    private byte roleIndex;
    /**
     * Head choice in creation, kept within 1..4. Combined with gender it gives the head codes 1..8
     * sent with the create request.
     */
    private byte headIndex;
    /**
     * 0 for male and any other value for female; initAnimations starts it at 1.
     */
    private byte genderIndex;
    /**
     * Role name entered in creation and sent by sendCreateChar.
     */
    private String createdRoleName;
    /**
     * Start of the current 30-second wait window in states 11, 13 and 14, and the start time of
     * role-creation loading.
     */
    private long createStartTime;
    /**
     * Set once by prepareTitle. Every new game connection is started only while it is true.
     */
    private boolean connectPending;
    /**
     * Frames counted since the last heartbeat while isFirstFrame is set.
     */
    private int heartBeatCounter;
    /**
     * Frames between heartbeats: 250 from initTitle, then whatever the last heartbeat reply
     * carried.
     */
    private int heartbeatValue;
    /**
     * Account server connection. It is null when closed, and createAccConn opens a new one only
     * when it is null.
     */
    NetClient loginConnection;
    /**
     * Game server connection. Each login path stops the previous one before replacing it.
     */
    private NetClient connection;
    /**
     * Game engine, created when the world is entered and dropped by the reset methods; many dialog
     * and packet paths need it to be non-null.
     */
    private GameEngine context;
    private MailForm feedbackForm;
    private ChatInputForm chatInputForm;
    private ChatDialog loginListener;
    private ChargeCardScreen infoPanel;
    private int scrollOffset;
    /**
     * 0 means no message box is open, and a positive value names the box that currently owns
     * input. Role selection uses -1 after closing a box.
     */
    private int dialogStep;
    /**
     * Splits dialog 101 into two prompts. handleRegisterReply and createNewRoleDialog clear it,
     * which selects the suggested-account prompt of a failed registration.
     */
    private boolean pendingRequestFlag;
    private boolean gameReady;
    /**
     * True while the role-selection popup menu is open and owns input.
     */
    private boolean effectShown;
    /**
     * Set by any matching hitTest. resetTouchHit clears it together with the stored point.
     */
    private boolean touchHit;
    /**
     * Slot the role being created will take; initAnimations sets it to playerCount.
     */
    private byte charSlot;
    /**
     * Page selector moved by the state-3 keys and clamped to 0..2. drawHelpScreen shows its first
     * page only when it is 1.
     */
    private int loginStep;
    /**
     * First visible row of the server list, or first visible slot of role selection.
     */
    private int listOffset;
    /**
     * Title cover, chosen by contact mode and screen size in loadTitleResources.
     */
    private Picture bgImage3;
    /**
     * title.png, with one label strip per action code: 41 px high in layout 0 and 29 px in layout
     * 1.
     */
    private Picture titleImage;
    /**
     * titleBar.png. In layout 0 the normal button is at y 0 and the focused one at y 41.
     */
    private Picture buttonImage;
    private Picture frameLayer;
    private Picture avatarLayer;
    private Picture brandTitleImage;
    private Picture downloadTitleImage;
    private Picture downloadHookImage;
    /**
     * voice.png, two side-by-side halves for music on and off. Its width also places the toggle,
     * so initLayout needs it loaded.
     */
    private Picture buttonLayer;
    /**
     * Splash logo drawn in state 5.
     */
    private Picture cursorImage;
    /**
     * Start button image, with the normal state on top and the pressed state leftH pixels below.
     */
    private Picture coverStartImage;
    /**
     * Close button image, drawn at (boxWidth, boxHeight) with its pressed state closeH pixels
     * down.
     */
    private Picture buttonImage2;
    private Picture arrowImage;
    private Picture arrowImage2;
    /**
     * frame8.png for drawFrameBar. loadTitleResources loads it, and drawFrameBar reloads it on
     * demand after releaseResources cleared it.
     */
    private Picture arrowImage3;
    /**
     * frame3.png for drawFrameBarBottom, which does not load it itself.
     */
    private Picture checkImage;
    private Picture dialogImage2;
    /**
     * Head portrait cache: slot n - 1 holds head n.png for the codes 1..8.
     */
    private Picture[] buttonImages;
    /**
     * Role preview layers, ten of each. Indices 0..4 load the btmb/btmw sets and 5..9 the
     * btfb/btfw sets, picked by gender and roleIndex.
     */
    private Animation[] heroSlots;
    private Animation[] listSlots;
    /**
     * Two skill effects per role, indexed by (roleIndex - 1) * 2 plus 1 in the second half of the
     * animFrame cycle.
     */
    private Animation[] effectAnims;
    /**
     * Shadow drawn under the role preview.
     */
    private Animation panelAnim;
    private Picture castBgImage;
    /**
     * boxX/boxY place the server name text, while boxWidth/boxHeight are the x and y of the close
     * button, whose size is closeW by closeH.
     */
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int closeW;
    private int closeH;
    /**
     * Top-left corner of the music toggle.
     */
    private int btnX;
    private int btnY;
    /**
     * True while the version-update prompt is showing; role selection then routes keys to
     * onLoginStatus.
     */
    private boolean hasVersionInfo;
    private boolean forcedUpdate;
    private String downloadUrl;
    /**
     * Set once a server list has arrived. Start and back then go straight to the list instead of
     * asking the account server again.
     */
    private boolean enterGameAfterLogin;
    /**
     * Hero slot chosen before connecting; the state-11 login reply sends the enter request for it.
     */
    private byte lastHeroIndex;
    /**
     * Set when the world is entered. It turns the no-network error into a re-login choice and lets
     * dialog 8 reconnect once.
     */
    private boolean canEnter;
    /**
     * Scale matrix for scaled drawing, built once.
     */
    private Matrix backgroundMatrix;
    /**
     * actionTable is the title list, buttonPanel holds the role-creation rows and userButtons the
     * three state-4 rows.
     */
    private ListLine actionTable;
    private ListLine buttonPanel;
    private ListLine userButtons;
    /**
     * Account input rows: startY is the x of both rows, startX the y of the account row and frameX
     * the y of the password row, each buttonW by buttonH.
     */
    private int startX;
    private int startY;
    private int frameX;
    private int buttonW;
    private int buttonH;
    /**
     * Top-left of the titleInput image behind the two input rows.
     */
    private int avatarX;
    private int avatarY;
    /**
     * Top-left of the server box image.
     */
    private int frameX2;
    private int frameY;
    /**
     * First slot icon position and spacing; the cursor image moves iconStep pixels per slot.
     */
    private int iconX;
    private int iconY;
    private int iconStep;
    /**
     * inputHeight and hintX are the x and y of the titleDLHook image.
     */
    private int inputHeight;
    private int hintX;
    /**
     * Position of the brand image in contactWebMode.
     */
    private int effectX;
    private int effectY;
    /**
     * Hit area of the start button and the size of the region drawn from its image.
     */
    private int leftX;
    private int leftY;
    private int leftW;
    private int leftH;
    /**
     * Keeps run looping; stopRenderThread clears it.
     */
    private boolean renderLoopActive = false;
    /**
     * Enables heartbeat counting in updateState. It is set after entering the world or while
     * waiting on a game connection, and every reset path clears it.
     */
    private boolean isFirstFrame = false;
    /**
     * Bits of the keys currently held. onKeyDown sets them, while onKeyUp and resetPointer clear
     * them.
     */
    protected int keyState = 0;
    /**
     * keyState as it was on the previous frame, kept for edge detection.
     */
    public int keyPrev = 0;
    /**
     * Keys that went down this frame. layoutButtons and checkTouchArea may replace it with a
     * single confirm or back bit.
     */
    public int heroState = 0;
    /**
     * Decides how the next server list is used: 0 and 1 show the list, 2 logs into the remembered
     * server, and the initial -1 does neither.
     */
    public byte loginMode = -1;
    /**
     * Chooses the registration-reply path: 1 continues to login without saving, 0 saves the
     * credentials first.
     */
    public byte loginServerIndex = -1;
    private boolean hasHeartbeat = false;
    public String accountId = "";
    public String password = "";
    /**
     * Name of the remembered or chosen server. beginLogin replaces it with the matched entry's
     * exact name, and it is saved as the account nickname.
     */
    public String selectedName = "";
    /**
     * Account suggested by a failed registration, used if the player accepts dialog 101.
     */
    public String assignedName = "";
    public String assignedPassword = "";
    /**
     * Role name suggested by a failed creation.
     */
    public String candidateName = "";
    /**
     * Sixteen shortcut key codes, copied to engine settings 57..72 by saveKeyCodes.
     */
    public int[] keyCodes = new int[16];
    /**
     * False until the connected event arrives; until then the loading screens show a connecting
     * label.
     */
    private boolean dataLoading = false;
    /**
     * charName is the first status line under the loading bar and charInfo the second.
     */
    public String charName = "";
    public String charInfo = "";
    /**
     * Role sprites from the last login reply. The array always has six entries, of which the first
     * playerCount are filled.
     */
    private WeaponSprite[] charSlots = null;
    /**
     * Number of roles the account has, as read from the login reply and raised by each successful
     * create.
     */
    private int playerCount = 0;
    private boolean frameDirty = false;
    private long lastFrameMillis = 0L;
    /**
     * True while a keep-alive thread object is held.
     */
    public boolean hasMenu = true;
    Thread connThread = null;
    /**
     * Chooses how the next login reply is used. When true it opens role selection or creation, and
     * when false it acts on gameState 11 or 13. beginLogin(), beginReconnect and the first reply
     * clear it, while the resets and the state-11/13 branches set it.
     */
    boolean canNavigate = true;
    /**
     * Receivers waiting for downloaded resources, matched by file name when packet 149 arrives.
     */
    ResourceReceiver[] resourceSlots = new ResourceReceiver[40];
    int resourceCursor = 0;
    /**
     * Number of receivers still waiting; each delivered file lowers it.
     */
    int pendingCount = 0;
    // the resource task that the game engine waits for (DownloadManager)
    public int updateTaskId;
    /**
     * Resource names still to fetch. One is requested after each reply arrives.
     */
    Vector pendingResources = new Vector<>();
    /**
     * True between a key down and the next key up; canProcessInput requires it.
     */
    boolean hasInput = false;
    /**
     * Where the click animation is drawn; -100 starts it off screen.
     */
    int clickX2 = -100;
    int clickY2 = -100;
    /**
     * Last byte of the login packets (0..2). The slot icons set it, and it is stored in the
     * account record as serverId.
     */
    private byte iconSpacing = 2;
    /**
     * Labels shown by slot 103 in role creation, indexed by roleIndex - 1.
     */
    private final String[] regionNames = {"\u5357\u5929\u95e8", "\u9b3c\u738b\u5be8", "\u6c34\u6676\u5bab",
            "\u706b\u7130\u5c71", "\u9ed1\u98ce\u6d1e"};
    /**
     * Frame counter of the role preview, cycling through 0..59.
     */
    private int animFrame = 0;
    /**
     * Last pointer position for hitTest; -1 means there is no point or it was already consumed.
     */
    private int touchX2 = -1;
    private int touchY2 = -1;
    public MainMidlet midlet;
    /**
     * Local hour and minute at the time the title was prepared.
     */
    public int loginHour;
    public static float backgroundScaleX;
    public static boolean pointerPending;
    private static boolean pointerReleased;
    private static boolean pointerDragged;
    public static boolean useScaledBackground;
    public static float backgroundScaleY;

    public static int pointerX;
    public static int pointerY;
    /**
     * Outward shift (0..2) of the role-creation arrows, advanced on every drawItemIn call in state
     * 6.
     */
    public static int tipOffset;
    public static int cursorX;
    public static int cursorY;


    /**
     * Only stores the midlet and publishes this canvas through instance. Layout, images, the
     * account record and the account connection are set up by initTitle, not here.
     */
    public MainCanvas(MainMidlet midlet) {
        setFullScreenMode(true);
        boolean debug = Tools.debugEnabled;
        this.midlet = midlet;
        instance = this;
    }

    /**
     * Picks a tip set from 0..3 at random: 0 draws from GameConstants.tipMessages and 1..3 from
     * the matching row of WaitTips.lines, so that table needs at least four non-empty rows.
     */
    public static void randomizeWaitTip() {
        int tipSet = Tools.randomBelow(4);
        Tools.logDebug("MainCanvas getWaitTipTop , r1 = " + tipSet);
        lastMessage = (tipSet == 0 ? GameConstants.tipMessages[Tools.randomBelow(GameConstants.tipMessages.length)] : WaitTips.lines[tipSet][Tools.randomBelow(WaitTips.lines[tipSet].length)]);
    }

    /**
     * Returns 0 when valid, 1 for an empty user name, 2 for an empty password,
     * 14/15 for a bad user name/password length and 16 when the passwords differ.
     */
    private int validateRegistration(String user, String pass, String confirmPassword) {
        // Starts at 16 because the only case no branch assigns, a confirmation that differs from
        // the password, must return 16.
        int error = 16;
        if (user != null && user.length() != 0) {
            if (pass != null && pass.length() != 0) {
                if (confirmPassword != null && confirmPassword.length() != 0) {
                    // Lengths are checked only once all three fields are present; for example,
                    // user "abc" with matching passwords gives 14.
                    if (user.length() < 4 || user.length() > 16) {
                        error = 14;
                    } else if (pass.length() < 4 || pass.length() > 16) {
                        error = 15;
                    } else if (confirmPassword.equals(pass)) {
                        error = 0;
                    }
                } else {
                    // An empty confirmation also reports 2, the same code as an empty password.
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

    /**
     * Draws a two-column panel. Style 0 draws the large layout, shifted by offsetX/offsetY on wide
     * screens, and style 1 the small one, each with a bordered box inside the left column; other
     * styles draw nothing.
     */
    public static void drawPanelFrame(CanvasGraphics g, byte style) {
        if (style == 0) {
            if (isWideScreen) {
                drawTiledFrame(g, Tools.gapSmall + offsetX, Tools.rowHeight + offsetY, 111, Tools.panelWidth);
                // The second column starts 14 px after the 111-px first column.
                drawTiledFrame(g, offsetX + 111 + 14, Tools.rowHeight + offsetY, 667, Tools.panelWidth);
                drawBorderedBox(g, offsetX + 15, offsetY + 66, 99, 344);
            } else {
                drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 111, Tools.panelWidth);
                drawTiledFrame(g, 111 + 14, Tools.rowHeight, 667, Tools.panelWidth);
                drawBorderedBox(g, 15, 66, 99, 344);
            }
        } else if (style == 1) {
            // The small layout uses an 88-px first column and a 380-px second one that starts 7 px
            // after it.
            drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 88, Tools.panelWidth);
            drawTiledFrame(g, 88 + 7, Tools.rowHeight, 380, Tools.panelWidth);
            drawBorderedBox(g, 8, 45, 79, 230);
        }
    }

    /**
     * Draws the selection highlight: frame5.png clipped to w1 pixels wide and its own height, then
     * clears the clip so later drawing is not confined.
     */
    public static void drawFrameSmall(CanvasGraphics g, int x, int y, int w1) {
        if (frameImage5 == null) {
            frameImage5 = Tools.loadVipImage("/res/pic/frame5.png");
        }
        g.setClipRect(x, y, w1, frameImage5.getHeight());
        g.drawImage(frameImage5, x, y, 20);
        Tools.resetClip(g);
    }

    /**
     * Builds a frame of any size from frame1.png: 5x5 corners, top and bottom edges tiled from
     * 50-px pieces and a body tiled from 30x30 pieces, each part drawn under its own clip so the
     * last tile is cut to size. For example, w1 111 gives two full top tiles and a 1-px remainder.
     */
    public static void drawTiledFrame(CanvasGraphics g, int x, int y, int w1, int h) {
        if (frameImage1 == null) {
            frameImage1 = Tools.loadVipImage("/res/pic/frame1.png");
        }
        g.setClipRect(x, y, 5, 5);
        Tools.drawImageRegion(g, frameImage1, 0, 0, 5, 5, x, y);
        g.setClipRect(x + 5, y, w1 - 10, 5);
        int sx = x + 5;
        // Number of full 50-px top tiles that fit between the corners; the call after the loop
        // fills whatever width is left.
        int t1 = (w1 - 10) / 50;
        for (int w = 0; w < t1; ++w) {
            Tools.drawImageRegion(g, frameImage1, 5, 0, 50, 5, sx, y);
            sx += 50;
        }
        Tools.drawImageRegion(g, frameImage1, 5, 0, x + w1 - 5 - sx, 5, sx, y);
        g.setClipRect(x + w1 - 5, y, 5, 5);
        // Top-right corner, taken from x 59 of the source.
        g.drawImageRegion(frameImage1, 59, 0, 5, 5, 0, x + w1 - 5, y, 0);
        g.setClipRect(x, y + 5, w1, h - 10);
        // The body tile counts are rounded up by one and the clip trims the overhang; for example,
        // w1 111 and h 100 give 4 columns of 4 rows.
        int tx2 = w1 / 30 + 1;
        int ty = (h - 10) / 30 + 1;
        int ppx = y + 5;
        int ppy = x;
        // Draws column by column: ppy is the x and ppx the y, and ppx rewinds to the top after
        // each column.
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
        // The bottom edge starts 1 px early and draws one extra tile; the clip set just above
        // keeps it between the two corners.
        int w2 = (w1 - 8) / 50 + 1;
        for (int i = 0; i < w2; ++i) {
            g.drawImageRegion(frameImage1, 5, 0, 50, 5, 0, px, y + h - 5, 20);
            px += 50;
        }
        g.setClipRect(x + w1 - 5, y + h - 5, 5, 5);
        Tools.drawImageRegion(g, frameImage1, 59, 59, 5, 5, x + w1 - 5, y + h - 5);
        Tools.resetClip(g);
    }

    /**
     * Draws only an outline in colour c. The right and bottom edges sit at x + w1 - 1 and y + h -
     * 1, so the box covers exactly w1 by h pixels.
     */
    public static void fillRect(CanvasGraphics g, int x, int y, int w1, int h, int c) {
        g.setColor(c);
        g.drawRect(x, y, w1 - 1, h - 1);
    }

    /**
     * Draws the soft-key labels at fixed base-screen positions, shifted by offsetX/offsetY on wide
     * layout-0 screens; other layouts draw nothing.
     */
    public static void drawSoftKeys(CanvasGraphics g, String leftKey, String rightKey) {
        if (layoutMode == 0) {
            g.setColor(16777215);
            if (isWideScreen) {
                g.drawString(leftKey, offsetX + 8 + 22, GameConstants.height - 22 + offsetY, 36);
                g.drawString(rightKey, GameConstants.width - 8 + offsetX - 22, GameConstants.height - 22 + offsetY, 40);
            } else {
                g.drawString(leftKey, 30, GameConstants.height - 22, 36);
                g.drawString(rightKey, GameConstants.width - 8 - 22, GameConstants.height - 22, 40);
            }
        } else if (layoutMode == 1) {
            g.setColor(16777215);
            g.drawString(leftKey, 17, GameConstants.height - 12, 36);
            g.drawString(rightKey, GameConstants.width - 5 - 12, GameConstants.height - 12, 40);
        }
    }

    /**
     * Draws a full dialog at base-screen size. The bars come from dialogImage, with each right
     * half being the left half mirrored, and a body, a tiled frame, the title and the soft-key
     * labels follow.
     */
    public static void drawDialog(CanvasGraphics g, String title, String leftKey, String rightKey) {
        Tools.resetClip(g);
        if (layoutMode == 0) {
            if (isWideScreen) {
                Tools.drawImageRegion(g, dialogImage, 0, 0, 400, 67, offsetX, offsetY);
                g.drawImageRegion(dialogImage, 0, 0, 400, 67, 2, offsetX + 400, offsetY + 0, 20);
                g.setColor(15120229);
                // The body is 480 - 139 = 341 px high, filling the space between the 67-px top bar
                // and the bottom bar at y 408.
                g.fillRect(offsetX + 0, offsetY + 67, 800, 480 - 139);
                g.setColor(2498851);
                // Dark 10-px strips at the left and right edges of the body.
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
        } else if (layoutMode == 1) {
            // Layout 1 uses 240-px half bars; the body spans from y 47 to y 273, where the bottom
            // bar starts.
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
        // Frame width and title y keep 800 and 10 for layouts other than 0 and 1.
        int frameWidth = 800;
        int titleY = 10;
        if (layoutMode == 0) {
            frameWidth = 800 - 19;
            titleY = isWideScreen ? 15 + offsetY : 15;
        } else if (layoutMode == 1) {
            frameWidth = 480 - 8;
            titleY = 8;
        }
        if (isWideScreen) {
            drawTiledFrame(g, Tools.gapSmall + offsetX, Tools.rowHeight + offsetY, frameWidth, Tools.panelWidth);
        } else {
            drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, frameWidth, Tools.panelWidth);
        }
        Tools.resetClip(g);
        g.setColor(16777215);
        // Anchor 17 centres the title on the screen midpoint.
        g.drawString(title, screenWidth >> 1, titleY, 17);
        drawSoftKeys(g, leftKey, rightKey);
    }

    /**
     * Handles reply 1 from the game server. A zero result byte carries an error id, which is shown
     * in a failure box. Otherwise the role list is read into charSlots, and the next step depends
     * on canNavigate and gameState: the first reply opens role selection or creation, while the
     * reconnects in states 11 and 13 send the enter or create request.
     */
    private void onLoginReply(PacketReader reader) {
        dialogStep = 0;
        Tools.logDebug("--- recv Main Login -----");
        byte ret = reader.readByte();
        if (ret == 0) {
            byte errId = reader.readByte();
            // Error id 0 and unknown values map to dialog 3, 2 to dialog 4 and 3 to dialog 5.
            // dialogStep - 1 then indexes loginMessages, so error id 2 shows entry 3.
            if (errId == 0) {
                dialogStep = 3;
            }
            if (errId == 2) {
                dialogStep = 4;
            }
            if (errId == 3) {
                dialogStep = 5;
            }
            if (dialogStep == 0) {
                dialogStep = 3;
            }
            // Returns to the title with the failure box open.
            gameState = 1;
            Tools.logDebug("error msg = " + GameConstants.loginMessages[dialogStep - 1] + ", m_error = " + dialogStep);
            MessageDialog.getInstance().showOptions("\u5931\u8d25", null, GameConstants.loginMessages[dialogStep - 1], null);
            idleCounter = 0;
            Tools.logDebug("canvas login failed !!!");
            // The game connection is stopped after a failed login so that the next attempt opens a
            // fresh one.
            if (connection != null) {
                connection.stop();
            }
            return;
        }
        if (contactWebMode) {
            serverAddrUrl = reader.readString();
            accountName = reader.readString();
        } else {
            // Outside contactWebMode these four bytes are skipped unread.
            reader.skip(4);
        }
        Tools.logDebug("canvas read char !!");
        charSlots = null;
        playerCount = reader.readByte();
        // Six sprites are allocated whatever playerCount says.
        this.charSlots = new WeaponSprite[6];
        for (int i = 0; i < playerCount; ++i) {
            if (charSlots[i] == null) {
                charSlots[i] = new WeaponSprite(context, 0);
            }
            charSlots[i].roleId = reader.readInt();
            // A non-positive role id is read on its own; the other fields follow only for real
            // roles.
            if (charSlots[i].roleId > 0) {
                charSlots[i].name = reader.readString();
                charSlots[i].level = reader.readByte();
                charSlots[i].spare = reader.readByte();
                charSlots[i].damage = reader.readByte();
                charSlots[i].female = (reader.readByte() != 0);
                // quality and durability arrive as longs and are cut to short and byte.
                charSlots[i].quality = (short) reader.readLong();
                charSlots[i].spareLong = reader.readLong();
                charSlots[i].durability = (byte) reader.readLong();
                charSlots[i].serverId = reader.readByte();
                // deleteTime is converted from seconds to hours; for example, 7200 gives 2.
                charSlots[i].deleteTime = reader.readInt() / 3600;
                charSlots[i].facing = 8;
                // facing 8 and loadAll prepare the sprite for the selection screen.
                charSlots[i].loadAll();
            }
        }
        if (playerCount > 0) {
            // Slot 0 starts its focus step, which matches the selection that is reset to 0 below.
            charSlots[0].queueStep(8, 32);
            Tools.logDebug("canvas go --0" + playerCount);
        }
        // The 3G title layouts are reapplied, since the store may now hold a user name.
        if (flagN || flagO) {
            refreshView();
        }
        // Saves the account, the remembered server, the music flag and iconSpacing after any
        // successful login.
        account.setUserInfo(accountId, password, selectedName, autoLogin2 ? 1 : 0, iconSpacing);
        Tools.logDebug("canvas go GAME_SELCHAR--1");
        if (canNavigate) {
            Tools.logDebug("canvas go GAME_SELCHAR--2");
            // Cleared so that later login replies on this account take the gameState branches
            // below instead.
            canNavigate = false;
            isFirstFrame = false;
            heartBeatCounter = 0;
            // Heartbeats count from zero from here on.
            hasHeartbeat = true;
            if (loginMode == 0 || loginMode == 2) {
                Tools.logDebug("canvas go GAME_SELCHAR--3");
                gameState = 10;
                idleCounter = 0;
                listOffset = 0;
            } else if (loginMode == 1) {
                Tools.logDebug("canvas go GAME_SELCHAR--4");
                playerCount = 0;
                initAnimations();
            }
        } else if (gameState == 11) {
            // State 11 is the reconnect made to enter the world with a chosen role.
            isFirstFrame = true;
            createStartTime = System.currentTimeMillis();
            if (connecting) {
                sendAccountRequest((charSlots[lastHeroIndex].roleId));
            } else {
                sendAccountRequest((charSlots[idleCounter].roleId));
            }
            canNavigate = true;
        } else if (gameState == 13) {
            Tools.logDebug("------canvas req createchar charname = " + createdRoleName);
            canNavigate = true;
            isFirstFrame = true;
            createStartTime = System.currentTimeMillis();
            // Same head code as handleCreateRole: odd for gender 0 and even otherwise.
            int slotCode = (genderIndex == 0) ? (headIndex * 2 - 1) : (headIndex * 2);
            if (!contactCsMode) {
                setCharName("\u89d2\u8272\u521b\u5efa\u4e2d...\uff0c\u6210\u529f\u540e\u5c06\u8fdb\u5165\u9b54\u4e0e\u9053\u7684\u4ed9\u4fa0\u4e16\u754c\u4e2d");
            } else {
                setCharName("\u89d2\u8272\u521b\u5efa\u4e2d...\uff0c\u6210\u529f\u540e\u5c06\u8fdb\u5165\u4ed9\u9b54\u5947\u4fa0\u7684\u4e16\u754c\u4e2d");
            }
            // State 13 is the reconnect made after confirming a role name, so the create request
            // goes out on this fresh connection.
            sendCreateChar(createdRoleName, slotCode, roleIndex);
        }
    }

    // Packet layout: slot byte, name length (short), name chars, header, model, then a trailing 2
    private void sendCreateChar(String name, int header, int modelIdx) {
        // Byte 0 is the slot the new role will fill.
        GameEngine.sendBuffer[0] = charSlot;
        // Two bytes per character; for example, a 4-character name takes 8 bytes.
        int nameLen = name.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, 0 + 1, nameLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, 0 + 1 + 2, name);
        int off = 1 + 2 + nameLen;
        GameEngine.sendBuffer[off++] = (byte) header;
        GameEngine.sendBuffer[off++] = (byte) modelIdx;
        GameEngine.sendBuffer[off++] = 2;
        // Packet type 3. A 4-character name gives 1 + 2 + 8 + 3 = 14 bytes.
        connection.sendPacket(3, GameEngine.sendBuffer, off);
    }

    /**
     * Handles packet 149, which carries a short name length, the resource path and then the file
     * bytes. The path is trimmed after the res/n5800 marker, checked for parent-directory
     * segments, saved to the store and handed to every receiver waiting for that name.
     */
    private void onResourceReceived(byte[] data, int length) {
        short code = Tools.readShort(data, 0);
        String resourcePath = Tools.readString(data, 2, (int) code);
        // The file bytes begin right after the name; for example, code 20 puts them at offset 22,
        // with length - 22 bytes.
        int prefixLen = code + 2;
        Tools.logDebug("ge recv a get res, str = " + resourcePath);
        // The name leaves the queue whether or not it is accepted below.
        pendingResources.removeElement(resourcePath);
        String assetPath = resourcePath.substring(resourcePath.indexOf("res/n5800") + "res/n5800".length());
        if (isWithinResourceFolder(assetPath)) {
            account.saveResource(assetPath, data, prefixLen, length - prefixLen);
            synchronized (RmsStore.buffer) {
                for (int i = 0; i < resourceSlots.length; i++) {
                    ResourceReceiver channel = resourceSlots[i];
                    if (channel != null && channel.getName().equals(assetPath)) {
                        channel.write(data, prefixLen, length - prefixLen);
                        resourceSlots[i] = null;
                        // Each delivered receiver frees its slot and lowers pendingCount.
                        this.pendingCount--;
                    }
                }
            }
        } else {
            Tools.logDebug("ge skip res outside resource folder, str = " + resourcePath);
        }
        // Requests are chained: the next queued name is asked for only after a reply arrives.
        if (pendingResources.size() >= 1) {
            this.requestResource((String) pendingResources.elementAt(0));
        }
    }

    /**
     * Splits on both slash kinds and rejects any '..' segment. For example, "/pic/../a.png" fails
     * while "/pic/./a.png" passes.
     */
    private static boolean isWithinResourceFolder(String path) {
        String[] parts = path.split("[/\\\\]");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("..")) {
                return false;
            }
        }
        return true;
    }

    // Builds and sends the login packet from the account fields of the current login mode
    private void sendLoginByState() {
        if (isQQHall) {
            // Inside QQ hall mode, isQQHallLogo chooses a full registration instead of a plain
            // login.
            if (isQQHallLogo) {
                sendFullRegister();
            } else {
                sendLogin();
            }
        } else if (accountLoginMode) {
            sendAccountLogin();
        } else if (contactDetail) {
            sendMdnLogin();
        } else if (flagP) {
            sendTestLogin();
        } else if (contactCsMode) {
            sendNamedLogin();
        } else if (emptyLoginMode) {
            sendEmptyLogin();
        } else {
            // Packet layout: each string is a 2-byte length holding its character count times two,
            // followed by the raw characters. For example, accountId "abc" writes length 6 at
            // offset 0 and six bytes from offset 2.
            int len1 = accountId.length() * 2;
            Tools.writeShort(GameEngine.sendBuffer, 0, len1);
            Tools.writeStringRaw(GameEngine.sendBuffer, 2, accountId);
            // Offsets run on from the end of the previous field: the 2-byte length prefix plus
            // len1 bytes of string.
            int pos1 = 2 + len1;
            int len2 = password.length() * 2;
            Tools.writeShort(GameEngine.sendBuffer, pos1, len2);
            pos1 += 2;
            Tools.writeStringRaw(GameEngine.sendBuffer, pos1, password);
            pos1 += len2;
            int len3 = channelCode.length() * 2;
            Tools.writeShort(GameEngine.sendBuffer, pos1, len3);
            pos1 += 2;
            Tools.writeStringRaw(GameEngine.sendBuffer, pos1, channelCode);
            pos1 += len3;
            // After the three strings come two shorts, buttonRowY and channelId, then one trailing
            // byte, iconSpacing.
            Tools.writeShort(GameEngine.sendBuffer, pos1, buttonRowY);
            pos1 += 2;
            Tools.writeShort(GameEngine.sendBuffer, pos1, channelId);
            pos1 += 2;
            GameEngine.sendBuffer[pos1] = iconSpacing;
            // The length passed is pos1 + 1 so that the trailing iconSpacing byte at pos1 is
            // included in the packet.
            connection.sendPacket(1, GameEngine.sendBuffer, pos1 + 1);
            Tools.logDebug("<MainCanvas>reqLogin");
        }
    }

    /**
     * Same layout as the default login, but it sends accountLoginName and accountLoginPassword. It
     * writes into the shared static sendBuffer, so it must not overlap another packet build.
     */
    private void sendAccountLogin() {
        int len1 = accountLoginName.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, 0, len1);
        Tools.writeStringRaw(GameEngine.sendBuffer, 2, accountLoginName);
        int pos1 = 2 + len1;
        int len2 = accountLoginPassword.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, len2);
        pos1 += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, pos1, accountLoginPassword);
        pos1 += len2;
        int len3 = channelCode.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, len3);
        pos1 += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, pos1, channelCode);
        pos1 += len3;
        Tools.writeShort(GameEngine.sendBuffer, pos1, buttonRowY);
        pos1 += 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, channelId);
        pos1 += 2;
        GameEngine.sendBuffer[pos1] = iconSpacing;
        // For example, name "ab", password "cd" and a 5-character channel code end the strings at
        // 24 and the shorts at 28, iconSpacing sits at 28, and 29 bytes are sent.
        connection.sendPacket(1, GameEngine.sendBuffer, pos1 + 1);
        Tools.logDebug("<MainCanvas>reqLogin");
    }

    /**
     * Same layout as the default login, using mdnLoginName and mdnLoginPassword as the two leading
     * strings.
     */
    private void sendMdnLogin() {
        int len1 = mdnLoginName.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, 0, len1);
        Tools.writeStringRaw(GameEngine.sendBuffer, 2, mdnLoginName);
        int pos1 = 2 + len1;
        int len2 = mdnLoginPassword.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, len2);
        pos1 += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, pos1, mdnLoginPassword);
        pos1 += len2;
        int len3 = channelCode.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, len3);
        pos1 += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, pos1, channelCode);
        pos1 += len3;
        Tools.writeShort(GameEngine.sendBuffer, pos1, buttonRowY);
        pos1 += 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, channelId);
        pos1 += 2;
        GameEngine.sendBuffer[pos1] = iconSpacing;
        // Sent on the game connection as packet type 1, the same as every other variant.
        connection.sendPacket(1, GameEngine.sendBuffer, pos1 + 1);
        Tools.logDebug("<MainCanvas>reqLogin");
    }

    /**
     * Test login: the account is the fixed string "test". Unlike the other variants, it appends
     * two more length-prefixed strings after the iconSpacing byte.
     */
    private void sendTestLogin() {
        String testAccount = "test";
        // The fixed account makes len1 always 8.
        int len1 = testAccount.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, 0, len1);
        Tools.writeStringRaw(GameEngine.sendBuffer, 2, testAccount);
        int pos1 = 2 + len1;
        int len2 = testLoginPassword.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, len2);
        pos1 += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, pos1, testLoginPassword);
        pos1 += len2;
        int len3 = channelCode.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, len3);
        pos1 += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, pos1, channelCode);
        pos1 += len3;
        Tools.writeShort(GameEngine.sendBuffer, pos1, buttonRowY);
        pos1 += 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, channelId);
        pos1 += 2;
        // The post-increment moves pos1 past the iconSpacing byte, so the extra name/password
        // strings start right after it.
        GameEngine.sendBuffer[pos1++] = iconSpacing;
        int len4 = emptyLoginName.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, len4);
        pos1 += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, pos1, emptyLoginName);
        pos1 += len4;
        int len5 = emptyLoginPassword.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, len5);
        pos1 += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, pos1, emptyLoginPassword);
        pos1 += len5;
        // pos1 already points past the last field here, so no + 1 is added, unlike the other login
        // variants.
        connection.sendPacket(1, GameEngine.sendBuffer, pos1);
        Tools.logDebug("<MainCanvas>reqLogin");
    }

    /**
     * The first string slot carries avatarUrl and the second carries avatarName, in that order, in
     * place of account and password.
     */
    private void sendNamedLogin() {
        int len1 = avatarUrl.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, 0, len1);
        Tools.writeStringRaw(GameEngine.sendBuffer, 2, avatarUrl);
        int pos1 = 2 + len1;
        int len2 = avatarName.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, len2);
        pos1 += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, pos1, avatarName);
        pos1 += len2;
        int len3 = channelCode.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, len3);
        pos1 += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, pos1, channelCode);
        pos1 += len3;
        Tools.writeShort(GameEngine.sendBuffer, pos1, buttonRowY);
        pos1 += 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, channelId);
        pos1 += 2;
        GameEngine.sendBuffer[pos1] = iconSpacing;
        // Packet type 1 with the same trailer as the default login.
        connection.sendPacket(1, GameEngine.sendBuffer, pos1 + 1);
        Tools.logDebug("<MainCanvas>reqLogin");
    }

    /**
     * The first string is chatText and the second is always empty, written as a zero length with
     * no characters.
     */
    private void sendEmptyLogin() {
        String emptyAccount = "";
        int len1 = chatText.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, 0, len1);
        Tools.writeStringRaw(GameEngine.sendBuffer, 2, chatText);
        int pos1 = 2 + len1;
        // Always 0, so the password slot is just a two-byte zero length.
        int len2 = emptyAccount.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, len2);
        pos1 += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, pos1, emptyAccount);
        pos1 += len2;
        int len3 = channelCode.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, len3);
        pos1 += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, pos1, channelCode);
        pos1 += len3;
        Tools.writeShort(GameEngine.sendBuffer, pos1, buttonRowY);
        pos1 += 2;
        Tools.writeShort(GameEngine.sendBuffer, pos1, channelId);
        pos1 += 2;
        GameEngine.sendBuffer[pos1] = iconSpacing;
        connection.sendPacket(1, GameEngine.sendBuffer, pos1 + 1);
        Tools.logDebug("<MainCanvas>reqLogin");
    }

    /**
     * Asks the account server for the server list. handlePacket routes message 103 to
     * onServerList.
     */
    private void requestServerList() {
        Tools.logDebug("<MainCanvas>reqListServer:");
        // Opcode 103 carries no payload, so a null buffer with length 0 is passed. It goes over
        // loginConnection, not connection.
        loginConnection.sendPacket(103, null, 0);
    }

    /**
     * Polled every frame in state -2: a back-key press posts message 14 to the midlet.
     */
    private void sendRefreshMessage() {
        // Bit 0x40000 of heroState gates the request. Message 14 is posted to the midlet's handler
        // only when that bit is set.
        if ((heroState & 0x40000) != 0) {
            Message message = midlet.getHandler().obtainMessage(14);
            midlet.getHandler().sendMessage(message);
        }
    }

    /**
     * Same check and message as sendRefreshMessage, but polled in state -1.
     */
    private void sendRetryMessage() {
        if ((heroState & 0x40000) != 0) {
            Message message = midlet.getHandler().obtainMessage(14);
            midlet.getHandler().sendMessage(message);
        }
    }

    /**
     * Touch and key dispatch for the login screen. While dialogStep > 0, only the active message
     * box gets input. Otherwise the action table, the login buttons, the server-slot icons, the
     * start/back areas and the music toggle are each checked in turn.
     */
    private void processTouchInput() {
        // Constant true, used only by the music toggle below.
        boolean yes = true;
        if (dialogStep > 0) {
            // In the dialog branches, result type 2 is treated as confirm and type 1 as cancel.
            // Both branches clear dialogStep so the dialog closes.
            if (dialogStep == 101) {
                // pendingRequestFlag splits dialog 101 in two. When set, confirm continues the
                // login with loginMode 1. When clear, confirm registers using the assigned
                // credentials, and cancel opens role creation.
                if (pendingRequestFlag) {
                    ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
                    if (result.type == 2) {
                        loginMode = 1;
                        // enterGameAfterLogin selects the next screen after confirming: the server
                        // list when true, a direct server entry when false.
                        if (enterGameAfterLogin) {
                            goServerList();
                        } else {
                            enterGameServer();
                        }
                        dialogStep = 0;
                    } else if (result.type == 1) {
                        dialogStep = 0;
                    }
                } else {
                    ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
                    if (result.type == 2) {
                        loginServerIndex = 1;
                        // The assigned credentials are copied into accountId/password before
                        // registerAccount, so that the registration sends them.
                        accountId = assignedName;
                        password = assignedPassword;
                        registerAccount();
                        dialogStep = 0;
                    } else if (result.type == 1) {
                        dialogStep = 0;
                        createNewRoleDialog();
                    }
                }
            } else if (dialogStep == 103) {
                // Dialog 103 follows a failed registration without a suggestion; its confirm
                // reopens the registration form.
                ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
                if (result.type == 2) {
                    dialogStep = 0;
                    createNewRoleDialog();
                } else if (result.type == 1) {
                    dialogStep = 0;
                }
            } else if (dialogStep == 8) {
                ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
                if (result.type == 2) {
                    dialogStep = 0;
                    // canEnter is cleared before connecting, so repeated confirms on dialog 8
                    // connect at most once until it is set again.
                    if (canEnter) {
                        canEnter = false;
                        connectSelectedServer();
                    }
                } else if (result.type == 1) {
                    dialogStep = 0;
                }
            } else {
                // Every other dialog simply closes on confirm or cancel.
                ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
                if (result.type == 2) {
                    dialogStep = 0;
                } else if (result.type == 1) {
                    dialogStep = 0;
                }
            }
        } else {
            ClickResult result = actionTable.handleKey(heroState);
            // Type 8 is handled the same as type 2, as an activation of the selected row.
            // actionCodes maps the row index to an action code.
            if (result.type == 2 || result.type == 8) {
                switch (actionCodes[result.value]) {
                    case 0:
                        createNewRoleDialog();
                        break;
                    case 1:
                        // Code 1 opens the page drawn by drawScorePanel (state 3).
                        gameState = 3;
                        break;
                    case 2:
                        openUrl("http://wap.game-portal.example");
                        break;
                    case 3:
                        // Code 3 ends the render loop, after which run calls releaseEngine.
                        stopRenderThread();
                        break;
                    case 4:
                        // Code 4 starts quick registration in state 18.
                        enterLoginFlow();
                        break;
                    case 5:
                        if (accountLoginMode) {
                            midlet.accountLoginOption();
                        } else if (contactDetail) {
                            midlet.contactDetailOption();
                        }
                        break;
                    case 6:
                        midlet.commonOption();
                        break;
                    case 7:
                        if (contactCsMode) {
                            midlet.contactCsOption();
                        } else if (!flagN && !flagO && emptyLoginMode) {
                            midlet.emptyLoginOption();
                        }
                        break;
                    case 8:
                        midlet.extraOption();
                        break;
                    case 9:
                        openUrl("http://www.channel-one.example");
                        break;
                    case 10:
                        openUrl("http://www.channel-two.example");
                        break;
                    case 11:
                        openUrl("http://bbs.g.qq.com/forum.php?mod=forumdisplay&fid=93");
                        break;
                    case 12:
                        openUrl("http://bbs.forum-site.example");
                        break;
                    default:
                        break;
                }
            } else if (result.type == 1) {
                // Back on the list also ends the render loop.
                stopRenderThread();
            }
            // The two account input buttons appear only in the default login mode, when no
            // alternative login flag is set. The second button opens the same dialog with mode 1.
            if (!isQQHall && !accountLoginMode && !contactCsMode && !contactDetail && !flagP && !emptyLoginMode) {
                // Both rows test with keepPoint true, so the touch point stays available for the
                // later tests in this frame.
                if (hitTest(startY, startX, buttonW, buttonH, true)) {
                    chatSession = new InputDialog(this, 3);
                    chatSession.setAccount(accountId);
                    chatSession.setPassword(password);
                    // The dialog opens in mode 3, prefilled with the current account and password.
                    DisplayManager.getInstance(midlet).setCurrent(chatSession);
                }
                if (hitTest(startY, frameX, buttonW, buttonH, true)) {
                    chatSession = new InputDialog(this, 3);
                    chatSession.setAccount(accountId);
                    chatSession.setPassword(password);
                    chatSession.setFocusIndex(1);
                    DisplayManager.getInstance(midlet).setCurrent(chatSession);
                }
            }
            if (accountEnabled) {
                // Three equal-width slots start at iconX. Tapping slot n sets iconSpacing to n (0
                // to 2), which is the final byte of the login packet.
                for (int slot = 0; slot < 3; slot++) {
                    int baseX = iconX;
                    if (hitTest(iconStep * slot + baseX, iconY, iconStep, buttonH, true)) {
                        iconSpacing = (byte) slot;
                    }
                }
            }
            if (TouchKeyView.consumeTap(leftX, leftY, leftW, leftH)) {
                Tools.logDebug("touched start button!!!");
                // The start area routes by login variant; the plain variant ends in
                // onStartTouched.
                if (accountLoginMode) {
                    midlet.accountLoginStart();
                } else if (contactCsMode) {
                    midlet.contactCsStart();
                } else if (contactDetail) {
                    midlet.contactDetailStart();
                } else if (isQQHall && isQQHallLogo) {
                    if (loginPending) {
                        onStartTouched();
                    } else {
                        MainMidlet.showToast("正在登陆,请等待..");
                    }
                } else if (emptyLoginMode) {
                    midlet.emptyLoginStart();
                } else {
                    onStartTouched();
                }
            }
            // The close hit area is widened by 6 px horizontally and 4 px vertically beyond
            // closeW/closeH.
            if (TouchKeyView.consumeTap(boxWidth, boxHeight, closeW + 6, closeH + 4)) {
                if (accountLoginMode) {
                    midlet.accountLoginBack();
                } else if (contactCsMode) {
                    midlet.contactCsBack();
                } else if (contactDetail) {
                    midlet.contactDetailBack();
                } else if (isQQHall && isQQHallLogo) {
                    if (loginPending) {
                        onBackTouched();
                    } else {
                        MainMidlet.showToast("正在登陆,请等待..");
                    }
                } else if (emptyLoginMode) {
                    midlet.emptyLoginBack();
                } else {
                    onBackTouched();
                }
            }
            // Only the left half of the buttonLayer image counts as the music toggle hit area.
            if (hitTest(btnX, btnY, buttonLayer.getWidth() >> 1, buttonLayer.getHeight(), false)) {
                // Flips the music flag, which is saved with the account on the next successful
                // login.
                autoLogin2 = autoLogin2 ? false : yes;
                if (autoLogin2) {
                    MainMidlet.playBgMusic(0);
                } else {
                    MainMidlet.stopMusic();
                }
            }
        }
    }

    /**
     * Variant of processTouchInput without the account input buttons, slot icons or back area.
     * Dialog 8 falls into the generic branch here. Action 7 opens the input dialog in mode 4, and
     * the start area goes straight to enterGame.
     */
    private void processTouchInputNoLogin() {
        if (dialogStep > 0) {
            if (dialogStep == 101) {
                if (pendingRequestFlag) {
                    ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
                    if (result.type == 2) {
                        loginMode = 1;
                        if (enterGameAfterLogin) {
                            goServerList();
                        } else {
                            enterGameServer();
                        }
                        dialogStep = 0;
                    } else if (result.type == 1) {
                        dialogStep = 0;
                    }
                } else {
                    ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
                    if (result.type == 2) {
                        loginServerIndex = 1;
                        accountId = assignedName;
                        password = assignedPassword;
                        registerAccount();
                        dialogStep = 0;
                    } else if (result.type == 1) {
                        dialogStep = 0;
                        createNewRoleDialog();
                    }
                }
            } else if (dialogStep == 103) {
                ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
                if (result.type == 2) {
                    dialogStep = 0;
                    createNewRoleDialog();
                } else if (result.type == 1) {
                    dialogStep = 0;
                }
            } else {
                ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
                if (result.type == 2) {
                    dialogStep = 0;
                } else if (result.type == 1) {
                    dialogStep = 0;
                }
            }
        } else {
            ClickResult result = actionTable.handleKey(heroState);
            if (result.type == 2 || result.type == 8) {
                switch (actionCodes[result.value]) {
                    case 0:
                        createNewRoleDialog();
                        break;
                    case 1:
                        gameState = 3;
                        break;
                    case 2:
                        openUrl("http://wap.game-portal.example");
                        break;
                    case 3:
                        stopRenderThread();
                        break;
                    case 4:
                        enterLoginFlow();
                        break;
                    case 5:
                        if (accountLoginMode) {
                            midlet.accountLoginOption();
                        } else if (contactDetail) {
                            midlet.contactDetailOption();
                        }
                        break;
                    case 6:
                        midlet.commonOption();
                        break;
                    case 7:
                        Tools.logDebug("touched START button!!!");
                        chatSession = new InputDialog(this, 4);
                        chatSession.setFocusIndex(-1);
                        // The dialog is prefilled with the current account and password.
                        chatSession.setAccount(accountId);
                        chatSession.setPassword(password);
                        DisplayManager.getInstance(midlet).setCurrent(chatSession);
                        break;
                    default:
                        break;
                }
            } else if (result.type == 1) {
                stopRenderThread();
            }
            if (TouchKeyView.consumeTap(leftX, leftY, leftW, leftH)) {
                // The start area enters as a guest through enterGame, with no account checks.
                enterGame();
            }
            if (hitTest(btnX, btnY, buttonLayer.getWidth() >> 1, buttonLayer.getHeight(), false)) {
                autoLogin2 = !autoLogin2;
                if (autoLogin2) {
                    MainMidlet.playBgMusic(0);
                } else {
                    MainMidlet.stopMusic();
                }
            }
        }
    }

    /**
     * Drops any open input dialog and moves to state 16 with a wait message. If already connected,
     * it sends the guest request directly; otherwise it opens the account connection first.
     */
    private void enterGame() {
        chatSession = null;
        // State 16: on connect, handleNetworkEvent sends the handshake and then sendGuest.
        gameState = 16;
        setCharName("正在进入游戏,请稍候...");
        if (isNetConnected) {
            sendGuest();
        } else {
            createAccConn();
        }
    }

    /**
     * Server list screen: two servers per row, iconGap visible rows, and listOffset rows scrolled.
     * The first tap on a server selects it, and a second tap on the same one logs in.
     */
    private void handleListSelection() {
        int leftX1 = 24;
        // layoutButtons first turns taps on the two soft-key areas into the confirm (0x20000) or
        // back (0x40000) bit.
        layoutButtons();
        // Rows are rounded up, so an odd count still gets a row for the last server. For example,
        // 15 servers make 8 rows.
        int pairCount = (serverList.length + 1) / 2;
        // The scroll menu is consulted only when there are more rows than the iconGap visible
        // rows. Types 3, 4 and 11 all set a new listOffset.
        if (iconGap < pairCount) {
            // The scroll bar's result moves listOffset; other result types leave it.
            ClickResult result = ScrollBar.getInstance().onTouch(heroState);
            if (result.type == 3) {
                listOffset = result.value;
            } else if (result.type == 4) {
                listOffset = result.value;
            } else if (result.type == 11) {
                listOffset = result.value;
            }
        }
        int rightX = 420;
        int leftWidth = 350;
        int rightWidth = 298;
        int topY = 71;
        // Column geometry depends on the layout: wide screens shift the right column and both
        // widths by offsetX, and layout 1 uses a smaller grid with the left column at x 11.
        if (layoutMode == 0) {
            if (isWideScreen) {
                rightX = offsetX + 420;
                leftWidth = offsetX + 350;
                rightWidth = offsetX + 298;
                topY = 71;
            } else {
                rightX = 420;
                leftWidth = 350;
                rightWidth = 298;
                topY = 71;
            }
        } else if (layoutMode == 1) {
            rightX = 246;
            leftWidth = 220;
            rightWidth = 199;
            topY = 50;
            leftX1 = 11;
        } else {
            rightX = 420;
            leftWidth = 350;
            rightWidth = 298;
            topY = 71;
        }
        int hit = 0;
        // Each row holds two servers: even indices on the left, odd ones on the right
        for (int row = 0; row < iconGap; row++) {
            // With keepPoint true a row hit does not consume the point, so both columns can be
            // tested against it.
            if (hitTest(leftX1, topY + Tools.cellSize * row, leftWidth, Tools.cellSize, true)) {
                // For example, with listOffset 2 and row 1, the left cell is index 6 and the right
                // cell is index 7. The index < length check stops taps on the empty right cell of
                // the last row.
                int index = (listOffset + row) * 2;
                if (index < serverList.length) {
                    // idleCounter holds the currently selected server index.
                    if (idleCounter != index) {
                        idleCounter = index;
                    } else {
                        hit = 1;
                    }
                }
            }
            if (hitTest(rightX, topY + Tools.cellSize * row, rightWidth, Tools.cellSize, true)) {
                int index = (listOffset + row) * 2 + 1;
                if (index < serverList.length) {
                    if (idleCounter != index) {
                        idleCounter = index;
                    } else {
                        hit = 1;
                    }
                }
            }
        }
        // A confirmed tap, or key bit 0x20000 or 0x10000, logs in to the selected server, but only
        // when loginMode is 0 or 1. Bit 0x40000 goes back to state 1 and resets the selection to
        // 0.
        if (hit != 0 || (heroState & 0x20000) != 0 || (heroState & 0x10000) != 0) {
            // Only loginModes 0 and 1 log in from here; any other value ignores the confirm.
            if (loginMode == 0 || loginMode == 1) {
                beginLogin((byte) idleCounter);
            }
        } else if ((heroState & 0x40000) != 0) {
            gameState = 1;
            idleCounter = 0;
        }
    }

    /**
     * Key handler for state 3: confirm, OK or back returns to the title, and the previous/next
     * keys move loginStep.
     */
    private void handleScrollKeys() {
        layoutButtons();
        // Confirm and back keys both return to state 1. Bits 0x2000 and 0x4000 step loginStep down
        // and up, clamped to the range 0 to 2.
        if ((heroState & 0x20000) != 0 || (heroState & 0x10000) != 0) {
            gameState = 1;
        } else if ((heroState & 0x40000) != 0) {
            gameState = 1;
        } else if ((heroState & 0x2000) != 0) {
            if (loginStep > 0) {
                loginStep--;
            }
        } else if ((heroState & 0x4000) != 0) {
            if (loginStep < 2) {
                loginStep++;
            }
        }
    }

    /**
     * Key handler for state 2: any of the confirm, OK or back bits returns to the title.
     */
    private void handleBackKeys() {
        layoutButtons();
        if ((heroState & 0x20000) != 0 || (heroState & 0x10000) != 0 || (heroState & 0x40000) != 0) {
            gameState = 1;
        }
    }

    /**
     * Sends heartbeat packet 102 on the game connection. updateState calls it once
     * heartBeatCounter reaches heartbeatValue.
     */
    private void sendHeartBeat() {
        // Opcode 102 is sent with zero payload length. Resetting the counter and flag restarts the
        // heartbeat timing.
        connection.sendPacket(102, GameEngine.sendBuffer, 0);
        heartBeatCounter = 0;
        hasHeartbeat = false;
        Tools.logDebug("maincanvas heartBeat 2");
    }

    /**
     * Role creation screen. Dialog 102 is the name confirmation. Otherwise, button values 10/20
     * cycle roleIndex, 11/21 toggle gender and 12/22 cycle headIndex.
     */
    private void handleCreateRole() {
        int delta = 1;
        // Soft-key taps become confirm or back bits before the panel reads heroState.
        layoutButtons();
        if (dialogStep > 0) {
            if (dialogStep == 102) {
                ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
                if (result.type == 2) {
                    dialogStep = 0;
                    createdRoleName = candidateName;
                    // Head and gender are packed into one code: gender 0 gives headIndex*2-1 and
                    // gender 1 gives headIndex*2. For example, head 3 gives 5 or 6, so head 1 to 4
                    // covers codes 1 to 8.
                    int slotCode = (genderIndex == 0) ? (headIndex * 2 - 1) : (headIndex * 2);
                    Tools.logDebug("go createwait 1--");
                    // State 13 and the wait message are set before the create request is sent, so
                    // the screen is already waiting when the reply arrives.
                    gameState = 13;
                    if (!contactCsMode) {
                        setCharName("角色创建中...，成功后将进入魔与道的仙侠世界中");
                    } else {
                        setCharName("角色创建中...，成功后将进入仙魔奇侠的世界中");
                    }
                    sendCreateChar(createdRoleName, slotCode, roleIndex);
                } else if (result.type == 1) {
                    // Cancelling the name confirmation clears the name and reopens the name input
                    // dialog in mode 5 with an empty account.
                    dialogStep = 0;
                    createdRoleName = "";
                    chatSession = new InputDialog(this, 5);
                    chatSession.setAccount(createdRoleName);
                    DisplayManager.getInstance(midlet).setCurrent(chatSession);
                }
            } else {
                // Any other dialog closes on confirm or cancel.
                ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
                if (result.type == 2 || result.type == 1) {
                    dialogStep = 0;
                }
            }
        } else {
            int execType;
            ClickResult result = buttonPanel.handleKey(heroState);
            execType = -1;
            // Button values are remapped to exec codes: 1x becomes 1x+1 and 2x becomes 2x+1. Codes
            // 11/21 are role, 12/22 gender, and 13/23 head.
            if (result.type == 2 && result.value == 10) {
                execType = 11;
            } else if (result.type == 2 && result.value == 20) {
                execType = 21;
            } else if (result.type == 2 && result.value == 11) {
                execType = 12;
            } else if (result.type == 2 && result.value == 21) {
                execType = 22;
            } else if (result.type == 2 && result.value == 12) {
                execType = 13;
            } else if (result.type == 2 && result.value == 22) {
                execType = 23;
            } else if (result.type == 3 || result.type == 4) {
                Tools.scrollCountA = 0;
            } else if (result.type == 1) {
                // Back returns to state 10 and restores the selection to charSlot.
                gameState = 10;
                idleCounter = charSlot;
            } else if (result.type == 8) {
                // The name action opens input mode 5, prefilled with the current name.
                chatSession = new InputDialog(this, 5);
                chatSession.setAccount(createdRoleName);
                DisplayManager.getInstance(midlet).setCurrent(chatSession);
            }
            switch (execType) {
                case 0:
                    Tools.logDebug("main canvas execType = 0");
                    break;
                case 11:
                    resetAnimFrames();
                    // roleIndex wraps within 1 to 5: stepping down from 1 gives 5, and stepping up
                    // from 5 gives 1.
                    if (roleIndex > 1) {
                        roleIndex--;
                    } else {
                        roleIndex = 5;
                    }
                    break;
                case 21:
                    resetAnimFrames();
                    if (roleIndex < 5) {
                        roleIndex++;
                    } else {
                        roleIndex = 1;
                    }
                    break;
                case 12:
                case 22:
                    resetAnimFrames();
                    // Gender toggles between 0 and 1, since delta is always 1.
                    genderIndex = (byte) ((genderIndex != 0) ? 0 : delta);
                    break;
                // Changing the head does not reset the preview animation, unlike role and gender
                // changes.
                case 13:
                    // headIndex wraps within 1 to 4, matching the range the slot code expects.
                    if (headIndex > 1) {
                        headIndex--;
                    } else {
                        headIndex = 4;
                    }
                    break;
                case 23:
                    if (headIndex < 4) {
                        headIndex++;
                    } else {
                        headIndex = 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns to role selection without touching the selection or any dialog.
     */
    private void resetToStateTen() {
        gameState = 10;
    }

    /**
     * Per-frame input step for the hero-select screen. Exactly one branch runs per frame, in
     * priority order: an open message dialog, then a pending version prompt, then a pending
     * connect, and only then normal slot and arrow handling.
     */
    private void handleRoleSelect() {
        if (dialogStep > 0) {
            // While a message dialog is up, all keys go to it. Type 1 or 2 closes it, and
            // dialogStep becomes -1 so the later "dialogStep <= 0" checks let navigation run
            // again.
            ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
            if (result.type == 2 || result.type == 1) {
                dialogStep = -1;
            }
        } else if (hasVersionInfo) {
            // A version prompt shown by onVersionReply takes all keys until it is answered.
            onLoginStatus();
        } else if (connecting) {
            // beginLogin() moves to state 11, so this branch runs once per visit to the selection
            // screen.
            beginLogin();
        } else {
            // Turns soft-key taps into the confirm or back bit before the slot tests.
            layoutButtons();
            // effectShown is true while the delete/back popup is open. In that case the popup owns
            // input instead of the slot grid.
            if (!effectShown) {
                // hit areas of the three visible hero slots
                int slotY = 72;
                int slotW = 163;
                int slotH = 184;
                int slotStep;
                int slotX;
                // Layout 0 uses the large coordinates, shifted by offsetX/offsetY on wide screens.
                // Layout 1 uses the smaller set, and any other layout falls back to the unshifted
                // large values.
                if (layoutMode == 0) {
                    if (isWideScreen) {
                        slotX = offsetX + 120;
                        slotY = offsetY + 72;
                    } else {
                        slotX = 120;
                        slotY = 72;
                    }
                    slotW = 163;
                    slotH = 184;
                    slotStep = 199;
                } else if (layoutMode == 1) {
                    slotY = 50;
                    slotW = 110;
                    slotH = 140;
                    slotStep = 121;
                    slotX = 64;
                } else {
                    slotStep = 199;
                    slotX = 120;
                }

                int selectTapped = 0;
                // The three on-screen slots map to list entries listOffset, listOffset+1 and
                // listOffset+2. Every slot is tested, so if hit areas overlap, later slots win.
                for (int i = 0; i < 3; i++) {
                    if (hitTest(slotX + slotStep * i, slotY, slotW, slotH, false)) {
                        // The first tap on a slot only moves focus, and the previous entry's focus
                        // timer is cleared. The index checks against playerCount skip empty slots,
                        // which have no sprite.
                        if (idleCounter != listOffset + i) {
                            if (idleCounter < playerCount) {
                                charSlots[idleCounter].focusTick = 0;
                            }
                            idleCounter = listOffset + i;
                            if (idleCounter < playerCount) {
                                charSlots[idleCounter].queueStep(8, 32);
                            }
                        } else {
                            // tapping the already selected slot confirms it
                            selectTapped = 1;
                        }
                    }
                }

                // hit areas of the previous / next arrows
                int prevH = 58;
                int nextY;
                int nextX;
                int prevW;
                int prevY;
                int nextH;
                int prevX;
                int nextW;
                if (layoutMode == 0) {
                    if (isWideScreen) {
                        prevX = offsetX + 31;
                        prevY = offsetY + 144;
                        prevH = 58;
                        nextX = offsetX + 709;
                        nextY = offsetY + 144;
                        prevW = 58;
                        nextH = 58;
                        nextW = 58;
                    } else {
                        prevH = 58;
                        nextY = 144;
                        nextX = 709;
                        prevW = 58;
                        prevY = 144;
                        nextH = 58;
                        prevX = 31;
                        nextW = 58;
                    }
                } else if (layoutMode == 1) {
                    prevH = 48;
                    nextY = 96;
                    nextX = 422;
                    prevW = 48;
                    prevY = 95;
                    nextH = 48;
                    prevX = 10;
                    nextW = 48;
                } else {
                    nextY = 144;
                    nextX = 709;
                    prevW = 58;
                    prevY = 144;
                    nextH = 58;
                    prevX = 31;
                    nextW = 58;
                }

                // Bit 0x2000 of heroState acts as the keyboard equivalent of tapping the previous
                // arrow.
                if (hitTest(prevX, prevY, prevW, prevH, false) || (heroState & 0x2000) != 0) {
                    if (dialogStep <= 0) {
                        // The selection stops at 0. listOffset then follows it so the focused
                        // entry stays inside the visible window of three.
                        if (idleCounter > 0) {
                            if (idleCounter < playerCount) {
                                charSlots[idleCounter].resetMoves();
                            }
                            idleCounter--;
                            if (idleCounter < playerCount) {
                                charSlots[idleCounter].queueStep(8, 32);
                            }
                        }
                        if (listOffset > idleCounter) {
                            listOffset--;
                        }
                    }
                } else if (hitTest(nextX, nextY, nextW, nextH, false) || (heroState & 0x4000) != 0) {
                    if (dialogStep <= 0) {
                        // The selection may always reach index 2, even with fewer players, so an
                        // empty slot can be picked to create a hero. Beyond 2 it may only go as
                        // far as the last player. For example, with 5 players idleCounter stops at
                        // 4.
                        if (idleCounter < 2 || idleCounter < playerCount - 1) {
                            if (idleCounter < playerCount) {
                                charSlots[idleCounter].resetMoves();
                            }
                            idleCounter++;
                            if (idleCounter < playerCount) {
                                charSlots[idleCounter].queueStep(8, 32);
                            }
                        }
                        // This keeps idleCounter within listOffset..listOffset+2. For example,
                        // moving to index 3 shifts listOffset from 0 to 1.
                        if (listOffset < idleCounter - 2) {
                            listOffset++;
                        }
                    }
                } else if (selectTapped != 0 || (heroState & 0x20000) != 0 || (heroState & 0x10000) != 0) {
                    if (dialogStep > 0) {
                        dialogStep = 0;
                    } else {
                        // A slot holding a hero with a positive heroId logs in with it. An empty
                        // slot, or a heroId of 0 or less, opens hero creation instead.
                        if (idleCounter < playerCount && charSlots[idleCounter].roleId > 0) {
                            lastHeroIndex = (byte) idleCounter;
                            beginLogin();
                        } else {
                            Tools.logDebug("----canvas go create hero ");
                            initAnimations();
                        }
                        for (int index = 0; index < playerCount; index++) {
                            charSlots[index].focusTick = 0;
                        }
                    }
                } else if ((heroState & 0x40000) != 0) {
                    if (dialogStep > 0) {
                        dialogStep = 0;
                    } else {
                        // Back opens the popup instead of leaving the screen.
                        effectShown = true;
                        int dialogY = 415;
                        if (layoutMode == 0) {
                            if (isWideScreen) {
                                // On wide layout 0 the popup's bottom edge moves down by twice
                                // offsetY. For example, offsetY=20 gives dialogY=455.
                                dialogY = offsetY * 2 + 415;
                            } else {
                                dialogY = 415;
                            }
                        } else if (layoutMode == 1) {
                            dialogY = 279;
                        }
                        if (idleCounter < playerCount) {
                            // The label toggles on deleteState. 0 offers deletion, and any other
                            // value offers to cancel a pending deletion.
                            String title = charSlots[idleCounter].deleteState == 0 ? "删除角色" : "取消删除";
                            // The popup is placed from the right side of the active area, 119 px
                            // in, with twice offsetX added.
                            int dialogX = GameConstants.activeCount - 110 - 9 + offsetX * 2;
                            // The popup is lifted by one lineHeight per entry so its bottom sits
                            // at dialogY. The menu has two entries when a hero is focused and one
                            // for an empty slot.
                            int popupY = dialogY - PopupMenu.itemHeight * 2;
                            PopupMenu.getInstance().show(dialogX, popupY,
                                    new String[]{title, "返回"}, false);
                        } else {
                            int dialogX = GameConstants.activeCount - 110 - 9 + offsetX * 2;
                            int popupY = dialogY - PopupMenu.itemHeight;
                            PopupMenu.getInstance().show(dialogX, popupY,
                                    new String[]{"返回"}, false);
                        }
                    }
                }
            } else {
                // While the popup is open it gets the keys; cancel only closes it.
                ClickResult result = PopupMenu.getInstance().getResult(heroState);
                if (result.type == 2) {
                    short option = PopupMenu.getInstance().getChoice();
                    // Any choice except "value 0 with choice 2" is treated as "back". It tears
                    // down the connection and returns to state 1 with the account reloaded. The
                    // other path indexes charSlots[idleCounter] without a range check, so it
                    // relies on the popup offering delete only when a hero is focused.
                    if (result.value != 0 || option != 2) {
                        if (connection != null) {
                            connection.stop();
                            connection = null;
                        }
                        stopNetClient();
                        isFirstFrame = false;
                        gameState = 1;
                        for (int i = 0; i < playerCount; i++) {
                            charSlots[i].focusTick = 0;
                        }
                        // Reloads the stored account so the title shows the saved details again.
                        loadAccount();
                        canNavigate = true;
                    } else if (charSlots[idleCounter].deleteState == 0) {
                        // This requests deletion and marks the hero pending with deleteTime 168.
                        // The server call comes first, then the local state is updated.
                        sendServerList(charSlots[idleCounter].roleId);
                        charSlots[idleCounter].deleteState = 1;
                        charSlots[idleCounter].deleteTime = 168L;
                    } else {
                        // This cancels a pending deletion and clears the local countdown.
                        sendRoleInfo(charSlots[idleCounter].roleId);
                        charSlots[idleCounter].deleteState = 0;
                        charSlots[idleCounter].deleteTime = 0L;
                    }
                    effectShown = false;
                } else if (result.type == 1) {
                    effectShown = false;
                }
            }
        }
    }

    /**
     * Starts a fresh login connection to the server named by selectedName, after stopping any
     * previous one. findServerIndex must not return -1 here, because serverList is indexed
     * directly.
     */
    private void beginLogin() {
        int serverIndex = findServerIndex(selectedName);
        if (connection != null) {
            connection.stop();
        }
        // Cleared so that the loading screen shows the connecting label until the connected event.
        dataLoading = false;
        connection = new NetClient(this);

        // Hall builds take the address from savedName. Other builds take host text and port value
        // from the chosen server entry.
        if (isQQHall)
            connection.parseAddress(savedName);
        else
            connection.setAddress(serverList[serverIndex].text,
                    serverList[serverIndex].value);
        // Navigation stays locked until the connection flow re-enables it. createStartTime marks
        // the start of loading for state 11.
        canNavigate = false;
        createStartTime = System.currentTimeMillis();
        gameState = 11;

        setCharName("读取数据中...");

        // selectedName is normalised to the server entry's own name, so it can be persisted later.
        selectedName = serverList[serverIndex].name;
        Tools.logDebug("MainCanvas beginLogin, name = " + selectedName);

        if (DisplayManager.getInstance(midlet).getCurrent() != this) {
            DisplayManager.getInstance(midlet).setCurrent(this);
        }

        // The network thread starts immediately only when connectPending is set, which prepareTitle does.
        // Otherwise the NetClient is created but not started here.
        if (connectPending) {
            connection.start2();
        }
    }

    /**
     * Same as beginLogin but for a reconnect. It enters state 13, stops an existing connection,
     * does not reset createStartTime, and does not show the loading text.
     */
    private void beginReconnect() {
        int serverIndex = findServerIndex(selectedName);
        if (connection != null) {
            connection.stop();
        }
        dataLoading = false;
        connection = new NetClient(this);

        if (isQQHall)
            connection.parseAddress(savedName);
        else
            connection.setAddress(serverList[serverIndex].text,
                    serverList[serverIndex].value);
        canNavigate = false;
        // State 13: the connected event sends login, and the login reply then sends the create
        // request.
        gameState = 13;
        selectedName = serverList[serverIndex].name;
        Tools.logDebug("MainCanvas beginLogin, name = " + selectedName);

        if (DisplayManager.getInstance(midlet).getCurrent() != this) {
            DisplayManager.getInstance(midlet).setCurrent(this);
        }

        if (connectPending) {
            connection.start2();
        }
    }

    /**
     * Handles the version-update prompt. Confirming (type 2) stops networking and rendering and
     * then opens the download URL. Declining (type 1) only stops rendering when the update is
     * forced.
     */
    private void onLoginStatus() {
        ClickResult result = MessageDialog.getInstance().resolveKey(heroState);
        if (result.type == 2) {
            hasVersionInfo = false;
            if (connection != null) {
                connection.stop();
            }
            stopRenderThread();
            openUrl(downloadUrl);
        } else if (result.type == 1) {
            hasVersionInfo = false;
            if (forcedUpdate) {
                stopRenderThread();
            }
        }
    }

    /**
     * One-time startup. The key map and account record must be loaded before the saved credentials
     * are copied from account below.
     */
    private void prepareTitle() {
        initKeyMap();
        loadAccount();
        // Registers this canvas as the engine's connection owner.
        GameEngine.connection = this;
        // The shared send buffer is allocated once at 1024 bytes, and all outgoing packets must
        // fit in it.
        GameEngine.sendBuffer = new byte[1024];
        goSplash();
        // account.level 1 enables auto login.
        autoLogin2 = account.level == 1;
        accountId = account.userName;
        password = account.userPassword;
        // iconSpacing is restored from the stored serverId.
        iconSpacing = account.serverId;
        // When accounts are disabled, the saved serverId is ignored and the default of 2 is used.
        if (!accountEnabled)
            iconSpacing = 2;
        selectedName = account.userNick;
        // From here on every new game connection starts at once.
        connectPending = true;
        Calendar now = Calendar.getInstance();
        // Records the local time of login and the start timestamp for later elapsed-time checks.
        loginHour = now.get(Calendar.HOUR_OF_DAY);
        loginMinute = now.get(Calendar.MINUTE);
        startTime = System.currentTimeMillis();
        // Hall builds send 180 as the handshake id, and all others send 48.
        if (isQQHall)
            itemHeight = 180;
        else
            itemHeight = 48;
    }

    /**
     * Fills every layout coordinate for the current layoutMode, wide-screen flag and phaseByte. It
     * then builds the action list and widgets, so it must run after those flags are final. Layouts
     * other than 0 and 1 keep the previous coordinate values.
     */
    private void initLayout() {
        if (layoutMode == 0) {
            // 80 ms frames, about 12 per second.
            frameDelay = 80;
            buttonRowY = 110;
            if (isWideScreen) {
                // On wide screens the panel size is grown by the screen offsets. Note that width
                // uses offsetY and height uses offsetX.
                panelWidth = offsetY + 380;
                panelHeight = offsetX + 145;
                if (phaseByte == 0) {
                    // The phase also changes the buttonRowY value sent in every login packet.
                    buttonRowY = 112;
                } else if (phaseByte == 1) {
                    buttonRowY = 113;
                } else if (phaseByte == 2) {
                    buttonRowY = 114;
                }
            } else {
                panelWidth = 380;
                panelHeight = 145;
            }
            buttonWidth = 510;
            buttonHeight = 35;

            if (isWideScreen) {
                heroX = offsetX + 132;
                heroY = offsetY + 70;
                selectX = offsetX + 440;
                selectY = offsetY + 49;
                if (phaseByte == 0) {
                    // Taller wide screens show more server rows per page.
                    iconGap = 8;
                } else if (phaseByte == 1) {
                    iconGap = 9;
                } else if (phaseByte == 2) {
                    iconGap = 11;
                }
            } else {
                iconGap = 8;
                heroX = 132;
                heroY = 70;
                selectX = 440;
                selectY = 49;
            }
            heroRowHeight = 62;
            heroRowWidth = 231;
            heroRowGap = 43;
            // The button sits 10 px from the right edge, minus half of the
            // two-frame voice.png (buttonLayer) width.
            btnX = screenWidth - 10 - (buttonLayer.getWidth() >> 1);
            btnY = 10;
            selectRowHeight = 82;
            panelBaseY = 224;
            btnHeight = 43;

            // Title action list origin; the wide-screen phases below override it.
            createWidgetX = 700;
            createWidgetY = 304;

            startY = 305;
            startX = 185;
            avatarX = 253;
            avatarY = 183;
            buttonW = 188;
            buttonH = 25;
            frameX = 219;
            iconX = 214;
            iconY = 266;
            iconStep = 124;
            inputHeight = 214;
            hintX = 260;
            effectX = 214;
            effectY = 266;

            // Wide-screen phases 0..2 each have their own absolute positions, so only phase values
            // 0, 1 and 2 are handled. Any other phase keeps the unshifted defaults set just above.
            if (isWideScreen) {
                if (phaseByte == 0) {
                    createWidgetX = 750;
                    createWidgetY = 304;
                    avatarX = 296;
                    avatarY = 215;
                    startY = 353;
                    startX = 216;
                    buttonW = 187;
                    buttonH = 24;
                    frameX = 247;
                    iconX = 262;
                    iconY = 289;
                    iconStep = 124;
                    inputHeight = 267;
                    hintX = 293;
                    effectX = 262;
                    effectY = 289;
                } else if (phaseByte == 1) {
                    createWidgetX = 850;
                    createWidgetY = 385;
                    avatarX = 334;
                    avatarY = 227;
                    startY = 386;
                    startX = 227;
                    buttonW = 189;
                    buttonH = 25;
                    frameX = 261;
                    iconX = 300;
                    iconY = 311;
                    iconStep = 116;
                    inputHeight = 294;
                    hintX = 307;
                    effectX = 359;
                    effectY = 307;
                } else if (phaseByte == 2) {
                    createWidgetX = 850;
                    createWidgetY = 485;
                    avatarX = 333;
                    avatarY = 268;
                    startY = 386;
                    startX = 267;
                    buttonW = 188;
                    buttonH = 24;
                    frameX = 301;
                    iconX = 299;
                    iconY = 353;
                    iconStep = 126;
                    inputHeight = 295;
                    hintX = 349;
                    effectX = 359;
                    effectY = 349;
                }
            } else {
                createWidgetX = 700;
                createWidgetY = 306;
            }
            // cellWidth is the list row pitch, while cellHeight and cellGap are the width and
            // height of each row's hit area.
            cellWidth = 46;
            cellHeight = 135;
            cellGap = 41;

            leftW = 180;
            leftH = 47;
            leftX = 312;
            leftY = 322;
            // boxWidth/boxHeight are the close button's x and y, and boxX/boxY place the server
            // name text.
            boxWidth = 506;
            boxHeight = 388;
            boxX = 314;
            boxY = 390;
            frameX2 = 230;
            frameY = 392;

            // The large input box is used only for the plain login variant, and every special
            // login mode uses the compact box. Layout 1 below uses the same mode test with the
            // cases inverted.
            if (!isQQHall && !accountLoginMode && !contactDetail && !contactCsMode
                    && !flagP && !emptyLoginMode) {
                if (isWideScreen) {
                    if (phaseByte == 0) {
                        leftX = 346;
                        leftY = 328;
                        leftW = 180;
                        leftH = 49;
                        boxWidth = 538;
                        boxHeight = 400;
                        boxX = 372;
                        boxY = 406;
                        frameX2 = 288;
                        frameY = 405;
                    } else if (phaseByte == 1) {
                        leftX = 391;
                        leftY = 351;
                        leftW = 181;
                        leftH = 49;
                        boxWidth = 582;
                        boxHeight = 433;
                        boxX = 417;
                        boxY = 439;
                        frameX2 = 333;
                        frameY = 437;
                    } else if (phaseByte == 2) {
                        leftX = 391;
                        leftY = 393;
                        leftW = 181;
                        leftH = 49;
                        boxWidth = 582;
                        boxHeight = 474;
                        boxX = 417;
                        boxY = 479;
                        frameX2 = 333;
                        frameY = 479;
                    }
                } else {
                    leftX = 309;
                    leftY = 305;
                    leftW = 181;
                    leftH = 48;
                    boxWidth = 502;
                    boxHeight = 387;
                    boxX = 336;
                    boxY = 390;
                    frameX2 = 253;
                    frameY = 392;
                }
            } else if (isWideScreen) {
                if (phaseByte == 0) {
                    leftX = 309;
                    leftY = 258;
                    leftW = 236;
                    leftH = 76;
                    boxWidth = 533;
                    boxHeight = 196;
                    boxX = 342;
                    boxY = 201;
                    frameX2 = 258;
                    frameY = 200;
                } else if (phaseByte == 1) {
                    leftX = 363;
                    leftY = 312;
                    leftW = 236;
                    leftH = 76;
                    boxWidth = 591;
                    boxHeight = 229;
                    boxX = 388;
                    boxY = 234;
                    frameX2 = 304;
                    frameY = 233;
                } else if (phaseByte == 2) {
                    leftX = 363;
                    leftY = 353;
                    leftW = 236;
                    leftH = 76;
                    boxWidth = 591;
                    boxHeight = 271;
                    boxX = 388;
                    boxY = 278;
                    frameX2 = 304;
                    frameY = 274;
                }
            } else {
                leftX = 282;
                leftY = 265;
                leftW = 236;
                leftH = 76;
                boxWidth = 507;
                boxHeight = 204;
                boxX = 315;
                boxY = 209;
                frameX2 = 231;
                frameY = 207;
            }
            // Close button size for layout 0.
            closeW = 61;
            closeH = 32;
        } else if (layoutMode == 1) {
            // Layout 1 has no wide-screen variants, so every value is fixed.
            frameDelay = 80;
            buttonRowY = 111;
            panelWidth = 246;
            panelHeight = 80;
            buttonWidth = 320;
            buttonHeight = 26;
            iconGap = 7;
            heroX = 86;
            heroY = 59;
            heroRowHeight = 47;
            heroRowWidth = 145;
            heroRowGap = 33;
            btnX = screenWidth - 10 - (buttonLayer.getWidth() >> 1);
            btnY = 10;
            selectX = 280;
            selectY = 38;
            selectRowHeight = 57;
            panelBaseY = 124;
            btnHeight = 32;
            createWidgetX = 396;
            createWidgetY = 214;
            cellWidth = 32;
            cellHeight = 88;
            cellGap = 29;
            avatarX = 125;
            avatarY = 120;
            effectX = 146;
            effectY = 184;
            startY = 166;
            startX = 122;
            buttonW = 189;
            buttonH = 25;
            frameX = 149;
            iconX = 119;
            iconY = 182;
            iconStep = 83;
            inputHeight = 114;
            hintX = 183;
            leftX = 171;
            leftY = 213;
            boxX = 184;
            boxY = 260;
            frameX2 = 123;
            frameY = 261;
            boxWidth = 306;
            boxHeight = 256;
            leftW = 137;
            leftH = 37;
            if (isQQHall || accountLoginMode || contactCsMode || contactDetail
                    || flagP || emptyLoginMode) {
                leftX = 149;
                leftY = 175;
                leftW = 182;
                leftH = 56;
                boxX = 185;
                boxY = 134;
                boxWidth = 307;
                boxHeight = 131;
                frameX2 = 123;
                frameY = 134;
            }
            closeW = 47;
            closeH = 25;
        }

        // The action codes depend on the login variant, and the first matching flag wins. The
        // number of entries sets the list length below.
        if (accountEnabled) {
            actionCodes = new int[]{0, 1, 3};
        } else if (isQQHall) {
            actionCodes = new int[]{11, 1, 3};
        } else if (isAltMode) {
            actionCodes = new int[]{4, 0, 1, 2, 3};
        } else if (accountLoginMode) {
            actionCodes = new int[]{5, 1, 3};
        } else if (contactDetail) {
            actionCodes = new int[]{5, 1, 3};
        } else if (contactCsMode) {
            actionCodes = new int[]{7, 8, 6, 3};
        } else if (contactWebMode) {
            actionCodes = new int[]{0, 9, 10, 1, 3};
        } else if (!flagN && !flagO) {
            if (flagP) {
                actionCodes = new int[]{1, 3};
            } else if (emptyLoginMode) {
                actionCodes = new int[]{7, 12, 1, 3};
            } else {
                actionCodes = new int[]{0, 1, 2, 3};
            }
        } else {
            actionCodes = new int[]{1, 2, 3};
        }

        // the action list grows upwards when it holds more than three entries
        createWidgetY -= (actionCodes.length - 3) * cellWidth;
        // With cellWidth used as the row height, five actions in layout 0 lift the list by 2*46 =
        // 92 px. Exactly three actions leave it unmoved, and two actions push it down one row.
        actionTable = new ListLine(createWidgetX, createWidgetY, cellWidth, actionCodes.length, 20, false, false);
        actionTable.setRenderer(this);

        // Widget files for the creation, selection and registration screens.
        createHeroWidget = new InfoWidget(this, null, "/res/ui/widget_create_hero.xma");

        // The hero panel starts one row below selectY and shows three rows.
        buttonPanel = new ListLine(selectX, selectY + selectRowHeight, selectRowHeight, 3, 17, false, true);
        buttonPanel.setRenderer(this);

        menuWidget2 = new InfoWidget(this, null, "/res/ui/widget_select_hero.xma");

        userRegWidget = new InfoWidget(this, null, "/res/ui/widget_userreg.xma");

        // Three rows for state 4 at heroX/heroY, heroRowHeight apart.
        userButtons = new ListLine(heroX, heroY, heroRowHeight, 3, 20, false, true);
        userButtons.setRenderer(this);
    }

    /**
     * 释放资源
     */
    private void releaseResources() {
        // Every image is released and its reference cleared, so a repeated call is harmless.
        // Animations are reset instead of released.
        if (bgImage3 != null) {
            bgImage3.release();
            bgImage3 = null;
        }
        if (cursorImage != null) {
            cursorImage.release();
            cursorImage = null;
        }
        if (titleImage != null) {
            titleImage.release();
            titleImage = null;
        }
        if (buttonImage != null) {
            buttonImage.release();
            buttonImage = null;
        }
        if (coverStartImage != null) {
            coverStartImage.release();
            coverStartImage = null;
        }
        if (buttonImage2 != null) {
            buttonImage2.release();
            buttonImage2 = null;
        }
        if (frameLayer != null) {
            frameLayer.release();
            frameLayer = null;
        }
        if (avatarLayer != null) {
            avatarLayer.release();
            avatarLayer = null;
        }
        if (downloadHookImage != null) {
            downloadHookImage.release();
            downloadHookImage = null;
        }
        if (downloadTitleImage != null) {
            downloadTitleImage.release();
            downloadTitleImage = null;
        }
        if (brandTitleImage != null) {
            brandTitleImage.release();
            brandTitleImage = null;
        }
        if (arrowImage2 != null) {
            arrowImage2.release();
            arrowImage2 = null;
        }
        if (buttonImages != null) {
            for (int i = 0; i < buttonImages.length; i++) {
                if (buttonImages[i] != null) {
                    buttonImages[i].release();
                    buttonImages[i] = null;
                }
            }
            buttonImages = null;
        }
        if (arrowImage3 != null) {
            arrowImage3.release();
            arrowImage3 = null;
        }
        if (checkImage != null) {
            checkImage.release();
            checkImage = null;
        }
        if (dialogImage2 != null) {
            dialogImage2.release();
            dialogImage2 = null;
        }
        // Animations are reset and dropped; initAnimations loads them again if creation opens
        // again.
        if (heroSlots != null) {
            for (int i = 0; i < heroSlots.length; i++) {
                if (heroSlots[i] != null) {
                    heroSlots[i].reset();
                    heroSlots[i] = null;
                }
            }
            heroSlots = null;
        }
        if (listSlots != null) {
            for (int i = 0; i < listSlots.length; i++) {
                if (listSlots[i] != null) {
                    listSlots[i].reset();
                    listSlots[i] = null;
                }
            }
            listSlots = null;
        }
        if (effectAnims != null) {
            for (int i = 0; i < effectAnims.length; i++) {
                if (effectAnims[i] != null) {
                    effectAnims[i].reset();
                    effectAnims[i] = null;
                }
            }
            effectAnims = null;
        }
        // The sprite references are dropped without further cleanup.
        if (charSlots != null) {
            for (int i = 0; i < charSlots.length; i++) {
                charSlots[i] = null;
            }
        }
        charSlots = null;
        if (castBgImage != null) {
            castBgImage.release();
            castBgImage = null;
        }
        // A collection is requested and then a short pause follows, giving the VM time to reclaim
        // the large images before the next screen loads them.
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The account store is created lazily once and then reloaded on every call, so the fields
     * reflect the stored record.
     */
    private void loadAccount() {
        if (account == null) {
            account = new RmsStore("pvpjh", this);
        }
        account.loadRecords();
    }

    /**
     * Called from the login reply in the 3G title modes to reapply the layout for an account that
     * holds a user name.
     */
    private void refreshView() {
        init3GTitleLayout2();
    }

    /**
     * When the saved server name is not in the list, the player goes to server selection with
     * loginMode 0. Otherwise the server entry's level is sent.
     */
    private void selectHeroByName() {
        int i = findServerIndex(selectedName);
        if (i == -1) {
            loginMode = 0;
            goServerList();
        } else {
            // The level doubles as the handshake id on the game connection.
            sendGameHandshake(serverList[i].level);
        }
    }

    /**
     * Special login modes skip local checks. The plain mode needs a non-empty id and password.
     * dialogStep is set to 1 or 2 both to choose the message and to block input until the dialog
     * closes.
     */
    private boolean validateAccount() {
        if (isQQHall || accountLoginMode || contactCsMode || contactDetail
                || flagP || emptyLoginMode) {
            return true;
        } else {
            if (accountId == null || accountId.length() == 0) {
                dialogStep = 1;
                MessageDialog.getInstance().showOptions("错误", null,
                        GameConstants.loginMessages[dialogStep - 1], null);
                return false;
            } else if (password == null || password.length() == 0) {
                dialogStep = 2;
                MessageDialog.getInstance().showOptions("错误", null,
                        GameConstants.loginMessages[dialogStep - 1], null);
                return false;
            }

            return true;
        }
    }

    /**
     * Registration request on the login connection, packet type 2. Strings are written as a 2-byte
     * byte count (two bytes per character) followed by the raw characters, so "MDN73" takes 2 + 10
     * = 12 bytes.
     */
    private void sendRegister() {
        Tools.logDebug("send a reg -------");
        // each string is written as a 2-byte length followed by its characters
        int offset = 0;
        int idLen = accountId.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, idLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, accountId);
        offset += 2 + idLen;
        int passLen = password.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, passLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, password);
        offset += 2 + passLen;
        int channelLen = channelCode.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, channelLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, channelCode);
        offset += 2 + channelLen;
        // The first byte after the strings depends on whether the store already holds a user name;
        // without one, the low four bits of channelId are OR-ed with buttonRowY.
        if (!account.hasUserName()) {
            // For example, channelId 1 with buttonRowY 110 gives 110 | 1 = 111.
            GameEngine.sendBuffer[(offset++)] = (byte) (channelId & 0xF | buttonRowY);
        }
        else
            GameEngine.sendBuffer[(offset++)] = buttonRowY;
        // Carries the upper bits of channelId that the previous byte leaves out.
        GameEngine.sendBuffer[(offset++)] = (byte) (channelId >> 4);

        // The full buttonRowY and channelId shorts follow the two packed bytes.
        Tools.writeShort(GameEngine.sendBuffer, offset, buttonRowY);
        offset += 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, channelId);

        offset += 2;
        // The flag is 1 when no user name is stored yet and 0 otherwise, the same rule as in
        // sendQuickReg.
        if (!account.hasUserName())
            GameEngine.sendBuffer[(offset++)] = 1;
        else {
            GameEngine.sendBuffer[(offset++)] = 0;
        }
        int msgLen = lastMessage2.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, msgLen);

        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, lastMessage2);

        // The length is everything written so far plus the 2-byte length field and the message
        // bytes; offset was not advanced past the message.
        this.loginConnection.sendPacket(2, GameEngine.sendBuffer, msgLen + (offset + 2));
    }

    /**
     * Guest request on the main connection with packet type 157 and a leading sub-type byte of 2.
     * It carries account, password and channel, unlike sendGuest, which uses sub-type 1.
     */
    private void sendGuest2() {
        Tools.logDebug("send a guest2 -------");
        // Starts at 1 because byte 0 holds the sub-type written below.
        int offset = 1;

        GameEngine.sendBuffer[0] = 2;
        int idLen = accountId.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, 1, idLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, accountId);
        offset += 2 + idLen;

        int passLen = password.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, passLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, password);
        offset += 2 + passLen;

        int channelLen = channelCode.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, channelLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, channelCode);
        offset += 2 + channelLen;

        Tools.writeShort(GameEngine.sendBuffer, offset, buttonRowY);
        offset += 2;

        Tools.writeShort(GameEngine.sendBuffer, offset, channelId);
        offset += 2;
        // Trailing byte, always 2 in this request.
        GameEngine.sendBuffer[(offset++)] = 2;
        // Sent on the game connection, used in state 17 after the guest reply switched to the
        // assigned server.
        this.connection.sendPacket(157, GameEngine.sendBuffer, offset);
    }

    /**
     * Guest request, sub-type 1, on the login connection with the same packet type 157 as
     * sendGuest2. It carries no account or password.
     */
    private void sendGuest() {
        Tools.logDebug("send a guest -------");
        int offset = 1;

        // Sub-type 1 goes in byte 0, and the two shorts follow from offset 1.
        GameEngine.sendBuffer[0] = 1;
        Tools.writeShort(GameEngine.sendBuffer, offset, buttonRowY);
        offset += 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, channelId);
        offset += 2;
        int msgLen = lastMessage2.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, msgLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, lastMessage2);

        // Sent length = 5 header bytes + 2 + message bytes; for example, a 3-character message
        // gives 5 + 2 + 6 = 13.
        this.loginConnection.sendPacket(157, GameEngine.sendBuffer, msgLen + offset + 2);
    }

    /**
     * Quick registration, packet type 155. The server chooses the account; handleQuickRegReply
     * reads back the assigned name and password.
     */
    private void sendQuickReg() {
        Tools.logDebug("send a quick reg -------");
        int offset = 0;

        Tools.writeShort(GameEngine.sendBuffer, offset, buttonRowY);
        offset += 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, channelId);
        offset += 2;
        if (!account.hasUserName())
            GameEngine.sendBuffer[offset] = 1;
        else {
            GameEngine.sendBuffer[offset] = 0;
        }
        // Advanced once here because both branches above write to the same slot without
        // incrementing.
        offset++;
        int msgLen = lastMessage2.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, msgLen);
        offset += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, offset, lastMessage2);
        offset += msgLen;

        // With an empty lastMessage2 this is 2 + 2 + 1 + 2 = 7 bytes.
        this.loginConnection.sendPacket(155, GameEngine.sendBuffer, offset);
    }

    /**
     * Login request, packet type 1, on the main connection. It uses accountName2 and accountPass
     * rather than accountId and password.
     */
    private void sendLogin() {
        int offset = 0;

        int nameLen = accountName2.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, nameLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, accountName2);
        offset += 2 + nameLen;

        int passLen = accountPass.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, passLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, accountPass);
        offset += 2 + passLen;

        int channelLen = channelCode.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, channelLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, channelCode);
        offset += 2 + channelLen;

        Tools.writeShort(GameEngine.sendBuffer, offset, buttonRowY);
        offset += 2;

        Tools.writeShort(GameEngine.sendBuffer, offset, channelId);
        offset += 2;

        // The byte at this position is fixed at 0 for a plain login, where sendRegister writes 1
        // or 0.
        GameEngine.sendBuffer[(offset++)] = 0;
        int msgLen = lastMessage2.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, msgLen);

        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, lastMessage2);

        // Same length rule as sendRegister: offset, plus the 2-byte length field, plus the message
        // bytes.
        this.connection.sendPacket(1, GameEngine.sendBuffer, msgLen + (offset + 2));

        Tools.logDebug("<MainCanvas> tx reqLogin");
    }

    /**
     * Full registration, packet type 167, with name, password and email. Unlike the other
     * requests, buttonRowY comes last here and channelId is not sent.
     */
    private void sendFullRegister() {
        int offset = 0;

        int nameLen = accountName3.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, nameLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, accountName3);
        offset += 2 + nameLen;
        int passLen = accountPassword.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, passLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, accountPassword);
        offset += 2 + passLen;
        int emailLen = accountEmail.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, emailLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, accountEmail);
        offset += 2 + emailLen;

        int channelLen = channelCode.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, channelLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, channelCode);
        offset += 2 + channelLen;
        int msgLen = lastMessage2.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, msgLen);
        Tools.writeStringRaw(GameEngine.sendBuffer, offset + 2, lastMessage2);
        offset += 2 + msgLen;

        Tools.writeShort(GameEngine.sendBuffer, offset, buttonRowY);
        offset += 2;

        // Sent on the game connection, not on loginConnection.
        this.connection.sendPacket(167, GameEngine.sendBuffer, offset);

        Tools.logDebug("<MainCanvas> tx reqLogin");
    }

    /**
     * Draws grid rows in the header area. Note that Util.boxY is passed as x and Util.boxX as y.
     */
    public static void drawHeaderPanel(CanvasGraphics g) {
        drawGridRows(g, 14923881, Tools.rowGap + 1, Tools.boxY, Tools.boxX, Tools.bannerWidth, Tools.cellSize);
    }

    /**
     * Draws the two soft-key labels in the bottom corners, white. Anchors 36 and 40 are the MIDP
     * values for BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    public static void drawTitleLabels(CanvasGraphics g, String leftKey, String rightKey) {
        // Layout 0 is the large layout and 1 the small one; any other value draws nothing.
        if (layoutMode == 0) {
            g.setColor(16777215);
            if (isWideScreen) {
                // On wide screens the labels follow the real screen size instead of the fixed
                // ScreenSize values.
                g.drawString(leftKey, 30, screenHeight - 22, 36);
                g.drawString(rightKey, screenWidth - 8 - 22, screenHeight - 22, 40);
            } else {
                g.drawString(leftKey, 30, GameConstants.height - 22, 36);

                g.drawString(rightKey, GameConstants.width - 8 - 22, GameConstants.height - 22, 40);
            }
        } else if (layoutMode == 1) {
            g.setColor(16777215);

            g.drawString(leftKey, 17, GameConstants.height - 12, 36);

            g.drawString(rightKey, GameConstants.width - 5 - 12, GameConstants.height - 12, 40);
        }
    }

    /**
     * Draws a full-screen dialog: top bar, body and bottom bar from dialogImage, then a tiled
     * frame, the centered title and the soft-key labels.
     */
    public static void drawDialogFrame(CanvasGraphics g, String title, String leftSoft, String rightSoft) {
        Tools.resetClip(g);
        if (layoutMode == 0) {
            if (isWideScreen) {
                Tools.drawImageRegion(g, dialogImage, 0, 0, 400, 67, 0, 0);

                // tiles needed to stretch the frame over the extra screen width
                int tileCount = (screenWidth - GameConstants.width) / 180 + 1;

                // For example, a 1040-px screen with GameConstants.width 800 needs 240 / 180 + 1 =
                // 2 tiles.
                for (int i = 0; i < tileCount; i++) {
                    g.drawRegion(dialogImage, 220, 0, 180, 67, 0, 400 + i * 180, 0,
                            20);
                }

                // Transform 2 mirrors the left half horizontally. Anchor 24 is TOP|RIGHT, so the
                // mirrored piece ends at the right screen edge and overlaps the tiles.
                g.drawRegion(dialogImage, 0, 0, 400, 67, 2, screenWidth, 0, 24);

                g.setColor(15120229);
                // 139 = 67 for the top bar + 72 for the bottom bar, so the body fills exactly the
                // space between them.
                g.fillRect(0, 67, screenWidth, screenHeight - 139);
                g.setColor(2498851);
                g.fillRect(0, 67, 10, screenHeight - 139);
                g.fillRect(-10 + screenWidth, 67, 10, screenHeight - 139);

                Tools.drawImageRegion(g, dialogImage, 0, 67, 400, 72, 0,
                        screenHeight - 72);
                for (int i = 0; i < tileCount; i++) {
                    Tools.drawImageRegion(g, dialogImage, 220, 67, 180, 72, 400 + i * 180, screenHeight - 72);
                }
                g.drawRegion(dialogImage, 0, 67, 400, 72, 2, screenWidth,
                        screenHeight - 72, 24);
            } else {
                Tools.drawImageRegion(g, dialogImage, 0, 0, 400, 67, 0, 0);
                g.drawRegion(dialogImage, 0, 0, 400, 67, 2, 400, 0, 20);

                g.setColor(15120229);
                // Base-size body: 341 px between the two bars.
                g.fillRect(0, 67, 800, 341);
                g.setColor(2498851);
                g.fillRect(0, 67, 10, 341);
                g.fillRect(790, 67, 10, 341);

                Tools.drawImageRegion(g, dialogImage, 0, 67, 400, 72, 0, 408);
                g.drawRegion(dialogImage, 0, 67, 400, 72, 2, 400, 408, 20);
            }
        } else if (layoutMode == 1) {
            Tools.drawImageRegion(g, dialogImage, 0, 0, 240, 47, 0, 0);
            // This copies 41 rows while the left half copies 47, so the two halves of the small
            // top bar differ in height.
            g.drawRegion(dialogImage, 0, 0, 240, 41, 2, 240, 0, 20);

            g.setColor(15120229);
            g.fillRect(0, 47, 480, 226);
            g.setColor(2498851);
            g.fillRect(0, 47, 4, 226);
            g.fillRect(476, 47, 4, 226);

            Tools.drawImageRegion(g, dialogImage, 0, 47, 240, 47, 0, 273);
            g.drawRegion(dialogImage, 0, 47, 240, 47, 2, 240, 273, 20);
        }

        int frameWidth = 800;
        int titleY = 10;
        if (layoutMode == 0) {
            // Frame width grows by the horizontal margin on both sides.
            frameWidth = 781 + offsetX * 2;
            if (isWideScreen)
                titleY = 15;
            else
                titleY = 15;
        } else if (layoutMode == 1) {
            frameWidth = 472;
            titleY = 8;
        }

        if (isWideScreen) {
            // On wide screens the frame is stretched downward by twice offsetY.
            drawTiledFrame(g, Tools.frameX, Tools.frameY, frameWidth, Tools.frameHeight + offsetY * 2);
        } else {
            drawTiledFrame(g, Tools.frameX, Tools.frameY, frameWidth, Tools.frameHeight);
        }
        // Resets the clip, because drawTiledFrame may leave a narrower clip and the title must
        // draw across the full width.
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(16777215);
        // Anchor 17 is TOP|HCENTER, so the title is centered on the screen midpoint.
        g.drawString(title, screenWidth >> 1, titleY, 17);
        drawTitleLabels(g, leftSoft, rightSoft);
    }

    /**
     * Handles the registration reply. A result of 0 means failure; any other result proceeds
     * according to loginServerIndex.
     */
    private void handleRegisterReply(PacketReader reader) {
        // Returns to state 1 first, so every path below starts from that state.
        this.gameState = 1;
        int detail = 0;
        // A result byte of 0 means failure; the reply then carries a message and a detail byte.
        int result = reader.readByte();
        if (result == 0) {
            // Reloads the stored account so the current credentials are restored after a failed
            // attempt.
            loadAccount();

            accountId = account.userName;
            password = account.userPassword;

            String message = reader.readString();

            detail = reader.readByte();
            // A detail of 1 means the server proposed an account. The name and password it sends
            // are read here and shown for immediate use (dialog step 101).
            if (detail == 1) {
                this.dialogStep = 101;
                this.pendingRequestFlag = false;

                this.assignedName = reader.readString();
                this.assignedPassword = reader.readString();

                Tools.logDebug("regist failed ----");
                message = message + ",系统已为你推荐账号!|用户名:[c1]" + this.assignedName + "[c0]|密码:[c1]" + this.assignedPassword + "[c0]|请牢记用户名和密码尽快去官网修改";
                // Two labelled choices: use the suggested account or register by hand.
                MessageDialog.getInstance().showOptionsWithLabels("注册失败", null, new String[]{"立即使用", "手动注册"}, message, null);
            } else {
                this.dialogStep = 103;
                // Other failures ask whether to register again; the confirm of dialog 103 reopens
                // the form.
                MessageDialog.getInstance().showOptions("注册失败", null, message + "|是否重新注册账号?", null);
            }
        } else if (loginServerIndex == 1) {
            // Stops the main connection before moving on, so the login or server-list step that
            // follows can open its own connection.
            if (connection != null)
                connection.stop();
            Tools.logDebug("canvas recvReg m_wantRegistLogin == 1");
            this.loginMode = 1;
            if (enterGameAfterLogin) {
                goServerList();
            } else {
                enterGameServer();
            }
        } else if (loginServerIndex == 0) {
            Tools.logDebug("canvas recvReg m_wantRegistLogin == 0");
            this.dialogStep = 0;
            // Stores the credentials only in this branch; loginServerIndex 1 moves on without
            // saving.
            account.setUserInfo(accountId, password, "", autoLogin2 ? 1 : 0, (byte) 2);
            this.loginMode = 1;
            if (enterGameAfterLogin) {
                goServerList();
            } else {
                enterGameServer();
            }
        }
    }

    /**
     * Same grid rows as drawHeaderPanel, placed at x Tools.footerX and Tools.bannerHeight wide.
     */
    public static void drawFooterPanel(CanvasGraphics g) {
        drawGridRows(g, 14923881, Tools.rowGap + 1, Tools.footerX, Tools.boxX, Tools.bannerHeight, Tools.cellSize);
    }

    /**
     * Draws `rows` horizontal lines rowHeight apart, starting at y, clipped to the grid rectangle.
     * Example: rows 3 and rowHeight 20 give lines at y, y+20 and y+40.
     */
    public static void drawGridRows(CanvasGraphics g, int color, int rows, int x, int y, int width, int rowHeight) {
        // The clip covers exactly rows * rowHeight pixels; for example, 3 rows of 20 clip to 60
        // px.
        g.setClip(x, y, width, rows * rowHeight);
        g.setColor(color);
        // one horizontal line at the top of each row
        for (int row = 0; row < rows; row++) {
            g.drawLine(x, y, x + width, y);
            y += rowHeight;
        }
        // Resets the clip after drawing, so later drawing is not confined to the grid.
        Tools.resetClip(g);
    }

    /**
     * Same frame as drawDialogFrame, but on wide screens it draws the fixed-size layout-0 frame
     * shifted by offsetX/offsetY instead of stretching it. It uses drawSoftKeys rather than
     * drawTitleLabels.
     */
    public static void drawDialogAtPosition(CanvasGraphics g, String title, String leftSoft, String rightSoft) {
        Tools.resetClip(g);
        if (layoutMode == 0) {
            if (isWideScreen) {
                Tools.drawImageRegion(g, dialogImage, 0, 0, 400, 67, offsetX, offsetY);
                g.drawRegion(dialogImage, 0, 0, 400, 67, 2, 400 + offsetX, offsetY, 20);

                g.setColor(15120229);
                // The body is drawn at base size (800 by 341) and shifted, not widened.
                g.fillRect(0 + offsetX, 67 + offsetY, 800, 341);
                g.setColor(2498851);
                g.fillRect(0 + offsetX, 67 + offsetY, 10, 341);
                g.fillRect(790 + offsetX, 67 + offsetY, 10, 341);

                Tools.drawImageRegion(g, dialogImage, 0, 67, 400, 72, offsetX, 408 + offsetY);
                g.drawRegion(dialogImage, 0, 67, 400, 72, 2, 400 + offsetX, 408 + offsetY, 20);
            } else {
                Tools.drawImageRegion(g, dialogImage, 0, 0, 400, 67, 0, 0);
                g.drawRegion(dialogImage, 0, 0, 400, 67, 2, 400, 0, 20);

                g.setColor(15120229);
                g.fillRect(0, 67, 800, 341);
                g.setColor(2498851);
                g.fillRect(0, 67, 10, 341);
                g.fillRect(790, 67, 10, 341);

                Tools.drawImageRegion(g, dialogImage, 0, 67, 400, 72, 0, 408);

                g.drawRegion(dialogImage, 0, 67, 400, 72, 2, 400, 408, 20);
            }
        } else if (layoutMode == 1) {
            Tools.drawImageRegion(g, dialogImage, 0, 0, 240, 47, 0, 0);
            g.drawRegion(dialogImage, 0, 0, 240, 41, 2, 240, 0, 20);

            g.setColor(15120229);
            g.fillRect(0, 47, 480, 226);
            g.setColor(2498851);
            g.fillRect(0, 47, 4, 226);
            g.fillRect(476, 47, 4, 226);

            Tools.drawImageRegion(g, dialogImage, 0, 47, 240, 47, 0, 273);
            g.drawRegion(dialogImage, 0, 47, 240, 47, 2, 240, 273, 20);
        }

        g.setColor(16777215);

        int titleY = 10;
        if (layoutMode == 0) {
            if (isWideScreen) {
                // The title moves with the vertical offset, so it stays inside the shifted frame.
                titleY = offsetY;
            } else {
                titleY = 0;
            }
            titleY += 15;
        } else if (layoutMode == 1) {
            titleY = 8;
        }
        g.drawString(title, screenWidth >> 1, titleY, 17);
        drawSoftKeys(g, leftSoft, rightSoft);
    }

    /**
     * Handles the quick-registration reply. A result of 0 shows the server's message; any other
     * result stores the assigned credentials and shows them.
     */
    private void handleQuickRegReply(PacketReader reader) {
        int result = reader.readByte();
        if (result == 0) {
            this.dialogStep = 1;
            String message = reader.readString();
            this.gameState = 1;
            Tools.logDebug("regist failed ----");
            // The connection is stopped only on failure.
            if (connection != null)
                connection.stop();

            MessageDialog.getInstance().showOptions("注册失败", null, message, null);
            this.dialogStep = 1;
        } else {
            Tools.logDebug("---recv quick reg succ ");
            // Success carries the assigned account name and password.
            this.accountId = reader.readString();
            this.password = reader.readString();
            // Stores the assigned credentials right away, before showing them, so they are kept
            // even if the message is dismissed.
            account.setUserInfo(this.accountId, this.password, "", autoLogin2 ? 1 : 0, (byte) 2);
            // Clears the selected server name, so the server list starts without a selection for
            // this new account.
            this.selectedName = "";
            String message = "恭喜你注册《魔与道OL》成功！ 以下是你的账号信息:|用户名:[c1]" + accountId + "[c0]|密码:[c1]" + this.password + "[c0]|提示：此账号密码为系统推荐，请牢记自己的账号密码.";
            // dialogStep 1 sends the next keys to the generic close branch of the title handler.
            MessageDialog.getInstance().showOptions("注册成功", null, message, null);
            this.dialogStep = 1;
            this.gameState = 1;
        }
    }

    /**
     * Draws the three-column background: left, middle and right tiled frames plus a stripe inside
     * the left column.
     */
    public static void drawBackground(CanvasGraphics g) {
        if (layoutMode == 0) {
            if (isWideScreen) {
                // The columns are 111, 453 and 209 px wide, with the second and third starting at
                // 125 and 582.
                drawTiledFrame(g, offsetX + Tools.frameX, offsetY + Tools.frameY, 111,
                        Tools.frameHeight);
                drawTiledFrame(g, offsetX + 125, offsetY + Tools.frameY, 453,
                        Tools.frameHeight);
                drawTiledFrame(g, offsetX + 582, offsetY + Tools.frameY, 209,
                        Tools.frameHeight);
                drawBorderedBox(g, offsetX + 15, offsetY + 66, 99, 344);
            } else {
                drawTiledFrame(g, Tools.frameX, Tools.frameY, 111, Tools.frameHeight);
                drawTiledFrame(g, 125, Tools.frameY, 453, Tools.frameHeight);
                drawTiledFrame(g, 582, Tools.frameY, 209, Tools.frameHeight);
                drawBorderedBox(g, 15, 66, 99, 344);
            }
        } else if (layoutMode == 1) {
            // Layout 1 columns are 88, 251 and 128 px wide.
            drawTiledFrame(g, Tools.frameX, Tools.frameY, 88, Tools.frameHeight);
            drawTiledFrame(g, 95, Tools.frameY, 251, Tools.frameHeight);
            drawTiledFrame(g, 348, Tools.frameY, 128, Tools.frameHeight);
            drawBorderedBox(g, 8, 45, 79, 230);

        }
    }

    /**
     * Same frame as drawDialogFrame without the extra tiled frame. The title stays at a fixed
     * height regardless of offsets.
     */
    public static void drawCenteredDialog(CanvasGraphics g, String title, String leftSoft, String rightSoft) {
        Tools.resetClip(g);
        if (layoutMode == 0) {
            if (isWideScreen) {
                Tools.drawImageRegion(g, dialogImage, 0, 0, 400, 67, 0, 0);

                // Same tile count as drawDialogFrame for the extra screen width.
                int tileCount = (screenWidth - GameConstants.width) / 180 + 1;
                for (int i = 0; i < tileCount; i++) {
                    g.drawRegion(dialogImage, 220, 0, 180, 67, 0, 400 + i * 180, 0, 20);
                }

                g.drawRegion(dialogImage, 0, 0, 400, 67, 2, screenWidth, 0, 24);

                g.setColor(15120229);
                g.fillRect(0, 67, screenWidth, screenHeight - 139);
                g.setColor(2498851);
                g.fillRect(0, 67, 10, screenHeight - 139);
                g.fillRect(-10 + screenWidth, 67, 10, screenHeight - 139);

                Tools.drawImageRegion(g, dialogImage, 0, 67, 400, 72, 0, screenHeight - 72);
                for (int i = 0; i < tileCount; i++) {
                    Tools.drawImageRegion(g, dialogImage, 220, 67, 180, 72, 400 + i * 180, screenHeight - 72);
                }
                g.drawRegion(dialogImage, 0, 67, 400, 72, 2, screenWidth, screenHeight - 72, 24);
            } else {
                Tools.drawImageRegion(g, dialogImage, 0, 0, 400, 67, 0, 0);
                g.drawRegion(dialogImage, 0, 0, 400, 67, 2, 400, 0, 20);

                g.setColor(15120229);
                g.fillRect(0, 67, 800, 341);
                g.setColor(2498851);
                g.fillRect(0, 67, 10, 341);
                g.fillRect(790, 67, 10, 341);

                Tools.drawImageRegion(g, dialogImage, 0, 67, 400, 72, 0, 408);

                g.drawRegion(dialogImage, 0, 67, 400, 72, 2, 400, 408, 20);
            }
        } else if (layoutMode == 1) {
            Tools.drawImageRegion(g, dialogImage, 0, 0, 240, 47, 0, 0);
            g.drawRegion(dialogImage, 0, 0, 240, 41, 2, 240, 0, 20);

            g.setColor(15120229);
            g.fillRect(0, 47, 480, 226);
            g.setColor(2498851);
            g.fillRect(0, 47, 4, 226);
            g.fillRect(476, 47, 4, 226);

            Tools.drawImageRegion(g, dialogImage, 0, 47, 240, 47, 0, 273);
            g.drawRegion(dialogImage, 0, 47, 240, 47, 2, 240, 273, 20);
        }

        int titleY = 10;
        if (layoutMode == 0) {
            titleY = 15;
        } else if (layoutMode == 1) {
            titleY = 8;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.drawString(title, screenWidth >> 1, titleY, 17);
        drawTitleLabels(g, leftSoft, rightSoft);
    }

    /**
     * Handles the guest reply. A result of 1 delivers credentials and a single server, then
     * connects to it; a result of 0 shows an error and returns to the title screen.
     */
    private void handleGuestReply(PacketReader reader) {
        int autoLoginValue = 0;
        int result = reader.readByte();
        Tools.logDebug("recvGuest " + result);
        if (result == 1) {
            this.accountId = reader.readString();
            this.password = reader.readString();
            // The guest reply describes exactly one server, so the list is replaced with a single
            // entry.
            this.serverList = new TextEntry[1];

            this.serverList[0] = new TextEntry(this);
            this.serverList[0].text = reader.readString();
            this.serverList[0].value = reader.readInt();
            // Status arrives as an int but is stored as a byte, so only the low 8 bits are kept.
            this.serverList[0].serverStatus = (byte) reader.readInt();
            this.serverList[0].name = reader.readString();
            this.selectedName = this.serverList[0].name;

            // Closes any previous connection before the new one replaces the only reference to it.
            if (connection != null)
                connection.stop();
            this.dataLoading = false;
            connection = new NetClient(this);
            connection.setAddress(this.serverList[0].text, this.serverList[0].value);

            this.chatSession = null;
            // State 17: the connected event picks the server by name and sends sendGuest2.
            this.gameState = 17;
            setCharName("正在进入游戏,请稍候...");
            // The connection is started only if connectPending is set; otherwise it is configured
            // here but not started.
            if (connectPending) {
                connection.start2();
            }
            autoLoginValue = autoLogin2 ? 1 : 0;
            // Saves the credentials together with the chosen server name, which becomes the
            // remembered server.
            account.setUserInfo(this.accountId, this.password, this.serverList[0].name, autoLoginValue, (byte) 2);
        } else if (result == 0) {
            String errMsg = reader.readString();
            Tools.logDebug("recvguest m_errormsg = " + errMsg);
            // Dialog 104 closes through the generic branch of the title handler.
            this.dialogStep = 104;
            MessageDialog.getInstance().showMessage(errMsg);
            this.gameState = 1;
            // Reloads the title images in case they were released.
            loadTitleResources();
        }
    }

    /**
     * One frame: pageIndex counts frames, and the switch on gameState picks the screen to draw.
     * The click animation is drawn after every screen.
     */
    private synchronized void render2(CanvasGraphics g) {
        System.currentTimeMillis();
        this.pageIndex++;
        g.setFont(Tools.font);
        // Unlisted states, 4 among them, draw nothing but the click animation.
        switch (this.gameState) {
            // State -3 shares the login progress screen.
            case -3:
                drawLoginGame(g);
                break;
            case -2:
                drawUpdateScreen(g);
                break;
            case -1:
                drawVersionScreen(g);
                break;
            case 1:
            // 18 is the state set by enterLoginFlow and is drawn like the title.
            case 18:
                // The full screen is drawn when account mode is off or a user name is stored. The
                // lite screen, without input fields, is drawn when account mode is on but no name
                // is saved.
                if (!flagN && !flagO) {
                    drawMainScreen(g);
                } else if (!account.hasUserName()) {
                    drawMainScreenLite(g);
                } else {
                    drawMainScreen(g);
                }
                break;
            case 2:
                drawHelpScreen(g);
                break;
            case 3:
                drawScorePanel(g);
                break;
            case 5:
                // 启动画面
                if (isQQHall && isQQHallLogo) {
                    Tools.resetClip(g);
                    // The hall logo is drawn unscaled from the top-left corner; the two cases
                    // below centre the logo on a black or white fill instead.
                    g.drawImage(this.cursorImage, 0, 0, 20);
                    break;
                }
                if (flagP) {
                    Tools.resetClip(g);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(this.cursorImage, screenWidth >> 1, screenHeight >> 1, 3);
                    break;
                }
                // With none of the three splash flags set, state 5 draws nothing.
                if (emptyLoginMode) {
                    Tools.resetClip(g);
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(this.cursorImage, screenWidth >> 1, screenHeight >> 1, 3);
                }
                break;
            case 6:
                drawCharCreate(g);
                break;
            case 7:
                drawServerSelect(g);
                break;
            case 10:
                drawCharSelect(g);
                break;
            case 11:
                // States 11 to 13 share the loading screen, which shows a cancel label.
                drawLoginScreen(g);
                if (this.dialogStep > 0) {
                    MessageDialog.getInstance().drawDialog(g);
                }
                break;
            case 12:
                drawLoginScreen(g);
                if (this.dialogStep > 0) {
                    MessageDialog.getInstance().drawDialog(g);
                }
                break;
            case 13:
                drawLoginScreen(g);
                if (this.dialogStep > 0) {
                    MessageDialog.getInstance().drawDialog(g);
                }
                break;
            case 14:
            case 15:
                drawLoginGame(g);
                if (this.dialogStep > 0) {
                    MessageDialog.getInstance().drawDialog(g);
                }
                break;
            case 16:
            case 17:
                drawLoginGame(g);
                // These states show the dialog for any nonzero step, including negative ones. The
                // other states require a positive step.
                if (this.dialogStep != 0) {
                    MessageDialog.getInstance().drawDialog(g);
                }
                break;
            case 19:
                if (!flagN && !flagO) {
                    drawMainScreen(g);
                } else if (!account.hasUserName()) {
                    drawMainScreenLite(g);
                } else {
                    drawMainScreen(g);
                }
                break;
            case 25:
                // In the world, the engine paints the whole frame.
                context.paintScreen(g);
                break;
            default:
                break;
        }
        Tools.resetClip(g);
        drawClickButton(g);
        boolean debugEnabled = Tools.debugEnabled;
        g.setColor(0);
    }

    private void onCharCreateReply(PacketReader dataReader) {
        // Result byte 1 means success. Any other value is followed by an error message and then a
        // flag saying whether a suggested name comes next.
        if (dataReader.readByte() == 1) {
            // One byte after the result is skipped unread.
            dataReader.skipBytes(1);
            // The slot object is created lazily and reused if it already exists, so only its
            // fields are overwritten.
            if (this.charSlots[this.charSlot] == null) {
                this.charSlots[this.charSlot] = new WeaponSprite(this.context,
                        0);
            }
            this.charSlots[this.charSlot].roleId = dataReader.readInt();
            this.charSlots[this.charSlot].name = dataReader.readString();
            this.charSlots[this.charSlot].level = dataReader.readByte();
            this.charSlots[this.charSlot].damage = dataReader.readByte();
            this.charSlots[this.charSlot].state = 1;
            // genderIndex 0 means male. Any other value marks the character female.
            this.charSlots[this.charSlot].female = this.genderIndex != 0;
            this.charSlots[this.charSlot].facing = 8;
            // playerCount grows only on a successful create, never on a failure.
            this.playerCount++;
            setCharName("读取数据中...");
            this.charSlots[this.charSlot].loadAll();
            // The new role enters at once, through packet 4 with its id.
            sendAccountRequest(this.charSlots[this.charSlot].roleId);
            return;
        }
        String message = dataReader.readString();
        // On failure the screen goes back to character creation so the player can try again.
        this.gameState = 6;
        if (dataReader.readByte() == 1) {
            // Step 102 goes with the two-choice box below, to use the suggested name or pick
            // another. Plain failures use step 1.
            this.dialogStep = 102;
            this.candidateName = dataReader.readString();
            Tools.logDebug("recvCreateChar strCandidateNickname  = "
                    + this.candidateName);
            String stringBuffer2 = new StringBuffer(String.valueOf(message)).append(
                    "|系统已为你推荐角色名!|推荐角色名:[c1]").append(this.candidateName)
                    .append("[c0]|是否使用?").toString();
            MessageDialog.getInstance().showOptionsWithLabels("失败", null,
                    new String[] { "使用", "重新取名" }, stringBuffer2, null);
            return;
        }
        this.dialogStep = 1;
        MessageDialog.getInstance().showOptions("失败", null, message, null);
    }

    private void drawClickButton(CanvasGraphics g) {
        // The animation is built on first draw, not in the constructor.
        if (this.clickButton == null) {
            this.clickButton = new Animation();
            this.clickButton.loadFromPaths("Click", "Click");
            this.clickButton.setSequence(0);
            this.clickButton.setLooping(true);
        }
        // touchState 2 is a press: the animation restarts looping at the press point. State 1 is
        // a release: it stops looping at the release point. State 0 follows the move point.
        if (this.touchState == 2) {
            this.clickButton.setSequence(0);
            this.clickButton.setLooping(true);
            this.clickButton.releaseAll();
            this.clickX2 = this.pressX;
            this.clickY2 = this.pressY;
        } else if (this.touchState == 1) {
            this.clickX2 = this.clickX;
            this.clickY2 = this.clickY;
            this.clickButton.setLooping(false);
        } else if (this.touchState == 0) {
            this.clickButton.setLooping(true);
            this.clickX2 = this.touchX;
            this.clickY2 = this.touchY;
        }
        this.clickButton.draw(g, this.clickX2, this.clickY2, 0);
    }

    public static void drawBox(CanvasGraphics g, int x, int y, int width, int height) {
        drawBorderedBox(g, x, y, width, height);
    }

    private void onLoginReply2(PacketReader dataReader) {
        // State is reset before the result byte is examined, so both the error and success paths
        // start from state ten.
        resetToStateTen();
        if (dataReader.readByte() == 0) {
            // Dialog 12 on the selection screen; closing it sets dialogStep to -1.
            this.dialogStep = 12;
            String message = dataReader.readString();
            MessageDialog.getInstance().showOptions("错误", null, message, null);
        } else {
            this.dialogStep = 0;
            // The login UI is torn down and its network client stopped before the display switches
            // and the game screen takes over.
            releaseResources();
            stopNetClient();
            this.midlet.switchDisplay(0);
            if (this.context == null) {
                // The engine is kept across re-entries until a reset clears it.
                this.context = new GameEngine(this);
            }
            this.context.initLayout();
            this.gameState = 25;
            // Enter data must be read from the reply before any command is sent, since it consumes
            // the rest of this packet.
            this.context.loadPacket(dataReader);
            // Four sendByteInt145 calls (19, 20, 25, 22) and one sendBytePair146 call (90, 1) go
            // out through the engine.
            this.context.sendByteInt145((byte)19, 0);
            this.context.sendByteInt145((byte)20, 0);
            this.context.sendByteInt145((byte)25, 0);
            this.context.sendByteInt145((byte)22, 0);
            this.context.sendBytePair146((byte)90, (byte)1);
            // These flags are set last, once the game screen is fully primed.
            this.hasHeartbeat = true;
            this.isFirstFrame = true;
            this.canEnter = true;
        }
    }

    /**
     * State -2 screen: a wait panel, the current download notice and the looping bar with both
     * status lines.
     */
    private void drawUpdateScreen(CanvasGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.width, GameConstants.height);
        drawLoginPanel(g, "更新资源", "", "");
        if (isWideScreen) {
            Tools.drawWrappedLines(g, GameConstants.downloadNotices[Tools.tipIndex], offsetX + 37, offsetY + 70,
                    GameConstants.width - 72, 16777215, 30);
        } else {
            Tools.drawWrappedLines(g, GameConstants.downloadNotices[Tools.tipIndex], 37, 70,
                    GameConstants.width - 72, 16777215, 30);
        }
        // panelHeight is the bar's x and panelWidth its y.
        int barX = panelHeight;
        int barY = panelWidth;
        int barWidth = buttonWidth;
        // 进度条：先画底图，再画循环滚动的前景
        Tools.drawImageRegion(g, bgImage, 0, 0, barWidth, buttonHeight, barX, barY);
        // The scrolling bar advances 8 pixels per frame and wraps at the bar width. With the
        // default width of 510 it wraps after 64 frames.
        lineCount += 8;
        if (lineCount >= barWidth) {
            lineCount = 0;
        }
        // The fill strip is read from y = buttonHeight, and its width is lineCount.
        Tools.drawImageRegion(g, bgImage, 0, buttonHeight, lineCount, buttonHeight, barX, barY);
        String string = this.charName;
        g.setColor(16777215);
        g.drawString(string, (screenWidth - Tools.getStringWidth(string)) / 2,
                barY + 3, 20);
        g.drawString(this.charInfo,
                (screenWidth - Tools.getStringWidth(this.charInfo)) / 2,
                barY + 3 + Tools.cellSize, 20);
    }

    /**
     * The outline and the inset fill share one colour, leaving a 1-px ring of background between
     * them.
     */
    public static void drawBorderedBox(CanvasGraphics g, int x, int y, int width, int height) {
        g.setClipRect(x, y, width, height);
        g.setColor(9203517);
        // The outline uses width - 1 and height - 1 so it stays inside the clip set just above.
        g.drawRect(x, y, width - 1, height - 1);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        Tools.resetClip(g);
    }

    private void onVersionReply(PacketReader dataReader) {
        // Outside QQ hall the payload is not read at all and no dialog is shown.
        if (!isQQHall) {
            this.hasVersionInfo = false;
            return;
        }
        // Role selection sends its keys to onLoginStatus while this is set.
        this.hasVersionInfo = true;
        if (dataReader.readByte() == 1) {
            this.forcedUpdate = true;
        } else {
            this.forcedUpdate = false;
        }
        // A forced update appends a notice to the server text, and the download URL is read after
        // that text.
        String stringBuffer = new StringBuffer(String.valueOf(dataReader.readString()))
                .append(this.forcedUpdate ? ".本次更新是强制更新,请点击确定下载最新版本!" : "").toString();
        this.downloadUrl = dataReader.readString();
        Tools.logDebug("main recvVersion = " + stringBuffer);

        MessageDialog.getInstance().showOptions("错误", null, stringBuffer, null);
    }

    private void drawVersionScreen(CanvasGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.width, GameConstants.height);
        drawLoginPanel(g, "检查版本", "", "");
        Tools.drawWrappedLines(g, lastMessage, 37, 70, GameConstants.width - 72, 16777215, 30);
        int barX = panelHeight;
        int barY = panelWidth;
        int barWidth = buttonWidth;
        // Same two-strip bar as on the update screen. lineCount is shared, so switching screens
        // continues the animation instead of restarting it.
        Tools.drawImageRegion(g, bgImage, 0, 0, barWidth, buttonHeight, barX, barY);
        lineCount += 8;
        if (lineCount >= barWidth) {
            lineCount = 0;
        }
        Tools.drawImageRegion(g, bgImage, 0, buttonHeight, lineCount, buttonHeight, barX, barY);
        String string = this.charName;
        g.setColor(16777215);
        g.drawString(string, (screenWidth - Tools.getStringWidth(string)) / 2,
                barY + 3, 20);
        g.drawString(this.charInfo,
                (screenWidth - Tools.getStringWidth(this.charInfo)) / 2,
                barY + 3 + Tools.cellSize, 20);
    }

    /**
     * Handles reply 103 from the account server and rebuilds serverList; each entry holds name,
     * host, port and level.
     */
    private void onServerList(PacketReader reader) {
        byte count = reader.readByte();
        // The count is a signed byte, so at most 127 servers are read. A negative value would make
        // the array allocation throw.
        this.serverList = new TextEntry[count];
        for (int i = 0; i < count; i++) {
            this.serverList[i] = new TextEntry(this);
            this.serverList[i].name = reader.readString();
            this.serverList[i].text = reader.readString();
            this.serverList[i].value = reader.readInt();
            // The width of the level field depends on isQQHall: four bytes there, one byte
            // elsewhere. The read must match the server's framing, or every later field in the
            // packet is misread.
            if (isQQHall) {
                this.serverList[i].level = reader.readInt();
            } else {
                this.serverList[i].level = reader.readByte();
            }
            Tools.logDebug("recv server : " + this.serverList[i].name + ":"
                    + this.serverList[i].level);
        }
        // Start and back now open the list directly instead of requesting it.
        this.enterGameAfterLogin = true;
        // In mode 2 the server remembered by name is picked automatically. If that name is not in
        // the new list, the code drops to mode 0 and shows the list instead. Mode -1 neither logs
        // in nor shows the list.
        if (this.loginMode == 2) {
            int serverIndex = findServerIndex(this.selectedName);
            if (serverIndex == -1) {
                this.loginMode = (byte)0;
                goServerList();
                return;
            }
            beginLogin(serverIndex);
        } else if (this.loginMode == 1 || this.loginMode == 0) {
            goServerList();
        }
    }

    /**
     * Loading screen for states 11 to 13.
     */
    private void drawLoginScreen(CanvasGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.width, GameConstants.height);
        drawLoginPanel(g, "登录游戏", "", "取消");
        Tools.drawWrappedLines(g, lastMessage, 37, 70, GameConstants.width - 72, 16777215, 30);
        int barX = panelHeight;
        int barY = panelWidth;
        int barWidth = buttonWidth;
        Tools.drawImageRegion(g, bgImage, 0, 0, barWidth, buttonHeight, barX, barY);
        lineCount += 8;
        if (lineCount >= barWidth) {
            lineCount = 0;
        }
        Tools.drawImageRegion(g, bgImage, 0, buttonHeight, lineCount, buttonHeight, barX, barY);
        String statusText;
        // Until data loading starts, a fixed connecting label replaces charName.
        if (!this.dataLoading) {
            statusText = "连接中...";
        } else {
            statusText = this.charName;
        }
        g.setColor(16777215);
        g.drawString(statusText, (screenWidth - Tools.getStringWidth(statusText)) / 2, barY + 3, 20);
        g.drawString(this.charInfo, (screenWidth - Tools.getStringWidth(this.charInfo)) / 2, barY + 3 + Tools.cellSize, 20);
    }

    /**
     * Handles reply 118. Both outcomes show a box as dialog 12, which the selection screen closes.
     */
    private void onDeleteCharReply(PacketReader dataReader) {
        if (dataReader.readByte() == 0) {
            this.dialogStep = 12;
            String message = dataReader.readString();
            MessageDialog.getInstance().showOptions("失败", null, message, null);
            Tools.logDebug("canvas to error2");
        } else {
            Tools.logDebug("canvas to error1");
            this.dialogStep = 12;
            // Success and failure both use dialog step 12. Only the title and text differ.
            MessageDialog
                    .getInstance()
                    .showOptions("成功", null, "您的角色将在7天后删除，7天内可取消删除角色。",
                            null);
        }
    }

    /**
     * Full title screen: cover, account fields (plain variant only), server box, start and close
     * buttons, music toggle, slot icons, brand image, action list, version text and any open
     * message box.
     */
    private void drawMainScreen(CanvasGraphics g) {
        Tools.resetClip(g);
        Tools.drawImageAt(g, this.bgImage3, 0, 0);
        String maskedPassword = "";
        g.setColor(16777215);
        // Account and password fields appear only when none of the hall, wide-screen, operator,
        // partner or logo modes is active.
        if (!isQQHall && !accountLoginMode && !contactCsMode && !contactDetail && !flagP && !emptyLoginMode) {
            Tools.drawImageAt(g, this.avatarLayer, this.avatarX, this.avatarY);
            if (this.accountId != null) {
                // startY is the x of the field text and startX + 1 its y.
                g.drawString(this.accountId, this.startY, this.startX + 1, 20);
            }
            if (this.password != null) {
                // 密码以星号显示
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(maskedPassword);
                for (int i = 0; i < this.password.length(); i++) {
                    stringBuffer.append("*");
                }
                maskedPassword = stringBuffer.toString();
                g.drawString(maskedPassword, this.startY, 1 + this.frameX, 20);
            }
        }
        Tools.resetClip(g);
        Tools.drawImageAt(g, this.frameLayer, this.frameX2, this.frameY);
        // Remembered server name inside the server box.
        g.drawString(this.selectedName, this.boxX, this.boxY, 20);

        // Button images are vertical strips: the top half is the normal state and the lower half,
        // offset by the button height, is the pressed state.
        if (TouchKeyView.containsPress(this.leftX, this.leftY, this.leftW, this.leftH)) {
            Tools.drawImageRegion(g, this.coverStartImage, 0,
                    this.leftH, this.leftW, this.leftH, this.leftX, this.leftY);
        } else {
            Tools.drawImageRegion(g, this.coverStartImage, 0,
                    0, this.leftW, this.leftH, this.leftX, this.leftY);
        }
        if (TouchKeyView.containsPress(this.boxWidth, this.boxHeight, this.closeW, this.closeH)) {
            Tools.drawImageRegion(g, this.buttonImage2, 0,
                    this.closeH, this.closeW, this.closeH, this.boxWidth, this.boxHeight);
        } else {
            Tools.drawImageRegion(g, this.buttonImage2, 0,
                    0, this.closeW, this.closeH, this.boxWidth, this.boxHeight);
        }
        // buttonLayer holds two side-by-side halves. autoLogin2 selects the left half, otherwise
        // the right half is drawn.
        if (autoLogin2) {
            Tools.drawImageRegion(g, this.buttonLayer, 0, 0,
                    this.buttonLayer.getWidth() >> 1, this.buttonLayer.getHeight(),
                    this.btnX, this.btnY);
        } else {
            Tools.drawImageRegion(g, this.buttonLayer, this.buttonLayer.getWidth() >> 1,
                    0, this.buttonLayer.getWidth() >> 1, this.buttonLayer.getHeight(),
                    this.btnX, this.btnY);
        }
        if (accountEnabled) {
            // Hook image drawn at (inputHeight, hintX).
            Tools.drawImageAt(g, this.downloadHookImage, this.inputHeight, this.hintX);
            // The cursor moves right by iconSpacing pixels per iconStep.
            Tools.drawImageAt(g, this.downloadTitleImage, this.iconX
                    + this.iconSpacing * this.iconStep, this.iconY);
        }
        if (contactWebMode) {
            Tools.drawImageAt(g, this.brandTitleImage, this.effectX, this.effectY);
        }
        this.actionTable.drawItems(g);
        // The clip limits the version text to one cell at the bottom of the screen.
        g.setClipRect(0, screenHeight - Tools.cellSize + 5, screenWidth,
                Tools.cellSize);
        g.setColor(1327682);
        g.drawString(new StringBuffer(String.valueOf(clientVersion)).append("版")
                .toString(), 12, (screenHeight - Tools.cellSize + 5)
                + Tools.offsetX, 20);
        // The dialog is drawn after the screen so it appears on top.
        if (this.dialogStep > 0) {
            MessageDialog.getInstance().drawDialog(g);
        }
        Tools.resetClip(g);
    }

    private void onHeartbeat(PacketReader dataReader) {
        // The server sets the heartbeat period in frames; for example, 100 at 80-ms frames is
        // about 8 s.
        this.heartbeatValue = dataReader.readInt();
        this.hasHeartbeat = true;
        Tools.logDebug("main canvas recvheart " + this.heartbeatValue);
    }

    /**
     * Title without account fields, server box or close button, shown in the 3G modes when no user
     * name is stored. It leaves the version clip set, which render2 resets afterwards.
     */
    private void drawMainScreenLite(CanvasGraphics g) {
        Tools.resetClip(g);
        Tools.drawImageAt(g, this.bgImage3, 0, 0);
        if (TouchKeyView.containsPress(this.leftX,
                this.leftY, this.leftW, this.leftH)) {
            Tools.drawImageRegion(g, this.coverStartImage, 0,
                    this.leftH, this.leftW, this.leftH, this.leftX, this.leftY);
        } else {
            Tools.drawImageRegion(g, this.coverStartImage, 0,
                    0, this.leftW, this.leftH, this.leftX, this.leftY);
        }
        if (autoLogin2) {
            Tools.drawImageRegion(g, this.buttonLayer, 0, 0,
                    this.buttonLayer.getWidth() >> 1, this.buttonLayer.getHeight(),
                    this.btnX, this.btnY);
        } else {
            Tools.drawImageRegion(g, this.buttonLayer, this.buttonLayer.getWidth() >> 1,
                    0, this.buttonLayer.getWidth() >> 1, this.buttonLayer.getHeight(),
                    this.btnX, this.btnY);
        }
        this.actionTable.drawItems(g);
        g.setClipRect(0, screenHeight - Tools.cellSize + 5, screenWidth,
                Tools.cellSize);
        g.setColor(1327682);
        g.drawString(new StringBuffer(String.valueOf(clientVersion)).append("版")
                .toString(), 12, (screenHeight - Tools.cellSize + 5)
                + Tools.offsetX, 20);
        if (this.dialogStep > 0) {
            MessageDialog.getInstance().drawDialog(g);
        }
    }

    /**
     * State 7 screen: two framed columns, a highlight on the selected server, names two per row,
     * separator lines and the scroll bar.
     */
    private void drawServerSelect(CanvasGraphics g) {
        int leftColX = 24;
        Tools.resetClip(g);
        g.setColor(2498851);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawCenteredDialog(g, "选服务器", "确定", "返回");
        int leftColWidth = 350;
        int rightColWidth;
        int rightColX;
        int listTop;
        if (layoutMode == 0) {
            // Layout 0 shifts both frames by offsetX and stretches their height by twice offsetY.
            // Layout 1 uses fixed narrower columns, and any other mode keeps the defaults.
            drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, offsetX + 390, Tools.panelWidth + offsetY * 2);
            drawTiledFrame(g, offsetX + 402, Tools.rowHeight, offsetX + 390, Tools.panelWidth + offsetY * 2);
            rightColX = offsetX + 420;
            leftColWidth = offsetX + 350;
            rightColWidth = offsetX + 298;
            listTop = 71;
        } else if (layoutMode == 1) {
            drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 234, Tools.panelWidth);
            drawTiledFrame(g, 240, Tools.rowHeight, 236, Tools.panelWidth);
            leftColX = 11;
            leftColWidth = 220;
            rightColWidth = 199;
            rightColX = 246;
            listTop = 50;
        } else {
            rightColWidth = 298;
            rightColX = 420;
            listTop = 71;
        }
        Tools.resetClip(g);
        g.setColorRgb(216, 146, 9);
        // 选中项：两列排列，偶数在左，奇数在右
        int selectedRow = (this.idleCounter / 2) - this.listOffset;
        // Only rows inside the visible window of iconGap rows get a highlight, so a selection
        // scrolled above or below the window draws nothing.
        if (selectedRow >= 0 && selectedRow < iconGap) {
            if (this.idleCounter % 2 == 0) {
                drawFrameSmall(g, leftColX, selectedRow * Tools.cellSize + listTop, leftColWidth);
            } else {
                drawFrameSmall(g, rightColX, selectedRow * Tools.cellSize + listTop, rightColWidth);
            }
        }
        int textY = listTop + Tools.offsetX;
        g.setColor(0);
        // Shows iconGap rows starting at listOffset. Each row reads entries row * 2 and row * 2 +
        // 1, so the list scrolls by whole rows of two servers.
        for (int row = this.listOffset; row < this.listOffset + iconGap; row++) {
            // Both indices are bounds-checked on their own, so an odd server count leaves the last
            // right cell empty and a short list leaves trailing rows blank.
            if (row * 2 < this.serverList.length) {
                g.drawString(this.serverList[row * 2].name, leftColX, textY, 20);
            }
            if ((row * 2) + 1 < this.serverList.length) {
                g.drawString(this.serverList[(row * 2) + 1].name, rightColX, textY, 20);
            }
            textY += Tools.cellSize;
        }
        // The separators start one row down, so a line sits under each row.
        int gridTop = listTop + Tools.cellSize;
        drawGridRows(g, 14923881, iconGap, leftColX, gridTop, leftColWidth, Tools.cellSize);
        drawGridRows(g, 14923881, iconGap, rightColX, gridTop, rightColWidth, Tools.cellSize);
        ScrollBar.getInstance().draw(g);
    }

    /**
     * This returns null until the instance field has been assigned.
     */
    public static MainCanvas getInstance() {
        return instance;
    }

    /**
     * Help page for state 2: loginStep 1 shows the first set of lines and any other value the
     * remaining set.
     */
    private void drawHelpScreen(CanvasGraphics graphics) {
        drawBlankScreen(graphics);
        graphics.setColorRgb(255, 255, 255);
        if (this.loginStep == 1) {
            graphics.drawString("Q:不能登陆游戏怎么办？", 10, 10, 20);
            // Each drawWrappedLines call returns the y below its text. The innermost call runs
            // first, so the lines stack top to bottom with one font height plus 2 pixels between
            // them.
            int nextY = Tools.drawWrappedLines(graphics,
                    "2、检查您下载的版本是不是您手机的专用版本",
                    10,
                    Tools.drawWrappedLines(graphics,
                            "1、检查您是否下载了最新版本的江湖客户端",
                            10,
                            Tools.drawWrappedLines(graphics,
                                    "A:不能登陆游戏怎么办？解决的方法有以下几个：",
                                    10, 10 + (Tools.getFontHeight() + 2), GameConstants.width - 20, 16777215, 0)
                                    + (Tools.getFontHeight() + 2), GameConstants.width - 20, 16777215, 0)
                            + (Tools.getFontHeight() + 2), GameConstants.width - 20, 16777215, 0)
                    + (Tools.getFontHeight() + 2);
        } else {
            // The last line is placed using the y returned by the wrapped item above it.
            graphics.drawString("更多信息请至help.example查询", 10,
                    Tools.drawWrappedLines(graphics,
                            "4、诺基亚系列手机请确保手机设置了接入点，具体设置方法请至help.example查询",
                            10,
                            Tools.drawWrappedLines(graphics,
                                    "3、可能是手机所在地的当地网络问题，无法连入网络，这个问题暂时较难解决，如果您周围的朋友也无法登录，一般都是这个问题。",
                                    10, 10, GameConstants.width - 20, 16777215, 0)
                                    + (Tools.getFontHeight() + 2), GameConstants.width - 20, 16777215, 0)
                            + (Tools.getFontHeight() + 2), 20);
        }
    }
    
    /**
     * Page for state 3: ruled lines and contact text chosen by contact mode.
     */
    private void drawScorePanel(CanvasGraphics g) {
        Tools.resetClip(g);
        g.setColor(2498851);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawDialogFrame(g, "关于游戏", "确定", "取消");
        g.setColorRgb(227, 184, 105);
        int lineH = Tools.cellSize;
        int x = 15;
        int y = 74 + 12;
        if (isWideScreen) {
            x += offsetX;
            y += offsetY;
        }
        int lineY = y;
        int r = 0;
        // Draws Tools.rowGap + 1 ruled lines, lineH apart.
        while (r < Tools.rowGap + 1) {
            g.drawLine(x, lineY, GameConstants.activeCount - 24, lineY);
            lineY += lineH;
            ++ r;
        }
        // The text sits Tools.getTextOffset() above each line.
        int textY = y - Tools.getTextOffset();
        g.setColor(0);
        if (contactCsMode) {
            g.drawString("客服电话：400-000-0000", x, textY + lineH * 2, 20);
            g.drawString("客服QQ号码：10000000", x, textY + lineH * 3, 20);
            g.drawString("客服工作时间：7*12小时", x, textY + lineH * 4, 20);
        } else if (contactWebMode) {
            g.drawString("开发公司：示例科技", x, textY, 20);
            g.drawString("官方网站：www.game.example", x, textY + lineH, 20);
            g.drawString("客服电话：000-00000000", x, textY + lineH * 2, 20);
            g.drawString("客服工作时间：7*24小时", x, textY + lineH * 3, 20);
        } else {
            g.drawString("开发公司：示例科技", x, textY, 20);
            g.drawString("官方网站：wap.portal.example", x, textY + lineH, 20);
            g.drawString("客服电话：000-00000000", x, textY + lineH * 2, 20);
            g.drawString("客服工作时间：7*24小时", x, textY + lineH * 3, 20);
        }
    }
    
    /**
     * Loading screen for states 14 to 17 and -3, with a random tip and a bar driven by its own
     * scrollOffset.
     */
    private void drawLoginGame(CanvasGraphics g) {
        drawLoginPanel(g, "登录游戏", "登录", "返回");
        int regionH = panelHeight;
        int regionW = panelWidth;
        int fullW = buttonWidth;
        Tools.drawImageRegion(g, bgImage, 0, 0, fullW, buttonHeight, regionH, regionW);
        if (isWideScreen) {
            Tools.drawWrappedLines(g, "小窍门：" + lastMessage, offsetX + 23 + 8, offsetY + 61 + 8, GameConstants.activeCount - 72, 16777215, 30);
        } else {
            Tools.drawWrappedLines(g, "小窍门：" + lastMessage, 23 + 8, 61 + 8, GameConstants.activeCount - 72, 16777215, 30);
        }
        // the progress bar fills up and starts over
        scrollOffset += 8;
        // scrollOffset wraps to 0 once it reaches the full bar width, so with a width of 510 and a
        // step of 8 the bar refills every 64 frames.
        if (scrollOffset >= fullW) {
            scrollOffset = 0;
        }
        Tools.drawImageRegion(g, bgImage, 0, buttonHeight, scrollOffset, buttonHeight, regionH, regionW);
        String statusText;
        if (!dataLoading) {
            statusText = "连接中...";
        } else {
            statusText = "数据读取中...";
        }
        g.setColor(16777215);
        g.drawString(statusText, (screenWidth - Tools.getStringWidth(statusText)) / 2, 3 + regionW, 20);
    }
    
    /**
     * Clears the active area to black.
     */
    private void drawBlankScreen(CanvasGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
    }
    
    /**
     * State 10 screen: the frame, the selection widget, three slot boxes with the focused one
     * outlined, the hero sprites, and then the popup and message boxes on top.
     */
    private void drawCharSelect(CanvasGraphics g) {
        int slotStep = 199;
        int slotH = 176 + 8;
        int slotW = 155 + 8;
        int slotOff = 45;
        if (gameState == 10) {
            Tools.resetClip(g);
            g.setColor(2498851);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The login label is shown only for an occupied slot within playerCount; empty or
            // out-of-range selections offer creation instead.
            if (idleCounter < playerCount && charSlots[idleCounter] != null && charSlots[idleCounter].roleId > 0) {
                drawDialogFrame(g, "角色选择", "登录", "操作");
            } else {
                drawDialogFrame(g, "角色选择", "创建", "操作");
            }
            menuWidget2.draw(g);
            int x = 120;
            int y = 40 + 32;
            if (layoutMode == 0) {
                if (isWideScreen) {
                    x = 120 + offsetX;
                    y = 40 + 32 + offsetY;
                } else {
                    x = 120;
                    y = 40 + 32;
                }
            } else if (layoutMode == 1) {
                x = 60 + 4;
                y = 40 + 10;
                slotW = 102 + 8;
                slotH = 130 + 10;
                slotStep = 111 + 10;
                slotOff = 30;
            }
            // three role slots are visible at a time
            for (int slot = listOffset; slot < listOffset + 3; slot ++) {
                // Every visible slot gets a box, whether or not it holds a hero.
                drawBox(g, x, y, slotW, slotH);
                if (slot == idleCounter) {
                    g.setColor(387821);
                    g.drawRect(x + 3, y + 3, slotW - 7, slotH - 7);
                    g.setColor(16777215);
                    g.drawRect(x + 4, y + 4, slotW - 9, slotH - 9);
                    // The bounds check must come before the array access, since the highlighted
                    // slot can lie past playerCount.
                    if (idleCounter < playerCount && charSlots[idleCounter].deleteState == 1) {
                        g.setColor(0);
                        g.drawString("角色删除剩余时间:" + charSlots[idleCounter].deleteTime + "小时", (slotW >> 1) + x, y + slotH, 17);
                    }
                }
                if (slot < playerCount && charSlots[slot].roleId > 0) {
                    // The sprite is anchored at the box's bottom centre, slotOff pixels up.
                    charSlots[slot].drawPlayer(g, slotW / 2 + x, y + slotH - slotOff);
                }
                x += slotStep;
            }
            if (effectShown) {
                PopupMenu.getInstance().draw(g);
            }
            if (dialogStep > 0) {
                MessageDialog.getInstance().drawDialog(g);
            }
            if (hasVersionInfo) {
                MessageDialog.getInstance().drawDialog(g);
            }
        }
    }
    
    private void drawCharCreate(CanvasGraphics g) {
        drawCenteredDialog(g, "人物创建", "创建", "返回");
        // The background is loaded on first use only and kept for later frames.
        if (castBgImage == null) {
            castBgImage = Tools.loadVipImage("/res/pic/castsamplebg.png");
        }
        if (layoutMode == 0) {
            // In wide-screen mode frames shift by offsetX and offsetY, and heights grow by twice
            // offsetY so the frame stays centred.
            drawTiledFrame(g, Tools.frameX, Tools.frameY, (isWideScreen ? offsetX : 0) + 557, (isWideScreen ? offsetY * 2 : 0) + Tools.frameHeight);
            drawTiledFrame(g, (isWideScreen ? offsetX : 0) + 568, Tools.frameY, (isWideScreen ? offsetX : 0) + 226, (isWideScreen ? offsetY * 2 : 0) + Tools.frameHeight);
            drawBox(g, 16 + (isWideScreen ? offsetX : 0), 59 + 14 + (isWideScreen ? offsetY : 0), 157 + 68, 298 + 30);
            g.drawImage(castBgImage, 19 + (isWideScreen ? offsetX : 0), 62 + 14 + (isWideScreen ? offsetY : 0), 0x14);
        } else if (layoutMode == 1) {
            drawTiledFrame(g, Tools.frameX, Tools.frameY, 320 + 22, Tools.frameHeight);
            drawTiledFrame(g, 326 + 22, Tools.frameY, 176 - 48, Tools.frameHeight);
            drawBox(g, 8, 44, 164, 232);
            g.drawImage(castBgImage, 10, 46, 0x14);
        }
        // Rows first, then the widget, then any message box on top.
        buttonPanel.drawItems(g);
        createHeroWidget.draw(g);
        if (dialogStep > 0) {
            MessageDialog.getInstance().drawDialog(g);
        }
    }
    
    // handshake over the game server connection
    private void sendGameHandshake(int handId) {
        // The QQ hall form is a 13-byte frame: type byte 1, the id as a big-endian int at offset
        // 1, then two zero ints at offsets 5 and 9. The other form is 2 bytes, 48 followed by the
        // id cut to its low byte, so ids above 255 wrap.
        Tools.logDebug("send hand sid = " + handId);
        if (isQQHall) {
            GameEngine.sendBuffer[0] = 1;
            Tools.writeIntBigEndian(GameEngine.sendBuffer, 1, handId);
            Tools.writeIntBigEndian(GameEngine.sendBuffer, 5, 0);
            Tools.writeIntBigEndian(GameEngine.sendBuffer, 9, 0);
            connection.send(GameEngine.sendBuffer, 13);
        } else {
            GameEngine.sendBuffer[0] = 48;
            GameEngine.sendBuffer[1] = (byte)handId;
            connection.send(GameEngine.sendBuffer, 2);
        }
    }
    
    // handshake over the account server connection
    private void sendLoginHandshake(int handId) {
        // Same frame layout as sendGameHandshake, but sent on loginConnection instead of
        // connection; both write into the shared GameEngine.sendBuffer, so two handshakes must not
        // be built at the same time.
        Tools.logDebug("send hand sid = " + handId);
        if (isQQHall) {
            GameEngine.sendBuffer[0] = 1;
            Tools.writeIntBigEndian(GameEngine.sendBuffer, 1, handId);
            Tools.writeIntBigEndian(GameEngine.sendBuffer, 5, 0);
            Tools.writeIntBigEndian(GameEngine.sendBuffer, 9, 0);
            loginConnection.send(GameEngine.sendBuffer, 13);
        } else {
            GameEngine.sendBuffer[0] = 48;
            GameEngine.sendBuffer[1] = (byte)handId;
            loginConnection.send(GameEngine.sendBuffer, 2);
        }
    }
    
    /**
     * Does nothing while loginConnection already exists, so repeated calls never open a second
     * account connection. The address comes from getServerAddress, so isQQHall and accountType
     * must be set first.
     */
    public void createAccConn() {
        Tools.logDebug("maincanvas -- createAccConn");
        if (loginConnection == null) {
            isNetConnected = false;
            loginConnection = new NetClient(this);
            loginConnection.parseAddress(getServerAddress());
            loginConnection.start2();
            // startLoading creates the keep-alive thread that is started just below.
            startLoading();
            // connThread must already hold an unstarted Thread; a null field or a second start of
            // the same thread throws.
            connThread.start();
        }
    }
    
    /**
     * Clears the connection and the connected flag together so the next enterLoginFlow,
     * registerAccount or enterGameServer call reconnects through createAccConn.
     */
    void stopNetClient() {
        if (loginConnection != null) {
            Tools.logDebug("net stop  : 10");
            loginConnection.stop();
            loginConnection = null;
            isNetConnected = false;
            stopLoading();
        }
    }
    
    // SettingsPanel's reset button: the key table goes back to its defaults and is stored.
    public void resetShortcuts() {
        initKeyMap();
        saveKeyCodes();
    }

    /**
     * Needs the engine to exist, since every slot goes through context.sendSetting.
     */
    public void saveKeyCodes() {
        // Copies the 16 stored key codes into engine slots 57 to 72; the slot number is i + 57, so
        // keyCodes[0] goes to slot 57 and keyCodes[15] to slot 72.
        for (int i = 0; i < 16; ++ i) {
            context.sendSetting((byte)(i + 57), keyCodes[i]);
        }
    }
    
    /**
     * Opens a new mail form with no target.
     */
    public void registerRoleListener() {
        feedbackForm = new MailForm(this);
        DisplayManager.getInstance(midlet).setCurrent(feedbackForm);
    }
    
    /**
     * Shows the existing mail form again without creating one.
     */
    public void unregisterRoleListener() {
        DisplayManager.getInstance(midlet).setCurrent(feedbackForm);
    }
    
    /**
     * Shows this canvas and resumes the engine; deactivateCanvas shows it and suspends the engine
     * instead.
     */
    public void activateCanvas() {
        DisplayManager.getInstance(midlet).setCurrent(this);
        context.resumeEngine();
    }
    
    public void deactivateCanvas() {
        DisplayManager.getInstance(midlet).setCurrent(this);
        context.suspendEngine();
    }

    /** Ends the game connection (the engine's closeConnection), as resetToMain's first step does. */
    public void close() {
        if (this.connection != null) {
            this.connection.stop();
            this.connection = null;
        }
    }
    
    /**
     * Synchronized so that an engine reset cannot overlap another reset of the same canvas.
     */
    public synchronized void resetSession() {
        context.resetEngine();
        DisplayManager.getInstance(midlet).setCurrent(this);
    }
    
    /**
     * Shows a new chat dialog.
     */
    public void registerLoginListener() {
        loginListener = new ChatDialog(this);
        DisplayManager.getInstance(midlet).setCurrent(loginListener);
    }
    
    /**
     * Drops any open input or channel form and returns the display to this canvas only if
     * something else is showing.
     */
    public void clearTempStates() {
        if (chatSession != null) {
            chatSession = null;
        }
        if (chatInputForm != null) {
            chatInputForm = null;
        }
        if (DisplayManager.getInstance(midlet).getCurrent() != this) {
            DisplayManager.getInstance(midlet).setCurrent(this);
        }
    }
    
    public void goServerList() {
        Tools.logDebug("main goServerList---");
        // serverList must already have been filled by a list or guest reply.
        int length = serverList.length;
        gameState = 7;
        // The scrollbar page count is the number of servers halved and rounded up, because servers
        // are shown two per row; 7 servers give 4 rows.
        if (layoutMode == 0) {
            if (isWideScreen) {
                ScrollBar.getInstance().init(offsetX * 2 + 742, 71, offsetY * 2 + 339, (length + 1) / 2, MainCanvas.iconGap);
            } else {
                ScrollBar.getInstance().init(742, 71, 339, (length + 1) / 2, MainCanvas.iconGap);
            }
            // The scroll bar becomes the pointer handler so that drags reach it.
            setHandler(ScrollBar.getInstance());
            ScrollBar.getInstance().setTouchSlop(400);
        } else if (layoutMode == 1) {
            ScrollBar.getInstance().init(450, 45, 230, (length + 1) / 2, MainCanvas.iconGap);
            setHandler(ScrollBar.getInstance());
            ScrollBar.getInstance().setTouchSlop(240);
        }
        // Selection and scroll position restart at the top each time the list opens.
        idleCounter = 0;
        listOffset = 0;
    }
    
    /**
     * Returns -1 when selectedName is not in serverList; in that case it also resets loginMode to
     * 0 and moves to the server list, so callers must check for -1 before using the port.
     */
    public int getSelectedServerPort() {
        int port = -1;
        int index = findServerIndex(selectedName);
        if (index == -1) {
            loginMode = 0;
            goServerList();
        } else {
            port = serverList[index].level;
        }
        return port;
    }
    
    /**
     * Logs into the remembered server, or drops to the server list with loginMode 0 if that server
     * is gone.
     */
    public void connectToSavedServer() {
        int index = findServerIndex(selectedName);
        if (index == -1) {
            loginMode = 0;
            goServerList();
        } else {
            beginLogin(index);
        }
    }
    
    /**
     * Expects selectedName to be in serverList: an index of -1 throws when the address is read.
     * Any earlier game connection is stopped before the new one replaces it.
     */
    public void connectSelectedServer() {
        int index = findServerIndex(selectedName);
        dataLoading = false;
        dataLoading = false;
        if (connection != null) {
            connection.stop();
            connection = null;
        }
        connection = new NetClient(this);
        connection.setAddress(serverList[index].text, serverList[index].value);
        // Marks a pending connect for the role selection screen.
        connecting = true;
        createStartTime = System.currentTimeMillis();
        // State 14: the connected event picks the server by name and sends login.
        gameState = 14;
        DisplayManager.getInstance(midlet).setCurrent(this);
        // The new client is started only when connectPending is set; otherwise it stays created
        // but idle in state 14.
        if (connectPending) {
            connection.start2();
        }
    }
    
    /**
     * Each of these entry points sets gameState before sending, then sends at once if the account
     * link is up, or opens it first through createAccConn.
     */
    public void enterLoginFlow() {
        chatSession = null;
        // State 18: on connect, the handshake and quick registration go out.
        gameState = 18;
        if (isNetConnected) {
            sendQuickReg();
        } else {
            createAccConn();
        }
    }
    
    public void registerAccount() {
        chatSession = null;
        // State 12: on connect, the handshake and registration go out.
        gameState = 12;
        setCharName("账号注册中...注册成功后进入游戏选区界面");
        if (isNetConnected) {
            sendRegister();
        } else {
            createAccConn();
        }
    }
    
    // GameEngine.checkErrorReport: once the error report is sent, the canvas shows page (state) 5.
    public void setNetPage(int page) {
        gameState = (byte) page;
    }

    // keys pressed since the previous update
    public void updateKeyEdge() {
        // A key counts as pressed only on the update where its bit turns from 0 to 1: XOR keeps
        // the bits that changed, AND with keyState drops the releases. Example: keyPrev 0b0110,
        // keyState 0b0011 gives 0b0101 & 0b0011 = 0b0001.
        heroState = (keyPrev ^ keyState) & keyState;
        // Must follow the edge calculation, otherwise heroState would compare the current state
        // with itself and always be zero.
        keyPrev = keyState;
    }
    
    public boolean canProcessInput() {
        // Input is accepted only when at least 200 ms have passed since lastInputTime and hasInput
        // is set, so one touch is not handled twice within that window.
        return System.currentTimeMillis() - lastInputTime > 200L && hasInput;
    }
    
    /**
     * In QQ hall mode the address is savedName; otherwise accountType indexes serverNames and must
     * be within its bounds.
     */
    public String getServerAddress() {
        return isQQHall ? savedName : serverNames[MainCanvas.accountType];
    }
    
    public void enterGameServer() {
        if (DisplayManager.getInstance(midlet).getCurrent() != this) {
            DisplayManager.getInstance(midlet).setCurrent(this);
        }
        // State 15: on connect, the handshake and the server-list request go out.
        gameState = 15;
        if (isNetConnected) {
            requestServerList();
        } else {
            createAccConn();
        }
    }
    
    /**
     * Only saves the account, server name, music flag and iconSpacing; nothing goes over the
     * network.
     */
    public void sendLoginRequest() {
        account.setUserInfo(accountId, password, selectedName, autoLogin2 ? 1 : 0, iconSpacing);
    }
    
    /**
     * With a saved server name, validation either logs straight into that server after dropping
     * the old game connection, or falls back to the server list when the name is gone. With no
     * saved name the user always picks a server, and loginMode is 0.
     */
    public void onStartTouched() {
        // A new wait tip for the loading screen that follows.
        randomizeWaitTip();
        if (selectedName.length() != 0) {
            Tools.logDebug("touched start butt1on!!!");
            if (validateAccount()) {
                if (enterGameAfterLogin) {
                    if (connection != null) {
                        Tools.logDebug("----main m_netclient will stop---1");
                        if (connection != null) {
                            connection.stop();
                        }
                        connection = null;
                    }
                    loginMode = 2;
                    int index = findServerIndex(selectedName);
                    if (index != -1) {
                        beginLogin(index);
                    } else {
                        goServerList();
                    }
                } else {
                    // onServerList reads loginMode when the list arrives, so it must end up as 2
                    // here for the remembered server to be picked automatically.
                    enterGameServer();
                    loginMode = 2;
                }
            }
        } else if (validateAccount()) {
            Tools.logDebug("touched start butt1on!!!");
            loginMode = 0;
            if (enterGameAfterLogin) {
                goServerList();
            } else {
                enterGameServer();
            }
        }
    }
    
    /**
     * Opens server choice by hand: loginMode 0 makes the next list reply show the list.
     */
    public void onBackTouched() {
        if (validateAccount()) {
            if (enterGameAfterLogin) {
                goServerList();
                loginMode = 0;
            } else {
                enterGameServer();
                loginMode = 0;
            }
        }
    }
    
    /**
     * Opens the registration form (input mode 1) with empty fields and resets the selection index.
     */
    void createNewRoleDialog() {
        idleCounter = 0;
        pendingRequestFlag = false;
        chatSession = new InputDialog(this, 1);
        chatSession.setAccount("");
        chatSession.setPassword("");
        chatSession.setConfirmPassword("");
        chatSession.setFocusIndex(-1);
        DisplayManager.getInstance(midlet).setCurrent(chatSession);
    }
    
    static {
        // Default layout sizes: the loading bar is 510 by 35, drawn at 380 by 145 on screen, and
        // iconGap sets the scrollbar spacing.
        MainCanvas.clientBuild = 1;
        MainCanvas.lastMessage2 = "";
        MainCanvas.isWideScreen = false;
        MainCanvas.phaseByte = 0;
        MainCanvas.layoutMode = 0;
        MainCanvas.isQQHall = false;
        MainCanvas.isQQHallLogo = false;
        MainCanvas.loginPending = false;
        MainCanvas.serverAddrUrl = "";
        MainCanvas.accountName = "";
        MainCanvas.savedName = "";
        MainCanvas.accountName2 = "";
        MainCanvas.accountPass = "";
        MainCanvas.accountPassword = "";
        MainCanvas.accountName3 = "";
        MainCanvas.avatarName = "";
        MainCanvas.panelWidth = 380;
        MainCanvas.panelHeight = 145;
        MainCanvas.buttonWidth = 510;
        MainCanvas.buttonHeight = 35;
        MainCanvas.lastMessage = "";
        MainCanvas.autoLogin2 = false;
        MainCanvas.iconGap = 7;
    }


    /**
     * Called once per frame. The heartbeat count only runs once isFirstFrame is set, and every
     * reset path clears that flag, so no heartbeats are sent from the title screen.
     */
    public synchronized void updateState() {
        // count ticks until the next heartbeat is due
        if (this.isFirstFrame) {
            this.heartBeatCounter++;
            // For example, 250 frames at 80 ms is about 20 s.
            if (this.heartBeatCounter >= this.heartbeatValue) {
                this.sendHeartBeat();
            }
        }
        // Each case handles one gameState and returns. States that are not listed, such as 4 and
        // 18, do nothing here.
        switch (this.gameState) {
            case -2: {
                this.sendRefreshMessage();
                return;
            }
            case -1: {
                this.sendRetryMessage();
                return;
            }
            case 1: {
                // When flagN and flagO are both off, the normal touch handler always runs.
                // Otherwise it runs only if the stored account already has a user name; with no
                // name, the no-login handler runs instead.
                if (!MainCanvas.flagN && !MainCanvas.flagO) {
                    this.processTouchInput();
                    return;
                }
                if (this.account.hasUserName()) {
                    this.processTouchInput();
                    return;
                }
                this.processTouchInputNoLogin();
                return;
            }
            case 2: {
                this.handleBackKeys();
                return;
            }
            case 3: {
                this.handleScrollKeys();
                return;
            }
            case 5: {
                // Splash state. It holds for at least 3000 ms after goSplash stored lastTickTime,
                // then moves on to the main menu.
                if (System.currentTimeMillis() - this.lastTickTime < 3000L) {
                    return;
                }
                // goMainMenu restores the music flag from the account and shows the title.
                this.goMainMenu();
                return;
            }
            case 6: {
                this.handleCreateRole();
                return;
            }
            case 7: {
                this.handleListSelection();
                return;
            }
            case 10: {
                this.handleRoleSelect();
                return;
            }
            case 11: {
                this.layoutButtons();
                // dialogStep 0 means no dialog is open. Setting it to 1 opens a dialog, and from
                // then on heroState goes to the dialog's resolveKey rather than being checked for
                // the 0x40000 key.
                if (this.dialogStep == 0) {
                    // Bit 0x40000 is the flag that onKeyDown sets for key code -7, and that
                    // checkTouchArea sets when its second area is hit.
                    if ((this.heroState & 0x40000) != 0x0) {
                        Tools.logDebug("mainCanvas MAIN_CREATEWAIT go tip1");
                        this.dialogStep = 1;
                        MessageDialog.getInstance().showMessage("\u662f\u5426\u8fd4\u56de\u767b\u9646\u754c\u9762\uff1f");
                        return;
                    }
                    // After 30 s with no result, a timeout prompt appears. createStartTime is
                    // reset here so that choosing to keep waiting (type 1) starts a fresh 30 s
                    // window.
                    if (System.currentTimeMillis() - this.createStartTime > 30000L) {
                        this.dialogStep = 1;
                        this.createStartTime = System.currentTimeMillis();
                        Tools.logDebug("mainCanvas MAIN_CREATEWAIT go tip2");
                        MessageDialog.getInstance().showOptionsWithLabels("\u63d0\u793a", null, new String[] { "\u786e\u5b9a", "\u91cd\u8fde" }, "\u8fdb\u5165\u6e38\u620f\u8d85\u65f6\uff0c\u662f\u5426\u8fd4\u56de\u767b\u9646\u754c\u9762\uff1f", null);
                        return;
                    }
                    return;
                }
                else {
                    final ClickResult result = MessageDialog.getInstance().resolveKey(this.heroState);
                    // Result type 2 drops every connection and returns to the title state. Type 1
                    // closes the dialog and restarts the timeout. Any other type leaves the dialog
                    // open.
                    if (result.type == 2) {
                        this.resetToMain();
                        this.gameState = 1;
                        this.dialogStep = 0;
                        return;
                    }
                    if (result.type == 1) {
                        this.dialogStep = 0;
                        this.createStartTime = System.currentTimeMillis();
                        return;
                    }
                    return;
                }
            }
            case 12: {
                this.layoutButtons();
                if (this.dialogStep == 0) {
                    if ((this.heroState & 0x40000) != 0x0) {
                        this.dialogStep = 1;
                        MessageDialog.getInstance().showMessage("\u662f\u5426\u786e\u5b9a\u8981\u53d6\u6d88\u6ce8\u518c?");
                        return;
                    }
                    return;
                }
                else {
                    final ClickResult result = MessageDialog.getInstance().resolveKey(this.heroState);
                    // Leaving registration clears the credentials that were typed in, so the next
                    // registration attempt starts empty.
                    if (result.type == 2) {
                        this.gameState = 1;
                        this.accountId = "";
                        this.password = "";
                        this.dialogStep = 0;
                        return;
                    }
                    if (result.type == 1) {
                        this.dialogStep = 0;
                        return;
                    }
                    return;
                }
            }
            case 13: {
                this.layoutButtons();
                if (this.dialogStep == 0) {
                    if ((this.heroState & 0x40000) != 0x0) {
                        Tools.logDebug("mainCanvas MAIN_CREATEWAIT go tip1");
                        this.dialogStep = 1;
                        MessageDialog.getInstance().showMessage("\u662f\u5426\u8fd4\u56de\u767b\u9646\u754c\u9762\uff1f");
                        return;
                    }
                    // This is the same timeout pattern as state 11. Here createStartTime is reset
                    // before dialogStep, but both happen before returning, so the order makes no
                    // difference.
                    if (System.currentTimeMillis() - this.createStartTime > 30000L) {
                        this.createStartTime = System.currentTimeMillis();
                        this.dialogStep = 1;
                        Tools.logDebug("mainCanvas MAIN_CREATEWAIT go tip2");
                        MessageDialog.getInstance().showOptionsWithLabels("\u63d0\u793a", null, new String[] { "\u786e\u5b9a", "\u91cd\u8fde" }, "\u89d2\u8272\u521b\u5efa\u8d85\u65f6\uff0c\u662f\u5426\u8fd4\u56de\u767b\u9646\u754c\u9762\uff1f", null);
                        return;
                    }
                    return;
                }
                else {
                    final ClickResult result = MessageDialog.getInstance().resolveKey(this.heroState);
                    if (result.type == 2) {
                        this.resetToMain();
                        this.gameState = 1;
                        this.dialogStep = 0;
                        return;
                    }
                    if (result.type == 1) {
                        this.dialogStep = 0;
                        this.createStartTime = System.currentTimeMillis();
                        return;
                    }
                    return;
                }
            }
            case 14: {
                this.layoutButtons();
                if (this.dialogStep == 0) {
                    if ((this.heroState & 0x40000) != 0x0) {
                        this.dialogStep = 1;
                        MessageDialog.getInstance().showMessage("\u662f\u5426\u91cd\u65b0\u767b\u9646\u6e38\u620f?");
                        return;
                    }
                    if (System.currentTimeMillis() - this.createStartTime > 30000L) {
                        this.dialogStep = 1;
                        MessageDialog.getInstance().showMessage("\u8fde\u63a5\u670d\u52a1\u5668\u8d85\u65f6\uff0c\u662f\u5426\u91cd\u65b0\u767b\u9646\u6e38\u620f?");
                        this.createStartTime = System.currentTimeMillis();
                        return;
                    }
                    return;
                }
                else {
                    final ClickResult result = MessageDialog.getInstance().resolveKey(this.heroState);
                    // Unlike resetToMain, this keeps the context and the login connection and
                    // stops only the game connection. Each slot's waitTime is zeroed over the
                    // first playerCount entries.
                    if (result.type == 2) {
                        this.dialogStep = 0;
                        if (this.connection != null) {
                            this.connection.stop();
                        }
                        this.canNavigate = true;
                        this.isFirstFrame = false;
                        this.gameState = 1;
                        if (this.charSlots != null) {
                            // The loop is bounded by playerCount, not by the array length, so
                            // charSlots must hold at least playerCount entries.
                            for (int i = 0; i < this.playerCount; ++i) {
                                if (this.charSlots[i] != null) {
                                    this.charSlots[i].focusTick = 0;
                                }
                            }
                        }
                        return;
                    }
                    if (result.type == 1) {
                        this.dialogStep = 0;
                        this.createStartTime = System.currentTimeMillis();
                        return;
                    }
                    return;
                }
            }
            case 15: {
                this.layoutButtons();
                if (this.dialogStep == 0) {
                    if ((this.heroState & 0x40000) != 0x0) {
                        this.dialogStep = 1;
                        MessageDialog.getInstance().showMessage("\u662f\u5426\u786e\u5b9a\u8981\u9000\u51fa\u767b\u9646?");
                        return;
                    }
                    return;
                }
                else {
                    final ClickResult result = MessageDialog.getInstance().resolveKey(this.heroState);
                    if (result.type == 2) {
                        this.dialogStep = 0;
                        if (this.connection != null) {
                            this.connection.stop();
                        }
                        this.canNavigate = true;
                        this.isFirstFrame = false;
                        this.gameState = 1;
                        if (this.charSlots != null) {
                            for (int i = 0; i < this.playerCount; ++i) {
                                if (this.charSlots[i] != null) {
                                    this.charSlots[i].focusTick = 0;
                                }
                            }
                        }
                        return;
                    }
                    if (result.type == 1) {
                        this.dialogStep = 0;
                        return;
                    }
                    return;
                }
            }
            // States 16 and 17 share this handler. Unlike the other dialog states, it does not
            // call layoutButtons first and has no timeout.
            case 16:
            case 17: {
                if (this.dialogStep == 0) {
                    if ((this.heroState & 0x40000) != 0x0) {
                        Tools.logDebug("mainCanvas MAIN_CREATEWAIT go tip1");
                        this.dialogStep = 1;
                        MessageDialog.getInstance().showMessage("\u8fdb\u5165\u6e38\u620f\u8d85\u65f6\uff0c\u662f\u5426\u8fd4\u56de\u4e3b\u754c\u9762\uff1f");
                        return;
                    }
                    return;
                }
                else {
                    final ClickResult result = MessageDialog.getInstance().resolveKey(this.heroState);
                    if (result.type == 2) {
                        this.resetToMain();
                        this.gameState = 1;
                        this.dialogStep = 0;
                        return;
                    }
                    if (result.type == 1) {
                        this.dialogStep = 0;
                        this.createStartTime = System.currentTimeMillis();
                        return;
                    }
                    return;
                }
            }
            case 19: {
                // State 19 hands each frame to the midlet.
                this.midlet.tickEngine();
                return;
            }
            case 25: {
                // In the world, the engine updates according to its own state.
                this.context.updateByState();
                return;
            }
            default: {}
        }
    }
    
    @Override
    public void onKeyDown(final int keyCode) {
        // Arrow codes -1 to -4 replace keyState outright, which drops any keys already held. All
        // other codes OR in their own bit, so several keys can be held at once. For example, code
        // 7 then code -6 gives 0x1 | 0x20000.
        this.hasInput = true;
        this.lastInputTime = System.currentTimeMillis();
        if (keyCode == 7) {
            this.keyState |= 0x1;
        }
        else if (keyCode == 8) {
            this.keyState |= 0x2;
        }
        else if (keyCode == 9) {
            this.keyState |= 0x4;
        }
        else if (keyCode == 10) {
            this.keyState |= 0x8;
        }
        else if (keyCode == 11) {
            this.keyState |= 0x10;
        }
        else if (keyCode == 12) {
            this.keyState |= 0x20;
        }
        else if (keyCode == 13) {
            this.keyState |= 0x40;
        }
        else if (keyCode == 14) {
            this.keyState |= 0x80;
        }
        else if (keyCode == 15) {
            this.keyState |= 0x100;
        }
        else if (keyCode == 16) {
            this.keyState |= 0x200;
        }
        else if (keyCode == 17) {
            this.keyState |= 0x400;
        }
        else if (keyCode == 18) {
            this.keyState |= 0x800;
        }
        else if (keyCode == -1) {
            // -1 and -2 set 0x1000 and 0x8000, while -3 and -4 set 0x2000 and 0x4000, the previous
            // and next keys of the selection screens.
            this.keyState = 4096;
        }
        else if (keyCode == -2) {
            this.keyState = 32768;
        }
        else if (keyCode == -3) {
            this.keyState = 8192;
        }
        else if (keyCode == -4) {
            this.keyState = 16384;
        }
        else if (keyCode == -6) {
            // -6 is confirm (0x20000), -7 is back (0x40000) and -5 is OK (0x10000).
            this.keyState |= 0x20000;
        }
        else if (keyCode == -7) {
            this.keyState |= 0x40000;
        }
        else if (keyCode == -5) {
            this.keyState |= 0x10000;
        }
    }
    
    @Override
    public void onPointerMove(final int touchX2, final int touchY2) {
        // The point is kept for hitTest until a test consumes it or the pointer goes up.
        this.touchX2 = touchX2;
        this.touchY2 = touchY2;
        MainCanvas.pointerPending = true;
        MainCanvas.pointerReleased = false;
        MainCanvas.pointerDragged = false;
        if (this.gameHandler != null) {
            // The scroll bar tracks only the vertical position.
            this.gameHandler.saveOffset(this.touchY2);
        }
        if (this.pointerHandler != null) {
            this.pointerHandler.onPress(this.touchX2, this.touchY2);
        }
    }
    
    /**
     * Hit-tests two areas that share y, width and height and differ only in x (firstX and secondX). Each hit
     * consumes the stored touch point, so the second test can only match if the first one missed.
     * A hit replaces heroState with a single key bit: 0x20000 for the first area, 0x40000 for the
     * second.
     */
    public void checkTouchArea(final int firstX, final int y, final int width, final int height, final int secondX) {
        if (this.hitTest(firstX, y, width, height, false)) {
            this.heroState = 131072;
        }
        if (this.hitTest(secondX, y, width, height, false)) {
            this.heroState = 262144;
        }
    }
    
    /**
     * Opens a mail form addressed to the given id and name.
     */
    public void startChat(final int targetId, final String targetName) {
        this.feedbackForm = new MailForm(this, targetId, targetName);
        DisplayManager.getInstance(this.midlet).setCurrent(this.feedbackForm);
    }
    
    /**
     * Passes the arguments on to the engine's friend panel.
     */
    public void sendRequest(final int mailId, final String name, final boolean official, final int entryCount, final boolean unread, final int storeId) {
        this.context.friendPanel.request(mailId, name, official, entryCount, unread, storeId);
    }
    
    /**
     * Packet dispatch by message id. length is passed through to PacketReader together with the
     * buffer. Ids that are not handled here go to the game context, or are dropped if no context
     * exists yet.
     */
    public synchronized void handlePacket(final int msgId, final byte[] data, final int length) {
        final PacketReader packetReader = new PacketReader(data, length);
        switch (msgId) {
            case 1: {
                this.onLoginReply(packetReader);
                break;
            }
            case 2: {
                this.handleRegisterReply(packetReader);
                break;
            }
            case 91: {
                this.onVersionReply(packetReader);
                break;
            }
            case 103: {
                this.onServerList(packetReader);
                break;
            }
            case 3: {
                this.onCharCreateReply(packetReader);
                break;
            }
            case 118: {
                this.onDeleteCharReply(packetReader);
                break;
            }
            case 4: {
                this.onLoginReply2(packetReader);
                break;
            }
            case 155: {
                this.handleQuickRegReply(packetReader);
                break;
            }
            case 157: {
                this.handleGuestReply(packetReader);
                break;
            }
            case 102: {
                this.onHeartbeat(packetReader);
                break;
            }
            case 149: {
                Tools.logDebug("ge recv a get res");
                // Resource packets get the raw buffer instead of the reader.
                this.onResourceReceived(data, length);
                break;
            }
            default: {
                if (this.context != null) {
                    // Ids not claimed here are world messages for the engine.
                    this.context.handlePacket(msgId, packetReader);
                }
                break;
            }
        }
    }
    
    /**
     * A null argument is ignored, so an existing handler is never cleared through this method.
     * setPointerHandler(null) clears only the list box.
     */
    public void setHandler(final ScrollBar gameHandler) {
        if (gameHandler != null) {
            this.gameHandler = gameHandler;
        }
    }
    
    @Override
    public void onSceneChanged(final CanvasGraphics canvasGraphics) {
        // In scaled mode, each frame is drawn into an off-screen picture of screenWidth x
        // screenHeight and then stretched by the scale matrix. The matrix is built only once, so
        // later changes to backgroundScaleX or backgroundScaleY take no effect.
        if (MainCanvas.useScaledBackground) {
            if (this.backgroundImage2 == null) {
                this.backgroundImage2 = Picture.createEmpty(MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
            if (this.backgroundMatrix == null) {
                this.backgroundMatrix = new Matrix();
                this.backgroundMatrix.postScale(MainCanvas.backgroundScaleX, MainCanvas.backgroundScaleY);
            }
            this.render2(this.backgroundImage2.getCanvas());
            canvasGraphics.getCanvas().drawBitmap(this.backgroundImage2.getBitmap(), this.backgroundMatrix, canvasGraphics.getPaint());
        }
        else {
            this.render2(canvasGraphics);
        }
    }
    
    /**
     * The slot index depends on gender. With genderIndex 0, roleIndex 1..5 maps to 0..4; otherwise
     * it maps to 5..9. The effect index is (roleIndex-1)*2, plus 1 when animFrame is above 30; for
     * example roleIndex 3 gives 4 or 5. roleIndex must be at least 1.
     */
    public void drawRoleSlots(final CanvasGraphics canvasGraphics, final int x, final int y) {
        int slotIndex;
        if (this.genderIndex == 0) {
            slotIndex = this.roleIndex - 1;
        }
        else {
            slotIndex = this.roleIndex + 4;
        }
        final int effectBase = (this.roleIndex - 1) * 2;
        final int effectIndex = (this.animFrame > 30 ? 1 : 0) + effectBase;
        // Draws the shadow first, then the two preview layers at the same point.
        this.panelAnim.drawFrame(canvasGraphics, 0, x, y, true, 0);
        this.heroSlots[slotIndex].draw(canvasGraphics, x, y, 0);
        this.listSlots[slotIndex].draw(canvasGraphics, x, y, 0);
        if (!this.effectAnims[effectIndex].isFinished()) {
            // The effect is drawn 61 px left of the preview until it finishes.
            this.effectAnims[effectIndex].draw(canvasGraphics, x - 61, y, 0);
        }
        if (this.heroSlots[slotIndex].isFinished()) {
            this.heroSlots[slotIndex].setSequence(0);
            this.listSlots[slotIndex].setSequence(0);
        }
        // The effect restarts at the frame limit in each half of the 60-frame cycle. animFrame
        // wraps from 60 back to 0, so limits outside 0..29 never fire in the first half.
        if (this.animFrame == this.getActionCode() || this.animFrame == this.getActionCode() + 30) {
            this.effectAnims[effectIndex].resetSequence(0);
            this.effectAnims[effectIndex].setLooping(false);
            this.effectAnims[effectIndex].setEnabled(true);
        }
        ++this.animFrame;
        // At frames 30 and 60, both layers play sequence 2 once. When it finishes, the check above
        // sets them back to sequence 0.
        if (this.animFrame == 30 || this.animFrame == 60) {
            if (this.animFrame == 60) {
                this.animFrame = 0;
            }
            this.heroSlots[slotIndex].setSequence(2);
            this.heroSlots[slotIndex].setLooping(false);
            this.listSlots[slotIndex].setSequence(2);
            this.listSlots[slotIndex].setLooping(false);
        }
    }
    
    /**
     * Draws the focused row of a list by state: the title button, a frame9 bar in creation, a
     * bordered box in selection, or a bar in state 4.
     */
    @Override
    public void drawFocusedItem(final CanvasGraphics canvasGraphics, final int index, final int x, final int y, final int width, final int rowHeight, final int itemStyle) {
        if (this.gameState == 1 || this.gameState == 18) {
            Tools.resetClip(canvasGraphics);
            if (MainCanvas.layoutMode == 0) {
                // Layout 0 uses 41 px rows and layout 1 uses 29 px rows. The title row offset is
                // actionCodes[index] times the row height; for example, action 2 in layout 0 starts at
                // y 82.
                Tools.drawImageRegion(canvasGraphics, this.buttonImage, 0, 41, 127, 41, x - 8, y);
                Tools.drawImageRegion(canvasGraphics, this.titleImage, 0, this.actionCodes[index] * 41, 94, 41, x - 8, y);
            }
            else if (MainCanvas.layoutMode == 1) {
                Tools.drawImageRegion(canvasGraphics, this.buttonImage, 0, 0, 88, 29, x - 6, y);
                Tools.drawImageRegion(canvasGraphics, this.titleImage, 0, this.actionCodes[index] * 29, 71, 29, x - 6, y);
            }
        }
        else if (this.gameState == 6) {
            canvasGraphics.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
            // The bar is panelBaseY wide and centred on x when itemStyle is 17.
            this.drawFrameBarAlt(canvasGraphics, x, y, this.panelBaseY, itemStyle);
        }
        else if (this.gameState == 10) {
            this.drawBorderBox(canvasGraphics, x, y, 130, 169);
        }
        else if (this.gameState == 4) {
            this.drawFrameBarAlt(canvasGraphics, x, y, this.heroRowWidth, 20);
        }
    }
    
    /**
     * In creation, the focused row inside a button group gets a frame8 bar instead.
     */
    @Override
    public void drawFocusedItemIn(final CanvasGraphics canvasGraphics, final int index, final int x, final int y, final int width, final int rowHeight, final int itemStyle, final ButtonGroup list) {
        if (this.gameState == 6) {
            canvasGraphics.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
            this.drawFrameBar(canvasGraphics, x, y, this.panelBaseY, itemStyle);
        }
    }
    
    /**
     * Draws widget slots by id. In creation: 101 preview, 102 description, 103 label, 104 gender,
     * 105 head. In selection: 101-104 hero fields, 110-113 captions, 108-109 empty-list hints,
     * 105-106 icons.
     */
    @Override
    public void draw(final CanvasGraphics canvasGraphics, final int slotId, short x, short y, final short extra) {
        Tools.resetClip(canvasGraphics);
        if (this.gameState == 6) {
            if (slotId == 101) {
                this.drawRoleSlots(canvasGraphics, x + 100, y + 140);
            }
            else if (slotId == 102) {
                // Tools.rowGap + 2 lines are drawn behind the description.
                drawGridRows(canvasGraphics, 14923881, Tools.rowGap + 2, x, y, extra, Tools.cellSize);
                canvasGraphics.setColor(0);
                final short labelY = (short)(y + Tools.offsetX);
                canvasGraphics.drawString("\u804c\u4e1a\u4ecb\u7ecd:", x, labelY, 20);
                final short descY = (short)(labelY + Tools.cellSize);
                // sectDescriptions and regionNames are indexed by roleIndex-1, so roleIndex must
                // be in 1..5 for regionNames.
                Tools.drawWrappedLines(canvasGraphics, MainCanvas.sectDescriptions[this.roleIndex - 1], x, descY, extra, 0, Tools.cellSize);
            }
            else if (slotId == 103) {
                canvasGraphics.setColor(0);
                canvasGraphics.drawString(this.regionNames[this.roleIndex - 1], x, y, extra);
            }
            else if (slotId == 104) {
                canvasGraphics.setColor(0);
                if (this.genderIndex == 0) {
                    canvasGraphics.drawString("\u7537", x, y, extra);
                }
                else {
                    canvasGraphics.drawString("\u5973", x, y, extra);
                }
            }
            else if (slotId == 105 && this.headIndex > 0) {
                int headIndex;
                // Head files are interleaved by gender: male uses odd numbers and female uses even
                // numbers. For example, headIndex 2 loads head3 for male or head4 for female,
                // cached at slot headIndex-1. Each image loads once and stays cached.
                if (this.genderIndex == 0) {
                    headIndex = this.headIndex * 2 - 1;
                }
                else {
                    headIndex = this.headIndex * 2;
                }
                // headIndex - 1 is the cache slot; for example, code 4 uses slot 3.
                if (this.buttonImages[headIndex - 1] == null) {
                    this.buttonImages[headIndex - 1] = Tools.loadVipImage("/res/pic/head" + headIndex + ".png");
                }
                canvasGraphics.drawImage(this.buttonImages[headIndex - 1], x, y, extra);
            }
        }
        else if (this.gameState == 10) {
            // charSlots[idleCounter] is read only when playerCount > 0. Item ids 108 and 109, the
            // empty-list hints, are drawn only when that test fails.
            if (this.playerCount > 0 && this.charSlots[this.idleCounter] != null) {
                canvasGraphics.setColor(0);
                if (slotId >= 101 && slotId <= 104) {
                    // Hero fields sit on a frame bar, with the text inset 10 by 5.
                    getInstance().drawFrameBar(canvasGraphics, x, y, extra, 20);
                    x += 10;
                    y += 5;
                    if (slotId == 101) {
                        canvasGraphics.drawString(this.charSlots[this.idleCounter].name, x, y, 20);
                    }
                    else if (slotId == 102) {
                        canvasGraphics.drawString(Integer.toString(this.charSlots[this.idleCounter].roleId), x, y, 20);
                    }
                    else if (slotId == 103) {
                        canvasGraphics.drawString(Integer.toString(this.charSlots[this.idleCounter].level), x, y, 20);
                    }
                    else if (slotId == 104) {
                        // damage is used 1-based as an index into elementNames.
                        canvasGraphics.drawString(GameConstants.elementNames[this.charSlots[this.idleCounter].damage - 1], x, y, 20);
                    }
                }
                else if (slotId != 107) {
                    if (slotId == 110) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.drawString("\u540d \u79f0", x, y, 20);
                    }
                    else if (slotId == 111) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.drawString("\u7b49 \u7ea7", x, y, 20);
                    }
                    else if (slotId == 112) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.drawString("ID\u53f7", x, y, 20);
                    }
                    else if (slotId == 113) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.drawString("\u5c5e \u76f8", x, y, 20);
                    }
                }
            }
            else if (slotId == 108) {
                Tools.drawWrappedLines(canvasGraphics, "\u521b\u5efa\u65b0\u89d2\u8272,\u60a8\u53ef\u4ee5\u81ea\u7531\u8bbe\u5b9a\u540d\u5b57,\u5934\u50cf,\u4e94\u884c\u3002", x, y, GameConstants.activeCount - 26, 0, Tools.getFontHeight() + 2);
            }
            else if (slotId == 109) {
                canvasGraphics.drawString("\u6309\u952e\u8fdb\u5165\u8bbe\u5b9a\u754c\u9762", x, y, 20);
            }
            // Icons 105 and 106 are drawn whether or not a hero is selected.
            if (slotId == 105) {
                this.drawIconSmall(canvasGraphics, x, y);
            }
            if (slotId == 106) {
                this.drawIconFar(canvasGraphics, x, y);
            }
        }
    }
    
    public void setPointerHandler(final ButtonGroup pointerHandler) {
        if (pointerHandler != null) {
            // Stores the list box and also adopts its scroll bar as the handler.
            this.setHandler((this.pointerHandler = pointerHandler).getScrollBar());
        }
        else {
            this.pointerHandler = null;
        }
    }
    
    /**
     * Failures are printed and otherwise ignored.
     */
    public void openUrl(final String url) {
        try {
            this.midlet.openLink(url);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Shows this canvas and lets the engine check the card number and password.
     */
    public void login(final String cardNumber, final String cardPassword) {
        DisplayManager.getInstance(this.midlet).setCurrent(this);
        this.context.checkCardNumber(cardNumber, cardPassword);
    }
    
    /**
     * Inclusive bounds test against the last stored touch point. When keepPoint is false, a hit clears the
     * point to -1, so one touch can trigger at most one consuming test. The touchHit field is only
     * ever set to true here, never back to false.
     */
    public boolean hitTest(final int x, final int y, final int width, final int height, final boolean keepPoint) {
        boolean touchHit = true;
        // The bounds are inclusive: x 10 with width 5 accepts 10 through 15. A cleared point (-1)
        // misses every area at non-negative coordinates.
        if (this.touchX2 < x || this.touchX2 > x + width || this.touchY2 < y || this.touchY2 > y + height) {
            touchHit = false;
        }
        else {
            if (!keepPoint) {
                this.touchX2 = -1;
                this.touchY2 = -1;
            }
            this.touchHit = true;
        }
        return touchHit;
    }
    
    /**
     * Same teardown as resetToMain but without reopening the account connection. Stopping
     * connections and dropping the context before gc and the short sleep lets title resources load
     * after the old objects become collectable.
     */
    public void resetToTitle() {
        if (this.connection != null) {
            this.connection.stop();
            this.connection = null;
        }
        if (this.loginConnection != null) {
            Tools.logDebug("net stop  : 11");
            this.loginConnection.stop();
            this.loginConnection = null;
            this.isNetConnected = false;
            this.stopLoading();
        }
        this.gameState = 1;
        this.canNavigate = true;
        // Clears engine-wide statics shared with the world code before the engine itself is
        // dropped.
        TileMap.entities = null;
        PicItem.instanceCount = 0;
        this.isFirstFrame = false;
        this.idleCounter = 0;
        if (this.context != null) {
            this.context.clearAll();
            this.context = null;
        }
        // The account is reloaded before its nickname is read, so account must be non-null after
        // loadAccount.
        this.loadAccount();
        this.selectedName = this.account.userNick;
        this.charSlots = null;
        System.gc();
        try {
            Thread.sleep(200L);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        this.loadTitleResources();
        MainMidlet.playBgMusic(0);
    }
    
    /**
     * Full teardown back to the title that, unlike resetToTitle, reconnects the account server.
     * The waiting states call it when the player gives up.
     */
    public void resetToMain() {
        if (this.connection != null) {
            this.connection.stop();
            this.connection = null;
        }
        if (this.loginConnection != null) {
            Tools.logDebug("net stop  : 10");
            this.loginConnection.stop();
            this.loginConnection = null;
            this.isNetConnected = false;
            this.stopLoading();
        }
        this.gameState = 1;
        this.canNavigate = true;
        TileMap.entities = null;
        PicItem.instanceCount = 0;
        this.isFirstFrame = false;
        this.idleCounter = 0;
        if (this.context != null) {
            this.context.clearAll();
            this.context = null;
        }
        this.loadAccount();
        this.selectedName = this.account.userNick;
        this.charSlots = null;
        System.gc();
        try {
            Thread.sleep(200L);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        this.loadTitleResources();
        Tools.logDebug("maincanvas exit -- createAccConn");
        // Reopens the account connection after the title resources are loaded, which is the only
        // difference from resetToTitle.
        this.createAccConn();
        MainMidlet.playBgMusic(0);
    }
    
    public void goSplash() {
        // These branches are checked in order. flagP takes precedence over the QQ hall logo and
        // over emptyLoginMode, and each of them shows a splash in state 5. With none of them set,
        // the splash is skipped and the game goes straight to state 19.
        if (MainCanvas.flagP) {
            this.gameState = 5;
            this.lastTickTime = System.currentTimeMillis();
            if (this.cursorImage == null) {
                this.cursorImage = Tools.loadImage("/res/pic/logoChan.png");
            }
        }
        else if (MainCanvas.isQQHall && MainCanvas.isQQHallLogo) {
            this.gameState = 5;
            this.lastTickTime = System.currentTimeMillis();
            if (this.cursorImage == null) {
                // The logo file is chosen by layout and width class. For a wide screen, a
                // phaseByte outside 0..2 leaves cursorImage null.
                if (MainCanvas.layoutMode == 0) {
                    if (MainCanvas.isWideScreen) {
                        if (MainCanvas.phaseByte == 0) {
                            this.cursorImage = Tools.loadVipImage("/res/pic/logoQQhall_854.png");
                        }
                        else if (MainCanvas.phaseByte == 1) {
                            this.cursorImage = Tools.loadVipImage("/res/pic/logoQQhall_540.png");
                        }
                        else if (MainCanvas.phaseByte == 2) {
                            this.cursorImage = Tools.loadVipImage("/res/pic/logoQQhall_640.png");
                        }
                    }
                    else {
                        this.cursorImage = Tools.loadVipImage("/res/pic/logoQQhall_480.png");
                    }
                }
                else if (MainCanvas.layoutMode == 1) {
                    this.cursorImage = Tools.loadVipImage("/res/pic/logoQQhall_320.png");
                }
            }
        }
        else if (MainCanvas.emptyLoginMode) {
            Tools.logDebug("canvas goSplash --");
            this.gameState = 5;
            this.lastTickTime = System.currentTimeMillis();
            if (this.cursorImage == null) {
                this.cursorImage = Tools.loadVipImage("/res/pic/logoChan.png");
            }
        }
        else {
            // State 19 draws the title while updateState hands frames to midlet.tickEngine.
            this.gameState = 19;
        }
    }
    
    public void goMainMenu() {
        // autoLogin2 is set only when the stored account level is exactly 1.
        MainCanvas.autoLogin2 = (this.account.level == 1);
        this.gameState = 1;
        MainMidlet.playBgMusic(0);
    }

    /**
     * Resets the character-creation selection to state 6 with role, head and gender all at 1.
     * Animations are loaded only on the first call and reused afterwards; charSlots must hold at
     * least playerCount entries.
     */
    void initAnimations() {
        // State 6 is role creation.
        this.gameState = 6;
        this.createdRoleName = "";
        this.idleCounter = 0;
        this.listOffset = 0;
        // The new role will take the next free slot.
        this.charSlot = (byte) this.playerCount;
        this.genderIndex = 1;
        this.headIndex = 1;
        this.roleIndex = 1;
        // listSlots is filled inside the same loop, so both arrays are created together on the
        // first pass.
        if (this.heroSlots == null) {
            this.heroSlots = new Animation[10];
            if (this.listSlots == null) {
                this.listSlots = new Animation[10];
            }
            for (int index = 0; index < 10; ++index) {
                this.heroSlots[index] = new Animation();
                this.listSlots[index] = new Animation();
                // Indices 0..4 load the "m" sets numbered 1..5, indices 5..9 load the "f" sets
                // numbered 1..5.
                if (index < 5) {
                    this.heroSlots[index].loadFromPaths("btmb" + (index + 1), "btmb" + (index + 1));
                    this.listSlots[index].loadFromPaths("btmw" + (index + 1), "btmw" + (index + 1));
                } else {
                    this.heroSlots[index].loadFromPaths("btfb" + (index - 4), "btfb" + (index - 4));
                    this.listSlots[index].loadFromPaths("btfw" + (index - 4), "btfw" + (index - 4));
                }
                // Every preview starts on sequence 2, played once; drawRoleSlots sets it back to 0
                // when it finishes.
                this.heroSlots[index].setSequence(2);
                this.heroSlots[index].setLooping(false);
                this.listSlots[index].setSequence(2);
                this.listSlots[index].setLooping(false);
            }
            this.panelAnim = SpriteCache.getInstance().loadPicture((Tools.passThrough("shadow")), Tools.identityText("shadow"));
        }
        if (this.effectAnims == null) {
            this.effectAnims = new Animation[10];
            for (int i = 0; i < 10; ++i) {
                // Picks two consecutive skill numbers per role: i = 0,1 give 3,4; i = 2,3 give
                // 7,8; i = 8,9 give 19,20.
                int skillNumber = i / 2 * 4 + 3 + i % 2;
                String skillName = "skill" + skillNumber;
                this.effectAnims[i] = new Animation();
                this.effectAnims[i].loadFromPaths(skillName, skillName);
                // Effects start disabled; drawRoleSlots enables one at the frame limit returned by
                // getActionCode.
                this.effectAnims[i].setEnabled(false);
            }
        }
        // Clears each existing player slot's counter so its animation restarts when the screen is
        // shown again.
        for (int i = 0; i < this.playerCount; i++) {
			this.charSlots[i].focusTick = 0;
		}
        
    }

    /**
     * Restarts the preview and stops the effect for the current role and gender. handleCreateRole
     * calls it before changing roleIndex or gender, so it resets the outgoing choice.
     */
    public void resetAnimFrames() {
        // Slot is two per role plus one once animFrame passed 30, e.g. roleIndex 3 with animFrame
        // 40 gives 5. Computed before animFrame is reset below, so the reset does not change which
        // effect is stopped.
        int slot = (this.roleIndex - 1) * 2 + (this.animFrame > 30 ? 1 : 0);
        int heroIndex;
        // Gender 0 uses slots 0..4 and any other gender uses 5..9, matching the load order in
        // initAnimations; roleIndex must be 1..5 or the index falls outside the 10-entry arrays.
        if (this.genderIndex == 0) {
            heroIndex = this.roleIndex - 1;
        } else {
            heroIndex = this.roleIndex + 4;
        }
        this.animFrame = 0;
        this.heroSlots[heroIndex].resetSequence(0);
        this.heroSlots[heroIndex].setSequence(2);
        this.heroSlots[heroIndex].setLooping(false);
        this.listSlots[heroIndex].resetSequence(0);
        this.listSlots[heroIndex].setSequence(2);
        this.listSlots[heroIndex].setLooping(false);
        this.effectAnims[slot].resetSequence(0);
        this.effectAnims[slot].setLooping(false);
        this.effectAnims[slot].setEnabled(false);
    }

    /**
     * Maps gender and role to an action code; any combination not listed falls back to 11, and
     * every non-1, non-2, non-3 role of gender 1 yields 9.
     */
    public int getActionCode() {
        // For example, gender 0 gives 14 for role 1, 11 for roles 2 to 4 and 4 for role 5; gender
        // 1 gives 9 except for roles 2 and 3, which give 11.
        int code = 11;
        if (this.genderIndex == 0) {
            if (this.roleIndex == 1) {
                code = 14;
            } else if (this.roleIndex != 2 && this.roleIndex != 3 && this.roleIndex != 4) {
                code = 4;
            }
        } else if (this.roleIndex == 1) {
            code = 9;
        } else if (this.roleIndex != 2 && this.roleIndex != 3) {
            code = this.roleIndex == 4 ? 9 : 9;
        }
        return code;
    }

    /**
     * Clears the stored point only if some hitTest matched since the last call.
     */
    protected void resetTouchHit() {
        if (touchHit) {
            touchHit = false;
            touchX2 = -1;
            touchY2 = -1;
        }
    }

    public int getTouchX2() {
        return this.touchX2;
    }

    public int getTouchY2() {
        return this.touchY2;
    }

    /**
     * Maps the two bottom soft-key areas to heroState: in layout 0 the left area (x 10) gives
     * confirm 0x20000 and the right one (x 701) gives back 0x40000; layout 1 uses x 0 and 404.
     */
    public void layoutButtons() {
        if (this.layoutMode == 0) {
            if (isWideScreen) {
                checkTouchArea(10 + offsetX, 418 + offsetY, 89, 56, 701 + offsetX);
            } else {
                checkTouchArea(10, 418, 89, 56, 701);
            }
        } else if (this.layoutMode == 1) {
            checkTouchArea(0, 284, 76, 36, 404);
        }

    }

    /**
     * Same areas as layoutButtons, but the wide-screen offsets are doubled and the x position
     * ignores offsetX.
     */
    public void layoutButtonsScaled() {
        if (this.layoutMode == 0) {
            if (isWideScreen) {
                checkTouchArea(10, offsetY * 2 + 418, 89, 56, offsetX * 2 + 701);
            } else {
                checkTouchArea(10, 418, 89, 56, 701);
            }
        } else if (this.layoutMode == 1) {
            checkTouchArea(0, 284, 76, 36, 404);
        }

    }

    /**
     * True for any touch inside the base screen; the point is kept.
     */
    public boolean hitScreen() {
        return hitTest(0, 0, GameConstants.width, GameConstants.height, true);
    }

    /**
     * Hit-tests the pointer against the rows of the current state. Returns type 5 with the row
     * index; in state 6 a hit on the left arrow adds 10 and on the right arrow adds 20, so callers
     * decode rows 0..9 by range.
     */
    @Override
    public ClickResult pollEvent() {

        if (this.gameState == 1) {
            // Title rows are cellWidth apart, starting at createWidgetY.
            for (int index = 0; index < this.actionTable.getItemCount(); ++index) {
                int rowX = this.createWidgetX;
                int rowY = this.createWidgetY;
                if (hitTest(rowX, index * this.cellWidth + rowY, this.cellHeight, this.cellGap, false)) {
                    return new ClickResult(5, index);
                }
            }
        } else if (this.gameState == 6) {
            if (this.layoutMode == 0) {
                for (int index = 0; index < this.buttonPanel.getItemCount(); ++index) {
                    // The rows are centred on selectX.
                    int rowX = this.selectX - (this.panelBaseY >> 1);
                    int rowY = this.selectY + this.selectRowHeight;
                    // The arrow boxes are tested only after the whole row matched, so a tap on an
                    // arrow outside any row is ignored.
                    if (hitTest(rowX, index * this.selectRowHeight + rowY, this.panelBaseY, this.btnHeight, true)) {
                        if (hitTest(335 + offsetX, 145 + offsetY + index * this.selectRowHeight, 58, 58, true)) {
                            Tools.logDebug("touch left " + index);
                            return new ClickResult(5, index + 10);
                        } else if (hitTest(489 + offsetX, 145 + offsetY + index * this.selectRowHeight, 58, 58, true)) {
                            Tools.logDebug("touch right " + index);
                            return new ClickResult(5, index + 20);
                        }
                        Tools.logDebug("touch touch  " + index);
                        return new ClickResult(5, index);
                    }
                }
            } else if (this.layoutMode == 1) {
                for (int index = 0; index < this.buttonPanel.getItemCount(); ++index) {
                    int rowX = this.selectX - (this.panelBaseY >> 1);
                    int rowY = this.selectY + this.selectRowHeight;
                    if (hitTest(rowX, index * this.selectRowHeight + rowY, this.panelBaseY, this.btnHeight, true)) {
                        // Layout 1 arrow boxes are 43 by 49 at the fixed x positions 217 and 302.
                        if (hitTest(217, index * this.selectRowHeight + 115, 43, 49, true)) {
                            return new ClickResult(5, index + 10);
                        }
                        if (hitTest(302, index * this.selectRowHeight + 115, 43, 49, true)) {
                            return new ClickResult(5, index + 20);
                        }
                        return new ClickResult(5, index);
                    }
                }
            }
        } else if (this.gameState == 4) {
            // State 4 always tests exactly three rows, regardless of how many entries exist.
            for (int index = 0; index < 3; ++index) {
                int rowX = this.heroX;
                int rowY = this.heroY;
                if (hitTest(rowX, index * this.heroRowHeight + rowY, this.heroRowWidth, this.heroRowGap, true)) {
                    return new ClickResult(5, index);
                }
            }
        }
        return ClickResult.NONE;
    }

    /**
     * Loads /res/pic/<name>.png.
     */
    public Picture loadPic(String name) {
        return Tools.loadImage("/res/pic/" + name + ".png");
    }

    @Override
    public void onKeyUp(int code) {

        // hasInput is reset for every code, including codes that match no bit.
        hasInput = false;
        if (code == 7) {
            // Each release clears only the bit its own key sets, including the arrows whose press
            // replaced the whole mask.
            this.keyState = (this.keyState & ~0x1);
        } else if (code == 8) {
            this.keyState = (this.keyState & ~0x2);
        } else if (code == 9) {
            this.keyState = (this.keyState & ~0x4);
        } else if (code == 10) {
            this.keyState = (this.keyState & ~0x8);
        } else if (code == 11) {
            this.keyState = (this.keyState & ~0x10);
        } else if (code == 12) {
            this.keyState = (this.keyState & ~0x20);
        } else if (code == 13) {
            this.keyState = (this.keyState & ~0x40);
        } else if (code == 14) {
            this.keyState = (this.keyState & ~0x80);
        } else if (code == 15) {
            this.keyState = (this.keyState & ~0x100);
        } else if (code == 16) {
            this.keyState = (this.keyState & ~0x200);
        } else if (code == 17) {
            this.keyState = (this.keyState & ~0x400);
        } else if (code == 18) {
            this.keyState = (this.keyState & ~0x800);
        } else if (code == -1) {
            this.keyState = (this.keyState & ~0x1000);
        } else if (code == -2) {
            this.keyState = (this.keyState & ~0x8000);
        } else if (code == -3) {
            this.keyState = (this.keyState & ~0x2000);
        } else if (code == -4) {
            this.keyState = (this.keyState & ~0x4000);
        } else if (code == -6) {
            this.keyState = (this.keyState & ~0x20000);
        } else if (code == -7) {
            this.keyState = (this.keyState & ~0x40000);
        } else if (code == -5) {
            this.keyState = (this.keyState & ~0x10000);
        }
    }

    @Override
    public void onPointerUp(int x, int y) {

        // A release clears all key state and forgets the point, so taps only match while the
        // pointer is down.
        this.frameDirty = false;
        resetPointer();
        touchX2 = -1;
        touchY2 = -1;
        pointerPending = false;
        pointerReleased = false;
        pointerDragged = true;
        
    }

    /**
     * Opens an input dialog of the given mode with text as its account field.
     */
    public void showInputDialog(int mode, String text) {
        this.chatSession = new InputDialog(this, mode);
        this.chatSession.setAccount(text);
        DisplayManager.getInstance(this.midlet).setCurrent(this.chatSession);
    }

    /** Posts event i to the midlet's handler, as message 14 is posted, with j as its first argument. */
    public void postEvent(int i, int j) {
        Message message = midlet.getHandler().obtainMessage(i, j, 0);
        midlet.getHandler().sendMessage(message);
    }

    /**
     * Dropped silently when there is no game connection.
     */
    public void sendPacket(int type, byte[] data, int length) {
        if (this.connection != null) {
            this.connection.sendPacket(type, data, length);
        }
    }

    /**
     * Draws the first 58x58 (layout 0) or 48x48 (layout 1) cell of the titleDL strip; drawIconAlt,
     * drawIconSmall, drawIconFar and drawIconFarther draw the later cells. Nothing is drawn when
     * the strip was not loaded.
     */
    public void drawIcon(CanvasGraphics g, int x, int y) {

        if (this.downloadTitleImage != null) {
            if (this.layoutMode == 0) {
                Tools.drawImageRegion(g, this.downloadTitleImage, 0, 0, 58, 58, x, y);
            } else if (this.layoutMode == 1) {
                Tools.drawImageRegion(g, this.downloadTitleImage, 0, 0, 48, 48, x, y);
            }
        }
        
    }

    /**
     * Draws a horizontally stretched bar: 6-pixel end caps from the image edges and the middle
     * tiled in 200-pixel pieces. For w = 450 that is two full tiles plus a 38-pixel remainder. h
     * of 17 centres the bar on x; h values other than 0, 17 and 20 draw nothing. frame8 is loaded
     * again on first use in the world, since entering it releases the title's pictures.
     */
    public void drawFrameBar(CanvasGraphics g, int x, int y, int w, int h) {

        if (h == 20 || h == 0) {
            int cap1 = 6;
            int cap2 = 6;
            if (this.arrowImage3 == null) {
                this.arrowImage3 = loadPic("frame8");
            }
            int height = this.arrowImage3.getHeight();
            int width = this.arrowImage3.getWidth();
            int cnt = (w - cap1 - cap2) / 200;
            g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
            Tools.drawImageRegion(g, this.arrowImage3, 0, 0, cap1, height, x, y);
            int px = x + cap1;
            // Clips the middle to the space between the caps so the last tile cannot overdraw the
            // right cap.
            g.setClipRect(px, y, w - cap1 - cap2, 44);
            for (int index = 0; index < cnt; ++index) {
                Tools.drawImageRegion(g, this.arrowImage3, cap1, 0, 200, height, px, y);
                px += 200;
            }
            // Remainder width is what the full tiles left uncovered; with w smaller than the caps
            // this goes negative.
            Tools.drawImageRegion(g, this.arrowImage3, cap1, 0, x + w - cap2 - px, height, px, y);
            g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
            Tools.drawImageRegion(g, this.arrowImage3, width - cap2, 0, cap2, height, x + w - cap2, y);
        } else if (h == 17) {
            this.drawFrameBar(g, x - (w >> 1), y, w, 0);
        }
    }

    /**
     * Draws a normal list row by state: the title button from titleBar y 0 with its label, a
     * bordered box in selection, or a frame3 bar in state 4.
     */
    @Override
    public void drawItem(CanvasGraphics g, int index, int x, int y, int width, int height, int state) {

        if (this.gameState == 1 || this.gameState == 18) {
            if (this.layoutMode == 0) {
                Tools.drawImageRegion(g, this.buttonImage, 0, 0, 127, 41, x, y);
                Tools.drawImageRegion(g, this.titleImage, 0, this.actionCodes[index] * 41, 94, 41, x, y);
            } else if (this.layoutMode == 1) {
                Tools.drawImageRegion(g, this.buttonImage, 0, 0, 88, 29, x, y);
                Tools.drawImageRegion(g, this.titleImage, 0, this.actionCodes[index] * 29, 71, 29, x, y);
            }
        } else if (this.gameState == 10) {
            this.drawBorderBox(g, x, y, 130, 169);
        } else if (this.gameState == 4) {
            this.drawFrameBarBottom(g, x, y, this.heroRowWidth, 20);
        }
    }

    @Override
	public void drawItemIn(CanvasGraphics canvasGraphics, int index, int x, int y, int width,
						   int height, int state, ButtonGroup scrollListBox) {
		
		// Draws the left and right arrow icons beside the selected entry. tipOffset cycles 0, 1, 2
		// on every call, so the arrows step outward by up to 2 pixels.
		if (this.gameState == 6) {
            Tools.resetClip(canvasGraphics);
            if (this.layoutMode == 0) {
                this.drawIcon(canvasGraphics, x - 105 - tipOffset, y - 6);
                this.drawIconAlt(canvasGraphics, x + 48 + tipOffset, y - 6);
            } else if (this.layoutMode == 1) {
                canvasGraphics.drawImage(this.arrowImage2, x - 62 - tipOffset, y - 2, 20);
                // Transform 2 mirrors the arrow image, so one image serves both arrows.
                canvasGraphics.drawImageRegion(this.arrowImage2, 0, 0, this.arrowImage2.getWidth(), this.arrowImage2.getHeight(), 2, x + 23 + tipOffset, y - 2, 20);
            }
            ++tipOffset;
            if (tipOffset == 3) {
                tipOffset = 0;
            }
        }

	}
    
    /**
     * Packet 46 layout: flag byte 1, name length in bytes, name as 2-byte chars, then a 2-byte
     * text length and the text. Offsets assume the name length field takes 2 bytes even though it
     * is written with writeInt.
     */
    public void sendNameAndText(String name, String text) {
        GameEngine.sendBuffer[0] = 1;
        int textLen = name.length() * 2;
        int offset = 1;
        Tools.writeInt(GameEngine.sendBuffer, offset, textLen);
        offset += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, offset, name);
        offset += textLen;
        textLen = text.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, textLen);
        offset += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, offset, text);
        offset += textLen;
        this.connection.sendPacket(46, GameEngine.sendBuffer, offset);
    }

    /**
     * Re-runs the soft-key hit tests when visibility changes.
     */
    public void onVisibilityChanged(boolean visible) {
        this.layoutButtons();
    }

    /**
     * Exact match wins first; only if none matches, the first entry where either name contains the
     * other is returned. Returns -1 when nothing matches.
     */
    public int findServerIndex(String name) {

        int len = this.serverList.length;
        for (int i = 0; i < len; i++) {
            if (this.serverList[i].name.equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < len; i++) {
            String serverName = this.serverList[i].name;
            // For example, the name "S1" with no exact match returns the first entry that contains
            // it, such as "S12".
            if ((serverName.contains(name)) || (name.contains(serverName))) {
                return i;
            }
        }
        return -1;
    }

    public void setKeyCode(int slot, int value) {

        // Values below 4 are stored as 17.
        int nativeKey = value < 4 ? 17 : value;
        this.keyCodes[slot] = nativeKey;
        
    }
    
    /**
     * Packet 46 variant with flag 0: a 4-byte id followed by a length-prefixed name in 2-byte
     * chars.
     */
    public void sendNamedPacket(int id, String name) {
        GameEngine.sendBuffer[0] = 0;
        int offset = 1;
        Tools.writeInt(GameEngine.sendBuffer, offset, id);
        offset += 4;
        int len = name.length() * 2;
        Tools.writeShort(GameEngine.sendBuffer, offset, len);
        offset += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, offset, name);
        offset += len;
        // For example, a 3-character name gives 1 + 4 + 2 + 6 = 13 bytes.
        this.connection.sendPacket(46, GameEngine.sendBuffer, offset);
    }

    public void drawIconAlt(CanvasGraphics g, int x, int y) {

        if (this.downloadTitleImage != null) {
            if (this.layoutMode == 0) {
                Tools.drawImageRegion(g, this.downloadTitleImage, 58, 0, 58, 58, x, y);
            } else if (this.layoutMode == 1) {
                Tools.drawImageRegion(g, this.downloadTitleImage, 48, 0, 48, 48, x, y);
            }
        }
        
    }

    /**
     * Same layout as drawFrameBar but with 9-pixel caps and 100-pixel tiles, loading frame9 on
     * first use.
     */
    public void drawFrameBarAlt(CanvasGraphics g, int x, int y, int w, int h) {

        if (h == 20 || h == 0) {
            int cap1 = 9;
            int cap2 = 9;
            if (bgImage2 == null) {
                bgImage2 = Tools.loadImage("/res/pic/frame9.png");
            }
            int height = this.bgImage2.getHeight();
            int width = this.bgImage2.getWidth();
            // For example, w 250 gives (250 - 18) / 100 = 2 tiles and a 32-px remainder.
            int cnt = (w - cap1 - cap2) / 100;
            g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
            Tools.drawImageRegion(g, this.bgImage2, 0, 0, cap1, height, x, y);
            int px = x + cap1;
            // The middle clip uses the bar's own height, not the fixed 44 of drawFrameBar.
            g.setClipRect(px, y, w - cap1 - cap2, height);
            for (int index = 0; index < cnt; ++index) {
                Tools.drawImageRegion(g, this.bgImage2, cap1, 0, 100, height, px, y);
                px += 100;
            }
            Tools.drawImageRegion(g, this.bgImage2, cap1, 0, w + x - cap2 - px, height, px, y);
            Tools.resetClip(g);
            Tools.drawImageRegion(g, this.bgImage2, width - cap2, 0, cap2, height, x + w - cap2, y);
        } else if (h == 17) {
            drawFrameBarAlt(g, x - (w >> 1), y, w, 0);
        }
    }

    /**
     * Opens a mail form in the given mode; showMailPage and sendFeedback rely on it.
     */
    public void openFeedbackForm(int mode) {
        this.feedbackForm = new MailForm(this, mode);
        DisplayManager.getInstance(this.midlet).setCurrent(this.feedbackForm);
    }

    public void drawIconSmall(CanvasGraphics g, int x, int y) {

        if (this.downloadTitleImage != null) {
            if (this.layoutMode == 0) {
                Tools.drawImageRegion(g, this.downloadTitleImage, 116, 0, 55, 58, x, y);
            } else if (this.layoutMode == 1) {
                Tools.drawImageRegion(g, this.downloadTitleImage, 96, 0, 45, 48, x, y);
            }
        }
        
    }

    /**
     * Same nine-slice pattern over checkImage with 9-pixel caps and 200-pixel tiles.
     */
    public void drawFrameBarBottom(CanvasGraphics g, int x, int y, int w, int h) {
        if (h == 20 || h == 0) {
            int cap1 = 9;
            int cap2 = 9;
            // checkImage must already be loaded by loadTitleResources, since this bar does not
            // load it.
            int width = this.checkImage.getWidth();
            int height = this.checkImage.getHeight();
            int cnt = (w - cap1 - cap2) / 200;
            g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
            Tools.drawImageRegion(g, this.checkImage, 0, 0, cap1, height, x, y);
            int px = x + cap1;
            g.setClipRect(px, y, w - cap1 - cap2, height);
            for (int index = 0; index < cnt; ++index) {
                Tools.drawImageRegion(g, this.checkImage, cap1, 0, 200, height, px, y);
                px += 200;
            }
            Tools.drawImageRegion(g, this.checkImage, cap1, 0, x + w - cap2 - px, height, px, y);
            g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
            Tools.drawImageRegion(g, this.checkImage, width - cap2, 0, cap2, height, x + w - cap2, y);
        } else if (h == 17) {
            drawFrameBarBottom(g, x - (w >> 1), y, w, 0);
        }    
    }
    
    /**
     * Writes the resource name at the start of the send buffer and sends it as packet 149 only
     * when a connection exists.
     */
    void requestResource(String res) {
		// writeString returns the bytes written, which become the packet length.
		int len = Tools.writeString(GameEngine.sendBuffer, 0, res);
		Tools.logDebug("ge send a get res , res : " + res);
		sendPacket(149, GameEngine.sendBuffer, len);
	}

    public void openChargeCardScreen(int mode) {
        this.infoPanel = new ChargeCardScreen(this, mode);
        DisplayManager.getInstance(this.midlet).setCurrent(this.infoPanel);
    }

    public void drawIconFar(CanvasGraphics g, int x, int y) {
        if (this.downloadTitleImage != null) {
            if (this.layoutMode == 0) {
                Tools.drawImageRegion(g, this.downloadTitleImage, 171, 0, 55, 58, x, y);
            } else if (this.layoutMode == 1) {
                Tools.drawImageRegion(g, this.downloadTitleImage, 141, 0, 45, 48, x, y);
            }
        }
    }

    /**
     * Draws nested rectangles, each inset by one more pixel, and leaves the colour set to the
     * outer border colour.
     */
    static void drawBorderBox(CanvasGraphics g, int x, int y, int w, int h) {
		fillRect(g, x, y, w, h, 16637580);
		// The fill uses the outer colour that fillRect just set.
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		fillRect(g, x + 3, y + 3, w - 6, h - 6, 16515066);
		// Innermost outline.
		fillRect(g, x + 4, y + 4, w - 8, h - 8, 387821);
		g.setColor(16637580);
	}

    /**
     * Fills the screen, loads the portrait background once (picked by phaseByte on wide screens),
     * then draws the top and bottom bars from dialogImage. Each bar is mirrored with transform 2
     * so one half image covers both sides.
     */
    public void drawLoginPanel(CanvasGraphics g, String title, String text1, String text2) {
		int yOffset = 0 ;
		int xOffset = 0 ;

		g.setColor(2498851);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Loaded once; a wide-screen phase outside 0..2 leaves it null.
		if (backgroundImage == null) {
			if (isWideScreen) {
				if (phaseByte == 0) {
					backgroundImage = Tools.loadImage("/res/pic/loginBack_854.png");
				}else if (phaseByte == 1) {
					backgroundImage = Tools.loadImage("/res/pic/loginBack_540.png");
				}else if (phaseByte == 2) {
					backgroundImage = Tools.loadImage("/res/pic/loginBack_640.png");
				}
			}else {
				backgroundImage = Tools.loadImage("/res/pic/loginBack.png");
			}
		}
		int cap2;
		int height;
		int w;
		if (this.layoutMode == 0) {
			if (this.isWideScreen) {
				xOffset = 220;
				yOffset = 0;
				w = 400;
				height = 67;
				cap2 = 0;
				Tools.drawImageRegion(g, dialogImage, cap2, 0, w, height, 0, 0);
				// Wide screens tile the 180-pixel middle strip enough times to cover the extra
				// width beyond the base screen, plus one spare piece.
				int count = (screenWidth - GameConstants.width)/180 + 1;
				for (int i = 0; i < count; i++) {
					g.drawImageRegion(dialogImage, xOffset, yOffset,180,height, 0, 180*i + w,0, 20);
				}
				g.drawImageRegion(dialogImage, 0, 0, w, height, 2, screenWidth,0, 24);

				xOffset = 220;
				yOffset = 67;
				w = 400;
				height = 72;
				// The bottom bar is anchored to the screen bottom by its own height.
				cap2 = screenHeight - height;

				Tools.drawImageRegion(g, dialogImage, 0,67, w, height, 0, cap2);
				for (int i = 0; i < count; i++) {
					Tools.drawImageRegion(g, dialogImage, xOffset, yOffset,180,height, 180*i + w, cap2);
				}
				g.drawImageRegion(dialogImage, 0, 67, w, height, 2, screenWidth,  cap2,24);

				//画左侧人物头像
				int leftOffset = 8;
				int topOffset = 53 ;
				g.drawImage(backgroundImage, leftOffset, topOffset, 20);

				g.setColor(0xffffff);
				g.drawString(title , screenWidth >> 1 , 10, 17);
			}else {
				// Base size: a 61-px top bar, and a 66-px bottom bar taken from source y 73 and
				// drawn at y 414.
				w = 400;
				height = 61;
				cap2 = 0;
				Tools.drawImageRegion(g, dialogImage, 0, 0, w, height, 0, 0);
				g.drawImageRegion(dialogImage, 0, 0, w, height, 2, w,0, 20);

				yOffset = 73;
				w = 400;
				height = 66;
				cap2 = 414;

				Tools.drawImageRegion(g, dialogImage, 0, yOffset, w, height, 0, cap2);
				g.drawImageRegion(dialogImage, 0, yOffset, w, height, 2, w,  cap2,20);


				//画左侧人物头像
				int leftOffset = 8;
				int topOffset = 53 ;
				g.drawImage(backgroundImage, leftOffset, topOffset, 20);

				//绘制顶部标题
				g.setColor(0xffffff);
				g.drawString(title , GameConstants.width >> 1 , 10, 17);
			}
		}else if (this.layoutMode == 1) {

			//画左侧人物头像
			int leftOffset = 4;
			// Layout 1 draws the portrait before the bars.
			int topOffset = 40 ;
			g.drawImage(backgroundImage, leftOffset, topOffset, 20);

			w = 240;
			height = 41;
			cap2 = 0;
			Tools.drawImageRegion(g, dialogImage, 0, 0, w, height, 0, 0);
			g.drawImageRegion(dialogImage, 0, 0, w, height, 2, w,0, 20);

			w = 240;
			height = 39;
			yOffset = 55;
			cap2 = 281;

			Tools.drawImageRegion(g, dialogImage, 0, yOffset, w, height, 0, cap2);
			g.drawImageRegion(dialogImage, 0, yOffset, w, height, 2, w,  cap2,20);


			//绘制顶部标题
			g.setColor(0xffffff);
			g.drawString(title , GameConstants.width >> 1 , 8, 17);
		}

		// Soft-key labels are drawn last.
		drawTitleLabels(g, text1, text2);


	}

    /**
     * Records the start time and moves to state 11 to wait for character creation.
     */
    public void setCharNameAndStart(String name) {

        createStartTime = System.currentTimeMillis();
        gameState = 11;
        charName = name;
        randomizeWaitTip();
        
    }

    public void openChannelForm(int mode) {
        
        // The channel form is kept and reused until closeDialog clears it.
        if (this.chatInputForm == null) {
            this.chatInputForm = new ChatInputForm(this, mode);
        }
        DisplayManager.getInstance(this.midlet).setCurrent(this.chatInputForm);
    }

    public void drawIconFarther(CanvasGraphics g, int x, int y) {
        if (this.downloadTitleImage != null) {
            if (this.layoutMode == 0) {
                Tools.drawImageRegion(g, this.downloadTitleImage, 226, 0, 55, 58, x, y);
            } else if (this.layoutMode == 1) {
                Tools.drawImageRegion(g, this.downloadTitleImage, 186, 0, 47, 48, x, y);
            }
        }
    }

    /**
     * Also picks a new wait tip on each call.
     */
    public void setCharName(String name) {
        charName = name;
        randomizeWaitTip();
    }

    // True when a released or a pending pointer position lies inside the given area.
    public boolean isAreaTouched(int x, int y, int w, int h) {
        // The bounds are strict here, unlike hitTest.
        return pointerReleased && pointerX > x && pointerX < x + w && pointerY > y && pointerY < y + h
                || pointerPending && touchX2 > x && touchX2 < x + w && touchY2 > y && touchY2 < y + h;
    }

    /**
     * Requires openFeedbackForm to have run since the last closeDialog, since feedbackForm is used
     * directly.
     */
    public void showMailPage(int page) {
        DisplayManager.getInstance(this.midlet).setCurrent(this.feedbackForm);
        // The page number goes to insertEmoji of the open form.
        this.feedbackForm.insertEmoji(page);
    }

    /**
     * Packet 104 carries flag 1 and a length-prefixed text, then shows a tip saying the question
     * was submitted.
     */
    public void submitFeedback(String text) {
        GameEngine.sendBuffer[0] = 1;
        int textLen = text.length() * 2;
        int offset = 1;
        Tools.writeShort(GameEngine.sendBuffer, offset, textLen);
        offset += 2;
        Tools.writeStringRaw(GameEngine.sendBuffer, offset, text);
        offset += textLen;
        this.connection.sendPacket(104, GameEngine.sendBuffer, offset);
        this.context.showTip("您的问题已提交系统信箱，请等待我们1-2个工作日内的回复，谢谢。");
    }

    /**
     * Opens an empty input dialog of the given mode.
     */
    public void openAccountDialog(int mode) {
        this.chatSession = new InputDialog(this, mode);
        DisplayManager.getInstance(this.midlet).setCurrent(this.chatSession);
    }

    /**
     * Returns the display to this canvas and runs the follow-up for the closing mode: 32 or 38
     * forward to panel 0, 31 pauses the login screen, 33 resets the active menu. All dialog
     * references are then dropped so the next open creates new ones.
     */
    public synchronized void closeDialog(int mode) {

        DisplayManager.getInstance(this.midlet).setCurrent(this);
        if (mode == 1) {
            // Mode 1 also closes the message box.
            this.dialogStep = 0;
        }
        if (mode == 32 || mode == 38) {
            this.context.forwardToPanel(0, null);
        } else if (mode == 31) {
            this.context.pauseLoginScreen();
        } else if (mode == 33) {
            this.context.activeMenu.resetMode();
        }
        this.chatSession = null;
        this.chatInputForm = null;
        this.feedbackForm = null;
        this.infoPanel = null;
        
    }

    public void sendFeedback(int category) {
        // Reads the target and the text from the open mail form.
        int targetId = feedbackForm.getTargetId();
        String targetName = feedbackForm.getTargetName();
        String content;
        // Category -1 sends the raw input; any other category is prefixed with a complaint label
        // and the category number.
        if (category == -1) {
            content = feedbackForm.getInputText();
        } else {
            content = "投诉客服" + category + ":" + feedbackForm.getInputText();
        }
        // The input session is dropped and this canvas shown again before sending, so the network
        // call never runs while the form is current.
        chatSession = null;
        DisplayManager.getInstance(this.midlet).setCurrent(this);
        // Non-negative ids send by id; a negative id falls back to the target name, then to plain
        // text when there is no name.
        if (targetId >= 0) {
            if (targetId == 0) {
                // version@code@channel$$$text header for messages to the system
                sendNamedPacket(targetId, clientVersion + "@" + buttonRowY + "@" + channelId + "$$$" + content);
            } else {
                sendNamedPacket(targetId, content);
            }
            // While a bug report is pending, success is recorded on the engine instead of showing
            // the system-reply toast.
            if (context.bugReportPending) {
                context.bugReportSent = true;
            } else if (targetId == 0) {
                MainMidlet.showToast("您的问题已提交给系统，请等待GM的回复");
            }
        } else if (targetName != null) {
            sendNameAndText(targetName, content);
        } else {
            submitFeedback(content);
        }
    }

    /**
     * Validates account and password from the input session when code is 4; other codes do
     * nothing.
     */
    public synchronized void handleRegisterCheck(int code) {
        int errorCode = 0;
        if (code == 4) {
            // The input dialog must still be open.
            String name = this.chatSession.getAccount();
            String pass = this.chatSession.getPassword();
            if (name == null || name.length() == 0) {
                errorCode = 1;
            } else if (pass == null || pass.length() == 0) {
                errorCode = 2;
            } else if (name.length() < 4 || name.length() > 16) {
                errorCode = 14;
            } else if (pass.length() < 4 || pass.length() > 16) {
                errorCode = 15;
            }
            if (errorCode == 0) {
                this.accountId = name;
                this.password = pass;
                // The session is dropped before registerAccount, which clears it again.
                this.chatSession = null;
                this.loginServerIndex = 0;
                if (MainCanvas.accountEnabled) {
                    this.iconSpacing = 2;
                }
                registerAccount();
                DisplayManager.getInstance(this.midlet).setCurrent(this);
            } else {
                String[] messages = GameConstants.loginMessages;
                // Error codes start at 1 but the message table starts at 0, so code 14 reads entry
                // 13.
                errorCode--;
                String msg = messages[errorCode];
                ConfirmDialogPage dialog = new ConfirmDialogPage("\u9519\u8bef", msg, null, ButtonKind.KIND_QUINARY);
                // The alert returns to the input session, which is still set on this path, so the
                // user can correct the entry.
                DisplayManager.getInstance(this.midlet).showAlert(dialog, this.chatSession);
            }
        }
    }

    /**
     * Resets idle and heartbeat state, lays out and loads the title screen, then opens the account
     * connection unless in hall mode.
     */
    public void initTitle() {
        // Initialises the shared data before anything else here.
        Tools.initData();
        this.idleCounter = 0;
        this.gameReady = true;
        // Default heartbeat period in frames until a heartbeat reply sets another.
        this.heartbeatValue = 250;
        prepareTitle();
        loadTitleResources();
        if (!isQQHall) {
            Tools.logDebug("maincanvas initTitle-- createAccConn");
            createAccConn();
        }
    }

    /**
     * Dispatches a finished input dialog. Actions 1 to 32 are checked first; anything else is
     * routed by the session's mode, so the session must be non-null for those branches.
     */
    public synchronized void handleDialogAction(int action) {
        int errorCode;
        String name;
        String pass;

        errorCode = 0;
        if (action == 1) {
            name = this.chatSession.getAccount();
            pass = this.chatSession.getPassword();
            // A zero result means the registration fields passed; any other value is a 1-based
            // index into the login messages.
            this.dialogStep = validateRegistration(name, pass, this.chatSession.getConfirmPassword());
            if (this.dialogStep == 0) {
                this.accountId = name;
                this.password = pass;
                this.loginServerIndex = 0;
                if (MainCanvas.accountEnabled) {
                    this.iconSpacing = 2;
                }
                registerAccount();
                // Unlike the register-check path, the session is cleared only after
                // registerAccount runs here.
                this.chatSession = null;
                DisplayManager.getInstance(this.midlet).setCurrent(this);
            } else {
                String msg = GameConstants.loginMessages[this.dialogStep - 1];
                Tools.logDebug("maincanvas go error !!!");
                ConfirmDialogPage dialog = new ConfirmDialogPage("\u9519\u8bef", msg, null, ButtonKind.KIND_QUINARY);
                DisplayManager.getInstance(this.midlet).showAlert(dialog, this.chatSession);
            }
        } else if (action == 8) {
            // Actions 8 and 9 only close the dialog.
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (action == 9) {
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (action == 3) {
            // Action 3 takes the typed account and password without any checks.
            this.accountId = this.chatSession.getAccount();
            this.password = this.chatSession.getPassword();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (action == 4) {
            // Action 4 requires only both fields to be non-empty, then starts as if the start
            // button had been tapped.
            name = this.chatSession.getAccount();
            pass = this.chatSession.getPassword();
            if (name == null || name.length() == 0) {
                errorCode = 1;
            } else if (pass == null || pass.length() == 0) {
                errorCode = 2;
            }
            if (errorCode == 0) {
                this.accountId = name;
                this.password = pass;
                this.chatSession = null;
                DisplayManager.getInstance(this.midlet).setCurrent(this);
                onStartTouched();
            } else {
                String msgQuickLogin = GameConstants.loginMessages[errorCode - 1];
                ConfirmDialogPage dialogQuickLogin = new ConfirmDialogPage("\u9519\u8bef", msgQuickLogin, null, ButtonKind.KIND_QUINARY);
                DisplayManager.getInstance(this.midlet).showAlert(dialogQuickLogin, this.chatSession);
            }
        } else if (action == 5) {
            this.createdRoleName = this.chatSession.getAccount();
            // Only a minimum of 2 characters is enforced; the message's 6-character limit and
            // character set are not checked.
            if (this.createdRoleName == null || this.createdRoleName.length() == 0 || this.createdRoleName.length() < 2) {
                ConfirmDialogPage dialogCreate = new ConfirmDialogPage("错误", "名称不能为空,须为2-6个数字,字母或汉字", null, ButtonKind.KIND_QUINARY);
                DisplayManager.getInstance(this.midlet).showAlert(dialogCreate, this.chatSession);
            } else {
                this.chatSession = null;
                DisplayManager.getInstance(this.midlet).setCurrent(this);
                Tools.logDebug("go createwait 2--");
                // beginReconnect opens a fresh game connection in state 13, and the login reply
                // there sends the create request.
                beginReconnect();
                // The timestamp is taken after beginReconnect starts, so it marks the start of the
                // wait for role creation.
                this.createStartTime = System.currentTimeMillis();
            }
        } else if (action == 29) {
            String text = this.chatSession.getAccount();
            // Action 29 sends the text as a chat message.
            this.context.sendChatMessage(text);
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (action == 32) {
            String text = this.chatSession.getAccount();
            // Action 32 forwards the text to engine panel 1.
            this.context.forwardToPanel(1, text);
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (this.chatSession.mode == 22) {
            String text = this.chatSession.getAccount();
            this.context.sendChatMessage2(text);
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (this.chatSession.mode == 23) {
            String text = this.chatSession.getAccount();
            this.context.sendChatShort(text);
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (this.chatSession.mode == 28) {
            // Mode 28 reads the field as a number.
            int value = this.chatSession.getAccountNumber();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            // Only a positive player ID opens the mail form; zero or negative input just closes
            // the dialog.
            if (value > 0) {
                this.context.openMail(value, null);
            }
        } else if (this.chatSession.mode == 27) {
            String text = this.chatSession.getAccount();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            // Empty text is ignored; text is assumed non-null here.
            if (text.length() > 0) {
                this.context.openMail(-1, text);
            }
        } else if (this.chatSession.mode == 33) {
            String text = this.chatSession.getAccount();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            if (text.length() > 0) {
                this.context.activeMenu.setTitle(text);
            }
        } else if (this.chatSession.mode == 34) {
            int value = this.chatSession.getAccountNumber();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            // Mode 34 sends the number whatever its value.
            this.context.sendNamed(value, null);
        } else if (this.chatSession.mode == 35) {
            String text = this.chatSession.getAccount();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            this.context.sendNamed(-1, text);
        } else if (this.chatSession.mode == 36) {
            String text = this.chatSession.getAccount();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            // Mode 36 sets the friend panel's content.
            this.context.friendPanel.setContent(text);
        } else if (this.chatSession.mode == 37) {
            String text = this.chatSession.getAccount();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            this.context.sendChat(9, this.context.dirtyRegion, text);
            // The region is used once, then reset to -1.
            this.context.dirtyRegion = -1;
        } else if (this.chatSession.mode == 38) {
            name = this.chatSession.getAccount();
            pass = this.chatSession.getPassword();
            // Mode 38 passes both fields to the engine.
            this.context.confirmAndSend(name, pass);
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (this.chatSession.mode == 39) {
            String text = this.chatSession.getAccount();
            // The entered text must equal the hero's lock password exactly; on mismatch the lock
            // stays and an error message is shown.
            if (text.equals(GameEngine.getHero().getLockPassword())) {
                GameEngine.getHero().getPackItem(this.context.selectedIndex).locked = false;
                this.context.sendNamedCommand(this.context.selectedIndex, text);
            } else {
                // On a wrong password the dialog is closed and an error message is shown.
                closeDialog(0);
                this.context.showMessage("\u60a8\u8f93\u5165\u7684\u5b89\u5168\u9501\u5bc6\u7801\u6709\u8bef\uff01");
            }
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (this.chatSession.mode == 40) {
            String text = this.chatSession.getAccount();
            if (text.equals(GameEngine.getHero().getLockPassword())) {
                GameEngine.getHero().getBagItem(this.context.selectedIndex).visible = false;
                this.context.sendTextCommand(this.context.selectedIndex, text);
            } else {
                closeDialog(0);
                this.context.showMessage("\u60a8\u8f93\u5165\u7684\u5b89\u5168\u9501\u5bc6\u7801\u6709\u8bef\uff01");
            }
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        }
    }

    public void setTargetLevel(int level) {
        this.context.setTargetLevel(level);
    }

    public GameEngine getGameView() {
        return this.context;
    }

    // NetClient reports a frame size outside 0..59999 before it drops the connection
    void forwardChatAction(short size) {
        Tools.logDebug("MainCanvas bad frame size " + size);
    }

    /**
     * Code 2 means connected: the request sent depends on gameState. Codes 0, 3 and 4 report a
     * lost or absent connection, 100 a server error, and 5 reconnects to the saved server.
     */
    public synchronized void handleNetworkEvent(int code) {
        if (code == 2) {
            // The loading screens switch from the connecting label to the status text.
            this.dataLoading = true;
            this.gameReady = false;
            // States 12 and 18 register and 15 and 16 fetch servers or log in as guest; these send
            // the handshake first. States 11, 13, 14 and 17 pick the hero by name and send login
            // without a handshake.
            if (this.gameState == 12) {
                if (MainCanvas.isQQHall) {
                    // Hall mode has no registration; only the connected flag is set.
                    Tools.logDebug("error , tencent can't regist----");
                } else {
                    // The handshake, with itemHeight as its id, goes before the registration
                    // packet.
                    sendLoginHandshake(MainCanvas.itemHeight);
                    sendRegister();
                }
                this.isNetConnected = true;
            } else if (this.gameState == 18) {
                if (MainCanvas.isQQHall) {
                    Tools.logDebug("error , tencent can't regist----");
                } else {
                    sendLoginHandshake(MainCanvas.itemHeight);
                    sendQuickReg();
                }
                this.isNetConnected = true;
            } else if (this.gameState == 14) {
                Tools.logDebug("Maincanvas , will reqLogin -----");
                // State 14 (direct login): the handshake uses the level of the named server.
                selectHeroByName();
                sendLoginByState();
                Tools.logDebug("Maincanvas , will reqLogin 2-----");
            } else if (this.gameState == 15) {
                sendLoginHandshake(MainCanvas.itemHeight);
                this.isNetConnected = true;
                requestServerList();
            } else if (this.gameState == 16) {
                sendLoginHandshake(MainCanvas.itemHeight);
                this.isNetConnected = true;
                sendGuest();
            } else if (this.gameState == 17) {
                selectHeroByName();
                // On the guest server's game connection: handshake by name, then sendGuest2.
                sendGuest2();
            } else if (this.gameState == 11) {
                selectHeroByName();
                sendLoginByState();
            } else if (this.gameState == 13) {
                selectHeroByName();
                sendLoginByState();
            } else if (this.gameState == 1 || this.gameState == 5 || this.gameState == 19 || this.gameState == -2) {
                // initTitle opens the account connection before the title (splash 5, version
                // check 19, resource check -2); it is greeted as on the title screen
                sendLoginHandshake(MainCanvas.itemHeight);
                this.isNetConnected = true;
            }
        } else if (code == 3) {
            // Only states 12, 14 and 15 fall back to state 1; other states keep their value when
            // the connection drops.
            if (this.gameState == 12) {
                this.gameState = 1;
            } else if (this.gameState == 14) {
                this.gameState = 1;
            } else if (this.gameState == 15) {
                this.gameState = 1;
            }
            // Dialog 7 closes through the generic branch.
            this.dialogStep = 7;
            MessageDialog.getInstance().showOptions("\u9519\u8bef", null, "\u7f51\u7edc\u8fde\u63a5\u5df2\u4e2d\u65ad!", null);
        } else if (code == 0) {
            this.dialogStep = 7;
            Tools.logDebug("--error \u7f51\u7edc\u8fde\u63a5\u5df2\u4e2d\u65ad");
            // A lost connection always returns to the title with the selection reset.
            this.gameState = 1;
            this.idleCounter = 0;
            MessageDialog.getInstance().showOptions("\u9519\u8bef", null, "\u7f51\u7edc\u8fde\u63a5\u5df2\u4e2d\u65ad!", null);
        } else if (code == 100) {
            this.dialogStep = 100;
            Tools.logDebug("ERROR , \u9519\u8bef\u4ee3\u7801100");
            MessageDialog.getInstance().showOptions("\u9519\u8bef", null, "\u9519\u8bef\u4ee3\u7801100", null);
        } else if (code == 4) {
            // Dialog 8: on the title, its confirm reconnects through connectSelectedServer while
            // canEnter is set.
            this.dialogStep = 8;
            Tools.logDebug("ERROR , \u8bf7\u8fde\u63a5\u7f51\u7edc!");
            resetToTitle();
            // With canEnter set the error offers a re-login choice; otherwise it is a plain
            // notice.
            if (this.canEnter) {
                MessageDialog.getInstance().showOptionsWithLabels("\u9519\u8bef", null, new String[]{"\u91cd\u65b0\u767b\u5f55", "\u53d6\u6d88"}, "\u8bf7\u8fde\u63a5\u7f51\u7edc!", null);
            } else {
                MessageDialog.getInstance().showOptions("\u9519\u8bef", null, "\u8bf7\u8fde\u63a5\u7f51\u7edc!", null);
            }
        } else if (code == 5) {
            resetToTitle();
            // Code 5 resets and logs straight back into the remembered server.
            connectToSavedServer();
        }
    }

    /**
     * Fills slots 0 to 9 of the 16-entry key code table; slots 10 to 15 stay 0.
     */
    public void initKeyMap() {
        // Default codes for the first ten shortcut slots.
        this.keyCodes[0] = 8;
        this.keyCodes[1] = 5;
        this.keyCodes[2] = 9;
        this.keyCodes[3] = 10;
        this.keyCodes[4] = 18;
        this.keyCodes[5] = 14;
        this.keyCodes[6] = 6;
        this.keyCodes[7] = 7;
        this.keyCodes[8] = 17;
        this.keyCodes[9] = 16;
    }

    /**
     * Packet 4 carries a 4-byte value followed by a fixed byte 2, for 5 bytes total.
     */
    public void sendAccountRequest(int value) {
        Tools.writeInt(GameEngine.sendBuffer, 0, value);
        GameEngine.sendBuffer[4] = 2;
        // Packet type 4, the same id that handlePacket routes to onLoginReply2.
        this.connection.sendPacket(4, GameEngine.sendBuffer, 5);
    }

    public void exitGame() {
        // State -2 draws the update screen, then the midlet is asked to check resources.
        this.gameState = -2;
        this.midlet.checkResources();
    }

    /**
     * Packet 118 with a single 4-byte value.
     */
    public void sendServerList(int value) {
        Tools.writeInt(GameEngine.sendBuffer, 0, value);
        // Id 118 is also the one routed to onDeleteCharReply; role selection sends it to request
        // deletion.
        this.connection.sendPacket(118, GameEngine.sendBuffer, 4);
    }

    public GameEngine getMainView() {
        return this.context;
    }

    /**
     * Packet 120 with a single 4-byte value.
     */
    public void sendRoleInfo(int value) {
        Tools.writeInt(GameEngine.sendBuffer, 0, value);
        // Role selection sends this to cancel a pending deletion.
        this.connection.sendPacket(120, GameEngine.sendBuffer, 4);
    }

    public void startRenderThread() {
        this.renderLoopActive = true;
        // Each call creates a new thread.
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    /**
     * Replaces any existing connection before dialing; the old client is stopped first so two
     * never run at once.
     */
    public void beginLogin(int index) {
        // Drops any open input form before switching screens.
        clearTempStates();
        this.dataLoading = false;
        if (this.connection != null) {
            this.connection.stop();
            this.connection = null;
        }
        this.connection = new NetClient(this);
        if (MainCanvas.isQQHall) {
            // Hall mode reads the address from savedName; otherwise index must be a valid
            // serverList entry.
            this.connection.parseAddress(MainCanvas.savedName);
        } else {
            this.connection.setAddress(this.serverList[index].text, this.serverList[index].value);
            boolean debug = Tools.debugEnabled;
        }
        this.selectedName = this.serverList[index].name;
        Tools.logDebug("MainCanvas beginLogin, name = " + this.selectedName);
        // State 14 makes the next connected event select the hero and send login.
        this.gameState = 14;
        // Opens the 30-second connect timeout of state 14.
        this.createStartTime = System.currentTimeMillis();
        if (DisplayManager.getInstance(this.midlet).getCurrent() != this) {
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        }
        // The new client starts only if a connect is pending; otherwise starting is left to a
        // later step.
        if (this.connectPending) {
            this.connection.start2();
        }
    }

    /**
     * Fixed-rate loop: input edges, state, then drawing (refresh draws at once), padded with sleep to frameDelay
     * (50 ms, about 20 frames per second).
     */
    @Override
    public void run() {
        while (this.renderLoopActive) {
            long startMillis = System.currentTimeMillis();
            updateKeyEdge();
            updateState();
            this.frameDirty = false;
            // refresh draws the frame right away.
            refresh();
            long elapsed = System.currentTimeMillis() - startMillis;
            // With initLayout's 80 ms delay the loop runs about 12 frames per second.
            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e1) {
                }
            }
            // Guards against division by zero; e.g. a 50 ms frame gives fps 1000/50 = 20, and a 0
            // ms frame falls back to 10.
            if (System.currentTimeMillis() - startMillis != 0L) {
                this.fps = 1000L / (System.currentTimeMillis() - startMillis);
                continue;
            }
            this.fps = 10L;
        }
        // Runs only once the loop flag is cleared by stopRenderThread.
        this.midlet.releaseEngine();
    }

    /**
     * Clearing the flag lets run finish its current frame and exit; the thread is not interrupted.
     */
    public synchronized void stopRenderThread() {
        this.renderLoopActive = false;
        this.loopThread = null;
    }

    public ButtonGroup getSceneRoot() {
        return this.pointerHandler;
    }

    /**
     * Clears every key and edge bit so that nothing held survives a release.
     */
    void resetPointer() {
        hasInput = false;
        keyState = 0;
        heroState = 0;
        keyPrev = 0;
    }

    /**
     * Title layout for users with no saved name. Coordinates are chosen by layoutMode, wide-screen
     * flag and phaseByte.
     */
    public void init3GTitleLayout1() {
        Tools.logDebug("main init3GTitle1---");
        // The cover used for titles without input fields is reloaded on every call.
        coverStartImage = Tools.loadVipImage("/res/pic/coverStartTx.png");
        if (this.titleImage == null) {
            this.titleImage = Tools.loadVipImage("/res/pic/title.png");
        }
        if (this.buttonImage == null) {
            this.buttonImage = Tools.loadVipImage("/res/pic/titleBar.png");
        }
        // title layout coordinates per screen size
        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                if (MainCanvas.phaseByte == 0) {
                    this.boxX = 309;
                    this.boxY = 258;
                    this.leftW = 236;
                    this.leftH = 76;
                    this.boxWidth = 533;
                    this.boxHeight = 196;
                    this.leftX = 342;
                    this.leftY = 201;
                    this.frameX2 = 258;
                    this.frameY = 200;
                    this.createWidgetY = 304;
                } else if (MainCanvas.phaseByte == 1) {
                    this.boxX = 363;
                    this.boxY = 312;
                    this.leftW = 236;
                    this.leftH = 76;
                    this.boxWidth = 591;
                    this.boxHeight = 229;
                    this.leftX = 388;
                    this.leftY = 234;
                    this.frameX2 = 304;
                    this.frameY = 233;
                    this.createWidgetY = 385;
                } else if (MainCanvas.phaseByte == 2) {
                    this.boxX = 363;
                    this.boxY = 353;
                    this.leftW = 236;
                    this.leftH = 76;
                    this.boxWidth = 591;
                    this.boxHeight = 271;
                    this.leftX = 388;
                    this.leftY = 278;
                    this.frameX2 = 304;
                    this.frameY = 274;
                    this.createWidgetY = 485;
                }
            } else {
                this.boxX = 282;
                this.boxY = 265;
                this.leftW = 236;
                this.leftH = 76;
                this.boxWidth = 507;
                this.boxHeight = 204;
                this.leftX = 315;
                this.leftY = 209;
                this.frameX2 = 231;
                this.frameY = 207;
                this.createWidgetY = 304;
            }
        } else {
            this.boxX = 149;
            this.boxY = 175;
            this.leftW = 182;
            this.leftH = 56;
            this.leftX = 185;
            this.leftY = 134;
            this.boxWidth = 307;
            this.boxHeight = 131;
            this.frameX2 = 123;
            this.frameY = 134;
            this.createWidgetY = 214;
        }
        // Action code 7 leads the list; flagO drops the middle entries.
        if (!MainCanvas.flagO) {
            this.actionCodes = new int[]{7, 1, 2};
        } else {
            this.actionCodes = new int[]{7, 3};
        }
        // Shifts the list up for fewer than 3 actions; e.g. with 2 actions and cellWidth 40 it
        // moves down by -40, i.e. up 40.
        this.createWidgetY -= (this.actionCodes.length - 3) * this.cellWidth;
        this.actionTable = new ListLine(this.createWidgetX, this.createWidgetY, this.cellWidth, this.actionCodes.length, 20, false, false);
        this.actionTable.setRenderer(this);
    }

    /**
     * Title layout used when the account already holds a user name; same coordinate scheme as
     * layout 1.
     */
    public void init3GTitleLayout2() {
        Tools.logDebug("main init3GTitle2---");
        // The plain start cover is reloaded on every call.
        coverStartImage = Tools.loadVipImage("/res/pic/coverStart.png");
        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                if (MainCanvas.phaseByte == 0) {
                    this.boxX = 346;
                    this.boxY = 328;
                    this.leftW = 180;
                    this.leftH = 49;
                    this.boxWidth = 538;
                    this.boxHeight = 400;
                    this.leftX = 372;
                    this.leftY = 406;
                    this.frameX2 = 288;
                    this.frameY = 405;
                    this.createWidgetY = 304;
                } else if (MainCanvas.phaseByte == 1) {
                    this.boxX = 391;
                    this.boxY = 351;
                    this.leftW = 181;
                    this.leftH = 49;
                    this.boxWidth = 582;
                    this.boxHeight = 433;
                    this.leftX = 417;
                    this.leftY = 439;
                    this.frameX2 = 333;
                    this.frameY = 437;
                    this.createWidgetY = 385;
                } else if (MainCanvas.phaseByte == 2) {
                    this.boxX = 391;
                    this.boxY = 393;
                    this.leftW = 181;
                    this.leftH = 49;
                    this.boxWidth = 582;
                    this.boxHeight = 474;
                    this.leftX = 417;
                    this.leftY = 479;
                    this.frameX2 = 333;
                    this.frameY = 479;
                    this.createWidgetY = 485;
                }
            } else {
                this.boxX = 309;
                this.boxY = 305;
                this.leftW = 181;
                this.leftH = 48;
                this.boxWidth = 502;
                this.boxHeight = 387;
                this.leftX = 336;
                this.leftY = 390;
                this.frameX2 = 253;
                this.frameY = 392;
                this.createWidgetY = 304;
            }
        } else {
            this.boxX = 171;
            this.boxY = 203;
            this.leftX = 184;
            this.leftY = 260;
            this.frameX2 = 123;
            this.frameY = 261;
            this.boxWidth = 306;
            this.boxHeight = 256;
            this.leftW = 137;
            this.leftH = 37;
            this.createWidgetY = 214;
        }
        if (!MainCanvas.flagO) {
            // Action code 0 leads the list here.
            this.actionCodes = new int[]{0, 1, 2};
        } else {
            this.actionCodes = new int[]{0, 3};
        }
        this.createWidgetY -= (this.actionCodes.length - 3) * this.cellWidth;
        this.actionTable = new ListLine(this.createWidgetX, this.createWidgetY, this.cellWidth, this.actionCodes.length, 20, false, false);
        this.actionTable.setRenderer(this);
    }

    /**
     * Loads title images once, reusing those already loaded, then picks the cover for contact mode
     * and screen size.
     */
    public void loadTitleResources() {
        if (this.titleImage == null) {
            this.titleImage = Tools.loadVipImage("/res/pic/title.png");
        }
        if (this.buttonImage == null) {
            this.buttonImage = Tools.loadVipImage("/res/pic/titleBar.png");
        }
        if (buttonLayer == null) {
            buttonLayer = Tools.loadVipImage("/res/pic/voice.png");
            Tools.logDebug("imgVoice, w = " + buttonLayer.getWidth() + ", h = " + buttonLayer.getHeight());
        }
        // The cover is loaded once and kept across calls.
        if (this.bgImage3 == null) {
            if (MainCanvas.contactCsMode) {
                if (MainCanvas.layoutMode == 0) {
                    if (MainCanvas.isWideScreen) {
                        if (MainCanvas.phaseByte == 0) {
                            this.bgImage3 = Tools.loadVipImage("/res/pic/coverJ7_854.png");
                        } else if (MainCanvas.phaseByte == 1) {
                            this.bgImage3 = Tools.loadVipImage("/res/pic/coverJ7_540.png");
                        } else if (MainCanvas.phaseByte == 2) {
                            this.bgImage3 = Tools.loadVipImage("/res/pic/coverJ7_640.png");
                        }
                    } else {
                        this.bgImage3 = Tools.loadVipImage("/res/pic/coverJ7_480.png");
                    }
                } else if (MainCanvas.layoutMode == 1) {
                    this.bgImage3 = Tools.loadVipImage("/res/pic/coverJ7_320.png");
                }
            } else if (MainCanvas.layoutMode == 0) {
                if (MainCanvas.isWideScreen) {
                    if (MainCanvas.phaseByte == 0) {
                        this.bgImage3 = Tools.loadVipImage("/res/pic/cover_854.png");
                    } else if (MainCanvas.phaseByte == 1) {
                        this.bgImage3 = Tools.loadVipImage("/res/pic/cover_540.png");
                    } else if (MainCanvas.phaseByte == 2) {
                        this.bgImage3 = Tools.loadVipImage("/res/pic/cover_640.png");
                    }
                } else {
                    this.bgImage3 = Tools.loadVipImage("/res/pic/cover_480.png");
                }
            } else if (MainCanvas.layoutMode == 1) {
                this.bgImage3 = Tools.loadVipImage("/res/pic/cover_320.png");
            }
        }
        // The plain start cover and input frame are used only when no special login or contact
        // mode is on; otherwise the input frame is cleared.
        if (!MainCanvas.isQQHall && !MainCanvas.accountLoginMode && !MainCanvas.contactCsMode && !MainCanvas.contactDetail && !MainCanvas.flagP && !MainCanvas.emptyLoginMode) {
            coverStartImage = Tools.loadVipImage("/res/pic/coverStart.png");
            this.avatarLayer = Tools.loadVipImage("/res/pic/titleInput.png");
        } else {
            coverStartImage = Tools.loadVipImage("/res/pic/coverStartTx.png");
            this.avatarLayer = null;
        }
        // These two images are reloaded on every call.
        buttonImage2 = Tools.loadVipImage("/res/pic/coverChange.png");
        this.frameLayer = Tools.loadVipImage("/res/pic/titleServer.png");
        if (MainCanvas.accountEnabled) {
            downloadHookImage = Tools.loadVipImage("/res/pic/titleDLHook.png");
            downloadTitleImage = Tools.loadVipImage("/res/pic/titleDL.png");
        } else {
            downloadHookImage = null;
            downloadTitleImage = null;
        }
        if (MainCanvas.contactWebMode) {
            this.brandTitleImage = Tools.loadVipImage("/res/pic/titleBR.png");
        } else {
            this.brandTitleImage = null;
        }
        if (MainCanvas.isWideScreen) {
            // Reloaded on every call so that the dialog frames match the screen width.
            MainCanvas.dialogImage = Tools.loadVipImage("/res/pic/frame_hollow.png");
        } else {
            MainCanvas.dialogImage = Tools.loadVipImage("/res/pic/frame.png");
        }
        if (this.bgImage == null) {
            this.bgImage = Tools.loadVipImage("/res/pic/wait.png");
        }
        if (this.checkImage == null) {
            this.checkImage = loadPic("frame3");
        }
        if (this.arrowImage3 == null) {
            this.arrowImage3 = loadPic("frame8");
        }
        if (this.dialogImage2 == null) {
            this.dialogImage2 = loadPic("frame2");
        }
        if (this.arrowImage == null) {
            this.arrowImage = Tools.loadVipImage("/res/pic/arrow.png");
        }
        // arrow2 is needed only by layout 1, where drawItemIn draws it.
        if (MainCanvas.layoutMode == 1 && this.arrowImage2 == null) {
            this.arrowImage2 = Tools.loadVipImage("/res/pic/arrow2.png");
        }
        if (this.buttonImages == null) {
            // Eight head portraits, filled lazily by draw.
            this.buttonImages = new Picture[8];
        }
        // Moves the last click far off-screen so no stale tap hits a title button.
        TouchKeyView.clickX = -1000;
        TouchKeyView.clickY = -1000;
        // initLayout needs buttonLayer, loaded above, to place the music toggle.
        initLayout();
        // 3G title styles pick layout 2 if a user name is saved, else layout 1; initLayout runs
        // first and these override its values.
        if (MainCanvas.flagN || MainCanvas.flagO) {
            if (this.account.hasUserName()) {
                init3GTitleLayout2();
            } else {
                init3GTitleLayout1();
            }
        }
    }

    void startLoading() {
        this.hasMenu = true;
        // The keep-alive thread is created but not started here.
        this.connThread = new KeepAliveThread(this);
    }

    void stopLoading() {
        // Drops the keep-alive thread reference; createAccConn makes a new one next time.
        this.hasMenu = false;
        this.connThread = null;
    }
}
