/*
 * Models one character on a tile map: a tile position plus a pixel offset inside the tile (32
 * pixels per tile), a small ring buffer of pending moves, and an optional chain of followers that
 * copy the leader's steps. Moves either jump straight to the target (walkDirection,
 * moveTowardTile) or are split into a running step advanced by flushPendingMove and fed from the
 * queue by applyQueuedMove. The load methods build resource names from gender, ride pet, armor and
 * weapon data and fill the Animation fields. drawPlayer and drawLayers then draw those layers in
 * an order picked from facing, ride and body type. drawLayers uses shadowAnim and bodyAnim without
 * null checks, so loadPetAnims and loadBody (for example through loadAll) must run before any draw
 * call.
 */
package unnamed;

public abstract class RoleSprite {
    /**
     * Drawn first by drawLayers; filled by loadPetAnims with a plain or pet-specific shadow.
     */
    public Animation shadowAnim;
    public Animation bodyAnim;
    public Animation wingAnim;
    public Animation weaponAnim;
    public Animation weaponEffect;
    public Animation weaponGlow;
    public Animation badgeAnim;
    public Animation rideAnim;
    public Animation rideArmorAnim;
    public Animation phenixEffect;
    public Animation ridePhenixLight;
    public Animation phenixBurst;
    public Animation phenixLight;
    /**
     * Pet or bottom layer for the appearance drawn by drawPlayer; loaded once, while null, and
     * kept until something clears it.
     */
    public Animation mainLayer;
    public Animation shadowLayer;
    public Animation armorLayer;
    public Animation weaponLayer;
    /**
     * Fallback picture drawn while the appearance tracker is not ready.
     */
    public Picture bottomImage;
    public int lastFrame;
    /**
     * Set by drawPlayer from facing: 2 gives 4, 8 gives 5, 4 gives 6, 6 gives 7, anything else
     * gives 0.
     */
    public int drawLayer;

    /**
     * Loaded lazily by drawChatBubble and reused for the bubble tail.
     */
    private Picture digitImage;
    /**
     * Read index into moveQueue; the queue is empty exactly when it equals writeIndex.
     */
    private int readPos;

    /**
     * Current nickname, picked from nicks by setNickIndex or initNick.
     */
    public String nick;
    public String[] nicks;
    public String[] nickTexts;
    /**
     * Parallel to nicks; initNick takes the first nick whose type is 2.
     */
    public int[] nickTypes;

    public String name;
    public int roleId;
    /**
     * Effective speed: the lowest baseSpeed among this sprite and its linked followers, as worked
     * out by updateSpeed.
     */
    public int speed;
    /**
     * Four times the speed level passed to setRide; the constructor's 8 * 4 stands for level 8.
     */
    public int baseSpeed;
    /**
     * Values above 0 mean riding; 100 to 103 each pick their own resource names, and the
     * constructor starts it at -1.
     */
    public int ridePetId;
    public int rideEquipId;
    public int rideEquipLevel;

    /**
     * Direction codes: 2 lowers tileY, 8 raises it, 4 lowers tileX, 6 raises it; drawPlayer turns
     * any other value into 5.
     */
    public byte facing;
    /**
     * Tile coordinates are bytes, so they only hold -128..127.
     */
    public byte tileX;
    public byte tileY;
    /**
     * Snapshot taken before each move; followers use their predecessor's snapshot as their target.
     */
    public byte prevTileX;
    public byte prevTileY;
    public byte prevOffsetX;
    public byte prevOffsetY;
    /**
     * drawBadge shows frame badgeId - 1, so 0 or less shows no badge.
     */
    public short badgeId;

    // ring buffer of queued moves, stored as (direction, amount) byte pairs
    private byte[] moveQueue;
    /**
     * Write index into moveQueue; pushMove keeps it from catching up with readPos.
     */
    private int writeIndex;

    /**
     * Pixel offset inside the current tile; moveOffset keeps it in 0..31 by carrying whole tiles
     * into tileX and tileY.
     */
    public byte offsetX;
    public byte offsetY;

    public GameEngine map;

    public RoleSprite(GameEngine map, int id, String playerName) {
        // 100 bytes hold (direction, amount) pairs; pushMove drains the queue before the pair that
        // would make writeIndex equal readPos.
        this.moveQueue = new byte[100];
        this.name = "";
        this.baseSpeed = 8 * 4;
        this.speed = this.baseSpeed;
        this.ridePetId = -1;
        this.map = map;
        this.roleId = id;
        this.name = playerName;
        // -1 until setLayerOrder stores a value.
        this.layerOrder = -1;
        this.mountState = 0;
        this.writeIndex = 0;
    }

    /**
     * Returns 0 when the queue is empty, which applyQueuedMove reads as "no move"; the index wraps
     * from 100 back to 0.
     */
    private int readByte() {
        byte value = 0;
        if (this.writeIndex != this.readPos) {
            value = moveQueue[this.readPos++];
            if (this.readPos >= 100) {
                this.readPos = 0;
            }
        }
        return value;
    }

    /**
     * Both values are stored as bytes, so only amounts in -128..127 read back unchanged.
     */
    private void pushMove(int dir, int amount) {
        // queue about to fill: apply everything that is pending at once
        if ((this.writeIndex + 2) % 100 == this.readPos) {
            this.finishMoves();
        }
        moveQueue[this.writeIndex++] = (byte) dir;
        moveQueue[this.writeIndex++] = (byte) amount;
        // writeIndex only grows in steps of 2 from 0, so it reaches exactly 100 and wraps to 0.
        if (this.writeIndex >= 100) {
            this.writeIndex -= 100;
        }
    }

    /**
     * Adds or removes amount pixels along one axis and carries overflow into the tile. For
     * example, offsetX 30 moved 5 in direction 6 gives 35, so offsetX becomes 3 and tileX goes up
     * by 1. Codes other than 2, 4, 6 and 8 leave the position unchanged.
     */
    private void moveOffset(int dir, int amount) {
        switch (dir) {
            case 2:
                this.offsetY -= amount;
                while (this.offsetY < 0) {
                    this.offsetY += 32;
                    --this.tileY;
                }
                break;
            case 4:
                this.offsetX -= amount;
                while (this.offsetX < 0) {
                    this.offsetX += 32;
                    --this.tileX;
                }
                break;
            case 6:
                this.offsetX += amount;
                while (this.offsetX >= 32) {
                    this.offsetX -= 32;
                    ++this.tileX;
                }
                break;
            case 8:
                this.offsetY += amount;
                while (this.offsetY >= 32) {
                    this.offsetY -= 32;
                    ++this.tileY;
                }
                break;
        }
    }

    /**
     * Starts a two-phase step. Half the amount (amount >> 1) is applied now, and the same half is
     * applied again by the first flushPendingMove. A step therefore covers 2 × (amount >> 1)
     * pixels in total: 32 gives 16 + 16, and 5 gives 2 + 2.
     */
    private void applyMove(int direction, int amount) {
        this.prevTileX = this.tileX;
        this.prevTileY = this.tileY;
        this.prevOffsetX = this.offsetX;
        this.prevOffsetY = this.offsetY;
        this.facing = (byte) direction;
        // jumpSteps holds the step's direction; while it is above 0, isJumping is true and
        // queueStep queues new moves.
        this.jumpSteps = (byte) direction;
        this.pendingMove = (byte) (amount >> 1);
        if (this.pendingMove != 0) {
            this.moveOffset(direction, this.pendingMove);
            if (this.chain != null && this.linked) {
                for (int i = 1; i < this.chain.count; ++i) {
                    // Pixel coordinate is tile * 32 + offset; each follower heads for the spot its
                    // predecessor held before this move.
                    int px = this.chain.entries[i - 1].prevTileX * 16 * 2 + this.chain.entries[i - 1].prevOffsetX;
                    int py = this.chain.entries[i - 1].prevTileY * 16 * 2 + this.chain.entries[i - 1].prevOffsetY;
                    this.chain.entries[i].moveTowards(px, py);
                }
            }
        }
    }

