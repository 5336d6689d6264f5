package unnamed;

import util.MainMidlet;

public class MainCanvas extends GameEngine implements BattleRenderer, SlotDrawer, Runnable {

    public static int pointerX;
    public static int pointerY;
    public static int tipOffset;
    public static boolean autoLoginFlag;
    public static boolean loginOption;
    private static Picture dialogImage;
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    public static int clientBuild = 1;
    public static boolean isWideScreen = false;
    public static byte phaseByte = 0;
    public static byte screenMode = 0;
    public static String accountName3 = "";
    public static String mdnLoginPassword = "";
    public static String avatarName = "";
    public static String avatarUrl = "";
    public static String announcementText = "";
    public static String chatText = "";
    public static String noticeText = "";
    public static String statusText = "";

    public TextEntry[] serverList;
    public byte gameState;
    public Picture bgImage2;
    public Picture backgroundImage;
    public InputDialog chatSession;
    int btnHeight;
    public int[] actionCodes;
    private int selectIndex;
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
    int selectRowWidth;
    private byte roleIndex;
    private byte headIndex;
    private byte genderIndex;
    private String createdRoleName;
    private long createStartTime;
    private Connection connection;
    private GameScreen context;
    private pressImage feedbackForm;
    private buttonImage touchListener;
    private ChargeCardScreen infoPanel;
    private int dialogStep;
    private boolean touchHit;
    private int listOffset;
    private Picture titleImage;
    private Picture buttonImage;
    private Picture menuImage;
    private Picture tabImage;
    private Picture panelImage;
    private Picture scrollImage;
    private Picture iconImage;
    private Picture cursorImage;
    private Picture barImage;
    private Picture checkImage;
    private Animation[] heroSlots;
    private Animation[] listSlots;
    private Animation[] effectAnims;
    private Animation panelAnim;
    private ItemList actionTable;
    private ItemList buttonPanel;
    protected int keyState = 0;
    public int[] keyCodes = new int[16];
    public String charName = "";
    private PlayerSlot[] charSlots = null;
    private int playerCount = 0;
    private boolean frameDirty = false;
    boolean hasInput = false;
    private int animFrame = 0;
    private int touchX2 = -1;
    private int touchY2 = -1;
    public MainMidlet midlet;

    /**
     * Resets the character-creation selection to state 6 with role, head and gender all at 1.
     * Animations are loaded only on the first call and reused afterwards; charSlots must hold at
     * least playerCount entries.
     */
    void initAnimations() {
        this.gameState = 6;
        this.createdRoleName = "";
        this.selectIndex = 0;
        this.listOffset = 0;
        this.charSlot = (byte) this.playerCount;
        this.genderIndex = 1;
        this.headIndex = 1;
        this.roleIndex = 1;
        // listSlots is filled inside the same loop, so both arrays are created together on the
        // first pass.
        if (this.heroSlots == null) {
            this.heroSlots = new Animation[10];
            if (this.listSlots == null) {
                this.listSlots = new Animation[10];
            }
            for (int index = 0; index < 10; ++index) {
                this.heroSlots[index] = new Animation();
                this.listSlots[index] = new Animation();
                // Indices 0..4 load the "m" sets numbered 1..5, indices 5..9 load the "f" sets
                // numbered 1..5.
                if (index < 5) {
                    this.heroSlots[index].loadFromPaths("btmb" + (index + 1), "btmb" + (index + 1));
                    this.listSlots[index].loadFromPaths("btmw" + (index + 1), "btmw" + (index + 1));
                } else {
                    this.heroSlots[index].loadFromPaths("btfb" + (index - 4), "btfb" + (index - 4));
                    this.listSlots[index].loadFromPaths("btfw" + (index - 4), "btfw" + (index - 4));
                }
                this.heroSlots[index].setSequence(2);
                this.heroSlots[index].setLooping(false);
                this.listSlots[index].setSequence(2);
                this.listSlots[index].setLooping(false);
            }
            this.panelAnim = SpriteCache.getInstance().loadPicture((Tools.passThrough("shadow")), Tools.identityText("shadow"));
        }
        if (this.effectAnims == null) {
            this.effectAnims = new Animation[10];
            for (int i = 0; i < 10; ++i) {
                // Picks two consecutive skill numbers per role: i = 0,1 give 3,4; i = 2,3 give
                // 7,8; i = 8,9 give 19,20.
                int skillNumber = i / 2 * 4 + 3 + i % 2;
                String skillName = "skill" + skillNumber;
                this.effectAnims[i] = new Animation();
                this.effectAnims[i].loadFromPaths(skillName, skillName);
                this.effectAnims[i].setEnabled(false);
            }
        }
        // Clears each existing player slot's counter so its animation restarts when the screen is
        // shown again.
        for (int i = 0; i < this.playerCount; i++) {
			this.charSlots[i].counter = 0;
		}
        
    }

