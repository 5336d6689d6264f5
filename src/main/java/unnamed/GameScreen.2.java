package unnamed;

/**
 * Screen-level controller that applies server packets to the player, bag, team and map state and
 * draws the in-game error dialog. Most state is static and shared, so one instance is assumed to
 * drive the game at a time.
 */
public class GameScreen {
	public static int gameState;

	public static int waitLimit;

	public static MainCanvas mainCanvas;

	public static Role player;

	public static byte[] sendBuffer;

	public static Picture canvas;

	static short protocolVersion = 2;

	static int dialogW = 60;

	public Picture backgroundImage;

	public Picture frameImage;

	public Picture buttonImage;

	public Picture arrowImage;

	public Picture cursorImage;

	public Picture iconImage;

	public Picture titleImage;

	public PanelView topPanel;

	public PanelView middlePanel;

	public PanelView bottomPanel;

	public boolean inputLocked;

	public boolean repaintNeeded;

	public int screenWidth;

	public int screenHeight;

	public EffectLayer effectLayer;

	public boolean connected;

	public int[] chestReward;

	public int[][] chestRewards;

	private DialogState dialogState;

	private Picture cachedLabel;

	private byte selectedOption;

	private int panelMode;

	private BattleScreen battleScreen;

	private StageMenu bagManager;

	private PlayerInfoPanel eventHandler;

	private BookScreen bookScreen;

	public boolean active;

	private LabelRect[] buffList;

	private short cityCount;

	private boolean waitingReply;

	private String playerName;

	public TileMap currentMission;

	public ChatWindow chatWindow;

	public Picture portraitImage;

	private String[] errorOptions = {"\u53d1\u9001\u5230\u7cfb\u7edf\u4fe1\u7bb1", "\u91cd\u65b0\u767b\u9646"};

	public final int screenMode;

	public int[] keyStates;

	private NpcSprite2[] effects;

	private byte npcCount;

	private NpcSprite[] flags;

	private byte itemCount;

	boolean dialogOpened;

	private int bagMode;

	private ChatPanel battlePanel;

