package unnamed;

import android.graphics.Matrix;

import util.MainMidlet;

/**
 * Login/title screen canvas. It drives a state machine on gameState, turns raw key codes into bit
 * flags in keyState, routes incoming packets by message id, and draws list items for the title,
 * role-creation and role-select screens.
 */
public class MainCanvas extends TouchKeyView implements BattleRenderer, SlotDrawer, Runnable {
    public static int itemHeight;
    public static boolean flagN;
    public static boolean flagO;
    public static boolean flagP;
    public static boolean emptyLoginMode;
    public static boolean flagBa;
    public static boolean autoLoginFlag;
    private static boolean pointerPending;
    private static boolean pointerReleased;
    private static boolean pointerDragged;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean useScaledBackground;
    public static float backgroundScaleX;
    public static float backgroundScaleY;
    public static String clientVersion = "2.12";
    public static boolean isWideScreen = false;
    public static byte phaseByte = 0;
    public static byte layoutMode = 0;
    public static boolean isQQHall = false;
    public static boolean isQQHallLogo = false;
    public static String accountEmail = "";
    public static boolean autoLogin = false;
    public static String accountLoginName = "";
    public static String accountLoginPassword = "";
    public static String mdnLoginName = "";
    public static String avatarUrl = "";
    public static String chatText = "";
    public static int panelWidth = 380;
    public static int panelHeight = 145;
    public static int buttonHeight = 35;
    public static String lastMessage = "";
    public static boolean autoLogin2 = false;
    public long lastInputTime;
    public RmsStore account;
    public int lineCount;
    public int createStep;
    public long startTime;
    public byte gameState;
    public long lastTickTime;
    boolean isNetConnected;
    public int[] actionCodes;
    private int idleCounter;
    Picture backgroundImage2;
    PetMenu gameHandler;
    ButtonGroup pointerHandler;
    int heroY;
    int heroRowWidth;
    int panelBaseY;
    private byte roleIndex;
    private byte headIndex;
    private byte genderIndex;
    private long createStartTime;
    private int heartBeatCounter;
    private int heartbeatValue;
    NetClient loginConnection;
    private NetClient connection;
    private GameEngine context;
    private pressImage feedbackForm;
    private int dialogStep;
    private boolean touchHit;
    private Picture titleImage;
    private Picture buttonImage;
    private Picture buttonLayer;
    private Picture cursorImage;
    private Picture coverStartImage;
    private Picture buttonImage2;
    private Picture[] buttonImages;
    private Animation[] heroSlots;
    private Animation[] listSlots;
    private Animation[] effectAnims;
    private Animation panelAnim;
    private Matrix backgroundMatrix;
    private boolean isFirstFrame = false;
    protected int keyState = 0;
    public int heroState = 0;
    public String accountId = "";
    public String password = "";
    public String selectedName = "";
    public int[] keyCodes = new int[16];
    public String charName = "";
    public String charInfo = "";
    private WeaponSprite[] charSlots = null;
    private int playerCount = 0;
    boolean canNavigate = true;
    boolean hasInput = false;
    private final String[] regionNames = {"\u5357\u5929\u95e8", "\u9b3c\u738b\u5be8", "\u6c34\u6676\u5bab", "\u706b\u7130\u5c71",
            "\u9ed1\u98ce\u6d1e"};
    private int animFrame = 0;
    private int touchX2 = -1;
    private int touchY2 = -1;
    public MainMidlet midlet;


