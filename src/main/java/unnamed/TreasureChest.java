/*
 * Drives the chest dialog in two modes. Mode 0 shows one fixed reward set by open(id, text) and
 * ends on dialog result type 2 or 1. Mode 1 shows a three-by-three grid. While the engine's
 * everyDayChestIndex is 0 the player picks a slot: the pick is swapped into slot 0, sendEmpty144
 * is called and the index becomes 1. After that, draw2 shows every slot's contents and the next
 * result closes. MessageDialog gets this object as its list callback, and update reports when to
 * close.
 */
package unnamed;

/**
 * 宝箱奖励界面渲染组件。
 * 支持"每日宝箱"（选择格子）和"新手宝箱"模式，展示中奖结果和奖励物品。
 */
public class TreasureChest implements ListCallback {

	/** 所属画布管理引擎 */
	private GameEngine screen;

	/** 宝箱图标 */
	private Picture iconImage;

	/** 奖励类型文字图片 */
	private Picture textImage;

	/** 9格格子中的奖励物品 */
	public Item[] rewardItems;

	/** 9格格子信息 [类型, 数值, 数量] */
	public int[][] slots;

	/** 奖励信息 */
	public int[] rewardInfo;

	/** 奖励物品名称 */
	public String rewardName;

	/** 中奖奖励项 */
	public Item reward;

	/** 保存的第一格奖励信息，用于显示获奖结果 */
	private int[] savedSlot;

	/** 当前选中格子索引 */
	private int selectedIndex;

	/** 交换格子索引 */
	private int swapIndex;

	/** 宝箱模式：0=新手宝箱, 1=每日宝箱 */
	private int mode;

	/**
	 * 构造宝箱渲染组件。
	 * @param screen 画布管理引擎引用
	 * @param mode 宝箱模式（1=每日宝箱）
	 */
	public TreasureChest(GameEngine screen, int mode) {
		Tools.logDebug("chest   con---");
		this.screen = screen;
		this.mode = mode;
	}

	/** The beginner chest (mode 0), as openTreasure opens it. */
	public TreasureChest(GameEngine screen) {
		this(screen, 0);
	}

	/**
	 * 交换第一个格子与目标格子的奖励数据。
	 * @param target 目标格子索引
	 */
	private void swapSlot(int target) {
		// Swaps slot target with slot 0 in both rewardItems and slots, so slot 0 ends up holding
		// the chosen reward. Target 0 leaves the arrays as they are and only records swapIndex.
		this.swapIndex = target;
		if (target != 0) {
			int[] listItem = new int[]{-1, -1, -1};
			Item capsuleItem = this.rewardItems[target];
			listItem[0] = this.slots[target][0];
			listItem[1] = this.slots[target][1];
			listItem[2] = this.slots[target][2];
			this.rewardItems[target] = this.rewardItems[0];
			this.slots[target][0] = this.slots[0][0];
			this.slots[target][1] = this.slots[0][1];
			this.slots[target][2] = this.slots[0][2];
			this.rewardItems[0] = capsuleItem;
			this.slots[0][0] = listItem[0];
			this.slots[0][1] = listItem[1];
			this.slots[0][2] = listItem[2];
		}
	}

	/**
	 * 检测对话框是否被确认或取消。
	 * @return 是否确认或取消
	 */
	private boolean isReady() {
		// Either result type 2 or 1 ends the beginner chest.
		ClickResult returnValue = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
		return returnValue.type == 2 || returnValue.type == 1;
	}

