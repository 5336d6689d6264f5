package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class GameEngine {
	public static int screenMode;
	public static int pendingCount;
	public static boolean paused = false;
	public static MainCanvas connection;
	public static Role player;
	public static byte[] sendBuffer;
	public static Picture canvas;
	public static Picture battleDigitImage;

	public static int layoutYc = 413;
	public static int firstY = 130;
	public static int layoutZero = 0;

	static int bottomY = 178;
	static int cellHeight2 = 75;
	static int cellOriginY = 98;
	public static int defaultListCount = 50;
	public static int defaultPageSize = 50;
	static int centerX = 129;
	static int centerY = 347;
	static int dialogW = 60;
	static int iconTopY = 84;

	static final int[][] neighborOffsets;

	public static final String[] menuLabels;
	public static final String[] helpTexts;
	public static final String[] buttonLabels;

	public static int fightTimer;
	public static int pvpEndSecond;
	public static int battleCountdown;
	public static int lastTouchX = 0;

	Picture panelImage;
	public Picture actionImage;
	public EquipCraftPanel imageCache;
	public boolean isVisible;
	public int[] carryItems;
	public boolean dirty;
	public boolean isAutoFight;
	public boolean busy;
	public int npcStepIndex;
	public int[] chestReward;
	public int[][] chestRewards;
	private CharInfoPanel activeDialog;
	public boolean loggedIn;
	public boolean teamListOpen;
	public boolean closed;
	public boolean blinkFlag;
	private int selectedIndex2;
	private int mapState;
	private int menuOptionCount = 0;
	private ItemSelector battleScreen;
	private ShopPanel chatManager;
	private BattleScreen battleRecorder;
	private StageMenu bagManager;
	private ArenaScreen arenaPanel;
	private ArenaScreen arenaScreen;
	private AutoSettingPanel craftScreen;
	private DisplaySettingsPage auctionScreen;
	public boolean forceRedraw;
	private NpcData[] itemSlots;
	private int itemSlotCount;
	private String playerName;
	private boolean alternateMode;

	public TreasureChest camera;
	public PetPanel chatWindow;
	public PlayerInfo creator;

	public Picture btnImage1;
	public Picture actionImage2;
	public Picture btnImage2;

	private int[] bangSkillTypes;
	private RoleSprite[] actors;
	public final int maxMembers;
	public int[] dataBuffer;
	public int dirtyRegion;
	private int actorCount;
	private NpcEntry[] flags;
	private byte npcCount;
	private EffectEntry[] effects;
	private byte itemCount;
	String[] menuTexts;
	public int bgFlag;
	public byte idleLevel;
	public byte battleMode;
	public int[] fighterHp;
	public int[] currentPos;
	boolean dialogOpened;
	public boolean arenaTimerStarted;
	public int everyDayChestIndex = 0;
	private int bagMode;
	public int btnImageOffset;
	boolean exitRequested = false;
	boolean isArenaRecording;
	private int arenaPhase;

	private void handleMenuAction() {
		if (mapState == 0) {
			// no popup open: the sixteen cells form a 4x4 grid centred horizontally
			int ox = (MainCanvas.screenWidth - (bottomY << 2)) >> 1;
			int oy = cellOriginY;
			int i2 = 0;
			int j2 = 0;
			boolean selected = false;

			// The index runs down each column first: column k2 / 4, row k2 % 4. Cell 5 is column
			// 1, row 1, and cells 3, 7, 11 and 15 form the bottom row.
			for (int k2 = 0; k2 < 16; k2++) {
				i2 = k2 / 4;
				j2 = k2 % 4;
				if (TouchKeyView.consumeTap(i2 * bottomY + ox, j2 * cellHeight2
						+ oy, bottomY, cellHeight2)) {
					selectedIndex2 = k2;
					selected = true;
					break;
				}
			}

			// This flag is tested after the tap scan, so while it is set any tap only updates the
			// wait state and no cell action runs.
			if (hasFlag(262144)) {
				updateWaitState();
				return;
			}
			// Without a tap, either of these two flags still lets the previously stored
			// selectedIndex2 be acted on again.
			if (!selected && !hasFlag(131072) && !hasFlag(65536)) {
				return;
			}

			String[] menuItems = null;
			if (selectedIndex2 == 0) {
				menuItems = (new String[] { GameConstants.menuItemNames[32], GameConstants.menuItemNames[33],
						GameConstants.menuItemNames[40] });
			} else if (selectedIndex2 == 4) {
				clearSelection();
			} else if (selectedIndex2 == 8) {
				enterTaskState();
			} else if (selectedIndex2 == 12) {
				enterMapState();
			} else if (selectedIndex2 == 1) {
				setupTeamMenu();
				if (teamListOpen && idleLevel == 1)
					idleLevel = 2;
			} else if (selectedIndex2 == 5) {
				sendRequestStatus();
			} else if (selectedIndex2 == 9) {
				openInventory();
			} else if (selectedIndex2 == 13) {
				// The entries written here must number exactly menuOptionCount, since only that
				// many are copied out. bangSkillTypes must hold at least six entries for the
				// largest case.
				if (player.hasRoleId()) {
					if (player.getByteBE() == 6 || player.getByteBE() == 4) {
						bangSkillTypes[0] = 5;
						bangSkillTypes[1] = 7;
						bangSkillTypes[2] = 10;
						bangSkillTypes[3] = 21;
						menuOptionCount = 4;
					}else if(player.getByteBE() == 3)
					{
						bangSkillTypes[0] = 5;
						bangSkillTypes[1] = 7;
						bangSkillTypes[2] = 8;
						bangSkillTypes[3] = 10;
						bangSkillTypes[4] = 21;
						menuOptionCount = 5;
					}
						else if (player.getByteBE() == 1) {
						bangSkillTypes[0] = 9;
						bangSkillTypes[1] = 5;
						bangSkillTypes[2] = 7;
						bangSkillTypes[3] = 8;
						bangSkillTypes[4] = 21;
						menuOptionCount = 5;

					} else if (player.getByteBE() == 2) {
						bangSkillTypes[0] = 9;
						bangSkillTypes[1] = 5;
						bangSkillTypes[2] = 7;
						bangSkillTypes[3] = 8;
						bangSkillTypes[4] = 21;
						bangSkillTypes[5] = 10;
						menuOptionCount = 6;
					}
				} else {
					bangSkillTypes[0] = 6;
					menuOptionCount = 1;
				}

				// Each call makes a fresh array sized to the current options, so the tabs never
				// keep entries from an earlier, longer list.
				GuildPanel.tabTypes = new int[menuOptionCount];
				System.arraycopy(bangSkillTypes, 0, GuildPanel.tabTypes, 0,
						menuOptionCount);
				handleBangRequest(0);
			} else if (selectedIndex2 == 2) {
				enterNpcDialog();
			} else if (selectedIndex2 == 6) {
				enterWorldMap();
			} else if (selectedIndex2 == 10) {
				openRoleMenu();
			} else if (selectedIndex2 == 14) {
				enterSettingsState();
			} else if (selectedIndex2 == 3) {
				menuItems = (new String[] { GameConstants.menuItemNames[17],
						GameConstants.menuItemNames[28], GameConstants.menuItemNames[20], GameConstants.menuItemNames[36],GameConstants.menuItemNames[35]});
			} else if (selectedIndex2 == 7) {
				if (MainCanvas.isQQHall || MainCanvas.contactWebMode
						|| MainCanvas.externalLogin || MainCanvas.emptyLoginMode)
					menuItems = (new String[] { GameConstants.menuItemNames[14] });
				else if (MainCanvas.accountLoginMode||MainCanvas.contactDetail) {
					menuItems = (new String[] { GameConstants.menuItemNames[37], GameConstants.menuItemNames[14] });
				} else if (MainCanvas.contactCsMode) {
					menuItems = (new String[] { GameConstants.menuItemNames[38],
							GameConstants.menuItemNames[14] });
				} else if (MainCanvas.hideHomepage)
					menuItems = (new String[] { GameConstants.menuItemNames[14] });
				else
					menuItems = (new String[] { GameConstants.menuItemNames[29],
							GameConstants.menuItemNames[14] });
			} else if (selectedIndex2 == 11) {
				menuItems = (new String[] { GameConstants.menuItemNames[13],
						GameConstants.menuItemNames[18], GameConstants.menuItemNames[39], GameConstants.menuItemNames[30] });
			} else if (selectedIndex2 == 15) {
				requestRewardInfo();
			}
			// Only cells that build a popup list reach this point. The other cells have already
			// switched screens directly above.
			if (menuItems != null) {
				i2 = ox + (selectedIndex2 / 4) * bottomY;
				j2 = (selectedIndex2 % 4) * cellHeight2 + oy;
				Tools.logDebug("ge sy = " + j2 + ", sy1 = " + oy);
				// mapState 1 sends the next call to the else branch, which polls the popup instead
				// of scanning the grid.
				mapState = 1;
				// the bottom row opens its popup upwards
				if (selectedIndex2 % 4 != 3)
					j2 += cellHeight2;
				else
					j2 -= (menuItems.length * PopupManager.lineHeight);
				Tools.logDebug("ge sy = " + j2 + ", sy1 = " + oy
						+ ", m_menusel = " + selectedIndex2);
				PopupManager.getInstance().show(i2, j2, menuItems, false);
			}

		} else {
			ClickResult result = PopupManager.getInstance().pollResult(
					connection.heroState);
			// Type 2 is a chosen entry and type 1 is a cancel. Both return to the grid by clearing
			// mapState. Any other type keeps the popup open for the next poll.
			if (result.type == 2) {
				// The meaning of result.value depends on which list was built for this cell above.
				// Each case must match the order of the entries in that list.
				switch (selectedIndex2) {
				case 7:
					// These conditions must be tested in the same order as when the cell 7 list
					// was built, or the entry indices no longer match the entries shown.
					if (MainCanvas.isQQHall || MainCanvas.contactWebMode
							|| MainCanvas.externalLogin || MainCanvas.emptyLoginMode) {
						if (result.value == 0) {
							Tools.logDebug("----PRESS EXIT GAME !!!");
							// The exit path depends on the hero's level: level 20 and above starts
							// initHideTask, and lower levels return straight to the main screen.
							if (getHero().getLevel() >= 20) {
								initHideTask();
							} else {
								connection.resetToMain();
							}
						}
					} else if (MainCanvas.accountLoginMode) {
						if (result.value == 0) {
							updateWaitState();
							connection.midlet.openAccountCenter();
						} else if (result.value == 1) {
							Tools.logDebug("----PRESS EXIT GAME !!!");
							if (getHero().getLevel() >= 20) {
								initHideTask();
							} else {
								connection.resetToMain();
							}
						}
					} else if (MainCanvas.contactDetail) {
						if (result.value == 0) {
							updateWaitState();
							connection.midlet.openContactHelp();
						} else if (result.value == 1) {
							Tools.logDebug("----PRESS EXIT GAME !!!");
							if (getHero().getLevel() >= 20) {
								initHideTask();
							} else {
								connection.resetToMain();
							}
						}
					} else if (MainCanvas.contactCsMode) {
						if (result.value == 0) {
							updateWaitState();
							connection.midlet.openContactPage();
						} else if (result.value == 1) {
							Tools.logDebug("----PRESS EXIT GAME !!!");
							if (getHero().getLevel() >= 20) {
								initHideTask();
							} else {
								connection.resetToMain();
							}
						}
					} else if (MainCanvas.hideHomepage) {
						if (result.value == 0) {
							Tools.logDebug("----PRESS EXIT GAME !!!");
							if (getHero().getLevel() >= 20) {
								initHideTask();
							} else {
								connection.resetToMain();
							}
						}
					} else {
						if (result.value == 0) {
							updateWaitState();
							connection
									.openUrl("http://wap.game.example");
						} else if (result.value == 1) {
							Tools.logDebug("----PRESS EXIT GAME !!!");
							if (getHero().getLevel() >= 20)
								initHideTask();
							else
								connection.resetToMain();
						}
					}
					break;
				case 10:
					if (result.value == 0) {
						openRoleMenu();
					} else
						showMainScreen();
					break;

				case 9:
					if (result.value == 0) {
						openInventory();
					} else if (result.value == 1) {
						openCarryPanel();
					} else if (result.value == 2) {
						openBagPanel();
					} else if (result.value == 3) {
						openStorePanel();
					}
					break;
				case 11:
					if (result.value == 0) {
						openServerScreen(0);
					} else if (result.value == 1) {
						openServerScreen(1);
					} else if (result.value == 2) {
						openRankPanel();
					} else if (result.value == 3) {
						openShopPanel();
					}
					break;
				case 0:
					if (result.value == 0) {
						initStepController();
					} else if (result.value == 1) {
						enterLoadingState();
					} else if (result.value == 2) {
						enterShopState();
					}
					break;

				case 12:
					if (result.value == 0) {
						enterMapState();
					} else if (result.value == 1) {
						openMapOptions();
					}
					break;
				case 13:
					updateWaitState();
					break;
				case 3:
					if (result.value == 0) {
						requestSignInfo();
						updateWaitState();
					} else if (result.value == 1) {
						showTip(MainCanvas.contactCsMode?"\u5ba2\u670d\u7535\u8bdd\uff1a400-000-0000|\u5ba2\u670dQQ\u53f7\u7801\uff1a100000000":"\u7535\u8bdd\uff1a021-00000000");
						updateWaitState();
					} else if (result.value == 2) {
						connection.sendPacket(0x6c, null, 0);
						updateWaitState();
					} else if (result.value == 3) {
						queryActivity(0);
					}else if(result.value ==4)
						openArenaPanel();
					break;
				}
				mapState = 0;
			} else if (result.type == 1) {
				mapState = 0;
			}
		}
	}

	private void openShopPanel() {
		screenMode = 33;
		craftScreen = new AutoSettingPanel(this);
	}

	private void openRankPanel() {
		screenMode = 34;
		auctionScreen = new DisplaySettingsPage(this);
	}

	private void setupTeamMenu() {
		int i = 3;

		// The first matching branch fills three entries. The final fallback sets the count to 0,
		// so an empty array is copied.
		if (player.hasSpecialFlag() && player.hasOwnerFlag()) {
			bangSkillTypes[0] = 10;
			bangSkillTypes[1] = 12;
			bangSkillTypes[2] = 0;
		} else if (player.hasSpecialFlag() && player.hasOwnerFlag() == false) {
			bangSkillTypes[0] = 12;
			bangSkillTypes[1] = 7;
			bangSkillTypes[2] = 0;
		} else if (player.tier != 0) {
			bangSkillTypes[0] = 12;
			bangSkillTypes[1] = 0;
			bangSkillTypes[2] = 8;
		} else if (player.hasSpecialFlag() == false) {
			bangSkillTypes[0] = 10;
			bangSkillTypes[1] = 11;
			bangSkillTypes[2] = 9;
		}else {
			i = 0;
		}

		StageMenu.slots = new int[i];
		System.arraycopy(bangSkillTypes, 0, StageMenu.slots, 0, i);
		// the first entry of the menu is opened right away
		openMenuItem(bangSkillTypes[0], null);
	}

	private void sendSkillQuery() {
		connection.sendPacket(0x99, sendBuffer, 0);
	}

	private void openArenaPanel() {
		screenMode = 31;
		arenaPanel = new ArenaScreen(this);
	}

	/**
	 * Clearing the slots lets the dropped entries be collected. Only the first npcCount and
	 * itemCount slots are ever in use.
	 */
	private void clearQueuedItems() {
		for (int i = 0; i < npcCount; i++)
			flags[i] = null;
		npcCount = 0;
		for (int i = 0; i < itemCount; i++)
			effects[i] = null;
		itemCount = 0;
	}

	private void clearPendingEvents() {
		// The player's own slot is skipped and never nulled, but actorCount still drops to 0, so
		// that slot counts as empty afterwards.
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != player) {
				// A chained actor that does not follow the player is released from its chain
				// before being dropped. An owner clears the chain, and any other actor dissolves
				// it.
				if (actors[i].hasSpecialFlag() && player.hasFollower(actors[i]) == false) {
					if (actors[i].hasOwnerFlag())
						actors[i].clearChain();
					else
						actors[i].dissolveChain();
				}
				actors[i] = null;
			}
		}
		actorCount = 0;
	}

	private void resetPanels() {
		activeDialog = null;
		battleScreen = null;
		chatManager = null;
		bagManager = null;
		chatWindow = null;
	}

	private void openChestFromBattle() {
		camera = new TreasureChest(this, bagMode);
		camera.open();
		camera.rewardName = playerName;
		// chestReward holds the item id at index 0 and the count at index 1.
		camera.reward = new Item(chestReward[0]);
		camera.reward.count = chestReward[1];
		// When the item has no template, it is looked up by id so that its icon can be found
		// through template.posY.
		if (camera.reward.template == null)
			camera.reward.template = ItemManager.getInstance().getItem(
					camera.reward.getItemId());
		camera.reward.iconImage = ImageManager.getInstance().getById(
				camera.reward.template.posY);
		camera.rewardInfo = new int[2];
		camera.rewardInfo = chestReward;
		// The pending flag is cleared before refreshInfo runs, and treasureShown is set only
		// afterwards.
		player.treasurePending = false;
		refreshInfo();
		player.treasureShown = true;

	}

	private void setupEveryDayChest() {
		Tools.logDebug("---- setEveryDayChest");
		this.camera = new TreasureChest(this, bagMode);
		camera.open();
		if (everyDayChestIndex < 0)
			everyDayChestIndex = 0;
		camera.rewardName = playerName;
		camera.rewardItems = new Item[chestRewards.length];
		for (int i = 0; i < chestRewards.length; i++) {
			// only entries of type 1 carry an item
			if (chestRewards[i][0] == 1) {
				camera.rewardItems[i] = new Item(chestRewards[i][1]);
				if (camera.rewardItems[i].template == null)
					camera.rewardItems[i].template = ItemManager.getInstance()
							.getItem(camera.rewardItems[i].getItemId());
				camera.rewardItems[i].iconImage = ImageManager.getInstance()
						.getById(camera.rewardItems[i].template.posY);
			}
		}
		camera.slots = new int[chestRewards.length][3];
		camera.slots = chestRewards;
		camera.saveSlots();
		player.treasurePending = false;
	}

	private void requestRewardInfo() {
		connection.sendPacket(0x38, sendBuffer, 0);
	}

	private void requestFriendList() {
		connection.sendPacket(0x0c, sendBuffer, 0);
	}

	private void requestMailList() {
		connection.sendPacket(0x37, sendBuffer, 0);
	}

	private void requestRankList() {
		connection.sendPacket(0x0a, sendBuffer, 0);
	}

	private void requestNoticeList() {
		connection.sendPacket(0x69, null, 0);
	}

	private void requestRecordList() {
		connection.sendPacket(0x8c, null, 0);
	}

	private void requestSignInfo() {
		connection.sendPacket(0x5a, null, 0);
	}

	private void onPayResult(PacketReader ey1) {
		// An open shop panel gets the raw result byte. Otherwise a result of 1 shows the first
		// message and any other value shows the second.
		if (chatManager != null)
			chatManager.setRechargeResult(ey1.readByte());
		else {
			queueMessage((ey1.readByte() == 1 ? "\u5df2\u63d0\u4ea4\uff01\u7a0d\u540e\u60a8\u5c06\u6536\u5230\u5145\u503c\u662f\u5426\u6210\u529f\u7684\u901a\u77e5\u3002"
					: "\u5145\u503c\u5931\u8d25\uff01\u6709\u95ee\u9898\u8bf7\u4e0e\u5ba2\u670d\u8054\u7cfb021-00000000\u3002"));
		}
	}

	private boolean checkButtonA() {
		boolean flag = false;
		// Only layout modes 0 and 1 define this button. Any other mode returns false. Wide screens
		// shift the mode 0 area by the canvas offset.
		if (MainCanvas.layoutMode == 0) {
			int x = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
			int y = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
			flag = hitTest(x + 30, y + 228, 78, 58, false);
		} else if (MainCanvas.layoutMode == 1)
			flag = hitTest(12, 156, 48, 45, false);
		return flag;
	}

	private void onItemDescUpdate(PacketReader ey1) {
		short itemId = ey1.readShort();
		String s1 = ey1.readString();
		ItemInfo itemInfo = ItemManager.getInstance().getItem(itemId);
		// A description for an unknown item id is ignored.
		if (itemInfo != null) {
			itemInfo.description = s1;
			Tools.logDebug("gameEngine recevie item desc, will remake, :" + s1);
			itemInfo.locked = true;
		}
	}

	private boolean checkButtonB() {
		boolean flag = false;
		if (MainCanvas.layoutMode == 0) {
			int x = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
			int y = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
			flag = hitTest(x + 114, y + 290, 55, 78, false);
		} else if (MainCanvas.layoutMode == 1)
			flag = hitTest(67, 207, 45, 48, false);
		return flag;
	}

	private void onTextMessage(PacketReader ey1) {
		showMessage2(ey1.readString());
	}

	private boolean checkButtonC() {
		boolean flag = false;
		if (MainCanvas.layoutMode == 0) {
			int x = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
			int y = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
			flag = hitTest(x + 114, y + 143, 55, 78, false);
		} else if (MainCanvas.layoutMode == 1)
			flag = hitTest(67, 100, 45, 48, false);
		return flag;
	}

	private void onCommandMessage(PacketReader ey1) {
		// The first six characters of the text are dropped. A string shorter than six characters
		// makes substring throw.
		this.showTip2(ey1.readString().substring(6));
	}

	private boolean checkButtonD() {
		boolean flag = false;
		if (MainCanvas.layoutMode == 0) {
			int x = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
			int y = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
			flag = hitTest(x + 113, y + 226, 56, 58, false);
		} else if (MainCanvas.layoutMode == 1)
			flag = hitTest(67, 150, 45, 48, false);
		return flag;
	}

	private void onMenuSelect() {
		ClickResult result = PopupManager.getInstance().pollResult(
				MainCanvas.getInstance().heroState);
		// The range check stops a popup index at or beyond npcCount from reaching flags.
		if (result.type == 2 && result.value < npcCount)
			sendBufferRequest12(flags[result.value].npcId);
		else if (result.type == 1)
			screenMode = 0;
	}

	private void onPacketByType(PacketReader byteReader) {
		// The first byte selects the sub-message. A message whose target panel is not open is read
		// no further and is dropped.
		byte b = byteReader.readByte();

		if (b == 1) {
			if (battleScreen != null) {
				battleScreen.handlePacket(byteReader);
			}
		} else if (b == 10) {
			if (chatWindow != null) {
				chatWindow.onSkillResult(byteReader);
			}
		} else if (b == 11) {
			if (chatWindow != null) {
				chatWindow.onEquipResult(byteReader);
			}
		} else if ((b == 3) || (b == 4) || (b == 5) || (b == 12)) {

			// Subtypes 3, 4, 5 and 12 carry an error byte. The text follows only when that byte is
			// 0.
			int error = byteReader.readByte();
			if (error == 0) {
				String s1 = byteReader.readString();

				if (chatWindow != null) {
					chatWindow.showPopup(s1);
				}
			}
		}
	}

	private void loadSkillData() {
		InputStream is;
		byte dataBuffer[] = new byte[2048];

		try {
			is = Tools.openCommonAsset("/res/dat/skill.dat");
		} catch (Exception exception) {
			Tools.logDebug("open skill.dat error!");
			is = null;
		}

		try {
			// The file starts with a two-byte record count. All records are then taken from one
			// read of at most 2048 bytes, so the whole table must fit in that buffer.
			is.read(dataBuffer, 0, 2);
			int count = Tools.readShort(dataBuffer, 0);

			is.read(dataBuffer, 0, 2048);
			int p = 0;

			// each record: short id, byte length, then the text
			for (int i = 0; i < count; i++) {

				short id = Tools.readShort(dataBuffer, p);
				p += 2;
				// Each record takes 3 + len bytes. len is a signed byte, so lengths above 127 read
				// as negative values.
				byte len = dataBuffer[p++];

				String s = Tools.readString(dataBuffer, p, len);

				p += len;

				setMessageText(id, s);
			}
			is.close();
		} catch (IOException exception1) {
		}
	}

	private void onPhoenixPacket(PacketReader ey1) {
		byte type = ey1.readByte();
		// Subtype 12 only sets the exitRequested flag. Every other subtype switches to the arena
		// screen, reusing the one already created.
		if (type == 12) {
			exitRequested = ey1.readByte() == 1;
			Tools.logDebug("ge showPhnxTip = " + exitRequested);
		} else {
			screenMode = 35;

			if (arenaScreen == null)
				arenaScreen = new ArenaScreen(this);

			arenaScreen.onArenaPacket(type, ey1);
		}
	}

	private void loadMonsterData() {
		InputStream is;
		byte dataBuffer[] = new byte[2048];

		try {
			is = Tools.openCommonAsset("/res/dat/monster.dat");
		} catch (Exception _ex) {
			Tools.logDebug("Open Enemy data error!");
			is = null;
		}

		// If the asset failed to open, is is null here, and the read below throws outside this
		// IOException handler.
		try {
			is.read(dataBuffer, 0, 2);
			itemSlotCount = Tools.readShort(dataBuffer, 0);
			itemSlots = new NpcData[itemSlotCount];

			is.read(dataBuffer, 0, 2048);
			int p = 0;

			// Each record is a fixed 15 bytes: a short id, a short score, five start/end byte
			// pairs for stages 1 to 5, and one active byte. A 2048-byte buffer therefore holds at
			// most 136 records.
			for (int i = 0; i < itemSlotCount; i++) {
				short id = Tools.readShort(dataBuffer, p);
				p += 2;
				short score = Tools.readShort(dataBuffer, p);
				p += 2;

				itemSlots[i] = new NpcData(id);
				itemSlots[i].setScore(score);

				int value = Tools.readUnsignedByte(dataBuffer, p++);
				itemSlots[i].setStartValue(1, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 4 ,  " + value);
				itemSlots[i].setEndValue(1, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 5 ,  " + value);
				itemSlots[i].setStartValue(2, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 6 ,  " + value);
				itemSlots[i].setEndValue(2, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 7 ,  " + value);
				itemSlots[i].setStartValue(3, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 8 ,  " + value);
				itemSlots[i].setEndValue(3, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 9 ,  " + value);
				itemSlots[i].setStartValue(4, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 10 ,  " + value);
				itemSlots[i].setEndValue(4, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 11 ,  " + value);
				itemSlots[i].setStartValue(5, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read 12 ,  " + value);
				itemSlots[i].setEndValue(5, value);

				value = Tools.readUnsignedByte(dataBuffer, p++);
				Tools.logDebug("read AniorFrame ,  " + value);
				itemSlots[i].setActive(value);
			}

			is.close();
		} catch (IOException ioexception1) {
		}
	}

	private void onArenaReplay(PacketReader ey1) {

		Tools.logDebug("ge recvArenaReplay --");
		isArenaRecording = true;
		// In alternate mode the running session and its recorder are closed first, so the replay
		// below is then read at once.
		if (alternateMode) {

			endArenaSession();

			if (battleRecorder != null) {
				battleRecorder.onTimeout();
			}

			battleRecorder = null;
			arenaPhase = 2;
			alternateMode = false;
		}

		// while a battle is still shown the replay is kept for later
		if (battleRecorder != null) {
			Tools.logDebug("GE SAVE battle!!");
			// A copy of the reader is kept so that the replay can be parsed after the shown battle
			// finishes.
			battleRecorder.pendingRecord = new PacketReader(ey1);
		} else {
			readPetList(ey1);
		}
	}

}
