/*
 * Holds the state of one NPC on the tile map and draws it, its head marks and its chat bubbles.
 * loadNpc picks the images or animations from npcType and picId, and must run before drawSprite or
 * getHeight, which read them without null checks. layoutChat splits a chat string into rows of
 * text, face and smiley pieces in chatLines and chatLinesExtra, which drawChatBubble then draws
 * through drawChatLines. updateMovement moves the sprite inside its 32-pixel tile and carries
 * whole tiles into tileX and tileY. shadowImage is static, so all instances share one shadow.
 */
package unnamed;

class NpcSprite2 {

    private Picture npcImage;
    private Animation bodyAnim;
    /**
     * Loaded by the first loadNpc call that reaches its end and reused by every instance after
     * that.
     */
    static Picture shadowImage;
    private Animation helmetAnim;
    private Animation weaponAnim;
    private Animation overlayAnim;
    private Animation npcAnim;
    /**
     * Used only for npcType 2; if it is null, loadNpc, drawSprite and getHeight return early.
     */
    private NpcData mission;
    private Animation skillAnim;
    private Animation markAnim;
    private Picture missionTagImage;

    /**
     * The NPC starts unloaded with speed -1, so loadNpc does the resource loading on its first
     * call.
     */
    public NpcSprite2(int npcId) {
        this.npcId = (short) npcId;
        loaded = false;
        speed = -1f;
    }
    
    // draws one chat line list and returns the number of rows it used
    private int drawChatLines(CanvasGraphics g, ItemBlock list, int x, int y) {
        int i = 0;
        
        TextTag line;
        if(list != null) {
            int rows = 0;
            for(i = 0; i < list.pieceCount; ++i) {
                line = list.pieces[i];
                // For each piece the colour is taken from its startY before any check, so a piece
                // that ends the loop has still set the colour.
                g.setColor(line.startY);
                
                if(y + line.endY * 22 + 22 >= GameConstants.baseLevel - 19)
                    break;

                if(line.startX == 0 || line.startX == 1) {
                    g.drawString(line.text, x + line.endX, y + line.endY * 22 + 22 - Tools.getFontHeight(), 20);
                } else if(line.startX == 2) {
                    // The face cell index is one less than the tag number parsed in layoutChat, so
                    // "[#1]" draws cell 0.
                    MainCanvas.getInstance().getMainView().drawFaceCell(g, line.style - 1, x + line.endX, y +  line.endY * 22 + 3);
                } else if(line.startX == 3) {
                    if(line.font != null) {
                        if(line.font.flag == 0) {
                            Item item = line.font.owner;
                            if(item != null) {
                                
                                // The item image is loaded on first draw, from the id held in its
                                // template's posY, and stays cached on the item.
                                if(item.image == null) {
                                    item.template = ItemManager.getInstance().getItem(item.itemId);
                                    item.image = ImageManager.getInstance().getById(item.template.posY);
                                }
                                
                                if(item.image != null) {
                                    g.drawImage(item.image, x + line.endX, y + line.endY * 22, 20);
                                }
                            }
                        } else {
                            Hero obj = line.font.icon;
                            // A missing stats object is logged, and the head icon is then not
                            // loaded or drawn.
                            if(obj.getStats() == null) {
                                Tools.logDebug("<Chat>drawBotMsg3:" + obj.code);
                            }
                            if(obj.icon == null && obj.getStats() != null) {
                                // The head icon path is built from the stats score and cached in
                                // obj.icon, so it is loaded only once.
                                obj.icon = Tools.loadVipImage("/res/head/mhead" + obj.getStats().getScore() + ".png");
                            }
                            if(obj.icon != null) {
                                g.drawImage(obj.icon, line.endX + x, y + line.endY * 22, 20);
                            }
                        }
                    }
                }
                rows = line.endY + 1;
            }
            return rows;
        }
        return i;
    }
    
