package unnamed;

public class BountyScreen implements ListCallback, Paintable, BattleRenderer, SlotDrawer {
	
	@Override
	public int drawWith(CanvasGraphics canvasGraphics, int selectedIndex, int offset, int y) {
		// This draws only when state is 14 with mode 7 or 11 and mode2 3, or when state is 18. The
		// return value is always 0.
		if ((state == 14 && (mode == 7 || mode == 11) && mode2 == 3) || state == 18) {
	        int slotIndex = selectedIndex;
	        int slotLabelX = offset + 10;

	        // The slot list belongs to the item looked up by selectedIds[0], so setSlot must have
	        // filled index 0 before this runs.
	        Item selectedItem = GameEngine.getHero().getRoleById(selectedIds[0]);

	        // The colour tiers are split by firstIndex and ownedCount. Slots before firstIndex are
	        // green, slots in [firstIndex, firstIndex + ownedCount) are blue, and the rest are
	        // grey.
	        if (slotIndex < selectedItem.firstIndex) {
	            canvasGraphics.setColor(0xFF00);
	        } else if (slotIndex < selectedItem.firstIndex + selectedItem.ownedCount) {
	            canvasGraphics.setColor(0xFF);
	        } else {
	            canvasGraphics.setColor(0x555555);
	        }

	        // A slotType of zero or below shows the unset label. Otherwise effectNames is indexed
	        // from zero, so slotType 1 reads entry 0 and effectNames needs at least slotType
	        // entries.
	        String slotText = selectedItem.slots[slotIndex].slotType <= 0
	                ? "未镶嵌"
	                : GameConstants.effectNames[selectedItem.slots[slotIndex].slotType - 1] + ":" + selectedItem.slots[slotIndex].slotFlag;

	        canvasGraphics.drawString(slotText, slotLabelX, y, 20);
	    }
		
		return 0;
	}
	
	// State flags
    private int state;
    private int mode;
    public int mode2;
    public int cursorX;

    private String btnConfirm;

    private int selectedSlot;
    private GameEngine screen;

    // Loaded Items
    private Item[] items;
    private int itemCount;
    
	private int[] selectedIds;
	private int[] selectedCounts;
	
    static int progressValue;
    static int progressMax;

    private Hero[] equipSlots;

    String hint;

    static int gridWidthHint = 171;
    static int gridHeightHint = 70;
    public int flagValue;
    
