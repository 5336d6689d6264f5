package unnamed;

public class GameScreen {

	public static int currentScreen, pendingCount, battleCount;
	public static MainCanvas connection;
	public static Role player;
	public static byte[] sendBuffer;
	public static Picture canvas;

	public static Picture battleDigitImage;
	private String errorText;

	public int alliancePoints, selectedIndex, pageIndex;
	private int counter;
	public boolean isVisible, forceRedraw;
	private boolean hasOverlay;
	private int messageRetries;
	private String messageText;
	private boolean allowSkip;
	private boolean isInitialized;
	private boolean inTransit;
	public TileMap currentMission;
	private ChatPanel battlePanel;
	private ChatManager chatManager;
	private BagManager bagManager;
	private String creditsText;
	private int messageCount;
	private CoinAnimation[] petList;
	public PathGraph inventoryView;
	public int currentState;
	public BountyScreen activeMenu;
	public MailSystem friendPanel;
	public EquipCraftPanel imageCache;
	public int[] dataBuffer;
	public Picture actionImage, actionImage2;
	private String[] messageQueue;
	public int npcStepIndex;
	private int arenaPhase;
	public int dirtyRegion;
	public int scrollOffset;
	public int cursorIndex;
	public boolean panelShown, busy;

	boolean exitRequested;
	short[] fastUnitIds;
	short[] cavalryUnitIds;
	short[] archerUnitIds;

	Picture panelImage;
	Picture frameImage;
	public Picture iconImage, buttonImage, arrowImage, backgroundImage;

	static short protocolVersion = 2;

	public static int cityX = 370, cityY = 413;
	public static int homeX = cityX, homeY = cityY;

	public static int layoutYc = 413,firstY = 130;

	public static int layoutZero = 0,bagIconX = 134;

	public static int layoutZeroB = 0,flagMask = 194,layoutYd = cityY;
	public static int layoutXf = 230;

	public static int bagBtnX = 737, bagBtnY = 194, bagBtn2Y = 130, layoutXj = 737;
	public static int layoutXk = 130;

	public static int menuLeft = 130;

	public static int bagScrollHeight = 130;
	public static int guildBtnX = 737,guildBtnY = 130;
	static short barOffset = 66;

	static short tileHeight = 234;

	static short tileSpacing = 66;

	static short tileOffset = 402;

	static int dialogW = 60;