    private byte charSlot;

    public void resetAnimFrames() {
        // Slot is two per role plus one once animFrame passed 30, e.g. roleIndex 3 with animFrame
        // 40 gives 5. Computed before animFrame is reset below, so the reset does not change which
        // effect is stopped.
        int slot = (this.roleIndex - 1) * 2 + (this.animFrame > 30 ? 1 : 0);
        int heroIndex;
        // Gender 0 uses slots 0..4 and any other gender uses 5..9, matching the load order in
        // initAnimations; roleIndex must be 1..5 or the index falls outside the 10-entry arrays.
        if (this.genderIndex == 0) {
            heroIndex = this.roleIndex - 1;
        } else {
            heroIndex = this.roleIndex + 4;
        }
        this.animFrame = 0;
        this.heroSlots[heroIndex].resetSequence(0);
        this.heroSlots[heroIndex].setSequence(2);
        this.heroSlots[heroIndex].setLooping(false);
        this.listSlots[heroIndex].resetSequence(0);
        this.listSlots[heroIndex].setSequence(2);
        this.listSlots[heroIndex].setLooping(false);
        this.effectAnims[slot].resetSequence(0);
        this.effectAnims[slot].setLooping(false);
        this.effectAnims[slot].setEnabled(false);
    }

    /**
     * Maps gender and role to an action code; any combination not listed falls back to 11, and
     * every non-1, non-2, non-3 role of gender 1 yields 9.
     */
    public int getActionCode() {
        int code = 11;
        if (this.genderIndex == 0) {
            if (this.roleIndex == 1) {
                code = 14;
            } else if (this.roleIndex != 2 && this.roleIndex != 3 && this.roleIndex != 4) {
                code = 4;
            }
        } else if (this.roleIndex == 1) {
            code = 9;
        } else if (this.roleIndex != 2 && this.roleIndex != 3) {
            code = this.roleIndex == 4 ? 9 : 9;
        }
        return code;
    }

    protected void resetTouchHit() {
        if (touchHit) {
            touchHit = false;
            touchX2 = -1;
            touchY2 = -1;
        }
    }

    public int getTouchX2() {
        return this.touchX2;
    }

    public int getTouchY2() {
        return this.touchY2;
    }

    public void layoutButtons() {
        if (this.screenMode == 0) {
            if (isWideScreen) {
                checkTouchArea(10 + offsetX, 418 + offsetY, 89, 56, 701 + offsetX);
            } else {
                checkTouchArea(10, 418, 89, 56, 701);
            }
        } else if (this.screenMode == 1) {
            checkTouchArea(0, 284, 76, 36, 404);
        }

    }

    /**
     * Same areas as layoutButtons, but the wide-screen offsets are doubled and the x position
     * ignores offsetX.
     */
    public void layoutButtonsScaled() {
        if (this.screenMode == 0) {
            if (isWideScreen) {
                checkTouchArea(10, offsetY * 2 + 418, 89, 56, offsetX * 2 + 701);
            } else {
                checkTouchArea(10, 418, 89, 56, 701);
            }
        } else if (this.screenMode == 1) {
            checkTouchArea(0, 284, 76, 36, 404);
        }

    }

    public boolean hitScreen() {
        return hitTest(0, 0, GameConstants.width, GameConstants.height, true);
    }

