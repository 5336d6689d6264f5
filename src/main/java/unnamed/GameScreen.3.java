package unnamed;

public class GameScreen {

  public static int popupState;
  public static int pendingCount;
  public static int battleCount;
  public static boolean paused;
  public static GameConfig connection;
  public static Role player;
  public static byte[] sendBuffer;
  public static Picture canvas;
  public static Picture battleDigitImage;

  public static int cityX = 370;
  public static int cityY = 413;
  public static int layoutZero = 0;
  public static int bagIconX = 134;
  public static int layoutZeroB = 0;
  public static int layoutYd = 413;
  public static int bagBtnX = 737;
  public static int bagBtnY = 194;
  public static int bagBtn2Y = 130;
  public static int layoutXj = 737;
  public static int layoutXk = 130;
  public static int menuLeft = 130;
  public static int bagScrollLimit = 737;
  public static int bagScrollHeight = 130;
  public static int guildBtnX = 737;
  public static int guildBtnY = 130;
  static int gridOriginX = 100;
  static int cellOriginY = 98;
  static short tileSpacing = 66;
  static short tileOffset = 402;
  static short defaultSlotSize = 14;
  static short hudRight = 284;
  static short hudLeft = 182;
  static short buttonShortX = 284;
  static short iconH = 182;
  static int centerX = 129;
  static int centerY = 347;

  static int dialogW = 60;
  static final int[][] neighborOffsets;
  public static int[] autoPathPoints;
  private static byte[] digitBuffer;

  Picture panelImage;
  Picture chestPanel;
  public Picture bgImage;
  public Picture bgImage2;
  public Picture footImage;
  public Picture infoImage;
  public Animation chatPanel2;
  public Animation guideArrow2Node;
  public Animation addPointMenu;
  public boolean bugReportPending;
  public boolean bugReportSent;
  public int fightMode;
  public int selectedIndex;
  public int[] dataBuffer;
  public int[] chestReward;
  public boolean autoMove;
  public boolean guideReady;
  public boolean forceRedraw;
  public int counter;
  private BackPack battleScreen;
  private TaskPanel bagScreen;
  private Animation seekMenu;
  public boolean isVisible;
  public boolean active;
  public TileMap currentMission;
  public int currentState;
  public boolean dirty2;
  public BountyScreen activeMenu;
  public LearnSkillPanel loadScreen;
  public MailSystem friendPanel;
  public isWideScreen chatWindow;
  public Picture actionImage;
  public Picture btnImage1;
  public Picture actionImage2;
  public Picture[] buttonPanels;
  private RoleSprite[] actors;
  public final int maxMembers;
  private int actorCount;
  String[] skillNames;
  public int bgFlag;
  public int everyDayChestIndex;


  /**
   * Reads one mail sub-packet. The first byte selects the branch: 0 opens mail, 1 returns to a
   * scene, 2 is a mail list, 3 is a single result. Any other value reads nothing more.
   */
  private void handleMailList(PacketReader ey1) {
    byte e1 = ey1.readByte();
    if(e1 == 0) {
      startMail();
    } else if(e1 == 1) {
      // This byte is read only to advance the reader, and its value is dropped. The reads must
      // stay in this order or every later field shifts.
      ey1.readByte();
      String s1 = ey1.readUTF();
      returnToScene(s1);
    } else if(e1 == 2) {
      // The count is an unsigned byte, so from 0 to 255 entries. Zero takes the empty branch and
      // no arrays are built.
      int f = ey1.readUnsignedByte();
      if(f > 0) {
        int[] is = new int[f];
        int[] is1 = new int[f];
        String[] ss = new String[f];
        // Each entry has two attachment slots. This builds f rows of 2, for example f=3 gives a
        // 3x2 table of counts and a 3x2 table of items.
        int[] is2 = {f, 2};
        int[][] is3 = new int[is2[0]][is2[1]];
        int[] is4 = {f, 2};
        Item[][] ts = new Item[is4[0]][is4[1]];
        int[] is5 = new int[f];
        String[] ss1 = new String[f];
        int[] is6 = new int[f];
        for(int i1 = 0; i1 < f; i1++) {
          is[i1] = ey1.readInt();
          is1[i1] = ey1.readInt();
          ss[i1] = ey1.readString();
          // The fields per entry are: count byte, item id, then the item body only when the id is
          // nonzero. A zero id leaves that slot null and reads no body.
          is3[i1][0] = ey1.readUnsignedByte();
          short h1 = ey1.readShort();
          if(h1 != 0) {
            ts[i1][0] = new Item(h1);
            readItem(ts[i1][0], ey1);
          }
          is3[i1][1] = ey1.readUnsignedByte();
          short h2 = ey1.readShort();
          if(h2 != 0) {
            ts[i1][1] = new Item(h2);
            readItem(ts[i1][1], ey1);
          }
          is5[i1] = ey1.readInt();
          ss1[i1] = ey1.readString();
          is6[i1] = ey1.readInt();
        }
        sendMapSetup(is, is1, ss, ts, is3, is5, ss1, is6);
      } else {
        // With no mail, the popup is cleared before the notice is queued.
        popupState = 0;
        queueMessage("没有可收取的邮件");
      }
    } else if(e1 == 3) {
      int i1 = ey1.readInt();
      int i2 = ey1.readByte();
      String s1 = ey1.readString();
      showMailResult(i1, i2, s1);
    }
  }

