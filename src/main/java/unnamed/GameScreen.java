package unnamed;
import java.util.Stack;
import java.util.Vector;

public class GameScreen
{
    // Offsets to the eight neighbouring tiles
    static final int[][] neighborOffsets = {{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
    public static int screenScale;
    public static int pendingCount;
    public static int battleCount;
    public static int cameraX;
    public static int cameraY;
    public static boolean paused;
    public static GameConfig connection;
    public static Role player;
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
    Picture panelImage;
    Picture chestPanel;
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
    public TreasureChest inventoryView;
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
    static short iconWidth = 284;
    static int centerX = 129;
    static int centerY = 347;
    static int dialogW = 60;
    static int iconTopY = 84;
    public byte[] hotkeyOrder;
    public int counter;
    public boolean isVisibleFlag;
    public int[] dataBuffer;
    private boolean levelUpAnimActive;
    private ChatPanel chatBox;
    private Stack navigationStack = new Stack<>();
    private int displayMode;
    private int bagOpenStateInt = 0;
    public int arenaState;
    public boolean tipShown;
    public boolean guideActive;
    public boolean loadingDone;
    public int selectedTab;
    public int[] slotIds;
    public int[][] slotGrid;
    private String pendingText;
    private StatusView statusView;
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
    private Picture buttonImage;
    private boolean imagesLoaded;
    private Picture frameImage;
    private Picture barImage;
    private Picture hpBarImage;
    private Picture mpBarImage;
    private Picture expBarImage;
    private Picture tabImage;
    private Picture cursorImage;
    private Picture shadowImage;
    private Picture numberImage;
    private byte currentTab;
    private byte currentPage;
    private long lastTickTime;
    private int tickCount;
    private int frameCount;
    private int scrollX;
    private int scrollY;
    private MainMenu mainMenu;
    private BagPanel bagPanel;
    private ShopPanel shopPanel;
    private TaskPanel taskPanel;
    private TeamPanel teamPanel;
    private MailSystem friendPanel;
    private MailPanel mailPanel;
    private SkillPanel skillPanel;
    private PetPanel petPanel;
    private GuildPanel guildPanel;
    private TradePanel tradePanel;
    private ChatLog chatLog;
    private TreasureChest chestView;
    private SettingsPanel settingsPanel;
    private RankPanel rankPanel;
    private StorePanel storePanel;
    private ForgePanel forgePanel;
    private MapPanel mapPanel;
    private StatsPanel statsPanel;
    private HelpPanel helpPanel;
    private SystemPanel systemPanel;
    private ActivityPanel activityPanel;
    private MountPanel mountPanel;
    private Animation followMarker;
    private boolean moving;
    private int moveTargetX;
    private int moveTargetY;
    private int moveDir;
    private Portal[] portals;
    private int portalCount;
    private Vector messageQueue;
    private DropItem[] dropItems;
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
    private Particle[] particles;
    private boolean pathActive;
    private int savedX;
    private int savedX2;
    private int savedDir;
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
    private FloatText[] floatTexts;
    private Projectile[] projectiles;
    private boolean connected;
    private boolean reconnecting;
    private String errorText;
    private boolean errorShown;
    public boolean initialized;
    public TileMap currentMission;
    public int state;
    public boolean running;
    public InputBox inputBox;
    public Dialog dialog;
    public Menu menu;
    public Popup popup;
    public TextBox textBox;
    public Scroller scroller;
    public Picture backgroundImage;
    public Picture actionImage;
    public Picture iconImage;
    public Picture faceImage;
    public Picture[] digitImages;
    private String[] errorOptions = {"发送到系统信箱", "重新登陆"};
    private final String errorMessage;
    private final int[] retryDelays;
    private int[] statValues;
    private String[] promptTexts;
    private String[] optionTexts;
    private SceneObject[] sceneObjects;
    private int sceneObjectCount;
    private NpcSprite2[] effects;
    private byte npcCount;
    private RoleSprite[] itemSlots;
    private byte itemCount;
    short[][] arcPoints;
    String[] guideTips;
    public byte teamGuideStep;
    public byte taskGuideStep;
    public byte bagGuideStep;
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
    private boolean isVisible;
    private boolean soundEnabled;
    private byte inputMode;
    public boolean arenaToggled;
    private boolean arenaPending;

    GameScreen(GameConfig config)
    {
        errorMessage = "出错了，请描述之前的操作至系统信箱后重新进入游戏。";
        retryDelays = new int[]{30000, 60000, 120000};
        statValues = new int[6];
        promptTexts = new String[3];
        optionTexts = new String[6];
        sceneObjects = new SceneObject[50];
        sceneObjectCount = 0;
        effects = new NpcSprite2[30];
        npcCount = 0;
        itemSlots = new RoleSprite[30];
        itemCount = 0;
        arcPoints = new short[][]{{594, 413}, {613, 340}, {668, 287}, {737, 262}};
        guideTips = new String[]{"每次升级将获得5个属性点，[c1]按数字键3[c0]打开人物状态界面，可分配属性",
                "每次升级将获得5个属性点，点击[c1]屏幕下方中间的加号图标[c0]可分配属性。",
                "当前画面帧数较低，[c1]按数字键9[c0]可以屏蔽周边玩家，提升游戏流畅度",
                "当前画面帧数较低，[点击[c1]屏幕左边的屏蔽图标[c0]可提升游戏流畅度",
                "再次按下[c1]数字键9[c0]可以取消屏蔽效果",
                "再次点击[c1]屏幕左边的屏蔽图标[c0]可以取消屏蔽效果"};
        arenaState = 0;
        teamGuideStep = -1;
        taskGuideStep = -1;
        bagGuideStep = -1;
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

        GameConfig.randomizeWaitTip();
        isVisible = false;
        chatBox = new ChatPanel(this);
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
        int pixelX = tileBaseX + player.pixelOffsetX;
        // The +1 row then -2 puts the base at the tile's bottom edge, and -28 lifts it to head
        // height. For example, tileY 5 with cameraY 3 and no offset gives 3*32-2-28 = 66.
        int pixelBaseY = (player.tileY - currentMission.getCameraY() + 1) * 32 - 2 + player.pixelOffsetY - 28;
        // A sitting sprite is drawn 18 px higher, so the labels move up with it.
        if (player.isSitting()) {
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
        if (player.getPendingTitles() > 0) {
            player.drawIcon(graphics, curX + 3, textY);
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
        if ((GameConfig.showNameTag) && (player.nickName == null)) {
            player.resetNick();
        }
        if (player.isFollowing && (player.isNameShown || !player.isHidden()))
        {
            int halfWidth = Tools.getStringWidth(player.name) >> 1;
            // With a nickname shown above the name, the follow marker sits one font height plus 19
            // px up; without one it sits 15 px up.
            int tagHeight = (player.nickName != null) && (player.nickName.length() > 0) ? Tools.getFontHeight() + 19 : 15;
            followMarker.draw(graphics, halfWidth + nameX, textY - tagHeight, 0);
        }
        if ((GameConfig.showNameTag) && (player.nickName != null) && (player.nickName.length() > 0)) {
            // Half the width difference between the bracketed nickname and the name, so both are
            // centred on the same point.
            int nickOffsetX = (Tools.getStringWidth("『" + player.nickName + "』") - Tools.getStringWidth(player.name)) >> 1;
            drawLabel(graphics, "『" + player.nickName + "』", nameX - nickOffsetX, textY - Tools.getFontHeight() - 4, 65535);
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
            targetPlayer.lookId = reader.readString();
            targetPlayer.rarity = reader.readString();
            if (reader.readByte() == 1)
                targetPlayer.showIcon = true;
            else {
                targetPlayer.showIcon = false;
            }
            targetPlayer.effectType = reader.readByte();
            targetPlayer.grade = reader.readByte();
            targetPlayer.durability = reader.readShort();
            targetPlayer.tier = reader.readByte();
            targetPlayer.flags = reader.readShort();
            targetPlayer.itemId = reader.readByte();
            targetPlayer.hpBonus = reader.readByte();
            targetPlayer.mpBonus = reader.readShort();
            targetPlayer.effectTier = reader.readShort();
            targetPlayer.isRanged = (reader.readByte() == 1);
            targetPlayer.skillCount = reader.readShort();
            // The label, kind, level and selected fields are present in the packet only when
            // skillCount is non-zero.
            if (targetPlayer.skillCount != 0) {
                targetPlayer.label = reader.readString();
                targetPlayer.kind = reader.readByte();
                targetPlayer.level = reader.readShort();
                targetPlayer.selected = reader.readByte();
            }
            targetPlayer.effectDuration = reader.readShort();
            // A positive effectDuration is followed by power, attack and armor. Otherwise those
            // fields are absent and the effect is reset instead.
            if (targetPlayer.effectDuration > 0) {
                // Power arrives as a byte and is scaled by 4. For example, 5 on the wire gives 20.
                targetPlayer.effectPower = (reader.readByte() * 4);
                // Effects are refreshed after effectPower is set and before attack and armor
                // arrive, so the refresh sees the new power.
                targetPlayer.refreshEffects();
                targetPlayer.attack = reader.readShort();
                targetPlayer.armor = reader.readByte();
            } else {
                targetPlayer.setEffect(0, 0, 0, 8);
            }
            targetPlayer.stance = reader.readByte();
            targetPlayer.cached = true;
            // Keeps at least one slot of carryItems unused. With a length of 50, at most 49
            // entries are recorded and later updates are silently dropped.
            if (packCount < carryItems.length - 1) {
                carryItems[(packCount++)] = targetPlayer.itemIdValue;
                isVisibleFlag = false;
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
        if (!pathActive) {
            for (int i = 0; i < npcCount; i++) {
                NpcSprite2 npcSprite = effects[i];
                if ((tileX == npcSprite.tileX) && (tileY == npcSprite.tileY)) {
                    return true;
                }
            }
            if (currentMission != null) {
                // Walks Placement.entities up to PicItem.instanceCount. The loop depends on that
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
                    if ((savedX == currentMission.currentMapId) && (savedX2 == tileX) && (savedDir == tileY)) {
                        pathActive = false;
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
        int pixelX = tileBaseX + player.pixelOffsetX;
        int pixelY = (player.tileY - currentMission.getCameraY() + 1) * 32 - 2 + player.pixelOffsetY - 60;
        if (player.isSitting()) {
            pixelY -= 18;
        }
        int labelY = pixelY - currentMission.getOffsetY();
        int screenX = pixelX - currentMission.getOffsetX();
        player.drawAt(graphics, screenX, labelY);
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
        int tileX = (player.tileX - currentMission.getCameraX()) * 32 + 16 + player.pixelOffsetX;
        int tileY = (player.tileY - currentMission.getCameraY() + 1) * 32 - 2 + player.pixelOffsetY - currentMission.getOffsetY();
        int screenX = tileX - currentMission.getOffsetX();
        player.drawSprite(graphics, screenX, tileY);
        // The level-up animation is built lazily on first use. When it finishes it is rewound to
        // frame 0 and switched off until the next level-up.
        if (levelUpAnimActive) {
            if (levelUpAnimation == null) {
                levelUpAnimation = new Animation();
                levelUpAnimation.setFlag("lvup", "lvup");
                levelUpAnimation.setVisible(false);
            }
            levelUpAnimation.draw(graphics, screenX, tileY, 0);
            if (levelUpAnimation.isFinished()) {
                levelUpAnimation.resetAt(0);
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
                readItemExtra(item, reader);
                player.setEquip(i, item);
            }
        }
        for (int i = 0; i < 4; i++) {
            short weaponId = reader.readShort();
            if (weaponId > 0) {
                Item weapon = new Item(weaponId);
                readItemExtra(weapon, reader);
                player.setEquip(i + 5, weapon);
            }
        }
        // Visuals are refreshed only when a portrait already exists.
        if (player.portrait != null)
            player.refreshAll();
    }

    private RoleSprite findItem(int tileX, int tileY)
    {
        for (int i = 0; i < itemCount; i++) {
            if ((itemSlots[i].tileX == tileX) && (itemSlots[i].tileY == tileY)) {
                return itemSlots[i];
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
            item.quantity = reader.readByte();
            player.setPackItem(slot, item);
            // Items 611 and 615 also release their slot right after being stored.
            if ((itemId == 611) || (itemId == 615))
                releaseSlot(slot);
        }
    }
}
