/*
 * Shows the hero's pets in a selectable list and drives a small state machine of menus, dialogs
 * and pickers around the selected pet. update is polled for input: it first drains an open popup
 * or message, then dispatches on panelState (0 list, 1 pet menu, 2 growth dialog, 3 and 7 item
 * pickers, 4 skill panel, 5 and 6 equipment menu and info, 10 point allocation), and each handler
 * sends engine commands and moves panelState on. drawPetStatus paints the same states, while the
 * draw and draw2 callbacks render single widget fields and dialog bodies. petIds maps list rows to
 * bag indices and selectedPet is a row into petIds, so both follow rebuildPetList. addedPoints
 * holds stat points staged locally until they are confirmed.
 */
package unnamed;

class PetPanel implements ListCallback, BattleRenderer, SlotDrawer {
   /**
    * List widget over the pets; null whenever the hero has no pets, and the drawing and input
    * paths check for that before using it.
    */
   ButtonGroup petList;
   MessageDialog dialog;
   /**
    * Focused row in point allocation, 0 to 5; row 0 can be focused but never receives a point, and
    * rows 1 to 5 map to addedPoints[0..4] and stat indices 1 to 5.
    */
   int focusedStat;
   /**
    * Context set through setMode: 0 gives the full pet menu, 1 to 3 give a two-entry menu whose
    * first entry makes update return true.
    */
   private byte mode;
   private Picture infoBackground;
   /**
    * Row in petIds of the selected pet, or -1 for none; it is a list row, not a bag index.
    */
   private int selectedPet;
   /**
    * Position of the highlighted skill counted among the skills of the current tab only, not among
    * all the pet's skills; drawing subtracts skillScroll to find its grid row.
    */
   private int skillCursor;
   private int skillScroll;
   /**
    * In the equipment info view (state 6) these three fields act as the first visible description
    * line, the total description line count and the number of lines that fit.
    */
   private int levelRequirement;
   private int expCurrent;
   private int expMax;
   private Picture petImage;
   private Animation petSprite;
   private Animation shadowSprite;
   private ItemSelector itemPicker;
   /**
    * 0 or 1, compared against getSkillCategory; confirming on tab 0 only closes the panel, while
    * tab 1 starts a skill upgrade.
    */
   private int skillTab;
   /**
    * While set, update routes all input to handlePopupResult; popupAction then picks what
    * confirming does, 0 meaning a plain notice.
    */
   private boolean hasPopup;
   private int popupAction;
   /**
    * -1 when no upgrade dialog is open, the pack slot of the skill book while the upgrade confirm
    * is open, -2 once the request is sent; onSkillResult and onEquipResult set it back to -1.
    */
   private int pendingSkillItem;
   private boolean hasMessage;
   /**
    * Bag indices in list order, filled by rebuildPetList.
    */
   private byte[] petIds = new byte[8];
   /**
    * Staged points per stat 1 to 5; they are added to the pet's own points when shown and
    * subtracted from pointsLeft, and only reach the pet when handlePointAlloc confirms them.
    */
   public int[] addedPoints = new int[5];
   /**
    * Labels of the two skill tabs, indexed by skillTab.
    */
   String[] tabNames = new String[]{"天生", "攻击"};
   private GameEngine ui;
   /**
    * Current state of the panel, read by update and drawPetStatus; 0 is the plain list.
    */
   private int panelState;
   /**
    * Built with this panel as its first argument and drawn by drawPetStatus after the list.
    */
   private InfoWidget widget;

   /**
    * Starts in state 0, builds the list and loads the first pet before creating the widget.
    */
   PetPanel(GameEngine ui) {
      this.ui = ui;
      this.panelState = 0;
      this.initPanel();
      if(this.widget == null) {
         this.widget = new InfoWidget(this, null, "/res/ui/widget_petshow.xma");
      }
   }

   /**
    * Draws five growth rows for stat indices 1 to 5, each a label, a bar filled in proportion
    * getPoint to getStat and a coin line over it, then the pet's skill labels wrapped at the
    * dialog text width. Bar width follows the layout: 350 in layout 0, 190 in layout 1, 163
    * otherwise. Returns y advanced past the rows plus lineStep for each unit drawWrappedLines
    * returns. Example: getPoint(1) 40, getStat(1) 80 and width 190 fill 40 * 190 / 80 = 95 pixels.
    */
   public static int drawGrowthStats(CanvasGraphics g, Hero pet, int x, int y) {
      int lineStep = Tools.getFontHeight() + 2;
      g.setColor(0);
      int barX = Tools.getStringWidth("气血成长 ") + x + 2;
      // Centres the 11-pixel bar inside a text line: with a 15-pixel font the bar starts (15 - 11)
      // / 2 = 2 pixels down.
      int barOffset = (Tools.getFontHeight() - 11) / 2;
      g.drawString("气血成长 ", x, y, 20);
      int barWidth = 163;
      if(MainCanvas.layoutMode == 0) {
         barWidth = 350;
      } else if(MainCanvas.layoutMode == 1) {
         barWidth = 190;
      }

      // Fill is point * width / stat in integer arithmetic, so fractions of a pixel are dropped.
      drawStatBar(g, barX, y + barOffset, pet.getPoint(1) * barWidth / pet.getStat(1), barWidth);
      GameEngine.drawCoinLine(g, barX + 1, y + barOffset, pet.getPoint(1), pet.getStat(1));
      y += lineStep;
      g.setColor(0);
      g.drawString("法力成长 ", x, y, 20);
      drawStatBar(g, barX, y + barOffset, pet.getPoint(2) * barWidth / pet.getStat(2), barWidth);
      GameEngine.drawCoinLine(g, barX + 1, y + barOffset, pet.getPoint(2), pet.getStat(2));
      y += lineStep;
      g.setColor(0);
      g.drawString("速度成长 ", x, y, 20);
      drawStatBar(g, barX, y + barOffset, pet.getPoint(3) * barWidth / pet.getStat(3), barWidth);
      GameEngine.drawCoinLine(g, barX + 1, y + barOffset, pet.getPoint(3), pet.getStat(3));
      y += lineStep;
      g.setColor(0);
      g.drawString("物攻成长 ", x, y, 20);
      drawStatBar(g, barX, y + barOffset, pet.getPoint(4) * barWidth / pet.getStat(4), barWidth);
      GameEngine.drawCoinLine(g, barX + 1, y + barOffset, pet.getPoint(4), pet.getStat(4));
      y += lineStep;
      g.setColor(0);
      g.drawString("法攻成长 ", x, y, 20);
      drawStatBar(g, barX, y + barOffset, pet.getPoint(5) * barWidth / pet.getStat(5), barWidth);
      GameEngine.drawCoinLine(g, barX + 1, y + barOffset, pet.getPoint(5), pet.getStat(5));
      y += lineStep;
      g.setColor(0);
      String skills = "宠物技能 ";

      // Joins the label of each skill after the prefix, separated by spaces, looking each id up
      // through the main view.
      for(int i = 0; i < pet.getSkillCount(); ++i) {
         int skillId = pet.getSkillId(i);
         Skill tag = MainCanvas.getInstance().getMainView().findNpcById2(skillId);
         skills = (new StringBuilder(String.valueOf(skills))).append(tag.label).append(" ").toString();
      }

      return Tools.drawWrappedLines(g, skills, x, y, MessageDialog.textWidth, 0, Tools.lineHeight) * lineStep + y;
   }

   /**
    * Same rows as drawGrowthStats but with the bar width and line step given by the caller, and
    * the result is expressed in lines, not pixels. Example: y 60 and lineStep 20 after the rows,
    * with 2 from drawWrappedLines, give (2 * 20 + 60) / 20 = 5.
    */
   public static int drawGrowthStatsCompact(CanvasGraphics g, Hero pet, int x, int y, int barWidth, int lineStep) {
      g.setColor(0);
      int barX = Tools.getStringWidth("气血成长 ") + x + 2;
      int barOffset = (Tools.getFontHeight() - 11) / 2;
      g.drawString("气血成长 ", x, y, 20);
      drawStatBar(g, barX, y + barOffset, pet.getPoint(1) * barWidth / pet.getStat(1), barWidth);
      GameEngine.drawCoinLine(g, barX + 1, y + barOffset, pet.getPoint(1), pet.getStat(1));
      y += lineStep;
      g.setColor(0);
      g.drawString("法力成长 ", x, y, 20);
      drawStatBar(g, barX, y + barOffset, pet.getPoint(2) * barWidth / pet.getStat(2), barWidth);
      GameEngine.drawCoinLine(g, barX + 1, y + barOffset, pet.getPoint(2), pet.getStat(2));
      y += lineStep;
      g.setColor(0);
      g.drawString("速度成长 ", x, y, 20);
      drawStatBar(g, barX, y + barOffset, pet.getPoint(3) * barWidth / pet.getStat(3), barWidth);
      GameEngine.drawCoinLine(g, barX + 1, y + barOffset, pet.getPoint(3), pet.getStat(3));
      y += lineStep;
      g.setColor(0);
      g.drawString("物攻成长 ", x, y, 20);
      drawStatBar(g, barX, y + barOffset, pet.getPoint(4) * barWidth / pet.getStat(4), barWidth);
      GameEngine.drawCoinLine(g, barX + 1, y + barOffset, pet.getPoint(4), pet.getStat(4));
      y += lineStep;
      g.setColor(0);
      g.drawString("法攻成长 ", x, y, 20);
      drawStatBar(g, barX, y + barOffset, pet.getPoint(5) * barWidth / pet.getStat(5), barWidth);
      GameEngine.drawCoinLine(g, barX + 1, barOffset + y, pet.getPoint(5), pet.getStat(5));
      y += lineStep;
      g.setColor(0);
      String skills = "宠物技能 ";

      for(int i = 0; i < pet.getSkillCount(); ++i) {
         int skillId = pet.getSkillId(i);
         Skill tag = MainCanvas.getInstance().getMainView().findNpcById2(skillId);
         skills = (new StringBuilder(String.valueOf(skills))).append(tag.label).append(" ").toString();
      }

      // Wrap width is the bar width plus the prefix width, so the skill text spans the same width
      // as a label and its bar.
      return (Tools.drawWrappedLines(g, skills, x, y, barWidth + Tools.getStringWidth("宠物技能 "), 0, lineStep) * lineStep + y) / lineStep;
   }