  private void applyPlayerTarget() {
    walkRight(player.walkTarget);
  }

  private void recvChatText(PacketReader ey1) {
    String s1 = ey1.readUTF();
    showChat(s1);
  }

  /**
   * Looks for something to interact with. On map 305 it first checks the faced tile, then the 8
   * neighbours of the player's own tile. If neither has a marker, it falls back to an NPC check on
   * the player's tile, or the NPC list on map 280.
   */
  private void interactNearby() {
    int j1 = player.tileX;
    int k = player.tileY;

    // 面朝方向的格子
    if (currentMission.mapId == 305) {
      if (player.direction == 2) k--;
      else if (player.direction == 4) j1--;
      else if (player.direction == 6) j1++;
      else if (player.direction == 8) k++;
      if (findMarker(j1, k) != null) {
        requestFriendList();
        return;
      }
    }
    // 扫描周围8格
    for (int i1 = 0; i1 < 8; i1++) {
      int[] is = neighborOffsets[i1];
      if (findMarker(j1 + is[0], k + is[1]) != null) {
        requestFriendList();
        return;
      }
    }

    if (currentMission.mapId == 280) {
      showNpcList();
    } else {
      if (findNpc(j1, k) != null) {
        popupState = 25;
        // Converts a tile position to screen pixels relative to the view, with 32 pixels per tile.
        // For example, tile 12 with view tile 10 gives 64.
        int gx = (j1 - currentMission.getViewTileX()) * 32;
        int gy = (k - currentMission.getViewTileY()) * 32;
        PopupMenu.getInstance().show(gx, gy, new String[]{"偷窃", "破坏"}, false);
      } else {
        requestMailList();
      }
    }
  }

  private void recvLearnSkillList(PacketReader ey1) {
    if(loadScreen == null) {
      loadScreen = new LearnSkillPanel(this);
    }
    // The count is a signed byte. A negative value would make the array allocation throw.
    loadScreen.count = ey1.readByte();
    loadScreen.entries = new Bounds[loadScreen.count];
    for(int i1 = 0; i1 < loadScreen.count; i1++) {
      loadScreen.entries[i1] = new Bounds();
      loadScreen.entries[i1].value = ey1.readShort();
    }
    enterLoadScreen();
  }

  /**
   * Draws i4 right to left into digitBuffer, then left to right on screen, 6 pixels per glyph. i1
   * is the alignment: 1 right-aligns at i2 and 2 centres on it. Any other value draws from i2. It
   * returns i6*6 wide, which leaves out the sign slot.
   */
  public static int drawNumber(CanvasGraphics bd1, int i1, int i2, int i3, int i4) {
    int i5, i6;
    if(i4 < 0) {
      i5 = -i4;
      i6 = 0;
    } else {
      i5 = i4;
      i6 = 0;
    }
    // This loop stores nothing for 0, so zero is handled separately below. For example, 305 is
    // stored as 5,0,3 with i6=3.
    for(; i5 > 0;) {
      int i7 = i5 % 10;
      digitBuffer[i6] = (byte) i7;
      i5 /= 10;
      i6++;
    }
    if(i4 == 0) {
      digitBuffer[0] = 0;
      i6 = 1;
    }
    // A negative value reserves one extra glyph width for the sign. No sign glyph is drawn here,
    // though. Right alignment of -42 shifts by (2+1)*6 = 18.
    if(i4 < 0) {
      if(i1 == 1) {
        i2 -= (i6 + 1) * 6;
      } else if(i1 == 2) {
        i2 -= (i6 + 1) * 3;
      }
    } else if(i1 == 1) {
      i2 -= i6 * 6;
    } else if(i1 == 2) {
      i2 -= i6 * 3;
    }
    for(int i7 = i6 - 1; i7 >= 0; i7--) {
      // Digit d is taken from the strip at x = d*5, y = 9, with a size of 5x10.
      Util.drawRegion(bd1, canvas, digitBuffer[i7] * 5, 9, 5, 10, i2, i3);
      i2 += 6;
    }
    return i6 * 6;
  }