    /**
     * Returns 1 for a four-character tag "[*d]" at pos with d from '0' to '5', otherwise 0. The
     * length check keeps pos+3 inside the string.
     */
    private int matchSmileyTag(String text, int pos) {
        int ret = 0;

        if((text.length() - pos) >= 4) {
            if((text.charAt(pos) == '[') && (text.charAt(pos+1) == '*') && (text.charAt(pos+3) == ']')) {

                char tagChar = text.charAt(pos+2);
                
                if(tagChar >= '0' && tagChar <= '5') {
                    ret = 1;
                }
            }
        }
        return ret;
    }
    
    /**
     * The first row goes to chatLines and every later row replaces chatLinesExtra, so at most two
     * rows are kept and the last row added wins. chatLines must be null before a new layout starts
     * a fresh first row.
     */
    private void addChatLine(ItemBlock newLine) {
        if(chatLines == null) {
            chatLines = newLine;
        } else {            
            chatLinesExtra = newLine;
        }
    }
    
    /**
     * Returns how many digits the face tag at pos has: 1 for "[#d]" with d from 1 to 9, 2 for
     * "[#1d]" with d from 0 to 8, otherwise 0. For "[#12]" the first test fails because pos+3
     * holds '2', and the second finds ']' at pos+4, so the result is 2.
     */
    private int matchFaceTag(String text, int pos) {
        int ret = 0;

        if((text.length() - pos) >= 4) {
            if((text.charAt(pos) == '[') && (text.charAt(pos+1) == '#')) {
             
                if(text.charAt(pos+3) == ']') {
                    char tagChar = text.charAt(pos+2);
                    
                    if(tagChar > '0' && tagChar <= '9') {
                        ret = 1;
                    }
                }

                if((pos + 4 < text.length()) && (text.charAt(pos+4) == ']')) {
                    char char1 = text.charAt(pos+2);
                    char char2 = text.charAt(pos+3);
                    
                    if(char1 == '1' && char2 >= '0' && char2 <= '8') {
                        ret = 2;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Chooses body, helmet and weapon sprites for a humanoid NPC from its equipped item ids. The
     * posX of an item picks the tier: 1 or 10 give tier 1, 20 tier 2, 30 or 40 tier 3, 50 or 60
     * tier 4, and any other value tier 5. A bodyId of 0 uses the plain body, and a helmetId or
     * weaponId of 0 or less loads nothing, so drawSprite skips that layer.
     */
    private void loadBodyImages() {
        int diff = 2;

        SpriteCache animCache = SpriteCache.getInstance();

        if(!female) {
            if(bodyId == 0) {
                bodyAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough("mbody"), Tools.identityText("body"));
            } else {
                ItemInfo bodyItem = ItemManager.getInstance().getItem(bodyId);

                String armorName;
                if(bodyItem.posX == 1 || bodyItem.posX == 10) {
                    armorName = "marmor1";
                } else if(bodyItem.posX == 20) {
                    armorName = "marmor2";
                } else if(bodyItem.posX == 30 || bodyItem.posX == 40) {
                    armorName = "marmor3";
                } else if(bodyItem.posX == 50 || bodyItem.posX == 60) {
                    armorName = "marmor4";
                } else {
                    armorName = "marmor5";
                }

                bodyAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough(armorName), Tools.identityText("body"));
            }

            if(helmetId > 0) {
                ItemInfo helmetDef = ItemManager.getInstance().getItem(helmetId);
                String spriteName;
                if(helmetDef.posX == 1 || helmetDef.posX == 10) {
                    spriteName = "mhelmet1";
                } else if(helmetDef.posX == 20) {
                    spriteName = "mhelmet2";
                } else if(helmetDef.posX == 30 || helmetDef.posX == 40) {
                    spriteName = "mhelmet3";
                } else {
                    if (helmetDef.posX == 50 || helmetDef.posX == 60) {
                        diff = 4;
                    } else {
                        diff = 5;
                    }
                    spriteName = "mhelmet" + diff;
                }

                helmetAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough(spriteName), Tools.identityText("mhelmet"));
            }

            if(weaponId > 0) {
                ItemInfo weaponDef = ItemManager.getInstance().getItem(weaponId);
                
                // For the male weapon, weaponLevel picks the file suffix: 15 or more adds 'g', 7
                // to 14 adds 'b'. The second name adds 'e' from 7 up. With weaponDef.level 3 and
                // weaponLevel 16, the call gets "mweapon3g" and "mweapon3e".
                String spriteName = "mweapon" + weaponDef.level;
                if(weaponLevel >= 7) {
                    spriteName += 'e';
                }

                String spriteName2 = "mweapon" + weaponDef.level;
                if(weaponLevel >= 15) {
                    spriteName2 += 'g';
                } else if(weaponLevel >= 7) {
                    spriteName2 += 'b';
                }

                weaponAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough(spriteName2), Tools.identityText(spriteName));
            }
        } else {
            if(bodyId == 0) {
                bodyAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough("fbody"), Tools.identityText("body"));
            } else {
                ItemInfo bodyItem = ItemManager.getInstance().getItem(bodyId);
                String armorName;
                if(bodyItem.posX == 1 || bodyItem.posX == 10) {
                    armorName = "farmor1";
                } else if(bodyItem.posX == 20) {
                    armorName = "farmor2";
                } else if(bodyItem.posX == 30 || bodyItem.posX == 40) {
                    armorName = "farmor3";
                } else if(bodyItem.posX == 50 || bodyItem.posX == 60) {
                    armorName = "farmor4";
                } else {
                    armorName = "farmor5";
                }

                bodyAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough(armorName), Tools.identityText("body"));
            }

            if(helmetId > 0) {
                ItemInfo helmetDef = ItemManager.getInstance().getItem(helmetId);
                String spriteName;
                if(helmetDef.posX == 1 || helmetDef.posX == 10) {
                    spriteName = "fhelmet1";
                } else if(helmetDef.posX == 20) {
                    spriteName = "fhelmet2";
                } else if(helmetDef.posX == 30 || helmetDef.posX == 40) {
                    spriteName = "fhelmet3";
                } else {
                    if (helmetDef.posX == 50 || helmetDef.posX == 60) {
                        diff = 4;
                    } else {
                        diff = 5;
                    }
                    spriteName = "fhelmet" + diff;
                }

                // Unlike the male branch, the female helmet and weapon names go to loadPicture as
                // they are, without the Tools wrappers.
                helmetAnim = animCache.loadPicture(spriteName, "fhelmet");
            }

            if(weaponId > 0) {
                ItemInfo weaponDef = ItemManager.getInstance().getItem(weaponId);
                
                String spriteName = "fweapon" + weaponDef.level;

                weaponAnim = animCache.loadPicture(spriteName, spriteName);
            }
        }
    }

    public byte npcType;
    public short npcId;
    public byte tileX;
    public byte tileY;
    public short picId;
    public byte offsetX;
    public byte offsetY;
    public byte markType;
    /**
     * Bit 0 turns on the mission tag drawn by drawOverlay; setMark fills it from bits 4 to 7 of
     * the mark state.
     */
    public int flags;
    public String label;
    public int labelY;
    public boolean female;
    public short bodyId;
    public byte flagByte;
    public short weaponId;
    public byte weaponLevel;
    public short helmetId;
    public byte paddingByte;
    public ItemBlock chatLines;
    public ItemBlock chatLinesExtra;

    public long lastUpdate;
    /**
     * Pixels still owed to the offsets; updateMovement keeps only its fractional part between
     * calls.
     */
    public float moveProgress;
    public byte moveDirection;
    public long chatStartTime;
    /**
     * In pixels per second, as used by updateMovement.
     */
    public float speed;
    public long expireTime;
    public float targetSpeed;

    public boolean loaded;
    public String chatMessage;
    public int blinkTimer;
    /**
     * A targetType of 1 plays "skill3" and any other value "skill152". The effect plays once, and
     * drawSprite drops it when it finishes.
     */
    public void setSkill(int targetType) {
        
        if(this.skillAnim == null) {
            this.skillAnim = new Animation();
        }
        
        this.skillAnim.loadFromPaths("skill" + (targetType == 1 ? 3 : 152), "skill" + (targetType == 1 ? 3 : 152));
        this.skillAnim.setLooping(false);
    }

    /**
     * The mark is drawn labelY pixels above y, so loadNpc must have set labelY first. Only the 43
     * by 13 top-left region of the mission tag image is drawn.
     */
    public void drawOverlay(CanvasGraphics g, int x, int y) {
        int offsetY = getLabelY();
        if(markType > 0) {
            markAnim.drawFrame(g, 1, x + 16, y + 16 - offsetY, true, 0);
        }
        
        if((flags & 1) == 1) {
            Tools.drawImageRegion(g, missionTagImage, 0, 0, 43, 13, x + 8 - 22, y + 10 - offsetY);
        }
    }

    /**
     * Rows wrap at 100 pixels, counting 25 for a face tag and 22 for a smiley. The scan checks for
     * a tag at prevPos before one at pos. When a tag shows up at pos, the text since prevPos is
     * first stored as its own piece, and the next pass finds the tag at prevPos. For "hi[#3]",
     * "hi" becomes a text piece at x 0, then a face piece with style 3 goes at x equal to the
     * width of "hi", and pos ends at 2+3+1 = 6.
     */
    public void layoutChat(String text) {

        ItemBlock chatLines = new ItemBlock();
        int pos = 0;
        int prevPos = 0;
        int line1size = 0;
        int width = 0;
        int height = 0;

        TextTag tempLine;
        int tagType = 0;

        while(pos < text.length()) {
            int tagSize = matchFaceTag(text, prevPos);
            if(tagSize != 0) {
                if(width + 25 > 100) { //next line needed
                    addChatLine(chatLines);
                    
                    chatLines = new ItemBlock();
                    width = 0;
                }

                tempLine = new TextTag();
                tempLine.startX = 2;
                tempLine.endX = width;
                // tagSize is the digit count, so the substring holds just the digits, and pos then
                // skips the three bracket characters plus the digits.
                tempLine.style = Tools.parseIntSafe(text.substring(prevPos+2, prevPos+2+tagSize));
                chatLines.addPiece(tempLine);

                pos = prevPos + 3 + tagSize;
                prevPos = pos;

                width += 25;
                continue;
            }
            
            tagType = matchSmileyTag(text, prevPos);
            if(tagType != 0) {
                if((width + 22) > 100) {
                    addChatLine(chatLines);
                    
                    chatLines = new ItemBlock();
                    width = 0;
                }

                tempLine = new TextTag();
                tempLine.startX = 3;
                tempLine.endX = width;
                tempLine.endY = 0;
                tempLine.flags = Tools.parseIntSafe(text.substring(prevPos+2, prevPos+2+tagType));
                chatLines.addPiece(tempLine);

                pos = prevPos + 3 + tagType;
                prevPos = pos;

                width = width + 22;
                continue;
            }

            tagType = matchFaceTag(text, pos);
            if(tagType != 0) {
                tempLine = new TextTag();
                tempLine.startX = 0;
                tempLine.text = text.substring(prevPos, pos);
                tempLine.endX = width;
                tempLine.endY = height;
                chatLines.addPiece(tempLine);

                // The text piece's measured width moves the x of the next piece along the row.
                width += line1size;

                line1size = 0;
                prevPos = pos;
                continue;
            }

            tagType = matchSmileyTag(text, pos);
            if(tagType != 0) {
                tempLine = new TextTag();
                tempLine.startX = 0;
                tempLine.text = text.substring(prevPos, pos);
                tempLine.endX = width;
                tempLine.endY = height;

                chatLines.addPiece(tempLine);

                width += line1size;
                line1size =0;
                prevPos = pos; //else you get duplicate drawing
                continue;
            }

            // Only plain characters get here, so line1size measures only the text since the last
            // piece.
            line1size += Tools.measureChar(text.charAt(pos));

            //next line; the current character starts the new line
            if(line1size > 100) {
                tempLine = new TextTag();
                tempLine.startX = 0;
                tempLine.text = text.substring(prevPos, pos);
                tempLine.endX = width;
                tempLine.endY = height;
                chatLines.addPiece(tempLine);

                addChatLine(chatLines);
                
                chatLines = new ItemBlock();
                line1size = 0;
                prevPos = pos;
                width = 0;
                continue;
            }
            pos++;
        }

        // Text after the last tag or wrap point becomes the final piece; a string that ends on a
        // tag leaves nothing over.
        if(prevPos < text.length()) { //text left over
            tempLine = new TextTag();
            tempLine.text = text.substring(prevPos);
            tempLine.startX = 0;
            tempLine.endX = width;
            tempLine.endY = height;

            chatLines.addPiece(tempLine);
        }

        addChatLine(chatLines);
    }

    /**
     * Does its work only while loaded is false. For npcType 2 with no matching mission it returns
     * before setting loaded, so a later call tries again. picId is padded to two digits, so 7
     * gives "npc07" and 12 gives "npc12".
     */
    public void loadNpc(GameEngine game) {
        if(!loaded){
            String name;
            if (npcType == 0) {
                if(picId < 10) {
                    name = "npc0" + picId;
                } else {
                    name = "npc" + picId;
                }
                npcAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough(name), Tools.identityText(name));

            } else if(npcType == 1) {
                this.loadBodyImages();
            } else if(npcType == 2) {
                this.mission = game.findItemSlot(picId);
                if (this.mission == null) {
                    return;
                }
                if(this.mission.isReady()) {
                    if(this.mission.getScore() == 102) {
                        npcAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough("r_kylin"), Tools.identityText("btm" + this.mission.getScore()));
                    } else {
                        Tools.logDebug("cnpc type 2 " + this.mission.getScore());
                        npcAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough("btm" + this.mission.getScore()), Tools.identityText("btm" + this.mission.getScore()));
                    }
                    
                } else {
                    name = "btm" + picId + ".png";
                    npcImage = ImageManager.getInstance().getByName("/res/pic/" + name);
                }

            } else if(npcType == 3) {
                if(picId < 10) {
                    name = "npc0" + picId;
                } else {
                    name = "npc" + picId;
                }    
                bodyAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough(name), Tools.identityText(name));
            } else if(npcType == 4) {
                Tools.logDebug("npc type 4 , picid  = " + picId);
                // picId 52 is turned into a type 0 NPC that uses "npc07", so later drawing and
                // height checks go through the type 0 branches.
                if(picId == 52) {
                    npcType = 0;
                    npcAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough("npc07"), Tools.identityText("npc07"));
                } else {
                    name = "btm" + picId;
                    npcAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough(name), Tools.identityText(name));
                    
                }
            }
            
            loaded = true;
            // getHeight reads the animation or image loaded just above, so this line must come
            // after that loading.
            labelY = this.getHeight() - 15;
            
            if(shadowImage == null) {
                shadowImage = Tools.loadVipImage("/res/pic/npcshadow.png");
            }
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getLabelY() {
        return labelY;
    }

    /**
     * The low four bits give the mark type and bits 4 to 7 the flags; 0x13 gives mark 3 with the
     * mission tag. Nothing changes unless the mark type differs from the current one, so a new
     * flag value with the same mark type is ignored. Mark type 0 leaves markAnim null.
     */
    public void setMark(int markState) {

        int markType = markState & 0xf;
        int flagBits = (markState & 0xf0) >> 4;

        if(this.markType != markType) {
            markAnim = null;
            this.markType = (byte)markType;
            this.flags = (byte)flagBits;

            if(this.markType == 1) {
                markAnim = SpriteCache.getInstance().loadPicture("emark", "emark");
            } else if(this.markType == 2) {
                markAnim = SpriteCache.getInstance().loadPicture("qmark2", "qmark");
            } else if(this.markType == 3) {
                markAnim = SpriteCache.getInstance().loadPicture("qmark", "qmark");
            }

            if((this.flags & 1) == 1) {
                missionTagImage = ImageManager.getInstance().getByName("/res/pic/missiontag.png");
            }
        }
    }

    /**
     * moveDirection below 6 picks frame argument 0 and 6 or more picks 2, with the two swapped for
     * npcType 2. For npcType 1 the layers go body, overlay, helmet, weapon, so each later layer is
     * drawn over the ones before it. The skill effect is drawn last, over the sprite.
     */
    public void drawSprite(CanvasGraphics g, int x, int y) {
        int diff = 2;
        if(npcType == 0) {
            g.drawImage(shadowImage, x - 16 - 3, y + 10, 20); 
            npcAnim.draw(g, x + 16 + offsetX, y + 32 + offsetY, moveDirection < 6 ? 0 : diff);
        } else if (npcType == 4) {
            if(npcId == 30 || npcId == 218) {
                g.drawImage(shadowImage, x - 16 - 3, y, 20);
                npcAnim.draw(g, x + 16 + offsetX, y + 32 + offsetY, moveDirection < 6 ? 0 : diff);
            } else {
                g.drawImage(shadowImage, x - 16 - 3, y, 20);
                npcAnim.draw(g, x + 16 + offsetX, y + 32 + offsetY, moveDirection < 6 ? 0 : diff);
            }
        } else if(npcType == 2) {
            if(this.mission == null) {
                return;
            }
            g.drawImage(shadowImage, x - 16 + offsetX, y, 20);
            
            if (this.mission.isReady()) {
                if (npcAnim != null) {
                    npcAnim.draw(g, x + 16 + offsetX, y + 32 + offsetY, moveDirection < 6 ? 2 : 0);
                }
            } else {
                g.drawImage(npcImage, x + 16 - npcImage.getWidth() / 2 + offsetX, y + 32 - npcImage.getHeight() + offsetY, 20);
            }
        } else if(npcType == 1) {
            bodyAnim.drawFrame(g, 1, offsetX + (x + 16), offsetY + (y + 24), true, 0);

            if(overlayAnim != null) {
                overlayAnim.drawFrame(g, 1, offsetX + (x + 16), offsetY + (y + 24), true, 0);
            }
            if(helmetAnim != null) {
                helmetAnim.drawFrame(g, 1, offsetX + (x + 16), offsetY + (y + 24), true, 0);
            }
            if(weaponAnim != null) {
                weaponAnim.drawFrame(g, 1, offsetX + (x + 16), offsetY + (y + 24), true, 0);
            }
        } else {
            bodyAnim.drawFrame(g, 1, offsetX + (x + 16), offsetY + (y + 24), true, 0);
        }

        if(skillAnim != null) {
            
            // A finished effect is cleared before drawing, so it is not drawn again on later
            // frames.
            if(skillAnim.isFinished()) {
                skillAnim = null;
            } else {
                skillAnim.draw(g, x + 16 + offsetX, y + 32 + offsetY, 0);
            }
        }
        Tools.resetClip(g);
    }

    /**
     * npcType 1 has a fixed height of 41, and a ready mission with npcId 416 uses 73. A type 2 NPC
     * with no mission returns 0. The other cases read the loaded animation or image, so this must
     * run after loadNpc.
     */
    public int getHeight() {
        int i = 0;
        
        if(npcType == 0 || npcType == 4) {
            Tools.logDebug("--npc img  , type = " + npcType);
            i = npcAnim.getCurrentDuration();
        } else if (npcType == 2) {
            if(mission == null) {
                return 0;
            }
            if (mission.isReady()) {
                if(npcId == 416) {
                    i = 73;
                } else {
                    i = npcAnim.getCurrentDuration();
                }
            } else {
                i = npcImage.getHeight();
            }
        } else if(npcType == 1) {
            i = 41;
        } else {
            i = bodyAnim.getCurrentDuration();
        }
        
        return i;
    }

    /**
     * One row is as wide as the message plus 4; when there is a second row the width is fixed at
     * 100. The box is centred on x and kept between 0 and GameConstants.activeCount. Each row adds
     * font height plus 2, and the box moves up by the extra rows: with font height 12 and two rows
     * it is 28 tall and starts at y - 24.
     */
    public void drawChatBubble(CanvasGraphics g, int x, int y) {
        if(chatMessage != null){ //balloon
            if(npcId == npcId) {
                
                int bubbleRows = 1;
                int bubbleWidth = Tools.getStringWidth(chatMessage) + 4;
                if(chatLinesExtra != null) {
                    bubbleRows = 2;
                    bubbleWidth = 100;
                }
                x -= bubbleWidth / 2;
                if(x < 0) {
                    x = 0;
                }
                if(x + bubbleWidth > GameConstants.activeCount) {
                    x = GameConstants.activeCount - bubbleWidth;
                }
                int bubbleHeight = ((Tools.getFontHeight() + 2) * bubbleRows);
                
                y = y - 10 - (bubbleRows - 1) * (Tools.getFontHeight() + 2);
                
                g.setColor(0x000000);
                g.drawRect(x, y, bubbleWidth, bubbleHeight);

                g.setColor(0xffffff);
                
                // The white fill is inset by one pixel so the black border drawn before it stays
                // visible.
                g.fillRect(x+1, y+1, bubbleWidth-1, bubbleHeight-1);
                g.setColor(0x000000);

                drawChatLines(g, chatLines, x+2, y-1);
                drawChatLines(g, chatLinesExtra, x+2, y+Tools.getFontHeight()+1);
                
                //timeout chat message after 8 seconds
                if(System.currentTimeMillis() - chatStartTime > 8000) {
                    // The clear comes after drawing, so the bubble is drawn once more on the frame
                    // it expires; chatStartTime has to be set when a message is assigned.
                    chatMessage = null;
                    chatLines = null;
                    chatLinesExtra = null;
                }
            }
        }
    }
    
    //moves the NPC's sprite by its speed and direction
    public void updateMovement() {
        // The first call measures from whatever lastUpdate already holds. Once the time passes
        // expireTime, speed switches to targetSpeed, after this call's progress has used the old
        // speed.
        long now = System.currentTimeMillis();
        
        // Elapsed milliseconds times speed over 1000 gives pixels: 50 ms at speed 64 adds 3.2.
        moveProgress += (float)(now - lastUpdate) * speed / 1000f;
        lastUpdate = now;
        if(lastUpdate >= expireTime) {
            speed = targetSpeed;
        }
        // 2 moves up, 4 left, 8 down and 6 right. The loops keep the offset in 0 to 31 and carry
        // each full 32 pixels into the tile coordinate. Any other direction moves nothing, though
        // progress is still added and then cut to its fraction.
        switch (moveDirection) {
            case 2:
                offsetY -= moveProgress;
                while (offsetY < 0) {
                    tileY--;
                    offsetY += 32;
                }
                break;
            case 4:
                offsetX -= moveProgress;
                while(offsetX < 0) {
                    tileX--;
                    offsetX += 32;
                }
                break;
            case 8:
                offsetY += moveProgress;
                while(offsetY >= 32) {
                    tileY++;
                    offsetY -= 32;
                }
                break;
            case 6:
                offsetX += moveProgress;
                while(offsetX >= 32) {
                    tileX++;
                    offsetX -= 32;
                }
                break;
            default:
                break;
        }
        moveProgress = moveProgress - (int)moveProgress;
    }
    
    /**
     * This bubble belongs to the head mark; a markType of 0 drops the message without drawing it.
     * blinkTimer runs through 0 to 40, and the bubble is drawn while it is 20 or less, so it shows
     * on 21 of every 41 calls. The box is the message width plus 2 wide and sits one font height
     * above y.
     */
    public void drawMessage(CanvasGraphics g, int x, int y) {
        
        int chatHeight = Tools.getFontHeight() + 2;
        if(chatMessage != null){ //balloon
            if(markType == 0) {
                chatMessage = null;
            } else {
                blinkTimer++;
                if(blinkTimer > 40) {
                    blinkTimer = 0;
                }

                if(blinkTimer <= 20) {
                    int bubbleWidth = Tools.getStringWidth(chatMessage) + 2;
                    x -= bubbleWidth / 2;
                    y -= Tools.getFontHeight();
                    g.setColor(0x000000);
                    g.drawRect(x, y, bubbleWidth, chatHeight);

                    g.setColor(0xffffff);
                    g.fillRect(x+1, y+1, bubbleWidth-1, chatHeight-1);
                    g.setColor(0x000000);

                    g.drawString(chatMessage, x, y, 0);
                }
            }
        }
    }
 

}
