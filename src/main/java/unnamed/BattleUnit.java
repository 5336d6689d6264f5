/*
 * Represents one combatant on the battle screen: it loads its animations from the sprite cache,
 * keeps its HP, MP, status flags and position, and draws itself each frame with its shadow, skill
 * effects, status icons, bars, name and speech tip. Callers must call bind and loadAnim before
 * draw or any action method, because those use the engine, the screen and the main animation.
 * Action methods such as dashForward, startHit or die set a state and an animation sequence. draw
 * then plays the matching sequence, and in states 1, 3, 5 and 8 it returns to the idle loop once
 * the animation reports finished. setPosition fixes a home point that moveTo, restorePosition and
 * reset depend on.
 */
package unnamed;

class BattleUnit {
    public Animation subAnim;
    public Animation shadowAnim;
    /**
     * Its tileIds[0] is the unit id that dashForward and retreat look up as their target.
     */
    public BattleAction battleData;
    public byte spareD;
    public int spareE;
    public int spareF;
    public int spareG;
    /**
     * Set by startDefend and cleared by resetState and die; isDead reports dying, not this flag.
     */
    public boolean dead;
    /**
     * True once HP has been set or checked at zero; draw then hides the shadow and, in state 0,
     * shows only a type 1 unit's fallen pose. heal clears it.
     */
    public boolean dying;
    public boolean spareJ;
    public boolean spareK;
    public short posX;
    public short posY;
    /**
     * Text that drawTip shows above the unit; null means no tip.
     */
    public String tip;
    /**
     * Set by loadAnim; names, icons and bars are placed this many pixels above posY.
     */
    public int height;
    private Animation mainAnim;
    private Animation waitAnim;
    private Animation skillAnim;
    /**
     * Home position written by setPosition; moveTo only moves while posX equals baseX, and
     * restorePosition returns here.
     */
    private short baseX;
    private short baseY;
    private GameEngine context;
    /**
     * Supplies findUnitById for movement targets and the stateImage strip for status icons.
     */
    private BattleScreen units;
    /**
     * Counts drawTip calls since the current tip was set.
     */
    private int tipTimer;
    public byte variant;
    /**
     * Number printed left of the HP bar; its digit count shifts the bar to the right.
     */
    public short tag;
    public boolean female;
    /**
     * When set, drawName draws waitAnim to the left of a type 1 unit's name.
     */
    public boolean showIcon;
    /**
     * Above zero, a type 1 unit loads and draws a weapon overlay in subAnim.
     */
    public byte weaponLevel;
    public int hp;
    public int maxHp;
    public int spareL;
    public int mp;
    public int maxMp;
    /**
     * Set by the action methods (dashForward 1, startHit 2, startCast 3, startDefend 4,
     * startSpecial 5, die 6, retreat 8) and read by draw; 0 is the idle loop, and any other value
     * draws only the shadow and effects.
     */
    public byte state;
    /**
     * Above zero, one status icon is drawn from column statusA - 1 of the state image, at 9 px per
     * column.
     */
    public byte statusA;
    public byte spareQ;
    /**
     * Bit mask; each of its low five bits that is set adds one status icon.
     */
    public byte statusB;
    public byte spareS;
    public byte spareT;
    public byte spareU;
    public byte spareV;
    public byte spareW;
    /**
     * 1 and 3 draw an effect over the unit, 2 draws one under it, and 0 draws none.
     */
    public byte skillType;
    public byte spareY;
    public byte spareZ;
    public int unitId;
    /**
     * 0, 1 or 2; it picks how loadAnim finds pictures and which name and bar rules apply. Type 1
     * units use female, variant and weaponLevel for their art.
     */
    public byte type;
    public byte spriteGroup;
    public String name;
    public boolean isEnemy;
    private SpriteCache loader;

    /**
     * Only stores identity; the animations, position and engine links come later from loadAnim,
     * setPosition and bind.
     */
    public BattleUnit(int nId, int nType, int spriteType, String nName, boolean isEnemy2) {
        this.unitId = nId;
        this.type = (byte) nType;
        this.spriteGroup = (byte) spriteType;
        this.name = nName;
        this.isEnemy = isEnemy2;
        this.loader = SpriteCache.getInstance();
    }

