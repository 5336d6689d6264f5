package unnamed;

public class BountyScreen implements ListCallback, Paintable, BattleRenderer, SlotDrawer {
   static int lastState;
   static int lastMode;
   static int lastIndex;
   static int firstSlotX = 181;
   static int barWidth = 171;
   static int buttonRowX = 161;
   static int buttonHeight = 161;
   static int slotSpacingX = 100;
   static int slotSpacingY = 70;
   static int firstSlotY = 233;
   static int highlightHeight = 150;
   private ButtonGroup shopButtons;
   private ButtonGroup itemSelector;
   private ButtonGroup rankView;
   private ButtonGroup donateView;
   private ButtonGroup dropSelector;
   private ItemSelector cursor;
   private ShopPanel inventoryRef;
   private String[] options;
   private int filterType;
   private int selectedRow;
   private int scrollOffset;
   private byte flagByte;
   private byte lockMask;
   private boolean choiceSent;
   private int mode;
   public int flagValue;
   private boolean awaitingChoice;
   private int slotCount;
   private Item[] items;
   private int itemCount;
   private Bounds[] npcList;
   private String label;
   private int pageIndex2;
   private int actionCode;
   public String targetName;
   public int optionCount;
   public int mode2;
   public int cursorX;
   public ForgeRecipe session;
   String hint;
   ButtonGroup actionSelector;
   private int[] selectedIds;
   private int[] selectedCounts;
   boolean closed;
   boolean blinkOn;
   private int lastClickIndex;
   private GameEngine screen;
   MessageDialog actionDispatcher;
   private int state;


   private void openItemSubmit(int modeValue, int slotCount) {
      // Clears all five chosen slots to -1 so that only slots filled in this session are
      // submitted.
      this.state = 3;
      // The mode is truncated to a byte before it is stored; paintItemSubmit and the selector rely
      // on this value.
      this.mode = (byte)modeValue;
      this.slotCount = slotCount;

      for(int i = 0; i < 5; ++i) {
         this.selectedIds[i] = -1;
      }

      this.selectedRow = 0;
      this.mode2 = 1;
      this.actionDispatcher.showOptions("提交物品", (String[])null, (String)null, this);
   }


   /**
    * State 1 shows a plain message with no options and no row renderer.
    */
   private void showMessage(String title, String message) {
      this.state = 1;
      this.actionDispatcher.showOptions(title, (String[])null, message, (BattleRenderer)null);
   }

   /**
    * Rounds the minutes up to whole hours, then divides those hours by 60. For example, 61 minutes
    * gives 2 hours, shown as 2 / 60 = 0.033333334; 0 to 0 minutes gives the fixed text "0.0000".
    */
   private String formatHours(int minutes) {
      int hours = minutes / 60;
      if(minutes % 60 > 0) {
         ++hours;
      }

      // A result of zero hours prints the fixed text "0.0000" instead of a float conversion.
      return hours == 0?"0.0000":String.valueOf((float)hours / 60.0F);
   }

   private void showNotice(String notice) {
      // awaitingChoice is set before the text is shown, so input handling waits on this notice.
      this.awaitingChoice = true;
      this.actionDispatcher.showText(notice);
   }

   /**
    * State 2 shows the stored options list titled with the target name, starting at the first row.
    */
   private void openChoice(String target, String prompt) {
      this.state = 2;
      this.targetName = target;
      this.selectedRow = 0;
      this.actionDispatcher.showOptions(target, this.options, prompt, (BattleRenderer)null);
   }


   private void selectEntry(int index) {
      // Descends into the chosen child menu node and reopens the option menu at that level; index
      // must be within the current node's children.
      MenuNode entry = this.session.node.children[index];
      this.session.node = entry;
      this.openOptionMenu();
   }

