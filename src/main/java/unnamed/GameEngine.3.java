package unnamed;
import java.util.Stack;

public class GameEngine {
    public static int currentState;
    public static int globalIndex;
    public static int originX;
    public static int originY;
    public static boolean globalFlag;
    public static MainCanvas connection;
    public static Role player;
    public static byte[] sendBuffer;
    public static Picture sharedImage;
    public static int cameraOffsetX = 300;
    public static int layoutYc = 413;
    public static int firstY = 130;
    public static int layoutZero = 0;
    public static int bagIconY = 134;
    public static int layoutZeroB = 0;
    public static int layoutYe = 194;
    public static int menuButtonX2 = 530;
    public static int layoutYd = 413;
    public static int layoutXf = 230;
    public static int bagBtn2Y = 130;
    public static int layoutXj = 737;
    public static int layoutYk = 130;
    public static int guildBtnX = 737;
    static int listItemHeight = 71;
    static int cellHeight = 75;
    static int cellWidth = 178;
    static int cellHeight2 = 75;
    static int cellOriginY = 98;
    public static int buttonWidth = 50;
    public static int buttonHeight = 50;
    static short barOffset = 66;
    static short tileHeight = 234;
    static short tileSpacing = 66;
    static short tileOffset = 402;
    static short defaultSlotSize = 14;
    static short hudRight = 284;
    static short buttonShortX = 284;
    static short buttonSetX = 182;
    static short buttonSetY = 284;
    static int iconTopY = 84;
    public static final String[] menuLabels;
    public static final String[] helpTexts;
    public static final String[] buttonLabels;
    public static int[] autoPathPoints;
    public static int lastTouchX;
    public Picture btnImage1;
    public Overlay overlay;
    public int[] dataBuffer;
    public boolean waitingForUpdate;
    private CharacterScreen characterScreen;
    private MessageScreen messageScreen;
    public int[][] autoPath;
    public boolean blinkFlag;
    public boolean busy;
    public boolean autoAttack;
    public boolean loggedIn;
    private Picture buttonSetA;
    private byte updateState;
    private long lastRequestTime;
    private int returnState;
    private int selectedCell;
    private int popupMode;
    private MenuScreen menuScreen;
    private ShopPanel chatManager;
    private MapLayer mapLayer;
    private HireScreen hireScreen;
    private SkillLearnScreen skillLearnScreen;
    private SkillShopScreen skillShopScreen;
    private BattleScreen battleScreen;
    private RankScreen rankScreen;
    private OrgScreen orgScreen;
    private ActivityScreen activityScreen;
    private SkillInfoScreen skillInfoScreen;
    private PointScreen pointScreen;
    private SettingsPanel chatWindow;
    private NoticeScreen noticeScreen;
    private AnnouncementScreen announcementScreen;
    private ExpireScreen expireScreen;
    private EquipScreen equipScreen;
    private PrizeItemScreen prizeItemScreen;
    private PrizeScreen prizeScreen;
    private AutoSettingPanel autoSettingPanel;
    private AuctionScreen auctionScreen;
    private NoticeBoard noticeBoard;
    public boolean forceRedraw;
    private int hpPotionTimer;
    private int mpPotionTimer;
    private LabelRect[] buffList;
    private short cityCount;
    private boolean paused;
    private boolean resumeRequested;
    private int tickCounter;
    private int dialogStage;
    private int messageCount;
    private boolean hpPotionCooling;
    private boolean mpPotionCooling;
    private boolean hasOverlay;
    private boolean worldMapMode;
    public boolean restartPending;
    public MapView mapView;
    public int frameCount;
    public boolean active;
    public LoadingScreen loadingScreen;
    public MainMenu mainMenu;
    public TaskPanel taskPanel;
    public MemberPanel memberPanel;
    public MailSystem friendPanel;
    public PartyInfo partyInfo;
    public Picture actionImage;
    public Picture actionImage2;
    public Picture binfoImage;
    public Picture extraImage;
    private Stack navigationStack = new Stack<>();
    private String[] messageQueue;
    private RoleSprite[] actors;
    private int actorCount;
    short[][] bagSlotPositions;
    public byte idleLevel;
    public int[] currentPos;
    private ChatPanel battlePanel;
    public boolean extrasUnlocked;

    private void recvActorAdd(PacketReader packet) {
        if (mapView != null) {
            mapView.addActor(packet);
        }
    }

    private boolean isBagButton2Touched() {
        return isTouchInRect(originX + cameraOffsetX, originY + bagBtn2Y, buttonWidth, buttonHeight, false);
    }

