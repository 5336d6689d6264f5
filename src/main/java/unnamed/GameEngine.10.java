package unnamed;
import java.util.Vector;

public class GameEngine {
    
	public static int sceneId;
	public static int teamSlotCount;
	public static int cameraX;
	public static boolean paused;
	public static MainCanvas connection;
	public static Role player;
	public static byte[] sendBuffer;
	public static Picture canvas;
	public static Picture battleDigitImage;
	public static int cityY = 413;
	public static int cameraOffsetX = 300;
	public static int flagMask = 194;
	public static int layoutXf = 230;
	public static int bagBtn2Y = 130;
	static short defaultSlotSize = 14;
	static int centerX = 129;
	static int centerY = 347;
	static int dialogW = 60;
	Picture cachedImageA;
	Picture panelImage;
	Picture chestPanel;
	public Picture bgImage;
	public Picture bgImage2;
	public Picture arrowImage;
	public Picture footImage;
	public Picture infoImage;
	public Animation chatPanel2;
	public int alliancePoints;
    public int pageIndex;
    public int selectedIndex;
	public int[] dataBuffer;
    public boolean arenaTimerStarted;
	private CharInfoPanel activeDialog;
	public boolean guideReady;
	public boolean blinkFlag;
	public boolean forceRedraw;
	public boolean guideStep2Done;
	public boolean fullPackGuideDone;
	public boolean arenaReady;
	public int counter;
	private Picture loadingPanel;
    private Picture chestImage;
    private Picture footImage00;
    private Picture buttonSetA;
    private Picture cachedTitle;
    private Picture cachedSubtitle;
    private Picture barImage;
    private Picture faceSheetImage;
    private Picture cachedLabel;
    private long lastRequestTime;
    private int panelMode;
    private PlayerInfoPanel eventHandler;
    private GuildPanel guildPanel;
    private PathGraph animator;
    private PointAllocator footerBox;
    private DailyRewardPanel exchangeScreen;
    private DisplaySettingsPage auctionScreen;
	public boolean isVisible;
	private NpcData[] itemSlots;
	private int itemSlotCount;
	private Vector messageList;
	private LabelRect[] buffList;
	private boolean hasOverlay;
	private int messageRetries;
	private String messageText;
	private FlowerEffect[] effects2;
	private boolean inTransit;
	private int lastMapId;
	private boolean levelUpShown;
    private Animation minimap;
    private SponsorBanner[] effectPanels;
    private boolean alternateMode;
    public boolean active;
	public TileMap currentMission;
	public int currentState;
	public boolean dirty2;
	public TreasureChest camera;
	public BountyScreen activeMenu;
	public PetPanel chatWindow;
	public MailSystem friendPanel;
	public EquipCraftPanel imageCache;
	public Picture binfoImage;
	public Picture actionImage;
	public Picture btnImage1;
	public Picture actionImage2;
	public Picture[] buttonPanels;
	private int animFrame = 0;
	private int[] bangStates;
	private RoleSprite[] actors;
	public int[] carryItems;
	public int npcStepIndex;
	private int actorCount;
	private NpcSprite2[] effects;
	private NpcSprite[] flags;
	public int bgFlag;
	public byte idleLevel;
	public byte battleMode;
	public byte guideTarget;
	private int arenaPhase;
	private ChatPanel battlePanel;

   
	/**
	 * Packet 25, sub-type 14. Layout: the byte i, a two-byte text length, then the raw text.
	 */
	public void sendTextCommand(int i, String s)
    {
        // All send methods share the one static sendBuffer. Each call overwrites it before
        // sending.
        sendBuffer[0] = 14;
        sendBuffer[1] = (byte)i;
        // Each character takes two bytes in the payload, so the length field and the packet size
        // both use s.length() * 2. The packet is 4 header bytes plus the text, and sendBuffer must
        // hold all of it.
        int i1 = s.length() * 2;
        Tools.writeShort(sendBuffer, 2, i1);
        Tools.writeStringRaw(sendBuffer, 4, s);
        connection.sendPacket(25, sendBuffer, i1 + 4);
    }