	// Builds the player role from the packet, then requests the initial data.
	public void loadPacket(PacketReader reader) {
		// Fields are read in strict wire order; adding, dropping or reordering any read shifts
		// every later field and corrupts the rest of the role.
		int roleId = reader.readInt();
		String roleName = reader.readString();
		player = new Role(this, roleId, roleName);
		player.setProfession((int) reader.readByte());
		// Any nonzero gender byte means male; only 0 gives female.
		if(reader.readByte()==0)
			player.isMale = false;
		else
			player.isMale = true;
		player.setCamp(reader.readByte());
		short xf = reader.readShort();
		byte yf = reader.readByte();
		byte af = reader.readByte();
		player.setMapId(xf);
		// Map id is read first and applied before the tile position, which arrives as two single
		// bytes.
		player.setPosition(yf, af, 8);
		player.setLevel(reader.readByte());
		player.setExperience(reader.readInt());
		// Five base stats arrive as shorts and are stored under indices 1 to 5, not 0 to 4.
		for (int l = 0; l < 5; l++) {
			short xflag = reader.readShort();
			player.setBaseStat(l + 1, xflag);
		}
		short xf1 = reader.readShort();
		player.setFreeStatPoints(xf1);
		for (int l = 0; l < 5; l++) {
			short xf2 = reader.readShort();
			player.setBonusStat(l + 1, xf2);
		}
		short xf3 = reader.readShort();
		player.setFreeBonusPoints(xf3);
		int af1 = reader.readInt();
		player.setHp(af1);
		int af2 = reader.readInt();
		player.setMaxHp(af2);
		int af3 = reader.readInt();
		player.setMp(af3);
		int af4 = reader.readInt();
		player.setMaxMp(af4);
		short xf9 = reader.readShort();
		player.setAttack(xf9);
		int af5 = reader.readInt();
		player.setGold(af5);
		int af6 = reader.readInt();
		player.setIngot(af6);
		short xf10 = reader.readShort();
		player.setDefense(xf10);
		int af7 = reader.readInt();
		player.setHonor(af7);
		short xf11 = reader.readShort();
		player.setSpeed(xf11);
		short xf12 = reader.readShort();
		player.setLuck(xf12);
		// Six equipment slots arrive as unsigned shorts, so ids up to 65535 keep their value
		// instead of going negative.
		for (int l = 0; l < 6; l++) {
			int af8 = reader.readUnsignedShort();
			player.setEquipSlot(l, af8);
		}
		int af9 = reader.readInt();
		player.setContribution(af9);
		int af10 = reader.readInt();
		player.setReputation(af10);
		int af11 = reader.readInt();
		player.setMerit(af11);
		int af12 = reader.readInt();
		player.setPrestige(af12);
		player.setVipLevel(reader.readByte());
		short xf13 = reader.readShort();
		player.setPkValue(xf13);
		short xf14 = reader.readShort();
		player.setTitleId(xf14);
		int af13 = reader.readInt();
		// This requires battlePanel to be set before the packet arrives; it is never assigned in
		// this class.
		battlePanel.update(af13);
		if (reader.readByte() == 1)
			player.setTeamLeader(true);
		// This byte is read here but applied only after the buff fields, through setPetState; the
		// read position is what matters.
		byte af14 = reader.readByte();
		player.setMountState(reader.readByte());
		// Three bytes are skipped to stay aligned with the buff fields that follow.
		reader.skip(3);
		player.firstBuffType = reader.readByte();
		int af15 = reader.readInt();
		// The packet carries an absolute expiry in epoch seconds; subtracting the current time in
		// seconds gives the seconds left. For example, an expiry of 1000 read at second 940 gives
		// 60, and an expiry already passed gives zero or less.
		player.firstBuffTime = af15 - (int) (System.currentTimeMillis() / 1000L);
		player.secondBuffType = reader.readByte();
		int af16 = reader.readInt();
		player.secondBuffTime = af16 - (int) (System.currentTimeMillis() / 1000L);
		player.thirdBuffType = reader.readByte();
		int af17 = reader.readInt();
		player.thirdBuffTime = af17 - (int) (System.currentTimeMillis() / 1000L);
		player.setPetState(af14);
		// Only buffs with time left start a timer, so expired buffs read from the packet stay
		// inert.
		if (player.firstBuffTime > 0)
			player.startBuffTimer(1, (long) player.firstBuffTime);
		if (player.secondBuffTime > 0)
			player.startBuffTimer(2, (long) player.secondBuffTime);
		if (player.thirdBuffTime > 0)
			player.startBuffTimer(3, (long) player.thirdBuffTime);
		int af18 = reader.readInt();
		player.setActivityFlags(af18);
		String s3 = reader.readString();
		player.setSignature(s3);
		// The follow-up requests go out only after the whole role is parsed, so replies can rely
		// on player being set.
		requestBag();
		sendHeartbeat();
		requestItems();
		sendOptionTwentySeven();
		requestRank();
		switchPage(0);
		sendRequestRefresh();
		sendRequestInfo();
		requestNoticeList();
		requestRecordList();
		requestTask();
		isInitialized = true;
		currentState = 0;
		friendPanel = new MailSystem(this);
		// The role id is stored on the account after the requests are sent.
		connection.account.setRoleId(roleId);
		
		// Characters at level 15 or below get the guide shown.
		if (player.level <= 15)
			showGuide((byte) 21, 1);
	}

	void logException(Exception ex) {
		arenaPhase = 24;
		StringBuffer strbuf = new StringBuffer();
		Tools.log("detail = " + ex.getMessage());
		strbuf.append(ex.toString() + "|\n");
		StackTraceElement stackels[] = ex.getStackTrace();
		for (int i = 0; i < stackels.length; i++) {
			String s = stackels[i].getClassName() + "."
					+ stackels[i].getMethodName() + "("
					+ stackels[i].getLineNumber() + ")";
			strbuf.append(s + "\n");
		}

		errorText = strbuf.toString();
		Tools.log("m_errmsg = " + errorText);
	}

	/**
	 * Only the first string becomes creditsText; after that, up to 3 more are queued and any
	 * further ones are dropped without notice.
	 */
	public void queueMessage(String str) {
		if (creditsText != null) {
			if (messageCount < 3) {
				messageQueue[messageCount] = str;
				messageCount++;
			}
		} else {
			creditsText = str;
		}
	}

