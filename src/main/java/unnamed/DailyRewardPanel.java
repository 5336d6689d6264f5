/*
 * Both tabs are filled from server packets. Switching tabs sends a request and shows a wait
 * message, and applyServerData later fills that tab, selects it and cancels the wait. Input is
 * matched by hit-testing the positions draw uses, so draw and handleInput must share the same
 * geometry. While overlayOpen is set, handleInput sends input only to the shared MessageDialog,
 * and overlayMode decides what its answer does. The panel also renders the rows of its
 * ButtonGroup.
 */
package unnamed;

// Panel with a daily activities tab and a login reward tab.
public class DailyRewardPanel implements BattleRenderer {

	/**
	 * Intro text for the activities tab in mode 0. It shows a loading text until a type-1 packet
	 * replaces it.
	 */
	String tips;

	/**
	 * Activity entries from the last type-1 packet, indexed the same way as the ButtonGroup rows.
	 */
	UiEntry[] list;
	static final String[] ITEM_NAME = { "当日可做", "登陆奖励" };

	private GameEngine owner;
	/**
	 * Index into list of the entry whose dialog is open. Focus returns to this row when the dialog
	 * closes.
	 */
	int selectedIndex;
	UiEntry currentItem;

	/**
	 * overlayMode 0 is a plain message that either answer closes, 1 is details with navigation,
	 * and 2 is exit confirmation.
	 */
	boolean overlayOpen;
	byte overlayMode;
	/**
	 * Mode 0 offers an exit confirmation on the activities tab. In mode 1, either soft key closes
	 * the panel.
	 */
	int mode;
	/**
	 * day is the current login day, counted from 1 against the five reward rows. rule 0 means
	 * today's reward can still be claimed.
	 */
	byte day;
	byte rule;

	/**
	 * Scrolling list of activity rows. It is null when the server sent no entries.
	 */
	ButtonGroup list2;
	/**
	 * The selected tab: 0 is activities and 1 is login rewards. It is set by tab taps and by
	 * applyServerData.
	 */
	int allowUp;

	public DailyRewardPanel(GameEngine title, int md) {
		owner = title;
		tips = "正在载入..";
		mode = md;
	}

	/** Opened by the server (its panel 3): asks the panel's first tab (171 sub 1); the answer opens it. */
	static void open() {
		MainCanvas.getInstance().getGameView().sendCancel(1);
	}

	/**
	 * Builds a '|'-separated details text from the entry's title, iconPath, tooltip and
	 * actionName, each with its label. An entry whose handler.value is -1 gets a plain message
	 * (overlayMode 0). Any other entry gets the two-option dialog (overlayMode 1), whose type-2
	 * answer navigates to that target.
	 */
	private void showRule(int index) {
		Tools.logDebug("exittip goDetail index = " + index);
		selectedIndex = index;
		currentItem = list[index];

		StringBuffer buffer = new StringBuffer();
		buffer.append(currentItem.title);
		buffer.append("|");
		buffer.append("活动时间:");
		buffer.append(currentItem.iconPath);
		buffer.append("|");
		buffer.append("活动npc:");
		buffer.append(currentItem.tooltip);
		buffer.append("|");
		buffer.append("活动奖励:");
		buffer.append(currentItem.actionName);

		overlayOpen = true;
		if (currentItem.handler.value == -1) {
			MessageDialog.getInstance().showMessage(buffer.toString());
			overlayMode = 0;
		} else {
			MessageDialog.getInstance().showOptionsWithLabels(currentItem.text, (String[]) null,
					new String[] { "寻路", "取消" }, buffer.toString(), (ListCallback) null);
			overlayMode = 1;
		}
	}

	/**
	 * Server text shown as a plain message. With overlayMode 0, either answer closes it and
	 * restores list focus.
	 */
	private void showMsg(String param) {
		MessageDialog.getInstance().showMessage(param);
		overlayOpen = true;
		overlayMode = 0;
	}

	/**
	 * Tabs stack downward from Tools.hintY, one every Tools.hintWidth pixels, which are the same
	 * boxes handleInput hit-tests. The tab equal to allowUp gets the highlight colour.
	 */
	private void drawTab(CanvasGraphics gg) {
		int tabY = Tools.hintY;

		for (int i = 0; i < ITEM_NAME.length; ++i) {
			if (allowUp == i) {
				gg.setColor(5242367);
			} else {
				gg.setColor(11053224);
			}

			owner.drawLabelBox(gg, Tools.hintX, tabY, ITEM_NAME[i], 20);
			tabY += Tools.hintWidth;
		}

	}

