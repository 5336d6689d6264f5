package unnamed;

import util.MainMidlet;

// Game engine: handles server packets and draws the game screens.
public class GameEngine {
   public static int gameState;

   public static int globalMode;

   public static int battleCount;

   public static boolean globalFlag;

   public static MainCanvas connection;

   public static Role player;

   public static byte[] dataBytes;

   public static Picture frameImage;

   public static Picture overlayImage;

   public static int cityX = 370;

   public static int cityY = 413;

   public static int homeX = 370;

   public static int homeY = 413;

   public static int layoutZero = 0;

   public static int bagIconX = 134;

   public static int layoutZeroB = 0;

   public static int flagMask = 194;

   public static int layoutXf = 230;

   public static int menuY = 413;

   public static int bagBtnX = 737;

   public static int bagBtnY = 194;

   public static int sideOffset = 130;

   public static int layoutXj = 737;

   public static int layoutXk = 130;

   public static int shopBtnX = 737;

   public static int menuLeft = 130;

   public static int bagScrollLimit = 737;

   public static int bagScrollHeight = 130;

   static int gridOriginX = 100;

   static int gridOriginY = 100;

   static int bottomY = 178;

   static int cellHeight2 = 75;

   static int cellOriginY = 98;

   public static int baseValue = 50;

   static short anchorX = 234;

   static short iconH = 182;

   static short iconY = 284;

   static int centerX = 129;

   static int centerY = 347;

   static int marginSize = 60;

   public static final String[] menuLabels;

   public static final String[] helpTexts;

   public static final String[] buttonLabels;

   Picture backImage;

   public Picture barImage;

   public Picture headImage;

   public PointMenu addPointMenu;

   public int alliancePoints;

   public int pageIndex;

   public int[] slotValues;

   public int[][] gridValues;

   public boolean busy;

   public boolean blinkFlag;

   public boolean fullPackGuideDone;

   public int equipmentY;

   private Picture loadingPanel;

   private Picture footImage00;

   private Picture foot01Image;

   private Picture buttonSetA;

   private Picture cachedTitle;

   private Picture cachedSubtitle;

   private byte bagOpenState;

   private int selectedIndex2;

   private int mapState;

   private ShopPanel chatManager;

   private BattleScreen battleRecorder;

   private DrawCache drawCache;

   private PromptState dialog;

   public boolean isVisible;

   private boolean arenaToggled;

   private LabelRect[] buffList;

   private int currentCityIndex;

   private int hoverItemIndex;

   private Effect[] effects2;

   private int bagScrollOffset;

   private int bagScrollDirection;

   private int lastMapId;

   private int lastMapModeA;

   private int lastMapModeB;

   private int lastMapModeC;

   private Pet[] petList;

   private EffectPanel[] effectPanels;

   private boolean pendingRefresh;

   public boolean ready;

   public TileMap currentMission;

   public int tickCount;

   public boolean dirty2;

   public SceneManager sceneManager;

   public DataStore dataStore;

   public ChatController chatController;

   public DialogFlow dialogFlow;

   public PanelSet panelSet;

   public Picture panelImage;

   public Picture arrowImage;

   public Picture cursorImage;

   public Picture actionImage2;

   public Picture[] iconImages;

   private Actor[] actors;

   private int actorCount;

   short[][] bagSlotPositions;

   public byte idleLevel;

   public byte battleMode;

   public byte guideTarget;

   boolean pendingLoad;

   public boolean isAutoFight;

   private int arenaPhase;

   private ChatPanel battlePanel;

   private byte bagScrollStep;

   public boolean autoAttack;

