package unnamed;

import util.MainMidlet;

/**
 * Login, registration and guest-entry screen: builds the request packets, handles the server
 * replies and draws the shared dialog frames for each layout mode.
 */
public class MainCanvas extends GameEngine implements BattleRenderer, SlotDrawer, Runnable {
    public static boolean contactDetail;
    public static boolean flagBa;
    public static boolean autoLoginFlag;
    private static Picture dialogImage;

    public static int offsetX;
    public static int offsetY;

    public static int screenWidth;
    public static int screenHeight;

    public static String channelCode = "MDN73";

    public static byte channelId = 1;

    private static byte buttonRowY = 110;
    public static String lastMessage2 = "";

    public static boolean isWideScreen = false;

    public static byte layoutMode = 0;
    public static String accountName = "";
    public static String accountName2 = "";
    public static String accountPass = "";

    public static String accountPassword = "";
    public static String accountEmail = "";
    public static String accountName3 = "";
    public static String avatarName = "";
    public static String avatarUrl = "";
    public static boolean autoLogin2 = false;
    public RmsStore account;
    public TextEntry[] serverList;

    public byte gameState;

    public Picture backgroundImage;

    public InputDialog chatSession;

    private boolean connectPending;

    NetClient loginConnection;
    private NetClient connection;

    private int dialogStep;
    private boolean pendingRequestFlag;

    private Picture buttonImage2;
    private boolean enterGameAfterLogin;

    public byte loginMode = -1;
    public byte wantRegistLogin = -1;

    public String accountId = "";
    public String password = "";
    public String selectedName = "";
    public String assignedName = "";
    public String assignedPassword = "";

    private boolean dataLoading = false;