    @Override
	public void draw(CanvasGraphics g, int index, short x, short y, short extra) {
    	int id = index;
    	
        if (id >= 101 && id <= 106) {
            Role role = GameEngine.getHero();
            int slotIndex = id - 101;

            // Slot 0 is always drawn with the plain flag. Any later slot is highlighted once its
            // index passes role.timeAv, or whenever role.timeAw is zero or below.
            if (slotIndex > 0 && (slotIndex > role.timeAv || role.timeAw <= 0)) {
                ItemGrid.drawHighlight(g, x, y);
            } else {
                ItemGrid.drawFlag(g, x, y);
            }

            if (selectedSlot == id - 101) {
                ItemGrid.drawSelectedFrame(g, x, y);
            }

            if (equipSlots[slotIndex] != null) {
                if (equipSlots[slotIndex].icon == null) {
                    // The head image is loaded only once per hero and then reused from the icon
                    // field.
                    equipSlots[slotIndex].icon = Tools.loadVipImage("/res/head/mhead" + equipSlots[slotIndex].getFaceInfo().getId() + ".png");
                }

                g.drawImage(equipSlots[slotIndex].icon,
                        x + ItemGrid.textOffsetX,
                        y + ItemGrid.textOffsetY,
                        20);
            }

        } else if (id == 107) {
            MainCanvas panel = MainCanvas.getInstance();
            panel.drawSlotBackground(g, x, y, extra, 20);

            // Ids 107 to 134 all read equipSlots[selectedSlot], so selectedSlot has to stay within
            // the bounds of equipSlots.
            Hero hero = equipSlots[selectedSlot];
            if (hero != null) {
                g.drawString(
                    hero.name,
                    x + 6,
                    y + 3,
                    20
                );
            }

        } else if (id == 108) {
            ItemGrid.drawFlag(g, x, y);

            Hero hero = equipSlots[selectedSlot];
            if (hero != null && hero.group != 0) {
                if (hero.moveSet.template == null) {
                    // The template is created once and cached on the move set. The icon is then
                    // re-fetched on every draw while the template reports ready, and until then
                    // nothing is drawn.
                    hero.moveSet.template =
                        screen.getOrCreateTile(hero.moveSet.getTemplateId());
                }
                if (hero.moveSet.template.isReady()) {
                    hero.moveSet.icon =
                        ImageManager.getInstance().getById(hero.moveSet.template.imageId);
                }
                if (hero.moveSet.icon != null) {
                    g.drawImage(hero.moveSet.icon,
                            x + ItemGrid.iconOffsetX,
                            y + ItemGrid.iconOffsetY,
                            20);
                }
            }
            
        } else if (id == 109) {
            Hero hero = equipSlots[selectedSlot];
            if (hero != null && hero.group != 0) {
                g.setColor(0);
                hero.moveSet.draw(g);
                g.drawString(
                        "+" + (int) hero.moveSet.value + " " + hero.moveSet.template.name,
                        x, y, 20 );
            }
        } else if (id >= 111 && id <= 134) {
			Hero hero = equipSlots[selectedSlot];
			if (id >= 111 && id <= 134) {
				MainCanvas panel = MainCanvas.getInstance();
				panel.drawSlotBackground(g, x, y, extra, 20);

				short paddingX = (short) (x + 6);
				short paddingY = (short) (y + 3);

				if (hero != null) {
					switch (id) {
						case 111:
							g.drawString(
								String.valueOf(hero.level),
								paddingX, paddingY,
								20
							);
							break;

						case 112:
							g.drawString(
								String.valueOf(hero.stamina),
								paddingX, paddingY, 20
							);
							break;

						case 113:
							int elementIndex = hero.element;
							// An element of 0 means none. Any other value reads elementNames at
							// element - 1.
							if (elementIndex == 0) {
								g.drawString("无", paddingX, paddingY, 20);
							} else {
								g.drawString(
									GameConstants.elementNames[elementIndex - 1],
									paddingX, paddingY, 20
								);
							}
							break;

						case 114:
							StringBuffer skillInfo = new StringBuffer();
							for (int i = 0; i < hero.getSkillCount(); i++) {
								int skillId = hero.getSkillId(i);
								Skill npc = screen.findNpcById2(skillId);
								if (npc != null) {
									skillInfo.append(npc.label);
									skillInfo.append("(");
									skillInfo.append(hero.getSkillExp(i));
									skillInfo.append(")");
								}
								// The comma is added even when the npc lookup returns null. In
								// that case the entry is skipped but its separator remains, e.g.
								// "A(3),,B(1)".
								if (i != hero.getSkillCount() - 1) {
									skillInfo.append(",");
								}
							}
							g.drawString(skillInfo.toString(), paddingX, paddingY, 20);
							break;

						case 115:
							int gradeIndex = hero.evaluate();
							// gradeNames is indexed with gradeIndex - 1, so evaluate() has to
							// return at least 1 and at most gradeNames.length.
							g.drawString(
									GameConstants.gradeNames[gradeIndex - 1],
									paddingX, paddingY, 20
							);
							break;

						case 116:
							// The ids do not map to points in order: 116, 117, 118, 119 and 120
							// read points 1, 2, 4, 5 and 3. The reordering is easy to break when
							// adding a row.
							int point1 = hero.getPoint(1);
							g.drawString(String.valueOf(point1), paddingX, paddingY, 20);
							break;

						case 117:
							int point2 = hero.getPoint(2);
							g.drawString(String.valueOf(point2),paddingX, paddingY, 20);
							break;

						case 118:
							int point3 = hero.getPoint(4);
							g.drawString(String.valueOf(point3), paddingX, paddingY, 20);
							break;

						case 119:
							int point4 = hero.getPoint(5);
							g.drawString(String.valueOf(point4), paddingX, paddingY, 20);
							break;

						case 120:
							int point5 = hero.getPoint(3);
							g.drawString(String.valueOf(point5), paddingX, paddingY, 20);
							break;

						case 121:
							int pointsLeft = hero.pointsLeft;
							g.drawString(String.valueOf(pointsLeft), paddingX, paddingY, 20);
							break;

						case 127:
							// The bars start 5 left and 2 above the text origin, so they sit at x
							// + 1 and y + 1 rather than x + 6 and y + 3.
							paddingX -= 5;
							paddingY -= 2;
							screen.drawHpBar(g, paddingX, paddingY, extra,
									hero.power, hero.getHp());

							break;

						case 128:
							paddingX -= 5;
							paddingY -= 2;
							screen.drawProgressBar(g, paddingX, paddingY, extra,
									hero.exp, hero.getWeight());
							break;

						case 129:
							paddingX -= 5;
							paddingY -= 2;
							screen.drawExpBar(g, paddingX, paddingY, extra,
									hero.getDefense(), hero.getCooldown());
							break;

						case 130:
							g.drawString(String.valueOf(hero.getSerial()), paddingX, paddingY, 20);
							break;

						case 131:
							g.drawString(String.valueOf(hero.getAgility()), paddingX, paddingY, 20);
							break;

						case 132:
							g.drawString(String.valueOf(hero.getMana()), paddingX, paddingY, 20);
							break;

						case 133:
							g.drawString(String.valueOf(hero.getSpeed()), paddingX, paddingY, 20);
							break;

						case 134:
							g.drawString(String.valueOf(hero.getLuck()), paddingX, paddingY, 20);
							break;

						default:
							break;
					}

					// Ids 122–126 show the entries of points
					if (id >= 122 && id <= 126) {
						g.drawString(String.valueOf(hero.points[id - 122]), paddingX, paddingY, 20);
					}
				}
			}

		}
    }