   private void applyRoomState(PacketReader in) {
      if (this.currentMission != null) {
         this.currentMission.heroPoint = null;
         TileMap.entities = null;
      }

      this.effects2 = null;
      this.petList = null;
      this.effectPanels = null;
      PicItem.instanceCount = 0;
      this.requestRankList();
      // Read order is fixed by the packet: a short room id, then three mode bytes.
      short roomId = in.readShort();
      byte modeA = in.readByte();
      byte modeB = in.readByte();
      byte modeC = in.readByte();
      // The map-change cleanup and music check run only when a mission is already loaded and the
      // room id actually differs, so a repeated packet for the same room keeps queued items and
      // pending events.
      if (this.currentMission != null && this.currentMission.currentMapId != roomId) {
         this.clearQueuedItems();
         this.clearPendingEvents();
         // Dropping the previous room's heavy objects before a map change lets the collector
         // reclaim them before the new scene loads.
         System.gc();
         int s1 = this.classifyUnit(this.currentMission.currentMapId);
         int s2 = this.classifyUnit(roomId);
         Tools.logDebug("ge s1 = " + s1 + ", s2 = " + s2);
         // Background music is switched only when the old and new room classify differently, so
         // moving between rooms of the same class keeps the current track playing.
         if (s1 != s2) {
            MainMidlet.playBgMusic(s2);
         }
      }

      // The last room id and modes are stored before the state checks, so they are kept even when
      // the scene is not entered in state 5.
      this.lastMapId = roomId;
      this.lastMapModeA = modeA;
      this.lastMapModeB = modeB;
      this.lastMapModeC = modeC;
      if (gameState != 5) {
         // With arenaPhase 1 the scene is not entered; the room is only written onto the player so
         // it can be entered later.
         if (this.arenaPhase != 1) {
            this.enterScene(roomId, modeA, modeB, modeC);
         } else {
            player.mapId = (short)roomId;
            player.mapParamA = (byte)modeA;
            player.mapParamB = (byte)modeB;
            player.mapParamC = (byte)modeC;
         }
      }

   }

   private void drawBlink(CanvasGraphics g) {
      // The red border shows on even ticks only, so it flashes while dirty2 is set.
      if (this.dirty2 && this.tickCount % 2 == 0) {
         g.setColorRgb(255, 0, 0);
         g.drawRect(1, 1, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 2);
      }

   }

   /**
    * The first byte picks the battle sub-command; each branch reads only its own fields, and
    * unknown types read nothing more.
    */
   private void handleCommand(PacketReader in2) {
      byte mType = in2.readByte();
      if (mType == 1) {
         if (this.battleRecorder != null) {
            this.battleRecorder.loadBattleData(in2);
         }
      } else if (mType == 2) {
         if (this.battleRecorder != null) {
            this.battleRecorder.removeUnit(in2.readByte());
         }
      } else if (mType == 3) {
         if (this.battleRecorder != null) {
            this.battleRecorder.resume();
         } else {
            player.battleActive = false;
         }
      } else if (mType == 4) {
         player.autoTurn = in2.readByte();
         Tools.logDebug("ge recv autoturn = " + player.autoTurn);
      } else if (mType == 6) {
         if (this.battleRecorder != null) {
            this.battleRecorder.resetGuard(in2.readByte());
         }
      } else if (mType == 7) {
         byte bCGL = in2.readByte();
         byte bCGRL = in2.readByte();
         short bCX = in2.readShort();
         short bCY = in2.readShort();
         // Unlike the other sub-types, 7 uses battleRecorder without a null check, so it must only
         // arrive while a battle recording exists.
         this.battleRecorder.setGuideModes(bCGL, bCGRL);
         this.battleRecorder.setCursor(bCX, bCY);
      }

   }