	public void submitPayment(String s, int i, int j, int k, int l, int i1, String s1) {
		sendBuffer[0] = 1;
		sendBuffer[1] = 1;
		// Strings are written as two bytes per char, so the length prefix is the char count
		// shifted left by one; "abc" gives 6.
		int j1 = s.length() << 1;
		Tools.writeShort(sendBuffer, 2, j1);
		Tools.writeString(sendBuffer, 4, s);
		// The offset moves past the 2-byte header and the 2-byte length to land after the first
		// string; a 3-char string ends at offset 10.
		j1 += 4;
		sendBuffer[j1++] = (byte) i;
		sendBuffer[j1++] = (byte) j;
		sendBuffer[j1++] = (byte) k;
		sendBuffer[j1++] = (byte) l;
		Tools.writeInt(sendBuffer, j1, i1);
		j1 += 4;
		int k1 = s1.length() << 1;
		Tools.writeShort(sendBuffer, j1, k1);
		j1 += 2;
		Tools.writeString(sendBuffer, j1, s1);
		j1 += k1;
		// Total size is 4 + 2*len(s) + 4 single bytes + 4-byte int + 2 + 2*len(s1).
		connection.send(128, sendBuffer, j1);
	}

	public void checkCardNumber(String s, String s1) {
		chatManager.checkCardNumber(s, s1);
	}

	public void showMessage(String msg, boolean waitInput) {
		hasOverlay = true;
		messageText = msg;
		messageRetries = 0;
		allowSkip = waitInput;
	}

