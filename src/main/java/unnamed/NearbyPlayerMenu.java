/*
 * Shows the list of nearby players received from the server and, after a player is picked, a popup
 * of actions that each send a request through GameEngine. loadEntries must run first, since it
 * fills the entries and builds the scrolling ButtonGroup that paint and handleInput use. State 0
 * routes input to the list and state 1 to the shared PopupMenu. The chosen action applies to the
 * list row that is still selected, and this class also draws the rows as the list's renderer.
 */
package unnamed;

public class NearbyPlayerMenu implements BattleRenderer {

    /**
     * 0 while the list takes input, 1 while the action popup is open.
     */
    private byte state;

    ButtonGroup menu;

    private GameEngine game;

    /**
     * Provides the titled panel the list sits in, plus the confirm and cancel hover checks used by
     * handleInput.
     */
    MessageDialog session;

    private FriendEntry[] entries;

    private int entryCount;

    /**
     * Row of menuOptions used for the open popup; the dispatch in state 1 relies on it matching
     * the labels that were shown.
     */
    private int menuType;

    /**
     * Row 0 is the full action list, row 1 a short list for entries with flag bit 8, and row 2 the
     * list used on map ids 260 to 266. handleInput maps option positions to actions.
     */
    private final String[][] menuOptions = new String[][] {
            new String[] { "邀请组队", "切磋武功", "战斗PK",
                    "加为好友", "发送信件", "信息查询",
                    "查看店铺", "安全交易", "加黑名单",
                    "观看战斗", "邀请入帮" },
            new String[] { "战斗PK", "信息查询", "观看战斗" },
            new String[] { "邀请组队", "加为好友", "发送信件",
                    "信息查询", "查看店铺", "安全交易",
                    "加黑名单", "观看战斗" } };

    public NearbyPlayerMenu(GameEngine game) {
        Tools.logDebug("ClosePlayer constr!!!");
        this.game = game;
        this.state = 0;
        this.session = new MessageDialog();
    }

    /**
     * menu is null until loadEntries runs, so painting before then fails. The popup is drawn last
     * so that it sits over the list.
     */
    public void paint(CanvasGraphics itemGraphics, int posX, int posY) {
        session.drawDialog(itemGraphics);
        menu.draw(itemGraphics);
        if (this.state == 1) {
            PopupMenu.getInstance().draw(itemGraphics);
        }

    }

    @Override
    public void drawFocusedItemIn(CanvasGraphics dst, int x, int y, int w, int h, int fg, int bg, ButtonGroup listbox) {
    }

    @Override
    public void drawFocusedItem(CanvasGraphics g, int index, int x, int y, int w, int h, int bg) {
        g.setColor(12957368);
        g.fillRect(x, y, w, h);
    }

    /**
     * Rebuilds the player list from a packet read from position 0: an unsigned short count, then
     * per player an int id, a string name and two unsigned shorts.
     */
    public void loadEntries(PacketReader reader) {
        int index = 0;
        reader.setPosition(0);
        this.entries = null;
        this.entryCount = reader.readUnsignedShort();
        this.entries = new FriendEntry[this.entryCount];

        for (; index < this.entryCount; ++index) {
            int id = reader.readInt();
            String name = reader.readString();
            this.entries[index] = new FriendEntry(id, name);
            this.entries[index].flags = reader.readUnsignedShort();
            this.entries[index].value = reader.readUnsignedShort();
        }

        this.session.showOptions("附近玩家", (String[]) null, (String) null, (ListCallback) null);
        // The visible row count is the list height divided by the cell height. The ButtonGroup
        // holds entryCount rows of that height, and its scroll bar is moved to the top of the list
        // area.
        int visibleRows = MessageDialog.listHeight / Tools.cellSize;
        this.menu = new ButtonGroup(MessageDialog.panelX, MessageDialog.titleHeight + MessageDialog.panelY, ScrollBar._size3 - MessageDialog.panelX, Tools.cellSize, visibleRows, this.entryCount, 20);
        this.menu.setRenderer(this);
        this.menu.setScrollable(true);
        this.menu.getScrollBar().setY(MessageDialog.titleHeight + MessageDialog.panelY);
        this.menu.getScrollBar().setHeight(ScrollBar._size5);
    }

