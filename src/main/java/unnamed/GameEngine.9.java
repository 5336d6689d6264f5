package unnamed;

public class GameEngine {
    /**
     * Shared outgoing packet buffer. Every send method below overwrites it from offset 0, so each
     * packet must be sent before the next one is built.
     */
    public static byte[] buffer;
    public TileMap currentMission;
    public BountyScreen activeMenu;
    private BattleScreen battleRecorder;
    public EquipCraftPanel imageCache;
    public static Picture image;
    Picture cachedImageA;
    Picture panelImage;
    Picture chestPanel;
    public Picture bgImage2;
    public Picture binfoImage;
    public Picture actionImage2;
    public Picture[] buttonPanels;
    public byte[] hotkeyOrder;
    public int[] fighterHp;
    private PromptState dialog;
    private LabelRect[] buffList;
    public boolean active;
    public boolean closed;
    public boolean dirty2;
    public boolean arenaTimerStarted;
    public int alliancePoints;
    public int pageIndex;
    public int bgFlag;
    private short cityCount;
    public int[] dataBuffer;
    private int panelMode;
    private byte bagOpenState;
    private int arenaPhase;
    private long lastRequestTime;
    public Animation guideArrow;
    public Animation guideArrowUp;
    private boolean pendingClose;
    private ChatPanel battlePanel;
    private boolean hasTopSlot;
    private boolean hasBottomSlot;
    private boolean allowSkip;
    private int lastMapId;
    private String marqueeText;
    private String[] messageQueue2;
    private int messageCount2;

    public boolean autoMove;
    public boolean blinkFlag;
    public int counter;

    static int gridOriginX = 100;
    static int gridOriginY = 100;
    static int gridPitchX = 71;
    static int gridPitchY = 75;
    static int touchCenterX = 129;
    static int touchCenterY = 347;
    static int touchRadius = 60;
    private Picture barImage;
    private Picture arrowImage3;
    public static int zeroOffset = 0;
    public boolean isVisible;
    public static MainCanvas mainCanvas;
    public static int frameWidth = 737;
    public static int frameHeight = 130;
    private boolean hasOverlay;
    private String messageText;
    private int marqueeOffset;
    private boolean marqueeActive;
    private boolean marqueeFinished;
    private SponsorBanner[] effectPanels;
    public static int currentScreen;
    public static int status;
    public static boolean enabled;
    public static Role role;

    /**
     * The arrow animation and bubble image are created on first use and then reused.
     */
    public void drawGuideArrow2(CanvasGraphics graphics, int x, int y, String text) {
        if (guideArrow == null) {
            guideArrow = new Animation();
            guideArrow.loadFromScreen("guideArrow", "guideArrow");
            guideArrow.setSequence(0);
            guideArrow.setLooping(true);
        }

        if (arrowImage3 == null) {
            arrowImage3 = Tools.loadVipImage("/res/pic/guideArrowP.png");
        }

        // The arrow is drawn, then the text bubble is placed 35 px to the right and raised above
        // it. Layout 1 raises it less and narrows the text width by 12 instead of 2.
        if (MainCanvas.layoutMode == 0) {
            x += 20;
            y += 16;
            guideArrow.draw(graphics, x, y, 2);
            x += 35;
            y -= 26;
            Tools.drawImageAt(graphics, arrowImage3, x, y);
            Tools.drawWrappedLines(graphics, text, x + 4, y + 2, arrowImage3.getWidth() - 2, 0, Tools.lineHeight);
        } else if (MainCanvas.layoutMode == 1) {
            x += 20;
            y += 16;
            guideArrow.draw(graphics, x, y, 2);
            x += 35;
            y -= 21;
            Tools.drawImageAt(graphics, arrowImage3, x, y);
            Tools.drawWrappedLines(graphics, text, x + 4, y + 2, arrowImage3.getWidth() - 12, 0, Tools.lineHeight);
        }

    }

    /**
     * Anchor 17 shifts the box right by half the item width. The clip set here stays on the
     * graphics after return.
     */
    public void drawLabelBox(CanvasGraphics graphics, int x, int y, String text, int anchor) {
        short width = Tools.itemWidth;
        short height = Tools.itemHeight;
        if (anchor == 17) {
            x += width >> 1;
        }

        graphics.setClipRect(x, y, width, height);
        graphics.drawImage(this.binfoImage, x, y - Tools.itemSpacing, 20);
        graphics.drawString(text, (width >> 1) + x, (height - Tools.getFontHeight() >> 1) + y, 17);
    }