  /**
   * Routes a server packet by its id. Ids with no case are ignored. Chat-window cases drop the
   * packet when no window is open, so its bytes are never read.
   */
  private void dispatchPacket(int i1, PacketReader ey1) {
    switch(i1) {
      case 20:
        handleTextMessage(ey1);
        break;
      case 27:
        recvFriendRelations(ey1);
        break;
      case 36:
        applyEquipUpdate(ey1);
        break;
      case 37:
        onItemNames(ey1);
        break;
      case 38:
        setFlag(ey1, false);
        break;
      case 39:
        onItemEvent(ey1);
        break;
      case 40:
        recvCarryItems(ey1);
        break;
      case 53:
        onTradeMessage(ey1);
        break;
      case 54:
        onGuildMessage(ey1);
        break;
      case 55:
        onNearbyPlayers(ey1);
        break;
      case 56:
        recvPlayerSetup(ey1);
        break;
      case 57:
        forwardDialogPacket(ey1);
        break;
      case 58:
        readItemUpdate(ey1);
        break;
      case 59:
        readNpcUpdate(ey1);
        break;
      case 60:
        recvSceneObjects(ey1);
        break;
      case 61:
        readHeroMove(ey1);
        break;
      case 62:
        onChatMessage(ey1);
        break;
      case 63:
        if(chatWindow != null) {
          chatWindow.handleOpen(ey1);
        }
        break;
      case 64:
        if(chatWindow != null) {
          chatWindow.handleList(ey1);
        }
        break;
      case 65:
        if(chatWindow != null) {
          chatWindow.handleAdd(ey1);
        }
        break;
      case 66:
        if(chatWindow != null) {
          chatWindow.handleRemove(ey1);
        }
        break;
      case 67:
        if(chatWindow != null) {
          chatWindow.handleUpdate(ey1);
        }
        break;
      case 68:
        recvTitleName(ey1);
        break;
      case 69:
        recvCharacterEvent(ey1);
        break;
      case 70:
        recvUpdatePetParam(ey1);
        break;
      case 71:
        if(chatWindow != null) {
          chatWindow.handleResult(ey1);
        }
        break;
      case 72:
        if(chatWindow != null) {
          chatWindow.handleClose(ey1);
        }
        break;
      case 74:
        setFightMode(ey1);
        break;
      case 75:
        showInfo(ey1);
        break;
      case 76:
        showWarning(ey1);
        break;
      case 77:
        recvUnitAdd(ey1);
        break;
      case 79:
        recvMyItemInfo(ey1);
        break;
      case 80:
        recvMyBang(ey1);
        break;
      case 83:
        onItemDescUpdate(ey1);
        break;
      case 84:
        onPayResult(ey1);
        break;
      case 85:
        player.readUpdate(ey1);
        break;
      case 87:
        // Task packets are skipped entirely while dirty2 is set.
        if(!dirty2) {
          enterMapState();
          bagScreen.readTasks(ey1);
        }
        break;
      case 88:
        onTextMessage(ey1);
        break;
      case 89:
        if(!dirty2) {
          enterMapState();
          bagScreen.readTaskUpdate(ey1);
        }
        break;
      case 93:
        onCommandMessage(ey1);
        break;
      case 96:
        readMonsterList(ey1);
        break;
      case 97:
        recvMonsterAdd(ey1);
        break;
      case 98:
        recvMonsterRemove(ey1);
        break;
      case 101:
        receiveItemDef(ey1);
        break;
      case 105:
        recvSkillList(ey1);
        break;
      case 106:
        recvTitleUpdate(ey1);
        break;
      case 107:
        recvRoleStatus(ey1);
        break;
      case 108:
        onTextMessage(ey1);
        break;
      case 116:
        // Packet 116 goes to the chat window when one exists, or else to the backpack. If neither
        // exists, it is dropped.
        if(chatWindow != null) {
          chatWindow.handleItems(ey1);
        } else if(battleScreen != null) {
          battleScreen.readContents(ey1);
        }
        break;
      case 117:
        onRankQuery(ey1);
        break;
      case 119:
        handleItemUse(ey1);
        break;
      case 121:
        onAuctionQuery(ey1);
        break;
      case 124:
        showInviteMessage(ey1);
        break;
      case 125:
        onNpcMove(ey1);
        break;
      case 126:
        applyNpcAction(ey1);
        break;
      case 127:
        recvNoticeList(ey1);
        break;
      case 128:
        handleMailList(ey1);
        break;
      case 129:
        recvLearnSkillList(ey1);
        break;
      case 130:
        recvSystemText(ey1);
        break;
      case 131:
        recvChatText(ey1);
        break;
      case 132:
        showTipMessage(ey1);
        break;
      case 133:
        handleInviteReply(ey1);
        break;
      case 139:
        setFlag(ey1, true);
        break;
      case 140:
        recvMenuList(ey1);
        break;
      case 143:
        recvPetSetup(ey1);
        break;
      case 144:
        recvPlayerDetails(ey1);
        break;
      case 146:
        readItemList(ey1);
        break;
      case 148:
        readMissionPath(ey1);
        break;
      case 150:
        readScore(ey1);
        break;
      case 151:
        handleWarp(ey1);
        break;
      case 152:
        handleChange(ey1);
        break;
      case 153:
        recvGuideMessage(ey1);
        break;
      case 154:
        // Without a break, packet 154 also falls into readEventData on the same reader.
        handleEquip(ey1);
      case 159:
        readEventData(ey1);
        break;
      case 161:
        onPhoenixPacket(ey1);
        break;
      case 162:
        onArenaReplay(ey1);
        break;
      case 169:
        onServerStrings(ey1);
        break;
      case 170:
        if(activeMenu != null) {
          activeMenu.readData(ey1);
        }
        break;
      case 171:
        handleLoginPacket(ey1);
        break;
      default:
        break;
    }
  }

