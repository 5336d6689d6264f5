/*
 * A crafting panel that serves seven modes, picked by the constructor's type argument, with one
 * draw method and one update method per mode. Each frame, update() reads input flags to move
 * selectedSlot. It can open an ItemSelector to fill a slot or send a request through gui. Packet
 * callbacks then show the reply in the shared MessageDialog and set showResult, and the next
 * update clears it once that dialog is dismissed. slotItems, slotCounts, stage and selectedSlot
 * are shared by every mode. For modes 4, 6 and 7, setSlot0 must run first: it places the target
 * item and opens attrDialog, which their stage 0 reads.
 */
package unnamed;

/**
 * As a ListCallback it renders the option list that openAttrDialog shows: draw2 draws the header
 * and drawWith draws each row by index.
 */
class EquipCraftPanel implements ListCallback {
	private GameEngine gui;
	/**
	 * successRate, oldValue and newValue come only from readData and are shown only by
	 * drawEnhance.
	 */
	private byte successRate;
	private short oldValue;
	private short newValue;
	/**
	 * Selects the draw/update pair, 1 to 7; any other value draws nothing, and update returns
	 * false.
	 */
	private byte craftType;
	/**
	 * Pack indices stored as bytes, with -1 for an empty slot; slot 0 holds the target item and,
	 * in the three-slot modes, slot 2 holds the stone picked through ItemSelector.
	 */
	private byte[] slotItems;
	private byte[] slotCounts;
	/**
	 * The meaning depends on the mode: in modes 1, 3 and 5, 0 is the main view and 1 is the open
	 * selector; in modes 4 and 6, 0 is the attribute dialog, 1 the main view and 2 the selector;
	 * in mode 7, 0 is the hole dialog, 1 the selector and 2 the main view.
	 */
	private int stage;
	private int selectedSlot;
	/**
	 * Stays -1 until chosen in the attribute dialog; values at or past attributeCount index into
	 * extraAttributes instead of attributes.
	 */
	private int attrIndex;
	/**
	 * The hole index picked in mode 7's stage 0 and later mapped to the server's slot number.
	 */
	private int selectedPetSlot;
	private ItemSelector subPanel;
	private MessageDialog attrDialog;
	/**
	 * Set by every result callback; while it is true, update only passes keys to the shared
	 * MessageDialog until that returns type 1 or 2.
	 */
	private boolean showResult;
	/**
	 * Keeps the low-rate tip in drawEnhance from being raised every frame; updateEnhanceState
	 * clears it when Tools.isActivated() reports the tip was handled.
	 */
	private boolean tipShown;

	/**
	 * Static defaults shared by all instances; each constructor overwrites them for the current
	 * layout, so the last constructed panel decides the layout for all.
	 */
	static int slotX = 24;
	static int slotY = 188;
	static int slotSpacing = 75;
	static int titleX = 19;
	static int titleY = 78;
	static int panelWidth = 548;
	static int titleOffsetY = 26;

	/**
	 * Marks all four slots empty and resets stage and attrIndex before choosing the layout
	 * metrics.
	 */
	public EquipCraftPanel(GameEngine gui, int type) {
		this.gui = gui;
		craftType = (byte) type;
		slotItems = new byte[4];
		slotCounts = new byte[4];
		for (int i = 0; i < 4; i++) {
			slotItems[i] = -1;
		}
		stage = 0;
		attrIndex = -1;

		// Layout mode 0 keeps the large metrics, shifted by MainCanvas offsets on wide screens,
		// and mode 1 uses the smaller set; any other mode keeps whatever the statics held before.
		if (MainCanvas.layoutMode == 0) {
			if (MainCanvas.isWideScreen) {
				slotX = MainCanvas.offsetX + 24;
				slotY = MainCanvas.offsetY + 188;
				slotSpacing = 75;
				titleX = MainCanvas.offsetX + 19;
				titleY = MainCanvas.offsetY + 78;
				panelWidth = 548;
				titleOffsetY = 26;
			} else {
				slotX = 24;
				slotY = 188;
				slotSpacing = 75;
				titleX = 19;
				titleY = 78;
				panelWidth = 548;
				titleOffsetY = 26;
			}
		} else if (MainCanvas.layoutMode == 1) {
			slotX = 16;
			slotY = 128;
			slotSpacing = 49;
			titleX = 12;
			titleY = 56;
			panelWidth = 328;
			titleOffsetY = 20;
		}
	}

	/**
	 * Acts only for modes 4, 6 and 7. The list has one row per attribute plus one per extra
	 * attribute, for example 3 attributes and 2 extras give 5 rows, and drawWith renders each row.
	 * The dialog object is built once and then reused, and slot 0 must already hold an item in the
	 * pack.
	 */
	private void openAttrDialog(int mode) {
		int extra = 0;
		if (mode == 6 || mode == 4 || mode == 7) {
			Item item = GameEngine.getHero().getPackItem(slotItems[0]);
			byte attrCount = item.attributeCount;
			String[] options = new String[attrCount + (item.extraAttributes != null ? item.extraAttributes.length : extra)];
			if (attrDialog == null) {
				attrDialog = new MessageDialog();
			}
			attrDialog.showOptions("选择属性", options, null, this);
		}
	}

	/**
	 * Draws the singleton dialog that holds the last result message.
	 */
	private void drawPending(CanvasGraphics gfx) {
		MessageDialog.getInstance().drawDialog(gfx);
	}