	/**
	 * 更新9格格子选择状态和显示结果。
	 * @return 是否应退出宝箱界面
	 */
	private boolean updateSelection() {
		// Grid origin and row pitch follow the layout mode and must match the drawing in draw2, or
		// touches land on the wrong cells.
		int x = BountyScreen.firstSlotX;
		int ix = BountyScreen.slotSpacingX;
		int iy = BountyScreen.textPanelHeight;
		int y = 0;
		if (MainCanvas.layoutMode == 0) {
			y = 150;
			if (MainCanvas.isWideScreen) {
				y += MainCanvas.offsetY;
			}
			iy = 70;
		} else if (MainCanvas.layoutMode == 1) {
			y = 98;
			iy = 50;
		} else {
			y = 150;
			iy = 70;
		}
		boolean touchSelected = false;
		// Picking phase: no slot has been opened yet.
		if (this.screen.everyDayChestIndex == 0) {
			ClickResult returnValue = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
			for (int k = 0; k < 9; ++k) {
				// Slot k sits at column k % 3 and row k / 3; in layout 1, slot 5 is at x
				// firstSlotX + 2 * ix and y 98 + 50 = 148. A touch on a new slot only moves the
				// selection, while touching the selected slot again picks it.
				if (!this.screen.hitTest((k % 3) * ix + x, (k / 3) * iy + y, ItemGrid.highlightWidth, ItemGrid.highlightWidth, false)) continue;
				if (this.selectedIndex != k) {
					this.selectedIndex = k;
					continue;
				}
				touchSelected = true;
			}
			// Engine flags move the selection with wraparound. 8192 steps back, from 0 to 8; 16384
			// steps forward, from 8 to 0. 4096 and 32768 move by a row of three, wrapping between
			// top and bottom rows (slot 1 goes to 7 under 4096, slot 7 to 1 under 32768).
			if (this.screen.hasFlag(8192)) {
				if (this.selectedIndex > 0) {
					--this.selectedIndex;
				} else {
					this.selectedIndex = 8;
				}
			} else if (this.screen.hasFlag(16384)) {
				if (this.selectedIndex < 8) {
					++this.selectedIndex;
				} else {
					this.selectedIndex = 0;
				}
			} else if (this.screen.hasFlag(4096)) {
				if (this.selectedIndex >= 3) {
					this.selectedIndex -= 3;
				} else {
					this.selectedIndex += 6;
				}
			} else if (this.screen.hasFlag(32768)) {
				if (this.selectedIndex <= 5) {
					this.selectedIndex += 3;
				} else {
					this.selectedIndex -= 6;
				}
			}

			// Without a pick, only flag 262144 or a touch on the area at (160, 239) closes the
			// chest, and it sets treasureShown on the way out.
			if (!(touchSelected || returnValue.type == 2)) {
				if (!(this.screen.hasFlag(262144) || this.screen.hitTest(160, 239, 48, 16, false))) {
					return false;
				}
				GameEngine.getHero().treasureShown = true;
				return true;
			} else {
				// A pick keeps the dialog open: the chosen reward moves into slot 0, the phase
				// index turns 1 and the engine is notified. Returning false leaves the dialog up
				// for the result view.
				this.swapSlot(this.selectedIndex);
				this.screen.everyDayChestIndex = 1;
				this.screen.sendEmpty144();
				GameEngine.getHero().treasureShown = true;
				return false;
			}
		} else {
			ClickResult returnValue = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
			// Opened phase: touches and flags still move the highlight so each slot can be
			// inspected, but a touch never picks.
			for (int k = 0; k < 9; ++k) {
				if (!this.screen.hitTest((k % 3) * ix + x, (k / 3) * iy + y, ItemGrid.highlightWidth, ItemGrid.highlightWidth, false)) continue;
				if (this.selectedIndex != k) {
					this.selectedIndex = k;
					continue;
				}
			}
			if (this.screen.hasFlag(8192)) {
				if (this.selectedIndex > 0) {
					--this.selectedIndex;
				} else {
					this.selectedIndex = 8;
				}
			} else if (this.screen.hasFlag(16384)) {
				if (this.selectedIndex < 8) {
					++this.selectedIndex;
				} else {
					this.selectedIndex = 0;
				}
			} else if (this.screen.hasFlag(4096)) {
				if (this.selectedIndex >= 3) {
					this.selectedIndex -= 3;
				} else {
					this.selectedIndex += 6;
				}
			} else if (this.screen.hasFlag(32768)) {
				if (this.selectedIndex <= 5) {
					this.selectedIndex += 3;
				} else {
					this.selectedIndex -= 6;
				}
			}

			// Once the chest is open, any confirm or cancel closes it. A zero chest timer picks between
			// destroying the chest data and marking the index -1 (another timed chest follows).
			if (!(returnValue.type == 2 || returnValue.type == 1)) {
				return false;
			}
			if (GameEngine.getHero().chestMinutes == 0) {
				this.screen.destroyChestData();
			} else {
				this.screen.everyDayChestIndex = -1;
			}
			return true;
		}
	}