	public void drawTitleBar(CanvasGraphics canvasgraphics)
    {
        int i = MainCanvas.panelHeight;
        int j = MessageDialog.panelY + MessageDialog.panelHeight;
        int k = MainCanvas.buttonWidth;
        int l = MainCanvas.buttonHeight;
        Tools.drawImageRegion(canvasgraphics, MainCanvas.getInstance().bgImage, 0, 0, k, l, i, j);
        // Each call widens the scrolling strip by 8 pixels. When it reaches the button width it
        // starts again from 0.
        messageRetries += 8;
        if(messageRetries >= k)
            messageRetries = 0;
        Tools.drawImageRegion(canvasgraphics, MainCanvas.getInstance().bgImage, 0, l, messageRetries, l, i, j);
        String s = messageText;
        canvasgraphics.setColor(0xffffff);
        // The message is centred horizontally using its measured width.
        canvasgraphics.drawString(s, (MainCanvas.screenWidth - Tools.getStringWidth(s)) / 2, j + 3, 20);
    }

	public void sendChatMessage2(String s)
    {
        sendBuffer[0] = 16;
        int i = s.length() * 2;
        Tools.writeShort(sendBuffer, 1, i);
        Tools.writeStringRaw(sendBuffer, 3, s);
        connection.sendPacket(54, sendBuffer, i + 3);
    }

	public boolean isSwipeDown2()
    {
        boolean flag = false;
        // A touch counts while it is held (state 2), or for up to 500 ms after the last event with
        // state 0. This lets a quick flick still register.
        if(TouchKeyView.touchState == 2 || TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime < 500L)
        {
            int i = TouchKeyView.touchX;
            int j = TouchKeyView.touchY;
            int k = i - centerX;
            int l = j - centerY;
            // A downward swipe needs a positive vertical offset that is at least as large as the
            // horizontal one. It must also stay within dialogW (60) of the pad centre (129, 347).
            if(l > 0 && Math.abs(l) >= Math.abs(k) && Tools.distance(i, j, centerX, centerY) < dialogW)
            {
                // The accepted touch point is stored in alliancePoints and pageIndex for the
                // caller.
                alliancePoints = i;
                pageIndex = j;
                // Once more than 500 ms have passed since the last event, the state is reset and
                // the press point is moved to the current touch. A later swipe then starts from
                // here instead of the first press.
                if(System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L)
                {
                    TouchKeyView.touchState = 0;
                    TouchKeyView.pressX = TouchKeyView.touchX;
                    TouchKeyView.pressY = TouchKeyView.touchY;
                }
                flag = true;
            }
        }
        return flag;
    }

	public int getLevelTier(int i)
    {
        // Tiers: up to 50 gives 0, 51 to 70 gives 1, 71 to 121 gives 2, and above 121 gives 3.
        return i > 50 ? i > 70 ? i <= 121 ? 2 : 3 : 1 : 0;
    }