   private void drawItemMenu(CanvasGraphics g) {
      MainCanvas.drawDialog(g, "世界地图", "确定", "返回");
      g.setColor(0);
      String strLabel = this.buffList[this.currentCityIndex].label;
      if (this.buffList[this.currentCityIndex].bottom > 0) {
         strLabel = strLabel + " 等级" + this.buffList[this.currentCityIndex].bottom;
      }

      int markerOffset = 0;
      int panelY;
      int panelX;
      // Layout modes 0 and 1 draw the banner, frame and keys; any other layout draws only the
      // panel at a fixed spot with no marker offset.
      if (MainCanvas.layoutMode == 0) {
         int drawX = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
         int drawY = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
         panelX = drawX + 274;
         panelY = drawY + 63;
         drawWideBanner(g, drawX + 12, drawY + 63, strLabel, 250, 20, 16777215);
         MainCanvas.drawMapFrame(g, drawX + 14, drawY + 111, 250, 298);
         MainCanvas.getInstance().drawUpArrow(g, drawX + 114, drawY + 146);
         MainCanvas.getInstance().drawDownArrow(g, drawX + 112, drawY + 309);
         MainCanvas.getInstance().drawLeftArrow(g, drawX + 29, drawY + 232);
         MainCanvas.getInstance().drawRightArrow(g, drawX + 191, drawY + 232);
         MainCanvas.getInstance().drawCenterKey(g, drawX + 111, drawY + 231);
         markerOffset = 9;
      } else if (MainCanvas.layoutMode == 1) {
         drawWideBanner(g, 8, 45, strLabel, 163, 20, 16777215);
         MainCanvas.drawMapFrame(g, 8, 80, 163, 195);
         MainCanvas.getInstance().drawUpArrow(g, 67, 100);
         MainCanvas.getInstance().drawDownArrow(g, 67, 207);
         MainCanvas.getInstance().drawLeftArrow(g, 12, 156);
         MainCanvas.getInstance().drawRightArrow(g, 119, 156);
         MainCanvas.getInstance().drawCenterKey(g, 66, 154);
         markerOffset = 8;
         panelY = 45;
         panelX = 174;
      } else {
         panelY = 61;
         panelX = 274;
      }

      g.drawImage(this.cachedTitle, panelX, panelY, 20);
      // A city at map position (0,0) counts as having no marker and is not drawn.
      if (this.buffList[this.hoverItemIndex].mapX != 0 || this.buffList[this.hoverItemIndex].mapY != 0) {
         Tools.drawImageRegion(g, this.cachedSubtitle, 0, 0, 10, 21, this.buffList[this.hoverItemIndex].mapX + panelX + markerOffset, this.buffList[this.hoverItemIndex].mapY + panelY + 0);
      }

      if (this.buffList[this.currentCityIndex].mapX != 0 || this.buffList[this.currentCityIndex].mapY != 0) {
         // The current-city marker swaps between two frames every two ticks.
         if (this.tickCount / 2 % 2 == 0) {
            Tools.drawImageRegion(g, this.cachedSubtitle, 10, 0, 34, 21, this.buffList[this.currentCityIndex].mapX - 2 + panelX, this.buffList[this.currentCityIndex].mapY + panelY - 1);
         } else {
            Tools.drawImageRegion(g, this.cachedSubtitle, 44, 0, 33, 21, this.buffList[this.currentCityIndex].mapX - 2 + panelX, this.buffList[this.currentCityIndex].mapY + panelY - 1);
         }
      }

   }

   private void startDialog(PacketReader in2) {
      if (gameState != 5) {
         this.chatManager = new ShopPanel(this, 2);
         this.chatManager.readItems(in2);
         gameState = 4;
      }

   }

   public static Role getHero() {
      return player;
   }

   private void drawMainMenu(CanvasGraphics g) {
      MainCanvas.drawDialog(g, "主菜单", "确定", "返回");
      if (this.loadingPanel == null) {
         this.loadingPanel = Tools.loadVipImage("/res/pic/mmenu.png");
      }

      int panelWidth = bottomY;
      int panelHeight = cellHeight2;
      // The 4x4 grid is centred horizontally: with cell width 178 it spans 712 pixels, so drawX is
      // (screenWidth-712)/2.
      int drawX = MainCanvas.screenWidth - (panelWidth << 2) >> 1;
      int drawX2 = cellOriginY;
      int srcX;
      int srcY;
      if (MainCanvas.layoutMode == 0) {
         srcX = 463;
         srcY = 0;
      } else if (MainCanvas.layoutMode == 1) {
         srcX = 0;
         srcY = 55;
      } else {
         srcX = 0;
         srcY = 0;
      }

      MainCanvas.fillRect(g, drawX - 3, drawX2 - 3, (panelWidth << 2) + 6, (panelHeight << 2) + 6, 6442539);

      // Index i fills columns first: col is i/4 and row i%4, so i=5 is column 1, row 1. The icon
      // is cut from a 62x29 sheet cell at the same grid spot.
      for(int i = 0; i < 16; ++i) {
         int col = i / 4;
         int row = i % 4;
         int iconX = col * 62 + 4;
         int iconY = row * 31 + 2;
         int panelDrawX = drawX + col * panelWidth;
         int panelDrawY = drawX2 + row * panelHeight;
         if (i != this.selectedIndex2) {
            // The selected cell uses the frame drawn one cell width to the right in the source
            // sheet.
            g.drawImageRegion(this.actionImage2, srcX, srcY, panelWidth, panelHeight, 0, panelDrawX, panelDrawY, 20);
         } else {
            g.drawImageRegion(this.actionImage2, srcX + panelWidth, srcY, panelWidth, panelHeight, 0, panelDrawX, panelDrawY, 20);
         }

         g.drawImageRegion(this.loadingPanel, iconX, iconY, 62, 29, 0, panelDrawX + (panelWidth - 62 >> 1), panelDrawY + (panelHeight - 29 >> 1), 20);
         if (this.idleLevel == 1 && this.blinkFlag && i == 1) {
            this.drawGuideArrow22(g, panelDrawX, panelDrawY, menuLabels[this.idleLevel]);
         }

         if (this.battleMode == 1 && i == 12) {
            this.drawGuideArrow(g, panelDrawX, panelDrawY, helpTexts[this.battleMode]);
         }

         if (this.guideTarget == 1 && i == 4) {
            this.drawGuideArrow(g, panelDrawX, panelDrawY, buttonLabels[this.guideTarget]);
         }
      }

      if (this.mapState == 1) {
         PopupManager.getInstance().draw(g);
      }

   }