    /**
     * Reloads body and wing with loadBody, then calls releaseAll on every non-null layer; the ride
     * layer is included only while riding.
     */
    public void releaseLayers() {
        this.loadBody();
        if (this.shadowAnim != null) {
            this.shadowAnim.releaseAll();
        }
        if (this.bodyAnim != null) {
            this.bodyAnim.releaseAll();
        }
        if (this.wingAnim != null) {
            this.wingAnim.releaseAll();
        }
        if (this.weaponAnim != null) {
            this.weaponAnim.releaseAll();
        }
        if (this.weaponEffect != null) {
            this.weaponEffect.releaseAll();
        }
        if (this.isRiding() && this.rideAnim != null) {
            this.rideAnim.releaseAll();
        }
        if (this.phenixEffect != null) {
            this.phenixEffect.releaseAll();
        }
        if (this.ridePhenixLight != null) {
            this.ridePhenixLight.releaseAll();
        }
    }

    /**
     * Clears weaponAnim and weaponGlow before anything else, so a weapon id of 0 or less leaves no
     * weapon layers.
     */
    public void loadWeapon() {
        SpriteCache picCache = SpriteCache.getInstance();
        int weaponId = this.getWeaponId();
        this.weaponAnim = null;
        this.weaponGlow = null;
        if (weaponId > 0) {
            String gender = this.female ? "f" : "m";
            String prefix = "";
            // The "r_" prefix is used while riding when MainCanvas.flagBa is set, or, without it,
            // only for the hero.
            if (this.isRiding() && MainCanvas.flagBa) {
                prefix = "r_";
            } else if (this.isRiding() && !MainCanvas.flagBa && this.roleId == GameEngine.getHero().roleId) {
                prefix = "r_";
            }
            // The pet tag is added under the same two conditions; a ride id outside 100..103 keeps
            // the plain "r_" prefix.
            if (this.isRiding() && MainCanvas.flagBa) {
                if (this.ridePetId == 100) {
                    prefix = String.valueOf(prefix) + "calabash_";
                } else if (this.ridePetId == 101) {
                    prefix = String.valueOf(prefix) + "wolf_";
                } else if (this.ridePetId == 102) {
                    prefix = String.valueOf(prefix) + "kylin_";
                } else if (this.ridePetId == 103) {
                    prefix = String.valueOf(prefix) + "phnx_";
                }
            } else if (this.isRiding() && !MainCanvas.flagBa && this.roleId == GameEngine.getHero().roleId) {
                if (this.ridePetId == 100) {
                    prefix = String.valueOf(prefix) + "calabash_";
                } else if (this.ridePetId == 101) {
                    prefix = String.valueOf(prefix) + "wolf_";
                } else if (this.ridePetId == 102) {
                    prefix = String.valueOf(prefix) + "kylin_";
                } else if (this.ridePetId == 103) {
                    prefix = String.valueOf(prefix) + "phnx_";
                }
            }
            ItemInfo item = ItemManager.getInstance().getItem(weaponId);
            // For example, a female role with a weapon item of level 3, riding pet 101 with flagBa
            // set, loads "fweapon3" with "r_wolf_fweapon3" as the second name.
            String resNameA = String.valueOf(gender) + "weapon" + item.level;
            this.weaponAnim = picCache.loadPicture(Tools.passThrough(resNameA), Tools.identityText(String.valueOf(prefix) + resNameA));
            int wpp = this.getPowerLevel();
            // Power 15 or more adds the "weaponp" glow, 7..14 adds "weaponb", and below 7 no glow
            // is loaded.
            if (wpp >= 15) {
                this.weaponGlow = picCache.loadPicture(Tools.passThrough("weaponp"), Tools.identityText("wpeffect"));
            } else if (wpp >= 7) {
                this.weaponGlow = picCache.loadPicture(Tools.passThrough("weaponb"), Tools.identityText("wpeffect"));
            }
        }
    }

    /**
     * weaponEffect is cleared first and is set only when both the weapon id and the effect type
     * are above 0.
     */
    public void loadWeaponEffect() {
        SpriteCache picCache = SpriteCache.getInstance();
        int weaponId = this.getWeaponId();
        this.weaponEffect = null;
        if (weaponId > 0) {
            ItemInfo item = ItemManager.getInstance().getItem(weaponId);
            int effectType = this.getWeaponEffectType();
            if (effectType > 0) {
                String resName = "weff";
                // Types 1..4 map to _b, _g, _y and _p; any other positive type falls back to _b.
                switch (effectType) {
                    case 1: {
                        resName = String.valueOf(resName) + "_b";
                        break;
                    }
                    case 2: {
                        resName = String.valueOf(resName) + "_g";
                        break;
                    }
                    case 3: {
                        resName = String.valueOf(resName) + "_y";
                        break;
                    }
                    case 4: {
                        resName = String.valueOf(resName) + "_p";
                        break;
                    }
                    default: {
                        resName = String.valueOf(resName) + "_b";
                        break;
                    }
                }
                int bodyType = this.getBodyType();
                // Body types 2 and 4 use the "_42" variant of the effect sheet.
                if (bodyType == 2 || bodyType == 4) {
                    Tools.logDebug("player load we, use 42 png ");
                    resName = String.valueOf(resName) + "_42";
                }
                // The pet tags here are shorter than in loadWeapon ("cala_" instead of
                // "calabash_"), and the item level ends the name.
                StringBuffer prefix = new StringBuffer(this.female ? "weff_f_" : "weff_m_");
                if (this.isRiding() && MainCanvas.flagBa) {
                    if (this.ridePetId == 100) {
                        prefix.append("cala_");
                    } else if (this.ridePetId == 101) {
                        prefix.append("wolf_");
                    } else if (this.ridePetId == 102) {
                        prefix.append("kylin_");
                    } else if (this.ridePetId == 103) {
                        prefix.append("phnx_");
                    }
                } else if (this.isRiding() && !MainCanvas.flagBa && this.roleId == GameEngine.getHero().roleId) {
                    if (this.ridePetId == 100) {
                        prefix.append("cala_");
                    } else if (this.ridePetId == 101) {
                        prefix.append("wolf_");
                    } else if (this.ridePetId == 102) {
                        prefix.append("kylin_");
                    } else if (this.ridePetId == 103) {
                        prefix.append("phnx_");
                    }
                }
                // For example, effect type 3, body type 2, a male role riding pet 101 with flagBa
                // set, and item level 5 gives "weff_y_42" and "weff_m_wolf_5".
                this.weaponEffect = picCache.loadPicture(resName, prefix.append(item.level).toString());
            }
        }
    }

    public abstract int getWeaponEffectType();