    /**
     * Returns true on a list result of type 1, on a type 2 pick outside the entries, or after a
     * popup action was sent. Returns false otherwise, including while the popup is shown.
     */
    public boolean handleInput() {
        if (this.state == 0) {
            int key = MainCanvas.getInstance().heroState;
            // Hovering the dialog's confirm or cancel area replaces the key state with fixed
            // codes, so the list handles those touches as its own keys.
            if (this.session.isConfirmHovered()) {
                key = 65536;
            } else if (this.session.isCancelHovered()) {
                key = 262144;
            }

            ClickResult result = this.menu.handleKey(key);
            if (result.type == 2) {
                int selected = result.value;
                if (this.entryCount > 0 && selected < this.entryCount) {
                    this.state = 1;
                    Role hero = GameEngine.getHero();
                    // Horizontal popup position is activeCount minus 110, halved; with activeCount
                    // 320 that is 105.
                    int popupX = GameConstants.activeCount - 110 >> 1;
                    this.menuType = 0;
                    // Flag bit 8 wins over the map check, so such an entry always gets the
                    // three-option row.
                    if ((this.entries[selected].flags & 8) != 0) {
                        this.menuType = 1;
                    } else if (this.game.currentMission.isMapIdInRange(260, 266)) {
                        this.menuType = 2;
                    }

                    int optionCount = this.menuOptions[this.menuType].length;
                    if (this.menuType == 0) {
                        // Drops the last option of row 0 when the hero has no role id or a guild
                        // rank of 6 or more; the loop below then copies one fewer label.
                        if (!hero.hasRoleId() || hero.getGuildRank() >= 6) {
                            --optionCount;
                        }
                    }

                    String[] options = new String[optionCount];

                    for (int i = 0; i < optionCount; ++i) {
                        // The first label is swapped for the join label when the entry has flag
                        // bit 2, except in row 1, where position 0 keeps its own label.
                        if (i == 0 && this.menuType != 1) {
                            if ((this.entries[selected].flags & 2) == 2) {
                                options[i] = "加入队伍";
                            } else {
                                options[i] = "邀请组队";
                            }
                        } else {
                            options[i] = this.menuOptions[this.menuType][i];
                        }
                    }

                    PopupMenu.getInstance().show(popupX, 30, options, true);
                    return false;
                }

                return true;
            }

            if (result.type == 1) {
                return true;
            }
        } else if (this.state == 1) {
            ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().keyState);
            if (result.type == 2) {
                TouchKeyView.touchY = -1000;
                int option = result.value;
                // The popup result does not carry the row, so the target is read back from the
                // list's current selection.
                int target = this.menu.getSelectedIndex();
                if (this.menuType == 0) {
                    // Sends sendIntValue5 for entries with flag bit 2 and sendIntValue2 otherwise,
                    // matching the label chosen when the popup opened.
                    if (option == 0) {
                        if ((this.entries[target].flags & 2) == 2) {
                            this.game.sendIntValue5(this.entries[target].id);
                        } else {
                            this.game.sendIntValue2(this.entries[target].id);
                        }
                    } else if (option == 1) {
                        this.game.sendSwitchCommand(1, this.entries[target].id);
                    } else if (option == 2) {
                        this.game.sendOptionThirtyTwo(this.entries[target].id);
                    } else if (option == 3) {
                        this.game.sendIntValue43(this.entries[target].id);
                    } else if (option == 4) {
                        this.game.sendNamed(this.entries[target].id, this.entries[target].name);
                    } else if (option == 5) {
                        this.game.sendCommandTwenty(0, this.entries[target].id);
                    } else if (option == 6) {
                        this.game.sendInt50(this.entries[target].id);
                    } else if (option == 7) {
                        this.game.sendIntValue53(this.entries[target].id);
                    } else if (option == 8) {
                        this.game.sendInt122(this.entries[target].id);
                    } else if (option == 9) {
                        this.game.watchBattle(this.entries[target].id);
                    } else if (option == 10) {
                        this.game.promoteGeneral(this.entries[target].id);
                    }
                } else if (this.menuType == 1) {
                    if (option == 0) {
                        this.game.sendOptionThirtyTwo(this.entries[target].id);
                    } else if (option == 1) {
                        this.game.sendCommandTwenty(0, this.entries[target].id);
                    } else if (option == 2) {
                        this.game.watchBattle(this.entries[target].id);
                    }
                } else if (this.menuType == 2) {
                    if (option == 0) {
                        if ((this.entries[target].flags & 2) == 2) {
                            this.game.sendIntValue5(this.entries[target].id);
                        } else {
                            this.game.sendIntValue2(this.entries[target].id);
                        }
                    } else if (option == 1) {
                        this.game.sendIntValue43(this.entries[target].id);
                    } else if (option == 2) {
                        this.game.sendNamed(this.entries[target].id, this.entries[target].name);
                    } else if (option == 3) {
                        this.game.sendCommandTwenty(0, this.entries[target].id);
                    } else if (option == 4) {
                        this.game.sendInt50(this.entries[target].id);
                    } else if (option == 5) {
                        this.game.sendIntValue53(this.entries[target].id);
                    } else if (option == 6) {
                        this.game.sendInt122(this.entries[target].id);
                    } else if (option == 7) {
                        this.game.watchBattle(this.entries[target].id);
                    }
                }

                return true;
            }

            // Closing the popup without a choice returns to the list state and keeps the menu
            // open.
            if (result.type == 1) {
                TouchKeyView.touchY = -1000;
                this.state = 0;
            }
        }

