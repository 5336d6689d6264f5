package unnamed;

import util.MainMidlet;

public class MainCanvas extends GameEngine implements BattleRenderer, SlotDrawer, Runnable {

    public static boolean showIconBar;

    public static boolean isWideScreen;

    public static boolean partnerLogin;

    public static boolean operatorLogin;

    public static boolean showBrandTitle;

    public static boolean accountEnabled;

    public static boolean accountLoginMode;

    /**
     * 黑底启动画面
     */
    public static boolean darkLogoMode;

    /**
     * 白底启动画面
     */
    public static boolean lightLogoMode;

    static MainCanvas instance;

    public static boolean extraModeEnabled;

    public static boolean altModeEnabled;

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

    /**
     * 渠道代码
     */
    public static String channelCode = "MDN73";

    public static byte channelId = (byte)1;

    /**
     * 客户端版本号
     */
    public static String clientVersion = "2.12";

    public static int clientBuild = 1;

    public static String launchParam = "";

    public static boolean offsetEnabled = false;

    public static byte phaseByte = (byte)0;

    public static byte layoutMode = (byte)0;

    public static boolean isQQHall = false;

    public static boolean isQQHallLogo = false;

    public static String avatarUrl = "";

    // 进度条位置与尺寸
    public static int progressBarY = 380;
    public static int progressBarX = 145;
    public static int progressBarWidth = 510;
    public static int progressBarHeight = 35;

    public static String lastMessage = "";
    public static boolean autoLogin2 = false;

    static int iconGap = 7;

    public RmsStore account;
    public int lineCount;
    public int loginMinute;
    public TextEntry[] serverList;
    public int pageIndex;
    public byte gameState;
    public Picture bgImage;
    Animation clickButton;
    private int idleCounter;
    private byte genderIndex;
    private int heartbeatValue;
    private GameScreen context;
    private int dialogStep;
    private byte charSlot;
    private int loginStep;
    private int listOffset;
    private Picture frameLayer;
    private Picture serverBoxImage;
    private Picture avatarLayer;
    private Picture brandTitleImage;
    private Picture downloadHookImage;
    private Picture iconCursorImage;
    private Picture buttonLayer;
    private Picture logoImage;
    private Picture leftButtonImage;
    private Picture rightButtonImage;
    private int boxX;
    private int boxY;
    private int rightX;
    private int rightY;
    private int rightW;
    private int rightH;
    private int btnX;
    private int btnY;
    private boolean hasVersionInfo;
    private boolean forcedUpdate;
    private String downloadUrl;
    private boolean enterGameAfterLogin;
    private boolean canEnter;
    private ListLine actionTable;
    private int inputX;
    private int accountY;
    private int passwordY;
    private int inputBoxX;
    private int inputBoxY;
    private int serverBoxX;
    private int serverBoxY;
    private int iconX;
    private int iconY;
    private int iconStep;
    private int hookX;
    private int hookY;
    private int effectX;
    private int effectY;
    private int leftX;
    private int leftY;
    private int leftW;
    private int leftH;
    private boolean isFirstFrame = false;
    public byte loginMode = -1;
    private boolean heartbeatReceived = false;
    public String accountId = "";
    public String password = "";
    public String selectedName = "";
    public String candidateName = "";
    private boolean dataLoading = false;
    public String charName = "";
    public String charInfo = "";
    private WeaponSprite[] charSlots = null;
    private int playerCount = 0;
    int clickX = -100;
    int clickY = -100;
    private byte iconSpacing = (byte)2;
    public MainMidlet midlet;

