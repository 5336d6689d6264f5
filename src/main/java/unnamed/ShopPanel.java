/*
 * Runs one shop screen in three forms chosen by shopMode: 1 is a category-titled shop grid, 2 is a
 * tabbed mall whose tab 0 is a recharge page and whose tabs 1 to 4 list goods, and 3 is a six-slot
 * personal shop. draw and update dispatch on shopMode, and each update method returns true when
 * the caller should leave the screen or act on a settled choice. The state field steps through
 * popups, number input and message dialogs. These are shared singletons (ScrollBar, PopupMenu,
 * PopupManager, MessageDialog) that this panel drives and redraws every frame. Goods arrive
 * through readItems, addGoods or setItem, and replies come back through onBuyResult, onAction,
 * setRechargeResult and checkCardNumber.
 */
package unnamed;

import util.MainMidlet;

class ShopPanel implements Paintable, SlotDrawer {
   /**
    * Upper bound for addGoods. setCapacity sets it together with a fresh items array of the same
    * length, so after that call the two agree.
    */
   private int capacity;
   private GameEngine host;
   /**
    * Goods or slots shown by the current mode. Mode 1 fills it through addGoods, and mode 2
    * through readItems, where Slot.flag is the tab number. Mode 3 fills it through setItem, where
    * flag 0 means an item and any other value a pet. In all three fillers Slot.count holds a
    * price, not a stack size.
    */
   private Slot[] items;
   /**
    * Picks the drawShopPage title: 1, 2 and 3 give the first three titles and any other value
    * gives the fourth. The constructor starts it at 1, and setCategory narrows an int into this
    * byte.
    */
   private byte category;
   /**
    * Owner id of the personal shop, set by setShop. A value of 0, or the hero's own id, means the
    * hero's own shop, whose slots are read from the hero's warehouse instead of from items.
    */
   private int shopType;
   private String shopName;
   /**
    * 1, 2 or 3 selects the drawShopPage/updateGridSelect, drawMall/updateMall or
    * drawPersonalShop/updatePersonalShop pair. Any other value draws nothing, and update then
    * returns false.
    */
   private int shopMode;
   /**
    * Item picker for putting a pack item on sale in mode 3. It is created on first use and reused,
    * and its confirm mode is set again each time it opens.
    */
   private ItemSelector sellPanel;
   /**
    * Pet picker for putting a pet on sale. A new one is built for each use and set back to null
    * once it reports done.
    */
   private PetPanel petSellPanel;
   /**
    * Resolved index of the thing being acted on. In mode 3 it is the pack index or pet id put up
    * for sale. In mode 2 it is the items index behind the tab-relative selection, which draw(g, x,
    * y) reads while the quantity input is open.
    */
   private int selectedIndex;
   /**
    * Value taken from the item picker's getUseCount. It is forwarded as the third argument of
    * sendPetPlacement, together with the price typed afterwards.
    */
   private int salePrice;
   /**
    * 0 when an item is being priced for sale and 1 for a pet. Both draw(g, x, y) and
    * sendPetPlacement branch on it.
    */
   private byte saleKind;
   /**
    * While true, the message dialog is drawn on top, and updateMall and updatePersonalShop spend
    * the frame's input on that dialog before anything else.
    */
   private boolean messageShown;
   private String message;
   /**
    * Scroll position, in lines, of the detail or description text. It is taken from ScrollBar
    * touch results and set back to 0 whenever a recharge row or goods selection changes.
    */
   private int detailOffset;
   /**
    * Line count returned by the last wrapped description draw. It becomes the ScrollBar maximum on
    * the same frame.
    */
   private int textHeight;
   /**
    * Number of used entries at the front of items. The loops stop here rather than at
    * items.length.
    */
   private int itemCount;
   /**
    * Selection, reused per page. It is a grid index into items in mode 1, a row of the recharge
    * list in tab 0, a position among the current tab's goods in tabs 1 to 4, and a slot 0 to 5 in
    * mode 3. -1 means nothing is selected.
    */
   private int selectedItem;
   /**
    * Amount settled in updateGridSelect: 1 for goods that take no count, otherwise the positive
    * value typed into the number input.
    */
   private int quantity;
   /**
    * Chooses which of the two tags is drawn under another player's shop name in draw(g, id, x, y,
    * width).
    */
   boolean official;
   /**
    * Sub-step of the active page, whose meaning depends on the page. For example, 1 is a popup
    * menu or quantity input, 3 a confirm dialog or number input, 6 the payment choice in the mall,
    * and 8 the amount input of updatePurchase. Most steps return to 0 on both accept and cancel.
    */
   private int state;
   /**
    * Widget layouts for the personal shop, built only in mode 3 and given this panel. In that mode
    * the numbered elements 99 to 134 are rendered by draw(g, id, x, y, width). petBuyFrame is
    * drawn only when the selected slot holds a pet.
    */
   InfoWidget buyFrame;
   InfoWidget petBuyFrame;
   /**
    * When set, confirming a slot in the hero's own shop returns true instead of opening the action
    * menu. On an empty slot, and on cancel, selectedItem is also set to -1 first.
    */
   private boolean autoCloseFlag;
   /**
    * Current mall tab: 0 is the recharge page, and 1 to 4 show the goods whose Slot.flag equals
    * this value.
    */
   private int tabIndex;
   private int rowIndex;
   /**
    * Popup labels, indexed by the numbers stored in menuChoices. updatePersonalShop switches on
    * the same numbers 0 to 4 to decide what a menu row does.
    */
   private static String[] actionNames = new String[]{"物品", "宠物", "下架", "购买", "取消"};
   /**
    * Maps a popup row to an actionNames index, so the switch in updatePersonalShop can act on
    * result.value whatever subset of actions the menu showed. Only the first one or two entries
    * are written for any menu.
    */
   private int[] menuChoices = new int[5];
   /**
    * Index of the first goods in the visible window. Every change moves it by a whole row (8 in
    * mode 1, 6 in the mall) or resets it to 0, so it stays a multiple of the row width.
    */
   private int scrollIndex;
   /**
    * Row picked in the regional card menu of updatePurchase. payOption is derived from it, and it
    * selects the face-value table in state 2.
    */
   private int cardType;
   /**
    * Face value picked from the denomination menu. It is shown in the confirm text and later sent
    * by checkCardNumber.
    */
   private int chargeAmount;
   /**
    * Index chosen in the payment-method dialog: 0 for the first option and 1 for the second. It is
    * sent with every mall purchase.
    */
   private int payStyle;
   /**
    * Card kind code validated in checkCardNumber: 1 for the first card row, 2 to 6 for the five
    * regional cards, and 10, 11 and 12 for the remaining three card rows.
    */
   private int payOption;
   /**
    * Shared panel geometry set by the constructor from MainCanvas.layoutMode and used for the
    * ScrollBar. Because these fields are static, the panel constructed last decides them, and
    * bottomY is passed as a width to the info-panel drawing calls.
    */
   static int originX;
   static int originY;
   static int panelWidth;
   static int bottomY;
   /**
    * Labels of the five mall tabs, drawn top down with Tools.tabSpacing between them. The index
    * equals tabIndex.
    */
   static String[] tabNames = new String[]{"充值", "升级", "装备", "宠物", "特色"};
   /**
    * Set to 1 by onBuyResult when a failed purchase offers a recharge. updateMall then resolves
    * the message through the dialog's keys, starts payment on accept, and clears this back to 0 on
    * either answer.
    */
   byte chargeState = 0;

   /**
    * Stores the host and mode, then sets the static layout from MainCanvas.layoutMode; layout
    * values other than 0 and 1 leave the statics as they were. Modes 2 and 3 prepare the shared
    * ScrollBar and make it the canvas handler, and mode 3 also builds both widgets and six empty
    * slots. Mode 1 allocates no items array, so setCapacity must run before addGoods.
    */
   public ShopPanel(GameEngine host, int shopMode) {
      this.host = host;
      this.shopMode = shopMode;
      if (shopMode == 3) {
         this.buyFrame = new InfoWidget(this, null, "/res/ui/widget_personal_shop.xma");
         this.petBuyFrame = new InfoWidget(this, null, "/res/ui/widget_personal_shop_pet.xma");
      }

      this.autoCloseFlag = false;
      if (MainCanvas.layoutMode == 0) {
         // Wide screens shift the panel by the canvas offsets. With offsetX 40 and offsetY 20, the
         // origin becomes 780, 94.
         originX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 740;
         originY = (MainCanvas.isWideScreen ? MainCanvas.offsetY : 0) + 74;
         panelWidth = 337;
         bottomY = 130;
      } else if (MainCanvas.layoutMode == 1) {
         originX = 445;
         originY = 47;
         panelWidth = 225;
         bottomY = 92;
      }

      if (shopMode == 3) {
         this.items = new Slot[6];
         // The page size in mode 3 is one line shorter than in mode 2, matching the rowGap - 1
         // lines that element 99 of draw(g, id, ...) shows.
         ScrollBar.getInstance().init(originX, originY, panelWidth, Tools.rowGap - 1, Tools.rowGap - 1);
         MainCanvas.getInstance().setHandler(ScrollBar.getInstance());
      } else if (shopMode == 2) {
         ScrollBar.getInstance().init(originX, originY, panelWidth, Tools.rowGap, Tools.rowGap);
         MainCanvas.getInstance().setHandler(ScrollBar.getInstance());
      }

      // Defaults: the first category title and the first goods cell selected.
      this.category = 1;
      this.selectedItem = 0;
   }

   /**
    * Draws an item's name and stat lines for the mall detail panel, then its template description,
    * and sizes the ScrollBar to the total. The body is clipped to rowGap - 1 lines below the name
    * and shifted up by detailOffset lines, so scrolling moves text under a fixed clip. item.type
    * picks the block: below 6 shows required level and element; 6 and 7 add a gender mark; 8 and 9
    * show defence plus mana or speed; 10 to 12 show one bonus; 13 shows materials; 14 and 16 show
    * flag-driven restores; 15 and 19 show counters.
    */
   private void drawEquipInfo(CanvasGraphics g, Item item, int x, int y, int width) {
      int lineHeight = Tools.lineHeight;
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, x, y + Tools.getFontHeight(), width, lineHeight);
      g.setColor(0);
      if (item.template.name != null) {
         g.drawString(item.template.name, x, y, 20);
      }

      int top = y + lineHeight;
      g.setClipRect(x, top, width, (Tools.rowGap - 1) * lineHeight);
      // With lineHeight 20 and detailOffset 2, the first stat line starts 40 px above the clip
      // top, so two lines are hidden.
      int lineY = top - this.detailOffset * lineHeight;
      Role hero = GameEngine.getHero();
      int lines = 0;
      // The width of one wide glyph is the column unit. Values start 5 glyphs in, after the
      // five-character level label, and the element or gender mark starts 7 glyphs in.
      int charWidth = Tools.getStringWidth("装");
      if (item.type < 6) {
         g.drawString("强化等级:" + (int) item.enhanceLevel, x, lineY, 20);
         lineY += lineHeight;
         g.drawString("装备等级:", x, lineY, 20);
         // The requirement is drawn in 16711680 (0xFF0000, red) when the hero's level is below
         // template.posX, otherwise in black. Each branch below repeats this check.
         if (hero.level < item.template.posX) {
            g.setColor(16711680);
            g.drawString(item.template.posX + "级", charWidth * 5 + x, lineY, 20);
         } else {
            g.setColor(0);
            g.drawString(item.template.posX + "级", charWidth * 5 + x, lineY, 20);
         }

         if (item.type > 0) {
            // elementNames is indexed from type - 1, so types 1 to 5 map to entries 0 to 4. Type 0
            // draws no element at all.
            if (hero.getWeaponKind() != item.type) {
               g.setColor(16711680);
               g.drawString(GameConstants.elementNames[item.type - 1], charWidth * 7 + x, lineY, 20);
            } else {
               g.setColor(0);
               g.drawString(GameConstants.elementNames[item.type - 1], charWidth * 7 + x, lineY, 20);
            }
         }

         lineY += lineHeight;
         g.setColor(0);
         g.drawString("攻击+" + (int) item.attack, x, lineY, 20);
         lineY += lineHeight;
         g.drawString("耐久度:" + item.durability, x, lineY, 20);
         // lines counts the stat lines drawn, so the ScrollBar maximum covers them as well as the
         // description.
         lines = 4;
         lineY += lineHeight;
      } else if (item.type < 8) {
         g.drawString("强化等级:" + (int) item.enhanceLevel, x, lineY, 20);
         lineY += lineHeight;
         g.drawString("装备等级:", x, lineY, 20);
         if (hero.level < item.template.posX) {
            g.setColor(16711680);
            g.drawString(item.template.posX + "级", charWidth * 5 + x, lineY, 20);
         } else {
            g.setColor(0);
            g.drawString(item.template.posX + "级", charWidth * 5 + x, lineY, 20);
         }

         String gender;
         // template.enabled selects the gender mark and is compared with hero.female. A mismatch
         // is drawn in red, like an unmet level.
         if (item.template.enabled) {
            gender = "女";
         } else {
            gender = "男";
         }

         if (item.template.enabled != hero.female) {
            g.setColor(16711680);
            g.drawString(gender, charWidth * 7 + x, lineY, 20);
         } else {
            g.setColor(0);
            g.drawString(gender, charWidth * 7 + x, lineY, 20);
         }

         lineY += lineHeight;
         g.setColor(0);
         g.drawString("防御+" + (int) item.defense, x, lineY, 20);
         lineY += lineHeight;
         g.drawString("气血+" + (int) item.hp, x, lineY, 20);
         lineY += lineHeight;
         g.drawString("耐久度:" + item.durability, x, lineY, 20);
         lines = 5;
         lineY += lineHeight;
      } else if (item.type == 8) {
         g.drawString("强化等级:" + (int) item.enhanceLevel, x, lineY, 20);
         lineY += lineHeight;
         g.drawString("装备等级:", x, lineY, 20);
         if (hero.level < item.template.posX) {
            g.setColor(16711680);
            g.drawString(item.template.posX + "级", charWidth * 5 + x, lineY, 20);
         } else {
            g.setColor(0);
            g.drawString(item.template.posX + "级", charWidth * 5 + x, lineY, 20);
         }

         lineY += lineHeight;
         g.setColor(0);
         g.drawString("防御+" + (int) item.defense, x, lineY, 20);
         lineY += lineHeight;
         g.drawString("法力+" + (int) item.mp, x, lineY, 20);
         lineY += lineHeight;
         g.drawString("耐久度:" + item.durability, x, lineY, 20);
         lines = 5;
         lineY += lineHeight;
      } else if (item.type == 9) {
         g.drawString("强化等级:" + (int) item.enhanceLevel, x, lineY, 20);
         lineY += lineHeight;
         g.drawString("装备等级:", x, lineY, 20);
         if (hero.level < item.template.posX) {
            g.setColor(16711680);
            g.drawString(item.template.posX + "级", charWidth * 5 + x, lineY, 20);
         } else {
            g.setColor(0);
            g.drawString(item.template.posX + "级", charWidth * 5 + x, lineY, 20);
         }

         lineY += lineHeight;
         g.setColor(0);
         g.drawString("防御+" + (int) item.defense, x, lineY, 20);
         lineY += lineHeight;
         g.drawString("速度+" + (int) item.speed, x, lineY, 20);
         lines = 4;
         lineY += lineHeight;
      } else if (item.type < 13) {
         g.drawString("装备等级:", x, lineY, 20);
         if (hero.level < item.template.posX) {
            g.setColor(16711680);
            g.drawString(item.template.posX + "级", charWidth * 5 + x, lineY, 20);
         } else {
            g.setColor(0);
            g.drawString(item.template.posX + "级", charWidth * 5 + x, lineY, 20);
         }

         lineY += lineHeight;
         g.setColor(0);
         // Type 10 shows mana, 11 shows health, and 12 shows attack.
         g.drawString(item.type == 10 ? "法力+" + (int) item.mp
               : item.type == 11 ? "气血+" + (int) item.hp : "攻击+" + (int) item.attack, x, lineY, 20);
         lineY += lineHeight;
         lines = 2;
         // Template ids 463 and 464 add one more line, joining the item's ownerName with the
         // hero's spouseName.
         if (item.template.id == 463 || item.template.id == 464) {
            g.drawString(item.ownerName + "与" + hero.spouseName + "的定情信物", x, lineY, 20);
            lines = 3;
            lineY += lineHeight;
         }
      } else if (item.type == 13) {
         // Item ids 2076 to 2078 read attributes[0] as a slot count and a number of days. Other
         // type 13 items show their level when above 0 and, when exactly one attribute is set, its
         // effect name and bonus.
         if (item.itemId != 2076 && item.itemId != 2077 && item.itemId != 2078) {
            if (item.level > 0) {
               g.drawString("等级:" + (int) item.level, x, lineY, 20);
               lineY += lineHeight;
               lines = 1;
            }

            if (item.attributeCount == 1) {
               g.drawString(GameConstants.effectNames[item.attributes[0].attrId - 1] + "+" + item.attributes[0].attrValue, x, lineY, 20);
               lineY += lineHeight;
               lines++;
               // isInSecondaryIds decides which of the two crafting labels follows the attribute
               // line.
               g.drawString(GameConstants.isInSecondaryIds(item.attributes[0].attrId) ? "可制作：武器" : "可制作：防具", x, lineY, 20);
               lines++;
               lineY += lineHeight;
            }
         } else {
            g.drawString(item.attributes[0].attrId + "格 有效期" + item.attributes[0].attrValue + "天", x, lineY, 20);
            lines = 1;
            lineY += lineHeight;
         }
      } else if (item.type != 14 && item.type != 16) {
         if (item.type == 15) {
            if (item.itemId == 1101 || item.itemId == 1102 || item.itemId == 1103) {
               g.drawString("剩余耐久:" + item.durability, x, lineY, 20);
               lines = 1;
               lineY += lineHeight;
            }
         } else if (item.type == 19) {
            String remaining = null;
            // Only the item ids matched below get a counter line. For any other type 19 item,
            // remaining stays null and no line is added.
            if (item.isHpItem()) {
               remaining = "剩余血量:" + item.durability;
            } else if (item.itemId == 1805) {
               remaining = "剩余法力:" + item.durability;
            } else if (item.itemId == 1809) {
               remaining = "剩余次数:" + item.durability;
            } else if (item.itemId == 1815) {
               remaining = "剩余次数:" + item.durability;
            } else if (item.itemId == 1827 || item.itemId == 1828 || item.itemId == 1829) {
               remaining = "剩余耐久:" + item.durability;
            }

            if (remaining != null) {
               g.drawString(remaining, x, lineY, 20);
               lines = 1;
               lineY += lineHeight;
            }
         }
      } else {
         // Bit 1 shows health as a percent and bit 2 as a flat value; bits 4 and 8 do the same for
         // mana. The percent bit wins when both bits of a pair are set.
         if ((item.flags & 1) == 1) {
            g.drawString("气血+" + (int) item.hp + "%", x, lineY, 20);
            lineY += lineHeight;
            lines = 1;
         } else if ((item.flags & 2) == 2) {
            g.drawString("气血+" + (int) item.hp, x, lineY, 20);
            lineY += lineHeight;
            lines = 1;
         }

         if ((item.flags & 4) == 4) {
            g.drawString("法力+" + (int) item.mp + "%", x, lineY, 20);
            lines++;
            lineY += lineHeight;
         } else if ((item.flags & 8) == 8) {
            g.drawString("法力+" + (int) item.mp, x, lineY, 20);
            lines++;
            lineY += lineHeight;
         }
      }