	/**
	 * Exit confirmation; overlayMode 2 makes the confirm answer exit the game.
	 */
	private void go() {
		overlayOpen = true;
		overlayMode = 2;
		MessageDialog.getInstance().showMessage("是否确定退出游戏?");
	}

	/**
	 * Paints the soft-key header for the current tab and mode, then the frame, tabs, tab body and
	 * footer. The dialog is painted last so it covers the rest.
	 */
	public void draw(CanvasGraphics gg) {
		int buttonWidth;
		if (allowUp == 0) {
			if (mode == 0) {
				MainCanvas.getInstance();
				MainCanvas.drawDialogAtPosition(gg, "当日可做", "退出", "返回");
			} else {
				MainCanvas.getInstance();
				MainCanvas.drawDialogAtPosition(gg, "当日可做", "确定", "返回");
			}
		} else if (allowUp == 1) {
			MainCanvas.getInstance();
			MainCanvas.drawDialogAtPosition(gg, "登陆奖励", "确定", "返回");
		}

		MainCanvas.drawPanelFrame(gg, MainCanvas.layoutMode);
		this.drawTab(gg);
		Tools.resetClip(gg);

		// The banner is narrower when layoutMode is 1. This must match buttonWidth in handleInput
		// so hit areas line up with what is drawn.
		buttonWidth = 100;
		if (MainCanvas.layoutMode == 1) {
			buttonWidth = 60;
		}

		if (allowUp == 0) {
			gg.setColor(0);
			if (mode == 0) {
				gg.drawString(tips, Tools.boxWidth, Tools.cardX, 20);
			} else {
				gg.drawString("您可以通过以下活动获得奖励", Tools.boxWidth, Tools.cardX, 20);
			}

			if (this.list2 != null) {
				this.list2.draw(gg);
			}
		} else if (allowUp == 1) {
			gg.setColor(0);
			gg.drawString("连续登录可领取登录礼包，记得明日再来哦！", Tools.boxWidth, Tools.cardX, 20);
			// Rows before day show the claimed label, and rows after it show the other label, both
			// in grey. The row equal to day shows a claim banner only while rule is 0. Example:
			// day 3 with rule 0 gives rows 1–2 claimed, a banner on row 3, and rows 4–5 grey. With
			// day 0 or above 5, no row gets a banner.
			int dayX = Tools.cardWidth;
			int rowY = Tools.cardX + Tools.cellSize + Tools.offsetX;

			for (int i = 0; i < 5; ++i) {
				if (i + 1 < day) {
					gg.setColor(8426104);
					gg.drawString("第" + (i + 1) + "天", dayX, rowY, 20);
					gg.drawString("登陆礼包" + (i + 1), Tools.cardY, rowY, 20);
					gg.drawString("已领过", Tools.cardHeight, rowY, 20);
				} else if (i + 1 > day) {
					gg.setColor(8426104);
					gg.drawString("第" + (i + 1) + "天", dayX, rowY, 20);
					gg.drawString("登陆礼包" + (i + 1), Tools.cardY, rowY, 20);
					gg.drawString("可领取", Tools.cardHeight, rowY, 20);
				} else if (i + 1 == day) {
					if (rule == 0) {
						gg.setColor(0);
						gg.drawString("第" + (i + 1) + "天", dayX, rowY, 20);
						gg.drawString("登陆礼包" + (i + 1), Tools.cardY, rowY, 20);
						// The banner sits offsetX above the text row, matching the hit box that
						// handleInput tests at rowY - Tools.offsetX.
						owner.drawWideBanner(gg, Tools.cardHeight, rowY - Tools.offsetX, "领取", buttonWidth, 20, 16777215);
					} else {
						gg.setColor(8426104);
						gg.drawString("第" + (i + 1) + "天", dayX, rowY, 20);
						gg.drawString("登陆礼包" + (i + 1), Tools.cardY, rowY, 20);
						gg.drawString("已领过", Tools.cardHeight, rowY, 20);
					}
				}

				rowY += Tools.cellSize;
			}
		}

		MainCanvas.drawFooterPanel(gg);
		if (overlayOpen) {
			MessageDialog.getInstance().drawDialog(gg);
		}

	}

	@Override
	public void drawItem(CanvasGraphics graphics, int index, int x, int y, int width, int height, int flags) {
	}

	@Override
	public void drawFocusedItemIn(CanvasGraphics graphics, int index, int x, int y, int width, int height, int flags,
			ButtonGroup listBox) {
	}