    /**
     * Hit-tests the pointer against the rows of the current state. Returns type 5 with the row
     * index; in state 6 a hit on the left arrow adds 10 and on the right arrow adds 20, so callers
     * decode rows 0..9 by range.
     */
    @Override
    public ClickResult pollEvent() {

        if (this.gameState == 1) {
            for (int index = 0; index < this.actionTable.getItemCount(); ++index) {
                int rowX = this.createWidgetX;
                int rowY = this.createWidgetY;
                if (hitTest(rowX, index * this.cellWidth + rowY, this.cellHeight, this.cellGap, false)) {
                    return new ClickResult(5, index);
                }
            }
        } else if (this.gameState == 6) {
            if (this.screenMode == 0) {
                for (int index = 0; index < this.buttonPanel.getItemCount(); ++index) {
                    int rowX = this.selectX - (this.selectRowWidth >> 1);
                    int rowY = this.selectY + this.selectRowHeight;
                    // The arrow boxes are tested only after the whole row matched, so a tap on an
                    // arrow outside any row is ignored.
                    if (hitTest(rowX, index * this.selectRowHeight + rowY, this.selectRowWidth, this.btnHeight, true)) {
                        if (hitTest(335 + offsetX, 145 + offsetY + index * this.selectRowHeight, 58, 58, true)) {
                            Tools.logDebug("touch left " + index);
                            return new ClickResult(5, index + 10);
                        } else if (hitTest(489 + offsetX, 145 + offsetY + index * this.selectRowHeight, 58, 58, true)) {
                            Tools.logDebug("touch right " + index);
                            return new ClickResult(5, index + 20);
                        }
                        Tools.logDebug("touch touch  " + index);
                        return new ClickResult(5, index);
                    }
                }
            } else if (this.screenMode == 1) {
                for (int index = 0; index < this.buttonPanel.getItemCount(); ++index) {
                    int rowX = this.selectX - (this.selectRowWidth >> 1);
                    int rowY = this.selectY + this.selectRowHeight;
                    if (hitTest(rowX, index * this.selectRowHeight + rowY, this.selectRowWidth, this.btnHeight, true)) {
                        if (hitTest(217, index * this.selectRowHeight + 115, 43, 49, true)) {
                            return new ClickResult(5, index + 10);
                        }
                        if (hitTest(302, index * this.selectRowHeight + 115, 43, 49, true)) {
                            return new ClickResult(5, index + 20);
                        }
                        return new ClickResult(5, index);
                    }
                }
            }
        } else if (this.gameState == 4) {
            // State 4 always tests exactly three rows, regardless of how many entries exist.
            for (int index = 0; index < 3; ++index) {
                int rowX = this.heroX;
                int rowY = this.heroY;
                if (hitTest(rowX, index * this.heroRowHeight + rowY, this.heroRowWidth, this.heroRowGap, true)) {
                    return new ClickResult(5, index);
                }
            }
        }
        return ClickResult.NONE;
    }

    public Picture loadPic(String name) {
        return Tools.loadImage("/res/pic/" + name + ".png");
    }

    @Override
    public void clearKeyState(int code) {

        // hasInput is reset for every code, including codes that match no bit.
        hasInput = false;
        if (code == 7) {
            this.keyState = (this.keyState & ~0x1);
        } else if (code == 8) {
            this.keyState = (this.keyState & ~0x2);
        } else if (code == 9) {
            this.keyState = (this.keyState & ~0x4);
        } else if (code == 10) {
            this.keyState = (this.keyState & ~0x8);
        } else if (code == 11) {
            this.keyState = (this.keyState & ~0x10);
        } else if (code == 12) {
            this.keyState = (this.keyState & ~0x20);
        } else if (code == 13) {
            this.keyState = (this.keyState & ~0x40);
        } else if (code == 14) {
            this.keyState = (this.keyState & ~0x80);
        } else if (code == 15) {
            this.keyState = (this.keyState & ~0x100);
        } else if (code == 16) {
            this.keyState = (this.keyState & ~0x200);
        } else if (code == 17) {
            this.keyState = (this.keyState & ~0x400);
        } else if (code == 18) {
            this.keyState = (this.keyState & ~0x800);
        } else if (code == -1) {
            this.keyState = (this.keyState & ~0x1000);
        } else if (code == -2) {
            this.keyState = (this.keyState & ~0x8000);
        } else if (code == -3) {
            this.keyState = (this.keyState & ~0x2000);
        } else if (code == -4) {
            this.keyState = (this.keyState & ~0x4000);
        } else if (code == -6) {
            this.keyState = (this.keyState & ~0x20000);
        } else if (code == -7) {
            this.keyState = (this.keyState & ~0x40000);
        } else if (code == -5) {
            this.keyState = (this.keyState & ~0x10000);
        }
    }