	/**
	 * Update for mode 1. It returns true only when flag 262144 is set and no earlier branch took
	 * the input.
	 */
	private boolean updateEnhanceState() {
		boolean consumed = false;
		if (stage == 0) {
			if (showResult) {
				ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
				if ((result.type == 2 || result.type == 1) && showResult) {
					showResult = false;
				}
			} else {
				// Dismissing the tip also clears guide flag 10 and reports it to the server once
				// with sendByteInt145(17, 1).
				if (tipShown && Tools.isActivated()) {
					tipShown = false;
					if (GameEngine.getHero().guideFlags[10]) {
						GameEngine.getHero().guideFlags[10] = false;
						gui.sendByteInt145((byte) 17, 1);
					}
				} else {
					int hit = 0;
					// The first tap on a slot selects it; a tap on the slot that is already
					// selected sets hit, which the confirm branch below treats like flag 65536.
					for (int slot = 0; slot < 3; slot++) {
						if (gui.hitTest(slotX, slotY + slotSpacing * slot, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
							if (selectedSlot != slot) {
								selectedSlot = slot;
							} else {
								hit = 1;
							}
						}
					}
					// Flag 4096 moves the selection toward slot 0 and flag 32768 toward slot 2,
					// clamped at both ends.
					if (gui.hasFlag(4096)) {
						if (selectedSlot > 0) {
							selectedSlot--;
						}
					} else if (gui.hasFlag(32768)) {
						if (selectedSlot < 2) {
							selectedSlot++;
						}
					} else if (gui.hasFlag(131072)) {
						// Flag 131072 sends all three slots plus the stone count from slot 2, and
						// shows a waiting message that onEnhanceResult later clears through
						// cancelWait.
						gui.sendFourBytes63(slotItems[0], slotItems[1], slotItems[2], slotCounts[2]);
						gui.showMessage("正在强化...", true);
					} else if (hit == 0 && !gui.hasFlag(65536)) {
						if (gui.hasFlag(262144)) {
							consumed = true;
						}
					} else {
						// Only slot 2 can be filled from the selector here; confirming on slot 0
						// or 1 does nothing.
						if (selectedSlot == 2) {
							subPanel = new ItemSelector(gui, 1);
							stage = 1;
						}
					}
				}
			}
		} else if (stage == 1 && subPanel.update()) {
			int itemIndex = subPanel.getPendingSlot();
			if (itemIndex >= 0 && GameEngine.getHero().getPackItem(itemIndex) != null) {
				slotItems[selectedSlot] = (byte) itemIndex;
				slotCounts[selectedSlot] = (byte) subPanel.getUseCount();
				sendEnhance();
			}
			// Returns to the main view even when the pick was invalid or cancelled, so the slot
			// keeps its previous contents.
			stage = 0;
		}
		return consumed;
	}

	/**
	 * Draw for mode 1. It draws the dialog frame, the background, the description block, the info
	 * banner with the preview and rate, then the three slots, and last the selector, tip and
	 * result overlays.
	 */
	private void drawEnhance(CanvasGraphics gfx) {
		MainCanvas.drawDialogAtPosition(gfx, "装备强化", "强化", "返回");
		Role role = GameEngine.getHero();
		drawBackground(gfx);

		gfx.setColor(0x000000);
		int textY = Tools.drawWrappedLines(gfx, "强化成功后，等级提升强度提高，失败等级降低。成功概率与炼化石品质和数量有关。", titleX, titleY, panelWidth, 0, Tools.cellSize);
		int panelX = titleX;
		int panelY = titleY;
		MainCanvas.drawGridRows(gfx, 0xe3b869, textY, panelX, titleOffsetY + panelY, panelWidth, Tools.cellSize);

		short left = Tools.cardHeight;
		short top = Tools.cardX;
		gui.drawInfoBanner(gfx, left, top, "强化数值", 20);

		int rowY = top + Tools.cellSize + Tools.lineSpacing;
		gfx.setColor(0);
		String label = "强化后:";
		gfx.drawString("强化后:", left, rowY, 20);

		int valueY = rowY + Tools.cellSize;
		// With a target in slot 0, types below 6 are labelled "伤害" and others "防御"; for example
		// type 2 with values 120 and 135 gives "伤害120->135". With slot 0 empty, the plain "强化后:"
		// label is drawn again.
		if (slotItems[0] >= 0) {
			Item item = role.getPackItem(slotItems[0]);
			if (item != null) {
				String text = item.type < 6 ? "伤害" : "防御";
				label = text + Integer.toString(oldValue) + "->" + Integer.toString(newValue);
			}
		}
		gfx.drawString(label, left, valueY, 20);
		gfx.drawString("成功率:" + successRate, left, valueY + Tools.cellSize, 20);

		int slotXPos = slotX;
		int slotYPos = slotY;
		for (int slot = 0; slot < 3; slot++) {
			ItemGrid.drawFlag(gfx, slotXPos, slotYPos);
			if (slot == selectedSlot) {
				ItemGrid.drawSelectedFrame(gfx, slotXPos, slotYPos);
			}

			Item item = null;
			if (slotItems[slot] >= 0) {
				item = role.getPackItem(slotItems[slot]);
			}

			// Loads the template and icon on first draw and caches them on the Item, so later
			// frames skip the lookups.
			if (item != null) {
				if (item.image == null) {
					if (item.template == null) {
						item.template = ItemManager.getInstance().getItem(item.getItemId());
					}
					item.image = ImageManager.getInstance().getById(item.template.posY);
				}
				if (item.image != null) {
					gfx.drawImage(item.image, ItemGrid.iconOffsetX + slotXPos, ItemGrid.iconOffsetY + slotYPos, 20);
				}
				if (slotCounts[slot] > 1) {
					GameEngine.drawTinyNumber(gfx, 0, ItemGrid.countOffsetX + slotXPos, slotYPos + 1, slotCounts[slot]);
				}

				// Templates above level 9, except level 22, show the name, with item level and "级"
				// in front for type 611. Others show the enhance level, so enhanceLevel 3 gives
				// "+3" followed by the name.
				String text = item.template.level > 9 && item.template.level != 22
						? (item.type == 611 ? new StringBuilder(String.valueOf(item.level)).append("级").append(item.template.name).toString()
						: item.template.name)
						: "+" + item.enhanceLevel + item.template.name;
				gfx.setColor(0);
				gfx.drawString(text, slotXPos + 72, slotYPos + 21, 20);
			} else if (slot == 2) {
				gfx.setColor(0);
				gfx.drawString("添加炼化石", slotXPos + 72, slotYPos + 21, 20);
			}
			slotYPos += slotSpacing;
		}

		if (stage == 1) {
			subPanel.render(gfx);
		}

		// A nonzero rate of 50 or less raises the tip once while guide flag 10 is set; tipShown
		// holds it back until the update clears it.
		if (successRate != 0 && successRate <= 50 && !tipShown && GameEngine.getHero().guideFlags[10]) {
			tipShown = true;
			Tools.handleMessage("您当前的强化成功率较低，使用[c1]炼化石[c0]能够提升成功几率");
		}

		if (showResult) {
			drawPending(gfx);
		}
	}

	/**
	 * Mode 2 has no behaviour: update returns false and drawEmpty draws nothing.
	 */
	private boolean isFinished() {
		return false;
	}

	private void drawEmpty(CanvasGraphics gfx) {
	}

	/**
	 * Update for mode 3, with two slots. Either flag 131072 or flag 65536 sends slots 0 and 1
	 * through sendPairSixtySix. It returns true only for flag 262144.
	 */
	private boolean updateFilter() {
		boolean consumed = false;
		if (stage == 0) {
			if (showResult) {
				ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
				if (result.type == 2 || result.type == 1) {
					showResult = false;
				}
			} else if (gui.hasFlag(4096)) {
				if (selectedSlot > 0) {
					selectedSlot--;
				}
			} else if (gui.hasFlag(32768)) {
				if (selectedSlot < 1) {
					selectedSlot++;
				}
			} else if (!gui.hasFlag(131072) && !gui.hasFlag(65536)) {
				if (gui.hasFlag(262144)) {
					consumed = true;
				}
			} else {
				gui.sendPairSixtySix(slotItems[0], slotItems[1]);
			}
		} else if (stage == 1 && subPanel.update()) {
			int itemIndex = subPanel.getPendingSlot();
			if (itemIndex >= 0 && GameEngine.getHero().getPackItem(itemIndex) != null) {
				slotItems[selectedSlot] = (byte) itemIndex;
				slotCounts[selectedSlot] = (byte) subPanel.getUseCount();
			}
			stage = 0;
		}
		return consumed;
	}

	/**
	 * Draw for mode 3. slot 0 must hold a pack item, since its quality is read with no null check:
	 * quality 1 picks the first description, and any other value picks the reroll text.
	 */
	private void drawEquipAttr(CanvasGraphics gfx) {
		MainCanvas.drawDialogAtPosition(gfx, "制作绿装", "制作", "返回");
		drawBackground(gfx);
		Role role = GameEngine.getHero();
		Item item = role.getPackItem(slotItems[0]);
		String text = item.quality == 1 ? "消耗1颗绿水晶。将蓝色装备改造成绿色装备，随机添加1-3条绿色属性。"
				: "消耗1颗绿水晶。消去所有绿属性并重新生成1~3条绿属性。";
		gfx.setColor(0);
		int textY = Tools.drawWrappedLines(gfx, text, titleX, titleY, panelWidth, 0, Tools.cellSize);
		int panelX = titleX;
		int panelY = titleY;
		MainCanvas.drawGridRows(gfx, 0xe3b869, textY, panelX, titleOffsetY + panelY, panelWidth, Tools.cellSize);

		short left = Tools.cardHeight;
		short top = Tools.cardX;
		gui.drawInfoBanner(gfx, left, top, "装备属性", 20);

		int rowY = top + Tools.cellSize + Tools.lineSpacing;
		gfx.setColor(0);
		// Only attributes whose ids pass isInPrimaryIds are listed, in green, one cellSize apart;
		// the rest are skipped.
		if (item.hasAttributes()) {
			for (int i = 0; i < item.attributeCount; i++) {
				if (GameConstants.isInPrimaryIds(item.attributes[i].attrId)) {
					gfx.setColorRgb(0, 192, 18);
					// Attribute ids are 1-based indices into effectNames, so id 1 reads entry 0.
					gfx.drawString(new StringBuilder(String.valueOf(GameConstants.effectNames[item.attributes[i].attrId - 1]))
							.append(":").append(item.attributes[i].attrValue).toString(), left, rowY, 20);
					rowY += Tools.cellSize;
				}
			}
		}

		int slotXPos = slotX;
		int slotYPos = slotY;
		// Only two slots are drawn in this mode, and no placeholder text is shown for an empty
		// one.
		for (int i = 0; i < 2; i++) {
			ItemGrid.drawFlag(gfx, slotXPos, slotYPos);
			if (i == selectedSlot) {
				ItemGrid.drawSelectedFrame(gfx, slotXPos, slotYPos);
			}
			Item other = null;
			if (slotItems[i] >= 0) {
				other = role.getPackItem(slotItems[i]);
			}
			if (other != null) {
				if (other.image == null) {
					if (other.template == null) {
						other.template = ItemManager.getInstance().getItem(other.getItemId());
					}
					other.image = ImageManager.getInstance().getById(other.template.posY);
				}
				if (other.image != null) {
					gfx.drawImage(other.image, ItemGrid.iconOffsetX + slotXPos, ItemGrid.iconOffsetY + slotYPos, 20);
				}
				if (slotCounts[i] > 1) {
					GameEngine.drawTinyNumber(gfx, 0, ItemGrid.countOffsetX + slotXPos, slotYPos + 1, slotCounts[i]);
				}
				String label = other.template.level > 9 && other.template.level != 22
						? (other.type == 611 ? new StringBuilder(String.valueOf(other.level)).append("级").append(other.template.name).toString()
						: other.template.name)
						: "+" + other.enhanceLevel + other.template.name;
				gfx.setColor(0);
				gfx.drawString(label, slotXPos + 72, slotYPos + 21, 20);
			}
			slotYPos += slotSpacing;
		}

		if (stage == 1) {
			subPanel.render(gfx);
		}

		if (showResult) {
			drawPending(gfx);
		}
	}

	/**
	 * Update for mode 4. Stage 0 waits on the attribute dialog: a choice (type 2) stores attrIndex
	 * and opens the main view, and a cancel (type 1) returns true. The main view then works like
	 * mode 1, except that it sends through sendSettings with attrIndex included.
	 */
	private boolean updateAttrState() {
		boolean consumed = true;
		if (stage == 0) {
			ClickResult result = attrDialog.resolveKey(MainCanvas.getInstance().heroState);
			if (result.type == 2) {
				attrIndex = result.value;
				stage = 1;
			} else if (result.type == 1) {
				return consumed;
			}
		} else if (stage == 1) {
			if (showResult) {
				ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
				if (result.type == 2 || result.type == 1) {
					showResult = false;
				}
			} else {
				int hit = 0;
				for (int slot = 0; slot < 3; slot++) {
					if (gui.hitTest(slotX, slotY + slotSpacing * slot, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
						if (selectedSlot != slot) {
							selectedSlot = slot;
						} else {
							hit = 1;
						}
					}
				}
				if (gui.hasFlag(4096)) {
					if (selectedSlot > 0) {
						selectedSlot--;
					}
				} else if (gui.hasFlag(32768)) {
					if (selectedSlot < 2) {
						selectedSlot++;
					}
				} else if (gui.hasFlag(131072)) {
					gui.sendSettings(slotItems[0], attrIndex, slotItems[1], slotItems[2], slotCounts[2]);
				} else if (hit == 0 && !gui.hasFlag(65536)) {
					if (gui.hasFlag(262144)) {
						return consumed;
					}
				} else {
					if (selectedSlot == 2) {
						subPanel = new ItemSelector(gui, 1);
						stage = 2;
					}
				}
			}
		} else if (stage == 2 && subPanel.update()) {
			int itemIndex = subPanel.getPendingSlot();
			if (itemIndex >= 0 && GameEngine.getHero().getPackItem(itemIndex) != null) {
				slotItems[selectedSlot] = (byte) itemIndex;
				slotCounts[selectedSlot] = (byte) subPanel.getUseCount();
			}
			stage = 1;
		}
		// Any path that does not return early ends here with false.
		return false;
	}

	/**
	 * Draws the hole dialog that mode 7 uses in stage 0.
	 */
	private void drawPetPanel(CanvasGraphics gfx) {
		attrDialog.drawDialog(gfx);
	}

	/**
	 * Update for mode 7. A pending result is handled before any stage logic. Stage 0 picks a hole,
	 * stage 2 is the two-slot main view, and stage 1 runs the selector. It returns true on dialog
	 * cancel, after sending the request, or on flag 262144.
	 */
	private boolean updatePetSelect() {
		boolean consumed = true;
		if (showResult) {
			ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
			if (result.type == 2 || result.type == 1) {
				showResult = false;
			}
		} else if (stage == 2) {
			int hit = 0;
			// The loop stops at the first slot that passes the hit test, so at most one slot
			// reacts to a tap.
			for (int slot = 0; slot < 2; slot++) {
				if (gui.hitTest(slotX, slotY + slotSpacing * slot, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
					if (selectedSlot != slot) {
						selectedSlot = slot;
					} else {
						hit = 1;
					}
					break;
				}
			}
			if (gui.hasFlag(4096)) {
				if (selectedSlot > 0) {
					selectedSlot--;
				}
			} else if (gui.hasFlag(32768)) {
				if (selectedSlot < 1) {
					selectedSlot++;
				}
			} else if (hit != 0 || gui.hasFlag(65536)) {
				if (selectedSlot == 1) {
					subPanel = new ItemSelector(gui, 1);
					stage = 1;
				}
			} else if (gui.hasFlag(131072)) {
				// Slot 1 must hold a stone; otherwise a prompt is shown and nothing is sent.
				if (slotItems[1] != -1) {
					Item item = GameEngine.getHero().getPackItem(slotItems[0]);
					// convert the hole index into the per-kind slot number the server expects
					int n;
					// With 3 base and 2 bonus holes, holes 0 to 2 map to 0 to 2, holes 3 and 4 map
					// to 3 and 4, and hole 5 maps to 6, so the three groups start at 0, 3 and 6.
					if (selectedPetSlot >= item.baseAttrCount + item.bonusAttrCount) {
						n = selectedPetSlot - (item.baseAttrCount + item.bonusAttrCount) + 6;
					} else if (selectedPetSlot >= item.baseAttrCount) {
						n = selectedPetSlot - item.baseAttrCount + 3;
					} else {
						n = selectedPetSlot;
					}
					Tools.logDebug("equip will req pet setting,  n = " + n);
					gui.sendTripleOption(slotItems[0], n, slotItems[1]);
					return consumed;
				} else {
					MessageDialog.getInstance().showMessage("请选择一颗拆分石。");
					showResult = true;
				}
			} else if (gui.hasFlag(262144)) {
				return consumed;
			}
		} else if (stage == 1) {
			if (subPanel.update()) {
				Role role = GameEngine.getHero();
				int itemIndex = subPanel.getPendingSlot();
				if (itemIndex >= 0) {
					// The pick must also fall below packageSlots plus (packageLevel + 2) * 18; for
					// example packageLevel 1 and packageSlots 10 give a bound of 64.
					int limit = (role.packageLevel + 2) * 18;
					if (itemIndex < role.packageSlots + limit && GameEngine.getHero().getPackItem(itemIndex) != null) {
						slotItems[selectedSlot] = (byte) itemIndex;
						slotCounts[selectedSlot] = (byte) subPanel.getUseCount();
					}
				}
				stage = 2;
			}
		} else if (stage == 0) {
			Item item = GameEngine.getHero().getPackItem(slotItems[0]);
			ClickResult result = attrDialog.resolveKey(MainCanvas.getInstance().heroState);
			if (result.type == 2) {
				// attrId 0 marks an empty hole, which is the only kind that can be chosen; picking
				// a filled hole shows a message and stays in stage 0.
				if (item.attributes[result.value].attrId != 0) {
					showResult = true;
					MessageDialog.getInstance().showMessage("请选择一个未镶嵌的孔来镶嵌。");
				} else {
					selectedPetSlot = result.value;
					Tools.logDebug("equip hand pet setting,  asel = " + selectedPetSlot);
					stage = 2;
				}
			} else if (result.type == 1) {
				return consumed;
			}
		}
		return false;
	}

	/**
	 * Draws the attribute dialog that modes 4 and 6 show in their stage 0.
	 */
	private void drawDialog(CanvasGraphics gfx) {
		attrDialog.drawDialog(gfx);
	}

	/**
	 * Update for mode 5. It has the same flow as updateFilter but sends slots 0 and 1 through
	 * sendPairSeventyOne.
	 */
	private boolean updateSlotSelect() {
		boolean consumed = false;
		if (stage == 0) {
			if (showResult) {
				ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
				if (result.type == 2 || result.type == 1) {
					showResult = false;
				}
			} else if (gui.hasFlag(4096)) {
				if (selectedSlot > 0) {
					selectedSlot--;
				}
			} else if (gui.hasFlag(32768)) {
				if (selectedSlot < 1) {
					selectedSlot++;
				}
			} else if (!gui.hasFlag(131072) && !gui.hasFlag(65536)) {
				if (gui.hasFlag(262144)) {
					consumed = true;
				}
			} else {
				gui.sendPairSeventyOne(slotItems[0], slotItems[1]);
			}
		} else if (stage == 1 && subPanel.update()) {
			int itemIndex = subPanel.getPendingSlot();
			if (itemIndex >= 0 && GameEngine.getHero().getPackItem(itemIndex) != null) {
				slotItems[selectedSlot] = (byte) itemIndex;
				slotCounts[selectedSlot] = (byte) subPanel.getUseCount();
			}
			stage = 0;
		}
		return consumed;
	}

	/**
	 * Draw for mode 4. It shows the chosen attribute: a regular attribute in green when primary
	 * and blue otherwise, and an extra attribute in 0x9400d3. For example, with attributeCount 3,
	 * attrIndex 4 reads extraAttributes[1].
	 */
	private void drawUpgrade(CanvasGraphics gfx) {
		MainCanvas.drawDialogAtPosition(gfx, "装备升华", "升华", "返回");
		drawBackground(gfx);
		Role role = GameEngine.getHero();
		gfx.setColor(0);
		int textY = Tools.drawWrappedLines(gfx, "需消耗1颗圣水晶，对选定属性强度进行修正。炼化石可提升雕琢品质，品质越高，强度提升越明显。", titleX, titleY, panelWidth, 0, Tools.cellSize);
		int panelX = titleX;
		int panelY = titleY;
		MainCanvas.drawGridRows(gfx, 0xe3b869, textY, panelX, titleOffsetY + panelY, panelWidth, Tools.cellSize);

		short left = Tools.cardHeight;
		short top = Tools.cardX;
		gui.drawInfoBanner(gfx, left, top, "装备属性", 20);

		int rowY = top + Tools.cellSize + Tools.lineSpacing;
		gfx.setColor(0);
		if (attrIndex >= 0) {
			Item item = role.getPackItem(slotItems[0]);
			if (attrIndex < item.attributeCount) {
				if (GameConstants.isInPrimaryIds(item.attributes[attrIndex].attrId)) {
					gfx.setColorRgb(0, 192, 18);
				} else {
					gfx.setColorRgb(0, 0, 255);
				}
				String label = GameConstants.effectNames[item.attributes[attrIndex].attrId - 1] + "+" + item.attributes[attrIndex].attrValue;
				gfx.drawString(label, left, rowY, 20);
			} else {
				gfx.setColor(0x9400d3);
				String label = GameConstants.effectNames[item.extraAttributes[attrIndex - item.attributeCount].attrId - 1] + "+" + item.extraAttributes[attrIndex - item.attributeCount].attrValue;
				gfx.drawString(label, left, rowY, 20);
			}
		}

		int slotXPos = slotX;
		int slotYPos = slotY;
		for (int i = 0; i < 3; i++) {
			ItemGrid.drawFlag(gfx, slotXPos, slotYPos);
			if (i == selectedSlot) {
				ItemGrid.drawSelectedFrame(gfx, slotXPos, slotYPos);
			}
			Item item = null;
			if (slotItems[i] >= 0) {
				item = role.getPackItem(slotItems[i]);
			}
			if (item != null) {
				if (item.image == null) {
					if (item.template == null) {
						item.template = ItemManager.getInstance().getItem(item.getItemId());
					}
					item.image = ImageManager.getInstance().getById(item.template.posY);
				}
				if (item.image != null) {
					gfx.drawImage(item.image, ItemGrid.iconOffsetX + slotXPos, ItemGrid.iconOffsetY + slotYPos, 20);
				}
				if (slotCounts[i] > 1) {
					GameEngine.drawTinyNumber(gfx, 0, ItemGrid.countOffsetX + slotXPos, slotYPos + 1, slotCounts[i]);
				}
				// This label rule shows the plain name for any template above level 9, with no
				// special case for level 22 or type 611.
				String label = item.template.level > 9 ? item.template.name : ("+" + item.enhanceLevel + item.template.name);
				gfx.setColor(0);
				gfx.drawString(label, slotXPos + 72, slotYPos + 21, 20);
			} else if (i == 2) {
				gfx.setColor(0);
				gfx.drawString("添加炼化石", slotXPos + 72, slotYPos + 21, 20);
			}
			slotYPos += slotSpacing;
		}

		// The option dialog covers the panel while stage is 0. In stage 2 the selector is drawn
		// instead of the result dialog.
		if (stage == 0) {
			drawDialog(gfx);
		}
		if (stage == 2) {
			subPanel.render(gfx);
		} else if (showResult) {
			drawPending(gfx);
		}
	}

	/**
	 * Update for mode 6. It has the same stage flow as updateAttrState, but confirm sends through
	 * sendPetAction.
	 */
	private boolean updateUpgrade() {
		boolean consumed = true;
		if (stage == 0) {
			ClickResult result = attrDialog.resolveKey(MainCanvas.getInstance().heroState);
			if (result.type == 2) {
				attrIndex = result.value;
				stage = 1;
			} else if (result.type == 1) {
				return consumed;
			}
		} else if (stage == 1) {
			if (showResult) {
				ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
				if (result.type == 2 || result.type == 1) {
					showResult = false;
				}
			} else {
				int hit = 0;
				for (int slot = 0; slot < 3; slot++) {
					if (gui.hitTest(slotX, slotY + slotSpacing * slot, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
						if (selectedSlot != slot) {
							selectedSlot = slot;
						} else {
							hit = 1;
						}
					}
				}
				if (gui.hasFlag(4096)) {
					if (selectedSlot > 0) {
						selectedSlot--;
					}
				} else if (gui.hasFlag(32768)) {
					if (selectedSlot < 2) {
						selectedSlot++;
					}
				} else if (gui.hasFlag(131072)) {
					gui.sendPetAction(slotItems[0], attrIndex, slotItems[1], slotItems[2], slotCounts[2]);
				} else if (hit == 0 && !gui.hasFlag(65536)) {
					if (gui.hasFlag(262144)) {
						return consumed;
					}
				} else {
					if (selectedSlot == 2) {
						subPanel = new ItemSelector(gui, 1);
						stage = 2;
					}
				}
			}
		} else if (stage == 2 && subPanel.update()) {
			int itemIndex = subPanel.getPendingSlot();
			if (itemIndex >= 0 && GameEngine.getHero().getPackItem(itemIndex) != null) {
				slotItems[selectedSlot] = (byte) itemIndex;
				slotCounts[selectedSlot] = (byte) subPanel.getUseCount();
			}
			stage = 1;
		}
		return false;
	}

	/**
	 * Draw for mode 5. It lists the primary attributes of slot 0 over a grid sized by its
	 * attributeCount, then draws two slots whose attributes are requested if not yet loaded.
	 */
	private void drawCarve(CanvasGraphics gfx) {
		MainCanvas.drawDialogAtPosition(gfx, "饰品镶嵌", "雕琢", "返回");
		drawBackground(gfx);
		Role role = GameEngine.getHero();
		gfx.setColor(0);
		int textY = Tools.drawWrappedLines(gfx, "请放入一件蓝色或者绿色饰品和一个女娲石，镶嵌成功后，得到绿色属性，原有绿属性将重新生成。", titleX, titleY, panelWidth, 0, Tools.cellSize);
		int panelX = titleX;
		int panelY = titleY;
		MainCanvas.drawGridRows(gfx, 0xe3b869, textY, panelX, titleOffsetY + panelY, panelWidth, Tools.cellSize);

		short left = Tools.cardHeight;
		short top = Tools.cardX;
		gui.drawInfoBanner(gfx, left, top, "饰品属性", 20);

		int rowY = top + Tools.cellSize + Tools.lineSpacing;
		gfx.setColor(0);
		Item item = role.getPackItem(slotItems[0]);
		if (item != null) {
			MainCanvas.drawGridRows(gfx, 0xe3b869, item.attributeCount, left, 117, 150, Tools.cellSize);
			gfx.setColorRgb(0, 192, 18);
			for (int i = 0; i < item.attributeCount; i++) {
				if (GameConstants.isInPrimaryIds(item.attributes[i].attrId)) {
					gfx.drawString(new StringBuilder(String.valueOf(GameConstants.effectNames[item.attributes[i].attrId - 1]))
							.append(":").append(item.attributes[i].attrValue).toString(), left, rowY, 20);
					rowY += Tools.cellSize;
				}
			}
		}

		int slotXPos = slotX;
		int slotYPos = slotY;
		for (int i = 0; i < 2; i++) {
			ItemGrid.drawFlag(gfx, slotXPos, slotYPos);
			if (i == selectedSlot) {
				ItemGrid.drawSelectedFrame(gfx, slotXPos, slotYPos);
			}
			Item other = null;
			if (slotItems[i] >= 0) {
				other = role.getPackItem(slotItems[i]);
			}
			if (other != null) {
				if (other.image == null) {
					if (other.template == null) {
						other.template = ItemManager.getInstance().getItem(other.getItemId());
					}
					other.image = ImageManager.getInstance().getById(other.template.posY);
				}
				if (other.image != null) {
					gfx.drawImage(other.image, ItemGrid.iconOffsetX + slotXPos, ItemGrid.iconOffsetY + slotYPos, 20);
				}
				String label;
				// An item whose attributes are not loaded yet triggers a request from the draw
				// pass. Setting loaded then keeps the request from repeating, and only the plain
				// name is shown meanwhile.
				if (!other.hasAttributes() && !other.isInfoReady()) {
					gui.sendByteOneInt16(slotItems[i]);
					other.loaded = true;
					label = other.template.name;
				} else {
					label = other.template.level > 9 ? other.template.name : ("+" + other.enhanceLevel + other.template.name);
				}
				gfx.setColor(0);
				gfx.drawString(label, slotXPos + 72, slotYPos + 21, 20);
			}
			slotYPos += slotSpacing;
		}

		if (stage == 1) {
			subPanel.render(gfx);
		}
		if (showResult) {
			drawPending(gfx);
		}
	}

	/**
	 * Draw for mode 7. It shows the hint for the chosen hole and the two slots: the target and the
	 * stone, whose first attribute serves as its label.
	 */
	private void drawPetEnhance(CanvasGraphics gfx) {
		MainCanvas.drawDialogAtPosition(gfx, "宠铠镶嵌", "镶嵌", "返回");
		Role role = GameEngine.getHero();
		drawBackground(gfx);
		gfx.setColor(0);
		String label = "可在指定部位镶嵌一颗拆分石。其中蓝色为海蓝宝，绿色为祖母绿，白色为月光石。";
		int textY = Tools.drawWrappedLines(gfx, label, titleX, titleY, panelWidth, 0, Tools.cellSize);
		MainCanvas.drawGridRows(gfx, 0xe3b869, textY, titleX, titleY + titleOffsetY, panelWidth, Tools.cellSize);

		short left = Tools.cardHeight;
		short top = Tools.cardX;
		gui.drawInfoBanner(gfx, left, top, "宠铠属性", 20);

		int rowY = top + Tools.cellSize + Tools.lineSpacing;
		gfx.setColor(0);
		if (attrIndex >= 0) {
			Item item = role.getPackItem(slotItems[0]);
			// The hint names the stone for the hole's group, by whether attrIndex falls below
			// baseAttrCount or below baseAttrCount plus bonusAttrCount. It is shown only for empty
			// holes.
			if (item.attributes[attrIndex].attrId == 0) {
				if (attrIndex < item.baseAttrCount) {
					gfx.drawString("可镶嵌祖母绿", left, rowY, 20);
				} else if (attrIndex < item.baseAttrCount + item.bonusAttrCount) {
					gfx.drawString("可镶嵌海蓝宝", left, rowY, 20);
				} else {
					gfx.drawString("可镶嵌月光石", left, rowY, 20);
				}
			}
		}

		int slotXPos = slotX;
		int slotYPos = slotY;
		label = "可在指定部位镶嵌一颗拆分石。其中蓝色为海蓝宝，绿色为祖母绿，白色为月光石。";
		for (int i = 0; i < 2; i++) {
			ItemGrid.drawFlag(gfx, slotXPos, slotYPos);
			if (i == selectedSlot) {
				ItemGrid.drawSelectedFrame(gfx, slotXPos, slotYPos);
			}
			Item item = null;
			if (slotItems[i] >= 0) {
				item = role.getPackItem(slotItems[i]);
			}
			if (item != null) {
				if (item.image == null) {
					if (item.template == null) {
						item.template = ItemManager.getInstance().getItem(item.getItemId());
					}
					item.image = ImageManager.getInstance().getById(item.template.posY);
				}
				if (item.image != null) {
					gfx.drawImage(item.image, ItemGrid.iconOffsetX + slotXPos, ItemGrid.iconOffsetY + slotYPos, 20);
				}
				// The label comes from the first of these that applies: an attribute request when
				// nothing is loaded, the enhance level and name for type 22, or else the first
				// attribute's name and value.
				if (!item.hasAttributes() && !item.isInfoReady()) {
					gui.sendByteOneInt16(slotItems[i]);
					item.loaded = true;
					label = item.template.name;
				} else if (item.type == 22) {
					gfx.setColor(0);
					label = "+" + item.enhanceLevel + item.template.name;
				} else if (item.attributes[0] != null) {
					if (GameConstants.isInPrimaryIds(item.attributes[0].attrId)) {
						gfx.setColorRgb(0, 192, 18);
					} else {
						gfx.setColorRgb(0, 0, 255);
					}
					label = GameConstants.effectNames[item.attributes[0].attrId - 1] + "+" + item.attributes[0].attrValue;
				}
				gfx.setColor(0);
				gfx.drawString(label, slotXPos + 72, slotYPos + 21, 20);
			}
			slotYPos += slotSpacing;
		}

		// The selector is drawn in stage 1 and the hole dialog in stage 0; stage 2 shows only the
		// panel.
		if (stage == 1) {
			subPanel.render(gfx);
		} else if (stage == 0) {
			drawPetPanel(gfx);
		}

		if (showResult) {
			drawPending(gfx);
		}
	}

	/**
	 * Draw for mode 6. It matches drawUpgrade except that a missing slot 0 item skips the
	 * attribute line, and the slot names have no empty placeholder.
	 */
	private void drawCarveTwo(CanvasGraphics gfx) {
		MainCanvas.drawDialogAtPosition(gfx, "饰品雕琢", "雕琢", "返回");
		drawBackground(gfx);
		Role role = GameEngine.getHero();
		gfx.setColor(0);
		int textY = Tools.drawWrappedLines(gfx, "每雕琢一次消耗1颗圣水晶，并对选定属性的强度进行修正。添加炼化石可提升雕琢品质，炼化石品质越高，强度提升越明显。", titleX, titleY, panelWidth, 0, Tools.cellSize);
		int panelX = titleX;
		int panelY = titleY;
		MainCanvas.drawGridRows(gfx, 0xe3b869, textY, panelX, titleOffsetY + panelY, panelWidth, Tools.cellSize);

		short left = Tools.cardHeight;
		short top = Tools.cardX;
		gui.drawInfoBanner(gfx, left, top, "饰品属性", 20);

		int rowY = top + Tools.cellSize + Tools.lineSpacing;
		gfx.setColor(0);
		if (attrIndex >= 0) {
			Item item = role.getPackItem(slotItems[0]);
			if (item != null) {
				if (attrIndex < item.attributeCount) {
					if (GameConstants.isInPrimaryIds(item.attributes[attrIndex].attrId)) {
						gfx.setColorRgb(0, 192, 18);
					} else {
						gfx.setColorRgb(0, 0, 255);
					}
					String label = GameConstants.effectNames[item.attributes[attrIndex].attrId - 1] + "+" + item.attributes[attrIndex].attrValue;
					gfx.drawString(label, left, rowY, 20);
				} else {
					gfx.setColor(0x9400d3);
					String label = GameConstants.effectNames[item.extraAttributes[attrIndex - item.attributeCount].attrId - 1] + "+" + item.extraAttributes[attrIndex - item.attributeCount].attrValue;
					gfx.drawString(label, left, rowY, 20);
				}
			}
		}

		int slotXPos = slotX;
		int slotYPos = slotY;
		for (int i = 0; i < 3; i++) {
			ItemGrid.drawFlag(gfx, slotXPos, slotYPos);
			if (i == selectedSlot) {
				ItemGrid.drawSelectedFrame(gfx, slotXPos, slotYPos);
			}
			Item item = null;
			if (slotItems[i] >= 0) {
				item = role.getPackItem(slotItems[i]);
			}
			if (item != null) {
				if (item.image == null) {
					if (item.template == null) {
						item.template = ItemManager.getInstance().getItem(item.getItemId());
					}
					item.image = ImageManager.getInstance().getById(item.template.posY);
				}
				if (item.image != null) {
					gfx.drawImage(item.image, ItemGrid.iconOffsetX + slotXPos, ItemGrid.iconOffsetY + slotYPos, 20);
				}
				if (slotCounts[i] > 1) {
					GameEngine.drawTinyNumber(gfx, 0, ItemGrid.countOffsetX + slotXPos, slotYPos + 1, slotCounts[i]);
				}
				String label = item.template.level > 9 ? item.template.name : ("+" + item.enhanceLevel + item.template.name);
				gfx.setColor(0);
				gfx.drawString(label, slotXPos + 72, slotYPos + 21, 20);
			}
			slotYPos += slotSpacing;
		}

		if (stage == 0) {
			drawDialog(gfx);
		}
		if (stage == 2) {
			subPanel.render(gfx);
		} else if (showResult) {
			drawPending(gfx);
		}
	}

	/**
	 * Header of the option list. For modes 4, 6 and 7 it draws the slot 0 icon and its
	 * quality-prefixed name and reserves 40 pixels; for any other mode it reserves 0.
	 */
	@Override
	public int draw2(CanvasGraphics gfx, int x, int y) {
		int height = 0;
		if (craftType == 4 || craftType == 6 || craftType == 7) {
			Item item = GameEngine.getHero().getPackItem(slotItems[0]);
			if (item != null) {
				if (item.image == null) {
					if (item.template == null) {
						item.template = ItemManager.getInstance().getItem(item.getItemId());
					}
					item.image = ImageManager.getInstance().getById(item.template.posY);
				}
				if (item.image != null) {
					gfx.drawImage(item.image, x + 10, y + 5, 20);
				}
				String label = item.getQualityPrefix(gfx);
				gfx.drawString(new StringBuilder(String.valueOf(label)).append(item.template.name).toString(), x + 40, y + 10, 20);
			}
			height = 40;
		}
		return height;
	}

	@Override
	public int drawWith(CanvasGraphics gfx, int index, int x, int y) {
		if (craftType != 4 && craftType != 6) {
			if (craftType == 7) {
				Item item = GameEngine.getHero().getPackItem(slotItems[0]);
				int textX = x + 10;
				if (index < item.baseAttrCount) {
					gfx.setColor(0xff00);
				} else if (index < item.baseAttrCount + item.bonusAttrCount) {
					gfx.setColor(0xff);
				} else {
					gfx.setColor(0x555555);
				}
				if (item.attributes[index].attrId == 0) {
					if (index < item.baseAttrCount) {
						gfx.drawString("可镶嵌祖母绿", textX, y, 20);
					} else if (index < item.baseAttrCount + item.bonusAttrCount) {
						gfx.drawString("可镶嵌海蓝宝", textX, y, 20);
					} else {
						gfx.drawString("可镶嵌月光石", textX, y, 20);
					}
				} else {
					gfx.drawString("已镶嵌：" + GameConstants.effectNames[item.attributes[index].attrId - 1] + "+" + item.attributes[index].attrValue, textX, y, 20);
				}
			}
		} else {
			Item item = GameEngine.getHero().getPackItem(slotItems[0]);
			int textX = x + 10;
			if (item != null) {
				String label;
				if (index < item.attributeCount) {
					if (GameConstants.isInPrimaryIds(item.attributes[index].attrId)) {
						gfx.setColorRgb(0, 192, 18);
					} else {
						gfx.setColorRgb(0, 0, 255);
					}
					label = GameConstants.effectNames[item.attributes[index].attrId - 1] + ":" + item.attributes[index].attrValue;
				} else {
					gfx.setColor(0x9400d3);
					label = GameConstants.effectNames[item.extraAttributes[index - item.attributeCount].attrId - 1] + ":" + item.extraAttributes[index - item.attributeCount].attrValue;
				}
				gfx.drawString(label, textX, y, 20);
			}
		}
		return 0;
	}

	/**
	 * The target always gets count 1. openAttrDialog acts only when craftType is 4, 6 or 7.
	 */
	public void setSlot0(int slot) {
		slotItems[0] = (byte) slot;
		slotCounts[0] = 1;
		openAttrDialog(craftType);
	}

	/**
	 * slot must be 0 to 3, the length of both arrays, and item and count are stored as bytes.
	 */
	public void setSlot(int slot, int item, int count) {
		slotItems[slot] = (byte) item;
		slotCounts[slot] = (byte) count;
	}

	/**
	 * Routes to the draw method for craftType; any other type draws nothing.
	 */
	public void draw(CanvasGraphics gfx) {
		if (craftType == 1) {
			drawEnhance(gfx);
		} else if (craftType == 2) {
			drawEmpty(gfx);
		} else if (craftType == 3) {
			drawEquipAttr(gfx);
		} else if (craftType == 4) {
			drawUpgrade(gfx);
		} else if (craftType == 5) {
			drawCarve(gfx);
		} else if (craftType == 6) {
			drawCarveTwo(gfx);
		} else if (craftType == 7) {
			drawPetEnhance(gfx);
		}
	}

	/**
	 * Reads the rate byte and then the old and new values as shorts, in the order the packet
	 * carries them.
	 */
	public void readData(PacketReader packer) {
		successRate = packer.readByte();
		oldValue = packer.readShort();
		newValue = packer.readShort();
	}

	/**
	 * Routes to the update method for craftType and passes its result through unchanged.
	 */
	public boolean update() {
		if (craftType == 1) {
			return updateEnhanceState();
		}
		if (craftType == 2) {
			return isFinished();
		}
		if (craftType == 3) {
			return updateFilter();
		}
		if (craftType == 4) {
			return updateAttrState();
		}
		if (craftType == 5) {
			return updateSlotSelect();
		}
		if (craftType == 6) {
			return updateUpgrade();
		}
		if (craftType == 7) {
			return updatePetSelect();
		}
		return false;
	}

	/**
	 * Sends slots 0 to 2 with the stone count from slot 2; it is called after a stone is chosen
	 * and after every mode 1 result.
	 */
	public void sendEnhance() {
		gui.sendFourBytes64(slotItems[0], slotItems[1], slotItems[2], slotCounts[2]);
	}

	/**
	 * Draws three tiled frames, a box around the slot column, three rows one slot spacing apart
	 * and seven rows under the info banner. Wide screens shift the large layout by the MainCanvas
	 * offsets.
	 */
	public void drawBackground(CanvasGraphics gfx) {
		if (MainCanvas.layoutMode == 0) {
			if (MainCanvas.isWideScreen) {
				MainCanvas.drawTiledFrame(gfx, Tools.offsetX + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 569, 109);
				MainCanvas.drawTiledFrame(gfx, MainCanvas.offsetX + 584, Tools.rowHeight + MainCanvas.offsetY, 206, Tools.panelWidth);
				MainCanvas.drawTiledFrame(gfx, Tools.offsetX + MainCanvas.offsetX, MainCanvas.offsetY + 174, 569, 240);
				MainCanvas.drawBox(gfx, MainCanvas.offsetX + 18, MainCanvas.offsetY + 182, 69, 218);
				MainCanvas.drawGridRows(gfx, 0xe3b869, 3, MainCanvas.offsetX + 94, MainCanvas.offsetY + 245, 474, 75);
				MainCanvas.drawGridRows(gfx, 0xe3b869, 7, Tools.cardHeight, Tools.cardX + Tools.cellSize, 170, Tools.cellSize);
			} else {
				MainCanvas.drawTiledFrame(gfx, Tools.offsetX, Tools.rowHeight, 569, 109);
				MainCanvas.drawTiledFrame(gfx, 584, Tools.rowHeight, 206, Tools.panelWidth);
				MainCanvas.drawTiledFrame(gfx, Tools.offsetX, 174, 569, 240);
				MainCanvas.drawBox(gfx, 18, 182, 69, 218);
				MainCanvas.drawGridRows(gfx, 0xe3b869, 3, 94, 245, 474, 75);
				MainCanvas.drawGridRows(gfx, 0xe3b869, 7, Tools.cardHeight, Tools.cardX + Tools.cellSize, 170, Tools.cellSize);
			}
		} else if (MainCanvas.layoutMode == 1) {
			MainCanvas.drawTiledFrame(gfx, Tools.offsetX, Tools.rowHeight, 342, 71);
			MainCanvas.drawTiledFrame(gfx, 348, Tools.rowHeight, 128, Tools.panelWidth);
			MainCanvas.drawTiledFrame(gfx, Tools.offsetX, 114, 342, 165);
			MainCanvas.drawBox(gfx, 10, 121, 50, 150);
			MainCanvas.drawGridRows(gfx, 0xe3b869, 3, 68, 165, 272, 50);
			MainCanvas.drawGridRows(gfx, 0xe3b869, 7, Tools.cardHeight, Tools.cardX + Tools.cellSize, 119, Tools.cellSize);
		}
	}

	public void onEnhanceResult(PacketReader packer) {
		// A status of 1 uses the fixed success text. Any other status reads the message string
		// that follows it in the packet.
		String message = packer.readByte() == 1 ? "恭喜您，强化成功了！" : packer.readString();
		MessageDialog.getInstance().showMessage(message);
		showResult = true;
		// Resends the slots so the preview values are refreshed after the attempt, then ends the
		// wait started when the request was sent.
		sendEnhance();
		gui.cancelWait();
	}

	/**
	 * Shows the server's reply and sets showResult, so the active update waits for the message
	 * dialog to be dismissed.
	 */
	public void onBlueCraftResult(PacketReader packer) {
		String message = packer.readByte() == 1 ? "恭喜您，蓝色装备制作成功！" : packer.readString();
		MessageDialog.getInstance().showMessage(message);
		showResult = true;
	}

	/**
	 * A status of 1 gives the fixed success text, and any other status reads the reason string
	 * from the packet.
	 */
	public void onCarveResult(PacketReader packer) {
		String message = packer.readByte() == 1 ? "恭喜您,装备炼化成功！" : packer.readString();
		MessageDialog.getInstance().showMessage(message);
		showResult = true;
	}

	/**
	 * Same handling as the other result callbacks, with the reroll success text.
	 */
	public void onFilterResult(PacketReader packer) {
		String message = packer.readByte() == 1 ? "筛选成功！属性值重新生成。" : packer.readString();
		MessageDialog.getInstance().showMessage(message);
		showResult = true;
	}

	/**
	 * Identical to onFilterResult.
	 */
	public void onFilterResultAlt(PacketReader packer) {
		String message = packer.readByte() == 1 ? "筛选成功！属性值重新生成。" : packer.readString();
		MessageDialog.getInstance().showMessage(message);
		showResult = true;
	}

	/**
	 * Shows the mode 7 result; the status byte decides between the fixed text and a string read
	 * from the packet.
	 */
	public void onPetResult(PacketReader packer) {
		String message = packer.readByte() == 1 ? "镶嵌成功！属性值已附加。" : packer.readString();
		MessageDialog.getInstance().showMessage(message);
		showResult = true;
	}

	/**
	 * Before showing the reply, it clears any of slots 0 to 2 whose pack item no longer exists, so
	 * items used up by the action are drawn as empty slots.
	 */
	public void onCarveDoneResult(PacketReader packer) {
		String message = packer.readByte() == 1 ? "筛选成功！属性值重新生成。" : packer.readString();
		Role role = GameEngine.getHero();
		for (int i = 0; i < 3; i++) {
			if (slotItems[i] >= 0 && role.getPackItem(slotItems[i]) == null) {
				slotItems[i] = -1;
			}
		}
		MessageDialog.getInstance().showMessage(message);
		showResult = true;
	}
}
