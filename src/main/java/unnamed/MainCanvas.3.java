package unnamed;

import java.util.Calendar;

import util.MainMidlet;

// Members used here but declared elsewhere in this class:
//   public int findServerIndex(String name)
//   public void showStatus(String text)
//   public void tick()
//   void stopNetClient()
//   void createHero()
//   public synchronized void stopRenderThread()
//   public void initKeyMap()
//   public void goSplash()
//   public void goServerList()
//   private void sendHandByCk(int index)
//   public void sendServerList(int index)
//   public void sendRoleInfo(int index)
//   public void resetView()
public class MainCanvas extends TouchKeyView
        implements BattleRenderer, SlotDrawer, Runnable {
    public static int itemHeight;
    public static boolean accountEnabled;
    public static boolean isAltMode;
    public static boolean accountLoginMode;
    public static boolean contactDetail;
    public static boolean contactCsMode;
    public static boolean contactWebMode;
    public static boolean flagN;
    public static boolean flagO;
    public static boolean flagP;
    public static boolean emptyLoginMode;
    public static String[] serverNames;
    public static byte accountType;
    public static boolean flagBa;
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int cursorY;
    private static int frameDelay = 50;
    private static byte buttonRowY = 110;
    public static String itemSplit = "";
    public static boolean isWideScreen = false;
    public static byte phaseByte = 0;
    public static byte layoutMode = 0;
    public static boolean isQQHall = false;
    public static String savedName = "";
    public static String accountLoginPassword = "";
    public static String mdnLoginName = "";
    public static String mdnLoginPassword = "";
    public static String avatarName = "";
    public static int panelWidth = 380;
    public static int panelHeight = 145;
    public static int buttonWidth = 510;
    public static int buttonHeight = 35;
    public static boolean autoLogin2 = false;
    static int iconGap = 7;
    public RmsStore account;
    public int loginHour;
    public int loginMinute;
    public long startTime;
    public ServerInfo[] serverList;
    public int pageIndex;
    public byte gameState;
    public long lastTickTime;
    public Picture bgImage2;
    int btnHeight;
    public boolean connecting;
    public int[] actionCodes;
    private int idleCounter;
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
    private long createStartTime;
    private boolean connectPending;
    private NetClient connection;
    private int dialogStep;
    private boolean effectShown;
    private int listOffset;
    private Picture bgImage3;
    private Picture titleImage;
    private Picture buttonImage;
    private Picture frameLayer;
    private Picture avatarLayer;
    private Picture brandTitleImage;
    private Picture downloadTitleImage;
    private Picture downloadHookImage;
    private Picture cursorImage;
    private Picture coverStartImage;
    private Picture buttonImage2;
    private Picture arrowImage2;
    private Picture arrowImage3;
    private Picture checkImage;
    private Picture dialogImage2;
    private Picture[] buttonImages;
    private Animation[] heroSlots;
    private Animation[] listSlots;
    private Animation[] effectAnims;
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
    private byte lastHeroIndex;
    private ListLine actionTable;
    private ListLine buttonPanel;
    private ListLine userButtons;
    private int startY;
    private int startX;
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
    private boolean isFirstFrame = false;
    public int keyPrev = 0;
    public int heroState = 0;
    public byte loginMode = -1;
    public String accountId = "";
    public String password = "";
    public String selectedName = "";
    private boolean dataLoading = false;
    private WeaponSprite[] charSlots = null;
    private int playerCount = 0;
    boolean canNavigate = true;
    private byte iconSpacing = 2;
    public MainMidlet midlet;

    /**
     * Per-frame input step for the hero-select screen. Exactly one branch runs per frame, in
     * priority order: an open message dialog, then a pending version prompt, then a pending
     * connect, and only then normal slot and arrow handling.
     */
    private void update() {
        if (dialogStep > 0) {
            // While a message dialog is up, all keys go to it. Type 1 or 2 closes it, and
            // dialogStep becomes -1 so the later "dialogStep <= 0" checks let navigation run
            // again.
            InputResult result = MessageDialog.getInstance().resolveKey(heroState);
            if (result.type == 2 || result.type == 1) {
                dialogStep = -1;
            }
        } else if (hasVersionInfo) {
            onLoginStatus();
        } else if (connecting) {
            beginLogin();
        } else {
            tick();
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
                                charSlots[idleCounter].focusAt(8, 32);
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
                                charSlots[idleCounter].blur();
                            }
                            idleCounter--;
                            if (idleCounter < playerCount) {
                                charSlots[idleCounter].focusAt(8, 32);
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
                                charSlots[idleCounter].blur();
                            }
                            idleCounter++;
                            if (idleCounter < playerCount) {
                                charSlots[idleCounter].focusAt(8, 32);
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
                        if (idleCounter < playerCount && charSlots[idleCounter].heroId > 0) {
                            lastHeroIndex = (byte) idleCounter;
                            beginLogin();
                        } else {
                            Tools.logDebug("----canvas go create hero ");
                            createHero();
                        }
                        for (int index = 0; index < playerCount; index++) {
                            charSlots[index].focusTick = 0;
                        }
                    }
                } else if ((heroState & 0x40000) != 0) {
                    if (dialogStep > 0) {
                        dialogStep = 0;
                    } else {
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
                            int dialogX = GameConstants.activeCount - 110 - 9 + offsetX * 2;
                            // The popup is lifted by one lineHeight per entry so its bottom sits
                            // at dialogY. The menu has two entries when a hero is focused and one
                            // for an empty slot.
                            int popupY = dialogY - PopupManager.lineHeight * 2;
                            PopupManager.getInstance().show(dialogX, popupY,
                                    new String[]{title, "返回"}, false);
                        } else {
                            int dialogX = GameConstants.activeCount - 110 - 9 + offsetX * 2;
                            int popupY = dialogY - PopupManager.lineHeight;
                            PopupManager.getInstance().show(dialogX, popupY,
                                    new String[]{"返回"}, false);
                        }
                    }
                }
            } else {
                ClickResult result = PopupManager.getInstance().pollResult(heroState);
                if (result.type == 2) {
                    short option = PopupManager.getInstance().getChoice();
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
                        loadAccount();
                        canNavigate = true;
                    } else if (charSlots[idleCounter].deleteState == 0) {
                        // This requests deletion and marks the hero pending with deleteTime 168.
                        // The server call comes first, then the local state is updated.
                        sendServerList(charSlots[idleCounter].heroId);
                        charSlots[idleCounter].deleteState = 1;
                        charSlots[idleCounter].deleteTime = 168L;
                    } else {
                        // This cancels a pending deletion and clears the local countdown.
                        sendRoleInfo(charSlots[idleCounter].heroId);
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

        showStatus("读取数据中...");

        // selectedName is normalised to the server entry's own name, so it can be persisted later.
        selectedName = serverList[serverIndex].name;
        Tools.logDebug("MainCanvas beginLogin, name = " + selectedName);

        if (DisplayManager.getInstance(midlet).getCurrent() != this) {
            DisplayManager.getInstance(midlet).setCurrent(this);
        }

        // The network thread starts immediately only when connectPending is set, which init does.
        // Otherwise the NetClient is created but not started here.
        if (connectPending) {
            connection.start2();
        }
    }

    /**
     * Same as beginLogin but for a reconnect. It enters state 13, does not stop an existing
     * connection or reset createStartTime, and does not show the loading text.
     */
    private void beginReconnect() {
        int serverIndex = findServerIndex(selectedName);
        dataLoading = false;
        connection = new NetClient(this);

        if (isQQHall)
            connection.parseAddress(savedName);
        else
            connection.setAddress(serverList[serverIndex].text,
                    serverList[serverIndex].value);
        canNavigate = false;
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
    private void init() {
        initKeyMap();
        loadAccount();
        GameEngine.connection = this;
        // The shared send buffer is allocated once at 1024 bytes, and all outgoing packets must
        // fit in it.
        GameEngine.sendBuffer = new byte[1024];
        goSplash();
        // account.level 1 enables auto login.
        autoLogin2 = account.level == 1;
        accountId = account.userName;
        password = account.userPassword;
        iconSpacing = account.serverId;
        // When accounts are disabled, the saved serverId is ignored and the default of 2 is used.
        if (!accountEnabled)
            iconSpacing = 2;
        selectedName = account.userNick;
        connectPending = true;
        Calendar now = Calendar.getInstance();
        // Records the local time of login and the start timestamp for later elapsed-time checks.
        loginHour = now.get(Calendar.HOUR_OF_DAY);
        loginMinute = now.get(Calendar.MINUTE);
        startTime = System.currentTimeMillis();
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
            frameDelay = 80;
            buttonRowY = 110;
            if (isWideScreen) {
                // On wide screens the panel size is grown by the screen offsets. Note that width
                // uses offsetY and height uses offsetX.
                panelWidth = offsetY + 380;
                panelHeight = offsetX + 145;
                if (phaseByte == 0) {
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
            // The button sits 10 px from the right edge, minus half of
            // SoundPlayer.getRelativeIndex().
            btnX = screenWidth - 10 - (SoundPlayer.getRelativeIndex() >> 1);
            btnY = 10;
            selectRowHeight = 82;
            panelBaseY = 224;
            btnHeight = 43;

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
            cellWidth = 46;
            cellHeight = 135;
            cellGap = 41;

            leftW = 180;
            leftH = 47;
            leftX = 312;
            leftY = 322;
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
            closeW = 61;
            closeH = 32;
        } else if (layoutMode == 1) {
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
            btnX = screenWidth - 10 - (SoundPlayer.getRelativeIndex() >> 1);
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

        createHeroWidget = new InfoWidget(this, null, "/res/ui/widget_create_hero.xma");

        // The hero panel starts one row below selectY and shows three rows.
        buttonPanel = new ListLine(selectX, selectY + selectRowHeight, selectRowHeight, 3, 17, false, true);
        buttonPanel.setRenderer(this);

        menuWidget2 = new InfoWidget(this, null, "/res/ui/widget_select_hero.xma");

        userRegWidget = new InfoWidget(this, null, "/res/ui/widget_userreg.xma");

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

    private void refreshView() {
        resetView();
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
            sendHandByCk(serverList[i].level);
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
}
