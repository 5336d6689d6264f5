package unnamed;

public class ActivityPage implements BattleRenderer {

	/** 顶部导航标签的显示名称（今日、明日、节日）。 */
	static final String[] tabNames = new String[]{"\u4eca\u65e5\u6d3b\u52a8", "\u660e\u65e5\u6d3b\u52a8", "\u8282\u65e5\u6d3b\u52a8"};

	/** 活动列表框，展示当前选中标签下的活动列表。 */
	ButtonGroup list;

	/** 当前选中的顶部标签索引（0:今日/1:明日/2:节日）。 */
	private int selectedTab;

	/** 活动列表条目数组，包含活动名称、时间、位置等信息。 */
	private PlayerEntry[] entries;

	/** 游戏引擎引用，提供网络通信和UI渲染能力。 */
	private GameEngine screen;

	/**
	 * 构造活动状态页面，初始化游戏引擎引用。
	 * @param screen 游戏引擎引用
	 */
	public ActivityPage(GameEngine screen) {
		this.screen = screen;
	}

	/** Opened by the server (its panel 1): asks today's list, as the Help menu's 活动列表 does. */
	static void open() {
		MainCanvas.getInstance().getGameView().queryActivity(0);
	}

	/**
	 * 绘制顶部标签页导航栏。
	 * @param g 画布图形上下文
	 */
	private void drawTabs(CanvasGraphics g) {
		int y = Tools.hintY;
		for (int i = 0; i < tabNames.length; ++i) {			
			if (selectedTab == i) {
				g.setColor(0x4FFDFF);
			} else {
				g.setColor(0xA8A8A8);
			}
			screen.drawLabelBox(g, Tools.hintX, y, tabNames[i], 20);
			y += Tools.hintWidth;
		}
	}