	/**
	 * 绘制宝箱界面内容。
	 * @param g 画布图形上下文
	 * @param x 内容区X坐标
	 * @param y 内容区Y坐标
	 * @return 返回值
	 */
	@Override
	public int draw2(CanvasGraphics g, int x, int y) {
		// Mode 0 draws the single reward: a message with its name, a multiplier suffix when
		// chestReward[1] is above 1, and then the reward icon framed at the first slot.
		if (this.mode == 0) {
			int x1 = BountyScreen.firstSlotX;
			int ix = BountyScreen.slotSpacingX;
			int y1 = BountyScreen.firstSlotY;
			int x2 = x + 10;
			int y2 = y;
			int maxWidth = BountyScreen.textPanelHeight;
			int iv = BountyScreen.slotSpacingY;
			g.setColor(0);
			String suffix = "";
			if (this.screen.chestReward[1] > 1) {
				suffix = "\u00d7" + this.screen.chestReward[1];
			}
			String text = "\u606d\u559c\u4f60\u83b7\u5f97\u4e86[" + this.rewardName + suffix + "]\uff0c\u8bf7\u6253\u5f00\u80cc\u5305\u67e5\u770b\u83b7\u5f97\u7684\u5b9d\u7269\u3002";
			Tools.drawWrappedText(g, text, x2, y2, maxWidth, 0, 16711680, Tools.cellSize);
			ItemGrid.drawSelectedFrame(g, x1, y1);
			// The icon is skipped while the reward or its image is missing.
			if (this.reward != null && this.reward.image != null) {
				Tools.drawImageRegion(g, this.reward.image, 0, 0, 28, 28, x1 + ItemGrid.iconOffsetX, y1 + ItemGrid.iconOffsetY);
			}
			g.setColor(0);
			String label = String.valueOf(this.rewardName) + suffix;
			g.drawString(label, x1 + 82, y1 + 17, 20);
		} else {
			int x5 = BountyScreen.firstSlotX;
			int itemWidth = BountyScreen.slotSpacingX;
			int x3 = 0;
			int y3 = 0;
			int rowHeight = 0;
			if (MainCanvas.layoutMode == 0) {
				y3 = 150;
				rowHeight = 70;
				if (MainCanvas.isWideScreen) {
					y3 += MainCanvas.offsetY;
				}
			} else if (MainCanvas.layoutMode == 1) {
				y3 = 98;
				rowHeight = 50;
			} else {
				y3 = 150;
				rowHeight = 70;
			}
			int x4 = x + 10;
			int maxWidth = BountyScreen.textPanelHeight;
			String text = "";
			int n = y + 5;
			g.setColor(0);
			// Mode 1 header: an instruction before the pick, the result message after it.
			if (this.screen.everyDayChestIndex == 0) {
				Tools.drawWrappedLines(g, "\u70b9\u51fb\u6253\u5f00\u9009\u4e2d\u7684\u5b9d\u7bb1", x4, n, maxWidth, 0, Tools.cellSize);
			} else {
				// Needs saveSlots to have run after the swap, since the result comes from its copy
				// of slot 0. Type 1 shows the name with a count suffix when the count is above 0;
				// other types put the amount before the name.
				if (this.savedSlot[0] != 1) {
					text = "\u606d\u559c\u4f60\u83b7\u5f97\u4e86[" + this.savedSlot[1] + this.rewardName + "]!";
					Tools.drawWrappedText(g, text, x4, n, maxWidth, 0, 16711680, Tools.cellSize);
				} else {
					if (this.savedSlot[2] > 0) {
						text = "\u00d7" + this.savedSlot[2];
					}
					text = "\u606d\u559c\u4f60\u83b7\u5f97\u4e86[" + this.rewardName + text + "]!";
					Tools.drawWrappedText(g, text, x4, n, maxWidth, 0, 16711680, Tools.cellSize);
				}
			}
			int slot = 0;
			// Uses the same grid geometry as updateSelection, with x3 holding the cell's y here.
			// slots needs a row for every rewardItems entry.
			while (slot < this.rewardItems.length) {
				int cellX = x5 + slot % 3 * itemWidth;
				x3 = y3 + slot / 3 * rowHeight;
				ItemGrid.drawFlag(g, cellX, x3);
				if (this.selectedIndex == slot) {
					ItemGrid.drawSelectedFrame(g, cellX, x3);
				}
				if (this.screen.everyDayChestIndex == 0) {
					Tools.drawImageRegion(g, this.iconImage, 0, 0, 22, 22, cellX + ItemGrid.iconOffsetX, x3 + ItemGrid.iconOffsetY);
				} else {
					// Detail text for the selected slot goes to the right of the third column, at
					// y 330 or 210 depending on layout.
					int x6 = BountyScreen.firstSlotX + 20 + BountyScreen.slotSpacingX * 2 + ItemGrid.highlightWidth;
					y = 0;
					if (MainCanvas.layoutMode == 0) {
						y = 330;
					} else if (MainCanvas.layoutMode == 1) {
						y = 210;
					} else {
						y = 330;
					}
					// Types 2 and up draw a 25 by 13 label cut from textImage at source y (type -
					// 2) * 13, so type 3 uses y 13. The selected slot also prints its amount with
					// a unit word.
					if (this.slots[slot][0] >= 2) {
						Tools.drawImageRegion(g, this.textImage, 0, (this.slots[slot][0] - 2) * 13, 25, 13, cellX + (ItemGrid.highlightWidth - 25) / 2, x3 + (ItemGrid.highlightHeight - 13) / 2);
						n = this.slots[slot][1];
						if (this.selectedIndex == slot) {
							String unit = "";
							switch (this.slots[slot][0]) {
								case 2: {
									unit = "\u7ecf\u9a8c";
									break;
								}
								case 3: {
									unit = "\u6f5c\u80fd";
									break;
								}
								case 4: {
									unit = "\u9053\u884c";
								}
							}
							g.setColor(0);
							g.drawString(String.valueOf(n) + unit, x6, y, 20);
						}
					} else if (this.rewardItems[slot] != null && this.rewardItems[slot].image != null) {
						Tools.drawImageRegion(g, this.rewardItems[slot].image, 0, 0, 28, 28, cellX + ItemGrid.iconOffsetX, x3 + ItemGrid.iconOffsetY);
						if (this.slots[slot][2] > 1) {
							GameEngine.drawTinyNumber(g, 0, cellX + ItemGrid.countOffsetX, x3 + 1, this.slots[slot][2]);
						}
						if (this.selectedIndex == slot) {
							String countSuffix = "";
							g.setColor(0);
							if (this.slots[slot][2] > 1) {
								countSuffix = "\u00d7" + this.slots[slot][2];
							}
							g.drawString(String.valueOf(this.rewardItems[slot].template.name) + countSuffix, x6, y, 20);
						}
					}
				}
				++slot;
			}
		}
		return 0;
	}