    public MainMidlet midlet;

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
        Tools.writeShort(Packet.sendBuffer, offset, idLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, accountId);
        offset += 2 + idLen;
        int passLen = password.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, passLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, password);
        offset += 2 + passLen;
        int channelLen = channelCode.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, channelLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, channelCode);
        offset += 2 + channelLen;
        // The first byte after the strings depends on whether the store already holds a user name;
        // without one, the low four bits of channelId are OR-ed with buttonRowY.
        if (!account.hasUserName()) {
            Packet.sendBuffer[(offset++)] = (byte) (channelId & 0xF | buttonRowY);
        }
        else
            Packet.sendBuffer[(offset++)] = buttonRowY;
        // Carries the upper bits of channelId that the previous byte leaves out.
        Packet.sendBuffer[(offset++)] = (byte) (channelId >> 4);

        Tools.writeShort(Packet.sendBuffer, offset, buttonRowY);
        offset += 2;
        Tools.writeShort(Packet.sendBuffer, offset, channelId);

        offset += 2;
        // The flag is 1 when no user name is stored yet and 0 otherwise, the same rule as in
        // sendQuickReg.
        if (!account.hasUserName())
            Packet.sendBuffer[(offset++)] = 1;
        else {
            Packet.sendBuffer[(offset++)] = 0;
        }
        int msgLen = lastMessage2.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, msgLen);

        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, lastMessage2);

        // The length is everything written so far plus the 2-byte length field and the message
        // bytes; offset was not advanced past the message.
        this.loginConnection.sendPacket(2, Packet.sendBuffer, msgLen + (offset + 2));
    }

    /**
     * Guest request on the main connection with packet type 157 and a leading sub-type byte of 2.
     * It carries account, password and channel, unlike sendGuest, which uses sub-type 1.
     */
    private void sendGuest2() {
        Tools.logDebug("send a guest2 -------");
        // Starts at 1 because byte 0 holds the sub-type written below.
        int offset = 1;

        Packet.sendBuffer[0] = 2;
        int idLen = accountId.length() * 2;
        Tools.writeShort(Packet.sendBuffer, 1, idLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, accountId);
        offset += 2 + idLen;

        int passLen = password.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, passLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, password);
        offset += 2 + passLen;

        int channelLen = channelCode.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, channelLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, channelCode);
        offset += 2 + channelLen;

        Tools.writeShort(Packet.sendBuffer, offset, buttonRowY);
        offset += 2;

        Tools.writeShort(Packet.sendBuffer, offset, channelId);
        offset += 2;
        // Trailing byte, always 2 in this request.
        Packet.sendBuffer[(offset++)] = 2;
        this.connection.sendPacket(157, Packet.sendBuffer, offset);
    }

    /**
     * Guest request, sub-type 1, on the login connection with the same packet type 157 as
     * sendGuest2. It carries no account or password.
     */
    private void sendGuest() {
        Tools.logDebug("send a guest -------");
        int offset = 1;

        Packet.sendBuffer[0] = 1;
        Tools.writeShort(Packet.sendBuffer, offset, buttonRowY);
        offset += 2;
        Tools.writeShort(Packet.sendBuffer, offset, channelId);
        offset += 2;
        int msgLen = lastMessage2.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, msgLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, lastMessage2);

        // Sent length = 5 header bytes + 2 + message bytes; for example, a 3-character message
        // gives 5 + 2 + 6 = 13.
        this.loginConnection.sendPacket(157, Packet.sendBuffer, msgLen + offset + 2);
    }

    /**
     * Quick registration, packet type 155. The server chooses the account; handleQuickRegReply
     * reads back the assigned name and password.
     */
    private void sendQuickReg() {
        Tools.logDebug("send a quick reg -------");
        int offset = 0;

        Tools.writeShort(Packet.sendBuffer, offset, buttonRowY);
        offset += 2;
        Tools.writeShort(Packet.sendBuffer, offset, channelId);
        offset += 2;
        if (!account.hasUserName())
            Packet.sendBuffer[offset] = 1;
        else {
            Packet.sendBuffer[offset] = 0;
        }
        // Advanced once here because both branches above write to the same slot without
        // incrementing.
        offset++;
        int msgLen = lastMessage2.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, msgLen);
        offset += 2;
        Tools.writeStringRaw(Packet.sendBuffer, offset, lastMessage2);
        offset += msgLen;

        this.loginConnection.sendPacket(155, Packet.sendBuffer, offset);
    }

    /**
     * Login request, packet type 1, on the main connection. It uses accountName2 and accountPass
     * rather than accountId and password.
     */
    private void sendLogin() {
        int offset = 0;

        int nameLen = accountName2.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, nameLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, accountName2);
        offset += 2 + nameLen;

        int passLen = accountPass.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, passLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, accountPass);
        offset += 2 + passLen;

        int channelLen = channelCode.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, channelLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, channelCode);
        offset += 2 + channelLen;

        Tools.writeShort(Packet.sendBuffer, offset, buttonRowY);
        offset += 2;

        Tools.writeShort(Packet.sendBuffer, offset, channelId);
        offset += 2;

        // The byte at this position is fixed at 0 for a plain login, where sendRegister writes 1
        // or 0.
        Packet.sendBuffer[(offset++)] = 0;
        int msgLen = lastMessage2.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, msgLen);

        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, lastMessage2);

        this.connection.sendPacket(1, Packet.sendBuffer, msgLen + (offset + 2));

        Tools.logDebug("<MainCanvas> tx reqLogin");
    }

    /**
     * Full registration, packet type 167, with name, password and email. Unlike the other
     * requests, buttonRowY comes last here and channelId is not sent.
     */
    private void sendFullRegister() {
        int offset = 0;

        int nameLen = accountName3.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, nameLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, accountName3);
        offset += 2 + nameLen;
        int passLen = accountPassword.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, passLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, accountPassword);
        offset += 2 + passLen;
        int emailLen = accountEmail.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, emailLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, accountEmail);
        offset += 2 + emailLen;

        int channelLen = channelCode.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, channelLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, channelCode);
        offset += 2 + channelLen;
        int msgLen = lastMessage2.length() * 2;
        Tools.writeShort(Packet.sendBuffer, offset, msgLen);
        Tools.writeStringRaw(Packet.sendBuffer, offset + 2, lastMessage2);
        offset += 2 + msgLen;

        Tools.writeShort(Packet.sendBuffer, offset, buttonRowY);
        offset += 2;

        this.connection.sendPacket(167, Packet.sendBuffer, offset);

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
    public static void drawTitleLabels(CanvasGraphics g, String str1, String str2) {
        // Layout 0 is the large layout and 1 the small one; any other value draws nothing.
        if (layoutMode == 0) {
            g.setColor(16777215);
            if (isWideScreen) {
                // On wide screens the labels follow the real screen size instead of the fixed
                // ScreenSize values.
                g.drawString(str1, 30, screenHeight - 22, 36);
                g.drawString(str2, screenWidth - 8 - 22, screenHeight - 22, 40);
            } else {
                g.drawString(str1, 30, GameConstants.height - 22, 36);

                g.drawString(str2, GameConstants.width - 8 - 22, GameConstants.height - 22, 40);
            }
        } else if (layoutMode == 1) {
            g.setColor(16777215);

            g.drawString(str1, 17, GameConstants.height - 12, 36);

            g.drawString(str2, GameConstants.width - 5 - 12, GameConstants.height - 12, 40);
        }
    }

    /**
     * Draws a full-screen dialog: top bar, body and bottom bar from dialogImage, then a tiled
     * frame, the centered title and the soft-key labels.
     */
    public static void drawDialogFrame(CanvasGraphics g, String title, String leftSoft, String rightSoft) {
        Tools.clearScreen(g);
        if (layoutMode == 0) {
            if (isWideScreen) {
                Tools.drawImageRegion(g, dialogImage, 0, 0, 400, 67, 0, 0);

                // tiles needed to stretch the frame over the extra screen width
                int tileCount = (screenWidth - GameConstants.width) / 180 + 1;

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
     * according to wantRegistLogin.
     */
    private void handleRegisterReply(PacketReader reader) {
        // Returns to state 1 first, so every path below starts from that state.
        this.gameState = 1;
        int detail = 0;
        int result = reader.readByte();
        if (result == 0) {
            // Reloads the stored account so the current credentials are restored after a failed
            // attempt.
            loadAccount();

            accountId = account.userName;
            password = account.userPassword;

            String str1 = reader.readString();

            detail = reader.readByte();
            // A detail of 1 means the server proposed an account. The name and password it sends
            // are read here and shown for immediate use (dialog step 101).
            if (detail == 1) {
                this.dialogStep = 101;
                this.pendingRequestFlag = false;

                this.assignedName = reader.readString();
                this.assignedPassword = reader.readString();

                Tools.logDebug("regist failed ----");
                str1 = str1 + ",系统已为你推荐账号!|用户名:[c1]" + this.assignedName + "[c0]|密码:[c1]" + this.assignedPassword + "[c0]|请牢记用户名和密码尽快去官网修改";
                MessageDialog.getInstance().showOptionsWithLabels("注册失败", null, new String[]{"立即使用", "手动注册"}, str1, null);
            } else {
                this.dialogStep = 103;
                MessageDialog.getInstance().showOptions("注册失败", null, str1 + "|是否重新注册账号?", null);
            }
        } else if (wantRegistLogin == 1) {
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
        } else if (wantRegistLogin == 0) {
            Tools.logDebug("canvas recvReg m_wantRegistLogin == 0");
            this.dialogStep = 0;
            // Stores the credentials only in this branch; wantRegistLogin 1 moves on without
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

    public static void drawFooterPanel(CanvasGraphics g) {
        drawGridRows(g, 14923881, Tools.rowGap + 1, Tools.footerX, Tools.boxX, Tools.bannerHeight, Tools.cellSize);
    }

    /**
     * Draws `rows` horizontal lines rowHeight apart, starting at y, clipped to the grid rectangle.
     * Example: rows 3 and rowHeight 20 give lines at y, y+20 and y+40.
     */
    public static void drawGridRows(CanvasGraphics g, int color, int rows, int x, int y, int width, int rowHeight) {
        g.setClip(x, y, width, rows * rowHeight);
        g.setColor(color);
        // one horizontal line at the top of each row
        for (int row = 0; row < rows; row++) {
            g.drawLine(x, y, x + width, y);
            y += rowHeight;
        }
        // Resets the clip after drawing, so later drawing is not confined to the grid.
        Util.clearScreen(g);
    }

    /**
     * Same frame as drawDialogFrame, but on wide screens it draws the fixed-size layout-0 frame
     * shifted by offsetX/offsetY instead of stretching it. It uses drawSoftKeys rather than
     * drawTitleLabels.
     */
    public static void drawDialogAtPosition(CanvasGraphics g, String title, String leftSoft, String rightSoft) {
        Tools.clearScreen(g);
        if (layoutMode == 0) {
            if (isWideScreen) {
                Tools.drawImageRegion(g, dialogImage, 0, 0, 400, 67, offsetX, offsetY);
                g.drawRegion(dialogImage, 0, 0, 400, 67, 2, 400 + offsetX, offsetY, 20);

                g.setColor(15120229);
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
            String str1 = reader.readString();
            this.gameState = 1;
            Tools.logDebug("regist failed ----");
            // The connection is stopped only on failure.
            if (connection != null)
                connection.stop();

            MessageDialog.getInstance().showOptions("注册失败", null, str1, null);
            this.dialogStep = 1;
        } else {
            Tools.logDebug("---recv quick reg succ ");
            this.accountId = reader.readString();
            this.password = reader.readString();
            // Stores the assigned credentials right away, before showing them, so they are kept
            // even if the message is dismissed.
            account.setUserInfo(this.accountId, this.password, "", autoLogin2 ? 1 : 0, (byte) 2);
            // Clears the selected server name, so the server list starts without a selection for
            // this new account.
            this.selectedName = "";
            String str2 = "恭喜你注册《魔与道OL》成功！ 以下是你的账号信息:|用户名:[c1]" + accountId + "[c0]|密码:[c1]" + this.password + "[c0]|提示：此账号密码为系统推荐，请牢记自己的账号密码.";
            MessageDialog.getInstance().showOptions("注册成功", null, str2, null);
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
                drawTiledFrame(g, offsetX + Tools.frameX, offsetY + Tools.frameY, 111,
                        Tools.frameHeight);
                drawTiledFrame(g, offsetX + 125, offsetY + Tools.frameY, 453,
                        Tools.frameHeight);
                drawTiledFrame(g, offsetX + 582, offsetY + Tools.frameY, 209,
                        Tools.frameHeight);
                drawStripe(g, offsetX + 15, offsetY + 66, 99, 344);
            } else {
                drawTiledFrame(g, Tools.frameX, Tools.frameY, 111, Tools.frameHeight);
                drawTiledFrame(g, 125, Tools.frameY, 453, Tools.frameHeight);
                drawTiledFrame(g, 582, Tools.frameY, 209, Tools.frameHeight);
                drawStripe(g, 15, 66, 99, 344);
            }
        } else if (layoutMode == 1) {
            drawTiledFrame(g, Tools.frameX, Tools.frameY, 88, Tools.frameHeight);
            drawTiledFrame(g, 95, Tools.frameY, 251, Tools.frameHeight);
            drawTiledFrame(g, 348, Tools.frameY, 128, Tools.frameHeight);
            drawStripe(g, 8, 45, 79, 230);

        }
    }

    /**
     * Same frame as drawDialogFrame without the extra tiled frame. The title stays at a fixed
     * height regardless of offsets.
     */
    public static void drawCenteredDialog(CanvasGraphics g, String title, String leftSoft, String rightSoft) {
        Tools.clearScreen(g);
        if (layoutMode == 0) {
            if (isWideScreen) {
                Tools.drawImageRegion(g, dialogImage, 0, 0, 400, 67, 0, 0);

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
            this.serverList[0].host = reader.readString();
            this.serverList[0].port = reader.readInt();
            // Status arrives as an int but is stored as a byte, so only the low 8 bits are kept.
            this.serverList[0].serverStatus = (byte) reader.readInt();
            this.serverList[0].serverName = reader.readString();
            this.selectedName = this.serverList[0].serverName;

            // Closes any previous connection before the new one replaces the only reference to it.
            if (connection != null)
                connection.stop();
            this.dataLoading = false;
            connection = new NetClient(this);
            connection.setAddress(this.serverList[0].host, this.serverList[0].port);

            this.chatSession = null;
            this.gameState = 17;
            showStatus("正在进入游戏,请稍候...");
            // The connection is started only if connectPending is set; otherwise it is configured
            // here but not started.
            if (connectPending) {
                connection.start2();
            }
            autoLoginValue = autoLogin2 ? 1 : 0;
            // Saves the credentials together with the chosen server name, which becomes the
            // remembered server.
            account.setUserInfo(this.accountId, this.password, this.serverList[0].serverName, autoLoginValue, (byte) 2);
        } else if (result == 0) {
            String errMsg = reader.readString();
            Tools.logDebug("recvguest m_errormsg = " + errMsg);
            this.dialogStep = 104;
            MessageDialog.getInstance().showMessage(errMsg);
            this.gameState = 1;
            loadTitleResources();
        }
    }
}