    /**
     * Reloads only the weapon with loadWeapon, then calls releaseAll on each non-null body, ride
     * and weapon layer.
     */
    public void reloadWeaponLayers() {
        this.loadWeapon();
        if (this.shadowAnim != null) {
            this.shadowAnim.releaseAll();
        }
        if (this.bodyAnim != null) {
            this.bodyAnim.releaseAll();
        }
        if (this.wingAnim != null) {
            this.wingAnim.releaseAll();
        }
        if (this.weaponAnim != null) {
            this.weaponAnim.releaseAll();
        }
        if (this.rideAnim != null) {
            this.rideAnim.releaseAll();
        }
        if (this.rideArmorAnim != null) {
            this.rideArmorAnim.releaseAll();
        }
    }

    /**
     * Starts from this sprite's own baseSpeed and lowers it to the slowest linked follower. For
     * example, base 32 with followers at 24 and 40 gives 24. Without a linked chain, speed equals
     * baseSpeed.
     */
    public void updateSpeed() {
        this.speed = this.baseSpeed;
        if (this.chain != null && this.linked) {
            // Starts at 1 because entry 0 is the chain's leader.
            for (int i = 1; i < this.chain.count; ++i) {
                if (this.speed > this.chain.entries[i].baseSpeed) {
                    this.speed = this.chain.entries[i].baseSpeed;
                }
            }
        }
    }

    public abstract int getAppearanceId();
    public abstract int getWeaponKind();
    public abstract int getArmorId();
    public abstract int getArmorTier();

    /**
     * True from applyMove until flushPendingMove clears jumpSteps.
     */
    public boolean isJumping() {
        return this.jumpSteps > 0;
    }

    /** A step is running (the patrol waits for it). */
    public boolean isWalking() {
        return this.jumpSteps > 0;
    }

    /** No queued step is left to walk. */
    public boolean hasArrived() {
        return this.writeIndex == this.readPos;
    }

    /** Neither a running nor a queued step: a direction input may start a new one. */
    public boolean isIdle() {
        return !this.isWalking() && this.hasArrived();
    }

    public boolean isRiding() {
        // The constructor's -1, and 0, both mean not riding.
        return this.ridePetId > 0;
    }

    public int getId() {
        return this.roleId;
    }

    public void setChatText(final String text) {
        this.chatText = text;
        // drawChatBubble drops the text once 10 seconds have passed since this timestamp.
        this.chatTime = System.currentTimeMillis();
    }

