package unnamed;

import util.MainMidlet;

public class MainCanvas extends TouchKeyView implements BattleRenderer,SlotDrawer,Runnable {
    public static int itemHeight;
    public static boolean isAltMode;
    public static boolean accountLoginMode;
    public static boolean emptyLoginMode;
    public static boolean contactDetail;
    public static boolean contactCsMode;
    public static boolean contactWebMode;
    public static boolean accountEnabled;
    public static boolean autoLoginFlag;
    public static boolean optionFlag;
    public static boolean stateFlag;
    public static boolean modeFlag;
    public static String[] serverNames;
    public static byte accountType;
    public static boolean displayFlag;
    public static boolean sessionFlag;
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    public static float backgroundScaleX;
    public static int clientBuild;
    public static String lastMessage2;
    public static boolean isWideScreen;
    public static byte phaseByte;
    public static byte layoutMode;
    public static boolean isQQHall;
    public static boolean isQQHallLogo;
    public static boolean loginPending;
    public static String serverAddrUrl;
    public static String accountName;
    public static String savedName;
    public static String accountName2;
    public static String accountPass;
    public static String accountPassword;
    public static String accountName3;
    public static String avatarName;
    public static int panelWidth;
    public static int panelHeight;
    public static int buttonWidth;
    public static int buttonHeight;
    public static String lastMessage;
    public static boolean autoLogin2;
    static int iconGap;
    protected Thread loopThread;
    public long lastInputTime;
    public RmsStore account;
    public TextEntry[] serverList;
    public byte gameState;
    public Picture bgImage;
    public Picture bgImage2;
    public Picture backgroundImage;
    boolean isNetConnected;
    public InputDialog chatSession;
    public boolean connecting;
    private int idleCounter;
    InfoWidget createHeroWidget;
    InfoWidget menuWidget2;
    private boolean connectPending;
    NetClient loginConnection;
    private NetClient connection;
    private GameEngine context;
    private pressImage feedbackForm;
    private buttonImage touchListener;
    private ChatDialog loginListener;
    private int scrollOffset;
    private int dialogStep;
    private boolean pendingRequestFlag;
    private boolean effectShown;
    private int listOffset;
    private Picture titlePanel;
    private Picture dialogPanel;
    private Picture castBgImage;
    private boolean hasVersionInfo;
    private boolean enterGameAfterLogin;
    private ListLine buttonPanel;
    protected int keyState = 0;
    public int keyPrev = 0;
    public int heroState = 0;
    public byte loginMode = -1;
    public String accountId = "";
    public String password = "";
    public String selectedName = "";
    public String candidateName = "";
    public int[] keyCodes = new int[16];
    private boolean dataLoading = false;
    private WeaponSprite[] charSlots = null;
    private int playerCount = 0;
    Thread connThread = null;
    boolean hasInput = false;
    private byte iconSpacing = 2;
    public MainMidlet midlet;
    
