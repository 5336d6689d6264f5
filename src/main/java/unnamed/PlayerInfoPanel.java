/*
 * Shows a player profile parsed from a packet: name, level, guild, nine equipment slots and an
 * optional pet, with a detail pane for the current selection. readPlayerInfo fills the fields and
 * resets the selection. update runs each frame and, in mode 0, handleInput moves the selection by
 * touch or direction flags and asks the controller for missing item or pet details. readPet and
 * updateSlot store the replies. draw renders the frames and detail pane, while the component draw
 * callback renders each widget element. Selection positions 0–9 are screen positions: mapSlot
 * turns them into slot indices, and position 8 is the pet.
 */
package unnamed;

public class PlayerInfoPanel implements ListCallback, SpriteLoader, SlotDrawer
{

    PlayerInfoPanel(GameEngine controller)
    {
        loaded = false;
        this.controller = controller;
        slots = new Item[9];
        effect = new ScrollBar();
        // The scroll bar is installed as the canvas handler, and its touch slop equals the text
        // width used for descriptions.
        MainCanvas.getInstance().setHandler(effect);
        effect.setTouchSlop(MessageDialog.textWidth);
    }

    /**
     * Handles one frame of input. It returns true only when flag 0x40000 is set and nothing
     * confirmed. Otherwise it returns false, including early when a confirm lands on an empty
     * slot.
     */
    private boolean handleInput()
    {
        boolean keyDownFlag = false;
        // In layout 0 on a wide screen, every hit box is shifted by the canvas offsets.
        int baseX = 0;
        int baseY = 0;
        if(MainCanvas.layoutMode == 0)
        {
            baseX = (MainCanvas.isWideScreen ? MainCanvas.offsetX : 0);
            baseY = (MainCanvas.isWideScreen ? MainCanvas.offsetY : 0);
            // Hit boxes form four rows of 3, 2, 2 and 3 boxes, covering positions 0–2, 3–4, 5–6
            // and 7–9. Tapping another position selects it, and tapping the selected one counts as
            // a confirm. Example without offsets: position 4 is the second box of row two, at x =
            // 26 + 152 = 178, y = 218.
            for(int i = 0; i < 3; i++)
                if(controller.hitTest(26 + i * 77 + baseX, 152 + baseY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false))
                    if(selectedSlot != i)
                    {
                        selectedSlot = i;
                        refreshCursor();
                    } else
                    {
                        keyDownFlag = true;
                    }
            for(int i = 0; i < 2; i++)
                if(controller.hitTest(26 + i * 152 + baseX, 218 + baseY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false))
                {
                    int idx = i + 3;
                    if(selectedSlot != idx)
                    {
                        selectedSlot = idx;
                        refreshCursor();
                    } else
                    {
                        keyDownFlag = true;
                    }
                }
            for(int i = 0; i < 2; i++)
                if(controller.hitTest(26 + i * 152 + baseX, 282 + baseY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false))
                {
                    int idx = i + 5;
                    if(selectedSlot != idx)
                    {
                        selectedSlot = idx;
                        refreshCursor();
                    } else
                    {
                        keyDownFlag = true;
                    }
                }
            for(int i = 0; i < 3; i++)
                if(controller.hitTest(26 + i * 77 + baseX, 346 + baseY, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false))
                {
                    int idx = i + 7;
                    if(selectedSlot != idx)
                    {
                        selectedSlot = idx;
                        refreshCursor();
                    } else
                    {
                        keyDownFlag = true;
                    }
                }
        } else
        if(MainCanvas.layoutMode == 1)
        {
            // Layout 1 uses the same four rows with tighter spacing and no offsets. For example,
            // position 8 is at x = 11 + 43 = 54, y = 229.
            for(int i = 0; i < 3; i++)
                if(controller.hitTest(11 + i * 43, 109, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false))
                    if(selectedSlot != i)
                    {
                        selectedSlot = i;
                        refreshCursor();
                    } else
                    {
                        keyDownFlag = true;
                    }
            for(int i = 0; i < 2; i++)
                if(controller.hitTest(11 + i * 86, 149, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false))
                {
                    int idx = i + 3;
                    if(selectedSlot != idx)
                    {
                        selectedSlot = idx;
                        refreshCursor();
                    } else
                    {
                        keyDownFlag = true;
                    }
                }
            for(int i = 0; i < 2; i++)
                if(controller.hitTest(11 + i * 86, 189, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false))
                {
                    int idx = i + 5;
                    if(selectedSlot != idx)
                    {
                        selectedSlot = idx;
                        refreshCursor();
                    } else
                    {
                        keyDownFlag = true;
                    }
                }
            for(int i = 0; i < 3; i++)
                if(controller.hitTest(11 + i * 43, 229, ItemGrid.highlightWidth, ItemGrid.highlightHeight, false))
                {
                    int idx = i + 7;
                    if(selectedSlot != idx)
                    {
                        selectedSlot = idx;
                        refreshCursor();
                    } else
                    {
                        keyDownFlag = true;
                    }
                }
        }
        // Navigation runs only when no tap confirmed and neither 0x20000 nor 0x10000 is set. Any
        // of those three sends control to the confirm branch below.
        if(!keyDownFlag && !controller.hasFlag(0x20000) && !controller.hasFlag(0x10000))
        {
            if(controller.hasFlag(0x40000))
                return true;
            // 8192 steps the position down by one, stopping at 0. 0x4000 steps it up by one,
            // stopping at 9.
            if(controller.hasFlag(8192))
            {
                if(selectedSlot > 0)
                {
                    selectedSlot--;
                    refreshCursor();
                }
            } else
            if(controller.hasFlag(0x4000))
            {
                if(selectedSlot < 9)
                {
                    selectedSlot++;
                    refreshCursor();
                }
            } else
            if(controller.hasFlag(4096))
            {
                // 4096 moves to the row above: 5 and 6 drop by two, 3 goes to 0, 4 to 2, 7 and 8
                // to 5, and 9 to 6. Row one stays put. refreshCursor runs even when nothing moved.
                if(selectedSlot == 5 || selectedSlot == 6)
                    selectedSlot -= 2;
                else
                if(selectedSlot == 3)
                    selectedSlot = 0;
                else
                if(selectedSlot == 4)
                    selectedSlot = 2;
                if(selectedSlot == 7 || selectedSlot == 8)
                    selectedSlot = 5;
                else
                if(selectedSlot == 9)
                    selectedSlot = 6;
                refreshCursor();
            } else
            if(controller.hasFlag(0x8000))
            {
                // 0x8000 moves to the row below: 0 and 1 go to 3, 2 to 4, 3 and 4 rise by two, 5
                // goes to 7 and 6 to 9. Row four stays put.
                if(selectedSlot == 0 || selectedSlot == 1)
                    selectedSlot = 3;
                else
                if(selectedSlot == 2)
                    selectedSlot = 4;
                else
                if(selectedSlot == 3 || selectedSlot == 4)
                    selectedSlot += 2;
                else
                if(selectedSlot == 5)
                    selectedSlot = 7;
                else
                if(selectedSlot == 6)
                    selectedSlot = 9;
                refreshCursor();
            }
        } else
        if(selectedSlot != 8)
        {
            // Confirm on an item position. An empty slot returns false at once and skips the
            // scroll handling below. An item that has no text yet is requested through the
            // controller by player id and slot index.
            int slot = mapSlot(selectedSlot);
            if(slots[slot] == null)
                return false;
            if(!slots[slot].hasText())
                controller.sendOptionPairNineteen(playerId, slot);
        } else
        if(pet != null && !pet.isReady())
            controller.sendTripleSixtyNine(playerId, -1);
        // Scroll bar results of type 3, 4 or 11 carry the new first visible line in value. Any
        // other type leaves scrollOffset unchanged.
        int heroState = MainCanvas.getInstance().heroState;
        ClickResult effectResult = effect.onTouch(heroState);
        if(effectResult.type == 3)
            scrollOffset = effectResult.value;
        else
        if(effectResult.type == 4)
            scrollOffset = effectResult.value;
        else
        if(effectResult.type == 11)
            scrollOffset = effectResult.value;
        return false;
    }