  private void drawScreenModeIcon(CanvasGraphics bd1, int i1, int i2) {
    if(GameConfig.screenMode == 0) {
      Tools.drawRegion(bd1, bgImage, 119, 0, 50, 50, i1, i2);
    } else if(GameConfig.screenMode == 1) {
      Tools.drawRegion(bd1, bgImage, 86, 1, 35, 35, i1, i2);
    }
  }

  /**
   * Draws i3 seconds as mm:ss with tiny digits 7 pixels wide. A minute or second below 10 gets a
   * leading zero. For example, 125 gives "02:05".
   */
  public static void drawTime(CanvasGraphics bd1, int i1, int i2, int i3) {
    int i5 = i3 / 60, i6 = i3 % 60;
    int i7;
    if(i5 < 10) {
      drawTinyNumber(bd1, 20, i1, i2, 0);
      drawTinyNumber(bd1, 20, i1 += 7, i2, i5);
      i7 = i1 += 7;
    } else {
      drawTinyNumber(bd1, 20, i1, i2, i5);
      i7 = i1 += 7 * 2;
    }
    // The colon glyph is at x=81, y=28, size 4x8, anchored top-left (4|16).
    bd1.drawRegion(canvas, 81, 28, 4, 8, 0, i7, i2, 4 | 16);
    if(i6 < 10) {
      drawTinyNumber(bd1, 20, i1 += 7, i2, 0);
      drawTinyNumber(bd1, 20, i1 += 7, i2, i6);
      int i8 = i1 += 7;
    } else {
      drawTinyNumber(bd1, 20, i1 += 7, i2, i6);
      int i9 = i1 += 7 * 2;
    }
  }

