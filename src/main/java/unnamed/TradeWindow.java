/*
 * Runs a two-column trade screen: the partner's three offer rows on the left, and the player's
 * three rows plus a money field on the right, each column with a confirmation icon. draw and
 * update both dispatch on state. From browsing (0) the player can open the money input (1) or the
 * per-row popup menu (3), and that menu leads to the item selector (4), the pet panel (5) or a
 * scrollable info dialog (6). State 2 draws and handles a four-entry confirm menu. The player's
 * own edits go into myOffers and are sent to engine at once, while setOffer, setTradeId and lock
 * fill in the partner's side from outside. A separate showingMessage flag overlays any state and,
 * while set, takes all input in update.
 */
package unnamed;

class TradeWindow implements ListCallback
{
    /**
     * Cleared by setPartner; no code in this class sets it to true.
     */
    boolean finished;
    /**
     * Cursor row: 0 to 2 index the offer rows of the current column, and 3 is the money field of
     * the own column.
     */
    private int selectedSlot;
    /**
     * Highlighted entry 0 to 3 of the confirm menu, kept in range by handleConfirmMenuInput.
     */
    private int menuIndex;
    /**
     * Sent along with the partner-side detail requests so engine can say whose bag slot is meant.
     */
    private int partnerId;
    private String partnerName;
    private ItemSelector itemSelector;
    private PetPanel petPanel;
    /**
     * Last amount passed to engine.acceptTask; update sends only when a new input differs from it.
     */
    private int myMoney;
    private int partnerMoney;
    /**
     * First line shown in the info dialog; reset to 0 each time the dialog opens, then set from
     * scroll-bar results.
     */
    private int scrollOffset;
    /**
     * Total lines of the open info dialog: fixed at 9 for pets, recounted from the item
     * description in draw2 for items.
     */
    private int lineCount;
    /**
     * Lines that fit in the info dialog, worked out from the dialog height when it opens.
     */
    private int visibleLines;
    /**
     * While true, update sends input only to the message dialog and draw paints it on top.
     */
    private boolean showingMessage;
    private GameEngine engine;
    // 0 browsing, 1 money input, 2 confirm menu, 3 item menu, 4 item selector, 5 pet selector, 6 info dialog
    private int state;
    /**
     * Own offers: null is an empty slot; flag 0 means item and 1 means pet, type holds the pack or
     * bag index, and level holds the count.
     */
    private RecordEntry myOffers[];
    /**
     * Partner offers in the same layout, plus id and the Item (owner) or Hero (info) built by
     * setOffer.
     */
    private RecordEntry partnerOffers[];
    // true while the cursor is on the own (right) column
    private boolean ownSide;
    /**
     * Both flags only pick the confirmation icon; nothing in this class clears them.
     */
    private boolean partnerConfirmed;
    private boolean selfConfirmed;

    /**
     * selectedSlot keeps its default 0, so the cursor starts on the first own row while browsing.
     */
    TradeWindow(GameEngine gameengine)
    {
        engine = gameengine;
        state = 0;
        myOffers = new RecordEntry[3];
        partnerOffers = new RecordEntry[3];
        ownSide = true;
        partnerConfirmed = false;
        selfConfirmed = false;
    }
    
    /**
     * Changes the local slot first, so the next draw shows it, then always sends the same values
     * to the engine, including the -1 that clears the slot.
     */
    private void sendOfferUpdate(int itemKind, int itemIndex, int count)
    {
        if(itemIndex == -1)
            myOffers[selectedSlot] = null;
        else
        {
            if(myOffers[selectedSlot] == null)
                myOffers[selectedSlot] = new RecordEntry();
            // kind and index are narrowed to byte and count to short to fit the RecordEntry
            // fields.
            myOffers[selectedSlot].flag = (byte)itemKind;
            myOffers[selectedSlot].type = (byte)itemIndex;
            myOffers[selectedSlot].level = (short)count;
        }
        engine.sendPetIds53(selectedSlot, itemKind, itemIndex, count);
    }

    /**
     * Input is routed to the dialog on the next update and stays there until it returns result
     * type 1 or 2.
     */
    private void showMessage(String text)
    {
        showingMessage = true;
        MessageDialog.getInstance().showMessage(text);
    }

    private void drawPopup(CanvasGraphics graphics)
    {
        PopupManager.getInstance().draw(graphics);
    }

    private void drawMessage(CanvasGraphics canvasgraphics)
    {
        MessageDialog.getInstance().drawDialog(canvasgraphics);
    }