      // Four stat lines plus a description that wraps to three lines give a ScrollBar maximum of
      // 7. With no description, only the stat lines count.
      int totalLines = item.template.description != null
            ? lines + Tools.drawWrappedLines(g, item.template.description, x, lineY, width, 0, lineHeight) : lines;
      // ScrollBar is a shared singleton, so its touch slop and maximum are set again on every
      // frame this panel draws.
      ScrollBar.getInstance().setTouchSlop(width);
      ScrollBar.getInstance().setMax(totalLines);
      ScrollBar.getInstance().draw(g);
   }

   /**
    * Writes the mode 1 info panel for the selected grid item: its name, then stats grouped by
    * template.level. Levels below 6 show required level and attack; 6 to 9 show required level,
    * defence and one more line; the rest show restores for types 14 and 16 only. selectedItem must
    * be a valid index, and drawShopPage calls this only when it is at least 0.
    */
   private void drawItemDetail(CanvasGraphics g) {
      g.setColor(0);
      Item item = this.items[this.selectedItem].owner;
      String name = item.template.name;
      short x = Tools.infoPanelX;
      int lineY = Tools.infoPanelY + Tools.lineHeight + Tools.textPadding;
      int lineHeight = Tools.lineHeight;
      g.drawString(name, x, lineY, 20);
      lineY += lineHeight;
      if (item.template.level < 6) {
         g.drawString("装备等级:" + (int) item.template.posX, x, lineY, 20);
         lineY += lineHeight;
         g.drawString("攻击+" + (int) item.attack, x, lineY, 20);
      } else if (item.template.level < 10) {
         g.drawString("装备等级:" + (int) item.template.posX, x, lineY, 20);
         lineY += lineHeight;
         g.drawString("防御+" + (int) item.defense, x, lineY, 20);
         lineY += lineHeight;
         // Template level 6 or 7 shows health, 8 shows mana, and 9 shows speed.
         g.drawString(item.template.level < 8 ? "气血+" + (int) item.hp
               : item.template.level == 8 ? "法力+" + (int) item.mp : "速度+" + (int) item.speed, x, lineY, 20);
      } else if (item.type == 14 || item.type == 16) {
         // Same flag rules as in drawEquipInfo: the percent bits 1 and 4 take precedence over the
         // flat bits 2 and 8.
         if ((item.flags & 1) == 1) {
            g.drawString("气血+" + (int) item.hp + "%", x, lineY, 20);
            lineY += lineHeight;
         } else if ((item.flags & 2) == 2) {
            g.drawString("气血+" + (int) item.hp, x, lineY, 20);
            lineY += lineHeight;
         }

         if ((item.flags & 4) == 4) {
            g.drawString("法力+" + (int) item.mp + "%", x, lineY, 20);
         } else if ((item.flags & 8) == 8) {
            g.drawString("法力+" + (int) item.mp, x, lineY, 20);
         }
      }
   }

   /**
    * Draws the mode 1 shop: a title from category, frames sized by layout, a grid of 4 rows by 8
    * columns showing items from scrollIndex, the hero's gold, and the selected item's price and
    * stats. In state 1, the quantity input opened by updateGridSelect is drawn on top.
    */
   private void drawShopPage(CanvasGraphics g) {
      if (this.category == 1) {
         MainCanvas.drawDialogAtPosition(g, "武器商店", "确定", "返回");
      } else if (this.category == 2) {
         MainCanvas.drawDialogAtPosition(g, "防具商店", "确定", "返回");
      } else if (this.category == 3) {
         MainCanvas.drawDialogAtPosition(g, "药品商店", "确定", "返回");
      } else {
         MainCanvas.drawDialogAtPosition(g, "道具商店", "确定", "返回");
      }

      if (MainCanvas.layoutMode == 0) {
         if (MainCanvas.isWideScreen) {
            MainCanvas.drawTiledFrame(g, Tools.originX + MainCanvas.offsetX, Tools.originY + MainCanvas.offsetY, 566, Tools.panelWidth);
            MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 580, Tools.originY + MainCanvas.offsetY, 211, Tools.panelWidth);
            MainCanvas.drawBox(g, MainCanvas.offsetX + 33, MainCanvas.offsetY + 78, 517, 280);
         } else {
            MainCanvas.drawTiledFrame(g, Tools.originX, Tools.originY, 566, Tools.panelWidth);
            MainCanvas.drawTiledFrame(g, 580, Tools.originY, 211, Tools.panelWidth);
            MainCanvas.drawBox(g, 33, 78, 517, 280);
         }
      } else if (MainCanvas.layoutMode == 1) {
         MainCanvas.drawTiledFrame(g, Tools.originX, Tools.originY, 342, Tools.panelWidth);
         MainCanvas.drawTiledFrame(g, 348, Tools.originY, 128, Tools.panelWidth);
         MainCanvas.drawBox(g, 12, 51, 328, 186);
      }

      g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
      int gridX = 38;
      int moneyX = 88;
      int boxY = 365;
      int boxWidth = 85;
      int rowSpacing;
      int colSpacing;
      int priceX;
      int gridY;
      // Layout 0 uses 64 px columns and 71 px rows, and layout 1 shrinks them to 40 and 46. Any
      // other layout keeps the starting positions and the large spacing.
      if (MainCanvas.layoutMode == 0) {
         int dx = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
         int dy = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
         moneyX = dx + 120;
         boxY = dy + 368;
         boxWidth = 161;
         rowSpacing = 71;
         colSpacing = 64;
         priceX = dx + 384;
         gridX = dx + 38;
         gridY = dy + 83;
      } else if (MainCanvas.layoutMode == 1) {
         gridX = 17;
         moneyX = 255;
         boxY = 246;
         boxWidth = 85;
         rowSpacing = 46;
         colSpacing = 40;
         gridY = 56;
         priceX = 63;
      } else {
         rowSpacing = 71;
         colSpacing = 64;
         gridY = 83;
         priceX = 384;
      }

      // Empty cell frames are drawn first for all 32 cells. Cell 13 sits in column 13 % 8 = 5, row
      // 13 / 8 = 1.
      for (int cell = 0; cell < 32; cell++) {
         ItemGrid.drawFlag(g, cell % 8 * colSpacing + gridX, cell / 8 * rowSpacing + gridY);
      }

      // Only items scrollIndex to scrollIndex + 31 are shown, or fewer when itemCount ends sooner.
      // The same window and cell formula drive hit testing in updateGridSelect.
      for (int index = this.scrollIndex; index < this.scrollIndex + 32 && index < this.itemCount; index++) {
         int cellX = (index - this.scrollIndex) % 8 * colSpacing + gridX;
         int cellY = (index - this.scrollIndex) / 8 * rowSpacing + gridY;
         if (index == this.selectedItem) {
            ItemGrid.drawSelectedFrame(g, cellX, cellY);
         }

         Item item = this.items[index].owner;
         // The template and image are looked up the first time an item is drawn and cached on the
         // item. An image that is still missing is looked up again on the next frame.
         if (item.image == null) {
            item.template = ItemManager.getInstance().getItem(item.itemId);
            item.image = ImageManager.getInstance().getById(item.template.posY);
         }

         if (item.image != null) {
            g.drawImage(item.image, cellX + ItemGrid.iconOffsetX, cellY + ItemGrid.iconOffsetY, 20);
         }
      }

      g.setColor(0);
      g.drawString("我的金钱", moneyX - 10, boxY + 3, 24);
      MainCanvas.getInstance().drawFrameBar(g, moneyX, boxY, boxWidth, 20);
      g.drawString(Integer.toString(GameEngine.getHero().getGold()), moneyX + 6, boxY + 3, 20);
      g.drawString("价格", priceX - 10, boxY + 3, 24);
      MainCanvas.getInstance().drawFrameBar(g, priceX, boxY, boxWidth, 20);
      int priceTextX = priceX + 6;
      int priceTextY = boxY + 3;
      if (this.selectedItem >= 0) {
         this.drawItemDetail(g);
         // Slot.count holds the price stored by addGoods, not a stack size.
         g.drawString(Integer.toString(this.items[this.selectedItem].count), priceTextX, priceTextY, 20);
      }

      this.host.drawInfoBanner(g, Tools.infoPanelX, Tools.infoPanelY, "物品介绍", 20);
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, Tools.infoPanelX, Tools.lineHeight + Tools.infoPanelY, bottomY, Tools.lineHeight);
      if (this.state == 1) {
         PopupManager.getInstance().draw(g);
      }
   }

   private void drawDialog(CanvasGraphics g) {
      MessageDialog.getInstance().drawDialog(g);
   }

   /**
    * Draws a one-entry box near the bottom of the screen. Its width is 54 unless the label needs
    * more, and the row at rowIndex is filled with the highlight colour. Each row is one font
    * height plus 4 px tall.
    */
   private void drawFeedbackBox(CanvasGraphics g) {
      int boxWidth = 54;
      // Row height (font height + 4) plus 1 px for the border line.
      int boxHeight = Tools.getFontHeight() + 4 + 1;
      int boxY = GameConstants.baseLevel - 18 - boxHeight;
      int textWidth = Tools.getStringWidth("问题反馈");
      int minWidth = textWidth + 2;
      // With a label 60 px wide, the minimum becomes 62 and replaces 54; narrower labels keep 54.
      if (minWidth >= 54) {
         boxWidth = minWidth;
      }

      g.setColorRgb(136, 103, 49);
      g.drawRect(4, boxY, boxWidth, boxHeight);
      g.setColorRgb(255, 242, 212);
      // The fill starts 1 px inside the border, so its width and height each shrink by one.
      boxHeight--;
      g.fillRect(5, boxY + 1, boxWidth - 1, boxHeight);
      g.setColorRgb(216, 146, 9);
      g.fillRect(5, boxY + 1 + this.rowIndex * (Tools.getFontHeight() + 4), boxWidth - 1, Tools.getFontHeight() + 4);
      g.setColor(0);
      int textY = boxY + 2;
      g.drawString("问题反馈", (boxWidth - textWidth) / 2 + 4, textY, 20);
   }

   /**
    * Default recharge page for tab 0. It draws a list of card payment rows (4 when
    * MainCanvas.isQQHall is set, otherwise 6), a frame on selectedItem, and the selected row's
    * wrapped description under the info banner with its own scroll. The overlays follow
    * updatePurchase's states: 1 and 2 are popup menus, 3 is the confirm dialog, and 8 is the
    * amount input.
    */
   private void drawRechargeCards(CanvasGraphics g) {
      g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
      int lineHeight = Tools.lineHeight;
      int listX = 134;
      int listWidth = 420;
      if (MainCanvas.layoutMode == 0) {
         listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
         listWidth = 420;
      } else if (MainCanvas.layoutMode == 1) {
         listX = 96;
         listWidth = 244;
      }

      short listY = Tools.infoPanelY;
      // The list area draws rowGap - 1 + 3, that is rowGap + 2, grid rows of lineHeight each,
      // starting at the info panel's top.
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 1 + 3, listX, listY, listWidth, lineHeight);
      MainCanvas.drawFrameSmall(g, listX, this.selectedItem * lineHeight + listY, listWidth);
      // Subtraction binds tighter than the shift, so this is half the gap between line height and
      // font height. For example, (24 - 16) >> 1 = 4 px centres the text in its row.
      int textOffset = Tools.lineHeight - Tools.getFontHeight() >> 1;
      int textY = listY + textOffset;
      g.setColor(0);
      if (MainCanvas.isQQHall) {
         g.drawString("神州行充值卡全额支付", listX, textY, 20);
         textY += lineHeight;
         g.drawString("联通充值卡全额支付", listX, textY, 20);
         textY += lineHeight;
         g.drawString("盛大互动娱乐卡支付", listX, textY, 20);
         textY += lineHeight;
         g.drawString("巨人网络充值一卡通支付", listX, textY, 20);
      } else {
         g.drawString("神州行充值卡全额支付", listX, textY, 20);
         textY += lineHeight;
         g.drawString("地方充值卡全额支付", listX, textY, 20);
         textY += lineHeight;
         g.drawString("联通充值卡全额支付", listX, textY, 20);
         textY += lineHeight;
         g.drawString("盛大互动娱乐卡支付", listX, textY, 20);
         textY += lineHeight;
         g.drawString("巨人网络充值一卡通支付", listX, textY, 20);
         textY += lineHeight;
         g.drawString("使用支付宝充值", listX, textY, 20);
      }

      this.host.drawInfoBanner(g, Tools.infoPanelX, Tools.infoPanelY, "充值介绍", 20);
      String description;
      // The description order follows the list drawn above. The isQQHall list lacks the second and
      // last rows of the default list, so its indexes shift, and rows past the end of either list
      // get null.
      if (MainCanvas.isQQHall) {
         if (this.selectedItem == 0) {
            description = "充值说明：神州行卡全额支付（卡序列号为17位的面额10，30，50，100和300的移动神州行充值卡。）客服电话000-00000000";
         } else if (this.selectedItem == 1) {
            description = "充值说明：联通充值卡序列号为15位，密码为19位。面额20，30，50，100元。客服电话000-00000000";
         } else if (this.selectedItem == 2) {
            description = "充值说明：只支持卡号为cs开头的盛大互动娱乐卡，数字开头的点卡暂不支持，在各地报亭，网吧，便利店，书店，校园等可以买到。客服电话000-00000000   网吧，便利店，书店，校园等可以买到。";
         } else if (this.selectedItem == 3) {
            description = "充值说明：在各地报亭，网吧，便利店，书店，校园等可以买到。客服电话000-00000000";
         } else {
            description = null;
         }
      } else if (this.selectedItem == 0) {
         description = "充值说明：神州行卡全额支付（卡序列号为17位的面额10，30，50，100和300的移动神州行充值卡。）客服电话000-00000000";
      } else if (this.selectedItem == 1) {
         description = "充值说明：有江苏，浙江，辽宁卡，请注意卡号，密码的数位不同。客服电话000-00000000";
      } else if (this.selectedItem == 2) {
         description = "充值说明：联通充值卡序列号为15位，密码为19位。面额20，30，50，100元。客服电话000-00000000";
      } else if (this.selectedItem == 3) {
         description = "充值说明：只支持卡号为cs开头的盛大互动娱乐卡，数字开头的点卡暂不支持，在各地报亭，网吧，便利店，书店，校园等可以买到。客服电话000-00000000   网吧，便利店，书店，校园等可以买到。";
      } else if (this.selectedItem == 4) {
         description = "充值说明：在各地报亭，网吧，便利店，书店，校园等可以买到。客服电话000-00000000";
      } else if (this.selectedItem == 5) {
         description = "充值说明：支付宝充值(1元=100通宝)，无需劳累外出购买手机充值卡。只需小手轻轻点击，就可以银行卡支付宝支付（无需开通网银/无需开通支付宝），轻松在游戏内进行充值畅游魔道。";
      } else {
         description = null;
      }

      // The returned line count becomes textHeight and drives the ScrollBar. A null description is
      // passed as is for rows that have no text.
      this.textHeight = Tools.drawWrappedTextScaled(g, description, Tools.infoPanelX, Tools.descPanelY + textOffset, bottomY, 0, Tools.lineHeight, this.detailOffset, Tools.rowGap);
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, Tools.infoPanelX, Tools.lineHeight + Tools.descPanelY, bottomY, Tools.lineHeight);
      ScrollBar.getInstance().setMax(this.textHeight);
      ScrollBar.getInstance().setTouchSlop(bottomY);
      ScrollBar.getInstance().draw(g);
      // States 1 and 2 both draw PopupMenu: the regional card menu and the face-value menu opened
      // by updatePurchase.
      if (this.state == 1) {
         PopupMenu.getInstance().draw(g);
      }

      if (this.state == 2) {
         PopupMenu.getInstance().draw(g);
      }

      if (this.state == 3) {
         MessageDialog.getInstance().drawDialog(g);
      }

      if (this.state == 8) {
         PopupManager.getInstance().draw(g);
      }
   }

   /**
    * Input for mode 1. In state 0, taps and keys move the selection over the 8-wide grid. A second
    * tap on the selected cell, or either confirm flag (131072, 65536), settles the purchase, and
    * flag 262144 cancels. Goods whose info.level is 13, 14, 16 or 20 first ask for a quantity
    * (state 1); others use 1. Returns true on cancel, with selectedItem -1, and when a quantity is
    * settled; otherwise false.
    */
   private boolean updateGridSelect() {
      boolean close = true;
      if (this.state == 0) {
         this.host.flushBuffer();
         int rowSpacing;
         int colSpacing;
         int gridY;
         int gridX;
         if (MainCanvas.layoutMode == 0) {
            gridX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 38;
            gridY = (MainCanvas.isWideScreen ? MainCanvas.offsetY : 0) + 83;
            rowSpacing = 71;
            colSpacing = 64;
         } else if (MainCanvas.layoutMode == 1) {
            rowSpacing = 46;
            colSpacing = 40;
            gridY = 56;
            gridX = 17;
         } else {
            rowSpacing = 71;
            colSpacing = 64;
            gridY = 83;
            gridX = 38;
         }

         boolean confirmed = false;
         // Hit areas match the drawn cells: index scrollIndex + 9 is column 1, row 1. Tapping an
         // unselected cell only selects it, and tapping the selected one confirms.
         for (int index = this.scrollIndex; index < this.scrollIndex + 32 && index < this.itemCount; index++) {
            if (this.host.hitTest((index - this.scrollIndex) % 8 * colSpacing + gridX, (index - this.scrollIndex) / 8 * rowSpacing + gridY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
               if (this.selectedItem != index) {
                  this.selectedItem = index;
               } else {
                  confirmed = true;
               }
            }
         }

         if (!confirmed && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
            if (this.host.hasFlag(262144)) {
               this.selectedItem = -1;
               return close;
            }

            // Flags 8192 and 16384 step by one cell, and 4096 and 32768 by a whole row. Each step
            // is kept between 0 and itemCount - 1.
            if (this.host.hasFlag(8192)) {
               if (this.selectedItem > 0) {
                  this.selectedItem--;
                  // Moving above the window scrolls back a row. With scrollIndex 8, moving the
                  // selection from 8 to 7 gives scrollIndex 0.
                  if (this.scrollIndex > this.selectedItem) {
                     this.scrollIndex -= 8;
                  }
               }
            } else if (this.host.hasFlag(16384)) {
               if (this.selectedItem < this.itemCount - 1) {
                  this.selectedItem++;
                  // With scrollIndex 0, moving from 31 to 32 shifts the window to start at 8, so
                  // it shows 8 to 39.
                  if (this.selectedItem >= this.scrollIndex + 32) {
                     this.scrollIndex += 8;
                  }
               }
            } else if (this.host.hasFlag(4096)) {
               // Up and down move by one row of the 8-wide grid and scroll the window by a row.
               // Keep these figures in step with the grid if either is changed.
               if (this.selectedItem > 7) {
                  this.selectedItem -= 8;
                  if (this.scrollIndex > this.selectedItem) {
                     this.scrollIndex -= 8;
                  }
               }
            } else if (this.host.hasFlag(32768) && this.selectedItem + 8 < this.itemCount) {
               this.selectedItem += 8;
               if (this.selectedItem >= this.scrollIndex + 32) {
                  this.scrollIndex += 8;
               }
            }
         } else if (this.selectedItem >= 0 && this.selectedItem < this.items.length) {
            Item item = this.items[this.selectedItem].owner;
            ItemInfo info = ItemManager.getInstance().getItem(item.itemId);
            // Any other item level needs no count, so the quantity is 1 and true is returned at
            // once.
            if (info.level != 13 && info.level != 14 && info.level != 16 && info.level != 20) {
               this.quantity = 1;
               return close;
            }

            // The quantity input is tied to this panel and captioned before state 1 starts drawing
            // it.
            PopupManager.getInstance().setInput(20, "输入数量", this);
            PopupManager.getInstance().showCaption("数量");
            this.state = 1;
         }
      } else if (this.state == 1) {
         ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
         // Type 2 carries the typed value and type 1 is a cancel. A quantity of 0 returns to the
         // grid instead of ending the screen.
         if (result.type == 2) {
            this.quantity = result.value;
            if (this.quantity > 0) {
               return close;
            }

            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      }

      return false;
   }

   /**
    * Tab 0 page used when isQQChannel is set and isTencentPay is not. It draws three rows with the
    * selected row's description. States 3 and 7 show the number input and message dialog opened by
    * updateQQRecharge, and state 4 shows drawFeedbackBox.
    */
   private void drawQQRecharge(CanvasGraphics g) {
      int listWidth = 420;
      g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
      int lineHeight = Tools.lineHeight;
      int listX = 134;
      if (MainCanvas.layoutMode == 0) {
         listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
      } else if (MainCanvas.layoutMode == 1) {
         listX = 96;
         listWidth = 244;
      }

      short listY = Tools.infoPanelY;
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 1 + 3, listX, listY, listWidth, lineHeight);
      // The selection frame sits selectedItem * lineHeight below the list top, on the same rows
      // updateQQRecharge hit tests.
      MainCanvas.drawFrameSmall(g, listX, this.selectedItem * lineHeight + listY, listWidth);
      int textOffset = Tools.lineHeight - Tools.getFontHeight() >> 1;
      int textY = listY + textOffset;
      g.setColor(0);
      g.drawString("神州行充值卡全额支付", listX, textY, 20);
      textY += lineHeight;
      g.drawString("Q币自定额度充值", listX, textY, 20);
      textY += lineHeight;
      g.drawString("成为超级QQ用户", listX, textY, 20);
      this.host.drawInfoBanner(g, Tools.infoPanelX, Tools.infoPanelY, "充值介绍", 20);
      // Rows 0 to 2 each have their own description, and any other index draws null.
      this.textHeight = Tools.drawWrappedTextScaled(g,
            this.selectedItem == 0
            ? "充值说明：神州行卡全额支付（卡序列号为17位的面额10，30，50，100和300的移动神州行充值卡。）客服电话000-00000000"
            : this.selectedItem == 1
            ? "充值说明：100Q宝/1Q币。Q宝购买的商城道具将自动绑定。"
            : this.selectedItem == 2
            ? "超Q特权：商城物品9折优惠，超Q精灵处可每周领取超Q礼包，超Q专享任务等。移动用户可发送短信开通超Q，非移动用户请登录超Q官网开通： http://sqq.3g.qq.com"
            : null, Tools.infoPanelX, Tools.descPanelY + textOffset, bottomY, 0, Tools.lineHeight, this.detailOffset, Tools.rowGap);
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, Tools.infoPanelX, Tools.lineHeight + Tools.descPanelY, bottomY, Tools.lineHeight);
      ScrollBar.getInstance().setMax(this.textHeight);
      ScrollBar.getInstance().setTouchSlop(bottomY);
      ScrollBar.getInstance().draw(g);
      if (this.state == 1) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 2) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 3) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 4) {
         this.drawFeedbackBox(g);
      }

      if (this.state == 7) {
         MessageDialog.getInstance().drawDialog(g);
      }
   }

   /**
    * Input for the default recharge page. In state 0, confirming a row opens the next step. With
    * isQQHall this is a face-value menu (state 2). Otherwise row 1 opens a regional card menu
    * (state 1), row 5 an amount input (state 8), and the other rows a face-value menu. State 2
    * turns the picked option into chargeAmount and asks for confirmation (state 3); accepting that
    * opens the card screen. Returns true only for flag 262144 in state 0.
    */
   private boolean updatePurchase() {
      boolean close = false;
      if (this.state == 0) {
         int listX = 134;
         int listWidth = 420;
         if (MainCanvas.layoutMode == 0) {
            listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
            listWidth = 420;
         } else if (MainCanvas.layoutMode == 1) {
            listX = 96;
            listWidth = 244;
         }

         int rows;
         if (MainCanvas.isQQHall) {
            rows = 4;
         } else {
            rows = 6;
         }

         boolean confirmed = false;
         // Rows are tested top down and the first hit ends the loop. A tap on a new row also
         // rewinds the description scroll to the top.
         for (int row = 0; row < rows; row++) {
            if (this.host.hitTest(listX, Tools.infoPanelY + Tools.lineHeight * row, listWidth, Tools.lineHeight, false)) {
               if (this.selectedItem != row) {
                  this.selectedItem = row;
                  ScrollBar.getInstance().setOffset(0);
                  this.detailOffset = 0;
               } else {
                  confirmed = true;
               }
               break;
            }
         }

         if (!confirmed && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
            if (this.host.hasFlag(262144)) {
               return true;
            }

            // Flags 4, 8, 16 and 32 jump to tabs 1 to 4, and resetPage runs only when the tab
            // actually changes.
            if (this.host.hasFlag(4)) {
               if (this.tabIndex != 1) {
                  this.tabIndex = 1;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(8)) {
               if (this.tabIndex != 2) {
                  this.tabIndex = 2;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(16)) {
               if (this.tabIndex != 3) {
                  this.tabIndex = 3;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(32)) {
               if (this.tabIndex != 4) {
                  this.tabIndex = 4;
                  this.resetPage();
               }
               return close;
            }

            // Flags 4096 and 32768 move one row, kept within 0 to rows - 1.
            if (this.host.hasFlag(4096)) {
               if (this.selectedItem > 0) {
                  this.selectedItem--;
               }
               return close;
            }

            if (this.host.hasFlag(32768)) {
               if (this.selectedItem < rows - 1) {
                  this.selectedItem++;
               }
               return close;
            }

            // Flag 1024 cycles the tab 0, 1, 2, 3, 4, 0 without resetPage, so selectedItem and
            // scrollIndex keep their current values.
            if (this.host.hasFlag(1024)) {
               if (this.tabIndex < 4) {
                  this.tabIndex++;
                  return close;
               }
               this.tabIndex = 0;
               return close;
            }

            // With no key, a drag on the description scroll bar (result types 3, 4 and 11) moves
            // detailOffset.
            ClickResult result = ScrollBar.getInstance().onTouch(0);
            if (result.type == 3) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 4) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 11) {
               this.detailOffset = result.value;
            }
            return close;
         }

         // Each card row sets payOption to the code that checkCardNumber validates: 1, 10, 11 or
         // 12.
         if (MainCanvas.isQQHall) {
            this.state = 2;
            String[] options = null;
            if (this.selectedItem == 0) {
               this.payOption = 1;
               options = new String[]{"10元卡=1000通宝", "30元卡=3000通宝", "50元卡=5000通宝", "100元卡=10000通宝", "300元卡=30000通宝"};
            } else if (this.selectedItem == 1) {
               options = new String[]{"20元卡=2000通宝", "30元卡=3000通宝", "50元卡=5000通宝", "100元卡=10000通宝"};
               this.payOption = 10;
            } else if (this.selectedItem == 2) {
               options = new String[]{"5元卡=500通宝", "10元卡=1000通宝", "30元卡=3000通宝", "45元卡=4500通宝", "50元卡=5000通宝", "100元卡=10000通宝"};
               this.payOption = 11;
            } else if (this.selectedItem == 3) {
               options = new String[]{"10元卡=1000通宝", "20元卡=2000通宝", "30元卡=3000通宝", "50元卡=5000通宝", "60元卡=6000通宝", "100元卡=10000通宝", "300元卡=30000通宝"};
               this.payOption = 12;
            }

            int menuY = this.selectedItem * Tools.lineHeight + 30;
            // keep the menu above y = 400
            int top = options.length * PopupMenu.itemHeight + menuY > 400 ? 400 - options.length * PopupMenu.itemHeight : menuY;
            PopupMenu.getInstance().show(200, top, options, true);
            return close;
         }

         // Row 1 of the default list lists five regional cards, and the row chosen there becomes
         // cardType in state 1.
         if (this.selectedItem == 1) {
            this.state = 1;
            this.cardType = 0;
            int menuY = this.selectedItem * Tools.lineHeight + 30;
            String[] provinces = new String[]{"江苏移动卡", "浙江移动卡", "辽宁移动卡", "广东移动卡", "福建移动卡"};
            PopupMenu.getInstance().show(200, menuY, provinces, true);
            return close;
         }

         // Row 5 takes a whole amount from 1 to 999, which state 8 hands to MainMidlet.payAlipay.
         if (this.selectedItem == 5) {
            this.state = 8;
            PopupManager.getInstance().setInputRange(1, 999, "支付宝购买通宝", null);
            PopupManager.getInstance().showCaption("人民币(元)");
            return close;
         }

         // Rows 0, 2, 3 and 4 of the default list reach here, and their payOption codes are 1, 10,
         // 11 and 12.
         this.state = 2;
         String[] options = null;
         if (this.selectedItem == 0) {
            this.payOption = 1;
            options = new String[]{"10元卡=1000通宝", "30元卡=3000通宝", "50元卡=5000通宝", "100元卡=10000通宝", "300元卡=30000通宝"};
         } else if (this.selectedItem == 2) {
            options = new String[]{"20元卡=2000通宝", "30元卡=3000通宝", "50元卡=5000通宝", "100元卡=10000通宝"};
            this.payOption = 10;
         } else if (this.selectedItem == 3) {
            options = new String[]{"5元卡=500通宝", "10元卡=1000通宝", "30元卡=3000通宝", "45元卡=4500通宝", "50元卡=5000通宝", "100元卡=10000通宝"};
            this.payOption = 11;
         } else if (this.selectedItem == 4) {
            options = new String[]{"10元卡=1000通宝", "20元卡=2000通宝", "30元卡=3000通宝", "50元卡=5000通宝", "60元卡=6000通宝", "100元卡=10000通宝", "300元卡=30000通宝"};
            this.payOption = 12;
         }

         int menuY = this.selectedItem * Tools.lineHeight + 30;
         int top = options.length * PopupMenu.itemHeight + menuY > 400 ? 400 - options.length * PopupMenu.itemHeight : menuY;
         PopupMenu.getInstance().show(200, top, options, true);
         return close;
      }

      if (this.state == 1) {
         this.host.flushBuffer();
         ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            this.cardType = result.value;
            // Regional card codes are cardType + 2. Menu row 3 gives payOption 5, which is checked
            // against its own length rule in checkCardNumber.
            this.payOption = this.cardType + 2;
            String[] options = null;
            if (this.cardType == 0) {
               options = new String[]{"30元卡=3000通宝", "50元卡=5000通宝", "100元卡=10000通宝"};
            } else if (this.cardType == 1) {
               options = new String[]{"20元卡=2000通宝", "30元卡=3000通宝", "50元卡=5000通宝", "100元卡=10000通宝"};
            } else if (this.cardType == 2) {
               options = new String[]{"50元卡=5000通宝", "100元卡=10000通宝"};
            } else if (this.cardType == 3) {
               options = new String[]{"10元卡=1000通宝", "30元卡=3000通宝", "50元卡=5000通宝", "100元卡=10000通宝", "300元卡=30000通宝", "500元卡=50000通宝"};
            } else if (this.cardType == 4) {
               options = new String[]{"50元卡=5000通宝", "100元卡=10000通宝"};
            }

            // This submenu is placed with a fixed 32 px step per row plus 60, not by lineHeight.
            int menuY = this.selectedItem * 32 + 60;
            PopupMenu.getInstance().show(200, menuY, options, true);
            this.state = 2;
         } else if (result.type == 1) {
            this.state = 0;
         }
      } else if (this.state == 2) {
         ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            // The option index maps back to the face value in its label, and the final else takes
            // the last option. For example, isQQHall row 0 with choice 4 gives 300.
            int choice = result.value;
            if (MainCanvas.isQQHall) {
               if (this.selectedItem == 0) {
                  if (choice == 0) {
                     this.chargeAmount = 10;
                  } else if (choice == 1) {
                     this.chargeAmount = 30;
                  } else if (choice == 2) {
                     this.chargeAmount = 50;
                  } else if (choice == 3) {
                     this.chargeAmount = 100;
                  } else {
                     this.chargeAmount = 300;
                  }
               } else if (this.selectedItem == 1) {
                  if (choice == 0) {
                     this.chargeAmount = 20;
                  } else if (choice == 1) {
                     this.chargeAmount = 30;
                  } else if (choice == 2) {
                     this.chargeAmount = 50;
                  } else {
                     this.chargeAmount = 100;
                  }
               } else if (this.selectedItem == 2) {
                  if (choice == 0) {
                     this.chargeAmount = 5;
                  } else if (choice == 1) {
                     this.chargeAmount = 10;
                  } else if (choice == 2) {
                     this.chargeAmount = 30;
                  } else if (choice == 3) {
                     this.chargeAmount = 45;
                  } else if (choice == 4) {
                     this.chargeAmount = 50;
                  } else {
                     this.chargeAmount = 100;
                  }
               } else if (choice == 0) {
                  this.chargeAmount = 10;
               } else if (choice == 1) {
                  this.chargeAmount = 20;
               } else if (choice == 2) {
                  this.chargeAmount = 30;
               } else if (choice == 3) {
                  this.chargeAmount = 50;
               } else if (choice == 4) {
                  this.chargeAmount = 60;
               } else if (choice == 5) {
                  this.chargeAmount = 100;
               } else {
                  this.chargeAmount = 300;
               }
            } else if (this.selectedItem == 0) {
               if (choice == 0) {
                  this.chargeAmount = 10;
               } else if (choice == 1) {
                  this.chargeAmount = 30;
               } else if (choice == 2) {
                  this.chargeAmount = 50;
               } else if (choice == 3) {
                  this.chargeAmount = 100;
               } else {
                  this.chargeAmount = 300;
               }
            } else if (this.selectedItem == 1) {
               // For the regional card, the table depends on cardType. For example, cardType 2
               // offers two values: choice 0 is 50 and any other choice is 100.
               if (this.cardType == 0) {
                  if (choice == 0) {
                     this.chargeAmount = 30;
                  } else if (choice == 1) {
                     this.chargeAmount = 50;
                  } else {
                     this.chargeAmount = 100;
                  }
               } else if (this.cardType == 1) {
                  if (choice == 0) {
                     this.chargeAmount = 20;
                  } else if (choice == 1) {
                     this.chargeAmount = 30;
                  } else if (choice == 2) {
                     this.chargeAmount = 50;
                  } else {
                     this.chargeAmount = 100;
                  }
               } else if (this.cardType == 2) {
                  if (choice == 0) {
                     this.chargeAmount = 50;
                  } else {
                     this.chargeAmount = 100;
                  }
               } else if (this.cardType == 3) {
                  if (choice == 0) {
                     this.chargeAmount = 10;
                  } else if (choice == 1) {
                     this.chargeAmount = 30;
                  } else if (choice == 2) {
                     this.chargeAmount = 50;
                  } else if (choice == 3) {
                     this.chargeAmount = 100;
                  } else if (choice == 4) {
                     this.chargeAmount = 300;
                  } else {
                     this.chargeAmount = 500;
                  }
               } else if (choice == 0) {
                  this.chargeAmount = 50;
               } else {
                  this.chargeAmount = 100;
               }
            } else if (this.selectedItem == 2) {
               if (choice == 0) {
                  this.chargeAmount = 20;
               } else if (choice == 1) {
                  this.chargeAmount = 30;
               } else if (choice == 2) {
                  this.chargeAmount = 50;
               } else {
                  this.chargeAmount = 100;
               }
            } else if (this.selectedItem == 3) {
               if (choice == 0) {
                  this.chargeAmount = 5;
               } else if (choice == 1) {
                  this.chargeAmount = 10;
               } else if (choice == 2) {
                  this.chargeAmount = 30;
               } else if (choice == 3) {
                  this.chargeAmount = 45;
               } else if (choice == 4) {
                  this.chargeAmount = 50;
               } else {
                  this.chargeAmount = 100;
               }
            } else if (choice == 0) {
               this.chargeAmount = 10;
            } else if (choice == 1) {
               this.chargeAmount = 20;
            } else if (choice == 2) {
               this.chargeAmount = 30;
            } else if (choice == 3) {
               this.chargeAmount = 50;
            } else if (choice == 4) {
               this.chargeAmount = 60;
            } else if (choice == 5) {
               this.chargeAmount = 100;
            } else {
               this.chargeAmount = 300;
            }

            // The confirm text repeats chargeAmount, and nothing is sent until it is accepted.
            this.state = 3;
            MessageDialog.getInstance().showMessage("您确认要用" + this.chargeAmount + "元面额的卡充值吗？");
         } else if (result.type == 1) {
            this.state = 0;
         }
      } else if (this.state == 3) {
         ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            this.state = 0;
            // Only payOption is passed on here. selectedItem and chargeAmount stay as set, because
            // checkCardNumber reads them when the card number and password arrive.
            MainCanvas.getInstance().openChargeCardScreen(this.payOption);
         } else if (result.type == 1) {
            this.state = 0;
         }
      } else if (this.state == 8) {
         ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            this.state = 0;
            // An amount of 0 is not passed on, and the page returns to state 0 either way.
            if (result.value != 0) {
               MainMidlet.payAlipay(result.value);
            }
         } else if (result.type == 1) {
            this.state = 0;
         }
      }

      return close;
   }

   /**
    * Tab 0 page used when isQQChannel and isTencentPay are both set. It draws two rows and their
    * descriptions. Its overlay states match the other channel pages: 1 to 3 use PopupManager, 4
    * the feedback box, and 7 the message dialog used by the SMS step in updateTencentRecharge.
    */
   private void drawTencentRecharge(CanvasGraphics g) {
      int listWidth = 420;
      g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
      int lineHeight = Tools.lineHeight;
      int listX = 134;
      if (MainCanvas.layoutMode == 0) {
         listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
      } else if (MainCanvas.layoutMode == 1) {
         listX = 96;
         listWidth = 244;
      }

      short listY = Tools.infoPanelY;
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 1 + 3, listX, listY, listWidth, lineHeight);
      MainCanvas.drawFrameSmall(g, listX, this.selectedItem * lineHeight + listY, listWidth);
      int textOffset = Tools.lineHeight - Tools.getFontHeight() >> 1;
      int textY = listY + textOffset;
      g.setColor(0);
      g.drawString("进入腾讯充值渠道", listX, textY, 20);
      textY += lineHeight;
      g.drawString("成为超级QQ用户", listX, textY, 20);
      this.host.drawInfoBanner(g, Tools.infoPanelX, Tools.infoPanelY, "充值介绍", 20);
      this.textHeight = Tools.drawWrappedTextScaled(g,
            this.selectedItem == 0
            ? "充值说明：支持多种充值渠道,让您支付更方便"
            : this.selectedItem == 1
            ? "超Q特权：商城物品9折优惠，超Q精灵处可每周领取超Q礼包，超Q专享任务等。移动用户可发送短信开通超Q，非移动用户请登录超Q官网开通： http://sqq.3g.qq.com"
            : null, Tools.infoPanelX, Tools.descPanelY + textOffset, bottomY, 0, Tools.lineHeight, this.detailOffset, Tools.rowGap);
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, Tools.infoPanelX, Tools.lineHeight + Tools.descPanelY, bottomY, Tools.lineHeight);
      ScrollBar.getInstance().setMax(this.textHeight);
      ScrollBar.getInstance().setTouchSlop(bottomY);
      ScrollBar.getInstance().draw(g);
      if (this.state == 1) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 2) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 3) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 4) {
         this.drawFeedbackBox(g);
      }

      if (this.state == 7) {
         MessageDialog.getInstance().drawDialog(g);
      }
   }

   /**
    * Input for the is91Channel page, which has a single row. Confirming it opens an amount input
    * from 1 to 9999 (state 3); accepting passes the value to MainMidlet.pay91Bean, and cancelling
    * returns to state 0. Tab flags, key moves and description scrolling are checked in the same
    * order as in updatePurchase, and flag 262144 returns true.
    */
   private boolean update91Recharge() {
      boolean close = false;
      if (this.state == 0) {
         int listX = 134;
         int listWidth = 420;
         if (MainCanvas.layoutMode == 0) {
            listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
            listWidth = 420;
         } else if (MainCanvas.layoutMode == 1) {
            listX = 96;
            listWidth = 244;
         }

         boolean confirmed = false;
         // Only row 0 exists, so the loop tests a single rectangle, and the key moves keep the
         // selection at or below 0.
         for (int row = 0; row < 1; row++) {
            if (this.host.hitTest(listX, Tools.infoPanelY + Tools.lineHeight * row, listWidth, Tools.lineHeight, false)) {
               if (this.selectedItem != row) {
                  this.selectedItem = row;
                  ScrollBar.getInstance().setOffset(0);
                  this.detailOffset = 0;
               } else {
                  confirmed = true;
               }
               break;
            }
         }

         if (!confirmed && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
            if (this.host.hasFlag(262144)) {
               return true;
            }

            if (this.host.hasFlag(4)) {
               if (this.tabIndex != 1) {
                  this.tabIndex = 1;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(8)) {
               if (this.tabIndex != 2) {
                  this.tabIndex = 2;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(16)) {
               if (this.tabIndex != 3) {
                  this.tabIndex = 3;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(32)) {
               if (this.tabIndex != 4) {
                  this.tabIndex = 4;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(4096)) {
               if (this.selectedItem > 0) {
                  this.selectedItem--;
               }
               return close;
            }

            if (this.host.hasFlag(32768)) {
               if (this.selectedItem < 0) {
                  this.selectedItem++;
               }
               return close;
            }

            if (this.host.hasFlag(1024)) {
               if (this.tabIndex < 4) {
                  this.tabIndex++;
                  return close;
               }
               this.tabIndex = 0;
               return close;
            }

            ClickResult result = ScrollBar.getInstance().onTouch(0);
            if (result.type == 3) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 4) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 11) {
               this.detailOffset = result.value;
            }
            return close;
         }

         // Only row 0 has an action: the amount input captioned with this channel's currency.
         if (this.selectedItem == 0) {
            this.state = 3;
            PopupManager.getInstance().setInputRange(1, 9999, "91豆充值通宝", null);
            PopupManager.getInstance().showCaption("91豆");
         }
         return close;
      }

      if (this.state == 3) {
         ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            MainMidlet.pay91Bean(result.value);
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      } else if (this.state == 7) {
         ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      }

      return close;
   }

   /**
    * Mode 2 drawing: the title, the background and the five tab labels, then either the goods grid
    * or a tab 0 recharge page. The page is chosen by testing isQQChannel, is91Channel,
    * isTBaoChannel, isBaoruanChannel, isUcChannel, isHuaweiChannel and isLeQuanChannel in that
    * order, with drawRechargeCards as the fallback. A pending message is drawn last, above
    * everything else.
    */
   private void drawMall(CanvasGraphics g) {
      MainCanvas.drawDialogAtPosition(g, "神秘商城", "确定", "返回");
      MainCanvas.drawBackground(g);
      short tabX = Tools.tabX;
      int tabY = Tools.tabY;

      for (int tab = 0; tab < 5; tab++) {
         if (this.tabIndex == tab) {
            g.setColor(5242367);
         } else {
            g.setColor(11053224);
         }

         this.host.drawLabelBox(g, tabX, tabY, tabNames[tab], 20);
         tabY += Tools.tabSpacing;
      }

      if (this.tabIndex == 0) {
         if (MainCanvas.isQQChannel) {
            if (MainCanvas.isTencentPay) {
               this.drawTencentRecharge(g);
            } else {
               this.drawQQRecharge(g);
            }
         } else if (MainCanvas.is91Channel) {
            this.draw91Recharge(g);
         } else if (MainCanvas.isTBaoChannel) {
            this.drawTBaoRecharge(g);
         } else if (MainCanvas.isBaoruanChannel) {
            this.drawBaoruanRecharge(g);
         } else if (MainCanvas.isUcChannel) {
            this.drawUcRecharge(g);
         } else if (MainCanvas.isHuaweiChannel) {
            this.drawHuaweiRecharge(g);
         } else if (MainCanvas.isLeQuanChannel) {
            this.drawLeQuanRecharge(g);
         } else {
            this.drawRechargeCards(g);
         }
      } else {
         this.drawMallGoods(g);
      }

      if (this.messageShown) {
         this.drawDialog(g);
      }
   }

   /**
    * Input for the isTBaoChannel page. It follows the same single-row flow as update91Recharge,
    * with an amount input from 1 to 9999 whose accepted value goes to MainMidlet.payTBao.
    */
   private boolean updateTBaoRecharge() {
      boolean close = false;
      if (this.state == 0) {
         int listX = 134;
         int listWidth = 420;
         if (MainCanvas.layoutMode == 0) {
            listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
            listWidth = 420;
         } else if (MainCanvas.layoutMode == 1) {
            listX = 96;
            listWidth = 244;
         }

         boolean confirmed = false;
         for (int row = 0; row < 1; row++) {
            if (this.host.hitTest(listX, Tools.infoPanelY + Tools.lineHeight * row, listWidth, Tools.lineHeight, false)) {
               if (this.selectedItem != row) {
                  this.selectedItem = row;
                  ScrollBar.getInstance().setOffset(0);
                  this.detailOffset = 0;
               } else {
                  confirmed = true;
               }
               break;
            }
         }

         if (!confirmed && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
            if (this.host.hasFlag(262144)) {
               return true;
            }

            if (this.host.hasFlag(4)) {
               if (this.tabIndex != 1) {
                  this.tabIndex = 1;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(8)) {
               if (this.tabIndex != 2) {
                  this.tabIndex = 2;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(16)) {
               if (this.tabIndex != 3) {
                  this.tabIndex = 3;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(32)) {
               if (this.tabIndex != 4) {
                  this.tabIndex = 4;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(4096)) {
               if (this.selectedItem > 0) {
                  this.selectedItem--;
               }
               return close;
            }

            if (this.host.hasFlag(32768)) {
               if (this.selectedItem < 0) {
                  this.selectedItem++;
               }
               return close;
            }

            if (this.host.hasFlag(1024)) {
               if (this.tabIndex < 4) {
                  this.tabIndex++;
                  return close;
               }
               this.tabIndex = 0;
               return close;
            }

            ClickResult result = ScrollBar.getInstance().onTouch(0);
            if (result.type == 3) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 4) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 11) {
               this.detailOffset = result.value;
            }
            return close;
         }

         // Confirming row 0 opens the amount input in state 3, and the next frames are handled by
         // the state 3 branch below.
         if (this.selectedItem == 0) {
            this.state = 3;
            PopupManager.getInstance().setInputRange(1, 9999, "T宝充值通宝", null);
            PopupManager.getInstance().showCaption("T宝");
         }
         return close;
      }

      if (this.state == 3) {
         ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            MainMidlet.payTBao(result.value);
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      } else if (this.state == 7) {
         ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      }

      return close;
   }

   /**
    * Tab 0 page for is91Channel: one row and its description, plus the same state overlays as the
    * other channel pages.
    */
   private void draw91Recharge(CanvasGraphics g) {
      int listWidth = 420;
      g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
      int lineHeight = Tools.lineHeight;
      int listX = 134;
      if (MainCanvas.layoutMode == 0) {
         listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
      } else if (MainCanvas.layoutMode == 1) {
         listX = 96;
         listWidth = 244;
      }

      short listY = Tools.infoPanelY;
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 1 + 3, listX, listY, listWidth, lineHeight);
      MainCanvas.drawFrameSmall(g, listX, this.selectedItem * lineHeight + listY, listWidth);
      int textOffset = Tools.lineHeight - Tools.getFontHeight() >> 1;
      int textY = listY + textOffset;
      g.setColor(0);
      g.drawString("91豆充值通宝", listX, textY, 20);
      this.host.drawInfoBanner(g, Tools.infoPanelX, Tools.infoPanelY, "充值介绍", 20);
      this.textHeight = Tools.drawWrappedTextScaled(g,
            this.selectedItem == 0
            ? "充值说明：100通宝/1个91豆。91豆购买的商城道具将不会自动绑定。"
            : null, Tools.infoPanelX, Tools.descPanelY + textOffset, bottomY, 0, Tools.lineHeight, this.detailOffset, Tools.rowGap);
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, Tools.infoPanelX, Tools.lineHeight + Tools.descPanelY, bottomY, Tools.lineHeight);
      ScrollBar.getInstance().setMax(this.textHeight);
      ScrollBar.getInstance().setTouchSlop(bottomY);
      ScrollBar.getInstance().draw(g);
      if (this.state == 1) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 2) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 3) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 4) {
         this.drawFeedbackBox(g);
      }

      if (this.state == 7) {
         MessageDialog.getInstance().drawDialog(g);
      }
   }

   /**
    * Input for the isBaoruanChannel page. Confirming its only row calls MainMidlet.openBaoruanPay
    * directly, with no input step and no state change. Other navigation follows update91Recharge.
    */
   private boolean updateBaoruanRecharge() {
      boolean close = false;
      if (this.state == 0) {
         int listX = 134;
         int listWidth = 420;
         if (MainCanvas.layoutMode == 0) {
            listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
            listWidth = 420;
         } else if (MainCanvas.layoutMode == 1) {
            listX = 96;
            listWidth = 244;
         }

         boolean confirmed = false;
         for (int row = 0; row < 1; row++) {
            if (this.host.hitTest(listX, Tools.infoPanelY + Tools.lineHeight * row, listWidth, Tools.lineHeight, false)) {
               if (this.selectedItem != row) {
                  this.selectedItem = row;
                  ScrollBar.getInstance().setOffset(0);
                  this.detailOffset = 0;
               } else {
                  confirmed = true;
               }
               break;
            }
         }

         if (!confirmed && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
            if (this.host.hasFlag(262144)) {
               return true;
            }

            if (this.host.hasFlag(4)) {
               if (this.tabIndex != 1) {
                  this.tabIndex = 1;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(8)) {
               if (this.tabIndex != 2) {
                  this.tabIndex = 2;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(16)) {
               if (this.tabIndex != 3) {
                  this.tabIndex = 3;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(32)) {
               if (this.tabIndex != 4) {
                  this.tabIndex = 4;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(4096)) {
               if (this.selectedItem > 0) {
                  this.selectedItem--;
               }
               return close;
            }

            if (this.host.hasFlag(32768)) {
               if (this.selectedItem < 0) {
                  this.selectedItem++;
               }
               return close;
            }

            if (this.host.hasFlag(1024)) {
               if (this.tabIndex < 4) {
                  this.tabIndex++;
                  return close;
               }
               this.tabIndex = 0;
               return close;
            }

            ClickResult result = ScrollBar.getInstance().onTouch(0);
            if (result.type == 3) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 4) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 11) {
               this.detailOffset = result.value;
            }
            return close;
         }

         if (this.selectedItem == 0) {
            MainMidlet.openBaoruanPay();
         }
         return close;
      }

      if (this.state == 3) {
         ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            MainMidlet.pay91Bean(result.value);
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      } else if (this.state == 7) {
         ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      }

      return close;
   }

   /**
    * Tab 0 page for isTBaoChannel: one row and its description, plus the shared state overlays.
    */
   private void drawTBaoRecharge(CanvasGraphics g) {
      int listWidth = 420;
      int lineHeight = Tools.lineHeight;
      int listX = 134;
      if (MainCanvas.layoutMode == 0) {
         listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
      } else if (MainCanvas.layoutMode == 1) {
         listX = 96;
         listWidth = 244;
      }

      short listY = Tools.infoPanelY;
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 1 + 3, listX, listY, listWidth, lineHeight);
      MainCanvas.drawFrameSmall(g, listX, this.selectedItem * lineHeight + listY, listWidth);
      int textOffset = Tools.lineHeight - Tools.getFontHeight() >> 1;
      int textY = listY + textOffset;
      g.setColor(0);
      g.drawString("T宝充值通宝", listX, textY, 20);
      this.host.drawInfoBanner(g, Tools.infoPanelX, Tools.infoPanelY, "充值介绍", 20);
      this.textHeight = Tools.drawWrappedTextScaled(g,
            this.selectedItem == 0
            ? "充值说明：100通宝/1T宝。T宝购买的商城道具将不会自动绑定。"
            : null, Tools.infoPanelX, Tools.descPanelY + textOffset, bottomY, 0, Tools.lineHeight, this.detailOffset, Tools.rowGap);
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, Tools.infoPanelX, Tools.lineHeight + Tools.descPanelY, bottomY, Tools.lineHeight);
      ScrollBar.getInstance().setMax(this.textHeight);
      ScrollBar.getInstance().setTouchSlop(bottomY);
      ScrollBar.getInstance().draw(g);
      if (this.state == 1) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 2) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 3) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 4) {
         this.drawFeedbackBox(g);
      }

      if (this.state == 7) {
         MessageDialog.getInstance().drawDialog(g);
      }
   }

   /**
    * Input for the isUcChannel page. Confirming its only row calls MainMidlet.payUc(0) straight
    * away. A state 3 input, when open, sends the typed value to the same call.
    */
   private boolean updateUcRecharge() {
      boolean close = false;
      if (this.state == 0) {
         int listX = 134;
         int listWidth = 420;
         if (MainCanvas.layoutMode == 0) {
            listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
            listWidth = 420;
         } else if (MainCanvas.layoutMode == 1) {
            listX = 96;
            listWidth = 244;
         }

         boolean confirmed = false;
         for (int row = 0; row < 1; row++) {
            if (this.host.hitTest(listX, Tools.infoPanelY + Tools.lineHeight * row, listWidth, Tools.lineHeight, false)) {
               if (this.selectedItem != row) {
                  this.selectedItem = row;
                  ScrollBar.getInstance().setOffset(0);
                  this.detailOffset = 0;
               } else {
                  confirmed = true;
               }
               break;
            }
         }

         if (!confirmed && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
            if (this.host.hasFlag(262144)) {
               return true;
            }

            if (this.host.hasFlag(4)) {
               if (this.tabIndex != 1) {
                  this.tabIndex = 1;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(8)) {
               if (this.tabIndex != 2) {
                  this.tabIndex = 2;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(16)) {
               if (this.tabIndex != 3) {
                  this.tabIndex = 3;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(32)) {
               if (this.tabIndex != 4) {
                  this.tabIndex = 4;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(4096)) {
               if (this.selectedItem > 0) {
                  this.selectedItem--;
               }
               return close;
            }

            if (this.host.hasFlag(32768)) {
               if (this.selectedItem < 0) {
                  this.selectedItem++;
               }
               return close;
            }

            if (this.host.hasFlag(1024)) {
               if (this.tabIndex < 4) {
                  this.tabIndex++;
                  return close;
               }
               this.tabIndex = 0;
               return close;
            }

            ClickResult result = ScrollBar.getInstance().onTouch(0);
            if (result.type == 3) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 4) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 11) {
               this.detailOffset = result.value;
            }
            return close;
         }

         if (this.selectedItem == 0) {
            MainMidlet.payUc(0);
         }
         return close;
      }

      if (this.state == 3) {
         ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            MainMidlet.payUc(result.value);
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      } else if (this.state == 7) {
         ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      }

      return close;
   }

   /**
    * Tab 0 page for isUcChannel: one row and its description, plus the shared state overlays.
    */
   private void drawUcRecharge(CanvasGraphics g) {
      int listWidth = 420;
      g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
      int lineHeight = Tools.lineHeight;
      int listX = 134;
      if (MainCanvas.layoutMode == 0) {
         listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
      } else if (MainCanvas.layoutMode == 1) {
         listX = 96;
         listWidth = 244;
      }

      short listY = Tools.infoPanelY;
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 1 + 3, listX, listY, listWidth, lineHeight);
      MainCanvas.drawFrameSmall(g, listX, this.selectedItem * lineHeight + listY, listWidth);
      int textOffset = Tools.lineHeight - Tools.getFontHeight() >> 1;
      int textY = listY + textOffset;
      g.setColor(0);
      g.drawString("进入UC充值", listX, textY, 20);
      this.host.drawInfoBanner(g, Tools.infoPanelX, Tools.infoPanelY, "充值介绍", 20);
      this.textHeight = Tools.drawWrappedTextScaled(g,
            this.selectedItem == 0
            ? "充值说明：目前支持多种充值渠道充值,可能各个渠道有不同的延时,请耐心等候"
            : null, Tools.infoPanelX, Tools.descPanelY + textOffset, bottomY, 0, Tools.lineHeight, this.detailOffset, Tools.rowGap);
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, Tools.infoPanelX, Tools.lineHeight + Tools.descPanelY, bottomY, Tools.lineHeight);
      ScrollBar.getInstance().setMax(this.textHeight);
      ScrollBar.getInstance().setTouchSlop(bottomY);
      ScrollBar.getInstance().draw(g);
      if (this.state == 1) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 2) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 3) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 4) {
         this.drawFeedbackBox(g);
      }

      if (this.state == 7) {
         MessageDialog.getInstance().drawDialog(g);
      }
   }

   /**
    * Input for the isLeQuanChannel page. Its amount input allows 100 to 9999, and only a nonzero
    * accepted value is passed to MainMidlet.payLeQuan.
    */
   private boolean updateLeQuanRecharge() {
      boolean close = false;
      if (this.state == 0) {
         int listX = 134;
         int listWidth = 420;
         if (MainCanvas.layoutMode == 0) {
            listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
            listWidth = 420;
         } else if (MainCanvas.layoutMode == 1) {
            listX = 96;
            listWidth = 244;
         }

         boolean confirmed = false;
         for (int row = 0; row < 1; row++) {
            if (this.host.hitTest(listX, Tools.infoPanelY + Tools.lineHeight * row, listWidth, Tools.lineHeight, false)) {
               if (this.selectedItem != row) {
                  this.selectedItem = row;
                  ScrollBar.getInstance().setOffset(0);
                  this.detailOffset = 0;
               } else {
                  confirmed = true;
               }
               break;
            }
         }

         if (!confirmed && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
            if (this.host.hasFlag(262144)) {
               return true;
            }

            if (this.host.hasFlag(4)) {
               if (this.tabIndex != 1) {
                  this.tabIndex = 1;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(8)) {
               if (this.tabIndex != 2) {
                  this.tabIndex = 2;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(16)) {
               if (this.tabIndex != 3) {
                  this.tabIndex = 3;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(32)) {
               if (this.tabIndex != 4) {
                  this.tabIndex = 4;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(4096)) {
               if (this.selectedItem > 0) {
                  this.selectedItem--;
               }
               return close;
            }

            if (this.host.hasFlag(32768)) {
               if (this.selectedItem < 0) {
                  this.selectedItem++;
               }
               return close;
            }

            if (this.host.hasFlag(1024)) {
               if (this.tabIndex < 4) {
                  this.tabIndex++;
                  return close;
               }
               this.tabIndex = 0;
               return close;
            }

            ClickResult result = ScrollBar.getInstance().onTouch(0);
            if (result.type == 3) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 4) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 11) {
               this.detailOffset = result.value;
            }
            return close;
         }

         if (this.selectedItem == 0) {
            this.state = 3;
            PopupManager.getInstance().setInputRange(100, 9999, "乐券充值通宝", null);
            PopupManager.getInstance().showCaption("乐券");
         }
         return close;
      }

      if (this.state == 3) {
         ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            // Only a nonzero value is sent, and the page returns to state 0 either way.
            if (result.value != 0) {
               MainMidlet.payLeQuan(result.value);
            }

            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      } else if (this.state == 7) {
         ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      }

      return close;
   }

   /**
    * Tab 0 page for isHuaweiChannel: one row and its description, plus the shared state overlays.
    */
   private void drawHuaweiRecharge(CanvasGraphics g) {
      int listWidth = 420;
      g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
      int lineHeight = Tools.lineHeight;
      int listX = 134;
      if (MainCanvas.layoutMode == 0) {
         listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
      } else if (MainCanvas.layoutMode == 1) {
         listX = 96;
         listWidth = 244;
      }

      short listY = Tools.infoPanelY;
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 1 + 3, listX, listY, listWidth, lineHeight);
      MainCanvas.drawFrameSmall(g, listX, this.selectedItem * lineHeight + listY, listWidth);
      int textOffset = Tools.lineHeight - Tools.getFontHeight() >> 1;
      int textY = listY + textOffset;
      g.setColor(0);
      g.drawString("使用华为钱包充值", listX, textY, 20);
      this.host.drawInfoBanner(g, Tools.infoPanelX, Tools.infoPanelY, "充值介绍", 20);
      this.textHeight = Tools.drawWrappedTextScaled(g,
            this.selectedItem == 0
            ? "充值说明：使用华为钱包充值,支持多种充值渠道,可能各个渠道有不同的延时,请耐心等候"
            : null, Tools.infoPanelX, Tools.descPanelY + textOffset, bottomY, 0, Tools.lineHeight, this.detailOffset, Tools.rowGap);
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, Tools.infoPanelX, Tools.lineHeight + Tools.descPanelY, bottomY, Tools.lineHeight);
      ScrollBar.getInstance().setMax(this.textHeight);
      ScrollBar.getInstance().setTouchSlop(bottomY);
      ScrollBar.getInstance().draw(g);
      if (this.state == 1) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 2) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 3) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 4) {
         this.drawFeedbackBox(g);
      }

      if (this.state == 7) {
         MessageDialog.getInstance().drawDialog(g);
      }
   }

   /**
    * Input for the isQQChannel page when isTencentPay is not set, with three rows. Row 0 starts
    * payment with an order string. Row 1 takes an amount from 1 to 99 (state 3) and sends it with
    * a fresh order string through MainMidlet.notifyEngine. Row 2 either sends a fixed SMS when
    * getOperatorIndex is 0 or opens a web page. The SMS outcome is shown in the message dialog
    * (state 7), which any answer closes.
    */
   private boolean updateQQRecharge() {
      boolean close = false;
      if (this.state == 0) {
         int listX = 134;
         int listWidth = 420;
         if (MainCanvas.layoutMode == 0) {
            listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
            listWidth = 420;
         } else if (MainCanvas.layoutMode == 1) {
            listX = 96;
            listWidth = 244;
         }

         boolean confirmed = false;
         for (int row = 0; row < 3; row++) {
            if (this.host.hitTest(listX, Tools.infoPanelY + Tools.lineHeight * row, listWidth, Tools.lineHeight, false)) {
               if (this.selectedItem != row) {
                  this.selectedItem = row;
                  ScrollBar.getInstance().setOffset(0);
                  this.detailOffset = 0;
               } else {
                  confirmed = true;
               }
               break;
            }
         }

         if (!confirmed && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
            if (this.host.hasFlag(262144)) {
               return true;
            }

            if (this.host.hasFlag(4)) {
               if (this.tabIndex != 1) {
                  this.tabIndex = 1;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(8)) {
               if (this.tabIndex != 2) {
                  this.tabIndex = 2;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(16)) {
               if (this.tabIndex != 3) {
                  this.tabIndex = 3;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(32)) {
               if (this.tabIndex != 4) {
                  this.tabIndex = 4;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(4096)) {
               if (this.selectedItem > 0) {
                  this.selectedItem--;
               }
               return close;
            }

            if (this.host.hasFlag(32768)) {
               if (this.selectedItem < 2) {
                  this.selectedItem++;
               }
               return close;
            }

            if (this.host.hasFlag(1024)) {
               if (this.tabIndex < 4) {
                  this.tabIndex++;
                  return close;
               }
               this.tabIndex = 0;
               return close;
            }

            ClickResult result = ScrollBar.getInstance().onTouch(0);
            if (result.type == 3) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 4) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 11) {
               this.detailOffset = result.value;
            }
            return close;
         }

         if (this.selectedItem == 0) {
            // The order string joins the server port, the role id and the current Unix seconds
            // with '|'; port 8001 and role 1234 at 1000 s give 8001|1234|1000.
            MainMidlet.startPayment(GameEngine.connection.getSelectedServerPort() + "|" + GameEngine.getHero().roleId + "|" + System.currentTimeMillis() / 1000L);
            return close;
         }

         if (this.selectedItem == 1) {
            this.state = 3;
            PopupManager.getInstance().setInputRange(1, 99, "Q币充值", null);
            PopupManager.getInstance().showCaption("Q币");
            return close;
         }

         if (this.selectedItem == 2) {
            // The SMS path is taken only for operator index 0, and every other operator goes to
            // the web page.
            if (MainMidlet.getOperatorIndex() == 0) {
               if (Tools.sendSms("10661700", "824")) {
                  this.state = 7;
                  MessageDialog.getInstance().showMessage("短信已经发送,可能需要等待返回...");
                  return close;
               }

               this.state = 7;
               MessageDialog.getInstance().showMessage("短信发送失败...");
               return close;
            }

            MainCanvas.getInstance().openUrl("http://sqq.3g.qq.com");
         }
         return close;
      }

      if (this.state == 3) {
         ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            // A new order string is built at accept time, so its seconds reflect when the amount
            // was entered, not when the row was chosen.
            String order = GameEngine.connection.getSelectedServerPort() + "|" + GameEngine.getHero().roleId + "|" + System.currentTimeMillis() / 1000L;
            MainMidlet.notifyEngine(GameEngine.connection, order, result.value);
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      } else if (this.state == 7) {
         ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      }

      return close;
   }

   /**
    * Tab 0 page for isBaoruanChannel: one row and its description, plus the shared state overlays.
    */
   private void drawBaoruanRecharge(CanvasGraphics g) {
      int listWidth = 420;
      g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
      int lineHeight = Tools.lineHeight;
      int listX = 134;
      if (MainCanvas.layoutMode == 0) {
         listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
      } else if (MainCanvas.layoutMode == 1) {
         listX = 96;
         listWidth = 244;
      }

      short listY = Tools.infoPanelY;
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 1 + 3, listX, listY, listWidth, lineHeight);
      MainCanvas.drawFrameSmall(g, listX, this.selectedItem * lineHeight + listY, listWidth);
      int textOffset = Tools.lineHeight - Tools.getFontHeight() >> 1;
      int textY = listY + textOffset;
      g.setColor(0);
      g.drawString("进入宝软充值界面", listX, textY, 20);
      this.host.drawInfoBanner(g, Tools.infoPanelX, Tools.infoPanelY, "充值介绍", 20);
      this.textHeight = Tools.drawWrappedTextScaled(g,
            this.selectedItem == 0
            ? "充值说明：目前支持多种充值渠道充值,可能各个渠道有不同的延时,请耐心等候"
            : null, Tools.infoPanelX, Tools.descPanelY + textOffset, bottomY, 0, Tools.lineHeight, this.detailOffset, Tools.rowGap);
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, Tools.infoPanelX, Tools.lineHeight + Tools.descPanelY, bottomY, Tools.lineHeight);
      ScrollBar.getInstance().setMax(this.textHeight);
      ScrollBar.getInstance().setTouchSlop(bottomY);
      ScrollBar.getInstance().draw(g);
      if (this.state == 1) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 2) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 3) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 4) {
         this.drawFeedbackBox(g);
      }

      if (this.state == 7) {
         MessageDialog.getInstance().drawDialog(g);
      }
   }

   /**
    * Input for the isTencentPay page, with two rows. Row 0 starts payment with the
    * port|role|seconds order string, and row 1 takes the SMS or web page path like row 2 of
    * updateQQRecharge.
    */
   private boolean updateTencentRecharge() {
      boolean close = false;
      if (this.state == 0) {
         int listX = 134;
         int listWidth = 420;
         if (MainCanvas.layoutMode == 0) {
            listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
            listWidth = 420;
         } else if (MainCanvas.layoutMode == 1) {
            listX = 96;
            listWidth = 244;
         }

         boolean confirmed = false;
         for (int row = 0; row < 2; row++) {
            if (this.host.hitTest(listX, Tools.infoPanelY + Tools.lineHeight * row, listWidth, Tools.lineHeight, false)) {
               if (this.selectedItem != row) {
                  this.selectedItem = row;
                  ScrollBar.getInstance().setOffset(0);
                  this.detailOffset = 0;
               } else {
                  confirmed = true;
               }
               break;
            }
         }

         if (!confirmed && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
            if (this.host.hasFlag(262144)) {
               return true;
            }

            if (this.host.hasFlag(4)) {
               if (this.tabIndex != 1) {
                  this.tabIndex = 1;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(8)) {
               if (this.tabIndex != 2) {
                  this.tabIndex = 2;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(16)) {
               if (this.tabIndex != 3) {
                  this.tabIndex = 3;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(32)) {
               if (this.tabIndex != 4) {
                  this.tabIndex = 4;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(4096)) {
               if (this.selectedItem > 0) {
                  this.selectedItem--;
               }
               return close;
            }

            if (this.host.hasFlag(32768)) {
               if (this.selectedItem < 1) {
                  this.selectedItem++;
               }
               return close;
            }

            if (this.host.hasFlag(1024)) {
               if (this.tabIndex < 4) {
                  this.tabIndex++;
                  return close;
               }
               this.tabIndex = 0;
               return close;
            }

            ClickResult result = ScrollBar.getInstance().onTouch(0);
            if (result.type == 3) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 4) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 11) {
               this.detailOffset = result.value;
            }
            return close;
         }

         if (this.selectedItem == 0) {
            MainMidlet.startPayment(GameEngine.connection.getSelectedServerPort() + "|" + GameEngine.getHero().roleId + "|" + System.currentTimeMillis() / 1000L);
            return close;
         }

         if (this.selectedItem == 1) {
            if (MainMidlet.getOperatorIndex() == 0) {
               if (Tools.sendSms("10661700", "824")) {
                  this.state = 7;
                  MessageDialog.getInstance().showMessage("短信已经发送,可能需要等待返回...");
                  return close;
               }

               this.state = 7;
               MessageDialog.getInstance().showMessage("短信发送失败...");
               return close;
            }

            MainCanvas.getInstance().openUrl("http://sqq.3g.qq.com");
         }
         return close;
      }

      if (this.state == 3) {
         ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            String order = GameEngine.connection.getSelectedServerPort() + "|" + GameEngine.getHero().roleId + "|" + System.currentTimeMillis() / 1000L;
            MainMidlet.notifyEngine(GameEngine.connection, order, result.value);
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      } else if (this.state == 7) {
         ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      }

      return close;
   }

   /**
    * Finds the goods behind the tab-relative selection and prepares its details. It fills a
    * missing template, asks the host for a description the template lacks, and builds the item's
    * own description at width 130 when it is missing or not ready, rewinding the ScrollBar.
    * detailOffset is reset in every case, including when nothing matches.
    */
   private void refreshSelectedItem() {
      int index = 0;
      int count = 0;

      // find the slot of the selected cell within the current tab
      while (true) {
         // A selection past the tab's goods, or -1, never matches, so index ends at -1 and nothing
         // is prepared. With flags 1, 2, 1, 1, tab 1 and selection 2, the loop stops at index 3.
         if (index >= this.itemCount) {
            index = -1;
            break;
         }

         if (this.items[index].flag == this.tabIndex) {
            if (count == this.selectedItem) {
               break;
            }

            count++;
         }

         index++;
      }

      if (index >= 0) {
         if (this.items[index].owner.template == null) {
            this.items[index].owner.template = ItemManager.getInstance().getItem(this.items[index].owner.getItemId());
         }

         if (this.items[index].owner.template.description == null) {
            this.host.requestItemDesc(this.items[index].owner.itemId);
         }

         Item item = this.items[index].owner;
         if (item.description == null || !item.isInfoReady()) {
            ScrollBar.getInstance().setOffset(0);
            item.buildDescription(130);
         }
      }

      this.detailOffset = 0;
   }

   /**
    * Tab 0 page for isLeQuanChannel: one row and its description, plus the shared state overlays.
    */
   private void drawLeQuanRecharge(CanvasGraphics g) {
      int listWidth = 420;
      g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
      int lineHeight = Tools.lineHeight;
      int listX = 134;
      if (MainCanvas.layoutMode == 0) {
         listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
      } else if (MainCanvas.layoutMode == 1) {
         listX = 96;
         listWidth = 244;
      }

      short listY = Tools.infoPanelY;
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap - 1 + 3, listX, listY, listWidth, lineHeight);
      MainCanvas.drawFrameSmall(g, listX, this.selectedItem * lineHeight + listY, listWidth);
      int textOffset = Tools.lineHeight - Tools.getFontHeight() >> 1;
      int textY = listY + textOffset;
      g.setColor(0);
      g.drawString("乐券充值通宝", listX, textY, 20);
      this.host.drawInfoBanner(g, Tools.infoPanelX, Tools.infoPanelY, "充值介绍", 20);
      this.textHeight = Tools.drawWrappedTextScaled(g,
            this.selectedItem == 0
            ? "充值说明：1通宝=1乐券。乐券可以通过在游戏平台充值获得（1元=100乐券.乐券购买的商城道具将不会自动绑定。"
            : null, Tools.infoPanelX, Tools.descPanelY + textOffset, bottomY, 0, Tools.lineHeight, this.detailOffset, Tools.rowGap);
      MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, Tools.infoPanelX, Tools.lineHeight + Tools.descPanelY, bottomY, Tools.lineHeight);
      ScrollBar.getInstance().setMax(this.textHeight);
      ScrollBar.getInstance().setTouchSlop(bottomY);
      ScrollBar.getInstance().draw(g);
      if (this.state == 1) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 2) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 3) {
         PopupManager.getInstance().draw(g);
      }

      if (this.state == 4) {
         this.drawFeedbackBox(g);
      }

      if (this.state == 7) {
         MessageDialog.getInstance().drawDialog(g);
      }
   }

   /**
    * Runs when a goods tab becomes current. It sets the page size to rowGap - 1, selects the first
    * goods and moves the window to the top. If the tab has no goods the selection becomes -1, and
    * then refreshSelectedItem prepares the details.
    */
   private void resetPage() {
      int index = 0;
      ScrollBar.getInstance().setPageSize(Tools.rowGap - 1);
      this.selectedItem = 0;
      this.scrollIndex = 0;
      int count = 0;

      for (; index < this.itemCount; index++) {
         if (this.items[index].flag == this.tabIndex) {
            count++;
         }
      }

      if (count == 0) {
         this.selectedItem = -1;
      }

      this.refreshSelectedItem();
   }

   /**
    * Draws a goods tab: a grid of 18 cells in 3 rows of 6, the hero's credits, an empty second
    * balance box, and the selected goods' price. Goods of the current tab are counted in items
    * order. shown is their tab-relative index, and cell = shown - scrollIndex is their place in
    * the window. The selected goods' details come from drawEquipInfo. State 1 draws the quantity
    * input, and state 6 the payment choice dialog.
    */
   private void drawMallGoods(CanvasGraphics g) {
      int boxWidth = 131;
      int labelX;
      int rowSpacing;
      int colSpacing;
      int gridY;
      int gridX;
      int moneyY;
      int labelGap;
      int moBaoX;
      int priceY;
      // Layout 1 uses 40 px columns, 45 px rows and a 70 px value box. Any other layout keeps the
      // large grid and draws no background box.
      if (MainCanvas.layoutMode == 0) {
         if (MainCanvas.isWideScreen) {
            MainCanvas.drawBox(g, MainCanvas.offsetX + 132, MainCanvas.offsetY + 66, 439, 222);
            gridX = MainCanvas.offsetX + 155;
            gridY = MainCanvas.offsetY + 77;
            labelX = MainCanvas.offsetX + 143;
            moBaoX = MainCanvas.offsetX + 343;
            moneyY = MainCanvas.offsetY + 310;
            priceY = MainCanvas.offsetY + 362;
            boxWidth = 131;
            rowSpacing = 71;
            colSpacing = 67;
            labelGap = 60;
         } else {
            MainCanvas.drawBox(g, 132, 66, 439, 222);
            boxWidth = 131;
            labelX = 143;
            rowSpacing = 71;
            colSpacing = 67;
            gridY = 77;
            gridX = 155;
            moneyY = 310;
            labelGap = 60;
            moBaoX = 343;
            priceY = 362;
         }
      } else if (MainCanvas.layoutMode == 1) {
         MainCanvas.drawBox(g, 96, 45, 246, 145);
         boxWidth = 70;
         labelX = 102;
         rowSpacing = 45;
         colSpacing = 40;
         gridY = 54;
         gridX = 100;
         moneyY = 208;
         labelGap = 40;
         moBaoX = 232;
         priceY = 245;
      } else {
         labelX = 143;
         rowSpacing = 71;
         colSpacing = 67;
         gridY = 77;
         gridX = 155;
         moneyY = 310;
         labelGap = 60;
         moBaoX = 343;
         priceY = 362;
      }

      int skipped = 0;
      for (int cell = 0; cell < 18; cell++) {
         ItemGrid.drawFlag(g, cell % 6 * colSpacing + gridX, cell / 6 * rowSpacing + gridY);
      }

      for (int index = 0; index < this.itemCount && skipped != this.scrollIndex; index++) {
         if (this.items[index].flag == this.tabIndex) {
            skipped++;
         }
      }

      g.setClipRect(0, 0, GameConstants.activeCount, GameConstants.baseLevel);
      g.setColor(0);
      g.drawString("通宝", labelX, moneyY, 20);
      int tongBaoBoxX = labelX + labelGap;
      int tongBaoBoxY = moneyY - 6;
      MainCanvas.getInstance().drawFrameBar(g, tongBaoBoxX, tongBaoBoxY, boxWidth, 20);
      g.drawString(Integer.toString(GameEngine.getHero().getCredits()), tongBaoBoxX + 3, tongBaoBoxY + 6, 20);
      g.drawString(MainCanvas.isQQChannel ? "Q宝" : "魔宝", moBaoX, moneyY, 20);
      int moBaoBoxX = moBaoX + labelGap;
      int moBaoBoxY = moneyY - 6;
      MainCanvas.getInstance().drawFrameBar(g, moBaoBoxX, moBaoBoxY, boxWidth, 20);
      // the second balance (魔宝/Q宝): nothing the client reads holds it, so it is not drawn
      g.drawString("价格", labelX, priceY, 20);
      int priceBoxX = labelX + labelGap;
      int priceBoxY = priceY - 6;
      MainCanvas.getInstance().drawFrameBar(g, priceBoxX, priceBoxY, boxWidth, 20);
      int shown = 0;

      for (int index = 0; index < this.itemCount; index++) {
         Slot slot = this.items[index];
         if (slot.flag == this.tabIndex) {
            // With scrollIndex 6, goods number 8 lands in cell 2 (column 2, row 0), while goods
            // before the window get a negative cell.
            int cell = shown - this.scrollIndex;
            int cellX = cell % 6 * colSpacing + gridX;
            int cellY = gridY + cell / 6 * rowSpacing;
            if (shown == this.selectedItem) {
               ItemGrid.drawSelectedFrame(g, cellX, cellY);
            }

            Item item = slot.owner;
            if (item.image == null) {
               item.template = ItemManager.getInstance().getItem(item.itemId);
               item.image = ImageManager.getInstance().getById(item.template.posY);
            }

            // Icons are drawn only for cells 0 to 17, so goods outside the window are skipped.
            if (item.image != null && cell >= 0 && cell < 18) {
               g.drawImage(item.image, cellX + ItemGrid.iconOffsetX, cellY + ItemGrid.iconOffsetY, 20);
            }

            if (shown == this.selectedItem) {
               // Details are drawn in the info panel one line below its banner, with bottomY as
               // the width, and the price goes into the price box.
               this.drawEquipInfo(g, item, Tools.infoPanelX, Tools.infoPanelY + Tools.lineHeight, bottomY);
               g.setColor(0);
               g.drawString(Integer.toString(this.items[index].count), priceBoxX + 3, priceBoxY + 3, 20);
            }

            shown++;
         }
      }

      this.host.drawInfoBanner(g, Tools.infoPanelX, Tools.infoPanelY, "物品介绍", 20);
      if (this.state == 1) {
         PopupManager.getInstance().draw(g);
      } else if (this.state == 6) {
         MessageDialog.getInstance().drawDialog(g);
      }
   }

   private void drawPopup(CanvasGraphics g) {
      PopupMenu.getInstance().draw(g);
   }

   /**
    * Input for mode 2. A pending message takes the frame first, and with chargeState 1 its accept
    * starts a payment. Tab taps are turned into host flags, and tab 0 goes to the channel's
    * recharge update. Goods tabs handle selection in state 0, then the payment choice (state 6)
    * and quantity input (state 1), before a purchase is sent. Returns true only when flag 262144
    * is seen, either in a goods tab or by a recharge update.
    */
   private boolean updateMall() {
      if (this.messageShown) {
         if (this.chargeState != 1) {
            // Without a tap the message stays until cancel. A tap (its 确定 or 取消), or either
            // confirm flag, closes it. In both cases this frame's input ends here.
            if (!GameEngine.connection.hitScreen() && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
               if (this.host.hasFlag(262144)) {
                  this.messageShown = false;
               }
            } else {
               this.messageShown = false;
            }

            return false;
         }

         // With chargeState 1, the dialog is resolved by keys and, unlike the plain message, the
         // frame continues into the page logic below.
         ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            MainMidlet.startPayment(GameEngine.connection.getSelectedServerPort() + "|" + GameEngine.getHero().roleId + "|" + System.currentTimeMillis() / 1000L);
            this.messageShown = false;
            this.chargeState = 0;
         } else if (result.type == 1) {
            this.messageShown = false;
            this.chargeState = 0;
         }
      }

      // A tapped tab raises flag 1 << (tab + 1): tab 0 gives 2 and tab 3 gives 16. These are the
      // same flags the tab switches below and in the recharge updates test.
      for (int tab = 0; tab < 5; tab++) {
         if (this.host.hitTest(Tools.tabX, Tools.tabY + Tools.tabSpacing * tab, Tools.tabWidth, Tools.tabHeight, false)) {
            this.host.setStateFlags(1 << tab + 1);
            break;
         }
      }

      boolean close;
      if (this.tabIndex == 0) {
         close = MainCanvas.isQQChannel ? (MainCanvas.isTencentPay ? this.updateTencentRecharge() : this.updateQQRecharge())
               : (MainCanvas.is91Channel ? this.update91Recharge()
               : (MainCanvas.isTBaoChannel ? this.updateTBaoRecharge()
               : (MainCanvas.isBaoruanChannel ? this.updateBaoruanRecharge()
               : (MainCanvas.isLeQuanChannel ? this.updateLeQuanRecharge()
               : (MainCanvas.isUcChannel ? this.updateUcRecharge()
               : (MainCanvas.isHuaweiChannel ? this.updateHuaweiRecharge() : this.updatePurchase()))))));
      } else if (this.state == 0) {
         // count is the number of goods in this tab, and hit testing covers the tab-relative
         // indexes scrollIndex to scrollIndex + 17 that fall below it.
         int count = 0;
         for (int index = 0; index < this.itemCount; index++) {
            count = this.items[index].flag == this.tabIndex ? count + 1 : count;
         }

         int rowSpacing;
         int colSpacing;
         int gridY;
         int gridX;
         if (MainCanvas.layoutMode == 0) {
            gridX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 155;
            int dy = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
            rowSpacing = 71;
            colSpacing = 67;
            gridY = dy + 77;
         } else if (MainCanvas.layoutMode == 1) {
            rowSpacing = 45;
            colSpacing = 40;
            gridY = 54;
            gridX = 100;
         } else {
            rowSpacing = 71;
            colSpacing = 67;
            gridY = 77;
            gridX = 155;
         }

         boolean confirmed = false;
         for (int cell = this.scrollIndex; cell < count && cell < this.scrollIndex + 18; cell++) {
            // Cell position uses the window-relative index, so with scrollIndex 6, goods 8 is
            // column 2, row 0.
            if (this.host.hitTest((cell - this.scrollIndex) % 6 * colSpacing + gridX, (cell - this.scrollIndex) / 6 * rowSpacing + gridY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
               if (this.selectedItem != cell) {
                  this.selectedItem = cell;
                  this.refreshSelectedItem();
               } else {
                  confirmed = true;
               }
               break;
            }
         }

         if (!confirmed && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
            if (this.host.hasFlag(262144)) {
               close = true;
            } else if (this.host.hasFlag(2)) {
               if (this.tabIndex != 0) {
                  this.tabIndex = 0;
                  ScrollBar.getInstance().setPageSize(Tools.rowGap);
                  this.selectedItem = 0;
               }
               close = false;
            } else if (this.host.hasFlag(4)) {
               if (this.tabIndex != 1) {
                  this.tabIndex = 1;
                  this.resetPage();
               }
               close = false;
            } else if (this.host.hasFlag(8)) {
               if (this.tabIndex != 2) {
                  this.tabIndex = 2;
                  this.resetPage();
               }
               close = false;
            } else if (this.host.hasFlag(16)) {
               if (this.tabIndex != 3) {
                  this.tabIndex = 3;
                  this.resetPage();
               }
               close = false;
            } else if (this.host.hasFlag(32)) {
               if (this.tabIndex != 4) {
                  this.tabIndex = 4;
                  this.resetPage();
               }
               close = false;
            } else if (this.host.hasFlag(8192)) {
               if (this.tabIndex == 0) {
                  close = false;
               } else {
                  if (this.selectedItem > 0) {
                     this.selectedItem--;
                     // Moving above the window scrolls up a row. With scrollIndex 6, moving the
                     // selection from 6 to 5 gives scrollIndex 0.
                     if (this.selectedItem < this.scrollIndex) {
                        this.scrollIndex -= 6;
                     }

                     this.refreshSelectedItem();
                  }
                  close = false;
               }
            } else {
               if (this.host.hasFlag(16384)) {
                  // With 10 goods in the tab, tabCount is 9 after the pre-decrement below, so the
                  // selection can reach index 9.
                  int tabCount = 0;
                  for (int index = 0; index < this.itemCount; index++) {
                     if (this.items[index].flag == this.tabIndex) {
                        tabCount++;
                     }
                  }

                  // The selection stops at the tab's last goods. The window scrolls by a row once
                  // the selection reaches scrollIndex + 18.
                  if (this.selectedItem < --tabCount) {
                     this.selectedItem++;
                     if (this.selectedItem >= this.scrollIndex + 18) {
                        this.scrollIndex += 6;
                     }

                     this.refreshSelectedItem();
                  }
               } else if (this.host.hasFlag(4096)) {
                  if (this.selectedItem >= 6) {
                     this.selectedItem -= 6;
                     if (this.scrollIndex > this.selectedItem) {
                        this.scrollIndex -= 6;
                     }

                     this.refreshSelectedItem();
                  }
               } else if (this.host.hasFlag(32768)) {
                  int tabCount = 0;
                  for (int index = 0; index < this.itemCount; index++) {
                     if (this.items[index].flag == this.tabIndex) {
                        tabCount++;
                     }
                  }

                  // Moving down a row needs goods there. With 10 goods, selection 3 goes to 9, but
                  // selection 4 stays where it is.
                  if (this.selectedItem + 6 < tabCount) {
                     this.selectedItem += 6;
                     if (this.selectedItem >= this.scrollIndex + 18) {
                        this.scrollIndex += 6;
                     }

                     this.refreshSelectedItem();
                  }
               } else if (this.host.hasFlag(1024)) {
                  if (this.tabIndex < 4) {
                     this.tabIndex++;
                  } else {
                     this.tabIndex = 0;
                  }
                  this.scrollIndex = 0;
               } else {
                  // With no key, drags on the scroll bar (result types 3, 4 and 11) move
                  // detailOffset.
                  ClickResult result = ScrollBar.getInstance().onTouch(0);
                  if (result.type == 3) {
                     this.detailOffset = result.value;
                  } else if (result.type == 4) {
                     this.detailOffset = result.value;
                  } else if (result.type == 11) {
                     this.detailOffset = result.value;
                  }
               }
               close = false;
            }
         } else {
            // Confirming goods first asks how to pay. The chosen option index becomes payStyle in
            // state 6.
            this.state = 6;
            TouchKeyView.touchY = -1000;
            if (MainCanvas.isQQChannel) {
               String[] options = new String[]{"通宝支付", "Q宝支付"};
               MessageDialog.getInstance().showOptions("提示", options, "请选择支付方式", null);
            } else {
               String[] options = new String[]{"通宝支付", "魔宝支付"};
               MessageDialog.getInstance().showOptions("提示", options, "请选择支付方式", null);
            }
            close = false;
         }
      } else {
         if (this.state == 1) {
            ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
            // Accepting the quantity resolves the goods index again from the tab-relative
            // selection, then sends the goods id, the quantity and payStyle. A quantity of 0 sends
            // nothing.
            if (result.type == 2) {
               // The search counts this tab's goods from the start of items. It gives -1 when
               // nothing matches.
               int count = 0;
               int index = 0;
               while (true) {
                  if (index >= this.itemCount) {
                     index = -1;
                     break;
                  }

                  if (this.items[index].flag == this.tabIndex) {
                     if (count == this.selectedItem) {
                        break;
                     }

                     count++;
                  }

                  index++;
               }

               if (result.value > 0) {
                  this.host.sendThreeBytes57(this.items[index].id, result.value, this.payStyle);
               }

               this.state = 0;
            } else if (result.type == 1) {
               this.state = 0;
            }
         } else if (this.state == 6) {
            ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
               // The option index is kept for every purchase that follows until the dialog is
               // answered again.
               this.payStyle = result.value;
               Tools.logDebug("shop payStyle = " + this.payStyle);
               int count = 0;
               int index = 0;
               while (true) {
                  if (index >= this.itemCount) {
                     index = -1;
                     break;
                  }

                  if (this.items[index].flag == this.tabIndex) {
                     if (count == this.selectedItem) {
                        break;
                     }

                     count++;
                  }

                  index++;
               }

               this.selectedIndex = index;
               if (index < 0) {
                  this.state = 0;
               } else if (this.items[this.selectedIndex].owner.isStackable()) {
                  if (index >= 0) {
                     PopupManager.getInstance().setInput(20, "输入数量", this);
                     PopupManager.getInstance().showCaption("数量");
                     this.state = 1;
                  }
               } else {
                  this.host.sendThreeBytes57(this.items[index].id, 1, this.payStyle);
                  this.state = 0;
               }
            } else if (result.type == 1) {
               this.state = 0;
            }
         }
         // In states other than 0, a goods tab never closes the screen.
         close = false;
      }

      return close;
   }

   private void drawNumberPad(CanvasGraphics g) {
      PopupManager.getInstance().draw(g);
   }

   /**
    * Input for the isHuaweiChannel page. Its amount input allows 1 to 9999, and only a nonzero
    * accepted value goes to MainMidlet.payHuawei.
    */
   private boolean updateHuaweiRecharge() {
      boolean close = false;
      if (this.state == 0) {
         int listX = 134;
         int listWidth = 420;
         if (MainCanvas.layoutMode == 0) {
            listX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 134;
            listWidth = 420;
         } else if (MainCanvas.layoutMode == 1) {
            listX = 96;
            listWidth = 244;
         }

         boolean confirmed = false;
         for (int row = 0; row < 1; row++) {
            if (this.host.hitTest(listX, Tools.infoPanelY + Tools.lineHeight * row, listWidth, Tools.lineHeight, false)) {
               if (this.selectedItem != row) {
                  this.selectedItem = row;
                  ScrollBar.getInstance().setOffset(0);
                  this.detailOffset = 0;
               } else {
                  confirmed = true;
               }
               break;
            }
         }

         if (!confirmed && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
            if (this.host.hasFlag(262144)) {
               return true;
            }

            if (this.host.hasFlag(4)) {
               if (this.tabIndex != 1) {
                  this.tabIndex = 1;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(8)) {
               if (this.tabIndex != 2) {
                  this.tabIndex = 2;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(16)) {
               if (this.tabIndex != 3) {
                  this.tabIndex = 3;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(32)) {
               if (this.tabIndex != 4) {
                  this.tabIndex = 4;
                  this.resetPage();
               }
               return close;
            }

            if (this.host.hasFlag(4096)) {
               if (this.selectedItem > 0) {
                  this.selectedItem--;
               }
               return close;
            }

            if (this.host.hasFlag(32768)) {
               if (this.selectedItem < 0) {
                  this.selectedItem++;
               }
               return close;
            }

            if (this.host.hasFlag(1024)) {
               if (this.tabIndex < 4) {
                  this.tabIndex++;
                  return close;
               }
               this.tabIndex = 0;
               return close;
            }

            ClickResult result = ScrollBar.getInstance().onTouch(0);
            if (result.type == 3) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 4) {
               this.detailOffset = result.value;
               return close;
            }

            if (result.type == 11) {
               this.detailOffset = result.value;
            }
            return close;
         }

         if (this.selectedItem == 0) {
            this.state = 3;
            PopupManager.getInstance().setInputRange(1, 9999, "华为钱包充值通宝", null);
            PopupManager.getInstance().showCaption("人民币(元)");
         }
         return close;
      }

      if (this.state == 3) {
         ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            if (result.value != 0) {
               MainMidlet.payHuawei(result.value);
            }

            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      } else if (this.state == 7) {
         ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
         if (result.type == 2) {
            this.state = 0;
         } else if (result.type == 1) {
            this.state = 0;
         }
      }

      return close;
   }

   private void drawConfirmDialog(CanvasGraphics g) {
      MessageDialog.getInstance().drawDialog(g);
   }

   /**
    * True when shopType is 0 or the hero's id. The mode 3 choices between warehouse slots and
    * items use this test or the same comparison.
    */
   private boolean isOwnShop() {
      boolean own = true;
      if (this.shopType != 0) {
         Role hero = GameEngine.getHero();
         if (this.shopType != hero.getId()) {
            own = false;
         }
      }

      return own;
   }

   /**
    * Mode 3 drawing. While a pet is being picked (state 4), only the pet panel is drawn. Otherwise
    * the frames and the buyFrame widget are drawn, and petBuyFrame is added when the selected slot
    * holds a pet. The step overlay follows: 1 the action menu, 2 the item picker, 3 the price
    * input, 5 the purchase confirmation, then any message. selectedItem must be a slot index 0 to
    * 5 here.
    */
   private void drawPersonalShop(CanvasGraphics g) {
      Role hero = GameEngine.getHero();
      Slot[] slots;
      // Another player's shop shows the slots filled by setItem, while the hero's own shop shows
      // the warehouse.
      if (this.shopType != hero.getId() && this.shopType != 0) {
         slots = this.items;
      } else {
         slots = hero.getWarehouse();
      }

      if (this.state == 4) {
         this.petSellPanel.drawPetStatus(g);
      } else {
         MainCanvas.drawDialogAtPosition(g, "个人店铺", "确定", "返回");
         if (MainCanvas.layoutMode == 0) {
            MainCanvas.drawTiledFrame(g, Tools.originX + MainCanvas.offsetX, Tools.originY + MainCanvas.offsetY, 259, Tools.panelWidth);
            MainCanvas.drawTiledFrame(g, MainCanvas.offsetX + 272, Tools.originY + MainCanvas.offsetY, 519, Tools.panelWidth);
            MainCanvas.drawBox(g, MainCanvas.offsetX + 31, MainCanvas.offsetY + 130, 215, 142);
         } else if (MainCanvas.layoutMode == 1) {
            MainCanvas.drawTiledFrame(g, Tools.originX, Tools.originY, 130, Tools.panelWidth);
            MainCanvas.drawTiledFrame(g, 136, Tools.originY, 340, Tools.panelWidth);
            MainCanvas.drawBox(g, 6, 102, 126, 89);
         }

         this.buyFrame.draw(g);
         if (slots[this.selectedItem] != null && slots[this.selectedItem].flag != 0) {
            this.petBuyFrame.draw(g);
         }

         if (this.state == 1) {
            this.drawPopup(g);
         }

         if (this.state == 2) {
            this.sellPanel.render(g);
         }

         if (this.state == 3) {
            this.drawNumberPad(g);
         }

         if (this.state == 5) {
            this.drawConfirmDialog(g);
         }

         if (this.messageShown) {
            this.drawDialog(g);
         }
      }
   }

   /**
    * Input for mode 3; a message, when shown, takes the whole frame. In state 0, taps and keys
    * move over six cells, and confirming opens a menu built from menuChoices: actions 3 and 4 in
    * another's shop, 0 and 1 for an empty own slot, 2 for a filled one. Later states run the
    * pickers, the price input and the purchase confirmation, each returning to 0. Returns true
    * only on cancel or when autoCloseFlag ends the screen.
    */
   private boolean updatePersonalShop() {
      boolean close = false;
      if (this.messageShown) {
         ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
         if (result.type == 2 || result.type == 1) {
            this.messageShown = false;
         }
      } else {
         if (this.state == 0) {
            int rowSpacing;
            int colSpacing;
            int gridY;
            int gridX;
            if (MainCanvas.layoutMode == 0) {
               gridX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0) + 36;
               int dy = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
               rowSpacing = 71;
               colSpacing = 74;
               gridY = dy + 136;
            } else if (MainCanvas.layoutMode == 1) {
               rowSpacing = 42;
               colSpacing = 40;
               gridY = 106;
               gridX = 10;
            } else {
               rowSpacing = 71;
               colSpacing = 74;
               gridY = 136;
               gridX = 36;
            }

            boolean confirmed = false;
            // Six cells in 3 columns and 2 rows, so cell 4 is column 1, row 1.
            for (int cell = 0; cell < 6; cell++) {
               if (this.host.hitTest(cell % 3 * colSpacing + gridX, cell / 3 * rowSpacing + gridY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false)) {
                  if (this.selectedItem != cell) {
                     this.selectedItem = cell;
                     this.onSelectionChanged();
                  } else {
                     confirmed = true;
                  }
                  break;
               }
            }

            // Key moves are read even when a tap in the same frame has already changed the
            // selection.
            if (this.host.hasFlag(8192)) {
               // Single steps wrap around, from 0 back to 5 and from 5 to 0.
               if (this.selectedItem > 0) {
                  this.selectedItem--;
               } else {
                  this.selectedItem = 5;
               }

               this.onSelectionChanged();
            } else if (this.host.hasFlag(16384)) {
               if (this.selectedItem < 5) {
                  this.selectedItem++;
               } else {
                  this.selectedItem = 0;
               }

               this.onSelectionChanged();
            } else if (this.host.hasFlag(4096) || this.host.hasFlag(32768)) {
               // Adding 3 swaps rows within the same column: 1 becomes 4, and 4 becomes 7 - 6 = 1.
               this.selectedItem += 3;
               if (this.selectedItem > 5) {
                  this.selectedItem -= 6;
               }

               this.onSelectionChanged();
            }

            if (!confirmed && !this.host.hasFlag(131072) && !this.host.hasFlag(65536)) {
               if (this.host.hasFlag(262144)) {
                  if (this.autoCloseFlag) {
                     this.selectedItem = -1;
                  }

                  return true;
               }

               // Without a confirm, the scroll bar can still move the detail text.
               ClickResult result = ScrollBar.getInstance().onTouch(0);
               if (result.type == 3) {
                  this.detailOffset = result.value;
                  return close;
               }

               if (result.type == 4) {
                  this.detailOffset = result.value;
                  return close;
               }

               if (result.type == 11) {
                  this.detailOffset = result.value;
               }
               return close;
            }

            // Another player's shop offers actions 3 and 4 for a filled slot and nothing for an
            // empty one.
            if (!this.isOwnShop()) {
               if (this.items[this.selectedItem] != null) {
                  this.menuChoices[0] = 3;
                  this.menuChoices[1] = 4;
                  this.state = 1;
                  String[] options = new String[]{actionNames[this.menuChoices[0]], actionNames[this.menuChoices[1]]};
                  // The menu opens near the cell. In layout 0, cell 4 gives x = 1 * 74 + 59 = 133
                  // and y = 1 * 71 + 126 = 197.
                  int menuX = this.selectedItem % 3 * colSpacing + 59;
                  int menuY = this.selectedItem / 3 * rowSpacing + 126;
                  PopupMenu.getInstance().show(menuX, menuY, options, true);
               }

               return close;
            }

            String[] options;
            // In the hero's own shop, an empty warehouse slot offers actions 0 and 1, and a filled
            // one offers only action 2.
            if (GameEngine.getHero().getWarehouse()[this.selectedItem] == null) {
               if (this.autoCloseFlag) {
                  this.selectedItem = -1;
                  return true;
               }

               this.menuChoices[0] = 0;
               this.menuChoices[1] = 1;
               options = new String[]{actionNames[this.menuChoices[0]], actionNames[this.menuChoices[1]]};
            } else {
               if (this.autoCloseFlag) {
                  return true;
               }

               this.menuChoices[0] = 2;
               options = new String[]{actionNames[this.menuChoices[0]]};
            }

            int menuX = this.selectedItem % 3 * 74 + 59;
            int menuY = this.selectedItem / 3 * 71 + 126;
            PopupMenu.getInstance().show(menuX, menuY, options, true);
            this.state = 1;
            return close;
         }

         if (this.state == 1) {
            ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
               // result.value is the popup row, and menuChoices turns it into the action. Row 1 of
               // an empty own slot maps to action 1, the pet sale.
               switch (this.menuChoices[result.value]) {
                  case 0:
                     if (this.sellPanel == null) {
                        this.sellPanel = new ItemSelector(this.host, 1);
                     }

                     // The item picker runs in confirm mode 1, and state 2 polls it until it
                     // reports done.
                     this.sellPanel.setConfirmMode(1);
                     this.state = 2;
                     break;
                  case 1:
                     this.petSellPanel = new PetPanel(this.host);
                     this.petSellPanel.setMode(1);
                     this.state = 4;
                     break;
                  case 2:
                     // Sends the slot index to the host and returns to the grid at once.
                     this.host.sendPairZero49(this.selectedItem);
                     this.state = 0;
                     break;
                  case 3: {
                     Role hero = GameEngine.getHero();
                     Slot[] slots;
                     if (this.shopType != hero.getId() && this.shopType != 0) {
                        slots = this.items;
                     } else {
                        slots = hero.getWarehouse();
                     }

                     // The name comes from the item template for flag 0, or from the pet's name
                     // otherwise. An empty slot gives an empty name.
                     String name = slots[this.selectedItem] != null
                           ? (slots[this.selectedItem].flag == 0 ? slots[this.selectedItem].owner.template.name : slots[this.selectedItem].icon.name)
                           : "";
                     this.state = 5;
                     MessageDialog.getInstance().showOptions("购买", null, "确定要购买" + name + "?", null);
                     break;
                  }
                  case 4:
                     this.state = 0;
                     break;
                  default:
                     break;
               }
            } else if (result.type == 1) {
               this.state = 0;
            }
         } else if (this.state == 2) {
            // When the picker finishes, a chosen pack item must be unbound, unlocked and in a
            // usable pack slot before the price input (state 3) opens.
            if (this.sellPanel.update()) {
               this.state = 0;
               int packIndex = this.sellPanel.getPendingSlot();
               if (packIndex >= 0 && GameEngine.getHero().getPackItem(packIndex) != null) {
                  Role hero = GameEngine.getHero();
                  Item item = hero.getPackItem(packIndex);
                  if (item.isBound()) {
                     this.showMessage("该物品已绑定，无法交易。");
                  } else if (item.locked) {
                     this.showMessage("该物品已加锁，无法交易。");
                  } else if (packIndex < hero.packageLevel * 18 + 36 + hero.packageSlots
                        && (packIndex < hero.packageLevel * 18 + 36 || packIndex >= hero.packageLevel * 18 + 36 + hero.packageSlots || hero.packageExtraSlots >= 0)) {
                     this.selectedIndex = packIndex;
                     this.salePrice = this.sellPanel.getUseCount();
                     this.saleKind = 0;
                     this.state = 3;
                     PopupManager.getInstance().setInput(1000000000, "设定出售价格", this);
                     PopupManager.getInstance().showCaption("金钱");
                  } else {
                     this.showMessage("行囊格失效，无法使用。");
                  }
               }
            }
         } else if (this.state == 3) {
            ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
               // Sends the sale kind, the pack index or pet id, the picker value, and the typed
               // price.
               this.host.sendPetPlacement(this.saleKind, this.selectedIndex, this.salePrice, PopupManager.getInstance().getInputValue());
               this.state = 0;
            } else if (result.type == 1) {
               this.state = 0;
            }
         } else if (this.state == 4) {
            if (this.petSellPanel.update()) {
               this.state = 0;
               // A negative id means no pet was chosen, and nothing more happens; the pet panel is
               // dropped either way.
               this.selectedIndex = this.petSellPanel.getSelectedPetId();
               Tools.logDebug("----shop petsale " + this.selectedIndex);
               this.saleKind = 1;
               if (this.selectedIndex >= 0) {
                  // A pet that is not isPlayable cannot be sold, so a message is shown instead of
                  // the price input.
                  if (!GameEngine.getHero().getBagItem(this.selectedIndex).isPlayable()) {
                     this.showMessage("该宠物已绑定，无法交易。");
                  } else {
                     this.state = 3;
                     PopupManager.getInstance().setInput(1000000000, "设定出售价格", this);
                     PopupManager.getInstance().showCaption("金钱");
                  }
               }

               this.petSellPanel = null;
            }
         } else if (this.state == 5) {
            ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            if (result.type == 2) {
               if (this.items[this.selectedItem] != null) {
                  // Buying sends the shop owner, the slot, and the Slot.index value recorded by
                  // setItem.
                  this.host.sendRawTriple(this.shopType, this.selectedItem, this.items[this.selectedItem].index);
               }

               this.state = 0;
            } else if (result.type == 1) {
               this.state = 0;
            }
         }
      }

      return close;
   }

   /**
    * Resets detail scrolling and queries the new slot when its data are not ready: items are
    * checked by isInfoReady and pets by isReady. Empty slots need nothing.
    */
   private void onSelectionChanged() {
      this.detailOffset = 0;
      Slot slot = GameEngine.getHero().getWarehouseSlot(this.selectedItem);
      if (!this.isOwnShop()) {
         slot = this.items[this.selectedItem];
      }

      if (slot != null) {
         // flag 0 holds an item, anything else a pet
         if (slot.flag == 0) {
            if (!slot.owner.isInfoReady()) {
               Tools.logDebug("shop will query---");
               this.queryItem(this.selectedItem, 400);
            }
         } else if (!slot.icon.isReady()) {
            Tools.logDebug("shop will query pet ---");
            this.queryItem(this.selectedItem, 400);
         }
      }
   }

   public int getShopType() {
      return this.shopType;
   }

   /**
    * Narrows to a byte, so 257 would become 1.
    */
   public void setCategory(int category) {
      this.category = (byte) category;
   }

   /**
    * Sends the host a query for the given slot of the current shop. For items it also fills the
    * template, requests a missing template description, and builds the description at the given
    * width. Own shops read the warehouse slot and others the items array; an empty slot sends
    * nothing.
    */
   public void queryItem(int index, int width) {
      if (this.isOwnShop()) {
         Slot slot = GameEngine.getHero().getWarehouseSlot(index);
         if (slot != null) {
            Tools.logDebug("shop query : 0, " + this.shopType + ", " + index);
            this.host.sendWithValue52(0, this.shopType, index);
            if (slot.flag == 0) {
               if (slot.owner.template == null) {
                  slot.owner.template = ItemManager.getInstance().getItem(slot.owner.itemId);
               }

               if (slot.owner.template.description == null) {
                  this.host.requestItemDesc(slot.owner.itemId);
               }

               slot.owner.buildDescription(width);
            }
         }
      } else if (this.items[index] != null) {
         Tools.logDebug("shop query pshop ----ind " + index);
         this.host.sendWithValue52(0, this.shopType, index);
         if (this.items[index].flag == 0) {
            if (this.items[index].owner.template == null) {
               this.items[index].owner.template = ItemManager.getInstance().getItem(this.items[index].owner.itemId);
            }

            if (this.items[index].owner.template.description == null) {
               this.host.requestItemDesc(this.items[index].owner.itemId);
            }

            this.items[index].owner.buildDescription(width);
         }
      }
   }

   /**
    * Fills one personal-shop slot from server data. The first call allocates six slots and sets
    * itemCount to 6. Kind 0 builds an item with its stack count; any other kind builds a pet whose
    * stats come from host.findItemSlot. The price goes into Slot.count, and index is kept for the
    * buy request.
    */
   public void setItem(int slotIndex, int id, int kind, int stack, int price, int index) {
      if (this.items == null) {
         this.items = new Slot[6];
         this.itemCount = 6;
      }

      Slot slot = new Slot(id);
      slot.flag = (byte) kind;
      slot.count = price;
      slot.index = index;
      this.items[slotIndex] = slot;
      if (kind == 0) {
         this.items[slotIndex].owner = new Item(id);
         // The stack is cast to a byte, so values above 127 wrap: 200 becomes -56.
         this.items[slotIndex].owner.count = (byte) stack;
      } else {
         this.items[slotIndex].icon = new Hero(id);
         NpcData tracker = this.host.findItemSlot(id);
         this.items[slotIndex].icon.setStats(tracker);
      }
   }

   /**
    * Action 1 empties the given slot, and any other action shows the text as a message.
    */
   public void onAction(int action, int slotIndex, String text) {
      if (action == 1) {
         this.items[slotIndex] = null;
      } else {
         this.message = text;
         this.messageShown = true;
         MessageDialog.getInstance().showMessage(this.message);
      }
   }

   /**
    * Must be set before mode 3 chooses between warehouse slots and items.
    */
   public void setShop(int shopType, String shopName) {
      this.shopType = shopType;
      this.shopName = shopName;
   }

   /**
    * Dispatches on shopMode; any other value draws nothing.
    */
   public void draw(CanvasGraphics g) {
      if (this.shopMode == 1) {
         this.drawShopPage(g);
      } else if (this.shopMode == 2) {
         this.drawMall(g);
      } else if (this.shopMode == 3) {
         this.drawPersonalShop(g);
      }
   }

   @Override
   public void draw(CanvasGraphics g, int id, short x, short y, short width) {
      if (this.shopMode == 3) {
         Role hero = GameEngine.getHero();
         Slot[] slots;
         if (this.shopType != hero.getId() && this.shopType != 0) {
            slots = this.items;
         } else {
            slots = hero.getWarehouse();
         }

         // shownKind: 1 item ready, 2 pet ready, -1 nothing to show
         int shownKind;
         Hero pet;
         Item item;
         // An item counts as shown only when its template exists and isVisible, and a pet only
         // when isReady. Otherwise item and pet stay null, and the dependent elements draw blank
         // boxes or nothing.
         if (slots[this.selectedItem] != null) {
            if (slots[this.selectedItem].flag == 0) {
               item = slots[this.selectedItem].owner;
               if (item.template != null && item.template.isVisible()) {
                  shownKind = 1;
                  pet = null;
               } else {
                  shownKind = -1;
                  pet = null;
               }
            } else {
               pet = slots[this.selectedItem].icon;
               if (pet != null && pet.isReady()) {
                  shownKind = 2;
                  item = null;
               } else {
                  shownKind = -1;
                  item = null;
               }
            }
         } else {
            shownKind = -1;
            pet = null;
            item = null;
         }

         if (id == 100) {
            g.setColor(0);
            if (this.shopType == hero.getId()) {
               g.drawString("我的店铺", x, y, 20);
            } else {
               g.drawString(this.shopName, x, y, 20);
               short nextY = (short) (Tools.fontLineHeight + y);
               // The tag line sits one font line below the shop name, and in both cases the suffix
               // starts after the width of the player tag.
               if (this.official) {
                  g.setColor(16711680);
                  g.drawString("【官方】", x, nextY, 20);
               } else {
                  g.setColor(2919470);
                  g.drawString("【玩家】", x, nextY, 20);
               }

               short suffixX = (short) (Tools.getStringWidth("【玩家】") + x);
               g.setColor(0);
               g.drawString("的店铺", suffixX, nextY, 20);
            }
         } else if (id >= 101 && id <= 106) {
            // Element id 101 maps to slot 0 and 106 to slot 5.
            if (this.selectedItem == id - 101) {
               ItemGrid.drawSelectedFrame(g, x, y);
            } else {
               ItemGrid.drawFlag(g, x, y);
            }

            int slotIndex = id - 101;
            if (slots[slotIndex] != null) {
               if (slots[slotIndex].flag == 0) {
                  Item slotItem = slots[slotIndex].owner;
                  if (slotItem.template == null) {
                     // Here the template comes from host.getItemInfo. An item whose template is
                     // not isVisible draws only its cell frame.
                     slotItem.template = this.host.getItemInfo(slotItem.itemId);
                  }

                  if (slotItem.template.isVisible()) {
                     if (slotItem.image == null) {
                        slotItem.image = ImageManager.getInstance().getById(slotItem.template.posY);
                     }

                     if (slotItem.image != null) {
                        g.drawImage(slotItem.image, ItemGrid.iconOffsetX + x, ItemGrid.iconOffsetY + y, 20);
                     }

                     // Only stacks larger than one show a number.
                     if (slotItem.count > 1) {
                        GameEngine.drawTinyNumber(g, 0, ItemGrid.countOffsetX + x, y + 1, slotItem.count);
                     }
                  }
               } else {
                  Hero slotPet = slots[slotIndex].icon;
                  if (slotPet.icon == null) {
                     // A pet head image is loaded once, from a path built from its stats score,
                     // and kept on the pet.
                     slotPet.icon = Tools.loadVipImage("/res/head/mhead" + slotPet.getStats().getScore() + ".png");
                  }

                  g.drawImage(slotPet.icon, ItemGrid.iconOffsetX + x, ItemGrid.iconOffsetY + y, 20);
               }
            }
         } else if (id == 107) {
            MainCanvas.getInstance().drawFrameBar(g, x, y, width, 20);
            short textX = (short) (x + 6);
            short textY = (short) (y + 3);
            if (shownKind == 1) {
               if (item.template.name != null) {
                  g.drawString(item.template.name, textX, textY, 20);
               }
            } else if (shownKind == 2 && pet.name != null) {
               g.drawString(pet.name, textX, textY, 20);
            }
         } else if (id == 108) {
            MainCanvas.getInstance().drawFrameBar(g, x, y, width, 20);
            short textX = (short) (x + 6);
            short textY = (short) (y + 3);
            if (shownKind != -1) {
               // Slot.count holds the price, drawn with PopupManager's number formatting.
               PopupManager.formatNumber(g, textX, textY, slots[this.selectedItem].count);
            }
         } else if (id == 109) {
            // The banner follows the step: the picker title in state 2, item or pet details in
            // states 0 and 1, and nothing in other states.
            if (this.state == 2) {
               this.host.drawInfoBanner(g, x, y, "选择物品", 20);
            } else if (this.state == 0 || this.state == 1) {
               if (shownKind != 1 && shownKind != -1) {
                  if (shownKind == 2) {
                     this.host.drawInfoBanner(g, x, y, "宠物介绍", 20);
                  }
               } else {
                  this.host.drawInfoBanner(g, x, y, "物品介绍", 20);
               }
            }
         } else if (id == 99) {
            if (shownKind == 1) {
               g.setColor(0);
               g.drawString(item.template.name, x, y, 20);
               MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, x, y + Tools.getFontHeight(), width, Tools.lineHeight);
               // While the item's info is not ready, each frame sends a query and rebuilds the
               // description. template.locked also forces a rebuild every frame, and each rebuild
               // rewinds the ScrollBar.
               if (item.description == null || !item.isInfoReady()) {
                  if (!item.isInfoReady()) {
                     this.queryItem(this.selectedItem, width);
                  }

                  ScrollBar.getInstance().setOffset(0);
                  item.buildDescription(width);
               }

               if (item.template.locked) {
                  ScrollBar.getInstance().setOffset(0);
                  item.buildDescription(width);
               }

               if (item.description != null) {
                  // Drawing starts at line detailOffset + 1 and shows rowGap - 1 lines, one fewer
                  // than the mall detail area.
                  item.description.draw(g, item.description, x, y + Tools.lineHeight, Tools.lineHeight, this.detailOffset + 1, Tools.rowGap - 1);
                  int height = item.description.countLines();
                  ScrollBar.getInstance().setMax(height);
               }

               ScrollBar.getInstance().setTouchSlop(width);
               ScrollBar.getInstance().draw(g);
            } else if (shownKind == -1) {
               int lineHeight = Tools.lineHeight;
               MainCanvas.drawGridRows(g, 14923881, Tools.rowGap, x, y + Tools.getFontHeight(), width, lineHeight);
            }
         } else if (id >= 111 && id <= 134 && shownKind == 2) {
            MainCanvas.getInstance().drawFrameBar(g, x, y, width, 20);
            short textX = (short) (x + 6);
            short textY = (short) (y + 3);
            switch (id) {
               case 111:
                  g.drawString(String.valueOf(pet.level), textX, textY, 20);
                  break;
               case 112:
                  g.drawString(String.valueOf(pet.stamina), textX, textY, 20);
                  break;
               case 113: {
                  // Element 0 draws a fixed label, and other values index elementNames from
                  // element - 1.
                  int element = pet.element;
                  if (element == 0) {
                     g.drawString("无", textX, textY, 20);
                     break;
                  }

                  String[] names = GameConstants.elementNames;
                  element--;
                  g.drawString(names[element], textX, textY, 20);
                  break;
               }
               case 114: {
                  StringBuffer buffer = new StringBuffer();
                  // Skills are joined as label(exp) with commas between them, for example
                  // A(3),B(10) for two skills.
                  for (int skill = 0; skill < pet.getSkillCount(); skill++) {
                     int skillId = pet.getSkillId(skill);
                     buffer.append(this.host.findNpcById2(skillId).label);
                     buffer.append("(");
                     buffer.append(pet.getSkillExp(skill));
                     buffer.append(")");
                     if (skill != pet.getSkillCount() - 1) {
                        buffer.append(",");
                     }
                  }

                  g.drawString(buffer.toString(), textX, textY, 20);
                  break;
               }
               case 115: {
                  // gradeNames is indexed from evaluate() - 1, so grades start at 1.
                  int grade = pet.evaluate();
                  g.drawString(GameConstants.gradeNames[grade - 1], textX, textY, 20);
                  break;
               }
               case 116: {
                  // Ids 116 to 120 read getPoint with 1, 2, 4, 5 and 3, in that order.
                  int point = pet.getPoint(1);
                  g.drawString(String.valueOf(point), textX, textY, 20);
                  break;
               }
               case 117: {
                  int point = pet.getPoint(2);
                  g.drawString(String.valueOf(point), textX, textY, 20);
                  break;
               }
               case 118: {
                  int point = pet.getPoint(4);
                  g.drawString(String.valueOf(point), textX, textY, 20);
                  break;
               }
               case 119: {
                  int point = pet.getPoint(5);
                  g.drawString(String.valueOf(point), textX, textY, 20);
                  break;
               }
               case 120: {
                  int point = pet.getPoint(3);
                  g.drawString(String.valueOf(point), textX, textY, 20);
                  break;
               }
               case 121:
                  g.drawString(String.valueOf(pet.pointsLeft), textX, textY, 20);
                  break;
               case 127:
                  // Bars are drawn from the frame's corner, undoing the 6 and 3 px text inset.
                  textX -= 6;
                  textY -= 3;
                  this.host.drawHpBar(g, textX, textY, width, pet.power, pet.getHp());
                  break;
               case 128:
                  textX -= 6;
                  textY -= 3;
                  this.host.drawProgressBar(g, textX, textY, width, pet.exp, pet.getWeight());
                  break;
               case 129:
                  textX -= 6;
                  textY -= 3;
                  this.host.drawExpBar(g, textX, textY, width, pet.getDefense(), pet.getCooldown());
                  break;
               case 130:
                  g.drawString(String.valueOf(pet.getSerial()), textX, textY, 20);
                  break;
               case 131:
                  g.drawString(String.valueOf(pet.getAgility()), textX, textY, 20);
                  break;
               case 132:
                  g.drawString(String.valueOf(pet.getMana()), textX, textY, 20);
                  break;
               case 133:
                  g.drawString(String.valueOf(pet.getSpeed()), textX, textY, 20);
                  break;
               case 134:
                  g.drawString(String.valueOf(pet.getLuck()), textX, textY, 20);
                  break;
               default:
                  break;
            }

            // Ids 122 to 126 fall to the default case and then draw points[id - 122], so id 124
            // shows points[2].
            if (id >= 122 && id <= 126) {
               g.drawString(String.valueOf(pet.points[id - 122]), textX, textY, 20);
            }
         }
      }
   }

   /**
    * Reads the first byte of a purchase reply, where 1 means success. Anything else shows a
    * failure message; when isQQChannel and isTencentPay are both set, that message also offers a
    * recharge by setting chargeState 1 for updateMall.
    */
   public void onBuyResult(PacketReader reader) {
      if (reader.readByte() == 1) {
         this.message = "购买成功！";
         this.messageShown = true;
         MessageDialog.getInstance().showMessage(this.message);
      } else if (MainCanvas.isQQChannel && MainCanvas.isTencentPay) {
         this.message = "通宝不足或者包裹已满，购买失败！是否进行充值?";
         this.messageShown = true;
         MessageDialog.getInstance().showMessage(this.message);
         this.chargeState = 1;
      } else {
         this.message = "通宝不足或者包裹已满，购买失败！";
         this.messageShown = true;
         MessageDialog.getInstance().showMessage(this.message);
      }
   }

   /**
    * Stores and shows the text. While messageShown is true, the mall and personal-shop updates
    * consume the dialog before other input.
    */
   public void showMessage(String text) {
      this.message = text;
      this.messageShown = true;
      MessageDialog.getInstance().showMessage(text);
   }

   /**
    * Checks the typed card number and password lengths against payOption and shows the rule as a
    * message on a mismatch. Otherwise it sends them with a channel code and chargeAmount. A
    * payOption with no case passes without a check. The channel depends on MainCanvas.isQQHall and
    * selectedItem, which must still hold the row chosen in updatePurchase.
    */
   public void checkCardNumber(String number, String password) {
      int channel = 1;
      String error = "";
      int numberLength = number.length();
      int passwordLength = password.length();
      boolean invalid = false;
      // payOption 10 needs a 15-character number and a 19-character password, so 15 and 18 fails
      // and shows that card's rule.
      switch (this.payOption) {
         case 1:
            if (numberLength == 17 && passwordLength == 18) {
               break;
            }
            error = "神州行全国卡系列号为17位，密码是18位。";
            invalid = true;
            break;
         case 2:
            if (numberLength == 16 && passwordLength == 17) {
               break;
            }
            error = "神州行江苏地方卡系列号为16位，密码是17位。";
            invalid = true;
            break;
         case 3:
            if (numberLength == 10 && passwordLength == 8) {
               break;
            }
            error = "神州行浙江地方卡系列号为10位，密码是8位。";
            invalid = true;
            break;
         case 4:
            if (numberLength == 16 && passwordLength == 21) {
               break;
            }
            error = "神州行辽宁地方卡系列号为16位，密码是21位。";
            invalid = true;
            break;
         case 5:
            if (numberLength == 17 && passwordLength == 18) {
               break;
            }
            error = "神州行广东地方卡系列号为17位，或者提示密码是18位。";
            invalid = true;
            break;
         case 6:
            if (numberLength == 16 && passwordLength == 17) {
               break;
            }
            error = "神州行福建地方卡系列号为16位，或者提示密码是17位。";
            invalid = true;
            break;
         case 10:
            if (numberLength == 15 && passwordLength == 19) {
               break;
            }
            error = "联通充值卡系列号为15位，密码是19位";
            invalid = true;
            break;
         case 11:
            if (numberLength == 15 && passwordLength == 8) {
               break;
            }
            error = "盛大卡系列号为15位，密码是8位。";
            invalid = true;
            break;
         case 12:
            if (numberLength == 16 && passwordLength == 8) {
               break;
            }
            error = "巨人卡系列号为16位，密码是8位。";
            invalid = true;
            break;
         default:
            break;
      }

      if (invalid) {
         this.showMessage(error);
      } else {
         // Channel codes: with isQQHall, rows 0 to 3 give 11 to 14. Otherwise rows 0 and 1 keep 1,
         // row 2 gives 4, row 3 gives 2, and row 4 gives 3.
         if (MainCanvas.isQQHall) {
            if (this.selectedItem == 0) {
               channel = 11;
            } else if (this.selectedItem == 1) {
               channel = 12;
            } else if (this.selectedItem == 2) {
               channel = 13;
            } else if (this.selectedItem == 3) {
               channel = 14;
            }
         } else if (this.selectedItem != 0 && this.selectedItem != 1) {
            if (this.selectedItem == 2) {
               channel = 4;
            } else if (this.selectedItem == 3) {
               channel = 2;
            } else if (this.selectedItem == 4) {
               channel = 3;
            }
         }

         GameEngine.sendItemInfo(channel, number, password, this.chargeAmount);
      }
   }

   /**
    * Appends goods, with its price in Slot.count, while fewer than capacity are stored; extra
    * goods are dropped. setCapacity must have run first.
    */
   public void addGoods(Item item, int price) {
      if (this.itemCount < this.capacity) {
         this.items[this.itemCount] = new Slot(item.itemId);
         this.items[this.itemCount].count = price;
         this.items[this.itemCount].owner = item;
         this.itemCount++;
      }
   }

   public void setAutoClose(boolean autoClose) {
      this.autoCloseFlag = autoClose;
   }

   /**
    * Replaces items with an empty array of this length and sets the bound that addGoods checks.
    */
   public void setCapacity(int capacity) {
      this.items = new Slot[capacity];
      this.capacity = capacity;
   }

   @Override
   public void draw(CanvasGraphics g, int x, int y) {
      if (this.shopMode == 3) {
         if (this.state == 3) {
            Role hero = GameEngine.getHero();
            if (this.saleKind == 0) {
               Item item = hero.getPackItem(this.selectedIndex);
               if (item != null) {
                  if (item.image == null) {
                     if (item.template == null) {
                        item.template = ItemManager.getInstance().getItem(item.getItemId());
                     }

                     // The template and image are resolved lazily, as in the grids.
                     item.image = ImageManager.getInstance().getById(item.template.posY);
                  }

                  if (item.image != null) {
                     g.drawImage(item.image, x, y, 20);
                  }

                  if (item.template != null && item.template.name != null) {
                     g.drawString(item.template.name, x + 30, y, 20);
                  }
               }
            } else {
               Hero pet = hero.getBagItem(this.selectedIndex);
               if (pet != null) {
                  if (pet.icon == null) {
                     pet.icon = Tools.loadVipImage("/res/head/mhead" + pet.getStats().getScore() + ".png");
                  }

                  g.drawImage(pet.icon, x, y, 20);
                  g.drawString(pet.name, x + 30, y, 20);
               }
            }
         }
      } else if (this.shopMode != 1 && this.shopMode == 2 && this.state == 1) {
         Item item = this.items[this.selectedIndex].owner;
         if (item != null) {
            if (item.image == null) {
               if (item.template == null) {
                  item.template = ItemManager.getInstance().getItem(item.getItemId());
               }

               item.image = ImageManager.getInstance().getById(item.template.posY);
            }

            if (item.image != null) {
               g.drawImage(item.image, x, y, 20);
            }

            if (item.template != null && item.template.name != null) {
               g.drawString(item.template.name, x + 30, y, 20);
            }
         }
      }
   }

   /**
    * Parses the mall goods list from the start of the packet: a count byte, then for each goods a
    * byte id, a short item id, the item body read by host.readItem, an int price, and a tab byte.
    * Replaces items with an array of exactly that count.
    */
   public void readItems(PacketReader reader) {
      int index = 0;
      reader.seek(0);
      this.itemCount = reader.readByte();
      this.items = new Slot[this.itemCount];

      for (; index < this.itemCount; index++) {
         byte goodsId = reader.readByte();
         short itemId = reader.readShort();
         Slot slot = new Slot(goodsId);
         Item item = slot.owner = new Item(itemId);
         this.host.readItem(item, reader);
         int price = reader.readInt();
         // The tab byte becomes Slot.flag, which the mall tabs match against tabIndex.
         slot.flag = (byte) reader.readByte();
         slot.count = price;
         this.items[index] = slot;
      }
   }

   /**
    * Dispatches input by shopMode; any other mode returns false.
    */
   public boolean update() {
      return this.shopMode == 1 ? this.updateGridSelect()
            : (this.shopMode == 2 ? this.updateMall() : (this.shopMode == 3 ? this.updatePersonalShop() : false));
   }

   /**
    * Returns the raw selection, which is -1 after a cancel in mode 1.
    */
   public int getSelectedIndex() {
      return this.selectedItem;
   }

   /**
    * Result 1 reports the recharge as submitted, and anything else reports a failure. Either text
    * goes to the message dialog.
    */
   public void setRechargeResult(int result) {
      if (result == 1) {
         this.message = "已提交！稍后您将收到充值是否成功的通知。";
      } else {
         this.message = "充值失败！有问题请与客服联系000-00000000。";
      }

      this.messageShown = true;
      MessageDialog.getInstance().showMessage(this.message);
   }

   /**
    * Same value as getSelectedIndex.
    */
   public int getChosenIndex() {
      return this.selectedItem;
   }

   /**
    * Returns null for an empty slot; the index itself must be within items.
    */
   public Item getItem(int index) {
      return this.items[index] == null ? null : this.items[index].owner;
   }

   /**
    * Meaningful after updateGridSelect has returned true with a selection.
    */
   public int getQuantity() {
      return this.quantity;
   }

   /**
    * The pet in the slot, or null when the slot is empty.
    */
   public Hero getPetAt(int index) {
      return this.items[index] == null ? null : this.items[index].icon;
   }
}