	/**
	 * A null item consumes nothing, so the reader is left unaligned for any data that follows it.
	 */
	public void readItem(Item item, PacketReader reader) {
		if (item != null) {
			item.bound = reader.readByte() == 1 ? true : false;
			item.type = reader.readByte();
			// Each type range has its own field layout, and every byte must be read in order or
			// the next item in the stream is misparsed.
			if (item.type < 6) {
				item.quality = reader.readByte();
				item.attack = reader.readShort();
				item.level = reader.readByte();
				item.job = reader.readByte();
				item.star = reader.readByte();
				item.amount = reader.readByte();
				item.enhanceLevel = reader.readByte();
				item.durability = reader.readShort();
				byte byte0 = reader.readByte();
				item.clearAttributes();
				for (int i = 0; i < byte0; i++) {
					item.addAttribute(reader.readByte(), reader.readShort());
				}

				byte byte1 = reader.readByte();
				if (byte1 > 0) {
					for (int j = 0; j < byte1; j++) {
						// The count is passed along with the index so the item can size its
						// extra-attribute storage.
						item.setExtraAttribute(byte1, j, reader.readByte(), reader.readShort());
					}

				}
				item.price = reader.readShort();
			} else if (item.type < 9) {
				item.quality = reader.readByte();
				item.defense = reader.readShort();
				item.hp = reader.readShort();
				item.mp = reader.readShort();
				item.level = reader.readByte();
				item.job = reader.readByte();
				item.star = reader.readByte();
				item.amount = reader.readByte();
				item.enhanceLevel = reader.readByte();
				item.durability = reader.readShort();
				byte byte2 = reader.readByte();
				item.clearAttributes();
				for (int k = 0; k < byte2; k++) {
					item.addAttribute(reader.readByte(), reader.readShort());
				}

				byte byte3 = reader.readByte();
				if (byte3 > 0) {
					for (int l = 0; l < byte3; l++) {
						item.setExtraAttribute(byte3, l, reader.readByte(), reader.readShort());
					}

				}
				item.price = reader.readShort();
			} else if (item.type == 9) {
				item.quality = reader.readByte();
				item.defense = reader.readShort();
				item.magicAttack = reader.readShort();
				item.level = reader.readByte();
				item.job = reader.readByte();
				item.star = reader.readByte();
				item.amount = reader.readByte();
				item.enhanceLevel = reader.readByte();
				item.durability = reader.readShort();
				byte byte4 = reader.readByte();
				item.clearAttributes();
				for (int i1 = 0; i1 < byte4; i1++) {
					item.addAttribute(reader.readByte(), reader.readShort());
				}

				byte byte5 = reader.readByte();
				if (byte5 > 0) {
					for (int j1 = 0; j1 < byte5; j1++) {
						item.setExtraAttribute(byte5, j1, reader.readByte(), reader.readShort());
					}

				}
				item.price = reader.readShort();
			} else if (item.type < 13) {
				item.quality = reader.readByte();
				short word0 = reader.readShort();
				if (item.type == 10)
					item.mp = word0;
				else if (item.type == 11)
					item.hp = word0;
				else
					item.attack = word0;
				// For types 10 to 12 the level is unsigned, so it covers 0 to 255 instead of going
				// negative.
				item.level = (short) reader.readUnsignedByte();
				item.job = reader.readByte();
				item.star = reader.readByte();
				item.amount = reader.readByte();
				byte byte6 = reader.readByte();
				item.clearAttributes();
				for (int k1 = 0; k1 < byte6; k1++) {
					item.addAttribute(reader.readByte(), reader.readShort());
				}

				byte byte7 = reader.readByte();
				if (byte7 > 0) {
					for (int l1 = 0; l1 < byte7; l1++) {
						item.setExtraAttribute(byte7, l1, reader.readByte(), reader.readShort());
					}
				}
				if (item.type == 11)
					item.text = reader.readString();
			} else if (item.type == 13) {
				byte byte8 = reader.readByte();
				short word1 = reader.readShort();
				item.clearAttributes();
				// A type-13 item always sends one attribute pair; it is kept only when the
				// attribute id is positive.
				if (byte8 > 0) {
					item.addAttribute(byte8, word1);
				}
				item.quality = reader.readByte();
				item.amount = reader.readByte();
			} else if (item.type == 15) {
				item.quality = reader.readByte();
				item.price = reader.readInt();
			} else if (item.type == 16 || item.type == 14) {
				item.subType = reader.readByte();
				item.hp = reader.readShort();
				item.mp = reader.readShort();
				item.amount = reader.readByte();
			} else if (item.type == 17) {
				item.quality = reader.readByte();
				item.price = reader.readInt();
			} else if (item.type == 18) {
			} else if (item.type == 19) {
				item.price = reader.readInt();
				item.amount = reader.readByte();
				item.text = reader.readString();
			} else if (item.type == 20 || item.type == 21) {
				item.amount = reader.readByte();
			} else if (item.type == 22) {
				item.quality = reader.readByte();
				item.defense = reader.readShort();
				item.magicAttack = reader.readShort();
				item.level = reader.readByte();
				item.star = reader.readByte();
				item.amount = reader.readByte();
				// Type 22 sends three counted attribute groups that all go into one attribute
				// list; the counts are kept on the item so the groups can be told apart.
				item.baseAttrCount = reader.readByte();
				item.clearAttributes();
				for (int i2 = 0; i2 < item.baseAttrCount; i2++)
					item.addAttribute(reader.readByte(), reader.readShort());
				item.bonusAttrCount = reader.readByte();
				for (int i2 = 0; i2 < item.bonusAttrCount; i2++)
					item.addAttribute(reader.readByte(), reader.readShort());
				item.gemAttrCount = reader.readByte();
				for (int i2 = 0; i2 < item.gemAttrCount; i2++)
					item.addAttribute(reader.readByte(), reader.readShort());
				item.price=reader.readShort();
			}

			// The item is marked loaded even for types that no branch matches, though for those
			// only the first two bytes are read.
			item.loaded = true;
		}
	}

	public void confirmTransfer(boolean flag) {
		if (flag)
			inTransit = false;
		// Only an accepted transfer clears inTransit; a decline still sends 0 to the server.
		sendBuffer[0] = (byte) (flag ? 1 : 0);
		connection.send(154, sendBuffer, 1);
	}

	/**
	 * Base-point slots map to stat ids 2, 1, 3, 4, 5, while bonus points keep index+1; both arrays
	 * need at least 5 entries.
	 */
	public void applyStatPoints(int ai[], int ai1[]) {
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < ai[i]; j++) {
				if (i == 0)
					addStatPoint(2);
				else if (i == 1)
					addStatPoint(1);
				else if (i == 2)
					addStatPoint(3);
				else if (i == 3)
					addStatPoint(4);
				else if (i == 4)
					addStatPoint(5);
			}