    private void drawTradeScreen(CanvasGraphics canvasgraphics)
    {
        // Layout mode 0 uses large coordinates, shifted by the canvas offsets only on wide
        // screens; mode 1 uses compact fixed coordinates; any other mode falls back to fixed
        // values with rowStep 0.
        MainCanvas.drawDialogAtPosition(canvasgraphics, "\u5b89\u5168\u4ea4\u6613", "\u4ea4\u6613", "\u53d6\u6d88");
        int leftX = 34;
        int rightTitleX;
        int titleY;
        int leftTitleX;
        int moneyHighlightHeight;
        int leftMoneyLabelX;
        int moneyY;
        int rightMoneyX;
        int rightX;
        int gridY;
        int rowStep;
        int rightMoneyLabelX;
        int leftMoneyX;
        if(MainCanvas.layoutMode == 0)
        {
            int offsetX = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
            int offsetY = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
            MainCanvas.drawTiledFrame(canvasgraphics, Tools.gapSmall + offsetX, Tools.rowHeight + offsetY, 390, Tools.panelWidth);
            MainCanvas.drawTiledFrame(canvasgraphics, offsetX + 402, Tools.rowHeight + offsetY, 390, Tools.panelWidth);
            MainCanvas.drawBox(canvasgraphics, offsetX + 27, offsetY + 128, 69, 234);
            MainCanvas.drawBox(canvasgraphics, offsetX + 419, offsetY + 128, 69, 234);
            MainCanvas.drawGridRows(canvasgraphics, 14923881, 3, offsetX + 121, offsetY + 182, 238, 80);
            MainCanvas.drawGridRows(canvasgraphics, 14923881, 3, offsetX + 510, offsetY + 182, 238, 80);
            leftTitleX = offsetX + 25;
            rightTitleX = offsetX + 420;
            titleY = offsetY + 78;
            leftX = offsetX + 34;
            rightX = offsetX + 426;
            gridY = offsetY + 138;
            leftMoneyLabelX = offsetX + 25;
            rightMoneyLabelX = offsetX + 419;
            moneyY = offsetY + 372;
            leftMoneyX = offsetX + 90;
            rightMoneyX = offsetX + 483;
            // Both icons come from infoImage at the same destination: the 22-wide region at x 159
            // when confirmed, the 32-wide region at x 181 when not.
            if(partnerConfirmed)
                Tools.drawImageRegion(canvasgraphics, engine.infoImage, 159, 0, 22, 36, 347, 365);
            else
                Tools.drawImageRegion(canvasgraphics, engine.infoImage, 181, 0, 32, 36, 347, 365);
            if(selfConfirmed)
                Tools.drawImageRegion(canvasgraphics, engine.infoImage, 159, 0, 22, 36, 738, 365);
            else
                Tools.drawImageRegion(canvasgraphics, engine.infoImage, 181, 0, 32, 36, 738, 365);
            moneyHighlightHeight = 32;
            rowStep = 80;
        } else
        if(MainCanvas.layoutMode == 1)
        {
            MainCanvas.drawTiledFrame(canvasgraphics, Tools.gapSmall, Tools.rowHeight, 234, Tools.panelWidth);
            MainCanvas.drawTiledFrame(canvasgraphics, 240, Tools.rowHeight, 236, Tools.panelWidth);
            MainCanvas.drawBox(canvasgraphics, 14, 88, 50, 150);
            MainCanvas.drawBox(canvasgraphics, 249, 88, 50, 150);
            MainCanvas.drawGridRows(canvasgraphics, 14923881, 3, 71, 132, 161, 50);
            MainCanvas.drawGridRows(canvasgraphics, 14923881, 3, 305, 182, 238, 80);
            rightTitleX = 251;
            if(partnerConfirmed)
                Tools.drawImageRegion(canvasgraphics, engine.infoImage, 159, 0, 23, 29, 203, 244);
            else
                Tools.drawImageRegion(canvasgraphics, engine.infoImage, 181, 0, 32, 29, 203, 244);
            if(selfConfirmed)
                Tools.drawImageRegion(canvasgraphics, engine.infoImage, 159, 0, 23, 29, 441, 244);
            else
                Tools.drawImageRegion(canvasgraphics, engine.infoImage, 181, 0, 32, 29, 441, 244);
            titleY = 53;
            leftTitleX = 11;
            moneyHighlightHeight = 24;
            leftMoneyLabelX = 8;
            moneyY = 253;
            rightMoneyX = 279;
            leftX = 20;
            rightX = 255;
            gridY = 95;
            rowStep = 50;
            rightMoneyLabelX = 245;
            leftMoneyX = 47;
        } else
        {
            moneyY = 372;
            rightMoneyLabelX = 245;
            rowStep = 0;
            gridY = 138;
            rightX = 255;
            rightTitleX = 480;
            moneyHighlightHeight = 32;
            leftMoneyLabelX = 25;
            titleY = 78;
            rightMoneyX = 90;
            leftTitleX = 25;
            leftMoneyX = 90;
        }
        // Own offers are drawn from the hero's current pack and bag contents at the stored index
        // on every frame, not from a copy.
        Role role = GameEngine.getHero();
        canvasgraphics.setColorRgb(140, 25, 115);
        String titleText = (new StringBuffer()).append(partnerName).append("[\u3010\u73a9\u5bb6").append("\u3011]").append("\u63d0\u4f9b\u4e86").toString();
        Tools.drawWrappedText(canvasgraphics, titleText, leftTitleX, titleY, 300, 0, 2919470, Tools.cellSize);
        // The partner column keeps its own y counter so that gridY still holds the top row for the
        // own column.
        int partnerRowY = gridY;
        for(int slot = 0; slot < 3; slot++)
        {
            ItemGrid.drawFlag(canvasgraphics, leftX, partnerRowY);
            // The selection frame is drawn here only while the cursor is on the partner column.
            if(!ownSide && slot == selectedSlot)
                ItemGrid.drawSelectedFrame(canvasgraphics, leftX, partnerRowY);
            if(partnerOffers[slot] != null)
            {
                if(partnerOffers[slot].flag == 0)
                {
                    Item partnerItem = partnerOffers[slot].owner;
                    // Template and image are looked up on the first draw and cached on the Item,
                    // so later frames skip the lookup.
                    if(partnerItem.image == null)
                    {
                        partnerItem.template = ItemManager.getInstance().getItem(partnerItem.itemId);
                        partnerItem.image = ImageManager.getInstance().getById(partnerItem.template.posY);
                    }
                    if(partnerItem.image != null)
                        canvasgraphics.drawImage(partnerItem.image, ItemGrid.iconOffsetX + leftX, ItemGrid.iconOffsetY + partnerRowY, 20);
                    // Counts are drawn only above 1, so a single item shows no number.
                    if(partnerOffers[slot].level > 1)
                        GameEngine.drawTinyNumber(canvasgraphics, 0, ItemGrid.countOffsetX + leftX, partnerRowY + 1, partnerOffers[slot].level);
                    canvasgraphics.setColor(0);
                    canvasgraphics.drawString(partnerItem.template.name, leftX + 82, partnerRowY + 19, 20);
                } else
                {
                    Hero partnerPet = partnerOffers[slot].info;
                    // The pet head image is loaded once, from a path built from the score of the
                    // stats setOffer attached.
                    if(partnerPet.icon == null)
                        partnerPet.icon = Tools.loadVipImage((new StringBuffer()).append("/res/head/mhead").append(partnerPet.getStats().getScore()).append(".png").toString());
                    canvasgraphics.drawImage(partnerPet.icon, ItemGrid.iconOffsetX + leftX, ItemGrid.iconOffsetY + partnerRowY, 20);
                    // The name appears only once isReady reports true; the icon is drawn
                    // regardless.
                    if(partnerPet.isReady())
                    {
                        canvasgraphics.setColor(0);
                        canvasgraphics.drawString(partnerPet.name, leftX + 82, partnerRowY + 19, 20);
                    }
                }
            }
            partnerRowY += rowStep;
        }

        canvasgraphics.setColor(0);
        canvasgraphics.drawString("\u91d1\u94b1", leftMoneyLabelX, moneyY, 20);
        MainCanvas.getInstance().drawFrameBar(canvasgraphics, leftMoneyX, moneyY - 3, 159, 20);
        PopupManager.formatNumber(canvasgraphics, leftMoneyX + 6, moneyY, partnerMoney);
        canvasgraphics.setColor(0);
        canvasgraphics.drawString("\u5df1\u65b9\u63d0\u4f9b\u4e86", rightTitleX, titleY, 20);
        for(int slot = 0; slot < 3; slot++)
        {
            ItemGrid.drawFlag(canvasgraphics, rightX, gridY);
            if(ownSide && slot == selectedSlot)
                ItemGrid.drawSelectedFrame(canvasgraphics, rightX, gridY);
            // An own item or pet that the hero no longer holds at the stored index leaves the row
            // drawn empty.
            if(myOffers[slot] != null)
                if(myOffers[slot].flag == 0)
                {
                    Item item = role.getPackItem(myOffers[slot].type);
                    if(item != null)
                    {
                        if(item.image == null)
                        {
                            item.template = ItemManager.getInstance().getItem(item.itemId);
                            item.image = ImageManager.getInstance().getById(item.template.posY);
                        }
                        if(item.image != null)
                            canvasgraphics.drawImage(item.image, ItemGrid.iconOffsetX + rightX, ItemGrid.iconOffsetY + gridY, 20);
                        if(myOffers[slot].level > 1)
                            GameEngine.drawTinyNumber(canvasgraphics, 0, ItemGrid.countOffsetX + rightX, gridY + 1, myOffers[slot].level);
                        canvasgraphics.setColor(0);
                        canvasgraphics.drawString(item.template.name, rightX + 82, gridY + 19, 20);
                    }
                } else
                {
                    Hero pet = role.getBagItem(myOffers[slot].type);
                    if(pet != null)
                    {
                        if(pet.icon == null)
                            pet.icon = Tools.loadVipImage((new StringBuffer()).append("/res/head/mhead").append(engine.findItemSlot(pet.code).getScore()).append(".png").toString());
                        canvasgraphics.drawImage(pet.icon, ItemGrid.iconOffsetX + rightX, ItemGrid.iconOffsetY + gridY, 20);
                        canvasgraphics.setColor(0);
                        canvasgraphics.drawString(pet.name, rightX + 82, gridY + 19, 20);
                    }
                }
            // gridY is advanced in place, since the own column is the last user of it.
            gridY += rowStep;
        }

        canvasgraphics.setColor(0);
        canvasgraphics.drawString("\u91d1\u94b1", rightMoneyLabelX, moneyY, 20);
        MainCanvas.getInstance().drawFrameBar(canvasgraphics, rightMoneyX, moneyY - 3, 159, 20);
        // The money bar is highlighted only when the cursor is on the own column at row 3.
        if(ownSide && selectedSlot == 3)
            Tools.drawImageRegion(canvasgraphics, engine.infoImage, 0, 0, 159, moneyHighlightHeight, rightMoneyX, moneyY - 3);
        PopupManager.formatNumber(canvasgraphics, rightMoneyX + 6, moneyY, myMoney);
    }