    /**
     * Draws the looping skill 2 effect at the unit's feet. draw calls it before the shadow and
     * body, so it appears underneath. The picture is loaded once and kept in skillAnim until
     * clearSkill.
     */
    private void drawSkillEffect(CanvasGraphics g) {
        if (this.skillType == 2) {
            if (this.skillAnim == null) {
                this.skillAnim = this.loader.loadPicture("skill156", "skill156");
            }
            this.skillAnim.setLooping(true);
            this.skillAnim.draw(g, (int) this.posX, (int) this.posY, 0);
        }
    }

    /**
     * Draws skill 1 or skill 3 after the body, so it covers the unit. Both share skillAnim with
     * drawSkillEffect, so clearSkill must run between skill changes or the old picture is drawn
     * again.
     */
    private void drawSpecialEffect(CanvasGraphics g) {
        if (this.skillType == 1) {
            if (this.skillAnim == null) {
                this.skillAnim = this.loader.getPicture("skill155", "skill155");
            }
            this.skillAnim.setLooping(true);
            this.skillAnim.draw(g, (int) this.posX, (int) this.posY, 0);
        } else if (this.skillType == 3) {
            if (this.skillAnim == null) {
                this.skillAnim = this.loader.getPicture("skill157", "skill157");
            }
            this.skillAnim.setLooping(true);
            this.skillAnim.draw(g, (int) this.posX, (int) this.posY, 0);
        }
    }

    /**
     * Centres the name above the unit and lifts it 9 px when drawStatus drew an icon row. Only
     * types 1 and 2 get a name; type 0 units draw none.
     */
    private void drawName(CanvasGraphics g) {
        int offsetY;
        int drawX;
        if (this.type == 1) {
            if (this.statusA > 0 || this.statusB > 0) {
                offsetY = 9;
            } else {
                offsetY = 0;
            }
            int startX = this.posX;
            int startY = (this.posY - getHeight()) - offsetY;
            int nameW = Tools.getStringWidth(this.name);
            // The icon takes 14 px of the centred width. A 40 px name becomes 54 px wide, so drawX
            // = posX - 27, the icon sits at drawX + 5 and the text starts 14 px later.
            if (this.showIcon) {
                nameW += 14;
                drawX = startX - (nameW / 2);
                this.waitAnim.draw(g, drawX + 5, startY - (Tools.getFontHeight() >> 1), 0);
                drawX += 14;
            } else {
                drawX = startX - (nameW / 2);
            }
            // The hero's own unit is highlighted.
            if (this.context.getHero().roleId == this.unitId) {
                g.setColorRgb(0, 255, 255);
            } else {
                g.setColorRgb(255, 235, 71);
            }
            g.drawString(this.name, drawX, (this.posY - getHeight()) - offsetY - Tools.getFontHeight(), 20);
        } else if (this.type == 2) {
            if (this.statusA > 0 || this.statusB > 0) {
                offsetY = 9;
            } else {
                offsetY = 0;
            }
            int startX2 = this.posX;
            int startY2 = (this.posY - getHeight()) - offsetY;
            int startX3 = startX2 - (Tools.getStringWidth(this.name) / 2);
            // A type 2 unit is highlighted when it is the hero's current battle pet, matched by
            // the bag item's code.
            Hero focus = this.context.getHero().getBagItem(this.context.getHero().getBattlePetIndex());
            if (focus != null && focus.code == this.unitId) {
                g.setColorRgb(0, 255, 255);
            } else {
                g.setColorRgb(255, 235, 71);
            }
            g.drawString(this.name, startX3, startY2 - Tools.getFontHeight(), 20);
        }
    }