    private void drawScorePanel(CanvasGraphics g) {
        Tools.clearScreen(g);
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
        while (r < Tools.rowGap + 1) {
            g.drawLine(x, lineY, GameConstants.activeCount - 24, lineY);
            lineY += lineH;
            ++ r;
        }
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
    
    private void drawLoginGame(CanvasGraphics g) {
        drawTitledDialog(g, "登录游戏", "登录", "返回");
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
    
    private void drawBlankScreen(CanvasGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
    }
    
    private void drawCharSelect(CanvasGraphics g) {
        int slotStep = 199;
        int slotH = 176 + 8;
        int slotW = 155 + 8;
        int slotOff = 45;
        if (gameState == 10) {
            Tools.clearScreen(g);
            g.setColor(2498851);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The login label is shown only for an occupied slot within playerCount; empty or
            // out-of-range selections offer creation instead.
            if (idleCounter < playerCount && charSlots[idleCounter] != null && charSlots[idleCounter].slotState > 0) {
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
                drawPanelBox(g, x, y, slotW, slotH);
                if (slot == idleCounter) {
                    g.setColor(387821);
                    g.drawRect(x + 3, y + 3, slotW - 7, slotH - 7);
                    g.setColor(16777215);
                    g.drawRect(x + 4, y + 4, slotW - 9, slotH - 9);
                    // The bounds check must come before the array access, since the highlighted
                    // slot can lie past playerCount.
                    if (idleCounter < playerCount && charSlots[idleCounter].deleteState == 1) {
                        g.setColor(0);
                        g.drawString("角色删除剩余时间:" + charSlots[idleCounter].deleteHoursLeft + "小时", (slotW >> 1) + x, y + slotH, 17);
                    }
                }
                if (slot < playerCount && charSlots[slot].slotState > 0) {
                    charSlots[slot].drawSlot(g, slotW / 2 + x, y + slotH - slotOff);
                }
                x += slotStep;
            }
            if (effectShown) {
                PopupManager.getInstance().draw(g);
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
            drawPanelBox(g, 16 + (isWideScreen ? offsetX : 0), 59 + 14 + (isWideScreen ? offsetY : 0), 157 + 68, 298 + 30);
            g.drawImage(castBgImage, 19 + (isWideScreen ? offsetX : 0), 62 + 14 + (isWideScreen ? offsetY : 0), 0x14);
        } else if (layoutMode == 1) {
            drawTiledFrame(g, Tools.frameX, Tools.frameY, 320 + 22, Tools.frameHeight);
            drawTiledFrame(g, 326 + 22, Tools.frameY, 176 - 48, Tools.frameHeight);
            drawPanelBox(g, 8, 44, 164, 232);
            g.drawImage(castBgImage, 10, 46, 0x14);
        }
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
    
    public void saveKeyCodes() {
        // Copies the 16 stored key codes into engine slots 57 to 72; the slot number is i + 57, so
        // keyCodes[0] goes to slot 57 and keyCodes[15] to slot 72.
        for (int i = 0; i < 16; ++ i) {
            context.setKeyCode((byte)(i + 57), keyCodes[i]);
        }
    }
    
    public void registerRoleListener() {
        feedbackForm = new pressImage(this);
        DisplayManager.getInstance(midlet).setCurrent(feedbackForm);
    }
    
    public void unregisterRoleListener() {
        DisplayManager.getInstance(midlet).setCurrent(feedbackForm);
    }
    
    public void activateCanvas() {
        DisplayManager.getInstance(midlet).setCurrent(this);
        context.resumeEngine();
    }
    
    public void deactivateCanvas() {
        DisplayManager.getInstance(midlet).setCurrent(this);
        context.suspendEngine();
    }
    
    /**
     * Synchronized so that an engine reset cannot overlap another reset of the same canvas.
     */
    public synchronized void resetSession() {
        context.resetEngine();
        DisplayManager.getInstance(midlet).setCurrent(this);
    }
    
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
        if (touchListener != null) {
            touchListener = null;
        }
        if (DisplayManager.getInstance(midlet).getCurrent() != this) {
            DisplayManager.getInstance(midlet).setCurrent(this);
        }
    }
    
    public void goServerList() {
        Tools.logDebug("main goServerList---");
        int length = serverList.length;
        gameState = 7;
        // The scrollbar page count is the number of servers halved and rounded up, because servers
        // are shown two per row; 7 servers give 4 rows.
        if (layoutMode == 0) {
            if (isWideScreen) {
                PetMenu.getInstance().init(offsetX * 2 + 742, 71, offsetY * 2 + 339, (length + 1) / 2, MainCanvas.iconGap);
            } else {
                PetMenu.getInstance().init(742, 71, 339, (length + 1) / 2, MainCanvas.iconGap);
            }
            setHandler(PetMenu.getInstance());
            PetMenu.getInstance().setTouchSlop(400);
        } else if (layoutMode == 1) {
            PetMenu.getInstance().init(450, 45, 230, (length + 1) / 2, MainCanvas.iconGap);
            setHandler(PetMenu.getInstance());
            PetMenu.getInstance().setTouchSlop(240);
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
        int index = indexOfServer(selectedName);
        if (index == -1) {
            loginMode = 0;
            goServerList();
        } else {
            port = serverList[index].level;
        }
        return port;
    }
    
    public void connectToSavedServer() {
        int index = indexOfServer(selectedName);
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
        int index = indexOfServer(selectedName);
        dataLoading = false;
        dataLoading = false;
        if (connection != null) {
            connection.stop();
            connection = null;
        }
        connection = new NetClient(this);
        connection.setAddress(serverList[index].text, serverList[index].value);
        connecting = true;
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
        gameState = 18;
        if (isNetConnected) {
            sendQuickReg();
        } else {
            createAccConn();
        }
    }
    
    public void registerAccount() {
        chatSession = null;
        gameState = 12;
        showStatusText("账号注册中...注册成功后进入游戏选区界面");
        if (isNetConnected) {
            sendRegister();
        } else {
            createAccConn();
        }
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
        gameState = 15;
        if (isNetConnected) {
            requestServerList();
        } else {
            createAccConn();
        }
    }
    
    public void sendLoginRequest() {
        account.setUserInfo(accountId, password, selectedName, autoLogin2 ? 1 : 0, iconSpacing);
    }
    
    /**
     * With a saved server name, validation either logs straight into that server after dropping
     * the old game connection, or falls back to the server list when the name is gone. With no
     * saved name the user always picks a server, and loginMode is 0.
     */
    public void onStartTouched() {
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
                    int index = indexOfServer(selectedName);
                    if (index != -1) {
                        beginLogin(index);
                    } else {
                        goServerList();
                    }
                } else {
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
    
    void createNewRoleDialog() {
        idleCounter = 0;
        pendingRequestFlag = false;
        chatSession = new InputDialog(this, 1);
        chatSession.setAccount("");
        chatSession.setPassword("");
        chatSession.setConfirmPassword("");
        chatSession.setDialogMode(-1);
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
}