   private void forwardDialogPacket(PacketReader in2) {
      if (this.chatManager != null) {
         this.chatManager.onBuyResult(in2);
      }

   }

   private void drawLoginScreen(CanvasGraphics g) {
      connection.drawHeader(g, "登录游戏", "登录", "返回");
      int panelWidth = MainCanvas.panelHeight;
      int panelHeight = MainCanvas.panelWidth;
      int sourceX = MainCanvas.buttonWidth;
      int sourceY = MainCanvas.buttonHeight;
      Tools.drawImageRegion(g, MainCanvas.getInstance().bgImage, 0, 0, sourceX, sourceY, panelWidth, panelHeight);
      if (MainCanvas.isWideScreen) {
         Tools.drawWrappedLines(g, "小窍门：" + MainCanvas.lastMessage, MainCanvas.offsetX + 37, MainCanvas.offsetY + 70, GameConstants.activeCount - 72, 16777215, 30);
      } else {
         Tools.drawWrappedLines(g, "小窍门：" + MainCanvas.lastMessage, 37, 70, GameConstants.activeCount - 72, 16777215, 30);
      }

      Tools.drawImageRegion(g, MainCanvas.getInstance().bgImage, 0, sourceY, connection.lineCount, sourceY, panelWidth, panelHeight);
      // Scrolls the loading strip 8 pixels per frame and wraps to 0 once it reaches the strip
      // width.
      connection.lineCount += 8;
      if (connection.lineCount >= sourceX) {
         connection.lineCount = 0;
      }

      g.setColor(16777215);
      g.drawString("加载中...", (MainCanvas.screenWidth - Tools.getStringWidth("加载中...")) / 2, panelHeight + 3, 20);
      // The background image is released once, on tick 13, to free memory while loading.
      if (this.tickCount == 13 && MainCanvas.getInstance().backgroundImage != null) {
         MainCanvas.getInstance().backgroundImage.release();
         MainCanvas.getInstance().backgroundImage = null;
      }

      if (this.isAutoFight) {
         MessageDialog.getInstance().drawDialog(g);
      }

   }

   private void handleBattlePacket(PacketReader in2) {
      int roleId = in2.readInt();
      // Role id 0 is an offline reply; it carries no name or items.
      if (roleId == 0) {
         if (gameState == 12) {
            this.battlePanel.onOnlineStatus(false);
         }
      } else {
         String roleName = in2.readString();
         if (roleId == player.getRoleId()) {
            byte bag2 = in2.readByte();

            // Each warehouse entry is 13 bytes: state byte, icon short, durability byte, level
            // byte, type int and one unused int that is still read to stay aligned.
            for(int i = 0; i < bag2; ++i) {
               byte iState = in2.readByte();
               short iIcon = in2.readShort();
               byte iDur = in2.readByte();
               byte iLv = in2.readByte();
               int iType = in2.readInt();
               in2.readInt();
               player.setWarehouseSlot(iState, iIcon, iDur, iLv, iType);
            }
         } else if (gameState == 12) {
            this.battlePanel.onPShopQuery(in2);
         } else if (gameState != 5) {
            this.chatManager = new ShopPanel(this, 3);
            this.chatManager.setShop(roleId, roleName);
            byte iPos = in2.readByte();

            // Each shop entry reads a byte, a short, two bytes and two ints, in that order, then
            // one official flag byte follows the list.
            for(int j = 0; j < iPos; ++j) {
               byte npcId = in2.readByte();
               short objType = in2.readShort();
               byte npcX = in2.readByte();
               byte npcY = in2.readByte();
               int npcW = in2.readInt();
               int npcH = in2.readInt();
               this.chatManager.setItem(npcId, objType, npcX, npcY, npcW, npcH);
            }

            this.chatManager.official = in2.readByte() == 1;
            this.chatManager.queryItem(0, 400);
            gameState = 4;
         }
      }

   }