    /**
     * Returns false when badgeId is 0 or less or when the badge sheet can't be loaded; otherwise
     * draws the badge 12 pixels below the given point.
     */
    public boolean drawBadge(CanvasGraphics g, int i, int j) {
        boolean flag = true;
        j += 12;
        int badge = getBadgeId();
        if (badge > 0) {
            // The sheet is loaded once and reused on later draws.
            if (badgeAnim == null) {
                badgeAnim = SpriteCache.getInstance().loadPicture("badge", "badge");
            }
            if (badgeAnim != null) {
                badgeAnim.drawFrame(g, badge - 1, i, j, true, 0);
            } else {
                flag = false;
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Matches by roleId, not by object identity, and includes entry 0, the leader.
     */
    public boolean hasFollower(RoleSprite player) {
        boolean flag = false;
        if (this.chain != null) {
            for (int i = 0; i < this.chain.count; ++i) {
                if (this.chain.entries[i].roleId == player.roleId) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    public void setLayerOrder(int i) {
        // Stored as a byte, so values outside -128..127 wrap.
        this.layerOrder = (byte) i;
    }

    /**
     * Works in pixels (tile * 32 + offset) and closes only one axis per call, X before Y. For
     * example, from pixel x 106 toward 96 it queues direction 4 with amount 10.
     */
    public void moveTowards(int x, int y) {
        int ox = this.tileX * 16 * 2 + this.offsetX;
        int oy = this.tileY * 16 * 2 + this.offsetY;
        if (ox > x) {
            this.queueStep(4, ox - x);
        } else if (ox < x) {
            this.queueStep(6, x - ox);
        } else if (oy > y) {
            this.queueStep(2, oy - y);
        } else if (oy < y) {
            this.queueStep(8, y - oy);
        } else {
            this.prevTileX = this.tileX;
            this.prevTileY = this.tileY;
            this.prevOffsetX = this.offsetX;
            this.prevOffsetY = this.offsetY;
        }
    }

    /**
     * Compares tiles only, so a sprite on the right tile but at a non-zero offset is not moved.
     */
    public void moveTo(int x, int y, int direction) {
        if (this.tileX != x || this.tileY != y) {
            this.setTileAndChain(x, y, direction);
        }
    }

    public void setRide(int id, int equipId, int equipLevel, int speedLevel) {
        this.ridePetId = id;
        this.rideEquipId = equipId;
        this.rideEquipLevel = equipLevel;
        // The new baseSpeed is capped again by the chain's slowest member.
        this.baseSpeed = speedLevel * 4;
        this.updateSpeed();
    }

    public abstract boolean isWedding();

    /**
     * Draws a bordered box above the sprite with the chat text, and clears the text once it is
     * older than 10 seconds.
     */
    public void drawChatBubble(CanvasGraphics g, int entityScreenX, int entityScreenY) {
        if (this.chatText != null) {
            int i1 = Tools.getStringWidth(this.chatText) + 4;
            int j1 = 1;
            // Text wider than 200 pixels is cut to a 200-pixel box with two lines. For example, a
            // width of 250 gives i1 = 200 and j1 = 2.
            if (i1 > 200) {
                i1 = 200;
                j1 = 2;
            }
            int k1 = entityScreenX - i1 / 2;
            // Keeps the box inside 0..GameConstants.activeCount horizontally.
            if (k1 < 0) {
                k1 = 0;
            }
            if (k1 + i1 > GameConstants.activeCount) {
                k1 = GameConstants.activeCount - i1;
            }
            int l1 = Tools.lineHeight * j1;
            // The box sits 70 pixels above the anchor, and a second line raises it by one font
            // height plus 2.
            int i2 = entityScreenY - 70 - (j1 - 1) * (Tools.getFontHeight() + 2);
            g.setColorRgb(130, 130, 130);
            g.drawRect(k1, i2, i1, l1);
            g.setColor(16777215);
            g.fillRect(k1 + 1, i2 + 1, i1 - 1, l1 - 1);
            if (this.digitImage == null) {
                this.digitImage = ImageManager.getInstance().getByName("/res/pic/digit.png");
            }
            // Small tail from the digit sheet under the box, centred on the sprite.
            Tools.drawImageRegion(g, this.digitImage, 79, 22, 5, 4, entityScreenX - 2, i2 + j1 * Tools.lineHeight);
            g.setColor(0);
            Tools.drawWrappedLines(g, this.chatText, k1, i2 + 2, i1 + 4, 0, Tools.getFontHeight());
            // Expiry is checked only when the bubble is drawn.
            if (System.currentTimeMillis() - this.chatTime > 10000L) {
                this.chatText = null;
            }
        }
    }

    /**
     * Needs this.chain to be set, for example by createChain. The follower is placed on the
     * leader's tile and facing with an empty queue before it is added.
     */
    public void attachTo(RoleSprite new_follower) {
        new_follower.setTileOnly(this.chain.entries[0].tileX, this.chain.entries[0].tileY, this.chain.entries[0].facing);
        this.chain.add(new_follower);
    }

    public void setNickIndex(int nickIndex) {
        // A negative index clears the nick; any other index must be below nicks.length.
        if (nickIndex < 0) {
            this.nick = null;
        } else {
            this.nick = this.nicks[nickIndex];
        }
    }

    /**
     * Moves whole tiles at once, X axis first, through walkDirection, with no queue involved. For
     * example, tileX 5 toward 3 calls walkDirection(4, 64).
     */
    public void moveTowardTile(int targetTileX, int targetTileY) {
        if (this.tileX > targetTileX) {
            this.walkDirection(4, (this.tileX - targetTileX) * 16 * 2);
        } else if (this.tileX < targetTileX) {
            this.walkDirection(6, (targetTileX - this.tileX) * 16 * 2);
        } else if (this.tileY > targetTileY) {
            this.walkDirection(2, (this.tileY - targetTileY) * 16 * 2);
        } else if (this.tileY < targetTileY) {
            this.walkDirection(8, (targetTileY - this.tileY) * 16 * 2);
        }
    }

    /**
     * Teleports without touching followers; resetMoves also zeroes the offset and empties the move
     * queue.
     */
    public void setTileOnly(int newSx, int newSy, int newFacing) {
        this.tileX = (byte) newSx;
        this.tileY = (byte) newSy;
        this.facing = (byte) newFacing;
        this.resetMoves();
    }

    public abstract boolean hasWing();

    public void drawSelf(CanvasGraphics g, int draw_x, int draw_y) {
        // Layer 5 gives frame 1 when no step is running.
        this.drawLayers(g, 5, draw_x, draw_y);
    }

    public void setStateCode(int value) {
        this.stateCode = (short) value;
    }

    /**
     * Starts the step at once only when nothing is running and the queue is empty; otherwise the
     * move waits its turn in the queue.
     */
    public void queueStep(int dir, int amount) {
        if (this.jumpSteps <= 0 && this.writeIndex == this.readPos) {
            this.applyMove(dir, amount);
        } else {
            this.pushMove(dir, amount);
        }
    }

    /**
     * Teleports this sprite and every linked follower to the same tile and facing, each with an
     * empty queue.
     */
    public void setTileAndChain(int newSx, int newSy, int newFacing) {
        this.tileX = (byte) newSx;
        this.tileY = (byte) newSy;
        this.facing = (byte) newFacing;
        this.resetMoves();
        if (this.chain != null && this.linked) {
            for (int i = 1; i < this.chain.count; ++i) {
                this.chain.entries[i].setTileOnly(newSx, newSy, newFacing);
            }
        }
    }

    public abstract int getBodyArmorId();

    /**
     * Applies the whole distance at once, unlike applyMove's halves, and leaves jumpSteps and the
     * queue alone.
     */
    public void walkDirection(int direction, int distance) {
        this.prevTileX = this.tileX;
        this.prevTileY = this.tileY;
        this.prevOffsetX = this.offsetX;
        this.prevOffsetY = this.offsetY;
        this.facing = (byte) direction;
        this.moveOffset(direction, distance);
        if (this.chain != null && this.linked) {
            // each follower walks to the tile its predecessor just left
            for (int i = 1; i < this.chain.count; ++i) {
                // Followers whose mountState is not 0 are left in place.
                if (this.chain.entries[i].mountState == 0) {
                    byte leaderTileX = this.chain.entries[i - 1].prevTileX;
                    byte leaderTileY = this.chain.entries[i - 1].prevTileY;
                    this.chain.entries[i].moveTowardTile(leaderTileX, leaderTileY);
                }
            }
        }
    }

    /**
     * Draws the player and, when an appearance id applies, the appearance layers behind or in
     * front of the player, depending on facing.
     */
    public void drawPlayer(CanvasGraphics g, int entityScreenX, int screenHeadY) {
        int draw_x = 0;
        int draw_y = 0;
        int width = 0;
        int height = 0;
        NpcData tracker = null;
        int effect = 0;
        int appearanceId = this.getAppearanceId();
        // The appearance is hidden for any sprite in a chain, and for other players unless
        // MainCanvas.hideOtherArmor is set.
        if (this.hasChain() || !MainCanvas.hideOtherArmor && this.map != null && this.roleId != GameEngine.getHero().roleId) {
            appearanceId = 0;
        }
        if (appearanceId != 0) {
            tracker = this.map.findItemSlot(appearanceId);
            // Layers are built only while mainLayer is null, so they are loaded once per sprite.
            if (tracker != null && tracker.isReady()) {
                if (this.mainLayer == null) {
                    Tools.logDebug("--- role drawPlayerandPet !");
                    if (appearanceId == 100 || appearanceId == 101 || appearanceId == 102 || appearanceId == 103) {
                        String petBase = "";
                        if (appearanceId == 100) {
                            petBase = "r_calabash";
                        } else if (appearanceId == 101) {
                            petBase = "r_wolf";
                        } else if (appearanceId == 102) {
                            petBase = "r_kylin";
                        } else if (appearanceId == 103) {
                            petBase = "r_phnx";
                        }
                        this.shadowLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));
                        // Pet 103 picks its sheet from the armor item's posX, and only at armor
                        // tier 5 or more: below 40 it uses the plain sheet, 40..69 "_40", 70..89
                        // "_70", 90 and up "_90". The banded sheets also load the burst and light
                        // layers.
                        if (appearanceId == 103) {
                            String bodyName = null;
                            String petImg = null;
                            if (this.getArmorTier() >= 5) {
                                ItemInfo item = ItemManager.getInstance().getItem(this.getArmorId());
                                if (item.posX < 40) {
                                    petImg = "r_phnx";
                                } else if (item.posX >= 40 && item.posX < 70) {
                                    petImg = String.valueOf(petBase) + "_40";
                                    bodyName = "_40";
                                } else if (item.posX >= 70 && item.posX < 90) {
                                    petImg = String.valueOf(petBase) + "_70";
                                    bodyName = "_70";
                                } else if (item.posX >= 90) {
                                    petImg = String.valueOf(petBase) + "_90";
                                    bodyName = "_90";
                                } else {
                                    petImg = "r_phnx";
                                }
                            } else {
                                petImg = "r_phnx";
                            }
                            this.mainLayer = SpriteCache.getInstance().loadPicture(petImg, petBase);
                            if (bodyName != null) {
                                this.phenixBurst = SpriteCache.getInstance().loadPicture("phenixEff" + bodyName, "phenixEff");
                                this.phenixLight = SpriteCache.getInstance().loadPicture("phenixLight" + bodyName, "phenixLight");
                            } else {
                                this.phenixBurst = null;
                                this.phenixLight = null;
                            }
                        } else {
                            this.mainLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough(petBase), Tools.identityText(petBase));
                            if (this.getArmorId() > 0) {
                                ItemInfo item = ItemManager.getInstance().getItem(this.getArmorId());
                                // Armor below posX 40 adds no layer. 40..69 uses leather and 70 or
                                // more uses armour, with tier below 3 giving _n, below 5 giving
                                // _b, else _g. For example, pet 101 with posX 75 and tier 4 gives
                                // "r_wolf_armour_b".
                                if (item.posX >= 40) {
                                    String armorBase = item.posX < 70 ? String.valueOf(petBase) + "_leather" : String.valueOf(petBase) + "_armour";
                                    String armorResName;
                                    if (this.getArmorTier() < 3) {
                                        armorResName = String.valueOf(armorBase) + "_n";
                                    } else if (this.getArmorTier() < 5) {
                                        armorResName = String.valueOf(armorBase) + "_b";
                                    } else {
                                        armorResName = String.valueOf(armorBase) + "_g";
                                    }
                                    this.armorLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough(armorResName), Tools.identityText(armorBase));
                                }
                            }
                        }
                    } else {
                        Tools.logDebug("--- player draw m_apetShadow !");
                        this.shadowLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));
                        // Any other appearance uses a "btm" sheet named by the tracker's score.
                        this.mainLayer = SpriteCache.getInstance().loadPicture("btm" + tracker.getScore(), "btm" + tracker.getScore());
                    }
                    if (this.getWeaponKind() == 4) {
                        this.weaponLayer = SpriteCache.getInstance().loadPicture("weaponb", "wpeffect");
                    } else if (this.getWeaponKind() == 5) {
                        this.weaponLayer = SpriteCache.getInstance().loadPicture("weaponp", "wpeffect");
                    }
                }
                // Size is known only when the tracker is ready; in the fallback path width and
                // height stay 0.
                width = 40;
                height = 70;
            } else if (this.bottomImage == null && tracker != null) {
                this.bottomImage = ImageManager.getInstance().getByName("/res/pic/btm" + tracker.getScore() + ".png");
                if (this.getWeaponKind() == 4) {
                    this.weaponLayer = SpriteCache.getInstance().loadPicture("weaponb", "wpeffect");
                } else if (this.getWeaponKind() == 5) {
                    this.weaponLayer = SpriteCache.getInstance().loadPicture("weaponp", "wpeffect");
                }
            }
            // Anchor per facing, plus per-pet nudges. For example, facing 6 with pet 102 gives
            // draw_x = entityScreenX - 40 - 32 - 25.
            if (this.facing == 2) {
                draw_x = entityScreenX - width / 2;
                draw_y = screenHeadY - height + 32;
                if (appearanceId == 102) {
                    draw_y += 15;
                }
            } else if (this.facing == 4) {
                draw_x = entityScreenX + 32;
                draw_y = screenHeadY - height;
                if (appearanceId == 100 || appearanceId == 101) {
                    draw_x += 15;
                } else if (appearanceId == 102) {
                    draw_x += 25;
                } else if (appearanceId == 103) {
                    draw_x += 18;
                }
                // Facing 4 draws the appearance with effect 2.
                effect = 2;
            } else if (this.facing == 6) {
                draw_y = screenHeadY - height;
                draw_x = entityScreenX - width - 32;
                if (appearanceId == 100 || appearanceId == 101) {
                    draw_x -= 15;
                } else if (appearanceId == 102) {
                    draw_x -= 25;
                } else if (appearanceId == 103) {
                    draw_x -= 18;
                }
            } else if (this.facing == 8) {
                draw_x = entityScreenX - width / 2;
                draw_y = screenHeadY - height - 32;
                if (appearanceId == 100 || appearanceId == 101) {
                    draw_y -= 10;
                } else if (appearanceId == 102) {
                    draw_y -= 20;
                } else if (appearanceId == 103) {
                    draw_y -= 10;
                }
            }
        }
        this.drawLayer = 0;
        if (this.facing == 2) {
            this.drawLayer = 4;
        } else if (this.facing == 8) {
            this.drawLayer = 5;
        } else if (this.facing == 4) {
            this.drawLayer = 6;
        } else if (this.facing == 6) {
            this.drawLayer = 7;
        } else {
            // Any facing other than 2, 4, 6 or 8 is forced to 5 and drawn with layer 0.
            this.facing = 5;
        }
        // facing up: the pet is drawn behind the player
        if (appearanceId != 0 && this.facing == 8 && tracker != null) {
            // Outside a step, frames 0..3 are used (drawLayer - 4); during a step 4..7. Appearance
            // 103 while riding keeps drawLayer unchanged.
            int cal = this.drawLayer;
            if (!this.isJumping()) {
                if (appearanceId == 103) {
                    if (!this.isRiding()) {
                        cal = this.drawLayer - 4;
                    } else if (appearanceId != 103) {
                        cal = this.drawLayer - 4;
                    }
                } else {
                    cal = this.drawLayer - 4;
                }
            }
            this.drawShadowAndBody(g, cal, tracker, appearanceId, draw_x, draw_y, width, height, effect);
        }
        this.drawLayers(g, this.drawLayer, entityScreenX, screenHeadY);
        // In every other facing the appearance is drawn after the player, so it covers the player.
        if (appearanceId != 0 && this.facing != 8 && tracker != null) {
            int cal = this.drawLayer;
            if (!this.isJumping()) {
                if (appearanceId == 103) {
                    if (!this.isRiding()) {
                        cal = this.drawLayer - 4;
                    } else if (appearanceId != 103) {
                        cal = this.drawLayer - 4;
                    }
                } else {
                    cal = this.drawLayer - 4;
                }
            }
            this.drawLowerLayers(g, cal, tracker, appearanceId, draw_x, draw_y, width, height, effect);
        }
    }