	public void setSlot(int index, int itemId, int count) {
		// Both values are cast to byte before they are stored, so only the low 8 bits survive as a
		// signed value. For example, an id of 200 is stored as -56.
		this.selectedIds[index] = (byte) itemId;
		this.selectedCounts[index] = (byte) count;
	}
	
	public void showMessage(int type, String msg) {
        if (type == 0) {
            // A type of 0 sends only the fixed request, and msg is ignored. Any other type sends
            // msg.
            screen.sendByteThirteen(0);
        } else {
            screen.sendNamedItem(1, msg);
        }
    }
	
    public void drawPanel(CanvasGraphics g) {
    	MainCanvas.drawDialogAtPosition(g, "资源种植", "确定","返回");

        if (MainCanvas.layoutMode == 0) {
            if (MainCanvas.isWideScreen) {
                // The wide-screen branch shifts each frame by the canvas offsets, and its sizes
                // are the same as the narrow branch.
                MainCanvas.drawTiledFrame( g, Tools.gapSmall + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 566, Tools.panelWidth);
                MainCanvas.drawTiledFrame(g, 580 + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 211, Tools.panelWidth);
                MainCanvas.drawFramedBox(g, 33 + MainCanvas.offsetX, 78 + MainCanvas.offsetY, 517, 280);
            } else {
                MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 566, Tools.panelWidth);
                MainCanvas.drawTiledFrame(g, 580, Tools.rowHeight, 211, Tools.panelWidth);
                MainCanvas.drawFramedBox( g, 33, 78, 517, 280);
            }
        } else if (MainCanvas.layoutMode == 1) {
        	MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 342, Tools.panelWidth);
        	MainCanvas.drawTiledFrame(g, 348, Tools.rowHeight, 128, Tools.panelWidth);
            MainCanvas.drawFramedBox(g, 12, 51, 328, 186);
        }

        int mapX = 38, mapY = 83;
        int dX = 64, dY = 71;
        if (MainCanvas.layoutMode == 0) {
            // The offsets are added only on wide screens in layout 0, which matches the frames
            // drawn above.
            mapX = 38 + (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0);
            mapY = 83 + (MainCanvas.isWideScreen ? MainCanvas.offsetY : 0);
            dX = 64;
            dY = 71;
        } else if (MainCanvas.layoutMode == 1) {
            mapX = 17;
            mapY = 56;
            dX = 40;
            dY = 46;
        }

        int countX = 8;
        int countY = 4;

        for (int i = 0; i < countX; i++) {
            for (int j = 0; j < countY; j++) {
                ItemGrid.drawFlag( g, i * dX + mapX, j * dY + mapY);
            }
        }

        // Items occupy the first four cells of the top row
        int cellX = mapX;

        // Only four cells are filled even though the grid is 8 by 4. Each cell moves right by dX
        // on the top row.
        for (int itemIndex = 0; itemIndex < 4; itemIndex++) {
            if (itemIndex == selectedSlot) {
                ItemGrid.drawSelectedFrame( g, cellX, mapY);
            }

            if (itemIndex < itemCount && items[itemIndex] != null) {
                // The template and icon are resolved lazily and cached on the item. Later frames
                // skip both lookups once the icon is set.
                if (items[itemIndex].icon == null) {
                    if (items[itemIndex].template == null) {
                        items[itemIndex].template = ItemManager.getInstance().getItem(items[itemIndex].getTemplateId());
                    }
                    items[itemIndex].icon = ImageManager.getInstance().getById(items[itemIndex].template.imageId);
                }

                if (items[itemIndex].icon != null) {
                    g.drawImage(items[itemIndex].icon,
                    		ItemGrid.iconOffsetX + cellX,
                            ItemGrid.iconOffsetY + mapY,
                            20);
                }
            }
            cellX += dX;
        }

        short headerX = Tools.cardHeight;
        short headerY = Tools.cardX;
        
        screen.drawInfoBanner(g, headerX, headerY, "物品说明", 20);

        Item item = null;
        // selectedSlot can range over all four cells while fewer items may be loaded. This check
        // keeps items from being indexed past itemCount, and item stays null for empty cells.
        if (selectedSlot < itemCount && itemCount > 0) {
            item = items[selectedSlot];
        }

        int startX = headerX;
        int startY = Tools.cardX + Tools.cellSize;
        
        // The row count is progressValue + 1, so one row is drawn even when progressValue is 0.
        MainCanvas.drawGridRows(g, 0xE3B869,  progressValue + 1, headerX, startY, progressMax, Tools.cellSize);
        
        int textY = startY + Tools.offsetX;

        g.setColor(0);

        if (item == null) {
            // nothing selected
        } else if ((item.flags & 1) != 0) {
            g.drawString(
                    item.template.name,
                    startX,
                    textY,
                    20
            );
            
            g.drawString(
                    "可采集",
                    startX,
                    textY + Tools.cellSize,
                    20
            );
        } else {
            g.drawString(
                    item.template.name,
                    startX,
            		textY,
                    20
            );
            
            // A growth below 100 reads as poor, exactly 100 as normal, and anything above 100 as
            // good.
            g.drawString(
                    "生长：" + (item.growth < 100 ? "差" : (item.growth == 100 ? "普通" : "良好")),
                    startX,
                    textY + Tools.cellSize,
                    20
            );
            g.drawString(
                    "情况：" + describeAttributes(item.flags),
                    startX,
                    textY + Tools.cellSize * 2,
                    20
            );
            g.drawString(
                    "成长率：" + (int) item.growth + "%",
                    startX,
                    textY + Tools.cellSize * 3,
                    20
            );
            // substring(0, 3) requires formatHours to return at least three characters, or it
            // throws. Only the first three characters are shown.
            g.drawString(
                    "采集还剩" + formatHours(item.timeLeft).substring(0, 3) + "小时",
                    startX,
                    textY + Tools.cellSize * 4,
                    20
            );
        }

        // The popup is drawn last so that it covers the panel beneath it.
        if (mode2 == 1) {
            PopupManager.getInstance().draw(g);
        }
    }

	@Override
	public void drawFocusedItemIn(CanvasGraphics canvasGraphics, int i, int x, int y, int width, int height,
			int extra, ListScrollBox scroller) {
	}

	@Override
	public void drawFocusedItem(CanvasGraphics canvasGraphics, int index, int x, int y, int width, int height,
			int extra) {
		// State 33 paints a solid fill, while every other state uses the small frame instead.
		if (state == 33) {
            canvasGraphics.setColor(0xC5B6B8);
            canvasGraphics.fillRect(x, y, width, height);
        } else {
            MainCanvas.drawFrameSmall(canvasGraphics, x, y, width);
        }
	}
}