	@Override
	public void drawFocusedItem(CanvasGraphics graphics, int index, int x, int y, int width, int height, int flags) {
	}

	/**
	 * Row renderer for list2. The details banner's x adds 90 + columns * binfoImage width to the
	 * row x. handleInput adds the same amount to Tools.boxWidth, the x that list2 is built with,
	 * so taps land on the drawn banner.
	 */
	@Override
	public void drawItemIn(CanvasGraphics gg, int index, int x, int y, int width, int height, int flags,
			ButtonGroup listBox) {
		Tools.resetClip(gg);
		int textX = x + 10;
		int textY = y + Tools.offsetX;
		// The highlighted row is drawn in red, and the others in black.
		if (listBox.isHighlighted(index)) {
			gg.setColor(16711680);
		} else {
			gg.setColor(0);
		}

		gg.drawString(this.list[index].text, textX, textY, 20);

		int rewardX = Tools.cardY - 40;
		gg.drawString("奖励: " + this.list[index].actionName, rewardX, textY, 20);

		int bannerWidth = 100;
		int columns;
		if (MainCanvas.layoutMode == 1) {
			bannerWidth = 60;
			columns = 2;
		} else {
			columns = 3;
		}

		owner.drawWideBanner(gg, x + 90 + columns * owner.binfoImage.getWidth(), textY - Tools.offsetX, "详情",
				bannerWidth, 20, 16777215);
	}

	/**
	 * Decodes one packet by its leading type byte: 1 fills the activities tab, 2 fills the login
	 * tab, and 3 shows a message. Any other type is read no further. Types 1 and 2 select their
	 * tab and cancel the wait shown when the request was sent.
	 */
	public void applyServerData(PacketReader message) {
		byte gp_type = message.readByte();
		if (gp_type == 1) {
			tips = message.readString();
			Tools.logDebug("exit foreword = " + tips);

			// num is a signed byte, so a count of zero or below builds no list2 and the tab body
			// shows only the intro text.
			byte num = message.readByte();
			Tools.logDebug("exit num = " + num);
			if (num > 0) {
				this.list = new UiEntry[num];

				for (int i = 0; i < num; ++i) {
					// Each entry is read as five strings, then a short and two bytes for its
					// navigation target, in that order.
					UiEntry core_ad = new UiEntry(this);
					core_ad.text = message.readString();
					core_ad.title = message.readString();
					core_ad.iconPath = message.readString();
					core_ad.tooltip = message.readString();
					core_ad.actionName = message.readString();
					RewardData rs = new RewardData();
					rs.value = message.readShort();
					rs.level = message.readByte();
					rs.rank = message.readByte();
					core_ad.handler = rs;

					list[i] = core_ad;
					Tools.logDebug("exit ad.wp = " + rs.value + ", " + rs.level + ", " + rs.rank);
				}

				// Rows start one cellSize below Tools.cardX, and handleInput computes its row hit
				// boxes from the same origin.
				this.list2 = new ButtonGroup(Tools.boxWidth,
						Tools.cardX + Tools.cellSize, Tools.bannerHeight, Tools.cellSize,
						Tools.rowGap, num, 20);
				this.list2.setRenderer(this);
			} else {
				this.list2 = null;
			}

			allowUp = 0;
			owner.cancelWait();
		} else if (gp_type == 2) {
			day = message.readByte();
			rule = message.readByte();
			Tools.logDebug("exit tip , currentDay = " + day);
			Tools.logDebug("exit tip , currentstate = " + rule);
			allowUp = 1;
			owner.cancelWait();
		} else if (gp_type == 3) {
			showMsg(message.readString());
		}

	}