    /**
     * Paints all of the player's own layers for one direction slot, in a fixed back-to-front
     * order.
     */
    private void drawLayers(CanvasGraphics g, int layerIdx, int x, int y) {
        int frame;
        if (!this.isJumping()) {
            // Outside a step, layer 4..7 becomes frame 0..3. For example, layerIdx 6 gives frame
            // 2.
            frame = layerIdx - 4;
        } else {
            frame = layerIdx;
        }
        this.shadowAnim.drawFrame(g, frame, x, y, true, 0);
        if (this.isRiding()) {
            // Ride layers take the same offset, except pet 103, whose layers use the unshifted
            // index.
            if (this.jumpSteps <= 0) {
                if (this.ridePetId == 103) {
                    if (!this.isRiding()) {
                        layerIdx -= 4;
                    } else if (this.ridePetId != 103) {
                        layerIdx -= 4;
                    }
                } else {
                    layerIdx -= 4;
                }
            }
            if (this.ridePhenixLight != null) {
                this.ridePhenixLight.drawFrame(g, layerIdx, x, y, true, 0);
            }
            if (this.rideAnim != null) {
                this.rideAnim.drawFrame(g, layerIdx, x, y, true, 0);
            }
            if (this.rideArmorAnim != null) {
                this.rideArmorAnim.drawFrame(g, layerIdx, x, y, true, 0);
            }
            if (this.phenixEffect != null) {
                this.phenixEffect.drawFrame(g, layerIdx, x, y, true, 0);
            }
        }
        // The wing goes behind the body except on frames 0 and 4, where it is drawn after, below.
        if (frame != 0 && frame != 4 && this.wingAnim != null) {
            this.wingAnim.drawFrame(g, frame, x, y, true, 0);
        }
        // isLayerVisible picks whether the body goes under the weapon layers or over them.
        if (this.isLayerVisible(frame)) {
            this.bodyAnim.drawFrame(g, frame, x, y, true, 0);
            if (this.weaponAnim != null) {
                this.weaponAnim.drawFrame(g, frame, x, y, true, 0);
            }
            if (this.weaponEffect != null) {
                this.weaponEffect.drawFrame(g, frame, x, y, true, 0);
            }
        } else {
            if (this.weaponAnim != null) {
                this.weaponAnim.drawFrame(g, frame, x, y, true, 0);
            }
            if (this.weaponEffect != null) {
                this.weaponEffect.drawFrame(g, frame, x, y, true, 0);
            }
            this.bodyAnim.drawFrame(g, frame, x, y, true, 0);
        }
        if ((frame == 0 || frame == 4) && this.wingAnim != null) {
            this.wingAnim.drawFrame(g, frame, x, y, true, 0);
        }
        // The glow is drawn last so it sits on top of everything.
        if (this.weaponGlow != null) {
            this.weaponGlow.drawFrame(g, frame, x, y, true, 0);
        }
    }