   /**
    * Reads a slot-indexed item list; a count of zero or less leaves the previous items array
    * untouched and only resets the view.
    */
   private void readItems(PacketReader reader) {
      byte count = reader.readByte();
      this.itemCount = 0;
      if(count > 0) {
         // 72 slots cover all four bank tabs of 18 slots each (paintBank indexes pageIndex2 * 18 +
         // i).
         this.items = new Item[72];

         for(int slot = 0; slot < count; ++slot) {
            // Each entry is slot index, item id, item body, then count, so the whole entry is
            // always consumed even when its slot index is out of range.
            byte slotIndex = reader.readByte();
            short itemId = reader.readShort();
            Item item = new Item(itemId);
            this.screen.readItem(item, reader);
            item.count = reader.readByte();
            // Out-of-range slots are dropped. itemCount becomes the last accepted slot index plus
            // one in packet order, not the highest slot seen.
            if(slotIndex >= 0 && slotIndex < this.items.length) {
               this.items[slotIndex] = item;
               this.itemCount = slotIndex + 1;
            }
         }
      }

      // State 11 is set even when no items were received, so the screen switches views regardless.
      this.state = 11;
      this.scrollOffset = 0;
      this.selectedRow = 0;
   }

   private void paintNotice(CanvasGraphics g) {
      this.actionDispatcher.drawDialog(g);
   }

   private void paintPrompt(CanvasGraphics g) {
      this.actionDispatcher.drawDialog(g);
   }

   private void paintItemSelector(CanvasGraphics g) {
      this.cursor.draw(g);
   }