   /**
    * Opens the shared message dialog as a confirm box and records the action handlePopupResult
    * runs on confirm: 1 revert with item 631, 2 the abandon request, 3 the fight request, 4 the
    * rename request.
    */
   private void showConfirm(int action, String text, boolean unused) {
      this.hasPopup = true;
      this.popupAction = action;
      MessageDialog.getInstance().showMessage(text);
   }

   /**
    * Draws an outline width + 1 by 11, the empty bar width by 10 inside it, then the filled part
    * from the same left edge over the empty bar.
    */
   public static void drawStatBar(CanvasGraphics g, int x, int y, int fillWidth, int width) {
      g.setColorRgb(84, 59, 63);
      g.drawRect(x, y, width + 1, 11);
      g.setColorRgb(82, 105, 89);
      g.fillRect(x + 1, y + 1, width, 10);
      g.setColorRgb(230, 84, 29);
      g.fillRect(x + 1, y + 1, fillWidth, 10);
   }

   /**
    * Draws the shared message dialog used for the hasMessage notice.
    */
   private void drawDialog(CanvasGraphics g) {
      MessageDialog.getInstance().drawDialog(g);
   }

   /**
    * Draws the skill view of state 4: two tab labels, four column headers, seven grid rows of the
    * current tab's skills, the description of the skill under the cursor, then any upgrade dialog
    * or popup on top. The soft-key label differs by tab, matching handleSkillUpgrade where only
    * tab 1 starts an upgrade.
    */
   private void drawSkillPanel(CanvasGraphics g) {
      if(this.skillTab == 0) {
         MainCanvas.drawDialogAtPosition(g, "宠物技能", "确定", "返回");
      } else {
         MainCanvas.drawDialogAtPosition(g, "宠物技能", "升级", "返回");
      }

      MainCanvas.drawBackground(g);
      int left = Tools.hintX;
      int tabY = Tools.hintY;

      // Tabs stack downwards by Tools.hintWidth; the selected one gets its own colour, matching
      // the hit boxes handleSkillUpgrade tests.
      for(int i = 0; i < 2; ++i) {
         if(i == this.skillTab) {
            g.setColor(5242367);
            this.ui.drawLabelBox(g, left, tabY, this.tabNames[i], 20);
         } else {
            g.setColor(11053224);
            this.ui.drawLabelBox(g, left, tabY, this.tabNames[i], 20);
         }

         tabY += Tools.hintWidth;
      }

      Tools.resetClip(g);
      int costX;
      int targetX;
      int levelX;
      int nameX;
      int descWidth;
      int rowWidth;
      int headerWidth;
      // Per-layout column offsets for name, level, target and cost inside a row, plus the row,
      // header and description widths; layout 1 uses the narrower values, and only layout 0 moves
      // left off Tools.hintX.
      if(MainCanvas.layoutMode == 0) {
         if(MainCanvas.isWideScreen) {
            left = MainCanvas.offsetX + 134;
            costX = 343;
            targetX = 235;
            levelX = 146;
            nameX = 10;
            descWidth = 180;
            rowWidth = 420;
            headerWidth = 106;
         } else {
            costX = 343;
            targetX = 235;
            levelX = 146;
            nameX = 10;
            descWidth = 180;
            rowWidth = 420;
            headerWidth = 106;
            left = 134;
         }
      } else if(MainCanvas.layoutMode == 1) {
         costX = 191;
         targetX = 131;
         levelX = 79;
         nameX = 5;
         descWidth = 119;
         rowWidth = 243;
         headerWidth = 62;
         left = 97;
      } else {
         costX = 343;
         targetX = 235;
         levelX = 146;
         nameX = 10;
         descWidth = 180;
         rowWidth = 420;
         headerWidth = 106;
      }

      // The four headers sit headerWidth apart, each drawn 6 pixels narrower than its step.
      this.ui.drawWideBanner(g, left, Tools.cardX, "名称", headerWidth - 6, 20, 16777215);
      this.ui.drawWideBanner(g, left + headerWidth, Tools.cardX, "等级", headerWidth - 6, 20, 16777215);
      this.ui.drawWideBanner(g, left + headerWidth + headerWidth, Tools.cardX, "目标", headerWidth - 6, 20, 16777215);
      this.ui.drawWideBanner(g, left + headerWidth + headerWidth + headerWidth, Tools.cardX, "消耗", headerWidth - 6, 20, 16777215);
      // Skill rows start one cell below the headers.
      int rowsY = Tools.cardX + Tools.cellSize;
      MainCanvas.drawGridRows(g, 14923881, 7, left, rowsY, rowWidth, Tools.cellSize);
      int shown = 0;
      Role role = GameEngine.getHero();
      Hero pet = null;
      // The cursor frame is placed at the cursor's position minus the scroll, in cell units.
      if(this.skillCursor > -1) {
         MainCanvas.drawFrameSmall(g, left, Tools.cellSize * (this.skillCursor - this.skillScroll) + rowsY, rowWidth);
      }

      g.setColor(0);
      if(this.petList != null) {
         if(this.selectedPet >= 0) {
            pet = role.getBagItem(this.petIds[this.selectedPet]);
         }

         // Centres text inside the first cell: >> 1 halves the spare height between cell and font.
         int textY = rowsY + (Tools.cellSize - Tools.getFontHeight() >> 1);

         // Starts at skillScroll and draws only skills whose category matches the tab; shown
         // counts the rows drawn so far.
         for(int i = this.skillScroll; i < pet.getSkillCount(); ++i) {
            int skillId = pet.getSkillId(i);
            Skill tag = this.ui.findNpcById2(skillId);
            String label = tag.label;
            if(getSkillCategory(skillId) == this.skillTab) {
               ++shown;
               g.drawString(label, left + nameX, textY, 20);
               g.drawString(Integer.toString(pet.getSkillExp(i)), left + levelX, textY, 20);
               // Skill ids from 160 up have no target or cost values, so both columns show a dash.
               if(skillId >= 160) {
                  g.drawString("-", left + targetX, textY, 20);
                  g.drawString("-", left + costX, textY, 20);
               } else {
                  int cost = pet.getSkillCost(i);
                  g.drawString(Integer.toString(pet.getSkillTier(i)), left + targetX, textY, 20);
                  g.drawString(Integer.toString(cost), left + costX, textY, 20);
               }

               // Each drawn skill moves the text one cell down.
               textY += Tools.cellSize;
               // the description of the skill under the cursor
               if(this.skillCursor + 1 == shown && tag.text != null) {
                  // The description goes into the separate card column at Tools.cardHeight,
                  // wrapped at descWidth; shown is already incremented, so cursor 0 matches the
                  // first drawn skill.
                  String description = tag.text;
                  short descX = Tools.cardHeight;
                  int descTop = Tools.cardX + Tools.cellSize;
                  Tools.drawWrappedLines(g, description, descX, (Tools.cellSize - Tools.getFontHeight() >> 1) + descTop, descWidth, 0, Tools.cellSize);
               }
            }
         }

         g.setColor(0);
         // Header and grid of the description card, drawn after the rows.
         this.ui.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "技能介绍", 20);
         short descX = Tools.cardHeight;
         short descY = Tools.cardX;
         MainCanvas.drawGridRows(g, 14923881, 7, descX, Tools.cellSize + descY, descWidth, Tools.cellSize);
         // The upgrade confirm stays drawn while pendingSkillItem is a slot and also at -2 after
         // the request is sent.
         if(this.pendingSkillItem != -1) {
            MessageDialog.getInstance().drawDialog(g);
         }

         if(this.hasPopup) {
            this.drawOverlay(g);
         }
      }
   }

   /**
    * Splits skills into the two tabs: ids below 21 whose remainder by 4 is not 3 are category 0,
    * all others 1. Examples: 5 gives 0, 7 gives 1, 21 gives 1.
    */
   public static int getSkillCategory(int skillId) {
      return skillId < 21 && skillId % 4 != 3?0:1;
   }

   private void drawOverlay(CanvasGraphics g) {
      MessageDialog.getInstance().drawDialog(g);
   }

   /**
    * index is a row in petIds; negative rows load nothing. Clears the previous picture and sprite,
    * loads the shadow, then picks the pet's look by code: a ready look loads an animated sprite, a
    * found but unready look loads a static picture, and a missing look leaves both null so draw
    * shows only the shadow.
    */
   private void loadPet(int index) {
      if(index >= 0) {
         Tools.logDebug("petshow load pet : " + index);
         this.petImage = null;
         this.petSprite = null;
         Hero pet = GameEngine.getHero().getBagItem(this.petIds[index]);
         if(pet != null) {
            NpcData look = this.ui.findItemSlot(pet.code);
            this.shadowSprite = SpriteCache.getInstance().loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));
            if(look != null && look.isReady()) {
               // Codes 100 to 103 use named sprites with a fixed sequence, 2 for most and 3 for
               // code 103; other codes build the sprite name from the look's score.
               if(pet.code == 101) {
                  this.petSprite = SpriteCache.getInstance().loadPicture(Tools.passThrough("r_wolf"), Tools.identityText("r_wolf"));
                  this.petSprite.setSequence(2);
               } else if(pet.code == 100) {
                  this.petSprite = SpriteCache.getInstance().loadPicture(Tools.passThrough("r_calabash"), Tools.identityText("r_calabash"));
                  this.petSprite.setSequence(2);
               } else if(pet.code == 102) {
                  this.petSprite = SpriteCache.getInstance().loadPicture(Tools.passThrough("r_kylin"), Tools.identityText("r_kylin"));
                  this.petSprite.setSequence(2);
               } else if(pet.code == 103) {
                  this.petSprite = SpriteCache.getInstance().loadPicture(Tools.passThrough("r_phnx"), Tools.identityText("r_phnx"));
                  this.petSprite.setSequence(3);
               } else {
                  Tools.logDebug("petshow pet pic = " + look.getScore());
                  this.petSprite = SpriteCache.getInstance().loadPicture(Tools.passThrough("btm" + look.getScore()), Tools.identityText("btm" + look.getScore()));
               }
            } else if(look != null) {
               // A look that is found but not ready uses the static picture instead.
               this.petImage = ImageManager.getInstance().getByName("/res/pic/btm" + look.getScore() + ".png");
            }

            Tools.logDebug("pet show loadpet aPet" + this.petSprite);
         }
      }
   }

   /**
    * Loads the icon sheet that drawItemIn cuts status icons from, builds the list, and selects and
    * loads row 0 when the hero has any pet, else clears the selection.
    */
   private void initPanel() {
      this.infoBackground = Tools.loadVipImage("/res/pic/pinfo.png");
      this.rebuildPetList();
      Tools.logDebug("pet show Num = " + GameEngine.getHero().getPetCount());
      if(GameEngine.getHero().getPetCount() > 0) {
         this.loadPet(0);
         this.setSelectedIndex(0);
      } else {
         this.setSelectedIndex(-1);
      }
   }

   /**
    * Rebuilds petIds in display order and creates, reconfigures or drops petList to match the
    * current pet count, placing its scroll bar for the layout.
    */
   private void rebuildPetList() {
      int visibleRows = 5;
      int listX = 0;
      Role role = GameEngine.getHero();
      int count = 0;

      // the first pet flagged with 2 is listed first
      for(int i = 0; i < role.getPetCount(); ++i) {
         if((role.getBagItem(i).flags & 2) == 2) {
            this.petIds[0] = (byte)i;
            count = 1;
            break;
         }
      }

      // Every pet without flag bit 2 follows in bag order, so a further flagged pet is not added.
      // Example: pets 0, 1 and 2 with only pet 1 flagged give petIds 1, 0, 2.
      for(int i = 0; i < role.getPetCount(); ++i) {
         if((role.getBagItem(i).flags & 2) == 0) {
            this.petIds[count] = (byte)i;
            ++count;
         }
      }

      // Debug dump of the new order.
      Tools.dumpBytes(this.petIds, role.getPetCount());
      Tools.logDebug("petshow new a super line !!");
      int listWidth;
      int barHeight;
      int barY;
      int barX;
      int listY;
      // Layout 0 uses fixed positions shifted by the screen offset on wide screens; layout 1 shows
      // four rows instead of five; any other layout gives a zero-sized list.
      if(MainCanvas.layoutMode == 0) {
         if(MainCanvas.isWideScreen) {
            listX = MainCanvas.offsetX + 178;
            listY = MainCanvas.offsetY + 91;
            listWidth = 172;
            barX = MainCanvas.offsetX + 357;
            barY = MainCanvas.offsetY + 66;
            barHeight = 232;
         } else {
            listWidth = 172;
            barHeight = 232;
            barY = 66;
            barX = 357;
            listY = 91;
            listX = 178;
         }
      } else if(MainCanvas.layoutMode == 1) {
         listWidth = 130;
         visibleRows = 4;
         barHeight = 131;
         barY = 71;
         barX = 234;
         listX = 100;
         listY = 71;
      } else {
         barHeight = 0;
         barY = 0;
         barX = 0;
         listWidth = 0;
         listY = 0;
      }

      // An existing list is reconfigured through setup rather than replaced; both branches set
      // this panel as renderer and register the list as the canvas pointer handler, and zero pets
      // makes the list null.
      if(this.petList == null) {
         if(GameEngine.getHero().getPetCount() != 0) {
            this.petList = new ButtonGroup(listX, listY, listWidth, Tools.cellSize, visibleRows, GameEngine.getHero().getPetCount(), 20);
            this.petList.getScrollBar().setX(barX);
            this.petList.getScrollBar().setY(barY);
            this.petList.getScrollBar().setHeight(barHeight);
            this.petList.getScrollBar().setTouchSlop(listWidth);
            this.petList.setRenderer(this);
            MainCanvas.getInstance().setPointerHandler(this.petList);
         } else {
            this.petList = null;
         }
      } else if(GameEngine.getHero().getPetCount() != 0) {
         this.petList.setup(listX, listY, listWidth, Tools.cellSize, visibleRows, GameEngine.getHero().getPetCount(), 20);
         this.petList.getScrollBar().setX(barX);
         this.petList.getScrollBar().setY(barY);
         this.petList.getScrollBar().setHeight(barHeight);
         this.petList.getScrollBar().setTouchSlop(listWidth);
         this.petList.setRenderer(this);
         MainCanvas.getInstance().setPointerHandler(this.petList);
      } else {
         this.petList = null;
      }
   }

   /**
    * Input for the equipment info view (state 6): result type 1 or 2 from the dialog closes it,
    * and only while the description has more lines than fit do scroll bar results 3, 4 and 11 move
    * the first visible line. Always returns false.
    */
   private boolean handleExpUpdate() {
      ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
      if(result.type == 2 || result.type == 1) {
         this.panelState = 0;
      }

      if(this.expCurrent > this.expMax) {
         ClickResult scroll = ScrollBar.getNoticeInstance().onTouch(MainCanvas.getInstance().heroState);
         if(scroll.type == 3) {
            this.levelRequirement = scroll.value;
         } else if(scroll.type == 4) {
            this.levelRequirement = scroll.value;
         } else if(scroll.type == 11) {
            this.levelRequirement = scroll.value;
         }
      }

      return false;
   }

   /**
    * Input for the picker opened by openMenu (state 7): -1 closes; a pack item whose template
    * level is 22 is sent with command 11 for the selected pet, which onEquipResult answers, while
    * any other item shows a popup and the picker stays open.
    */
   private boolean handleItemUse() {
      if(this.itemPicker.update()) {
         int slot = this.itemPicker.getPendingSlot();
         if(slot == -1) {
            this.panelState = 0;
         } else {
            Item item = GameEngine.getHero().getPackItem(slot);
            if(item != null && item.template.level == 22) {
               if(slot >= 0) {
                  this.ui.sendThreeBytes25(11, this.petIds[this.selectedPet], slot);
               }

               this.panelState = 0;
            } else {
               this.showPopup("物品不符！");
            }
         }
      }

      return false;
   }

   /**
    * Menu shown by openMenu for a pet that has equipment (state 5): entry 0 opens the info view,
    * entry 1 sends command 11 with slot -1, entry 2 and a result of type 1 close it. Always
    * returns false.
    */
   private boolean handleEquipMenu() {
      ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
      if(result.type == 2) {
         Hero pet = GameEngine.getHero().getBagItem(this.petIds[this.selectedPet]);
         switch(result.value) {
            case 0:
               Tools.logDebug("pet show go pet equip info 111");
               // With no equipment there is nothing to show, so the menu just closes.
               if(pet.moveSet == null) {
                  this.panelState = 0;
                  break;
               }

               // Entering state 6 requests the item description when the template has none, resets
               // the first visible line and sizes the scroll bar to the lines that fit: listHeight
               // 200 with an 18-pixel font gives 200 / 20 = 10 lines.
               this.panelState = 6;
               if(pet.moveSet.template != null && pet.moveSet.template.description == null) {
                  this.ui.requestItemDesc(pet.moveSet.itemId);
               }

               Tools.logDebug("pet show go pet equip info ");
               MessageDialog.getInstance().showOptions("宠物装备", null, null, this);
               this.levelRequirement = 0;
               this.expMax = MessageDialog.listHeight / (Tools.getFontHeight() + 2);
               ScrollBar.getNoticeInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, 10, this.expMax);
               break;
            case 1:
               this.panelState = 0;
               if(pet.moveSet != null) {
                  this.ui.sendThreeBytes25(11, this.petIds[this.selectedPet], -1);
               }
               break;
            case 2:
               this.panelState = 0;
               break;
            default:
               break;
         }
      } else if(result.type == 1) {
         this.panelState = 0;
      }

      return false;
   }

   /**
    * Resolves the popup opened by showPetMenu (state 1). A missing pet closes the menu. In mode 0
    * the entry index selects the action, and because special pets get one extra entry at 6, the
    * later actions compare against 7, 8 and 9 for special pets and 6, 7 and 8 otherwise. Returns
    * true only when the first entry of a mode 1 to 3 menu is picked; update hands that value back
    * to its caller.
    */
   private boolean handleMenuAction() {
      Hero pet = GameEngine.getHero().getBagItem(this.petIds[this.selectedPet]);
      if(pet == null) {
         this.panelState = 0;
         return false;
      } else {
         ClickResult input = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
         if(input.type == 2) {
            if(this.mode == 0) {
               // Defaults to closing the menu; branches that open another view or dialog overwrite
               // it.
               this.panelState = 0;
               if(input.value == 0) {
                  // Entry 0 opens the item picker in state 3, creating it on first use.
                  this.panelState = 3;
                  if(this.itemPicker == null) {
                     this.itemPicker = new ItemSelector(this.ui, 1);
                  }

                  this.itemPicker.setConfirmMode(0);
               } else if(input.value == 1) {
                  // Entry 1 shows the growth grade in a new dialog; grade starts at 1, hence the -
                  // 1, and state 2 handles its buttons through handleRevert.
                  int grade = pet.evaluate();
                  this.dialog = new MessageDialog();
                  this.dialog.showOptionsWithLabels("成长品质:" + GameConstants.gradeNames[grade - 1], null, new String[]{"用归元露", "取消"}, null, this);
                  this.panelState = 2;
               } else if(input.value == 2) {
                  // Entry 2 opens the skill panel on tab 0 with scroll and pending upgrade
                  // cleared.
                  this.panelState = 4;
                  this.skillTab = 0;
                  this.skillScroll = 0;
                  this.pendingSkillItem = -1;
                  this.resetSkillSelect();
               } else if(input.value == 3) {
                  // A pet that is not locked asks for confirmation first (action 3); a locked one
                  // is sent at once and the list rebuilt.
                  if(!pet.isLocked()) {
                     this.showConfirm(3, "宠物出战即绑定,是否真的要出战？", false);
                  } else {
                     this.ui.sendPetFight(this.petIds[this.selectedPet]);
                     this.rebuildPetList();
                  }
               } else if(input.value == 4) {
                  this.ui.sendPetRest(this.petIds[this.selectedPet]);
               } else if(input.value == 5) {
                  this.ui.sendPetRide(this.petIds[this.selectedPet]);
               } else if(pet.isSpecial() && input.value == 6) {
                  this.ui.sendPetRelease(this.petIds[this.selectedPet]);
               } else if(input.value == (pet.isSpecial()?7:6)) {
                  if(pet.visible) {
                     this.showPopup("请解锁后再进行此操作！");
                  } else if(pet.group > 0) {
                     this.showPopup("请卸下宠物铠甲后再进行此操作!");
                  } else {
                     this.showConfirm(2, "是否真的要遗弃？", false);
                  }
               } else if(input.value == (pet.isSpecial()?8:7)) {
                  // Renaming needs level 35 or more and gold of at least 10000; otherwise the menu
                  // closes and a message names whichever check failed, the level first.
                  if(pet.level >= 35 && pet.gold >= 10000) {
                     this.showConfirm(4, "确定要消耗1000宠物亲密进行改名吗？", true);
                  } else {
                     this.panelState = 0;
                     if(pet.level < 35) {
                        this.showMessage("只有35级以上的宠物才能改名");
                     } else {
                        this.showMessage("只有亲密度达到10000以上的宠物才能改名");
                     }
                  }
               } else if(input.value == (pet.isSpecial()?9:8)) {
                  if(pet.visible) {
                     this.ui.sendCommand(40, "请输入安全锁密码");
                     this.ui.selectedIndex = this.petIds[this.selectedPet];
                  } else if(GameEngine.getHero().getLockPassword() != null && GameEngine.getHero().getLockPassword().length() >= 1) {
                     pet.visible = true;
                     this.ui.sendByteValue25(this.petIds[this.selectedPet]);
                  } else {
                     this.showPopup("您还未设置安全锁密码！");
                  }
               }
            } else if(this.mode == 1) {
               // Modes 1 to 3 share one menu: entry 0 hands control back, entry 1 opens the same
               // growth dialog as mode 0.
               if(input.value == 0) {
                  return true;
               }

               if(input.value == 1) {
                  int grade = pet.evaluate();
                  this.dialog = new MessageDialog();
                  this.dialog.showOptionsWithLabels("成长品质:" + GameConstants.gradeNames[grade - 1], null, new String[]{"用归元露", "取消"}, null, this);
                  this.panelState = 2;
               }
            } else if(this.mode == 2) {
               if(input.value == 0) {
                  return true;
               }

               if(input.value == 1) {
                  int grade = pet.evaluate();
                  this.dialog = new MessageDialog();
                  this.dialog.showOptionsWithLabels("成长品质:" + GameConstants.gradeNames[grade - 1], null, new String[]{"用归元露", "取消"}, null, this);
                  this.panelState = 2;
               }
            } else if(this.mode == 3) {
               if(input.value == 0) {
                  return true;
               }

               if(input.value == 1) {
                  int grade = pet.evaluate();
                  this.dialog = new MessageDialog();
                  this.dialog.showOptionsWithLabels("成长品质:" + GameConstants.gradeNames[grade - 1], null, new String[]{"用归元露", "取消"}, null, this);
                  this.panelState = 2;
               }
            }
         } else if(input.type == 1) {
            this.panelState = 0;
         }

         return false;
      }
   }

   /**
    * Staged point allocation (state 10). Touch: tapping a row focuses it, and tapping the add
    * button on the already focused row, any row but 0, marks a point. Flags 4096 and 32768 move
    * the focus down and up within 0 to 5. Flag 65536 or the marked tap stages one point; flag
    * 131072 sends and applies the staged points; flag 1 or 262144 discards them. Both end the
    * state. Always returns false.
    */
   private boolean handlePointAlloc() {
      boolean addPoint = false;
      if(MainCanvas.layoutMode == 0) {
         if(MainCanvas.isWideScreen) {
            for(int i = 0; i < 6; ++i) {
               // Rows are 37 pixels apart from y 130; the add button is the 52-pixel strip at the
               // right end of the 184-pixel row.
               if(this.ui.hitTest(MainCanvas.offsetX + 598, i * 37 + 130 + MainCanvas.offsetY, 184, 32, true)) {
                  if(this.focusedStat != i) {
                     this.focusedStat = i;
                  } else if(this.ui.hitTest(MainCanvas.offsetX + 728, i * 37 + 130 + MainCanvas.offsetY, 52, 32, false) && i != 0) {
                     addPoint = true;
                  }
               }
            }
         } else {
            for(int i = 0; i < 6; ++i) {
               if(this.ui.hitTest(598, i * 37 + 130, 184, 32, true)) {
                  if(this.focusedStat != i) {
                     this.focusedStat = i;
                  } else if(this.ui.hitTest(728, i * 37 + 130, 52, 32, false) && i != 0) {
                     addPoint = true;
                  }
               }
            }
         }
      } else if(MainCanvas.layoutMode == 1) {
         for(int i = 0; i < 6; ++i) {
            // Layout 1 uses 25-pixel rows from y 82 and a 36-pixel add button.
            if(this.ui.hitTest(355, i * 25 + 82, 117, 25, true)) {
               if(this.focusedStat != i) {
                  this.focusedStat = i;
               } else if(this.ui.hitTest(435, i * 25 + 82, 36, 24, false) && i != 0) {
                  addPoint = true;
               }
            }
         }
      }

      if(this.ui.hasFlag(4096)) {
         if(this.focusedStat > 0) {
            --this.focusedStat;
         }
      } else if(this.ui.hasFlag(32768)) {
         if(this.focusedStat < 5) {
            ++this.focusedStat;
         }
      } else {
         if(!this.ui.hasFlag(1) && !this.ui.hasFlag(262144)) {
            if(addPoint || this.ui.hasFlag(65536)) {
               Tools.logDebug("pet show add point -----foucs = " + this.selectedPet);
               Hero pet = GameEngine.getHero().getBagItem(this.petIds[this.selectedPet]);
               // A point is staged only while remaining points exceed the staged total: pointsLeft
               // 3 with 2 staged allows one more, with 3 staged none. Row 0 never gets a point.
               if(pet != null && pet.pointsLeft - this.getTotalAddedPoints() > 0 && this.focusedStat != 0) {
                  ++this.addedPoints[this.focusedStat - 1];
                  Tools.logDebug("pet show add point -----");
               }

               return false;
            }

            if(this.ui.hasFlag(131072)) {
               Hero pet = GameEngine.getHero().getBagItem(this.petIds[this.selectedPet]);
               if(pet != null && this.getTotalAddedPoints() > 0) {
                  // Each staged point goes out as its own command 0 with stat index 1 to 5 and is
                  // applied locally; addedPoints {2, 0, 1, 0, 0} sends stat 1 twice and stat 3
                  // once.
                  for(int stat = 0; stat < 5; ++stat) {
                     for(int n = 0; n < this.addedPoints[stat]; ++n) {
                        this.ui.sendThreeBytes25(0, this.petIds[this.selectedPet], stat + 1);
                        pet.spendPoint(stat + 1);
                     }
                  }

                  this.addedPoints = new int[5];
                  this.panelState = 0;
               } else {
                  this.panelState = 0;
               }

               // A touchY of -1000 keeps the list handling below from reacting to the same input.
               TouchKeyView.touchY = -1000;
            }
         } else {
            if(this.getTotalAddedPoints() > 0) {
               this.addedPoints = new int[5];
               this.panelState = 0;
            } else {
               this.panelState = 0;
            }

            TouchKeyView.touchY = -1000;
         }

         // With a live touch the list can still switch pets: type 5 drops staged points and leaves
         // the state, type 2 also opens the pet menu.
         if(TouchKeyView.touchY > 0) {
            ClickResult input = this.petList.handleKey(MainCanvas.getInstance().heroState);
            if(input.type == 5) {
               this.addedPoints = new int[5];
               this.setSelectedIndex(input.value);
               this.loadPet(input.value);
               this.panelState = 0;
            } else if(input.type == 2) {
               this.setSelectedIndex(input.value);
               this.loadPet(input.value);
               this.showPetMenu(input.value);
            }
         }

         int buttonX = 722;
         int buttonY = 67;
         if(MainCanvas.layoutMode == 0) {
            if(MainCanvas.isWideScreen) {
               buttonX = MainCanvas.offsetX + 722;
               buttonY = MainCanvas.offsetY + 67;
            } else {
               buttonX = 722;
               buttonY = 67;
            }
         } else if(MainCanvas.layoutMode == 1) {
            buttonX = 435;
            buttonY = 41;
         }

         // Tapping the equipment button discards staged points and opens the equipment menu or
         // picker.
         if(TouchKeyView.consumeTap(buttonX, buttonY, ItemGrid.highlightWidth, ItemGrid.highlightHeight)) {
            this.addedPoints = new int[5];
            this.openMenu();
         }
      }

      return false;
   }

   /**
    * Growth dialog input (state 2). Confirming needs item 631 in the pack; a pet with pet.visible
    * set or a positive pet.group is refused, a pet above level 1 gets a warning confirm (action
    * 1), and a level-1 pet is sent with command 6 at once. Cancel closes. Popups open over state
    * 2, so the dialog returns once they close.
    */
   private void handleRevert() {
      ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
      if(result.type == 2) {
         Role role = GameEngine.getHero();
         int itemIndex = role.indexOfItem(631);
         if(itemIndex == -1) {
            this.showPopup("没有归元露!");
         } else {
            Hero pet = role.getBagItem(this.petIds[this.selectedPet]);
            if(pet.visible) {
               this.showPopup("请解锁后再进行此操作！");
            } else if(pet.group > 0) {
               this.showPopup("请卸下宠物铠甲后再使用归元露!");
            } else if(pet.level > 1) {
               this.showConfirm(1, "归原后宠物等级将回到1级，并遗忘所有天生技能", true);
            } else {
               this.ui.sendThreeBytes25(6, this.petIds[this.selectedPet], itemIndex);
            }
         }
      } else if(result.type == 1) {
         this.panelState = 0;
      }
   }

   /**
    * Requests the description of the current tab's first skill when the lookup has no text for it
    * yet, then resets cursor and scroll to 0. When the tab has no skills first ends at -1 and
    * nothing is requested.
    */
   private void resetSkillSelect() {
      Role role = GameEngine.getHero();
      Hero pet = null;
      if(this.petList != null) {
         if(this.selectedPet >= 0) {
            pet = role.getBagItem(this.petIds[this.selectedPet]);
         }

         int first = 0;

         while(true) {
            if(first >= pet.getSkillCount()) {
               first = -1;
               break;
            }

            if(getSkillCategory(pet.getSkillId(first)) == this.skillTab) {
               this.skillCursor = 0;
               break;
            }

            ++first;
         }

         if(first >= 0) {
            int skillId = pet.getSkillId(first);
            // ask for the description if it is not known yet
            if(this.ui.findNpcById2(skillId).text == null) {
               this.ui.requestSkillInfo(skillId);
            }
         }

         this.skillCursor = 0;
         this.skillScroll = 0;
      }
   }

   /**
    * Skill panel input (state 4) in two phases. With no pending dialog it handles tab and row
    * taps; a tap on the cursor's row or flag 131072 confirms, closing the panel on tab 0 or, on
    * tab 1, finding the cursor's skill, checking it is below level 100, finding its skill book in
    * the pack and opening the upgrade dialog. With a dialog pending it sends command 10 on confirm
    * or clears the pending slot on cancel.
    */
   private void handleSkillUpgrade() {
      int skillId = -1;
      int index = 0;
      if(this.pendingSkillItem == -1) {
         int left = Tools.hintX;
         int tabY = Tools.hintY;

         // Tapping the other tab switches to it and resets the skill selection.
         for(int i = 0; i < 2; ++i) {
            if(this.ui.hitTest(left, tabY, Tools.itemWidth, Tools.itemHeight, false) && this.skillTab != i) {
               this.skillTab = i;
               this.resetSkillSelect();
            }

            tabY += Tools.hintWidth;
         }

         int rowWidth = 420;
         if(MainCanvas.layoutMode == 0) {
            left = MainCanvas.isWideScreen?MainCanvas.offsetX + 134:134;
            rowWidth = 420;
         } else if(MainCanvas.layoutMode == 1) {
            left = 97;
            rowWidth = 243;
         }

         int rowsY = Tools.cardX + Tools.cellSize;
         Role role = GameEngine.getHero();
         Hero pet = role.getBagItem(this.petIds[this.selectedPet]);
         int count = 0;

         // Counts the skills of the current tab to know how many rows can be hit.
         for(int i = 0; i < pet.getSkillCount(); ++i) {
            count = getSkillCategory(pet.getSkillId(i)) == this.skillTab?count + 1:count;
         }

         int row = 0;
         boolean confirmed;

         while(true) {
            // Only the first seven rows are hit-tested, matching the seven grid rows drawn: 9 tab
            // skills still test 7 rows.
            if(row >= (count > 7?7:count)) {
               confirmed = false;
               break;
            }

            if(!this.ui.hitTest(left, Tools.cellSize * row + rowsY, rowWidth, Tools.cellSize, false)) {
               ++row;
               continue;
            }

            // The first tap on a row moves the cursor there; a second tap on the same row
            // confirms.
            if(this.skillCursor != this.skillScroll + row) {
               this.skillCursor = this.skillScroll + row;
               confirmed = false;
            } else {
               confirmed = true;
            }
            break;
         }

         // Without a confirm, flag 262144 closes the panel; any other input leaves it as it is.
         if(!confirmed && !this.ui.hasFlag(131072)) {
            if(this.ui.hasFlag(262144)) {
               this.panelState = 0;
               this.skillScroll = 0;
            }

            return;
         }

         if(this.skillTab == 0) {
            this.panelState = 0;
            this.skillScroll = 0;
            return;
         }

         int pos = 0;
         int found = -1;
         int selectedSkill;

         // Walks all skills, counting category 1 ones, until the count reaches skillCursor; pos
         // then indexes that skill in the pet's own list.
         while(true) {
            if(pos >= pet.getSkillCount()) {
               selectedSkill = -1;
               break;
            }

            selectedSkill = pet.getSkillId(pos);
            if(getSkillCategory(selectedSkill) == 1) {
               ++found;
               if(this.skillCursor == found) {
                  break;
               }
            }

            ++pos;
         }

         // No category 1 skill at all closes the panel.
         if(found == -1) {
            this.panelState = 0;
            this.skillScroll = 0;
            return;
         }

         // Level 100 is the top, so no book is looked up beyond it.
         if(pet.getSkillExp(pos) >= 100) {
            this.showPopup("该技能已经升到了顶级！");
            return;
         }

         // the table holds pairs of book item id and skill id
         int book;
         // Steps two entries at a time comparing the second slot of each pair with the skill id;
         // book stops at the pair's item id or runs past the table.
         for(book = 0; book < GameConstants.idMappingTable.length && selectedSkill != GameConstants.idMappingTable[book + 1]; book += 2) {
         }

         if(book >= GameConstants.idMappingTable.length) {
            this.showPopup("没有该技能!");
            return;
         }

         int slot = role.indexOfItem(GameConstants.idMappingTable[book]);
         if(slot == -1) {
            this.showPopup("背包里没有该技能的技能学习书!");
            return;
         }

         // The book's pack slot is kept so draw2 can show its icon and name in the upgrade dialog.
         this.pendingSkillItem = slot;
         MessageDialog.getInstance().showOptionsWithLabels("升级技能", null, new String[]{"升级", "取消"}, null, this);
         return;
      }

      ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
      if(result.type == 2) {
         // -2 means the request is already out, so further confirms do nothing until a result
         // resets it.
         if(this.pendingSkillItem != -2) {
            Hero pet = GameEngine.getHero().getBagItem(this.petIds[this.selectedPet]);
            int found = 0;

            // Repeats the category 1 search to get the id of the skill under the cursor.
            for(; index < pet.getSkillCount(); ++index) {
               int id = pet.getSkillId(index);
               if(getSkillCategory(id) == 1) {
                  if(this.skillCursor == found) {
                     skillId = id;
                     break;
                  }

                  ++found;
               }
            }

            this.pendingSkillItem = -2;
            this.ui.sendTripleCommand(10, this.petIds[this.selectedPet], skillId);
            return;
         }
      } else if(result.type == 1) {
         this.pendingSkillItem = -1;
      }
   }

   /**
    * Closes the popup. On confirm the stored action runs: 1 sends command 6 with item 631 if it is
    * still in the pack, 2 sends command 8, 3 sends the fight request and rebuilds the list, 4
    * stores the bag index in dirtyRegion and sends command 37; 0 only closes. Cancelling action 4
    * also returns to the list.
    */
   private void handlePopupResult() {
      ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
      if(result.type == 2) {
         if(this.popupAction == 1) {
            int itemIndex = GameEngine.getHero().indexOfItem(631);
            if(itemIndex >= 0) {
               this.ui.sendThreeBytes25(6, this.petIds[this.selectedPet], itemIndex);
            }
         } else if(this.popupAction == 2) {
            this.ui.sendBytePair(8, this.petIds[this.selectedPet]);
         } else if(this.popupAction == 3) {
            this.ui.sendPetFight(this.petIds[this.selectedPet]);
            this.rebuildPetList();
         } else if(this.popupAction == 4) {
            this.ui.dirtyRegion = this.petIds[this.selectedPet];
            this.ui.sendCommandH(37);
         }

         this.hasPopup = false;
      } else if(result.type == 1) {
         this.hasPopup = false;
         if(this.popupAction == 4) {
            this.panelState = 0;
         }
      }
   }

   /**
    * A result of type 1 or 2 dismisses the message.
    */
   private void handleMessageClose() {
      ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
      if(result.type == 2 || result.type == 1) {
         this.hasMessage = false;
      }
   }

   /**
    * Draws the body of the dialog the current state shows: growth rows in state 2, equipment
    * details in state 6, and the upgrade cost of the cursor's skill in state 4 while a book is
    * pending. Returns the y from drawGrowthStats in state 2 and 0 otherwise.
    */
   @Override
   public int draw2(CanvasGraphics g, int x, int y) {
      int result = 0;
      if(this.petList != null) {
         if(this.panelState == 2) {
            result = drawGrowthStats(g, GameEngine.getHero().getBagItem(this.petIds[this.selectedPet]), x, y);
         } else if(this.panelState == 6) {
            GameEngine.getHero();
            Item equip = GameEngine.getHero().getBagItem(this.petIds[this.selectedPet]).moveSet;
            if(equip != null) {
               int left = x + 10;
               // The icon is loaded once and cached on the item, loading the template first when
               // missing.
               if(equip.image == null) {
                  if(equip.template == null) {
                     equip.template = ItemManager.getInstance().getItem(equip.getItemId());
                  }

                  equip.image = ImageManager.getInstance().getById(equip.template.posY);
               }

               if(equip.image != null) {
                  g.drawImage(equip.image, left, y, 20);
               }

               ItemSelector.drawItemName(equip, g, left + 28, y);
               int top = y + 22;
               if(equip.description == null) {
                  Tools.logDebug("---back pack will not print");
                  equip.buildDescription(MessageDialog.textWidth);
               }

               // A locked template makes the description rebuild on every draw.
               if(equip.template.locked) {
                  Tools.logDebug("---back pack remake once!!!");
                  equip.buildDescription(MessageDialog.textWidth);
               }

               // The line count is stored for handleExpUpdate and drawPetStatus, which only scroll
               // when it exceeds the lines that fit.
               if(equip.description != null) {
                  this.expCurrent = equip.description.countLines();
                  if(this.expCurrent != 0) {
                     ScrollBar.getNoticeInstance().setMax(this.expCurrent);
                  }

                  RichText text = equip.description;
                  RichText source = equip.description;
                  top += 30;
                  // Draws from line levelRequirement + 1, at most expMax lines, with the font
                  // height plus 2 as line step.
                  text.draw(g, source, left, top, Tools.getFontHeight() + 2, this.levelRequirement + 1, this.expMax);
               }
            }
         } else if(this.panelState == 4 && this.pendingSkillItem != -1) {
            int left = x + 10;
            int lineStep = Tools.getFontHeight() + 2;
            g.setColor(0);
            Hero pet = GameEngine.getHero().getBagItem(this.petIds[this.selectedPet]);
            int pos = 0;
            int found = 0;
            int skillId = 0;

            // Finds the cursor's category 1 skill the same way handleSkillUpgrade does; if the
            // walk ends without a match, pos is set to the count found.
            while(true) {
               if(pos >= pet.getSkillCount()) {
                  pos = found;
                  break;
               }

               skillId = pet.getSkillId(pos);
               if(getSkillCategory(skillId) == 1) {
                  if(this.skillCursor == found) {
                     break;
                  }

                  ++found;
               }

               ++pos;
            }

            g.drawString(this.ui.findNpcById2(skillId).label, left, y, 20);
            int lineY = lineStep * 2 + y;
            int level = pet.getSkillExp(pos);
            g.drawString("升至" + (level + 1) + "级消耗：", left, lineY, 20);
            lineY += lineStep;
            // Cost tables are indexed by current level minus one: level 5 reads entry 4, the cost
            // of reaching level 6.
            g.drawString("修为：" + GameConstants.experienceTable[level - 1], left, lineY, 20);
            lineY += lineStep;
            g.drawString("道行：" + GameConstants.goldRewardTable[level - 1], left, lineY, 20);
            lineY += lineStep;
            g.drawString("银子：" + GameConstants.priceTable[level - 1], left, lineY, 20);
            lineY += lineStep + 10;
            ItemGrid.drawSelectedFrame(g, left, lineY);
            Item book;
            // -2 after sending is also below 0, so no book is shown then.
            if(this.pendingSkillItem < 0) {
               book = null;
            } else {
               book = GameEngine.getHero().getPackItem(this.pendingSkillItem);
            }

            if(book != null) {
               // Template and icon are filled once and cached on the book item.
               if(book.image == null) {
                  book.template = ItemManager.getInstance().getItem(book.getItemId());
                  book.image = ImageManager.getInstance().getById(book.template.posY);
               }

               if(book.image != null) {
                  g.drawImage(book.image, ItemGrid.iconOffsetX + left, ItemGrid.iconOffsetY + lineY, 20);
               }

               String name = book.template.name;
               lineY += 28;
               g.drawString(name, left + 72, lineY, 20);
            }

            return result;
         }
      }

      return result;
   }

   /**
    * Width-based drawing is not used here and reports 0.
    */
   @Override
   public int drawWith(CanvasGraphics g, int x, int y, int width) {
      return 0;
   }

   /**
    * Public entry to rebuild the list after the pet set changes.
    */
   public void refreshList() {
      this.rebuildPetList();
   }

   /**
    * Stored as a byte; only values 0 to 3 are acted on by the menus.
    */
   public void setMode(int mode) {
      this.mode = (byte)mode;
   }

   /**
    * Code 0 shows the given text; any other code shows a fixed rename success message instead.
    */
   public void setText(int code, String text) {
      if(code == 0) {
         this.hasMessage = true;
         MessageDialog.getInstance().showMessage(text);
      } else {
         this.hasMessage = true;
         MessageDialog.getInstance().showMessage("改名成功！");
      }
   }

   /**
    * Draws the whole panel: layout frames, the focus highlight in state 10, the list and its grid,
    * the widget, then the layer for the current state. State 4 draws only the skill panel; the
    * other states draw their menu, dialog or picker, then any popup and message on top in that
    * order.
    */
   public void drawPetStatus(CanvasGraphics g) {
      MainCanvas.drawDialogAtPosition(g, "宠物状态", "确定", "取消");
      if(MainCanvas.layoutMode == 0) {
         MainCanvas.drawTiledFrame(g, Tools.gapSmall + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 389, Tools.panelWidth);
         MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 401, Tools.rowHeight + MainCanvas.offsetY, 390, 294);
         MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 401, MainCanvas.offsetY + 359, 390, 55);
         MainCanvas.drawBox(g, MainCanvas.offsetX + 592, MainCanvas.offsetY + 127, 195, 227);
         // The highlight uses the same 37-pixel rows from y 130 that handlePointAlloc hit-tests.
         if(this.panelState == 10) {
            g.setColor(14127368);
            g.fillRect(MainCanvas.offsetX + 598, MainCanvas.offsetY + 130 + this.focusedStat * 37, 184, 32);
         }
      } else if(MainCanvas.layoutMode == 1) {
         MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 254, Tools.panelWidth);
         MainCanvas.drawTiledFrame(g, 260, Tools.rowHeight, 216, 194);
         MainCanvas.drawTiledFrame(g, 260, 237, 216, 42);
         MainCanvas.drawBox(g, 350, 79, 123, 155);
         // Layout 1 uses the 25-pixel rows from y 82.
         if(this.panelState == 10) {
            g.setColor(14127368);
            g.fillRect(355, this.focusedStat * 25 + 82, 117, 25);
         }
      }

      if(this.petList != null) {
         this.petList.draw(g);
         // Grid lines are drawn over the list after it.
         MainCanvas.drawGridRows(g, 14923881, Tools.itemSpacing - 1, this.petList.getLeft(), this.petList.getTop(), this.petList.getWidth(), Tools.cellSize);
      }

      this.widget.draw(g);
      if(this.panelState == 4) {
         this.drawSkillPanel(g);
      } else {
         if(this.panelState == 1) {
            PopupMenu.getInstance().draw(g);
         } else if(this.panelState == 2) {
            this.dialog.drawDialog(g);
         } else if(this.panelState == 5) {
            PopupMenu.getInstance().draw(g);
         } else if(this.panelState == 6) {
            MessageDialog.getInstance().drawDialog(g);
            // The scroll bar appears only when the description has more lines than fit; otherwise
            // just its frame.
            if(this.expCurrent > this.expMax) {
               ScrollBar.getNoticeInstance().drawBar(g);
            } else {
               ScrollBar.getNoticeInstance().drawFrame(g);
            }
         }

         // States 3 and 7 share the one picker.
         if(this.panelState == 3 || this.panelState == 7) {
            this.itemPicker.render(g);
         }

         if(this.hasPopup) {
            MessageDialog.getInstance().drawDialog(g);
         }

         if(this.hasMessage) {
            this.drawDialog(g);
         }
      }
   }

   /**
    * Focused list rows get the small frame.
    */
   @Override
   public void drawFocusedItem(CanvasGraphics g, int index, int x, int y, int width, int height, int state) {
      MainCanvas.drawFrameSmall(g, x, y, width);
   }

   @Override
   public void drawFocusedItemIn(CanvasGraphics g, int index, int x, int y, int width, int height, int state, ButtonGroup list) {}

   /**
    * Renders one widget field by id for the selected pet: 101 the pet count header, 102 the sprite
    * box, 126 the skill list with levels, 119 and 127 the equipment icon and name, and every other
    * id as a framed value: 103 to 118 stats, 120 unspent points, 121 to 125 stat points with
    * staged additions and an add button. With no pet only the header, box and frames are drawn.
    */
   @Override
   public void draw(CanvasGraphics g, int id, short x, short y, short width) {
      Role role = GameEngine.getHero();
      Hero pet;
      if(this.selectedPet >= 0) {
         pet = role.getBagItem(this.petIds[this.selectedPet]);
      } else {
         pet = null;
      }

      if(id == 101) {
         g.drawString("选择宠物(" + role.getPetCount() + "/" + role.getMaxTasks() + ")", x, y, 20);
      } else if(id == 102) {
         int spriteOffset;
         int boxHeight;
         int boxWidth;
         if(MainCanvas.layoutMode == 0) {
            spriteOffset = 45;
            boxHeight = 136;
            boxWidth = 157;
         } else if(MainCanvas.layoutMode == 1) {
            spriteOffset = 25;
            boxHeight = 83;
            boxWidth = 94;
         } else {
            spriteOffset = 0;
            boxHeight = 136;
            boxWidth = 157;
         }

         MainCanvas.drawBox(g, x, y, boxWidth, boxHeight);
         if(pet != null) {
            // Code 103 shows an expiry note at the box's bottom-right corner while the engine's
            // trial flag is set.
            if(pet.code == 103 && this.ui.trialPetActive) {
               g.setColor(0);
               g.drawString("有效期:7天", x + boxWidth, y + boxHeight, 40);
            }

            // The shadow goes at the box centre lowered by spriteOffset; the static picture takes
            // priority over the sprite, which is drawn 5 pixels above the shadow.
            this.shadowSprite.drawFrame(g, 0, x + (boxWidth >> 1), (boxHeight >> 1) + y + spriteOffset, true, 0);
            if(this.petImage != null) {
               g.drawImage(this.petImage, (boxWidth >> 1) + x, (boxHeight >> 1) + y, 3);
            } else if(this.petSprite != null) {
               this.petSprite.draw(g, (boxWidth >> 1) + x, (boxHeight >> 1) + y + spriteOffset - 5, 0);
            }
         }
      } else if(id == 126) {
         String skills = "";
         if(pet != null) {
            for(int i = 0; i < pet.getSkillCount(); ++i) {
               int skillId = pet.getSkillId(i);
               Skill tag = this.ui.findNpcById2(skillId);
               skills = (new StringBuilder(String.valueOf(skills))).append(tag.label).append("(").append(pet.getSkillExp(i)).append(") ").toString();
            }

            Tools.drawWrappedLines(g, skills, x, y, width, 0, Tools.lineHeight);
            return;
         }
      } else if(id == 119) {
         ItemGrid.drawFlag(g, x, y);
         // A non-zero pet.group is the check for equipment here; template and icon are filled
         // lazily on the item.
         if(pet != null && pet.group != 0) {
            if(pet.moveSet.template == null) {
               pet.moveSet.template = this.ui.getItemInfo(pet.moveSet.getItemId());
            }

            if(pet.moveSet.template.isVisible()) {
               pet.moveSet.image = ImageManager.getInstance().getById(pet.moveSet.template.posY);
            }

            if(pet.moveSet.image != null) {
               g.drawImage(pet.moveSet.image, ItemGrid.iconOffsetX + x, ItemGrid.iconOffsetY + y, 20);
            }
         }
      } else if(id == 127) {
         if(pet != null && pet.group != 0) {
            g.setColor(0);
            pet.moveSet.draw(g);
            g.drawString("+" + (int)pet.moveSet.enhanceLevel + " " + pet.moveSet.template.name, x, y, 20);
         }
      } else {
         MainCanvas.getInstance().drawFrameBar(g, x, y, width, 20);
         if(pet != null) {
            short textX = (short)(x + 6);
            short textY = (short)(y + 3);
            g.setColor(0);
            switch(id) {
               case 103:
                  g.drawString((new StringBuilder(String.valueOf(pet.level))).toString(), textX, textY, 20);
                  break;
               case 104:
                  g.drawString((new StringBuilder(String.valueOf(pet.tier))).toString(), textX, textY, 20);
                  break;
               case 105:
                  g.drawString((new StringBuilder(String.valueOf(pet.stamina))).toString(), textX, textY, 20);
                  break;
               case 106: {
                  int grade = pet.evaluate();
                  g.drawString(GameConstants.gradeNames[grade - 1], textX, textY, 20);
                  break;
               }
               case 107: {
                  // Element 0 prints a fixed word; other values index elementNames from 1.
                  int element = pet.element;
                  if(element == 0) {
                     g.drawString("无", textX, textY, 20);
                     break;
                  }

                  g.drawString(GameConstants.elementNames[element - 1], textX, textY, 20);
                  break;
               }
               // Progress bars start at the field origin, undoing the 6 and 3 pixel text inset.
               case 109:
                  textX -= 6;
                  textY -= 3;
                  this.ui.drawProgressBar(g, textX, textY, width, pet.power, pet.getHp());
                  break;
               case 110:
                  textX -= 6;
                  textY -= 3;
                  this.ui.drawProgressBar(g, textX, textY, width, pet.speed, pet.getWeight());
                  break;
               case 111:
                  textX -= 6;
                  textY -= 3;
                  this.ui.drawProgressBar(g, textX, textY, width, pet.defense, pet.getDefense());
                  break;
               case 112:
                  g.drawString((new StringBuilder(String.valueOf(pet.getSerial()))).toString(), textX, textY, 20);
                  break;
               case 113:
                  g.drawString((new StringBuilder(String.valueOf(pet.getAgility()))).toString(), textX, textY, 20);
                  break;
               case 114:
                  g.drawString((new StringBuilder(String.valueOf(pet.getMana()))).toString(), textX, textY, 20);
                  break;
               case 115:
                  g.drawString((new StringBuilder(String.valueOf(pet.turns))).toString(), textX, textY, 20);
                  break;
               case 116:
                  g.drawString((new StringBuilder(String.valueOf(pet.getSpeed()))).toString(), textX, textY, 20);
                  break;
               case 117:
                  g.drawString((new StringBuilder(String.valueOf(pet.gold))).toString(), textX, textY, 20);
                  break;
               case 118:
                  g.drawString((new StringBuilder(String.valueOf(pet.getLuck()))).toString(), textX, textY, 20);
                  break;
               case 120:
                  // Shows remaining points minus what is staged, so staging a point lowers this at
                  // once.
                  g.drawString((new StringBuilder(String.valueOf(pet.pointsLeft - this.getTotalAddedPoints()))).toString(), textX, textY, 20);
                  break;
               default:
                  break;
            }

            // Ids 121 to 125 map to points[0..4] and addedPoints[0..4]; the add button is drawn in
            // one of two styles depending on whether any points remain.
            if(id >= 121 && id <= 125) {
               g.drawString((new StringBuilder(String.valueOf(pet.points[id - 121] + this.addedPoints[id - 121]))).toString(), textX, textY, 20);
               if(MainCanvas.layoutMode == 0) {
                  if(pet.pointsLeft > 0) {
                     ItemGrid.drawLargeFrame(g, textX + 82, textY - 4);
                  } else {
                     ItemGrid.drawLargeHighlight(g, textX + 82, textY - 4);
                  }
               } else if(MainCanvas.layoutMode == 1) {
                  if(pet.pointsLeft > 0) {
                     ItemGrid.drawLargeFrame(g, textX + 38, textY - 3);
                  } else {
                     ItemGrid.drawLargeHighlight(g, textX + 38, textY - 3);
                  }
               }
            }
         }
      }
   }

   /**
    * Any reply clears the pending upgrade; only when the first byte is 10 and the second 0 is the
    * following string shown, and the second byte is read only if the first matched.
    */
   public void onSkillResult(PacketReader reader) {
      this.pendingSkillItem = -1;
      if(reader.readByte() == 10 && reader.readByte() == 0) {
         this.showPopup(reader.readString());
      }
   }

   public void showMessage(String text) {
      this.hasMessage = true;
      MessageDialog.getInstance().showMessage(text);
   }

   /**
    * This panel reports no events through the callback.
    */
   @Override
   public ClickResult pollEvent() {
      return null;
   }

   /**
    * Rebuilds the list and clamps the selection to the last pet, then reloads that pet's picture
    * and syncs the list's highlight. With zero pets the clamp gives -1 and nothing is loaded.
    */
   public void selectPet(int unused) {
      this.rebuildPetList();
      if(this.getSelectedIndex() >= GameEngine.getHero().getPetCount()) {
         this.setSelectedIndex(GameEngine.getHero().getPetCount() - 1);
      }

      if(this.getSelectedIndex() >= 0) {
         this.loadPet(this.getSelectedIndex());
         this.petList.setSelectedIndex(this.getSelectedIndex());
      }
   }

   /**
    * Plain row background behind each list entry.
    */
   @Override
   public void drawItem(CanvasGraphics g, int index, int x, int y, int width, int height, int state) {
      g.setColor(16637580);
      g.fillRect(x, y, width, height);
   }

   /**
    * Draws a list row: status icons for flag bits 1, 2 and 8 and for pet.visible, then the name
    * placed past the icon columns, with a suffix for locked pets and red when the row is
    * highlighted. Example: three icons fill two columns, so the name starts (3 + 1) / 2 * 13 = 26
    * pixels right of iconX.
    */
   @Override
   public void drawItemIn(CanvasGraphics g, int index, int x, int y, int width, int height, int state, ButtonGroup list) {
      g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
      Hero pet = GameEngine.getHero().getBagItem(this.petIds[index]);
      if(pet != null) {
         int iconX = x + 6;
         int iconY = y + 3;
         int icons;
         // Bit 1, when present, always takes the first cell.
         if((pet.flags & 1) == 1) {
            Tools.drawImageRegion(g, this.infoBackground, 0, 12, 12, 12, iconX, iconY);
            icons = 1;
         } else {
            icons = 0;
         }

         // status icons are laid out two per column
         if((pet.flags & 2) == 2) {
            // Icon n sits at column n / 2 and row n % 2, 13 pixels apart.
            Tools.drawImageRegion(g, this.infoBackground, 0, 0, 12, 12, iconX + icons / 2 * 13, iconY + icons % 2 * 13);
            ++icons;
         }

         if((pet.flags & 8) == 8) {
            Tools.drawImageRegion(g, this.infoBackground, 0, 24, 12, 12, iconX + icons / 2 * 13, iconY + icons % 2 * 13);
            ++icons;
         }

         if(pet.visible) {
            Tools.drawImageAt(g, ItemGrid.lockIcon, iconX + icons / 2 * 13, iconY + icons % 2 * 13);
            ++icons;
         }

         String name = pet.name;
         if(pet.isLocked()) {
            name = (new StringBuilder(String.valueOf(name))).append("[绑]").toString();
         }

         g.setColor(0);
         if(list != null && list.isHighlighted(index)) {
            g.setColor(16711680);
         }

         g.drawString(name, iconX + (icons + 1) / 2 * 13, Tools.offsetX + y, 20);
      }
   }

   /**
    * Any reply clears the pending slot; the string is shown only when the first byte is 11 and the
    * second 0.
    */
   public void onEquipResult(PacketReader reader) {
      this.pendingSkillItem = -1;
      if(reader.readByte() == 11 && reader.readByte() == 0) {
         this.showPopup(reader.readString());
      }
   }

   /**
    * A plain notice: action 0 makes confirming only close it.
    */
   public void showPopup(String text) {
      this.hasPopup = true;
      this.popupAction = 0;
      MessageDialog.getInstance().showMessage(text);
   }

   /**
    * Returns the bag index of the selected pet, not its row, or -1.
    */
   public int getSelectedPetId() {
      return this.selectedPet != -1?this.petIds[this.selectedPet]:-1;
   }

   /**
    * Enters state 1 and shows the popup at a y derived from the selected row. Modes 1 to 3 get two
    * entries, the first named for the mode; mode 0 gets the full list, with an extra entry for
    * special pets and a last entry labelled by the lock state. The index range check keeps petIds
    * reads in bounds.
    */
   void showPetMenu(int index) {
      if(this.petIds != null && index >= 0 && index < this.petIds.length) {
         Hero pet = GameEngine.getHero().getBagItem(this.petIds[index]);
         if(pet != null) {
            this.panelState = 1;
         }

         if(this.mode > 0) {
            if(pet != null) {
               String action = "";
               if(this.mode == 3) {
                  action = "寄存";
               } else if(this.mode == 1) {
                  action = "放店";
               } else if(this.mode == 2) {
                  action = "交易";
               }

               String[] items = new String[]{action, "成长"};
               PopupMenu.getInstance().show(244, this.selectedPet * Tools.cellSize + 70, items, true);
            }
         } else if(pet != null) {
            String[] items = pet.isSpecial()
                  ? new String[]{"道具", "成长", "技能", "出战", "观看", "休息", "骑乘", "遗弃", "改名", pet.visible?"解锁":"加锁"}
                  : new String[]{"道具", "成长", "技能", "出战", "观看", "休息", "遗弃", "改名", pet.visible?"解锁":"加锁"};
            PopupMenu.getInstance().show(244, this.selectedPet * 32 + 70, items, true);
         }
      }
   }

   /**
    * Returns true only when the user backs out: cancel from the list, a selection with no pets,
    * flag 131072 or 262144 while there is no list, or the first entry of a mode 1 to 3 menu
    * through handleMenuAction. Every other path returns false.
    */
   public boolean update() {
      boolean result = true;
      this.ui.flushBuffer();
      if(this.hasPopup) {
         this.handlePopupResult();
         result = false;
      } else if(this.hasMessage) {
         this.handleMessageClose();
         result = false;
      } else {
         if(this.panelState == 0) {
            if(this.petList != null) {
               ClickResult input = this.petList.handleKey(MainCanvas.getInstance().heroState);
               // List results 3, 4 and 5 only move the selection and reload the picture; 1 clears
               // it and 2 also opens the pet menu.
               if(input.type != 3 && input.type != 4 && input.type != 5) {
                  if(input.type == 1) {
                     this.setSelectedIndex(-1);
                     return result;
                  }

                  if(input.type == 2) {
                     if(GameEngine.getHero().getPetCount() == 0) {
                        this.setSelectedIndex(-1);
                        return result;
                     }

                     this.setSelectedIndex(input.value);
                     this.loadPet(input.value);
                     this.showPetMenu(input.value);
                  }
               } else {
                  this.setSelectedIndex(input.value);
                  this.loadPet(input.value);
               }

               // In mode 0 with a pet selected, a tap on a stat row enters point allocation and a
               // tap on the equipment button opens its menu.
               if(this.mode == 0) {
                  if(this.selectedPet == -1) {
                     return false;
                  }

                  if(MainCanvas.layoutMode == 0) {
                     if(MainCanvas.isWideScreen) {
                        for(int i = 0; i < 6; ++i) {
                           if(this.ui.hitTest(MainCanvas.offsetX + 598, i * 37 + 130 + MainCanvas.offsetY, 184, 32, true)) {
                              this.setFocusedStat(i);
                              return false;
                           }
                        }
                     } else {
                        for(int i = 0; i < 6; ++i) {
                           if(this.ui.hitTest(598, i * 37 + 130, 184, 32, true)) {
                              this.setFocusedStat(i);
                              return false;
                           }
                        }
                     }
                  } else if(MainCanvas.layoutMode == 1) {
                     for(int i = 0; i < 6; ++i) {
                        if(this.ui.hitTest(355, i * 25 + 82, 117, 25, true)) {
                           this.setFocusedStat(i);
                           return false;
                        }
                     }
                  }

                  int buttonX = 722;
                  int buttonY = 67;
                  if(MainCanvas.layoutMode == 0) {
                     if(MainCanvas.isWideScreen) {
                        buttonX = MainCanvas.offsetX + 722;
                        buttonY = MainCanvas.offsetY + 67;
                     } else {
                        buttonX = 722;
                        buttonY = 67;
                     }
                  } else if(MainCanvas.layoutMode == 1) {
                     buttonX = 435;
                     buttonY = 41;
                  }

                  if(TouchKeyView.consumeTap(buttonX, buttonY, ItemGrid.highlightWidth, ItemGrid.highlightHeight)) {
                     this.openMenu();
                     return false;
                  }
               }
            } else if(this.ui.hasFlag(131072) || this.ui.hasFlag(262144)) {
               this.setSelectedIndex(-1);
               return result;
            }
         } else {
            if(this.panelState == 1) {
               return this.handleMenuAction();
            }

            if(this.panelState == 2) {
               this.handleRevert();
            } else if(this.panelState == 3) {
               // State 3: when the picker finishes the state returns to 0; a chosen unlocked item
               // is used on the pet with command 6, but item 631 or type 21 is refused while
               // pet.visible is set.
               if(this.itemPicker.update()) {
                  int slot = this.itemPicker.getPendingSlot();
                  this.panelState = 0;
                  Role role = GameEngine.getHero();
                  if(slot >= 0) {
                     if(role.getPackItem(slot).locked) {
                        this.showPopup("该物品已加锁！");
                     } else {
                        Hero pet = role.getBagItem(this.petIds[this.selectedPet]);
                        Item item = role.getPackItem(slot);
                        if(pet.visible && (item.itemId == 631 || item.type == 21)) {
                           this.showPopup("宠物已加锁！不能使用！");
                        } else {
                           this.ui.sendThreeBytes25(6, this.petIds[this.selectedPet], slot);
                        }
                     }
                  }
               }
            } else if(this.panelState == 4) {
               this.handleSkillUpgrade();
            } else if(this.panelState == 5) {
               this.handleEquipMenu();
            } else if(this.panelState == 6) {
               this.handleExpUpdate();
            } else if(this.panelState == 7) {
               this.handleItemUse();
            } else if(this.panelState == 10) {
               return this.handlePointAlloc();
            }
         }

         result = false;
      }

      return result;
   }

   /**
    * A pet with equipment gets the three-entry menu in state 5; otherwise the picker opens in
    * state 7, and handleItemUse sends the chosen item.
    */
   public void openMenu() {
      Hero pet = GameEngine.getHero().getBagItem(this.petIds[this.selectedPet]);
      if(pet != null) {
         if(pet.moveSet != null) {
            String[] items = new String[]{"信息", "卸下", "退出"};
            this.panelState = 5;
            PopupMenu.getInstance().show(658, 67, items, false);
         } else {
            this.panelState = 7;
            if(this.itemPicker == null) {
               this.itemPicker = new ItemSelector(this.ui);
            }

            this.itemPicker.setConfirmMode(0);
         }
      }
   }

   public void setSelectedIndex(int index) {
      this.selectedPet = index;
   }

   /**
    * Sum of the five staged counts, compared against pointsLeft before staging more.
    */
   public int getTotalAddedPoints() {
      int total = 0;

      for(int i = 0; i < 5; ++i) {
         total += this.addedPoints[i];
      }

      return total;
   }

   /**
    * Rebuilds the list, then enters state 10 with the given row focused, unless pet.visible is
    * set, which shows a popup instead.
    */
   public void setFocusedStat(int stat) {
      this.rebuildPetList();
      if(this.petList != null) {
         if(GameEngine.getHero().getBagItem(this.petIds[this.selectedPet]).visible) {
            this.showPopup("请解锁后再进行此操作！");
         } else {
            Tools.logDebug("pet show go set point !!");
            this.panelState = 10;
            this.focusedStat = stat;
         }
      }
   }

   public int getSelectedIndex() {
      return this.selectedPet;
   }
}