  /**
   * Draws the name, icons, marker and title above a nearby sprite. The x position is the tile
   * centre (tile*32+16) plus the sprite offset. The y position is the tile bottom minus 2 minus
   * 28, raised 8 more when the sprite is elevated. Both are shifted by the map scroll.
   */
  private void drawPlayerName(CanvasGraphics bd1, WeaponSprite av1) {
    int i1 = ((av1.tileX - currentMission.getViewTileX()) * 32 + 16) + av1.offsetX;
    int i2 = (av1.tileY - currentMission.getViewTileY() + 1) * 32 - 2 + av1.y - 28;
    int i3;
    if(av1.isElevated()) {
      i3 = i2 - 8;
    } else {
      i3 = i2;
    }
    int i4 = i1 - currentMission.getScrollX();
    i2 = i3 - currentMission.getScrollY();
    if(isNear(player.tileX, player.tileY, av1.tileX, av1.tileY)) {
      int h1 = Tools.stringWidth(av1.name);
      // Centres the name, plus a 12-pixel prefix icon and a 6-pixel gap when the sprite has a
      // prefix icon.
      int i5 = i4 - (av1.hasPrefixIcon() ? 12 + h1 + 6 : h1) / 2;
      int i6 = i2 - 53 - 14;
      if(av1.hasPrefixIcon()) {
        Tools.drawRegion(bd1, actionImage, 0, 12 * 1, 12, 12, i5, i6);
        i5 += 12;
      }
      int i7 = i4 - Tools.stringWidth(av1.name) / 2;
      // Left-side icons are placed right to left, starting 12 pixels left of the name. Each icon
      // moves the next one 12 pixels further left.
      int i8 = i7 - 12;
      i6 -= 15;
      if(av1.hasStatusIcon()) {
        Tools.drawRegion(bd1, actionImage, 0, 0, 12, 12, i8, i6 + 15);
        i8 -= 12;
      }
      if(av1.getBadgeLevel() > 0) {
        av1.drawBadge(bd1, i8 + 3, i6 + 15);
        i8 -= 12;
      }
      if(av1.hasExtraIcon()) {
        Tools.drawRegion(bd1, actionImage, 0, 12 * 2, 12, 12, i8, i6 + 15);
        int i9 = i8 - 12;
      }
      int i11;
      if(av1.isHighlighted()) {
        i11 = 16748790;
      } else {
        i11 = 16771911;
      }
      int i10;
      // The title is requested lazily the first time it is needed while titles are shown.
      if(GameConfig.showTitles && av1.title == null) {
        av1.requestTitle();
      }
      if(av1.markerEnabled && (av1.markerForced || !av1.isMarkerHidden())) {
        i10 = Tools.stringWidth(av1.name) >> 1;
        int i13;
        if(av1.title == null || av1.title.length() <= 0) {
          i13 = 12;
        } else {
          // The marker sits higher when a title line will also be drawn.
          i13 = Tools.fontHeight() + 16;
        }
        int i12 = i10;
        i12 += i7;
        seekMenu.draw(bd1, i12, (i6 + 30 - Tools.fontHeight() - i13), 0);
      }
      if(GameConfig.showTitles && av1.title != null && av1.title.length() > 0) {
        String s1 = "『" + av1.title + "』";
        // Centres the bracketed title over the name by offsetting half the width difference.
        i10 = Tools.stringWidth(s1) - Tools.stringWidth(av1.name) >> 1;
        drawLabel(bd1, s1, i7 - i10, (i6 + 15 - Tools.fontHeight() - 4), i11);
      }
      drawLabel(bd1, av1.name, i7, (i6 + 30 - Tools.fontHeight()), i11);
    }
  }

  private void removeActor(RoleSprite e1) {
    int i1 = 0;
    boolean b2 = false;
    // Finds the first slot that holds this exact instance, compared by reference. If it is absent,
    // nothing is removed.
    for(i1 = 0; i1 < actorCount; i1++) {
      if(actors[i1] == e1) {
        b2 = true;
        break;
      }
    }
    if(b2) {
      removeFriendAt(i1);
    }
  }

  private boolean hasFlagBit(int i1, boolean b1) {
    if(b1) {
      // Because && binds tighter than ||, a pending flag counts only while the connection is
      // active. A set state flag counts always. When b1 is false, the result is always false.
      if((connection.stateFlags & i1) != 0 || (connection.pendingFlags & i1) != 0 && connection.isActive()) {
        return true;
      }
    }
    return false;
  }

  private void collectMail() {
    ClickResult ay1 = PopupMenu.getInstance().getResult(GameConfig.getInstance().stateFlags);
    // Type 2 requests item index+1, so the request id is 1-based. Type 1 only updates the wait
    // state, and other types do nothing.
    if(ay1.type == 2) {
      sendItemRequest(ay1.index + 1);
      updateWaitState();
    } else if(ay1.type == 1) {
      updateWaitState();
    }
  }


}