    // whether the body is drawn before (true) or after (false) the weapon layers
    private boolean isLayerVisible(int layerIdx) {
        boolean flag = true;
        int bodyType = this.getBodyType();
        boolean wing = this.hasWing();
        switch (layerIdx) {
            // Frame 0 always puts the body first.
            case 0: {
                break;
            }
            case 1: {
                // Body stays first only for body type 2 on pet 100, pet 101, or no pet.
                if ((this.ridePetId != 100 || bodyType != 2) && (this.ridePetId != 101 || bodyType != 2) && (this.isRiding() || bodyType != 2)) {
                    flag = false;
                    break;
                }
                break;
            }
            case 2:
            case 3: {
                // Body type 0 with wings puts the body after the weapon on pets 100 and 101 and on
                // foot.
                if (this.ridePetId == 100 && bodyType == 0 && wing) {
                    flag = false;
                    break;
                }
                if (this.ridePetId == 101 && bodyType == 0 && wing) {
                    flag = false;
                    break;
                }
                if (!this.isRiding() && bodyType == 0 && wing) {
                    flag = false;
                    break;
                }
                break;
            }
            case 4: {
                // On foot, body types 4 and 1 put the body after the weapon.
                if (!this.isRiding() && bodyType == 4) {
                    flag = false;
                    break;
                }
                if (!this.isRiding() && bodyType == 1) {
                    flag = false;
                    break;
                }
                break;
            }
            case 5: {
                // Only the listed pet and body type pairs keep the body first here.
                if ((this.ridePetId == 100 && bodyType == 2) || (this.ridePetId == 101 && bodyType == 5) || (this.ridePetId == 101 && bodyType == 2) || (!this.isRiding() && (bodyType == 4 || bodyType == 1 || bodyType == 2))) {
                    break;
                }
                flag = false;
                break;
            }
            case 6: {
                if (this.ridePetId == 100 && bodyType == 0 && wing) {
                    flag = false;
                    break;
                }
                if (this.ridePetId == 101 && bodyType == 0 && wing) {
                    flag = false;
                    break;
                }
                if (!this.isRiding() && bodyType == 0 && wing) {
                    flag = false;
                    break;
                }
                break;
            }
            case 7: {
                if (this.ridePetId == 100 && bodyType == 0 && wing) {
                    flag = false;
                    break;
                }
                if (this.ridePetId == 101 && bodyType == 0 && wing) {
                    flag = false;
                    break;
                }
                if (!this.isRiding() && bodyType == 0 && wing) {
                    flag = false;
                    break;
                }
                // Frame 7 also puts the body last for pet 101 with body type 5.
                if (this.ridePetId == 101 && bodyType == 5) {
                    flag = false;
                    break;
                }
                break;
            }
            default: {
                // Frames outside 0..7 put the body after the weapon.
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Draws the appearance behind the player; pet layers sit at anchor +20/+60, other sheets at
     * +20/+70 with the body at +20/+80.
     */
    private void drawShadowAndBody(CanvasGraphics g, int layerIdx, NpcData tracker, int appearanceId, int anchorX, int anchorY, int spriteWidth, int spriteHeight, int effect) {
        if (tracker.isReady()) {
            if (appearanceId == 100 || appearanceId == 101 || appearanceId == 102 || appearanceId == 103) {
                if (this.shadowLayer != null) {
                    this.shadowLayer.drawFrame(g, layerIdx, anchorX + 20, anchorY + 60, true, 0);
                }
                if (this.phenixLight != null) {
                    this.phenixLight.drawFrame(g, layerIdx, anchorX + 20, anchorY + 60, true, 0);
                }
                if (this.mainLayer != null) {
                    this.mainLayer.drawFrame(g, layerIdx, anchorX + 20, anchorY + 60, true, 0);
                }
                if (this.armorLayer != null) {
                    this.armorLayer.drawFrame(g, layerIdx, anchorX + 20, anchorY + 60, true, 0);
                }
                if (this.phenixBurst != null) {
                    this.phenixBurst.drawFrame(g, layerIdx, anchorX + 20, anchorY + 60, true, 0);
                }
            } else {
                if (this.shadowLayer != null) {
                    this.shadowLayer.drawFrame(g, layerIdx, anchorX + 20, anchorY + 70, true, 0);
                } else {
                    // A missing shadow is loaded here instead of drawn, so it first shows up on
                    // the next draw.
                    this.shadowLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));
                }
                this.mainLayer.draw(g, anchorX + 20, anchorY + 80, effect);
            }
        } else {
            // While the tracker is not ready, the whole bottom image is drawn at the anchor with
            // the same effect.
            Tools.drawImage(g, anchorX, anchorY, this.bottomImage, 0, 0, this.bottomImage.getWidth(), this.bottomImage.getHeight(), effect);
        }
        if (this.weaponLayer != null) {
            // The weapon layer's frame 0 is drawn at the bottom centre of the appearance box.
            this.weaponLayer.drawFrame(g, 0, anchorX + spriteWidth / 2, anchorY + spriteHeight, true, 0);
        }
    }

    /**
     * Same as drawShadowAndBody, but used when the appearance is drawn over the player, and pet
     * layers sit at +20/+70.
     */
    private void drawLowerLayers(CanvasGraphics g, int layerIdx, NpcData tracker, int appearanceId, int anchorX, int anchorY, int spriteWidth, int spriteHeight, int effect) {
        if (tracker.isReady()) {
            if (appearanceId == 100 || appearanceId == 101 || appearanceId == 102 || appearanceId == 103) {
                if (this.shadowLayer != null) {
                    this.shadowLayer.drawFrame(g, layerIdx, anchorX + 20, anchorY + 70, true, 0);
                }
                if (this.phenixLight != null) {
                    this.phenixLight.drawFrame(g, layerIdx, anchorX + 20, anchorY + 70, true, 0);
                }
                this.mainLayer.drawFrame(g, layerIdx, anchorX + 20, anchorY + 70, true, 0);
                if (this.armorLayer != null) {
                    this.armorLayer.drawFrame(g, layerIdx, anchorX + 20, anchorY + 70, true, 0);
                }
                if (this.phenixBurst != null) {
                    this.phenixBurst.drawFrame(g, layerIdx, anchorX + 20, anchorY + 70, true, 0);
                }
            } else {
                if (this.shadowLayer != null) {
                    this.shadowLayer.drawFrame(g, layerIdx, anchorX + 20, anchorY + 70, true, 0);
                } else {
                    this.shadowLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));
                }
                this.mainLayer.draw(g, anchorX + 20, anchorY + 70, effect);
            }
        } else {
            Tools.drawImage(g, anchorX, anchorY, this.bottomImage, 0, 0, this.bottomImage.getWidth(), this.bottomImage.getHeight(), effect);
        }
        if (this.weaponLayer != null) {
            this.weaponLayer.drawFrame(g, 0, anchorX + spriteWidth / 2, anchorY + spriteHeight, true, 0);
        }
    }

    public abstract int getPowerLevel();

    public int getBadgeId() {
        return this.badgeId;
    }

    /**
     * Picks the first nick of type 2. When none matches, the current nick is kept; when nickTypes
     * is null, the nick is cleared.
     */
    public void initNick() {
        if (this.nickTypes != null) {
            for (int i = 0; i < this.nickTypes.length; ++i) {
                if (this.nickTypes[i] == 2) {
                    this.nick = this.nicks[i];
                    Tools.logDebug("player init Nick = " + this.nick);
                    return;
                }
            }
        } else {
            this.nick = null;
        }
    }

    /**
     * Called once per tick for a running step. The first call applies the second half saved by
     * applyMove; the next clears jumpSteps and ends the step. For example, applyMove(6, 32) moves
     * 16, the first flush moves 16 more, and the second flush frees the sprite.
     */
    public final boolean flushPendingMove() {
        if (this.pendingMove == 0) {
            this.jumpSteps = 0;
        } else {
            this.moveOffset(this.jumpSteps, this.pendingMove);
            this.pendingMove = 0;
        }
        return true;
    }

    /**
     * Finishes the running step of this sprite and of every linked follower, then walks off all
     * queued moves in full with walkDirection.
     */
    public void finishMoves() {
        Tools.logDebug("player Jump ");
        while (this.jumpSteps > 0) {
            this.flushPendingMove();
        }
        if (this.chain != null && this.linked) {
            for (int i = 1; i < this.chain.count; ++i) {
                while (this.chain.entries[i].jumpSteps > 0) {
                    this.chain.entries[i].flushPendingMove();
                }
            }
        }
        while (this.writeIndex != this.readPos) {
            // Java evaluates arguments left to right, so the direction byte is read before the
            // amount.
            this.walkDirection(this.readByte(), this.readByte());
        }
    }

    /**
     * Starts the next queued step only after the current one has ended; an empty queue reads as
     * direction 0 and does nothing.
     */
    public void applyQueuedMove() {
        if (this.jumpSteps <= 0) {
            int nd = this.readByte();
            if (nd != 0) {
                this.applyMove(nd, this.readByte());
            }
        }
    }

    public RoleSprite getLeader() {
        return (this.chain != null) ? this.chain.entries[0] : null;
    }

    /**
     * This sprite becomes entry 0, the leader; a second call while a chain exists does nothing.
     */
    public void createChain() {
        if (this.chain == null) {
            this.chain = new SlotList();
            this.chain.add(this);
            this.linked = true;
            this.mountState = 0;
        }
    }

    /**
     * The leader finishes its moves first, so this sprite leaves from the leader's final tile;
     * speed then falls back to baseSpeed.
     */
    public void dissolveChain() {
        if (this.chain != null) {
            this.chain.entries[0].finishMoves();
            this.setTileOnly(this.chain.entries[0].tileX, this.chain.entries[0].tileY, this.chain.entries[0].facing);
            this.chain.remove(this);
            this.chain = null;
            this.mountState = 0;
            this.updateSpeed();
        }
    }

    /**
     * Drops the running step and the queue and snaps the sprite to the tile's origin.
     */
    public void resetMoves() {
        this.jumpSteps = 0;
        this.writeIndex = 0;
        this.readPos = 0;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Unlinks the whole chain. The leader finishes its moves, then every follower loses its chain
     * and is placed on the leader's final tile.
     */
    public void clearChain() {
        this.mountState = 0;
        this.linked = false;
        if (this.chain != null && this.chain.entries != null) {
            this.chain.entries[0].finishMoves();
            this.chain.entries[0].mountState = 0;
            for (int i = 1; i < this.chain.count; ++i) {
                this.chain.entries[i].mountState = 0;
                this.chain.entries[i].chain = null;
                if (this.chain.entries[i] != null) {
                    this.chain.entries[i].setTileOnly(this.chain.entries[0].tileX, this.chain.entries[0].tileY, this.chain.entries[0].facing);
                }
            }
            this.chain = null;
            this.updateSpeed();
        }
    }

    public boolean isLinked() {
        // While false, followers neither copy moves nor cap speed.
        return this.linked;
    }

    public boolean hasChain() {
        return this.chain != null;
    }

    /**
     * The order fills shadowAnim and bodyAnim before the weapon layers; drawLayers needs the first
     * two.
     */
    public void loadAll() {
        this.loadPetAnims();
        this.loadBody();
        this.loadWeapon();
        this.loadWeaponEffect();
        if (this.getBadgeId() > 0) {
            this.badgeAnim = SpriteCache.getInstance().loadPicture("badge", "badge");
        }
    }

    public void loadPetAnims() {
        SpriteCache picCache = SpriteCache.getInstance();
        Tools.logDebug("player loadPAnim , id  =  " + this.roleId + ", m_ridePetId = " + this.ridePetId);
        // Ride layers are loaded only while riding and either MainCanvas.flagBa is set or this is
        // the hero; otherwise only the plain shadow is loaded.
        if (this.isRiding() && (!this.isRiding() || MainCanvas.flagBa || this.roleId == GameEngine.getHero().roleId)) {
            Tools.logDebug("player loadPAnim , id  =  " + this.roleId + ", m_ridePetId = " + this.ridePetId);
            if (this.female) {
            }
            String petResName = this.isRiding() ? "r" : "";
            if (this.ridePetId == 103) {
                petResName = String.valueOf(petResName) + "_phnx";
                this.shadowAnim = picCache.loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));
                this.rideArmorAnim = null;
                this.phenixEffect = null;
                this.ridePhenixLight = null;
                String rideAnimResStr = petResName;
                String bodyName = null;
                // The equipment-based sheet is used when equipment is shown (or for the hero),
                // with an equip id above 0 and equip level 5 or more. For example, posX 72 gives
                // "r_phnx_70" plus "phenixEff_70" and "phenixLight_70".
                if ((MainCanvas.showRideEquip || this.roleId == GameEngine.getHero().roleId) && this.rideEquipId > 0 && this.rideEquipLevel >= 5) {
                    final ItemInfo item = ItemManager.getInstance().getItem(this.rideEquipId);
                    if (item.posX >= 40) {
                        if (item.posX >= 40 && item.posX < 70) {
                            rideAnimResStr = String.valueOf(rideAnimResStr) + "_40";
                            bodyName = "_40";
                        } else if (item.posX >= 70 && item.posX < 90) {
                            rideAnimResStr = String.valueOf(rideAnimResStr) + "_70";
                            bodyName = "_70";
                        } else if (item.posX >= 90) {
                            rideAnimResStr = String.valueOf(rideAnimResStr) + "_90";
                            bodyName = "_90";
                        }
                    }
                }
                this.rideAnim = picCache.loadPicture(rideAnimResStr, petResName);
                if (bodyName != null) {
                    Tools.logDebug("m_phenixLightii : phenixLight" + bodyName + ", m_phenixLightaa phenixLight");
                    this.phenixEffect = picCache.loadPicture("phenixEff" + bodyName, "phenixEff");
                    this.ridePhenixLight = picCache.loadPicture("phenixLight" + bodyName, "phenixLight");
                }
            } else {
                // A ride id outside 100..102 leaves the name as "r", so the shadow becomes
                // "r_shadow".
                if (this.ridePetId == 100) {
                    petResName = String.valueOf(petResName) + "_calabash";
                } else if (this.ridePetId == 101) {
                    petResName = String.valueOf(petResName) + "_wolf";
                } else if (this.ridePetId == 102) {
                    petResName = String.valueOf(petResName) + "_kylin";
                }
                this.shadowAnim = picCache.loadPicture(Tools.passThrough(String.valueOf(petResName) + "_shadow"), Tools.identityText(String.valueOf(petResName) + "_shadow"));
                this.rideAnim = picCache.loadPicture(Tools.passThrough(petResName), Tools.identityText(petResName));
                this.rideArmorAnim = null;
                this.phenixEffect = null;
                this.ridePhenixLight = null;
                Tools.logDebug("player loadPAnim , id  =  " + this.roleId + ", m_ridePetId = " + this.ridePetId + ", m_rideEquipId = " + this.rideEquipId);
                if ((MainCanvas.showRideEquip || this.roleId == GameEngine.getHero().roleId) && this.rideEquipId > 0) {
                    final ItemInfo item = ItemManager.getInstance().getItem(this.rideEquipId);
                    Tools.logDebug("player loadPAnim , id  =  " + this.roleId + ", m_ridePetId = " + this.ridePetId + ", m_rideEquipId = " + this.rideEquipId + ", level = " + (int) item.posX);
                    // Same bands as drawPlayer, but keyed on rideEquipLevel. For example, the wolf
                    // with posX 50 and level 3 gives "r_wolf_leather_b".
                    if (item.posX >= 40) {
                        String armorBase = item.posX < 70 ? String.valueOf(petResName) + "_leather" : String.valueOf(petResName) + "_armour";
                        String s;
                        if (this.rideEquipLevel < 3) {
                            s = String.valueOf(armorBase) + "_n";
                        } else if (this.rideEquipLevel < 5) {
                            s = String.valueOf(armorBase) + "_b";
                        } else {
                            s = String.valueOf(armorBase) + "_g";
                        }
                        Tools.logDebug("player loadPAnim , wolf_armor =  " + s);
                        this.rideArmorAnim = picCache.loadPicture(Tools.passThrough(s), Tools.identityText(armorBase));
                    }
                }
            }
        } else {
            this.shadowAnim = picCache.loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));
        }
    }

    /**
     * Reloads the ride layers with loadPetAnims, then calls releaseAll on each non-null
     * ride-related layer.
     */
    public void reloadPetAnims() {
        this.loadPetAnims();
        if (this.shadowAnim != null) {
            this.shadowAnim.releaseAll();
        }
        if (this.rideAnim != null) {
            this.rideAnim.releaseAll();
        }
        if (this.rideArmorAnim != null) {
            this.rideArmorAnim.releaseAll();
        }
        if (this.phenixEffect != null) {
            this.phenixEffect.releaseAll();
        }
        if (this.ridePhenixLight != null) {
            this.ridePhenixLight.releaseAll();
        }
    }

    /**
     * Runs weapon, ride, body and effect reloads in that order; each reload method loads its
     * layers before calling releaseAll on them.
     */
    public void reloadAll() {
        this.reloadWeaponLayers();
        this.reloadPetAnims();
        this.releaseLayers();
        this.reloadEffects();
    }

    public void reloadEffects() {
        this.loadWeaponEffect();
        if (this.weaponEffect != null) {
            this.weaponEffect.releaseAll();
        }
    }

    /**
     * The first name uses only the "r_" prefix, while the second adds the pet tag. Wedding outfits
     * win over armor, and armor id 0 gives the plain body.
     */
    public void loadBody() {
        SpriteCache picCache = SpriteCache.getInstance();
        int armorId = this.getBodyArmorId();
        this.wingAnim = null;
        String s = this.female ? "f" : "m";

        String s3 = "";
        if (this.isRiding() && MainCanvas.flagBa) {
            s3 = "r_";
        } else if (this.isRiding() && !MainCanvas.flagBa && this.roleId == GameEngine.getHero().roleId) {
            s3 = "r_";
        }
        String s2 = s3;
        if (this.isRiding() && MainCanvas.flagBa) {
            if (this.ridePetId == 100) {
                s2 = String.valueOf(s3) + "calabash_";
            } else if (this.ridePetId == 101) {
                s2 = String.valueOf(s3) + "wolf_";
            } else if (this.ridePetId == 102) {
                s2 = String.valueOf(s3) + "kylin_";
            } else if (this.ridePetId == 103) {
                s2 = String.valueOf(s3) + "phnx_";
            }
        } else if (this.isRiding() && !MainCanvas.flagBa && this.roleId == GameEngine.getHero().roleId) {
            if (this.ridePetId == 100) {
                s2 = String.valueOf(s3) + "calabash_";
            } else if (this.ridePetId == 101) {
                s2 = String.valueOf(s3) + "wolf_";
            } else if (this.ridePetId == 102) {
                s2 = String.valueOf(s3) + "kylin_";
            } else if (this.ridePetId == 103) {
                s2 = String.valueOf(s3) + "phnx_";
            }
        }
        if (this.isWedding()) {
            this.bodyAnim = picCache.loadPicture(Tools.passThrough(String.valueOf(s3) + s + "wedding"), Tools.identityText(String.valueOf(s2) + s + "body"));
        } else if (armorId == 0) {
            this.bodyAnim = picCache.loadPicture(Tools.passThrough(String.valueOf(s3) + s + "body"), Tools.identityText(String.valueOf(s2) + s + "body"));
        } else if (MainCanvas.autoLoginFlag && this.map != null && this.roleId != GameEngine.getHero().roleId) {
            this.bodyAnim = picCache.loadPicture(String.valueOf(s3) + s + "armor_30_n", String.valueOf(s2) + s + "body");
        } else {
            String resName = String.valueOf(s3) + s + "armor_";
            ItemInfo item = ItemManager.getInstance().getItem(armorId);
            // posX 1 or 10 gives 1, 20 gives 20, 30 or 40 gives 30, 50 or 60 gives 50, 70 gives
            // 70, and anything else gives 80.
            int level = 20;
            if (item.posX != 1 && item.posX != 10) {
                if (item.posX != 20) {
                    if (item.posX != 30 && item.posX != 40) {
                        if (item.posX != 50 && item.posX != 60) {
                            if (item.posX == 70) {
                                level = 70;
                            } else {
                                level = 80;
                            }
                        } else {
                            level = 50;
                        }
                    } else {
                        level = 30;
                    }
                }
            } else {
                level = 1;
            }
            resName = String.valueOf(resName) + level;
            // Level 1 always ends in "_n"; other levels take getArmorSuffix. For example, a female
            // role with posX 40 gets "farmor_30" plus the suffix.
            if (level != 1) {
                resName = String.valueOf(resName) + this.getArmorSuffix();
            } else {
                resName = String.valueOf(resName) + "_n";
            }
            this.bodyAnim = picCache.loadPicture(Tools.passThrough(resName), Tools.identityText(String.valueOf(s2) + s + "body"));
        }
        if (this.hasWing()) {
            this.wingAnim = picCache.loadPicture(Tools.passThrough("wing"), Tools.identityText(String.valueOf(s2) + s + "wing"));
        }
    }

    public abstract String getArmorSuffix();

    public abstract int getBodyType();

    public abstract int getWeaponId();

    /**
     * Written by setLayerOrder; starts at -1.
     */
    public byte layerOrder;
    /**
     * Direction of the running step, 0 when none; set by applyMove and cleared by flushPendingMove
     * or resetMoves.
     */
    public byte jumpSteps;
    /**
     * 0 lets a follower copy walkDirection moves; chain setup and teardown reset it to 0.
     */
    public int mountState;
    /**
     * Second half of the running step, applied by the first flushPendingMove.
     */
    private byte pendingMove;

    public short stateCode;
    public short extraState;

    /**
     * Cleared by drawChatBubble 10 seconds after chatTime.
     */
    public String chatText;
    public long chatTime;

    /**
     * Chooses the "f" or "m" resource names in the load methods.
     */
    public boolean female;
    public boolean linked;

    public long timestamp;

    public boolean selected;
    public short extraValue;

    /**
     * entries[0] is the leader; follower loops start at 1 and stop before count.
     */
    public SlotList chain;

}