    /**
     * Draws a row of 9 px status icons, then the tag number and HP bar above them, and for enemies
     * an MP bar below the HP bar.
     */
    private void drawStatus(CanvasGraphics g) {
        int offsetY;
        if (this.statusA > 0 || this.statusB > 0) {
            int stateCount = 0;
            if (this.statusA > 0) {
                stateCount = 0 + 1;
            }
            if ((this.statusB & 1) == 1) {
                stateCount++;
            }
            if ((this.statusB & 2) == 2) {
                stateCount++;
            }
            if ((this.statusB & 4) == 4) {
                stateCount++;
            }
            if ((this.statusB & 8) == 8) {
                stateCount++;
            }
            if ((this.statusB & 16) == 16) {
                stateCount++;
            }
            // Centres the icon row. With statusA = 2 and statusB = 5 there are three icons, 27 px
            // wide, so curX = posX - 13, drawn from source x 9, 45 and 63.
            int curX = this.posX - (((stateCount * 9) / 2));
            int curY = (this.posY - getHeight()) + 1;
            if (this.statusA > 0) {
                Tools.drawImageRegion(g, this.units.stateImage, (this.statusA - 1) * 9, 0, 9, 9, curX, curY);
                curX += 9;
            }
            // Bit i of statusB takes the icon at source x 45 + 9i; bits are tested in order, so
            // the icons keep a fixed left-to-right order.
            int i = 0;
            int bit = 1;
            while (i < 5) {
                if ((this.statusB & bit) == bit) {
                    Tools.drawImageRegion(g, this.units.stateImage, 45 + (i * 9), 0, 9, 9, curX, curY);
                    curX += 9;
                }
                i++;
                bit <<= 1;
            }
            offsetY = 9;
        } else {
            offsetY = 0;
        }
        mainAnim.getCurrentFrame();
        int barX = this.posX - 25;
        // The bar row sits 3 px above the unit's top and another 9 px higher when icons were
        // drawn.
        int barY = ((this.posY - getHeight()) - 3) - offsetY;
        Tools.drawImageRegion(g, this.context.canvas, 70, 38, 15, 10, barX, barY);
        int numX = barX + 16;
        this.context.drawTinyNumber(g, 0, numX, barY, (int) this.tag);
        // The bar starts after the tag: 10 px after a one-digit tag, 20 after two digits and 30
        // after three or more.
        int barX2 = numX + 10;
        if (this.tag > 99) {
            barX2 += 20;
        } else if (this.tag > 9) {
            barX2 += 10;
        }
        Tools.drawImageRegion(g, this.context.canvas, 0, 28, 34, 5, barX2, barY);
        // The fill is 32 px at full HP and scaled down otherwise: hp 50 of maxHp 200 gives 50 * 32
        // / 200 = 8 px. HP above maxHp also gives the full 32.
        int barW = 32;
        if (this.hp < this.maxHp) {
            barW = (this.hp * 32) / this.maxHp;
        }
        Tools.drawImageRegion(g, this.context.canvas, 35, 29, barW, 3, barX2 + 1, barY + 1);
        int barY2 = barY + 6;
        if (this.isEnemy) {
            Tools.drawImageRegion(g, this.context.canvas, 0, 33, 34, 5, barX2, barY2);
            int barW2 = 32;
            if (this.mp < this.maxMp) {
                barW2 = (this.mp * 32) / this.maxMp;
            }
            Tools.drawImageRegion(g, this.context.canvas, 35, 34, barW2, 3, barX2 + 1, barY2 + 1);
        }
    }

    private void restorePosition() {
        this.posX = this.baseX;
        this.posY = this.baseY;
    }

    /**
     * Returns to state 0 with the looping idle sequence; subAnim is left unchanged.
     */
    private void resetAnim() {
        this.state = 0;
        this.mainAnim.setSequence(0);
        this.mainAnim.setLooping(true);
    }