   private void paintSkillLearning(CanvasGraphics g) {
      MainCanvas.drawDialogAtPosition(g, "学习技能", "确定", "返回");
      int cellSize = Tools.cellSize;
      int descWidth;
      int valueBoxWidth;
      int moneyBoxX;
      int moneyX;
      int potentialBoxX;
      int rightX;
      int levelX;
      int reqWidth;
      int listWidth;
      if(MainCanvas.layoutMode == 0) {
         if(MainCanvas.isWideScreen) {
            MainCanvas.drawTiledFrame(g, Tools.gapSmall + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 389, 243);
            MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 401, Tools.rowHeight + MainCanvas.offsetY, 390, 243);
            MainCanvas.drawTiledFrame(g, Tools.gapSmall + MainCanvas.offsetX, MainCanvas.offsetY + 307, 780, 110);
            rightX = MainCanvas.offsetX + 414;
            potentialBoxX = MainCanvas.offsetX + 466;
            moneyX = MainCanvas.offsetX + 593;
            moneyBoxX = MainCanvas.offsetX + 645;
            levelX = MainCanvas.offsetX + 208;
            descWidth = 740;
            valueBoxWidth = 105;
            reqWidth = 374;
            listWidth = 330;
         } else {
            MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 389, 243);
            MainCanvas.drawTiledFrame(g, 401, Tools.rowHeight, 390, 243);
            MainCanvas.drawTiledFrame(g, Tools.gapSmall, 307, 780, 110);
            descWidth = 740;
            valueBoxWidth = 105;
            moneyBoxX = 645;
            moneyX = 593;
            potentialBoxX = 466;
            rightX = 414;
            levelX = 208;
            reqWidth = 374;
            listWidth = 330;
         }
      } else if(MainCanvas.layoutMode == 1) {
         MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 234, 150);
         MainCanvas.drawTiledFrame(g, 240, Tools.rowHeight, 236, 150);
         MainCanvas.drawTiledFrame(g, Tools.gapSmall, 194, 472, 85);
         descWidth = 452;
         valueBoxWidth = 65;
         moneyBoxX = 390;
         moneyX = 350;
         potentialBoxX = 280;
         rightX = 240;
         levelX = 138;
         reqWidth = 224;
         listWidth = 194;
      } else {
         descWidth = 740;
         valueBoxWidth = 105;
         moneyBoxX = 645;
         moneyX = 593;
         potentialBoxX = 466;
         rightX = 414;
         levelX = 208;
         reqWidth = 0;
         listWidth = 274;
      }

      this.screen.drawLabel(g, Tools.arrowY, Tools.cardX, "技能名称", 20);
      this.screen.drawLabel(g, levelX, Tools.cardX, "等级", 20);
      this.screen.drawLabel(g, MainCanvas.offsetX + Tools.gapSmall, (Tools.rowGap - 1) * cellSize + Tools.cardX, "技能说明", 20);
      if(this.shopButtons != null) {
         this.shopButtons.draw(g);
      }

      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 2, Tools.arrowY, Tools.cellSize + Tools.cardX, listWidth, Tools.cellSize);
      int slot = this.shopButtons.getSelectedIndex();
      // Nothing on the right-hand panel is drawn unless the list selection indexes a valid npcList
      // entry.
      if(slot >= 0 && slot < this.npcList.length) {
         short infoY = Tools.cardX;
         this.screen.drawLabel(g, rightX, Tools.cardX, "学习要求", 20);
         MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 2, rightX, Tools.cardX + Tools.cellSize, reqWidth, Tools.cellSize);
         int lineHeight = Tools.cellSize;
         g.setColor(0);
         int offset = Tools.offsetX;
         int textY = infoY + (lineHeight + offset);
         g.drawString("潜能", rightX, textY, 20);
         MainCanvas.getInstance().drawValueBox(g, potentialBoxX, textY - 3, valueBoxWidth, 20);
         g.drawString(Integer.toString(this.npcList[slot].sizeX), potentialBoxX + 6, textY, 20);
         g.drawString("金钱", moneyX, textY, 20);
         MainCanvas.getInstance().drawValueBox(g, moneyBoxX, textY - 3, valueBoxWidth, 20);
         g.drawString(Integer.toString(this.npcList[slot].sizeY), moneyBoxX + 6, textY, 20);
         int limitY = textY + lineHeight;
         g.drawString("限制", rightX, limitY, 20);
         // number of requirement lines shown for this skill
         int tier;
         if(this.npcList[slot].offsetX < 50) {
            if(this.npcList[slot].offsetX != 21 && this.npcList[slot].offsetX != 22) {
               if(this.npcList[slot].offsetX != 23 && this.npcList[slot].offsetX != 24) {
                  tier = (this.npcList[slot].offsetX - 1) % 4 + 1;
               } else {
                  tier = 3;
               }
            } else {
               tier = 1;
            }
         } else if(this.npcList[slot].offsetX < 71) {
            tier = (this.npcList[slot].offsetX - 51) % 4 + 1;
         } else if(this.npcList[slot].offsetX == 121) {
            tier = 1;
         } else {
            tier = (this.npcList[slot].offsetX - 101) % 4 + 1;
         }

         String limitText;
         if(tier == 1) {
            // Tier 1 draws a single line: no limit below 50, otherwise a character level of 40
            // below 71 and 20 above that.
            limitText = this.npcList[slot].offsetX < 50?"无":(this.npcList[slot].offsetX < 71?"人物等级40":"人物等级20");
            g.setColor(0);
            g.drawString(limitText, potentialBoxX, limitY, 20);
         } else if(tier == 2) {
            // Tier 2 requires the previous skill at 20. Offsets 6, 18 and 110 point instead to
            // skills 21, 22 and 121.
            limitText = this.npcList[slot].offsetX == 6?this.screen.getSkillInfo(21).name + "20":(this.npcList[slot].offsetX == 18?this.screen.getSkillInfo(22).name + "20":(this.npcList[slot].offsetX == 110?this.screen.getSkillInfo(121).name + "20":this.screen.getSkillInfo(this.npcList[slot].offsetX - 1).name + "20"));
            g.setColor(0);
            g.drawString(limitText, potentialBoxX, limitY, 20);
         } else if(tier == 3) {
            limitText = this.npcList[slot].offsetX == 23?this.screen.getSkillInfo(21).name + "40":(this.npcList[slot].offsetX == 24?this.screen.getSkillInfo(22).name + "40":this.screen.getSkillInfo(this.npcList[slot].offsetX - 1).name + "40");
            g.setColor(0);
            g.drawString(limitText, potentialBoxX, limitY, 20);
            // Tier 3 draws a second line for the skill two below. Offsets 23 and 24 map to skills
            // 6 and 18, and 7, 19 and 111 map to 21, 22 and 121.
            limitText = this.npcList[slot].offsetX == 7?this.screen.getSkillInfo(21).name + "40":(this.npcList[slot].offsetX == 19?this.screen.getSkillInfo(22).name + "40":(this.npcList[slot].offsetX == 111?this.screen.getSkillInfo(121).name + "40":(this.npcList[slot].offsetX == 23?this.screen.getSkillInfo(6).name + "40":(this.npcList[slot].offsetX == 24?this.screen.getSkillInfo(18).name + "40":this.screen.getSkillInfo(this.npcList[slot].offsetX - 2).name + "40"))));
            g.drawString(limitText, potentialBoxX, limitY + lineHeight, 20);
         } else {
            // Tier 4 draws three lines at level 60 for the three preceding skills. The third line
            // maps 8, 20 and 112 to skills 21, 22 and 121.
            limitText = this.screen.getSkillInfo(this.npcList[slot].offsetX - 1).name + "60";
            g.setColor(0);
            g.drawString(limitText, potentialBoxX, limitY, 20);
            int limitY2 = limitY + lineHeight;
            limitText = this.screen.getSkillInfo(this.npcList[slot].offsetX - 2).name + "60";
            g.drawString(limitText, potentialBoxX, limitY2, 20);
            limitY2 += lineHeight;
            limitText = this.npcList[slot].offsetX == 8?this.screen.getSkillInfo(21).name + "60":(this.npcList[slot].offsetX == 20?this.screen.getSkillInfo(22).name + "60":(this.npcList[slot].offsetX == 112?this.screen.getSkillInfo(121).name + "60":this.screen.getSkillInfo(this.npcList[slot].offsetX - 3).name + "60"));
            g.drawString(limitText, potentialBoxX, limitY2, 20);
         }

         if(slot >= 0) {
            String description = this.screen.getSkillInfo(this.npcList[slot].offsetX).description;
            if(description != null) {
               Tools.scrollText(g, description, Tools.boxY, Tools.cardX + Tools.rowGap * lineHeight + offset, descWidth, 4, 0);
            }

            MainCanvas.drawGridRows(g, 14923881, 2, Tools.boxY, Tools.rowGap * lineHeight + Tools.cardX, descWidth, Tools.cellSize);
         }

         if(this.mode2 == 1) {
            this.actionDispatcher.drawDialog(g);
         }
      }

   }

   private void paintNumberPad(CanvasGraphics g) {
      PopupManager.getInstance().draw(g);
   }

   private void paintBank(CanvasGraphics g) {
      Role role = GameEngine.getHero();
      MainCanvas.drawDialogAtPosition(g, "钱  庄", "确定", "取消");
      int infoWidth = 0;
      int cellWidth;
      int gridY;
      int gridX;
      int tabSpacing;
      int tabY;
      int cellHeight;
      int tabX;
      if(MainCanvas.layoutMode == 0) {
         if(MainCanvas.isWideScreen) {
            MainCanvas.drawTiledFrame(g, Tools.gapSmall + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 566, Tools.panelHeight);
            MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 580, Tools.rowHeight + MainCanvas.offsetY, 211, Tools.panelHeight);
            MainCanvas.drawInsetPanel(g, MainCanvas.offsetX + 22, MainCanvas.offsetY + 111, 544, 293);
            g.setColor(0);
            g.drawString("存款", MainCanvas.offsetX + 33, MainCanvas.offsetY + 73, 20);
            int boxX = MainCanvas.offsetX + 78;
            int boxY = MainCanvas.offsetY + 68;
            MainCanvas.getInstance().drawValueBox(g, boxX, boxY, 486, 20);
            int textY = MainCanvas.offsetY + 73;
            g.drawString(Integer.toString(role.getDeposit()), boxX + 6, textY, 20);
            tabX = MainCanvas.offsetX + 43;
            tabY = MainCanvas.offsetY + 127;
            gridX = MainCanvas.offsetX + 43;
            gridY = MainCanvas.offsetY + 188;
            infoWidth = 192;
            cellWidth = 88;
            tabSpacing = 136;
            cellHeight = 71;
         } else {
            MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 566, Tools.panelHeight);
            MainCanvas.drawTiledFrame(g, 580, Tools.rowHeight, 211, Tools.panelHeight);
            MainCanvas.drawInsetPanel(g, 22, 111, 544, 293);
            g.setColor(0);
            g.drawString("存款", 33, 73, 20);
            MainCanvas.getInstance().drawValueBox(g, 78, 68, 486, 20);
            g.drawString(Integer.toString(role.getDeposit()), 84, 73, 20);
            infoWidth = 192;
            cellWidth = 88;
            gridY = 188;
            gridX = 43;
            tabSpacing = 136;
            tabY = 127;
            tabX = 43;
            cellHeight = 71;
         }
      } else if(MainCanvas.layoutMode == 1) {
         MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 342, Tools.panelHeight);
         MainCanvas.drawTiledFrame(g, 348, Tools.rowHeight, 128, Tools.panelHeight);
         MainCanvas.drawInsetPanel(g, 12, 89, 328, 186);
         g.setColor(0);
         g.drawString("存款", 12, 58, 20);
         MainCanvas.getInstance().drawValueBox(g, 58, 54, 286, 20);
         g.drawString(Integer.toString(role.getDeposit()), 64, 58, 20);
         infoWidth = 120;
         cellWidth = 56;
         gridY = 140;
         gridX = 17;
         tabSpacing = 82;
         tabY = 97;
         tabX = 17;
         cellHeight = 46;
      } else {
         cellWidth = 0;
         gridY = 0;
         gridX = 0;
         tabSpacing = 0;
         tabY = 0;
         tabX = 0;
         cellHeight = 0;
      }

      Tools.clearScreen(g);
      // Four tabs are drawn; only the one equal to pageIndex2 gets the highlight colour.
      for(int tab = 0; tab < 4; ++tab) {
         g.setColor(tab == this.pageIndex2?16770149:8882055);
         this.screen.drawTabLabel(g, tabX, tabY, "仓库", 20);
         tabX += tabSpacing;
      }

      Tools.clearScreen(g);
      // Each page shows 18 cells in a 6 x 3 grid. For example, i = 8 lands in column 2, row 1.
      for(int i = 0; i < 18; ++i) {
         int x = i % 6 * cellWidth + gridX;
         int y = i / 6 * cellHeight + gridY;
         ItemGrid.drawSlot(g, x, y);
         // Tabs after the first are greyed out past the open slot count, or entirely when timeEnd
         // is not positive.
         if(this.pageIndex2 > 0 && (i >= this.currentPageSlots() || role.timeEnd <= 0)) {
            ItemGrid.drawDisabled(g, x, y);
         }

         if(i == this.selectedRow) {
            ItemGrid.drawCursor(g, x, y);
         }

         // The absolute slot is pageIndex2 * 18 + i. For example, page 2, cell 5 reads items[41].
         int itemIndex = this.pageIndex2 * 18 + i;
         if(this.items != null) {
            Item item = this.items[itemIndex];
            if(item != null) {
               // Tile and icon are resolved lazily and cached on the item, so the first frames may
               // draw an empty cell until the tile is ready.
               if(item.tile == null) {
                  item.tile = this.screen.getOrCreateTile(item.templateId);
               }

               if(item.tile.isReady()) {
                  if(item.icon == null) {
                     item.icon = ImageManager.getInstance().getById(item.tile.iconId);
                  }

                  if(item.icon != null) {
                     g.drawImage(item.icon, ItemGrid.iconOffsetX + x, ItemGrid.iconOffsetY + y, 20);
                  }

                  if(item.count > 1) {
                     GameEngine.drawTinyNumber(g, 0, ItemGrid.countOffsetX + x, y + 1, item.count);
                  }

                  if(item.bound) {
                     Picture lockIcon = ItemGrid.lockIcon;
                     // Shifting x and y here only affects the lock icon, since both are recomputed
                     // at the top of each iteration.
                     x += 20;
                     y += 20;
                     Tools.drawImageAt(g, lockIcon, x, y);
                  }
               }
            }
         }
      }

      g.setColor(0);
      this.screen.drawLabel(g, Tools.arrowX, Tools.cardX, "物品介绍", 20);
      short infoX = Tools.arrowX;
      int infoY = Tools.cardX + Tools.cellSize;
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, infoX, infoY, infoWidth, Tools.cellSize);
      if(this.selectedRow >= 0 && this.items != null) {
         g.setColor(0);
         Item item = this.items[this.pageIndex2 * 18 + this.selectedRow];
         if(item != null) {
            this.screen.drawItemDetail(g, item, null, infoX, infoY + Tools.offsetX, 1, infoWidth);
         } else {
            int pageStart = this.pageIndex2 * 18;
            int slotIndex = this.selectedRow + pageStart;
            // The first 18 slots are always open, so empty cells there show no text.
            if(slotIndex >= 18) {
               g.setColor(0);
               int openSlots;
               // Open slots are 18 plus timeStart while timeEnd is positive, otherwise just the
               // first 18. For example, timeStart 12 opens slots 0 to 29.
               if(role.timeEnd > 0) {
                  openSlots = role.timeStart;
               } else {
                  openSlots = 0;
               }

               openSlots += 18;
               if(slotIndex < openSlots) {
                  if(role.storeExpireMsg != null) {
                     Tools.drawWrappedLines(g, role.storeExpireMsg, infoX, infoY + Tools.offsetX, infoWidth, 0, Tools.cellSize);
                  }
               } else {
                  Tools.drawWrappedLines(g, "该仓库栏尚未开启，可通过十妖副本获得", infoX, infoY + Tools.offsetX, infoWidth, 0, Tools.cellSize);
               }
            }
         }
      } else {
         int pageStart = this.pageIndex2 * 18;
         int slotIndex = this.selectedRow + pageStart;
         int openSlots;
         if(role.timeEnd > 0) {
            openSlots = role.timeStart;
         } else {
            openSlots = 0;
         }

         openSlots += 18;
         if(slotIndex >= openSlots) {
            g.setColor(0);
            Tools.drawWrappedLines(g, "该仓库栏尚未开启，可通过十妖副本获得", infoX, infoY, infoWidth, 0, Tools.cellSize);
         }
      }

      if(this.mode2 == 1) {
         PopupManager.getInstance().draw(g);
      }

      if(this.mode2 == 2) {
         this.actionDispatcher.drawDialog(g);
         // The notice scroll bar is drawn only when lockMask exceeds flagByte; otherwise just its
         // frame is drawn.
         if(this.lockMask > this.flagByte) {
            PetMenu.getNoticeInstance().drawBar(g);
         } else {
            PetMenu.getNoticeInstance().drawFrame(g);
         }
      }

      if(this.mode2 == 3) {
         PopupManager.getInstance().draw(g);
      }

   }

   private void paintItemSubmit(CanvasGraphics g) {
      if(this.mode == 1) {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.cursor.draw(g);
         }
      } else if(this.mode == 2) {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.cursor.draw(g);
         }
      } else if(this.mode == 3) {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.cursor.draw(g);
         }
      } else if(this.mode == 4) {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.cursor.draw(g);
         }
      } else if(this.mode == 5) {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.cursor.draw(g);
         }
      } else if(this.mode == 6) {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.cursor.draw(g);
         }
      } else if(this.mode != 7 && this.mode != 11) {
         if(this.mode != 8 && this.mode != 9) {
            if(this.mode == 10) {
               this.actionDispatcher.drawDialog(g);
               if(this.mode2 == 2) {
                  this.cursor.draw(g);
               }
            }
         } else {
            this.actionDispatcher.drawDialog(g);
            if(this.mode2 == 2) {
               this.cursor.draw(g);
            }
         }
      } else if(this.mode2 == 3) {
         this.actionDispatcher.drawDialog(g);
      } else {
         this.actionDispatcher.drawDialog(g);
         if(this.mode2 == 2) {
            this.cursor.draw(g);
         }
      }

   }

   private void paintRanking(CanvasGraphics g) {
      MainCanvas.getInstance();
      MainCanvas.drawDialog(g, "排行榜", "确定", "返回");
      this.screen.drawLabel(g, Tools.arrowY, Tools.cardX, "名称", 20);
      this.screen.drawLabel(g, Tools.arrowX, Tools.cardX, this.targetName, 20);
      this.rankView.draw(g);
      MainCanvas.drawHeaderPanel(g);
      if(this.mode2 == 1) {
         PopupManager.getInstance().draw(g);
      }

   }

   private void updateSelection() {
      int y0 = BountyScreen.firstSlotX;
      int y1 = BountyScreen.firstSlotY;
      if(this.mode2 == 1) {
         int localX = 0;

         // true when the already selected slot is tapped again
         boolean pressed;
         while(true) {
            if(localX >= this.slotCount) {
               pressed = false;
               break;
            }

            // Slots lie in one row, slotSpacingX apart, starting at firstSlotX, firstSlotY.
            pressed = this.screen.isPointerIn(BountyScreen.slotSpacingX * localX + y0, y1, ItemGrid.slotWidth, ItemGrid.slotHeight, false);
            if(!pressed) {
               ++localX;
            } else {
               if(this.selectedRow != localX) {
                  this.selectedRow = localX;
                  pressed = false;
               } else {
                  pressed = true;
               }
               break;
            }
         }

         if(pressed || this.screen.isKeyPressed(65536)) {
            Tools.debugLog("interact hand3 press B_SEL");
            // The selector is created once and reused; each open passes the current mode.
            if(this.cursor == null) {
               // The selector is constructed with the screen and 1; later opens reuse this same
               // instance.
               this.cursor = new ItemSelector(this.screen, 1);
            }

            this.cursor.open(this.mode);
            this.mode2 = 2;
            return;
         }

         ClickResult kr = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
         if(kr.action == 2) {
            int[] arr = new int[5];
            int[] arrn = new int[5];
            int k = 0;

            // Compacts the filled slots to the front, so k is the number of chosen items. For
            // example, slots {-1, 7, -1, 9, -1} send [7, 9] with k = 2.
            for(int i = 0; i < 5; ++i) {
               if(this.selectedIds[i] >= 0) {
                  arr[k] = this.selectedIds[i];
                  arrn[k] = this.selectedCounts[i];
                  ++k;
               }
            }

            // Mode 0 submits ids only; every other mode also sends the chosen counts.
            if(this.mode == 0) {
               this.screen.sendSubmitItems(1, arr, k);
            } else {
               this.screen.sendSubmitItems(1, arr, arrn, k);
            }
         } else if(kr.action == 1) {
            this.screen.sendReply(0);
         }
      } else if(this.mode2 == 2 && this.cursor.isFinished()) {
         int itemId = this.cursor.getSelectedId();
         // A selection is stored only when the hero still holds that item id; otherwise the slot
         // keeps its old value.
         if(itemId >= 0 && GameEngine.getHero().getItemById(itemId) != null) {
            this.selectedIds[this.selectedRow] = itemId;
            this.selectedCounts[this.selectedRow] = this.cursor.getSelectedCount();
         }

         // Control returns to the slot row whether or not a valid item was chosen.
         this.mode2 = 1;
      }

   }

   private void paintGuildShop(CanvasGraphics g) {
      MainCanvas.getInstance();
      MainCanvas.drawDialog(g, "帮贡商店", "确定", "返回");
      g.setColor(0);
      short labelX = Tools.arrowY;
      short labelY = Tools.headerY;
      g.drawString("我的帮贡", labelX, labelY, 20);
      int boxX = labelX + Tools.getStringWidth("我的帮贡");
      MainCanvas.getInstance().drawValueBox(g, boxX, labelY - 3, GameConstants.activeCount >> 1, 20);
      g.drawString(Integer.toString(GameEngine.getHero().guildContribution), boxX + 6, labelY, 20);
      this.screen.drawLabel(g, Tools.arrowY, Tools.cellSize + Tools.headerY, "类  型", 20);
      this.screen.drawLabel(g, Tools.cardY, Tools.cellSize + Tools.headerY, "物  品", 20);
      this.screen.drawLabel(g, Tools.arrowX, Tools.cellSize + Tools.headerY, "兑 换 数", 20);
      if(this.donateView != null) {
         this.donateView.draw(g);
      }

      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 1, Tools.boxY, Tools.cellSize + Tools.boxX, Tools.bannerWidth, Tools.cellSize);
   }

   private void updateQuantityPanel() {
      if(this.inventoryRef.update()) {
         int idx = this.inventoryRef.getChosenIndex();
         int count = this.inventoryRef.getQuantity();
         // choiceSent makes the quantity result go out only once, even if update keeps reporting
         // completion.
         if(!this.choiceSent) {
            // A missing index or a zero or negative quantity is sent as a plain reply 0 rather
            // than a selection.
            if(idx >= 0 && count > 0) {
               this.screen.sendSelection(1, idx, count);
            } else {
               this.screen.sendReply(0);
            }

            this.choiceSent = true;
         }
      }

   }

   private void paintHistory(CanvasGraphics g) {
      MainCanvas.getInstance();
      MainCanvas.drawDialog(g, "历史记录", "确定", "返回");
      if(this.dropSelector != null) {
         this.dropSelector.draw(g);
      }

      MainCanvas.drawGridRows(g, 14923881, 8, Tools.boxY, Tools.headerY, Tools.bannerWidth, Tools.cellSize);
   }

   private void paintMarriageHall(CanvasGraphics g) {
      MainCanvas.getInstance();
      MainCanvas.drawDialog(g, "婚姻殿堂", "确定", "返回");
      if(this.itemSelector != null) {
         this.itemSelector.draw(g);
      }

      MainCanvas.drawGridRows(g, 14923881, 9, Tools.boxY, 60, Tools.bannerWidth, Tools.cellSize);
   }

   // returns true only when the dialog was cancelled
   private boolean updateConfirm() {
      ClickResult kr = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
      if(kr.action == 2) {
         // Confirmation is sent only once per dialog; cancel sends reply 0 every time and is the
         // only path that returns true.
         if(!this.choiceSent) {
            this.screen.sendReply(1);
            this.choiceSent = true;
         }
      } else if(kr.action == 1) {
         this.screen.sendReply(0);
         return true;
      }

      return false;
   }

   private void updatePetChoice() {
      int petIndex = 0;
      ClickResult kr = this.actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
      if(kr.action == 2) {
         // kr.value counts only pets that pass the filter, so it must be mapped back to a bag
         // index.
         Tools.debugLog("inter hand pet kr.value = " + kr.value);
         if(kr.value != -1) {
            Role role = GameEngine.getHero();
            int matched = -1;

            // Walks the bag counting matching pets until the count equals kr.value. For example,
            // with filterType 2 and types [1, 2, 2], value 1 gives petIndex 2.
            while(true) {
               if(petIndex >= role.getPetCount()) {
                  // When no match is found, -1 is sent as the pet index.
                  petIndex = -1;
                  break;
               }

               Hero pet = role.getBagItem(petIndex);
               // filterType 0 accepts every pet.
               if(this.filterType == 0 || pet.type == this.filterType) {
                  ++matched;
               }

               if(matched == kr.value) {
                  break;
               }

               ++petIndex;
            }

            this.screen.sendSelection(1, petIndex);
            return;
         }

         this.screen.sendReply(0);
      } else if(kr.action == 1) {
         this.screen.sendReply(0);
      }

   }
}