   private void drawTradeOverlay(CanvasGraphics g) {
      if (this.bagOpenState > 0) {
         MessageDialog.getInstance().drawDialog(g);
      }

   }

   private void readNpcList(PacketReader in2) {
      byte len = in2.readByte();
      Tools.logDebug("----ge recv npc num = " + len);

      for(int i = 0; i < len; ++i) {
         short slotId = in2.readShort();
         String npcName = in2.readString();
         byte actState = in2.readByte();
         byte actLv = in2.readByte();
         byte gender = in2.readByte();
         NpcSprite2 npc = this.createNpc(slotId, npcName, gender, actState, actLv);
         npc.npcType = in2.readByte();
         // Types 0, 2, 3 and 4 carry only a picture id; any other type carries a gender byte and
         // six equipment fields, so adding a type means choosing which layout it reads.
         if (npc.npcType == 0 || npc.npcType == 2 || npc.npcType == 3 || npc.npcType == 4) {
            npc.picId = in2.readShort();
         } else {
            if (in2.readByte() == 0) {
               npc.female = false;
            } else {
               npc.female = true;
            }

            npc.weaponId = in2.readShort();
            npc.weaponLevel = in2.readByte();
            npc.helmetId = in2.readShort();
            npc.paddingByte = in2.readByte();
            npc.bodyId = in2.readShort();
            npc.flagByte = in2.readByte();
         }

         this.refreshNpc(slotId);
      }

   }