    /**
     * Returns true only when flag 0x40000 leaves for the main screen. Taps are resolved first,
     * then the confirm check, the leave check, activation and finally the two cursor-moving flags,
     * each as an exclusive branch.
     */
    private boolean handleInput()
    {
        engine.flushBuffer();
        int confirmX;
        int moneyX;
        int moneyY;
        int rowStep;
        int gridY;
        int rightX;
        int leftX;
        int confirmY;
        if(MainCanvas.layoutMode == 0)
        {
            // The canvas offsets are added only on wide screens, matching drawTradeScreen's mode-0
            // layout.
            int offsetX = MainCanvas.isWideScreen ? MainCanvas.offsetX : 0;
            int offsetY = MainCanvas.isWideScreen ? MainCanvas.offsetY : 0;
            int leftLabelX = offsetX + 25;
            int rightLabelX = offsetX + 419;
            int leftMoneyX = offsetX + 90;
            confirmX = offsetX + 738;
            moneyX = offsetX + 483;
            moneyY = offsetY + 372;
            rowStep = 80;
            gridY = offsetY + 138;
            rightX = offsetX + 426;
            leftX = offsetX + 34;
            confirmY = offsetY + 365;
        } else
        if(MainCanvas.layoutMode == 1)
        {
            confirmY = 244;
            confirmX = 441;
            moneyX = 279;
            moneyY = 253;
            rowStep = 50;
            gridY = 95;
            rightX = 255;
            leftX = 20;
        } else
        {
            confirmY = 0;
            confirmX = 0;
            moneyX = 90;
            moneyY = 372;
            rowStep = 0;
            gridY = 138;
            rightX = 255;
            leftX = 34;
        }
        boolean activate = false;
        // The first tap on a row moves the cursor there, switching columns if needed. A second tap
        // on the row already selected sets activate, which activates it the same way the select key
        // does.
        for(int slot = 0; slot < 3; slot++)
        {
            // Left-column hit: the first tap switches to the partner column, later taps move or
            // activate within it.
            if(engine.hitTest(leftX, slot * rowStep + gridY, ItemGrid.cellWidth, ItemGrid.cellHeight, false))
                if(ownSide)
                {
                    ownSide = false;
                    selectedSlot = slot;
                } else
                if(selectedSlot != slot)
                    selectedSlot = slot;
                else
                    activate = true;
            // The right column mirrors the left; continue skips the rest for this row once the
            // cursor has only switched columns.
            if(!engine.hitTest(rightX, gridY + slot * rowStep, ItemGrid.cellWidth, ItemGrid.cellHeight, false))
                continue;
            if(!ownSide)
            {
                ownSide = true;
                selectedSlot = slot;
                continue;
            }
            if(selectedSlot != slot)
                selectedSlot = slot;
            else
                activate = true;
        }

        // The money bar hit box is 160 by 32. A first tap selects it on the own column, and a tap
        // while row 3 is already selected activates it.
        if(engine.hitTest(moneyX, moneyY, 160, 32, false))
            if(selectedSlot == 3)
                activate = true;
            else
            {
                ownSide = true;
                selectedSlot = 3;
            }
        // Confirming sets the own flag and calls requestTaskList, but returns false so the window
        // stays open for the partner's answer.
        if(engine.hitTest(confirmX, confirmY, 0, 0, false) || engine.hasFlag(0x20000))
        {
            selfConfirmed = true;
            engine.requestTaskList();
            return false;
        }
        if(engine.hasFlag(0x40000))
        {
            engine.showMainScreen();
            return true;
        }
        // Activation on own row 3 opens money input; on other own rows it opens the popup menu; on
        // the partner column only a filled row opens it.
        if(activate || engine.hasFlag(0x10000))
        {
            if(ownSide)
            {
                if(selectedSlot == 3)
                {
                    state = 1;
                    // The input popup starts at the amount already offered and is bounded by the
                    // hero's current money.
                    PopupManager.getInstance().setInputRange(myMoney, GameEngine.getHero().getMoney(), "\u8f93\u5165\u91d1\u94b1", null);
                    PopupManager.getInstance().showValueLine("\u73b0\u91d1", GameEngine.getHero().getMoney(), "\u91d1\u94b1");
                } else
                    openItemMenu();
            } else
            if(partnerOffers[selectedSlot] != null)
                openItemMenu();
        } else
        if(engine.hasFlag(0x1000))
        {
            // Moving back from own row 0 wraps to partner row 2, while on the partner column it
            // stops at row 0.
            if(ownSide)
            {
                if(selectedSlot > 0)
                    selectedSlot--;
                else
                {
                    ownSide = false;
                    selectedSlot = 2;
                }
            } else
            if(selectedSlot > 0)
                selectedSlot--;
        } else
        if(engine.hasFlag(0x8000))
            if(ownSide)
            {
                if(selectedSlot < 3)
                    selectedSlot++;
            } else
            if(selectedSlot < 2)
                selectedSlot++;
            else
            {
                ownSide = true;
                selectedSlot = 0;
            }
        return false;
    }