    /**
     * Applies one numbered setting pushed by the server. Ids outside the listed cases are ignored,
     * and each case maps its value to a boolean or a number by its own rule.
     */
    private void applyStatusFlag(int flagId, int flagValue) {
        switch (flagId) {
            case 0:
                player.missionPursue = flagValue == 1;
                Tools.logDebug(new StringBuilder("MissonPursue?").append(flagValue == 1).toString());
                break;
            case 1:
                player.pursueMissionId = (short) flagValue;
                Tools.logDebug("MissonPursue ID:" + flagValue);
                break;
            case 2:
                player.autoMissionInteract = flagValue == 0;
                Tools.logDebug(new StringBuilder("AutoMissionInteract?:").append(flagValue == 0).toString());
                break;
            case 3:
                player.statusLevel = flagValue;
                break;
            case 4:
                // A value of -1 clears the whole tracked point, both coordinates, not just the x
                // coordinate.
                if (flagValue == -1) {
                    player.trackedPoint = null;
                } else {
                    // The point is created lazily, so one coordinate can arrive before the other.
                    // Until the partner flag arrives, the missing coordinate stays at 0.
                    if (player.trackedPoint == null) {
                        player.trackedPoint = new int[2];
                    }

                    player.trackedPoint[0] = flagValue;
                }

                break;
            case 5:
                if (flagValue == -1) {
                    player.trackedPoint = null;
                } else {
                    if (player.trackedPoint == null) {
                        player.trackedPoint = new int[2];
                    }

                    player.trackedPoint[1] = flagValue;
                }

                break;
            case 6:
                player.autoAccept = flagValue == 0;
                break;
            case 7:
            case 8:
            case 9:
                // Ids 7 to 9 turn on only for value 2, while ids 10 to 18 turn on for value 0.
                // Both ranges share displaySwitches, starting at index 0 (id 7 gives index 0, id
                // 18 gives index 11).
                player.displaySwitches[flagId - 7] = flagValue == 2;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                player.displaySwitches[flagId - 7] = flagValue == 0;
                break;
            case 19:
            case 20:
            case 25:
                // Ids 19, 20 and 25 are on for value 1, and ids 21 to 24 are on for value 0. Both
                // ranges share promptSwitches, starting at index 0 (id 25 gives index 6).
                player.promptSwitches[flagId - 19] = flagValue == 1;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
                player.promptSwitches[flagId - 19] = flagValue == 0;
                break;
            case 26:
                // Receiving a threshold always enables the matching auto potion. There is no value
                // here that turns it off.
                AutoSettingPanel.autoUseHpPotion = true;
                AutoSettingPanel.playerHpLimit = flagValue;
                break;
            case 27:
                AutoSettingPanel.autoUseMpPotion = true;
                AutoSettingPanel.playerMpLimit = flagValue;
                break;
            case 28:
                AutoSettingPanel.autoUsePetHpPotion = true;
                AutoSettingPanel.petHpLimit = flagValue;
                break;
            case 29:
                AutoSettingPanel.autoUsePetMpPotion = true;
                AutoSettingPanel.petMpLimit = flagValue;
                break;
            case 56:
                // Flag 56 set to 0 means the key bindings have not been confirmed yet. In that
                // case the client sends its current 16 key codes (ids 57 to 72) and then sets flag
                // 56 to 1 itself.
                dialogOpened = flagValue == 1;

                if (!dialogOpened) {
                    int i = 0;

                    while (i < 16) {
                        sendSettingValue((byte) (i + 57), mainCanvas.keyCodes[i]);
                        mainCanvas.setKeyCode(i, mainCanvas.keyCodes[i]);
                        ++i;
                    }

                    sendSettingValue((byte) 56, 1);
                }

                break;
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
                // Key codes from the server are applied only once flag 56 has been seen as 1. This
                // keeps a stale server value from overriding local bindings before they are
                // synced.
                if (dialogOpened) {
                    mainCanvas.setKeyCode(flagId - 57, flagValue);
                }

                break;
            case 82:
                MainCanvas.waitPreset = (byte) flagValue;

                // Wait presets map 0 to no limit (-1), 1 to 30 and 2 to 10. Any other preset value
                // maps to 50.
                if (MainCanvas.waitPreset == 0) {
                    waitLimit = -1;
                } else if (MainCanvas.waitPreset == 1) {
                    waitLimit = 30;
                } else if (MainCanvas.waitPreset == 2) {
                    waitLimit = 10;
                } else {
                    waitLimit = 50;
                }

                break;
            case 83:
                MainCanvas.settingA = flagValue == 0;
                break;
            case 84:
                MainCanvas.settingB = flagValue == 0;
                break;
            case 85:
                MainCanvas.flagBa = flagValue == 0;
                break;
            case 86:
                MainCanvas.settingC = flagValue == 0;
                break;
            case 87:
                MainCanvas.settingD = flagValue == 0;
                break;
            case 88:
                MainCanvas.autoLoginFlag = flagValue == 1;
                break;
            case 89:
                MainCanvas.settingE = flagValue == 0;
                break;
            default:
                break;
        }

    }

    /**
     * Draws visible NPC effect sprites at map position minus camera. Tiles are 32 px, so tile 5
     * with camera 3 gives 64 px, then the map offset is subtracted. Sprite assets load lazily on
     * first draw.
     */
    private void drawNpcSprites(CanvasGraphics g) {
        for (int i = 0; i < npcCount; ++i) {
            NpcSprite2 npc = effects[i];

            if (npc != null && currentMission.isVisible(npc.tileX, npc.tileY)) {
                int screenX = (npc.tileX - currentMission.getCameraX()) * 32;
                int screenY = (npc.tileY - currentMission.getCameraY()) * 32;
                int offsetX = screenX - currentMission.offsetX;
                int offsetY = screenY - currentMission.offsetY;

                if (!npc.isLoaded()) {
                    npc.loadNpc(this);
                }

                Tools.clearScreen(g);
                npc.drawSprite(g, offsetX, offsetY);
            }
        }
    }