    @Override
    public void onPointerUp(int x, int y) {

        this.frameDirty = false;
        resetPointer();
        touchX2 = -1;
        touchY2 = -1;
        pointerPending = false;
        pointerReleased = false;
        pointerDragged = true;
        
    }

    public void showInputDialog(int mode, String text) {
        this.chatSession = new InputDialog(this, mode);
        this.chatSession.setHintText(text);
        DisplayManager.getInstance(this.midlet).setCurrent(this.chatSession);
    }

    public void forwardPacket(int type, byte[] data, int length) {
        if (this.connection != null) {
            this.connection.sendPacket(type, data, length);
        }
    }

    public void drawIcon(CanvasGraphics g, int x, int y) {

        if (this.iconImage != null) {
            if (this.screenMode == 0) {
                Tools.drawImageRegion(g, this.iconImage, 0, 0, 58, 58, x, y);
            } else if (this.screenMode == 1) {
                Tools.drawImageRegion(g, this.iconImage, 0, 0, 48, 48, x, y);
            }
        }
        
    }

    /**
     * Draws a horizontally stretched bar: 6-pixel end caps from the image edges and the middle
     * tiled in 200-pixel pieces. For w = 450 that is two full tiles plus a 38-pixel remainder. h
     * of 17 centres the bar on x; h values other than 0, 17 and 20 draw nothing.
     */
    public void drawFrameBar(CanvasGraphics g, int x, int y, int w, int h) {

        if (h == 20 || h == 0) {
            int cap1 = 6;
            int cap2 = 6;
            int height = this.barImage.getHeight();
            int width = this.barImage.getWidth();
            int cnt = (w - cap1 - cap2) / 200;
            g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
            Tools.drawImageRegion(g, this.barImage, 0, 0, cap1, height, x, y);
            int px = x + cap1;
            // Clips the middle to the space between the caps so the last tile cannot overdraw the
            // right cap.
            g.setClipRect(px, y, w - cap1 - cap2, 44);
            for (int index = 0; index < cnt; ++index) {
                Tools.drawImageRegion(g, this.barImage, cap1, 0, 200, height, px, y);
                px += 200;
            }
            // Remainder width is what the full tiles left uncovered; with w smaller than the caps
            // this goes negative.
            Tools.drawImageRegion(g, this.barImage, cap1, 0, x + w - cap2 - px, height, px, y);
            g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
            Tools.drawImageRegion(g, this.barImage, width - cap2, 0, cap2, height, x + w - cap2, y);
        } else if (h == 17) {
            this.drawFrameBar(g, x - (w >> 1), y, w, 0);
        }
    }

    @Override
    public void drawSlotBase(CanvasGraphics g, int index, int x, int y, int width, int height, int state) {

        if (this.gameState == 1 || this.gameState == 18) {
            if (this.screenMode == 0) {
                Tools.drawImageRegion(g, this.buttonImage, 0, 0, 127, 41, x, y);
                Tools.drawImageRegion(g, this.titleImage, 0, this.actionCodes[index] * 41, 94, 41, x, y);
            } else if (this.screenMode == 1) {
                Tools.drawImageRegion(g, this.buttonImage, 0, 0, 88, 29, x, y);
                Tools.drawImageRegion(g, this.titleImage, 0, this.actionCodes[index] * 29, 71, 29, x, y);
            }
        } else if (this.gameState == 10) {
            this.drawTopBar(g, x, y, 130, 169);
        } else if (this.gameState == 4) {
            this.drawFrameBarBottom(g, x, y, this.heroRowWidth, 20);
        }
    }