    /**
     * Reads the popup result: type 2 carries the chosen entry index in value, and type 1 returns
     * to browsing. Entry indexes match the option lists built by openItemMenu.
     */
    private void handleItemMenu()
    {
        ClickResult clickresult = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
        if(clickresult.type == 2)
        {
            int id = clickresult.value;
            if(ownSide)
            {
                // An empty own row offers two entries: 0 opens a new ItemSelector (state 4), and 1
                // opens the pet panel in mode 2 (state 5).
                if(myOffers[selectedSlot] == null)
                {
                    if(id == 0)
                    {
                        state = 4;
                        itemSelector = new ItemSelector(engine, 1);
                    } else
                    {
                        state = 5;
                        // A new panel is made only when none exists, and handlePetChoice drops it
                        // after each pick.
                        if(petPanel == null)
                            petPanel = new PetPanel(engine);
                        petPanel.setMode(2);
                    }
                } else
                if(id == 0)
                {
                    Role role = GameEngine.getHero();
                    if(myOffers[selectedSlot].flag == 0)
                    {
                        // Item details are requested by pack index only when isInfoReady is false;
                        // the dialog opens at once either way, and draw2 shows whatever has
                        // arrived.
                        if(!role.getPackItem(myOffers[selectedSlot].type).isInfoReady())
                            engine.sendByteOneInt16(myOffers[selectedSlot].type);
                        MessageDialog.getInstance().showOptions("\u88c5\u5907\u4fe1\u606f", null, null, this);
                        scrollOffset = 0;
                        // Example: listHeight 200 and font height 16 give (200 - 25) / 18 = 9
                        // visible lines. The amount subtracted differs per case: 25, 45, 0 and 20.
                        visibleLines = (MessageDialog.listHeight - 25) / (Tools.getFontHeight() + 2);
                        // The bar starts with 10 lines; draw2 replaces this with the real
                        // description line count once it is known.
                        ScrollBar.getInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, 10, visibleLines);
                    } else
                    {
                        MessageDialog.getInstance().showOptions("\u5ba0\u7269\u4fe1\u606f", null, null, this);
                        scrollOffset = 0;
                        visibleLines = (MessageDialog.listHeight - 45) / (Tools.getFontHeight() + 2);
                        // Pet info has a fixed count of 9 lines, so the bar can be sized now.
                        lineCount = 9;
                        ScrollBar.getInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, lineCount, visibleLines);
                    }
                    state = 6;
                }
            } else
            if(id == 0)
            {
                if(partnerOffers[selectedSlot].flag == 0)
                {
                    // Partner details are requested with partnerId and the partner's bag index,
                    // and only when not yet ready.
                    if(!partnerOffers[selectedSlot].owner.isInfoReady())
                        engine.sendOptionNineteen(partnerId, partnerOffers[selectedSlot].type);
                    MessageDialog.getInstance().showOptions("\u88c5\u5907\u4fe1\u606f", null, null, this);
                    scrollOffset = 0;
                    visibleLines = MessageDialog.listHeight / (Tools.getFontHeight() + 2);
                    ScrollBar.getInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, 10, visibleLines);
                } else
                {
                    if(!partnerOffers[selectedSlot].info.isReady())
                        engine.sendTripleSixtyNine(partnerId, partnerOffers[selectedSlot].type);
                    MessageDialog.getInstance().showOptions("\u5ba0\u7269\u4fe1\u606f", null, null, this);
                    scrollOffset = 0;
                    visibleLines = (MessageDialog.listHeight - 20) / (Tools.getFontHeight() + 2);
                    lineCount = 9;
                    ScrollBar.getInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, lineCount, visibleLines);
                }
                state = 6;
            }
        } else
        if(clickresult.type == 1)
            state = 0;
    }

    /**
     * The box is 68 wide with four rows of font height + 1 each, plus 1. Example: font height 12
     * gives 4 * 13 + 1 = 53. The highlight band moves 13 pixels per menuIndex.
     */
    private void drawConfirmMenu(CanvasGraphics canvasgraphics)
    {
        int width = 68;
        int height = 4 * (Tools.getFontHeight() + 1) + 1;
        int x = 87;
        int y = 96;
        canvasgraphics.setColorRgb(136, 103, 49);
        canvasgraphics.drawRect(x, y, width, height);
        canvasgraphics.setColorRgb(255, 242, 212);
        canvasgraphics.fillRect(x + 1, y + 1, width - 1, height - 1);
        canvasgraphics.setColorRgb(216, 146, 9);
        canvasgraphics.fillRect(x + 1, (y + 1) + (Tools.getFontHeight() + 1) * menuIndex, width - 1, Tools.getFontHeight() + 1);
        canvasgraphics.setColor(0);
        int fontWidth = Tools.getStringWidth("\u5bf9\u65b9\u63d0\u4f9b");
        // All four labels share the x that centres the first label.
        fontWidth = x + (width - fontWidth) / 2;
        canvasgraphics.drawString("\u5bf9\u65b9\u63d0\u4f9b", fontWidth, y + 2, 20);
        // The first step is 2 pixels larger than the others, which lines the text up with the
        // highlight rows.
        y += Tools.getFontHeight() + 3;
        canvasgraphics.drawString("\u786e\u8ba4\u4ea4\u6613", fontWidth, y, 20);
        y += Tools.getFontHeight() + 1;
        canvasgraphics.drawString("\u5b8c\u6210\u4ea4\u6613", fontWidth, y, 20);
        y += Tools.getFontHeight() + 1;
        canvasgraphics.drawString("\u53d6\u6d88\u4ea4\u6613", fontWidth, y, 20);
    }

    /**
     * Entry 0 moves the cursor to the partner column, 1 confirms and calls requestTaskList, 2
     * calls requestTaskRewards, and 3 leaves and returns true. Any other choice, and the 0x40000
     * flag, go back to browsing.
     */
    private boolean handleConfirmMenuInput()
    {
        if(engine.hasFlag(0x20000) || engine.hasFlag(0x10000))
        {
            if(menuIndex == 0)
                ownSide = false;
            else
            if(menuIndex == 1)
            {
                selfConfirmed = true;
                engine.requestTaskList();
            } else
            if(menuIndex == 2)
                engine.requestTaskRewards();
            else
            if(menuIndex == 3)
            {
                engine.showMainScreen();
                return true;
            }
            state = 0;
        } else
        if(engine.hasFlag(0x40000))
            state = 0;
        else
        if(engine.hasFlag(0x1000))
        {
            if(menuIndex > 0)
                menuIndex--;
        } else
        if(engine.hasFlag(0x8000))
            if(menuIndex < 3)
                menuIndex++;
        return false;
    }

    /**
     * Polls the pet panel until update reports it is done. A negative id means nothing was picked.
     * Otherwise the pet must pass isPlayable before it is offered as kind 1 with count 1.
     */
    private void handlePetChoice()
    {
        if(petPanel.update())
        {
            // State is reset before any message, so the message overlays the browsing screen.
            state = 0;
            int petId = petPanel.getSelectedPetId();
            if(petId >= 0)
            {
                Hero pet = GameEngine.getHero().getBagItem(petId);
                if(!pet.isPlayable())
                    showMessage("\u8be5\u5ba0\u7269\u5df2\u7ed1\u5b9a\uff0c\u65e0\u6cd5\u4ea4\u6613\u3002");
                else
                    sendOfferUpdate(1, petId, 1);
            }
            // Dropping the panel makes the next pet choice build a new one.
            petPanel = null;
        }
    }

    /**
     * Draws the info dialog body for the selected slot, origin (x, y). It assumes the slot is
     * filled, which handleItemMenu makes sure of before entering state 6.
     */
    @Override
    public int draw2(CanvasGraphics canvasgraphics, int x, int y)
    {
        // Own offers are looked up in the hero's current pack or bag at each call.
        if(ownSide)
        {
            canvasgraphics.setColor(0);
            if(myOffers[selectedSlot].flag == 0)
            {
                Item item = GameEngine.getHero().getPackItem(myOffers[selectedSlot].type);
                int drawX = x + 10;
                int drawY = y + 10;
                if(item.image != null)
                    canvasgraphics.drawImage(item.image, drawX, drawY, 20);
                // The description is built once at the dialog's text width and cached on the Item.
                if(item.description == null)
                    item.buildDescription(MessageDialog.textWidth);
                canvasgraphics.drawString(item.template.name, drawX + 28, drawY, 20);
                // Recounted on each frame so that the scroll bar range follows the description
                // once it is built; a count of 0 leaves the range unchanged.
                lineCount = item.description.countLines();
                if(lineCount != 0)
                    ScrollBar.getInstance().setMax(lineCount);
                // Draws from start scrollOffset + 1 for visibleLines lines, using the same line
                // height as the pet layout.
                item.description.draw(canvasgraphics, item.description, drawX, drawY + 30, Tools.getFontHeight() + 2, scrollOffset + 1, visibleLines);
            } else
            {
                Hero hero = GameEngine.getHero().getBagItem(myOffers[selectedSlot].type);
                int drawX = x + 10;
                int drawY = y + 10;
                canvasgraphics.drawImage(hero.icon, drawX, drawY, 20);
                canvasgraphics.drawString(hero.name, drawX + 38, drawY + 5, 20);
                drawY += 30;
                int lineHeight = Tools.getFontHeight() + 2;
                // The clip is 300 wide and one line taller than visibleLines. Lifting drawY by
                // scrollOffset rows pushes earlier lines above it: with line height 18 and
                // scrollOffset 2, text starts 36 pixels above the clip, so two lines are hidden.
                canvasgraphics.setClipRect(drawX, drawY, 300, visibleLines * lineHeight + lineHeight);
                drawY -= scrollOffset * lineHeight;
                canvasgraphics.setColor(0);
                canvasgraphics.drawString((new StringBuffer()).append("\u7b49\u7ea7:").append((int)hero.level).toString(), drawX, drawY, 20);
                drawY += lineHeight;
                canvasgraphics.drawString((new StringBuffer()).append("\u5bff\u547d:").append((int)hero.turns).toString(), drawX, drawY, 20);
                drawY += lineHeight;
                // element is used as a 1-based index into elementNames; 0 or below draws the fixed
                // label instead.
                if(hero.element > 0)
                    canvasgraphics.drawString((new StringBuffer()).append("\u5c5e\u76f8:").append(GameConstants.elementNames[hero.element - 1]).toString(), drawX, drawY, 20);
                else
                    canvasgraphics.drawString("\u5c5e\u76f8:\u65e0", drawX, drawY, 20);
                drawY += lineHeight;
                // evaluate() is likewise used as a 1-based index into gradeNames.
                canvasgraphics.drawString((new StringBuffer()).append("\u6210\u957f:").append(GameConstants.gradeNames[hero.evaluate() - 1]).toString(), drawX, drawY, 20);
                drawY += lineHeight;
                PetPanel.drawGrowthStats(canvasgraphics, hero, drawX, drawY);
            }
        } else
        {
            canvasgraphics.setColor(0);
            if(partnerOffers[selectedSlot].flag == 0)
            {
                Item partnerItem = partnerOffers[selectedSlot].owner;
                int drawX = x + 10;
                int drawY = y + 10;
                if(partnerItem.image != null)
                    canvasgraphics.drawImage(partnerItem.image, drawX, drawY, 20);
                if(partnerItem.description == null)
                    partnerItem.buildDescription(MessageDialog.textWidth);
                canvasgraphics.drawString(partnerItem.template.name, drawX + 28, drawY, 20);
                // The partner description is checked for null before use, so the body stays blank
                // if it is still missing.
                if(partnerItem.description != null)
                {
                    lineCount = partnerItem.description.countLines();
                    if(lineCount != 0)
                        ScrollBar.getInstance().setMax(lineCount);
                    partnerItem.description.draw(canvasgraphics, partnerItem.description, drawX, drawY + 30, Tools.getFontHeight() + 2, scrollOffset + 1, visibleLines);
                }
            } else
            {
                Hero partnerPet = partnerOffers[selectedSlot].info;
                int drawX = x + 10;
                int drawY = y + 10;
                canvasgraphics.drawImage(partnerPet.icon, drawX, drawY, 20);
                // The partner pet's name sits 28 pixels right of the icon, where own pets use 38.
                canvasgraphics.drawString(partnerPet.name, drawX + 28, drawY + 5, 20);
                drawY += 30;
                int lineHeight = Tools.getFontHeight() + 2;
                canvasgraphics.setClipRect(drawX, drawY, 300, visibleLines * lineHeight + lineHeight);
                drawY -= scrollOffset * lineHeight;
                canvasgraphics.setColor(0);
                canvasgraphics.drawString((new StringBuffer()).append("\u7b49\u7ea7:").append((int)partnerPet.level).toString(), drawX, drawY, 20);
                drawY += lineHeight;
                canvasgraphics.drawString((new StringBuffer()).append("\u5bff\u547d:").append((int)partnerPet.turns).toString(), drawX, drawY, 20);
                drawY += lineHeight;
                if(partnerPet.element > 0)
                    canvasgraphics.drawString((new StringBuffer()).append("\u5c5e\u76f8:").append(GameConstants.elementNames[partnerPet.element - 1]).toString(), drawX, drawY, 20);
                else
                    canvasgraphics.drawString("\u5c5e\u76f8:\u65e0", drawX, drawY, 20);
                drawY += lineHeight;
                canvasgraphics.drawString((new StringBuffer()).append("\u6210\u957f:").append(GameConstants.gradeNames[partnerPet.evaluate() - 1]).toString(), drawX, drawY, 20);
                drawY += lineHeight;
                PetPanel.drawGrowthStats(canvasgraphics, partnerPet, drawX, drawY);
            }
        }
        // Always returns 0 after drawing.
        return 0;
    }

    /**
     * Draws nothing and returns 0; only draw2 supplies dialog content.
     */
    @Override
    public int drawWith(CanvasGraphics canvasgraphics, int x, int y, int width)
    {
        return 0;
    }

    /**
     * Anchors the popup on the right column (x 423) or the left column (x 52), at y = row * 59 +
     * 90; for example, row 2 gives 208. An empty own row gets two entries, and any filled or
     * partner row gets only the info entry.
     */
    void openItemMenu()
    {
        state = 3;
        int x, y;
        String options[];
        if(ownSide)
        {
            x = 423;
            y = selectedSlot * 59 + 90;
            if(myOffers[selectedSlot] != null)
                options = new String[] {
                "\u4fe1\u606f"
            };
            else
                options = new String[] {
                "\u7269\u54c1", "\u5ba0\u7269"
            };
        } else
        {
            x = 52;
            y = selectedSlot * 59 + 90;
            options = (new String[] {
                "\u4fe1\u606f"
            });
        }
        PopupMenu.getInstance().show(x, y, options, true);
    }

    /**
     * Stores the partner's offered money, which is drawn under the left column.
     */
    public void setTradeId(int money)
    {
        partnerMoney = money;
    }

    /**
     * Sets who the partner is; the title line is built from partnerName on every draw.
     */
    public void setPartner(int id, String name)
    {
        partnerId = id;
        partnerName = name;
        finished = false;
    }

    /**
     * The pet panel replaces the whole trade screen. In every other state the screen is drawn
     * first and the state's overlay on top, and a pending message is drawn last.
     */
    public void draw(CanvasGraphics canvasgraphics)
    {
        if(state == 5)
            petPanel.drawPetStatus(canvasgraphics);
        else
        {
            drawTradeScreen(canvasgraphics);
            if(state == 1)
                drawPopup(canvasgraphics);
            else
            if(state == 2)
                drawConfirmMenu(canvasgraphics);
            else
            if(state == 3)
                PopupMenu.getInstance().draw(canvasgraphics);
            else
            if(state == 4)
                itemSelector.render(canvasgraphics);
            else
            if(state == 6)
            {
                MessageDialog.getInstance().drawDialog(canvasgraphics);
                // A scroll bar is drawn only when the content is longer than the visible lines;
                // otherwise only its frame is drawn.
                if(lineCount > visibleLines)
                    ScrollBar.getInstance().drawBar(canvasgraphics);
                else
                    ScrollBar.getInstance().drawFrame(canvasgraphics);
            }
            if(showingMessage)
                drawMessage(canvasgraphics);
        }
    }

    /**
     * A bagSlot of -1 clears the partner slot. Otherwise the entry is reused or created. An item
     * kind gets a fresh Item from id, and any other kind gets a Hero with stats from
     * engine.findItemSlot and a detail request sent at once.
     */
    public void setOffer(int slot, int kind, int bagSlot, int id, int count)
    {
        if(bagSlot == -1)
        {
            partnerOffers[slot] = null;
            return;
        }
        if(partnerOffers[slot] == null)
            partnerOffers[slot] = new RecordEntry();
        partnerOffers[slot].id = id;
        partnerOffers[slot].flag = (byte)kind;
        // Here count is narrowed to byte, while sendOfferUpdate keeps own counts as short.
        partnerOffers[slot].level = (byte)count;
        partnerOffers[slot].type = (byte)bagSlot;
        if(kind == 0)
        {
            partnerOffers[slot].owner = null;
            partnerOffers[slot].owner = new Item(id);
        } else
        {
            partnerOffers[slot].info = new Hero(id);
            NpcData stats = engine.findItemSlot(id);
            partnerOffers[slot].info.setStats(stats);
            engine.sendTripleSixtyNine(partnerId, bagSlot);
        }
    }

    /**
     * Returns the first partner item whose stored bag index equals bagSlot, or null if none
     * matches; only entries with flag 0 are considered.
     */
    public Item getItemInOffer(int bagSlot)
    {
        for(int j = 0; j < 3; j++)
            if(partnerOffers[j] != null && partnerOffers[j].flag == 0 && partnerOffers[j].type == bagSlot)
                return partnerOffers[j].owner;

        return null;
    }

    /**
     * Returns the closed result of handleInput; every other state returns false. The buffer is not
     * flushed in state 3, where the popup menu reads input.
     */
    public boolean update()
    {
        boolean closed = false;
        if(state != 3)
            engine.flushBuffer();
        if(showingMessage)
        {
            // Either result type dismisses the message; the underlying state is left as it was.
            ClickResult clickresult = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            if(clickresult.type == 2 || clickresult.type == 1)
                showingMessage = false;
        } else
        if(state == 0)
            closed = handleInput();
        else
        if(state == 1)
        {
            ClickResult inputresult = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
            if(inputresult.type == 2)
            {
                int val = inputresult.value;
                // The engine is told only when the amount changed, so confirming the same value
                // sends nothing.
                if(val != myMoney)
                {
                    myMoney = val;
                    engine.acceptTask(myMoney);
                }
                state = 0;
            } else
            if(inputresult.type == 1)
                state = 0;
        } else
        if(state == 2)
            handleConfirmMenuInput();
        else
        if(state == 3)
            handleItemMenu();
        else
        if(state == 4)
        {
            if(itemSelector.update())
            {
                // A negative slot means the selector closed without a pick; state still returns to
                // browsing.
                int slot = itemSelector.getPendingSlot();
                if(slot >= 0)
                {
                    Role role = GameEngine.getHero();
                    Item item = role.getPackItem(slot);
                    // Checks run in order: tradable, not locked, then the bag slot must be usable.
                    // For example, packageLevel 1 and packageSlots 4 give 36 + 18 + 4 = 58 usable
                    // slots, so slot must be below 58. Slots in the extra range also fail when
                    // packageExtraSlots is negative.
                    if(!item.isTradable())
                        showMessage("\u8be5\u7269\u54c1\u5df2\u7ed1\u5b9a\uff0c\u65e0\u6cd5\u4ea4\u6613\u3002");
                    else
                    if(item.locked)
                        showMessage("\u8be5\u7269\u54c1\u5df2\u52a0\u9501\uff0c\u65e0\u6cd5\u4ea4\u6613\u3002");
                    else
                    if(slot >= role.packageLevel * 18 + 36 + role.packageSlots || slot >= role.packageLevel * 18 + 36 && slot < role.packageLevel * 18 + 36 + role.packageSlots && role.packageExtraSlots < 0)
                        showMessage("\u884c\u56ca\u683c\u5931\u6548\uff0c\u65e0\u6cd5\u4f7f\u7528\u3002");
                    else
                        sendOfferUpdate(0, slot, itemSelector.getUseCount());
                }
                state = 0;
            }
        } else
        if(state == 5)
            handlePetChoice();
        else
        if(state == 6)
        {
            // Closing resets state, but the scroll bar is still polled in the same update.
            ClickResult clickresult1 = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            if(clickresult1.type == 2 || clickresult1.type == 1)
                state = 0;
            if(lineCount > visibleLines)
            {
                ClickResult scrollresult = ScrollBar.getInstance().onTouch(MainCanvas.getInstance().heroState);
                // Result types 3, 4 and 11 all carry the new first line in value.
                if(scrollresult.type == 3)
                    scrollOffset = scrollresult.value;
                else
                if(scrollresult.type == 4)
                    scrollOffset = scrollresult.value;
                else
                if(scrollresult.type == 11)
                    scrollOffset = scrollresult.value;
            }
        }
        return closed;
    }

    /**
     * Same search as getItemInOffer, but only over pet entries with flag 1, returning their Hero.
     */
    public Hero getPetInOffer(int bagSlot)
    {
        for(int j = 0; j < 3; j++)
            if(partnerOffers[j] != null && partnerOffers[j].flag == 1 && partnerOffers[j].type == bagSlot)
                return partnerOffers[j].info;

        return null;
    }

    /**
     * Marks the partner as confirmed; in this class the flag only changes which icon
     * drawTradeScreen shows.
     */
    public void lock()
    {
        partnerConfirmed = true;
    }
}