    /**
     * The leading kind byte selects the target. Kind 0 goes to the battle panel when panelMode is
     * 1, otherwise to the event handler, but only if the player id matches. Any other kind is an
     * offered item in the book screen, and the short after the slot is skipped.
     */
    private void routeMessage(PacketReader r) {
        byte messageKind = r.readByte();
        int playerId = r.readInt();

        if (messageKind == 0) {
            if (panelMode == 1) {
                battlePanel.onFriendUpdate(r);
            } else if (eventHandler != null && playerId == eventHandler.getPlayerId()) {
                eventHandler.updateSlot(r);
            }
        } else if (bookScreen != null) {
            byte itemSlot = r.readByte();

            r.readShort();
            Hero item = bookScreen.getItemInOffer(itemSlot);
            readEntityState(item, r);
        }

    }

    /**
     * Finds the nearest entry in the given direction among cityCount entries. Direction 0 is left
     * and 2 is right; these stay on the same top row and pick the closest right value. Direction 1
     * is up and anything else is down; these stay on the same right column and pick the closest
     * top value. Returns -1 when nothing qualifies.
     */
    private int findNearbyIndex(int currentIndex, int direction) {
        int bestIndex = -1;

        if (direction == 0) {
            for (int i = 0; i < cityCount; ++i) {
                if (i != currentIndex && buffList[i].top == buffList[currentIndex].top && buffList[i].right < buffList[currentIndex].right) {
                    if (bestIndex >= 0) {
                        if (buffList[i].right > buffList[bestIndex].right) {
                            bestIndex = i;
                        }
                    } else {
                        bestIndex = i;
                    }
                }
            }

            return bestIndex;
        } else if (direction == 1) {
            for (int i = 0; i < cityCount; ++i) {
                if (i != currentIndex && buffList[i].right == buffList[currentIndex].right && buffList[i].top < buffList[currentIndex].top) {
                    if (bestIndex >= 0) {
                        if (buffList[i].top > buffList[bestIndex].top) {
                            bestIndex = i;
                        }
                    } else {
                        bestIndex = i;
                    }
                }
            }
        } else if (direction == 2) {
            for (int i = 0; i < cityCount; ++i) {
                if (i != currentIndex && buffList[i].top == buffList[currentIndex].top && buffList[i].right > buffList[currentIndex].right) {
                    if (bestIndex >= 0) {
                        if (buffList[i].right < buffList[bestIndex].right) {
                            bestIndex = i;
                        }
                    } else {
                        bestIndex = i;
                    }
                }
            }
        } else {
            for (int i = 0; i < cityCount; ++i) {
                if (i != currentIndex && buffList[i].right == buffList[currentIndex].right && buffList[i].top > buffList[currentIndex].top) {
                    if (bestIndex >= 0) {
                        if (buffList[i].top < buffList[bestIndex].top) {
                            bestIndex = i;
                        }
                    } else {
                        bestIndex = i;
                    }
                }
            }
        }

        return bestIndex;
    }

    /**
     * Unlike NPC effects, entries here are not null-checked, so every slot below itemCount must be
     * filled. actionIndex and direction are used as the tile x and y.
     */
    private void drawItemSprites(CanvasGraphics g) {
        for (int i = 0; i < itemCount; ++i) {
            NpcSprite spr = flags[i];

            if (currentMission.isVisible(spr.actionIndex, spr.direction)) {
                int screenX = (spr.actionIndex - currentMission.getCameraX()) * 32;
                int screenY = (spr.direction - currentMission.getCameraY()) * 32 - currentMission.offsetY;
                int offsetX = screenX - currentMission.offsetX;

                if (!spr.isLoaded()) {
                    spr.load();
                }

                spr.draw(g, offsetX, screenY);
            }
        }
    }