    @Override
	public void drawItemIn(CanvasGraphics canvasGraphics, int index, int x, int y, int width,
						   int height, int state, ButtonGroup scrollListBox) {
		
		// Draws the left and right arrow icons beside the selected entry. tipOffset cycles 0, 1, 2
		// on every call, so the arrows step outward by up to 2 pixels.
		if (this.gameState == 6) {
            Tools.clearScreen(canvasGraphics);
            if (this.screenMode == 0) {
                this.drawIcon(canvasGraphics, x - 105 - tipOffset, y - 6);
                this.drawIconAlt(canvasGraphics, x + 48 + tipOffset, y - 6);
            } else if (this.screenMode == 1) {
                canvasGraphics.drawImage(this.cursorImage, x - 62 - tipOffset, y - 2, 20);
                // Transform 2 mirrors the cursor image, so one image serves both arrows.
                canvasGraphics.drawImageRegion(this.cursorImage, 0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight(), 2, x + 23 + tipOffset, y - 2, 20);
            }
            ++tipOffset;
            if (tipOffset == 3) {
                tipOffset = 0;
            }
        }

	}
    
    /**
     * Packet 46 layout: flag byte 1, name length in bytes, name as 2-byte chars, then a 2-byte
     * text length and the text. Offsets assume the name length field takes 2 bytes even though it
     * is written with writeInt.
     */
    public void sendNameAndText(String name, String text) {
        GameScreen.sendBuffer[0] = 1;
        int textLen = name.length() * 2;
        int offset = 1;
        Tools.writeInt(GameScreen.sendBuffer, offset, textLen);
        offset += 2;
        Tools.writeStringRaw(GameScreen.sendBuffer, offset, name);
        offset += textLen;
        textLen = text.length() * 2;
        Tools.writeShort(GameScreen.sendBuffer, offset, textLen);
        offset += 2;
        Tools.writeStringRaw(GameScreen.sendBuffer, offset, text);
        offset += textLen;
        this.connection.sendPacket(46, GameScreen.sendBuffer, offset);
    }

    public void onVisibilityChanged(boolean visible) {
        this.layoutButtons();
    }