	/**
	 * 绘制活动状态主面板，包括标题、标签栏和列表框。
	 * @param g 画布图形上下文
	 */
	public void draw(CanvasGraphics g) {
		MainCanvas.getInstance();
		MainCanvas.drawDialogAtPosition(g, "\u6d3b\u52a8\u5217\u8868", "\u786e\u5b9a", "\u8fd4\u56de");
		MainCanvas.drawPanelFrame(g, MainCanvas.layoutMode);
		this.drawTabs(g);
		screen.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "\u6d3b\u52a8\u540d\u79f0", 20);
		screen.drawInfoBanner(g, Tools.cardY, Tools.cardX, "\u6d3b\u52a8\u65f6\u95f4", 20);
		screen.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "\u6d3b\u52a8\u4f4d\u7f6e", 20);
		if (this.list != null) {
			list.draw(g);
		}
		MainCanvas.drawFooterPanel(g);
	}

	/**
	 * 绘制焦点条目的框架。
	 * @param g 画布图形上下文
	 * @param index 条目索引
	 * @param x 起始X坐标
	 * @param y 起始Y坐标
	 * @param w 宽度
	 * @param h 高度
	 * @param extra 额外参数
	 */
	@Override
	public void drawFocusedItem(CanvasGraphics g, int index, int x, int y, int w, int h, int extra) {
		MainCanvas.drawFrameSmall(g, x, y, w);
	}

	/**
	 * 绘制带列表上下文的焦点条目，默认实现为空操作。
	 * @param g 画布图形上下文
	 * @param index 条目索引
	 * @param x 起始X坐标
	 * @param y 起始Y坐标
	 * @param w 宽度
	 * @param h 高度
	 * @param extra 额外参数
	 * @param list 列表框引用
	 */
	@Override
	public void drawFocusedItemIn(CanvasGraphics g, int index, int x, int y, int w, int h, int extra, ButtonGroup list) {
	}

	/**
	 * 从数据包中读取活动列表数据，解析活动名称、时间和位置信息。
	 * @param reader 数据包读取器
	 */
	public void readPacket(PacketReader reader) {
		// The server's tab index replaces the local choice, so the highlighted tab always matches
		// the list that came back.
		this.selectedTab = reader.readByte();
		int n = (int)reader.readByte();
		// A negative n from the packet makes this allocation throw.
		this.entries = new PlayerEntry[n];
		for (int i = 0; i < n; ++i) {
			String playerName = reader.readString();
			Tools.logDebug("acti, recv name = " + playerName);
			String otherName = reader.readString();
			RewardData rewardData = new RewardData();
			rewardData.text = reader.readString();
			rewardData.value = (short) reader.readInt();
			rewardData.level = reader.readByte();
			rewardData.rank = reader.readByte();
			this.entries[i] = new PlayerEntry(this);
			this.entries[i].name = playerName;
			this.entries[i].note = otherName;
			this.entries[i].info = rewardData;
			this.entries[i].kind = reader.readByte();
		}
		// An empty result leaves list null, so draw shows no list and update falls through to the
		// flag checks that close the page.
		if (n != 0) {
			list = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, n, 20);
			this.list.setRenderer(this);
		} else {
			this.list = null;
		}
		// Ends the wait started when update asked for another tab.
		screen.cancelWait();
	}

	/**
	 * 更新活动状态页面输入，处理标签切换和列表选择，返回true表示应关闭页面。
	 * @return 需要关闭页面时返回true
	 */
	public boolean update() {
		boolean closeRequested = false;
		// Only the first tab hit is handled. Tapping the tab that is already selected sends no
		// query.
		for (int i = 0; i < 3; ++i) {
			if (screen.hitTest(Tools.hintX, Tools.hintY + Tools.hintWidth * i, Tools.itemWidth, Tools.itemHeight, false)) {
				if (i != selectedTab) {
					selectedTab = i;
					screen.queryActivity(i);
					// The old list is dropped at once so its entries cannot be picked while the
					// new tab's data is on its way.
					this.list = null;
					screen.showMessage("\u8bf7\u7a0d\u5019..", true);
				}
				break;
			}
		}
		screen.flushBuffer();
		if (list != null) {
			ClickResult keyEvent = list.handleKey(MainCanvas.getInstance().heroState);
			if (keyEvent.type == 2) {
				int selIdx = keyEvent.value;
				// Kind 5 entries send an arena request instead of moving to a target. Both paths
				// close the page.
				if (entries[selIdx].kind != 5) {
					screen.navigateTo(entries[selIdx].info.value, entries[selIdx].info.level, entries[selIdx].info.rank);
					screen.autoMove = true;
					// The info level and rank fields are reused as the auto-path target
					// coordinates.
					screen.autoPathX = (int)entries[selIdx].info.level;
					screen.autoPathY = (int)entries[selIdx].info.rank;
					if (GameEngine.getHero().findActiveTask() != null) {
						screen.setGuideTarget(entries[selIdx].info.value, entries[selIdx].info.level, entries[selIdx].info.rank);
					}
				} else {
					screen.requestArenaRank(1);
				}
				closeRequested = true;
			} else if (keyEvent.type == 1) {
				closeRequested = true;
			}
		}
		else if (screen.hasFlag(131072) || screen.hasFlag(262144)) {
			closeRequested = true;
		}
		return closeRequested;
	}

	/**
	 * 轮询获取活动列表中的键盘事件，当前返回null（无事件）。
	 * @return 键盘操作结果对象，无事件时返回null
	 */
	@Override
	public ClickResult pollEvent() {
		return null;
	}

	/**
	 * Fills the background of a row that is not focused.
	 */
	@Override
	public void drawItem(CanvasGraphics g, int index, int x, int y, int w, int h, int extra) {
		g.setColor(0xFDDE8C);
		g.fillRect(x, y, w, h);
	}

	/**
	 * 绘制单个活动列表条目，显示活动名称、时间和位置文本。
	 * @param g 画布图形上下文
	 * @param index 条目索引
	 * @param x 起始X坐标
	 * @param y 起始Y坐标
	 * @param w 宽度
	 * @param h 高度
	 * @param extra 额外参数
	 * @param list 列表框引用
	 */
	@Override
	public void drawItemIn(CanvasGraphics g, int index, int x, int y, int w, int h, int extra, ButtonGroup list) {
		Tools.resetClip(g);
		x += 10;
		y += Tools.offsetX;
		// Kind 1 entries and the highlighted row are drawn in red, and everything else in black.
		if (entries[index].kind == 1) {
			g.setColor(16711680);
		} else {
			g.setColor(0);
		}
		if (list.isHighlighted(index)) {
			g.setColor(16711680);
		}
		g.drawString(entries[index].name, x, y, 20);
		// Time and location columns line up with the header banners drawn at cardY and cardHeight.
		g.drawString(entries[index].note, (int)Tools.cardY, y, 20);
		g.drawString(entries[index].info.text, (int)Tools.cardHeight, y, 20);
	}
}