    /**
     * Runs in mode 1. A dialog result of type 1 or 2 returns the panel to mode 0. When the text
     * has more lines than fit (cursor > maxCursor), the notice scroll bar may also move
     * scrollOffset.
     */
    private void refreshSelection()
    {
        int heroState = MainCanvas.getInstance().heroState;
        ClickResult dialogResult = MessageDialog.getInstance().resolveKey(heroState);
        if(dialogResult.type == 2 || dialogResult.type == 1)
            mode = 0;
        if(cursor > maxCursor)
        {
            ClickResult effectResult = ScrollBar.getNoticeInstance().onTouch(heroState);
            if(effectResult.type == 3)
                scrollOffset = effectResult.value;
            else
            if(effectResult.type == 4)
                scrollOffset = effectResult.value;
            else
            if(effectResult.type == 11)
                scrollOffset = effectResult.value;
        }
    }

    public int getPlayerId()
    {
        return playerId;
    }

    // Maps the on-screen slot position to the index in the equipment array.
    public int mapSlot(int position)
    {
        // Example: position 0 gives slot 4 and position 9 gives slot 3. Position 8 (the pet) and
        // any out-of-range value fall through to slot 0.
        if(position == 0)
            return 4;
        if(position == 1)
            return 0;
        if(position == 2)
            return 5;
        if(position == 3)
            return 2;
        if(position == 4)
            return 1;
        if(position == 5)
            return 7;
        if(position == 6)
            return 8;
        if(position == 7)
            return 6;
        return position != 9 ? 0 : 3;
    }