    /**
     * Exact match wins first; only if none matches, the first entry where either name contains the
     * other is returned. Returns -1 when nothing matches.
     */
    public int indexOfName(String name) {

        int len = this.serverList.length;
        for (int i = 0; i < len; i++) {
            if (this.serverList[i].name.equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < len; i++) {
            String str = this.serverList[i].name;
            if ((str.contains(name)) || (name.contains(str))) {
                return i;
            }
        }
        return -1;
    }

    public void setKeyCode(int slot, int value) {

        // Values below 4 are stored as 17.
        int nativeKey = value < 4 ? 17 : value;
        this.keyCodes[slot] = nativeKey;
        
    }
    
    /**
     * Packet 46 variant with flag 0: a 4-byte id followed by a length-prefixed name in 2-byte
     * chars.
     */
    public void sendNamedPacket(int id, String name) {
        GameScreen.sendBuffer[0] = 0;
        int offset = 1;
        Tools.writeInt(GameScreen.sendBuffer, offset, id);
        offset += 4;
        int len = name.length() * 2;
        Tools.writeShort(GameScreen.sendBuffer, offset, len);
        offset += 2;
        Tools.writeStringRaw(GameScreen.sendBuffer, offset, name);
        offset += len;
        this.connection.sendPacket(46, GameScreen.sendBuffer, offset);
    }

    public void drawIconAlt(CanvasGraphics g, int x, int y) {

        if (this.iconImage != null) {
            if (this.screenMode == 0) {
                Tools.drawImageRegion(g, this.iconImage, 58, 0, 58, 58, x, y);
            } else if (this.screenMode == 1) {
                Tools.drawImageRegion(g, this.iconImage, 48, 0, 48, 48, x, y);
            }
        }
        
    }

    /**
     * Same layout as drawFrameBar but with 9-pixel caps and 100-pixel tiles, loading frame9 on
     * first use.
     */
    public void drawFrameBarAlt(CanvasGraphics g, int x, int y, int w, int h) {

        if (h == 20 || h == 0) {
            int cap1 = 9;
            int cap2 = 9;
            if (bgImage2 == null) {
                bgImage2 = Tools.loadImage("/res/pic/frame9.png");
            }
            int height = this.bgImage2.getHeight();
            int width = this.bgImage2.getWidth();
            int cnt = (w - cap1 - cap2) / 100;
            g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
            Tools.drawImageRegion(g, this.bgImage2, 0, 0, cap1, height, x, y);
            int px = x + cap1;
            g.setClipRect(px, y, w - cap1 - cap2, height);
            for (int index = 0; index < cnt; ++index) {
                Tools.drawImageRegion(g, this.bgImage2, cap1, 0, 100, height, px, y);
                px += 100;
            }
            Tools.drawImageRegion(g, this.bgImage2, cap1, 0, w + x - cap2 - px, height, px, y);
            Tools.clearScreen(g);
            Tools.drawImageRegion(g, this.bgImage2, width - cap2, 0, cap2, height, x + w - cap2, y);
        } else if (h == 17) {
            drawFrameBarAlt(g, x - (w >> 1), y, w, 0);
        }
    }

    public void openFeedbackForm(int mode) {
        this.feedbackForm = new pressImage(this, mode);
        DisplayManager.getInstance(this.midlet).setCurrent(this.feedbackForm);
    }

    public void drawIconSmall(CanvasGraphics g, int x, int y) {

        if (this.iconImage != null) {
            if (this.screenMode == 0) {
                Tools.drawImageRegion(g, this.iconImage, 116, 0, 55, 58, x, y);
            } else if (this.screenMode == 1) {
                Tools.drawImageRegion(g, this.iconImage, 96, 0, 45, 48, x, y);
            }
        }
        
    }

    /**
     * Same nine-slice pattern over checkImage with 9-pixel caps and 200-pixel tiles.
     */
    public void drawFrameBarBottom(CanvasGraphics g, int x, int y, int w, int h) {
        if (h == 20 || h == 0) {
            int cap1 = 9;
            int cap2 = 9;
            int width = this.checkImage.getWidth();
            int height = this.checkImage.getHeight();
            int cnt = (w - cap1 - cap2) / 200;
            g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
            Tools.drawImageRegion(g, this.checkImage, 0, 0, cap1, height, x, y);
            int px = x + cap1;
            g.setClipRect(px, y, w - cap1 - cap2, height);
            for (int index = 0; index < cnt; ++index) {
                Tools.drawImageRegion(g, this.checkImage, cap1, 0, 200, height, px, y);
                px += 200;
            }
            Tools.drawImageRegion(g, this.checkImage, cap1, 0, x + w - cap2 - px, height, px, y);
            g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
            Tools.drawImageRegion(g, this.checkImage, width - cap2, 0, cap2, height, x + w - cap2, y);
        } else if (h == 17) {
            drawFrameBarBottom(g, x - (w >> 1), y, w, 0);
        }    
    }
    
    /**
     * Writes the resource name at the start of the send buffer and sends it as packet 149 only
     * when a connection exists.
     */
    void requestResource(String res) {
		int len = Tools.writeString(GameScreen.sendBuffer, 0, res);
		Tools.logDebug("ge send a get res , res : " + res);
		forwardPacket(149, GameScreen.sendBuffer, len);
	}

    public void openChargeCardScreen(int mode) {
        this.infoPanel = new ChargeCardScreen(this, mode);
        DisplayManager.getInstance(this.midlet).setCurrent(this.infoPanel);
    }

    private static boolean pointerPending;
    private static boolean pointerReleased;
    private static boolean pointerDragged;

    public void drawIconFar(CanvasGraphics g, int x, int y) {
        if (this.iconImage != null) {
            if (this.screenMode == 0) {
                Tools.drawImageRegion(g, this.iconImage, 171, 0, 55, 58, x, y);
            } else if (this.screenMode == 1) {
                Tools.drawImageRegion(g, this.iconImage, 141, 0, 45, 48, x, y);
            }
        }
    }

    /**
     * Draws nested rectangles, each inset by one more pixel, and leaves the colour set to the
     * outer border colour.
     */
    void drawBorderBox(CanvasGraphics g, int x, int y, int w, int h) {
		this.fillRect(g, x, y, w, h, 16637580);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		this.fillRect(g, x + 3, y + 3, w - 6, h - 6, 16515066);
		this.fillRect(g, x + 4, y + 4, w - 8, h - 8, 387821);
		g.setColor(16637580);
	}

    /**
     * Fills the screen, loads the portrait background once (picked by phaseByte on wide screens),
     * then draws the top and bottom bars from dialogImage. Each bar is mirrored with transform 2
     * so one half image covers both sides.
     */
    public void drawLoginPanel(CanvasGraphics g, String title, String text1, String text2) {
		int yOffset = 0 ;
		int xOffset = 0 ;

		g.setColor(2498851);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (backgroundImage == null) {
			if (isWideScreen) {
				if (phaseByte == 0) {
					backgroundImage = Tools.loadImage("/res/pic/loginBack_854.png");
				}else if (phaseByte == 1) {
					backgroundImage = Tools.loadImage("/res/pic/loginBack_540.png");
				}else if (phaseByte == 2) {
					backgroundImage = Tools.loadImage("/res/pic/loginBack_640.png");
				}
			}else {
				backgroundImage = Tools.loadImage("/res/pic/loginBack.png");
			}
		}
		int cap2;
		int height;
		int w;
		if (this.screenMode == 0) {
			if (this.isWideScreen) {
				xOffset = 220;
				yOffset = 0;
				w = 400;
				height = 67;
				cap2 = 0;
				Tools.drawImageRegion(g, dialogImage, cap2, 0, w, height, 0, 0);
				// Wide screens tile the 180-pixel middle strip enough times to cover the extra
				// width beyond the base screen, plus one spare piece.
				int count = (screenWidth - GameConstants.width)/180 + 1;
				for (int i = 0; i < count; i++) {
					g.drawImageRegion(dialogImage, xOffset, yOffset,180,height, 0, 180*i + w,0, 20);
				}
				g.drawImageRegion(dialogImage, 0, 0, w, height, 2, screenWidth,0, 24);

				xOffset = 220;
				yOffset = 67;
				w = 400;
				height = 72;
				// The bottom bar is anchored to the screen bottom by its own height.
				cap2 = screenHeight - height;

				Tools.drawImageRegion(g, dialogImage, 0,67, w, height, 0, cap2);
				for (int i = 0; i < count; i++) {
					Tools.drawImageRegion(g, dialogImage, xOffset, yOffset,180,height, 180*i + w, cap2);
				}
				g.drawImageRegion(dialogImage, 0, 67, w, height, 2, screenWidth,  cap2,24);

				//画左侧人物头像
				int leftOffset = 8;
				int topOffset = 53 ;
				g.drawImage(backgroundImage, leftOffset, topOffset, 20);

				g.setColor(0xffffff);
				g.drawString(title , screenWidth >> 1 , 10, 17);
			}else {
				w = 400;
				height = 61;
				cap2 = 0;
				Tools.drawImageRegion(g, dialogImage, 0, 0, w, height, 0, 0);
				g.drawImageRegion(dialogImage, 0, 0, w, height, 2, w,0, 20);

				yOffset = 73;
				w = 400;
				height = 66;
				cap2 = 414;

				Tools.drawImageRegion(g, dialogImage, 0, yOffset, w, height, 0, cap2);
				g.drawImageRegion(dialogImage, 0, yOffset, w, height, 2, w,  cap2,20);


				//画左侧人物头像
				int leftOffset = 8;
				int topOffset = 53 ;
				g.drawImage(backgroundImage, leftOffset, topOffset, 20);

				//绘制顶部标题
				g.setColor(0xffffff);
				g.drawString(title , GameConstants.width >> 1 , 10, 17);
			}
		}else if (this.screenMode == 1) {

			//画左侧人物头像
			int leftOffset = 4;
			int topOffset = 40 ;
			g.drawImage(backgroundImage, leftOffset, topOffset, 20);

			w = 240;
			height = 41;
			cap2 = 0;
			Tools.drawImageRegion(g, dialogImage, 0, 0, w, height, 0, 0);
			g.drawImageRegion(dialogImage, 0, 0, w, height, 2, w,0, 20);

			w = 240;
			height = 39;
			yOffset = 55;
			cap2 = 281;

			Tools.drawImageRegion(g, dialogImage, 0, yOffset, w, height, 0, cap2);
			g.drawImageRegion(dialogImage, 0, yOffset, w, height, 2, w,  cap2,20);


			//绘制顶部标题
			g.setColor(0xffffff);
			g.drawString(title , GameConstants.width >> 1 , 8, 17);
		}

		drawTitleLabels(g, text1, text2);


	}

    int createWidgetX;

    int createWidgetY;

    /**
     * Records the start time and moves to state 11 to wait for character creation.
     */
    public void setCharNameAndStart(String name) {

        createStartTime = System.currentTimeMillis();
        gameState = 11;
        charName = name;
        randomizeWaitTip();
        
    }

    public void openChannelForm(int mode) {
        
        // The channel form is kept and reused until closeDialog clears it.
        if (this.touchListener == null) {
            this.touchListener = new buttonImage(this, mode);
        }
        DisplayManager.getInstance(this.midlet).setCurrent(this.touchListener);
    }

    public void drawIconFarther(CanvasGraphics g, int x, int y) {
        if (this.iconImage != null) {
            if (this.screenMode == 0) {
                Tools.drawImageRegion(g, this.iconImage, 226, 0, 55, 58, x, y);
            } else if (this.screenMode == 1) {
                Tools.drawImageRegion(g, this.iconImage, 186, 0, 47, 48, x, y);
            }
        }
    }

    public void setCharName(String name) {
        charName = name;
        randomizeWaitTip();
    }

    // True when a released or a pending pointer position lies inside the given area.
    public boolean isAreaTouched(int x, int y, int w, int h) {
        return pointerReleased && pointerX > x && pointerX < x + w && pointerY > y && pointerY < y + h
                || pointerPending && touchX2 > x && touchX2 < x + w && touchY2 > y && touchY2 < y + h;
    }

    /**
     * Requires openFeedbackForm to have run since the last closeDialog, since feedbackForm is used
     * directly.
     */
    public void showMailPage(int page) {
        DisplayManager.getInstance(this.midlet).setCurrent(this.feedbackForm);
        this.feedbackForm.insertEmoji(page);
    }

    /**
     * Packet 104 carries flag 1 and a length-prefixed text, then shows a tip saying the question
     * was submitted.
     */
    public void submitFeedback(String text) {
        GameScreen.sendBuffer[0] = 1;
        int textLen = text.length() * 2;
        int offset = 1;
        Tools.writeShort(GameScreen.sendBuffer, offset, textLen);
        offset += 2;
        Tools.writeStringRaw(GameScreen.sendBuffer, offset, text);
        offset += textLen;
        this.connection.sendPacket(104, GameScreen.sendBuffer, offset);
        this.context.showTip("您的问题已提交系统信箱，请等待我们1-2个工作日内的回复，谢谢。");
    }

    public void openAccountDialog(int mode) {
        this.chatSession = new InputDialog(this, mode);
        DisplayManager.getInstance(this.midlet).setCurrent(this.chatSession);
    }

    /**
     * Returns the display to this canvas and runs the follow-up for the closing mode: 32 or 38
     * forward to panel 0, 31 pauses the login screen, 33 checks the active menu. All dialog
     * references are then dropped so the next open creates new ones.
     */
    public synchronized void closeDialog(int mode) {

        DisplayManager.getInstance(this.midlet).setCurrent(this);
        if (mode == 1) {
            this.dialogStep = 0;
        }
        if (mode == 32 || mode == 38) {
            this.context.forwardToPanel(0, null);
        } else if (mode == 31) {
            this.context.pauseLoginScreen();
        } else if (mode == 33) {
            this.context.activeMenu.isFinished();
        }
        this.chatSession = null;
        this.touchListener = null;
        this.feedbackForm = null;
        this.infoPanel = null;
        
    }
}
