/*
 * Renders the character sheet as numbered slots and lets the player stage points before committing
 * them. The InfoWidget built from the layout file gets this panel as its SlotDrawer, and draw
 * fills each slot id by adding staged counts to the hero's live values. handleInput maps touches
 * and key flags onto a 3-row, 4-column cell selection, adds points to the selected cell, and on
 * confirm hands both staging arrays to the engine. updateSlots picks the slots that get a bobbing
 * hint image, and a shown guide tip takes over rendering and input. init must run before drawing,
 * since draw reads hero and tipImage.
 */
package unnamed;

/**
 * Character sheet where the player stages attribute and element points in assignedStr and
 * assignedAgi before sending them on confirm (one packet 18 a point, GameEngine.applyStatPoints).
 */
class CharInfoPanel implements SlotDrawer {
   /**
    * Staged element points per element; index k is filled from cell 7 + k and shown in slot 133 +
    * k.
    */
   public int[] assignedAgi = new int[5];
   /**
    * Selected cell of the 12-cell grid, 0 to 11, numbered column * 3 + row; cells 1 to 5 take
    * attribute points, 7 to 11 element points, and 0 and 6 take none.
    */
   private int selected;
   Role hero;
   /**
    * Vertical offset of the hint image, cycled 0, 1, 2 once per rendered frame.
    */
   int blink;
   private Picture tipImage;
   InfoWidget layout;
   /**
    * While set, render draws the message dialog on top and handleInput only feeds that dialog.
    */
   boolean tipPending;
   private GameEngine game;
   /**
    * Guide texts; init opens its suggestion with index 1 and checkComplete shows index 3.
    */
   static final String[] tips = new String[]{"按方向键选择属性，[c1]按OK键[c0]进行加点，根据您的职业，建议您[c1]加", "[c1]点击[c0]属性/相性后面的[c1]加号按钮[c0]进行加点，根据您的职业，建议您[c1]加", "按[c1]左软键[c0]确认本次加点行为，按[c1]右软键[c0]取消本次加点行为", "点击[c1]确认[c0]按钮执行本次加点行为，点击[c1]取消[c0]按钮撤消本次加点行为"};
   /**
    * Slot ids that get the hint image; a single zero entry marks nothing, because draw only places
    * the image for ids 101 to 125.
    */
   short[] slots = new short[4];
   /**
    * Staged attribute points; cell c (1 to 5) adds to index c - 1, and the sum is held to the
    * hero's free attribute points.
    */
   public int[] assignedStr = new int[5];

   /**
    * The layout is created here once per panel; hero and tipImage stay null until init.
    */
   CharInfoPanel(GameEngine game) {
      this.game = game;
      this.selected = 0;
      if(this.layout == null) {
         this.layout = new InfoWidget(this, null, "/res/ui/widget_hero_info.xma");
      }

   }