    private void handleMenuAction(int action) {
        switch (action) {
            case 4:
                startLoading(0);
                showLoadingText("读取数据中...");
                break;
            case 5:
                openLoadGame();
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
                openHelpTopics();
                break;
            case 9:
                openTaskTrace();
                break;
            case 10:
                startAutoPath();
                break;
            case 11:
                openDungeonSelect();
                break;
            case 12:
                if (player.isInTeam()) {
                    queueMessage("不能创建队伍");
                    break;
                }
                createTeam();
                break;
            case 13:
                if (getRole().isInTeam()) {
                    showConfirmDialog(3, 0, "确认要离开队伍吗?");
                    break;
                }
                queueMessage("您不在队伍中");
                break;
            case 14:
                // With auto-attack on, idle level 1 is raised to 2. Other levels are left
                // unchanged.
                toggleTeamOptions();
                if (autoAttack && idleLevel == 1) {
                    idleLevel = 2;
                }
                break;
            case 15:
                openNpcTalk();
                break;
            case 16:
                {
                    closeMenus();
                    selectedCell = 3;
                    // the popup grid is four cells wide and centred on the screen
                    int left = MainCanvas.screenWidth - (cellWidth << 2) >> 1;
                    int top = cellOriginY;
                    String[] items = {Texts.strings[17], Texts.strings[28], Texts.strings[20], Texts.strings[36], Texts.strings[35]};
                    // Cells run down columns, so selectedCell/4 is the column and selectedCell%4
                    // is the row.
                    int x = selectedCell / 4 * cellWidth + left;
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
                openTeammates();
                // If auto mode is already running, this stops it. Otherwise it sets auto flag 5's
                // neighbour flag 6, tells the server with command 25, and starts auto fighting.
                break;
            case 19:
                if (player.autoMode) {
                    player.stopAutoMode();
                    break;
                }
                player.autoFlags[6] = true;
                sendCommand((byte) 25, 1);
                setAutoFighting(true);
                break;
            default:
                break;
        }
    }

    private void recvActorRemove(PacketReader packet) {
        if (mapView != null) {
            mapView.removeActor(packet);
        }
    }

    private boolean isFirstButtonTouched() {
        return isTouchInRect(originX + cameraOffsetX, originY + firstY, buttonWidth, buttonHeight, false);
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
        if (mapView != null) {
            mapView.updateActor(packet);
        }
    }

    private boolean isBagIconTouched() {
        return isTouchInRect(originX + layoutZero, originY + bagIconY, buttonWidth, buttonHeight, false);
    }

    /**
     * The leading byte is read only to advance the reader to the text.
     */
    private void recvNotice(PacketReader packet) {
        packet.readByte();
        showNotice(packet.readString());
    }

    private boolean isLowerLeftButtonTouched() {
        return isTouchInRect(originX + layoutZeroB, originY + layoutYe, buttonWidth, buttonHeight, false);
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

    private boolean isRightButtonTouched() {
        return isTouchInRect(originX + layoutXj, originY + layoutYk, buttonWidth, buttonHeight, false);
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
                    dispatchAction(chain.entries[i]);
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
        return isTouchInRect(originX + cameraOffsetX, originY + layoutYc, buttonWidth, buttonHeight, false);
    }

    private RoleSprite findFriendById(int friendId) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].roleId == friendId) {
                return actors[i];
            }
        }
        return null;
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

    private boolean isMenuButton2Touched() {
        return isTouchInRect(originX + menuButtonX2, originY + layoutYd, buttonWidth, buttonHeight, false);
    }

    private void pushNavigation(int value) {
        navigationStack.push(new Integer(value));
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
        return isTouchInRect(buttonSetX, buttonSetY, buttonSetA.getWidth(), buttonSetA.getWidth(), false);
    }

    /**
     * The state is switched before the panel is built, so the panel is updated in state 23 from
     * the next frame on.
     */
    private void openServerScreen(int mode) {
        currentState = 23;
        chatWindow = new SettingsPanel(this, mode);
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
        return connection.clientVersion < 17L && !extrasUnlocked || extrasUnlocked;
    }

    /**
     * The percentages use integer division and are truncated. For example, 45 of 200 HP gives 22,
     * which is below a threshold of 25. maxHp and maxMp, and the pet's maxima, must be non-zero,
     * or the division throws.
     */
    private void checkAutoPotions() {
        int hpPercent = player.hp * 100 / player.maxHp;
        int mpPercent = player.mp * 100 / player.maxMp;
        if (AutoSettingPanel.autoHp && hpPercent < AutoSettingPanel.hpThreshold) {
            usePotion(0);
        }
        if (AutoSettingPanel.autoMp && mpPercent < AutoSettingPanel.mpThreshold) {
            usePotion(1);
        }
        // Low pet HP or MP uses the same potion kinds (0 and 1) as the player. Both the player
        // check and the pet check can fire in one call.
        int petIndex = player.getActivePetIndex();
        if (petIndex >= 0) {
            Hero pet = player.getPet(petIndex);
            int petHpPercent = pet.hp * 100 / pet.maxHp;
            int petMpPercent = pet.mp * 100 / pet.maxMp;
            if (AutoSettingPanel.autoPetHp && petHpPercent < AutoSettingPanel.petHpThreshold) {
                usePotion(0);
            }
            if (AutoSettingPanel.autoPetMp && petMpPercent < AutoSettingPanel.petMpThreshold) {
                usePotion(1);
            }
            // Only when auto flag 5 is set and pet mood is under 70 is item 750 used on the pet,
            // if it is in the bag.
            if (player.autoFlags[5] && pet.mood < 70) {
                int itemIndex = player.findItemIndex(750);
                if (itemIndex != -1) {
                    useItem(6, petIndex, itemIndex);
                }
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
        if (currentState == 12) {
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

    private void requestArena(int val) {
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
            if (ownerId != 0 && ownerId != player.getRoleId()) {
                if (currentState == 12) {
                    ShopPanel recordPanel = battlePanel.getPShop();
                    if (recordPanel != null) {
                        if (flag == 0) {
                            Item eq = recordPanel.getItem(slot);
                            // Two bytes are skipped before the equipment body on every equipment
                            // path, so the reader lines up with readEquipInto.
                            packet.skip(2);
                            readEquipInto(eq, packet);
                        } else {
                            Hero pet = recordPanel.getPetAt(slot);
                            readHeroInto(pet, packet);
                            if (pet != null) pet.loaded = true;
                        }
                    }
                } else if (chatManager != null && chatManager.getShopType() == ownerId) {
                    if (flag == 0) {
                        Item eq = chatManager.getItem(slot);
                        if (eq != null) {
                            packet.skip(2);
                            readEquipInto(eq, packet);
                        }
                    } else {
                        Hero pet = chatManager.getPetAt(slot);
                        if (pet != null) {
                            readHeroInto(pet, packet);
                            pet.loaded = true;
                        }
                    }
                }
            } else {
                Slot slotInfo = player.getWarehouseSlot(slot);
                if (flag == 0) {
                    Item eq = slotInfo.owner;
                    packet.skip(2);
                    readEquipInto(eq, packet);
                } else {
                    Hero hero = slotInfo.icon;
                    readHeroInto(hero, packet);
                    if (hero != null) hero.loaded = true;
                }
            }
        } else {
            Slot slotInfo = new Slot(refIdx);
            slotInfo.flag = (byte) flag;
            if (flag == 0) {
                slotInfo.owner = new Item(refIdx);
                packet.skip(2);
                readEquipInto(slotInfo.owner, packet);
            } else {
                slotInfo.icon = new Hero(refIdx);
                // A new hero takes base stats from the template for refIdx first. readHeroInto
                // then overwrites them with the values sent.
                ProgressTracker template = findItemSlot(refIdx);
                slotInfo.icon.setStats(template);
                readHeroInto(slotInfo.icon, packet);
                slotInfo.icon.loaded = true;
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
    private void updateFrame() {
        try {
            int index = 0;
            frameCount++;
            tickCounter++;
            updateKeys();
            updateTouch();
            // While paused, nothing else is updated. The game resumes only if a resume was
            // requested and the key with mask 262144 is pressed. Both conditions are needed.
            if (paused) {
                if (resumeRequested && isKeyPressed(262144)) {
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
                switch (currentState) {
                    // In the login state, only one finished overlay is handled per frame, and that
                    // frame returns early. The loading screen goes first, then the announcement,
                    // then the notice. updateLogin runs only once none of them is pending.
                    case 0:
                        if (loadingScreen != null && loadingScreen.isFinished()) {
                            loadingScreen.release();
                            loadingScreen = null;
                            return;
                        }
                        if (announcementScreen != null && announcementScreen.isFinished()) {
                            announcementScreen = null;
                            return;
                        }
                        if (noticeScreen != null) {
                            if (noticeScreen.isFinished()) {
                                noticeScreen = null;
                                return;
                            }
                            break;
                        }
                        updateLogin();
                        break;
                    case 1:
                        updateOverlays();
                        if (characterScreen.isFinished()) {
                            characterScreen.release();
                            characterScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 2:
                        if (menuScreen.isFinished()) {
                            menuScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 3:
                        if (mainMenu != null && mainMenu.isClosed()) {
                            mainMenu = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 4:
                        updateOverlays();
                        if (chatManager.isFinished()) {
                            chatManager = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 5:
                        if (mapLayer != null) {
                            mapLayer.update(false);
                        }
                        break;
                    case 6:
                        updateMain();
                        updateMainExtras();
                        break;
                    case 7:
                        if (hireScreen.isFinished()) {
                            hireScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 8:
                        if (orgScreen.isFinished()) {
                            orgScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 9:
                        updateOverlays();
                        if (memberPanel.isFinished()) {
                            memberPanel = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 10:
                        if (skillLearnScreen.isFinished()) {
                            skillLearnScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 11:
                        if (skillShopScreen.isFinished()) {
                            skillShopScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    // The map is refreshed only while active. The panel is closed before
                    // returning, and its field is kept.
                    case 12:
                        updateOverlays();
                        if (active) {
                            mapLayer.refresh(worldMapMode);
                        }
                        if (battlePanel.isFinished()) {
                            battlePanel.close();
                            returnToPreviousScreen();
                        }
                        break;
                    case 13:
                        if (friendPanel.isFinished()) {
                            returnToPreviousScreen();
                        }
                        break;
                    case 14:
                        if (battleScreen.isFinished()) {
                            battleScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 15:
                        if (rankScreen.isFinished()) {
                            rankScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 16:
                        if (activityScreen.isFinished()) {
                            activityScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 17:
                        updateOverlays();
                        if (skillInfoScreen.isFinished()) {
                            returnToPreviousScreen();
                        }
                        break;
                    case 18:
                        updateOverlays();
                        updateSkillInfo();
                        break;
                    // This state returns to the previous screen only if no main menu is open.
                    // Otherwise the menu stays in front once the point screen is dropped.
                    case 19:
                    case 26:
                        if (pointScreen != null && pointScreen.isFinished()) {
                            pointScreen = null;
                            if (mainMenu == null) {
                                returnToPreviousScreen();
                            }
                        }
                        break;
                    case 20:
                    case 21:
                        updateOverlays();
                        if (pointScreen != null && pointScreen.isConfirmed()) {
                            pointScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    // A status of 2 takes the chosen value and selects entry value+1. A status of
                    // 1 cancels the selection. If returnState is 13, either outcome jumps straight
                    // to state 13 instead of popping the navigation stack. Statuses 3, 4, 6 and 7
                    // only track the highlighted value and keep the selection open.
                    case 22:
                        {
                            updateOverlays();
                            TaskStatus status = getTaskStatus(selectedCell);
                            if (status.state == 2) {
                                selectedCell = status.value;
                                selectEntry(selectedCell + 1);
                                if (returnState == 13) {
                                    currentState = 13;
                                    break;
                                }
                                returnToPreviousScreen();
                                break;
                            }
                            if (status.state == 1) {
                                cancelSelection();
                                if (returnState == 13) {
                                    currentState = 13;
                                    break;
                                }
                                returnToPreviousScreen();
                                break;
                            }
                            if (status.state != 6 && status.state != 7 && status.state != 3 && status.state != 4) {
                                break;
                            }
                            selectedCell = status.value;
                            break;
                        }
                    // A pending restart fires only when the panel was opened in mode 0. The flag
                    // is cleared afterwards, so the restart is not repeated on later frames.
                    case 23:
                        updateOverlays();
                        if (chatWindow.isFinished()) {
                            if (chatWindow.mode == 0 && restartPending) {
                                connection.restart();
                                restartPending = false;
                            }
                            chatWindow = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 25:
                        updateMyInfo();
                        break;
                    case 27:
                        updateSpecialScreen();
                        break;
                    case 28:
                        updateOverlays();
                        if (messageScreen.isFinished()) {
                            messageScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 29:
                        if (taskPanel.isFinished()) {
                            messageScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    // If there is no map layer, this state falls back to state 0 and leaves
                    // world-map mode, instead of staying on an empty screen.
                    case 30:
                        if (mapLayer != null) {
                            mapLayer.update(true);
                            break;
                        }
                        worldMapMode = false;
                        currentState = 0;
                        break;
                    case 31:
                        if (expireScreen != null && expireScreen.isFinished()) {
                            expireScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 32:
                        updateOverlays();
                        if (equipScreen != null && equipScreen.isFinished()) {
                            equipScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 33:
                        updateOverlays();
                        if (autoSettingPanel != null && autoSettingPanel.isFinished()) {
                            autoSettingPanel = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 34:
                        updateOverlays();
                        if (auctionScreen != null && auctionScreen.isFinished()) {
                            auctionScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 35:
                        if (prizeItemScreen != null && prizeItemScreen.isFinished()) {
                            prizeItemScreen = null;
                            returnToPreviousScreen();
                        }
                        break;
                    case 36:
                        if (mapLayer != null) {
                            mapLayer.update(true);
                            break;
                        }
                        worldMapMode = false;
                        currentState = 0;
                        break;
                    case 37:
                        if (prizeScreen != null && prizeScreen.isFinished()) {
                            prizeScreen = null;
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
                                mapView.updatePlayer(player.mapX, player.mapY, player.x, player.y);
                            }
                        } else if (actors[index] == null) {}
                    }
                }
            }
        } catch (Exception ex) {
            handleError(ex);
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
        player.setBangInfo(bangId, bangName, role, faction);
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

}
