package unnamed;
import android.os.Message;

import util.MainMidlet;

public class MainCanvas extends GameEngine implements BattleRenderer, SlotDrawer, Runnable {

    public static int itemHeight;
    public static boolean accountEnabled;
    public static boolean accountLoginMode;
    public static boolean contactDetail;
    public static boolean contactCsMode;
    public static boolean secondaryLoginMode;
    public static boolean tertiaryLoginMode;
    public static boolean testLoginMode;
    public static boolean emptyLoginMode;
    public static boolean extraFeatureFlag;
    public static int offsetX;
    public static int offsetY;
    public static String channelCode = "MDN73";
    public static byte channelId = 1;
    private static byte buttonRowY = 110;
    public static boolean isWideScreen = false;
    public static byte layoutMode = 0;
    public static boolean isQQHall = false;
    public static boolean isQQHallLogo = false;
    public static boolean loginPending = false;
    public static String accountName = "";
    public static String accountName2 = "";
    public static String accountPass = "";
    public static String accountPassword = "";
    public static String accountLoginName = "";
    public static String accountLoginPassword = "";
    public static String mdnLoginName = "";
    public static String mdnLoginPassword = "";
    public static String avatarName = "";
    public static String avatarUrl = "";
    public static String testLoginPassword = "";
    public static String emptyLoginName = "";
    public static String emptyLoginPassword = "";
    public static String chatText = "";
    public static int panelWidth = 380;
    public static int panelHeight = 145;
    public static int buttonWidth = 510;
    public static int buttonHeight = 35;
    public static String lastMessage = "";
    public static boolean autoLogin2 = false;
    static int iconGap = 7;
    public RmsStore account;
    public int lineCount;
    public int createStep;
    public int loginMinute;
    public TextEntry[] serverList;
    public byte gameState;
    boolean isNetConnected;
    public InputDialog chatSession;
    public int[] actionCodes;
    private int idleCounter;
    private byte roleIndex;
    private byte headIndex;
    private byte genderIndex;
    private String createdRoleName;
    private int heartBeatCounter;
    NetClient loginConnection;
    private NetClient connection;
    private int dialogStep;
    private boolean pendingRequestFlag;
    private byte charSlot;
    private int loginStep;
    private int listOffset;
    private Picture buttonLayer;
    private Picture buttonImage2;
    private int boxWidth;
    private int boxHeight;
    private int closeW;
    private int closeH;
    private int btnX;
    private int btnY;
    private boolean enterGameAfterLogin;
    private boolean canEnter;
    private ListLine actionTable;
    private ListLine buttonPanel;
    private int startX;
    private int startY;
    private int frameX;
    private int buttonW;
    private int buttonH;
    private int iconX;
    private int iconY;
    private int iconStep;
    private int leftX;
    private int leftY;
    private int leftW;
    private int leftH;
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
    public String charName = "";
    public String charInfo = "";
    private byte iconSpacing = 2;
    public MainMidlet midlet;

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
        } else if (testLoginMode) {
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
            Util.writeShort(GameEngine.sendBuffer, pos1, buttonRowY);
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
        connection.sendPacket(1, GameEngine.sendBuffer, pos1 + 1);
        Tools.logDebug("<MainCanvas>reqLogin");
    }

    /**
     * Test login: the account is the fixed string "test". Unlike the other variants, it appends
     * two more length-prefixed strings after the iconSpacing byte.
     */
    private void sendTestLogin() {
        String testAccount = "test";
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
        PacketBuffer.sendBuffer[pos1++] = iconSpacing;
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

    private void requestServerList() {
        Tools.logDebug("<MainCanvas>reqListServer:");
        // Opcode 103 carries no payload, so a null buffer with length 0 is passed. It goes over
        // loginConnection, not connection.
        loginConnection.sendPacket(103, null, 0);
    }

    private void sendRefreshMessage() {
        // Bit 0x40000 of heroState gates the request. Message 14 is posted to the midlet's handler
        // only when that bit is set.
        if ((heroState & 0x40000) != 0) {
            Message message = midlet.getHandler().obtainMessage(14);
            midlet.getHandler().sendMessage(message);
        }
    }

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
                        if (contactCsMode) {
                            midlet.contactCsOption();
                        } else if (!secondaryLoginMode && !tertiaryLoginMode && emptyLoginMode) {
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
                stopRenderThread();
            }
            // The two account input buttons appear only in the default login mode, when no
            // alternative login flag is set. The second button opens the same dialog with mode 1.
            if (!isQQHall && !accountLoginMode && !contactCsMode && !contactDetail && !testLoginMode && !emptyLoginMode) {
                if (hitTest(startX, startY, buttonW, buttonH, true)) {
                    chatSession = new InputDialog(this, 3);
                    chatSession.setAccount(accountId);
                    chatSession.setPassword(password);
                    DisplayManager.getInstance(midlet).setCurrent(chatSession);
                }
                if (hitTest(startX, frameX, buttonW, buttonH, true)) {
                    chatSession = new InputDialog(this, 3);
                    chatSession.setAccount(accountId);
                    chatSession.setPassword(password);
                    chatSession.setMode(1);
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
            if (GameEngine.consumeTap(leftX, leftY, leftW, leftH)) {
                Tools.logDebug("touched start button!!!");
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
            if (GameEngine.consumeTap(boxWidth, boxHeight, closeW + 6, closeH + 4)) {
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
                        chatSession.setMode(-1);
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
            if (GameEngine.consumeTap(leftX, leftY, leftW, leftH)) {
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
        gameState = 16;
        showWaitMessage("正在进入游戏,请稍候...");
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
        clearTouchState();
        // Rows are rounded up, so an odd count still gets a row for the last server. For example,
        // 15 servers make 8 rows.
        int pairCount = (serverList.length + 1) / 2;
        // The scroll menu is consulted only when there are more rows than the iconGap visible
        // rows. Types 3, 4 and 11 all set a new listOffset.
        if (iconGap < pairCount) {
            ClickResult result = PetMenu.getInstance().onTouch(heroState);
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
            if (loginMode == 0 || loginMode == 1) {
                beginLogin((byte) idleCounter);
            }
        } else if ((heroState & 0x40000) != 0) {
            gameState = 1;
            idleCounter = 0;
        }
    }

    private void handleScrollKeys() {
        clearTouchState();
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

    private void handleBackKeys() {
        clearTouchState();
        if ((heroState & 0x20000) != 0 || (heroState & 0x10000) != 0 || (heroState & 0x40000) != 0) {
            gameState = 1;
        }
    }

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
        clearTouchState();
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
                        showWaitMessage("角色创建中...，成功后将进入魔与道的仙侠世界中");
                    } else {
                        showWaitMessage("角色创建中...，成功后将进入仙魔奇侠的世界中");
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
                Tools.scrollCount = 0;
            } else if (result.type == 1) {
                // Back returns to state 10 and restores the selection to charSlot.
                gameState = 10;
                idleCounter = charSlot;
            } else if (result.type == 8) {
                chatSession = new InputDialog(this, 5);
                chatSession.setAccount(createdRoleName);
                DisplayManager.getInstance(midlet).setCurrent(chatSession);
            }
            switch (execType) {
                case 0:
                    Tools.logDebug("main canvas execType = 0");
                    break;
                case 11:
                    playCursorSound();
                    // roleIndex wraps within 1 to 5: stepping down from 1 gives 5, and stepping up
                    // from 5 gives 1.
                    if (roleIndex > 1) {
                        roleIndex--;
                    } else {
                        roleIndex = 5;
                    }
                    break;
                case 21:
                    playCursorSound();
                    if (roleIndex < 5) {
                        roleIndex++;
                    } else {
                        roleIndex = 1;
                    }
                    break;
                case 12:
                case 22:
                    playCursorSound();
                    // Gender toggles between 0 and 1, since delta is always 1.
                    genderIndex = (byte) ((genderIndex != 0) ? 0 : delta);
                    break;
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

    private void resetToStateTen() {
        gameState = 10;
    }
}
