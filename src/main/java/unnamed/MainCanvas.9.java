package unnamed;

import util.MainMidlet;

public class MainCanvas extends TouchKeyView implements BattleRenderer, Runnable,
        SlotDrawer {
    public static byte accountType;
    public static boolean titleStyle3G;
    public static boolean titleStyle3GShort;
    public static boolean accountLoginMode;
    public static boolean accountEnabled;
    public static boolean emptyLoginMode;
    public static boolean contactDetail;
    public static boolean platformLogin;
    public static boolean featureFlag;
    public static String avatarName = "";
    public static String announcementText = "";
    public static String channelCode = "MDN73";
    public static String clientVersion = "2.12";
    public static byte channelId = 1;
    public static int clientBuild = 1;
    public static String accountEmail = "";
    public static String accountName3 = "";
    public static String lastMessage2 = "";
    public static String savedName = "";
    public static String accountName2 = "";
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static boolean autoLogin = false;
    public static int cursorX;
    public static int cursorY;
    public static byte layoutMode = 0;
    public static boolean isWideScreen = false;
    public static byte phaseByte = 0;
    public static float backgroundScaleX;
    public static boolean contactCsMode;
    public static boolean contactWebMode;
    protected Thread loopThread;
    public static int itemHeight;
    public static boolean isQQHall = false;
    private static Picture dialogImage;
    private static byte buttonRowY = 110;
    private static int frameDelay = 50;
    public RmsStore account;
    public boolean hasMenu = true;
    public TextEntry[] serverList;
    public byte gameState;
    public Picture bgImage;
    public Picture backgroundImage;
    boolean isNetConnected;
    public InputDialog chatSession;
    public int[] actionCodes;
    long fps;
    ButtonGroup pointerHandler;
    int createWidgetX;
    int createWidgetY;
    int cellWidth;
    private String createdRoleName;
    private int idleCounter;
    private long createStartTime;
    private boolean connectPending;
    private int heartbeatValue;
    private NetClient connection;
    private GameEngine context;
    private pressImage feedbackForm;
    private int dialogStep;
    private boolean gameReady;
    private Picture bgImage3;
    private Picture titleImage;
    private Picture buttonImage;
    private Picture frameLayer;
    private Picture avatarLayer;
    private Picture brandTitleImage;
    private Picture downloadTitleImage;
    private Picture downloadHookImage;
    private Picture buttonLayer;
    private Picture coverStartImage;
    private Picture buttonImage2;
    private Picture arrowImage;
    private Picture arrowImage2;
    private Picture arrowImage3;
    private Picture checkImage;
    private Picture dialogImage2;
    private Picture[] buttonImages;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private boolean canEnter;
    private byte iconSpacing = 2;
    private ListLine actionTable;
    private int frameX2;
    private int frameY;
    private int iconX;
    private int leftX;
    private int leftY;
    private int leftW;
    private int leftH;
    private boolean renderLoopActive = false;
    public MainMidlet midlet;
    protected int keyState = 0;
    public int keyPrev = 0;
    public int heroState = 0;
    public byte loginMode = -1;
    public byte loginServerIndex = -1;
    public String accountId = "";
    public String password = "";
    public String selectedName = "";
    public String candidateName = "";
    public int[] keyCodes = new int[16];
    private boolean dataLoading = false;
    private boolean frameDirty = false;
    boolean hasInput = false;
    Thread connThread = null;

    public void sendFeedback(int category) {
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
                sendNamed(targetId, clientVersion + "@" + buttonRowY + "@" + channelId + "$$$" + content);
            } else {
                sendNamed(targetId, content);
            }
            // While a bug report is pending, success is recorded on the engine instead of showing
            // the system-reply toast.
            if (context.bugReportPending) {
                context.bugReportSent = true;
            } else if (targetId == 0) {
                MainMidlet.showToast("您的问题已提交给系统，请等待GM的回复");
            }
        } else if (targetName != null) {
            sendFeedbackPair(targetName, content);
        } else {
            sendFeedbackText(content);
        }
    }

    /**
     * Validates account and password from the input session when code is 4; other codes do
     * nothing.
     */
    public synchronized void handleRegisterCheck(int code) {
        int errorCode = 0;
        if (code == 4) {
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
        Tools.initData();
        this.idleCounter = 0;
        this.gameReady = true;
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
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (action == 9) {
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (action == 3) {
            this.accountId = this.chatSession.getAccount();
            this.password = this.chatSession.getPassword();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (action == 4) {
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
                beginReconnect();
                // The timestamp is taken after beginReconnect starts, so it marks the start of the
                // wait for role creation.
                this.createStartTime = System.currentTimeMillis();
            }
        } else if (action == 29) {
            String text = this.chatSession.getAccount();
            this.context.sendChatMessage(text);
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (action == 32) {
            String text = this.chatSession.getAccount();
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
            int value = this.chatSession.getAccountNumber();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            // Only positive numbers remove an entry; zero or negative input just closes the
            // dialog.
            if (value > 0) {
                this.context.entryList.removeEntry(value);
            }
        } else if (this.chatSession.mode == 27) {
            String text = this.chatSession.getAccount();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            // Empty text is ignored; text is assumed non-null here.
            if (text.length() > 0) {
                this.context.entryList.addEntry(text);
            }
        } else if (this.chatSession.mode == 33) {
            String text = this.chatSession.getAccount();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            if (text.length() > 0) {
                this.context.textList.addItem(text);
            }
        } else if (this.chatSession.mode == 34) {
            int value = this.chatSession.getAccountNumber();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            this.context.sendTextTo(value, null);
        } else if (this.chatSession.mode == 35) {
            String text = this.chatSession.getAccount();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            this.context.sendTextTo(-1, text);
        } else if (this.chatSession.mode == 36) {
            String text = this.chatSession.getAccount();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            this.context.entryList.deleteEntry(text);
        } else if (this.chatSession.mode == 37) {
            String text = this.chatSession.getAccount();
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
            this.context.sendTargetText(9, this.context.dirtyRegion, text);
            this.context.dirtyRegion = -1;
        } else if (this.chatSession.mode == 38) {
            name = this.chatSession.getAccount();
            pass = this.chatSession.getPassword();
            this.context.sendNamePair(name, pass);
            this.chatSession = null;
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (this.chatSession.mode == 39) {
            String text = this.chatSession.getAccount();
            // The entered text must equal the hero's lock password exactly; on mismatch the lock
            // stays and an error message is shown.
            if (text.equals(GameEngine.getHero().getLockPassword())) {
                GameEngine.getHero().getBagItem(this.context.selectedIndex).locked = false;
                this.context.sendNamedCommand(this.context.selectedIndex, text);
            } else {
                // On a wrong password the session is kept, so the same dialog object remains in
                // chatSession.
                setInputState(0);
                this.context.showMessage("\u60a8\u8f93\u5165\u7684\u5b89\u5168\u9501\u5bc6\u7801\u6709\u8bef\uff01");
            }
            DisplayManager.getInstance(this.midlet).setCurrent(this);
        } else if (this.chatSession.mode == 40) {
            String text = this.chatSession.getAccount();
            if (text.equals(GameEngine.getHero().getLockPassword())) {
                GameEngine.getHero().getBagSlot(this.context.selectedIndex).lockEnabled = false;
                this.context.sendTextCommand(this.context.selectedIndex, text);
            } else {
                setInputState(0);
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

    /**
     * Code 2 means connected: the request sent depends on gameState. Codes 0, 3 and 4 report a
     * lost or absent connection, 100 a server error, and 5 reconnects to the saved server.
     */
    public synchronized void handleNetworkEvent(int code) {
        if (code == 2) {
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
                    sendHandByCj(MainCanvas.itemHeight);
                    sendRegister();
                }
                this.isNetConnected = true;
            } else if (this.gameState == 18) {
                if (MainCanvas.isQQHall) {
                    Tools.logDebug("error , tencent can't regist----");
                } else {
                    sendHandByCj(MainCanvas.itemHeight);
                    sendQuickReg();
                }
                this.isNetConnected = true;
            } else if (this.gameState == 14) {
                Tools.logDebug("Maincanvas , will reqLogin -----");
                selectHeroByName();
                sendLoginByState();
                Tools.logDebug("Maincanvas , will reqLogin 2-----");
            } else if (this.gameState == 15) {
                sendHandByCj(MainCanvas.itemHeight);
                this.isNetConnected = true;
                requestServerList();
            } else if (this.gameState == 16) {
                sendHandByCj(MainCanvas.itemHeight);
                this.isNetConnected = true;
                sendGuest();
            } else if (this.gameState == 17) {
                selectHeroByName();
                sendGuest2();
            } else if (this.gameState == 11) {
                selectHeroByName();
                sendLoginByState();
            } else if (this.gameState == 13) {
                selectHeroByName();
                sendLoginByState();
            } else if (this.gameState == 1) {
                sendHandByCj(MainCanvas.itemHeight);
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
            this.dialogStep = 7;
            MessageDialog.getInstance().showOptions("\u9519\u8bef", null, "\u7f51\u7edc\u8fde\u63a5\u5df2\u4e2d\u65ad!", null);
        } else if (code == 0) {
            this.dialogStep = 7;
            Tools.logDebug("--error \u7f51\u7edc\u8fde\u63a5\u5df2\u4e2d\u65ad");
            this.gameState = 1;
            this.idleCounter = 0;
            MessageDialog.getInstance().showOptions("\u9519\u8bef", null, "\u7f51\u7edc\u8fde\u63a5\u5df2\u4e2d\u65ad!", null);
        } else if (code == 100) {
            this.dialogStep = 100;
            Tools.logDebug("ERROR , \u9519\u8bef\u4ee3\u7801100");
            MessageDialog.getInstance().showOptions("\u9519\u8bef", null, "\u9519\u8bef\u4ee3\u7801100", null);
        } else if (code == 4) {
            this.dialogStep = 8;
            Tools.logDebug("ERROR , \u8bf7\u8fde\u63a5\u7f51\u7edc!");
            resetToTitle();
            // With canEnter set the error offers a re-login choice; otherwise it is a plain
            // notice.
            if (this.canEnter) {
                MessageDialog.getInstance().showOptions("\u9519\u8bef", null, new String[]{"\u91cd\u65b0\u767b\u5f55", "\u53d6\u6d88"}, "\u8bf7\u8fde\u63a5\u7f51\u7edc!", null);
            } else {
                MessageDialog.getInstance().showOptions("\u9519\u8bef", null, "\u8bf7\u8fde\u63a5\u7f51\u7edc!", null);
            }
        } else if (code == 5) {
            resetToTitle();
            connectToSavedServer();
        }
    }

    /**
     * Fills slots 0 to 9 of the 16-entry key code table; slots 10 to 15 stay 0.
     */
    public void initKeyMap() {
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
        this.connection.sendPacket(4, GameEngine.sendBuffer, 5);
    }

    public void exitGame() {
        this.gameState = -2;
        this.midlet.checkResources();
    }

    /**
     * Packet 118 with a single 4-byte value.
     */
    public void sendServerList(int value) {
        Tools.writeInt(GameEngine.sendBuffer, 0, value);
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
        this.connection.sendPacket(120, GameEngine.sendBuffer, 4);
    }

    public void startRenderThread() {
        this.renderLoopActive = true;
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    /**
     * Replaces any existing connection before dialing; the old client is stopped first so two
     * never run at once.
     */
    public void beginLogin(int index) {
        resetLoginState();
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
     * Fixed-rate loop: input edges, state, logic, then drawing, padded with sleep to frameDelay
     * (50 ms, about 20 frames per second).
     */
    @Override
    public void run() {
        while (this.renderLoopActive) {
            long startMillis = System.currentTimeMillis();
            updateKeyEdge();
            updateState();
            this.frameDirty = false;
            tickLogic();
            renderFrame();
            long elapsed = System.currentTimeMillis() - startMillis;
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
        if (!MainCanvas.titleStyle3GShort) {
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
        if (!MainCanvas.titleStyle3GShort) {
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
        if (!MainCanvas.isQQHall && !MainCanvas.accountLoginMode && !MainCanvas.contactCsMode && !MainCanvas.contactDetail && !MainCanvas.platformLogin && !MainCanvas.emptyLoginMode) {
            coverStartImage = Tools.loadVipImage("/res/pic/coverStart.png");
            this.avatarLayer = Tools.loadVipImage("/res/pic/titleInput.png");
        } else {
            coverStartImage = Tools.loadVipImage("/res/pic/coverStartTx.png");
            this.avatarLayer = null;
        }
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
            MainCanvas.dialogImage = Tools.loadVipImage("/res/pic/frame_hollow.png");
        } else {
            MainCanvas.dialogImage = Tools.loadVipImage("/res/pic/frame.png");
        }
        if (this.bgImage == null) {
            this.bgImage = Tools.loadVipImage("/res/pic/wait.png");
        }
        if (this.checkImage == null) {
            this.checkImage = loadFrameImage("frame3");
        }
        if (this.arrowImage3 == null) {
            this.arrowImage3 = loadFrameImage("frame8");
        }
        if (this.dialogImage2 == null) {
            this.dialogImage2 = loadFrameImage("frame2");
        }
        if (this.arrowImage == null) {
            this.arrowImage = Tools.loadVipImage("/res/pic/arrow.png");
        }
        if (MainCanvas.layoutMode == 1 && this.arrowImage2 == null) {
            this.arrowImage2 = Tools.loadVipImage("/res/pic/arrow2.png");
        }
        if (this.buttonImages == null) {
            this.buttonImages = new Picture[8];
        }
        // Moves the last click far off-screen so no stale tap hits a title button.
        TouchKeyView.clickX = -1000;
        TouchKeyView.clickY = -1000;
        initLayout();
        // 3G title styles pick layout 2 if a user name is saved, else layout 1; initLayout runs
        // first and these override its values.
        if (MainCanvas.titleStyle3G || MainCanvas.titleStyle3GShort) {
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
        this.hasMenu = false;
        this.connThread = null;
    }

}