    /**
     * List callback that draws the detail pane 10 pixels inside listX and listY. For an item it
     * draws the icon, the name and the description from line scrollOffset + 1 for maxCursor lines,
     * and sets the notice scroll bar's maximum. For the pet it draws the icon, name, level,
     * stamina, element, grade and growth stats. It always returns 0.
     */
    @Override
    public int draw2(CanvasGraphics g, int listX, int listY)
    {
        if(selectedSlot != 8)
        {
            int slot = mapSlot(selectedSlot);
            if(slots[slot] != null)
            {
                Item item = slots[slot];
                listX += 10;
                listY += 10;
                if(item.image != null)
                    g.drawImage(item.image, listX, listY, 20);
                if(item.description == null)
                    item.buildDescription(MessageDialog.textWidth);
                g.setColor(0);
                ItemSelector.drawItemName(item, g, listX + 28, listY);
                // cursor takes the description's line count, and the scroll maximum is set only
                // when that count is nonzero.
                cursor = item.description.countLines();
                if(cursor != 0)
                    ScrollBar.getNoticeInstance().setMax(cursor);
                item.description.draw(g, item.description, listX, listY + 25, Tools.getFontHeight() + 2, scrollOffset + 1, maxCursor);
            }
        } else
        if(pet != null)
        {
            // The pet head image is loaded once, from a path built from its stats score, and then
            // cached on the pet.
            if(pet.icon == null)
                pet.icon = Tools.loadVipImage((new StringBuilder()).append("/res/head/mhead").append(pet.getStats().getScore()).append(".png").toString());
            listX += 10;
            listY += 10;
            g.drawImage(pet.icon, listX, listY - 5, 20);
            g.setColor(0);
            g.drawString(pet.name, listX + 38, listY, 20);
            listY += 30;
            int itemHeight = Tools.lineHeight;
            // Clips to maxCursor + 1 rows, then shifts drawing up by scrollOffset rows so earlier
            // lines scroll out of view. For example, scrollOffset 2 with 20-pixel rows starts 40
            // pixels higher.
            g.setClipRect(listX, listY, MessageDialog.textWidth, maxCursor * itemHeight + itemHeight);
            listY -= scrollOffset * itemHeight;
            g.setColor(0);
            g.drawString((new StringBuilder()).append("\u7B49\u7EA7:").append((int)pet.level).toString(), listX, listY, 20);
            listY += itemHeight;
            g.drawString((new StringBuilder()).append("\u5BFF\u547D:").append((int)pet.stamina).toString(), listX, listY, 20);
            listY += itemHeight;
            // Element 0 or below draws the fixed no-element text. Otherwise element - 1 indexes
            // elementNames.
            if(pet.element > 0)
                g.drawString((new StringBuilder()).append("\u5C5E\u76F8:").append(GameConstants.elementNames[pet.element - 1]).toString(), listX, listY, 20);
            else
                g.drawString("\u5C5E\u76F8:\u65E0", listX, listY, 20);
            listY += itemHeight;
            // evaluate() is used as a 1-based index into gradeNames.
            g.drawString((new StringBuilder()).append("\u6210\u957F:").append(GameConstants.gradeNames[pet.evaluate() - 1]).toString(), listX, listY, 20);
            listY += itemHeight;
            PetPanel.drawGrowthStats(g, pet, listX, listY);
        }
        return 0;
    }