   private void drawStatusBar(CanvasGraphics g2) {
      if (MainCanvas.layoutMode == 0) {
         this.drawHeadFrame(g2, 0, 0);
         this.drawLevelNumber(g2, 0, player.level >= 10 ? 38 : 41, 43, player.level);
         int barW = this.barImage.getWidth();
         // Each bar is clipped to value*width/max and capped at full width when the value exceeds
         // max; e.g. hp 30 of 120 on a 100-pixel bar shows 25 pixels. A max of 0 would throw.
         g2.setClipRect(53, 12, player.getHp() > player.getMaxHp() ? barW : player.getHp() * barW / player.getMaxHp(), 8);
         g2.drawImage(this.barImage, 53, 12, 20);
         g2.setClipRect(53, 22, player.getMp() > player.getMaxMp() ? barW : player.getMp() * barW / player.getMaxMp(), 8);
         g2.drawImage(this.barImage, 53, 12, 20);
         // The same bar image is redrawn under each clip at its first row's y; only the clip
         // rectangle moves to the second and third rows.
         g2.setClipRect(53, 32, player.getExpPoints() > player.getMaxExp() ? barW : player.getExpPoints() * barW / player.getMaxExp(), 8);
         g2.drawImage(this.barImage, 53, 12, 20);
         // Head images load once and are cached on the player; clearing the field forces a reload.
         if (player.heroHeadImage == null) {
            player.heroHeadImage = Tools.loadVipImage("/res/pic/head" + player.headId + ".png");
         }

         g2.setClipRect(8, 8, 34, 34);
         g2.drawImage(player.heroHeadImage, 8, 8, 20);
         // Resets the clip set for the head image before drawing the pet frame.
         GameUtil.clearScreen(g2);
         int shieldIndex = player.findShieldBag();
         if (shieldIndex >= 0) {
            Hero shield = player.getBagItem(shieldIndex);
            this.drawHeadFrame(g2, 0, 58);
            this.drawLevelNumber(g2, 0, shield.level >= 10 ? 38 : 41, 100, shield.level);
            if (player.petHeadImage == null) {
               NpcData sele = this.findItemSlot(shield.code);
               player.petHeadImage = Tools.loadVipImage("/res/head/mhead" + sele.getScore() + ".png");
            }

            g2.setClipRect(8, 66, 34, 34);
            g2.drawImage(player.petHeadImage, 8, 66, 20);
            // Pet bars are not capped, so values above their maximum draw past the bar, and a zero
            // divisor throws.
            g2.setClipRect(53, 70, shield.power * barW / shield.getHp(), 8);
            g2.drawImage(this.barImage, 53, 70, 20);
            g2.setClipRect(53, 80, shield.exp * barW / shield.getWeight(), 8);
            g2.drawImage(this.barImage, 53, 70, 20);
            g2.setClipRect(53, 90, barW * shield.getDefense() / shield.getCooldown(), 8);
            g2.drawImage(this.barImage, 53, 70, 20);
         } else {
            this.drawHeadFrame(g2, 0, 58);
            g2.setClipRect(8, 66, 34, 34);
            g2.drawImage(this.iconImages[9], 8, 66, 20);
         }
      } else if (MainCanvas.layoutMode == 1) {
         this.drawHeadFrame(g2, 0, 0);
         this.drawLevelNumber(g2, 0, player.level >= 10 ? 25 : 28, 30, player.level);
         int barW = this.barImage.getWidth();
         g2.setClipRect(37, 8, player.getHp() > player.getMaxHp() ? barW : player.getHp() * barW / player.getMaxHp(), 5);
         g2.drawImage(this.barImage, 37, 8, 20);
         g2.setClipRect(37, 15, player.getMp() > player.getMaxMp() ? barW : player.getMp() * barW / player.getMaxMp(), 5);
         g2.drawImage(this.barImage, 37, 8, 20);
         g2.setClipRect(37, 22, player.getExpPoints() > player.getMaxExp() ? barW : player.getExpPoints() * barW / player.getMaxExp(), 5);
         g2.drawImage(this.barImage, 37, 8, 20);
         if (player.heroHeadImage == null) {
            player.heroHeadImage = Tools.loadVipImage("/res/pic/head" + player.headId + ".png");
         }

         g2.setClipRect(5, 5, 34, 34);
         g2.drawImage(player.heroHeadImage, 5, 5, 20);
         Tools.clearScreen(g2);
         int shieldIndex = player.findShieldBag();
         if (shieldIndex >= 0) {
            Hero shield = player.getBagItem(shieldIndex);
            this.drawHeadFrame(g2, 0, 43);
            this.drawLevelNumber(g2, 0, shield.level >= 10 ? 25 : 28, 71, shield.level);
            if (player.petHeadImage == null) {
               NpcData npca2 = this.findItemSlot(shield.code);
               player.petHeadImage = Tools.loadVipImage("/res/head/mhead" + npca2.getScore() + ".png");
            }

            g2.setClipRect(5, 48, 34, 34);
            g2.drawImage(player.petHeadImage, 5, 48, 20);
            g2.setClipRect(37, 51, shield.power * barW / shield.getHp(), 5);
            g2.drawImage(this.barImage, 37, 51, 20);
            g2.setClipRect(37, 58, shield.exp * barW / shield.getWeight(), 5);
            g2.drawImage(this.barImage, 37, 51, 20);
            g2.setClipRect(37, 65, barW * shield.getDefense() / shield.getCooldown(), 5);
            g2.drawImage(this.barImage, 37, 51, 20);
         } else {
            this.drawHeadFrame(g2, 0, 43);
            g2.setClipRect(5, 48, 34, 34);
            g2.drawImage(this.iconImages[9], 5, 48, 20);
         }
      }

   }

   private void readItemUpdate(PacketReader in2) {
      short herocode = in2.readShort();
      NpcSprite2 npc = this.findNpcById(herocode);
      if (npc != null) {
         byte mark = in2.readByte();
         npc.setMark(mark);
      }

   }

