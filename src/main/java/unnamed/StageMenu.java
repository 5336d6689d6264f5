/*
 * Drives a team screen with three modes. readStage1, readStage2 or readStage3 parses a packet into
 * items, sets stage, rebuilds the list panel with this object as its row renderer and then cancels
 * the engine's wait. update routes each key to one layer only: the message dialog while waiting,
 * otherwise the popup while active, otherwise slot taps and list keys. A confirmed row loads
 * action ids into indices and opens the popup, and a confirmed popup choice calls handleTeamMenu
 * with that action and the selected entry. draw paints these same layers from the bottom up.
 */
package unnamed;

class StageMenu implements BattleRenderer {
	private GameEngine canvas;
	/**
	 * Entries from the most recent readStage call, indexed by list row. It is null until a packet
	 * arrives.
	 */
	private FriendEntry[] items;
	/**
	 * Index into slots of the highlighted slot. lastSelected keeps the previous one so a cancelled
	 * message dialog can restore it.
	 */
	int selected;
	int lastSelected;
	ButtonGroup listPanel;
	/**
	 * Set by showMessage, and while true update sends keys only to the message dialog.
	 */
	boolean waiting;
	/**
	 * True while the popup menu of actions is open.
	 */
	private boolean active;
	/**
	 * Set to 1, 2 or 3 only by the matching readStage method, and at any other value draw and
	 * update skip the list entirely.
	 */
	private int stage;
	/**
	 * Action ids indexing GameConstants.teamActionNames for the popup. Only the first count are
	 * used, and six is the largest count any branch sets.
	 */
	private int[] indices = new int[6];
	private int count;
	/**
	 * Static, so it is shared by every instance. Each value indexes teamActionNames, and it must
	 * be set before draw or handleTouch runs.
	 */
	static int[] slots;

	public StageMenu(GameEngine form) {
		this.canvas = form;
	}