    /**
     * Must run after type, unitId, female, variant and weaponLevel are set, since the picture
     * names come from them. mainAnim is assigned only for types 0, 1 and 2.
     */
    public void loadAnim() {
        String szRM;
        String szRS;
        if (this.type == 0) {
            String szRM2 = "btm" + this.unitId;
            // Ids 100 to 102 load named sprite sheets and 103 reuses btm48; every other id uses
            // btm followed by the id, so unitId 7 loads btm7.
            if (this.unitId == 100) {
                mainAnim = loader.loadPicture("r_calabash", szRM2);
            } else if (this.unitId == 101) {
                mainAnim = loader.loadPicture("r_wolf", szRM2);
            } else if (this.unitId == 102) {
                mainAnim = loader.loadPicture("r_kylin", szRM2);
            } else if (this.unitId == 103) {
                mainAnim = loader.loadPicture("btm48", "btm48");
            } else {
                mainAnim = loader.loadPicture(szRM2, szRM2);
            }
            Tools.logDebug("battle unit down ---2");
        } else if (this.type == 1) {
            // Type 1 picks its body by female and variant, so a male variant 2 loads btmb2.
            if (this.female) {
                szRM = "btfb" + ((int) this.variant);
                szRS = "btfb" + ((int) this.variant);
            } else {
                szRM = "btmb" + ((int) this.variant);
                szRS = "btmb" + ((int) this.variant);
            }
            if (this.weaponLevel != 0) {
                int i = this.weaponLevel;
            }
            mainAnim = loader.loadPicture(szRM, szRS);
            Tools.logDebug("battle unit down ---2");
            // The weapon overlay follows the same naming with w in place of b, so a female variant
            // 3 loads btfw3.
            if (this.weaponLevel > 0) {
                if (!this.female) {
                    szRM = "btmw" + ((int) this.variant);
                } else {
                    szRM = "btfw" + ((int) this.variant);
                }
                this.subAnim = loader.loadPicture(szRM, szRM);
            }
            this.waitAnim = loader.loadPicture("btwait", "btwait");
        } else if (this.type == 2) {
            String szRM3 = "btm" + this.unitId;
            if (this.unitId == 100) {
                mainAnim = loader.loadPicture("r_calabash", szRM3);
            } else if (this.unitId == 101) {
                mainAnim = loader.loadPicture("r_wolf", szRM3);
            } else if (this.unitId == 102) {
                mainAnim = loader.loadPicture("r_kylin", szRM3);
            } else if (this.unitId == 103) {
                mainAnim = loader.loadPicture("btm48", "btm48");
            } else {
                mainAnim = loader.loadPicture(szRM3, szRM3);
            }
            Tools.logDebug("battle unit down ---1");
        }
        // height is the value getCurrentFrame returns once the main picture is loaded; getHeight
        // passes it on to name and bar placement.
        this.height = this.mainAnim.getCurrentFrame();
    }

    /**
     * Adds HP capped at maxHp; healing a dying unit also revives it into the idle loop.
     */
    public void heal(int nLive) {
        this.hp += nLive;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        if (this.dying) {
            this.dying = false;
            resetAnim();
        }
    }

    /**
     * Sets both the current and the home position, narrowed to short; later moves are measured
     * against this home point.
     */
    public void setPosition(int nX, int nY) {
        this.posX = (short) nX;
        this.posY = (short) nY;
        this.baseX = this.posX;
        this.baseY = this.posY;
    }