	/**
	 * Returns true when the caller should leave the panel: a soft key closed it, a navigation
	 * started, or the game is exiting. Without an overlay, it checks tab taps first, then the
	 * current tab's buttons and soft keys. With an overlay, only the dialog's answer is handled.
	 */
	public boolean handleInput() {
		boolean result = false;
		int buttonWidth;
		int columns;
		if (!overlayOpen) {
			int i;
			for (i = 0; i < 2; ++i) {
				if (owner.hitTest(Tools.hintX, Tools.hintY + Tools.hintWidth * i, Tools.itemWidth, Tools.itemHeight,
						false)) {
					// Tapping the tab already selected does nothing. A new tab sends its request
					// (2 for login, 1 for activities) and shows a wait message until
					// applyServerData answers.
					if (i != allowUp) {
						allowUp = i;
						if (allowUp == 1) {
							owner.sendCancel(2);
							owner.showMessage("请等待..", true);
						} else if (allowUp == 0) {
							owner.sendCancel(1);
							owner.showMessage("请等待..", true);
						}
					}
					break;
				}
			}

			buttonWidth = 100;
			if (MainCanvas.layoutMode == 1) {
				buttonWidth = 60;
				columns = 2;
			} else {
				columns = 3;
			}

			int rowY;
			if (allowUp == 0) {
				// Row i maps to entry topIndex + i, checked against list.length so that empty rows
				// at the end are ignored. Example: topIndex 4 and i 2 open list[6] only if list
				// holds at least 7 entries.
				for (i = 0; i < Tools.rowGap; ++i) {
					int buttonX = Tools.boxWidth + 90 + columns * owner.binfoImage.getWidth();
					int buttonY = Tools.cardX + Tools.cellSize + Tools.cellSize * i;
					if (owner.hitTest(buttonX, buttonY, buttonWidth, Tools.cellSize, false) && list2 != null
							&& list2.getTopIndex() + i < list.length) {
						// touchX is moved to -1000, outside every hit area, so the same tap is
						// not matched again.
						TouchKeyView.touchX = -1000;
						showRule(list2.getTopIndex() + i);
						return result;
					}
				}

				if (list2 != null) {
					// With no banner tapped, the key goes to the list for scrolling and focus.
					this.list2.handleKey(MainCanvas.getInstance().heroState);
				}

				owner.flushBuffer();
				// In mode 0, flag 131072 opens the exit confirmation instead of closing. In mode
				// 1, both flags close the panel.
				if (mode == 0) {
					if (owner.hasFlag(131072)) {
						go();
					} else if (owner.hasFlag(262144)) {
						result = true;
						return result;
					}
				}else if(mode == 1){
					if (owner.hasFlag(131072)) {
						return true;
					} 
					if (owner.hasFlag(262144)) {
						return true;				
					}
				}
			} else if (allowUp == 1) {
				int dayX = Tools.cardWidth;
				rowY = Tools.cardX + Tools.cellSize + Tools.offsetX;

				for (i = 0; i < 5; ++i) {
					if (i + 1 < day) {
						;
					} else if (i + 1 > day) {
						;
					} else if (i + 1 == day) {
						// Only the current day's row has a claim button, and only while rule is 0.
						if (rule == 0
								&& owner.hitTest(Tools.cardHeight, rowY - Tools.offsetX, buttonWidth, Tools.cellSize,
										false)) {
							Tools.logDebug("GO reward --- ");
							// After the claim request, the login tab is requested again so that
							// applyServerData re-reads day and rule.
							owner.sendCancel(3);
							owner.sendCancel(2);
						}
					}

					rowY += Tools.cellSize;
				}

				owner.flushBuffer();
				if (owner.hasFlag(131072)) {
					return true;
				}

				if (owner.hasFlag(262144)) {
					return true;
				}
			}
		} else {
			// The dialog's result type drives the action chosen by overlayMode. Other result types
			// leave the dialog open.
			ClickResult input = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
			if (overlayMode == 1) {
				if (input.type == 2) {
					TouchKeyView.touchX = -1000;
					overlayOpen = false;
					RewardData reward = this.currentItem.handler;
					if (reward.value != -1) {
						// The target comes from the entry chosen in showRule. Its level and rank
						// are also kept as the owner's autoPath coordinates.
						owner.navigateTo(reward.value, reward.level, reward.rank);
						owner.autoPathX = reward.level;
						owner.autoPathY = reward.rank;
					}

					return true;
				}

				if (input.type == 1) {
					TouchKeyView.touchX = -1000;
					if (list2 != null) {
						// Focus returns to the row whose details were shown.
						list2.setDownIndex(selectedIndex);
					}

					overlayOpen = false;
				}
			} else if (overlayMode == 0) {
				if (input.type == 2 || input.type == 1) {
					TouchKeyView.touchX = -1000;
					if (list2 != null) {
						list2.setDownIndex(selectedIndex);
					}

					overlayOpen = false;
				}
			} else if (overlayMode == 2) {
				if (input.type == 2) {
					TouchKeyView.touchX = -1000;
					overlayOpen = false;
					// dirty is cleared before exiting.
					owner.dirty = false;
					GameEngine.connection.exitGame();
					return true;
				}

				if (input.type == 1) {
					TouchKeyView.touchX = -1000;
					overlayOpen = false;
				}
			}
		}

		return result;
	}

	@Override
	public ClickResult pollEvent() {
		return null;
	}
}