    @Override
    public int drawWith(CanvasGraphics g, int x, int y, int width)
    {
        // No drawing; always 0.
        return 0;
    }

    /**
     * Before readPlayerInfo finishes it draws only a placeholder message. After that it draws the
     * dialog frame, two tiled panels and a box sized for the layout, then the info widget, a
     * banner and grid rows for the detail column, and finally the pet or item details for the
     * current position.
     */
    public void draw(CanvasGraphics g)
    {
        if(!loaded)
        {
            g.drawString("\u7528\u6237\u5DF2\u79BB\u7EBF", 50, 50, 20);
            return;
        }
        MainCanvas.drawDialogAtPosition(g, "\u4FE1\u606F\u67E5\u8BE2", "\u786E\u5B9A", "\u53D6\u6D88");
        // itemWidth is used as the x of the detail column and startY as its top, and itemHeight is
        // the grid height. Each layout branch overwrites the defaults.
        int itemWidth = 414;
        int startY = 77;
        int itemHeight = 331;
        if(MainCanvas.layoutMode == 0)
        {
            if(MainCanvas.isWideScreen)
            {
                // On a wide screen in layout 0, every frame position is shifted by the canvas
                // offsets.
                MainCanvas.drawTiledFrame(g, Tools.gapSmall + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 389, Tools.panelWidth);
                MainCanvas.drawTiledFrame(g, 402 + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 389, Tools.panelWidth);
                MainCanvas.drawBox(g, 19 + MainCanvas.offsetX, 144 + MainCanvas.offsetY, 224, 267);
                itemWidth = 414 + MainCanvas.offsetX;
                startY = 77 + MainCanvas.offsetY;
            } else
            {
                MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 389, Tools.panelWidth);
                MainCanvas.drawTiledFrame(g, 402, Tools.rowHeight, 389, Tools.panelWidth);
                MainCanvas.drawBox(g, 19, 144, 224, 267);
                itemWidth = 414;
                startY = 77;
            }
            itemHeight = 331;
        } else
        if(MainCanvas.layoutMode == 1)
        {
            MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 234, Tools.panelWidth);
            MainCanvas.drawTiledFrame(g, 240, Tools.rowHeight, 236, Tools.panelWidth);
            MainCanvas.drawBox(g, 6, 101, 134, 174);
            itemWidth = 244;
            startY = 45;
            itemHeight = 213;
        }
        if(widget != null)
            widget.draw(g);
        int rowHeight = Tools.cellSize;
        if(selectedSlot == 8)
            controller.drawInfoBanner(g, itemWidth, startY, "\u5BA0\u7269\u4ECB\u7ECD", 20);
        else
            controller.drawInfoBanner(g, itemWidth, startY, "\u7269\u54C1\u4ECB\u7ECD", 20);
        startY += rowHeight;
        MainCanvas.drawGridRows(g, 0xe3b869, 7, itemWidth, startY, itemHeight, rowHeight);
        // Centres text vertically in a grid row. For example, cellSize 30 and font height 18 give
        // (30 - 18) >> 1 = 6 pixels down.
        int texY = startY + (Tools.cellSize - Tools.getFontHeight() >> 1);
        if(selectedSlot == 8)
        {
            g.setColor(0);
            // Pet details appear only while pet.isReady() reports true. readPet sets pet.ready
            // after reading the pet state.
            if(pet != null && pet.isReady())
            {
                if(pet.icon == null)
                    pet.icon = Tools.loadVipImage((new StringBuilder()).append("/res/head/mhead").append(pet.getStats().getScore()).append(".png").toString());
                g.drawImage(pet.icon, itemWidth, texY - 5, 20);
                g.setColor(0);
                g.drawString(pet.name, itemWidth + 38, texY, 20);
                int textY2 = texY + rowHeight;
                // The stat lines are clipped to maxCursor rows below the name and shifted up by
                // scrollOffset rows.
                g.setClipRect(itemWidth, textY2, MessageDialog.textWidth, rowHeight * maxCursor);
                textY2 -= scrollOffset * rowHeight;
                g.setColor(0);
                g.drawString((new StringBuilder()).append("\u7B49\u7EA7:").append((int)pet.level).toString(), itemWidth, textY2, 20);
                textY2 += rowHeight;
                g.drawString((new StringBuilder()).append("\u5BFF\u547D:").append((int)pet.stamina).toString(), itemWidth, textY2, 20);
                textY2 += rowHeight;
                if(pet.element > 0)
                    g.drawString((new StringBuilder()).append("\u5C5E\u76F8:").append(GameConstants.elementNames[pet.element - 1]).toString(), itemWidth, textY2, 20);
                else
                    g.drawString("\u5C5E\u76F8:\u65E0", itemWidth, textY2, 20);
                textY2 += rowHeight;
                g.drawString((new StringBuilder()).append("\u6210\u957F:").append(GameConstants.gradeNames[pet.evaluate() - 1]).toString(), itemWidth, textY2, 20);
                textY2 += rowHeight;
                // Growth stats width is 200 in layout 0, 120 in layout 1 and 163 otherwise.
                int textWidth = 163;
                if(MainCanvas.layoutMode == 0)
                    textWidth = 200;
                else
                if(MainCanvas.layoutMode == 1)
                    textWidth = 120;
                PetPanel.drawGrowthStatsCompact(g, pet, itemWidth, textY2, textWidth, rowHeight);
                // The scrolling bar is drawn only when the content has more lines (cursor) than
                // fit (maxCursor); otherwise only its frame is drawn.
                if(cursor > maxCursor)
                    effect.drawBar(g);
                else
                    effect.drawFrame(g);
            }
        } else
        {
            int slot = mapSlot(selectedSlot);
            g.setColor(0);
            if(slots[slot] != null)
            {
                Item item = slots[slot];
                if(item.image != null)
                    g.drawImage(item.image, itemWidth, texY, 20);
                ItemSelector.drawItemName(item, g, itemWidth + 28, texY);
                int textY = texY + rowHeight;
                g.setColor(0);
                // Items without text get stat lines chosen by template.level, each prefixed by a
                // line showing template.posX. Below 6 it shows attack. From 6 to 9 it shows
                // defense plus hp at 6–7, mp at 8 and speed at 9. At 10 and above, only types 14
                // and 16 show hp and mp bonuses.
                if(!item.hasText())
                {
                    if(item.template.level < 6)
                    {
                        g.drawString((new StringBuilder()).append("\u88C5\u5907\u7B49\u7EA7:").append((int)item.template.posX).toString(), itemWidth, textY, 20);
                        textY += rowHeight;
                        g.drawString((new StringBuilder()).append("\u653B\u51FB+").append((int)item.attack).toString(), itemWidth, textY, 20);
                        textY += rowHeight;
                    } else
                    if(item.template.level < 10)
                    {
                        g.drawString((new StringBuilder()).append("\u88C5\u5907\u7B49\u7EA7:").append((int)item.template.posX).toString(), itemWidth, textY, 20);
                        textY += rowHeight;
                        g.drawString((new StringBuilder()).append("\u9632\u5FA1+").append((int)item.defense).toString(), itemWidth, textY, 20);
                        textY += rowHeight;
                        String statText = item.template.level >= 8 ? (item.template.level != 8 ? (new StringBuilder()).append("\u901F\u5EA6+").append((int)item.speed).toString() : (new StringBuilder()).append("\u6CD5\u529B+").append((int)item.mp).toString()) : (new StringBuilder()).append("\u6C14\u8840+").append((int)item.hp).toString();
                        g.drawString(statText, itemWidth, textY, 20);
                        textY += rowHeight;
                    } else
                    if(item.type == 14 || item.type == 16)
                    {
                        // Bit 1 shows hp as a percentage, and bit 2 as a flat value only when bit
                        // 1 is clear. Bits 4 and 8 do the same for mp.
                        if((item.flags & 1) == 1)
                        {
                            g.drawString((new StringBuilder()).append("\u6C14\u8840+").append((int)item.hp).append("%").toString(), itemWidth, textY, 20);
                            textY += rowHeight;
                        } else
                        if((item.flags & 2) == 2)
                        {
                            g.drawString((new StringBuilder()).append("\u6C14\u8840+").append((int)item.hp).toString(), itemWidth, textY, 20);
                            textY += rowHeight;
                        }
                        if((item.flags & 4) == 4)
                        {
                            g.drawString((new StringBuilder()).append("\u6CD5\u529B+").append((int)item.mp).append("%").toString(), itemWidth, textY, 20);
                            textY += rowHeight;
                        } else
                        if((item.flags & 8) == 8)
                        {
                            g.drawString((new StringBuilder()).append("\u6CD5\u529B+").append((int)item.mp).toString(), itemWidth, textY, 20);
                            textY += rowHeight;
                        }
                    }
                } else
                {
                    // A description is built once per item. Building it resets scrolling to the
                    // top and sizes the bar for rowGap - 1 visible lines.
                    if(item.description == null)
                    {
                        item.buildDescription(MessageDialog.textWidth);
                        scrollOffset = 0;
                        maxCursor = Tools.rowGap - 1;
                        effect.init(Tools.bannerWidth + Tools.boxY, Tools.boxX, Tools.cellSize * Tools.rowGap, maxCursor, maxCursor);
                    }
                    g.setColor(0);
                    cursor = item.description.countLines();
                    if(cursor != 0)
                        effect.setMax(cursor);
                    item.description.draw(g, item.description, itemWidth, textY, rowHeight, scrollOffset + 1, maxCursor);
                }
                if(cursor > maxCursor)
                    effect.drawBar(g);
                else
                    effect.drawFrame(g);
            }
        }
        // In mode 1, the message dialog and the notice scroll bar are drawn over the panel.
        if(mode == 1)
        {
            MessageDialog.getInstance().drawDialog(g);
            if(cursor > maxCursor)
                ScrollBar.getNoticeInstance().drawBar(g);
            else
                ScrollBar.getNoticeInstance().drawFrame(g);
        }
    }

    /**
     * Widget callback. Components 111–120 are positions 0–9, as 111 + position, with 119 being the
     * pet. Components 121–129 are info fields drawn on a frame bar.
     */
    @Override
    public void draw(CanvasGraphics g, int component, short x, short y, short w)
    {
        if(component >= 111 && component <= 120)
        {
            // The selected position gets its highlight frame before its icon is drawn on top.
            if(selectedSlot == component - 111)
                ItemGrid.drawSelectedFrame(g, x, y);
            if(component == 119)
            {
                if(pet != null)
                {
                    if(pet.icon == null)
                        pet.icon = Tools.loadVipImage((new StringBuilder()).append("/res/head/mhead").append(pet.getStats().getScore()).append(".png").toString());
                    g.drawImage(pet.icon, x + ItemGrid.textOffsetX, y + ItemGrid.textOffsetY, 20);
                }
            } else
            {
                Item item = slots[mapSlot(component - 111)];
                if(item != null)
                {
                    // A missing icon is resolved once from the item id through ItemManager and
                    // ImageManager, then cached on the item.
                    if(item.image == null)
                    {
                        item.template = ItemManager.getInstance().getItem(item.getItemId());
                        item.image = ImageManager.getInstance().getById(item.template.posY);
                    }
                    if(item.image != null)
                        g.drawImage(item.image, x + ItemGrid.iconOffsetX, y + ItemGrid.iconOffsetY, 20);
                }
            }
        } else
        if(component >= 121 && component <= 129)
        {
            // Clips to a 26-pixel-high strip and places text 6 pixels right and 3 pixels down
            // inside the bar.
            g.setClipRect(x, y, w, 26);
            MainCanvas.getInstance().drawFrameBar(g, x, y, w, 20);
            short textX = (short)(x + 6);
            short textY = (short)(y + 3);
            switch(component)
            {
            default:
                break;

            case 123:
                g.drawString(Integer.toString(level), textX, textY, 20);
                break;

            // The name is followed by a tag coloured red when isOfficial and green otherwise. When
            // the canvas flag and isVip are both set, a VIP badge follows the tag.
            case 121:
                String name = playerName;
                g.setColor(0);
                g.drawString(name, textX, textY, 20);
                int tagX = textX + Tools.getStringWidth(name);
                String tagText;
                if(isOfficial)
                    g.setColor(0xff0000);
                else
                    g.setColor(0x2c8c2e);
                if(isOfficial)
                    tagText = "\u3010\u5B98\u65B9\u3011";
                else
                    tagText = "\u3010\u73A9\u5BB6\u3011";
                g.drawString(tagText, tagX, textY, 20);
                int badgeX = tagX + Tools.getStringWidth(tagText);
                g.setColor(0);
                if(MainCanvas.isQQHall && isVip)
                    controller.drawVipBadge(g, vipLevel, badgeX, textY);
                break;

            case 124:
                // title - 1 indexes dungeonNames; a title of 0 or below draws nothing.
                if(title > 0)
                    g.drawString(GameConstants.dungeonNames[title - 1], textX, textY, 20);
                break;

            case 126:
                g.drawString(Integer.toString(experience), textX, textY, 20);
                break;

            case 127:
                g.drawString(Integer.toString(strength), textX, textY, 20);
                break;

            case 122:
                // The guild name is drawn only for a positive guildId, the same condition under
                // which readPlayerInfo reads it.
                if(guildId > 0)
                    g.drawString(guildName, textX, textY, 20);
                break;
            }
        }
    }

    /**
     * Parses fields in a fixed order that must match the sender: id, race, gender byte, name,
     * level, title, pet id, guild id (plus name when positive), nine slot ids, experience,
     * strength and official flag. When the canvas flag is set, a VIP flag and level follow.
     */
    public void readPlayerInfo(PacketReader packet)
    {
        // loaded stays false until every field is read, so draw shows only the placeholder until
        // then.
        loaded = false;
        playerId = packet.readInt();
        race = packet.readByte();
        // Any nonzero gender byte sets gender to true.
        if(packet.readByte() == 0)
            gender = false;
        else
            gender = true;
        playerName = packet.readString();
        level = packet.readByte();
        title = packet.readByte();
        short petId = packet.readShort();
        // A positive pet id creates a Hero whose stats come from controller.findItemSlot.
        // Otherwise the previous pet is dropped.
        if(petId > 0)
        {
            pet = new Hero(petId);
            pet.setStats(controller.findItemSlot(petId));
        } else
        {
            pet = null;
        }
        guildId = packet.readInt();
        Tools.logDebug((new StringBuilder()).append("Playerinfo m_bangpai = ").append(guildId).toString());
        if(guildId > 0)
            guildName = packet.readString();
        // Slots whose id is 0 or below are cleared, so no entry from a previous read on this
        // panel remains.
        for(int i = 0; i < 9; i++)
        {
            short dataId = packet.readShort();
            if(dataId > 0)
                slots[i] = new Item(dataId);
            else
                slots[i] = null;
        }

        experience = packet.readInt();
        strength = packet.readShort();
        // Only the exact value 1 counts as official; the VIP flag below uses the same rule.
        isOfficial = packet.readByte() == 1;
        if(MainCanvas.isQQHall)
        {
            isVip = packet.readByte() == 1;
            vipLevel = packet.readByte();
            Tools.logDebug((new StringBuilder()).append("--read playerinfo , m_isVip = ").append(isVip).append(", m_vipLvl = ").append((int)vipLevel).toString());
        }
        // Returns to mode 0, builds a fresh InfoWidget with this panel as both callbacks and
        // selects position 0. refreshCursor then requests or lays out that position's details.
        loaded = true;
        mode = 0;
        widget = new InfoWidget(this, this, "/res/ui/widget_player_info.xma");
        selectedSlot = 0;
        refreshCursor();
    }

    /**
     * Reads the pet state into the existing Hero, marks it ready and resets scrolling to 12
     * content lines against rowGap - 1 visible lines. With no pet, nothing is read from the
     * packet.
     */
    public void readPet(PacketReader packet)
    {
        Tools.logDebug("--will readpet 0");
        if(pet != null)
        {
            controller.readEntityState(pet, packet);
            pet.ready = true;
            scrollOffset = 0;
            maxCursor = Tools.rowGap - 1;
            cursor = 12;
            effect.init(Tools.bannerWidth + Tools.boxY, Tools.boxX, Tools.cellSize * Tools.rowGap, cursor, maxCursor);
        }
    }

    /**
     * Per-frame entry point. It flushes the controller buffer first. Mode 0 returns handleInput's
     * result; mode 1 and any other mode return false.
     */
    public boolean update()
    {
        controller.flushBuffer();
        if(mode == 0)
            return handleInput();
        if(mode == 1)
            refreshSelection();
        return false;
    }

    @Override
    public Picture loadSprite(String path)
    {
        // Every path yields the same shared icon.
        return ItemGrid.flagIcon;
    }

    /**
     * Prepares the detail pane for the newly selected position. An empty slot does nothing. An
     * item without text is requested. An item with text has its description built and scroll reset
     * on first use; otherwise the bar is re-initialized and its maximum set to the line count,
     * while scrollOffset is kept.
     */
    void refreshCursor()
    {
        if(selectedSlot != 8)
        {
            int slot = mapSlot(selectedSlot);
            if(slots[slot] != null)
                if(!slots[slot].hasText())
                    controller.sendOptionPairNineteen(playerId, slot);
                else
                if(slots[slot].description == null)
                {
                    slots[slot].buildDescription(MessageDialog.textWidth);
                    scrollOffset = 0;
                    maxCursor = Tools.rowGap - 1;
                    effect.init(Tools.bannerWidth + Tools.boxY, Tools.boxX, Tools.cellSize * Tools.rowGap, maxCursor, maxCursor);
                } else
                {
                    maxCursor = Tools.rowGap - 1;
                    effect.init(Tools.bannerWidth + Tools.boxY, Tools.boxX, Tools.cellSize * Tools.rowGap, maxCursor, maxCursor);
                    cursor = slots[slot].description.countLines();
                    if(cursor != 0)
                        effect.setMax(cursor);
                }
        } else
        if(pet != null && !pet.isReady())
        {
            // The pet is present but not ready: its details are requested and scrolling is reset
            // while the reply is awaited.
            controller.sendTripleSixtyNine(playerId, -1);
            scrollOffset = 0;
            maxCursor = Tools.rowGap - 1;
            effect.init(Tools.bannerWidth + Tools.boxY, Tools.boxX, Tools.cellSize * Tools.rowGap, maxCursor, maxCursor);
        } else
        {
            // The pet is ready or absent: scrolling resets to the top with 12 content lines, the
            // same values readPet uses.
            scrollOffset = 0;
            maxCursor = Tools.rowGap - 1;
            cursor = 12;
            effect.init(Tools.bannerWidth + Tools.boxY, Tools.boxX, Tools.cellSize * Tools.rowGap, cursor, maxCursor);
        }
    }

    /**
     * Reads a slot index and item id. Id 0 clears that slot. Any other id passes the remaining
     * packet data to controller.readItem together with the Item already in that slot.
     */
    public void updateSlot(PacketReader packet)
    {
        byte index = packet.readByte();
        short dataId = packet.readShort();
        if(dataId == 0)
            slots[index] = null;
        else
            controller.readItem(slots[index], packet);
    }

    /**
     * Static, so it is shared by all panels; each readPlayerInfo replaces it.
     */
    static InfoWidget widget;
    private int playerId;
    private String playerName;
    private short level;
    private byte title;
    private int guildId;
    private String guildName;
    private byte race;
    private boolean gender;
    private int experience;
    private int strength;
    /**
     * 0 routes update to panel input, 1 to the message dialog.
     */
    private byte mode;
    private byte vipLevel;
    private boolean loaded;
    private GameEngine controller;
    private Item slots[];
    /**
     * A screen position from 0 to 9, not a slot index; convert it with mapSlot, and 8 means the
     * pet.
     */
    private int selectedSlot;
    private Hero pet;
    /**
     * First visible line of the detail text, taken from scroll bar results.
     */
    private int scrollOffset;
    /**
     * Line count of the current detail text, fixed at 12 for the pet.
     */
    private int cursor;
    /**
     * Number of visible detail lines, set to rowGap - 1.
     */
    private int maxCursor;
    private boolean isOfficial;
    private boolean isVip;
    /**
     * Scroll bar for the detail pane, registered with the canvas in the constructor.
     */
    ScrollBar effect;
}