   private void drawBagPanel(CanvasGraphics g) {
      Tools.clearScreen(g);
      // Each scroll step shows five key slots, so step s uses keyCodes[5s..5s+4].
      int row = this.bagScrollStep * 5;
      // The dark backing is drawn only while part of the strip is still exposed.
      if (bagScrollLimit - this.bagScrollOffset > 0) {
         g.setClipRect(bagBtnX + this.bagScrollOffset - 10, bagBtnY, bagScrollLimit - this.bagScrollOffset, bagScrollHeight);
         MessageDialog.drawDarkTiles(g);
      }

      g.setClipRect(bagBtnX, bagBtnY, bagScrollLimit - 3, bagScrollHeight);

      for(int i = 0; i < 5; ++i) {
         int drawXa = this.bagSlotPositions[i][0] + this.bagScrollOffset;
         short drawYa = this.bagSlotPositions[i][1];
         this.drawKeyIcon(g, connection.keyCodes[row + i], drawXa, drawYa);
      }

      this.drawKeyIcon(g, 3, bagBtnX + this.bagScrollOffset, bagBtnY);
      Tools.clearScreen(g);
      if (this.bagScrollDirection == 0 || this.bagScrollDirection == 3 || this.bagScrollDirection == 2) {
         g.drawImageRegion(this.headImage, 0, 0, this.headImage.getHeight(), this.headImage.getHeight(), 0, shopBtnX, menuLeft, 20);
      } else if (this.bagScrollDirection == 1) {
         g.drawImageRegion(this.headImage, this.headImage.getHeight(), 0, this.headImage.getHeight(), this.headImage.getHeight(), 0, shopBtnX, menuLeft, 20);
      }

      // Direction 1 slides the bag out by battleCount per frame until it reaches bagScrollLimit
      // and becomes 3; direction 2 slides back to 0 and becomes 0.
      if (this.bagScrollDirection == 1) {
         this.bagScrollOffset += battleCount;
         if (this.bagScrollOffset > bagScrollLimit) {
            this.bagScrollOffset = bagScrollLimit;
            this.bagScrollDirection = 3;
         }
      } else if (this.bagScrollDirection == 2) {
         this.bagScrollOffset -= battleCount;
         if (this.bagScrollOffset <= 0) {
            this.bagScrollOffset = 0;
            this.bagScrollDirection = 0;
         }
      }

      if (this.busy && this.bagScrollStep == 0) {
         this.drawGuideArrow(g, this.bagSlotPositions[1][0], this.bagSlotPositions[1][1], "点这里打开背包");
      }

      int drawX = layoutXf;
      int drawY = menuY;
      this.drawKeyIcon(g, 2, drawX, drawY);
      if (this.blinkFlag && this.idleLevel == 0) {
         this.drawGuideArrow22(g, drawX, drawY, menuLabels[this.idleLevel]);
      }

      if (this.battleMode == 0) {
         this.drawGuideArrow22(g, drawX, drawY, helpTexts[this.battleMode]);
      }

      if (this.fullPackGuideDone) {
         if (this.guideTarget == -1) {
            MessageDialog.getInstance().drawDialog(g);
         } else if (this.guideTarget == 0) {
            this.drawGuideArrow22(g, drawX, drawY, buttonLabels[this.guideTarget]);
         }
      }

      if (player.isInCity()) {
         this.addPointMenu.draw(g, cityX, cityY, 0);
      } else if (player.isAtHome()) {
         this.addPointMenu.draw(g, homeX, homeY, 0);
      }

      if (this.isArenaOpen()) {
         if (this.arenaToggled) {
            this.drawHighlight(g, layoutZero, bagIconX);
         }

         this.drawKeyIcon(g, 20, layoutZero, bagIconX);
      }

      this.drawKeyIcon(g, 21, layoutZeroB, flagMask);
      this.drawKeyIcon(g, 1, layoutXj, layoutXk);
      this.drawMainPanel(g);
   }

   private void readNpcUpdate(PacketReader in2) {
      short slotId = in2.readShort();
      String npcName = in2.readString();
      byte npcState = in2.readByte();
      byte actLv = in2.readByte();
      byte actGender = in2.readByte();
      NpcSprite2 npc = this.createNpc(slotId, npcName, actGender, npcState, actLv);
      npc.npcType = in2.readByte();
      // Same per-NPC layout as readNpcList; the two must change together or the stream will
      // desynchronise.
      if (npc.npcType == 0 || npc.npcType == 2 || npc.npcType == 3 || npc.npcType == 4) {
         npc.picId = in2.readShort();
      } else {
         if (in2.readByte() == 0) {
            npc.female = false;
         } else {
            npc.female = true;
         }

         npc.weaponId = in2.readShort();
         npc.weaponLevel = in2.readByte();
         npc.helmetId = in2.readShort();
         npc.paddingByte = in2.readByte();
         npc.bodyId = in2.readShort();
         npc.flagByte = in2.readByte();
      }

      this.refreshNpc(slotId);
   }