        return false;
    }

    @Override
    public ClickResult pollEvent() {
        return null;
    }

    @Override
    public void drawItem(CanvasGraphics dst, int x, int y, int w, int h, int fg, int bg) {
    }

    @Override
    public void drawItemIn(CanvasGraphics g, int index, int x, int y, int w, int h, int bg, ButtonGroup listbox) {
        g.setColor(0);
        if (listbox != null) {
            // Highlighted rows draw their name in red instead of black.
            if (listbox.isHighlighted(index)) {
                g.setColor(16711680);
            }
        }

        // Flag bit 2 shows the icon at the top of actionImage and wins over bit 1, which shows the
        // icon 12 pixels lower; entries with neither flag get no icon.
        if ((this.entries[index].flags & 2) == 2) {
            Tools.drawImageRegion(g, this.game.actionImage, 0, 0, 12, 12, x + 20, y + Tools.offsetX);
        } else if ((this.entries[index].flags & 1) == 1) {
            Tools.drawImageRegion(g, this.game.actionImage, 0, 12, 12, 12, x + 20, y + Tools.offsetX);
        }

        g.drawString(this.entries[index].name, x + 42, Tools.offsetX + y, 20);
        // layoutMode picks the value column: 400 pixels in for mode 0, 200 for mode 1, and none
        // for any other mode.
        if (MainCanvas.layoutMode == 0) {
            Tools.drawImageRegion(g, GameEngine.canvas, 70, 38, 15, 10, x + 400, y + 10);
            GameEngine.drawTinyNumber(g, 0, x + 400 + 20, y + 10, this.entries[index].value);
        } else if (MainCanvas.layoutMode == 1) {
            Tools.drawImageRegion(g, GameEngine.canvas, 70, 38, 15, 10, x + 200, y + 10);
            GameEngine.drawTinyNumber(g, 0, x + 200 + 20, y + 10, this.entries[index].value);
        }

    }
}