    /**
     * One frame: pageIndex counts frames, and the switch on gameState picks the screen to draw.
     * The click animation is drawn after every screen.
     */
    private synchronized void render2(CanvasGraphics g) {
        System.currentTimeMillis();
        this.pageIndex++;
        g.setFont(Tools.font);
        switch (this.gameState) {
            case -3:
                drawPlainScreen(g);
                break;
            case -2:
                drawUpdateScreen(g);
                break;
            case -1:
                drawVersionScreen(g);
                break;
            case 1:
            case 18:
                // The full screen is drawn when account mode is off or a user name is stored. The
                // lite screen, without input fields, is drawn when account mode is on but no name
                // is saved.
                if (!accountEnabled && !accountLoginMode) {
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
                drawRegisterScreen(g);
                break;
            case 5:
                // 启动画面
                if (isQQHall && isQQHallLogo) {
                    Tools.clearScreen(g);
                    g.drawImage(this.logoImage, 0, 0, 20);
                    break;
                }
                if (darkLogoMode) {
                    Tools.clearScreen(g);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(this.logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                    break;
                }
                if (lightLogoMode) {
                    Tools.clearScreen(g);
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(this.logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                }
                break;
            case 6:
                drawCreateCharScreen(g);
                break;
            case 7:
                drawServerSelect(g);
                break;
            case 10:
                drawCharSelectScreen(g);
                break;
            case 11:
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
                drawPlainScreen(g);
                if (this.dialogStep > 0) {
                    MessageDialog.getInstance().drawDialog(g);
                }
                break;
            case 16:
            case 17:
                drawPlainScreen(g);
                // These states show the dialog for any nonzero step, including negative ones. The
                // other states require a positive step.
                if (this.dialogStep != 0) {
                    MessageDialog.getInstance().drawDialog(g);
                }
                break;
            case 19:
                if (!accountEnabled && !accountLoginMode) {
                    drawMainScreen(g);
                } else if (!account.hasUserName()) {
                    drawMainScreenLite(g);
                } else {
                    drawMainScreen(g);
                }
                break;
            case 25:
                context.drawPanel(g);
                break;
            default:
                break;
        }
        Tools.clearScreen(g);
        drawClickButton(g);
        boolean debugEnabled = Tools.debugEnabled;
        g.setColor(0);
    }

    private void onCharCreateReply(PacketReader dataReader) {
        // Result byte 1 means success. Any other value is followed by an error message and then a
        // flag saying whether a suggested name comes next.
        if (dataReader.readByte() == 1) {
            dataReader.skipBytes(1);
            // The slot object is created lazily and reused if it already exists, so only its
            // fields are overwritten.
            if (this.charSlots[this.charSlot] == null) {
                this.charSlots[this.charSlot] = new WeaponSprite(this.context,
                        0);
            }
            this.charSlots[this.charSlot].charId = dataReader.readInt();
            this.charSlots[this.charSlot].charName = dataReader.readString();
            this.charSlots[this.charSlot].rank = dataReader.readByte();
            this.charSlots[this.charSlot].damage = dataReader.readByte();
            this.charSlots[this.charSlot].state = 1;
            // genderIndex 0 means male. Any other value marks the character female.
            this.charSlots[this.charSlot].female = this.genderIndex != 0;
            this.charSlots[this.charSlot].slotLimit = 8;
            // playerCount grows only on a successful create, never on a failure.
            this.playerCount++;
            setStatusText("读取数据中...");
            this.charSlots[this.charSlot].initAppearance();
            loadCharacter(this.charSlots[this.charSlot].charId);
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
        // pointerState 2 is a press: the animation restarts looping at the press point. State 1 is
        // a release: it stops looping at the release point. State 0 follows the move point.
        if (this.pointerState == 2) {
            this.clickButton.setSequence(0);
            this.clickButton.setLooping(true);
            this.clickButton.releaseAll();
            this.clickX = this.pressX;
            this.clickY = this.pressY;
        } else if (this.pointerState == 1) {
            this.clickX = this.releaseX;
            this.clickY = this.releaseY;
            this.clickButton.setLooping(false);
        } else if (this.pointerState == 0) {
            this.clickButton.setLooping(true);
            this.clickX = this.moveX;
            this.clickY = this.moveY;
        }
        this.clickButton.draw(g, this.clickX, this.clickY, 0);
    }

    public static void drawBox(CanvasGraphics g, int x, int y, int width, int height) {
        drawBorderedBox(g, x, y, width, height);
    }

    private void onLoginReply2(PacketReader dataReader) {
        // State is reset before the result byte is examined, so both the error and success paths
        // start from state ten.
        resetToStateTen();
        if (dataReader.readByte() == 0) {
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
                this.context = new GameScreen(this);
            }
            this.context.reset();
            this.gameState = 25;
            // Enter data must be read from the reply before any command is sent, since it consumes
            // the rest of this packet.
            this.context.readEnterData(dataReader);
            this.context.sendCommand((byte)19, 0);
            this.context.sendCommand((byte)20, 0);
            this.context.sendCommand((byte)25, 0);
            this.context.sendCommand((byte)22, 0);
            this.context.sendByteCommand((byte)90, (byte)1);
            // These flags are set last, once the game screen is fully primed.
            this.heartbeatReceived = true;
            this.isFirstFrame = true;
            this.canEnter = true;
        }
    }

    private void drawUpdateScreen(CanvasGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.width, GameConstants.height);
        drawScreenTitle(g, "更新资源", "", "");
        if (offsetEnabled) {
            Tools.drawWrappedLines(g, GameConstants.tipTexts[Tools.tipIndex], offsetX + 37, offsetY + 70,
                    GameConstants.width - 72, 16777215, 30);
        } else {
            Tools.drawWrappedLines(g, GameConstants.tipTexts[Tools.tipIndex], 37, 70,
                    GameConstants.width - 72, 16777215, 30);
        }
        int barX = progressBarX;
        int barY = progressBarY;
        int barWidth = progressBarWidth;
        // 进度条：先画底图，再画循环滚动的前景
        Tools.drawImageRegion(g, bgImage, 0, 0, barWidth, progressBarHeight, barX, barY);
        // The scrolling bar advances 8 pixels per frame and wraps at the bar width. With the
        // default width of 510 it wraps after 64 frames.
        lineCount += 8;
        if (lineCount >= barWidth) {
            lineCount = 0;
        }
        // The fill strip is read from y = progressBarHeight, and its width is lineCount.
        Util.drawImageRegion(g, bgImage, 0, progressBarHeight, lineCount, progressBarHeight, barX, barY);
        String string = this.charName;
        g.setColor(16777215);
        g.drawString(string, (screenWidth - Tools.getStringWidth(string)) / 2,
                barY + 3, 20);
        g.drawString(this.charInfo,
                (screenWidth - Tools.getStringWidth(this.charInfo)) / 2,
                barY + 3 + Tools.cellSize, 20);
    }

    public static void drawBorderedBox(CanvasGraphics g, int x, int y, int width, int height) {
        g.setClipRect(x, y, width, height);
        g.setColor(9203517);
        // The outline uses width - 1 and height - 1 so it stays inside the clip set just above.
        g.drawRect(x, y, width - 1, height - 1);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        Tools.clearScreen(g);
    }

    private void onVersionReply(PacketReader dataReader) {
        // Outside QQ hall the payload is not read at all and no dialog is shown.
        if (!isQQHall) {
            this.hasVersionInfo = false;
            return;
        }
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
        drawScreenTitle(g, "检查版本", "", "");
        Tools.drawWrappedLines(g, lastMessage, 37, 70, GameConstants.width - 72, 16777215, 30);
        int barX = progressBarX;
        int barY = progressBarY;
        int barWidth = progressBarWidth;
        // Same two-strip bar as on the update screen. lineCount is shared, so switching screens
        // continues the animation instead of restarting it.
        Util.drawImageRegion(g, bgImage, 0, 0, barWidth, progressBarHeight, barX, barY);
        lineCount += 8;
        if (lineCount >= barWidth) {
            lineCount = 0;
        }
        Tools.drawImageRegion(g, bgImage, 0, progressBarHeight, lineCount, progressBarHeight, barX, barY);
        String string = this.charName;
        g.setColor(16777215);
        g.drawString(string, (screenWidth - Tools.getStringWidth(string)) / 2,
                barY + 3, 20);
        g.drawString(this.charInfo,
                (screenWidth - Tools.getStringWidth(this.charInfo)) / 2,
                barY + 3 + Tools.cellSize, 20);
    }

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

    private void drawLoginScreen(CanvasGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.width, GameConstants.height);
        drawScreenTitle(g, "登录游戏", "", "取消");
        Tools.drawWrappedLines(g, lastMessage, 37, 70, GameConstants.width - 72, 16777215, 30);
        int barX = progressBarX;
        int barY = progressBarY;
        int barWidth = progressBarWidth;
        Tools.drawImageRegion(g, bgImage, 0, 0, barWidth, progressBarHeight, barX, barY);
        lineCount += 8;
        if (lineCount >= barWidth) {
            lineCount = 0;
        }
        Tools.drawImageRegion(g, bgImage, 0, progressBarHeight, lineCount, progressBarHeight, barX, barY);
        String str;
        // Until data loading starts, a fixed connecting label replaces charName.
        if (!this.dataLoading) {
            str = "连接中...";
        } else {
            str = this.charName;
        }
        g.setColor(16777215);
        g.drawString(str, (screenWidth - Tools.getStringWidth(str)) / 2, barY + 3, 20);
        g.drawString(this.charInfo, (screenWidth - Tools.getStringWidth(this.charInfo)) / 2, barY + 3 + Tools.cellSize, 20);
    }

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
            MessageBox
                    .getInstance()
                    .showOptions("成功", null, "您的角色将在7天后删除，7天内可取消删除角色。",
                            null);
        }
    }

    private void drawMainScreen(CanvasGraphics g) {
        Tools.clearScreen(g);
        Tools.drawImageAt(g, this.frameLayer, 0, 0);
        String str = "";
        g.setColor(16777215);
        // Account and password fields appear only when none of the hall, wide-screen, operator,
        // partner or logo modes is active.
        if (!isQQHall && !isWideScreen && !operatorLogin && !partnerLogin && !darkLogoMode && !lightLogoMode) {
            Tools.drawImageAt(g, this.avatarLayer, this.inputBoxX, this.inputBoxY);
            if (this.accountId != null) {
                g.drawString(this.accountId, this.inputX, this.accountY + 1, 20);
            }
            if (this.password != null) {
                // 密码以星号显示
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(str);
                for (int i = 0; i < this.password.length(); i++) {
                    stringBuffer.append("*");
                }
                str = stringBuffer.toString();
                g.drawString(str, this.inputX, 1 + this.passwordY, 20);
            }
        }
        Tools.clearScreen(g);
        Tools.drawImageAt(g, this.serverBoxImage, this.serverBoxX, this.serverBoxY);
        g.drawString(this.selectedName, this.boxX, this.boxY, 20);

        // Button images are vertical strips: the top half is the normal state and the lower half,
        // offset by the button height, is the pressed state.
        if (GameEngine.containsPress(this.leftX, this.leftY, this.leftW, this.leftH)) {
            Tools.drawImageRegion(g, this.leftButtonImage, 0,
                    this.leftH, this.leftW, this.leftH, this.leftX, this.leftY);
        } else {
            Tools.drawImageRegion(g, this.leftButtonImage, 0,
                    0, this.leftW, this.leftH, this.leftX, this.leftY);
        }
        if (GameEngine.containsPress(this.rightX, this.rightY, this.rightW, this.rightH)) {
            Tools.drawImageRegion(g, this.rightButtonImage, 0,
                    this.rightH, this.rightW, this.rightH, this.rightX, this.rightY);
        } else {
            Tools.drawImageRegion(g, this.rightButtonImage, 0,
                    0, this.rightW, this.rightH, this.rightX, this.rightY);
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
        if (showIconBar) {
            Tools.drawImageAt(g, this.downloadHookImage, this.hookX, this.hookY);
            // The cursor moves right by iconSpacing pixels per iconStep.
            Util.drawImageAt(g, this.iconCursorImage, this.iconX
                    + this.iconSpacing * this.iconStep, this.iconY);
        }
        if (showBrandTitle) {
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
        Tools.clearScreen(g);
    }

    private void onHeartbeat(PacketReader dataReader) {
        this.heartbeatValue = dataReader.readInt();
        this.heartbeatReceived = true;
        Tools.logDebug("main canvas recvheart " + this.heartbeatValue);
    }

    private void drawMainScreenLite(CanvasGraphics g) {
        Tools.clearScreen(g);
        Tools.drawImageAt(g, this.frameLayer, 0, 0);
        if (GameEngine.containsPress(this.leftX,
                this.leftY, this.leftW, this.leftH)) {
            Tools.drawImageRegion(g, this.leftButtonImage, 0,
                    this.leftH, this.leftW, this.leftH, this.leftX, this.leftY);
        } else {
            Tools.drawImageRegion(g, this.leftButtonImage, 0,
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

    private void drawServerSelect(CanvasGraphics g) {
        int leftColX = 24;
        Tools.clearScreen(g);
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
        Tools.clearScreen(g);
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
        int gridTop = listTop + Tools.cellSize;
        drawGridRows(g, 14923881, iconGap, leftColX, gridTop, leftColWidth, Tools.cellSize);
        drawGridRows(g, 14923881, iconGap, rightColX, gridTop, rightColWidth, Tools.cellSize);
        PetMenu.getInstance().draw(g);
    }

    /**
     * This returns null until the instance field has been assigned.
     */
    public static MainCanvas getInstance() {
        return instance;
    }

    private void drawHelpScreen(CanvasGraphics graphics) {
        drawHelpBackground(graphics);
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
}