   private void drawMainPanel(CanvasGraphics g) {
      boolean canUpdate = gameState == 0 && this.dialog == null;
      if (MainCanvas.layoutMode == 0) {
         g.drawImage(this.footImage00, centerX, centerY, 3);
         // The footprint marker shows at alliancePoints/pageIndex, centred, only while any move
         // direction is held.
         if (this.isMovingUp() || this.isMovingDown() || this.isMovingLeft() || this.isMovingRight() || this.isMovingUpLeft() || this.isMovingUpRight() || this.isMovingDownLeft() || this.isMovingDownRight()) {
            g.drawImageRegion(this.foot01Image, 0, 0, this.foot01Image.getHeight(), this.foot01Image.getHeight(), 0, this.alliancePoints - (this.foot01Image.getHeight() >> 1), this.pageIndex - (this.foot01Image.getHeight() >> 1), 20);
         }

         // The pressed frame is the second square in the button strip and is shown only while
         // input is allowed: state 0 with no dialog open.
         if (MainCanvas.getInstance().drawPanel(iconH, iconY, this.buttonSetA.getHeight(), this.buttonSetA.getHeight()) && canUpdate) {
            g.drawImageRegion(this.buttonSetA, this.buttonSetA.getHeight(), 0, this.buttonSetA.getHeight(), this.buttonSetA.getHeight(), 0, iconH, iconY, 20);
         } else {
            g.drawImageRegion(this.buttonSetA, 0, 0, this.buttonSetA.getHeight(), this.buttonSetA.getHeight(), 0, iconH, iconY, 20);
         }
      } else if (MainCanvas.layoutMode == 1) {
         g.drawImage(this.footImage00, centerX, centerY, 3);
         if (this.isMovingUp() || this.isMovingDown() || this.isMovingLeft() || this.isMovingRight() || this.isMovingUpLeft() || this.isMovingUpRight() || this.isMovingDownLeft() || this.isMovingDownRight()) {
            g.drawImageRegion(this.foot01Image, 0, 0, this.foot01Image.getHeight(), this.foot01Image.getHeight(), 0, this.alliancePoints - (this.foot01Image.getHeight() >> 1), this.pageIndex - (this.foot01Image.getHeight() >> 1), 20);
         }

         if (MainCanvas.getInstance().drawPanel(iconH, iconY, this.buttonSetA.getHeight(), this.buttonSetA.getHeight()) && canUpdate) {
            g.drawImageRegion(this.buttonSetA, this.buttonSetA.getHeight(), 0, this.buttonSetA.getHeight(), this.buttonSetA.getHeight(), 0, iconH, iconY, 20);
         } else {
            g.drawImageRegion(this.buttonSetA, 0, 0, this.buttonSetA.getHeight(), this.buttonSetA.getHeight(), 0, iconH, iconY, 20);
         }
      }

   }

   private void readItemCount(PacketReader in2) {
      short slotId = in2.readShort();
      this.removeNpc(slotId);
   }

   private void drawMonsters(CanvasGraphics g) {
      for(int i = 0; i < this.actorCount; ++i) {
         if (this.actors[i].roleId == player.roleId) {
            this.drawHero(g);
         } else {
            // Every actor other than the player is assumed to be a WeaponSprite; any other type
            // throws here.
            WeaponSprite npc = (WeaponSprite)this.actors[i];
            // Other actors are drawn only when their tile is visible and cached; with autoAttack
            // on, only team members are drawn.
            if (this.currentMission.isVisible(npc.tileX, npc.tileY) && npc.cached && (!this.autoAttack || player.isTeamMember(this.actors[i]))) {
               this.drawActor(g, npc);
            }
         }
      }

   }

   private void readMonsterList(PacketReader in2) {
      Tools.logDebug("<GameEngine>recvMonster:");
      byte len = in2.readByte();

      for(int i = 0; i < len; ++i) {
         NpcSprite npc = this.addFlag(in2.readShort(), in2.readByte(), in2.readByte(), in2.readByte());
         // A null from addFlag stops the loop with the remaining entries unread, so the rest of
         // this packet is skipped.
         if (npc == null) {
            break;
         }

         npc.kind = in2.readByte();
         // Kinds 0, 2, 3 and 4 read one short id; all other kinds read a flip byte and five
         // appearance fields.
         if (npc.kind == 0 || npc.kind == 2 || npc.kind == 3 || npc.kind == 4) {
            npc.npcId = in2.readShort();
         } else {
            if (in2.readByte() == 0) {
               npc.flipped = false;
            } else {
               npc.flipped = true;
            }

            npc.offsetY = in2.readByte();
            npc.width = in2.readShort();
            npc.layer = in2.readByte();
            npc.scale = in2.readShort();
            npc.alpha = in2.readByte();
         }
      }

   }
}