	/**
	 * The three header x positions match where drawItemIn writes the name column, the n/3 status
	 * at cardY and the level at cardHeight.
	 */
	private void drawStage1Header(CanvasGraphics g) {
		canvas.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "玩家名称", 20);
		canvas.drawInfoBanner(g, Tools.cardY, Tools.cardX, "队员数", 20);
		canvas.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "等级", 20);

		if (listPanel != null)
			listPanel.draw(g);
		MainCanvas.drawFooterPanel(g);
		// The popup is drawn after the list so that it overlays the rows.
		if (active) {
			PopupMenu.getInstance().draw(g);
		}
	}

	private void drawStage2Header(CanvasGraphics g) {
		canvas.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "玩家名称", 20);
		canvas.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "等级", 20);

		if (listPanel != null)
			listPanel.draw(g);
		MainCanvas.drawFooterPanel(g);
		// Guide steps: readStage2 sets idleLevel 3 to point at the list, opening the popup moves
		// it to 4 to point at the popup, and confirming a choice ends the guide.
		if (canvas.blinkFlag && canvas.idleLevel == 3) {
			canvas.drawGuideArrow2(g, Tools.cardY + 15, Tools.cardX
					+ Tools.cellSize, GameEngine.menuLabels[canvas.idleLevel]);
		}

		if (active) {
			PopupMenu.getInstance().draw(g);
			if (canvas.blinkFlag && canvas.idleLevel == 4) {
				canvas.drawGuideArrow(g, PopupMenu.getInstance().getX() + 5,
						PopupMenu.getInstance().getY(),
						GameEngine.menuLabels[canvas.idleLevel]);
			}
		}
	}

	private void drawStage3Header(CanvasGraphics g) {
		canvas.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "玩家名称", 20);
		canvas.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "等级", 20);
		if (listPanel != null)
			listPanel.draw(g);
		MainCanvas.drawFooterPanel(g);
		if (active)
			PopupMenu.getInstance().draw(g);
	}

	public void draw(final CanvasGraphics g) {
		MainCanvas.getInstance().drawDialogAtPosition(g, "队伍", "确定", "返回");
		MainCanvas.drawPanelFrame(g, MainCanvas.layoutMode);
		drawSlots(g);
		if (stage == 1) {
			drawStage1Header(g);
		} else if (stage == 2) {
			drawStage2Header(g);
		} else if (stage == 3) {
			drawStage3Header(g);
		}
		// The message dialog is drawn last so it covers everything, including the popup.
		if (waiting)
			MessageDialog.getInstance().drawDialog(g);
	}

	public void drawSlots(final CanvasGraphics g) {
		// Uses the same start hintY, x position hintX and step hintWidth as handleTouch, so the
		// tap boxes line up with the drawn labels.
		int y = Tools.hintY;
		for (int i = 0; i < slots.length; i++) {
			if (i == selected) {
				g.setColor(5242367);
			} else {
				g.setColor(11053224);
			}
			canvas.drawLabelBox(g, Tools.hintX, y, GameConstants.teamActionNames[slots[i]], 20);
			y += Tools.hintWidth;
		}
	}

	public void startSelection() {
		active = true;
		// The popup y follows the list row: relative index 2 with a cellSize of 30 gives 2*30+70 =
		// 130. Callers reach this only when listPanel is non-null.
		int y = listPanel.getRelativeIndex() * Tools.cellSize + 70;
		// This local array shadows the items field and holds the labels for the first count action
		// ids.
		String[] items = new String[count];
		for (int i = 0; i < count; i++) {
			items[i] = GameConstants.teamActionNames[indices[i]];
		}
		PopupMenu.getInstance().show(300, y, items, true);
	}

	public boolean selectSlot(final int index) {
		// Slot actions pass no entry, unlike popup choices, which pass the selected row's entry.
		return canvas.handleTeamMenu(index, null);
	}

	public boolean update() {
		boolean action = false;
		int key = MainCanvas.getInstance().heroState;
		if (waiting) {
			ClickResult result = MessageDialog.getInstance().resolveKey(key);
			// Result type 2 confirms and sends the engine request, while type 1 cancels and puts
			// back the slot selected before the change.
			if (result.type == 2) {
				canvas.sendByteNine();
				waiting = false;
				return true;
			} else if (result.type == 1) {
				waiting = false;
				selected = lastSelected;
				return action;
			}
		} else if (stage == 1) {
			if (active) {
				ClickResult result = PopupMenu.getInstance().getResult(key);
				if (result.type == 2) {
					canvas.handleTeamMenu(indices[result.value], items[listPanel.getSelectedIndex()]);
					return true;
				} else if (result.type == 1) {
					active = false;
				}
			} else {
				canvas.flushBuffer();
				if (handleTouch())
					return true;
				if (listPanel != null) {
					ClickResult result = listPanel.handleKey(MainCanvas.getInstance().heroState);
					if (result.type == 2) {
						// A confirmed row in stage 1 offers action 13 followed by actions 3 to 6.
						indices[0] = 13;
						indices[1] = 3;
						indices[2] = 4;
						indices[3] = 5;
						indices[4] = 6;
						count = 5;
						startSelection();
					} else if (result.type == 1) {
						return true;
					}
				} else if (canvas.hasFlag(131072)
						|| canvas.hasFlag(262144)) {
					return true;
				}
			}
		} else if (stage == 2) {
			if (active) {
				ClickResult result = PopupMenu.getInstance().getResult(key);
				int index = listPanel.getSelectedIndex();
				if( result.type == 2) {
					// Confirming a choice during the guide ends the guide by clearing blinkFlag
					// and resetting idleLevel.
					if(canvas.blinkFlag) {
						canvas.blinkFlag = false;
						canvas.idleLevel = -1;
					}
					// The row index is checked against items before use, and an out-of-range index
					// just closes the popup.
					if(index < items.length) {
						canvas.handleTeamMenu(indices[result.value], items[index]);
						return true;
					} else {
						active = false;
					}
				} else if (result.type == 1) {
					// Cancelling during the guide moves the arrow back to the list.
					if (canvas.blinkFlag)
						canvas.idleLevel = 3;
					active = false;
				}
			} else {
				canvas.flushBuffer();
				if (handleTouch())
					return true;
				if (listPanel != null) {
					ClickResult result = listPanel.handleKey(MainCanvas.getInstance().heroState);
					if (result.type == 2) {
						indices[0] = 10;
						indices[1] = 3;
						indices[2] = 4;
						indices[3] = 5;
						indices[4] = 6;
						count = 5;
						startSelection();
						// Advances the guide from the list step to the popup step.
						if(canvas.idleLevel == 3)
							canvas.idleLevel = 4;
					} else if (result.type == 1) {
						return true;
					}

				} else if (canvas.hasFlag(131072)
						|| canvas.hasFlag(262144)) {
					return true;
				}
			}
		} else if (stage == 3) {
			if (active) {
				ClickResult result = PopupMenu.getInstance().getResult(key);
				if (result.type == 2) {
					canvas.handleTeamMenu(indices[result.value], items[listPanel.getSelectedIndex()]);
					return true;
				} else if (result.type == 1) {
					active = false;
				}
			} else {
				canvas.flushBuffer();
				if (handleTouch())
					return true;
				if (listPanel != null) {
					ClickResult result = listPanel.handleKey(MainCanvas.getInstance().heroState);
					if (result.type == 2) {
						
						int roleId = GameEngine.getHero().roleId;
						// The available actions depend on whether the hero leads the team and which member was picked
						if (result.value == 0 && items[0].id == roleId) {
							// The hero leads and picked their own row, which is row 0, so only
							// action 0 is offered.
							indices[0] = 0;
							count = 1;
						} else if (result.value != 0 && items[0].id == roleId) {
							indices[0] = 1;
							indices[1] = 2;
							indices[2] = 3;
							indices[3] = 4;
							indices[4] = 5;
							indices[5] = 6;
							count = 6;
						} else if (items[0].id != roleId && items[result.value].id == roleId) {
							indices[0] = 7;
							indices[1] = 0;
							indices[2] = 8;
							count = 3;
						} else if (items[0].id != roleId && items[result.value].id != roleId) {
							indices[0] = 3;
							indices[1] = 4;
							indices[2] = 5;
							indices[3] = 6;
							count = 4;
						}
						startSelection();
					} else if (result.type == 1) {
						return true;
					}
				} else if (canvas.hasFlag(131072)
						|| canvas.hasFlag(262144)) {
					return true;
				}
			}
		}
		// Stays false when no layer produced a result.
		return action;
	}
	
	/**
	 * Hit-tests the slot labels. Tapping the slot already selected stops the scan and returns
	 * false. Tapping another slot records lastSelected, selects it and returns handleTeamMenu's
	 * result.
	 */
	public boolean handleTouch() {
		int y = Tools.hintY;
		for (int i = 0; i < slots.length; i++) {
			if (canvas.hitTest(Tools.hintX, y, Tools.itemWidth,
					Tools.itemHeight, false)) {
				if (i != selected) {
					lastSelected = selected;
					selected = i;
					return selectSlot(slots[i]);
				}
				break;
			}
			y += Tools.hintWidth;
		}
		return false;
	}

	@Override
	public void drawItem(CanvasGraphics g, int index, int y1, int x1, int width,
			int height, int type) {
		g.setColor(0xFDDE8C);
		g.fillRect(y1, x1, width, height);
	}

	@Override
	public void drawItemIn(CanvasGraphics g, int index, int x, int y,
			int height, int width, int type, ButtonGroup listBox) {
		if (stage == 3) {
			y += Tools.offsetX;
			x += 10;
			g.setColorRgb(0, 84, 255);
			// element is 1-based, so element 1 reads elementNames[0].
			String temp = "["+ GameConstants.elementNames[items[index].element - 1] + "]";
			g.drawString(temp, x, y, 20);
			g.setColor(0);
			if (listBox != null && listBox.isHighlighted(index))
				g.setColor(0xFF0000);
			// In stage 3, status 1 appends a marker to the name.
			g.drawString(items[index].name
					+ (items[index].status == 1 ? "(暂离)" : ""), x
					+ Tools.getStringWidth(temp) + 2, y, 20);
			g.setColor(0);
			g.drawString(Integer.toString(items[index].level),
					Tools.cardHeight, y, 20);
		}
		else if (stage == 2) {
			g.setColorRgb(0, 84, 255);
			y += Tools.offsetX;
			x += 10;
			String temp = "["
					+ GameConstants.elementNames[items[index].element - 1]
					+ "]";
			g.drawString(temp, x, y, 20);
			g.setColor(0);
			if (listBox != null && listBox.isHighlighted(index))
				g.setColor(0xFF0000);
			g.drawString(items[index].name, x + Tools.getStringWidth(temp) + 2,
					y, 20);
			g.drawString(Integer.toString(items[index].level),
					Tools.cardHeight, y, 20);
		} else if (stage == 1) {
			y += Tools.offsetX;
			x += 10;
			g.setColorRgb(0, 84, 255);
			String temp = "["
					+ GameConstants.elementNames[items[index].element - 1]
					+ "]";
			g.drawString(temp, x, y, 20);
			g.setColor(0);
			if (listBox != null && listBox.isHighlighted(index))
				g.setColor(0xFF0000);
			g.drawString(items[index].name, x + Tools.getStringWidth(temp) + 1,
					y, 20);
			// Status is shown as n/3 and turns red once it reaches 3: status 2 draws 2/3 in black,
			// while 3 draws 3/3 in red.
			if (items[index].status < 3) {
				g.setColor(0);
			} else {
				g.setColorRgb(255, 0, 0);
			}
			g.drawString(Integer.toString(items[index].status) + "/" + 3,
					Tools.cardY, y, 20);
			g.setColor(0);
			g.drawString(Integer.toString(items[index].level),
					Tools.cardHeight, y, 20);
		}
	}

	@Override
	public void drawFocusedItemIn(CanvasGraphics g, int index, int x, int y,
			int height, int width, int type, ButtonGroup listBox) {	
	}
	
	@Override
	public void drawFocusedItem(CanvasGraphics g, int index, int x, int y,
			int height, int width, int type) {
		MainCanvas.drawFrameSmall(g, x, y, height);
	}
	
	@Override
	public ClickResult pollEvent() {
		return null;
	}

	public void readStage1(PacketReader pis) {
		// The first byte is read and discarded; readStage3 has no such byte.
		pis.readByte();

		// The count is read as a signed byte. Each entry then reads an int id, a string name and
		// the bytes element, level and status, in that order.
		byte len = pis.readByte();
		items = new FriendEntry[len];
		for (int i = 0; i < len; i++) {
			FriendEntry item = new FriendEntry();
			item.id = pis.readInt();
			item.name = pis.readString();
			item.element = pis.readByte();
			item.level = pis.readByte();
			item.status = pis.readByte();
			items[i] = item;
		}
		stage = 1;
		// An empty list leaves listPanel null, so draw skips the rows and update falls back to the
		// engine flags.
		if (len > 0) {
			listPanel = new ButtonGroup(Tools.boxWidth, Tools.boxX,
					Tools.bannerHeight, Tools.cellSize, Tools.rowGap, len, 20);
			listPanel.setRenderer(this);
		} else {
			listPanel = null;
		}
		// cancelWait runs last, after items, stage and the panel are all in place.
		canvas.cancelWait();
	}

	void showMessage(String msg) {
		waiting = true;
		MessageDialog.getInstance().showMessage(msg);
	}

	public void readStage2(PacketReader pis) {
		// Same layout as readStage1 except that entries carry no status byte, so status is never
		// set here.
		pis.readByte();
		byte len = pis.readByte();
		items = new FriendEntry[len];
		for (int i = 0; i < len; i++) {
			FriendEntry item = new FriendEntry();
			item.id = pis.readInt();
			item.name = pis.readString();
			item.element = pis.readByte();
			item.level = pis.readByte();
			items[i] = item;
		}
		stage = 2;

		if (len > 0) {
			listPanel = new ButtonGroup(Tools.boxWidth, Tools.boxX,
					Tools.bannerHeight, Tools.cellSize, Tools.rowGap, len, 20);
			listPanel.setRenderer(this);
		} else {
			listPanel = null;
		}
		// Starts the guide arrow on the list when the guide is running.
		if (canvas.blinkFlag) {
			canvas.idleLevel = 3;
		}
		canvas.cancelWait();
	}

	public void readStage3(PacketReader pis) {
		// This packet starts directly with the count, with no leading byte to skip.
		byte len = pis.readByte();
		items = new FriendEntry[len];
		for (int i = 0; i < len; i++) {
			FriendEntry item = new FriendEntry();
			item.id = pis.readInt();
			item.name = pis.readString();
			item.element = pis.readByte();
			item.level = pis.readByte();
			item.status = pis.readByte();
			items[i] = item;
		}

		stage = 3;

		if (len > 0) {
			listPanel = new ButtonGroup(Tools.boxWidth, Tools.boxX,
					Tools.bannerHeight, Tools.cellSize, Tools.rowGap, len, 20);
			listPanel.setRenderer(this);
		} else {
			listPanel = null;
		}

		canvas.cancelWait();
	}
	
}