    /**
     * Called once per frame. The heartbeat count only runs once isFirstFrame is set, and every
     * reset path clears that flag, so no heartbeats are sent from the title screen.
     */
    public synchronized void update() {
        // count ticks until the next heartbeat is due
        if (this.isFirstFrame) {
            this.heartBeatCounter++;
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
                this.handleListSelection();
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
                this.goMainMenu();
                return;
            }
            case 6: {
                this.handleCreateRole();
                return;
            }
            case 7: {
                this.handleBackKeys();
                return;
            }
            case 10: {
                this.handleRoleSelect();
                return;
            }
            case 11: {
                this.updateKeyState();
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
                this.updateKeyState();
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
                this.updateKeyState();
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
                this.updateKeyState();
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
                            for (int n = 0; n < this.playerCount; ++n) {
                                if (this.charSlots[n] != null) {
                                    this.charSlots[n].waitTime = 0;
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
                this.updateKeyState();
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
                            for (int n = 0; n < this.playerCount; ++n) {
                                if (this.charSlots[n] != null) {
                                    this.charSlots[n].waitTime = 0;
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
            // call updateKeyState first and has no timeout.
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
                this.midlet.tickEngine();
                return;
            }
            case 25: {
                this.context.updateByState();
                return;
            }
            default: {}
        }
    }
    
    @Override
    public void onKeyDown(final int n) {
        // Arrow codes -1 to -4 replace keyState outright, which drops any keys already held. All
        // other codes OR in their own bit, so several keys can be held at once. For example, code
        // 7 then code -6 gives 0x1 | 0x20000.
        this.hasInput = true;
        this.lastInputTime = System.currentTimeMillis();
        if (n == 7) {
            this.keyState |= 0x1;
        }
        else if (n == 8) {
            this.keyState |= 0x2;
        }
        else if (n == 9) {
            this.keyState |= 0x4;
        }
        else if (n == 10) {
            this.keyState |= 0x8;
        }
        else if (n == 11) {
            this.keyState |= 0x10;
        }
        else if (n == 12) {
            this.keyState |= 0x20;
        }
        else if (n == 13) {
            this.keyState |= 0x40;
        }
        else if (n == 14) {
            this.keyState |= 0x80;
        }
        else if (n == 15) {
            this.keyState |= 0x100;
        }
        else if (n == 16) {
            this.keyState |= 0x200;
        }
        else if (n == 17) {
            this.keyState |= 0x400;
        }
        else if (n == 18) {
            this.keyState |= 0x800;
        }
        else if (n == -1) {
            this.keyState = 4096;
        }
        else if (n == -2) {
            this.keyState = 32768;
        }
        else if (n == -3) {
            this.keyState = 8192;
        }
        else if (n == -4) {
            this.keyState = 16384;
        }
        else if (n == -6) {
            this.keyState |= 0x20000;
        }
        else if (n == -7) {
            this.keyState |= 0x40000;
        }
        else if (n == -5) {
            this.keyState |= 0x10000;
        }
    }
    
    @Override
    public void onPointerMove(final int touchX2, final int touchY2) {
        this.touchX2 = touchX2;
        this.touchY2 = touchY2;
        MainCanvas.pointerPending = true;
        MainCanvas.pointerReleased = false;
        MainCanvas.pointerDragged = false;
        if (this.gameHandler != null) {
            this.gameHandler.saveOffset(this.touchY2);
        }
        if (this.pointerHandler != null) {
            this.pointerHandler.onPress(this.touchX2, this.touchY2);
        }
    }
    
    /**
     * Hit-tests two areas that share y, width and height and differ only in x (n and n5). Each hit
     * consumes the stored touch point, so the second test can only match if the first one missed.
     * A hit replaces heroState with a single key bit: 0x20000 for the first area, 0x40000 for the
     * second.
     */
    public void checkTouchArea(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (this.hitTest(n, n2, n3, n4, false)) {
            this.heroState = 131072;
        }
        if (this.hitTest(n5, n2, n3, n4, false)) {
            this.heroState = 262144;
        }
    }
    
    public void startChat(final int n, final String s) {
        this.feedbackForm = new pressImage(this, n, s);
        DisplayManager.getInstance(this.midlet).setCurrent(this.feedbackForm);
    }
    
    public void sendRequest(final int n, final String s, final boolean b, final int n2, final boolean b2, final int n3) {
        this.context.friendPanel.request(n, s, b, n2, b2, n3);
    }
    
    /**
     * Packet dispatch by message id. n2 is passed through to PacketReader together with the
     * buffer. Ids that are not handled here go to the game context, or are dropped if no context
     * exists yet.
     */
    public synchronized void handlePacket(final int n, final byte[] array, final int n2) {
        final PacketReader packetReader = new PacketReader(array, n2);
        switch (n) {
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
                this.onResourceReceived(array, n2);
                break;
            }
            default: {
                if (this.context != null) {
                    this.context.handlePacket(n, packetReader);
                }
                break;
            }
        }
    }
    
    /**
     * A null argument is ignored, so an existing handler is never cleared through this method.
     * setPointerHandler(null) clears only the list box.
     */
    public void setHandler(final PetMenu gameHandler) {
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
    public void drawRoleSlots(final CanvasGraphics canvasGraphics, final int n, final int n2) {
        int n3;
        if (this.genderIndex == 0) {
            n3 = this.roleIndex - 1;
        }
        else {
            n3 = this.roleIndex + 4;
        }
        final int n4 = (this.roleIndex - 1) * 2;
        final int n5 = (this.animFrame > 30 ? 1 : 0) + n4;
        this.panelAnim.drawFrame(canvasGraphics, 0, n, n2, true, 0);
        this.heroSlots[n3].draw(canvasGraphics, n, n2, 0);
        this.listSlots[n3].draw(canvasGraphics, n, n2, 0);
        if (!this.effectAnims[n5].isFinished()) {
            this.effectAnims[n5].draw(canvasGraphics, n - 61, n2, 0);
        }
        if (this.heroSlots[n3].isFinished()) {
            this.heroSlots[n3].setSequence(0);
            this.listSlots[n3].setSequence(0);
        }
        // The effect restarts at the frame limit in each half of the 60-frame cycle. animFrame
        // wraps from 60 back to 0, so limits outside 0..29 never fire in the first half.
        if (this.animFrame == this.getFrameLimit() || this.animFrame == this.getFrameLimit() + 30) {
            this.effectAnims[n5].resetSequence(0);
            this.effectAnims[n5].setLooping(false);
            this.effectAnims[n5].setEnabled(true);
        }
        ++this.animFrame;
        // At frames 30 and 60, both layers play sequence 2 once. When it finishes, the check above
        // sets them back to sequence 0.
        if (this.animFrame == 30 || this.animFrame == 60) {
            if (this.animFrame == 60) {
                this.animFrame = 0;
            }
            this.heroSlots[n3].setSequence(2);
            this.heroSlots[n3].setLooping(false);
            this.listSlots[n3].setSequence(2);
            this.listSlots[n3].setLooping(false);
        }
    }
    
    @Override
    public void drawFocusedItem(final CanvasGraphics canvasGraphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (this.gameState == 1 || this.gameState == 18) {
            Tools.clearScreen(canvasGraphics);
            if (MainCanvas.layoutMode == 0) {
                // Layout 0 uses 41 px rows and layout 1 uses 29 px rows. The title row offset is
                // actionCodes[n] times the row height; for example, action 2 in layout 0 starts at
                // y 82.
                Tools.drawImageRegion(canvasGraphics, this.buttonImage, 0, 41, 127, 41, n2 - 8, n3);
                Tools.drawImageRegion(canvasGraphics, this.titleImage, 0, this.actionCodes[n] * 41, 94, 41, n2 - 8, n3);
            }
            else if (MainCanvas.layoutMode == 1) {
                Tools.drawImageRegion(canvasGraphics, this.buttonImage, 0, 0, 88, 29, n2 - 6, n3);
                Tools.drawImageRegion(canvasGraphics, this.titleImage, 0, this.actionCodes[n] * 29, 71, 29, n2 - 6, n3);
            }
        }
        else if (this.gameState == 6) {
            canvasGraphics.setClipRect(0, 0, GameConfig.activeCount, GameConfig.baseLevel);
            this.drawStatePanel(canvasGraphics, n2, n3, this.panelBaseY, n6);
        }
        else if (this.gameState == 10) {
            this.drawSmallPanel(canvasGraphics, n2, n3, 130, 169);
        }
        else if (this.gameState == 4) {
            this.drawStatePanel(canvasGraphics, n2, n3, this.heroRowWidth, 20);
        }
    }
    
    @Override
    public void drawFocusedItemIn(final CanvasGraphics canvasGraphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final ButtonGroup list) {
        if (this.gameState == 6) {
            canvasGraphics.setClipRect(0, 0, GameConfig.activeCount, GameConfig.baseLevel);
            this.drawSubPanel(canvasGraphics, n2, n3, this.panelBaseY, n6);
        }
    }
    
    @Override
    public void draw(final CanvasGraphics canvasGraphics, final int n, short n2, short n3, final short n4) {
        Tools.clearScreen(canvasGraphics);
        if (this.gameState == 6) {
            if (n == 101) {
                this.drawRoleSlots(canvasGraphics, n2 + 100, n3 + 140);
            }
            else if (n == 102) {
                fillBar(canvasGraphics, 14923881, Tools.rowGap + 2, n2, n3, n4, Tools.cellSize);
                canvasGraphics.setColor(0);
                final short n5 = (short)(n3 + Tools.offsetX);
                canvasGraphics.drawString("\u804c\u4e1a\u4ecb\u7ecd:", n2, n5, 20);
                final short n6 = (short)(n5 + Tools.cellSize);
                // sectDescriptions and regionNames are indexed by roleIndex-1, so roleIndex must
                // be in 1..5 for regionNames.
                Tools.drawWrappedLines(canvasGraphics, MainCanvas.sectDescriptions[this.roleIndex - 1], n2, n6, n4, 0, Tools.cellSize);
            }
            else if (n == 103) {
                canvasGraphics.setColor(0);
                canvasGraphics.drawString(this.regionNames[this.roleIndex - 1], n2, n3, n4);
            }
            else if (n == 104) {
                canvasGraphics.setColor(0);
                if (this.genderIndex == 0) {
                    canvasGraphics.drawString("\u7537", n2, n3, n4);
                }
                else {
                    canvasGraphics.drawString("\u5973", n2, n3, n4);
                }
            }
            else if (n == 105 && this.headIndex > 0) {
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
                if (this.buttonImages[headIndex - 1] == null) {
                    this.buttonImages[headIndex - 1] = Tools.loadVipImage("/res/pic/head" + headIndex + ".png");
                }
                canvasGraphics.drawImage(this.buttonImages[headIndex - 1], n2, n3, n4);
            }
        }
        else if (this.gameState == 10) {
            // charSlots[idleCounter] is read only when playerCount > 0. Item ids 108 and 109, the
            // empty-list hints, are drawn only when that test fails.
            if (this.playerCount > 0 && this.charSlots[this.idleCounter] != null) {
                canvasGraphics.setColor(0);
                if (n >= 101 && n <= 104) {
                    getInstance().drawInputBox(canvasGraphics, n2, n3, n4, 20);
                    n2 += 10;
                    n3 += 5;
                    if (n == 101) {
                        canvasGraphics.drawString(this.charSlots[this.idleCounter].name, n2, n3, 20);
                    }
                    else if (n == 102) {
                        canvasGraphics.drawString(Integer.toString(this.charSlots[this.idleCounter].id), n2, n3, 20);
                    }
                    else if (n == 103) {
                        canvasGraphics.drawString(Integer.toString(this.charSlots[this.idleCounter].level), n2, n3, 20);
                    }
                    else if (n == 104) {
                        // damage is used 1-based as an index into elementNames.
                        canvasGraphics.drawString(GameConfig.elementNames[this.charSlots[this.idleCounter].damage - 1], n2, n3, 20);
                    }
                }
                else if (n != 107) {
                    if (n == 110) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.drawString("\u540d \u79f0", n2, n3, 20);
                    }
                    else if (n == 111) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.drawString("\u7b49 \u7ea7", n2, n3, 20);
                    }
                    else if (n == 112) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.drawString("ID\u53f7", n2, n3, 20);
                    }
                    else if (n == 113) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.drawString("\u5c5e \u76f8", n2, n3, 20);
                    }
                }
            }
            else if (n == 108) {
                Tools.drawWrappedLines(canvasGraphics, "\u521b\u5efa\u65b0\u89d2\u8272,\u60a8\u53ef\u4ee5\u81ea\u7531\u8bbe\u5b9a\u540d\u5b57,\u5934\u50cf,\u4e94\u884c\u3002", n2, n3, GameConfig.activeCount - 26, 0, Tools.getFontHeight() + 2);
            }
            else if (n == 109) {
                canvasGraphics.drawString("\u6309\u952e\u8fdb\u5165\u8bbe\u5b9a\u754c\u9762", n2, n3, 20);
            }
            if (n == 105) {
                this.drawHeaderLabels(canvasGraphics, n2, n3);
            }
            if (n == 106) {
                this.drawFooterLabels(canvasGraphics, n2, n3);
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
    
    public void openUrl(final String s) {
        try {
            this.midlet.openLink(s);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void login(final String s, final String s2) {
        DisplayManager.getInstance(this.midlet).setCurrent(this);
        this.context.loginWith(s, s2);
    }
    
    /**
     * Inclusive bounds test against the last stored touch point. When b is false, a hit clears the
     * point to -1, so one touch can trigger at most one consuming test. The touchHit field is only
     * ever set to true here, never back to false.
     */
    public boolean hitTest(final int n, final int n2, final int n3, final int n4, final boolean b) {
        boolean touchHit = true;
        if (this.touchX2 < n || this.touchX2 > n + n3 || this.touchY2 < n2 || this.touchY2 > n2 + n4) {
            touchHit = false;
        }
        else {
            if (!b) {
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
            this.gameState = 19;
        }
    }
    
    public void goMainMenu() {
        // autoLogin2 is set only when the stored account level is exactly 1.
        MainCanvas.autoLogin2 = (this.account.level == 1);
        this.gameState = 1;
        MainMidlet.playBgMusic(0);
    }

}
