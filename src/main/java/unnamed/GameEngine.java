package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Stack;
import java.util.Vector;
import util.MainMidlet;

// Game engine: handles server packets and draws the game screens.
/**
 * Screen-level controller that applies server packets to the player, bag, team and map state and
 * draws the in-game error dialog. Most state is static and shared, so one instance is assumed to
 * drive the game at a time.
 */
/**
 * Client-side game engine: holds screen-layout coordinates, scene and battle state, and the actors
 * on the current map, and builds and sends outgoing packets through one shared sendBuffer. Every
 * send method overwrites that buffer from index 0, so a packet must be handed to
 * connection.sendPacket before the next one is built.
 */
public class GameEngine
{
    // Offsets to the eight neighbouring tiles
    static final int[][] neighborOffsets = {{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
    public static int screenMode;
    public static int pendingCount;
    public static int battleCount;
    public static int cameraX;
    public static int cameraY;
    public static MainCanvas connection;
    public static Role player;
    /**
     * Shared outgoing packet buffer. Every send method below overwrites it from offset 0, so each
     * packet must be sent before the next one is built.
     */
    public static byte[] sendBuffer;
    public static Picture canvas;
    public static final String[] menuLabels = {"点这里打开主菜单", "点这里打开队伍", "选择邀请加入，按OK键进入", "点这里打开交互菜单", "点这里选择邀请加入"};
    public static final String[] helpTexts = {"点这里打开主菜单", "点这里打开任务", "点这里查看可接任务", "点这里自动寻路接任务", "点这里进入任务详情", "点蓝色文字可自动寻路"};
    public static final String[] buttonLabels = {"点这里打开主菜单", "点这里打开背包", "点击选中要丢弃的物品后打开菜单", "点丢弃对物品进行丢弃"};
    public static int[] autoPathPoints = null;
    public static int lastTouchX = 0;
    public static int fightTimer = 0;
    private static byte[] digitBuffer = new byte[10];
    public static Picture battleDigitImage;
    public static int shopRow = 0;
    public static int pageIndex2 = 0;
    Picture cachedImageA;
    public Picture panelImage;
    public Picture chestPanel;
    public Picture chatPanel;
    public Picture bgImage;
    public Picture bgImage2;
    public Picture headImage;
    public Picture arrowImage;
    public Picture arrowImage2;
    public Picture footImage;
    public Picture infoImage;
    public Animation chatPanel2;
    public Animation guideArrow2Node;
    public Animation addPointMenu;
    public boolean bugReportPending;
    public boolean bugReportSent;
    public int footHeight;
    public int fightMode;
    public boolean dirty;
    public int unitSpawnIndex;
    public int playerUnitIndex;
    public int npcStepIndex;
    public final int maxMembers = 225;
    public int[] carryItems = new int[50];
    public int packCount = 0;
    static short protocolVersion = 2;
    public static int dirtyFlag = 0;
    public static int cityX = 370;
    public static int cityY = 413;
    public static int homeX = 370;
    public static int homeY = 413;
    public static int cameraOffsetX = 300;
    public static int layoutYc = 413;
    public static int firstY = 130;
    public static int layoutZero = 0;
    public static int bagIconX = 134;
    public static int layoutZeroB = 0;
    public static int flagMask = 194;
    public static int menuButtonX2 = 530;
    public static int layoutYd = 413;
    public static int layoutXf = 230;
    public static int menuY = 413;
    public static int bagBtnX = 737;
    public static int bagBtnY = 194;
    public static int bagBtn2Y = 130;
    public static int layoutXj = 737;
    public static int layoutXk = 130;
    public static int chatButtonX;
    public static int chatButtonY;
    public static int shopBtnX = 737;
    public static int menuLeft = 130;
    public static int bagScrollLimit = 737;
    public static int bagScrollHeight = 130;
    public static int guildBtnX = 737;
    public static int guildBtnY = 130;
    static int gridOriginX = 100;
    static int gridOriginY = 100;
    static int listItemHeight = 71;
    static int cellHeight = 75;
    static int bottomY = 178;
    static int cellHeight2 = 75;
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
    static short iconY = 284;
    static int centerX = 129;
    static int centerY = 347;
    static int dialogW = 60;
    static int iconTopY = 84;
    public byte[] hotkeyOrder;
    public int counter;
    public boolean isVisibleFlag;
    public int[] dataBuffer;
    private boolean levelUpAnimActive;
    private ChatPanel battlePanel;
    /**
     * Holds boxed screenMode values; endBattle pops one to restore the mode that was active before
     * the battle, but only while an interact is still open.
     */
    private Stack navigationStack = new Stack<>();
    private int displayMode;
    private int bagOpenStateInt = 0;
    public int arenaState;
    public boolean tipShown;
    public boolean guideActive;
    public boolean loadingDone;
    public LoadingScreen loadingScreen;
    public int selectedTab;
    public int[] slotIds;
    public int[][] slotGrid;
    private String pendingText;
    private NoticeBoard noticeBoard;
    public boolean touchDown;
    public int touchX;
    public int touchY;
    public int[][] tileGrid;
    public boolean gridReady;
    public boolean hudHidden;
    public boolean menuOpen;
    public boolean bagOpen;
    public boolean shopOpen;
    public boolean taskOpen;
    public boolean teamOpen;
    public boolean chatOpen;
    private Picture iconSheet;
    public Picture buttonImage;
    private boolean imagesLoaded;
    public Picture frameImage;
    public Picture barImage;
    private Picture hpBarImage;
    private Picture mpBarImage;
    private Picture expBarImage;
    private Picture tabImage;
    public Picture btnImage1;
    private Picture shadowImage;
    private Picture numberImage;
    private byte currentTab;
    private byte currentPage;
    private long lastTickTime;
    public int tickCount;
    public int frameCount;
    private int scrollX;
    private int scrollY;
    private ShopPanel shopPanel;
    public TaskPanel bagScreen;
    public MailSystem friendPanel;
    public ModePanel modePanel;
    public PetPanel chatWindow;
    private GuildPanel guildPanel;
    public TreasureChest chestView;
    private SettingsPanel battleScreen2;
    private Animation followMarker;
    private boolean moving;
    private int moveTargetX;
    private int moveTargetY;
    private int moveDir;
    private Portal[] portals;
    private int portalCount;
    private short dropCount;
    private int dragStartX;
    private int dragStartY;
    private int dragEndX;
    private int dragEndY;
    private boolean dragging;
    private int waitTicks;
    private String waitText;
    private boolean waiting;
    private int particleCount;
    private boolean pathActive;
    private int destMapId;
    private int destX;
    private int destY;
    private int targetX;
    private int targetY;
    private int pathStep;
    private int pathLength;
    private int pathMapId;
    private int pathTargetX;
    private int pathTargetY;
    private int pathDir;
    private int pathTimer;
    private String pathTargetName;
    private int npcId;
    private int npcAction;
    private String npcName;
    private int dialogId;
    private int dialogPage;
    private Animation levelUpAnimation;
    private boolean shaking;
    private boolean flashing;
    public boolean connected;
    private boolean reconnecting;
    private String errorText;
    private boolean errorShown;
    public boolean initialized;
    public TileMap currentMission;
    public int state;
    public boolean running;
    public Picture backgroundImage;
    public Picture actionImage;
    public Picture iconImage;
    public Picture faceImage;
    public Picture[] digitImages;
    private String[] errorOptions = {"发送到系统信箱", "重新登陆"};
    public final String errorMessage;
    private final int[] questReminderDelays;
    private String[] messageQueue;
    private String[] optionTexts;
    private NpcSprite2[] effects;
    private byte npcCount;
    private RoleSprite[] roleSlots;
    private byte itemCount;
    short[][] arcPoints;
    String[] guideTips;
    public int[] guideX;
    public int[] guideY;
    boolean guideShown;
    public boolean guideFinished;
    public int tipIndex;
    private int lastTipIndex;
    public int shownTipIndex;
    boolean lowFpsTipShown;
    boolean shieldTipShown;
    short[] cityMapIds;
    short[] fieldMapIds;
    short[] levelMarks;
    public boolean isVisible;
    private boolean soundEnabled;
    private byte inputMode;
    public boolean arenaToggled;
    private boolean arenaPending;

    public boolean forceRedraw;

    private ItemSelector battleScreen;

    public EquipCraftPanel imageCache;

    public Picture binfoImage;

    public Picture actionImage2;

    private RoleSprite[] actors;

    private int actorCount;

    public boolean autoAttack;
    public static int layoutOriginX = 0;
    public static int layoutOriginY = 0;
    public static int patrolLeg;
    public static int questReminderCount;
    public static int rewardIndex;
    public static int rewardCount;
    Picture topBarImage;
    public boolean exitTipShown;
    public boolean questTimerRunning;
    public boolean questReminderShown;
    public int mapIndex;
    public boolean autoMove;
    public int autoPathX;
    public int autoPathY;
    public int[][] guardTiles;
    public boolean autoPathStarted;
    public boolean patrolGuideActive;
    private byte questReminderState;
    private long questTimerStart;
    private ArenaScreen arenaScreen;
    private boolean autoAttackToggled;
    private boolean inTransit;
    private int quickBarLock;
    private int guideButtonState;
    private boolean guarding;
    private boolean mapEntered;
    private boolean requestDone;
    public boolean active;
    public int currentState;
    public boolean dirty2;
    public BountyScreen activeMenu;
    public PromptState promptState;
    public Picture[] buttonPanels;
    public int npcCounter;
    private int giftState;
    private byte quickBarPage;
    public boolean waitingForUpdate;
    public int[][] autoPath;
    public boolean blinkFlag;
    public boolean busy;
    public boolean loggedIn;
    private Picture buttonSetA;
    private byte updateState;
    private long lastRequestTime;
    private int returnState;
    private int selectedCell;
    private int popupMode;
    private ShopPanel chatManager;
    private BattleScreen battleRecorder;
    private AutoSettingPanel craftScreen;
    private int hpPotionTimer;
    private int mpPotionTimer;
    private LabelRect[] buffList;
    private short cityCount;
    public boolean paused;
    private boolean resumeRequested;
    private int messageCount;
    private boolean hpPotionCooling;
    private boolean mpPotionCooling;
    private boolean hasOverlay;
    private boolean worldMapMode;
    public boolean restartPending;
    public Picture extraImage;
    short[][] bagSlotPositions;
    public byte idleLevel;
    public int[] currentPos;
    public boolean extrasUnlocked;
    Picture overlayPicture;
    public Picture framePicture;
    public int stepCount;
    public int stepTotal;
    public int timerValue;
    public int[] values;
    public int currentIndex;
    private Picture cachedTitle;
    private Picture cachedSubtitle;
    private int panelMode;
    private NearPlayerMenu bangPanel;
    private PlayerInfoPanel eventHandler;
    private TradeWindow exchangeUI;
    private NearbyPlayerMenu bagScreen2;
    private HotListPanel dialogScreen;
    private int currentCityIndex;
    public boolean finished;
    public int pageIndex;
    public Picture backgroundPicture;
    public Picture borderPicture;
    public Picture iconPicture;
    short[][] positions;
	public static boolean globalFlag = false;
	public static int pvpEndSecond;
	public static int battleCountdown;
	public boolean isAutoFight;
	public int[] chestReward;
	public int[][] chestRewards;
	private CharInfoPanel activeDialog;
	public boolean teamListOpen;
	public boolean closed;
	private int selectedIndex2;
	private int mapState;
	private int menuOptionCount = 0;
	private StageMenu bagManager;
	private ArenaScreen arenaPanel;
	private DisplaySettingsPage auctionScreen;
	private NpcData[] itemSlots;
	private int itemSlotCount;
	private String playerName;
	private boolean alternateMode;

	public TreasureChest camera;
	public Picture btnImage2;

	private int[] bangSkillTypes;
	public int dirtyRegion;
	String[] menuTexts;
	public int bgFlag;
	public byte battleMode;
	boolean dialogOpened;
	public boolean arenaTimerStarted;
	public int everyDayChestIndex = 0;
	private int bagMode;
	public int btnImageOffset;
	boolean exitRequested = false;
	boolean isArenaRecording;
	private int arenaPhase;
    public static int autoPathTicks;
    Picture auxImage;
    public boolean reportSent;
    public boolean saveSuccess;
    public PathGraph currentAnimator;
    public int activeIndex;
    public int[] slotValues;
    private BadgePage dialogState;
    public boolean autoPathPending;
    public int[][] grid;
    public boolean selectorListReady;
    public boolean selectorPending;
    private Picture footImage00;
    private Picture foot01Image;
    private long timer1;
    public int selectedIndex;
    private int m_nSelectIndex2;
    private SkillMenu mailScreen;
    private PathGraph animator;
    private ActivityPage listScreen;
    private Animation seekingAnim;
    public boolean redraw;
    private boolean spinner2Active;
    private int spinAngle2;
    private int spinAngle1;
    private int spinAngle3;
    private boolean spinner1Active;
    private boolean spinner3Active;
    public boolean arenaReady;
    public int loadStep;
    public Picture imgEff;
    String[] skillNames;
    public int skillSwitchFlag;
    public boolean dirtyFlag2;
    private boolean needsMapRefresh;
    private TreasureChest bookScreen;
    public PromptState dialog;
    private PointAllocator footerBox;
    private HintPanel hintBox;
    private DailyRewardPanel exchangeScreen;
    private Vector messageList;
    private int score;
    private int exchangeExp;
    private int lastMapId;
    private String creditsText;
    private int creditsScroll;
    private String marqueeText;
    private final Vector marqueeLines = new Vector();
    private int marqueeScroll;
    public LearnSkillPanel loadScreen;
    private NpcSprite[] flags;
    private boolean showHintLayer;
    private boolean pendingClose;

   Picture backImage;

   public int alliancePoints;

   public int[][] gridValues;

   public boolean fullPackGuideDone;

   public int equipmentY;

   private Picture loadingPanel;

   private byte bagOpenState;

   private int hoverItemIndex;

   private int bagScrollOffset;

   private int bagScrollDirection;

   private int lastMapModeA;

   private int lastMapModeB;

   private int lastMapModeC;

   private boolean pendingRefresh;

   public boolean ready;

   public byte guideTarget;

   boolean pendingLoad;

    public Animation guideArrow;
    public Animation guideArrowUp;
    private boolean hasTopSlot;
    private boolean hasBottomSlot;
    private boolean allowSkip;
    private Picture arrowImage3;
    public static int zeroOffset = 0;
    private int marqueeOffset;
    private boolean marqueeActive;
    private boolean marqueeFinished;
    private SponsorBanner[] effectPanels;
    public static int status;
    public static boolean enabled;
	public boolean guideReady;
	public boolean guideStep2Done;
    private Picture chestImage;
    private Picture faceSheetImage;
    private Picture cachedLabel;
	private int messageRetries;
	private String messageText;
	private FlowerEffect[] effects2;
	private boolean levelUpShown;
    private Animation minimap;
	private int animFrame = 0;

	public Picture titleImage;

	public boolean inputLocked;

	public boolean repaintNeeded;

	public int screenWidth;

	public int screenHeight;

	private byte selectedOption;

	private boolean waitingReply;

	public Picture portraitImage;

	public int[] keyStates;
  private Animation seekMenu;
    public static int drawIndex;
    public Animation chatAnimation;
    public Animation guideArrowAnimation;
    public Animation effectAnimation;
    public PathGraph mapGraph;
    public int visibleCount;
    private int previousSceneMode;
    private PathGraph pathGraph;
    private int nextMapId;
    private boolean hasPendingPath;
    private String chestTitle;
    public int stepCounter;
    public boolean inBattle;
    public int selectedValue;
    private int engineState;
    public boolean showTeamOnly;
   private Picture guideArrowImage;
   private FlowerEffect[] flowerEffects;
	private boolean isInitialized;
	private CoinAnimation[] petList;
	public PathGraph inventoryView;
	public int scrollOffset;
	public int cursorIndex;
	public boolean panelShown;


    GameEngine(MainCanvas config)
    {
        errorMessage = "出错了，请描述之前的操作至系统信箱后重新进入游戏。";
        questReminderDelays = new int[]{30000, 60000, 120000};
        bangSkillTypes = new int[6];
        messageQueue = new String[3];
        optionTexts = new String[6];
        actors = new RoleSprite[50];
        actorCount = 0;
        effects = new NpcSprite2[30];
        npcCount = 0;
        flags = new NpcSprite[30];
        itemCount = 0;
        arcPoints = new short[][]{{594, 413}, {613, 340}, {668, 287}, {737, 262}};
        guideTips = new String[]{"每次升级将获得5个属性点，[c1]按数字键3[c0]打开人物状态界面，可分配属性",
                "每次升级将获得5个属性点，点击[c1]屏幕下方中间的加号图标[c0]可分配属性。",
                "当前画面帧数较低，[c1]按数字键9[c0]可以屏蔽周边玩家，提升游戏流畅度",
                "当前画面帧数较低，[点击[c1]屏幕左边的屏蔽图标[c0]可提升游戏流畅度",
                "再次按下[c1]数字键9[c0]可以取消屏蔽效果",
                "再次点击[c1]屏幕左边的屏蔽图标[c0]可以取消屏蔽效果"};
        arenaState = 0;
        idleLevel = -1;
        battleMode = -1;
        guideTarget = -1;
        guideX = new int[3];
        guideY = new int[3];
        guideShown = false;
        guideFinished = false;
        tipIndex = -1;
        lastTipIndex = -1;
        shownTipIndex = -1;
        lowFpsTipShown = false;
        shieldTipShown = false;
        cityMapIds = new short[]{1, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 31, 32, 33, 34,
                35, 36, 37, 38, 39, 280, 300};
        fieldMapIds = new short[]{3, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 151, 152, 153, 154, 155, 156,
                157, 302, 303, 304, 306, 307, 310, 311, 312, 324, 325, 326, 327, 328, 329, 330, 331};
        levelMarks = new short[]{200, 210, 220, 230, 240};
        connection = config;
        sendBuffer = new byte[2048];
        displayMode = 1;

        MainCanvas.randomizeWaitTip();
        isVisible = false;
        battlePanel = new ChatPanel(this);
        soundEnabled = true;
        inputMode = 0;
        arenaToggled = false;
        arenaPending = false;
    }

    private void drawPlayerName(CanvasGraphics graphics)
    {
        // Screen position of the head anchor: tiles are 32 px, and the +16 centres on the tile.
        // For example, tileX 12 with cameraX 10 gives (12-10)*32+16 = 80 before the pixel offset.
        int tileBaseX = (player.tileX - currentMission.getCameraX()) * 32 + 16;
        int pixelX = tileBaseX + player.offsetX;
        // The +1 row then -2 puts the base at the tile's bottom edge, and -28 lifts it to head
        // height. For example, tileY 5 with cameraY 3 and no offset gives 3*32-2-28 = 66.
        int pixelBaseY = (player.tileY - currentMission.getCameraY() + 1) * 32 - 2 + player.offsetY - 28;
        // A sitting sprite is drawn 18 px higher, so the labels move up with it.
        if (player.isRiding()) {
            pixelBaseY -= 18;
        }
        int labelBaseY = pixelBaseY - currentMission.getOffsetY();
        int screenX = pixelX - currentMission.getOffsetX();
        // Room for the level digits: one digit (below 10) takes 16 px, two take 22 px and three
        // take 28 px.
        int iconAggroWidth = player.level < 10 ? 16 : (player.level < 100 ? 22 : 28);
        // Centres the level text and the optional 12 px top icon as one group over the sprite.
        int curX = screenX - (iconAggroWidth + (player.showsTopIcon() ? 12 : 0)) / 2;
        if (player.showsTopIcon()) {
            Tools.drawImageRegion(graphics, actionImage, 0, 12, 12, 12, curX, labelBaseY - 53 - 14);
            curX += 12;
        }
        int nameX = screenX - Tools.getStringWidth(player.name) / 2;
        // The remaining icons are laid out leftwards from the name, 12 px apart, so each branch
        // below moves curX left after drawing.
        curX = nameX - 12;
        int textY = labelBaseY - 50 - 18;
        if (player.hasExtraIcon()) {
            Tools.drawImageRegion(graphics, actionImage, 0, 0, 12, 12, curX, textY);
            curX -= 12;
        }
        if (player.getBadgeId() > 0) {
            player.drawBadge(graphics, curX + 3, textY);
            curX -= 12;
        }
        // Any one of these item ids in the player's items shows the third icon from the action
        // sheet. Several matches still draw it only once.
        if ((player.indexOfItem(1543) != -1) || (player.indexOfItem(1544) != -1) || (player.indexOfItem(1558) != -1) || (player.indexOfItem(1559) != -1) ||
                (player.indexOfItem(1560) != -1) || (player.indexOfItem(1561) != -1) || (player.indexOfItem(1562) != -1)) {
            Tools.drawImageRegion(graphics, actionImage, 0, 24, 12, 12, curX, textY);
            curX -= 12;
        }
        // A player with no nickname while name tags are on gets one reset here, before the tag
        // height and nickname text below read it.
        if ((MainCanvas.showNameTag) && (player.nick == null)) {
            player.initNick();
        }
        if (player.autoSeek && (player.isNameShown || !player.isHidden()))
        {
            int halfWidth = Tools.getStringWidth(player.name) >> 1;
            // With a nickname shown above the name, the follow marker sits one font height plus 19
            // px up; without one it sits 15 px up.
            int tagHeight = (player.nick != null) && (player.nick.length() > 0) ? Tools.getFontHeight() + 19 : 15;
            seekingAnim.draw(graphics, halfWidth + nameX, textY - tagHeight, 0);
        }
        if ((MainCanvas.showNameTag) && (player.nick != null) && (player.nick.length() > 0)) {
            // Half the width difference between the bracketed nickname and the name, so both are
            // centred on the same point.
            int nickOffsetX = (Tools.getStringWidth("『" + player.nick + "』") - Tools.getStringWidth(player.name)) >> 1;
            drawLabel(graphics, "『" + player.nick + "』", nameX - nickOffsetX, textY - Tools.getFontHeight() - 4, 65535);
        }
        drawLabel(graphics, player.name, nameX, textY + 15 - Tools.getFontHeight(), 65535);
    }

    private void applyPlayerUpdate(PacketReader reader)
    {
        // Fields must be read in this exact order even when no player matches. A null target reads
        // nothing more, so the rest of the record stays unread in the reader.
        int targetPlayerId = reader.readId();
        WeaponSprite targetPlayer = (WeaponSprite)findFriendById(targetPlayerId);
        if (targetPlayer != null) {
            targetPlayer.name = reader.readString();
            targetPlayer.rarity = reader.readString();
            if (reader.readByte() == 1)
                targetPlayer.showIcon = true;
            else {
                targetPlayer.showIcon = false;
            }
            targetPlayer.effectType = reader.readByte();
            targetPlayer.grade = reader.readByte();
            targetPlayer.durability = (byte) reader.readShort();
            targetPlayer.tier = reader.readByte();
            targetPlayer.flags = (byte) reader.readShort();
            targetPlayer.itemId = reader.readByte();
            targetPlayer.hpBonus = reader.readByte();
            targetPlayer.mpBonus = reader.readShort();
            targetPlayer.effectTier = reader.readShort();
            targetPlayer.isRanged = (reader.readByte() == 1);
            short skillCount = reader.readShort();
            // The label, kind, level and selected fields are present in the packet only when
            // skillCount is non-zero.
            if (skillCount != 0) {
                targetPlayer.label = reader.readString();
                targetPlayer.kind = reader.readByte();
                targetPlayer.level = reader.readShort();
                targetPlayer.selected = reader.readByte() == 1;
            }
            short effectDuration = reader.readShort();
            // A positive effectDuration is followed by power, attack and armor. Otherwise those
            // fields are absent and the effect is reset instead.
            if (effectDuration > 0) {
                // Power arrives as a byte and is scaled by 4. For example, 5 on the wire gives 20.
                targetPlayer.effectPower = (reader.readByte() * 4);
                targetPlayer.reloadEffects();
                targetPlayer.attack = (byte) reader.readShort();
                targetPlayer.armor = reader.readByte();
            } else {
                targetPlayer.setRide(0, 0, 0, 8);
            }
            targetPlayer.stance = reader.readByte();
            targetPlayer.cached = true;
            // Keeps at least one slot of carryItems unused. With a length of 50, at most 49
            // entries are recorded and later updates are silently dropped. loadNextPlayer loads
            // their pictures, one a frame, from the last one queued.
            if (npcStepIndex < carryItems.length - 1) {
                carryItems[(npcStepIndex++)] = targetPlayer.roleId;
                isVisible = false;
            }
        }
    }

    /**
     * Reports whether an NPC marker or map entity stands on the tile. While a path is active only
     * the path target tile is checked, and map entities are ignored.
     */
    private boolean hasMarkerAt(int tileX, int tileY)
    {
        boolean result = false;
        if (!inTransit) {
            for (int i = 0; i < npcCount; i++) {
                NpcSprite2 npcSprite = effects[i];
                if ((tileX == npcSprite.tileX) && (tileY == npcSprite.tileY)) {
                    return true;
                }
            }
            if (currentMission != null) {
                // Walks TileMap.entities up to PicItem.instanceCount. The loop depends on that
                // array holding at least that many entries.
                for (int i = 0; i < PicItem.instanceCount; i++) {
                    if ((tileX == TileMap.entities[i].tileX) && (tileY == TileMap.entities[i].tileY)) {
                        return true;
                    }
                }
            }
            return result;
        }
        // Path mode: if the target tile holds a marker and matches the saved map and tile, the
        // walk ends and the map's pending steps are cleared.
        if ((targetX == tileX) && (targetY == tileY)) {
            for (int i = 0; i < npcCount; i++) {
                NpcSprite2 npcSprite = effects[i];
                if ((tileX == npcSprite.tileX) && (tileY == npcSprite.tileY)) {
                    if ((destMapId == currentMission.currentMapId) && (destX == tileX) && (destY == tileY)) {
                        inTransit = false;
                        currentMission.pendingSteps = 0;
                    }
                    return true;
                }
            }
        }
        return result;
    }

    private NpcSprite2 findMarker(int tileX, int tileY)
    {
        for (int i = 0; i < npcCount; i++) {
            if ((effects[i].tileX == tileX) && (effects[i].tileY == tileY)) {
                return effects[i];
            }
        }
        return null;
    }

    /**
     * Same anchor as drawPlayerName, but lifted 60 px for the body sprite instead of 28 px for the
     * label.
     */
    private void drawHero(CanvasGraphics graphics) {
        int tileBaseX = (player.tileX - currentMission.getCameraX()) * 32 + 16;
        int pixelX = tileBaseX + player.offsetX;
        int pixelY = (player.tileY - currentMission.getCameraY() + 1) * 32 - 2 + player.offsetY - 60;
        if (player.isRiding()) {
            pixelY -= 18;
        }
        int labelY = pixelY - currentMission.getOffsetY();
        int screenX = pixelX - currentMission.getOffsetX();
        player.drawPlayer(graphics, screenX, labelY);
    }

    private void applyEquipUpdate(PacketReader reader) {
        // The update is applied only to a player already filled in by applyPlayerUpdate (cached).
        // Otherwise nothing past the id is consumed.
        int targetPlayerId = reader.readId();
        WeaponSprite targetPlayer = (WeaponSprite)findFriendById(targetPlayerId);
        if ((targetPlayer != null) && (targetPlayer.cached)) {
            short tier0 = reader.readShort();
            byte tier1 = reader.readByte();
            short tier2 = reader.readShort();
            byte tier3 = reader.readByte();
            byte tier4 = reader.readByte();
            targetPlayer.mpBonus = reader.readShort();
            targetPlayer.effectTier = reader.readShort();
            targetPlayer.isRanged = (reader.readByte() == 1);
            // A non-zero value means a label and three more fields follow and load an item. Zero
            // means only one byte follows, which goes to pushMove.
            short hpBonus = reader.readShort();
            if (hpBonus != 0) {
                targetPlayer.label = reader.readString();
                targetPlayer.loadItem(hpBonus, reader.readByte(), reader.readShort(), reader.readByte());
            } else {
                targetPlayer.pushMove(hpBonus, reader.readByte());
            }
            // A non-zero value means type, power and duration follow. When it is zero they stay 0
            // and nothing more is read for them.
            short effectBonusLast = reader.readShort();
            byte effectType = 0;
            short effectPower = 0;
            byte effectDuration = 0;
            if (effectBonusLast != 0) {
                effectType = reader.readByte();
                effectPower = reader.readShort();
                effectDuration = reader.readByte();
            }

            // Stance comes after the effect block, so it must be read before update() consumes the
            // collected values.
            targetPlayer.stance = reader.readByte();

            targetPlayer.update(effectBonusLast, effectType, effectPower, effectDuration, tier0, tier1, tier2, tier3, tier4);
        }
    }

    /**
     * Returns the first map entity on the tile, or null when no mission or entity table is set.
     */
    private PicItem findNpc(int tileX, int tileY)
    {
        if ((currentMission != null) && (TileMap.entities != null)) {
            for (int i = 0; i < PicItem.instanceCount; i++) {
                if ((TileMap.entities[i].tileX == tileX) && (TileMap.entities[i].tileY == tileY)) {
                    return TileMap.entities[i];
                }
            }
            return null;
        }
        return null;
    }

    private void drawHud(CanvasGraphics graphics) {
        // Unlike drawHero, the vertical offset is subtracted here directly and no sit adjustment
        // is applied.
        int tileX = (player.tileX - currentMission.getCameraX()) * 32 + 16 + player.offsetX;
        int tileY = (player.tileY - currentMission.getCameraY() + 1) * 32 - 2 + player.offsetY - currentMission.getOffsetY();
        int screenX = tileX - currentMission.getOffsetX();
        player.drawSelf(graphics, screenX, tileY);
        // The level-up animation is built lazily on first use. When it finishes it is rewound to
        // frame 0 and switched off until the next level-up.
        if (levelUpAnimActive) {
            if (levelUpAnimation == null) {
                levelUpAnimation = new Animation();
                levelUpAnimation.loadFromScreen("lvup", "lvup");
                levelUpAnimation.setLooping(false);
            }
            levelUpAnimation.draw(graphics, screenX, tileY, 0);
            if (levelUpAnimation.isFinished()) {
                levelUpAnimation.resetSequence(0);
                levelUpAnimActive = false;
            }
        }
    }

    private void readEquipment(PacketReader reader) {
        // Equipment arrives as 5 slots followed by 4 slots stored at 5 to 8. An id of 0 or below
        // means the slot is empty, and no extra data follows it. Such slots are left as they were.
        for (int i = 0; i < 5; i++) {
            short itemId = reader.readShort();
            if (itemId > 0) {
                Item item = new Item(itemId);
                readItem(item, reader);
                player.setEquip(i, item);
            }
        }
        for (int i = 0; i < 4; i++) {
            short weaponId = reader.readShort();
            if (weaponId > 0) {
                Item weapon = new Item(weaponId);
                readItem(weapon, reader);
                player.setEquip(i + 5, weapon);
            }
        }
        // Visuals are refreshed only when a portrait already exists.
        if (player.bodyAnim != null)
            player.refreshAll();
    }

    private RoleSprite findItem(int tileX, int tileY)
    {
        for (int i = 0; i < itemCount; i++) {
            if ((roleSlots[i].tileX == tileX) && (roleSlots[i].tileY == tileY)) {
                return roleSlots[i];
            }
        }
        return null;
    }

    private void drawMarkers(CanvasGraphics graphics) {
        for (int i = 0; i < npcCount; i++) {
            NpcSprite2 marker = effects[i];
            if (currentMission.isVisible(marker.tileX, marker.tileY)) {
                int baseX = (marker.tileX - currentMission.getCameraX()) * 32;
                // Unlike the player anchor, markers use the tile's top edge with no +16 centring,
                // so the centring is added per draw call below.
                int baseY = (marker.tileY - currentMission.getCameraY()) * 32 - currentMission.offsetY;
                int screenX = baseX - currentMission.offsetX;
                drawLabel(graphics, marker.label, screenX + 16 - Tools.getStringWidth(marker.label) / 2 + marker.offsetX, baseY - marker.getLabelY() + marker.offsetY, 16777215);
                marker.drawOverlay(graphics, screenX, baseY - Tools.getFontHeight());
                // NPC markers with no mark type show a chat bubble. All others show their message.
                if ((marker.npcType != 0) && (marker.markType == 0)) {
                    marker.drawChatBubble(graphics, screenX + 16 + marker.offsetX, baseY - marker.getLabelY() + marker.offsetY);
                } else
                    marker.drawMessage(graphics, screenX + 16 + marker.offsetX, baseY - marker.getLabelY() + marker.offsetY);
            }
        }
    }

    private void readItemUpdates(PacketReader reader)
    {
        // The count is a signed byte, so a value above 127 reads as negative and the loop does not
        // run.
        byte count = reader.readByte();
        for (int i = 0; i < count; i++) {
            byte slot = reader.readByte();
            short itemId = reader.readShort();
            Item item = new Item(itemId);
            item.count = reader.readByte();
            player.setPackItem(slot, item);
            // Items 611 and 615 also ask their detail (16, sub 1) right after being stored.
            if ((itemId == 611) || (itemId == 615))
                sendByteOneInt16(slot);
        }
    }

    // Applies a single role attribute update; the type code selects the attribute.
    private void handleRoleUpdate(PacketReader reader) {
        // Fields must be read in this order (flag byte, type byte, int value) even for types that
        // ignore some of them, or the reader falls out of step with the packet.
        byte flag = reader.readByte();
        int type = reader.readByte();
        int value = reader.readInt();
        switch (type) {
            case 1:
                if (value > player.getExpPoints()) {
                    addFloatingText(1, "+" + (value - player.getExpPoints()), player.tileX * 32 + player.offsetX + 16, player.tileY * 32 + player.offsetY - 40, 20);
                }
                player.setExp(value);
                return;
            case 4:
                if (value != player.getHp()) {
                    addFloatingText(value < player.getHp() ? 0 : 2, (value < player.getHp() ? "" : "+") + (value - player.getHp()), player.tileX * 32 + player.offsetX + 16, player.tileY * 32 + player.offsetY - 20, 20);
                }
                player.setHp(value);
                checkAutoPotions();
                return;
            case 5:
                player.setMaxHp(value);
                return;
            case 6:
                player.setMp(value);
                checkAutoPotions();
                return;
            case 7:
                player.setMaxMp(value);
                return;
            case 8:
                if (flag == 1) {
                    player.setLevel(value);
                }
                return;
            case 9:
                player.setAttack(value);
                return;
            case 10:
                player.setDefense(value);
                return;
            case 11:
                player.setSpeed(value);
                return;
            case 12:
                player.setHitRate(value);
                return;
            case 13:
                player.setDodgeRate(value);
                return;
            case 14:
                player.setCritRate(value);
                return;
            case 15:
                player.setFreePoints(value);
                return;
            case 16:
                player.setBaseStat(1, value);
                return;
            case 17:
                player.setBaseStat(2, value);
                return;
            case 18:
                player.setBaseStat(3, value);
                return;
            case 19:
                player.setBaseStat(4, value);
                return;
            case 20:
                player.setBaseStat(5, value);
                return;
            case 21:
                player.setBaseStatBonus(1, value);
                return;
            case 22:
                player.setBaseStatBonus(2, value);
                return;
            case 23:
                player.setBaseStatBonus(3, value);
                return;
            case 24:
                player.setBaseStatBonus(4, value);
                return;
            case 25:
                player.setBaseStatBonus(5, value);
                return;
            case 26:
                player.setGold(value);
                return;
            case 27:
                player.setSilver(value);
                return;
            case 28:
                player.setIngot(value);
                return;
            case 29:
                player.setContribution(value);
                return;
            case 30:
                player.setHonor(value);
                return;
            // Types 33 to 38 map onto resistance slots 0 to 5, so type 35 sets resistance 2. A new
            // resistance type must keep this contiguous range.
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                player.setResistance(type - 33, value);
                return;
            case 39:
                player.setVipLevel(value);
                return;
            case 40:
                player.setVipExp(value);
                return;
            case 41:
                player.setPackLevel(value);
                return;
            case 42:
                player.setStorageSize(value);
                return;
            case 43:
                player.setPetLimit(value);
                return;
            case 44:
                player.setPkValue(value);
                return;
            // For type 45, values 0, 1 and 2 first reset the matching timed state with zero
            // arguments; every value, including unknown ones, still ends up as the service state.
            case 45:
                switch (value) {
                    case 0:
                        player.moveOffset(0, 0);
                        player.setServiceState(value);
                        return;
                    case 1:
                        player.applyMove(0, 0);
                        player.setServiceState(value);
                        return;
                    case 2:
                        player.setAvExpire(0, 0);
                        player.setServiceState(value);
                        return;
                    default:
                        player.setServiceState(value);
                        return;
                }
            // Type 46 leaves the switch with break rather than return, so it reaches the
            // setServiceState call after the switch. Every other handled type returns before that
            // point.
            case 46:
                break;
            case 47:
                player.chestMinutes = value;
                player.hasGift = value > 0;
                player.chestStartTime = System.currentTimeMillis();
                Tools.logDebug("ge,Get new Chest time:" + value);
                return;
            case 48:
                // A zero value clears the status text with null; any other value sets it to an
                // empty string.
                player.setStatusText(value == 0 ? null : "");
                return;
            // Unknown type codes are ignored without logging.
            default:
                return;
        }
        player.setServiceState(value);
    }

    /**
     * Applies a timed unlock. The type selects which of three timed states on the player is set;
     * any other type is ignored.
     */
    private void handleEnchantResult(PacketReader reader) {
		byte type = reader.readByte();
		byte day = reader.readByte();
		// The packet carries an absolute time in seconds, which is turned into seconds remaining
		// from now. For example, if the packet says 1000 and the clock is at 400 seconds, time is
		// 600. The result can be negative if the moment has already passed.
		int time = reader.readInt() - (int) (System.currentTimeMillis() / 1000);
		switch (type) {
		case 1:
			player.moveOffset(day, time);
			break;
		case 2:
			player.applyMove(day, time);
			// The confirmation messages need the battle screen, so they are skipped while it is
			// null. The player state is updated either way.
			if (battleScreen != null) {
				battleScreen.showMessage("开启成功,请找钱庄老板查看。");
			}
			break;
		case 3:
			player.setAvExpire(day, time);
			if (battleScreen != null) {
				battleScreen.showMessage("开启成功,请找宠物仙子查看。");
			}
			break;
		}
	}

    /**
     * Builds the tooltip text for an item as '|' separated lines, with the layout chosen by
     * item.type. Returns null for a null or invalid item. Colour code 1 marks a requirement the
     * hero does not meet.
     */
    public static String buildItemText(Item target) {
        Role hero = getHero();
        Item item = target;
        StringBuffer buffer;
        if (item == null || !item.isInfoReady()) {
            Tools.logDebug("ge makeItemText , pi not query s: " + (String) (null));
            return null;
        }
        buffer = new StringBuffer();
        // Kinds below 6 use the attack layout. These kinds also index elementNames with kind - 1,
        // so kind must be at least 1 here.
        if (item.type < 6) {
            buffer.append("强化等级:");
            buffer.append(item.enhanceLevel);
            buffer.append('|');
            buffer.append("装备等级:");
            String levelText = Integer.toString(item.template.level) + "级";
            if (hero.level < item.template.level) {
                buffer.append(RichText.wrapColor(levelText, 1));
            } else {
                buffer.append(levelText);
            }
            // The element name is shown in colour 1 when the hero's profession differs from the
            // item kind.
            if (hero.element != item.type) {
                buffer.append(RichText.wrapColor(GameConstants.elementNames[item.type - 1], 1));
            } else {
                buffer.append(GameConstants.elementNames[item.type - 1]);
            }
            buffer.append('|');
            buffer.append("攻击+" + item.attack);
            buffer.append('|');
            for (int i = 0; i < item.attributeCount; i++) {
                // Attribute ids are 1-based: effectNames is indexed with attrId - 1, so an id of 0
                // would index -1. Only the first attributeCount entries are shown.
                String attrText = GameConstants.effectNames[item.attributes[i].attrId - 1] + ":" + item.attributes[i].attrValue;
                if (GameConstants.isInPrimaryIds(item.attributes[i].attrId)) {
                    buffer.append(RichText.wrapColor(attrText, 2));
                } else {
                    buffer.append(RichText.wrapColor(attrText, 3));
                }
                buffer.append('|');
            }
            if (item.extraAttributes != null) {
                for (int i = 0; i < item.extraAttributes.length; i++) {
                    buffer.append(RichText.wrapColor(GameConstants.effectNames[item.extraAttributes[i].attrId - 1] + "+" + item.extraAttributes[i].attrValue + " (仙)", 7));
                    buffer.append('|');
                }
            }
            buffer.append("耐久度:" + item.durability);
            buffer.append('|');
            // limitType is also 1-based into basicStatNames; 0 means no limit, so the line is left
            // out.
            if (item.limitType > 0) {
                buffer.append("装备限制:");
                String limitText = GameConstants.basicStatNames[item.limitType - 1] + item.limitValue;
                if (!hero.hasSkillLevel(item.limitType, item.limitValue)) {
                    buffer.append(RichText.wrapColor(limitText, 1));
                } else {
                    buffer.append(limitText);
                }
                buffer.append('|');
            }
            if (item.template.description != null) {
                buffer.append(item.template.description);
            }
        } else if (item.type < 8) {
            buffer.append("强化等级:" + item.enhanceLevel);
            buffer.append('|');
            buffer.append("装备等级:");
            String levelText = Integer.toString(item.template.level) + "级";
            if (hero.level < item.template.level) {
                buffer.append(RichText.wrapColor(levelText, 1));
            } else {
                buffer.append(levelText);
            }
            String genderText = levelText + item.template.level + "级";
            if (item.template.enabled) {
                genderText = "女";
            } else {
                genderText = "男";
            }
            if (item.template.enabled != hero.female) {
                buffer.append(RichText.wrapColor(genderText, 1));
            } else {
                buffer.append(genderText);
            }
            buffer.append('|');
            buffer.append("防御+" + item.defense);
            buffer.append('|');
            buffer.append("气血+" + item.hp);
            buffer.append('|');
            for (int i = 0; i < item.attributeCount; i++) {
                String attrText = GameConstants.effectNames[item.attributes[i].attrId - 1] + ":" + item.attributes[i].attrValue;
                if (GameConstants.isInPrimaryIds(item.attributes[i].attrId)) {
                    Tools.logDebug("---ge make green s = " + attrText + ", type = " + (int) item.attributes[i].attrId);
                    buffer.append(RichText.wrapColor(attrText, 2));
                } else {
                    buffer.append(RichText.wrapColor(attrText, 3));
                }
                buffer.append('|');
            }
            if (item.extraAttributes != null) {
                for (int i = 0; i < item.extraAttributes.length; i++) {
                    buffer.append(RichText.wrapColor(GameConstants.effectNames[item.extraAttributes[i].attrId - 1] + "+" + item.extraAttributes[i].attrValue + " (仙)", 7));
                    buffer.append('|');
                }
            }
            buffer.append("耐久度:" + item.durability);
            buffer.append('|');
            if (item.limitType > 0) {
                buffer.append("装备限制:");
                String limitText = GameConstants.basicStatNames[item.limitType - 1] + item.limitValue;
                if (!hero.hasSkillLevel(item.limitType, item.limitValue)) {
                    buffer.append(RichText.wrapColor(limitText, 1));
                } else {
                    buffer.append(limitText);
                }
                buffer.append('|');
            }
            if (item.template.description != null) {
                buffer.append(item.template.description);
            }
        } else if (item.type == 8) {
            buffer.append("强化等级:" + item.enhanceLevel);
            buffer.append('|');
            buffer.append("装备等级:");
            String levelText = Integer.toString(item.template.level) + "级";
            if (hero.level < item.template.level) {
                buffer.append(RichText.wrapColor(levelText, 1));
            } else {
                buffer.append(levelText);
            }
            buffer.append('|');
            buffer.append("防御+" + item.defense);
            buffer.append('|');
            buffer.append("法力+" + item.mp);
            buffer.append('|');
            for (int i = 0; i < item.attributeCount; i++) {
                String attrText = GameConstants.effectNames[item.attributes[i].attrId - 1] + ":" + item.attributes[i].attrValue;
                if (GameConstants.isInPrimaryIds(item.attributes[i].attrId)) {
                    buffer.append(RichText.wrapColor(attrText, 2));
                } else {
                    buffer.append(RichText.wrapColor(attrText, 3));
                }
                buffer.append('|');
            }
            if (item.extraAttributes != null) {
                for (int i = 0; i < item.extraAttributes.length; i++) {
                    buffer.append(RichText.wrapColor(GameConstants.effectNames[item.extraAttributes[i].attrId - 1] + "+" + item.extraAttributes[i].attrValue + " (仙)", 7));
                    buffer.append('|');
                }
            }
            buffer.append("耐久度:" + item.durability);
            buffer.append('|');
            if (item.limitType > 0) {
                buffer.append("装备限制:");
                String limitText = GameConstants.basicStatNames[item.limitType - 1] + item.limitValue;
                if (!hero.hasSkillLevel(item.limitType, item.limitValue)) {
                    buffer.append(RichText.wrapColor(limitText, 1));
                } else {
                    buffer.append(limitText);
                }
                buffer.append('|');
            }
            if (item.template.description != null) {
                buffer.append(item.template.description);
            }
        } else if (item.type == 9) {
            buffer.append("强化等级:" + item.enhanceLevel);
            buffer.append('|');
            buffer.append("装备等级:");
            String levelText = Integer.toString(item.template.level) + "级";
            if (hero.level < item.template.level) {
                buffer.append(RichText.wrapColor(levelText, 1));
            } else {
                buffer.append(levelText);
            }
            buffer.append('|');
            buffer.append("防御+" + item.defense);
            buffer.append('|');
            buffer.append("速度+" + item.speed);
            buffer.append('|');
            for (int i = 0; i < item.attributeCount; i++) {
                String attrText = GameConstants.effectNames[item.attributes[i].attrId - 1] + ":" + item.attributes[i].attrValue;
                if (GameConstants.isInPrimaryIds(item.attributes[i].attrId)) {
                    buffer.append(RichText.wrapColor(attrText, 2));
                } else {
                    buffer.append(RichText.wrapColor(attrText, 3));
                }
                buffer.append('|');
            }
            if (item.extraAttributes != null) {
                for (int i = 0; i < item.extraAttributes.length; i++) {
                    buffer.append(RichText.wrapColor(GameConstants.effectNames[item.extraAttributes[i].attrId - 1] + "+" + item.extraAttributes[i].attrValue + " (仙)", 7));
                    buffer.append('|');
                }
            }
            if (item.limitType > 0) {
                buffer.append("装备限制:");
                String limitText = GameConstants.basicStatNames[item.limitType - 1] + item.limitValue;
                if (!hero.hasSkillLevel(item.limitType, item.limitValue)) {
                    buffer.append(RichText.wrapColor(limitText, 1));
                } else {
                    buffer.append(limitText);
                }
                buffer.append('|');
            }
            if (item.template.description != null) {
                buffer.append(item.template.description);
            }
        } else if (item.type < 13) {
            buffer.append("装备等级:");
            String levelText = Integer.toString(item.template.level) + "级";
            if (hero.level < item.template.level) {
                buffer.append(RichText.wrapColor(levelText, 1));
            } else {
                buffer.append(levelText);
            }
            // Kinds 10, 11 and 12 show one main stat: magic for 10, blood for 11, attack for
            // anything else in this range.
            buffer.append('|');
            buffer.append(item.type == 10 ? "法力+" + item.mp : (item.type == 11 ? "气血+" + item.hp : "攻击+" + item.attack));
            buffer.append('|');
            for (int i = 0; i < item.attributeCount; i++) {
                String attrText = GameConstants.effectNames[item.attributes[i].attrId - 1] + "+" + item.attributes[i].attrValue;
                if (GameConstants.isInPrimaryIds(item.attributes[i].attrId)) {
                    buffer.append(RichText.wrapColor(attrText, 2));
                } else {
                    buffer.append(RichText.wrapColor(attrText, 3));
                }
                buffer.append('|');
            }
            if (item.extraAttributes != null) {
                for (int i = 0; i < item.extraAttributes.length; i++) {
                    buffer.append(RichText.wrapColor(GameConstants.effectNames[item.extraAttributes[i].attrId - 1] + "+" + item.extraAttributes[i].attrValue + " (仙)", 7));
                    buffer.append('|');
                }
            }
            // Items 463 and 464 get an extra line naming tagValue and the hero, but only when
            // screenMode is 2.
            if ((item.template.id == 463 || item.template.id == 464) && screenMode == 2) {
                buffer.append(item.ownerName + "与" + hero.name + "的定情信物");
                buffer.append('|');
            }
            if (item.template.description != null) {
                buffer.append(item.template.description);
            }
        } else if (item.type == 13) {
            // For items 2076 to 2078, the first attribute holds a slot count in attrId and a
            // number of days in attrValue. This branch reads attributes[0] directly without
            // checking attributeCount.
            if (item.itemId == 2076 || item.itemId == 2077 || item.itemId == 2078) {
                buffer.append(item.attributes[0].attrId + "格 有效期" + item.attributes[0].attrValue + "天");
            } else {
                if (item.level > 0) {
                    buffer.append("等级:" + item.level);
                    buffer.append('|');
                }
                if (item.attributeCount > 0) {
                    buffer.append(GameConstants.effectNames[item.attributes[0].attrId - 1] + "+" + item.attributes[0].attrValue);
                    buffer.append('|');
                    // For item 615, the text under the first attribute depends on whether its id
                    // is in the secondary id set.
                    if (item.itemId == 615) {
                        buffer.append(GameConstants.isInSecondaryIds(item.attributes[0].attrId) ? "可制作：武器" : "可制作：防具 玉佩 项链");
                        buffer.append('|');
                    }
                }
                if (item.template.description != null) {
                    buffer.append(item.template.description);
                }
            }
        } else if (item.type == 14 || item.type == 16) {
            if ((item.flags & 1) == 1) {
                buffer.append("气血+" + item.hp + "%");
                buffer.append('|');
            } else if ((item.flags & 2) == 2) {
                buffer.append("气血+" + item.hp);
                buffer.append('|');
            }
            if ((item.flags & 4) == 4) {
                buffer.append("法力+" + item.mp + "%");
                buffer.append('|');
            } else if ((item.flags & 8) == 8) {
                buffer.append("法力+" + item.mp);
                buffer.append('|');
            }
            if (item.template.description != null) {
                buffer.append(item.template.description);
            }
        } else if (item.type == 15) {
            if (item.itemId == 1101 || item.itemId == 1102 || item.itemId == 1103) {
                buffer.append("剩余耐久:" + item.durability);
                buffer.append('|');
            }
            if (item.template.description != null) {
                buffer.append(item.template.description);
            }
        } else if (item.type == 19) {
            if (item.isHpItem()) {
                buffer.append("剩余血量:" + item.durability);
                buffer.append('|');
            } else if (item.itemId == 1805) {
                buffer.append("剩余法力:" + item.durability);
                buffer.append('|');
            } else if (item.itemId == 1809) {
                buffer.append("剩余次数:" + item.durability);
                buffer.append('|');
            } else if (item.itemId == 1815) {
                buffer.append("剩余次数:" + item.durability);
                buffer.append('|');
            } else if (item.itemId == 1827 || item.itemId == 1828 || item.itemId == 1829) {
                buffer.append("剩余耐久:" + item.durability);
                buffer.append('|');
            }
            if (item.template.description != null) {
                buffer.append(item.template.description);
            }
        } else if (item.type == 22) {
            buffer.append("装备等级:");
            buffer.append(Integer.toString(item.template.level) + "级");
            buffer.append('|');
            buffer.append("防御+" + item.defense);
            buffer.append('|');
            buffer.append("速度+" + item.speed);
            buffer.append('|');
            // Attribute slots are split by index into three bands. With filledSlots 2 and
            // extraSlots 1, slots 0 and 1 are in the first band (colour 2), slot 2 is in the
            // second (colour 3), and slots 3 and up are uncoloured. An attrId of 0 marks an empty
            // socket, which shows the gem that band accepts.
            for (int i = 0; i < item.attributeCount; i++) {
                String slotText = null;
                if (item.attributes[i].attrId == 0) {
                    if (i < item.baseAttrCount) {
                        slotText = "可镶嵌祖母绿";
                    } else if (i < item.baseAttrCount + item.bonusAttrCount) {
                        slotText = "可镶嵌海蓝宝";
                    } else {
                        slotText = "可镶嵌月光石";
                    }
                } else {
                    slotText = "已镶嵌：" + GameConstants.effectNames[item.attributes[i].attrId - 1] + "+" + item.attributes[i].attrValue;
                }
                if (i < item.baseAttrCount) {
                    buffer.append(RichText.wrapColor(slotText, 2));
                } else if (i < item.baseAttrCount + item.bonusAttrCount) {
                    buffer.append(RichText.wrapColor(slotText, 3));
                } else {
                    buffer.append(slotText);
                }
                buffer.append('|');
            }
            buffer.append("耐久度:" + item.durability);
            buffer.append('|');
            if (item.template.description != null) {
                buffer.append(item.template.description);
            }
        } else if (item.template.description != null) {
            buffer.append(item.template.description);
        }
        // The item definition is unlocked on every path that builds text; the early null return
        // skips it.
        item.template.locked = false;
        Tools.logDebug("ge makeItemText return s: " + buffer.toString());
        return buffer.toString();
    }

    /**
     * Packet 84 layout: npcId as one byte, then each string as a short byte length (chars * 2)
     * followed by its raw chars, then packktype as a short. For example, a name "ab" and an empty
     * description give offsets 1, 3, 7, 9 and a length of 11. The channel id is appended as a
     * trailing short only when accounts are enabled.
     */
    public static void sendItemInfo(int npcId, String itemName, String itemDesc, int packktype) {
        // sendBuffer must be large enough for both strings at two bytes per char plus 7 header
        // bytes (9 with the channel id); no bounds check is made here.
        sendBuffer[0] = (byte) npcId;
        int offset = 1;
        Tools.writeShort(sendBuffer, offset, itemName.length() * 2);
        offset += 2;
        Tools.writeStringRaw(sendBuffer, offset, itemName);
        offset += itemName.length() * 2;
        Tools.writeShort(sendBuffer, offset, itemDesc.length() * 2);
        offset += 2;
        Tools.writeStringRaw(sendBuffer, offset, itemDesc);
        offset += itemDesc.length() * 2;
        Tools.writeShort(sendBuffer, offset, packktype);
        offset += 2;
        if (MainCanvas.accountEnabled) {
            Tools.writeShort(sendBuffer, offset, MainCanvas.channelId);
            offset += 2;
        }
        connection.sendPacket(84, sendBuffer, offset);
    }

    private void drawPortrait(CanvasGraphics g, int x, int y) {
        // The portrait region size depends on the layout mode. Any mode other than 0 or 1 draws
        // nothing.
        if (MainCanvas.layoutMode == 0) {
            Tools.drawImageRegion(g, bgImage, 0, 0, 119, 60, x, y);
        } else if (MainCanvas.layoutMode == 1) {
            Tools.drawImageRegion(g, bgImage, 0, 0, 85, 43, x, y);
        }
    }

    private void drawActor(CanvasGraphics g, WeaponSprite sprite) {
        // Converts the sprite's tile position into screen pixels, using 32-pixel tiles centred
        // horizontally with +16. For example, tileX 5 with camera X 3 gives 80 before the offsets.
        int sx = (sprite.tileX - currentMission.getCameraX()) * 32 + 16;
        sx += sprite.offsetX;
        // The bottom of the tile, less 2: drawPlayer stands the sprite's feet there (as it does the
        // hero's in drawActor). Riding sprites are raised a further 18 pixels.
        int sy = (sprite.tileY - currentMission.getCameraY() + 1) * 32 - 2 + sprite.offsetY;
        if (sprite.isRiding()) {
            sy -= 18;
        }
        sy -= currentMission.getOffsetY();
        sx -= currentMission.getOffsetX();
        // Sprites are drawn only when near the player's tile, so distant actors are skipped each
        // frame.
        if (isNear(player.tileX, player.tileY, sprite.tileX, sprite.tileY)) {
            sprite.drawPlayer(g, sx, sy);
        }
    }

    /**
     * Draws text with a one-pixel black outline: four copies offset up, down, left and right, then
     * the coloured text on top. All five use the same anchor (20) so the outline lines up.
     */
    private void drawLabel(CanvasGraphics g, String text, int x, int y, int color) {
        g.setColor(0);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    // Keeps the actor list sorted by ascending tile row (depth); at most 50 are kept.
    private void insertActor(RoleSprite newActor) {
        int maxCount = 50;
        int insertIndex = actorCount;
        if (actorCount >= maxCount) {
            return;
        }
        int i = 0;
        while (i < actorCount) {
            if (newActor.tileY <= actors[i].tileY) {
                insertIndex = i;
                break;
            }
            i++;
        }
        // Entries are shifted right from the end so none are overwritten before they are moved.
        // The array needs room for index actorCount, which is at most 49.
        i = actorCount;
        while (i > insertIndex) {
            actors[i] = actors[i - 1];
            i--;
        }
        actors[insertIndex] = newActor;
        actorCount++;
    }

    /**
     * Applies role info from a packet. Both fields are read even when allowEnter is false, so the
     * packet is always fully consumed.
     */
    private void setFlag(PacketReader reader, boolean allowEnter) {
        // The pending wait is cancelled before the packet is handled, whatever the outcome.
        cancelWait();
        short npcType = reader.readShort();
        String flagData = reader.readString();
        int code = player.renameTask(npcType, flagData);
        if (allowEnter) {
            // The map state is entered before the task detail is opened with the code returned by
            // setRoleInfo.
            enterMapState();
            bagScreen.enterTaskDetail(code, allowEnter);
        }
    }

    private void showStageMenu(String text1, String text2, String text3, String text4, String text5) {
        if (dialog == null) {
            dialog = new PromptState(this);
        }
        dialog.beginQuiz(text1, text2, text3, text4, text5);
    }

    private void showMailAttachments(int[] itemIds, int[] counts, String[] names, Item[][] items, int[][] values, int[] amounts, String[] texts, int[] iconIds) {
        screenMode = 13;
        friendPanel.setAttachments(itemIds, counts, names, items, values, amounts, texts, iconIds);
    }

    /**
     * Returns false for an empty array.
     */
    public static boolean containsShort(int target, short[] sArray) {
        for (short value : sArray) {
            if (target != value) continue;
            return true;
        }
        return false;
    }

    private void showNpcList() {
        if (npcCount != 0) {
            screenMode = 27;
            String[] names = new String[npcCount];
            for (int i = 0; i < npcCount; i++) {
                names[i] = effects[i].label;
            }
            PopupMenu.getInstance().show(0, 0, names, true);
        }
    }

    private void onLearnResult(PacketReader packet) {
        byte result = packet.readByte();
        // Result 0 carries an error string from the packet; any other value shows a fixed success
        // text.
        showMessage(result == 0 ? packet.readString() : "\u5b66\u4e60\u6210\u529f\uff01");
    }

    private boolean isDirectionHeld(int keyMask) {
        // A direction counts as held either through the canvas's held flags while it reports
        // holding, or through the matching on-screen direction check; the 0x1000..0x8000 bits
        // match the key codes used for up, left, right and down.
        return (connection.keyState & keyMask) != 0 && connection.canProcessInput()
                || (keyMask & 0x2000) != 0 && isSwipeLeft() || (keyMask & 0x4000) != 0 && isSwipeRight()
                || (keyMask & 0x1000) != 0 && isSwipeUp() || (0x8000 & keyMask) != 0 && isSwipeDown();
    }

    // Looks for a guard NPC next to the player and remembers the tiles around it.
    private void checkGuardNpc() {
        // Checks each neighbouring tile in neighborOffsets order and uses the first match; other
        // NPCs only count while autoMove is set, guard NPCs (kind 3) always.
        int i = 0;
        while (i < neighborOffsets.length) {
            NpcSprite2 npc = findMarker(player.tileX + neighborOffsets[i][0], player.tileY + neighborOffsets[i][1]);
            if (npc == null || npc.npcType != 3 && !autoMove) {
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

    // Ends the walk in progress: the path and its pending steps are dropped.
    private void stopMoving() {
        inTransit = false;
        currentMission.pendingSteps = 0;
        currentMission.pathQueue.removeAllElements();
    }

    // The hero joins another role's chain (onMapObjectsUpdate): its own walk and auto-seek end,
    // and the chain moves it from then on.
    private void applyRoleUpdate(Role role) {
        stopMoving();
        role.autoSeek = false;
    }

    // Directions: 2 up, 8 down, 4 left, 6 right.
    private void moveUp(int distance) {
        player.facing = 2;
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
            if (step < 0 && (hasMarkerAt(player.tileX, player.tileY + step) || !currentMission.isWalkable(player.tileX, player.tileY + step))) {
                applyMoveInput();
                // Stops flush against the blocked tile: the player ends at the top edge of the
                // tile just below it. E.g. tileY 5, offsetY 0, blocked at step -2: start 160,
                // moved = 160 - 4*32 = 32, one tile.
                moved = start - (player.tileY + step + 1) * 32;
                break;
            }
            if (step < 0) {
                // Counts only whole tiles crossed, so moves within a tile don't report a walk.
                tilesWalked = -step;
                NpcSprite portal = findPortalAt(player.tileX, player.tileY + step);
                if (portal != null) {
                    sendBufferRequest58(portal.id);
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
            sendPlayerAction(2, tilesWalked);
        }
        // A zero move (already blocked at the edge) sends no movement at all.
        if (moved != 0) {
            player.queueStep(2, moved);
        }
    }

    private void onOperationResult(PacketReader packet) {
        byte result = packet.readByte();
        // Only result 0 reads a message string; others pass an empty one.
        showMessage(result == 0 ? packet.readString() : "");
    }

    private void updateInput() {
        int i = 0;
        if (dialog != null) {
            if (dialog.update()) {
                if (dialog.state == 2 && !exitTipShown && getHero().level >= 20) {
                    Tools.log("prompt go exittip ");
                    showTip(guideTips[2]);
                    exitTipShown = true;
                }
                dialog = null;
                if (arenaScreen != null) {
                    screenMode = 35;
                    requestArena(1);
                }
            }
            // While a stage menu is open, input is handled only for type 1 during an in-progress
            // transit action; every other case returns so nothing else reacts.
            if (dialog == null || dialog.state != 1 || !player.inBattle || !inTransit) {
                return;
            }
        }
        // An opened chest (drawn over the world) takes the input until it closes.
        if (camera != null) {
            if (camera.update()) {
                camera = null;
            }
            return;
        }
        // The main-task reminder (state 2 while shown) takes the input until 马上去 or 再等等.
        if (questReminderState == 2) {
            int answer = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState).type;
            if (answer == 1 || answer == 2) {
                questReminderState = 0;
            }
            return;
        }
        if (fullPackGuideDone && guideTarget == -1) {
            ClickResult dialogResult = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            // State 2 means the dialog was answered; choice 0 starts the bag guide, any other
            // choice turns it off and tells the server.
            if (dialogResult.type == 2) {
                if (dialogResult.value == 0) {
                    if (fullPackGuideDone) {
                        guideTarget = 0;
                    }
                } else {
                    fullPackGuideDone = false;
                    player.guideFlags[2] = false;
                    sendSetting((byte) 9, 0);
                }
            }
        } else if (currentMission.currentMapId == 332) {
            if (isButtonSetTouched() || hasFlag(65536)) {
                for (; i < npcCount; i++) {
                    if (effects[i] != null) {
                        sendBufferRequest12(effects[i].npcId);
                        break;
                    }
                }
            }
            if (friendPanel.hasUnread() && isBottomButtonTouched()) {
                showMainScreen();
            }
        } else {
            if (inTransit) {
                if (player.isLocked()) {
                    return;
                }
                // Transit ends only when map and tile both match the target; until then the stored
                // path is followed each frame.
                if (currentMission.currentMapId == destMapId && player.tileX == targetX && player.tileY == targetY) {
                    inTransit = false;
                    currentMission.pendingSteps = 0;
                } else if (currentMission.hasPath()) {
                    updatePathMovement();
                }
            }
            if (getHero().guardCheckEnabled && !guarding && !inTransit) {
                checkGuardNpc();
            }
            if (autoMove && !currentMission.hasPath() && !inTransit) {
                autoMove = false;
                NpcSprite2 npc = findMarker(autoPathX, autoPathY);
                if (npc != null) {
                    sendBufferRequest12(npc.npcId);
                }
            }
            if (!autoPathStarted && getHero().taskTrackingEnabled && getHero().missionPathPos != null) {
                navigateTo(getHero().missionMapId, getHero().missionPathPos[0], getHero().missionPathPos[1]);
                autoPathStarted = true;
            }
            if (!mapEntered) {
                mapEntered = true;
                onEnterMap();
            }
            if (player.findActiveTask() != null) {
                if (inTransit) {
                    // The reminder timer starts once when the quest position changes during
                    // transit and stops again once it matches the last one.
                    if (!guideX.equals(guideY) && !questTimerRunning) {
                        questTimerRunning = true;
                        questTimerStart = System.currentTimeMillis();
                        Tools.log("--------------------------------------");
                    } else if (guideX.equals(guideY)) {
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
                    String message = "\u4f60\u5f53\u524d\u8fd8\u6709\u4e3b\u7ebf\u4efb\u52a1[c1]" + player.findActiveTask().getName()
                            + "[c0]\u672a\u5b8c\u6210\uff0c\u5b8c\u6210\u4e3b\u7ebf\u4efb\u52a1\u53ef\u83b7\u5f97[c3]\u4e30\u539a\u7684\u91d1\u94b1\u548c\u7ecf\u9a8c\u5956\u52b1\uff0c[c0]\u662f\u5426\u7acb\u5373\u8fdb\u884c\uff1f";
                    MessageDialog.getInstance().showOptionsWithLabels("\u63d0\u793a", null, new String[]{"\u9a6c\u4e0a\u53bb", "\u518d\u7b49\u7b49"}, message, null);
                }
            }
            if (!isPopupOpen()) {
                if (friendPanel.hasUnread() && isBottomButtonTouched()) {
                    setStateFlags(1024);
                }
                if (player.hasRoleTip() && hitTest(cityX + cameraX, cityY + cameraY, defaultListCount, defaultPageSize, false)) {
                    initStepController();
                }
                if (player.hasPetTip() && hitTest(homeX + cameraX, homeY + cameraY, defaultListCount, defaultPageSize, false)) {
                    enterTaskState();
                    chatWindow.setSelectedIndex(0);
                }
                if (isTaskTouched()) {
                    enterMapState();
                }
                if (isLeaveTouched()) {
                    leaveDungeon();
                }
                if (isSkillTouched()) {
                    enterShopState();
                }
                if (isRoleAvatarTouched()) {
                    initStepController();
                }
                if (isPetAvatarTouched()) {
                    enterTaskState();
                }
                if (isCornerMenuTouched()) {
                    enterArenaState();
                }
                toggleFootBar();
                // The chat button beside the message band's arrow opens the chat panel.
                if (arrowImage2 != null && hitTest(chatButtonX, chatButtonY, arrowImage2.getWidth(), arrowImage2.getHeight(), false)) {
                    enterSettingsState();
                }
                // The task button is checked twice in one frame, so enterMapState may run twice on
                // one touch.
                if (isTaskTouched()) {
                    enterMapState();
                }
                if (getHero().getLevel() >= 25 && isFirstButtonTouched()) {
                    Tools.log("touched arena 2---" + getHero().getLevel());
                    requestArena(1);
                }
                // autoAttackToggled stops the toggle from flipping again within one press;
                // pendingCount -1 goes with automatic mode, 50 with manual.
                if (isAutoAttackEnabled() && (isBagIconTouched() || hasFlag(512)) && !autoAttackToggled) {
                    autoAttack = !autoAttack;
                    if (autoAttack) {
                        sendSetting(6, 0);
                        MainCanvas.displayCount = 3;
                        sendSetting((byte) 82, 3);
                        pendingCount = -1;
                    } else {
                        sendSetting(6, 1);
                        MainCanvas.displayCount = 0;
                        sendSetting((byte) 82, 0);
                        pendingCount = 50;
                    }
                    autoAttackToggled = true;
                }
                if ((hasFlag(512) || isBagButton2Touched()) && player.hasGift) {
                    if (giftState == 0) {
                        requestGift();
                    } else if (giftState == 1) {
                        if (getHero().isBagFull()) {
                            queueMessage("\u80cc\u5305\u5df2\u6ee1\uff0c\u8bf7\u81f3\u5c11\u7a7a\u51fa\u4e00\u683c\u80cc\u5305");
                        } else {
                            receiveGift();
                        }
                    }
                }
                // The quick bar shows five slots per page, so page 1 maps slot 0 to item index 5.
                int pageStart = quickBarPage * 5;
                if (quickBarLock == 0) {
                    for (int slot = 0; slot < 5; slot++) {
                        if (hitTest(bagSlotPositions[slot][0], bagSlotPositions[slot][1], 50, 50, false)) {
                            // A quick slot holds a quick action (the key settings' function id).
                            handleMenuAction(getAttrValue(slot + pageStart));
                            break;
                        }
                    }
                }
                if (guideButtonState == 0 && hitTest(shopBtnX, menuLeft, defaultListCount, defaultPageSize, false)) {
                    guideButtonState = 1;
                } else if (guideButtonState == 3 && hitTest(shopBtnX, menuLeft, defaultListCount, defaultPageSize, false)) {
                    guideButtonState = 2;
                }
                if (hasFlagBit(4096, true) || isSwipeUp() || isDragUp()) {
                    if (!player.inBattle) {
                        stopAutoActions();
                        if (player.isLocked()) {
                            return;
                        }
                        if (isDirectionHeld(4096)) {
                            refreshTimer();
                        } else {
                            // All four single-step moves pass 32 - offsetX, the horizontal offset,
                            // even when moving up or down.
                            moveUp(32 - player.offsetX);
                        }
                    }
                } else if (hasFlagBit(8192, true) || isSwipeLeft() || isSwipeLeft2()) {
                    if (!player.inBattle) {
                        stopAutoActions();
                        if (player.isLocked()) {
                            return;
                        }
                        if (isDirectionHeld(8192)) {
                            refreshPanels();
                        } else {
                            moveLeft(32 - player.offsetX);
                        }
                    }
                } else if (hasFlagBit(16384, true) || isSwipeRight() || isSwipeRight2()) {
                    if (!player.inBattle) {
                        stopAutoActions();
                        if (player.isLocked()) {
                            return;
                        }
                        if (isDirectionHeld(16384)) {
                            applyPlayerTarget();
                        } else {
                            moveRight(32 - player.offsetX);
                        }
                    }
                } else if (hasFlagBit(32768, true) || isSwipeDown() || isSwipeDown2()) {
                    if (!player.inBattle) {
                        stopAutoActions();
                        if (player.isLocked()) {
                            return;
                        }
                        if (isDirectionHeld(32768)) {
                            refreshNpcs();
                        } else {
                            moveDown(32 - player.offsetX);
                        }
                    }
                } else if (hasFlag(131072) || hitTest(layoutXf + cameraX, menuY + cameraY, defaultListCount, defaultPageSize, false)) {
                    enterArenaState();
                    if (battleMode == 0) {
                        battleMode = 1;
                    } else if (guideTarget == 0) {
                        guideTarget = 1;
                    } else if (idleLevel == 0) {
                        idleLevel = 1;
                    }
                } else if (hasFlag(262144)) {
                    if (!MainCanvas.inDungeon && !MainCanvas.inTeamDungeon) {
                        if (getHero().getLevel() >= 20) {
                            // From level 20 the exit goes through the leaving panel, as the menu's 离开游戏 does.
                            initHideTask();
                        } else {
                            showPrompt(7, 0, "\u662f\u5426\u9000\u51fa\u6e38\u620f?");
                        }
                    } else {
                        leaveDungeon();
                    }
                } else if (isButtonSetTouched() || hasFlag(65536)) {
                    interactNearby();
                } else if (hasFlag(1) || hitTest(bagBtnX + cameraX, bagBtnY + cameraY, defaultListCount, defaultPageSize, false)) {
                    if (quickBarPage == 0) {
                        quickBarPage = 1;
                    } else {
                        quickBarPage = 0;
                    }
                } else if (hasFlag(2)) {
                    useItem(1);
                } else if (hasFlag(1024)) {
                    showMainScreen();
                } else if (hasFlag(2048)) {
                    enterMapState();
                } else if (patrolGuideActive && player.guideFlags[6]) {
                    if (currentMission.currentMapId == 1) {
                        patrolGuideActive = false;
                        player.guideFlags[6] = false;
                        sendSetting((byte) 25, 0);
                    } else if (!inTransit) {
                        if (player.isWalking() && !player.hasArrived()) {
                            return;
                        }
                        // Picks two distinct reachable tiles and walks back and forth between them.
                        if (autoPathPoints == null) {
                            autoPathPoints = new int[4];
                            // The first patrol point is the player's tile when reachable, else a
                            // random tile at least 4 tiles from the map edge (range 4 to size-5).
                            // The loops run until they find a tile that is both reachable and
                            // walkable, so a map with none would never end them.
                            if (!currentMission.hasMapInfoAt(player.tileX, player.tileY)) {
                                autoPathPoints[0] = player.tileX;
                                autoPathPoints[1] = player.tileY;
                            } else {
                                do {
                                    autoPathPoints[0] = Tools.random(currentMission.mapWidth - 8) + 4;
                                    autoPathPoints[1] = Tools.random(currentMission.mapHeight - 8) + 4;
                                } while (currentMission.hasMapInfoAt(autoPathPoints[0], autoPathPoints[1]) || !currentMission.isWalkable(autoPathPoints[0], autoPathPoints[1]));
                            }
                            do {
                                autoPathPoints[2] = Tools.random(currentMission.mapWidth - 8) + 4;
                                autoPathPoints[3] = Tools.random(currentMission.mapHeight - 8) + 4;
                            } while (currentMission.hasMapInfoAt(autoPathPoints[2], autoPathPoints[3]) || !currentMission.isWalkable(autoPathPoints[2], autoPathPoints[3]));
                            // Redraws the second point until it differs from the first, but unlike
                            // the loop above this one does not recheck walkability.
                            while (autoPathPoints[0] == autoPathPoints[2] && autoPathPoints[1] == autoPathPoints[3]) {
                                autoPathPoints[2] = Tools.random(currentMission.mapWidth - 8) + 4;
                                autoPathPoints[3] = Tools.random(currentMission.mapHeight - 8) + 4;
                            }
                        }
                        // patrolLeg alternates 0/1 so each finished walk heads to the other point.
                        if (patrolLeg == 0) {
                            navigateTo(currentMission.currentMapId, autoPathPoints[2], autoPathPoints[3]);
                            patrolLeg = 1;
                        } else if (patrolLeg == 1) {
                            navigateTo(currentMission.currentMapId, autoPathPoints[0], autoPathPoints[1]);
                            patrolLeg = 0;
                        }
                    }
                } else if (hitTest(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, true)) {
                    // Touches in the bottom-left 159x159 area are ignored for walking.
                    if (hitTest(0, MainCanvas.offsetY * 2 + 327, 159, 159, true)) {
                        return;
                    }
                    if (!player.inBattle) {
                        int viewTileX = currentMission.getCameraX();
                        int touchTileX = connection.getTouchX2() / 32 + viewTileX;
                        int viewTileY = currentMission.getCameraY();
                        int touchTileY = connection.getTouchY2() / 32 + viewTileY;
                        navigateTo(currentMission.currentMapId, touchTileX, touchTileY);
                        // Also checks the two tiles below the touch, so tapping a sprite's upper
                        // body still finds an NPC standing lower.
                        NpcSprite2 npc = findMarker(touchTileX, touchTileY);
                        if (npc == null) {
                            npc = findMarker(touchTileX, touchTileY + 1);
                        }
                        if (npc == null) {
                            npc = findMarker(touchTileX, touchTileY + 2);
                        }
                        if (npc != null) {
                            autoMove = true;
                            autoPathX = npc.tileX;
                            autoPathY = npc.tileY;
                        } else {
                            autoMove = false;
                        }
                        connection.resetTouchHit();
                        // Clears the touch so the same press doesn't trigger another walk next
                        // frame.
                        TouchKeyView.pressX = -1000;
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
        player.facing = 8;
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
            if (step > 0 && (hasMarkerAt(player.tileX, player.tileY + step) || !currentMission.isWalkable(player.tileX, player.tileY + step))) {
                applyMoveInput();
                // Stops one tile short of the blocked tile, at the top of the last free tile. E.g.
                // tileY 5, offsetY 0, blocked at step 2: start 160, moved = 6*32 - 160 = 32.
                moved = (player.tileY + step - 1) * 32 - start;
                break;
            }
            if (step > 0) {
                NpcSprite portal = findPortalAt(player.tileX, player.tileY + step);
                if (portal != null) {
                    sendBufferRequest58(portal.id);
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
            sendPlayerAction(8, tilesWalked);
        }
        if (moved != 0) {
            player.queueStep(8, moved);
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
        player.facing = 4;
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
            if (step < 0 && (hasMarkerAt(player.tileX + step, player.tileY) || !currentMission.isWalkable(player.tileX + step, player.tileY))) {
                applyMoveInput();
                // Stops at the left edge of the tile just right of the blocked tile, mirroring the
                // upward case.
                moved = start - (player.tileX + step + 1) * 32;
                break;
            }
            if (step < 0) {
                tilesWalked = -step;
                NpcSprite portal = findPortalAt(player.tileX + step, player.tileY);
                if (portal != null) {
                    sendBufferRequest58(portal.id);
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
            sendPlayerAction(4, tilesWalked);
        }
        if (moved != 0) {
            player.queueStep(4, moved);
        }
    }

    private void onNpcStateUpdate(PacketReader packet) {
        int npcId = packet.readInt();
        byte state = packet.readByte();
        NpcSprite2 npc = findNpcById(npcId);
        if (npc != null) {
            npc.setMark(state);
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
            if (hitTest(MainCanvas.screenWidth - 66 - 60, footHeight - arrowImage.getHeight(), arrowImage.getWidth() + 20, arrowImage.getHeight(), false)) {
                footHeight = Tools.screenBottom;
            }
        } else if (hitTest(MainCanvas.screenWidth - 66 - 60, footHeight - arrowImage.getHeight(), arrowImage.getWidth() + 20, arrowImage.getHeight(), false)) {
            footHeight = footImage.getHeight();
        }
        return false;
    }

    private void moveRight(int distance) {
        player.facing = 6;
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
            if (step > 0 && (hasMarkerAt(player.tileX + step, player.tileY) || !currentMission.isWalkable(player.tileX + step, player.tileY))) {
                applyMoveInput();
                // Stops at the left edge of the last free tile before the blocked one.
                moved = (player.tileX + step - 1) * 32 - start;
                break;
            }
            if (step > 0) {
                NpcSprite portal = findPortalAt(player.tileX + step, player.tileY);
                if (portal != null) {
                    sendBufferRequest58(portal.id);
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
            sendPlayerAction(6, tilesWalked);
        }
        if (moved != 0) {
            player.queueStep(6, moved);
        }
    }

    private void onAllianceDefenseInvite(PacketReader packet) {
        showPrompt(10, packet.readShort(),
                "\u60a8\u7684\u76df\u53cb" + packet.readString()
                + "\u5e2e\u6d3e\u9080\u8bf7\u672c\u5e2e\u534f\u52a9\u9632\u5b88\u672c\u5468\u7684\u6d77\u5916\u4ed9\u5883\u4e4b\u6218\u3002");
    }

    private boolean isCornerMenuTouched() {
        return hitTest(MainCanvas.screenWidth - 66, 0, footImage.getWidth(), footImage.getHeight() - 20, false);
    }

    private void removeNpc(int npcId) {
        Tools.log("ge recv remove NPC !!!");
        int index = 0;
        while (true) {
            if (index >= npcCount) {
                index = -1;
                break;
            }
            if (effects[index].npcId == npcId) {
                break;
            }
            index++;
        }
        if (index != -1) {
            effects[index] = null;
            // Shifts the rest down to keep effects packed in slots 0..npcCount-1, which the index
            // loops here rely on; an unknown id changes nothing.
            for (; index < npcCount - 1; index++) {
                effects[index] = effects[index + 1];
            }
            if (effects[npcCount - 1] != null) {
                effects[npcCount - 1] = null;
            }
            npcCount--;
        }
    }

    private void onOpenPanel(PacketReader packet) {
        switch (packet.readByte()) {
            case 1:
                ActivityPage.open();
                break;
            case 2:
                BadgePage.open();
                break;
            case 3:
                DailyRewardPanel.open();
                break;
            default:
                break;
        }
    }

    private boolean isPetAvatarTouched() {
        boolean touched = false;
        if (MainCanvas.layoutMode == 0) {
            touched = hitTest(0, 58, 119, 60, false);
        } else if (MainCanvas.layoutMode == 1) {
            touched = hitTest(0, 43, 85, 43, false);
        }
        return touched;
    }

    private NpcSprite2 findNpcById(int npcId) {
        for (int i = 0; i < npcCount; i++) {
            if (effects[i].npcId == npcId) {
                return effects[i];
            }
        }
        return null;
    }

    private void onTileMapPacket(PacketReader packet) {
        TileMap.readEntities(packet);
    }

    private boolean isRoleAvatarTouched() {
        boolean touched = false;
        if (MainCanvas.layoutMode == 0) {
            touched = hitTest(0, 0, 119, 60, false);
        } else if (MainCanvas.layoutMode == 1) {
            touched = hitTest(0, 0, 85, 43, false);
        }
        return touched;
    }

    // Portals and the monsters on the map are the map objects in flags (tile actionIndex, direction).
    private NpcSprite findPortalAt(int tileX, int tileY) {
        for (int i = 0; i < itemCount; i++) {
            if (flags[i].actionIndex == tileX && flags[i].direction == tileY) {
                return flags[i];
            }
        }
        return null;
    }

    private void removePortal(int portalId) {
        int index = 0;
        while (true) {
            if (index >= itemCount) {
                index = -1;
                break;
            }
            if (flags[index].id == portalId) {
                break;
            }
            index++;
        }
        if (index != -1) {
            flags[index] = null;
            for (; index < itemCount - 1; index++) {
                flags[index] = flags[index + 1];
            }
            // Clears the last slot, which now holds a duplicate after the shift.
            flags[itemCount - 1] = null;
            itemCount--;
        }
    }

    private void recvActorAdd(PacketReader packet) {
        if (currentMission != null) {
            currentMission.readEntity(packet);
        }
    }

    private boolean isBagButton2Touched() {
        return hitTest(cameraX + cameraOffsetX, cameraY + bagBtn2Y, defaultListCount, defaultPageSize, false);
    }

    // The main menu's pop-up list (mapState 1: drawn and read over the menu grid) is open.
    private boolean isPopupOpen() {
        return mapState == 1;
    }

    // The main menu's open pop-up list is closed before another opens.
    private void closeMenus() {
        mapState = 0;
    }

    // Quick action 17 (自动寻路 in the key settings): asks for the find-path list (87, the request that
    // requestBlackList sends); its answer opens it in the task panel (state 5).
    private void openSystemHelp() {
        requestBlackList();
    }

    // Auto seek ends (Role.resetRole): the walk to its target stops, as a target of 0 stops it.
    public void resetState() {
        autoMove = false;
    }

    // A skill's tab in the skill lists: the category that PetPanel gives the same skill ids.
    public int getSkillCategory(int skillId) {
        return PetPanel.getSkillCategory(skillId);
    }

    // Packet 46: the server runs a main-menu action (its first byte, as handleMenuAction reads it).
    private void handleMenuAction(PacketReader reader) {
        handleMenuAction(reader.readByte());
    }

    // Missiles in flight over the map; each is drawn on its tile while the camera shows it.
    private Projectile[] projectiles;

    private void drawMissiles(CanvasGraphics g) {
        for (int i = 0; projectiles != null && i < projectiles.length; i++) {
            Projectile p = projectiles[i];
            if (p != null && currentMission.isVisible(p.tileX, p.tileY)) {
                g.drawImage(p.picture, (p.tileX - currentMission.getCameraX()) * 32 - currentMission.offsetX,
                        (p.tileY - currentMission.getCameraY()) * 32 - currentMission.offsetY, 0);
            }
        }
    }

    private void handleMenuAction(int action) {
        switch (action) {
            case 4:
                setPendingParam(0);
                showMessage("读取数据中...", true);
                break;
            case 5:
                clearSelection();
                break;
            case 6:
                // Using a potion from the menu starts its cooldown at zero.
                usePotion(0);
                hpPotionCooling = true;
                hpPotionTimer = 0;
                break;
            case 7:
                usePotion(1);
                mpPotionCooling = true;
                mpPotionTimer = 0;
                break;
            case 8:
                initStepController();
                break;
            case 9:
                enterTaskState();
                break;
            case 10:
                enterMapState();
                break;
            case 11:
                enterWorldMap();
                break;
            case 12:
                if (player.hasChain()) {
                    queueMessage("不能创建队伍");
                    break;
                }
                sendByteOne29();
                break;
            case 13:
                if (getHero().hasChain()) {
                    showPrompt(3, 0, "确认要离开队伍吗?");
                    break;
                }
                queueMessage("您不在队伍中");
                break;
            case 14:
                // With auto-attack on, idle level 1 is raised to 2. Other levels are left
                // unchanged.
                setupTeamMenu();
                if (autoAttack && idleLevel == 1) {
                    idleLevel = 2;
                }
                break;
            case 15:
                enterNpcDialog();
                break;
            case 16:
                {
                    closeMenus();
                    selectedCell = 3;
                    // the popup grid is four cells wide and centred on the screen
                    int left = MainCanvas.screenWidth - (bottomY << 2) >> 1;
                    int top = cellOriginY;
                    String[] items = {GameConstants.menuItemNames[17], GameConstants.menuItemNames[28], GameConstants.menuItemNames[20], GameConstants.menuItemNames[36], GameConstants.menuItemNames[35]};
                    // Cells run down columns, so selectedCell/4 is the column and selectedCell%4
                    // is the row.
                    int x = selectedCell / 4 * bottomY + left;
                    int y = selectedCell % 4 * cellHeight2 + top;
                    popupMode = 1;
                    // Menus for cells in the bottom row open above the cell, and all others open
                    // below. With selectedCell 3, x is the grid's left edge and y is 3*75+98 =
                    // 323. Because 3%4 is 3, the menu is placed 5 item heights above 323.
                    int menuY = selectedCell % 4 != 3 ? y + cellHeight2 : y - items.length * PopupMenu.itemHeight;
                    PopupMenu.getInstance().show(x, menuY, items, false);
                    break;
                }
            case 17:
                openSystemHelp();
                break;
            case 18:
                sendEmpty42();
                // If auto mode is already running, this stops it. Otherwise it sets auto flag 5's
                // neighbour flag 6, tells the server with command 25, and starts auto fighting.
                break;
            case 19:
                if (player.autoSeek) {
                    player.resetRole();
                    break;
                }
                player.uiFlags[6] = true;
                sendSetting((byte) 25, 1);
                confirmTransfer(true);
                break;
            default:
                break;
        }
    }

    private void recvActorRemove(PacketReader packet) {
        if (currentMission != null) {
            currentMission.removeEntity(packet);
        }
    }

    private boolean isFirstButtonTouched() {
        return hitTest(cameraX + cameraOffsetX, cameraY + firstY, defaultListCount, defaultPageSize, false);
    }

    /**
     * Returns -1 when no entry among the first cityCount has this id.
     */
    private int findDialogIndex(int id) {
        for (int i = 0; i < cityCount; i++) {
            if (buffList[i].left == id) return i;
        }
        return -1;
    }

    private void recvActorUpdate(PacketReader packet) {
        if (currentMission != null) {
            currentMission.updateEntity(packet);
        }
    }

    // The HUD's auto-attack switch (button 20) is offered while no pop-up list covers the world,
    // as updateInput reads the HUD's buttons only then; isArenaOpen is the same test for its draw.
    private boolean isAutoAttackEnabled() {
        return !isPopupOpen();
    }

    private boolean isArenaOpen() {
        return isAutoAttackEnabled();
    }

    private boolean isBagIconTouched() {
        return hitTest(cameraX + layoutZero, cameraY + bagIconX, defaultListCount, defaultPageSize, false);
    }

    /**
     * The leading byte is read only to advance the reader to the text.
     */
    private void recvNotice(PacketReader packet) {
        packet.readByte();
        showNotice(packet.readString());
    }

    private boolean isSkillTouched() {
        return hitTest(cameraX + layoutZeroB, cameraY + flagMask, defaultListCount, defaultPageSize, false);
    }

    /**
     * The list holds at most 50 entries. extra is the number about to be added.
     */
    private boolean isFriendListFull(int extra) {
        return actorCount + extra > 50;
    }

    /**
     * This shifts later entries down by one and clears the freed tail slot, so the list stays
     * packed in order. index must be in 0..actorCount-1, and actorCount must be at least 1.
     */
    private void removeFriendAt(int index) {
        for (int i = index; i < actorCount - 1; i++) {
            actors[i] = actors[i + 1];
        }
        actors[actorCount - 1] = null;
        actorCount--;
    }

    private void showAddFriendResult(PacketReader packet) {
        int result = packet.readByte();
        if (result == 1) {
            queueMessage("添加好友成功");
        } else {
            queueMessage("添加好友失败");
        }
    }

    private boolean isTaskTouched() {
        return hitTest(cameraX + layoutXj, cameraY + layoutXk, defaultListCount, defaultPageSize, false);
    }

    /**
     * The removed entry is held before removeFriendAt shifts the array, so its chain can still be
     * read. Chain entries are dispatched starting from index 1, and entry 0 is skipped. An unknown
     * id does nothing.
     */
    private void removeFriendById(int friendId) {
        int index = -1;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].getId() == friendId) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            RoleSprite friend = actors[index];
            removeFriendAt(index);
            if (friend.hasChain() && friend.isLinked()) {
                SlotList chain = friend.chain;
                int count = chain.count;
                for (int i = 1; i < count; i++) {
                    removeActor(chain.entries[i]);
                }
            }
        }
    }

    private void showBlacklistResult(PacketReader packet) {
        int result = packet.readByte();
        if (result == 1) {
            queueMessage("添加黑名单成功");
        } else {
            queueMessage("添加黑名单失败");
        }
    }

    private boolean isBottomButtonTouched() {
        return hitTest(cameraX + cameraOffsetX, cameraY + layoutYc, defaultListCount, defaultPageSize, false);
    }

    private RoleSprite findFriendById(int friendId) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].roleId == friendId) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * A friend added (111): one row as the friend list (42) reads it, put into the open friend
     * list.
     */
    private void relayBuddyEventB(PacketReader packet) {
        FriendEntry e = new FriendEntry();
        e.id = packet.readInt();
        e.name = packet.readString();
        e.location = packet.readShort();
        e.status = packet.readNumber();
        e.role = packet.readNumber();
        if (dialogScreen != null && screenMode == 19) {
            dialogScreen.addEntry(e);
        }
    }

    /** The open list anew (110): read as the list itself is, into the open list. */
    private void dispatchAiEvent(PacketReader packet) {
        if (dialogScreen != null) {
            dialogScreen.loadFromPacket(packet);
        }
    }

    /** A friend removed (112): the player's id; the open friend list drops its row. */
    private void relayBuddyEventC(PacketReader packet) {
        int id = packet.readInt();
        if (dialogScreen != null && screenMode == 19) {
            dialogScreen.removeEntryById(id);
        }
    }

    /** A listed player's place and online state (113): id, place, state; the open list shows them. */
    private void relayBuddyEventD(PacketReader packet) {
        int id = packet.readInt();
        short location = packet.readShort();
        byte status = packet.readNumber();
        if (dialogScreen != null) {
            dialogScreen.updateEntry(id, location, status);
        }
    }

    private void showFriendStatusChange(PacketReader packet) {
        int roleId = packet.readInt();
        String name = packet.readString();
        int online = packet.readByte();
        boolean isOnline = (online == 1);
        if (battlePanel != null) {
            if (MainCanvas.isQQHall) {
                battlePanel.sendChatMessage(0, roleId, name, "您的好友" + name + (isOnline ? "上线了。" : "下线了。"), false, -1, false, true);
            } else {
                battlePanel.sendChatMessageSimple(0, roleId, name, "您的好友" + name + (isOnline ? "上线了。" : "下线了。"), false, true);
            }
        }
    }

    // The leave button beside the menu button (530, 414), which a dungeon offers.
    private boolean isLeaveTouched() {
        return hitTest(cameraX + menuButtonX2, cameraY + layoutYd, defaultListCount, defaultPageSize, false);
    }

    // Leaving the dungeon (or the team's) ends its flags, so the back key's exit prompt applies again.
    private void leaveDungeon() {
        MainCanvas.inDungeon = false;
        MainCanvas.inTeamDungeon = false;
    }

    void pushNavigation(int value) {
        navigationStack.push(new Integer(value));
    }

    // Restores the screen saved by pushNavigation; with none saved, the world (state 0).
    private void returnToPreviousScreen() {
        screenMode = navigationStack.empty() ? 0 : (Integer) navigationStack.pop();
    }

    private void recvBufMail(PacketReader packet) {
        Tools.logDebug("<GameEngine>recvBufMail:");
        byte count = packet.readByte();
        for (int i = 0; i < count; i++) {
            int friendId = packet.readInt();
            String name = packet.readString();
            String title = packet.readString();
            byte faction = packet.readByte();
            byte level = packet.readByte();
            byte classId = packet.readByte();
            byte state = packet.readByte();
            boolean ignoreChat = (packet.readByte() == 1);
            friendPanel.receiveMailRead(friendId, name, title, faction, level, classId, state, ignoreChat);
        }
    }

    private boolean isButtonSetTouched() {
        return hitTest(iconH, iconY, buttonSetA.getWidth(), buttonSetA.getWidth(), false);
    }

    /**
     * The state is switched before the panel is built, so the panel is updated in state 23 from
     * the next frame on.
     */
    private void openServerScreen(int mode) {
        screenMode = 23;
        battleScreen2 = new SettingsPanel(this, mode);
    }

    /**
     * The mail panel is created here on demand. recvNewMail and recvBufMail use it without a null
     * check, so they depend on it already existing.
     */
    private void recvMailInfo(PacketReader packet) {
        int roleId = packet.readInt();
        String name = packet.readString();
        String title = packet.readString();
        byte classId = packet.readByte();
        byte level = packet.readByte();
        byte faction = packet.readByte();
        byte state = packet.readByte();
        boolean ignoreChat = (packet.readByte() == 1);
        if (friendPanel == null) {
            friendPanel = new MailSystem(this);
        }
        friendPanel.receiveMailRead(roleId, name, title, classId, level, faction, state, ignoreChat);
    }

    // true for clients older than version 17, or when the override is set
    private boolean isLegacyFeatureEnabled() {
        return Float.valueOf(MainCanvas.clientVersion) < 17L && !extrasUnlocked || extrasUnlocked;
    }

    /**
     * The percentages use integer division and are truncated. For example, 45 of 200 HP gives 22,
     * which is below a threshold of 25. maxHp and maxMp, and the pet's maxima, must be non-zero,
     * or the division throws.
     */
    private void checkAutoPotions() {
        int hpPercent = player.hp * 100 / player.maxHp;
        int mpPercent = player.mp * 100 / player.maxMp;
        if (AutoSettingPanel.autoUseHpPotion && hpPercent < AutoSettingPanel.playerHpLimit) {
            usePotion(0);
        }
        if (AutoSettingPanel.autoUseMpPotion && mpPercent < AutoSettingPanel.playerMpLimit) {
            usePotion(1);
        }
        // Low pet HP or MP uses the same potion kinds (0 and 1) as the player. Both the player
        // check and the pet check can fire in one call.
        int petIndex = player.getBattlePetIndex();
        if (petIndex >= 0) {
            Hero pet = player.getBagItem(petIndex);
            int petHpPercent = pet.power * 100 / pet.hp;
            int petMpPercent = pet.mp * 100 / pet.weight;
            if (AutoSettingPanel.autoUsePetHpPotion && petHpPercent < AutoSettingPanel.petHpLimit) {
                usePotion(0);
            }
            if (AutoSettingPanel.autoUsePetMpPotion && petMpPercent < AutoSettingPanel.petMpLimit) {
                usePotion(1);
            }
            // Only when auto flag 5 is set and pet mood is under 70 is item 750 used on the pet,
            // if it is in the bag.
            if (player.uiFlags[5] && pet.loyalty < 70) {
                int itemIndex = player.indexOfItem(750);
                if (itemIndex != -1) {
                    sendThreeBytes25(6, petIndex, itemIndex);
                }
            }
        }
    }

    /**
     * A step the player takes himself ends the walk to a target, the auto path and auto seek.
     */
    private void stopAutoActions() {
        autoMove = false;
        autoPathPoints = null;
        if (player.autoSeek) {
            player.resetRole();
        }
    }

    /**
     * 一键补血 (kind 0) and 一键补蓝 (kind 1): uses the first drug of the kind in the bag, as the bag's
     * 使用 does (15 sub 1). Drugs are item type 14 (health) and 16 (mana), the type byte of their
     * item record.
     */
    void usePotion(int kind) {
        for (int slot = 0; slot < player.packageLevel * 18 + 54; slot++) {
            Item item = player.getPackItem(slot);
            if (item != null && getItemInfo(item.itemId).level == (kind == 0 ? 14 : 16)) {
                sendWalk(slot, 0, 0, 1);
                return;
            }
        }
    }

    /**
     * The length argument is the number of bytes written into sendBuffer. It is 2 for a short
     * here, 4 for an int, and 0 when the request carries no data.
     */
    private void sendBufferRequest12(int val) {
        Tools.writeShort(sendBuffer, 0, val);
        connection.sendPacket(12, sendBuffer, 2);
    }

    private void recvNewMail(PacketReader packet) {
        int roleId = packet.readInt();
        String name = packet.readString();
        String title = packet.readString();
        byte classId = packet.readByte();
        byte level = packet.readByte();
        byte faction = packet.readByte();
        byte state = packet.readByte();
        friendPanel.addMail(roleId, name, title, classId, level, faction, state, false);
    }

    private void requestBag() {
        connection.sendPacket(7, sendBuffer, 0);
    }

    private void sendBufferRequest34(int val) {
        Tools.writeInt(sendBuffer, 0, val);
        connection.sendPacket(34, sendBuffer, 4);
    }

    /**
     * On success, type 0 resets the warehouse slot and any other type fills it from the packet. On
     * failure, one more byte is read, and a value of 0 shows the bag-full message in an open shop.
     */
    private void recvBagUpdate(PacketReader packet) {
        int result = packet.readByte();
        if (result == 1) {
            int type = packet.readByte();
            if (type == 0) {
                player.resetWarehouseSlot(packet.readByte());
            } else {
                byte index = packet.readByte();
                short item = packet.readShort();
                byte count = packet.readByte();
                byte look = packet.readByte();
                int owner = packet.readInt();
                player.setWarehouseSlot(index, item, count, look, owner);
                if (chatManager != null) {
                    chatManager.queryItem(index, 400);
                }
            }
        } else if (packet.readByte() == 0 && chatManager != null) {
            chatManager.showMessage("您的包裹已满。");
        }
    }

    private void requestTask() {
        connection.sendPacket(47, sendBuffer, 0);
    }

    private void sendBufferRequest58(int val) {
        Tools.writeShort(sendBuffer, 0, val);
        connection.sendPacket(58, sendBuffer, 2);
    }

    /**
     * Text content is present only for type 0. For other types the handler receives null. The
     * reply goes to the battle panel's shop in state 12, and to the open shop otherwise.
     */
    private void recvShopResponse(PacketReader packet) {
        String content = null;
        byte type = packet.readByte();
        byte result = packet.readByte();
        if (type == 0) {
            content = packet.readString();
        }
        if (screenMode == 12) {
            ShopPanel recordPanel = battlePanel.getPShop();
            if (recordPanel != null) {
                recordPanel.onAction(type, result, content);
            }
        } else if (chatManager != null) {
            chatManager.onAction(type, result, content);
        }
    }

    private void requestRank() {
        connection.sendPacket(24, sendBuffer, 0);
    }

    private void requestPetInfo(int val) {
        sendBuffer[0] = (byte) val;
        connection.sendPacket(114, sendBuffer, 1);
    }

    /**
     * The fields are read in wire order, and each guard returns before the next read. The result
     * byte must be 1, the slot must be in 0..5, the reference index must be non-zero, and at least
     * 8 bytes must remain. After that, a flag of 0 means equipment data follows and any other
     * value means hero data follows.
     */
    private void recvItemDetail(PacketReader packet) {
        if (packet.readByte() != 1) return;
        byte type = packet.readByte();
        int ownerId = packet.readInt();
        byte slot = packet.readByte();
        if (slot < 0 || slot > 5) return;
        short refIdx = packet.readShort();
        if (refIdx == 0) return;
        if (packet.available() < 8) return;
        byte flag = packet.readByte();
        // For type 0, the item belongs to another owner's shop or to the player's own warehouse.
        // Any other type builds a fresh Slot, which is shown through the battle panel.
        if (type == 0) {
            if (ownerId != 0 && ownerId != player.getId()) {
                if (screenMode == 12) {
                    ShopPanel recordPanel = battlePanel.getPShop();
                    if (recordPanel != null) {
                        if (flag == 0) {
                            Item eq = recordPanel.getItem(slot);
                            // Two bytes are skipped before the equipment body on every equipment
                            // path, so the reader lines up with readEquipInto.
                            packet.skip(2);
                            readItem(eq, packet);
                        } else {
                            Hero pet = recordPanel.getPetAt(slot);
                            readBankPet(pet, packet);
                            if (pet != null) pet.ready = true;
                        }
                    }
                } else if (chatManager != null && chatManager.getShopType() == ownerId) {
                    if (flag == 0) {
                        Item eq = chatManager.getItem(slot);
                        if (eq != null) {
                            packet.skip(2);
                            readItem(eq, packet);
                        }
                    } else {
                        Hero pet = chatManager.getPetAt(slot);
                        if (pet != null) {
                            readBankPet(pet, packet);
                            pet.ready = true;
                        }
                    }
                }
            } else {
                Slot slotInfo = player.getWarehouseSlot(slot);
                if (flag == 0) {
                    Item eq = slotInfo.owner;
                    packet.skip(2);
                    readItem(eq, packet);
                } else {
                    Hero hero = slotInfo.icon;
                    readBankPet(hero, packet);
                    if (hero != null) hero.ready = true;
                }
            }
        } else {
            Slot slotInfo = new Slot(refIdx);
            slotInfo.flag = (byte) flag;
            if (flag == 0) {
                slotInfo.owner = new Item(refIdx);
                packet.skip(2);
                readItem(slotInfo.owner, packet);
            } else {
                slotInfo.icon = new Hero(refIdx);
                // A new hero takes base stats from the template for refIdx first. readHeroInto
                // then overwrites them with the values sent.
                NpcData template = findItemSlot(refIdx);
                slotInfo.icon.setStats(template);
                readBankPet(slotInfo.icon, packet);
                slotInfo.icon.ready = true;
            }
            battlePanel.showSlotInfo(ownerId, slot, slotInfo);
        }
    }

    private void requestItems() {
        connection.sendPacket(37, sendBuffer, 0);
    }

    /**
     * The owner id and name are read so that the reader reaches the slot byte. Only the slot is
     * used.
     */
    private void recvMyItemInfo(PacketReader packet) {
        int ownerId = packet.readInt();
        String ownerName = packet.readString();
        byte slot = packet.readByte();
        player.clearWarehouseSlot(slot);
    }

    /**
     * Runs once per frame. The frame and tick counters advance and input is polled before any
     * other check, so they move even while paused or while an update download is pending. Any
     * exception is passed to handleError, so one bad frame does not stop the loop.
     */
    // Ends the pause started by the loading-timeout prompt.
    private void resumeGame() {
        paused = false;
    }

    // Pauses the engine while the canvas is put away (MainCanvas.deactivateCanvas); resumeGame ends it.
    public void suspendEngine() {
        paused = true;
    }

    // MainCanvas.resetSession (the settings' restart): the screens are laid out anew.
    public void resetEngine() {
        initLayout();
    }

    // MainCanvas.activateCanvas brings the canvas back and ends that pause.
    public void resumeEngine() {
        resumeGame();
    }

    private void updateFrame() {
        try {
            int index = 0;
            frameCount++;
            tickCount++;
            updateKeys();
            updateTouch();
            // While paused, nothing else is updated. The game resumes only if a resume was
            // requested and the key with mask 262144 is pressed. Both conditions are needed.
            if (paused) {
                if (resumeRequested && hasFlag(262144)) {
                    resumeGame();
                }
            } else if (updateState > 0) {
                TaskStatus status = DownloadManager.getInstance().getStatus(MainCanvas.getInstance().updateTaskId);
                if (updateState == 1) {
                    if (status.state == 2 || status.state == 1) {
                        updateState = 0;
                    }
                } else if (updateState == 2) {
                    if (status.state == 2) {
                        onUpdateFinished();
                        updateState = 0;
                        waitingForUpdate = false;
                        lastRequestTime = System.currentTimeMillis();
                    }
                    if (status.state == 1) {
                        updateState = 0;
                        lastRequestTime = System.currentTimeMillis();
                        waitingForUpdate = false;
                    }
                }
            } else {
                // Most states follow one pattern. When the screen for the state reports finished,
                // the field is cleared and the previous screen is restored. If this order is
                // changed, a finished screen is kept alive, or the return happens while the screen
                // is still in use.
                switch (screenMode) {
                    case 0:
                        if (loadingScreen != null && loadingScreen.isFinished()) {
                            loadingScreen.release();
                            loadingScreen = null;
                            return;
                        }
                        updateInput();
                        break;
                    case 1:
                        flushBuffer();
                        if (activeDialog.handleInput()) {
                            activeDialog.release();
                            activeDialog = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 2:
                        if (battleScreen.update()) {
                            battleScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 3:
                        if (activeMenu != null && activeMenu.runState()) {
                            activeMenu = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 4:
                        flushBuffer();
                        if (chatManager.update()) {
                            chatManager = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 5:
                        if (battleRecorder != null) {
                            battleRecorder.update(false);
                        }
                        break;
                    case 6:
                        updateMain();
                        updateMainExtras();
                        break;
                    case 7:
                        if (bagManager.update()) {
                            bagManager = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 8:
                        if (bagScreen2.handleInput()) {
                            bagScreen2 = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 9:
                        flushBuffer();
                        if (chatWindow.update()) {
                            chatWindow = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 10:
                        if (bangPanel.update()) {
                            bangPanel = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 11:
                        if (bagScreen.handleTaskInput()) {
                            bagScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    // The panel is closed before returning, and its field is kept.
                    case 12:
                        flushBuffer();
                        if (active) {
                            battleRecorder.refresh(worldMapMode);
                        }
                        if (battlePanel.updateInput()) {
                            battlePanel.closePanel();
                            returnToPreviousScreen();
                        }
                        break;
                    case 13:
                        if (modePanel.opened ? modePanel.update() : friendPanel.updateState()) {
                            returnToPreviousScreen();
                        }
                        break;
                    case 14:
                        if (eventHandler.update()) {
                            eventHandler = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 15:
                        if (bookScreen.update()) {
                            bookScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 16:
                        if (guildPanel.update()) {
                            guildPanel = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 17:
                        flushBuffer();
                        if (mailScreen.update()) {
                            returnToPreviousScreen();
                        }
                        break;
                    case 18:
                        flushBuffer();
                        updateMenuSelection();
                        break;
                    // This state returns to the previous screen only if no interact panel is open.
                    // Otherwise the panel stays in front once the list screen is dropped.
                    case 19:
                    case 26:
                        if (dialogScreen != null && dialogScreen.handleInput()) {
                            dialogScreen = null;
                            if (activeMenu == null) {
                                returnToPreviousScreen();
                            }
                        }
                        break;
                    case 20:
                    case 21:
                        flushBuffer();
                        if (dialogScreen != null && dialogScreen.handleInputSimple()) {
                            dialogScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 22:
                        {
                            flushBuffer();
                            handleMenuAction();
                            break;
                        }
                    case 23:
                        flushBuffer();
                        if (battleScreen2.update()) {
                            if (battleScreen2.mode == 0 && restartPending) {
                                connection.resetSession();
                                restartPending = false;
                            }
                            battleScreen2 = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 24:
                        if (exchangeUI != null && exchangeUI.update()) {
                            exchangeUI = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 25:
                        updateMyInfo();
                        break;
                    case 27:
                        onMenuSelect();
                        break;
                    case 28:
                        flushBuffer();
                        if (dialogState.update()) {
                            dialogState = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 29:
                        if (loadScreen.handleInput()) {
                            loadScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    // If there is no map layer, this state falls back to state 0 and leaves
                    // world-map mode, instead of staying on an empty screen.
                    case 30:
                        if (battleRecorder != null) {
                            battleRecorder.update(true);
                            break;
                        }
                        worldMapMode = false;
                        screenMode = 0;
                        break;
                    case 31:
                        if (arenaPanel != null && arenaPanel.update()) {
                            arenaPanel = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 32:
                        flushBuffer();
                        if (listScreen != null && listScreen.update()) {
                            listScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 33:
                        flushBuffer();
                        if (craftScreen != null && craftScreen.handleInput()) {
                            craftScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 34:
                        flushBuffer();
                        if (auctionScreen != null && auctionScreen.update()) {
                            auctionScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 35:
                        if (arenaScreen != null && arenaScreen.update()) {
                            arenaScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 36:
                        if (battleRecorder != null) {
                            battleRecorder.update(true);
                            break;
                        }
                        worldMapMode = false;
                        screenMode = 0;
                        break;
                    case 37:
                        if (exchangeScreen != null && exchangeScreen.handleInput()) {
                            exchangeScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    default:
                        break;
                }
                if (actors != null) {
                    for (; index < actorCount; index++) {
                        if (actors[index].roleId == player.roleId) {
                            if (!active) {
                                currentMission.setCameraPosition(player.tileX, player.tileY, player.offsetX, player.offsetY);
                            }
                        } else if (actors[index] == null) {}
                    }
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
    }

    /**
     * The name, role and faction follow only when the id is positive. Otherwise they are passed as
     * null and 0.
     */
    private void recvMyBang(PacketReader packet) {
        Tools.logDebug("<GameEngine>recvMyBang:");
        int bangId = packet.readInt();
        String bangName = null;
        byte role = 0;
        byte faction = 0;
        if (bangId > 0) {
            bangName = packet.readString();
            role = packet.readByte();
            faction = packet.readByte();
        }
        player.setRoleInfo(bangId, bangName, role, faction);
    }

    /**
     * First-in, first-out. Removing the head shifts every remaining message down by one. An empty
     * queue returns null and changes nothing.
     */
    private String pollMessage() {
        if (messageCount == 0) return null;
        String msg = messageQueue[0];
        int i = 0;
        while (i < messageCount - 1) {
            messageQueue[i] = messageQueue[i + 1];
            i++;
        }
        messageQueue[messageCount - 1] = null;
        messageCount--;
        return msg;
    }

    /**
     * Handles trade packets; the first byte picks the sub-message, and each branch must read
     * exactly the fields the server sent for that mode or later reads go out of step.
     */
    private void onTradeMessage(PacketReader packet) {
        byte mode = packet.readByte();
        if (mode == 1) {
            int userId = packet.readInt();
            String name = packet.readString();
            byte prof = packet.readByte();
            byte level = packet.readByte();
            // A non-zero profession byte marks the requester as an official account rather than a
            // regular player; only the label in the prompt differs.
            if (prof == 0) {
                showPrompt(1, userId, "【[c1]玩家[c0]】【" + name + "," + level + "级】请求和你交易?");
            } else {
                showPrompt(1, userId, "【[c1]官方[c0]】【" + name + "," + level + "级】请求和你交易?");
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
                int userId = packet.readInt();
                String name = packet.readString();
                if (userId != player.roleId) {
                    startTrade(userId, name);
                    break;
                }
            }
            // The trailing byte after the two parties is read only to consume it; the loop may
            // break after the first entry, so the second party's fields may still be unread before
            // this.
            packet.readByte();
        } else if (mode == 5) {
            // A zero flag carries an offer of three count bytes, a level and a type; any other
            // value carries only a trade id.
            if (packet.readByte() == 0) {
                byte lvl = packet.readByte();
                byte kind = packet.readByte();
                byte bagSlot = packet.readByte();
                byte count = packet.readByte();
                short type = packet.readShort();
                if (exchangeUI!=null){
                    // Argument order differs from read order: count is passed last, after type.
                    exchangeUI.setOffer(lvl,kind,bagSlot,type,count);
                   }
            } else {
                int tradeId = packet.readInt();
            if (exchangeUI!=null){
                exchangeUI.setTradeId(tradeId);
               }
            }
        } else if (mode == 6) {
            if (exchangeUI!=null){
                exchangeUI.lock();
               }
        } else if (mode == 7) {
            if (packet.readByte() == 1) {
                queueMessage("交易成功");
            }
            exchangeUI = null;
            updateWaitState();
        }


    }

    // Opens the trade window with the partner; the trade screen (24) shows it until the trade ends.
    private void startTrade(int userId, String name) {
        exchangeUI = new TradeWindow(this);
        exchangeUI.setPartner(userId, name);
        screenMode = 24;
    }

    /**
     * When the panel mode is 1 the whole packet is handed to the chat panel unread; otherwise the
     * first byte is the online flag.
     */
    private void onUserStatus(PacketReader packet) {
        if (this.panelMode == 1) {
            battlePanel.onFriendQuery(packet);
        } else {
            byte online = packet.readByte();
            if (online == 0) {
                queueMessage("用户不在线...");
            } else if (screenMode != 5) {
                screenMode = 14;
                eventHandler = new PlayerInfoPanel(this);
                eventHandler.readPlayerInfo(packet);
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

        boolean tapConfirmed = false;
        for (int k = 0; k < buffList.length; k++) {
            // Each city hit box is 30 by 16 pixels from its x (right) / y (top) offset relative to
            // the origin.
            if (hitTest(ch + buffList[k].right, lv + buffList[k].top, 30, 16, false)) {
                if (currentCityIndex != k) {
                    currentCityIndex = k;
                } else {
                    tapConfirmed = true;
                }
            }
        }

        if (hasFlag(4096) || checkButtonC()) {
            // The second argument to findNearbyIndex selects the search direction (0 left, 1 up,
            // 2 right, 3 down); a negative result means no neighbour, and the selection is left as
            // is.
            int moveTo = findNearbyIndex(currentCityIndex, 1);
            if (moveTo >= 0) {
                currentCityIndex = moveTo;
            }
        } else if (hasFlag(32768) || checkButtonB()) {
            int moveTo = findNearbyIndex(currentCityIndex, 3);
            if (moveTo >= 0) {
                currentCityIndex = moveTo;
            }
        } else if (hasFlag(8192) || checkButtonA()) {
            int moveTo = findNearbyIndex(currentCityIndex, 0);
            if (moveTo >= 0) {
                currentCityIndex = moveTo;
            }
        } else if (hasFlag(16384) || isMenuHit()) {
            int moveTo = findNearbyIndex(currentCityIndex, 2);
            if (moveTo >= 0) {
                currentCityIndex = moveTo;
            }
        } else if (hasFlag(262144)) {
            updateWaitState();
        } else if (tapConfirmed||(hasFlag(131072) || hasFlag(65536) || checkButtonD())) {
            // Both cached pictures are released and nulled before leaving, so this branch assumes
            // both are still set; running it twice would dereference null.
            cachedTitle.release();
            cachedSubtitle.release();
            cachedSubtitle = cachedTitle = null;
            updateWaitState();
            // The -1 coordinates are passed on to navigateTo together with the chosen city's map
            // id.
            navigateTo(buffList[currentCityIndex].left, -1, -1);
        }
    }

    /**
     * A zero count shows a notice only; otherwise the nearby list opens unless screen mode is 5,
     * in which case the rest of the packet is left unread.
     */
    private void onNearbyPlayers(PacketReader packet) {
        byte count = packet.readByte();
        if (count == 0) {
            queueMessage("周围没有人...");
        } else if (screenMode != 5) {
            bagScreen2 = new NearbyPlayerMenu(this);
            screenMode = 8;
            bagScreen2.loadEntries(packet);
        }
    }

    /**
     * Guild packets; most branches create the guild panel lazily and switch to screen mode 16 so
     * the panel is drawn.
     */
    private void onGuildMessage(PacketReader packet) {
        byte id = packet.readByte();
        if (id == 2) {
            cancelWait();
            if (guildPanel == null) {
                guildPanel = new GuildPanel(this);
            }
            guildPanel.onBangList(packet);
            screenMode = 16;
        } else if (id == 7) {
            int iId = packet.readInt();
            String info = packet.readString();
            showPrompt(6, iId, info + "邀请你加入帮派?");
        } else if (id == 8) {
            if (guildPanel == null) {
                guildPanel = new GuildPanel(this);
            }
            guildPanel.onTargetList(packet);
            screenMode = 16;
        } else if (id == 10) {
            cancelWait();
            if (guildPanel == null) {
                guildPanel = new GuildPanel(this);
            }
            guildPanel.onMemberList(packet);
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
            cancelWait();
            byte retCode = packet.readByte();
            // A return code other than 1 leaves the rest of the packet unread and the screen
            // unchanged.
            if (retCode == 1) {
                if (guildPanel == null) {
                    guildPanel = new GuildPanel(this);
                }
                guildPanel.onBangInfo(packet);
                screenMode = 16;
            }
        } else if (id == 14) {
            byte retCode = packet.readByte();
            if (retCode == 1) {
                if (guildPanel == null) {
                    guildPanel = new GuildPanel(this);
                }
                guildPanel.onBangDetail(packet);
                screenMode = 16;
            }
        } else if (id == 19) {
            if (guildPanel == null) {
                guildPanel = new GuildPanel(this);
            }
            guildPanel.onTipResult(packet);
        } else if (id == 20) {
            cancelWait();
            if (guildPanel == null) {
                guildPanel = new GuildPanel(this);
            }
            guildPanel.onRankTip(packet);
        } else if (id == 21) {
            // Guild info is only forwarded while the chat screen (mode 12) is showing; otherwise
            // the packet is dropped.
            if (screenMode == 12) {
                battlePanel.onGuildInfo(packet);
            }
        } else if (id == 22) {
            byte state = packet.readByte();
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
            result = hitTest(px + 175, py, 78, 58, false);
        }else if (MainCanvas.layoutMode == 1) {
            result = hitTest(119, 156, 48, 45, false);
        }
        return result;
    }

    private void onSparRequest(PacketReader packet) {
        byte doing = packet.readByte();
        if (doing == 1) {
            int userId = packet.readInt();
            String name = packet.readString();
            showPrompt(2, userId, name + "要求和你切磋,是否同意?");
        }
    }

    private void onMessageText(PacketReader packet) {
        String text = packet.readString();
        queueMessage(text);
    }

    private void onPkRequest(PacketReader packet) {
        int playerId = packet.readInt();
        String playerName = packet.readString();
        showPrompt(8, playerId, playerName + "请求和你PK?");
    }

    private void showInfo(PacketReader packet) {
        String strInfo = packet.readString();
        showTip(strInfo);
    }

    private void showWarning(PacketReader packet) {
        String strInfo = packet.readString();
        showMessage(strInfo);
    }

    /**
     * Chat from the system is queued as a notice and also added to channel 6 of the chat panel;
     * the QQ hall build uses the longer call with extra defaults.
     */
    private void onChatMessage(PacketReader packet) {
        String text = packet.readString();
        boolean toGuild = packet.readByte() == 1;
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
    private void onMapObjectsUpdate(PacketReader packet) {
        byte size = packet.readByte();
        for (int k = 0; k < size; ++k) {
            int id = packet.readInt();
            byte tileX = packet.readByte();
            byte tileY = packet.readByte();
            byte type = packet.readByte();
            boolean hasElements = false;
            byte elemcount = 0;
            if (packet.readByte() == 1) {
                hasElements = true;
                elemcount = packet.readByte();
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
                    int elem = packet.readInt();
                    // The local player is attached to the chain directly instead of being wrapped
                    // in a new weapon sprite.
                    if (elem == player.getId()) {
                        applyRoleUpdate(player);
                        minion.attachTo(player);
                        continue;
                    }

                    WeaponSprite ws = new WeaponSprite(this, elem);
                    insertActor(ws);
                    minion.attachTo(ws);
                }
            }
        }

    }

    /**
     * Moves another sprite by a step; the y value is scaled by 32 to tile units while x is passed
     * as is. The local player's own moves are not echoed back.
     */
    private void onObjectEffect(PacketReader packet) {
        int id = packet.readInt();

        byte xOffset = packet.readByte();
        byte yOffset = packet.readByte();

        if (id != player.getId()) {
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
    private void onEntityMove(PacketReader packet) {
        byte pType = packet.readByte();

        if (pType == 1) {
            int heroId = packet.readInt();
            RoleSprite minion = findFriendById(heroId);
            if (minion != null) {
                minion.createChain();
            }
        } else if (pType == 2) {
            int heroId = packet.readInt();
            int otherId = packet.readInt();
            RoleSprite minion = findFriendById(heroId);
            if (minion != null && minion.hasChain()) {
                RoleSprite minionOther = findFriendById(otherId);
                if (minionOther != null) {
                    byte tileX = packet.readByte();
                    byte tileY = packet.readByte();
                    byte way = packet.readByte();
                    minion.attachTo(minionOther);
                    // The local player's position is driven locally, so server positions for it
                    // are ignored here and in the other branches.
                    if (heroId != player.getId()) {
                        minion.setTileAndChain(tileX, tileY, way);
                    }
                }
            }
        } else if (pType == 3) {
            int heroId = packet.readInt();
            int otherId = packet.readInt();
            byte tileX = packet.readByte();
            byte tileY = packet.readByte();
            byte way = packet.readByte();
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
                        if (heroOther.roleId == heroOther.chain.entries[k].roleId) {
                            RoleSprite previousHead = heroOther.chain.entries[0];
                            heroOther.chain.entries[0] = heroOther;
                            heroOther.chain.entries[k] = previousHead;
                            break;
                        }
                    }
                } else {
                    heroOther.createChain();
                }
            }
        } else if (pType == 4) {
            int heroId = packet.readInt();
            byte tileX = packet.readByte();
            byte tileY = packet.readByte();
            byte way = packet.readByte();
            RoleSprite minion = findFriendById(heroId);
            if (minion != null) {
                if (heroId != player.getId()) {
                    minion.setTileAndChain(tileX, tileY, way);
                }
                minion.clearChain();
            }
            // Clears a pending mount request once the server reports the player's chain cleared.
            if (heroId == player.pendingMountId) {
                player.pendingMountId = 0;
            }
        } else if (pType == 5) {
            int hero = packet.readInt();
            byte tileX = packet.readByte();
            byte tileY = packet.readByte();
            byte way = packet.readByte();
            RoleSprite minion = findFriendById(hero);
            if (minion != null && minion.chain != null) {
                // The previous head is unlinked and this sprite takes slot 0; its old slot, if
                // any, receives the previous head.
                minion.chain.entries[0].linked = false;
                minion.linked = true;
                minion.mountState = 0;
                for (int i = 1; i < minion.chain.count; i++) {
                    if (minion.chain.entries[i].roleId == minion.roleId) {
                        minion.chain.entries[i] = minion.chain.entries[0];
                    }
                }
                minion.chain.entries[0] = minion;
                if (minion.roleId == player.roleId) {
                    // Taking the head of a chain ends the player's in-transit state.
                    inTransit = false;
                }

                minion.setTileAndChain(tileX, tileY, way);
            }
        } else if (pType == 6) {
            int id = packet.readInt();
            int heroId = packet.readInt();
            byte tileX = packet.readByte();
            byte tileY = packet.readByte();
            byte way = packet.readByte();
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
            int id = packet.readInt();
            int subId = packet.readInt();
            byte tileX = packet.readByte();
            byte tileY = packet.readByte();
            byte way = packet.readByte();
            RoleSprite minion = findFriendById(id);
            if (minion != null && minion.hasChain()) {
                RoleSprite minionSub = findFriendById(subId);
                if (minionSub != null) {
                    minion.attachTo(minionSub);
                    if (id != player.getId()) {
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
    private void onEntitySpawn(PacketReader packet) {
        int id = packet.readInt();
        if (id != player.getId()) {
            byte valid = packet.readByte();

            if (valid == 1) {
                byte xx = packet.readByte();
                byte xy = packet.readByte();
                byte dir = packet.readByte();
                updateActor(id, xx, xy, dir);
                if (packet.readByte() == 1) {
                    RoleSprite actor = findFriendById(id);
                    if (actor != null) {
                        actor.createChain();
                        byte elements = packet.readByte();
                        for (int k = 0; k < elements; ++k) {
                            int subId = packet.readInt();
                            WeaponSprite subObj = new WeaponSprite(this, subId);
                            insertActor(subObj);
                            actor.attachTo(subObj);
                        }
                    }
                }
            } else {
                removeFriendById(id);
            }
        }
    }

    private void onGuildOpen(PacketReader packet) {
        cancelWait();
        if (this.panelMode == 0) {
            // The near-player menu opens only once and never over screen mode 5.
            if (screenMode != 5 && bangPanel == null) {
                bangPanel = new NearPlayerMenu(this);
                bangPanel.loadPlayers(packet);
                bangPanel.setMode(0);
                screenMode = 10;
            }
        } else if (this.panelMode == 1) {
            friendPanel.loadHotPacket(packet);
        } else if (this.panelMode == 2) {
            if (guildPanel == null) {
                guildPanel = new GuildPanel(this);
            }
            guildPanel.onNearPlayers(packet);
            screenMode = 16;
        }
    }

    private void onItemNames(PacketReader packet) {
        byte count = packet.readByte();
        for (int k = 0; k < count; ++k) {
            short id = packet.readShort();
            String text = packet.readString();
            player.addTask(id, text);
        }
    }

    private void onServerStrings(PacketReader packet) {
        String text1 = packet.readString();
        String text2 = packet.readString();
        String text3 = packet.readString();
        String text4 = packet.readString();
        String text5 = packet.readString();
        showStageMenu(text1, text2, text3, text4, text5);
    }

    private void onItemEvent(PacketReader packet) {
        byte action = packet.readByte();
        short id = packet.readShort();

        if (action == 0) {
            player.removeTask(id);
        } else if (action == 1) {
            String text = packet.readString();
            player.addTask(id, text);
        } else if (action == 2) {
            player.finishTask(id);
        }
    }

    private void onItemUse(PacketReader packet) {
        byte unk = packet.readByte();
        byte itemPos = packet.readByte();

        short itemId = packet.readShort();
        Item item = null;


        if (itemId != 0) {
            if (unk == 0) {
                item = player.getEquip(itemPos);
            } else {
                item = player.getPackItem(itemPos);
            }

            if (item != null) {
                readItem(item, packet);
            }
        }
    }

    /**
     * Rewinds to the start so the channel byte is read from the beginning of the payload.
     */
    private void onChatPacket(PacketReader packet) {
        packet.seek(0);
        byte cha = packet.readByte();
        int fromId = packet.readInt();
        String fromName = packet.readString();
        String text = packet.readString();
        boolean block = false;
        // The QQ hall build carries two extra trailing bytes: a block flag and an end marker.
        if (MainCanvas.isQQHall) {
            block = packet.readByte() == 1;
            byte endby = packet.readByte();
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

    private void setFightMode(PacketReader packet) {
        fightMode = packet.readByte();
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

    private void onMailQuery(PacketReader packet) {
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
            friendPanel.loadMailPacket(packet);
            screenMode = 13;
        } else {
            dialogScreen = new HotListPanel(this);
            this.screenMode = 19;
            dialogScreen.loadFromPacket(packet);
        }

    }

    private void onMailQueryResult(PacketReader packet) {
        dialogScreen = null;
        dialogScreen = new HotListPanel(this);
        this.screenMode = 20;
        dialogScreen.loadHotMasterPacket(packet);
    }


    /**
     * Returns true only when a direction input is present and the player is idle and not busy. The
     * up input is tested first, and its consumeFlag call runs before any other input is checked.
     */
    private boolean canAct() {
        if (!(hasFlagBit(4096, true) || hasFlag(4096) || isSwipeUp() || isDragUp())) {
            if (hasFlagBit(8192, true) || hasFlag(8192) || isSwipeLeft() || isSwipeLeft2()) {
                return player.isIdle() && !player.isBusy();
            }

            if (hasFlagBit(16384, true) || hasFlag(16384) || isSwipeRight() || isSwipeRight2()) {
                return player.isIdle() && !player.isBusy();
            }

            if (hasFlagBit(32768, true) || hasFlag(32768) || isSwipeDown() || isSwipeDown2()) {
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
        // The next step is worked out once the running one has ended, from where the hero stands.
        if (player.isJumping()) {
            return;
        }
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
                    navigateTo(destMapId, destX, destY);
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
        gotoMissionTarget(step);
    }


    private void onRankQuery(PacketReader packet) {
        dialogScreen = null;
        dialogScreen = new HotListPanel(this);
        this.screenMode = 21;
        dialogScreen.loadHotFuqiPacket(packet);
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
            moveDir = player.facing;

            // A marker on the faced tile sends the facing to the server.
            if (hasMarkerAt(player.tileX + dirX, dirY + player.tileY)) {
                sendSetLevel(player.facing);
            }
        }
    }

    private void onAuctionQuery(PacketReader packet) {
        dialogScreen = null;
        dialogScreen = new HotListPanel(this);
        this.screenMode = 26;
        dialogScreen.loadBlacklist(packet);
    }

    private void refreshTimer() {
        moveUp(player.speed);
    }

    /**
     * NPC positions arrive in 16-per-tile units; posY 37 gives tileY 2 and offsetY 5. The speed
     * byte is sent scaled by 100.
     */
    private void onNpcMove(PacketReader packet) {
        int id = packet.readVarInt();

        NpcSprite2 npc = findNpcById(id);

        if (npc == null) {
            Tools.logDebug("NPC is null");
        }else{
            int posX = packet.readVarInt();
            int posY = packet.readVarInt();
            npc.tileY = (byte) (posY / 16);
            npc.offsetY = (byte) (posY % 16);
            npc.moveDirection = packet.readByte();
            npc.targetSpeed = packet.readVarInt() / 100.0F;
            npc.lastUpdate = System.currentTimeMillis();
            int now;
            // Behind the target, the NPC runs at twice the target speed until expireTime; ahead of
            // it, it stops until then. Distance 32 at speed 2.0 gives 32*100000/200 = 16000 ms.
            if (posX > npc.tileX * 16 + npc.offsetX) {
                now = posX - npc.tileX * 16 - npc.offsetX;
                npc.expireTime = npc.lastUpdate + (long) (now * 1000 * 100 / (npc.targetSpeed * 100.0F));
                npc.speed = npc.targetSpeed * 2.0F;
            } else if (posX < npc.tileX * 16 + npc.offsetX) {
                now = npc.tileX * 16 + npc.offsetX - posX;
                npc.expireTime = npc.lastUpdate + (long) (now * 1000 * 100 / (npc.targetSpeed * 100.0F));
                npc.speed = 0.0F;
            } else {
                npc.speed = npc.targetSpeed;
            }
        }
    }

    // An NPC whose look was just read again is drawn unloaded, so drawNpcSprites loads it anew.
    private void refreshNpc(int npcId) {
        NpcSprite2 npc = findNpcById(npcId);
        if (npc != null) {
            npc.loaded = false;
        }
    }

    private void refreshNpcs() {
        moveDown(player.speed);
    }

    public static void requestItemDef(int itemid) {
        String logPrefix = "<GameEngine>reqItemDef:";
        Tools.logDebug(logPrefix + itemid);
        // Item definition requests carry only the 2-byte id.
        Tools.writeShort(sendBuffer, 0, itemid);
        connection.sendPacket(101, sendBuffer, 2);
    }


    private void onNpcInfo(PacketReader packet) {
        int id = packet.readVarInt();
        NpcSprite2 npc = findNpcById(id);

        if (npc == null) {
            Tools.logDebug("NPC is null");
        }else{
            npc.chatMessage = packet.readText();
            // Old chat lines are cleared before the new message is laid out.
            npc.chatLines = null;
            npc.chatLinesExtra = null;
            npc.layoutChat(npc.chatMessage);
            npc.chatStartTime = System.currentTimeMillis();
            npc.blinkTimer = 0;
        }
    }
    private void refreshPanels() {
        moveLeft(player.speed);
    }

	private void handleMenuAction() {
		if (mapState == 0) {
			// no popup open: the sixteen cells form a 4x4 grid centred horizontally
			int ox = (MainCanvas.screenWidth - (bottomY << 2)) >> 1;
			int oy = cellOriginY;
			int i2 = 0;
			int j2 = 0;
			boolean selected = false;

			// The index runs down each column first: column cell / 4, row cell % 4. Cell 5 is column
			// 1, row 1, and cells 3, 7, 11 and 15 form the bottom row.
			for (int cell = 0; cell < 16; cell++) {
				i2 = cell / 4;
				j2 = cell % 4;
				if (TouchKeyView.consumeTap(i2 * bottomY + ox, j2 * cellHeight2
						+ oy, bottomY, cellHeight2)) {
					selectedIndex2 = cell;
					selected = true;
					break;
				}
			}

			// This flag is tested after the tap scan, so while it is set any tap only updates the
			// wait state and no cell action runs.
			if (hasFlag(262144)) {
				updateWaitState();
				return;
			}
			// Without a tap, either of these two flags still lets the previously stored
			// selectedIndex2 be acted on again.
			if (!selected && !hasFlag(131072) && !hasFlag(65536)) {
				return;
			}

			String[] menuItems = null;
			if (selectedIndex2 == 0) {
				menuItems = (new String[] { GameConstants.menuItemNames[32], GameConstants.menuItemNames[33],
						GameConstants.menuItemNames[40] });
			} else if (selectedIndex2 == 4) {
				clearSelection();
			} else if (selectedIndex2 == 8) {
				enterTaskState();
			} else if (selectedIndex2 == 12) {
				enterMapState();
			} else if (selectedIndex2 == 1) {
				setupTeamMenu();
				if (teamListOpen && idleLevel == 1)
					idleLevel = 2;
			} else if (selectedIndex2 == 5) {
				requestBlackList();
			} else if (selectedIndex2 == 9) {
				updateWaitState();
				sendEmpty42();
			} else if (selectedIndex2 == 13) {
				// The entries written here must number exactly menuOptionCount, since only that
				// many are copied out. bangSkillTypes must hold at least six entries for the
				// largest case.
				if (player.hasRoleId()) {
					if (player.getGuildRank() == 6 || player.getGuildRank() == 4) {
						bangSkillTypes[0] = 5;
						bangSkillTypes[1] = 7;
						bangSkillTypes[2] = 10;
						bangSkillTypes[3] = 21;
						menuOptionCount = 4;
					}else if(player.getGuildRank() == 3)
					{
						bangSkillTypes[0] = 5;
						bangSkillTypes[1] = 7;
						bangSkillTypes[2] = 8;
						bangSkillTypes[3] = 10;
						bangSkillTypes[4] = 21;
						menuOptionCount = 5;
					}
						else if (player.getGuildRank() == 1) {
						bangSkillTypes[0] = 9;
						bangSkillTypes[1] = 5;
						bangSkillTypes[2] = 7;
						bangSkillTypes[3] = 8;
						bangSkillTypes[4] = 21;
						menuOptionCount = 5;

					} else if (player.getGuildRank() == 2) {
						bangSkillTypes[0] = 9;
						bangSkillTypes[1] = 5;
						bangSkillTypes[2] = 7;
						bangSkillTypes[3] = 8;
						bangSkillTypes[4] = 21;
						bangSkillTypes[5] = 10;
						menuOptionCount = 6;
					}
				} else {
					bangSkillTypes[0] = 6;
					menuOptionCount = 1;
				}

				// Each call makes a fresh array sized to the current options, so the tabs never
				// keep entries from an earlier, longer list.
				GuildPanel.tabTypes = new int[menuOptionCount];
				System.arraycopy(bangSkillTypes, 0, GuildPanel.tabTypes, 0,
						menuOptionCount);
				handleBangRequest(0);
			} else if (selectedIndex2 == 2) {
				enterNpcDialog();
			} else if (selectedIndex2 == 6) {
				enterWorldMap();
			} else if (selectedIndex2 == 10) {
				openRoleMenu();
			} else if (selectedIndex2 == 14) {
				enterSettingsState();
			} else if (selectedIndex2 == 3) {
				menuItems = (new String[] { GameConstants.menuItemNames[17],
						GameConstants.menuItemNames[28], GameConstants.menuItemNames[20], GameConstants.menuItemNames[36],GameConstants.menuItemNames[35]});
			} else if (selectedIndex2 == 7) {
				if (MainCanvas.isQQHall || MainCanvas.contactWebMode
						|| MainCanvas.flagP || MainCanvas.emptyLoginMode)
					menuItems = (new String[] { GameConstants.menuItemNames[14] });
				else if (MainCanvas.accountLoginMode||MainCanvas.contactDetail) {
					menuItems = (new String[] { GameConstants.menuItemNames[37], GameConstants.menuItemNames[14] });
				} else if (MainCanvas.contactCsMode) {
					menuItems = (new String[] { GameConstants.menuItemNames[38],
							GameConstants.menuItemNames[14] });
				} else if (MainCanvas.hideHomepage)
					menuItems = (new String[] { GameConstants.menuItemNames[14] });
				else
					menuItems = (new String[] { GameConstants.menuItemNames[29],
							GameConstants.menuItemNames[14] });
			} else if (selectedIndex2 == 11) {
				menuItems = (new String[] { ModePanel.title, GameConstants.menuItemNames[13],
						GameConstants.menuItemNames[18], GameConstants.menuItemNames[39], GameConstants.menuItemNames[30] });
			} else if (selectedIndex2 == 15) {
				requestRewardInfo();
			}
			// Only cells that build a popup list reach this point. The other cells have already
			// switched screens directly above.
			if (menuItems != null) {
				i2 = ox + (selectedIndex2 / 4) * bottomY;
				j2 = (selectedIndex2 % 4) * cellHeight2 + oy;
				Tools.logDebug("ge sy = " + j2 + ", sy1 = " + oy);
				// mapState 1 sends the next call to the else branch, which polls the popup instead
				// of scanning the grid.
				mapState = 1;
				// the bottom row opens its popup upwards
				if (selectedIndex2 % 4 != 3)
					j2 += cellHeight2;
				else
					j2 -= (menuItems.length * PopupMenu.itemHeight);
				Tools.logDebug("ge sy = " + j2 + ", sy1 = " + oy
						+ ", m_menusel = " + selectedIndex2);
				PopupMenu.getInstance().show(i2, j2, menuItems, false);
			}

		} else {
			ClickResult result = PopupMenu.getInstance().getResult(
					connection.heroState);
			// Type 2 is a chosen entry and type 1 is a cancel. Both return to the grid by clearing
			// mapState. Any other type keeps the popup open for the next poll.
			if (result.type == 2) {
				// The meaning of result.value depends on which list was built for this cell above.
				// Each case must match the order of the entries in that list.
				switch (selectedIndex2) {
				case 7:
					// These conditions must be tested in the same order as when the cell 7 list
					// was built, or the entry indices no longer match the entries shown.
					if (MainCanvas.isQQHall || MainCanvas.contactWebMode
							|| MainCanvas.flagP || MainCanvas.emptyLoginMode) {
						if (result.value == 0) {
							Tools.logDebug("----PRESS EXIT GAME !!!");
							// The exit path depends on the hero's level: level 20 and above starts
							// initHideTask, and lower levels return straight to the main screen.
							if (getHero().getLevel() >= 20) {
								initHideTask();
							} else {
								connection.resetToMain();
							}
						}
					} else if (MainCanvas.accountLoginMode) {
						if (result.value == 0) {
							updateWaitState();
							connection.midlet.openAccountCenter();
						} else if (result.value == 1) {
							Tools.logDebug("----PRESS EXIT GAME !!!");
							if (getHero().getLevel() >= 20) {
								initHideTask();
							} else {
								connection.resetToMain();
							}
						}
					} else if (MainCanvas.contactDetail) {
						if (result.value == 0) {
							updateWaitState();
							connection.midlet.openContactHelp();
						} else if (result.value == 1) {
							Tools.logDebug("----PRESS EXIT GAME !!!");
							if (getHero().getLevel() >= 20) {
								initHideTask();
							} else {
								connection.resetToMain();
							}
						}
					} else if (MainCanvas.contactCsMode) {
						if (result.value == 0) {
							updateWaitState();
							connection.midlet.openContactPage();
						} else if (result.value == 1) {
							Tools.logDebug("----PRESS EXIT GAME !!!");
							if (getHero().getLevel() >= 20) {
								initHideTask();
							} else {
								connection.resetToMain();
							}
						}
					} else if (MainCanvas.hideHomepage) {
						if (result.value == 0) {
							Tools.logDebug("----PRESS EXIT GAME !!!");
							if (getHero().getLevel() >= 20) {
								initHideTask();
							} else {
								connection.resetToMain();
							}
						}
					} else {
						if (result.value == 0) {
							updateWaitState();
							connection
									.openUrl("http://wap.game.example");
						} else if (result.value == 1) {
							Tools.logDebug("----PRESS EXIT GAME !!!");
							if (getHero().getLevel() >= 20)
								initHideTask();
							else
								connection.resetToMain();
						}
					}
					break;
				case 10:
					if (result.value == 0) {
						openRoleMenu();
					} else
						showMainScreen();
					break;

				case 9:
					if (result.value == 0) {
						sendEmpty42();
					} else if (result.value == 1) {
						sendEmpty109();
					} else if (result.value == 2) {
						sendEmpty117();
					} else if (result.value == 3) {
						sendEmpty121();
					}
					break;
				case 11:
					if (result.value == 0) {
						openModePanel();
					} else if (result.value == 1) {
						openServerScreen(0);
					} else if (result.value == 2) {
						openServerScreen(1);
					} else if (result.value == 3) {
						openRankPanel();
					} else if (result.value == 4) {
						openShopPanel();
					}
					break;
				case 0:
					if (result.value == 0) {
						initStepController();
					} else if (result.value == 1) {
						enterLoadingState();
					} else if (result.value == 2) {
						enterShopState();
					}
					break;

				case 12:
					if (result.value == 0) {
						enterMapState();
					} else if (result.value == 1) {
						enterWorldMap();
					}
					break;
				case 13:
					updateWaitState();
					break;
				case 3:
					if (result.value == 0) {
						requestSignInfo();
						updateWaitState();
					} else if (result.value == 1) {
						showTip(MainCanvas.contactCsMode?"\u5ba2\u670d\u7535\u8bdd\uff1a400-000-0000|\u5ba2\u670dQQ\u53f7\u7801\uff1a100000000":"\u7535\u8bdd\uff1a021-00000000");
						updateWaitState();
					} else if (result.value == 2) {
						connection.sendPacket(0x6c, null, 0);
						updateWaitState();
					} else if (result.value == 3) {
						queryActivity(0);
					}else if(result.value ==4)
						openArenaPanel();
					break;
				}
				mapState = 0;
			} else if (result.type == 1) {
				mapState = 0;
			}
		}
	}

	private void openShopPanel() {
		screenMode = 33;
		craftScreen = new AutoSettingPanel(this);
	}

	private void openRankPanel() {
		screenMode = 34;
		auctionScreen = new DisplaySettingsPage(this);
	}

	private void setupTeamMenu() {
		int count = 3;

		// The first matching branch fills three entries. The final fallback sets the count to 0,
		// so an empty array is copied.
		if (player.hasChain() && player.isLeader()) {
			bangSkillTypes[0] = 10;
			bangSkillTypes[1] = 12;
			bangSkillTypes[2] = 0;
		} else if (player.hasChain() && player.isLeader() == false) {
			bangSkillTypes[0] = 12;
			bangSkillTypes[1] = 7;
			bangSkillTypes[2] = 0;
		} else if (player.mountState != 0) {
			bangSkillTypes[0] = 12;
			bangSkillTypes[1] = 0;
			bangSkillTypes[2] = 8;
		} else if (player.hasChain() == false) {
			bangSkillTypes[0] = 10;
			bangSkillTypes[1] = 11;
			bangSkillTypes[2] = 9;
		}else {
			count = 0;
		}

		StageMenu.slots = new int[count];
		System.arraycopy(bangSkillTypes, 0, StageMenu.slots, 0, count);
		// the first entry of the menu is opened right away
		handleTeamMenu(bangSkillTypes[0], null);
	}

	private void sendSkillQuery() {
		connection.sendPacket(0x99, sendBuffer, 0);
	}

	private void openArenaPanel() {
		screenMode = 31;
		arenaPanel = new ArenaScreen(this);
	}

	/**
	 * Clearing the slots lets the dropped entries be collected. Only the first npcCount and
	 * itemCount slots are ever in use.
	 */
	private void clearQueuedItems() {
		for (int i = 0; i < npcCount; i++)
			flags[i] = null;
		npcCount = 0;
		for (int i = 0; i < itemCount; i++)
			effects[i] = null;
		itemCount = 0;
	}

	private void clearPendingEvents() {
		// The player's own slot is skipped and never nulled, but actorCount still drops to 0, so
		// that slot counts as empty afterwards.
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != player) {
				// A chained actor that does not follow the player is released from its chain
				// before being dropped. An owner clears the chain, and any other actor dissolves
				// it.
				if (actors[i].hasChain() && player.hasFollower(actors[i]) == false) {
					if (actors[i].getLeader() == actors[i])
						actors[i].clearChain();
					else
						actors[i].dissolveChain();
				}
				actors[i] = null;
			}
		}
		actorCount = 0;
	}

	private void resetPanels() {
		activeDialog = null;
		battleScreen = null;
		chatManager = null;
		bagManager = null;
		chatWindow = null;
	}

	private void openChestFromBattle() {
		camera = new TreasureChest(this, bagMode);
		camera.open();
		camera.rewardName = playerName;
		// chestReward holds the item id at index 0 and the count at index 1.
		camera.reward = new Item(chestReward[0]);
		camera.reward.count = chestReward[1];
		// When the item has no template, it is looked up by id so that its icon can be found
		// through template.posY.
		if (camera.reward.template == null)
			camera.reward.template = ItemManager.getInstance().getItem(
					camera.reward.getItemId());
		camera.reward.image = ImageManager.getInstance().getById(
				camera.reward.template.posY);
		camera.rewardInfo = new int[2];
		camera.rewardInfo = chestReward;
		// The pending flag is cleared before refreshInfo runs, and treasureShown is set only
		// afterwards.
		player.treasurePending = false;
		refreshInfo();
		player.treasureShown = true;

	}

	// The HUD's chest info: the chest is taken, so the chest button asks for no other until role
	// update 47 gives the next chest's timer.
	private void refreshInfo() {
		player.hasGift = false;
	}

	/**
	 * The HUD chest (its timer comes as role update 47): a touch asks the server for the chest's
	 * contents (143), and the next touch, once they are in (143 or 56), opens the chest.
	 */
	private void requestGift() {
		sendEmpty143();
		giftState = 1;
	}

	private void receiveGift() {
		if (!player.treasurePending)
			return;
		if (bagMode == 1)
			setupEveryDayChest();
		else
			openChestFromBattle();
		giftState = 0;
	}

	private void setupEveryDayChest() {
		Tools.logDebug("---- setEveryDayChest");
		this.camera = new TreasureChest(this, bagMode);
		camera.open();
		if (everyDayChestIndex < 0)
			everyDayChestIndex = 0;
		camera.rewardName = playerName;
		camera.rewardItems = new Item[chestRewards.length];
		for (int i = 0; i < chestRewards.length; i++) {
			// only entries of type 1 carry an item
			if (chestRewards[i][0] == 1) {
				camera.rewardItems[i] = new Item(chestRewards[i][1]);
				if (camera.rewardItems[i].template == null)
					camera.rewardItems[i].template = ItemManager.getInstance()
							.getItem(camera.rewardItems[i].getItemId());
				camera.rewardItems[i].image = ImageManager.getInstance()
						.getById(camera.rewardItems[i].template.posY);
			}
		}
		camera.slots = new int[chestRewards.length][3];
		camera.slots = chestRewards;
		camera.saveSlots();
		player.treasurePending = false;
	}

	private void requestRewardInfo() {
		connection.sendPacket(0x38, sendBuffer, 0);
	}

	private void requestMarkerTalk() {
		connection.sendPacket(0x0c, sendBuffer, 0);
	}

	private void requestMailList() {
		connection.sendPacket(0x37, sendBuffer, 0);
	}

	// The 偷窃/破坏 popup's choice (1 or 2) for the map entity (60) on the hero's tile, sent as the
	// tile interaction (12) that interactNearby sends for a marker, with the choice as its byte.
	private void sendItemRequest(int choice) {
		sendBuffer[0] = (byte) choice;
		connection.sendPacket(0x0c, sendBuffer, 1);
	}

	private void requestRankList() {
		connection.sendPacket(0x0a, sendBuffer, 0);
	}

	private void requestNoticeList() {
		connection.sendPacket(0x69, null, 0);
	}

	private void requestRecordList() {
		connection.sendPacket(0x8c, null, 0);
	}

	// The badge page's choices go back on its list type (140) as the server's title update (106)
	// lays them out: kind 0 a badge (its number, 0 for none), kind 1 a title (its row, -1 for none).
	public void sendAmount(int badge) {
		sendBuffer[0] = 0;
		Tools.writeShort(sendBuffer, 1, badge);
		connection.sendPacket(140, sendBuffer, 3);
	}

	public void sendCityName(int title) {
		sendBuffer[0] = 1;
		Tools.writeShort(sendBuffer, 1, title);
		connection.sendPacket(140, sendBuffer, 3);
	}

	private void requestSignInfo() {
		connection.sendPacket(0x5a, null, 0);
	}

	private void onPayResult(PacketReader packet) {
		// An open shop panel gets the raw result byte. Otherwise a result of 1 shows the first
		// message and any other value shows the second.
		if (chatManager != null)
			chatManager.setRechargeResult(packet.readByte());
		else {
			queueMessage((packet.readByte() == 1 ? "\u5df2\u63d0\u4ea4\uff01\u7a0d\u540e\u60a8\u5c06\u6536\u5230\u5145\u503c\u662f\u5426\u6210\u529f\u7684\u901a\u77e5\u3002"
					: "\u5145\u503c\u5931\u8d25\uff01\u6709\u95ee\u9898\u8bf7\u4e0e\u5ba2\u670d\u8054\u7cfb021-00000000\u3002"));
		}
	}

	private boolean checkButtonA() {
		boolean hit = false;
		// Only layout modes 0 and 1 define this button. Any other mode returns false. Wide screens
		// shift the mode 0 area by the canvas offset.
		if (MainCanvas.layoutMode == 0) {
			int x = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
			int y = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
			hit = hitTest(x + 30, y + 228, 78, 58, false);
		} else if (MainCanvas.layoutMode == 1)
			hit = hitTest(12, 156, 48, 45, false);
		return hit;
	}

	private void onItemDescUpdate(PacketReader packet) {
		short itemId = packet.readShort();
		String description = packet.readString();
		ItemInfo itemInfo = ItemManager.getInstance().getItem(itemId);
		// A description for an unknown item id is ignored.
		if (itemInfo != null) {
			itemInfo.description = description;
			Tools.logDebug("gameEngine recevie item desc, will remake, :" + description);
			itemInfo.locked = true;
		}
	}

	private boolean checkButtonB() {
		boolean hit = false;
		if (MainCanvas.layoutMode == 0) {
			int x = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
			int y = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
			hit = hitTest(x + 114, y + 290, 55, 78, false);
		} else if (MainCanvas.layoutMode == 1)
			hit = hitTest(67, 207, 45, 48, false);
		return hit;
	}

	private void onTextMessage(PacketReader packet) {
		showPromptMessage(packet.readString());
	}

	private boolean checkButtonC() {
		boolean hit = false;
		if (MainCanvas.layoutMode == 0) {
			int x = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
			int y = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
			hit = hitTest(x + 114, y + 143, 55, 78, false);
		} else if (MainCanvas.layoutMode == 1)
			hit = hitTest(67, 100, 45, 48, false);
		return hit;
	}

	private void onCommandMessage(PacketReader packet) {
		// The first six characters of the text are dropped. A string shorter than six characters
		// makes substring throw.
		this.showTip(packet.readString().substring(6));
	}

	private boolean checkButtonD() {
		boolean hit = false;
		if (MainCanvas.layoutMode == 0) {
			int x = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
			int y = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
			hit = hitTest(x + 113, y + 226, 56, 58, false);
		} else if (MainCanvas.layoutMode == 1)
			hit = hitTest(67, 150, 45, 48, false);
		return hit;
	}

	private void onMenuSelect() {
		ClickResult result = PopupMenu.getInstance().getResult(
				MainCanvas.getInstance().heroState);
		// The range check stops a popup index at or beyond npcCount from reaching effects.
		if (result.type == 2 && result.value < npcCount)
			sendBufferRequest12(effects[result.value].npcId);
		else if (result.type == 1)
			screenMode = 0;
	}

	// The pet panel's request (114) answered under its own number: read and routed as 115.
	private void consumeAndRoute(PacketReader reader) {
		onPacketByType(reader);
	}

	private void onPacketByType(PacketReader byteReader) {
		// The first byte selects the sub-message. A message whose target panel is not open is read
		// no further and is dropped.
		byte subType = byteReader.readByte();

		if (subType == 1) {
			if (battleScreen != null) {
				battleScreen.onLearnResult(byteReader);
			}
		} else if (subType == 10) {
			if (chatWindow != null) {
				chatWindow.onSkillResult(byteReader);
			}
		} else if (subType == 11) {
			if (chatWindow != null) {
				chatWindow.onEquipResult(byteReader);
			}
		} else if ((subType == 3) || (subType == 4) || (subType == 5) || (subType == 12)) {

			// Subtypes 3, 4, 5 and 12 carry an error byte. The text follows only when that byte is
			// 0.
			int error = byteReader.readByte();
			if (error == 0) {
				String message = byteReader.readString();

				if (chatWindow != null) {
					chatWindow.showPopup(message);
				}
			}
		}
	}

	private void loadSkillData() {
		InputStream is;
		byte dataBuffer[] = new byte[2048];

		try {
			is = Tools.openCommonAsset("/res/dat/skill.dat");
		} catch (Exception exception) {
			Tools.logDebug("open skill.dat error!");
			is = null;
		}

		try {
			// The file starts with a two-byte record count. All records are then taken from one
			// read of at most 2048 bytes, so the whole table must fit in that buffer.
			is.read(dataBuffer, 0, 2);
			int count = Tools.readShort(dataBuffer, 0);

			is.read(dataBuffer, 0, 2048);
			int p = 0;

			// each record: short id, byte length, then the text
			for (int i = 0; i < count; i++) {

				short id = Tools.readShort(dataBuffer, p);
				p += 2;
				// Each record takes 3 + len bytes. len is a signed byte, so lengths above 127 read
				// as negative values.
				byte len = dataBuffer[p++];

				String text = Tools.readString(dataBuffer, p, len);

				p += len;

				setMessageText(id, text);
			}
			is.close();
		} catch (IOException exception1) {
		}
	}

	private void onPhoenixPacket(PacketReader packet) {
		byte type = packet.readByte();
		// Subtype 12 only sets the exitRequested flag. Every other subtype switches to the arena
		// screen, reusing the one already created.
		if (type == 12) {
			exitRequested = packet.readByte() == 1;
			Tools.logDebug("ge showPhnxTip = " + exitRequested);
		} else {
			screenMode = 35;

			if (arenaScreen == null)
				arenaScreen = new ArenaScreen(this);

			arenaScreen.onArenaPacket(type, packet);
		}
	}

	private void loadMonsterData() {
		InputStream is;
		byte dataBuffer[] = new byte[2048];

		try {
			is = Tools.openCommonAsset("/res/dat/monster.dat");
		} catch (Exception _ex) {
			Tools.logDebug("Open Enemy data error!");
			is = null;
		}

		// If the asset failed to open, is is null here, and the read below throws outside this
		// IOException handler.
		try {
			is.read(dataBuffer, 0, 2);
			itemSlotCount = Tools.readShort(dataBuffer, 0);
			itemSlots = new NpcData[itemSlotCount];

			is.read(dataBuffer, 0, 2048);
			int p = 0;

			// Each record is a fixed 15 bytes: a short id, a short score, five start/end byte
			// pairs for stages 1 to 5, and one active byte. A 2048-byte buffer therefore holds at
			// most 136 records.
			for (int i = 0; i < itemSlotCount; i++) {
				short id = Tools.readShort(dataBuffer, p);
				p += 2;
				short score = Tools.readShort(dataBuffer, p);
				p += 2;

				itemSlots[i] = new NpcData(id);
				itemSlots[i].setScore(score);

				int value = Tools.readUnsignedByte(dataBuffer, p++);
				itemSlots[i].setStartValue(1, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 4 ,  " + value);
				itemSlots[i].setEndValue(1, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 5 ,  " + value);
				itemSlots[i].setStartValue(2, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 6 ,  " + value);
				itemSlots[i].setEndValue(2, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 7 ,  " + value);
				itemSlots[i].setStartValue(3, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 8 ,  " + value);
				itemSlots[i].setEndValue(3, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 9 ,  " + value);
				itemSlots[i].setStartValue(4, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 10 ,  " + value);
				itemSlots[i].setEndValue(4, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 11 ,  " + value);
				itemSlots[i].setStartValue(5, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 12 ,  " + value);
				itemSlots[i].setEndValue(5, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read AniorFrame ,  " + value);
				itemSlots[i].setActive(value);
			}

			is.close();
		} catch (IOException ioexception1) {
		}
	}

	private void onArenaReplay(PacketReader packet) {

		Tools.logDebug("ge recvArenaReplay --");
		arenaReady = true;
		// In alternate mode the running session and its recorder are closed first, so the replay
		// below is then read at once.
		if (alternateMode) {

			sendEmpty134();

			if (battleRecorder != null) {
				battleRecorder.abort();
			}

			battleRecorder = null;
			arenaPhase = 2;
			alternateMode = false;
		}

		// while a battle is still shown the replay is kept for later
		if (battleRecorder != null) {
			Tools.logDebug("GE SAVE battle!!");
			// A copy of the reader is kept so that the replay can be parsed after the shown battle
			// finishes.
			battleRecorder.pendingRecord = new PacketReader(packet);
		} else {
			loadBattle(packet);
		}
	}

    // The hero's sprite layers: mount or shadow, body and weapon (RoleSprite.loadAll).
    private void loadLayers() {
        player.loadAll();
    }

    private void loadAssetsStep() {
        // Lazy-loading process for assets and managers, one step per call
        loadStep++;

        // Each call advances exactly one step, so the loading work is spread across frames; steps
        // 4 and 12 do nothing but still take a call, and every call after step 12 lands in the
        // default branch.
        switch (loadStep) {
            case 1:
                // Load btmenu resources if not yet loaded
                if (btnImage1 == null) {
                    btnImage1 = Tools.createImageFromBuffer("/res/pic/btmenu4.png");
                }
                if (actionImage2 == null) {
                    actionImage2 = Tools.createImageFromBuffer("/res/pic/btmenu5.png");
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
                cachedImageA = Tools.createImageFromBuffer("/res/pic/hotkeyName.png");
                break;

            case 6:
                // Load hotkey images and their order, then the main UI images
                if (buttonPanels == null) {
                    buttonPanels = new Picture[23];
                    for (int i = 0; i < buttonPanels.length; i++) {
                        // File names are numbered from 1 with two digits: index 0 loads
                        // hotkey01.png and index 22 loads hotkey23.png.
                        buttonPanels[i] = Tools.createImageFromBuffer("/res/pic/hotkey" +
                                (i < 9 ? "0" + (i + 1) : Integer.toString(i + 1)) + ".png");
                    }
                }
                // Display order of the 23 hotkey images: entry k is the index into buttonPanels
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
                if (bgImage2 == null) {
                    bgImage2 = Tools.createImageFromBuffer("/res/pic/main02.png");
                }
                if (foot01Image == null) {
                    foot01Image = Tools.createImageFromBuffer("/res/pic/foot01.png");
                }
                if (addPointMenu == null) {
                    addPointMenu = new Animation();
                    addPointMenu.loadFromScreen("addPoint", "addPoint");
                    addPointMenu.setSequence(0);
                    addPointMenu.setLooping(true);
                }
                if (footImage00 == null) {
                    // Any deviceType other than 0 or 1 leaves footImage00 null.
                    if (MainCanvas.layoutMode == 1) {
                        footImage00 = Tools.createImageFromBuffer("/res/pic/foot00.png");
                    } else if (MainCanvas.layoutMode == 0) {
                        if (MainCanvas.isWideScreen) {
                            if (MainCanvas.phaseByte == 0) {
                                footImage00 = Tools.createImageFromBuffer("/res/pic/foot00.png");
                            } else {
                                footImage00 = Tools.createImageFromBuffer("/res/pic/foot00_960.png");
                            }
                        } else {
                            footImage00 = Tools.createImageFromBuffer("/res/pic/foot00.png");
                        }
                    }
                }
                if (buttonSetA == null) {
                    buttonSetA = Tools.createImageFromBuffer("/res/pic/foot03.png");
                }
                Tools.logDebug("load imgFoot03 = " + buttonSetA);
                if (footImage == null) {
                    footImage = Tools.createImageFromBuffer("/res/pic/foot05.png");
                    // footHeight is set only when footImage is first loaded, so it keeps that image's
                    // height on later calls.
                    footHeight = footImage.getHeight();
                }
                if (arrowImage == null) {
                    arrowImage = Tools.createImageFromBuffer("/res/pic/botmsg_arrow.png");
                }
                if (arrowImage2 == null) {
                    arrowImage2 = Tools.createImageFromBuffer("/res/pic/botchat.png");
                }
                if (headImage == null) {
                    headImage = Tools.createImageFromBuffer("/res/pic/tabTicker.png");
                }
                break;

            case 7:
                // Load additional UI images
                if (binfoImage == null) {
                    binfoImage = Tools.createImageFromBuffer("/res/pic/binfo.png");
                }
                if (barImage == null) {
                    barImage = Tools.createImageFromBuffer("/res/pic/exp.png");
                }
                if (infoImage == null) {
                    infoImage = Tools.createImageFromBuffer("/res/pic/tinfo.png");
                }
                break;

            case 8:
                // Load number and effect images, seeking animation
                if (canvas == null) {
                    canvas = Tools.createImageFromBuffer("/res/pic/digit.png");
                }
                if (battleDigitImage == null) {
                    battleDigitImage = Tools.createImageFromBuffer("/res/pic/digit_battle.png");
                }
                if (actionImage == null) {
                    actionImage = Tools.createImageFromBuffer("/res/pic/state.png");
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

                // Runs on every call past step 12, but only acts once the role is loaded and the
                // player's feature flags have arrived; it enters the saved scene and clears the
                // connecting flag.
                if (isInitialized && player.uiFlags != null) {
                    Tools.logDebug("load 2 m_loopcnt = " + loadStep);

                    if (player.guideFlags != null) {
                        // Only the first set guide flag is acted on, in the order task guide,
                        // second task guide, full-pack guide.
                        if (player.guideFlags[0]) {
                            battleMode = 0;
                            guideStep2Done = true;
                        } else if (player.guideFlags[1]) {
                            battleMode = 0;
                            forceRedraw = true;
                        } else if (player.guideFlags[2]) {
                            guideTarget = -1;
                            fullPackGuideDone = true;
                            MessageDialog.getInstance().showOptions("提示",
                                    new String[]{"进入指引", "跳过指引"},
                                    "您的背包已满，立即打开背包清理一下吧！", null);
                        }
                    }

                    enterScene(player.mapId, player.tileX, player.tileY, 8);
                    requestRankList();

                    // States 30 and 5 are the ones enterMainState sets, which also starts its own
                    // music, so the scene music is skipped there.
                    if (screenMode != 30 && screenMode != 5) {
                        MainMidlet.playBgMusic(classifyUnit(currentMission.currentMapId));
                    }

                    timer1 = System.currentTimeMillis();
                    connection.connecting = false;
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

        it.level = packet.readByte();
        it.posX = packet.readByte();
        if (packet.readByte() == 0) {
            it.enabled = false;
        } else {
            it.enabled = true;
        }

        it.name = packet.readString();
        Tools.logDebug("ge it.m_name = " + it.name);

        it.posY = packet.readShort();
        it.visible = true;
    }

    private void ensureTaskData() {
        if (player.mapData == null) {
            player.requestTaskList();
        }
    }

    /**
     * One bubble pass over the actors by tile row: it moves the lowest actor on screen to the end, and
     * keeps an already sorted list sorted, so drawing in array order puts nearer actors on top.
     */
    private void sortActors() {
        for (int i = 0; i < actorCount - 1; i++) {
            if (actors[i].tileY > actors[i + 1].tileY) {
                RoleSprite tmp = actors[i + 1];
                actors[i + 1] = actors[i];
                actors[i] = tmp;
            }
        }
    }

    private void updateActors() {
        for (int i = 0; i < actorCount; i++) {
            // 自己就不用更新
            if (actors[i].roleId != player.roleId) {
                // 如果为空闲，或者视野范围外，则直接原地更新为空闲
                if (!actors[i].isJumping() || !currentMission.isVisible(actors[i].tileX, actors[i].tileY)) {
                    actors[i].finishMoves();
                }
            }
        }
    }

    private void updateEffects() {
        // Only the first npcCount effects are visited, and only those whose life is not negative
        // are updated.
        for (int i = 0; i < npcCount; i++) {
            if (effects[i].speed >= 0.0F) {
                effects[i].updateMovement();
            }
        }

        if (effects[0] == null) {
            effects[0] = null;
        }
    }

    void enterLoadingState() {
        screenMode = 28;
        requestRecordList();

        dialogState = new BadgePage(this);
        dialogState.init();
    }

    private void enterLoadScreen() {
        screenMode = 29;
        loadScreen.initList();
    }

    private void clearSelection() {
        screenMode = 2;
        // While the full-pack guide runs, opening the selector moves it to step 2.
        if (fullPackGuideDone) {
            guideTarget = 2;
        }
        battleScreen = new ItemSelector(this, 2);
        // The selected item's details are asked for when they are missing (pollEvent).
        battleScreen.prepareItem();
        selectorPending = false;
    }

    private void enterMainState() {
        // arenaReady picks state 30 over state 5.
        screenMode = (arenaReady) ? 30 : 5;
        MainMidlet.playBgMusic(1);
    }

    private void resetSelection() {
        screenMode = 6;
        m_nSelectIndex2 = 0;
        selectedIndex = -1;
    }

    // Screen 6 (resetSelection): an open prompt takes the keys first; else up and down move the
    // selection row m_nSelectIndex2.
    private void updateMain() {
        if (dialog != null) {
            if (dialog.update()) {
                dialog = null;
            }
        } else if (hasFlag(4096) && m_nSelectIndex2 > 0) {
            m_nSelectIndex2--;
        } else if (hasFlag(32768)) {
            m_nSelectIndex2++;
        }
    }

    // Screen 6's confirm key chooses the row (selectedIndex) and its back key (262144) leaves.
    private void updateMainExtras() {
        if (dialog != null) {
            return;
        }
        if (hasFlag(131072) || hasFlag(65536)) {
            selectedIndex = m_nSelectIndex2;
        } else if (hasFlag(262144)) {
            returnToPreviousScreen();
        }
    }

    // Screen 6's draw: a bar on the row that updateMain moves (m_nSelectIndex2) and a frame on the
    // row that updateMainExtras chose (selectedIndex), one text line a row.
    private void drawShop(CanvasGraphics g) {
        int rowHeight = Tools.lineHeight;
        g.setColor(0x3366cc);
        g.fillRect(0, m_nSelectIndex2 * rowHeight, MainCanvas.screenWidth, rowHeight);
        if (selectedIndex >= 0) {
            g.setColor(0xffcc00);
            g.drawRect(0, selectedIndex * rowHeight, MainCanvas.screenWidth - 1, rowHeight - 1);
        }
    }

    private void enterTaskState() {
        screenMode = 9;
        chatWindow = new PetPanel(this);
        requestPetInfo(12);
    }

    private void enterMapState() {
        screenMode = 11;
        bagScreen = new TaskPanel(this);
        bagScreen.resetToTaskList();

        // The old scroll position is restored only when the hero keeps it and the index is not -1
        // (with task tracking on, the list's row is kept as the tracked task).
        if (getHero().taskTrackingEnabled && getHero().trackedTaskIndex != -1) {
            bagScreen.scrollTaskList(getHero().trackedTaskIndex);
        }

        // Entering this screen moves the active task guide forward: step 2 for the first guide,
        // step 4 for the second.
        if (guideStep2Done) {
            battleMode = 2;
        } else if (forceRedraw) {
            battleMode = 4;
        }
    }

    private void enterShopState() {
        screenMode = 17;
        mailScreen = new SkillMenu(this);
    }

    private void enterSettingsState() {
        screenMode = 12;
        battlePanel.onUpdate();
        battlePanel.resetChat();
    }

    private void enterNpcDialog() {
        chatManager = new ShopPanel(this, 3);
        chatManager.setShop(player.getShopId(), player.shopName);
        // Requests items 0 to 400 of the shop after the shop is set, since the query refers to
        // that shop.
        chatManager.queryItem(0, 400);
        screenMode = 4;
    }

    private void startMail() {
        friendPanel.nearbyMode = true;
        openRoleMenu();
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
            if (MainCanvas.layoutMode == 0) {
                f_row = 37;
                f_collom = 19;
            } else if (MainCanvas.layoutMode == 1) {
                f_row = 21;
                f_collom = 12;
            } else {
                f_collom = 0;
                f_row = 0;
            }

            // Only the first 4096 bytes of the file are read, so the whole table must fit in that
            // buffer.
            byte[] data = new byte[4096];

            in.read(data, 0, 4096);

            int bCnt = 0, sCnt;

            cityCount = Tools.readShort(data, bCnt);
            bCnt += 2;
            buffList = new LabelRect[cityCount];
            for (int i = 0; i < cityCount; i++) {
                buffList[i] = new LabelRect();
                buffList[i].left = Tools.readShort(data, bCnt);
                bCnt += 2;
                sCnt = Tools.readShort(data, bCnt);
                bCnt += 2;
                buffList[i].label = Tools.readString(data, bCnt, sCnt);
                bCnt += sCnt;
                // The scaled value is cast back to short, so a product above 32767 wraps.
                buffList[i].right = (short) (Tools.readShort(data, bCnt) * f_row);
                bCnt += 2;
                buffList[i].top = (short) (Tools.readShort(data, bCnt) * f_collom);
                bCnt += 2;
                buffList[i].bottom = Tools.readShort(data, bCnt);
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
        currentCityIndex = findDialogIndex(currentMission.currentMapId);
        if (currentCityIndex == -1) {
            showTip("此场景不可查看世界地图");
            return;
        }

        screenMode = 18;

        if (cachedTitle == null) {
            cachedTitle = Tools.createImageFromBuffer("/res/pic/world.png");
        }
        if (cachedSubtitle == null) {
            cachedSubtitle = Tools.createImageFromBuffer("/res/pic/winfo.png");
        }
        hoverItemIndex = currentCityIndex;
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
            connection.setNetPage(5);
        }

        // Row positions per screen: deviceType 0 uses the 480 layout shifted by the canvas
        // offsets, deviceType 1 the 320 layout with a narrower width of 212.
        int x = 197, y = 282 + Tools.lineHeight;
        if (MainCanvas.layoutMode == 0) {
            // 480
            x = 197 + MainCanvas.offsetX;
            y = 282 + Tools.lineHeight + MainCanvas.offsetY;
        } else if (MainCanvas.layoutMode == 1) {
            // 320
            x = 128;
            y = 178 + Tools.lineHeight;
            width = 212;
        }
        boolean isSel = false;
        for (int i = 0; i < 2; i++) {
            if (hitTest(x, y + Tools.lineHeight * i, width, Tools.lineHeight, false)) {
                if (selectedOption != i) {
                    selectedOption = (byte) i;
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
                if (MainCanvas.layoutMode == 0) {
                    // 480
                    errStr.append(";屏幕:480;");
                } else if (MainCanvas.layoutMode == 1) {
                    // 320
                    errStr.append(";屏幕:320;");
                }
                errStr.append("版本:").append(MainCanvas.clientVersion);
                errStr.append("-").append(MainCanvas.clientBuild);
                errStr.append("-ad").append(MainCanvas.channelId);
                errStr.append("异常:").append(errorText);

                connection.sendNamedPacket(0, errStr.toString());
                saveSuccess = true;
            }
        } else {
            // XOR with 1 switches 0 to 1 and 1 to 0.
            selectedOption ^= 1;
        }
    }

    /**
     * Draws num with 7 by 10 glyphs taken from row y 38 of canvas, digit d at x 7 * d. align 1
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
            digitBuffer[cnt] = (byte) (value % 10);
            value /= 10;
            cnt++;
        }

        // Zero yields no digits from the loop, so one zero digit is set here.
        if (num == 0) {
            digitBuffer[0] = 0;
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
            Tools.drawImageRegion(g, canvas, digitBuffer[j] * w + startxnn, starty + 28, w, h, x + startx, y);
            startx += w;
        }
        return 7 * cnt;
    }

    private void showMailResult(int mailId, int action, String queryStr) {
        screenMode = 0;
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
        g.setColorRgb(173, 3, 229);
        if (MainCanvas.layoutMode == 0) {
            g.fillArc(midx, midy, 50, 50, 360 - spinAngle1, spinAngle1 - 360);
        } else if (MainCanvas.layoutMode == 1) {
            g.fillArc(midx, midy, 35, 35, 360 - spinAngle1, spinAngle1 - 360);
        }
        spinAngle1 += 20;

        if (spinAngle1 == 360) {
            spinner1Active = false;
        }
    }

    /**
     * Draws seconds as MM:SS with battle digits, each field padded to two digits; 125 seconds
     * draws 02:05. The colon glyph is the region at x 200 of battleDigitImage, and a minute value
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

        g.drawImageRegion(battleDigitImage, 200, 0, 20, 22, 0, startx, y, 20);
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
     * above the bottom of the tile plus role.offsetY, both made relative to the scrolled view.
     */
    private void drawActor(CanvasGraphics g, Role role) {
        int x = (role.tileX - currentMission.getCameraX()) * 32 + 16 + role.offsetX;
        int y = (role.tileY - currentMission.getCameraY() + 1) * 32 - 2 + role.offsetY - currentMission.getOffsetY();

        role.drawPlayer(g, (x - currentMission.getOffsetX()), y);
    }

    /**
     * Packet 159: activity data, read as 152's list into the open activity page. Packet 154 falls
     * through here after its own fields, so a reader with nothing left reads nothing.
     */
    private void readEventData(PacketReader packet) {
        if (listScreen != null && packet.available() > 0) {
            listScreen.readPacket(packet);
        }
    }

    private void handleChange(PacketReader packet) {
        screenMode = 32;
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
        g.setColorRgb(173, 3, 229);
        if (MainCanvas.layoutMode == 0) {
            g.fillArc(midx, midy, 50, 50, 360 - spinAngle2, spinAngle2 - 360);
        } else if (MainCanvas.layoutMode == 1) {
            g.fillArc(midx, midy, 35, 35, 360 - spinAngle2, spinAngle2 - 360);
        }
        spinAngle2 += 20;

        if (spinAngle2 == 360) {
            spinner2Active = false;
            spinAngle2 = 0;
        }
    }

    /**
     * Same layout as drawTinyNumber but with 20 by 22 glyphs from the top row of battleDigitImage,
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
            digitBuffer[cnt] = (byte) (value % 10);
            value /= 10;
            cnt += 1;
        }

        if (num == 0) {
            digitBuffer[0] = 0;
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
            Tools.drawImageRegion(g, battleDigitImage, digitBuffer[j] * w + startxnn, starty, w, h, x + startx, y);
            startx += 22;
        }
    }

    /**
     * Type 0 travels to a map tile and marks the auto path pending; type 1 fills
     * ItemSelector.entryIds and returns early; types 2 and 4 start a guide and report it with
     * sendSetting; type 3 turns the extra guide on or off.
     */
    private void receiveAutoPath(PacketReader packet) {
        byte type = packet.readByte();
        if (type == 0) {
            short mapId = packet.readShort();
            byte tileX = packet.readByte();
            byte tileY = packet.readByte();
            Tools.logDebug("ge recv autopath mapId = " + (int) mapId + ", pos : " + (int) tileX + "," + (int) tileY);
            navigateTo(mapId, tileX, tileY);
            autoPathX = tileX;
            autoPathY = tileY;
            autoPathPending = true;
            if (autoPathPoints != null) {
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
                cancelWait();
                refreshScreen();
                return;
            }
            if (type == 2) {
                guideStep2Done = true;
                battleMode = 0;
                // guideFlags must already exist here; this branch writes to it without a null
                // check.
                player.guideFlags[0] = true;
                sendSetting((byte) 7, 2);
                Tools.logDebug("recv guide task --");
            } else if (type == 3) {
                byte state = packet.readByte();
                if (state == 0) {
                    blinkFlag = true;
                    idleLevel = 0;
                } else if (state == 1) {
                    blinkFlag = false;
                    idleLevel = -1;
                }
            } else if (type == 4) {
                fullPackGuideDone = true;
                player.guideFlags[2] = true;
                sendSetting((byte) 9, 2);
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
            player.autoSeek = false;
            player.uiFlags[6] = false;
            sendSetting((byte) 25, 0);
        } else if (ator == 1) {
            byte opt_1 = packet.readByte();
            if (opt_1 == 0) {
                byte no = packet.readByte();
                if (no == 0) {
                    showMessage("您今日可用次数已用完！");
                } else if (no == 1) {
                    showMessage("当前场景不能挂机！");
                }
                player.autoSeek = false;
                player.uiFlags[6] = false;
                sendSetting((byte) 25, 0);
            } else if (opt_1 == 1) {
                autoMove = true;
                player.autoSeek = true;
                sendSetting((byte) 25, 1);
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
                    sendSetting((byte) 25, 0);
                    autoPathPoints = null;
                }
            }
        } else if (ator == 3) {
            // 关闭自动寻路
            player.autoSeek = false;
            player.uiFlags[6] = false;
            sendSetting((byte) 25, 0);
        }
    }

    /**
     * Like drawSpinner1, followed by resetting the clip through Tools.resetClip on every call.
     */
    private void drawSpinner3(CanvasGraphics g, int midx, int midy) {
        g.setColorRgb(173, 3, 229);
        if (MainCanvas.layoutMode == 0) {
            g.fillArc(midx, midy, 50, 50, 360 - spinAngle3, spinAngle3 - 360);
        } else if (MainCanvas.layoutMode == 1) {
            g.fillArc(midx, midy, 35, 35, 360 - spinAngle3, spinAngle3 - 360);
        }
        spinAngle3 += 20;

        if (spinAngle3 == 360) {
            spinner3Active = false;
        }
        Tools.resetClip(g);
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
            digitBuffer[cnt] = (byte) (value % 10);
            value /= 10;
            cnt += 1;
        }

        if (num == 0) {
            digitBuffer[0] = 0;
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
            Tools.drawImageRegion(g, canvas, digitBuffer[j] * w + startxnn, starty + 28, w, h, x + startx, y);
            startx += w;
        }
    }

    /**
     * Draws "current/total": the slash glyph is the 5 px wide region at x 50 of canvas, and
     * total starts 6 px after the end of current.
     */
    public static void drawCoinLine(CanvasGraphics g, int x, int y, int current, int total) {
        int len = drawNumber(g, 0, x, y, current);
        Tools.drawImageRegion(g, canvas, 50, 10, 5, 10, x + len, y);
        drawNumber(g, 0, x + len + 6, y, total);
    }

    private void handleLoginPacket(PacketReader packet) {
        if (panelMode == 0) {
            if (exchangeScreen == null) {
                exchangeScreen = new DailyRewardPanel(this, 1);
            }
            if (exchangeScreen != null) {
                exchangeScreen.applyServerData(packet);
            }
            this.screenMode = 37;
        } else if (panelMode == 1) {
            // In mode 1 the reward panel opens only when the result byte is 2 and the code byte is
            // 0. Three bytes are skipped before the panel data is read.
            byte result = packet.readByte();
            if (result == 2) {
                packet.readByte();
                byte code = packet.readByte();
                Tools.logDebug("currentState = " + code);
                if (code == 0) {
                    packet.skipBytes(3);
                    if (exchangeScreen == null) {
                        this.exchangeScreen = new DailyRewardPanel(this, 1);
                    }
                    if (exchangeScreen != null) {
                        exchangeScreen.applyServerData(packet);
                    }
                    this.screenMode = 37;
                }
            }
        }
    }

    /**
     * NPC record (packets of the NPC list and NPC update): an NPC already listed under this id is
     * dropped first, then it is inserted by its row like addMarker and named. Returns null when
     * the list is full.
     */
    private NpcSprite2 createNpc(short npcId, String name, byte kind, byte tileX, byte tileY) {
        removeNpc(npcId);
        int index = addMarker(npcId, kind, tileX, tileY);
        if (index < 0) {
            return null;
        }
        effects[index].label = name;
        return effects[index];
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
                if (monsterId <= effects[index].tileY) {
                    break;
                }
                index++;
            }
            // Shifts from the end toward index so no entry is overwritten before it is moved.
            for (int i = this.npcCount; i > index; i--) {
                effects[i] = effects[i - 1];
            }
            effects[index] = new NpcSprite2(x);
            effects[index].tileX = (byte) actionState;
            effects[index].tileY = (byte) monsterId;
            effects[index].npcType = (byte) y;
            this.npcCount++;
            return index;
        }
        return -1;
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
                if (row <= flags[index].direction) {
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
            flags[index].actionIndex = (byte) column;
            flags[index].direction = (byte) row;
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
        if (roleId == player.roleId) {
            player.setTileAndChain(x, y, direction);
        } else {
            WeaponSprite other = (WeaponSprite) findFriendById(roleId);
            if (other != null && other.cached) {
                other.setTileAndChain(x, y, direction);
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
        if (player.isLeader() || !player.hasChain() || player.hasChain() && player.mountState != 0) {
            Tools.logDebug("gameEngine ----will NOT Seek !!");
            autoPathPoints = null;
            player.autoSeek = false;
            player.uiFlags[6] = false;
            sendSetting((byte) 25, 0);
            arenaReady = false;
        }
        // needsMapRefresh and the null chatPanel make drawMiniMap build a new minimap image sized
        // for this map on its next frame.
        currentMission.loadMap(sceneId, null);
        loadingScreen = new LoadingScreen(currentMission);
        needsMapRefresh = true;
        chatPanel = null;
        clearQueuedItems();
        clearPendingEvents();
        currentMission.setCameraPosition(player.tileX, player.tileY, player.offsetX, player.offsetY);
        arenaPhase = 2;
        currentMission.extraCount = 0;
        dirtyFlag2 = false;
        currentMission.pathQueue.removeAllElements();
        // State 12 is left untouched, so a scene change under it does not reset the screen to the
        // world view.
        if (screenMode != 12) {
            screenMode = 0;
            // An interact panel opened for another map is dropped. One that belongs to this map
            // brings the screen to state 3.
            if (activeMenu != null && currentMission.currentMapId != activeMenu.flagValue) {
                Tools.logDebug(">>Remove the interact that not belong this scene!");
                activeMenu = null;
            }
            if (activeMenu != null && screenMode == 0) {
                screenMode = 3;
            }
            // A transit started toward a different scene is abandoned. Otherwise the next hop is
            // resolved below.
            if (inTransit && nextMapId != sceneId) {
                inTransit = false;
            }
            if (inTransit) {
                int targetScene = animator.nextNode();
                // Target scene 0 means the saved tile is the final goal. Otherwise the exit toward
                // the target is looked up on this map, falling back to the path graph's entry
                // point.
                if (targetScene == 0) {
                    targetX = destX;
                    targetY = destY;
                } else {
                    FrameData exit = currentMission.findNearestMapInfo(targetScene, player.tileX, player.tileY);
                    if (exit == null) {
                        targetX = -1;
                        targetY = -1;
                    } else {
                        targetX = exit.kind;
                        targetY = exit.level;
                    }
                    if (targetX == -1 || targetY == -1) {
                        FrameData entry = animator.findLink(sceneId, targetScene);
                        targetX = entry.kind;
                        targetY = entry.level;
                    }
                }
                nextMapId = targetScene;
                // A -1 coordinate means no destination was found, so transit stops instead of
                // pathing to an invalid tile.
                if (targetX != -1 && targetY != -1) {
                    currentMission.findPath(player.tileX, player.tileY, targetX, targetY, false);
                } else {
                    inTransit = false;
                }
            }
            if (pendingClose) {
                pendingClose = false;
                lastMapId = currentMission.currentMapId;
                // A battle that arrived while the scene was loading is entered now.
                enterMainState();
            }
            closed = true;
            refreshHud();
        }
    }

    private void drawScene(CanvasGraphics g) {
        switch (screenMode) {
            case 0:
                {
                    drawWorld(g);
                    battlePanel.drawMessageList(g);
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
                    if (getHero().getLevel() >= 25) {
                        firstY = top;
                        drawMenuButton(g, 22, cameraOffsetX, firstY);
                        if (getHero().chestMinutes > 0) {
                            bagBtn2Y = top + step;
                            drawChestTimer(g);
                            if (friendPanel.hasUnread()) {
                                layoutYc = step + (top + step);
                                drawMenuButton(g, 0, cameraOffsetX, layoutYc);
                            }
                        } else if (friendPanel.hasUnread()) {
                            layoutYc = step + top;
                            drawMenuButton(g, 0, cameraOffsetX, layoutYc);
                        }
                    } else if (getHero().chestMinutes > 0) {
                        bagBtn2Y = top;
                        drawChestTimer(g);
                        if (friendPanel.hasUnread()) {
                            layoutYc = step + top;
                            drawMenuButton(g, 0, cameraOffsetX, layoutYc);
                        }
                    } else if (friendPanel.hasUnread()) {
                        layoutYc = top;
                        drawMenuButton(g, 0, cameraOffsetX, layoutYc);
                    }
                    if (camera != null) {
                        camera.draw(g);
                    }
                    if (dialog != null) {
                        dialog.render(g);
                    }
                    if (footerBox != null) {
                        footerBox.render(g);
                    }
                    if (hintBox != null) {
                        hintBox.draw(g);
                    }
                    if (questReminderState == 2) {
                        MessageDialog.getInstance().drawDialog(g);
                    }
                    break;
                }
            case 1:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                activeDialog.render(g);
                break;
            case 2:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                battleScreen.render(g);
                break;
            case 3:
                drawWorld(g);
                if (dialog != null) {
                    dialog.render(g);
                }
                if (activeMenu != null) {
                    activeMenu.render(g);
                }
                break;
            case 4:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                chatManager.draw(g);
                break;
            case 5:
                battleRecorder.draw(g, false);
                break;
            case 6:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                if (dialog != null) {
                    dialog.render(g);
                }
                drawShop(g);
                break;
            case 7:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                bagManager.draw(g);
                break;
            case 8:
                {
                    drawWorld(g);
                    if (dialog != null) {
                        dialog.render(g);
                    }
                    // Converts the player's tile to screen pixels at 32 pixels per tile. The panel
                    // is anchored one tile below the player, raised by 2 pixels.
                    int x = (player.tileX - currentMission.getCameraX()) * 32;
                    int y = (player.tileY - currentMission.getCameraY() + 1) * 32 - 2;
                    bagScreen2.paint(g, x, y);
                    break;
                }
            case 9:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                chatWindow.drawPetStatus(g);
                break;
            case 10:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                bangPanel.render(g);
                break;
            case 11:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                bagScreen.drawTaskScreen(g);
                break;
            case 12:
                // States 12 and 13 draw the battle view instead of the world when dirty2 is set,
                // then dim it before drawing the panel.
                if (MainCanvas.isWideScreen && !dirty2) {
                    drawWorld(g);
                } else if (MainCanvas.isWideScreen && dirty2) {
                    battleRecorder.draw(g, alternateMode);
                }
                MessageDialog.drawDarkTiles(g);
                battlePanel.drawInput(g);
                break;
            case 13:
                if (MainCanvas.isWideScreen && !dirty2) {
                    drawWorld(g);
                } else if (MainCanvas.isWideScreen && dirty2) {
                    battleRecorder.draw(g, alternateMode);
                }
                MessageDialog.drawDarkTiles(g);
                if (modePanel.opened) {
                    modePanel.draw(g);
                } else {
                    friendPanel.draw(g);
                }
                break;
            case 14:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                eventHandler.draw(g);
                break;
            case 15:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                bookScreen.draw(g);
                break;
            case 16:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                guildPanel.draw(g);
                break;
            case 17:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                mailScreen.draw(g);
                break;
            case 18:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                drawItemMenu(g);
                break;
            case 19:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                if (dialogScreen != null) {
                    dialogScreen.draw(g);
                }
                break;
            case 20:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                if (dialogScreen != null) {
                    dialogScreen.draw(g);
                }
                break;
            case 21:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                if (dialogScreen != null) {
                    dialogScreen.draw(g);
                }
                break;
            case 22:
                drawMainMenu(g);
                break;
            case 23:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                if (battleScreen2 != null) {
                    battleScreen2.draw(g);
                }
                break;
            case 24:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                if (exchangeUI != null) {
                    exchangeUI.draw(g);
                }
                break;
            case 25:
                drawWorld(g);
                if (dialog != null) {
                    dialog.render(g);
                }
                PopupMenu.getInstance().draw(g);
                break;
            case 26:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                if (dialogScreen != null) {
                    dialogScreen.draw(g);
                }
                break;
            case 27:
                drawWorld(g);
                if (dialog != null) {
                    dialog.render(g);
                }
                PopupMenu.getInstance().draw(g);
                break;
            case 28:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                dialogState.draw(g);
                break;
            case 29:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                loadScreen.drawPanel(g);
                break;
            case 30:
                if (battleRecorder != null) {
                    battleRecorder.draw(g, true);
                }
                break;
            case 31:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                if (arenaPanel != null) {
                    arenaPanel.draw(g);
                }
                break;
            case 32:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                if (listScreen != null) {
                    listScreen.draw(g);
                }
                break;
            case 33:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                if (craftScreen != null) {
                    craftScreen.drawPanel(g);
                }
                break;
            case 34:
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                if (auctionScreen != null) {
                    auctionScreen.drawPage(g);
                }
                break;
            case 35:
                if (MainCanvas.isWideScreen) {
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
                if (MainCanvas.isWideScreen) {
                    drawWorld(g);
                }
                if (exchangeScreen != null) {
                    exchangeScreen.draw(g);
                }
                break;
            default:
                break;
        }
        drawTradeOverlay(g);
        if (hasOverlay) {
            drawTitleBar(g);
        }
        boolean debug = Tools.debugEnabled;
    }

    private void handleSwitchFlags(PacketReader packet) {
        byte value = packet.readByte();
        byte mode = packet.readByte();
        if (player.switchFlags == null) {
            player.switchFlags = new boolean[83];
        }
        if (player.uiFlags == null) {
            player.uiFlags = new boolean[7];
        }
        // mode 1: value is a count of flags that follow; otherwise a single flag index
        if (mode == 1) {
            for (int i = 0; i < value; i++) {
                applyStatusFlag(i, packet.readInt());
            }
            return;
        }
        applyStatusFlag(value, packet.readInt());
    }

    private void showNotice(String text) {
        if (dialog == null) {
            dialog = new PromptState(this);
        }
        dialog.beginBill(text);
    }

    private void setMessageText(int id, String text) {
        if (messageList == null) {
            messageList = new Vector<>();
        }
        // Replaces the name of an existing entry with the same id, or appends a new one. Ids are
        // stored as short.
        for (int i = 0; i < messageList.size(); i++) {
            Skill entry = (Skill) messageList.elementAt(i);
            if (entry.kind == id) {
                entry.label = text;
                return;
            }
        }
        Skill entry = new Skill();
        entry.kind = (short) id;
        entry.label = text;
        messageList.addElement(entry);
    }

    private void drawClock(CanvasGraphics g) {
        // The clock is the server-given hour and minute plus the minutes elapsed since
        // startTime. Example: base 10:50 with 75 minutes elapsed gives minute 50+15=65 and
        // hour 10+1=11, so total = 11*60+65 = 725, which is 12:05. The minute part may exceed 59,
        // but the total is still correct.
        long minutes = (System.currentTimeMillis() - MainCanvas.getInstance().startTime) / 60000L;
        int minute = MainCanvas.getInstance().loginMinute + (int) (minutes % 60L);
        int hour = MainCanvas.getInstance().loginHour;
        int total = ((int) (minutes / 60L) + hour) * 60 + minute;
        drawTime(g, 0, MainCanvas.screenHeight - 10, total);
    }

    // The HUD's one cached part, the minimap, is built anew for the scene on its next draw.
    private void refreshHud() {
        needsMapRefresh = true;
    }

    private void handleSceneReady(PacketReader packet) {
        refreshHud();
        closed = true;
    }

    private void showPromptTip(String text) {
        if (dialog == null) {
            dialog = new PromptState(this);
        }
        dialog.beginDialog(text);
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
                actors[i].setTileAndChain(x, y, direction);
                break;
            }
        }
        // At most 50 actors are tracked, and unknown ids past that are ignored. The player's own
        // id adds the player object instead of creating a new other player.
        if (found == 0 && actorCount < 50) {
            if (id == player.getId()) {
                insertActor(player);
            } else {
                WeaponSprite other = new WeaponSprite(this, id);
                other.setTileAndChain(x, y, direction);
                insertActor(other);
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
            int width = Tools.textWidth(creditsText);
            int x = (MainCanvas.screenWidth - width) / 2;
            g.setClipRect(x, 64, width, 48);
            g.setColorRgb(255, 255, 255);
            drawLabel(g, creditsText, x, 112 - Tools.fontHeight() - creditsScroll, 16777215);
            creditsScroll += 2;
            g.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (creditsScroll >= 48) {
                creditsText = pollMessage();
                creditsScroll = 0;
            }
        }
    }

    private void handleMissionPath(PacketReader packet) {
        player.missionPathPos = new int[2];
        player.missionMapId = packet.readShort();
        player.missionPathPos[0] = packet.readByte();
        player.missionPathPos[1] = packet.readByte();
        Tools.logDebug(">>Got mission path Pos" + player.missionPathPos[0] + "," + player.missionPathPos[1]);
        // The raw values are saved before the -1 check, so a -1 position is stored too. In memory,
        // a -1 in either coordinate clears the path.
        sendSetting((byte) 3, player.missionMapId);
        sendSetting((byte) 4, player.missionPathPos[0]);
        sendSetting((byte) 5, player.missionPathPos[1]);
        if (player.missionPathPos[0] == -1 || player.missionPathPos[1] == -1) {
            player.missionPathPos = null;
        }
        dirtyFlag2 = false;
    }

    private void showPromptMessage(String text) {
        if (dialog == null) {
            dialog = new PromptState(this);
        }
        dialog.beginDialog(text);
    }

    private void setChatText(int id, String text) {
        chatWindow.setText(id, text);
    }

    private void drawMarquee(CanvasGraphics g) {
        Tools.resetFont(g);
        if (this.marqueeText != null) {
            // lines are separated by '|', the last one is drawn lowest
            int separator = this.marqueeText.lastIndexOf(124);
            if (separator > 0) {
                String line = this.marqueeText.substring(separator + 1);
                drawLabel(g, line, MainCanvas.screenWidth - Tools.textWidth(line) - 100, 154 - marqueeScroll, 16777215);
            } else {
                String marqueeText = this.marqueeText;
                drawLabel(g, marqueeText, MainCanvas.screenWidth - Tools.textWidth(marqueeText) - 100, 154 - marqueeScroll, 16777215);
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
                drawLabel(g, line, MainCanvas.screenWidth - Tools.textWidth(line) - 100, y - marqueeScroll, 16777215);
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
        Tools.logDebug("---go m_interact");
        // A first byte of 1 opens a new interact panel, replacing any existing one.
        if (packet.readByte() == 1) {
            if (screenMode == 5) {
                pushNavigation(3);
            } else {
                Tools.logDebug("---go m_interact2");
                screenMode = 3;
            }
            activeMenu = new BountyScreen(this);
        }
    }

    private void resetAndShow(String text) {
        screenMode = 0;
        showMessage(text);
    }

    private void openTreasure(int id, String text) {
        bookScreen = new TreasureChest(this);
        bookScreen.open(id, text);
        screenMode = 15;
    }

    private void drawWorld(CanvasGraphics g) {
        // Nothing is drawn until the map is ready. Layers are painted back to front, so sprites
        // sit between the lower and upper map layers and names and popups go on top.
        if (currentMission.isLoaded()) {
            currentMission.render(g);
            if (player.showTileGrid) {
                currentMission.drawGrid(g);
            }
            currentMission.drawMarkers(g);
            currentMission.drawEntities(g);
            drawItemSprites(g);
            drawNpcSprites(g);
            updateEffects(g);
            drawOthers(g);
            drawHud(g);
            drawMissiles(g);
            currentMission.drawDecorLayer(g);
            updateView();
            drawActors(g);
            // The player's step runs on: the half left by applyMove is finished (or the finished
            // step ends) and the next queued step starts; the camera follows the player.
            if (player.flushPendingMove()) {
                player.applyQueuedMove();
                currentMission.setCameraPosition(player.tileX, player.tileY, player.offsetX, player.offsetY);
            }
            drawMarkers(g);
            drawPopups(g);
            if (showHintLayer) {
                drawMiniMap(g);
            }
            currentMission.drawPathArrows(g);
            if (currentMission.currentMapId == 332) {
                drawScorePanel(g);
            }
            drawDamage(g);
            drawTips(g);
            updateEffects();
            drawCredits(g);
        }
    }

    private FloatingText[] floatingTexts = new FloatingText[10];

    // A free slot (life 0), else the one closest to its end; its kind, place and life are set.
    private int allocFloatingText(int kind, int x, int y, int life) {
        int index = 0;
        for (int i = 0; i < floatingTexts.length; i++) {
            if (floatingTexts[i] == null) {
                floatingTexts[i] = new FloatingText();
            }
            if (floatingTexts[i].life < floatingTexts[index].life) {
                index = i;
            }
        }
        floatingTexts[index].kind = kind;
        floatingTexts[index].x = x;
        floatingTexts[index].y = y;
        floatingTexts[index].life = life;
        return index;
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

    // Once a frame the world's floating texts age: each rises two pixels and loses a frame of life.
    private void updateView() {
        for (int i = 0; i < floatingTexts.length; i++) {
            if (floatingTexts[i] != null && floatingTexts[i].life > 0) {
                floatingTexts[i].y -= 2;
                floatingTexts[i].life--;
            }
        }
    }

    // Draws the live texts of one kind centred on their map point.
    private void drawFloatingTexts(CanvasGraphics g, int kind, int color) {
        for (int i = 0; i < floatingTexts.length; i++) {
            FloatingText text = floatingTexts[i];
            if (text != null && text.kind == kind && text.life > 0) {
                int x = text.x - currentMission.getCameraX() * 32 - currentMission.offsetX;
                int y = text.y - currentMission.getCameraY() * 32 - currentMission.offsetY;
                drawLabel(g, text.text, x - Tools.getStringWidth(text.text) / 2, y, color);
            }
        }
    }

    // A hit's damage over the hero (the hp attribute falling, handleRoleUpdate's type 4).
    private void drawDamage(CanvasGraphics g) {
        drawFloatingTexts(g, 0, 0xff3030);
    }

    // The experience that the hero gains (type 1).
    private void drawTips(CanvasGraphics g) {
        drawFloatingTexts(g, 1, 0xffff00);
    }

    // The hp that the hero gets back (type 4 rising).
    private void drawPopups(CanvasGraphics g) {
        drawFloatingTexts(g, 2, 0x30ff30);
    }

    /**
     * The panel is reused if one exists and is tagged with the current scene, which lets
     * enterScene discard it after a map change. Leaving state 5 goes through changeState, while
     * other states switch directly.
     */
    private void handleInteract(PacketReader packet) {
        refreshHud();
        // The answer ends the wait (读取数据中...) that the panel's request (13) began.
        cancelWait();
        Tools.logDebug("---do m_interact");
        if (activeMenu == null) {
            activeMenu = new BountyScreen(this);
        }
        activeMenu.handlePacket(packet);
        activeMenu.flagValue = getHero().mapId;
        if (screenMode == 5) {
            pushNavigation(3);
        } else {
            screenMode = 3;
        }
    }

    private void drawScorePanel(CanvasGraphics g) {
        // The panel's left edge depends on the layout mode, and in mode 0 it is shifted right by
        // the side panel width when one is shown. Four lines of labels and values are drawn, then
        // a hint line under them.
        int x = 673;
        if (MainCanvas.layoutMode == 0) {
            x = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 673;
        } else if (MainCanvas.layoutMode == 1) {
            x = 410;
        }
        int width = MainCanvas.screenWidth - x;
        int height = Tools.lineHeight * 4;
        int lineHeight = Tools.lineHeight;
        g.setClipRect(x, 0, width, height);
        MessageDialog.drawDarkTiles(g);
        g.setColor(16777215);
        g.drawString("\u5f53\u524d\u79ef\u5206:", x, 0, 20);
        g.setColor(1638144);
        g.drawString("" + score, x, 0 + lineHeight, 20);
        g.setColor(16777215);
        g.drawString("\u53ef\u5151\u7ecf\u9a8c:", x, 0 + lineHeight + lineHeight, 20);
        g.setColor(65526);
        g.drawString("" + exchangeExp, x, lineHeight + (0 + lineHeight + lineHeight), 20);
        g.setClipRect(x, 0 + height + 1, width, Tools.lineHeight);
        MessageDialog.drawDarkTiles(g);
        Tools.drawWrappedText(g, "\u70b9\u51fbOK\u53ef\u6311\u6218\u66f4\u9ad8\u79ef\u5206\u533a\u57df", x, height + 0 + 1, width, 1,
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
        if (player.hasChain()) {
            if (player.isLeader()) {
                player.moveTo(x, y, direction);
            } else {
                RoleSprite leader = player.getLeader();
                if (leader != null) {
                    leader.moveTo(x, y, direction);
                }
            }
        } else {
            player.moveTo(x, y, direction);
        }
        if (inTransit) {
            currentMission.findPath(player.tileX, player.tileY, targetX, targetY, false);
        }
    }

    private void drawMiniMap(CanvasGraphics g) {
        // Each tile takes protocolVersion pixels on the minimap, which is 2 by default. The cached
        // image has a 1-pixel border on each side, hence the +2.
        int width = currentMission.mapWidth * protocolVersion;
        int height = currentMission.mapHeight * protocolVersion;
        // No minimap is drawn on maps 280 and 332.
        if (currentMission.currentMapId != 280 && currentMission.currentMapId != 332) {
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
                currentMission.drawPassableGrid(mapGraphics, 1, 1);
                mapGraphics.setColorRgb(255, 0, 0);
                needsMapRefresh = false;
            }
            g.drawImage(chatPanel, MainCanvas.screenWidth - currentMission.mapWidth * protocolVersion - 4, 2, 20);
            g.setColorRgb(255, 0, 0);
            // Markers are drawn as 3-pixel crosses at their scaled tile position relative to the
            // minimap's left edge.
            for (int i = 0; i < npcCount; i++) {
                NpcSprite2 marker = effects[i];
                int markX = MainCanvas.screenWidth - currentMission.mapWidth * protocolVersion - 1 + marker.tileX * protocolVersion;
                int markY = marker.tileY * protocolVersion + 0 + 1;
                g.drawLine(markX - 1, markY, markX + 1, markY);
                g.drawLine(markX, markY - 1, markX, markY + 1);
            }
            g.setColor(16776960);
            for (int i = 0; i < itemCount; i++) {
                NpcSprite flag = flags[i];
                if (flag != null) {
                    int markX = MainCanvas.screenWidth - currentMission.mapWidth - 1 + flag.actionIndex;
                    int markY = flag.direction + 0 + 1;
                    g.drawLine(markX - 1, markY, markX + 1, markY);
                    g.drawLine(markX, markY - 1, markX, markY + 1);
                }
            }
            g.setColorRgb(0, 255, 0);
            int selfX = MainCanvas.screenWidth - currentMission.mapWidth * protocolVersion - 1 + player.tileX * protocolVersion;
            int selfY = 0 + player.tileY * protocolVersion + 1;
            g.drawLine(selfX, selfY - 1, selfX, selfY + 1);
            g.drawLine(selfX - 1, selfY, selfX + 1, selfY);
            return;
        }
    }

   private void applyRoomState(PacketReader in) {
      if (this.currentMission != null) {
         this.currentMission.heroPoint = null;
         TileMap.entities = null;
      }

      this.effects2 = null;
      this.petList = null;
      this.effectPanels = null;
      PicItem.instanceCount = 0;
      // While the loader runs (arenaPhase 1) the room is asked for when the loader enters the
      // scene, since entering it clears what the room's answers put on the map.
      if (this.arenaPhase != 1) {
         this.requestRankList();
      }
      // Read order is fixed by the packet: a short room id, then three mode bytes.
      short roomId = in.readShort();
      byte modeA = in.readByte();
      byte modeB = in.readByte();
      byte modeC = in.readByte();
      // The map-change cleanup and music check run only when a mission is already loaded and the
      // room id actually differs, so a repeated packet for the same room keeps queued items and
      // pending events.
      if (this.currentMission != null && this.currentMission.currentMapId != roomId) {
         this.clearQueuedItems();
         this.clearPendingEvents();
         // Dropping the previous room's heavy objects before a map change lets the collector
         // reclaim them before the new scene loads.
         System.gc();
         int oldRoomClass = this.classifyUnit(this.currentMission.currentMapId);
         int newRoomClass = this.classifyUnit(roomId);
         Tools.logDebug("ge s1 = " + oldRoomClass + ", s2 = " + newRoomClass);
         // Background music is switched only when the old and new room classify differently, so
         // moving between rooms of the same class keeps the current track playing.
         if (oldRoomClass != newRoomClass) {
            MainMidlet.playBgMusic(newRoomClass);
         }
      }

      // The last room id and modes are stored before the state checks, so they are kept even when
      // the scene is not entered in state 5.
      this.lastMapId = roomId;
      this.lastMapModeA = modeA;
      this.lastMapModeB = modeB;
      this.lastMapModeC = modeC;
      if (screenMode != 5) {
         // With arenaPhase 1 the scene is not entered; the room is only written onto the player so
         // it can be entered later.
         if (this.arenaPhase != 1) {
            this.enterScene(roomId, modeA, modeB, modeC);
         } else {
            player.mapId = (short)roomId;
            player.tileX = (byte)modeA;
            player.tileY = (byte)modeB;
            player.facing = (byte)modeC;
         }
      }

   }

   private void drawBlink(CanvasGraphics g) {
      // The red border shows on even ticks only, so it flashes while dirty2 is set.
      if (this.dirty2 && this.tickCount % 2 == 0) {
         g.setColorRgb(255, 0, 0);
         g.drawRect(1, 1, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 2);
      }

   }

   /**
    * The first byte picks the battle sub-command; each branch reads only its own fields, and
    * unknown types read nothing more.
    */
   private void handleCommand(PacketReader packet) {
      byte mType = packet.readByte();
      if (mType == 1) {
         if (this.battleRecorder != null) {
            this.battleRecorder.loadBattleData(packet);
         }
      } else if (mType == 2) {
         if (this.battleRecorder != null) {
            this.battleRecorder.removeUnit(packet.readByte());
         }
      } else if (mType == 3) {
         if (this.battleRecorder != null) {
            this.battleRecorder.resume();
         } else {
            player.inBattle = false;
         }
      } else if (mType == 4) {
         player.autoTurn = packet.readByte();
         Tools.logDebug("ge recv autoturn = " + player.autoTurn);
      } else if (mType == 6) {
         if (this.battleRecorder != null) {
            this.battleRecorder.resetGuard(packet.readByte());
         }
      } else if (mType == 7) {
         byte bCGL = packet.readByte();
         byte bCGRL = packet.readByte();
         short bCX = packet.readShort();
         short bCY = packet.readShort();
         // Unlike the other sub-types, 7 uses battleRecorder without a null check, so it must only
         // arrive while a battle recording exists.
         this.battleRecorder.setGuideModes(bCGL, bCGRL);
         this.battleRecorder.setCursor(bCX, bCY);
      }

   }

   private void drawItemMenu(CanvasGraphics g) {
      MainCanvas.drawDialog(g, "世界地图", "确定", "返回");
      g.setColor(0);
      String strLabel = this.buffList[this.currentCityIndex].label;
      if (this.buffList[this.currentCityIndex].bottom > 0) {
         strLabel = strLabel + " 等级" + this.buffList[this.currentCityIndex].bottom;
      }

      int markerOffset = 0;
      int panelY;
      int panelX;
      // Layout modes 0 and 1 draw the banner, frame and keys; any other layout draws only the
      // panel at a fixed spot with no marker offset.
      if (MainCanvas.layoutMode == 0) {
         int drawX = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
         int drawY = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
         panelX = drawX + 274;
         panelY = drawY + 63;
         drawWideBanner(g, drawX + 12, drawY + 63, strLabel, 250, 20, 16777215);
         MainCanvas.drawTiledFrame(g, drawX + 14, drawY + 111, 250, 298);
         MainCanvas.getInstance().drawIcon(g, drawX + 114, drawY + 146);
         MainCanvas.getInstance().drawIconAlt(g, drawX + 112, drawY + 309);
         MainCanvas.getInstance().drawIconSmall(g, drawX + 29, drawY + 232);
         MainCanvas.getInstance().drawIconFar(g, drawX + 191, drawY + 232);
         MainCanvas.getInstance().drawIconFarther(g, drawX + 111, drawY + 231);
         markerOffset = 9;
      } else if (MainCanvas.layoutMode == 1) {
         drawWideBanner(g, 8, 45, strLabel, 163, 20, 16777215);
         MainCanvas.drawTiledFrame(g, 8, 80, 163, 195);
         MainCanvas.getInstance().drawIcon(g, 67, 100);
         MainCanvas.getInstance().drawIconAlt(g, 67, 207);
         MainCanvas.getInstance().drawIconSmall(g, 12, 156);
         MainCanvas.getInstance().drawIconFar(g, 119, 156);
         MainCanvas.getInstance().drawIconFarther(g, 66, 154);
         markerOffset = 8;
         panelY = 45;
         panelX = 174;
      } else {
         panelY = 61;
         panelX = 274;
      }

      g.drawImage(this.cachedTitle, panelX, panelY, 20);
      // A city at map position (0,0) counts as having no marker and is not drawn.
      if (this.buffList[this.hoverItemIndex].right != 0 || this.buffList[this.hoverItemIndex].top != 0) {
         Tools.drawImageRegion(g, this.cachedSubtitle, 0, 0, 10, 21, this.buffList[this.hoverItemIndex].right + panelX + markerOffset, this.buffList[this.hoverItemIndex].top + panelY + 0);
      }

      if (this.buffList[this.currentCityIndex].right != 0 || this.buffList[this.currentCityIndex].top != 0) {
         // The current-city marker swaps between two frames every two ticks.
         if (this.tickCount / 2 % 2 == 0) {
            Tools.drawImageRegion(g, this.cachedSubtitle, 10, 0, 34, 21, this.buffList[this.currentCityIndex].right - 2 + panelX, this.buffList[this.currentCityIndex].top + panelY - 1);
         } else {
            Tools.drawImageRegion(g, this.cachedSubtitle, 44, 0, 33, 21, this.buffList[this.currentCityIndex].right - 2 + panelX, this.buffList[this.currentCityIndex].top + panelY - 1);
         }
      }

   }

   private void startDialog(PacketReader packet) {
      if (screenMode != 5) {
         this.chatManager = new ShopPanel(this, 2);
         this.chatManager.readItems(packet);
         screenMode = 4;
      }

   }

   public static Role getHero() {
      return player;
   }

   private void drawMainMenu(CanvasGraphics g) {
      MainCanvas.drawDialog(g, "主菜单", "确定", "返回");
      if (this.loadingPanel == null) {
         this.loadingPanel = Tools.loadVipImage("/res/pic/mmenu.png");
      }

      int panelWidth = bottomY;
      int panelHeight = cellHeight2;
      // The 4x4 grid is centred horizontally: with cell width 178 it spans 712 pixels, so drawX is
      // (screenWidth-712)/2.
      int drawX = MainCanvas.screenWidth - (panelWidth << 2) >> 1;
      int drawX2 = cellOriginY;
      int srcX;
      int srcY;
      if (MainCanvas.layoutMode == 0) {
         srcX = 463;
         srcY = 0;
      } else if (MainCanvas.layoutMode == 1) {
         srcX = 0;
         srcY = 55;
      } else {
         srcX = 0;
         srcY = 0;
      }

      MainCanvas.fillRect(g, drawX - 3, drawX2 - 3, (panelWidth << 2) + 6, (panelHeight << 2) + 6, 6442539);

      // Index i fills columns first: col is i/4 and row i%4, so i=5 is column 1, row 1. The icon
      // is cut from a 62x29 sheet cell at the same grid spot.
      for(int i = 0; i < 16; ++i) {
         int col = i / 4;
         int row = i % 4;
         int iconX = col * 62 + 4;
         int iconY = row * 31 + 2;
         int panelDrawX = drawX + col * panelWidth;
         int panelDrawY = drawX2 + row * panelHeight;
         if (i != this.selectedIndex2) {
            // The selected cell uses the frame drawn one cell width to the right in the source
            // sheet.
            g.drawImageRegion(this.actionImage2, srcX, srcY, panelWidth, panelHeight, 0, panelDrawX, panelDrawY, 20);
         } else {
            g.drawImageRegion(this.actionImage2, srcX + panelWidth, srcY, panelWidth, panelHeight, 0, panelDrawX, panelDrawY, 20);
         }

         g.drawImageRegion(this.loadingPanel, iconX, iconY, 62, 29, 0, panelDrawX + (panelWidth - 62 >> 1), panelDrawY + (panelHeight - 29 >> 1), 20);
         if (this.idleLevel == 1 && this.blinkFlag && i == 1) {
            this.drawGuideArrow22(g, panelDrawX, panelDrawY, menuLabels[this.idleLevel]);
         }

         if (this.battleMode == 1 && i == 12) {
            this.drawGuideArrow(g, panelDrawX, panelDrawY, helpTexts[this.battleMode]);
         }

         if (this.guideTarget == 1 && i == 4) {
            this.drawGuideArrow(g, panelDrawX, panelDrawY, buttonLabels[this.guideTarget]);
         }
      }

      if (this.mapState == 1) {
         PopupMenu.getInstance().draw(g);
      }

   }

   private void forwardDialogPacket(PacketReader packet) {
      if (this.chatManager != null) {
         this.chatManager.onBuyResult(packet);
      }

   }

   // The loading screen (arena phase 1): tip, scrolling strip, 加载中..., and the back key's quit prompt.
   private void drawLoading(CanvasGraphics g) {
      MainCanvas.drawDialogAtPosition(g, "登录游戏", "登录", "返回");
      int panelWidth = MainCanvas.panelHeight;
      int panelHeight = MainCanvas.panelWidth;
      int sourceX = MainCanvas.buttonWidth;
      int sourceY = MainCanvas.buttonHeight;
      Tools.drawImageRegion(g, MainCanvas.getInstance().bgImage, 0, 0, sourceX, sourceY, panelWidth, panelHeight);
      if (MainCanvas.isWideScreen) {
         Tools.drawWrappedLines(g, "小窍门：" + MainCanvas.lastMessage, MainCanvas.offsetX + 37, MainCanvas.offsetY + 70, GameConstants.activeCount - 72, 16777215, 30);
      } else {
         Tools.drawWrappedLines(g, "小窍门：" + MainCanvas.lastMessage, 37, 70, GameConstants.activeCount - 72, 16777215, 30);
      }

      Tools.drawImageRegion(g, MainCanvas.getInstance().bgImage, 0, sourceY, connection.lineCount, sourceY, panelWidth, panelHeight);
      // Scrolls the loading strip 8 pixels per frame and wraps to 0 once it reaches the strip
      // width.
      connection.lineCount += 8;
      if (connection.lineCount >= sourceX) {
         connection.lineCount = 0;
      }

      g.setColor(16777215);
      g.drawString("加载中...", (MainCanvas.screenWidth - Tools.getStringWidth("加载中...")) / 2, panelHeight + 3, 20);
      // The background image is released once, on tick 13, to free memory while loading.
      if (this.tickCount == 13 && MainCanvas.getInstance().backgroundImage != null) {
         MainCanvas.getInstance().backgroundImage.release();
         MainCanvas.getInstance().backgroundImage = null;
      }

      // The prompt is open while checkLoadingTimeout holds the loader paused (the piece read it as isAutoFight, never set).
      if (this.paused) {
         MessageDialog.getInstance().drawDialog(g);
      }

   }

   private void handleBattlePacket(PacketReader packet) {
      int roleId = packet.readInt();
      // Role id 0 is an offline reply; it carries no name or items.
      if (roleId == 0) {
         if (screenMode == 12) {
            this.battlePanel.onOnlineStatus(false);
         }
      } else {
         String roleName = packet.readString();
         if (roleId == player.getId()) {
            byte entryCount = packet.readByte();

            // Each warehouse entry is 13 bytes: state byte, icon short, durability byte, level
            // byte, type int and one unused int that is still read to stay aligned.
            for(int i = 0; i < entryCount; ++i) {
               byte iState = packet.readByte();
               short iIcon = packet.readShort();
               byte iDur = packet.readByte();
               byte iLv = packet.readByte();
               int iType = packet.readInt();
               packet.readInt();
               player.setWarehouseSlot(iState, iIcon, iDur, iLv, iType);
            }
         } else if (screenMode == 12) {
            this.battlePanel.onPShopQuery(packet);
         } else if (screenMode != 5) {
            this.chatManager = new ShopPanel(this, 3);
            this.chatManager.setShop(roleId, roleName);
            byte iPos = packet.readByte();

            // Each shop entry reads a byte, a short, two bytes and two ints, in that order, then
            // one official flag byte follows the list.
            for(int j = 0; j < iPos; ++j) {
               byte npcId = packet.readByte();
               short objType = packet.readShort();
               byte npcX = packet.readByte();
               byte npcY = packet.readByte();
               int npcW = packet.readInt();
               int npcH = packet.readInt();
               this.chatManager.setItem(npcId, objType, npcX, npcY, npcW, npcH);
            }

            this.chatManager.official = packet.readByte() == 1;
            this.chatManager.queryItem(0, 400);
            screenMode = 4;
         }
      }

   }

   private void drawTradeOverlay(CanvasGraphics g) {
      if (this.bagOpenState > 0) {
         MessageDialog.getInstance().drawDialog(g);
      }

   }

   private void readNpcList(PacketReader packet) {
      byte len = packet.readByte();
      Tools.logDebug("----ge recv npc num = " + len);

      for(int i = 0; i < len; ++i) {
         short slotId = packet.readShort();
         String npcName = packet.readString();
         byte actState = packet.readByte();
         byte actLv = packet.readByte();
         byte gender = packet.readByte();
         NpcSprite2 npc = this.createNpc(slotId, npcName, gender, actState, actLv);
         npc.npcType = packet.readByte();
         // Types 0, 2, 3 and 4 carry only a picture id; any other type carries a gender byte and
         // six equipment fields, so adding a type means choosing which layout it reads.
         if (npc.npcType == 0 || npc.npcType == 2 || npc.npcType == 3 || npc.npcType == 4) {
            npc.picId = packet.readShort();
         } else {
            if (packet.readByte() == 0) {
               npc.female = false;
            } else {
               npc.female = true;
            }

            npc.weaponId = packet.readShort();
            npc.weaponLevel = packet.readByte();
            npc.helmetId = packet.readShort();
            npc.paddingByte = packet.readByte();
            npc.bodyId = packet.readShort();
            npc.flagByte = packet.readByte();
         }

         this.refreshNpc(slotId);
      }

   }

   // The world's HUD: the role's and pet's bars, then the control strip (quick bar, buttons, pad).
   private void drawStatusIcons(CanvasGraphics g) {
      Tools.resetClip(g);
      this.drawStatusBar(g);
      this.drawBagPanel(g);
   }

   private void drawStatusBar(CanvasGraphics g) {
      if (MainCanvas.layoutMode == 0) {
         this.drawPortrait(g, 0, 0);
         this.drawSmallNumber(g, 0, player.level >= 10 ? 38 : 41, 43, player.level);
         int barW = this.barImage.getWidth();
         // Each bar is clipped to value*width/max and capped at full width when the value exceeds
         // max; e.g. hp 30 of 120 on a 100-pixel bar shows 25 pixels. A max of 0 would throw.
         g.setClipRect(53, 12, player.getHp() > player.getMaxHp() ? barW : player.getHp() * barW / player.getMaxHp(), 8);
         g.drawImage(this.barImage, 53, 12, 20);
         g.setClipRect(53, 22, player.getMp() > player.getMaxMp() ? barW : player.getMp() * barW / player.getMaxMp(), 8);
         g.drawImage(this.barImage, 53, 12, 20);
         // The same bar image is redrawn under each clip at its first row's y; only the clip
         // rectangle moves to the second and third rows.
         g.setClipRect(53, 32, player.getExpPoints() > player.getMaxExp() ? barW : player.getExpPoints() * barW / player.getMaxExp(), 8);
         g.drawImage(this.barImage, 53, 12, 20);
         // Head images load once and are cached on the player; clearing the field forces a reload.
         if (player.avatarImage == null) {
            player.avatarImage = Tools.loadVipImage("/res/pic/head" + player.portraitId + ".png");
         }

         g.setClipRect(8, 8, 34, 34);
         g.drawImage(player.avatarImage, 8, 8, 20);
         // Resets the clip set for the head image before drawing the pet frame.
         Tools.resetClip(g);
         int shieldIndex = player.getBattlePetIndex();
         if (shieldIndex >= 0) {
            Hero shield = player.getBagItem(shieldIndex);
            this.drawPortrait(g, 0, 58);
            this.drawSmallNumber(g, 0, shield.level >= 10 ? 38 : 41, 100, shield.level);
            if (player.iconImage == null) {
               NpcData sele = this.findItemSlot(shield.code);
               player.iconImage = Tools.loadVipImage("/res/head/mhead" + sele.getScore() + ".png");
            }

            g.setClipRect(8, 66, 34, 34);
            g.drawImage(player.iconImage, 8, 66, 20);
            // Pet bars are not capped, so values above their maximum draw past the bar, and a zero
            // divisor throws.
            g.setClipRect(53, 70, shield.power * barW / shield.getHp(), 8);
            g.drawImage(this.barImage, 53, 70, 20);
            g.setClipRect(53, 80, shield.exp * barW / shield.getWeight(), 8);
            g.drawImage(this.barImage, 53, 70, 20);
            g.setClipRect(53, 90, barW * shield.getDefense() / shield.getCooldown(), 8);
            g.drawImage(this.barImage, 53, 70, 20);
         } else {
            this.drawPortrait(g, 0, 58);
            g.setClipRect(8, 66, 34, 34);
            g.drawImage(this.buttonPanels[9], 8, 66, 20);
         }
      } else if (MainCanvas.layoutMode == 1) {
         this.drawPortrait(g, 0, 0);
         this.drawSmallNumber(g, 0, player.level >= 10 ? 25 : 28, 30, player.level);
         int barW = this.barImage.getWidth();
         g.setClipRect(37, 8, player.getHp() > player.getMaxHp() ? barW : player.getHp() * barW / player.getMaxHp(), 5);
         g.drawImage(this.barImage, 37, 8, 20);
         g.setClipRect(37, 15, player.getMp() > player.getMaxMp() ? barW : player.getMp() * barW / player.getMaxMp(), 5);
         g.drawImage(this.barImage, 37, 8, 20);
         g.setClipRect(37, 22, player.getExpPoints() > player.getMaxExp() ? barW : player.getExpPoints() * barW / player.getMaxExp(), 5);
         g.drawImage(this.barImage, 37, 8, 20);
         if (player.avatarImage == null) {
            player.avatarImage = Tools.loadVipImage("/res/pic/head" + player.portraitId + ".png");
         }

         g.setClipRect(5, 5, 34, 34);
         g.drawImage(player.avatarImage, 5, 5, 20);
         Tools.resetClip(g);
         int shieldIndex = player.getBattlePetIndex();
         if (shieldIndex >= 0) {
            Hero shield = player.getBagItem(shieldIndex);
            this.drawPortrait(g, 0, 43);
            this.drawSmallNumber(g, 0, shield.level >= 10 ? 25 : 28, 71, shield.level);
            if (player.iconImage == null) {
               NpcData petStats = this.findItemSlot(shield.code);
               player.iconImage = Tools.loadVipImage("/res/head/mhead" + petStats.getScore() + ".png");
            }

            g.setClipRect(5, 48, 34, 34);
            g.drawImage(player.iconImage, 5, 48, 20);
            g.setClipRect(37, 51, shield.power * barW / shield.getHp(), 5);
            g.drawImage(this.barImage, 37, 51, 20);
            g.setClipRect(37, 58, shield.exp * barW / shield.getWeight(), 5);
            g.drawImage(this.barImage, 37, 51, 20);
            g.setClipRect(37, 65, barW * shield.getDefense() / shield.getCooldown(), 5);
            g.drawImage(this.barImage, 37, 51, 20);
         } else {
            this.drawPortrait(g, 0, 43);
            g.setClipRect(5, 48, 34, 34);
            g.drawImage(this.buttonPanels[9], 5, 48, 20);
         }
      }

   }

   private void readItemUpdate(PacketReader packet) {
      short herocode = packet.readShort();
      NpcSprite2 npc = this.findNpcById(herocode);
      if (npc != null) {
         byte mark = packet.readByte();
         npc.setMark(mark);
      }

   }

   private void drawBagPanel(CanvasGraphics g) {
      Tools.resetClip(g);
      // Each quick bar page shows five key slots, so page p uses keyCodes[5p..5p+4].
      int row = this.quickBarPage * 5;
      // The dark backing is drawn only while part of the strip is still exposed.
      if (bagScrollLimit - this.bagScrollOffset > 0) {
         g.setClipRect(bagBtnX + this.bagScrollOffset - 10, bagBtnY, bagScrollLimit - this.bagScrollOffset, bagScrollHeight);
         MessageDialog.drawDarkTiles(g);
      }

      g.setClipRect(bagBtnX, bagBtnY, bagScrollLimit - 3, bagScrollHeight);

      for(int i = 0; i < 5; ++i) {
         int drawXa = this.bagSlotPositions[i][0] + this.bagScrollOffset;
         short drawYa = this.bagSlotPositions[i][1];
         this.drawMenuButton(g, connection.keyCodes[row + i], drawXa, drawYa);
      }

      this.drawMenuButton(g, 3, bagBtnX + this.bagScrollOffset, bagBtnY);
      Tools.resetClip(g);
      if (this.bagScrollDirection == 0 || this.bagScrollDirection == 3 || this.bagScrollDirection == 2) {
         g.drawImageRegion(this.headImage, 0, 0, this.headImage.getHeight(), this.headImage.getHeight(), 0, shopBtnX, menuLeft, 20);
      } else if (this.bagScrollDirection == 1) {
         g.drawImageRegion(this.headImage, this.headImage.getHeight(), 0, this.headImage.getHeight(), this.headImage.getHeight(), 0, shopBtnX, menuLeft, 20);
      }

      // Direction 1 slides the bag out by battleCount per frame until it reaches bagScrollLimit
      // and becomes 3; direction 2 slides back to 0 and becomes 0.
      if (this.bagScrollDirection == 1) {
         this.bagScrollOffset += battleCount;
         if (this.bagScrollOffset > bagScrollLimit) {
            this.bagScrollOffset = bagScrollLimit;
            this.bagScrollDirection = 3;
         }
      } else if (this.bagScrollDirection == 2) {
         this.bagScrollOffset -= battleCount;
         if (this.bagScrollOffset <= 0) {
            this.bagScrollOffset = 0;
            this.bagScrollDirection = 0;
         }
      }

      if (this.busy && this.quickBarPage == 0) {
         this.drawGuideArrow(g, this.bagSlotPositions[1][0], this.bagSlotPositions[1][1], "点这里打开背包");
      }

      int drawX = layoutXf;
      int drawY = menuY;
      this.drawMenuButton(g, 2, drawX, drawY);
      if (this.blinkFlag && this.idleLevel == 0) {
         this.drawGuideArrow22(g, drawX, drawY, menuLabels[this.idleLevel]);
      }

      if (this.battleMode == 0) {
         this.drawGuideArrow22(g, drawX, drawY, helpTexts[this.battleMode]);
      }

      if (this.fullPackGuideDone) {
         if (this.guideTarget == -1) {
            MessageDialog.getInstance().drawDialog(g);
         } else if (this.guideTarget == 0) {
            this.drawGuideArrow22(g, drawX, drawY, buttonLabels[this.guideTarget]);
         }
      }

      if (player.hasRoleTip()) {
         this.addPointMenu.draw(g, cityX, cityY, 0);
      } else if (player.hasPetTip()) {
         this.addPointMenu.draw(g, homeX, homeY, 0);
      }

      // Button 20 is the auto-attack switch; it is highlighted while auto attack is on.
      if (this.isArenaOpen()) {
         if (this.autoAttack) {
            this.drawHighlight(g, layoutZero, bagIconX);
         }

         this.drawMenuButton(g, 20, layoutZero, bagIconX);
      }

      this.drawMenuButton(g, 21, layoutZeroB, flagMask);
      this.drawMenuButton(g, 1, layoutXj, layoutXk);
      this.drawMainPanel(g);
   }

   private void readNpcUpdate(PacketReader packet) {
      short slotId = packet.readShort();
      String npcName = packet.readString();
      byte npcState = packet.readByte();
      byte actLv = packet.readByte();
      byte actGender = packet.readByte();
      NpcSprite2 npc = this.createNpc(slotId, npcName, actGender, npcState, actLv);
      npc.npcType = packet.readByte();
      // Same per-NPC layout as readNpcList; the two must change together or the stream will
      // desynchronise.
      if (npc.npcType == 0 || npc.npcType == 2 || npc.npcType == 3 || npc.npcType == 4) {
         npc.picId = packet.readShort();
      } else {
         if (packet.readByte() == 0) {
            npc.female = false;
         } else {
            npc.female = true;
         }

         npc.weaponId = packet.readShort();
         npc.weaponLevel = packet.readByte();
         npc.helmetId = packet.readShort();
         npc.paddingByte = packet.readByte();
         npc.bodyId = packet.readShort();
         npc.flagByte = packet.readByte();
      }

      this.refreshNpc(slotId);
   }

   // A toggled button gets the item grid's highlight frame.
   private void drawHighlight(CanvasGraphics g, int x, int y) {
      ItemGrid.drawHighlight(g, x, y);
   }

   private void drawMainPanel(CanvasGraphics g) {
      boolean canUpdate = screenMode == 0 && this.dialog == null;
      if (MainCanvas.layoutMode == 0) {
         g.drawImage(this.footImage00, centerX, centerY, 3);
         // The footprint marker shows at alliancePoints/pageIndex, centred, only while any move
         // direction is held.
         if (this.isSwipeUp() || this.isSwipeDown() || this.isSwipeLeft() || this.isSwipeRight() || this.isDragUp() || this.isSwipeDown2() || this.isSwipeLeft2() || this.isSwipeRight2()) {
            g.drawImageRegion(this.foot01Image, 0, 0, this.foot01Image.getHeight(), this.foot01Image.getHeight(), 0, this.alliancePoints - (this.foot01Image.getHeight() >> 1), this.pageIndex - (this.foot01Image.getHeight() >> 1), 20);
         }

         // The pressed frame is the second square in the button strip and is shown only while
         // input is allowed: state 0 with no dialog open.
         if (TouchKeyView.isPressStarted(iconH, iconY, this.buttonSetA.getHeight(), this.buttonSetA.getHeight()) && canUpdate) {
            g.drawImageRegion(this.buttonSetA, this.buttonSetA.getHeight(), 0, this.buttonSetA.getHeight(), this.buttonSetA.getHeight(), 0, iconH, iconY, 20);
         } else {
            g.drawImageRegion(this.buttonSetA, 0, 0, this.buttonSetA.getHeight(), this.buttonSetA.getHeight(), 0, iconH, iconY, 20);
         }
      } else if (MainCanvas.layoutMode == 1) {
         g.drawImage(this.footImage00, centerX, centerY, 3);
         if (this.isSwipeUp() || this.isSwipeDown() || this.isSwipeLeft() || this.isSwipeRight() || this.isDragUp() || this.isSwipeDown2() || this.isSwipeLeft2() || this.isSwipeRight2()) {
            g.drawImageRegion(this.foot01Image, 0, 0, this.foot01Image.getHeight(), this.foot01Image.getHeight(), 0, this.alliancePoints - (this.foot01Image.getHeight() >> 1), this.pageIndex - (this.foot01Image.getHeight() >> 1), 20);
         }

         if (TouchKeyView.isPressStarted(iconH, iconY, this.buttonSetA.getHeight(), this.buttonSetA.getHeight()) && canUpdate) {
            g.drawImageRegion(this.buttonSetA, this.buttonSetA.getHeight(), 0, this.buttonSetA.getHeight(), this.buttonSetA.getHeight(), 0, iconH, iconY, 20);
         } else {
            g.drawImageRegion(this.buttonSetA, 0, 0, this.buttonSetA.getHeight(), this.buttonSetA.getHeight(), 0, iconH, iconY, 20);
         }
      }

   }

   private void readItemCount(PacketReader packet) {
      short slotId = packet.readShort();
      this.removeNpc(slotId);
   }

   private void drawMonsters(CanvasGraphics g) {
      for(int i = 0; i < this.actorCount; ++i) {
         if (this.actors[i].roleId == player.roleId) {
            this.drawHero(g);
         } else {
            // Every actor other than the player is assumed to be a WeaponSprite; any other type
            // throws here.
            WeaponSprite npc = (WeaponSprite)this.actors[i];
            // Other actors are drawn only when their tile is visible and cached; with autoAttack
            // on, only team members are drawn.
            if (this.currentMission.isVisible(npc.tileX, npc.tileY) && npc.cached && (!this.autoAttack || player.hasFollower(this.actors[i]))) {
               this.drawActor(g, npc);
            }
         }
      }

   }

   private void readMonsterList(PacketReader packet) {
      Tools.logDebug("<GameEngine>recvMonster:");
      byte len = packet.readByte();

      for(int i = 0; i < len; ++i) {
         NpcSprite npc = this.addFlag(packet.readShort(), packet.readByte(), packet.readByte(), packet.readByte());
         // A null from addFlag stops the loop with the remaining entries unread, so the rest of
         // this packet is skipped.
         if (npc == null) {
            break;
         }

         npc.kind = packet.readByte();
         // Kinds 0, 2, 3 and 4 read one short id; all other kinds read a flip byte and five
         // appearance fields.
         if (npc.kind == 0 || npc.kind == 2 || npc.kind == 3 || npc.kind == 4) {
            npc.npcId = packet.readShort();
         } else {
            if (packet.readByte() == 0) {
               npc.flipped = false;
            } else {
               npc.flipped = true;
            }

            npc.offsetY = packet.readByte();
            npc.width = packet.readShort();
            npc.layer = packet.readByte();
            npc.scale = packet.readShort();
            npc.alpha = packet.readByte();
         }
      }

   }

    /**
     * The arrow animation and bubble image are created on first use and then reused.
     */
    public void drawGuideArrow2(CanvasGraphics graphics, int x, int y, String text) {
        if (guideArrow == null) {
            guideArrow = new Animation();
            guideArrow.loadFromScreen("guideArrow", "guideArrow");
            guideArrow.setSequence(0);
            guideArrow.setLooping(true);
        }

        if (arrowImage3 == null) {
            arrowImage3 = Tools.loadVipImage("/res/pic/guideArrowP.png");
        }

        // The arrow is drawn, then the text bubble is placed 35 px to the right and raised above
        // it. Layout 1 raises it less and narrows the text width by 12 instead of 2.
        if (MainCanvas.layoutMode == 0) {
            x += 20;
            y += 16;
            guideArrow.draw(graphics, x, y, 2);
            x += 35;
            y -= 26;
            Tools.drawImageAt(graphics, arrowImage3, x, y);
            Tools.drawWrappedLines(graphics, text, x + 4, y + 2, arrowImage3.getWidth() - 2, 0, Tools.lineHeight);
        } else if (MainCanvas.layoutMode == 1) {
            x += 20;
            y += 16;
            guideArrow.draw(graphics, x, y, 2);
            x += 35;
            y -= 21;
            Tools.drawImageAt(graphics, arrowImage3, x, y);
            Tools.drawWrappedLines(graphics, text, x + 4, y + 2, arrowImage3.getWidth() - 12, 0, Tools.lineHeight);
        }

    }

    /**
     * Anchor 17 shifts the box right by half the item width. The clip set here stays on the
     * graphics after return.
     */
    public void drawLabelBox(CanvasGraphics graphics, int x, int y, String text, int anchor) {
        short width = Tools.itemWidth;
        short height = Tools.itemHeight;
        if (anchor == 17) {
            x += width >> 1;
        }

        graphics.setClipRect(x, y, width, height);
        graphics.drawImage(this.binfoImage, x, y - Tools.itemSpacing, 20);
        graphics.drawString(text, (width >> 1) + x, (height - Tools.getFontHeight() >> 1) + y, 17);
        Tools.resetClip(graphics);
    }

    /**
     * The frame is drawn in two pieces: a fixed 40 px left cap, then the right part. The right
     * part is taken so its source ends at x 131 (83 in layout 1), which keeps the bar's right edge
     * for any width.
     */
    void drawProgressBar(CanvasGraphics graphics, short x, short y, short width, int value, int max) {
        if (MainCanvas.layoutMode == 0) {
            graphics.drawImageRegion(this.barImage, 0, 96, 40, 32, 0, x, y, 20);
            graphics.drawImageRegion(this.barImage, 131 - (width - 40), 96, width - 40, 32, 0, x + 40, y, 20);
            // The fill uses integer math: width 100, value 30, max 60 gives 98 * 30 / 60 = 49 px.
            // A max of 0 throws ArithmeticException, and value > max overdraws past the frame.
            int fillWidth = (width - 2) * value / max;
            graphics.drawImageRegion(this.barImage, 0, 32, fillWidth, 32, 0, x, y, 20);
        } else if (MainCanvas.layoutMode == 1) {
            graphics.drawImageRegion(this.barImage, 0, 72, 40, 24, 0, x, y, 20);
            graphics.drawImageRegion(this.barImage, 83 - (width - 40), 72, width - 40, 24, 0, x + 40, y, 20);
            int fillWidth = (width - 2) * value / max;
            graphics.drawImageRegion(this.barImage, 0, 24, fillWidth, 24, 0, x, y, 20);
        }

        this.drawCoinLine(graphics, x + 6, y + 10, value, max);
        graphics.setColor(0);
    }

    /**
     * Reads a pet record in the exact field order of the stream. Reordering or skipping any read
     * desynchronises every following field. The leading short is consumed and discarded.
     */
    public void readBankPet(Hero pet, PacketReader reader) {
        reader.readShort();
        pet.visible = reader.readByte() == 1;
        String name = reader.readString();
        pet.setName(name);
        pet.kind = reader.readByte();
        pet.rank = reader.readByte();
        pet.level = reader.readByte();
        Tools.logDebug("readbankpet name = " + name + ", level = " + pet.level);
        pet.exp = reader.readInt();
        pet.power = reader.readInt();
        pet.hp = reader.readInt();
        pet.mp = reader.readInt();
        pet.weight = reader.readInt();
        pet.attack = reader.readInt();
        pet.defense = reader.readInt();
        pet.growth = reader.readShort();
        pet.speed = reader.readInt();
        pet.hitRate = reader.readInt();
        pet.dodge = reader.readInt();
        pet.loyalty = reader.readShort();
        pet.generation = reader.readByte();
        pet.stamina = (short) reader.readInt();
        pet.group = reader.readShort();
        Tools.logDebug("readbankpet name = " + name + ", pet.m_equipid = " + pet.group);
        // Equipment item data is present in the stream only when equipId is nonzero. Reading it
        // otherwise would consume the following talent byte.
        if (pet.group != 0) {
            pet.moveSet = new Item(pet.group);
            this.readItem(pet.moveSet, reader);
            pet.kind = (byte) pet.moveSet.level;
        } else {
            pet.moveSet = null;
            pet.kind = 0;
        }

        pet.talent = reader.readByte();

        int index;
        for (index = 0; index < 5; ++index) {
            pet.setPoint(index, reader.readShort());
        }

        pet.pointsLeft = reader.readShort();

        for (index = 0; index < 5; ++index) {
            short points = reader.readShort();
            pet.trained[index] = (short) points;
        }

        // Old skills are cleared first so the pet holds only the skills listed in this record. A
        // negative skill count (signed byte) reads no skills.
        pet.clearSkills();
        byte skillCount = reader.readByte();

        for (index = 0; index < skillCount; ++index) {
            int skillId = reader.readShort();
            byte skillLevel = reader.readByte();
            pet.setSkillLevel(skillId, skillLevel);
        }

        pet.setStats(this.findItemSlot(pet.code));
    }

    /**
     * Panels are cleared before the battle is built. When arenaPhase is 2, the battle is entered
     * immediately unless screenMode is 12. Otherwise only pendingClose is set, and entry is
     * deferred.
     */
    public void loadBattle(PacketReader reader) {
        this.resetPanels();
        int battleId = reader.readInt();
        byte battleType = reader.readByte();
        this.battleRecorder = new BattleScreen(this, battleType, battleId);
        this.battleRecorder.readData(reader, this.allowSkip);
        this.startBattle();
        if (this.arenaPhase == 2) {
            this.active = true;
            if (screenMode != 12) {
                connection.resetPointer();
                connection.clearTempStates();
                // The current map id is saved before entering battle so it can be returned to
                // afterwards.
                this.lastMapId = this.currentMission.currentMapId;
                this.enterMainState();
            }
        } else {
            this.pendingClose = true;
        }
    }

    /**
     * The two strings are sent in every case.
     */
    public void confirmAndSend(String first, String second) {
        if (first.length() >= 4 && second.length() >= 4 && first.equals(second)) {
            getHero().setGuildName(first);
        }

        this.sendTwoStrings(first, second);
    }

    // Virtual stick: the knob follows the press point, clamped to the stick radius.
    public boolean isSwipeUp() {
        // Fires only when the touch is released (state 0) and more than 500 ms have passed since
        // the last touch event.
        if (TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L) {
            int pressX = TouchKeyView.pressX;
            int pressY = TouchKeyView.pressY;
            int pressDx = pressX - centerX;
            int pressDy = pressY - centerY;
            int touchX = TouchKeyView.touchX;
            int touchY = TouchKeyView.touchY;
            int touchDx = touchX - centerX;
            int touchDy = touchY - centerY;
            // The direction comes from the press offset, and a tie counts as vertical. The touch
            // itself must lie in the ring between 30 and touchRadius (60) px from the centre.
            if (pressDy < 0 && Math.abs(pressDy) >= Math.abs(pressDx)) {
                float touchDistance = Tools.distance(touchX, touchY, centerX, centerY);
                if (touchDistance < dialogW && touchDistance > 30.0F) {
                    float pressDistance = Tools.distance(pressX, pressY, centerX, centerY);
                    // The knob is clamped to the rim. A press 120 px right of centre (dx 120, dy
                    // 0) puts the knob at centerX + 60 = 189, centerY = 347.
                    if (pressDistance > dialogW) {
                        this.alliancePoints = (int) (dialogW * pressDx / pressDistance) + centerX;
                        this.pageIndex = (int) (dialogW * pressDy / pressDistance) + centerY;
                    } else {
                        this.alliancePoints = pressX;
                        this.pageIndex = pressY;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Encodes the level into bgFlag with 20000 added to its magnitude: 5 gives 20005, -3 gives
     * -20003, and 0 gives -20000. Setting arenaPhase to 24 makes paintScreen draw the arena.
     */
    public void setTargetLevel(int level) {
        this.arenaPhase = 24;
        if (level > 0) {
            this.bgFlag = level + 20000;
        } else {
            this.bgFlag = -(20000 - level);
        }

    }

    public void sendIntPair(int value, int unused) {
        Tools.writeInt(sendBuffer, 0, value);
        this.connection.sendPacket(168, sendBuffer, 4);
    }

    public void setGuideTarget(int first, int second, int third) {
        this.arenaTimerStarted = false;
        guideX[0] = first;
        guideX[1] = second;
        guideX[2] = third;
    }

    /**
     * Layout: 1, three single bytes, then an int at offset 4 (8 bytes in total). Each argument is
     * truncated to its low 8 bits.
     */
    public void sendPetPlacement(int first, int second, int third, int value) {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte) first;
        sendBuffer[2] = (byte) second;
        sendBuffer[3] = (byte) third;
        Tools.writeInt(sendBuffer, 4, value);
        this.connection.sendPacket(49, sendBuffer, 8);
    }

    public void sendPetAction(int first, int second, int third, int fourth, int fifth) {
        sendBuffer[0] = (byte) first;
        sendBuffer[1] = (byte) second;
        sendBuffer[2] = (byte) third;
        sendBuffer[3] = (byte) fourth;
        sendBuffer[4] = (byte) fifth;
        this.connection.sendPacket(72, sendBuffer, 5);
        Tools.dumpBytes(sendBuffer, 5);
    }

    public void sendNamed(int type, String text) {
        this.connection.startChat(type, text);
    }

    /**
     * Runs only while the banner timer is on and a mission is loaded. The banner array is created
     * lazily with five slots.
     */
    public void updateEffects2(CanvasGraphics graphics) {
        if (SponsorBanner.timerState != 0 && this.currentMission != null) {
            SponsorBanner.checkTimeout();
            if (this.effectPanels == null) {
                this.effectPanels = new SponsorBanner[5];
            }

            int lastActive = -1;
            int freeSlot = -1;

            int index;
            for (index = 0; index < 5; ++index) {
                if (this.effectPanels[index] != null) {
                    // A banner that reports it has finished frees its slot. Either way, the slot
                    // counts as active for this frame.
                    if (this.effectPanels[index].drawOrFinish(graphics)) {
                        this.effectPanels[index] = null;
                        lastActive = index;
                    } else {
                        lastActive = index;
                    }
                } else if (freeSlot == -1) {
                    freeSlot = index;
                }
            }

            // At most one new banner is added per call, into the first free slot, and only while
            // timerState is 1.
            if (freeSlot != -1 && SponsorBanner.timerState == 1) {
                this.effectPanels[freeSlot] = new SponsorBanner();
                this.effectPanels[freeSlot].setPlacement(this.currentMission);
            }

            // State is reset only once no banner was drawn this frame and the coin animation has
            // reached state 2. This keeps banners from being cut off mid-draw.
            if (lastActive == -1 && CoinAnimation.state == 2) {
                SponsorBanner.timerState = 0;
                this.effectPanels = null;
            }
        }

    }

    public void drawGuideArrow22(CanvasGraphics graphics, int x, int y, String text) {
        if (guideArrowUp == null) {
            guideArrowUp = new Animation();
            guideArrowUp.loadFromScreen("guideArrow2", "guideArrow2");
            guideArrowUp.setSequence(0);
            guideArrowUp.setLooping(true);
        }

        if (arrowImage3 == null) {
            arrowImage3 = Tools.loadVipImage("/res/pic/guideArrowP.png");
        }

        // Upward variant: the bubble is centred horizontally on the arrow and placed above it,
        // with its own height plus a gap (30, or 15 in layout 1) taken from y.
        if (MainCanvas.layoutMode == 0) {
            x += 25;
            y -= 45;
            guideArrowUp.draw(graphics, x, y, 0);
            x -= arrowImage3.getWidth() >> 1;
            y -= 30 + arrowImage3.getHeight();
            Tools.drawImageAt(graphics, arrowImage3, x, y);
            Tools.drawWrappedLines(graphics, text, x + 4, y + 2, arrowImage3.getWidth() - 2, 0, Tools.lineHeight);
        } else if (MainCanvas.layoutMode == 1) {
            x += 5;
            y -= 25;
            guideArrowUp.draw(graphics, x + 16, y + 8, 0);
            x -= arrowImage3.getWidth() >> 1;
            x += 35;
            y -= 15 + arrowImage3.getHeight();
            Tools.drawImageAt(graphics, arrowImage3, x, y);
            Tools.drawWrappedLines(graphics, text, x + 4, y + 2, arrowImage3.getWidth() - 12, 0, Tools.lineHeight);
        }

    }

    public void drawSpeechLabel(CanvasGraphics graphics, int x, int y, String text, int anchor) {
        if (MainCanvas.layoutMode == 0) {
            this.drawLabelBox(graphics, x, y, text, anchor);
        } else if (MainCanvas.layoutMode == 1) {
            // Layout 1 uses a fixed 55x37 box, and 27 is its horizontal centre for both the anchor
            // shift and the text.
            if (anchor == 17) {
                x += 27;
            }

            graphics.setClipRect(x, y, 55, 37);
            graphics.drawImage(this.binfoImage, x, y - 69, 20);
            graphics.drawString(text, x + 27, (37 - Tools.getFontHeight() >> 1) + y, 17);
        }

    }

    void drawExpBar(CanvasGraphics graphics, short x, short y, short width, int value, int max) {
        if (MainCanvas.layoutMode == 0) {
            graphics.drawImageRegion(this.barImage, 0, 96, 40, 32, 0, x, y, 20);
            graphics.drawImageRegion(this.barImage, 131 - (width - 40), 96, width - 40, 32, 0, x + 40, y, 20);
            // The fill uses double math and is clamped to width - 2, so value > max stays inside
            // the frame. With max 0, the result is infinity, which the cast and clamp turn into a
            // full bar. NaN (0/0) becomes 0.
            int fillWidth = (int) ((double) value * (width - 2) / max);
            if (fillWidth > width - 2) {
                fillWidth = width - 2;
            }

            // The exp fill comes from source row 64 (48 in layout 1), whereas the progress bar
            // uses row 32 (24).
            graphics.drawImageRegion(this.barImage, 0, 64, fillWidth, 32, 0, x, y, 20);
        } else if (MainCanvas.layoutMode == 1) {
            graphics.drawImageRegion(this.barImage, 0, 72, 40, 24, 0, x, y, 20);
            graphics.drawImageRegion(this.barImage, 83 - (width - 40), 72, width - 40, 24, 0, x + 40, y, 20);
            int fillWidth = (int) ((double) value * (width - 2) / max);
            if (fillWidth > width - 2) {
                fillWidth = width - 2;
            }

            graphics.drawImageRegion(this.barImage, 0, 48, fillWidth, 24, 0, x, y, 20);
        }

        this.drawCoinLine(graphics, x + 6, y + 10, value, max);
        graphics.setColor(0);
    }

    public void showMessage(String text) {
        MessageDialog.getInstance().showMessage(text);
        this.bagOpenState = 1;
    }

    /**
     * Layout: bytes 1, 2, 1, then a short byte length and the first string at 2 bytes per char,
     * then 1, then a short length and the second string. For "abcd" and "wxyz", this is 5 + 8 + 1
     * + 2 + 8 = 24 bytes.
     */
    public void sendTwoStrings(String first, String second) {
        sendBuffer[0] = 1;
        sendBuffer[1] = 2;
        sendBuffer[2] = 1;
        int byteLength = first.length() * 2;
        Tools.writeShort(sendBuffer, 3, byteLength);
        Tools.writeStringRaw(sendBuffer, 5, first);
        int offset = byteLength + 5;
        sendBuffer[offset++] = 1;
        byteLength = second.length() * 2;
        Tools.writeShort(sendBuffer, offset, byteLength);
        offset += 2;
        Tools.writeStringRaw(sendBuffer, offset, second);
        offset += byteLength;
        Tools.dumpBytes(sendBuffer, offset);
        this.connection.sendPacket(13, sendBuffer, offset);
    }

    /**
     * Same test as isSwipeUp, but the press must lie below the centre (pressDy > 0). The vertical
     * axis must still dominate or tie.
     */
    public boolean isSwipeDown() {
        if (TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L) {
            int pressX = TouchKeyView.pressX;
            int pressY = TouchKeyView.pressY;
            int pressDx = pressX - centerX;
            int pressDy = pressY - centerY;
            int touchX = TouchKeyView.touchX;
            int touchY = TouchKeyView.touchY;
            int touchDx = touchX - centerX;
            int touchDy = touchY - centerY;
            if (pressDy > 0 && Math.abs(pressDy) >= Math.abs(pressDx)) {
                float touchDistance = Tools.distance(touchX, touchY, centerX, centerY);
                if (touchDistance < dialogW && touchDistance > 30.0F) {
                    float pressDistance = Tools.distance(pressX, pressY, centerX, centerY);
                    if (pressDistance > dialogW) {
                        this.alliancePoints = (int) (dialogW * pressDx / pressDistance) + centerX;
                        this.pageIndex = (int) (dialogW * pressDy / pressDistance) + centerY;
                    } else {
                        this.alliancePoints = pressX;
                        this.pageIndex = pressY;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sends on the same packet as sendCancel. The only difference is that panelMode becomes 1 here
     * and 0 there.
     */
    public void sendByteAction171(int value) {
        sendBuffer[0] = (byte) value;
        this.panelMode = 1;
        this.connection.sendPacket(171, sendBuffer, 1);
    }

    public void sendIntValue22(int type, int value) {
        sendBuffer[0] = (byte) type;
        Tools.writeInt(sendBuffer, 1, value);
        this.connection.sendPacket(22, sendBuffer, 5);
    }

    /**
     * 观看战斗: asks to watch the battle of the player with this id (22 type 7). The battle that
     * the server then starts (21) holds no unit of the hero, so its rounds play without commands.
     */
    public void watchBattle(int id) {
        sendIntValue22(7, id);
    }

    public void sendThreeBytes57(int first, int second, int third) {
        sendBuffer[0] = (byte) first;
        sendBuffer[1] = (byte) second;
        sendBuffer[2] = (byte) third;
        this.connection.sendPacket(57, sendBuffer, 3);
    }

    public void sendPetIds53(int first, int second, int third, int fourth) {
        sendBuffer[0] = 5;
        sendBuffer[1] = 0;
        sendBuffer[2] = (byte) first;
        sendBuffer[3] = (byte) second;
        sendBuffer[4] = (byte) third;
        sendBuffer[5] = (byte) fourth;
        this.connection.sendPacket(53, sendBuffer, 6);
    }

    public void sendCommand(int type, String text) {
        this.connection.sendNamedPacket(type, text);
    }

    /**
     * Exceptions are caught here so a failure while drawing goes to handleException instead of
     * escaping the paint call. Unlisted phases draw nothing.
     */
    public void paintScreen(CanvasGraphics graphics) {
        try {
            switch (this.arenaPhase) {
                case 1:
                    this.loadAssetsStep();
                    this.drawLoading(graphics);
                    break;
                case 2:
                    this.drawScene(graphics);
                    break;
                case 24:
                    this.drawErrorDialog(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            this.logException(exception);
        }
    }

    // Buttons 6 and 7 carry a mark (a red dot at their top corner) while hasTopSlot / hasBottomSlot is set.
    private void drawTopSlotMark(CanvasGraphics graphics, int x, int y) {
        graphics.setColor(0xff0000);
        graphics.fillArc(x + 30, y, 10, 10, 0, 360);
    }

    private void drawBottomSlotMark(CanvasGraphics graphics, int x, int y) {
        graphics.setColor(0xff0000);
        graphics.fillArc(x + 30, y, 10, 10, 0, 360);
    }

    void drawMenuButton(CanvasGraphics graphics, int index, int x, int y) {
        int offsetY = -4;
        // Indices past buttonPanels draw nothing.
        if (index < this.buttonPanels.length) {
            this.drawScreenModeIcon(graphics, x, y);
            if (index == 6 && this.hasTopSlot) {
                this.drawTopSlotMark(graphics, x, y);
            }

            if (index == 7 && this.hasBottomSlot) {
                this.drawBottomSlotMark(graphics, x, y);
            }

            int labelOffsetY;
            int offsetX;
            // The -4 vertical offset for the button image applies only in layout 1, and layout 0
            // resets it to 0.
            if (MainCanvas.layoutMode == 1) {
                labelOffsetY = -10;
                offsetX = -4;
            } else {
                labelOffsetY = 0;
                offsetY = 0;
                offsetX = 0;
            }

            graphics.drawImage(this.buttonPanels[index], offsetX + (x + 8), offsetY + (y + 8), 20);
            // Labels come from a sheet with two frames per row, each guildBtnX by guildBtnY (55x21;
            // layout 1: 41x21), GameEngine.9's frameWidth/frameHeight. For hotkeyOrder 3, the frame
            // is column 1 (x 55) and row 1 (y 21).
            graphics.drawImageRegion(this.cachedImageA, this.hotkeyOrder[index] % 2 * guildBtnX, this.hotkeyOrder[index] / 2 * guildBtnY, guildBtnX, guildBtnY, 0, x - 4, y + 30 + labelOffsetY, 20);
        }
    }

    public void startMarquee(String text) {
        this.marqueeActive = true;
        this.marqueeText = text;
        this.marqueeOffset = 0;
        this.marqueeFinished = false;
    }

    /**
     * Horizontal counterpart of the stick tests: the press must be left of the centre with |dx| >=
     * |dy|. On an exact diagonal tie, both this and the matching vertical test return true.
     */
    public boolean isSwipeLeft() {
        if (TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L) {
            int pressX = TouchKeyView.pressX;
            int pressY = TouchKeyView.pressY;
            int pressDx = pressX - centerX;
            int pressDy = pressY - centerY;
            int touchX = TouchKeyView.touchX;
            int touchY = TouchKeyView.touchY;
            int touchDx = touchX - centerX;
            int touchDy = touchY - centerY;
            if (pressDx < 0 && Math.abs(pressDx) >= Math.abs(pressDy)) {
                float touchDistance = Tools.distance(touchX, touchY, centerX, centerY);
                if (touchDistance < dialogW && touchDistance > 30.0F) {
                    float pressDistance = Tools.distance(pressX, pressY, centerX, centerY);
                    if (pressDistance > dialogW) {
                        this.alliancePoints = (int) (dialogW * pressDx / pressDistance) + centerX;
                        this.pageIndex = (int) (dialogW * pressDy / pressDistance) + centerY;
                    } else {
                        this.alliancePoints = pressX;
                        this.pageIndex = pressY;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public void sendCancel(int value) {
        sendBuffer[0] = (byte) value;
        this.panelMode = 0;
        this.connection.sendPacket(171, sendBuffer, 1);
    }

    /**
     * Layout: type, 1, 0, then a 4-byte id (7 bytes). The waiting prompt appears only for a
     * nonzero type, and the request time is recorded only while a task is active.
     */
    public void requestPetData(int type, int id) {
        sendBuffer[0] = (byte) type;
        sendBuffer[1] = 1;
        sendBuffer[2] = 0;
        Tools.writeInt(sendBuffer, 3, id);
        this.connection.sendPacket(13, sendBuffer, 7);
        if (type != 0) {
            this.showMessage("读取数据中...", true);
        }

        if (player.findActiveTask() != null) {
            this.lastRequestTime = System.currentTimeMillis();
        }

    }

    /**
     * Layout: type, 2, 0, first int, 0, second int (12 bytes in total).
     */
    public void sendPetTwoValues(int type, int first, int second) {
        sendBuffer[0] = (byte) type;
        sendBuffer[1] = 2;
        sendBuffer[2] = 0;
        Tools.writeInt(sendBuffer, 3, first);
        sendBuffer[7] = 0;
        Tools.writeInt(sendBuffer, 8, second);
        this.connection.sendPacket(13, sendBuffer, 12);
    }

    public void sendFourBytes64(int first, int second, int third, int fourth) {
        sendBuffer[0] = (byte) first;
        sendBuffer[1] = (byte) second;
        sendBuffer[2] = (byte) third;
        sendBuffer[3] = (byte) fourth;
        this.connection.sendPacket(64, sendBuffer, 4);
    }

    public void forwardToPanel(int type, String text) {
        if (this.activeMenu != null) {
            this.activeMenu.showMessage(type, text);
        }

    }

    public void drawPanelBg(CanvasGraphics graphics) {
        this.battlePanel.drawNoticeBar(graphics);
    }

    public void drawSlotImage(CanvasGraphics graphics, int x, int y, int index) {
        graphics.drawImage(this.buttonPanels[index], x, y, 20);
    }

    /**
     * The prompt object is created once and reused for later tips.
     */
    public void showTip(String text) {
        if (this.dialog == null) {
            this.dialog = new PromptState(this);
        }

        this.dialog.beginDialog(text);
    }

    public boolean isSwipeRight() {
        if (TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L) {
            int pressX = TouchKeyView.pressX;
            int pressY = TouchKeyView.pressY;
            int pressDx = pressX - centerX;
            int pressDy = pressY - centerY;
            int touchX = TouchKeyView.touchX;
            int touchY = TouchKeyView.touchY;
            int touchDx = touchX - centerX;
            int touchDy = touchY - centerY;
            if (pressDx > 0 && Math.abs(pressDx) >= Math.abs(pressDy)) {
                float touchDistance = Tools.distance(touchX, touchY, centerX, centerY);
                if (touchDistance < dialogW && touchDistance > 30.0F) {
                    float pressDistance = Tools.distance(pressX, pressY, centerX, centerY);
                    if (pressDistance > dialogW) {
                        this.alliancePoints = (int) (dialogW * pressDx / pressDistance) + centerX;
                        this.pageIndex = (int) (dialogW * pressDy / pressDistance) + centerY;
                    } else {
                        this.alliancePoints = pressX;
                        this.pageIndex = pressY;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Linear scan over the first cityCount entries. The first matching id wins, and null is
     * returned when none matches.
     */
    public String getPetName(int id) {
        for (int index = 0; index < this.cityCount; ++index) {
            if (this.buffList[index].left == id) {
                return this.buffList[index].label;
            }
        }

        return null;
    }

    public void sendPetSwap(int first, int second) {
        sendBuffer[0] = 0;
        sendBuffer[1] = (byte) first;
        sendBuffer[2] = (byte) second;
        this.connection.sendPacket(15, sendBuffer, 3);
    }

    public void sendWithValue52(int type, int value, int flag) {
        sendBuffer[0] = (byte) type;
        Tools.writeInt(sendBuffer, 1, value);
        sendBuffer[5] = (byte) flag;
        this.connection.sendPacket(52, sendBuffer, 6);
    }

    public void sendFourBytes63(int first, int second, int third, int fourth) {
        sendBuffer[0] = (byte) first;
        sendBuffer[1] = (byte) second;
        sendBuffer[2] = (byte) third;
        sendBuffer[3] = (byte) fourth;
        this.connection.sendPacket(63, sendBuffer, 4);
    }

    /**
     * Layout: type, 1, 1, a short byte length, then the name at 2 bytes per char. A 3-char name
     * sends 6 + 5 = 11 bytes.
     */
    public void sendNamedItem(int type, String name) {
        sendBuffer[0] = (byte) type;
        sendBuffer[1] = 1;
        sendBuffer[2] = 1;
        int byteLength = name.length() * 2;
        Tools.writeShort(sendBuffer, 3, byteLength);
        Tools.writeStringRaw(sendBuffer, 5, name);
        this.connection.sendPacket(13, sendBuffer, byteLength + 5);
    }

    /**
     * Layout: 1, a short byte length, then the text at 2 bytes per char. The total is 3 + 2 *
     * length.
     */
    public void sendChatMessage(String text) {
        sendBuffer[0] = 1;
        int byteLength = text.length() * 2;
        Tools.writeShort(sendBuffer, 1, byteLength);
        Tools.writeStringRaw(sendBuffer, 3, text);
        this.connection.sendPacket(54, sendBuffer, byteLength + 3);
    }

    public void updateRoster(CanvasGraphics graphics) {
        if (this.currentMission.isLoaded()) {
            this.currentMission.render(graphics);
            this.currentMission.drawDecorLayer(graphics);
        }

    }

    /**
     * Both images are loaded once, on first use.
     */
    public void drawVipBadge(CanvasGraphics graphics, int vipLevel, int x, int y) {
        if (this.panelImage == null) {
            this.panelImage = Tools.loadVipImage("/res/pic/tx_vip.png");
        }

        if (this.chestPanel == null) {
            this.chestPanel = Tools.loadVipImage("/res/pic/tx_viplv.png");
        }

        Tools.drawImageAt(graphics, this.panelImage, x, y);
        // Level n uses the 8x7 digit at source x (n - 1) * 8, so level 3 reads from x 16. Level 0
        // draws the badge without a digit.
        if (vipLevel > 0) {
            Tools.drawImageRegion(graphics, this.chestPanel, (vipLevel - 1) * 8, 0, 8, 7, x + 9, y + 9);
        }

    }

    /**
     * Active while dragging (state 2), or within 500 ms of a release. The knob follows the touch
     * point itself, with no clamping, as long as the touch is inside dialogW.
     */
    public boolean isDragUp() {
        boolean dragged = false;
        if (TouchKeyView.touchState != 2 && (TouchKeyView.touchState != 0 || System.currentTimeMillis() - TouchKeyView.lastEventTime >= 500L)) {
            dragged = false;
        } else {
            int touchX = TouchKeyView.touchX;
            int touchY = TouchKeyView.touchY;
            int dx = touchX - centerX;
            int dy = touchY - centerY;
            if (dy < 0 && Math.abs(dy) >= Math.abs(dx)) {
                float distance = Tools.distance(touchX, touchY, centerX, centerY);
                distance = Tools.distance(touchX, touchY, centerX, centerY);
                if (distance < dialogW) {
                    this.alliancePoints = touchX;
                    this.pageIndex = touchY;
                    // Once 500 ms pass since the last event, the press point is rebased to the
                    // current touch. This makes the release-based swipe tests measure from here.
                    if (System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L) {
                        TouchKeyView.touchState = 0;
                        TouchKeyView.pressX = TouchKeyView.touchX;
                        TouchKeyView.pressY = TouchKeyView.touchY;
                    }

                    dragged = true;
                }
            }
        }

        return dragged;
    }

    // Hit-tests the 9x4 slot grid first, then the navigation keys.
    ClickResult findTouchedSlot(int slot) {
        int originX = gridOriginX;
        int originY = gridOriginY;
        int pitchX = listItemHeight;
        int pitchY = cellHeight;

        // Cell for index i sits at column i % 9 and row i / 9, offset 25 px up and left of the
        // grid origin. For example, index 10 has its 70x70 box at (146, 150).
        for (int index = 0; index < 36; ++index) {
            int cellX = index % 9 * pitchX + originX - 25;
            int cellY = index / 9 * pitchY + originY - 25;
            if (this.hitTest(cellX, cellY, 70, 70, false)) {
                // Tapping the already selected slot gives result type 2, which confirms the slot.
                // Tapping any other cell gives type 6, which selects that cell.
                return slot != index ? new ClickResult(6, index) : new ClickResult(2, slot);
            }
        }

        // Only the first set direction flag is considered, in this order. A step that would leave
        // slots 0..17 yields NONE rather than falling through to later flags.
        if (this.hasFlag(8192)) {
            if (slot > 0) {
                return new ClickResult(6, slot - 1);
            }
        } else if (this.hasFlag(16384)) {
            if (slot < 17) {
                return new ClickResult(7, slot + 1);
            }
        } else if (this.hasFlag(4096)) {
            // Up and down move by 6, so navigation treats the slots as rows of six. This differs
            // from the nine-wide touch grid above.
            if (slot > 5) {
                return new ClickResult(3, slot - 6);
            }
        } else if (this.hasFlag(32768)) {
            if (slot < 12) {
                return new ClickResult(4, slot + 6);
            }
        } else {
            if (this.hasFlag(65536) || this.hasFlag(131072)) {
                return new ClickResult(2, slot);
            }

            if (this.hasFlag(262144)) {
                return new ClickResult(1, slot);
            }
        }

        return ClickResult.NONE;
    }

    public void sendTwoByteAction(int first, int second) {
        sendBuffer[0] = 2;
        sendBuffer[1] = (byte) first;
        sendBuffer[2] = (byte) second;
        this.connection.sendPacket(15, sendBuffer, 3);
    }

    public void sendThreeBytes25(int first, int second, int third) {
        sendBuffer[0] = (byte) first;
        sendBuffer[1] = (byte) second;
        sendBuffer[2] = (byte) third;
        this.connection.sendPacket(25, sendBuffer, 3);
    }

   
	/**
	 * Packet 25, sub-type 14. Layout: the byte i, a two-byte text length, then the raw text.
	 */
	public void sendTextCommand(int i, String text)
    {
        // All send methods share the one static sendBuffer. Each call overwrites it before
        // sending.
        sendBuffer[0] = 14;
        sendBuffer[1] = (byte)i;
        // Each character takes two bytes in the payload, so the length field and the packet size
        // both use text.length() * 2. The packet is 4 header bytes plus the text, and sendBuffer must
        // hold all of it.
        int byteLength = text.length() * 2;
        Tools.writeShort(sendBuffer, 2, byteLength);
        Tools.writeStringRaw(sendBuffer, 4, text);
        connection.sendPacket(25, sendBuffer, byteLength + 4);
    }

	public void drawTitleBar(CanvasGraphics canvasgraphics)
    {
        int barX = MainCanvas.panelHeight;
        int barY = MessageDialog.panelY + MessageDialog.panelHeight;
        int barWidth = MainCanvas.buttonWidth;
        int barHeight = MainCanvas.buttonHeight;
        Tools.drawImageRegion(canvasgraphics, MainCanvas.getInstance().bgImage, 0, 0, barWidth, barHeight, barX, barY);
        // Each call widens the scrolling strip by 8 pixels. When it reaches the button width it
        // starts again from 0.
        messageRetries += 8;
        if(messageRetries >= barWidth)
            messageRetries = 0;
        Tools.drawImageRegion(canvasgraphics, MainCanvas.getInstance().bgImage, 0, barHeight, messageRetries, barHeight, barX, barY);
        String text = messageText;
        canvasgraphics.setColor(0xffffff);
        // The message is centred horizontally using its measured width.
        canvasgraphics.drawString(text, (MainCanvas.screenWidth - Tools.getStringWidth(text)) / 2, barY + 3, 20);
    }

	public void sendChatMessage2(String text)
    {
        sendBuffer[0] = 16;
        int byteLength = text.length() * 2;
        Tools.writeShort(sendBuffer, 1, byteLength);
        Tools.writeStringRaw(sendBuffer, 3, text);
        connection.sendPacket(54, sendBuffer, byteLength + 3);
    }

	public boolean isSwipeDown2()
    {
        boolean swiped = false;
        // A touch counts while it is held (state 2), or for up to 500 ms after the last event with
        // state 0. This lets a quick flick still register.
        if(TouchKeyView.touchState == 2 || TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime < 500L)
        {
            int pointX = TouchKeyView.touchX;
            int pointY = TouchKeyView.touchY;
            int dx = pointX - centerX;
            int dy = pointY - centerY;
            // A downward swipe needs a positive vertical offset that is at least as large as the
            // horizontal one. It must also stay within dialogW (60) of the pad centre (129, 347).
            if(dy > 0 && Math.abs(dy) >= Math.abs(dx) && Tools.distance(pointX, pointY, centerX, centerY) < dialogW)
            {
                // The accepted touch point is stored in alliancePoints and pageIndex for the
                // caller.
                alliancePoints = pointX;
                pageIndex = pointY;
                // Once more than 500 ms have passed since the last event, the state is reset and
                // the press point is moved to the current touch. A later swipe then starts from
                // here instead of the first press.
                if(System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L)
                {
                    TouchKeyView.touchState = 0;
                    TouchKeyView.pressX = TouchKeyView.touchX;
                    TouchKeyView.pressY = TouchKeyView.touchY;
                }
                swiped = true;
            }
        }
        return swiped;
    }

	public int getLevelTier(int level)
    {
        // Tiers: up to 50 gives 0, 51 to 70 gives 1, 71 to 121 gives 2, and above 121 gives 3.
        return level > 50 ? level > 70 ? level <= 121 ? 2 : 3 : 1 : 0;
    }

	public void sendPairCommand(int i, int j)
    {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte)i;
        Tools.writeInt(sendBuffer, 2, j);
        connection.sendPacket(32, sendBuffer, 6);
    }

	public void sendTripleCommand(int i, int j, int k)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = (byte)j;
        Tools.writeShort(sendBuffer, 2, k);
        connection.sendPacket(25, sendBuffer, 4);
    }

	public void sendNamedCommand(int i, String text)
    {
        sendBuffer[0] = 5;
        sendBuffer[1] = (byte)i;
        int byteLength = text.length() * 2;
        Tools.writeShort(sendBuffer, 2, byteLength);
        Tools.writeStringRaw(sendBuffer, 4, text);
        connection.sendPacket(15, sendBuffer, byteLength + 4);
    }

	public void drawChestTimer(CanvasGraphics canvasgraphics)
    {
        int shiftX = 0;
        int shiftY = 0;
        Tools.resetClip(canvasgraphics);
        if(chestImage == null)
            chestImage = Tools.loadImage("/res/pic/chest.png");
        // seconds left until the chest can be claimed
        int secondsLeft = getHero().chestMinutes * 60 - (int)((System.currentTimeMillis() - getHero().chestStartTime) / 1000L);
        int minutes = secondsLeft / 60;
        int seconds = secondsLeft % 60;
        if(minutes <= 0)
            minutes = 0;
        if(seconds <= 0)
            seconds = 0;
        // Minutes and seconds are each padded with a leading zero below 10.
        String timeText = (new StringBuilder(String.valueOf(minutes >= 10 ? "" : "0"))).append(minutes).append(":").append(seconds >= 10 ? "" : "0").append(seconds).toString();
        // This returns only after the screen has been cleared, so a hero with no chest timer gets
        // a blank screen.
        if(getHero().chestMinutes == 0)
            return;
        canvasgraphics.setColor(0xffffff);
        if(!getHero().chestReady && camera == null)
        {
            // Layout mode 1 moves the label and the chest image up and left by 6 pixels.
            if(MainCanvas.layoutMode == 1)
                shiftX = shiftY = -6;
            canvasgraphics.drawString(timeText, shiftX + (cameraOffsetX + 25), shiftY + (bagBtn2Y + 37), 17);
        }
        if(getHero().chestReady && camera == null)
        {
            // animFrame runs from 0 to 23 and then wraps. Frames 0 to 8 show the second image cell
            // at x 34, and later frames show the first. The chest alternates between the two.
            animFrame++;
            drawScreenModeIcon(canvasgraphics, cameraOffsetX, bagBtn2Y);
            if(MainCanvas.layoutMode == 1)
                shiftX = shiftY = -6;
            if(animFrame > 8)
                Tools.drawImageRegion(canvasgraphics, chestImage, 0, 0, 34, 43, cameraOffsetX + 10 + shiftX, bagBtn2Y + shiftY);
            else
                Tools.drawImageRegion(canvasgraphics, chestImage, 34, 0, 34, 43, cameraOffsetX + 10 + shiftX, bagBtn2Y + shiftY);
            if(animFrame > 22)
                animFrame = 0;
            // This string is drawn only while the chest is ready to claim.
            canvasgraphics.drawString("\u70B9\u51FB\u9886\u53D6", 0, bagBtn2Y + 37, 36);
        } else
        {
            if(MainCanvas.layoutMode == 1)
                shiftX = shiftY = -6;
            drawScreenModeIcon(canvasgraphics, cameraOffsetX, bagBtn2Y);
            Tools.drawImageRegion(canvasgraphics, chestImage, 0, 0, 34, 43, cameraOffsetX + 10 + shiftX, bagBtn2Y + shiftY);
        }
    }

	public void sendChatShort(String text)
    {
        sendBuffer[0] = 15;
        int byteLength = text.length() * 2;
        Tools.writeShort(sendBuffer, 1, byteLength);
        Tools.writeStringRaw(sendBuffer, 3, text);
        connection.sendPacket(54, sendBuffer, byteLength + 3);
    }

	public boolean isSwipeLeft2()
    {
        boolean swiped = false;
        if(TouchKeyView.touchState == 2 || TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime < 500L)
        {
            int pointX = TouchKeyView.touchX;
            int pointY = TouchKeyView.touchY;
            int dx = pointX - centerX;
            int dy = pointY - centerY;
            // A left swipe uses the same rule as the down swipe, but on the horizontal axis with a
            // negative offset.
            if(dx < 0 && Math.abs(dx) >= Math.abs(dy) && Tools.distance(pointX, pointY, centerX, centerY) < dialogW)
            {
                alliancePoints = pointX;
                pageIndex = pointY;
                if(System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L)
                {
                    TouchKeyView.touchState = 0;
                    TouchKeyView.pressX = TouchKeyView.touchX;
                    TouchKeyView.pressY = TouchKeyView.touchY;
                }
                swiped = true;
            }
        }
        return swiped;
    }

	public Skill findNpcById2(int skillKind)
    {
        // The skill names are loaded lazily on first lookup, like findItemSlot's table.
        if(messageList == null)
            loadSkillData();
        if(skillKind != -1)
        {
            for(int j = 0; j < messageList.size(); j++)
            {
                Skill textTag = (Skill)messageList.elementAt(j);
                if(textTag.kind == skillKind)
                    return textTag;
            }

        }
        return null;
    }

	public void sendSwitchCommand(int i, int j)
    {
        sendBuffer[0] = 0;
        sendBuffer[1] = (byte)i;
        int k = 2;
        // The four-byte value is appended only when i is 1. The packet length is 2 otherwise and 6
        // in that case.
        if(i == 1)
        {
            Tools.writeInt(sendBuffer, 2, j);
            k += 4;
        }
        connection.sendPacket(33, sendBuffer, k);
    }

	public void sendRawTriple(int i, int j, int k)
    {
        // Layout: an int, one byte, then an int, 9 bytes in total.
        Tools.writeInt(sendBuffer, 0, i);
        sendBuffer[4] = (byte)j;
        Tools.writeInt(sendBuffer, 5, k);
        connection.sendPacket(51, sendBuffer, 9);
    }

	public void sendTextOption(int channel, String text)
    {
        // Null or empty text sends nothing.
        if(text == null || text.length() == 0)
            return;
        sendBuffer[0] = (byte)channel;
        int byteLength = text.length() * 2;
        Tools.writeShort(sendBuffer, 1, byteLength);
        Tools.writeStringRaw(sendBuffer, 3, text);
        connection.sendPacket(26, sendBuffer, byteLength + 3);
    }

	public boolean isSwipeRight2()
    {
        boolean swiped = false;
        if(TouchKeyView.touchState == 2 || TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime < 500L)
        {
            int pointX = TouchKeyView.touchX;
            int pointY = TouchKeyView.touchY;
            int dx = pointX - centerX;
            int dy = pointY - centerY;
            if(dx > 0 && Math.abs(dx) >= Math.abs(dy))
            {
                float f = Tools.distance(pointX, pointY, centerX, centerY);
                // A right swipe also needs a distance greater than 30, so a touch near the centre
                // does not count. Left and down swipes have no such inner limit.
                if(f < dialogW && f > 30F)
                {
                    alliancePoints = pointX;
                    pageIndex = pointY;
                    if(System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L)
                    {
                        TouchKeyView.touchState = 0;
                        TouchKeyView.pressX = TouchKeyView.touchX;
                        TouchKeyView.pressY = TouchKeyView.touchY;
                    }
                    swiped = true;
                }
            }
        }
        return swiped;
    }

	public NpcData findItemSlot(int code)
    {
        // The slot table is loaded lazily on first lookup. This returns null when no slot's
        // getMaxLevel equals code.
        if(itemSlots == null)
            loadMonsterData();
        for(int j = 0; j < itemSlotCount; j++)
            if(itemSlots[j].getMaxLevel() == code)
                return itemSlots[j];

        return null;
    }

	public void updateByState()
    {
        // Only phases 1, 2 and 24 do anything each update. Other phases are ignored.
        switch(arenaPhase)
        {
        case 1:
        	checkLoadingTimeout();
            break;

        case 2:
        	updateFrame();
            break;

        case 24:
        	checkErrorReport();
            break;
        }
    }

	public void sendPairTwo(int i, int j)
    {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte)i;
        Tools.writeInt(sendBuffer, 2, j);
        connection.sendPacket(33, sendBuffer, 6);
    }

	public void sendWaitRequest(int memberId, int rank, int hall)
    {
        sendBuffer[0] = 20;
        Tools.writeInt(sendBuffer, 1, memberId);
        sendBuffer[5] = (byte)rank;
        sendBuffer[6] = (byte)hall;
        connection.sendPacket(54, sendBuffer, 7);
        // The wait text is started after the packet is sent.
        showMessage("\u8BF7\u7A0D\u5019...", true);
    }

	public int getAttrValue(int index)
    {
        return connection.keyCodes[index];
    }

    // The first frame in the world centres the view on the hero.
    private void onEnterMap() {
        refreshStatus();
    }

	public void refreshStatus()
    {
        currentMission.setCameraPosition(player.tileX, player.tileY, player.offsetX, player.offsetY);
    }

	public void sendByteAt(int i, int j)
    {
        sendBuffer[0] = (byte)i;
        Tools.writeInt(sendBuffer, 1, j);
        connection.sendPacket(124, sendBuffer, 5);
    }

	public void sendArenaSaveSetting(int i, int petIndex, int petSkillIndex)
    {
        sendBuffer[0] = 9;
        // The logged values are the same three shorts written below, at offsets 1, 3 and 5.
        Tools.logDebug((new StringBuilder("ge reqArenaSaveSetting, +")).append(i).append(", pet_index = ").append(petIndex).append(", petskill_index ").append(petSkillIndex).toString());
        Tools.writeShort(sendBuffer, 1, i);
        Tools.writeShort(sendBuffer, 3, petIndex);
        Tools.writeShort(sendBuffer, 5, petSkillIndex);
        connection.sendPacket(161, sendBuffer, 7);
    }

	public void startArenaTimer()
    {
        inTransit = false;
        if(currentMission != null)
            currentMission.pendingSteps = 0;
        // The timer start is recorded only once, until arenaTimerStarted is cleared elsewhere.
        // Later calls keep the first time.
        if(player.findActiveTask() != null)
            if(!arenaTimerStarted)
            {
                arenaTimerStarted = true;
                lastRequestTime = System.currentTimeMillis();
            }
    }

	public void sendOptionPair(int i, int j)
    {
        sendBuffer[0] = 6;
        sendBuffer[1] = (byte)i;
        Tools.writeInt(sendBuffer, 2, j);
        connection.sendPacket(29, sendBuffer, 6);
    }

	public void sendTripleOption(int i, int j, int k)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = (byte)j;
        sendBuffer[2] = (byte)k;
        connection.sendPacket(116, sendBuffer, 3);
    }

	public boolean containsTeamId(int id)
    {
        boolean contained = false;
        // With no buffer, every id counts as contained. A negative count means none are contained,
        // and 50 means all are.
        if(dataBuffer == null)
            contained = true;
        else
        if(pendingCount < 0)
            contained = false;
        else
        if(pendingCount == 50)
            contained = true;
        else
        for(int j = 0; j < pendingCount; j++)
            if(dataBuffer[j] == id)
                return true;

        return contained;
    }

	public void initHideTask()
    {
        if(exchangeScreen == null)
            exchangeScreen = new DailyRewardPanel(this, 0);
        sendCancel(1);
        screenMode = 37;
    }

	public void setPendingParam(int mode)
    {
        panelMode = mode;
        requestMailList();
    }

	public void sendOptionQuad(int i, int j)
    {
        sendBuffer[0] = 4;
        sendBuffer[1] = (byte)i;
        Tools.writeInt(sendBuffer, 2, j);
        connection.sendPacket(29, sendBuffer, 6);
    }

	public void sendHeartbeat()
    {
        connection.sendPacket(8, sendBuffer, 0);
    }

	public void sendRawCommand(int mode)
    {
        connection.openFeedbackForm(mode);
    }

	public void sendOptionNineteen(int i, int j)
    {
        sendBuffer[0] = 1;
        Tools.writeInt(sendBuffer, 1, i);
        sendBuffer[5] = (byte)j;
        connection.sendPacket(19, sendBuffer, 6);
    }

	public void sendOptionTwentySeven()
    {
        connection.sendPacket(27, sendBuffer, 0);
    }

	public void handleModeSwitch(int keyCode)
    {
        // Key 3 while dirty2 is set leaves to the main screen instead of going to the canvas.
        if(keyCode == 3 && dirty2)
            connection.resetToMain();
        else
        	connection.onKeyDown(keyCode);
    }

	public void sendTripleSixtyNine(int i, int j)
    {
        Tools.writeInt(sendBuffer, 0, i);
        sendBuffer[4] = (byte)j;
        connection.sendPacket(69, sendBuffer, 5);
    }

	public void onLevelUp()
    {
        levelUpShown = true;
        queueMessage("\u606D\u559C\u5347\u7EA7\u4E86");
        // footerBox is created once, the first time the player levels up at level 30 or above.
        if(footerBox == null && player.getLevel() >= 30)
            footerBox = new PointAllocator(this);
        // Phase code 10 clears guideReady, and phase 16 moves the guide to phase 21 (145's guide
        // step, as the entry's showGuide sends it).
        if(player.phaseCode == 10)
            guideReady = false;
        else
        if(player.phaseCode == 16)
            sendByteInt145((byte)21, 0);
    }

	public void sendCommandE(int mode)
    {
        connection.openChargeCardScreen(mode);
    }

	public void sendOptionPairNineteen(int i, int j)
    {
        sendBuffer[0] = 0;
        Tools.writeInt(sendBuffer, 1, i);
        sendBuffer[5] = (byte)j;
        connection.sendPacket(19, sendBuffer, 6);
    }

	public void clearAll()
    {
        int i = 0;
        if(loadingPanel != null)
        {
            loadingPanel.release();
            loadingPanel = null;
        }
        if(btnImage1 != null)
        {
            btnImage1.release();
            btnImage1 = null;
        }
        if(buttonPanels != null)
        {
            for(int j = 0; j < buttonPanels.length; j++)
                if(buttonPanels[j] != null)
                {
                    buttonPanels[j].release();
                    buttonPanels[j] = null;
                }

        }
        buttonPanels = null;
        if(chatPanel2 != null)
        {
            chatPanel2.reset();
            chatPanel2 = null;
        }
        if(panelImage != null)
        {
            panelImage.release();
            panelImage = null;
        }
        if(chestPanel != null)
        {
            chestPanel.release();
            chestPanel = null;
        }
        if(bgImage != null)
        {
            bgImage.release();
            bgImage = null;
        }
        if(bgImage2 != null)
        {
            bgImage2.release();
            bgImage2 = null;
        }
        if(footImage00 != null)
        {
            footImage00.release();
            footImage00 = null;
        }
        if(buttonSetA != null)
        {
            buttonSetA.release();
            buttonSetA = null;
        }
        if(footImage != null)
        {
            footImage.release();
            footImage = null;
        }
        if(binfoImage != null)
        {
            binfoImage.release();
            binfoImage = null;
        }
        if(barImage != null)
        {
            barImage.release();
            barImage = null;
        }
        if(infoImage != null)
        {
            infoImage.release();
            infoImage = null;
        }
        if(actionImage != null)
        {
            actionImage.release();
            actionImage = null;
        }
        if(messageList != null)
        {
            int size = messageList.size();
            for(int k = 0; k < size; k++)
            {
                Skill tag = (Skill)messageList.elementAt(k);
            }

            messageList.removeAllElements();
        }
        if(minimap != null)
        {
            minimap.reset();
            minimap = null;
        }
        cachedTitle = null;
        cachedSubtitle = null;
        if(faceSheetImage != null)
        {
            faceSheetImage.release();
            faceSheetImage = null;
        }
        cachedLabel = null;
        if(buffList != null)
        {
            for(int l = 0; l < buffList.length; l++)
                buffList[l] = null;

            buffList = null;
        }
        if(animator != null)
        {
            animator.clear();
            animator = null;
        }
        chestImage = null;
        if(actors != null)
        {
            for(int i1 = 0; i1 < actors.length; i1++)
                actors[i1] = null;

            actors = null;
        }
        if(effects != null)
        {
            for(int j1 = 0; j1 < effects.length; j1++)
                effects[j1] = null;

            effects = null;
        }
        if(flags != null)
        {
            for(int k1 = 0; k1 < flags.length; k1++)
                flags[k1] = null;

            flags = null;
        }
        if(itemSlots != null)
        {
            for(int l1 = 0; l1 < itemSlots.length; l1++)
                itemSlots[l1] = null;

            itemSlots = null;
        }
        if(effects2 != null)
        {
            for(int i2 = 0; i2 < effects2.length; i2++)
                effects2[i2] = null;

            effects2 = null;
        }
        if(effectPanels != null)
        {
            // This loop reuses i, which is declared at the top of the method and still 0 here.
            for(; i < effectPanels.length; i++)
                effectPanels[i] = null;

            effectPanels = null;
        }
        // The image manager is cleared last, after every local reference has been released or
        // dropped.
        ImageManager.getInstance().clear();
    }

	public void sendCommandG(int mode)
    {
        connection.openChannelForm(mode);
    }

	public void sendBytePair(int i, int j)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = (byte)j;
        connection.sendPacket(25, sendBuffer, 2);
    }

    // The pet menu's orders go as pet packets (25) [op, pet], like 遗弃 (op 8) and 改名 (op 9):
    // 出战 3, 观看 4, 休息 5 and, for mounts, 骑乘 12, the numbers of the pet answers (115) that
    // carry a text. The names are the first commit's; the menu rows decide what each sends.
    public void sendPetFight(int pet) {
        sendBytePair(3, pet);
    }

    public void sendPetRest(int pet) {
        sendBytePair(4, pet);
    }

    public void sendPetRide(int pet) {
        sendBytePair(5, pet);
    }

    public void sendPetRelease(int pet) {
        sendBytePair(12, pet);
    }

	public void sendCommandH(int mode)
    {
        connection.openAccountDialog(mode);
    }

	public void sendCommandTwenty(int mode, int targetId)
    {
        panelMode = mode;
        Tools.writeInt(sendBuffer, 0, targetId);
        connection.sendPacket(20, sendBuffer, 4);
    }

	/**
	 * The near-player list's mode 1: asks for the chosen player's info page (20, as 信息查询 does),
	 * which shows the player's level.
	 */
	public void sendRequestLevel(int id)
    {
        sendCommandTwenty(4, id);
    }

	public void cancelWait()
    {
        hasOverlay = false;
        Tools.logDebug("cancelWait ---- ");
    }

    // Asks for the screen to be drawn again once an answer has changed what it shows.
    public void refreshScreen() {
        repaintNeeded = true;
    }

    // A resource that the client lacks (Tools.openCommonAsset) is asked for over the game
    // connection; the engine waits for it behind the progress prompt (updateFrame's updateState 2).
    public void waitForResource(String path) {
        if (updateState == 0) {
            int taskId = DownloadManager.getInstance().fetch(path);
            if (taskId >= 0) {
                MainCanvas.getInstance().updateTaskId = taskId;
                updateState = 2;
                waitingForUpdate = true;
                showMessage("下载资源中...", true);
            }
        }
    }

    // The resource is in the record store: the prompt closes and the world draws it from there.
    private void onUpdateFinished() {
        cancelWait();
    }

	public void sendByteOneSixtyNine(int i)
    {
        sendBuffer[0] = (byte)i;
        connection.sendPacket(169, sendBuffer, 1);
    }

	public void sendPairFiftyThree(int i, int j)
    {
        sendBuffer[0] = 2;
        sendBuffer[1] = (byte)i;
        Tools.writeInt(sendBuffer, 2, j);
        connection.sendPacket(53, sendBuffer, 6);
    }

	public void refreshTeamSlots()
    {
        // Counts of 0, below 0 or 50 leave the slots as they are, matching the special values in
        // containsTeamId.
        if(pendingCount <= 0 || pendingCount == 50)
            return;
        for(int i = 0; i < pendingCount; i++)
            dataBuffer[i] = -1;

        counter = 0;
        // nearby actors take the free slots first
        for(int j = 0; j < actorCount; j++)
        {
            // The player and any actor already placed are skipped. Only actors within radius 36 of
            // the player's tile are used in this pass.
            if(actors[j].roleId == player.roleId || !isWithinRange(player.tileX, player.tileY, actors[j].tileX, actors[j].tileY, 36) || containsTeamId(actors[j].roleId))
                continue;
            for(int k = 0; k < pendingCount; k++)
            {
                if(dataBuffer[k] > 0)
                    continue;
                dataBuffer[k] = actors[j].roleId;
                counter = k;
                break;
            }

        }

        // A second pass fills slots from all actors, whatever their distance, in array order. It
        // stops before counter reaches the last slot index.
        if(counter < pendingCount - 1)
        {
            for(int l = 0; l < actors.length; l++)
            {
                if(actors[l] != null && actors[l].roleId != player.roleId)
                {
                    if(!containsTeamId(actors[l].roleId))
                        dataBuffer[counter++] = actors[l].roleId;
                    if(counter >= pendingCount - 1)
                        return;
                }
            }

        }
    }

	public void sendPairFiftyFour(int playerId, int accept)
    {
        sendBuffer[0] = 9;
        sendBuffer[1] = (byte)accept;
        // Note the order: accept goes in the sub-type byte and playerId in the int that follows.
        Tools.writeInt(sendBuffer, 2, playerId);
        connection.sendPacket(54, sendBuffer, 6);
    }

	public boolean handleBangRequest(int tabIndex)
    {
        Tools.logDebug((new StringBuilder("ganeEngine reqBang ----")).append(bangSkillTypes[tabIndex]).toString());
        // The action depends on the stored state for entry tabIndex. Every branch returns false, and
        // states not listed do nothing.
        if(bangSkillTypes[tabIndex] == 5)
        {
            requestTrainingList();
            showMessage("\u8BF7\u7A0D\u5019...", true);
        } else
        if(bangSkillTypes[tabIndex] == 6 || bangSkillTypes[tabIndex] == 21)
        {
            requestGeneralPage(1);
            showMessage("\u8BF7\u7A0D\u5019...", true);
        } else
        if(bangSkillTypes[tabIndex] == 7)
        {
            // The guild panel is created on first use. State 10 assumes an earlier call has
            // already created it.
            if(guildPanel == null)
                guildPanel = new GuildPanel(this);
            guildPanel.memberHasMore = true;
            requestDataLoad(1, 0);
            showMessage("\u8BF7\u7A0D\u5019...", true);
        } else
        if(bangSkillTypes[tabIndex] == 8)
        {
            if(guildPanel == null)
                guildPanel = new GuildPanel(this);
            guildPanel.openManagePanel();
            requestRetireState();
        } else
        if(bangSkillTypes[tabIndex] == 9)
        {
            setPendingParam(2);
            showMessage("\u8BF7\u7A0D\u5019...", true);
        } else
        if(bangSkillTypes[tabIndex] == 10)
            guildPanel.showDialog("\u8131\u79BB\u540E3\u5929\u5185\u4E0D\u53EF\u52A0\u5165\u5176\u4ED6\u5E2E\u6D3E\uFF0C\u786E\u8BA4\u8981\u8131\u79BB\u5417\uFF1F", 2);
        return false;
    }

	public void loadNextPlayer()
    {
        if(npcStepIndex >= 0)
        {
            int entry;
            // Step index n reads entry n - 1, except that 0 reads entry 0.
            if(npcStepIndex == 0)
                entry = npcStepIndex;
            else
                entry = npcStepIndex - 1;
            if(carryItems[entry] > 0 && carryItems[entry] != player.roleId && !isVisible)
            {
                WeaponSprite sprite = (WeaponSprite)findFriendById(carryItems[entry]);
                if(sprite != null)
                {
                    // Already selected sprites are not reloaded, and the step stays put until the
                    // entry changes.
                    if(!sprite.selected)
                    {
                        sprite.reloadAll();
                        sprite.selected = true;
                        // The step index is decremented and floored at 0. Reaching 0 sets
                        // isVisible, which stops further loading.
                        npcStepIndex = --npcStepIndex <= 0 ? 0 : npcStepIndex;
                        if(npcStepIndex == 0)
                            isVisible = true;
                    }
                } else
                {
                    // A missing sprite still uses up its step, so a removed player does not stall
                    // the sequence.
                    npcStepIndex = --npcStepIndex <= 0 ? 0 : npcStepIndex;
                    Tools.logDebug("<loadNPbyStep>The player has been removed!");
                    if(npcStepIndex == 0)
                        isVisible = true;
                }
            }
        }
    }

	public void sendByteEighteen(int i)
    {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte)i;
        connection.sendPacket(18, sendBuffer, 2);
    }

	public void requestDataLoad(int page, int mode)
    {
        // The loading text is shown only for request type 1, but the request is always sent.
        if(page == 1)
            showMessage("\u8BFB\u53D6\u6570\u636E\u4E2D...", true);
        panelMode = mode;
        sendBuffer[0] = 10;
        sendBuffer[1] = (byte)page;
        connection.sendPacket(54, sendBuffer, 2);
    }

	public void initStepController()
    {
        screenMode = 1;
        activeDialog = new CharInfoPanel(this);
        activeDialog.init();
    }

	public void sendByteEighteenTwo(int i)
    {
        sendBuffer[0] = 2;
        sendBuffer[1] = (byte)i;
        connection.sendPacket(18, sendBuffer, 2);
    }

	public void sendPairFiftyFourTwo(int i, int j)
    {
        sendBuffer[0] = 7;
        Tools.writeInt(sendBuffer, 1, j);
        sendBuffer[5] = (byte)i;
        connection.sendPacket(54, sendBuffer, 6);
    }

	public void updateWaitState()
    {
        // When dirty2 is set, the current map id is saved before entering the main state.
        if(dirty2)
        {
            lastMapId = currentMission.currentMapId;
            enterMainState();
        } else
        {
            screenMode = 0;
            if(!forceRedraw && !guideStep2Done)
            {
                if(fullPackGuideDone)
                    guideTarget = 0;
                else
                if(blinkFlag)
                    idleLevel = 0;
            } else
            {
                battleMode = 0;
            }
        }
    }

	public void sendWordOneThirty(int i)
    {
        Tools.writeShort(sendBuffer, 0, i);
        connection.sendPacket(130, sendBuffer, 2);
    }

	public void sendPairSixtySix(int i, int j)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = (byte)j;
        connection.sendPacket(66, sendBuffer, 2);
    }

	public void startLoading()
    {
        dirty2 = true;
        screenMode = 12;
        // The panel is updated before switching tabs. alternateMode selects tab 2 instead of 3.
        battlePanel.onUpdate();
        battlePanel.switchToTab(alternateMode ? 2 : 3);
    }

	public void sendByteThirteen(int i)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = 0;
        connection.sendPacket(13, sendBuffer, 2);
        // The loading message is shown only for a non-zero request value.
        if(i != 0)
            showMessage("\u8BFB\u53D6\u6570\u636E\u4E2D...", true);
    }

	public void sendPairSeventyOne(int i, int j)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = (byte)j;
        connection.sendPacket(71, sendBuffer, 2);
        Tools.dumpBytes(sendBuffer, 2);
    }

	public void pauseLoginScreen()
    {
        battlePanel.onFinish();
    }

	public void sendByteSeventeen(int i)
    {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte)i;
        connection.sendPacket(17, sendBuffer, 2);
    }

	public void sendSwitchChannel(int i, int j)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = (byte)j;
        connection.sendPacket(73, sendBuffer, 2);
        Tools.logDebug("<GameEngine>reqSwitchChannel:");
        Tools.dumpBytes(sendBuffer, 2);
    }

    void openRoleMenu()
    {
        screenMode = 13;
        friendPanel.openTargetSelect();
    }

    void showMainScreen()
    {
        screenMode = 13;
        friendPanel.openMailbox();
    }

	public void sendOptionThirtyTwo(int playerId)
    {
        sendBuffer[0] = 0;
        Tools.writeInt(sendBuffer, 1, playerId);
        connection.sendPacket(32, sendBuffer, 5);
    }

	public void sendPairNinetyTwo(int playerId, int j)
    {
        // Here too the second argument comes first in the packet, as a byte, followed by playerId as an
        // int.
        sendBuffer[0] = (byte)j;
        Tools.writeInt(sendBuffer, 1, playerId);
        connection.sendPacket(92, sendBuffer, 5);
    }

	// A setting (ids 19 to 29, 57 to 72) goes out as packet 145, the type that the login sends
	// its first settings with and that the server pushes them back with (handleSwitchFlags).
	public void sendSetting(int id, int value)
    {
        sendByteInt145((byte) id, value);
    }

    /**
     * Applies one numbered setting pushed by the server. Ids outside the listed cases are ignored,
     * and each case maps its value to a boolean or a number by its own rule.
     */
    private void applyStatusFlag(int flagId, int flagValue) {
        switch (flagId) {
            case 0:
                player.taskTrackingEnabled = flagValue == 1;
                Tools.logDebug(new StringBuilder("MissonPursue?").append(flagValue == 1).toString());
                break;
            case 1:
                player.trackedTaskIndex = (short) flagValue;
                Tools.logDebug("MissonPursue ID:" + flagValue);
                break;
            case 2:
                player.autoTaskInteraction = flagValue == 0;
                Tools.logDebug(new StringBuilder("AutoMissionInteract?:").append(flagValue == 0).toString());
                break;
            case 3:
                player.missionMapId = flagValue;
                break;
            case 4:
                // A value of -1 clears the whole tracked point, both coordinates, not just the x
                // coordinate.
                if (flagValue == -1) {
                    player.missionPathPos = null;
                } else {
                    // The point is created lazily, so one coordinate can arrive before the other.
                    // Until the partner flag arrives, the missing coordinate stays at 0.
                    if (player.missionPathPos == null) {
                        player.missionPathPos = new int[2];
                    }

                    player.missionPathPos[0] = flagValue;
                }

                break;
            case 5:
                if (flagValue == -1) {
                    player.missionPathPos = null;
                } else {
                    if (player.missionPathPos == null) {
                        player.missionPathPos = new int[2];
                    }

                    player.missionPathPos[1] = flagValue;
                }

                break;
            case 6:
                player.taskArrowEnabled = flagValue == 0;
                break;
            case 7:
            case 8:
            case 9:
                // Ids 7 to 9 turn on only for value 2, while ids 10 to 18 turn on for value 0.
                // Both ranges share displaySwitches, starting at index 0 (id 7 gives index 0, id
                // 18 gives index 11).
                player.guideFlags[flagId - 7] = flagValue == 2;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                player.guideFlags[flagId - 7] = flagValue == 0;
                break;
            case 19:
            case 20:
            case 25:
                // Ids 19, 20 and 25 are on for value 1, and ids 21 to 24 are on for value 0. Both
                // ranges share uiFlags, starting at index 0 (id 25 gives index 6).
                player.uiFlags[flagId - 19] = flagValue == 1;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
                player.uiFlags[flagId - 19] = flagValue == 0;
                break;
            case 26:
                // Receiving a threshold always enables the matching auto potion. There is no value
                // here that turns it off.
                AutoSettingPanel.autoUseHpPotion = true;
                AutoSettingPanel.playerHpLimit = flagValue;
                break;
            case 27:
                AutoSettingPanel.autoUseMpPotion = true;
                AutoSettingPanel.playerMpLimit = flagValue;
                break;
            case 28:
                AutoSettingPanel.autoUsePetHpPotion = true;
                AutoSettingPanel.petHpLimit = flagValue;
                break;
            case 29:
                AutoSettingPanel.autoUsePetMpPotion = true;
                AutoSettingPanel.petMpLimit = flagValue;
                break;
            case 56:
                // Flag 56 set to 0 means the key bindings have not been confirmed yet. In that
                // case the client sends its current 16 key codes (ids 57 to 72) and then sets flag
                // 56 to 1 itself.
                dialogOpened = flagValue == 1;

                if (!dialogOpened) {
                    int i = 0;

                    while (i < 16) {
                        sendSetting((byte) (i + 57), connection.keyCodes[i]);
                        connection.setKeyCode(i, connection.keyCodes[i]);
                        ++i;
                    }

                    sendSetting((byte) 56, 1);
                }

                break;
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
                // Key codes from the server are applied only once flag 56 has been seen as 1. This
                // keeps a stale server value from overriding local bindings before they are
                // synced.
                if (dialogOpened) {
                    connection.setKeyCode(flagId - 57, flagValue);
                }

                break;
            case 82:
                MainCanvas.displayCount = (byte) flagValue;

                // Wait presets map 0 to no limit (-1), 1 to 30 and 2 to 10. Any other preset value
                // maps to 50.
                if (MainCanvas.displayCount == 0) {
                    pendingCount = -1;
                } else if (MainCanvas.displayCount == 1) {
                    pendingCount = 30;
                } else if (MainCanvas.displayCount == 2) {
                    pendingCount = 10;
                } else {
                    pendingCount = 50;
                }

                break;
            case 83:
                MainCanvas.showNameTag = flagValue == 0;
                break;
            case 84:
                MainCanvas.showTitles = flagValue == 0;
                break;
            case 85:
                MainCanvas.flagBa = flagValue == 0;
                break;
            case 86:
                MainCanvas.showRideEquip = flagValue == 0;
                break;
            case 87:
                MainCanvas.hideOtherArmor = flagValue == 0;
                break;
            case 88:
                MainCanvas.autoLoginFlag = flagValue == 1;
                break;
            case 89:
                MainCanvas.showEffects = flagValue == 0;
                break;
            default:
                break;
        }

    }

    /**
     * Draws visible NPC effect sprites at map position minus camera. Tiles are 32 px, so tile 5
     * with camera 3 gives 64 px, then the map offset is subtracted. Sprite assets load lazily on
     * first draw.
     */
    private void drawNpcSprites(CanvasGraphics g) {
        for (int i = 0; i < npcCount; ++i) {
            NpcSprite2 npc = effects[i];

            if (npc != null && currentMission.isVisible(npc.tileX, npc.tileY)) {
                int screenX = (npc.tileX - currentMission.getCameraX()) * 32;
                int screenY = (npc.tileY - currentMission.getCameraY()) * 32;
                int offsetX = screenX - currentMission.offsetX;
                int offsetY = screenY - currentMission.offsetY;

                if (!npc.isLoaded()) {
                    npc.loadNpc(this);
                }

                Tools.resetClip(g);
                npc.drawSprite(g, offsetX, offsetY);
            }
        }
    }

    /**
     * The leading kind byte selects the target. Kind 0 goes to the battle panel when panelMode is
     * 1, otherwise to the event handler, but only if the player id matches. Any other kind is an
     * offered item in the trade window, and the short after the slot is skipped.
     */
    private void routeMessage(PacketReader r) {
        byte messageKind = r.readByte();
        int playerId = r.readInt();

        if (messageKind == 0) {
            if (panelMode == 1) {
                battlePanel.onFriendUpdate(r);
            } else if (eventHandler != null && playerId == eventHandler.getPlayerId()) {
                eventHandler.updateSlot(r);
            }
        } else if (exchangeUI != null) {
            byte itemSlot = r.readByte();

            r.readShort();
            Item item = exchangeUI.getItemInOffer(itemSlot);
            readItem(item, r);
        }

    }

    /**
     * Finds the nearest entry in the given direction among cityCount entries. Direction 0 is left
     * and 2 is right; these stay on the same top row and pick the closest right value. Direction 1
     * is up and anything else is down; these stay on the same right column and pick the closest
     * top value. Returns -1 when nothing qualifies.
     */
    private int findNearbyIndex(int currentIndex, int direction) {
        int bestIndex = -1;

        if (direction == 0) {
            for (int i = 0; i < cityCount; ++i) {
                if (i != currentIndex && buffList[i].top == buffList[currentIndex].top && buffList[i].right < buffList[currentIndex].right) {
                    if (bestIndex >= 0) {
                        if (buffList[i].right > buffList[bestIndex].right) {
                            bestIndex = i;
                        }
                    } else {
                        bestIndex = i;
                    }
                }
            }

            return bestIndex;
        } else if (direction == 1) {
            for (int i = 0; i < cityCount; ++i) {
                if (i != currentIndex && buffList[i].right == buffList[currentIndex].right && buffList[i].top < buffList[currentIndex].top) {
                    if (bestIndex >= 0) {
                        if (buffList[i].top > buffList[bestIndex].top) {
                            bestIndex = i;
                        }
                    } else {
                        bestIndex = i;
                    }
                }
            }
        } else if (direction == 2) {
            for (int i = 0; i < cityCount; ++i) {
                if (i != currentIndex && buffList[i].top == buffList[currentIndex].top && buffList[i].right > buffList[currentIndex].right) {
                    if (bestIndex >= 0) {
                        if (buffList[i].right < buffList[bestIndex].right) {
                            bestIndex = i;
                        }
                    } else {
                        bestIndex = i;
                    }
                }
            }
        } else {
            for (int i = 0; i < cityCount; ++i) {
                if (i != currentIndex && buffList[i].right == buffList[currentIndex].right && buffList[i].top > buffList[currentIndex].top) {
                    if (bestIndex >= 0) {
                        if (buffList[i].top < buffList[bestIndex].top) {
                            bestIndex = i;
                        }
                    } else {
                        bestIndex = i;
                    }
                }
            }
        }

        return bestIndex;
    }

    /**
     * Unlike NPC effects, entries here are not null-checked, so every slot below itemCount must be
     * filled. actionIndex and direction are used as the tile x and y.
     */
    private void drawItemSprites(CanvasGraphics g) {
        for (int i = 0; i < itemCount; ++i) {
            NpcSprite spr = flags[i];

            if (currentMission.isVisible(spr.actionIndex, spr.direction)) {
                int screenX = (spr.actionIndex - currentMission.getCameraX()) * 32;
                int screenY = (spr.direction - currentMission.getCameraY()) * 32 - currentMission.offsetY;
                int offsetX = screenX - currentMission.offsetX;

                if (!spr.isLoaded()) {
                    spr.load();
                }

                spr.draw(g, offsetX, screenY);
            }
        }
    }

    private void recvTitleName(PacketReader r) {
        short npcId = r.readShort();
        String name = r.readString();
        Skill npc = findNpcById2(npcId);

        if (npc != null) {
            npc.text = name;
        }
    }

    /**
     * Packet 9 carries two bytes, the action kind and the value. Both are truncated to 8 bits.
     */
    // Turning toward a blocking marker sends the new facing as a move of no tiles.
    private void sendSetLevel(int facing) {
        sendPlayerAction(facing, 0);
    }

    private void sendPlayerAction(int actionKind, int actionValue) {
        sendBuffer[0] = (byte) actionKind;
        sendBuffer[1] = (byte) actionValue;
        connection.sendPacket(9, sendBuffer, 2);
    }

    /**
     * The error dialog has two hardcoded layouts, selected by layoutMode (0 is the larger screen,
     * 1 the smaller). Other modes draw only the dialog header. Two options are drawn, with the
     * selectedOption row highlighted.
     */
    private void drawErrorDialog(CanvasGraphics g) {
        if (cachedLabel == null) {
            cachedLabel = Tools.loadImage("/res/pic/npc38.png");
        }

        MainCanvas.drawDialogAtPosition(g, "\u51FA\u9519\u63D0\u793A", "\u786e\u5b9a", "\u8FD4\u56DE");

        if (MainCanvas.layoutMode == 0) {
            MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 10, MainCanvas.offsetY + 61, 568, 100);
            g.setColor(0);

            // The +1 reserves one extra grid row below the wrapped text for the background rows.
            int lineCount = Tools.drawWrappedLines(g, "\u51FA\u9519\u4E86\uFF0C\u8BF7\u63CF\u8FF0\u4E4B\u524D\u7684\u64CD\u4F5C\u81F3\u7CFB\u7EDF\u4FE1\u7BB1\u540E\u91CD\u65B0\u8FDB\u5165\u6E38\u620F\u3002",
                                                   MainCanvas.offsetX + 18, MainCanvas.offsetY + 72, 533, 0, Tools.cellSize) + 1;
            MainCanvas.drawGridRows(g, 14923881, lineCount, MainCanvas.offsetX + 18, MainCanvas.offsetY + 72 - Tools.offsetX, 533, Tools.cellSize);
            MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 583, MainCanvas.offsetY + 61, 208, 353);
            drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "\u89E3\u51B3\u65B9\u6848", 20);
            MainCanvas.drawGridRows(g, 14923881, 7, Tools.cardHeight, Tools.cardX + Tools.cellSize, 188, Tools.cellSize);
            g.setColor(0);
            Tools.drawWrappedLines(g, "\u6E38\u620F\u51FA\u9519\u4E86,\u60A8\u53EF\u4EE5\u68C0\u67E5\u4E0B\u662F\u4E0D\u662F\u6700\u65B0\u7248\u672C,\u6216\u8005\u76F4\u63A5\u8054\u7CFB\u5BA2\u670D",
                                   Tools.cardHeight, Tools.cardX + Tools.cellSize + Tools.offsetX, 188, 0, Tools.cellSize);
            MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 10, MainCanvas.offsetY + 168, 568, 246);
            MainCanvas.drawBorderedBox(g, MainCanvas.offsetX + 18, MainCanvas.offsetY + 176, 170, 232);
            Picture errorImage = cachedLabel;

            if (errorImage != null) {
                Tools.drawImageAt(g, errorImage, MainCanvas.offsetX + 76, MainCanvas.offsetY + 231);
            }

            MainCanvas.drawGridRows(g, 14923881, 4, MainCanvas.offsetX + 197, MainCanvas.offsetY + 282, 354, Tools.cellSize);
            g.setColor(0);
            g.drawString("\u9009\u62E9\u64CD\u4F5C", MainCanvas.offsetX + 197, MainCanvas.offsetY + 282 + Tools.offsetX, 0);
            int optionY = MainCanvas.offsetY + 282 + Tools.cellSize;

            for (int i = 0; i < 2; ++i) {
                if (selectedOption == i) {
                    MainCanvas.drawFrameSmall(g, MainCanvas.offsetX + 197, optionY, 354);
                }

                g.setColor(0);
                g.drawString(errorOptions[i], MainCanvas.offsetX + 197, optionY + Tools.offsetX, 0);
                optionY += Tools.cellSize;
            }
        } else if (MainCanvas.layoutMode == 1) {
            MainCanvas.drawTiledFrame(g, 4, 41, 342, 71);
            g.setColor(0);

            int lineCount = Tools.drawWrappedLines(g, "\u51FA\u9519\u4E86\uFF0C\u8BF7\u63CF\u8FF0\u4E4B\u524D\u7684\u64CD\u4F5C\u81F3\u7CFB\u7EDF\u4FE1\u7BB1\u540E\u91CD\u65B0\u8FDB\u5165\u6E38\u620F\u3002",
                                                   10, 52, 325, 0, Tools.cellSize) + 1;

            MainCanvas.drawGridRows(g, 14923881, lineCount, 10, 52 - Tools.offsetX, 325, Tools.cellSize);
            MainCanvas.drawTiledFrame(g, 348, 41, 128, 238);
            drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "\u89E3\u51B3\u65B9\u6848", 20);
            MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, Tools.cardHeight, Tools.cardX + Tools.cellSize, 108, Tools.cellSize);
            g.setColor(0);
            Tools.drawWrappedLines(g, "\u6E38\u620F\u51FA\u9519\u4E86,\u60A8\u53EF\u4EE5\u68C0\u67E5\u4E0B\u662F\u4E0D\u662F\u6700\u65B0\u7248\u672C,\u6216\u8005\u76F4\u63A5\u8054\u7CFB\u5BA2\u670D",
                                   Tools.cardHeight, Tools.cardX + Tools.cellSize + Tools.offsetX, 108, 0, Tools.cellSize);
            MainCanvas.drawTiledFrame(g, 4, 114, 342, 165);
            MainCanvas.drawBorderedBox(g, 11, 121, 111, 154);
            Picture errorImage = cachedLabel;

            if (errorImage != null) {
                Tools.drawImageAt(g, errorImage, 39, 142);
            }

            MainCanvas.drawGridRows(g, 14923881, 4, 128, 178, 212, Tools.cellSize);
            g.setColor(0);
            g.drawString("\u9009\u62E9\u64CD\u4F5C", 128, 178 + Tools.offsetX, 0);
            int optionY = 178 + Tools.cellSize;

            for (int i = 0; i < 2; ++i) {
                if (selectedOption == i) {
                    MainCanvas.drawFrameSmall(g, 128, optionY, 212);
                }

                g.setColor(0);
                g.drawString(errorOptions[i], 128, optionY + Tools.offsetX, 0);
                optionY += Tools.cellSize;
            }
        }

    }

    /**
     * The first byte must be 1, otherwise the rest of the packet is ignored. The targets are tried
     * in priority order: book screen offer, then battle panel, then event handler.
     */
    private void recvCharacterEvent(PacketReader r) {
        if (r.readByte() == 1) {
            int playerId = r.readInt();
            byte kind = r.readByte();

            if (exchangeUI != null) {
                Hero nameGrid = exchangeUI.getPetInOffer(kind);

                if (nameGrid != null) {
                    readEntityState(nameGrid, r);
                    nameGrid.ready = true;
                }
            } else if (panelMode == 1) {
                if (battlePanel != null) {
                    battlePanel.onFriendMember(r);
                }
            } else if (eventHandler != null && playerId == eventHandler.getPlayerId()) {
                eventHandler.readPet(r);
            }
        }

    }

    /**
     * Rewinds to the start of the payload before reading. The count is a signed byte, so 128 or
     * more reads as negative and the loop does not run.
     */
    private void recvObjectList(PacketReader r) {
        r.seek(0);

        byte count = r.readByte();

        for (int i = 0; i < count; ++i) {
            Hero item = new Hero();

            readEntityState(item, r);
            player.setBagItem(i, item);
        }

        player.refreshBagSlots();
    }

    private void recvItemUpdate(PacketReader r) {
        byte slotIndex = r.readByte();
        short skillId = r.readShort();
        int skillLevel = (int) r.readValue();
        Hero item = player.getBagItem(slotIndex);

        if (item != null) {
            item.setSkillLevel(skillId, skillLevel);
        }

    }

    /**
     * Kind 1 inserts a newly read pet, 0 removes one, and 2 updates an existing pet in place. An
     * update for an empty slot is dropped without reading its state.
     */
    private void recvPetAction(PacketReader r) {
        byte kind = r.readByte();

        if (kind == 1) {
            byte slot = r.readByte();
            Hero item = new Hero();
            readEntityState(item, r);
            player.setBagItem(slot, item);
        } else if (kind == 0) {
            byte slot = r.readByte();
            player.removeBagItem(slot);

            if (chatWindow != null) {
                chatWindow.selectPet(slot);
            }
        } else if (kind == 2) {
            byte slot = r.readByte();
            Hero item = player.getBagItem(slot);

            if (item != null) {
                readEntityState(item, r);
                player.refreshBag(slot);
            }
        }

    }

    /**
     * The parameter value is read even if the slot is empty, so the packet is always fully
     * consumed. Short-typed fields are truncated to 16 bits.
     */
    private void recvUpdatePetParam(PacketReader r) {
        Tools.logDebug("<recvUpdatePetParam:");

        byte slot = r.readByte();
        byte paramKind = r.readByte();
        int paramValue = r.readInt();
        Hero item = player.getBagItem(slot);

        if (item != null) {
            switch (paramKind) {
            case 1:
                player.setBagSlot(slot, paramValue);

                // The list refresh runs only in state 9. In that state chatWindow is expected to
                // be non-null.
                if (GameEngine.screenMode == 9) {
                    chatWindow.refreshList();
                }

                break;
            case 3:
                item.turns = paramValue;
                break;
            case 5:
                item.power = paramValue;
                break;
            case 6:
                item.exp = paramValue;
                break;
            case 12:
                item.stamina = (short) paramValue;
                break;
            case 13:
                item.tier = (short) paramValue;
                break;
            case 14:
                item.gold = paramValue;
                break;
            case 15:
                item.hp = paramValue;
                break;
            case 16:
                item.weight = paramValue;
                break;
            case 17:
                item.serial = paramValue;
                break;
            case 18:
                item.agility = paramValue;
                break;
            case 19:
                item.mana = paramValue;
                break;
            case 20:
                item.luck = paramValue;
                break;
            case 21:
                item.frameIndex = (short) paramValue;
                break;
            case 22:
                item.growth = (short) paramValue;
                break;
            case 23:
                item.loyalty = paramValue;
                break;
            default:
                break;
            }
        }

    }

    /**
     * Applies count move pairs, then a trailing relation id. This order matches the wire layout.
     */
    private void recvFriendRelations(PacketReader r) {
        byte count = r.readByte();

        for (int i = 0; i < count; ++i) {
            short moveFrom = r.readShort();
            short moveTo = r.readShort();
            player.pushMove(moveFrom, moveTo);
        }

        short relationId = r.readShort();

        player.setLevelBonus(relationId);
    }

    /**
     * Resets all 11 slots to -1 before refilling them. A list with fewer entries therefore clears
     * the leftover slots.
     */
    private void recvSkillList(PacketReader r) {
        byte count = r.readByte();

        if (player.shortSlots == null) {
            player.shortSlots = new short[11];
        }

        for (int i = 0; i < player.shortSlots.length; ++i) {
            player.shortSlots[i] = -1;
        }

        for (int i = 0; i < count; ++i) {
            short skillId = r.readShort();
            byte typeFlag = r.readByte();
            player.addSlotId(skillId);

            if (typeFlag == 1) {
                player.setTitleId(skillId);
            }
        }

    }

    private void recvMenuList(PacketReader r) {
        byte count = r.readByte();

        player.titles = new String[count];
        player.titleStates = new int[count];
        player.titleNames = new String[count];

        // Entries are pre-filled with -1, but the loop that follows overwrites every index. The
        // grid count is resized to match.
        for (int i = 0; i < count; ++i) {
            player.titleStates[i] = -1;
        }

        for (int i = 0; i < count; ++i) {
            player.titles[i] = r.readString();
            player.titleStates[i] = (int) r.readByte();
            player.titleNames[i] = r.readString();
        }

        if (dialogState != null && dialogState.titleGrid != null) {
            dialogState.titleGrid.setTotalCount(count);
        }

    }

    /**
     * Nine reward triples are read (byte, short, byte), with the player name placed between the
     * first triple and the rest. bagMode 1 marks this pet variant, while recvPlayerSetup uses 0.
     */
    private void recvPetSetup(PacketReader r) {
        this.chestRewards = new int[9][3];
        this.chestRewards[0][0] = (int) r.readByte();
        this.chestRewards[0][1] = r.readShort();
        this.chestRewards[0][2] = (int) r.readByte();
        this.playerName = r.readString();
        for (int i = 1; i < 9; ++i) {
            this.chestRewards[i][0] = (int) r.readByte();
            this.chestRewards[i][1] = r.readShort();
            this.chestRewards[i][2] = (int) r.readByte();
        }

        player.treasurePending = true;
        this.bagMode = 1;
        player.treasureShown = false;
    }

    private void recvPlayerSetup(PacketReader r) {
        this.chestReward = new int[2];
        this.chestReward[0] = (int) r.readShort();
        this.chestReward[1] = (int) r.readByte();
        this.playerName = r.readString();

        player.treasurePending = true;
        this.bagMode = 0;
        player.treasureShown = false;
    }

    private void recvTitleUpdate(PacketReader r) {
        byte type = r.readByte();
        short badgeId = r.readShort();

        if (type == 0) {
            player.setTitleBadge(badgeId);
        } else if (type == 1) {
            player.removeSlotId(badgeId);
            Tools.logDebug("recvUpdateTitle:Remove Title" + (int) badgeId);
        }

    }

    private void recvHeroPoint(PacketReader r) {
        byte mode = r.readByte();

        if (mode == 0) {
            if (this.currentMission == null) {
                this.currentMission = new TileMap(this);
            }

            if (this.currentMission.heroPoint != null) {
                this.currentMission.heroPoint = null;
            }

            this.currentMission.heroPoint = new FrameData();
            this.currentMission.heroPoint.kind = (int) r.readByte();
            this.currentMission.heroPoint.level = (int) r.readByte();
        }

    }

    // The role status (107): the counter, combo and parry rates (ints) that 18 does not carry.
    private void recvRoleStatus(PacketReader r) {
        player.setStatusRates(r.readInt(), r.readInt(), r.readInt());
    }

    private void recvEquipChange(PacketReader r) {
        short moveFrom = r.readShort();
        short moveTo = r.readShort();
        player.pushMove(moveFrom, moveTo);
    }

    /**
     * Assumes the slot holds a pet. An empty slot would make clearSkills fail. Existing skills are
     * cleared before the new list is applied.
     */
    private void recvCarryItems(PacketReader r) {
        byte slot = r.readByte();
        byte itemCount = r.readByte();
        Hero item = player.getBagItem(slot);

        item.clearSkills();

        for (int i = 0; i < itemCount; ++i) {
            short skillId = r.readShort();
            int skillLevel = (int) r.readByte();

            item.setSkillLevel(skillId, skillLevel);
        }

    }

    private void recvTeamAction(PacketReader r) {
        byte kind = r.readByte();

        if (kind == 1) {
            int success = (int) r.readByte();

            if (success == 1) {
                queueMessage("\u521B\u5EFA\u961F\u4F0D\u6210\u529F");
            }
        } else if (kind != 2) {
            if (kind == 3) {
                if (this.bagManager == null) {
                    this.bagManager = new StageMenu(this);
                }

                this.bagManager.readStage1(r);
                GameEngine.screenMode = 7;
            } else if (kind == 4) {
                int playerId = r.readInt();
                String playerName = r.readString();
                int elementKind = (int) r.readByte();
                int elementLevel = (int) r.readByte();

                Tools.logDebug("team opt 4---");
                // The element kind is 1-based on the wire, so kind 1 reads elementNames[0].
                this.showPrompt(4, playerId, new StringBuilder(String.valueOf(playerName)).append("[").append(GameConstants.elementNames[elementKind - 1]).append(",").append(elementLevel)
                                    .append("]\u8BF7\u6C42\u52A0\u5165\u961F\u4F0D?").toString());
            } else if (kind != 5) {
                if (kind == 6) {
                    int playerId = r.readInt();
                    String playerName = r.readString();
                    int elementKind = (int) r.readByte();
                    int elementLevel = (int) r.readByte();
                    this.showPrompt(5, playerId, new StringBuilder(String.valueOf(playerName)).append("[").append(GameConstants.elementNames[elementKind - 1]).append(",").append(elementLevel)
                                        .append("]\u9080\u8BF7\u4F60\u52A0\u5165\u961F\u4F0D?").toString());
                } else if (kind == 7) {
                    if (this.bagManager == null) {
                        this.bagManager = new StageMenu(this);
                    }

                    this.bagManager.readStage2(r);
                    GameEngine.screenMode = 7;
                } else if (kind == 8) {
                    if (this.bagManager == null) {
                        this.bagManager = new StageMenu(this);
                    }

                    this.bagManager.readStage3(r);
                    GameEngine.screenMode = 7;
                } else if (kind == 14) {
                    int playerId = r.readInt();
                    String playerName = r.readString();
                    int elementKind = (int) r.readByte();
                    int elementLevel = (int) r.readByte();
                    this.showPrompt(9, playerId, new StringBuilder(String.valueOf(playerName)).append("[").append(GameConstants.elementNames[elementKind - 1]).append(",").append(elementLevel)
                                        .append("]\u9080\u8BF7\u4F60\u8FD4\u56DE\u961F\u4F0D?").toString());
                }
            }
        }

    }

    /**
     * Item id 0 clears the slot. When a different item replaces the old one, its extra data is
     * dropped. Two bytes are skipped between the quantity and the item data.
     */
    private void recvUnitUpdate(PacketReader r) {
        byte slotIndex = r.readByte();
        short itemId = r.readShort();

        if (itemId == 0) {
            player.clearPackSlot(slotIndex);
        } else {
            Item item = player.getPackItem(slotIndex);

            if (item == null) {
                item = new Item(itemId);
                item.count = r.readByte();
                player.setPackItem(slotIndex, item);
            } else {
                if (item.itemId != itemId) {
                    item.template = null;
                }

                item.itemId = (short) itemId;
                item.count = r.readByte();
            }

            r.skip(2);
            readItem(item, r);
        }

    }

    private void recvUnitAdd(PacketReader r) {
        byte slotIndex = r.readByte();
        short itemId = r.readShort();

        if (itemId == 0) {
            player.clearEquip(slotIndex);
        } else {
            Item item = new Item(itemId);

            readItem(item, r);
            player.replaceEquip(slotIndex, item);
        }

    }

    /**
     * All four header bytes are read before branching. Flag 1 hands the rest of the packet to the
     * battle screen. For other flags, a value of 1 moves a pack item from slotA to slotB.
     */
    private void recvFlagUpdate(PacketReader r) {
        byte flagId = r.readByte();
        byte slotA = r.readByte();
        byte slotB = r.readByte();
        byte flagValue = r.readByte();

        if (flagId == 1) {
            if (this.battleRecorder != null) {
                this.battleRecorder.onBattleResult(r);
            }
        } else if (flagValue == 1) {
            player.movePackItem(slotA, slotB);
            player.refreshEquip(slotA);
        }

    }


  /**
   * Reads one mail sub-packet. The first byte selects the branch: 0 opens mail, 1 returns to a
   * scene, 2 is a mail list, 3 is a single result. Any other value reads nothing more.
   */
  private void handleMailList(PacketReader packet) {
    byte subType = packet.readByte();
    if(subType == 0) {
      startMail();
    } else if(subType == 1) {
      // This byte is read only to advance the reader, and its value is dropped. The reads must
      // stay in this order or every later field shifts.
      packet.readByte();
      String text = packet.readUTF();
      resetAndShow(text);
    } else if(subType == 2) {
      // The count is an unsigned byte, so from 0 to 255 entries. Zero takes the empty branch and
      // no arrays are built.
      int mailCount = packet.readUnsignedByte();
      if(mailCount > 0) {
        int[] mailIds = new int[mailCount];
        int[] senderIds = new int[mailCount];
        String[] names = new String[mailCount];
        // Each entry has two attachment slots. This builds mailCount rows of 2, for example mailCount=3 gives a
        // 3x2 table of counts and a 3x2 table of items.
        int[] countDims = {mailCount, 2};
        int[][] counts = new int[countDims[0]][countDims[1]];
        int[] itemDims = {mailCount, 2};
        Item[][] items = new Item[itemDims[0]][itemDims[1]];
        int[] money = new int[mailCount];
        String[] memoTexts = new String[mailCount];
        int[] seconds = new int[mailCount];
        for(int i = 0; i < mailCount; i++) {
          mailIds[i] = packet.readInt();
          senderIds[i] = packet.readInt();
          names[i] = packet.readString();
          // The fields per entry are: count byte, item id, then the item body only when the id is
          // nonzero. A zero id leaves that slot null and reads no body.
          counts[i][0] = packet.readUnsignedByte();
          short firstItemId = packet.readShort();
          if(firstItemId != 0) {
            items[i][0] = new Item(firstItemId);
            readItem(items[i][0], packet);
          }
          counts[i][1] = packet.readUnsignedByte();
          short secondItemId = packet.readShort();
          if(secondItemId != 0) {
            items[i][1] = new Item(secondItemId);
            readItem(items[i][1], packet);
          }
          money[i] = packet.readInt();
          memoTexts[i] = packet.readString();
          seconds[i] = packet.readInt();
        }
        showMailAttachments(mailIds, senderIds, names, items, counts, money, memoTexts, seconds);
      } else {
        // With no mail, the popup is cleared before the notice is queued.
        screenMode = 0;
        queueMessage("没有可收取的邮件");
      }
    } else if(subType == 3) {
      int mailId = packet.readInt();
      int action = packet.readByte();
      String resultText = packet.readString();
      showMailResult(mailId, action, resultText);
    }
  }

  private void applyPlayerTarget() {
    moveRight(player.speed);
  }

  // A system text (130) goes to the marquee over the world; one that comes while a marquee runs
  // waits for it (nextMarqueeLine).
  private void recvSystemText(PacketReader packet) {
    String text = packet.readString();
    if (marqueeText == null) {
      startMarquee(text);
    } else {
      marqueeLines.addElement(text);
    }
  }

  private String nextMarqueeLine() {
    if (marqueeLines.isEmpty()) {
      return null;
    }
    String line = (String) marqueeLines.elementAt(0);
    marqueeLines.removeElementAt(0);
    return line;
  }

  // A tip (132) and a text message (20) from the server open the prompt box over the world.
  private void showTipMessage(PacketReader packet) {
    showPromptTip(packet.readString());
  }

  /**
   * The answer to the hero's team invitation (133): the invited player's id and name, as the team
   * handlers (29) read them, then 1 when the invitation was accepted.
   */
  private void handleInviteReply(PacketReader packet) {
    packet.readInt();
    String name = packet.readString();
    queueMessage(name + (packet.readByte() == 1 ? "同意了你的组队邀请" : "拒绝了你的组队邀请"));
  }

  private void handleTextMessage(PacketReader packet) {
    showPromptMessage(packet.readString());
  }

  private void recvChatText(PacketReader packet) {
    String text = packet.readUTF();
    startMarquee(text);
  }

  /**
   * Looks for something to interact with. On map 305 it first checks the faced tile, then the 8
   * neighbours of the player's own tile. If neither has a marker, it falls back to an NPC check on
   * the player's tile, or the NPC list on map 280.
   */
  private void interactNearby() {
    int tileX = player.tileX;
    int tileY = player.tileY;

    // 面朝方向的格子
    if (currentMission.currentMapId == 305) {
      if (player.facing == 2) tileY--;
      else if (player.facing == 4) tileX--;
      else if (player.facing == 6) tileX++;
      else if (player.facing == 8) tileY++;
      if (findMarker(tileX, tileY) != null) {
        requestMarkerTalk();
        return;
      }
    }
    // 扫描周围8格
    for (int i = 0; i < 8; i++) {
      int[] offset = neighborOffsets[i];
      if (findMarker(tileX + offset[0], tileY + offset[1]) != null) {
        requestMarkerTalk();
        return;
      }
    }

    if (currentMission.currentMapId == 280) {
      showNpcList();
    } else {
      if (findNpc(tileX, tileY) != null) {
        screenMode = 25;
        // Converts a tile position to screen pixels relative to the view, with 32 pixels per tile.
        // For example, tile 12 with view tile 10 gives 64.
        int gx = (tileX - currentMission.getCameraX()) * 32;
        int gy = (tileY - currentMission.getCameraY()) * 32;
        PopupMenu.getInstance().show(gx, gy, new String[]{"偷窃", "破坏"}, false);
      } else {
        requestMailList();
      }
    }
  }

  private void recvLearnSkillList(PacketReader packet) {
    if(loadScreen == null) {
      loadScreen = new LearnSkillPanel(this);
    }
    // The count is a signed byte. A negative value would make the array allocation throw.
    loadScreen.skillCount = packet.readByte();
    loadScreen.skills = new Bounds[loadScreen.skillCount];
    for(int i = 0; i < loadScreen.skillCount; i++) {
      loadScreen.skills[i] = new Bounds();
      loadScreen.skills[i].offsetX = packet.readShort();
    }
    enterLoadScreen();
  }

  /**
   * Draws num right to left into digitBuffer, then left to right on screen, 6 pixels per glyph. align
   * is the alignment: 1 right-aligns at x and 2 centres on it. Any other value draws from x. It
   * returns digitCount*6 wide, which leaves out the sign slot.
   */
  public static int drawNumber(CanvasGraphics g, int align, int x, int y, int num) {
    int remaining, digitCount;
    if(num < 0) {
      remaining = -num;
      digitCount = 0;
    } else {
      remaining = num;
      digitCount = 0;
    }
    // This loop stores nothing for 0, so zero is handled separately below. For example, 305 is
    // stored as 5,0,3 with digitCount=3.
    for(; remaining > 0;) {
      int digit = remaining % 10;
      digitBuffer[digitCount] = (byte) digit;
      remaining /= 10;
      digitCount++;
    }
    if(num == 0) {
      digitBuffer[0] = 0;
      digitCount = 1;
    }
    // A negative value reserves one extra glyph width for the sign. No sign glyph is drawn here,
    // though. Right alignment of -42 shifts by (2+1)*6 = 18.
    if(num < 0) {
      if(align == 1) {
        x -= (digitCount + 1) * 6;
      } else if(align == 2) {
        x -= (digitCount + 1) * 3;
      }
    } else if(align == 1) {
      x -= digitCount * 6;
    } else if(align == 2) {
      x -= digitCount * 3;
    }
    for(int index = digitCount - 1; index >= 0; index--) {
      // Digit d is taken from the strip at x = d*5, y = 9, with a size of 5x10.
      Tools.drawRegion(g, canvas, digitBuffer[index] * 5, 9, 5, 10, x, y);
      x += 6;
    }
    return digitCount * 6;
  }

  /**
   * Routes a server packet by its id. Ids with no case are ignored. Forge-panel cases (63-72, 116) drop the
   * packet when no window is open, so its bytes are never read.
   */
  private void dispatchPacket(int opcode, PacketReader packet) {
    switch(opcode) {
      case 20:
        handleTextMessage(packet);
        break;
      case 27:
        recvFriendRelations(packet);
        break;
      case 36:
        applyEquipUpdate(packet);
        break;
      case 37:
        onItemNames(packet);
        break;
      case 38:
        setFlag(packet, false);
        break;
      case 39:
        onItemEvent(packet);
        break;
      case 40:
        recvCarryItems(packet);
        break;
      case 53:
        onTradeMessage(packet);
        break;
      case 54:
        onGuildMessage(packet);
        break;
      case 55:
        onNearbyPlayers(packet);
        break;
      case 56:
        recvPlayerSetup(packet);
        break;
      case 57:
        forwardDialogPacket(packet);
        break;
      case 58:
        readItemUpdate(packet);
        break;
      case 59:
        readNpcUpdate(packet);
        break;
      case 60:
        TileMap.readEntities(packet);
        break;
      case 61:
        handleSelfMove(packet);
        break;
      case 62:
        onChatMessage(packet);
        break;
      case 63:
        if(imageCache != null) {
          imageCache.onEnhanceResult(packet);
        }
        break;
      case 64:
        if(imageCache != null) {
          imageCache.readData(packet);
        }
        break;
      case 65:
        if(imageCache != null) {
          imageCache.onBlueCraftResult(packet);
        }
        break;
      case 66:
        if(imageCache != null) {
          imageCache.onFilterResult(packet);
        }
        break;
      case 67:
        if(imageCache != null) {
          imageCache.onCarveResult(packet);
        }
        break;
      case 68:
        recvTitleName(packet);
        break;
      case 69:
        recvCharacterEvent(packet);
        break;
      case 70:
        recvUpdatePetParam(packet);
        break;
      case 71:
        if(imageCache != null) {
          imageCache.onFilterResultAlt(packet);
        }
        break;
      case 72:
        if(imageCache != null) {
          imageCache.onCarveDoneResult(packet);
        }
        break;
      case 74:
        setFightMode(packet);
        break;
      case 75:
        showInfo(packet);
        break;
      case 76:
        showWarning(packet);
        break;
      case 77:
        recvUnitAdd(packet);
        break;
      case 79:
        recvMyItemInfo(packet);
        break;
      case 80:
        recvMyBang(packet);
        break;
      case 83:
        onItemDescUpdate(packet);
        break;
      case 84:
        onPayResult(packet);
        break;
      case 85:
        player.readSkills(packet);
        break;
      case 87:
        // Task packets are skipped entirely while dirty2 is set.
        if(!dirty2) {
          enterMapState();
          bagScreen.readTasks(packet);
        }
        break;
      case 88:
        onTextMessage(packet);
        break;
      case 89:
        if(!dirty2) {
          enterMapState();
          bagScreen.readTaskUpdate(packet);
        }
        break;
      case 93:
        onCommandMessage(packet);
        break;
      case 96:
        readMonsterList(packet);
        break;
      case 97:
        recvMonsterAdd(packet);
        break;
      case 98:
        recvMonsterRemove(packet);
        break;
      case 101:
        receiveItemDef(packet);
        break;
      case 105:
        recvSkillList(packet);
        break;
      case 106:
        recvTitleUpdate(packet);
        break;
      case 107:
        recvRoleStatus(packet);
        break;
      case 108:
        onTextMessage(packet);
        break;
      case 116:
        // Packet 116 goes to the forge panel when one exists, or else to the bag. If neither
        // exists, it is dropped.
        if(imageCache != null) {
          imageCache.onPetResult(packet);
        } else if(battleScreen != null) {
          battleScreen.onReforgeResult(packet);
        }
        break;
      case 117:
        onRankQuery(packet);
        break;
      case 119:
        handleEnchantResult(packet);
        break;
      case 121:
        onAuctionQuery(packet);
        break;
      case 124:
        onAllianceDefenseInvite(packet);
        break;
      case 125:
        onNpcMove(packet);
        break;
      case 126:
        onNpcStateUpdate(packet);
        break;
      case 127:
        recvNotice(packet);
        break;
      case 128:
        handleMailList(packet);
        break;
      case 129:
        recvLearnSkillList(packet);
        break;
      case 130:
        recvSystemText(packet);
        break;
      case 131:
        recvChatText(packet);
        break;
      case 132:
        showTipMessage(packet);
        break;
      case 133:
        handleInviteReply(packet);
        break;
      case 139:
        setFlag(packet, true);
        break;
      case 140:
        recvMenuList(packet);
        break;
      case 143:
        recvPetSetup(packet);
        break;
      case 144:
        onUserStatus(packet);
        break;
      case 145:
        handleSwitchFlags(packet);
        break;
      case 146:
        startDialog(packet);
        break;
      case 148:
        handleMissionPath(packet);
        break;
      case 150:
        handleScoreInfo(packet);
        break;
      case 151:
        handleRoleMove(packet);
        break;
      case 152:
        handleChange(packet);
        break;
      case 153:
        receiveAutoPath(packet);
        break;
      case 154:
        // Without a break, packet 154 also falls into readEventData on the same reader.
        handleEquip(packet);
      case 159:
        readEventData(packet);
        break;
      case 161:
        onPhoenixPacket(packet);
        break;
      case 162:
        onArenaReplay(packet);
        break;
      case 169:
        onServerStrings(packet);
        break;
      case 170:
        if(activeMenu != null) {
          activeMenu.handleResult(packet);
        }
        break;
      case 171:
        handleLoginPacket(packet);
        break;
      default:
        break;
    }
  }

  private void drawScreenModeIcon(CanvasGraphics g, int x, int y) {
    if(MainCanvas.layoutMode == 0) {
      Tools.drawRegion(g, bgImage, 119, 0, 50, 50, x, y);
    } else if(MainCanvas.layoutMode == 1) {
      Tools.drawRegion(g, bgImage, 86, 1, 35, 35, x, y);
    }
  }

  /**
   * Draws totalSeconds seconds as mm:ss with tiny digits 7 pixels wide. A minute or second below 10 gets a
   * leading zero. For example, 125 gives "02:05".
   */
  public static void drawTime(CanvasGraphics g, int x, int y, int totalSeconds) {
    int minutes = totalSeconds / 60, seconds = totalSeconds % 60;
    int colonX;
    if(minutes < 10) {
      drawTinyNumber(g, 20, x, y, 0);
      drawTinyNumber(g, 20, x += 7, y, minutes);
      colonX = x += 7;
    } else {
      drawTinyNumber(g, 20, x, y, minutes);
      colonX = x += 7 * 2;
    }
    // The colon glyph is at x=81, y=28, size 4x8, anchored top-left (4|16).
    g.drawImageRegion(canvas, 81, 28, 4, 8, 0, colonX, y, 4 | 16);
    if(seconds < 10) {
      drawTinyNumber(g, 20, x += 7, y, 0);
      drawTinyNumber(g, 20, x += 7, y, seconds);
      int endX = x += 7;
    } else {
      drawTinyNumber(g, 20, x += 7, y, seconds);
      int endX = x += 7 * 2;
    }
  }

  /**
   * Draws the name, icons, marker and title above a nearby sprite. The x position is the tile
   * centre (tile*32+16) plus the sprite offset. The y position is the tile bottom minus 2 minus
   * 28, raised 8 more when the sprite is elevated. Both are shifted by the map scroll.
   */
  private void drawPlayerName(CanvasGraphics g, WeaponSprite sprite) {
    int pixelX = ((sprite.tileX - currentMission.getCameraX()) * 32 + 16) + sprite.offsetX;
    int pixelY = (sprite.tileY - currentMission.getCameraY() + 1) * 32 - 2 + sprite.offsetY - 28;
    int raisedY;
    if(sprite.isRiding()) {
      raisedY = pixelY - 8;
    } else {
      raisedY = pixelY;
    }
    int screenX = pixelX - currentMission.getOffsetX();
    pixelY = raisedY - currentMission.getOffsetY();
    if(isNear(player.tileX, player.tileY, sprite.tileX, sprite.tileY)) {
      int nameWidth = Tools.stringWidth(sprite.name);
      // Centres the name, plus a 12-pixel prefix icon and a 6-pixel gap when the sprite has a
      // prefix icon.
      int iconX = screenX - (sprite.hasPrefixIcon() ? 12 + nameWidth + 6 : nameWidth) / 2;
      int iconRowY = pixelY - 53 - 14;
      if(sprite.hasPrefixIcon()) {
        Tools.drawRegion(g, actionImage, 0, 12 * 1, 12, 12, iconX, iconRowY);
        iconX += 12;
      }
      int nameX = screenX - Tools.stringWidth(sprite.name) / 2;
      // Left-side icons are placed right to left, starting 12 pixels left of the name. Each icon
      // moves the next one 12 pixels further left.
      int leftIconX = nameX - 12;
      iconRowY -= 15;
      if(sprite.hasStatusIcon()) {
        Tools.drawRegion(g, actionImage, 0, 0, 12, 12, leftIconX, iconRowY + 15);
        leftIconX -= 12;
      }
      if(sprite.getBadgeId() > 0) {
        sprite.drawBadge(g, leftIconX + 3, iconRowY + 15);
        leftIconX -= 12;
      }
      if(sprite.hasExtraIcon()) {
        Tools.drawRegion(g, actionImage, 0, 12 * 2, 12, 12, leftIconX, iconRowY + 15);
        int nextIconX = leftIconX - 12;
      }
      int nameColor;
      if(sprite.isHighlighted()) {
        nameColor = 16748790;
      } else {
        nameColor = 16771911;
      }
      int halfWidth;
      // The title is requested lazily the first time it is needed while titles are shown.
      if(MainCanvas.showTitles && sprite.title == null) {
        sprite.requestTitle();
      }
      if(sprite.markerEnabled && (sprite.markerForced || !sprite.isMarkerHidden())) {
        halfWidth = Tools.stringWidth(sprite.name) >> 1;
        int markerLift;
        if(sprite.title == null || sprite.title.length() <= 0) {
          markerLift = 12;
        } else {
          // The marker sits higher when a title line will also be drawn.
          markerLift = Tools.fontHeight() + 16;
        }
        int markerX = halfWidth;
        markerX += nameX;
        seekingAnim.draw(g, markerX, (iconRowY + 30 - Tools.fontHeight() - markerLift), 0);
      }
      if(MainCanvas.showTitles && sprite.title != null && sprite.title.length() > 0) {
        String titleText = "『" + sprite.title + "』";
        // Centres the bracketed title over the name by offsetting half the width difference.
        halfWidth = Tools.stringWidth(titleText) - Tools.stringWidth(sprite.name) >> 1;
        drawLabel(g, titleText, nameX - halfWidth, (iconRowY + 15 - Tools.fontHeight() - 4), nameColor);
      }
      drawLabel(g, sprite.name, nameX, (iconRowY + 30 - Tools.fontHeight()), nameColor);
    }
  }

  private void removeActor(RoleSprite actor) {
    int index = 0;
    boolean found = false;
    // Finds the first slot that holds this exact instance, compared by reference. If it is absent,
    // nothing is removed.
    for(index = 0; index < actorCount; index++) {
      if(actors[index] == actor) {
        found = true;
        break;
      }
    }
    if(found) {
      removeFriendAt(index);
    }
  }

  private boolean hasFlagBit(int keyMask, boolean allowed) {
    if(allowed) {
      // Because && binds tighter than ||, a pending flag counts only while the connection is
      // active. A set state flag counts always. When allowed is false, the result is always false.
      if((connection.heroState & keyMask) != 0 || (connection.keyState & keyMask) != 0 && connection.canProcessInput()) {
        return true;
      }
    }
    return false;
  }

  private void updateMyInfo() {
    ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
    // Type 2 requests item index+1, so the request id is 1-based. Type 1 only updates the wait
    // state, and other types do nothing.
    if(result.type == 2) {
      sendItemRequest(result.value + 1);
      updateWaitState();
    } else if(result.type == 1) {
      updateWaitState();
    }
  }

    /**
     * Draws name labels over actors. The player's own actor always gets its name; another role
     * needs name tags enabled, a visible tile, loaded data, the team-only filter passed, and a team
     * id listed or teammate status.
     */
    private void drawActors(CanvasGraphics painter) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].roleId == player.roleId) {
                drawPlayerName(painter);
            } else if (MainCanvas.showNameTag) {
                // Every actor that is not the player is assumed to be a WeaponSprite; any other
                // subtype here would throw ClassCastException.
                WeaponSprite role = (WeaponSprite) actors[i];
                if (currentMission.isVisible(role.tileX, role.tileY) && role.cached && (!showTeamOnly || player.hasFollower(actors[i])) && (containsTeamId(role.roleId) || player.hasFollower(role))) {
                    drawPlayerName(painter, role);
                }
            }
        }
    }

    /**
     * Reads a monster-add record in a fixed field order. When createMonster (addFlag) returns null,
     * the type byte and the fields after it are not read at all.
     */
    private void recvMonsterAdd(PacketReader reader) {
        Tools.logDebug("<GameEngine>recvMonsterAdd:");
        NpcSprite monster = addFlag(reader.readInt(), reader.readByte(), reader.readByte(), reader.readByte());
        if (monster != null) {
            monster.kind = reader.readByte();
            // types 0, 2, 3 and 4 only carry an owner id
            if (monster.kind != 0 && monster.kind != 2 && monster.kind != 3 && monster.kind != 4) {
                if (reader.readByte() == 0) {
                    monster.flipped = false;
                } else {
                    monster.flipped = true;
                }
                monster.firstId = reader.readInt();
                monster.firstLevel = reader.readByte();
                monster.secondId = reader.readInt();
                monster.secondLevel = reader.readByte();
                monster.thirdId = reader.readInt();
                monster.thirdLevel = reader.readByte();
            } else {
                monster.npcId = (short) reader.readInt();
            }
        }
    }

    /**
     * Sorts and updates the actors, then draws them in sorted order, so the sort order decides
     * which actor is painted over which. drawIndex is left at the index of the actor being drawn
     * for use by the draw calls.
     */
    private void drawOthers(CanvasGraphics painter) {
        visibleCount = 0;
        loadNextPlayer();
        sortActors();
        updateActors();
        for (int i = 0; i < actorCount; i++) {
            drawIndex = i;
            if (actors[i].roleId == player.roleId) {
                drawHero(painter);
            } else {
                WeaponSprite role = (WeaponSprite) actors[i];
                if (role != null) {
                    if (!showTeamOnly || player.hasFollower(role)) {
                        // Off-screen or unloaded roles still advance their animation frame, so
                        // their animation stays in step when they come into view.
                        if (!currentMission.isVisible(role.tileX, role.tileY)) {
                            role.advanceFrame();
                            continue;
                        }
                        if (!role.cached) {
                            // ask the server once for the data of a role not loaded yet
                            if (!role.infoRequested) {
                                sendBufferRequest34(role.roleId);
                                role.infoRequested = true;
                            }
                            role.advanceFrame();
                            continue;
                        }
                    }
                    // A role skipped by the team-only filter reaches this test too, but fails its
                    // first term and is not drawn; in that case its frame is not advanced.
                    if ((!showTeamOnly || player.hasFollower(role)) && (containsTeamId(role.roleId) || player.hasFollower(role)) && role.selected) {
                        drawActor(painter, role);
                        role.advanceFrame();
                    }
                }
            }
        }
    }

    private void recvMonsterRemove(PacketReader reader) {
        Tools.logDebug("<GameEngine>recvMonsterRemove:");
        removePortal(reader.readInt());
    }

    /**
     * inBattle is set before initBattle runs, so the flag is already true during battle setup.
     * initBattle is the battle's start (its first round); the chat panel's battle tab sends on
     * the battle channel while inBattle is set.
     */
    public void startBattle() {
        inBattle = true;
        battleRecorder.start();
    }

    public void sendByte35(int value) {
        sendBuffer[0] = (byte) value;
        connection.sendPacket(35, sendBuffer, 1);
    }

    void openModePanel() {
        screenMode = 13;
        modePanel.open();
    }

    public void sendIntValue11(int value) {
        sendBuffer[0] = 11;
        Tools.writeInt(sendBuffer, 1, value);
        connection.sendPacket(29, sendBuffer, 5);
    }

    public void pauseConnection() {
        connection.deactivateCanvas();
    }

    public void sendIntValue2(int value) {
        sendBuffer[0] = 2;
        Tools.writeInt(sendBuffer, 1, value);
        connection.sendPacket(29, sendBuffer, 5);
    }

    public void resumeConnection() {
        connection.activateCanvas();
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
        previousSceneMode = screenMode;
        screenMode = 22;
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

    /** 取消任务: the task's id (39), the type the server removes a task with (onItemEvent, action 0). */
    public void sendSetRate(int taskId) {
        Tools.writeShort(sendBuffer, 0, taskId);
        connection.sendPacket(39, sendBuffer, 2);
    }

    /**
     * Drops the current interact and returns from mode 3 to mode 0. When guide flag 6 is set at
     * guide step 3, it shows guideTips[1] once, clears the flag and reports guide id 13 to the
     * server.
     */
    // The interact panel leaves its sub-panel (mode2) before it is dropped.
    private void releaseInteract() {
        if (activeMenu != null) {
            activeMenu.resetMode();
        }
    }

    public void closeInteract() {
        releaseInteract();
        Tools.logDebug("<GameEigine>closeInteract:");
        activeMenu = null;
        if (screenMode == 3) {
            screenMode = 0;
        }
        if (player.guideFlags[6] && player.guideStep == 3) {
            Tools.logDebug("close need show tip ");
            showTip(guideTips[1]);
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
        battleRecorder.dispose();
        battleRecorder = null;
        // Asks for garbage collection right after the battle's resources are released, before the
        // scene is reloaded.
        System.gc();
        inBattle = false;
        active = false;
        arenaReady = false;
        if (screenMode == 5) {
            if (currentMission.currentMapId != lastMapId) {
                Tools.logDebug("ge end battle ---1");
                enterScene(lastMapId, lastMapModeA, lastMapModeB, lastMapModeC);
                currentMission.refresh();
            } else {
                currentMission.refresh();
                currentMission.setCameraPosition(player.tileX, player.tileY, player.offsetX, player.offsetY);
                arenaPhase = 2;
                screenMode = 0;
                // An interact left over from another map is dropped, so mode 3 is restored only
                // for an interact that belongs to this scene.
                if (activeMenu != null && currentMission.currentMapId != activeMenu.flagValue) {
                    Tools.logDebug(">>Remove the interact that not belong this scene from battle!");
                    activeMenu = null;
                }
                if (activeMenu != null && screenMode == 0) {
                    screenMode = 3;
                }
            }
            if (!navigationStack.empty() && activeMenu != null) {
                screenMode = (Integer) navigationStack.pop();
            }
            MainMidlet.playBgMusic(classifyUnit(currentMission.currentMapId));
        } else {
            MainMidlet.playBgMusic(classifyUnit(currentMission.currentMapId));
        }
        // Id 103 marks the mount and the ride that get a visual effect again after every battle,
        // whatever the scene mode was.
        // The mount is the pet that follows the hero (its art is reloaded by refreshBagSlots), the
        // ride his ridePetId (reloadPetAnims).
        if (player.getAppearanceId() == 103) {
            player.refreshBagSlots();
        }
        if (player.ridePetId == 103) {
            player.reloadPetAnims();
        }
    }

    public void sendByteOneInt16(int state) {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte) state;
        connection.sendPacket(16, sendBuffer, 2);
    }

    // The bag's selected item (ItemGrid): its detail (16, sub 1) is asked until it has arrived.
    public void showSlotInfo(int slot) {
        if (!player.getPackItem(slot).isInfoReady()) {
            sendByteOneInt16(slot);
        }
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

    // Team command (packet 29): the sub-command byte, then the mode byte.
    void sendModeCommand(int command, int mode) {
        sendBuffer[0] = (byte) command;
        sendBuffer[1] = (byte) mode;
        connection.sendPacket(29, sendBuffer, 2);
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

    // The leave prompt's 确定 (确认要离开队伍吗?, PromptState action 3): the team's leave request.
    public void sendTrade() {
        sendByteNine();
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

    // The bag's 一键加血 (0) and 一键加蓝 (1): bag packet 15 with sub 3, the one its other subs
    // (0 drop, 1 use, 2 move, 4 lock, 5 unlock) leave free; the server uses the potions.
    public void sendSetMode(int mode) {
        sendBuffer[0] = 3;
        sendBuffer[1] = (byte) mode;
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
     * Sets every screen coordinate for the active layout mode. Mode 0 shifts positions by
     * MainCanvas.offsetX/offsetY (often doubled), mode 1 uses fixed values, and any other mode
     * keeps the field initialisers. The Cursor and Interact layouts are loaded first.
     */
    public void initLayout() {
        ItemGrid.getInstance();
        BountyScreen.loadLayout();
        if (MainCanvas.layoutMode == 0) {
            cityX = 43;
            cityY = 48;
            homeX = 43;
            homeY = 106;
            cameraOffsetX = 3;
            layoutZero = MainCanvas.offsetX * 2 + 746;
            bagIconX = MainCanvas.offsetY * 2 + 265;
            layoutZeroB = MainCanvas.offsetX * 2 + 746;
            flagMask = MainCanvas.offsetY * 2 + 200;
            menuButtonX2 = MainCanvas.offsetX * 2 + 530;
            layoutYd = MainCanvas.offsetY * 2 + 414;
            layoutXf = MainCanvas.offsetX * 2 + 614;
            menuY = MainCanvas.offsetY * 2 + 414;
            bagBtnX = 174;
            bagBtnY = MainCanvas.offsetY * 2 + 414;
            layoutXj = MainCanvas.offsetX * 2 + 746;
            layoutXk = MainCanvas.offsetY * 2 + 134;
            shopBtnX = MainCanvas.offsetX * 2 + 549;
            menuLeft = MainCanvas.offsetY * 2 + 427;
            battleCount = 140;
            // Derived from the two button positions: with offsetX 0 this is 549 - 174 = 375.
            bagScrollLimit = shopBtnX - bagBtnX;
            bagScrollHeight = 55;
            guildBtnX = 55;
            guildBtnY = 21;
            gridOriginX = MainCanvas.offsetX + 100;
            gridOriginY = MainCanvas.offsetY + 100;
            listItemHeight = 71;
            cellHeight = 75;
            bottomY = 178;
            cellHeight2 = 75;
            cellOriginY = MainCanvas.offsetY + 98;
            cameraX = -10;
            cameraY = -10;
            defaultListCount = 70;
            defaultPageSize = 70;
            centerX = 129;
            centerY = MainCanvas.offsetY * 2 + 337;
            dialogW = 130;
            iconTopY = 50;
            // The five bag slots spread offsetX evenly in fifths: with offsetX 50 the x values are
            // 238, 311, 385, 458 and 531.
            bagSlotPositions = new short[][]{{(short) (MainCanvas.offsetX / 5 + 228), (short) (MainCanvas.offsetY * 2 + 414)},
                    {(short) (MainCanvas.offsetX / 5 * 2 + 291), (short) (MainCanvas.offsetY * 2 + 414)},
                    {(short) (MainCanvas.offsetX / 5 * 3 + 355), (short) (MainCanvas.offsetY * 2 + 414)},
                    {(short) (MainCanvas.offsetX / 5 * 4 + 418), (short) (MainCanvas.offsetY * 2 + 414)},
                    {(short) (MainCanvas.offsetX + 481), (short) (MainCanvas.offsetY * 2 + 414)}};
            barOffset = 66;
            tileHeight = (short) (MainCanvas.offsetY * 2 + 234);
            tileSpacing = 66;
            tileOffset = (short) (MainCanvas.offsetY * 2 + 402);
            defaultSlotSize = 14;
            hudRight = (short) (MainCanvas.offsetY * 2 + 284);
            hudLeft = 182;
            buttonShortX = (short) (MainCanvas.offsetY * 2 + 284);
            iconH = (short) (MainCanvas.offsetX * 2 + 696);
            iconY = (short) (MainCanvas.offsetY * 2 + 379);
        } else if (MainCanvas.layoutMode == 1) {
            cityX = 32;
            cityY = 35;
            homeX = 32;
            homeY = 78;
            cameraOffsetX = 3;
            layoutYc = 143;
            layoutZero = 440;
            bagIconX = 194;
            layoutZeroB = 440;
            flagMask = 143;
            menuButtonX2 = 283;
            layoutYd = 270;
            layoutXf = 386;
            menuY = 275;
            bagBtnX = 85;
            bagBtnY = 275;
            layoutXj = 440;
            layoutXk = 96;
            shopBtnX = 338;
            menuLeft = 284;
            battleCount = 40;
            bagScrollLimit = 251;
            bagScrollHeight = 41;
            guildBtnX = 41;
            guildBtnY = 21;
            gridOriginX = 40;
            gridOriginY = 55;
            listItemHeight = 46;
            cellHeight = 50;
            bottomY = 107;
            cellHeight2 = 55;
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
            iconY = 262;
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
        if (!player.isLocked()) {
            if (player.isJumping()) {
                player.resetMoves();
            }
            this.destMapId = destMapId;
            this.destX = destX;
            this.destY = destY;
            if (currentMission.currentMapId == destMapId) {
                targetX = this.destX;
                targetY = this.destY;
                if (targetX != -1 && targetY != -1) {
                    if (currentMission.findPath(player.tileX, player.tileY, targetX, targetY, false)) {
                        inTransit = true;
                        updatePathMovement();
                    }
                } else {
                    inTransit = false;
                }
            } else if (animator.hasPath(currentMission.currentMapId, destMapId)) {
                int nextMap = animator.nextNode();
                // When no exit tile for the next map is found nearby, the graph link position is
                // used instead; findLink is expected to succeed then, since its result is read
                // without a null check.
                FrameData exit = currentMission.findNearestMapInfo(nextMap, player.tileX, player.tileY);
                if (exit == null) {
                    targetX = -1;
                    targetY = -1;
                } else {
                    targetX = exit.kind;
                    targetY = exit.level;
                }
                if (targetX == -1 || targetY == -1) {
                    FrameData link = animator.findLink(currentMission.currentMapId, nextMap);
                    targetX = link.kind;
                    targetY = link.level;
                }
                nextMapId = nextMap;
                int startX = player.tileX;
                int startY = player.tileY;
                // standing on the exit itself: step to a free neighbour first
                if (player.tileX == targetX && player.tileY == targetY && currentMission.hasMapInfoAt(player.tileX, player.tileY)) {
                    if (player.tileY > 0 && currentMission.isWalkable(player.tileX, player.tileY - 1)) {
                        startY = player.tileY - 1;
                        moveUp(32);
                    } else if (player.tileY < currentMission.getMapHeight() - 1 && currentMission.isWalkable(player.tileX, player.tileY + 1)) {
                        startY = player.tileY + 1;
                        moveDown(32);
                    } else if (player.tileX > 0 && currentMission.isWalkable(player.tileX - 1, player.tileY)) {
                        startX = player.tileX - 1;
                        moveLeft(32);
                    } else if (player.tileX < currentMission.getMapWidth() - 1 && currentMission.isWalkable(player.tileX + 1, player.tileY)) {
                        startX = player.tileX + 1;
                        moveRight(32);
                    }
                }
                if (currentMission.findPath(startX, startY, targetX, targetY, false)) {
                    inTransit = true;
                    // If the player is already moving, such as the one-tile step above, path
                    // movement is not started here but left to continue after that step.
                    if (!player.isJumping()) {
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
        int offset = structName.length() * 2;
        Tools.writeShort(sendBuffer, 8, offset);
        Tools.writeStringRaw(sendBuffer, 10, structName);
        offset += 10;
        sendBuffer[offset] = 0;
        Tools.writeInt(sendBuffer, offset + 1, key);
        offset += 5;
        sendBuffer[offset] = 0;
        Tools.writeInt(sendBuffer, offset + 1, param);
        offset += 5;
        connection.sendPacket(13, sendBuffer, offset);
    }

    /**
     * Dispatches one incoming packet by opcode. Every packet is ignored while arenaPhase is 24
     * (the error screen).
     * Any exception from a handler is logged and swallowed, so one bad packet does not stop later
     * ones.
     */
    public void handlePacket(int opcode, PacketReader reader) {
        if (arenaPhase != 24) {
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
                        handleInteract(reader);
                        break;
                    case 13:
                        handleInteractStart(reader);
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
                        handleRoleUpdate(reader);
                        if (activeDialog != null) {
                            activeDialog.updateSlots();
                        }
                        break;
                    case 19:
                        routeMessage(reader);
                        break;
                    case 21:
                        // In alternate mode the running battle is aborted and the server is told
                        // with packet 134. After that, battleRecorder is null, so the packet falls
                        // through to loadBattle.
                        if (alternateMode) {
                            sendEmpty134();
                            if (battleRecorder != null) {
                                battleRecorder.abort();
                            }
                            battleRecorder = null;
                            arenaPhase = 2;
                            alternateMode = false;
                        }
                        // While a battle runs, this packet is copied and kept on the battle for
                        // later instead of being applied now.
                        if (battleRecorder != null) {
                            Tools.logDebug("GE SAVE battle!!");
                            battleRecorder.pendingRecord = new PacketReader(reader);
                            break;
                        }
                        loadBattle(reader);
                        break;
                    case 22:
                        handleCommand(reader);
                        break;
                    case 23:
                        if (battleRecorder != null) {
                            battleRecorder.readResult(reader, alternateMode);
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
                        recvMailInfo(reader);
                        break;
                    case 49:
                        recvBagUpdate(reader);
                        break;
                    case 50:
                        handleBattlePacket(reader);
                        break;
                    case 51:
                        recvShopResponse(reader);
                        break;
                    case 52:
                        recvItemDetail(reader);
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
                        loadBattle(reader);
                        break;
                    case 136:
                        handleCommand(reader);
                        break;
                    case 137:
                        if (battleRecorder != null) {
                            battleRecorder.abort();
                        }
                        break;
                    case 138:
                        readAutoAttack(reader);
                        break;
                    default:
                        dispatchPacket(opcode, reader);
                        break;
                }
            } catch (Exception ex) {
                logException(ex);
            }
        }
    }

    /**
     * The server's auto attack switch (138): one byte, 1 on; set as the HUD's switch sets it.
     */
    private void readAutoAttack(PacketReader reader) {
        autoAttack = reader.readByte() == 1;
        MainCanvas.displayCount = (byte) (autoAttack ? 3 : 0);
        pendingCount = autoAttack ? -1 : 50;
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

   /**
    * Packet layout is a command byte, a count byte, then 5 bytes per id: a zero byte followed by
    * the 4-byte int. For example, 3 ids give 2 + 3 * 5 = 17 bytes. sendBuffer must hold at least 2
    * + 5 * itemCount bytes.
    */
   public void sendItemIds(int commandId, int[] listIds, int itemCount) {
      sendBuffer[0] = (byte)commandId;
      sendBuffer[1] = (byte)itemCount;
      int bufferOffset = 2;

      for(int i = 0; i < itemCount; ++i) {
         sendBuffer[bufferOffset++] = 0;
         // The zero byte written just before each int is part of every entry and must stay in step
         // with the receiver.
         Tools.writeInt(sendBuffer, bufferOffset, listIds[i]);
         bufferOffset += 4;
      }

      connection.sendPacket(13, sendBuffer, bufferOffset);
   }

   /**
    * Same layout as sendItemIds, but each pair adds two 5-byte entries. For example, 2 pairs give
    * 2 + 2 * 10 = 22 bytes.
    */
   public void sendItemPairs(int commandId, int[] primaryIds, int[] secondaryIds, int pairCount) {
      sendBuffer[0] = (byte)commandId;
      // The count byte holds the number of single entries, not pairs, so it is twice pairCount.
      sendBuffer[1] = (byte)(2 * pairCount);
      int bufferOffset = 2;

      for(int i = 0; i < pairCount; ++i) {
         sendBuffer[bufferOffset++] = 0;
         Tools.writeInt(sendBuffer, bufferOffset, primaryIds[i]);
         bufferOffset += 4;
         sendBuffer[bufferOffset++] = 0;
         Tools.writeInt(sendBuffer, bufferOffset, secondaryIds[i]);
         bufferOffset += 4;
      }

      connection.sendPacket(13, sendBuffer, bufferOffset);
   }

   /**
    * Runs only while FlowerEffect.timerState is nonzero and a mission is set. The slot array is
    * sized to FlowerEffect.maxWait and created lazily.
    */
   public void updateEffects(CanvasGraphics g) {
      if (FlowerEffect.timerState != 0 && this.currentMission != null) {
         int availableSlot = -1;
         int emptySlot = -1;
         FlowerEffect.checkTimeout();
         if (this.flowerEffects == null) {
            this.flowerEffects = new FlowerEffect[FlowerEffect.maxWait];
         }

         // availableSlot records any slot that held an effect at the start of this frame, even one
         // that just finished. So state 2 is cleared only on a later frame that begins with every
         // slot already empty.
         for(int i = 0; i < FlowerEffect.maxWait; ++i) {
            if (this.flowerEffects[i] != null) {
               boolean finished = this.flowerEffects[i].update(g);
               if (finished) {
                  this.flowerEffects[i] = null;
                  availableSlot = i;
               } else {
                  availableSlot = i;
               }
            } else if (emptySlot == -1) {
               emptySlot = i;
            }
         }

         // State 1 keeps spawning effects; state 2 ends once no effect is left running.
         if (emptySlot != -1 && FlowerEffect.timerState == 1) {
            // A slot freed during this frame is not reused until the next frame, because emptySlot
            // only records slots that were already null.
            this.flowerEffects[emptySlot] = new FlowerEffect();
            this.flowerEffects[emptySlot].setAnchor(this.currentMission);
         }

         if (availableSlot == -1 && FlowerEffect.timerState == 2) {
            FlowerEffect.timerState = 0;
            this.flowerEffects = null;
         }

      }
   }

   /**
    * Faces form a 9-column by 4-row grid of 25x25 cells on the sheet. The 36x36 highlight frame at
    * sheet y 100 switches between x 0 and x 36 with currentState parity, which makes it blink.
    */
   public void drawFacePicker(CanvasGraphics g, int faceId) {
      if (this.faceSheetImage == null) {
         this.faceSheetImage = Tools.loadVipImage("/res/pic/face.png");
      }

      MainCanvas.drawDialog(g, "选择表情", "确定", "返回");
      int originX = gridOriginX;
      int originY = gridOriginY;
      int stepX = listItemHeight;
      int stepY = cellHeight;
      // The highlight is shifted back 5 px to surround the 25 px cell. For example, faceId 10 is
      // column 1, row 1, so the frame is drawn at (166, 170).
      Tools.drawImageRegion(g, this.faceSheetImage, this.currentState % 2 * 36, 100, 36, 36, faceId % 9 * stepX + originX - 5, faceId / 9 * stepY + originY - 5);

      for(int i = 0; i < 36; ++i) {
         int cellX = originX + i % 9 * stepX;
         int cellY = originY + i / 9 * stepY;
         int srcX = i % 9 * 25;
         int srcY = i / 9 * 25;
         Tools.drawImageRegion(g, this.faceSheetImage, srcX, srcY, 25, 25, cellX, cellY);
      }

   }

   /**
    * Uses the same 9-column, 25 px layout as drawFacePicker, so a faceId picks the same image in
    * both places.
    */
   public void drawFaceCell(CanvasGraphics g, int faceId, int screenX, int screenY) {
      int srcX = faceId % 9 * 25;
      int srcY = faceId / 9 * 25;
      if (this.faceSheetImage == null) {
         this.faceSheetImage = Tools.loadVipImage("/res/pic/face.png");
      }

      Tools.drawImageRegion(g, this.faceSheetImage, srcX, srcY, 25, 25, screenX, screenY);
   }

   /**
    * Only types 0 and 20 draw the bar directly. Type 17 centers the bar on x and redraws it as
    * type 0. Any other type draws nothing.
    */
   public void drawHorizontalBar(CanvasGraphics g, int x, int y, int width, int barType) {
      if (barType != 20 && barType != 0) {
         if (barType == 17) {
            this.drawHorizontalBar(g, x - (width >> 1), y, width, 0);
         }

      } else {
         // The bar is built from 6 px end caps plus the middle, tiled from a 100 px strip. For
         // example, width 250 gives 2 full tiles, then a 38 px remainder.
         int middleCount = (width - 12) / 100;
         g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
         Tools.drawImageRegion(g, this.infoImage, 0, 0, 6, 32, x, y);
         int startX = x + 6;
         int clipWidth = width - 12;
         // Clipping to the middle area keeps tiles out of the cap regions. The clip is reset
         // before the right cap so the cap is not cut off.
         g.setClipRect(startX, y, clipWidth, 32);

         for(int i = 0; i < middleCount; ++i) {
            Tools.drawImageRegion(g, this.infoImage, 6, 0, 100, 32, startX, y);
            startX += 100;
         }

         int endX = width + x - 6;
         // The remainder tile covers the gap from the last full tile to the right cap. When width
         // is less than 112, this is the only middle piece drawn.
         Tools.drawImageRegion(g, this.infoImage, 6, 0, endX - startX, 32, startX, y);
         g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
         Tools.drawImageRegion(g, this.infoImage, 153, 0, 6, 32, x + width - 6, y);
      }
   }

   public void drawGuideArrow(CanvasGraphics g, int targetX, int targetY, String text) {
      if (this.guideArrow == null) {
         this.guideArrow = new Animation();
         this.guideArrow.loadFromScreen("guideArrow", "guideArrow");
         this.guideArrow.setSequence(0);
         this.guideArrow.setLooping(true);
      }

      if (this.guideArrowImage == null) {
         this.guideArrowImage = Tools.loadVipImage("/res/pic/guideArrowP.png");
      }

      if (MainCanvas.layoutMode == 0) {
         targetX -= 10;
         targetY += 16;
         this.guideArrow.draw(g, targetX, targetY, 0);
         int textX = targetX - 30 - this.guideArrowImage.getWidth();
         int textY = targetY - 26;
         Tools.drawImageAt(g, this.guideArrowImage, textX, textY);
         Tools.drawWrappedLines(g, text, textX + 4, textY + 2, this.guideArrowImage.getWidth() - 2, 0, Tools.lineHeight);
      } else if (MainCanvas.layoutMode == 1) {
         targetX -= 10;
         targetY += 16;
         this.guideArrow.draw(g, targetX, targetY, 0);
         int textX = targetX - 20 - this.guideArrowImage.getWidth();
         int textY = targetY - 21;
         Tools.drawImageAt(g, this.guideArrowImage, textX, textY);
         Tools.drawWrappedLines(g, text, textX + 4, textY + 2, this.guideArrowImage.getWidth() - 12, 0, Tools.lineHeight);
      }

   }

   public void drawInfoBanner(CanvasGraphics g, int x, int y, String title, int alignment) {
      if (this.binfoImage == null) {
         this.binfoImage = Tools.loadVipImage("/res/pic/binfo.png");
      }

      int imageWidth = this.binfoImage.getWidth();
      short height = Tools.itemSpacing;
      // With alignment 17, x moves right by half the image width.
      if (alignment == 17) {
         x += imageWidth >> 1;
      }

      g.setClipRect(x, y, imageWidth, height);
      g.drawImage(this.binfoImage, x, y, 20);
      g.setColor(16777215);
      // Shift binds looser than minus, so this computes (height - fontHeight) / 2, which centers
      // the text vertically.
      g.drawString(title, x + (imageWidth >> 1), y + (height - Tools.getFontHeight() >> 1), 17);
      Tools.resetClip(g);
   }

   public void drawWideBanner(CanvasGraphics g, int x, int y, String title, int width, int alignment, int textColor) {
      if (this.binfoImage == null) {
         this.binfoImage = Tools.loadVipImage("/res/pic/binfo.png");
      }

      int imageWidth = this.binfoImage.getWidth();
      short height = Tools.itemSpacing;
      int halfWidth = width >> 1;
      if (alignment == 17) {
         x += halfWidth;
      }

      // The first clip shows only the 16 px left cap from the image.
      g.setClipRect(x, y, 16, height);
      g.drawImage(this.binfoImage, x, y, 20);
      // One extra tile is drawn beyond the count so the middle is always fully covered. The width
      // clip trims any overrun.
      int tileCount = (width - 32) / 70;
      int tileX = x;
      int tileOffset = 16;
      short tileWidth = 70;
      g.setClipRect(x, y, width, height);

      // Tiles are drawn at the fixed x offset 14 in the source image and placed starting 16 px
      // right of x.
      for(int i = 0; i < tileCount + 1; ++i) {
         g.drawImageRegion(this.binfoImage, 14, 0, tileWidth, height, 0, tileX + tileOffset, y, 20);
         tileOffset += tileWidth;
      }

      int rightX = x + width;
      int capWidth = 16;
      // The right cap is the last 16 px of the image. It is drawn with anchor 24 at x + width,
      // unlike the other pieces, which use anchor 20.
      g.drawImageRegion(this.binfoImage, imageWidth - capWidth, 0, capWidth, height, 0, rightX, y, 24);
      if (title != null) {
         g.setColor(textColor);
         g.drawString(title, x + halfWidth, y + (height - Tools.getFontHeight() >> 1), 17);
      }

      g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
   }

   /**
    * Builds one line of text: an optional "+level" and quality prefix, the name, and a suffix
    * chosen by category and itemId. Color comes from getQualityPrefix through g.getColor().
    * Nothing is drawn for a null item, a null template, or a template that is not loaded. Items
    * without details show only the plain name.
    */
   public void drawItemTooltip(CanvasGraphics g, Item item, String extraSuffix, int centerX, int y, int alignment, int maxWidth) {
      int color = 0;
      if (item != null && item.template != null) {
         if (item.template != null && !item.template.isVisible()) {
            Tools.logDebug("ge draw simple not ok !!!");
         } else if (item.isInfoReady()) {
            g.setColor(0);
            String text = item.template.name;
            if (item.template.level < 10) {
               // getQualityPrefix sets the color on g as a side effect, so the color must be read
               // right after this call.
               String prefix = item.getQualityPrefix(g);
               color = g.getColor();
               if (item.enhanceLevel > 0) {
                  text = "+" + (int) item.enhanceLevel + prefix + item.template.name;
               } else {
                  text = prefix + item.template.name;
               }

               if (item.extraAttributes != null) {
                  text = text + "(仙)";
               }
            } else if (item.template.level < 13) {
               text = item.getQualityPrefix(g) + text;
               if (item.extraAttributes != null) {
                  text = text + "(仙)";
               }

               color = g.getColor();
               if ((item.template.id == 463 || item.template.id == 464) && item.ownerName != null && item.ownerName.length() != 0) {
                  text = item.ownerName + "的" + text;
               }
            } else if (item.template.level == 13) {
               if (item.itemId == 610) {
                  text = text + " 用于强化装备";
               } else if (item.itemId != 611 && item.itemId != 640 && item.itemId != 641 && item.itemId != 642) {
                  if (item.itemId == 612) {
                     text = text + "用于强化附加属性";
                  } else if (item.itemId == 615) {
                     if (item.attributeCount > 0) {
                        // attrs[0].type is 1-based here, hence the -1 when indexing effectNames.
                        text = item.template.name + " " + GameConstants.effectNames[item.attributes[0].attrId - 1] + "+" + item.attributes[0].attrValue;
                        if (GameConstants.isInSecondaryIds(item.attributes[0].attrId)) {
                           text = text + ",武器";
                           color = 16711680;
                        } else {
                           text = text + ",防具";
                           color = 8936207;
                        }
                     }
                  } else if (item.itemId == 622) {
                     text = text + " 用于制作绿装";
                  } else if (item.itemId == 623) {
                     text = text + " 用于改变属性限制";
                  } else if (item.itemId == 630) {
                     text = text + " 用于制作绿色首饰";
                  } else if (item.itemId == 631) {
                     text = text + " 用于强化宠物的成长值";
                  } else if (item.itemId != 633 && item.itemId != 634 && item.itemId != 635) {
                     if (item.itemId == 2076 || item.itemId == 2077 || item.itemId == 2078) {
                        text = item.template.name;
                        if (item.attributes != null) {
                           text = text + " " + item.attributes[0].attrId + "格 有效期" + item.attributes[0].attrValue + "天";
                        }
                     }
                  } else if (item.attributeCount > 0) {
                     text = item.template.name + " " + GameConstants.effectNames[item.attributes[0].attrId - 1] + "+" + item.attributes[0].attrValue;
                     if (GameConstants.isInPrimaryIds(item.attributes[0].attrId)) {
                        color = 49170;
                     } else {
                        color = 255;
                     }
                  }
               } else {
                  text = text + " 等级" + item.level;
               }
            } else if (item.template.level == 15) {
               if (item.itemId == 1101 || item.itemId == 1102 || item.itemId == 1103) {
                  text = text + " 剩余使用次数:" + item.price;
               }
            } else if (item.template.level == 14 || item.template.level == 16) {
               // The MP checks come after the HP checks and replace the text, so when both kinds
               // of flag are set only the MP bonus shows.
               if ((item.flags & 1) == 1) {
                  text = item.template.name + " 气血+" + item.hp + "%";
               } else if ((item.flags & 2) == 2) {
                  text = item.template.name + " 气血+" + item.hp;
               }

               if ((item.flags & 4) == 4) {
                  text = item.template.name + " 法力+" + item.mp + "%";
               } else if ((item.flags & 8) == 8) {
                  text = item.template.name + " 法力+" + item.mp;
               }
            } else if (item.template.level == 17) {
               if (item.itemId == 1005) {
                  text = text + " 等级" + item.level + " 经验值：" + item.price;
               } else if (item.itemId == 1006) {
                  text = text + " 吸收数:" + item.price + "/50";
               }
            } else if (item.template.level == 19) {
               if (item.itemId == 1801) {
                  text = text + " 人宠打怪经验翻倍";
               } else if (item.itemId == 1802) {
                  text = text + " 宠物打怪经验再翻倍";
               } else if (item.itemId == 1803) {
                  text = text + " 不受经验惩罚的限制";
               } else if (item.isHpItem()) {
                  text = text + " 剩余血量" + item.price;
               } else if (item.itemId == 1805) {
                  text = text + " 剩余魔力" + item.price;
               } else if (item.itemId == 683) {
                  text = text + " 剩余血量" + item.price;
               } else if (item.itemId == 684) {
                  text = text + " 剩余魔力" + item.price;
               } else if (item.itemId == 1809) {
                  text = text + " 剩余使用次数:" + item.price;
               } else if (item.itemId == 1810) {
                  text = text + " 加速遇敌";
               } else if (item.itemId == 1811) {
                  text = text + " 增加遇敌数量";
               } else if (item.itemId == 1812) {
                  text = text + " 削弱遇怪的强度";
               } else if (item.itemId == 1813) {
                  text = text + " 不遇敌";
               } else if (item.itemId == 1814) {
                  text = text + " 消除不遇敌状态";
               } else if (item.itemId == 1815) {
                  text = text + " 剩余使用次数:" + item.price;
               } else if (item.itemId == 1816) {
                  text = text + " 用于创建帮派";
               } else if (item.itemId == 1817) {
                  text = text + " 用于强化宠物天生技能";
               } else if (item.itemId == 1843 && item.ownerName != null && item.ownerName.length() != 0) {
                  text = item.ownerName + "的" + text;
               }
            }

            if (extraSuffix != null) {
               text = text + extraSuffix;
            }

            // With alignment 0, text wider than maxWidth scrolls inside that width and shorter
            // text is drawn directly. Alignment 1 wraps instead. Other values draw nothing.
            if (alignment == 0) {
               if (Tools.getStringWidth(text) > maxWidth) {
                  Tools.scrollText(g, text, centerX, y, maxWidth, 5, color);
               } else {
                  g.setColor(color);
                  g.drawString(text, centerX, y, 20);
               }
            } else if (alignment == 1) {
               Tools.drawWrappedLines(g, text, centerX, y, maxWidth, color, Tools.tooltipLineHeight);
            }
         } else {
            g.drawString(item.template.name, centerX, y, 20);
         }
      }

   }

   /**
    * currentHP is used as the bar width in pixels. The first 40 px come from a fixed left piece,
    * and the rest is cut from the right end of the frame strip. The fill is scaled to width minus
    * 2. For example, a width of 100 with value 50 of 200 fills 98 * 50 / 200 = 24 px.
    */
   void drawHpBar(CanvasGraphics g, short x, short y, short currentHP, int value, int maxValue) {
      if (MainCanvas.layoutMode == 0) {
         g.drawImageRegion(this.barImage, 0, 96, 40, 32, 0, x, y, 20);
         g.drawImageRegion(this.barImage, 131 - (currentHP - 40), 96, currentHP - 40, 32, 0, x + 40, y, 20);
         int fillWidth = (currentHP - 2) * value / maxValue;
         g.drawImageRegion(this.barImage, 0, 0, fillWidth, 32, 0, x, y, 20);
      } else if (MainCanvas.layoutMode == 1) {
         g.drawImageRegion(this.barImage, 0, 72, 40, 24, 0, x, y, 20);
         g.drawImageRegion(this.barImage, 83 - (currentHP - 40), 72, currentHP - 40, 24, 0, x + 40, y, 20);
         int fillWidth = (currentHP - 2) * value / maxValue;
         g.drawImageRegion(this.barImage, 0, 0, fillWidth, 24, 0, x, y, 20);
      }

      drawCoinLine(g, x + 6, y + 10, value, maxValue);
      g.setColor(0);
   }

   /**
    * Fields are read in wire order, so any change here must match the sender byte for byte. A null
    * target skips the read, leaving the stream unconsumed.
    */
   public void readEntityState(Hero target, PacketReader ds) {
      if (target != null) {
         target.code = ds.readShort();
         target.online = ds.readByte() == 1;
         target.setName(ds.readString());
         target.job = ds.readByte();
         byte prevBuffState = target.flags;
         target.flags = ds.readByte();
         // A dirty flag is raised only when bit 8 of the status byte changes, in either direction.
         if (((prevBuffState ^ target.flags) & 8) != 0) {
            dirtyFlag = 1;
         }

         target.level = ds.readByte();
         target.rank = ds.readByte();
         target.power = ds.readInt();
         target.hp = ds.readInt();
         target.mp = ds.readInt();
         target.weight = ds.readInt();
         target.attack = ds.readInt();
         target.defense = ds.readInt();
         target.speed = ds.readInt();
         target.mana = ds.readShort();
         target.exp = ds.readInt();
         target.maxExp = ds.readInt();
         target.money = ds.readInt();
         target.pointsLeft = ds.readShort();
         target.pkState = ds.readByte();
         target.honor = ds.readInt();
         short prevFA = target.fashionId;
         short fashionId = target.fashionId = ds.readShort();
         // A change of fashion marks the screen dirty only for the player's own hero.
         if (prevFA != target.fashionId) {
            if (target.isSelf()) {
               dirtyFlag = 1;
            }
         }

         // Item data follows in the stream only when fashionId is nonzero. Skipping readItemData
         // would misalign every later field.
         if (fashionId != 0) {
            target.fashionItem = new Item(target.fashionId);
            this.readItem(target.fashionItem, ds);
            target.fashionAppearance = target.fashionItem.appearance;
         } else {
            target.fashionItem = null;
            target.fashionAppearance = 0;
         }

         target.direction = ds.readByte();

         for(int i = 0; i < 5; ++i) {
            target.setEquipId(i, ds.readShort());
         }

         target.mountId = ds.readShort();

         for(int i = 0; i < 5; ++i) {
            short shortcutId = ds.readShort();
            target.shortcutIds[i] = (short)shortcutId;
         }

         // The skills are cleared after equipment and shortcuts are read, before the list is added.
         target.clearSkills();
         // The count byte gives how many 3-byte buff entries follow: a short id and a byte level.
         byte bufferLength = ds.readByte();

         for(int i = 0; i < bufferLength; ++i) {
            short buffId = ds.readShort();
            byte buffLevel = ds.readByte();
            target.setSkillLevel(buffId, buffLevel);
         }

         target.setStats(this.findItemSlot(target.code));
      }

   }

	// Builds the player role from the packet, then requests the initial data.
	public void loadPacket(PacketReader reader) {
		// Fields are read in strict wire order; adding, dropping or reordering any read shifts
		// every later field and corrupts the rest of the role.
		int roleId = reader.readInt();
		String roleName = reader.readString();
		player = new Role(this, roleId, roleName);
		player.setProfession((int) reader.readByte());
		// Any nonzero gender byte means male; only 0 gives female.
		if(reader.readByte()==0)
			player.female = true;
		else
			player.female = false;
		player.setCamp(reader.readByte());
		short mapId = reader.readShort();
		byte tileX = reader.readByte();
		byte tileY = reader.readByte();
		player.setMapId(mapId);
		// Map id is read first and applied before the tile position, which arrives as two single
		// bytes.
		player.setTileAndChain(tileX, tileY, 8);
		player.setLevel(reader.readByte());
		player.setExp(reader.readInt());
		// Five base stats arrive as shorts and are stored under indices 1 to 5, not 0 to 4.
		for (int l = 0; l < 5; l++) {
			short baseStat = reader.readShort();
			player.setBaseStat(l + 1, baseStat);
		}
		short freePoints = reader.readShort();
		player.setFreePoints(freePoints);
		for (int l = 0; l < 5; l++) {
			short statBonus = reader.readShort();
			player.setBaseStatBonus(l + 1, statBonus);
		}
		short freeBonusPoints = reader.readShort();
		player.setFreeBonusPoints(freeBonusPoints);
		int hp = reader.readInt();
		player.setHp(hp);
		int maxHp = reader.readInt();
		player.setMaxHp(maxHp);
		int mp = reader.readInt();
		player.setMp(mp);
		int maxMp = reader.readInt();
		player.setMaxMp(maxMp);
		short attack = reader.readShort();
		player.setAttack(attack);
		int gold = reader.readInt();
		player.setGold(gold);
		int ingot = reader.readInt();
		player.setIngot(ingot);
		short defense = reader.readShort();
		player.setDefense(defense);
		int honor = reader.readInt();
		player.setHonor(honor);
		short speed = reader.readShort();
		player.setSpeed(speed);
		short luck = reader.readShort();
		player.setLuck(luck);
		// Six equipment slots arrive as unsigned shorts, so ids up to 65535 keep their value
		// instead of going negative.
		for (int l = 0; l < 6; l++) {
			int equipId = reader.readUnsignedShort();
			player.setEquipSlot(l, equipId);
		}
		int contribution = reader.readInt();
		player.setContribution(contribution);
		int reputation = reader.readInt();
		player.setReputation(reputation);
		int merit = reader.readInt();
		player.setMerit(merit);
		int prestige = reader.readInt();
		player.setPrestige(prestige);
		player.setVipLevel(reader.readByte());
		short pkValue = reader.readShort();
		player.setPkValue(pkValue);
		short titleId = reader.readShort();
		player.setTitleId(titleId);
		int lastChatSeconds = reader.readInt();
		// battlePanel is made by initLayout, which MainCanvas runs before this packet is read.
		battlePanel.update(lastChatSeconds);
		if (reader.readByte() == 1)
			player.createChain();
		// This byte is read here but applied only after the buff fields, through setPetState; the
		// read position is what matters.
		byte petState = reader.readByte();
		player.mountState = reader.readByte();
		// Three bytes are skipped to stay aligned with the buff fields that follow.
		reader.skip(3);
		player.firstBuffType = reader.readByte();
		int firstBuffExpiry = reader.readInt();
		// The packet carries an absolute expiry in epoch seconds; subtracting the current time in
		// seconds gives the seconds left. For example, an expiry of 1000 read at second 940 gives
		// 60, and an expiry already passed gives zero or less.
		player.firstBuffTime = firstBuffExpiry - (int) (System.currentTimeMillis() / 1000L);
		player.secondBuffType = reader.readByte();
		int secondBuffExpiry = reader.readInt();
		player.secondBuffTime = secondBuffExpiry - (int) (System.currentTimeMillis() / 1000L);
		player.thirdBuffType = reader.readByte();
		int thirdBuffExpiry = reader.readInt();
		player.thirdBuffTime = thirdBuffExpiry - (int) (System.currentTimeMillis() / 1000L);
		player.setPetState(petState);
		// Only buffs with time left start a timer, so expired buffs read from the packet stay
		// inert.
		if (player.firstBuffTime > 0)
			player.startBuffTimer(1, (long) player.firstBuffTime);
		if (player.secondBuffTime > 0)
			player.startBuffTimer(2, (long) player.secondBuffTime);
		if (player.thirdBuffTime > 0)
			player.startBuffTimer(3, (long) player.thirdBuffTime);
		int activityFlags = reader.readInt();
		player.setActivityFlags(activityFlags);
		String signature = reader.readString();
		player.setSignature(signature);
		// The follow-up requests go out only after the whole role is parsed, so replies can rely
		// on player being set.
		requestBag();
		sendHeartbeat();
		requestItems();
		sendOptionTwentySeven();
		requestRank();
		switchPage(0);
		sendRequestRefresh();
		sendRequestInfo();
		requestNoticeList();
		requestRecordList();
		requestTask();
		isInitialized = true;
		currentState = 0;
		// The loading phase: paintScreen loads the assets step by step and enters the scene that
		// packet 10 stores on the player meanwhile.
		arenaPhase = 1;
		friendPanel = new MailSystem(this);
		modePanel = new ModePanel(this);
		// The role id is stored on the account after the requests are sent.
		connection.account.selectMailBox(roleId);
		
		// Characters at level 15 or below get the guide shown.
		if (player.level <= 15)
			sendByteInt145((byte) 21, 1);
	}

	void logException(Exception ex) {
		arenaPhase = 24;
		StringBuffer strbuf = new StringBuffer();
		Tools.log("detail = " + ex.getMessage());
		strbuf.append(ex.toString() + "|\n");
		StackTraceElement stackels[] = ex.getStackTrace();
		for (int i = 0; i < stackels.length; i++) {
			String frameText = stackels[i].getClassName() + "."
					+ stackels[i].getMethodName() + "("
					+ stackels[i].getLineNumber() + ")";
			strbuf.append(frameText + "\n");
		}

		errorText = strbuf.toString();
		Tools.log("m_errmsg = " + errorText);
	}

	/**
	 * Only the first string becomes creditsText; after that, up to 3 more are queued and any
	 * further ones are dropped without notice.
	 */
	public void queueMessage(String message) {
		if (creditsText != null) {
			if (messageCount < 3) {
				messageQueue[messageCount] = message;
				messageCount++;
			}
		} else {
			creditsText = message;
		}
	}

	public void submitPayment(String targetName, int slot1, int amount1, int slot2, int amount2, int gold, String letter) {
		sendBuffer[0] = 1;
		sendBuffer[1] = 1;
		// Strings are written as two bytes per char, so the length prefix is the char count
		// shifted left by one; "abc" gives 6.
		int offset = targetName.length() << 1;
		Tools.writeShort(sendBuffer, 2, offset);
		Tools.writeString(sendBuffer, 4, targetName);
		// The offset moves past the 2-byte header and the 2-byte length to land after the first
		// string; a 3-char string ends at offset 10.
		offset += 4;
		sendBuffer[offset++] = (byte) slot1;
		sendBuffer[offset++] = (byte) amount1;
		sendBuffer[offset++] = (byte) slot2;
		sendBuffer[offset++] = (byte) amount2;
		Tools.writeInt(sendBuffer, offset, gold);
		offset += 4;
		int letterBytes = letter.length() << 1;
		Tools.writeShort(sendBuffer, offset, letterBytes);
		offset += 2;
		Tools.writeString(sendBuffer, offset, letter);
		offset += letterBytes;
		// Total size is 4 + 2*len(targetName) + 4 single bytes + 4-byte int + 2 + 2*len(letter).
		connection.sendPacket(128, sendBuffer, offset);
	}

	public void checkCardNumber(String number, String password) {
		chatManager.checkCardNumber(number, password);
	}

	public void showMessage(String msg, boolean waitInput) {
		hasOverlay = true;
		messageText = msg;
		messageRetries = 0;
		allowSkip = waitInput;
	}

	/**
	 * A null item consumes nothing, so the reader is left unaligned for any data that follows it.
	 */
	public void readItem(Item item, PacketReader reader) {
		if (item != null) {
			item.bound = reader.readByte() == 1 ? true : false;
			item.type = reader.readByte();
			// Each type range has its own field layout, and every byte must be read in order or
			// the next item in the stream is misparsed.
			if (item.type < 6) {
				item.quality = reader.readByte();
				item.attack = reader.readShort();
				item.level = reader.readByte();
				item.job = reader.readByte();
				item.star = reader.readByte();
				item.count = reader.readByte();
				item.enhanceLevel = reader.readByte();
				item.durability = reader.readShort();
				byte attrCount = reader.readByte();
				item.clearAttributes();
				for (int i = 0; i < attrCount; i++) {
					item.addAttribute(reader.readByte(), reader.readShort());
				}

				byte extraCount = reader.readByte();
				if (extraCount > 0) {
					for (int j = 0; j < extraCount; j++) {
						// The count is passed along with the index so the item can size its
						// extra-attribute storage.
						item.setExtraAttribute(extraCount, j, reader.readByte(), reader.readShort());
					}

				}
				item.price = reader.readShort();
			} else if (item.type < 9) {
				item.quality = reader.readByte();
				item.defense = reader.readShort();
				item.hp = reader.readShort();
				item.mp = reader.readShort();
				item.level = reader.readByte();
				item.job = reader.readByte();
				item.star = reader.readByte();
				item.count = reader.readByte();
				item.enhanceLevel = reader.readByte();
				item.durability = reader.readShort();
				byte attrCount = reader.readByte();
				item.clearAttributes();
				for (int k = 0; k < attrCount; k++) {
					item.addAttribute(reader.readByte(), reader.readShort());
				}

				byte extraCount = reader.readByte();
				if (extraCount > 0) {
					for (int l = 0; l < extraCount; l++) {
						item.setExtraAttribute(extraCount, l, reader.readByte(), reader.readShort());
					}

				}
				item.price = reader.readShort();
			} else if (item.type == 9) {
				item.quality = reader.readByte();
				item.defense = reader.readShort();
				item.speed = reader.readShort();
				item.level = reader.readByte();
				item.job = reader.readByte();
				item.star = reader.readByte();
				item.count = reader.readByte();
				item.enhanceLevel = reader.readByte();
				item.durability = reader.readShort();
				byte attrCount = reader.readByte();
				item.clearAttributes();
				for (int i1 = 0; i1 < attrCount; i1++) {
					item.addAttribute(reader.readByte(), reader.readShort());
				}

				byte extraCount = reader.readByte();
				if (extraCount > 0) {
					for (int j1 = 0; j1 < extraCount; j1++) {
						item.setExtraAttribute(extraCount, j1, reader.readByte(), reader.readShort());
					}

				}
				item.price = reader.readShort();
			} else if (item.type < 13) {
				item.quality = reader.readByte();
				short statValue = reader.readShort();
				if (item.type == 10)
					item.mp = statValue;
				else if (item.type == 11)
					item.hp = statValue;
				else
					item.attack = statValue;
				// For types 10 to 12 the level is unsigned, so it covers 0 to 255 instead of going
				// negative.
				item.level = (short) reader.readUnsignedByte();
				item.job = reader.readByte();
				item.star = reader.readByte();
				item.count = reader.readByte();
				byte attrCount = reader.readByte();
				item.clearAttributes();
				for (int k1 = 0; k1 < attrCount; k1++) {
					item.addAttribute(reader.readByte(), reader.readShort());
				}

				byte extraCount = reader.readByte();
				if (extraCount > 0) {
					for (int l1 = 0; l1 < extraCount; l1++) {
						item.setExtraAttribute(extraCount, l1, reader.readByte(), reader.readShort());
					}
				}
				if (item.type == 11)
					item.text = reader.readString();
			} else if (item.type == 13) {
				byte attrId = reader.readByte();
				short attrValue = reader.readShort();
				item.clearAttributes();
				// A type-13 item always sends one attribute pair; it is kept only when the
				// attribute id is positive.
				if (attrId > 0) {
					item.addAttribute(attrId, attrValue);
				}
				item.quality = reader.readByte();
				item.count = reader.readByte();
			} else if (item.type == 15) {
				item.quality = reader.readByte();
				item.price = reader.readInt();
			} else if (item.type == 16 || item.type == 14) {
				item.subType = reader.readByte();
				item.hp = reader.readShort();
				item.mp = reader.readShort();
				item.count = reader.readByte();
			} else if (item.type == 17) {
				item.quality = reader.readByte();
				item.price = reader.readInt();
			} else if (item.type == 18) {
			} else if (item.type == 19) {
				item.price = reader.readInt();
				item.count = reader.readByte();
				item.text = reader.readString();
			} else if (item.type == 20 || item.type == 21) {
				item.count = reader.readByte();
			} else if (item.type == 22) {
				item.quality = reader.readByte();
				item.defense = reader.readShort();
				item.speed = reader.readShort();
				item.level = reader.readByte();
				item.star = reader.readByte();
				item.count = reader.readByte();
				// Type 22 sends three counted attribute groups that all go into one attribute
				// list; the counts are kept on the item so the groups can be told apart.
				item.baseAttrCount = reader.readByte();
				item.clearAttributes();
				for (int i2 = 0; i2 < item.baseAttrCount; i2++)
					item.addAttribute(reader.readByte(), reader.readShort());
				item.bonusAttrCount = reader.readByte();
				for (int i2 = 0; i2 < item.bonusAttrCount; i2++)
					item.addAttribute(reader.readByte(), reader.readShort());
				item.gemAttrCount = reader.readByte();
				for (int i2 = 0; i2 < item.gemAttrCount; i2++)
					item.addAttribute(reader.readByte(), reader.readShort());
				item.price=reader.readShort();
			}

			// The item is marked loaded even for types that no branch matches, though for those
			// only the first two bytes are read.
			item.loaded = true;
		}
	}

	public void confirmTransfer(boolean accepted) {
		if (accepted)
			inTransit = false;
		// Only an accepted transfer clears inTransit; a decline still sends 0 to the server.
		sendBuffer[0] = (byte) (accepted ? 1 : 0);
		connection.sendPacket(154, sendBuffer, 1);
	}

	/**
	 * Base-point slots map to stat ids 2, 1, 3, 4, 5, while bonus points keep index+1; both arrays
	 * need at least 5 entries.
	 */
	public void applyStatPoints(int basePoints[], int bonusPoints[]) {
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < basePoints[i]; j++) {
				if (i == 0)
					sendByteEighteen(2);
				else if (i == 1)
					sendByteEighteen(1);
				else if (i == 2)
					sendByteEighteen(3);
				else if (i == 3)
					sendByteEighteen(4);
				else if (i == 4)
					sendByteEighteen(5);
			}

			for (int k = 0; k < bonusPoints[i]; k++)
				sendByteEighteenTwo(i + 1);
		}
	}

	// The frame's keys as the canvas took them (MainCanvas.run: updateKeyEdge): keyStates[0] the
	// keys pressed this frame, keyStates[1] those held. The edges are only read, not taken again.
	private void updateKeys() {
		if (keyStates == null) {
			keyStates = new int[2];
		}
		keyStates[0] = connection.heroState;
		keyStates[1] = connection.keyState;
	}

	// The frame's touch as the view left it: down (GameSurfaceView's 2) or moving (0), and where.
	private void updateTouch() {
		touchDown = TouchKeyView.touchState == 2 || TouchKeyView.touchState == 0;
		touchX = TouchKeyView.touchX;
		touchY = TouchKeyView.touchY;
	}

	public boolean hasFlag(int flag) {
		return (connection.heroState & flag) != 0;
	}

	/**
	 * Turns a touch on the two bottom soft-key buttons into their key bits (131072, 262144) in
	 * heroState, as the panels read it right after this call (the world's update calls it for the
	 * panels that do not themselves, under the name updateOverlays in the first commit).
	 */
	public void flushBuffer() {
		connection.layoutButtonsScaled();
	}

	public boolean hitTest(int x, int y, int width, int height, boolean keepTouch) {
		return connection.hitTest(x, y, width, height, keepTouch);
	}

	public boolean handleTeamMenu(int actionIndex, FriendEntry intimateMember) {
		boolean flag = false;
		// actionIndex is the entry's index in GameConstants.teamActionNames, whose name the menu shows.
		switch (actionIndex) {
		case 0:
			bagManager.showMessage("确认要离开队伍吗?");
			break;

		case 3:
			sendCommandTwenty(3, intimateMember.id);
			break;

		case 4:
			sendIntValue43(intimateMember.id);
			break;

		case 13:
			sendIntValue5(intimateMember.id);
			break;

		case 1:
			sendIntValue10(intimateMember.id);
			break;

		case 5:
			sendNamed(intimateMember.id, intimateMember.name);
			break;

		case 7:
			sendByteThirteen();
			flag = true;
			break;

		case 8:
			sendByteEight();
			flag = true;
			break;

		case 9:
			// The warning is queued, but the create request is still sent.
			if (player.hasChain())
				queueMessage("不能创建队伍");
			sendByteOne29();
			flag = true;
			break;

		case 10:
			// A null member means list the teams; the other cases dereference the member without
			// checking.
			if (intimateMember == null) {
				sendModeThree(1);
				showMessage("请稍候...", true);
			} else {
				sendIntValue2(intimateMember.id);
			}
			break;
		
		case 11:
			sendByteValue7(1);
			showMessage("请稍候...", true);
			break;

		case 12:
			sendModeTwelve(1);
			showMessage("请稍候...", true);
			break;

		case 2:
			sendIntValue11(intimateMember.id);
			break;
		}
		return flag;
	}

	// Role.queueStep: the hero has taken a step; stepCount counts them.
	public void onRoleMoved() {
		stepCount++;
	}

	public void requestTaskList() {
		sendBuffer[0] = 6;
		connection.sendPacket(53, sendBuffer, 1);
	}

	public void acceptTask(int money) {
		sendBuffer[0] = 5;
		sendBuffer[1] = 1;
		Tools.writeInt(sendBuffer, 2, money);
		connection.sendPacket(53, sendBuffer, 6);
	}

	public void requestTaskRewards() {
		sendBuffer[0] = 7;
		connection.sendPacket(53, sendBuffer, 1);
	}

	public void queryPayment(int mailId) {
		sendBuffer[0] = 3;
		Tools.writeInt(sendBuffer, 1, mailId);
		connection.sendPacket(128, sendBuffer, 5);
	}

	public void requestGeneralList() {
		sendBuffer[0] = 8;
		connection.sendPacket(54, sendBuffer, 1);
	}

	public void requestGeneralPage(int page) {
		sendBuffer[0] = 2;
		sendBuffer[1] = (byte) page;
		connection.sendPacket(54, sendBuffer, 2);
	}

	public void requestTrainingList() {
		sendBuffer[0] = 13;
		connection.sendPacket(54, sendBuffer, 1);
	}

	public void requestGeneralDetail(int guildId) {
		sendBuffer[0] = 3;
		Tools.writeInt(sendBuffer, 1, guildId);
		connection.sendPacket(54, sendBuffer, 5);
	}

	public void requestRecruitList() {
		sendBuffer[0] = 12;
		connection.sendPacket(54, sendBuffer, 1);
	}

	public void recruitGeneral(int guildId) {
		sendBuffer[0] = 14;
		Tools.writeInt(sendBuffer, 1, guildId);
		connection.sendPacket(54, sendBuffer, 5);
	}

	public void requestRetireState() {
		Tools.log("ge reqRetireState !! ");
		sendBuffer[0] = 22;
		connection.sendPacket(54, sendBuffer, 1);
	}

	public void retireGeneral(int playerId) {
		sendBuffer[0] = 21;
		Tools.writeInt(sendBuffer, 1, playerId);
		connection.sendPacket(54, sendBuffer, 5);
	}

	public void requestArenaInfo() {
		sendBuffer[0] = 10;
		connection.sendPacket(161, sendBuffer, 1);
	}

	public void dismissGeneral(int memberId) {
		sendBuffer[0] = 11;
		Tools.writeInt(sendBuffer, 1, memberId);
		connection.sendPacket(54, sendBuffer, 5);
	}

	public void sendRequestRefresh() {
		connection.sendPacket(74, null, 0);
	}

	public void promoteGeneral(int playerId) {
		sendBuffer[0] = 6;
		Tools.writeInt(sendBuffer, 1, playerId);
		connection.sendPacket(54, sendBuffer, 5);
	}

	public void sendRequestInfo() {
		connection.sendPacket(80, null, 0);
	}

	public void requestGeneralsByType(int i) {
		sendBuffer[0] = 17;
		sendBuffer[1] = (byte) i;
		connection.sendPacket(54, sendBuffer, 2);
	}

	public void requestFriendList() {
		connection.sendPacket(85, null, 0);
	}

	public void queryActivity(int i) {
		Tools.log("Query activity");
		sendBuffer[0] = (byte) i;
		connection.sendPacket(152, sendBuffer, 1);
	}

	public void requestBlackList() {
		connection.sendPacket(87, null, 0);
	}

	public void requestArena(int i) {
		Tools.log("ge reqArena " + i);
		sendBuffer[0] = (byte) i;
		connection.sendPacket(161, sendBuffer, 1);
	}

	void requestEnemyList() {
		connection.sendPacket(89, null, 0);
	}

	public void requestArenaRank(int i) {
		sendBuffer[0] = 0;
		sendBuffer[1] = (byte) i;
		connection.sendPacket(161, sendBuffer, 2);
	}

	public void exitGame() {
		connection.exitGame();
	}

	public void requestPlayerInfo(int i) {
		Tools.writeShort(sendBuffer, 0, i);
		connection.sendPacket(68, sendBuffer, 2);
	}

	public void stopRunning() {
		connection.stopRenderThread();
	}

	public void requestSkillInfo(int skillId) {
		Tools.writeShort(sendBuffer, 0, skillId);
		connection.sendPacket(106, sendBuffer, 2);
	}

	public void sendPhrase(int index) {
		if (index == -1) {
			// An index of -1 sends an empty phrase with a zero length prefix.
			Tools.writeShort(sendBuffer, 0, 0);
			connection.sendPacket(141, sendBuffer, 2);
		} else {
			// The player's quick phrases are the chat dialog's list.
			int byteLength = ChatDialog.quickPhrases[index].length() << 1;
			int size = 0;
			Tools.writeShort(sendBuffer, 0, byteLength);
			size += 2;
			Tools.writeString(sendBuffer, size, ChatDialog.quickPhrases[index]);
			size += byteLength;
			connection.sendPacket(141, sendBuffer, size);
			// The sent bytes are zeroed so the phrase does not carry over into later packets that
			// write fewer bytes.
			Tools.clear(sendBuffer, size);
		}
	}

	public int getCanvasWidth() {
		return MainCanvas.screenWidth;
	}

	public void requestRankPage(int page) {
		sendBuffer[0] = (byte) page;
		connection.sendPacket(78, sendBuffer, 1);
	}

	// The login asks for page 0 after the rank request (24); pages go as 78, as requestRankPage
	// sends them.
	public void switchPage(int page) {
		requestRankPage(page);
	}

	public int getCanvasHeight() {
		return MainCanvas.screenHeight;
	}

	public void requestShopPage(int page) {
		sendBuffer[0] = (byte) page;
		connection.sendPacket(81, sendBuffer, 1);
	}

	public void buyItem(int itemId) {
		Tools.writeShort(sendBuffer, 0, itemId);
		connection.sendPacket(82, sendBuffer, 2);
	}

	// Asks for an item's description; the answer (83) is read by onItemDescUpdate.
	public void requestItemDesc(int itemId) {
		Tools.writeShort(sendBuffer, 0, itemId);
		connection.sendPacket(83, sendBuffer, 2);
	}

	public void useItem(int i) {
		Tools.writeInt(sendBuffer, 0, i);
		connection.sendPacket(94, sendBuffer, 4);
	}

	public void setPkMode(int mode) {
		sendBuffer[0] = (byte) mode;
		connection.sendPacket(131, sendBuffer, 1);
	}

	public void requestNpcDialog(int i) {
		Tools.writeShort(sendBuffer, 0, i);
		connection.sendPacket(99, sendBuffer, 2);
	}

	public ItemInfo getItemInfo(int itemId) {
		// When the info is missing, a placeholder is cached and requested, so repeat lookups do
		// not send the request again.
		ItemInfo itemBase = ItemManager.getInstance().getItem(itemId);
		if (itemBase == null) {
			itemBase = new ItemInfo(itemId);
			ItemManager.getInstance().addItem(itemBase);
			requestItemDef(itemId);
		}
		return itemBase;
	}

	public void setStateFlags(int heroState) {
		connection.heroState = heroState;
	}

	public int classifyUnit(int mapId) {
		// The arrays are checked in order, so an id found in more than one array takes the first
		// match; ids found in none get 3.
		return containsShort(mapId, cityMapIds) ? 2 : containsShort(mapId,
				fieldMapIds) ? 5 : containsShort(mapId, levelMarks) ? 4 : 3;
	}

	public void gotoMissionTarget(int path) {
		// Only extraCount values 2, 8, 4 and 6 start navigation; any other value does nothing.
		if (currentMission.extraCount == 2)
			moveUp(path);
		else if (currentMission.extraCount == 8)
			moveDown(path);
		else if (currentMission.extraCount == 4)
			moveLeft(path);
		else if (currentMission.extraCount == 6)
			moveRight(path);
	}

	public void postEvent(int i, int j) {
		connection.postEvent(i, j);
	}

	public void findMissionPath(int mapid, int endx, int endy) {
		Tools.log(">>Figure Mission path");
		if (currentMission.currentMapId == mapid) {
			currentMission.findPath(player.tileX, player.tileY, endx, endy,true);
		} else {
			// The path graph is loaded lazily, once, on the first cross-map route.
			if (inventoryView == null) {
				inventoryView = new PathGraph();
				inventoryView.loadPaths();
			}
			if (inventoryView.hasPath(currentMission.currentMapId, mapid)) {
				int nextMap = inventoryView.nextNode();
				FrameData point = currentMission.findNearestMapInfo(nextMap, player.tileX, player.tileY);
				byte exitX;
				byte exitY;
				// With no exit found on the current map, -1 is used as a marker so the fallback
				// exit from the path graph is used instead.
				if (point == null) {
					exitX = -1;
					exitY = -1;
				} else {
					exitX = (byte) point.kind;
					exitY = (byte) point.level;
				}
				if (exitX == -1 || exitY == -1) {
					FrameData linkPoint = inventoryView
							.findLink(currentMission.currentMapId, nextMap);
					exitX = (byte) linkPoint.kind;
					exitY = (byte) linkPoint.level;
				}
				byte startX = player.tileX;
				byte startY = player.tileY;
				currentMission.findPath(startX, startY, exitX, exitY,true);
			}
		}
	}

	/**
	 * The arguments are written in the order i, l, j, k, not the order they are passed in.
	 */
	public void sendWalk(int i, int j, int k, int l) {
		sendBuffer[0] = 1;
		sendBuffer[1] = (byte) i;
		sendBuffer[2] = (byte) l;
		sendBuffer[3] = (byte) j;
		sendBuffer[4] = (byte) k;
		connection.sendPacket(15, sendBuffer, 5);
	}

	public void sendSettings(int i, int j, int k, int l, int i1) {
		sendBuffer[0] = (byte) i;
		sendBuffer[1] = (byte) j;
		sendBuffer[2] = (byte) k;
		sendBuffer[3] = (byte) l;
		sendBuffer[4] = (byte) i1;
		connection.sendPacket(67, sendBuffer, 5);
	}

	public void sendChat(int i, int j, String text) {
		sendBuffer[0] = (byte) i;
		sendBuffer[1] = (byte) j;
		int size = text.length() << 1;
		Tools.writeShort(sendBuffer, 2, size);
		Tools.writeString(sendBuffer, 4, text);
		size += 4;
		connection.sendPacket(25, sendBuffer, size);
	}

	public void openMail(int playerId, String name) {
		screenMode = 13;
		friendPanel.show(playerId, name);
	}

	public void drawCoinAnimations(CanvasGraphics g) {
		if (CoinAnimation.state == 0 || currentMission == null) {
			return;
		}
		CoinAnimation.tick();
		if (petList == null) {
			petList = new CoinAnimation[CoinAnimation.size];
		}
		int spriteIndex = -1;
		int freeIndex = -1;
		// spriteIndex records the last slot that held an animation this frame, removed or not; it
		// stays -1 only if every slot was empty.
		for (int i = 0; i < CoinAnimation.size; i++) {
			if (petList[i] != null) {
				boolean remove = petList[i]
						.update(g);
				if (remove) {
					petList[i] = null;
					spriteIndex = i;
				} else {
					spriteIndex = i;
				}
			} else {
				if (freeIndex == -1) {
					freeIndex = i;
				}
			}
		}
		// At most one new animation is spawned per frame, and only while state is 1.
		if (freeIndex != -1 && CoinAnimation.state == 1) {
			petList[freeIndex] = new CoinAnimation();
			petList[freeIndex]
					.setAnchor(currentMission);
		}
		// In state 2 the pool is released only once no slot held an animation, letting running
		// ones finish first.
		if (spriteIndex == -1 && CoinAnimation.state == 2) {
			CoinAnimation.state = 0;
			petList = null;
		}
	}

    // Written only by MailSystem (0 when a mail cannot be sent: to yourself, bad id or name).
    public static int sendResult;

    // Read by PetPanel (pet code 103 shows its 7-day trial line while it is on); no packet sets it.
    public boolean trialPetActive;

    // MailSystem tab 2, the GM mailbox: its list comes back as packet 128 sub-type 2
    // (handleMailList), so it is asked for as 128 sub-type 2 with no body; mode 13 is the mail screen.
    void showGmTab()
    {
        screenMode = 13;
        sendBuffer[0] = 2;
        connection.sendPacket(128, sendBuffer, 1);
        showMessage("请稍候...", true);
    }
}