	@Override
	public int drawWith(CanvasGraphics g, int x, int y, int yOffset) {
		return 0;
	}

	/**
	 * 打开宝箱界面，根据模式加载相应图像资源并显示对话框。
	 */
	public void open() {
		// Only mode 1 loads the grid images; releaseImages drops them again.
		if (this.mode == 1) {
			this.iconImage = Tools.loadImage("/res/pic/chest_icon.png");
			this.textImage = Tools.loadImage("/res/pic/chest_txt.png");
			MessageDialog.getInstance().showOptions("\u6bcf\u65e5\u5b9d\u7bb1", null, null, this);
		} else {
			MessageDialog.getInstance().showOptions("\u65b0\u624b\u5b9d\u7bb1", null, null, this);
		}
	}

	/**
	 * Opens the chest on one item: id is the item, text its name, as openChestFromBattle fills a
	 * single reward.
	 */
	public void open(int id, String text) {
		// The dialog is shown first and the reward filled in after; draw2 in mode 0 reads both
		// rewardName and reward.
		open();
		this.rewardName = text;
		this.reward = new Item(id);
		// Without a template, the definition comes from ItemManager, which can return a
		// placeholder while it requests the real one. The template's posY serves as the image id.
		if (this.reward.template == null)
			this.reward.template = ItemManager.getInstance().getItem(id);
		this.reward.image = ImageManager.getInstance().getById(this.reward.template.posY);
	}

	/**
	 * 绘制宝箱弹窗界面。
	 * @param g 画布图形上下文
	 */
	public void draw(CanvasGraphics g) {
		MessageDialog.getInstance().drawDialog(g);
	}

	/**
	 * 释放宝箱图像资源。
	 */
	public void releaseImages() {
		this.iconImage = null;
		this.textImage = null;
	}

	/**
	 * 保存第一个格子的奖励信息，用于显示获奖结果。
	 */
	public void saveSlots() {
		// Copies slot 0 into its own array for the result text; call it after the pick has been
		// swapped into slot 0.
		this.savedSlot = new int[3];
		this.savedSlot[0] = this.slots[0][0];
		this.savedSlot[1] = this.slots[0][1];
		this.savedSlot[2] = this.slots[0][2];
	}

	/**
	 * 更新宝箱界面状态，处理用户输入和格子选择。
	 * @return 是否应关闭宝箱界面
	 */
	public boolean update() {
		// Mode 0 only waits for a dialog result; mode 1 runs the picking and result phases.
		return mode == 0 ? this.isReady() : this.updateSelection();
	}
}