			for (int k = 0; k < ai1[i]; k++)
				addBonusPoint(i + 1);
		}
	}

	public boolean hasStateFlag(int i) {
		return (connection.heroState & i) != 0;
	}

	public boolean hitTest(int i, int j, int k, int l, boolean flag) {
		return connection.hitTest(i, j, k, l, flag);
	}

	public boolean handleTeamMenu(int i, FriendEntry intimateMember) {
		boolean flag = false;
		switch (i) {
		case 0:
			bagManager.showMessage("确认要离开队伍吗?");
			break;

		case 1:
			viewPlayer(intimateMember.roleId);
			break;

		case 2:
			addFriend(intimateMember.roleId);
			break;

		case 3:
			sendTeamRequest(5, intimateMember.roleId);
			break;

		case 4:
			kickMember(intimateMember.roleId);
			break;

		case 5:
			startPrivateChat(intimateMember.roleId, intimateMember.name);
			break;

		case 7:
			disbandTeam();
			flag = true;
			break;

		case 8:
			requestTeamMembers();
			flag = true;
			break;

		case 9:
			// The warning is queued, but createTeam still runs.
			if (player.isInTeam())
				queueMessage("不能创建队伍");
			createTeam();
			flag = true;
			break;

		case 10:
			// A null member means list the teams; the other cases dereference the member without
			// checking.
			if (intimateMember == null) {
				requestTeamList(1);
				showWaiting("请稍候...");
			} else {
				joinTeam(intimateMember.roleId);
			}
			break;
		
		case 11:
			requestNearbyTeams(1);
			showWaiting("请稍候...");
			break;

		case 12:
			requestApplicants();
			showWaiting("请稍候...");
			break;

		case 13:
			transferLeader(intimateMember.roleId);
			break;
		}
		return flag;
	}

	public void requestTaskList() {
		sendBuffer[0] = 6;
		connection.send(53, sendBuffer, 1);
	}

	public void acceptTask(int i) {
		sendBuffer[0] = 5;
		sendBuffer[1] = 1;
		Tools.writeInt(sendBuffer, 2, i);
		connection.send(53, sendBuffer, 6);
	}

	public void requestTaskRewards() {
		sendBuffer[0] = 7;
		connection.send(53, sendBuffer, 1);
	}

	public void queryPayment(int i) {
		sendBuffer[0] = 3;
		Tools.writeInt(sendBuffer, 1, i);
		connection.send(128, sendBuffer, 5);
	}

	public void requestGeneralList() {
		sendBuffer[0] = 8;
		connection.send(54, sendBuffer, 1);
	}

	public void requestGeneralPage(int i) {
		sendBuffer[0] = 2;
		sendBuffer[1] = (byte) i;
		connection.send(54, sendBuffer, 2);
	}

	public void requestTrainingList() {
		sendBuffer[0] = 13;
		connection.send(54, sendBuffer, 1);
	}

	public void requestGeneralDetail(int i) {
		sendBuffer[0] = 3;
		Tools.writeInt(sendBuffer, 1, i);
		connection.send(54, sendBuffer, 5);
	}

	public void requestRecruitList() {
		sendBuffer[0] = 12;
		connection.send(54, sendBuffer, 1);
	}

	public void recruitGeneral(int i) {
		sendBuffer[0] = 14;
		Tools.writeInt(sendBuffer, 1, i);
		connection.send(54, sendBuffer, 5);
	}

	public void requestRetireState() {
		Tools.log("ge reqRetireState !! ");
		sendBuffer[0] = 22;
		connection.send(54, sendBuffer, 1);
	}

	public void retireGeneral(int i) {
		sendBuffer[0] = 21;
		Tools.writeInt(sendBuffer, 1, i);
		connection.send(54, sendBuffer, 5);
	}

	public void requestArenaInfo() {
		sendBuffer[0] = 10;
		connection.send(161, sendBuffer, 1);
	}

	public void dismissGeneral(int i) {
		sendBuffer[0] = 11;
		Tools.writeInt(sendBuffer, 1, i);
		connection.send(54, sendBuffer, 5);
	}

	public void sendRequestRefresh() {
		connection.send(74, null, 0);
	}

	public void promoteGeneral(int i) {
		sendBuffer[0] = 6;
		Tools.writeInt(sendBuffer, 1, i);
		connection.send(54, sendBuffer, 5);
	}

	public void sendRequestInfo() {
		connection.send(80, null, 0);
	}

	public void requestGeneralsByType(int i) {
		sendBuffer[0] = 17;
		sendBuffer[1] = (byte) i;
		connection.send(54, sendBuffer, 2);
	}

	public void requestFriendList() {
		connection.send(85, null, 0);
	}

	public void queryActivity(int i) {
		Tools.log("Query activity");
		sendBuffer[0] = (byte) i;
		connection.send(152, sendBuffer, 1);
	}

	public void requestBlackList() {
		connection.send(87, null, 0);
	}

	public void requestArena(int i) {
		Tools.log("ge reqArena " + i);
		sendBuffer[0] = (byte) i;
		connection.send(161, sendBuffer, 1);
	}

	void requestEnemyList() {
		connection.send(89, null, 0);
	}

	public void requestArenaRank(int i) {
		sendBuffer[0] = 0;
		sendBuffer[1] = (byte) i;
		connection.send(161, sendBuffer, 2);
	}

	public void exitGame() {
		connection.exitGame();
	}

	public void requestPlayerInfo(int i) {
		Tools.writeShort(sendBuffer, 0, i);
		connection.send(68, sendBuffer, 2);
	}

	public void stopRunning() {
		connection.setRunning(false);
	}

	public void requestSkillInfo(int i) {
		Tools.writeShort(sendBuffer, 0, i);
		connection.send(106, sendBuffer, 2);
	}

	public void sendPhrase(int i) {
		if (i == -1) {
			// An index of -1 sends an empty phrase with a zero length prefix.
			Tools.writeShort(sendBuffer, 0, 0);
			connection.send(141, sendBuffer, 2);
		} else {
			int j = player.quickPhrases[i].length() << 1;
			int k = 0;
			Tools.writeShort(sendBuffer, 0, j);
			k += 2;
			Tools.writeString(sendBuffer, k, player.quickPhrases[i]);
			k += j;
			connection.send(141, sendBuffer, k);
			// The sent bytes are zeroed so the phrase does not carry over into later packets that
			// write fewer bytes.
			Tools.clear(sendBuffer, k);
		}
	}

	public boolean isRunning() {
		return connection.isRunning();
	}

	public int getCanvasWidth() {
		return connection.getCanvasWidth();
	}

	public void requestRankPage(int i) {
		sendBuffer[0] = (byte) i;
		connection.send(78, sendBuffer, 1);
	}

	public int getCanvasHeight() {
		return connection.getCanvasHeight();
	}

	public void requestShopPage(int i) {
		sendBuffer[0] = (byte) i;
		connection.send(81, sendBuffer, 1);
	}

	public void buyItem(int i) {
		Tools.writeShort(sendBuffer, 0, i);
		connection.send(82, sendBuffer, 2);
	}

	public void sellItem(int i) {
		Tools.writeShort(sendBuffer, 0, i);
		connection.send(83, sendBuffer, 2);
	}

	public void useItem(int i) {
		Tools.writeInt(sendBuffer, 0, i);
		connection.send(94, sendBuffer, 4);
	}

	public void setPkMode(int i) {
		sendBuffer[0] = (byte) i;
		connection.send(131, sendBuffer, 1);
	}

	public void requestNpcDialog(int i) {
		Tools.writeShort(sendBuffer, 0, i);
		connection.send(99, sendBuffer, 2);
	}

	public ItemInfo getItemInfo(int i) {
		// When the info is missing, a placeholder is cached and requested, so repeat lookups do
		// not send the request again.
		ItemInfo itemBase = ItemManager.getInstance().find(i);
		if (itemBase == null) {
			itemBase = new ItemInfo(i);
			ItemManager.getInstance().add(itemBase);
			requestItemInfo(i);
		}
		return itemBase;
	}

	public void setStateFlags(int i) {
		connection.heroState = i;
	}

	public int getUnitCategory(int i) {
		// The arrays are checked in order, so an id found in more than one array takes the first
		// match; ids found in none get 3.
		return containsShort(i, fastUnitIds) ? 2 : containsShort(i,
				cavalryUnitIds) ? 5 : containsShort(i, archerUnitIds) ? 4 : 3;
	}

	public void gotoMissionTarget(int path) {
		// Only extraCount values 2, 8, 4 and 6 start navigation; any other value does nothing.
		if (currentMission.extraCount == 2)
			gotoTalkTarget(path);
		else if (currentMission.extraCount == 8)
			gotoKillTarget(path);
		else if (currentMission.extraCount == 4)
			gotoCollectTarget(path);
		else if (currentMission.extraCount == 6)
			gotoEscortTarget(path);
	}

	public void postEvent(int i, int j) {
		connection.postEvent(i, j);
	}

	public void findMissionPath(int mapid, int endx, int endy) {
		Tools.log(">>Figure Mission path");
		if (currentMission.mapId == mapid) {
			currentMission.findPath(player.tileX, player.tileY, endx, endy,true);
		} else {
			// The path graph is loaded lazily, once, on the first cross-map route.
			if (inventoryView == null) {
				inventoryView = new PathGraph();
				inventoryView.load();
			}
			if (inventoryView.findRoute(currentMission.mapId, mapid)) {
				int i = inventoryView.getNextMap();
				FrameData point = currentMission.findExitTo(i, player.tileX, player.tileY);
				byte byte0;
				byte byte1;
				// With no exit found on the current map, -1 is used as a marker so the fallback
				// exit from the path graph is used instead.
				if (point == null) {
					byte0 = -1;
					byte1 = -1;
				} else {
					byte0 = point.x;
					byte1 = point.y;
				}
				if (byte0 == -1 || byte1 == -1) {
					FrameData point2 = inventoryView
							.getExit(currentMission.mapId, i);
					byte0 = point2.x;
					byte1 = point2.y;
				}
				byte endx2 = player.tileX;
				byte endy2 = player.tileY;
				currentMission.findPath(endx2, endy2, byte0, byte1,true);
			}
		}
	}

	/**
	 * The arguments are written in the order i, l, j, k, not the order they are passed in.
	 */
	public void sendWalk(int i, int j, int k, int l) {
		sendBuffer[0] = 1;
		sendBuffer[1] = (byte) i;
		sendBuffer[2] = (byte) l;
		sendBuffer[3] = (byte) j;
		sendBuffer[4] = (byte) k;
		connection.send(15, sendBuffer, 5);
	}

	public void sendSettings(int i, int j, int k, int l, int i1) {
		sendBuffer[0] = (byte) i;
		sendBuffer[1] = (byte) j;
		sendBuffer[2] = (byte) k;
		sendBuffer[3] = (byte) l;
		sendBuffer[4] = (byte) i1;
		connection.send(67, sendBuffer, 5);
	}

	public void sendChat(int i, int j, String s) {
		sendBuffer[0] = (byte) i;
		sendBuffer[1] = (byte) j;
		int k = s.length() << 1;
		Tools.writeShort(sendBuffer, 2, k);
		Tools.writeString(sendBuffer, 4, s);
		k += 4;
		connection.send(25, sendBuffer, k);
	}

	public void openMail(int i, String s) {
		currentScreen = 13;
		friendPanel.show(i, s);
	}

	public void drawCoinAnimations(CanvasGraphics g) {
		if (CoinAnimation.state == 0 || currentMission == null) {
			return;
		}
		CoinAnimation.tick();
		if (petList == null) {
			petList = new CoinAnimation[CoinAnimation.maxCount];
		}
		int spriteIndex = -1;
		int freeIndex = -1;
		// spriteIndex records the last slot that held an animation this frame, removed or not; it
		// stays -1 only if every slot was empty.
		for (int i = 0; i < CoinAnimation.maxCount; i++) {
			if (petList[i] != null) {
				boolean remove = petList[i]
						.draw(g);
				if (remove) {
					petList[i] = null;
					spriteIndex = i;
				} else {
					spriteIndex = i;
				}
			} else {
				if (freeIndex == -1) {
					freeIndex = i;
				}
			}
		}
		// At most one new animation is spawned per frame, and only while state is 1.
		if (freeIndex != -1 && CoinAnimation.state == 1) {
			petList[freeIndex] = new CoinAnimation();
			petList[freeIndex]
					.spawn(currentMission);
		}
		// In state 2 the pool is released only once no slot held an animation, letting running
		// ones finish first.
		if (spriteIndex == -1 && CoinAnimation.state == 2) {
			CoinAnimation.state = 0;
			petList = null;
		}
	}

}