	public void sendPairCommand(int i, int j)
    {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte)i;
        Tools.writeInt(sendBuffer, 2, j);
        connection.sendPacket(32, sendBuffer, 6);
    }

	public void sendTripleCommand(int i, int j, int k)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = (byte)j;
        Tools.writeShort(sendBuffer, 2, k);
        connection.sendPacket(25, sendBuffer, 4);
    }

	public void sendNamedCommand(int i, String s)
    {
        sendBuffer[0] = 5;
        sendBuffer[1] = (byte)i;
        int j = s.length() * 2;
        Tools.writeShort(sendBuffer, 2, j);
        Tools.writeStringRaw(sendBuffer, 4, s);
        connection.sendPacket(15, sendBuffer, j + 4);
    }

	public void drawChestTimer(CanvasGraphics canvasgraphics)
    {
        int i = 0;
        int j = 0;
        Tools.clearScreen(canvasgraphics);
        if(chestImage == null)
            chestImage = Tools.loadImage("/res/pic/chest.png");
        // seconds left until the chest can be claimed
        int k = getHero().chestMinutes * 60 - (int)((System.currentTimeMillis() - getHero().chestStartTime) / 1000L);
        int l = k / 60;
        int i1 = k % 60;
        if(l <= 0)
            l = 0;
        if(i1 <= 0)
            i1 = 0;
        // Minutes and seconds are each padded with a leading zero below 10.
        String s = (new StringBuilder(String.valueOf(l >= 10 ? "" : "0"))).append(l).append(":").append(i1 >= 10 ? "" : "0").append(i1).toString();
        // This returns only after the screen has been cleared, so a hero with no chest timer gets
        // a blank screen.
        if(getHero().chestMinutes == 0)
            return;
        canvasgraphics.setColor(0xffffff);
        if(!getHero().chestReady && camera == null)
        {
            // Layout mode 1 moves the label and the chest image up and left by 6 pixels.
            if(MainCanvas.layoutMode == 1)
                i = j = -6;
            canvasgraphics.drawString(s, i + (cameraOffsetX + 25), j + (bagBtn2Y + 37), 17);
        }
        if(getHero().chestReady && camera == null)
        {
            // animFrame runs from 0 to 23 and then wraps. Frames 0 to 8 show the second image cell
            // at x 34, and later frames show the first. The chest alternates between the two.
            animFrame++;
            drawBadgeAt(canvasgraphics, cameraOffsetX, bagBtn2Y);
            if(MainCanvas.layoutMode == 1)
                i = j = -6;
            if(animFrame > 8)
                Tools.drawImageRegion(canvasgraphics, chestImage, 0, 0, 34, 43, cameraOffsetX + 10 + i, bagBtn2Y + j);
            else
                Tools.drawImageRegion(canvasgraphics, chestImage, 34, 0, 34, 43, cameraOffsetX + 10 + i, bagBtn2Y + j);
            if(animFrame > 22)
                animFrame = 0;
            // This string is drawn only while the chest is ready to claim.
            canvasgraphics.drawString("\u70B9\u51FB\u9886\u53D6", 0, bagBtn2Y + 37, 36);
        } else
        {
            if(MainCanvas.layoutMode == 1)
                i = j = -6;
            drawBadgeAt(canvasgraphics, cameraOffsetX, bagBtn2Y);
            Tools.drawImageRegion(canvasgraphics, chestImage, 0, 0, 34, 43, cameraOffsetX + 10 + i, bagBtn2Y + j);
        }
    }

	public void sendChatShort(String s)
    {
        sendBuffer[0] = 15;
        int i = s.length() * 2;
        Tools.writeShort(sendBuffer, 1, i);
        Tools.writeStringRaw(sendBuffer, 3, s);
        connection.sendPacket(54, sendBuffer, i + 3);
    }

	public boolean isSwipeLeft2()
    {
        boolean flag = false;
        if(TouchKeyView.touchState == 2 || TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime < 500L)
        {
            int i = TouchKeyView.touchX;
            int j = TouchKeyView.touchY;
            int k = i - centerX;
            int l = j - centerY;
            // A left swipe uses the same rule as the down swipe, but on the horizontal axis with a
            // negative offset.
            if(k < 0 && Math.abs(k) >= Math.abs(l) && Tools.distance(i, j, centerX, centerY) < dialogW)
            {
                alliancePoints = i;
                pageIndex = j;
                if(System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L)
                {
                    TouchKeyView.touchState = 0;
                    TouchKeyView.pressX = TouchKeyView.touchX;
                    TouchKeyView.pressY = TouchKeyView.touchY;
                }
                flag = true;
            }
        }
        return flag;
    }

	public Skill findNpcById2(int i)
    {
        if(i != -1)
        {
            for(int j = 0; j < messageList.size(); j++)
            {
                Skill textTag = (Skill)messageList.elementAt(j);
                if(textTag.kind == i)
                    return textTag;
            }

        }
        return null;
    }

	public void sendSwitchCommand(int i, int j)
    {
        sendBuffer[0] = 0;
        sendBuffer[1] = (byte)i;
        int k = 2;
        // The four-byte value is appended only when i is 1. The packet length is 2 otherwise and 6
        // in that case.
        if(i == 1)
        {
            Tools.writeInt(sendBuffer, 2, j);
            k += 4;
        }
        connection.sendPacket(33, sendBuffer, k);
    }

	public void sendRawTriple(int i, int j, int k)
    {
        // Layout: an int, one byte, then an int, 9 bytes in total.
        GameUtil.writeInt(sendBuffer, 0, i);
        sendBuffer[4] = (byte)j;
        Tools.writeInt(sendBuffer, 5, k);
        connection.sendPacket(51, sendBuffer, 9);
    }

	public void sendTextOption(int i, String s)
    {
        // Null or empty text sends nothing.
        if(s == null || s.length() == 0)
            return;
        sendBuffer[0] = (byte)i;
        int j = s.length() * 2;
        Tools.writeShort(sendBuffer, 1, j);
        Tools.writeStringRaw(sendBuffer, 3, s);
        connection.sendPacket(26, sendBuffer, j + 3);
    }

	public boolean isSwipeRight2()
    {
        boolean flag = false;
        if(TouchKeyView.touchState == 2 || TouchKeyView.touchState == 0 && System.currentTimeMillis() - TouchKeyView.lastEventTime < 500L)
        {
            int i = TouchKeyView.touchX;
            int j = TouchKeyView.touchY;
            int k = i - centerX;
            int l = j - centerY;
            if(k > 0 && Math.abs(k) >= Math.abs(l))
            {
                float f = Tools.distance(i, j, centerX, centerY);
                // A right swipe also needs a distance greater than 30, so a touch near the centre
                // does not count. Left and down swipes have no such inner limit.
                if(f < dialogW && f > 30F)
                {
                    alliancePoints = i;
                    pageIndex = j;
                    if(System.currentTimeMillis() - TouchKeyView.lastEventTime > 500L)
                    {
                        TouchKeyView.touchState = 0;
                        TouchKeyView.pressX = TouchKeyView.touchX;
                        TouchKeyView.pressY = TouchKeyView.touchY;
                    }
                    flag = true;
                }
            }
        }
        return flag;
    }

	public NpcData findItemSlot(int i)
    {
        // The slot table is loaded lazily on first lookup. This returns null when no slot's
        // getMaxLevel equals i.
        if(itemSlots == null)
            loadMonsterData();
        for(int j = 0; j < itemSlotCount; j++)
            if(itemSlots[j].getMaxLevel() == i)
                return itemSlots[j];

        return null;
    }

	public void updateByState()
    {
        // Only phases 1, 2 and 24 do anything each update. Other phases are ignored.
        switch(arenaPhase)
        {
        case 1:
        	checkLoadingTimeout();
            break;

        case 2:
        	tickGameLogic();
            break;

        case 24:
        	checkErrorReport();
            break;
        }
    }

	public void sendPairTwo(int i, int j)
    {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte)i;
        Tools.writeInt(sendBuffer, 2, j);
        connection.sendPacket(33, sendBuffer, 6);
    }

	public void sendWaitRequest(int i, int j, int k)
    {
        sendBuffer[0] = 20;
        Tools.writeInt(sendBuffer, 1, i);
        sendBuffer[5] = (byte)j;
        sendBuffer[6] = (byte)k;
        connection.sendPacket(54, sendBuffer, 7);
        // The wait text is started after the packet is sent.
        startText("\u8BF7\u7A0D\u5019...");
    }

	public int getAttrValue(int i)
    {
        return connection.keyCodes[i];
    }

	public void refreshStatus()
    {
        currentMission.setCameraPosition(player.tileX, player.tileY, player.offsetX, player.offsetY);
    }

	public void sendByteAt(int i, int j)
    {
        sendBuffer[0] = (byte)i;
        Tools.writeInt(sendBuffer, 1, j);
        connection.sendPacket(124, sendBuffer, 5);
    }

	public void sendArenaSaveSetting(int i, int j, int k)
    {
        sendBuffer[0] = 9;
        // The logged values are the same three shorts written below, at offsets 1, 3 and 5.
        GameUtil.logDebug((new StringBuilder("ge reqArenaSaveSetting, +")).append(i).append(", pet_index = ").append(j).append(", petskill_index ").append(k).toString());
        Tools.writeShort(sendBuffer, 1, i);
        Tools.writeShort(sendBuffer, 3, j);
        Tools.writeShort(sendBuffer, 5, k);
        connection.sendPacket(161, sendBuffer, 7);
    }

	public void startArenaTimer()
    {
        inTransit = false;
        if(currentMission != null)
            currentMission.pendingSteps = 0;
        // The timer start is recorded only once, until arenaTimerStarted is cleared elsewhere.
        // Later calls keep the first time.
        if(player.findActiveTask() != null)
            if(!arenaTimerStarted)
            {
                arenaTimerStarted = true;
                lastRequestTime = System.currentTimeMillis();
            }
    }

	public void sendOptionPair(int i, int j)
    {
        sendBuffer[0] = 6;
        sendBuffer[1] = (byte)i;
        Tools.writeInt(sendBuffer, 2, j);
        connection.sendPacket(29, sendBuffer, 6);
    }

	public void sendTripleOption(int i, int j, int k)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = (byte)j;
        sendBuffer[2] = (byte)k;
        connection.sendPacket(116, sendBuffer, 3);
    }

	public boolean containsTeamId(int i)
    {
        boolean flag = false;
        // With no buffer, every id counts as contained. A negative count means none are contained,
        // and 50 means all are.
        if(dataBuffer == null)
            flag = true;
        else
        if(teamSlotCount < 0)
            flag = false;
        else
        if(teamSlotCount == 50)
            flag = true;
        else
        for(int j = 0; j < teamSlotCount; j++)
            if(dataBuffer[j] == i)
                return true;

        return flag;
    }

	public void initHideTask()
    {
        if(exchangeScreen == null)
            exchangeScreen = new DailyRewardPanel(this, 0);
        sendCancel(1);
        sceneId = 37;
    }

	public void setPendingParam(int i)
    {
        panelMode = i;
        setState(1);
    }

	public void sendOptionQuad(int i, int j)
    {
        sendBuffer[0] = 4;
        sendBuffer[1] = (byte)i;
        Tools.writeInt(sendBuffer, 2, j);
        connection.sendPacket(29, sendBuffer, 6);
    }

	public void sendHeartbeat()
    {
        connection.sendPacket(8, sendBuffer, 0);
    }

	public void sendRawCommand(int i)
    {
        connection.handleRaw(i);
    }

	public void sendOptionNineteen(int i, int j)
    {
        sendBuffer[0] = 1;
        Tools.writeInt(sendBuffer, 1, i);
        sendBuffer[5] = (byte)j;
        connection.sendPacket(19, sendBuffer, 6);
    }

	public void sendOptionTwentySeven()
    {
        connection.sendPacket(27, sendBuffer, 0);
    }

	public void handleModeSwitch(int i)
    {
        // Key 3 while dirty2 is set leaves to the main screen instead of going to the canvas.
        if(i == 3 && dirty2)
            exitToMainScreen();
        else
        	connection.pressKey(i);
    }

	public void sendTripleSixtyNine(int i, int j)
    {
        Tools.writeInt(sendBuffer, 0, i);
        sendBuffer[4] = (byte)j;
        connection.sendPacket(69, sendBuffer, 5);
    }

	public void onLevelUp()
    {
        levelUpShown = true;
        queueMessage("\u606D\u559C\u5347\u7EA7\u4E86");
        // footerBox is created once, the first time the player levels up at level 30 or above.
        if(footerBox == null && player.getLevel() >= 30)
            footerBox = new PointAllocator(this);
        // Phase code 10 clears guideReady, and phase 16 moves the guide to phase 21.
        if(player.phaseCode == 10)
            guideReady = false;
        else
        if(player.phaseCode == 16)
            setPhase((byte)21, 0);
    }

	public void sendCommandE(int i)
    {
        connection.setScreen(i);
    }

	public void sendOptionPairNineteen(int i, int j)
    {
        sendBuffer[0] = 0;
        Tools.writeInt(sendBuffer, 1, i);
        sendBuffer[5] = (byte)j;
        connection.sendPacket(19, sendBuffer, 6);
    }

	public void clearAll()
    {
        int i = 0;
        if(loadingPanel != null)
        {
            loadingPanel.release();
            loadingPanel = null;
        }
        if(btnImage1 != null)
        {
            btnImage1.release();
            btnImage1 = null;
        }
        if(buttonPanels != null)
        {
            for(int j = 0; j < buttonPanels.length; j++)
                if(buttonPanels[j] != null)
                {
                    buttonPanels[j].release();
                    buttonPanels[j] = null;
                }

        }
        buttonPanels = null;
        if(chatPanel2 != null)
        {
            chatPanel2.reset();
            chatPanel2 = null;
        }
        if(panelImage != null)
        {
            panelImage.release();
            panelImage = null;
        }
        if(chestPanel != null)
        {
            chestPanel.release();
            chestPanel = null;
        }
        if(bgImage != null)
        {
            bgImage.release();
            bgImage = null;
        }
        if(bgImage2 != null)
        {
            bgImage2.release();
            bgImage2 = null;
        }
        if(footImage00 != null)
        {
            footImage00.release();
            footImage00 = null;
        }
        if(buttonSetA != null)
        {
            buttonSetA.release();
            buttonSetA = null;
        }
        if(footImage != null)
        {
            footImage.release();
            footImage = null;
        }
        if(binfoImage != null)
        {
            binfoImage.release();
            binfoImage = null;
        }
        if(barImage != null)
        {
            barImage.release();
            barImage = null;
        }
        if(infoImage != null)
        {
            infoImage.release();
            infoImage = null;
        }
        if(actionImage != null)
        {
            actionImage.release();
            actionImage = null;
        }
        if(messageList != null)
        {
            int size = messageList.size();
            for(int k = 0; k < size; k++)
            {
                Skill tag = (Skill)messageList.elementAt(k);
            }

            messageList.removeAllElements();
        }
        if(minimap != null)
        {
            minimap.reset();
            minimap = null;
        }
        cachedTitle = null;
        cachedSubtitle = null;
        if(faceSheetImage != null)
        {
            faceSheetImage.release();
            faceSheetImage = null;
        }
        cachedLabel = null;
        if(buffList != null)
        {
            for(int l = 0; l < buffList.length; l++)
                buffList[l] = null;

            buffList = null;
        }
        if(animator != null)
        {
            animator.clear();
            animator = null;
        }
        chestImage = null;
        if(actors != null)
        {
            for(int i1 = 0; i1 < actors.length; i1++)
                actors[i1] = null;

            actors = null;
        }
        if(effects != null)
        {
            for(int j1 = 0; j1 < effects.length; j1++)
                effects[j1] = null;

            effects = null;
        }
        if(flags != null)
        {
            for(int k1 = 0; k1 < flags.length; k1++)
                flags[k1] = null;

            flags = null;
        }
        if(itemSlots != null)
        {
            for(int l1 = 0; l1 < itemSlots.length; l1++)
                itemSlots[l1] = null;

            itemSlots = null;
        }
        if(effects2 != null)
        {
            for(int i2 = 0; i2 < effects2.length; i2++)
                effects2[i2] = null;

            effects2 = null;
        }
        if(effectPanels != null)
        {
            // This loop reuses i, which is declared at the top of the method and still 0 here.
            for(; i < effectPanels.length; i++)
                effectPanels[i] = null;

            effectPanels = null;
        }
        // The image manager is cleared last, after every local reference has been released or
        // dropped.
        ImageManager.getInstance().clear();
    }

	public void sendCommandG(int i)
    {
        connection.clearCell(i);
    }

	public void sendBytePair(int i, int j)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = (byte)j;
        connection.sendPacket(25, sendBuffer, 2);
    }

	public void sendCommandH(int i)
    {
        connection.refreshView(i);
    }

	public void sendCommandTwenty(int i, int j)
    {
        panelMode = i;
        Tools.writeInt(sendBuffer, 0, j);
        connection.sendPacket(20, sendBuffer, 4);
    }

	public void cancelWait()
    {
        hasOverlay = false;
        Tools.logDebug("cancelWait ---- ");
    }

	public void sendByteOneSixtyNine(int i)
    {
        sendBuffer[0] = (byte)i;
        connection.sendPacket(169, sendBuffer, 1);
    }

	public void sendPairFiftyThree(int i, int j)
    {
        sendBuffer[0] = 2;
        sendBuffer[1] = (byte)i;
        Tools.writeInt(sendBuffer, 2, j);
        connection.sendPacket(53, sendBuffer, 6);
    }

	public void refreshTeamSlots()
    {
        // Counts of 0, below 0 or 50 leave the slots as they are, matching the special values in
        // containsTeamId.
        if(teamSlotCount <= 0 || teamSlotCount == 50)
            return;
        for(int i = 0; i < teamSlotCount; i++)
            dataBuffer[i] = -1;

        counter = 0;
        // nearby actors take the free slots first
        for(int j = 0; j < actorCount; j++)
        {
            // The player and any actor already placed are skipped. Only actors within radius 36 of
            // the player's tile are used in this pass.
            if(actors[j].roleId == player.roleId || !isInCircle(player.tileX, player.tileY, actors[j].tileX, actors[j].tileY, 36) || containsTeamId(actors[j].roleId))
                continue;
            for(int k = 0; k < teamSlotCount; k++)
            {
                if(dataBuffer[k] > 0)
                    continue;
                dataBuffer[k] = actors[j].roleId;
                counter = k;
                break;
            }

        }

        // A second pass fills slots from all actors, whatever their distance, in array order. It
        // stops before counter reaches the last slot index.
        if(counter < teamSlotCount - 1)
        {
            for(int l = 0; l < actors.length; l++)
            {
                if(actors[l] != null && actors[l].roleId != player.roleId)
                {
                    if(!containsTeamId(actors[l].roleId))
                        dataBuffer[counter++] = actors[l].roleId;
                    if(counter >= teamSlotCount - 1)
                        return;
                }
            }

        }
    }

	public void sendPairFiftyFour(int i, int j)
    {
        sendBuffer[0] = 9;
        sendBuffer[1] = (byte)j;
        // Note the order: j goes in the sub-type byte and i in the int that follows.
        GameUtil.writeInt(sendBuffer, 2, i);
        connection.sendPacket(54, sendBuffer, 6);
    }

	public boolean handleBangRequest(int i)
    {
        Tools.logDebug((new StringBuilder("ganeEngine reqBang ----")).append(bangStates[i]).toString());
        // The action depends on the stored state for entry i. Every branch returns false, and
        // states not listed do nothing.
        if(bangStates[i] == 5)
        {
            sendRequestReset();
            startText("\u8BF7\u7A0D\u5019...");
        } else
        if(bangStates[i] == 6 || bangStates[i] == 21)
        {
            sendSelectIndex(1);
            startText("\u8BF7\u7A0D\u5019...");
        } else
        if(bangStates[i] == 7)
        {
            // The guild panel is created on first use. State 10 assumes an earlier call has
            // already created it.
            if(guildPanel == null)
                guildPanel = new GuildPanel(this);
            guildPanel.memberHasMore = true;
            requestDataLoad(1, 0);
            startText("\u8BF7\u7A0D\u5019...");
        } else
        if(bangStates[i] == 8)
        {
            if(guildPanel == null)
                guildPanel = new GuildPanel(this);
            guildPanel.openManagePanel();
            sendRetireState();
        } else
        if(bangStates[i] == 9)
        {
            setPendingParam(2);
            startText("\u8BF7\u7A0D\u5019...");
        } else
        if(bangStates[i] == 10)
            guildPanel.showDialog("\u8131\u79BB\u540E3\u5929\u5185\u4E0D\u53EF\u52A0\u5165\u5176\u4ED6\u5E2E\u6D3E\uFF0C\u786E\u8BA4\u8981\u8131\u79BB\u5417\uFF1F", 2);
        return false;
    }

	public void loadNextPlayer()
    {
        if(npcStepIndex >= 0)
        {
            int i;
            // Step index n reads entry n - 1, except that 0 reads entry 0.
            if(npcStepIndex == 0)
                i = npcStepIndex;
            else
                i = npcStepIndex - 1;
            if(carryItems[i] > 0 && carryItems[i] != player.roleId && !isVisible)
            {
                WeaponSprite sprite = (WeaponSprite)findFriendById(carryItems[i]);
                if(sprite != null)
                {
                    // Already selected sprites are not reloaded, and the step stays put until the
                    // entry changes.
                    if(!sprite.selected)
                    {
                        sprite.reload();
                        sprite.selected = true;
                        // The step index is decremented and floored at 0. Reaching 0 sets
                        // isVisible, which stops further loading.
                        npcStepIndex = --npcStepIndex <= 0 ? 0 : npcStepIndex;
                        if(npcStepIndex == 0)
                            isVisible = true;
                    }
                } else
                {
                    // A missing sprite still uses up its step, so a removed player does not stall
                    // the sequence.
                    npcStepIndex = --npcStepIndex <= 0 ? 0 : npcStepIndex;
                    Tools.logDebug("<loadNPbyStep>The player has been removed!");
                    if(npcStepIndex == 0)
                        isVisible = true;
                }
            }
        }
    }

	public void sendByteEighteen(int i)
    {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte)i;
        connection.sendPacket(18, sendBuffer, 2);
    }

	public void requestDataLoad(int i, int j)
    {
        // The loading text is shown only for request type 1, but the request is always sent.
        if(i == 1)
            startText("\u8BFB\u53D6\u6570\u636E\u4E2D...");
        panelMode = j;
        sendBuffer[0] = 10;
        sendBuffer[1] = (byte)i;
        connection.sendPacket(54, sendBuffer, 2);
    }

	public void initStepController()
    {
        sceneId = 1;
        activeDialog = new CharInfoPanel(this);
        activeDialog.init();
    }

	public void sendByteEighteenTwo(int i)
    {
        sendBuffer[0] = 2;
        sendBuffer[1] = (byte)i;
        connection.sendPacket(18, sendBuffer, 2);
    }

	public void sendPairFiftyFourTwo(int i, int j)
    {
        sendBuffer[0] = 7;
        Tools.writeInt(sendBuffer, 1, j);
        sendBuffer[5] = (byte)i;
        connection.sendPacket(54, sendBuffer, 6);
    }

	public void updateWaitState()
    {
        // When dirty2 is set, the current map id is saved before entering the main state.
        if(dirty2)
        {
            lastMapId = currentMission.currentMapId;
            enterMainState();
        } else
        {
            sceneId = 0;
            if(!forceRedraw && !guideStep2Done)
            {
                if(fullPackGuideDone)
                    guideTarget = 0;
                else
                if(blinkFlag)
                    idleLevel = 0;
            } else
            {
                battleMode = 0;
            }
        }
    }

	public void sendWordOneThirty(int i)
    {
        Tools.writeShort(sendBuffer, 0, i);
        connection.sendPacket(130, sendBuffer, 2);
    }

	public void sendPairSixtySix(int i, int j)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = (byte)j;
        connection.sendPacket(66, sendBuffer, 2);
    }

	public void startLoading()
    {
        dirty2 = true;
        sceneId = 12;
        // The panel is updated before switching tabs. alternateMode selects tab 2 instead of 3.
        battlePanel.onUpdate();
        battlePanel.switchToTab(alternateMode ? 2 : 3);
    }

	public void sendByteThirteen(int i)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = 0;
        connection.sendPacket(13, sendBuffer, 2);
        // The loading message is shown only for a non-zero request value.
        if(i != 0)
            showMessage("\u8BFB\u53D6\u6570\u636E\u4E2D...", true);
    }

	public void sendPairSeventyOne(int i, int j)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = (byte)j;
        connection.sendPacket(71, sendBuffer, 2);
        Tools.dumpBytes(sendBuffer, 2);
    }

	public void pauseLoginScreen()
    {
        battlePanel.onFinish();
    }

	public void sendByteSeventeen(int i)
    {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte)i;
        connection.sendPacket(17, sendBuffer, 2);
    }

	public void sendSwitchChannel(int i, int j)
    {
        sendBuffer[0] = (byte)i;
        sendBuffer[1] = (byte)j;
        connection.sendPacket(73, sendBuffer, 2);
        Tools.logDebug("<GameEngine>reqSwitchChannel:");
        Tools.dumpBytes(sendBuffer, 2);
    }

    void showMainScreen()
    {
        sceneId = 13;
        friendPanel.openMailbox();
    }

	public void sendOptionThirtyTwo(int i)
    {
        sendBuffer[0] = 0;
        Tools.writeInt(sendBuffer, 1, i);
        connection.sendPacket(32, sendBuffer, 5);
    }

	public void sendPairNinetyTwo(int i, int j)
    {
        // Here too the second argument comes first in the packet, as a byte, followed by i as an
        // int.
        sendBuffer[0] = (byte)j;
        Tools.writeInt(sendBuffer, 1, i);
        connection.sendPacket(92, sendBuffer, 5);
    }

}