    private void recvTitleName(PacketReader r) {
        short npcId = r.readShort();
        String name = r.readString();
        Skill npc = findNpcById2(npcId);

        if (npc != null) {
            npc.text = name;
        }
    }

    /**
     * Packet 9 carries two bytes, the action kind and the value. Both are truncated to 8 bits.
     */
    private void sendPlayerAction(int actionKind, int actionValue) {
        sendBuffer[0] = (byte) actionKind;
        sendBuffer[1] = (byte) actionValue;
        mainCanvas.sendPacket(9, sendBuffer, 2);
    }

    /**
     * The error dialog has two hardcoded layouts, selected by layoutMode (0 is the larger screen,
     * 1 the smaller). Other modes draw only the dialog header. Two options are drawn, with the
     * selectedOption row highlighted.
     */
    private void drawErrorDialog(CanvasGraphics g) {
        if (cachedLabel == null) {
            cachedLabel = Tools.loadImage("/res/pic/npc38.png");
        }

        MainCanvas.drawDialogAtPosition(g, "\u51FA\u9519\u63D0\u793A", "\u786e\u5b9a", "\u8FD4\u56DE");

        if (MainCanvas.layoutMode == 0) {
            MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 10, MainCanvas.offsetY + 61, 568, 100);
            g.setColor(0);

            // The +1 reserves one extra grid row below the wrapped text for the background rows.
            int lineCount = Tools.drawWrappedLines(g, "\u51FA\u9519\u4E86\uFF0C\u8BF7\u63CF\u8FF0\u4E4B\u524D\u7684\u64CD\u4F5C\u81F3\u7CFB\u7EDF\u4FE1\u7BB1\u540E\u91CD\u65B0\u8FDB\u5165\u6E38\u620F\u3002",
                                                   MainCanvas.offsetX + 18, MainCanvas.offsetY + 72, 533, 0, Tools.cellSize) + 1;
            MainCanvas.drawGridRows(g, 14923881, lineCount, MainCanvas.offsetX + 18, MainCanvas.offsetY + 72 - Tools.offsetX, 533, Tools.cellSize);
            MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 583, MainCanvas.offsetY + 61, 208, 353);
            drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "\u89E3\u51B3\u65B9\u6848", 20);
            MainCanvas.drawGridRows(g, 14923881, 7, Tools.cardHeight, Tools.cardX + Tools.cellSize, 188, Tools.cellSize);
            g.setColor(0);
            Tools.drawWrappedLines(g, "\u6E38\u620F\u51FA\u9519\u4E86,\u60A8\u53EF\u4EE5\u68C0\u67E5\u4E0B\u662F\u4E0D\u662F\u6700\u65B0\u7248\u672C,\u6216\u8005\u76F4\u63A5\u8054\u7CFB\u5BA2\u670D",
                                   Tools.cardHeight, Tools.cardX + Tools.cellSize + Tools.offsetX, 188, 0, Tools.cellSize);
            MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 10, MainCanvas.offsetY + 168, 568, 246);
            MainCanvas.drawInnerFrame(g, MainCanvas.offsetX + 18, MainCanvas.offsetY + 176, 170, 232);
            Picture errorImage = cachedLabel;

            if (errorImage != null) {
                Tools.drawImageAt(g, errorImage, MainCanvas.offsetX + 76, MainCanvas.offsetY + 231);
            }

            MainCanvas.drawGridRows(g, 14923881, 4, MainCanvas.offsetX + 197, MainCanvas.offsetY + 282, 354, Tools.cellSize);
            g.setColor(0);
            g.drawString("\u9009\u62E9\u64CD\u4F5C", MainCanvas.offsetX + 197, MainCanvas.offsetY + 282 + Tools.offsetX, 0);
            int optionY = MainCanvas.offsetY + 282 + Tools.cellSize;

            for (int i = 0; i < 2; ++i) {
                if (selectedOption == i) {
                    MainCanvas.drawFrameSmall(g, MainCanvas.offsetX + 197, optionY, 354);
                }

                g.setColor(0);
                g.drawString(errorOptions[i], MainCanvas.offsetX + 197, optionY + Tools.offsetX, 0);
                optionY += Tools.cellSize;
            }
        } else if (MainCanvas.layoutMode == 1) {
            MainCanvas.drawTiledFrame(g, 4, 41, 342, 71);
            g.setColor(0);

            int lineCount = Tools.drawWrappedLines(g, "\u51FA\u9519\u4E86\uFF0C\u8BF7\u63CF\u8FF0\u4E4B\u524D\u7684\u64CD\u4F5C\u81F3\u7CFB\u7EDF\u4FE1\u7BB1\u540E\u91CD\u65B0\u8FDB\u5165\u6E38\u620F\u3002",
                                                   10, 52, 325, 0, Tools.cellSize) + 1;

            MainCanvas.drawGridRows(g, 14923881, lineCount, 10, 52 - Tools.offsetX, 325, Tools.cellSize);
            MainCanvas.drawTiledFrame(g, 348, 41, 128, 238);
            drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "\u89E3\u51B3\u65B9\u6848", 20);
            MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, Tools.cardHeight, Tools.cardX + Tools.cellSize, 108, Tools.cellSize);
            g.setColor(0);
            Tools.drawWrappedLines(g, "\u6E38\u620F\u51FA\u9519\u4E86,\u60A8\u53EF\u4EE5\u68C0\u67E5\u4E0B\u662F\u4E0D\u662F\u6700\u65B0\u7248\u672C,\u6216\u8005\u76F4\u63A5\u8054\u7CFB\u5BA2\u670D",
                                   Tools.cardHeight, Tools.cardX + Tools.cellSize + Tools.offsetX, 108, 0, Tools.cellSize);
            MainCanvas.drawTiledFrame(g, 4, 114, 342, 165);
            MainCanvas.drawInnerFrame(g, 11, 121, 111, 154);
            Picture errorImage = cachedLabel;

            if (errorImage != null) {
                Tools.drawImageAt(g, errorImage, 39, 142);
            }

            MainCanvas.drawGridRows(g, 14923881, 4, 128, 178, 212, Tools.cellSize);
            g.setColor(0);
            g.drawString("\u9009\u62E9\u64CD\u4F5C", 128, 178 + Tools.offsetX, 0);
            int optionY = 178 + Tools.cellSize;

            for (int i = 0; i < 2; ++i) {
                if (selectedOption == i) {
                    MainCanvas.drawFrameSmall(g, 128, optionY, 212);
                }

                g.setColor(0);
                g.drawString(errorOptions[i], 128, optionY + Tools.offsetX, 0);
                optionY += Tools.cellSize;
            }
        }

    }

    /**
     * The first byte must be 1, otherwise the rest of the packet is ignored. The targets are tried
     * in priority order: book screen offer, then battle panel, then event handler.
     */
    private void recvCharacterEvent(PacketReader r) {
        if (r.readByte() == 1) {
            int playerId = r.readInt();
            byte kind = r.readByte();

            if (bookScreen != null) {
                Hero nameGrid = bookScreen.getPetInOffer(kind);

                if (nameGrid != null) {
                    readEntityState(nameGrid, r);
                    nameGrid.updated = true;
                }
            } else if (panelMode == 1) {
                if (battlePanel != null) {
                    battlePanel.onFriendMember(r);
                }
            } else if (eventHandler != null && playerId == eventHandler.getPlayerId()) {
                eventHandler.readPet(r);
            }
        }

    }

    /**
     * Rewinds to the start of the payload before reading. The count is a signed byte, so 128 or
     * more reads as negative and the loop does not run.
     */
    private void recvObjectList(PacketReader r) {
        r.seek(0);

        byte count = r.readByte();

        for (int i = 0; i < count; ++i) {
            Hero item = new Hero();

            readEntityState(item, r);
            player.setBagItem(i, item);
        }

        player.refreshBagSlots();
    }

    private void recvItemUpdate(PacketReader r) {
        byte slotIndex = r.readByte();
        short skillId = r.readShort();
        int skillLevel = (int) r.readValue();
        Hero item = player.getBagItem(slotIndex);

        if (item != null) {
            item.setSkillLevel(skillId, skillLevel);
        }

    }

    /**
     * Kind 1 inserts a newly read pet, 0 removes one, and 2 updates an existing pet in place. An
     * update for an empty slot is dropped without reading its state.
     */
    private void recvPetAction(PacketReader r) {
        byte kind = r.readByte();

        if (kind == 1) {
            byte slot = r.readByte();
            Hero item = new Hero();
            readEntityState(item, r);
            player.setBagItem(slot, item);
        } else if (kind == 0) {
            byte slot = r.readByte();
            player.removeBagItem(slot);

            if (chatWindow != null) {
                chatWindow.selectPet(slot);
            }
        } else if (kind == 2) {
            byte slot = r.readByte();
            Hero item = player.getBagItem(slot);

            if (item != null) {
                readEntityState(item, r);
                player.refreshBag(slot);
            }
        }

    }

    /**
     * The parameter value is read even if the slot is empty, so the packet is always fully
     * consumed. Short-typed fields are truncated to 16 bits.
     */
    private void recvUpdatePetParam(PacketReader r) {
        Tools.logDebug("<recvUpdatePetParam:");

        byte slot = r.readByte();
        byte paramKind = r.readByte();
        int paramValue = r.readInt();
        Hero item = player.getBagItem(slot);

        if (item != null) {
            switch (paramKind) {
            case 1:
                player.setBagSlot(slot, paramValue);

                // The list refresh runs only in state 9. In that state chatWindow is expected to
                // be non-null.
                if (GameScreen.gameState == 9) {
                    chatWindow.refreshList();
                }

                break;
            case 3:
                item.turns = paramValue;
                break;
            case 5:
                item.power = paramValue;
                break;
            case 6:
                item.exp = paramValue;
                break;
            case 12:
                item.stamina = (short) paramValue;
                break;
            case 13:
                item.tier = (short) paramValue;
                break;
            case 14:
                item.gold = paramValue;
                break;
            case 15:
                item.hp = paramValue;
                break;
            case 16:
                item.weight = paramValue;
                break;
            case 17:
                item.serial = paramValue;
                break;
            case 18:
                item.agility = paramValue;
                break;
            case 19:
                item.spirit = paramValue;
                break;
            case 20:
                item.luck = paramValue;
                break;
            case 21:
                item.frameIndex = (short) paramValue;
                break;
            case 22:
                item.growth.grade = (short) paramValue;
                break;
            case 23:
                item.loyalty = paramValue;
                break;
            default:
                break;
            }
        }

    }

    /**
     * Applies count move pairs, then a trailing relation id. This order matches the wire layout.
     */
    private void recvFriendRelations(PacketReader r) {
        byte count = r.readByte();

        for (int i = 0; i < count; ++i) {
            short moveFrom = r.readShort();
            short moveTo = r.readShort();
            player.pushMove(moveFrom, moveTo);
        }

        short relationId = r.readShort();

        player.setBw(relationId);
    }

    /**
     * Resets all 11 slots to -1 before refilling them. A list with fewer entries therefore clears
     * the leftover slots.
     */
    private void recvSkillList(PacketReader r) {
        byte count = r.readByte();

        if (player.shortSlots == null) {
            player.shortSlots = new short[11];
        }

        for (int i = 0; i < player.shortSlots.length; ++i) {
            player.shortSlots[i] = -1;
        }

        for (int i = 0; i < count; ++i) {
            short skillId = r.readShort();
            byte typeFlag = r.readByte();
            player.addSlotId(skillId);

            if (typeFlag == 1) {
                player.setQ(skillId);
            }
        }

    }

    private void recvMenuList(PacketReader r) {
        byte count = r.readByte();

        player.nameList = new String[count];
        player.valueList = new int[count];
        player.descList = new String[count];

        // Entries are pre-filled with -1, but the loop that follows overwrites every index. The
        // grid count is resized to match.
        for (int i = 0; i < count; ++i) {
            player.valueList[i] = -1;
        }

        for (int i = 0; i < count; ++i) {
            player.nameList[i] = r.readString();
            player.valueList[i] = (int) r.readByte();
            player.descList[i] = r.readString();
        }

        if (dialogState != null && dialogState.titleGrid != null) {
            dialogState.titleGrid.setCount(count);
        }

    }

    /**
     * Nine reward triples are read (byte, short, byte), with the player name placed between the
     * first triple and the rest. bagMode 1 marks this pet variant, while recvPlayerSetup uses 0.
     */
    private void recvPetSetup(PacketReader r) {
        this.chestRewards = new int[9][3];
        this.chestRewards[0][0] = (int) r.readByte();
        this.chestRewards[0][1] = r.readShort();
        this.chestRewards[0][2] = (int) r.readByte();
        this.playerName = r.readString();
        for (int i = 1; i < 9; ++i) {
            this.chestRewards[i][0] = (int) r.readByte();
            this.chestRewards[i][1] = r.readShort();
            this.chestRewards[i][2] = (int) r.readByte();
        }

        player.flagM = true;
        this.bagMode = 1;
        player.flagAN = false;
    }

    private void recvPlayerSetup(PacketReader r) {
        this.chestReward = new int[2];
        this.chestReward[0] = (int) r.readShort();
        this.chestReward[1] = (int) r.readByte();
        this.playerName = r.readString();

        player.flagM = true;
        this.bagMode = 0;
        player.flagAN = false;
    }

    private void recvTitleUpdate(PacketReader r) {
        byte type = r.readByte();
        short badgeId = r.readShort();

        if (type == 0) {
            player.setQBadge(badgeId);
        } else if (type == 1) {
            player.removeSlotId(badgeId);
            Tools.logDebug("recvUpdateTitle:Remove Title" + (int) badgeId);
        }

    }

    private void recvHeroPoint(PacketReader r) {
        byte mode = r.readByte();

        if (mode == 0) {
            if (this.currentMission == null) {
                this.currentMission = new TileMap(this);
            }

            if (this.currentMission.heroPoint != null) {
                this.currentMission.heroPoint = null;
            }

            this.currentMission.heroPoint = new FrameData();
            this.currentMission.heroPoint.kind = (int) r.readByte();
            this.currentMission.heroPoint.level = (int) r.readByte();
        }

    }

    private void recvEquipChange(PacketReader r) {
        short moveFrom = r.readShort();
        short moveTo = r.readShort();
        player.pushMove(moveFrom, moveTo);
    }

    /**
     * Assumes the slot holds a pet. An empty slot would make clearSkills fail. Existing skills are
     * cleared before the new list is applied.
     */
    private void recvCarryItems(PacketReader r) {
        byte slot = r.readByte();
        byte itemCount = r.readByte();
        Hero item = player.getBagItem(slot);

        item.clearSkills();

        for (int i = 0; i < itemCount; ++i) {
            short skillId = r.readShort();
            int skillLevel = (int) r.readByte();

            item.setSkillLevel(skillId, skillLevel);
        }

    }

    private void recvTeamAction(PacketReader r) {
        byte kind = r.readByte();

        if (kind == 1) {
            int success = (int) r.readByte();

            if (success == 1) {
                queueMessage("\u521B\u5EFA\u961F\u4F0D\u6210\u529F");
            }
        } else if (kind != 2) {
            if (kind == 3) {
                if (this.bagManager == null) {
                    this.bagManager = new StageMenu(this);
                }

                this.bagManager.readStage1(r);
                GameScreen.gameState = 7;
            } else if (kind == 4) {
                int playerId = r.readInt();
                String playerName = r.readString();
                int elementKind = (int) r.readByte();
                int elementLevel = (int) r.readByte();

                Tools.logDebug("team opt 4---");
                // The element kind is 1-based on the wire, so kind 1 reads elementNames[0].
                this.showTeamInvite(4, playerId, new StringBuilder(String.valueOf(playerName)).append("[").append(GameConstants.elementNames[elementKind - 1]).append(",").append(elementLevel)
                                    .append("]\u8BF7\u6C42\u52A0\u5165\u961F\u4F0D?").toString());
            } else if (kind != 5) {
                if (kind == 6) {
                    int playerId = r.readInt();
                    String playerName = r.readString();
                    int elementKind = (int) r.readByte();
                    int elementLevel = (int) r.readByte();
                    this.showTeamInvite(5, playerId, new StringBuilder(String.valueOf(playerName)).append("[").append(GameConstants.elementNames[elementKind - 1]).append(",").append(elementLevel)
                                        .append("]\u9080\u8BF7\u4F60\u52A0\u5165\u961F\u4F0D?").toString());
                } else if (kind == 7) {
                    if (this.bagManager == null) {
                        this.bagManager = new StageMenu(this);
                    }

                    this.bagManager.readStage2(r);
                    GameScreen.gameState = 7;
                } else if (kind == 8) {
                    if (this.bagManager == null) {
                        this.bagManager = new StageMenu(this);
                    }

                    this.bagManager.readStage3(r);
                    GameScreen.gameState = 7;
                } else if (kind == 14) {
                    int playerId = r.readInt();
                    String playerName = r.readString();
                    int elementKind = (int) r.readByte();
                    int elementLevel = (int) r.readByte();
                    this.showTeamInvite(9, playerId, new StringBuilder(String.valueOf(playerName)).append("[").append(GameConstants.elementNames[elementKind - 1]).append(",").append(elementLevel)
                                        .append("]\u9080\u8BF7\u4F60\u8FD4\u56DE\u961F\u4F0D?").toString());
                }
            }
        }

    }

    /**
     * Item id 0 clears the slot. When a different item replaces the old one, its extra data is
     * dropped. Two bytes are skipped between the quantity and the item data.
     */
    private void recvUnitUpdate(PacketReader r) {
        byte slotIndex = r.readByte();
        short itemId = r.readShort();

        if (itemId == 0) {
            player.clearPackSlot(slotIndex);
        } else {
            Item item = player.getEquipSlot(slotIndex);

            if (item == null) {
                item = new Item(itemId);
                item.quantity = r.readByte();
                player.setPackItem(slotIndex, item);
            } else {
                if (item.itemId != itemId) {
                    item.extraData = null;
                }

                item.itemId = (short) itemId;
                item.quantity = r.readByte();
            }

            r.skip(2);
            readItemData(item, r);
        }

    }

    private void recvUnitAdd(PacketReader r) {
        byte slotIndex = r.readByte();
        short itemId = r.readShort();

        if (itemId == 0) {
            player.clearEquip(slotIndex);
        } else {
            Item item = new Item(itemId);

            readItemData(item, r);
            player.replaceEquip(slotIndex, item);
        }

    }

    /**
     * All four header bytes are read before branching. Flag 1 hands the rest of the packet to the
     * battle screen. For other flags, a value of 1 moves a pack item from slotA to slotB.
     */
    private void recvFlagUpdate(PacketReader r) {
        byte flagId = r.readByte();
        byte slotA = r.readByte();
        byte slotB = r.readByte();
        byte flagValue = r.readByte();

        if (flagId == 1) {
            if (this.battleScreen != null) {
                this.battleScreen.onBattleResult(r);
            }
        } else if (flagValue == 1) {
            player.movePackItem(slotA, slotB);
            player.refreshEquip(slotA);
        }

    }
}