    /**
     * The frame is drawn in two pieces: a fixed 40 px left cap, then the right part. The right
     * part is taken so its source ends at x 131 (83 in layout 1), which keeps the bar's right edge
     * for any width.
     */
    void drawProgressBar(CanvasGraphics graphics, short x, short y, short width, int value, int max) {
        if (MainCanvas.layoutMode == 0) {
            graphics.drawImageRegion(this.barImage, 0, 96, 40, 32, 0, x, y, 20);
            graphics.drawImageRegion(this.barImage, 131 - (width - 40), 96, width - 40, 32, 0, x + 40, y, 20);
            // The fill uses integer math: width 100, value 30, max 60 gives 98 * 30 / 60 = 49 px.
            // A max of 0 throws ArithmeticException, and value > max overdraws past the frame.
            int fillWidth = (width - 2) * value / max;
            graphics.drawImageRegion(this.barImage, 0, 32, fillWidth, 32, 0, x, y, 20);
        } else if (MainCanvas.layoutMode == 1) {
            graphics.drawImageRegion(this.barImage, 0, 72, 40, 24, 0, x, y, 20);
            graphics.drawImageRegion(this.barImage, 83 - (width - 40), 72, width - 40, 24, 0, x + 40, y, 20);
            int fillWidth = (width - 2) * value / max;
            graphics.drawImageRegion(this.barImage, 0, 24, fillWidth, 24, 0, x, y, 20);
        }

        this.drawLabel(graphics, x + 6, y + 10, value, max);
        graphics.setColor(0);
    }

    /**
     * Reads a pet record in the exact field order of the stream. Reordering or skipping any read
     * desynchronises every following field. The leading short is consumed and discarded.
     */
    public void readBankPet(Hero pet, PacketReader reader) {
        reader.readShort();
        pet.locked = reader.readByte() == 1;
        String name = reader.readString();
        pet.setName(name);
        pet.kind = reader.readByte();
        pet.quality = reader.readByte();
        pet.level = reader.readByte();
        Tools.logDebug("readbankpet name = " + name + ", level = " + pet.level);
        pet.exp = reader.readInt();
        pet.hp = reader.readInt();
        pet.maxHp = reader.readInt();
        pet.mp = reader.readInt();
        pet.maxMp = reader.readInt();
        pet.attack = reader.readInt();
        pet.defense = reader.readInt();
        pet.growth = reader.readShort();
        pet.speed = reader.readInt();
        pet.hitRate = reader.readInt();
        pet.dodge = reader.readInt();
        pet.loyalty = reader.readShort();
        pet.generation = reader.readByte();
        pet.lifespan = reader.readInt();
        pet.equipId = reader.readShort();
        Tools.logDebug("readbankpet name = " + name + ", pet.m_equipid = " + pet.equipId);
        // Equipment item data is present in the stream only when equipId is nonzero. Reading it
        // otherwise would consume the following talent byte.
        if (pet.equipId != 0) {
            pet.equip = new Item(pet.equipId);
            this.readItemData(pet.equip, reader);
            pet.equipLevel = pet.equip.level;
        } else {
            pet.equip = null;
            pet.equipLevel = 0;
        }

        pet.talent = reader.readByte();

        int index;
        for (index = 0; index < 5; ++index) {
            pet.setPoint(index, reader.readShort());
        }

        pet.freePoints = reader.readShort();

        for (index = 0; index < 5; ++index) {
            short points = reader.readShort();
            pet.addedPoints[index] = (short) points;
        }

        // Old skills are cleared first so the pet holds only the skills listed in this record. A
        // negative skill count (signed byte) reads no skills.
        pet.clearSkills();
        byte skillCount = reader.readByte();

        for (index = 0; index < skillCount; ++index) {
            int skillId = reader.readShort();
            byte skillLevel = reader.readByte();
            pet.setSkillLevel(skillId, skillLevel);
        }

        pet.setStats(this.findItemSlot(pet.templateId));
    }

    /**
     * Panels are cleared before the battle is built. When arenaPhase is 2, the battle is entered
     * immediately unless currentScreen is 12. Otherwise only pendingClose is set, and entry is
     * deferred.
     */
    public void loadBattle(PacketReader reader) {
        this.clearPanels();
        int battleId = reader.readInt();
        byte battleType = reader.readByte();
        this.battleRecorder = new BattleScreen(this, battleType, battleId);
        this.battleRecorder.readData(reader, this.allowSkip);
        this.battleRecorder.start();
        if (this.arenaPhase == 2) {
            this.active = true;
            if (currentScreen != 12) {
                mainCanvas.clearKeyStates();
                this.closePanels();
                // The current map id is saved before entering battle so it can be returned to
                // afterwards.
                this.lastMapId = this.currentMission.mapId;
                this.enterBattle();
            }
        } else {
            this.pendingClose = true;
        }
    }