   /**
    * Linear search over the current hint list, which holds at most four ids.
    */
   private boolean hasSlot(int slotId) {
      boolean found = false;

      for(int index = 0; index < this.slots.length; ++index) {
         if(this.slots[index] == slotId) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Runs after each added point: once no attribute and no element points are left to stage and
    * guide flag 7 is still set, shows the confirm tip. Example: 3 free attribute points with 3
    * staged and 0 free element points with 0 staged gives 0 and 0, so the tip appears.
    */
   private void checkComplete() {
      Role player = GameEngine.getHero();
      int attributePoints = player.getFreePoints();
      int primaryTotal = this.getPrimaryTotal();
      if(attributePoints - primaryTotal == 0) {
         int elementPoints = player.getFreeElementPoints();
         int secondaryTotal = this.getSecondaryTotal();
         if(elementPoints - secondaryTotal == 0 && player.guideFlags[7]) {
            this.showTip(tips[3]);
         }
      }

   }

   /**
    * Sum of staged element points; free element points minus this is how many can still be added.
    */
   public int getSecondaryTotal() {
      int total = 0;

      for(int index = 0; index < 5; ++index) {
         total += this.assignedAgi[index];
      }

      return total;
   }

   /**
    * Draws the dialog, a highlight under the selected cell, the slot widget, then any tip on top.
    */
   public void render(CanvasGraphics graphics) {
      String title = "人物状态";
      MainCanvas.drawDialog(graphics, title, "确定", "取消");
      if(MainCanvas.layoutMode == 0) {
         if(MainCanvas.isWideScreen) {
            MainCanvas.drawTiledFrame(graphics, MainCanvas.offsetX + 16, MainCanvas.offsetY + 281, 770, 127);
            // Cells run down columns: selected 7 gives row 1, column 2, so on a narrow screen the
            // highlight starts at x = 2*187+20 = 394, y = 1*39+289 = 328; the wide-screen branch
            // adds the canvas offsets.
            int row = this.selected % 3;
            int column = this.selected / 3;
            graphics.setColor(14127368);
            graphics.fillRect(column * 187 + 20 + MainCanvas.offsetX, row * 39 + 289 + MainCanvas.offsetY, 187, 36);
         } else {
            MainCanvas.drawTiledFrame(graphics, 16, 281, 770, 127);
            int row = this.selected % 3;
            int column = this.selected / 3;
            graphics.setColor(14127368);
            graphics.fillRect(column * 187 + 20, row * 39 + 289, 187, 36);
         }
      } else if(MainCanvas.layoutMode == 1) {
         // Smaller layout: 116-pixel columns and 25-pixel rows with the same cell numbering.
         MainCanvas.drawTiledFrame(graphics, 6, 194, 468, 82);
         int row = this.selected % 3;
         int column = this.selected / 3;
         graphics.setColor(14127368);
         graphics.fillRect(column * 116 + 8, row * 25 + 198, 116, 24);
      }

      if(this.layout != null) {
         this.layout.draw(graphics);
         // blink advances only while a layout exists, stepping the hint image through offsets 0,
         // 1, 2.
         ++this.blink;
         if(this.blink > 2) {
            this.blink = 0;
         }
      }

      // Drawn last so the tip covers the sheet.
      if(this.tipPending) {
         MessageDialog.getInstance().drawDialog(graphics);
      }

   }

   @Override
   public void draw(CanvasGraphics graphics, int slotId, short x, short y, short width) {
      graphics.setClipRect(x, y, width, 26);
      MainCanvas.getInstance().drawFrameBar(graphics, x, y, width, 20);
      short textX = (short)(x + 6);
      short textY = (short)(y + 3);
      switch(slotId) {
      case 101:
         graphics.drawImage(this.hero.avatarImage, textX, textY, 20);
         break;
      case 102:
         // element is 1-based, so element 1 reads elementNames[0].
         graphics.drawString(GameConstants.elementNames[this.hero.element - 1], textX, textY, 20);
         break;
      case 103:
         this.game.drawHpBar(graphics, (short)(textX - 6), (short)(textY - 3), width, this.hero.getHp(), this.hero.getMaxHp());
         break;
      case 104:
         this.game.drawProgressBar(graphics, (short)(textX - 6), (short)(textY - 3), width, this.hero.getMp(), this.hero.getMaxMp());
         break;
      case 105:
         this.game.drawExpBar(graphics, (short)(textX - 6), (short)(textY - 3), width, this.hero.getExpPoints(), this.hero.getMaxExp());
         break;
      case 106:
         graphics.drawString(String.valueOf(this.hero.getPoints()), textX, textY, 20);
         break;
      case 107:
         graphics.drawString(String.valueOf(this.hero.getLevel()), textX, textY, 20);
         break;
      case 108:
         String roleName = this.hero.getRoleName();
         // A null name leaves the slot with only its background bar.
         if(roleName == null) {
            break;
         }

         // long names are cut to four characters
         if(roleName.length() > 5) {
            // Only names over five characters are cut: a six-character name shows its first four
            // plus "..", while a five-character name is shown whole.
            roleName = roleName.subSequence(0, 4) + "..";
         }

         graphics.drawString(roleName, textX, textY, 20);
         break;
      // These ids, and any unknown id, draw nothing in the switch; the range checks below fill
      // some of them.
      case 109:
      case 120:
      case 121:
      case 122:
      case 123:
      case 124:
      case 125:
      case 127:
      case 128:
      case 129:
      case 130:
      case 131:
      case 133:
      case 134:
      case 135:
      case 136:
      case 137:
      default:
         break;
      case 110:
         graphics.drawString(String.valueOf(this.hero.getAttack()), textX, textY, 20);
         break;
      case 111:
         graphics.drawString(String.valueOf(this.hero.getMagicAttack()), textX, textY, 20);
         break;
      case 112:
         graphics.drawString(String.valueOf(this.hero.getDefense()), textX, textY, 20);
         break;
      case 113:
         graphics.drawString(String.valueOf(this.hero.getSpeed()), textX, textY, 20);
         break;
      case 114:
         graphics.drawString(String.valueOf(this.hero.getHitRate()), textX, textY, 20);
         break;
      case 115:
         graphics.drawString(String.valueOf(this.hero.getDodgeRate()), textX, textY, 20);
         break;
      case 116:
         graphics.drawString(String.valueOf(this.hero.getCritRate()), textX, textY, 20);
         break;
      case 117:
         graphics.drawString(String.valueOf(this.hero.getCounterRate()), textX, textY, 20);
         break;
      case 118:
         graphics.drawString(String.valueOf(this.hero.getComboRate()), textX, textY, 20);
         break;
      case 119:
         graphics.drawString(String.valueOf(this.hero.getParryRate()), textX, textY, 20);
         break;
      case 126:
         // Attribute points still free to stage, e.g. 10 free with 4 staged shows 6.
         int attributeLeft = this.hero.getFreePoints() - this.getPrimaryTotal();
         graphics.drawString(String.valueOf(attributeLeft), textX, textY, 20);
         break;
      case 132:
         int elementLeft = this.hero.getFreeElementPoints() - this.getSecondaryTotal();
         graphics.drawString(String.valueOf(elementLeft), textX, textY, 20);
      }

      // Slots 120 to 125 show resistances 0 to 5.
      if(slotId >= 120 && slotId <= 125) {
         graphics.drawString(String.valueOf(this.hero.getResistance(slotId - 120)), textX, textY, 20);
      }

      // The hint image is placed at the slot's right edge and moved down by blink pixels, so
      // marked slots bob from frame to frame.
      if(this.hasSlot(slotId) && slotId >= 101 && slotId <= 125) {
         graphics.drawImage(this.tipImage, textX + width - 6, textY - 3 + this.blink, 24);
      }

      if(slotId >= 127 && slotId <= 131) {
         // Shows attribute 1 to 5 plus its staged count; slot 127 reads staged index 1, slot 128
         // index 0, and slots 129 to 131 indices 2 to 4.
         if(slotId == 127) {
            graphics.drawString(String.valueOf(this.hero.getAttribute(slotId - 126) + this.assignedStr[slotId - 126]), textX, textY, 20);
         } else if(slotId == 128) {
            graphics.drawString(String.valueOf(this.hero.getAttribute(slotId - 126) + this.assignedStr[slotId - 128]), textX, textY, 20);
         } else {
            graphics.drawString(String.valueOf(this.hero.getAttribute(slotId - 126) + this.assignedStr[slotId - 127]), textX, textY, 20);
         }

         // drawFlag is used while free attribute points remain and drawHighlight once all are
         // staged; the position depends on the layout mode.
         if(MainCanvas.layoutMode == 0) {
            if(this.hero.getFreePoints() - this.getPrimaryTotal() > 0) {
               ItemGrid.drawFlag(graphics, textX + 82, textY - 4);
            } else {
               ItemGrid.drawHighlight(graphics, textX + 82, textY - 4);
            }
         } else if(MainCanvas.layoutMode == 1) {
            if(this.hero.getFreePoints() - this.getPrimaryTotal() > 0) {
               ItemGrid.drawFlag(graphics, textX + 38, textY - 3);
            } else {
               ItemGrid.drawHighlight(graphics, textX + 38, textY - 3);
            }
         }
      }

      if(slotId >= 133 && slotId <= 137) {
         // Element slots 133 to 137 add staged indices 0 to 4 to element values 1 to 5.
         graphics.drawString(String.valueOf(this.hero.getElementValue(slotId - 132) + this.assignedAgi[slotId - 133]), textX, textY, 20);
         if(MainCanvas.layoutMode == 0) {
            if(this.hero.getFreeElementPoints() - this.getSecondaryTotal() > 0) {
               ItemGrid.drawFlag(graphics, textX + 82, textY - 4);
            } else {
               ItemGrid.drawHighlight(graphics, textX + 82, textY - 4);
            }
         } else if(MainCanvas.layoutMode == 1) {
            if(this.hero.getFreeElementPoints() - this.getSecondaryTotal() > 0) {
               ItemGrid.drawFlag(graphics, textX + 38, textY - 3);
            } else {
               ItemGrid.drawHighlight(graphics, textX + 38, textY - 3);
            }
         }
      }

   }

   /**
    * Later input goes to the message dialog until one of its buttons closes it in handleInput.
    */
   public void showTip(String text) {
      MessageDialog.getInstance().showMessage(text);
      this.tipPending = true;
   }

   /**
    * Sum of staged attribute points; free points minus this is how many can still be added.
    */
   public int getPrimaryTotal() {
      int total = 0;

      for(int index = 0; index < 5; ++index) {
         total += this.assignedStr[index];
      }

      return total;
   }

   /**
    * Drops the hero and image; init must run again before the panel is drawn.
    */
   public void release() {
      this.hero = null;
      this.tipImage = null;
   }

   /**
    * Loads the hero and hint image and, while guide flag 8 is set and any points are free, shows a
    * suggestion naming how many points to put where for the hero's element.
    */
   public void init() {
      this.hero = GameEngine.getHero();
      this.tipImage = Tools.loadVipImage("/res/pic/cinfo.png");
      if(this.hero.guideFlags[8] && (this.hero.getFreePoints() > 0 || this.hero.getFreeElementPoints() > 0)) {
         StringBuffer buffer = new StringBuffer();
         buffer.append(tips[1]);
         if(this.hero.getFreePoints() > 0) {
            // four fifths go to the first suggested attribute, the rest to the second
            int mainPoints = this.hero.getFreePoints() / 5 * 4;
            // Integer division: 7 free points give 7/5*4 = 4 and 3 rest; with 3 free, 3/5*4 is 0,
            // so all 3 go to the first attribute and none to the second.
            if(mainPoints == 0) {
               mainPoints = this.hero.getFreePoints();
            }

            int restPoints = this.hero.getFreePoints() - mainPoints;
            if(mainPoints != 0) {
               buffer.append(mainPoints + "点" + PointAllocator.attributeNames[this.hero.element - 1][0]);
               buffer.append("[c0]");
            }

            if(restPoints != 0) {
               buffer.append(",");
               buffer.append("[c1]");
               buffer.append(restPoints + "点" + PointAllocator.attributeNames[this.hero.element - 1][1]);
               buffer.append("[c0]");
            }
         }

         // All free element points are suggested for the name at index element - 1 of
         // elementNames.
         if(this.hero.getFreeElementPoints() > 0) {
            buffer.append(",");
            buffer.append("[c1]");
            buffer.append(this.hero.getFreeElementPoints() + "点" + PointAllocator.elementNames[this.hero.element - 1] + "相。");
            buffer.append("[c0]");
         }

         this.showTip(buffer.toString());
      }

   }

   /**
    * Called once per input pass; returns true only when confirm or cancel is pressed with nothing
    * staged, and false otherwise, including while a tip is showing.
    */
   public boolean handleInput() {
      if(!this.tipPending) {
         int pressed = 0;
         int cellWidth = 0;
         int buttonWidth = 0;
         int cellHeight = 0;
         int buttonX;
         int rowStep;
         int columnStep;
         int originY;
         int originX;
         // Cell geometry per layout mode; any other mode sets all positions and sizes to 0.
         if(MainCanvas.layoutMode == 0) {
            if(MainCanvas.isWideScreen) {
               originX = MainCanvas.offsetX + 20;
               originY = MainCanvas.offsetY + 289;
               cellWidth = 187;
               cellHeight = 36;
               buttonX = MainCanvas.offsetX + 154;
               buttonWidth = 53;
               rowStep = 39;
               columnStep = 187;
            } else {
               cellWidth = 187;
               cellHeight = 36;
               buttonWidth = 53;
               buttonX = 154;
               rowStep = 39;
               columnStep = 187;
               originY = 289;
               originX = 20;
            }
         } else if(MainCanvas.layoutMode == 1) {
            cellWidth = 116;
            cellHeight = 24;
            buttonWidth = 36;
            buttonX = 87;
            rowStep = 25;
            columnStep = 116;
            originY = 198;
            originX = 8;
         } else {
            buttonX = 0;
            rowStep = 0;
            columnStep = 0;
            originY = 0;
            originX = 0;
         }

         // a touched cell is selected first; touching its plus button afterwards adds a point
         for(int column = 0; column < 4; ++column) {
            for(int row = 0; row < 3; ++row) {
               if(MainCanvas.getInstance().hitTest(column * columnStep + originX, row * rowStep + originY, cellWidth, cellHeight, true)) {
                  // Same numbering as render: column 2, row 1 is cell 7. The hint list is rebuilt
                  // after any hit on a cell, including a plus-button press.
                  int cell = column * 3 + row;
                  if(this.selected != cell) {
                     this.selected = cell;
                  } else if(MainCanvas.getInstance().hitTest(buttonX + column * columnStep, originY + row * rowStep, buttonWidth, cellHeight, true)) {
                     Tools.logDebug("------charinfo ispoint");
                     pressed = 1;
                  }

                  this.updateSlots();
               }
            }
         }

         // Only one movement flag is applied per pass and the bounds keep selected within 0 to 11;
         // a step of one past a row end continues in the next column, a step of three moves a
         // whole column. Key moves do not call updateSlots.
         if(this.game.hasFlag(4096)) {
            if(this.selected > 0) {
               --this.selected;
            }
         } else if(this.game.hasFlag(32768)) {
            if(this.selected < 11) {
               ++this.selected;
            }
         } else if(this.game.hasFlag(8192)) {
            if(this.selected >= 3) {
               this.selected -= 3;
            }
         } else if(this.game.hasFlag(16384)) {
            if(this.selected < 9) {
               this.selected += 3;
            }
         } else if(pressed == 0 && !this.game.hasFlag(65536)) {
            if(this.game.hasFlag(131072)) {
               if(this.getPrimaryTotal() == 0 && this.getSecondaryTotal() == 0) {
                  return true;
               }

               this.game.applyStatPoints(this.assignedStr, this.assignedAgi);
               // Fresh arrays replace the committed ones rather than zeroing them, so the arrays
               // handed to applyStatPoints are left as passed.
               this.assignedStr = new int[5];
               this.assignedAgi = new int[5];
            } else if(this.game.hasFlag(262144)) {
               if(this.getPrimaryTotal() == 0 && this.getSecondaryTotal() == 0) {
                  return true;
               }

               this.assignedStr = new int[5];
               this.assignedAgi = new int[5];
            }
         } else if(this.selected != 0 && this.selected < 6) {
            if(GameEngine.getHero().getFreePoints() - this.getPrimaryTotal() > 0) {
               this.assignedStr[this.selected - 1]++;
               this.checkComplete();
            }
         } else if(this.selected != 6 && this.selected != 0 && GameEngine.getHero().getFreeElementPoints() - this.getSecondaryTotal() > 0) {
            // Cells 7 to 11 map to element indices 0 to 4.
            this.assignedAgi[this.selected - 7]++;
            this.checkComplete();
         }

         return false;
      } else {
         // While a tip shows, only the dialog is serviced; either button closes it and clears at
         // most one guide flag, flag 8 before flag 7, sending 15 or 14 with 1 through
         // sendByteInt145.
         ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
         if(result.type == 2 || result.type == 1) {
            this.tipPending = false;
            if(GameEngine.getHero().guideFlags[8]) {
               Tools.logDebug("char press tip assign ---1");
               GameEngine.getHero().guideFlags[8] = false;
               this.game.sendByteInt145((byte)15, 1);
            } else if(GameEngine.getHero().guideFlags[7] && GameEngine.getHero().getFreePoints() - this.getPrimaryTotal() == 0 && GameEngine.getHero().getFreeElementPoints() - this.getSecondaryTotal() == 0) {
               Tools.logDebug("char press tip assign ---1");
               GameEngine.getHero().guideFlags[7] = false;
               this.game.sendByteInt145((byte)14, 1);
            }
         }

         return false;
      }
   }

   /**
    * Sets which slots get the hint image for the selected cell, with some lists depending on the
    * hero's element; cells 0 and 6 get a single zero entry, which marks nothing.
    */
   public void updateSlots() {
      Role player = this.hero;
      switch(this.selected) {
      case 1:
         if(player.element == 2) {
            this.slots = new short[]{114, 118, 121};
         } else {
            this.slots = new short[]{114, 118, 120};
         }
         break;
      case 2:
         this.slots = new short[]{103, 118, 122};
         break;
      case 3:
         this.slots = new short[]{117, 119, 123};
         break;
      case 4:
         this.slots = new short[]{104, 115, 125};
         break;
      case 5:
         if(player.element == 2) {
            this.slots = new short[]{116, 119, 120};
         } else {
            this.slots = new short[]{116, 119, 121};
         }
         break;
      case 6:
      default:
         this.slots = new short[1];
         break;
      case 7:
         this.slots = new short[]{115, 118, 125};
         break;
      case 8:
         if(player.element == 2) {
            this.slots = new short[]{104, 119, 121, 114};
         } else {
            this.slots = new short[]{104, 119, 121};
         }
         break;
      case 9:
         if(player.element == 3) {
            this.slots = new short[]{103, 118, 122, 115};
         } else {
            this.slots = new short[]{103, 118, 122};
         }
         break;
      case 10:
         if(player.element == 4) {
            this.slots = new short[]{117, 119, 123, 114};
         } else {
            this.slots = new short[]{117, 119, 123};
         }
         break;
      case 11:
         this.slots = new short[]{114, 120, 123};
      }

      // A cell whose pool has no free points shows no hints, whatever the switch chose.
      if(this.selected >= 1 && this.selected <= 5) {
         if(this.hero.getFreePoints() == 0) {
            this.slots = new short[1];
         }
      }

      if(this.selected >= 7 && this.selected <= 11) {
         if(this.hero.getFreeElementPoints() == 0) {
            this.slots = new short[1];
         }
      }

   }
}