    /**
     * Draws in layers: the skill 2 effect, the shadow, the body and weapon for the current state,
     * then skills 1 and 3 on top. In state 0 a living unit also gets its status row and name.
     */
    public void draw(CanvasGraphics g) {
        int type2 = 0;
        // type3 is the draw style passed to the animations. For types 0 and 2 the block below
        // sets it to 2 for enemies and 0 otherwise; type 1 keeps the initial value, the reverse.
        int type3 = this.isEnemy ? 0 : 2;
        if (this.type == 0 || this.type == 2) {
            if (this.unitId == 100 || this.unitId == 101 || this.unitId == 102) {
                if (this.isEnemy) {
                    type3 = 2;
                } else {
                    type3 = 0;
                }
            } else if (this.isEnemy) {
                type3 = 2;
            } else {
                type3 = 0;
            }
        }
        drawSkillEffect(g);
        if (!this.dying) {
            // The shadow picture is loaded on the first draw while alive and is drawn from the
            // next draw on.
            if (this.shadowAnim != null) {
                this.shadowAnim.drawFrame(g, 0, (int) this.posX, (int) this.posY, true, 0);
            } else {
                this.shadowAnim = SpriteCache.getInstance().loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));
            }
        }
        switch (this.state) {
            case 0:
                // A dying type 1 unit holds the last step of sequence 6 as its fallen pose; dying
                // units of other types draw no body in state 0.
                if (this.dying) {
                    if (this.type == 1) {
                        this.mainAnim.drawSequence(g, 6, this.mainAnim.getSequenceStep(6) - 1, (int) this.posX, (int) this.posY, type3);
                        drawStatus(g);
                    }
                } else {
                    this.mainAnim.setSequence(0);
                    this.mainAnim.draw(g, (int) this.posX, (int) this.posY, type3);
                    if (this.type == 1 && this.subAnim != null) {
                        this.subAnim.setSequence(0);
                        this.subAnim.draw(g, (int) this.posX, (int) this.posY, type3);
                    }
                    drawStatus(g);
                    drawName(g);
                    break;
                }
                break;
            case 1:
                this.mainAnim.draw(g, (int) this.posX, (int) this.posY, type3);
                if (this.type == 1 && this.subAnim != null) {
                    this.subAnim.draw(g, (int) this.posX, (int) this.posY, type3);
                }
                // State 1 plays once and then idles where it stands; only state 8 restores the
                // home position.
                if (this.mainAnim.isFinished()) {
                    resetAnim();
                    break;
                }
                break;
            case 2:
                // The hit pose is drawn 5 px to the right and stays until another action changes
                // the state.
                this.mainAnim.draw(g, this.posX + 5, (int) this.posY, type3);
                if (this.type == 1 && this.subAnim != null) {
                    this.subAnim.draw(g, this.posX + 5, (int) this.posY, type3);
                }
                break;
            case 3:
                this.mainAnim.draw(g, (int) this.posX, (int) this.posY, type3);
                if (this.type == 1 && this.subAnim != null) {
                    this.subAnim.draw(g, (int) this.posX, (int) this.posY, type3);
                }
                if (this.mainAnim.isFinished()) {
                    resetAnim();
                    break;
                }
                break;
            case 4:
                this.mainAnim.draw(g, (int) this.posX, (int) this.posY, type3);
                if (this.type == 1 && this.subAnim != null) {
                    this.subAnim.draw(g, (int) this.posX, (int) this.posY, type3);
                }
                break;
            case 5:
                this.mainAnim.setSequence(4);
                this.mainAnim.draw(g, (int) this.posX, (int) this.posY, type3);
                if (this.type == 1 && this.subAnim != null) {
                    this.subAnim.draw(g, (int) this.posX, (int) this.posY, type3);
                }
                if (this.mainAnim.isFinished()) {
                    resetAnim();
                    break;
                }
                break;
            case 6:
                // Death draws only mainAnim; the weapon overlay is not shown.
                this.mainAnim.setSequence(6);
                this.mainAnim.draw(g, (int) this.posX, (int) this.posY, type3);
                break;
            case 8:
                // State 8 uses its own style for every type: 2 for enemies and 0 otherwise, so
                // type 1 units draw with the opposite style to their other states.
                if (this.isEnemy) {
                    type2 = 2;
                }
                this.mainAnim.draw(g, (int) this.posX, (int) this.posY, type2);
                if (this.type == 1 && this.subAnim != null) {
                    this.subAnim.draw(g, (int) this.posX, (int) this.posY, type2);
                }
                // When the return run finishes, the unit snaps back to its home point and idles.
                if (this.mainAnim.isFinished()) {
                    restorePosition();
                    resetAnim();
                    break;
                }
                break;
        }
        drawSpecialEffect(g);
    }

    /**
     * Replacing a tip restarts its 40-draw lifetime.
     */
    public void setTip(String nTip) {
        this.tipTimer = 0;
        this.tip = nTip;
    }

    /**
     * Must be called before draw or any movement. ctx2 supplies the hero, the shared canvas image
     * and the tiny digits, and ctx supplies unit lookup and the status icon image.
     */
    public void bind(GameEngine ctx2, BattleScreen ctx) {
        this.context = ctx2;
        this.units = ctx;
    }

    /**
     * Returns 0 for types 0 and 2. For type 1 it is 11 for male variants 2 to 4 and female
     * variants 2 and 3, 14 for male variant 1, 4 for other male variants and 9 for other female
     * variants.
     */
    public int getBarOffset() {
        int ret = 11;
        if (this.type == 1) {
            if (!this.female) {
                if (this.variant == 1) {
                    ret = 14;
                } else if (this.variant != 2 && this.variant != 3 && this.variant != 4) {
                    ret = 4;
                }
            } else if (this.variant == 1) {
                ret = 9;
            } else if (this.variant != 2 && this.variant != 3) {
                ret = 9;
            }
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * Capped at maxMp; unlike heal, it has no revive step.
     */
    public void addMp(int nLive) {
        this.mp += nLive;
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
    }

    /**
     * Marks the unit dying when HP is set to exactly 0 without starting the death animation; it
     * never clears dying.
     */
    public void setHp(int mh, int nH) {
        this.maxHp = mh;
        this.hp = nH;
        if (this.hp == 0) {
            this.dying = true;
        }
    }

    /**
     * Draws the tip in a white box with a black border above the unit, with a small pointer image
     * under the box at the unit's x.
     */
    public void drawTip(CanvasGraphics g) {
        if (this.tip != null) {
            int nL = 1;
            // Text wider than 148 px is boxed at 150 px with three lines of height, which also
            // lifts the box by two line heights.
            int len = Tools.getStringWidth(this.tip) + 2;
            if (len > 150) {
                len = 150;
                nL = 3;
            }
            // The box is centred on posX and then kept on screen. A 60 px tip (len 62) at posX 10
            // gives nX = -21, which is clamped to 0, and nX is also pulled left so nX + len does
            // not pass GameConstants.activeCount.
            int nX = this.posX - (len / 2);
            if (nX < 0) {
                nX = 0;
            }
            if (nX + len > GameConstants.activeCount) {
                nX = GameConstants.activeCount - len;
            }
            int nH = Tools.lineHeight * nL;
            int nY = (this.posY - 100) - ((nL - 1) * Tools.lineHeight);
            int nY2 = nY - 10;
            g.setColor(0);
            g.drawRect(nX, nY2, len, nH);
            g.setColor(16777215);
            g.fillRect(nX + 1, nY2 + 1, len - 1, nH - 1);
            Tools.drawImageRegion(g, this.context.canvas, 79, 22, 5, 4, this.posX - 2, nY2 + (Tools.lineHeight * nL));
            g.setColor(0);
            Tools.drawWrappedLines(g, this.tip, nX + 2, nY2 + 1, 150, 0, 0);
            this.tipTimer++;
            // The tip disappears after 40 draws
            if (this.tipTimer == 40) {
                this.tip = null;
            }
        }
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * HP that would go below zero is clamped to 0 and starts the death sequence. Damage that
     * leaves exactly 0 does not call die; checkDeath then only marks the unit dying.
     */
    public void damage(int nLive) {
        this.hp -= nLive;
        if (this.hp < 0) {
            this.hp = 0;
            die();
        }
    }

    /**
     * Moves only while the unit is at its home x, so a second move before returning home is
     * ignored; setPosition and restorePosition re-arm it.
     */
    public void moveTo(int nX, int nY) {
        if (this.baseX == this.posX) {
            this.posX = (short) nX;
            this.posY = (short) nY;
        }
    }

    /**
     * Clears dead and returns the unit to its home point in the idle loop.
     */
    public void resetState() {
        this.dead = false;
        reset();
    }

    public void reduceMp(int nFJ) {
        this.mp -= nFJ;
        if (this.mp < 0) {
            this.mp = 0;
        }
    }

    public void clearSkill() {
        this.skillType = 0;
        this.skillAnim = null;
    }

    /**
     * Places this unit 10 px beside unit nT, left of an enemy and right of an ally, subject to
     * moveTo's home check. findUnitById must find nT.
     */
    public void moveBehindUnit(int nT) {
        BattleUnit u = this.units.findUnitById(nT);
        int x = u.posX;
        int y = u.posY;
        if (u.isEnemy) {
            x -= 10;
        } else {
            x += 10;
        }
        moveTo(x, y);
    }

    /**
     * Only sets the flag; the death sequence itself is started by die.
     */
    public void checkDeath() {
        if (this.hp == 0) {
            this.dying = true;
        }
    }

    /**
     * Reports dying, not the dead field.
     */
    public boolean isDead() {
        return this.dying;
    }

    /**
     * Runs at the first target in battleData. It stops 40 px short of an opposing unit, so a
     * player unit attacking an enemy at x 200 moves to 160, and 20 px beyond a unit on its own
     * side. It then plays sequence 1 once in state 1.
     */
    public void dashForward() {
        BattleUnit enemy = this.units.findUnitById(this.battleData.tileIds[0]);
        int x = enemy.posX;
        int y = enemy.posY;
        if (enemy.isEnemy) {
            if (enemy.isEnemy == this.isEnemy) {
                x += 20;
            } else {
                x -= 40;
            }
        } else if (enemy.isEnemy == this.isEnemy) {
            x -= 20;
        } else {
            x += 40;
        }
        moveTo(x, y);
        this.state = 1;
        this.mainAnim.setSequence(1);
        this.mainAnim.resetSequence(1);
        this.mainAnim.setLooping(false);
        if (this.type == 1 && this.subAnim != null) {
            this.subAnim.setSequence(1);
            this.subAnim.resetSequence(1);
            this.subAnim.setLooping(false);
        }
    }

    /**
     * Aims 20 px to the side of the same target: right of an enemy, left of an ally. moveTo
     * ignores this while the unit is away from home. State 8 then plays sequence 1 once and
     * restores the home point when it finishes.
     */
    public void retreat() {
        BattleUnit enemy = this.units.findUnitById(this.battleData.tileIds[0]);
        if (enemy != null) {
            int x = enemy.posX;
            int y = enemy.posY;
            if (enemy.isEnemy) {
                x += 20;
            } else {
                x -= 20;
            }
            moveTo(x, y);
            this.state = 8;
            this.mainAnim.setSequence(1);
            this.mainAnim.resetSequence(1);
            this.mainAnim.setLooping(false);
            if (this.type == 1 && this.subAnim != null) {
                this.subAnim.setSequence(1);
                this.subAnim.resetSequence(1);
                this.subAnim.setLooping(false);
            }
        }
    }

    public void startHit() {
        this.state = 2;
        this.mainAnim.setSequence(1);
        if (this.type == 1 && this.subAnim != null) {
            this.subAnim.setSequence(1);
        }
    }

    /**
     * Only type 1 units have a cast pose; for other types this does nothing and the state is
     * unchanged.
     */
    public void startCast() {
        if (this.type == 1) {
            this.state = 3;
            this.mainAnim.setSequence(2);
            this.mainAnim.resetSequence(2);
            this.mainAnim.setLooping(false);
            if (this.subAnim != null) {
                this.subAnim.setSequence(2);
                this.subAnim.resetSequence(2);
                this.subAnim.setLooping(false);
            }
        }
    }

    /**
     * Also sets dead; state 4 holds sequence 3, and nothing in draw leaves that state on its own.
     */
    public void startDefend() {
        this.dead = true;
        this.state = 4;
        this.mainAnim.setSequence(3);
        this.mainAnim.setLooping(false);
        if (this.type == 1 && this.subAnim != null) {
            this.subAnim.setSequence(3);
            this.subAnim.resetSequence(3);
            this.subAnim.setLooping(false);
        }
    }

    public void setIdle() {
        this.state = 0;
        this.mainAnim.setSequence(5);
        this.mainAnim.resetSequence(5);
        this.mainAnim.setLooping(false);
        if (this.type == 1 && this.subAnim != null) {
            this.subAnim.setSequence(5);
            this.subAnim.resetSequence(5);
            this.subAnim.setLooping(false);
        }
    }

    /**
     * Returns home, enters the looping idle sequence and calls releaseAll on mainAnim and, for
     * type 1, on the weapon overlay.
     */
    public void reset() {
        restorePosition();
        this.state = 0;
        this.mainAnim.setSequence(0);
        this.mainAnim.setLooping(true);
        this.mainAnim.releaseAll();
        if (this.type == 1 && this.subAnim != null) {
            this.subAnim.releaseAll();
        }
    }

    /**
     * The main animation's looping flag is left as it was; draw in state 5 returns to idle once
     * the animation reports finished.
     */
    public void startSpecial() {
        this.state = 5;
        this.mainAnim.setSequence(4);
        this.mainAnim.resetSequence(4);
        if (this.type == 1 && this.subAnim != null) {
            this.subAnim.setSequence(4);
            this.subAnim.resetSequence(4);
            this.subAnim.setLooping(false);
        }
    }

    /**
     * Enters state 6, where draw keeps playing sequence 6; hp and dying are not changed here.
     */
    public void die() {
        this.dead = false;
        this.state = 6;
        this.mainAnim.setSequence(6);
    }
}