    /**
     * The first message is shown directly. Later ones queue while one is showing, and once the
     * queue array is full, further messages are dropped silently.
     */
    public void queueMessage(String text) {
        if (this.messageText != null) {
            if (this.messageCount2 < this.messageQueue2.length) {
                this.messageQueue2[this.messageCount2] = text;
                this.messageCount2++;
            }
        } else {
            this.messageText = text;
        }
    }

    /**
     * The password is remembered only when both strings are at least 4 characters and equal. The
     * two strings are sent in every case.
     */
    public void confirmAndSend(String first, String second) {
        if (first.length() >= 4 && second.length() >= 4 && first.equals(second)) {
            this.getProfile().rememberPassword(first);
        }

        this.sendTwoStrings(first, second);
    }

    // Virtual stick: the knob follows the press point, clamped to the stick radius.
    public boolean isSwipeUp() {
        // Fires only when the touch is released (state 0) and more than 500 ms have passed since
        // the last touch event.
        if (TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L) {
            int pressX = TouchKeyView.pressX;
            int pressY = TouchKeyView.pressY;
            int pressDx = pressX - touchCenterX;
            int pressDy = pressY - touchCenterY;
            int touchX = TouchKeyView.touchX;
            int touchY = TouchKeyView.touchY;
            int touchDx = touchX - touchCenterX;
            int touchDy = touchY - touchCenterY;
            // The direction comes from the press offset, and a tie counts as vertical. The touch
            // itself must lie in the ring between 30 and touchRadius (60) px from the centre.
            if (pressDy < 0 && Math.abs(pressDy) >= Math.abs(pressDx)) {
                float touchDistance = Tools.distance(touchX, touchY, touchCenterX, touchCenterY);
                if (touchDistance < touchRadius && touchDistance > 30.0F) {
                    float pressDistance = Tools.distance(pressX, pressY, touchCenterX, touchCenterY);
                    // The knob is clamped to the rim. A press 120 px right of centre (dx 120, dy
                    // 0) puts the knob at touchCenterX + 60 = 189, touchCenterY = 347.
                    if (pressDistance > touchRadius) {
                        this.alliancePoints = (int) (touchRadius * pressDx / pressDistance) + touchCenterX;
                        this.pageIndex = (int) (touchRadius * pressDy / pressDistance) + touchCenterY;
                    } else {
                        this.alliancePoints = pressX;
                        this.pageIndex = pressY;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Encodes the level into bgFlag with 20000 added to its magnitude: 5 gives 20005, -3 gives
     * -20003, and 0 gives -20000. Setting arenaPhase to 24 makes paintScreen draw the arena.
     */
    public void setTargetLevel(int level) {
        this.arenaPhase = 24;
        if (level > 0) {
            this.bgFlag = level + 20000;
        } else {
            this.bgFlag = -(20000 - level);
        }

    }

    public void sendIntPair(int value, int unused) {
        Tools.writeInt(buffer, 0, value);
        this.mainCanvas.sendPacket(168, buffer, 4);
    }

    public void setGuideTarget(int first, int second, int third) {
        this.arenaTimerStarted = false;
        fighterHp[0] = first;
        fighterHp[1] = second;
        fighterHp[2] = third;
    }

    /**
     * Layout: 1, three single bytes, then an int at offset 4 (8 bytes in total). Each argument is
     * truncated to its low 8 bits.
     */
    public void sendPetPlacement(int first, int second, int third, int value) {
        buffer[0] = 1;
        buffer[1] = (byte) first;
        buffer[2] = (byte) second;
        buffer[3] = (byte) third;
        Tools.writeInt(buffer, 4, value);
        this.mainCanvas.sendPacket(49, buffer, 8);
    }

    public void sendPetAction(int first, int second, int third, int fourth, int fifth) {
        buffer[0] = (byte) first;
        buffer[1] = (byte) second;
        buffer[2] = (byte) third;
        buffer[3] = (byte) fourth;
        buffer[4] = (byte) fifth;
        this.mainCanvas.sendPacket(72, buffer, 5);
        Tools.dumpBytes(buffer, 5);
    }

    public void sendNamed(int type, String text) {
        this.mainCanvas.startChat(type, text);
    }

    /**
     * Runs only while the banner timer is on and a mission is loaded. The banner array is created
     * lazily with five slots.
     */
    public void updateEffects2(CanvasGraphics graphics) {
        if (SponsorBanner.timerState != 0 && this.currentMission != null) {
            SponsorBanner.checkTimeout();
            if (this.effectPanels == null) {
                this.effectPanels = new SponsorBanner[5];
            }

            int lastActive = -1;
            int freeSlot = -1;

            int index;
            for (index = 0; index < 5; ++index) {
                if (this.effectPanels[index] != null) {
                    // A banner that reports it has finished frees its slot. Either way, the slot
                    // counts as active for this frame.
                    if (this.effectPanels[index].drawOrFinish(graphics)) {
                        this.effectPanels[index] = null;
                        lastActive = index;
                    } else {
                        lastActive = index;
                    }
                } else if (freeSlot == -1) {
                    freeSlot = index;
                }
            }

            // At most one new banner is added per call, into the first free slot, and only while
            // timerState is 1.
            if (freeSlot != -1 && SponsorBanner.timerState == 1) {
                this.effectPanels[freeSlot] = new SponsorBanner();
                this.effectPanels[freeSlot].setPlacement(this.currentMission);
            }

            // State is reset only once no banner was drawn this frame and the coin animation has
            // reached state 2. This keeps banners from being cut off mid-draw.
            if (lastActive == -1 && CoinAnimation.state == 2) {
                SponsorBanner.timerState = 0;
                this.effectPanels = null;
            }
        }

    }

    public void drawGuideArrow22(CanvasGraphics graphics, int x, int y, String text) {
        if (guideArrowUp == null) {
            guideArrowUp = new Animation();
            guideArrowUp.loadFromScreen("guideArrow2", "guideArrow2");
            guideArrowUp.setSequence(0);
            guideArrowUp.setLooping(true);
        }

        if (arrowImage3 == null) {
            arrowImage3 = Tools.loadVipImage("/res/pic/guideArrowP.png");
        }

        // Upward variant: the bubble is centred horizontally on the arrow and placed above it,
        // with its own height plus a gap (30, or 15 in layout 1) taken from y.
        if (MainCanvas.layoutMode == 0) {
            x += 25;
            y -= 45;
            guideArrowUp.draw(graphics, x, y, 0);
            x -= arrowImage3.getWidth() >> 1;
            y -= 30 + arrowImage3.getHeight();
            Tools.drawImageAt(graphics, arrowImage3, x, y);
            Tools.drawWrappedLines(graphics, text, x + 4, y + 2, arrowImage3.getWidth() - 2, 0, Tools.lineHeight);
        } else if (MainCanvas.layoutMode == 1) {
            x += 5;
            y -= 25;
            guideArrowUp.draw(graphics, x + 16, y + 8, 0);
            x -= arrowImage3.getWidth() >> 1;
            x += 35;
            y -= 15 + arrowImage3.getHeight();
            Tools.drawImageAt(graphics, arrowImage3, x, y);
            Tools.drawWrappedLines(graphics, text, x + 4, y + 2, arrowImage3.getWidth() - 12, 0, Tools.lineHeight);
        }

    }

    public void drawSpeechLabel(CanvasGraphics graphics, int x, int y, String text, int anchor) {
        if (MainCanvas.layoutMode == 0) {
            this.drawLabelBox(graphics, x, y, text, anchor);
        } else if (MainCanvas.layoutMode == 1) {
            // Layout 1 uses a fixed 55x37 box, and 27 is its horizontal centre for both the anchor
            // shift and the text.
            if (anchor == 17) {
                x += 27;
            }

            graphics.setClipRect(x, y, 55, 37);
            graphics.drawImage(this.binfoImage, x, y - 69, 20);
            graphics.drawString(text, x + 27, (37 - Tools.getFontHeight() >> 1) + y, 17);
        }

    }

    void drawExpBar(CanvasGraphics graphics, short x, short y, short width, int value, int max) {
        if (MainCanvas.layoutMode == 0) {
            graphics.drawImageRegion(this.barImage, 0, 96, 40, 32, 0, x, y, 20);
            graphics.drawImageRegion(this.barImage, 131 - (width - 40), 96, width - 40, 32, 0, x + 40, y, 20);
            // The fill uses double math and is clamped to width - 2, so value > max stays inside
            // the frame. With max 0, the result is infinity, which the cast and clamp turn into a
            // full bar. NaN (0/0) becomes 0.
            int fillWidth = (int) ((double) value * (width - 2) / max);
            if (fillWidth > width - 2) {
                fillWidth = width - 2;
            }

            // The exp fill comes from source row 64 (48 in layout 1), whereas the progress bar
            // uses row 32 (24).
            graphics.drawImageRegion(this.barImage, 0, 64, fillWidth, 32, 0, x, y, 20);
        } else if (MainCanvas.layoutMode == 1) {
            graphics.drawImageRegion(this.barImage, 0, 72, 40, 24, 0, x, y, 20);
            graphics.drawImageRegion(this.barImage, 83 - (width - 40), 72, width - 40, 24, 0, x + 40, y, 20);
            int fillWidth = (int) ((double) value * (width - 2) / max);
            if (fillWidth > width - 2) {
                fillWidth = width - 2;
            }

            graphics.drawImageRegion(this.barImage, 0, 48, fillWidth, 24, 0, x, y, 20);
        }

        this.drawLabel(graphics, x + 6, y + 10, value, max);
        graphics.setColor(0);
    }

    public void showMessage(String text) {
        MessageDialog.getInstance().showMessage(text);
        this.bagOpenState = 1;
    }

    /**
     * Layout: bytes 1, 2, 1, then a short byte length and the first string at 2 bytes per char,
     * then 1, then a short length and the second string. For "abcd" and "wxyz", this is 5 + 8 + 1
     * + 2 + 8 = 24 bytes.
     */
    public void sendTwoStrings(String first, String second) {
        buffer[0] = 1;
        buffer[1] = 2;
        buffer[2] = 1;
        int byteLength = first.length() * 2;
        Tools.writeShort(buffer, 3, byteLength);
        Tools.writeStringRaw(buffer, 5, first);
        int offset = byteLength + 5;
        buffer[offset++] = 1;
        byteLength = second.length() * 2;
        Tools.writeShort(buffer, offset, byteLength);
        offset += 2;
        Tools.writeStringRaw(buffer, offset, second);
        offset += byteLength;
        Tools.dumpBytes(buffer, offset);
        this.mainCanvas.sendPacket(13, buffer, offset);
    }

    /**
     * Same test as isSwipeUp, but the press must lie below the centre (pressDy > 0). The vertical
     * axis must still dominate or tie.
     */
    public boolean isSwipeDown() {
        if (TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L) {
            int pressX = TouchKeyView.pressX;
            int pressY = TouchKeyView.pressY;
            int pressDx = pressX - touchCenterX;
            int pressDy = pressY - touchCenterY;
            int touchX = TouchKeyView.touchX;
            int touchY = TouchKeyView.touchY;
            int touchDx = touchX - touchCenterX;
            int touchDy = touchY - touchCenterY;
            if (pressDy > 0 && Math.abs(pressDy) >= Math.abs(pressDx)) {
                float touchDistance = Tools.distance(touchX, touchY, touchCenterX, touchCenterY);
                if (touchDistance < touchRadius && touchDistance > 30.0F) {
                    float pressDistance = Tools.distance(pressX, pressY, touchCenterX, touchCenterY);
                    if (pressDistance > touchRadius) {
                        this.alliancePoints = (int) (touchRadius * pressDx / pressDistance) + touchCenterX;
                        this.pageIndex = (int) (touchRadius * pressDy / pressDistance) + touchCenterY;
                    } else {
                        this.alliancePoints = pressX;
                        this.pageIndex = pressY;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sends on the same packet as sendCancel. The only difference is that panelMode becomes 1 here
     * and 0 there.
     */
    public void sendByteAction171(int value) {
        buffer[0] = (byte) value;
        this.panelMode = 1;
        this.mainCanvas.sendPacket(171, buffer, 1);
    }

    public void sendIntValue22(int type, int value) {
        buffer[0] = (byte) type;
        Tools.writeInt(buffer, 1, value);
        this.mainCanvas.sendPacket(22, buffer, 5);
    }

    public void sendThreeBytes57(int first, int second, int third) {
        buffer[0] = (byte) first;
        buffer[1] = (byte) second;
        buffer[2] = (byte) third;
        this.mainCanvas.sendPacket(57, buffer, 3);
    }

    public void sendPetIds53(int first, int second, int third, int fourth) {
        buffer[0] = 5;
        buffer[1] = 0;
        buffer[2] = (byte) first;
        buffer[3] = (byte) second;
        buffer[4] = (byte) third;
        buffer[5] = (byte) fourth;
        this.mainCanvas.sendPacket(53, buffer, 6);
    }

    public void sendCommand(int type, String text) {
        this.mainCanvas.sendText(type, text);
    }

    /**
     * Exceptions are caught here so a failure while drawing goes to handleException instead of
     * escaping the paint call. Unlisted phases draw nothing.
     */
    public void paintScreen(CanvasGraphics graphics) {
        try {
            switch (this.arenaPhase) {
                case 1:
                    this.updateLoading();
                    this.drawLoading(graphics);
                    break;
                case 2:
                    this.drawBattle(graphics);
                    break;
                case 24:
                    this.drawArena(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            this.handleException(exception);
        }
    }

    void drawMenuButton(CanvasGraphics graphics, int index, int x, int y) {
        int offsetY = -4;
        // Indices past buttonPanels draw nothing.
        if (index < this.buttonPanels.length) {
            this.drawSlotFrame(graphics, x, y);
            if (index == 6 && this.hasTopSlot) {
                this.drawTopSlotMark(graphics, x, y);
            }

            if (index == 7 && this.hasBottomSlot) {
                this.drawBottomSlotMark(graphics, x, y);
            }

            int labelOffsetY;
            int offsetX;
            // The -4 vertical offset for the button image applies only in layout 1, and layout 0
            // resets it to 0.
            if (MainCanvas.layoutMode == 1) {
                labelOffsetY = -10;
                offsetX = -4;
            } else {
                labelOffsetY = 0;
                offsetY = 0;
                offsetX = 0;
            }

            graphics.drawImage(this.buttonPanels[index], offsetX + (x + 8), offsetY + (y + 8), 20);
            // Labels come from a sheet with two frames per row. For hotkeyOrder 3, the frame is
            // column 1 (x 737) and row 1 (y 130).
            graphics.drawImageRegion(this.cachedImageA, this.hotkeyOrder[index] % 2 * frameWidth, this.hotkeyOrder[index] / 2 * frameHeight, frameWidth, frameHeight, 0, x - 4, y + 30 + labelOffsetY, 20);
        }
    }

    public void startMarquee(String text) {
        this.marqueeActive = true;
        this.marqueeText = text;
        this.marqueeOffset = 0;
        this.marqueeFinished = false;
    }

    /**
     * Horizontal counterpart of the stick tests: the press must be left of the centre with |dx| >=
     * |dy|. On an exact diagonal tie, both this and the matching vertical test return true.
     */
    public boolean isSwipeLeft() {
        if (TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L) {
            int pressX = TouchKeyView.pressX;
            int pressY = TouchKeyView.pressY;
            int pressDx = pressX - touchCenterX;
            int pressDy = pressY - touchCenterY;
            int touchX = TouchKeyView.touchX;
            int touchY = TouchKeyView.touchY;
            int touchDx = touchX - touchCenterX;
            int touchDy = touchY - touchCenterY;
            if (pressDx < 0 && Math.abs(pressDx) >= Math.abs(pressDy)) {
                float touchDistance = Tools.distance(touchX, touchY, touchCenterX, touchCenterY);
                if (touchDistance < touchRadius && touchDistance > 30.0F) {
                    float pressDistance = Tools.distance(pressX, pressY, touchCenterX, touchCenterY);
                    if (pressDistance > touchRadius) {
                        this.alliancePoints = (int) (touchRadius * pressDx / pressDistance) + touchCenterX;
                        this.pageIndex = (int) (touchRadius * pressDy / pressDistance) + touchCenterY;
                    } else {
                        this.alliancePoints = pressX;
                        this.pageIndex = pressY;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public void sendCancel(int value) {
        buffer[0] = (byte) value;
        this.panelMode = 0;
        this.mainCanvas.sendPacket(171, buffer, 1);
    }

    /**
     * Layout: type, 1, 0, then a 4-byte id (7 bytes). The waiting prompt appears only for a
     * nonzero type, and the request time is recorded only while a task is active.
     */
    public void requestPetData(int type, int id) {
        buffer[0] = (byte) type;
        buffer[1] = 1;
        buffer[2] = 0;
        Tools.writeInt(buffer, 3, id);
        this.mainCanvas.sendPacket(13, buffer, 7);
        if (type != 0) {
            this.showWaiting("读取数据中...", true);
        }

        if (role.findActiveTask() != null) {
            this.lastRequestTime = System.currentTimeMillis();
        }

    }

    /**
     * Layout: type, 2, 0, first int, 0, second int (12 bytes in total).
     */
    public void sendPetTwoValues(int type, int first, int second) {
        buffer[0] = (byte) type;
        buffer[1] = 2;
        buffer[2] = 0;
        Tools.writeInt(buffer, 3, first);
        buffer[7] = 0;
        Tools.writeInt(buffer, 8, second);
        this.mainCanvas.sendPacket(13, buffer, 12);
    }

    public void sendFourBytes64(int first, int second, int third, int fourth) {
        buffer[0] = (byte) first;
        buffer[1] = (byte) second;
        buffer[2] = (byte) third;
        buffer[3] = (byte) fourth;
        this.mainCanvas.sendPacket(64, buffer, 4);
    }

    public void forwardToPanel(int type, String text) {
        if (this.activeMenu != null) {
            this.activeMenu.showMessage(type, text);
        }

    }

    public void drawPanelBg(CanvasGraphics graphics) {
        this.battlePanel.drawNoticeBar(graphics);
    }

    public void drawSlotImage(CanvasGraphics graphics, int x, int y, int index) {
        graphics.drawImage(this.buttonPanels[index], x, y, 20);
    }

    /**
     * The prompt object is created once and reused for later tips.
     */
    public void showTip(String text) {
        if (this.dialog == null) {
            this.dialog = new PromptState(this);
        }

        this.dialog.beginDialog(text);
    }

    public boolean isSwipeRight() {
        if (TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L) {
            int pressX = TouchKeyView.pressX;
            int pressY = TouchKeyView.pressY;
            int pressDx = pressX - touchCenterX;
            int pressDy = pressY - touchCenterY;
            int touchX = TouchKeyView.touchX;
            int touchY = TouchKeyView.touchY;
            int touchDx = touchX - touchCenterX;
            int touchDy = touchY - touchCenterY;
            if (pressDx > 0 && Math.abs(pressDx) >= Math.abs(pressDy)) {
                float touchDistance = Tools.distance(touchX, touchY, touchCenterX, touchCenterY);
                if (touchDistance < touchRadius && touchDistance > 30.0F) {
                    float pressDistance = Tools.distance(pressX, pressY, touchCenterX, touchCenterY);
                    if (pressDistance > touchRadius) {
                        this.alliancePoints = (int) (touchRadius * pressDx / pressDistance) + touchCenterX;
                        this.pageIndex = (int) (touchRadius * pressDy / pressDistance) + touchCenterY;
                    } else {
                        this.alliancePoints = pressX;
                        this.pageIndex = pressY;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Linear scan over the first cityCount entries. The first matching id wins, and null is
     * returned when none matches.
     */
    public String getPetName(int id) {
        for (int index = 0; index < this.cityCount; ++index) {
            if (this.buffList[index].left == id) {
                return this.buffList[index].label;
            }
        }

        return null;
    }

    public void sendPetSwap(int first, int second) {
        buffer[0] = 0;
        buffer[1] = (byte) first;
        buffer[2] = (byte) second;
        this.mainCanvas.sendPacket(15, buffer, 3);
    }

    public void sendWithValue52(int type, int value, int flag) {
        buffer[0] = (byte) type;
        Tools.writeInt(buffer, 1, value);
        buffer[5] = (byte) flag;
        this.mainCanvas.sendPacket(52, buffer, 6);
    }

    public void sendFourBytes63(int first, int second, int third, int fourth) {
        buffer[0] = (byte) first;
        buffer[1] = (byte) second;
        buffer[2] = (byte) third;
        buffer[3] = (byte) fourth;
        this.mainCanvas.sendPacket(63, buffer, 4);
    }

    /**
     * Layout: type, 1, 1, a short byte length, then the name at 2 bytes per char. A 3-char name
     * sends 6 + 5 = 11 bytes.
     */
    public void sendNamedItem(int type, String name) {
        buffer[0] = (byte) type;
        buffer[1] = 1;
        buffer[2] = 1;
        int byteLength = name.length() * 2;
        Tools.writeShort(buffer, 3, byteLength);
        Tools.writeStringRaw(buffer, 5, name);
        this.mainCanvas.sendPacket(13, buffer, byteLength + 5);
    }

    /**
     * Layout: 1, a short byte length, then the text at 2 bytes per char. The total is 3 + 2 *
     * length.
     */
    public void sendChatMessage(String text) {
        buffer[0] = 1;
        int byteLength = text.length() * 2;
        Tools.writeShort(buffer, 1, byteLength);
        Tools.writeStringRaw(buffer, 3, text);
        this.mainCanvas.sendPacket(54, buffer, byteLength + 3);
    }

    public void updateRoster(CanvasGraphics graphics) {
        if (this.currentMission.hasMapData()) {
            this.currentMission.render(graphics);
            this.currentMission.drawDecorLayer(graphics);
        }

    }

    /**
     * Both images are loaded once, on first use.
     */
    public void drawVipBadge(CanvasGraphics graphics, int vipLevel, int x, int y) {
        if (this.panelImage == null) {
            this.panelImage = Tools.loadVipImage("/res/pic/tx_vip.png");
        }

        if (this.chestPanel == null) {
            this.chestPanel = Tools.loadVipImage("/res/pic/tx_viplv.png");
        }

        Tools.drawImageAt(graphics, this.panelImage, x, y);
        // Level n uses the 8x7 digit at source x (n - 1) * 8, so level 3 reads from x 16. Level 0
        // draws the badge without a digit.
        if (vipLevel > 0) {
            Tools.drawImageRegion(graphics, this.chestPanel, (vipLevel - 1) * 8, 0, 8, 7, x + 9, y + 9);
        }

    }

    /**
     * Active while dragging (state 2), or within 500 ms of a release. The knob follows the touch
     * point itself, with no clamping, as long as the touch is inside touchRadius.
     */
    public boolean isDragUp() {
        boolean dragged = false;
        if (TouchKeyView.touchState != 2 && (TouchKeyView.touchState != 0 || System.currentTimeMillis() - TouchKeyView.lastEventTime >= 500L)) {
            dragged = false;
        } else {
            int touchX = TouchKeyView.touchX;
            int touchY = TouchKeyView.touchY;
            int dx = touchX - touchCenterX;
            int dy = touchY - touchCenterY;
            if (dy < 0 && Math.abs(dy) >= Math.abs(dx)) {
                float distance = Tools.distance(touchX, touchY, touchCenterX, touchCenterY);
                distance = Tools.distance(touchX, touchY, touchCenterX, touchCenterY);
                if (distance < touchRadius) {
                    this.alliancePoints = touchX;
                    this.pageIndex = touchY;
                    // Once 500 ms pass since the last event, the press point is rebased to the
                    // current touch. This makes the release-based swipe tests measure from here.
                    if (System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L) {
                        TouchKeyView.touchState = 0;
                        TouchKeyView.pressX = TouchKeyView.touchX;
                        TouchKeyView.pressY = TouchKeyView.touchY;
                    }

                    dragged = true;
                }
            }
        }

        return dragged;
    }

    // Hit-tests the 9x4 slot grid first, then the navigation keys.
    InputResult findTouchedSlot(int slot) {
        int originX = gridOriginX;
        int originY = gridOriginY;
        int pitchX = gridPitchX;
        int pitchY = gridPitchY;

        // Cell for index i sits at column i % 9 and row i / 9, offset 25 px up and left of the
        // grid origin. For example, index 10 has its 70x70 box at (146, 150).
        for (int index = 0; index < 36; ++index) {
            int cellX = index % 9 * pitchX + originX - 25;
            int cellY = index / 9 * pitchY + originY - 25;
            if (this.hitTest(cellX, cellY, 70, 70, false)) {
                // Tapping the already selected slot gives result type 2, which confirms the slot.
                // Tapping any other cell gives type 6, which selects that cell.
                return slot != index ? new ClickResult(6, index) : new ClickResult(2, slot);
            }
        }

        // Only the first set direction flag is considered, in this order. A step that would leave
        // slots 0..17 yields NONE rather than falling through to later flags.
        if (this.hasFlag(8192)) {
            if (slot > 0) {
                return new ClickResult(6, slot - 1);
            }
        } else if (this.hasFlag(16384)) {
            if (slot < 17) {
                return new ClickResult(7, slot + 1);
            }
        } else if (this.hasFlag(4096)) {
            // Up and down move by 6, so navigation treats the slots as rows of six. This differs
            // from the nine-wide touch grid above.
            if (slot > 5) {
                return new ClickResult(3, slot - 6);
            }
        } else if (this.hasFlag(32768)) {
            if (slot < 12) {
                return new ClickResult(4, slot + 6);
            }
        } else {
            if (this.hasFlag(65536) || this.hasFlag(131072)) {
                return new ClickResult(2, slot);
            }

            if (this.hasFlag(262144)) {
                return new ClickResult(1, slot);
            }
        }

        return ClickResult.NONE;
    }

    public void sendTwoByteAction(int first, int second) {
        buffer[0] = 2;
        buffer[1] = (byte) first;
        buffer[2] = (byte) second;
        this.mainCanvas.sendPacket(15, buffer, 3);
    }

    public void sendThreeBytes25(int first, int second, int third) {
        buffer[0] = (byte) first;
        buffer[1] = (byte) second;
        buffer[2] = (byte) third;
        this.mainCanvas.sendPacket(25, buffer, 3);
    }
}
