/*
 * Shows a skill-learning panel: a list of the hero's skills with their levels, plus the selected
 * skill's potential and money cost, its prerequisite lines and its description. initList must run
 * after skills and skillCount are filled. It builds the ButtonGroup, which calls back into
 * drawItem and drawItemIn for each row, and runs updateCosts to copy levels from the hero and
 * price the next level. handleInput drives a three-state machine (list, message dialog, guide
 * hint) and sends a learn request when learnBlockReason reports 0. onDialogResult then either
 * shows the reply text or raises the selected level and reprices. drawPanel repeats
 * learnBlockReason's grade and prerequisite rules so the requirement text matches what is checked.
 */
package unnamed;

public class LearnSkillPanel implements BattleRenderer {
    /**
     * Guide hints written in the message dialog's color markup. Only index 1 is shown, by
     * drawPanel, while guide flag 9 is set.
     */
    static final String[] hints = new String[] {
            "[c1]按左软键[c0]可[c1]提升[c0]当前所选中[c1]技能的等级[c0]",
            "[c1]点击确定[c0]按钮可[c1]提升[c0]当前所选中[c1]技能的等级[c0]"
    };

    private GameEngine game;
    /**
     * Number of valid entries in skills. initList sizes the list by it, and updateCosts loops over
     * exactly this many entries.
     */
    public int skillCount;
    /**
     * One entry per listed skill. offsetX is the skill id matched against the hero's attribute
     * ids, offsetY is its current level, and sizeX and sizeY are the potential and money cost of
     * the next level.
     */
    public Bounds[] skills;
    /**
     * 0 routes input to the list, 1 to an ordinary message dialog, 2 to the guide hint dialog.
     * drawPanel draws the dialog in states 1 and 2.
     */
    private int state;
    private ButtonGroup skillList;

    /**
     * Layout sizes shared by every panel and overwritten by applyDifficulty. initList reads
     * listWidth when it builds the list, so a change only affects lists built afterwards.
     */
    public static int listWidth = 274;
    public static int levelColumnX = 208;
    /**
     * Width of the requirement grid rows in drawPanel. It stays zero until applyDifficulty runs in
     * layout 0 or 1.
     */
    public static int maxLevelCap;

    public LearnSkillPanel(GameEngine g) {
        game = g;
        Tools.logDebug("learskill cons !!!");
    }

    // 0 = can learn, 1 = level too low, 2 = prerequisites missing, 3 = not enough money, 4 = not enough potential
    private int learnBlockReason(int index) {
        // Starts at 1, so a skill whose level is not below the hero's level is refused as too low
        // without any further check.
        int reason = 1;
        Role hero = GameEngine.getHero();
        hero.indexOfAttr(skills[index].offsetX);

        // Only a skill level strictly under the hero level can be raised. For example, hero level
        // 30 allows raising levels up to 29, the next being 30.
        if (skills[index].offsetY < hero.level) {
            // Ids under 50 form groups of four, graded 1 to 4. Ids 21 and 22 take the place of 5
            // and 17 as the grade 1 base of chains 6-7-8 and 18-19-20, and 23 and 24 are grade 3
            // extras built on them.
            if (skills[index].offsetX < 50) {
                if (hero.level < 10) {
                    return 2;
                }

                int grade;
                if (skills[index].offsetX == 21) {
                    grade = 1;
                } else if (skills[index].offsetX == 22) {
                    grade = 1;
                } else if (skills[index].offsetX != 23 && skills[index].offsetX != 24) {
                    // Example: id 7 gives (6 % 4) + 1 = 3, id 8 gives 4, and id 9 starts the next
                    // group at 1.
                    grade = (skills[index].offsetX - 1) % 4 + 1;
                } else {
                    grade = 3;
                }

                if (grade == 1) {
                    if (hero.level < 10) {
                        return 2;
                    }
                } else if (grade == 2) {
                    if (hero.level < 20) {
                        return 2;
                    }

                    // Grade 2 needs the skill one id below at level 20, with ids 21 and 22 serving
                    // as the bases of ids 6 and 18.
                    int attrIdx;
                    if (skills[index].offsetX == 6) {
                        attrIdx = hero.indexOfAttr(21);
                    } else if (skills[index].offsetX == 18) {
                        attrIdx = hero.indexOfAttr(22);
                    } else {
                        attrIdx = hero.indexOfAttr(skills[index].offsetX - 1);
                    }

                    // indexOfAttr returns -1 when the hero lacks that skill, which counts as a
                    // missing prerequisite.
                    if (attrIdx == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attrIdx) < 20) {
                        return 2;
                    }
                } else if (grade == 3) {
                    if (hero.level < 40) {
                        return 2;
                    }

                    // The first grade 3 prerequisite is the id one below at level 40, except for
                    // 23 and 24, which need 21 and 22.
                    int attrIdx;
                    if (skills[index].offsetX == 23) {
                        attrIdx = hero.indexOfAttr(21);
                    } else if (skills[index].offsetX == 24) {
                        attrIdx = hero.indexOfAttr(22);
                    } else {
                        attrIdx = hero.indexOfAttr(skills[index].offsetX - 1);
                    }

                    if (attrIdx == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attrIdx) < 40) {
                        return 2;
                    }

                    // Grade 3 also needs the skill two ids below it at level 40, except ids 7, 19,
                    // 23 and 24, which need 21, 22, 6 and 18.
                    int prevAttr;
                    if (skills[index].offsetX == 23) {
                        prevAttr = hero.indexOfAttr(6);
                    } else if (skills[index].offsetX == 24) {
                        prevAttr = hero.indexOfAttr(18);
                    } else if (skills[index].offsetX == 7) {
                        prevAttr = hero.indexOfAttr(21);
                    } else if (skills[index].offsetX == 19) {
                        prevAttr = hero.indexOfAttr(22);
                    } else {
                        prevAttr = hero.indexOfAttr(skills[index].offsetX - 2);
                    }

                    if (prevAttr == -1) {
                        return 2;
                    } else if (hero.getAttrValue(prevAttr) < 40) {
                        return 2;
                    }
                } else if (grade == 4) {
                    if (hero.level < 60) {
                        return 2;
                    }

                    // Example: id 4 needs ids 3, 2 and 1, each at level 60.
                    int attr1 = hero.indexOfAttr(skills[index].offsetX - 1);
                    if (attr1 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr1) < 60) {
                        return 2;
                    }

                    int attr2 = hero.indexOfAttr(skills[index].offsetX - 2);
                    if (attr2 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr2) < 60) {
                        return 2;
                    }

                    // Grade 4 needs the three ids below it at level 60, except ids 8 and 20, whose
                    // third prerequisites are ids 21 and 22.
                    int attr3;
                    if (skills[index].offsetX == 8) {
                        attr3 = hero.indexOfAttr(21);
                    } else if (skills[index].offsetX == 20) {
                        attr3 = hero.indexOfAttr(22);
                    } else {
                        attr3 = hero.indexOfAttr(skills[index].offsetX - 3);
                    }

                    if (attr3 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr3) < 60) {
                        return 2;
                    }
                }
            }

            // Ids 51 to 70 need hero level 40 at every grade. Grade n needs the n - 1 ids directly
            // below it, at level 20, 40 or 60 for grades 2, 3 and 4. Example: id 54 is grade (3 %
            // 4) + 1 = 4 and needs 53, 52 and 51 at 60.
            if (skills[index].offsetX > 50 && skills[index].offsetX < 71) {
                if (hero.level < 40) {
                    return 2;
                }

                int grade = (skills[index].offsetX - 51) % 4 + 1;
                if (grade == 2) {
                    int attr = hero.indexOfAttr(skills[index].offsetX - 1);
                    if (attr == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr) < 20) {
                        return 2;
                    }
                } else if (grade == 3) {
                    int attr1 = hero.indexOfAttr(skills[index].offsetX - 1);
                    if (attr1 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr1) < 40) {
                        return 2;
                    }

                    int attr2 = hero.indexOfAttr(skills[index].offsetX - 2);
                    if (attr2 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr2) < 40) {
                        return 2;
                    }
                } else if (grade == 4) {
                    int attr1 = hero.indexOfAttr(skills[index].offsetX - 1);
                    if (attr1 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr1) < 60) {
                        return 2;
                    }

                    int attr2 = hero.indexOfAttr(skills[index].offsetX - 2);
                    if (attr2 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr2) < 60) {
                        return 2;
                    }

                    int attr3 = hero.indexOfAttr(skills[index].offsetX - 3);
                    if (attr3 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr3) < 60) {
                        return 2;
                    }
                }
            }

            // Ids 101 to 121 need hero level 20. Id 121 is a grade 1 base that takes the place of
            // 109 for ids 110, 111 and 112, so 110 is grade (9 % 4) + 1 = 2 and needs 121 at level
            // 20.
            if (skills[index].offsetX > 100 && skills[index].offsetX < 122) {
                if (hero.level < 20) {
                    return 2;
                }

                int grade;
                if (skills[index].offsetX == 121) {
                    grade = 1;
                } else {
                    grade = (skills[index].offsetX - 101) % 4 + 1;
                }

                // Grade 1 here needs nothing past hero level 20. Grade 2 only checks its
                // prerequisite, because the level 20 check above already covers the hero.
                if (grade == 2) {
                    int attr;
                    if (skills[index].offsetX == 110) {
                        attr = hero.indexOfAttr(121);
                    } else {
                        attr = hero.indexOfAttr(skills[index].offsetX - 1);
                    }

                    if (attr == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr) < 20) {
                        return 2;
                    }
                } else if (grade == 3) {
                    if (hero.level < 40) {
                        return 2;
                    }

                    int attr1 = hero.indexOfAttr(skills[index].offsetX - 1);
                    if (attr1 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr1) < 40) {
                        return 2;
                    }

                    int attr2;
                    if (skills[index].offsetX == 111) {
                        attr2 = hero.indexOfAttr(121);
                    } else {
                        attr2 = hero.indexOfAttr(skills[index].offsetX - 2);
                    }

                    if (attr2 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr2) < 40) {
                        return 2;
                    }
                } else if (grade == 4) {
                    if (hero.level < 60) {
                        return 2;
                    }

                    int attr1 = hero.indexOfAttr(skills[index].offsetX - 1);
                    if (attr1 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr1) < 60) {
                        return 2;
                    }

                    int attr2 = hero.indexOfAttr(skills[index].offsetX - 2);
                    if (attr2 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr2) < 60) {
                        return 2;
                    }

                    int attr3;
                    if (skills[index].offsetX == 112) {
                        attr3 = hero.indexOfAttr(121);
                    } else {
                        attr3 = hero.indexOfAttr(skills[index].offsetX - 3);
                    }

                    if (attr3 == -1) {
                        return 2;
                    } else if (hero.getAttrValue(attr3) < 60) {
                        return 2;
                    }
                }
            }

            // Money is compared with sizeY and potential with sizeX, so both must be current from
            // updateCosts. A money shortage is reported before a potential shortage.
            if (hero.getMoney() < skills[index].sizeY) {
                reason = 3;
            } else if (hero.getPoints() < skills[index].sizeX) {
                reason = 4;
            } else {
                reason = 0;
            }
        }

        return reason;
    }

    private int calcCost(int level, int factor, int divisor) {
        // Integer price of a level: level squared times factor over divisor, truncated. Example:
        // level 5, factor 45, divisor 10 gives 25 * 45 / 10 = 112. The product is an int, so the
        // result is exact only while level * level * factor fits in 32 bits.
        return level * level * factor / divisor;
    }

    /**
     * Sets the shared column sizes for the current layoutMode; other modes keep the existing
     * values. In layout 0 the level column moves right by MainCanvas.offsetX on wide screens,
     * matching the offset drawPanel applies to its frames.
     */
    public static void applyDifficulty() {
        if (MainCanvas.layoutMode == 0) {
            listWidth = 330;
            maxLevelCap = 374;
            if (MainCanvas.isWideScreen) {
                levelColumnX = MainCanvas.offsetX + 208;
            } else {
                levelColumnX = 208;
            }
        } else if (MainCanvas.layoutMode == 1) {
            listWidth = 194;
            maxLevelCap = 224;
            levelColumnX = 138;
        }
    }

    private void updateCosts() {
        Role hero = GameEngine.getHero();

        // Copies each hero attribute value into the skill whose offsetX equals that attribute's
        // id. Skills the hero lacks keep their previous offsetY.
        for (int i = 0; i < hero.getAttrPairCount(); ++i) {
            for (int j = 0; j < skillCount; ++j) {
                if (hero.getAttrId(i) == skills[j].offsetX) {
                    // Narrowed to short to fit the offsetY field, which holds the level that is
                    // drawn and compared.
                    skills[j].offsetY = (short) hero.getAttrValue(i);
                }
            }
        }

        // Prices the next level, offsetY + 1, with a factor chosen by id group and grade. Id 21
        // uses 45/10, and id 22 is priced as grade 2 here, unlike its grade 1 in learnBlockReason.
        for (int idx = 0; idx < skillCount; ++idx) {
            int grade;
            if (skills[idx].offsetX == 21) {
                skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 45, 10);
            } else if (skills[idx].offsetX <= 50) {
                if (skills[idx].offsetX == 22) {
                    grade = 2;
                } else if (skills[idx].offsetX != 23 && skills[idx].offsetX != 24) {
                    grade = (skills[idx].offsetX - 1) % 4 + 1;
                } else {
                    grade = 3;
                }

                switch (grade) {
                    case 1:
                        // Example: a grade 1 skill at level 4 costs calcCost(5, 4, 1) = 100
                        // potential and 100 / 3 = 33 money.
                        skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 4, 1);
                        break;
                    case 2:
                        skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 5, 1);
                        break;
                    case 3:
                        skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 7, 1);
                        break;
                    case 4:
                        skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 8, 1);
                }
            } else if (skills[idx].offsetX < 71) {
                grade = (skills[idx].offsetX - 51) % 4 + 1;
                if (grade == 1) {
                    skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 84, 10);
                } else if (grade == 2) {
                    skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 105, 10);
                } else if (grade == 3) {
                    skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 147, 10);
                } else if (grade == 4) {
                    skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 168, 10);
                }
            } else {
                if (skills[idx].offsetX == 121) {
                    grade = 1;
                } else {
                    grade = (skills[idx].offsetX - 101) % 4 + 1;
                }

                switch (grade) {
                    case 1:
                        skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 48, 10);
                        break;
                    case 2:
                        skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 6, 1);
                        break;
                    case 3:
                        skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 84, 10);
                        break;
                    case 4:
                        skills[idx].sizeX = calcCost(skills[idx].offsetY + 1, 96, 10);
                }
            }

            // The money cost is always a third of the potential cost, rounded down; for example,
            // 100 gives 33.
            skills[idx].sizeY = skills[idx].sizeX / 3;
        }
    }

    /**
     * Button index 0 shows the text in the message dialog and hands input to it. Any other index
     * raises the selected skill by one level locally and reprices. updateCosts then copies hero
     * values back in, so the raised level stays only if the hero's matching attribute already
     * holds it or the hero lacks that skill.
     */
    public void onDialogResult(int buttonIndex, String text) {
        if (buttonIndex == 0) {
            state = 1;
            MessageDialog.getInstance().showMessage(text);
        } else {
            skills[skillList.getSelectedIndex()].offsetY++;
            updateCosts();
        }
    }

    public void drawPanel(CanvasGraphics g) {
        MainCanvas.drawDialogAtPosition(g, "学习技能", "确定", "返回");

        int skillDescW;
        int labelRestriction;
        int skillDescColor;
        int valueRestriction;
        int costLabelX;
        int costValueX;
        // Layout 0 draws the list, requirement and description frames shifted by the canvas
        // offset. Layout 1 uses a smaller fixed layout. Other modes draw no frames and use layout
        // 0 positions without the offset.
        if (MainCanvas.layoutMode == 0) {
            MainCanvas.drawTiledFrame(g, Tools.gapSmall + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 389, 243);
            MainCanvas.drawTiledFrame(g, 401 + MainCanvas.offsetX, Tools.rowHeight + MainCanvas.offsetY, 390, 243);
            MainCanvas.drawTiledFrame(g, Tools.gapSmall + MainCanvas.offsetX, 307 + MainCanvas.offsetY, 780, 110);
            labelRestriction = 414 + MainCanvas.offsetX;
            valueRestriction = 466 + MainCanvas.offsetX;
            costLabelX = 593 + MainCanvas.offsetX;
            costValueX = 645 + MainCanvas.offsetX;
            // skillDescW is the width of the two cost bars. skillDescColor is the width beyond
            // which the description scrolls instead of being drawn on one line.
            skillDescW = 105;
            skillDescColor = 740;
        } else if (MainCanvas.layoutMode == 1) {
            MainCanvas.drawTiledFrame(g, Tools.gapSmall, Tools.rowHeight, 234, 150);
            MainCanvas.drawTiledFrame(g, 240, Tools.rowHeight, 236, 150);
            MainCanvas.drawTiledFrame(g, Tools.gapSmall, 194, 472, 85);
            labelRestriction = 240;
            valueRestriction = 280;
            costLabelX = 350;
            costValueX = 390;
            skillDescW = 65;
            skillDescColor = 452;
        } else {
            labelRestriction = 414;
            valueRestriction = 466;
            costLabelX = 593;
            costValueX = 645;
            skillDescColor = 0;
            skillDescW = 105;
        }

        int textHeight = Tools.cellSize;
        game.drawInfoBanner(g, Tools.arrowY, Tools.cardX, "技能名称", 20);
        game.drawInfoBanner(g, levelColumnX, Tools.cardX, "等级", 20);
        game.drawInfoBanner(g, Tools.gapSmall + MainCanvas.offsetX, Tools.cardX + (Tools.rowGap - 1) * textHeight, "技能说明", 20);
        skillList.draw(g);
        // Draws rowGap - 2 row lines under the list header, each listWidth wide.
        MainCanvas.drawGridRows(g, 0xe3b869, Tools.rowGap - 2, Tools.arrowY, Tools.cardX + Tools.cellSize, listWidth, Tools.cellSize);

        int selectedIdx = skillList.getSelectedIndex();
        int baseY = Tools.cardX;
        game.drawInfoBanner(g, labelRestriction, baseY, "学习要求", 20);
        MainCanvas.drawGridRows(g, 0xe3b869, Tools.rowGap - 2, labelRestriction, baseY + Tools.cellSize, maxLevelCap, Tools.cellSize);

        g.setColor(0);
        int lineOffset = Tools.offsetX;
        // The first requirement row sits one text height plus Tools.offsetX below the header. Each
        // later row adds one text height.
        int infoY = baseY + (textHeight + lineOffset);
        g.drawString("潜能", labelRestriction, infoY, 20);

        MainCanvas.getInstance().drawFrameBar(g, valueRestriction, infoY - 3, skillDescW, 20);
        // These show the potential cost (sizeX) and money cost (sizeY) that updateCosts priced for
        // the next level.
        g.drawString(Integer.toString(skills[selectedIdx].sizeX), valueRestriction + 6, infoY, 20);
        g.drawString("金钱", costLabelX, infoY, 20);
        MainCanvas.getInstance().drawFrameBar(g, costValueX, infoY - 3, skillDescW, 20);
        g.drawString(Integer.toString(skills[selectedIdx].sizeY), costValueX + 6, infoY, 20);
        infoY += textHeight;

        g.drawString("限制", labelRestriction, infoY, 20);

        // Recomputes the grade with learnBlockReason's rules so the listed prerequisites match the
        // ones it checks. Each line is the prerequisite's label from findNpcById2 with the
        // required level appended.
        int grade;
        if (skills[selectedIdx].offsetX < 50) {
            if (skills[selectedIdx].offsetX != 21 && skills[selectedIdx].offsetX != 22) {
                if (skills[selectedIdx].offsetX != 23 && skills[selectedIdx].offsetX != 24) {
                    grade = (skills[selectedIdx].offsetX - 1) % 4 + 1;
                } else {
                    grade = 3;
                }
            } else {
                grade = 1;
            }
        } else if (skills[selectedIdx].offsetX < 71) {
            grade = (skills[selectedIdx].offsetX - 51) % 4 + 1;
        } else if (skills[selectedIdx].offsetX == 121) {
            grade = 1;
        } else {
            grade = (skills[selectedIdx].offsetX - 101) % 4 + 1;
        }

        String label;
        // Grade 1 has no prerequisite skill, only the group's hero level: none below id 50, 40 for
        // ids 51 to 70, and 20 above.
        if (grade == 1) {
            if (skills[selectedIdx].offsetX < 50) {
                label = "无";
            } else if (skills[selectedIdx].offsetX < 71) {
                label = "人物等级40";
            } else {
                label = "人物等级20";
            }

            g.setColor(0);
            g.drawString(label, valueRestriction, infoY, 20);
        } else if (grade == 2) {
            if (skills[selectedIdx].offsetX == 6) {
                label = game.findNpcById2(21).label + "20";
            } else if (skills[selectedIdx].offsetX == 18) {
                label = game.findNpcById2(22).label + "20";
            } else if (skills[selectedIdx].offsetX == 110) {
                label = game.findNpcById2(121).label + "20";
            } else {
                label = game.findNpcById2(skills[selectedIdx].offsetX - 1).label + "20";
            }

            g.setColor(0);
            g.drawString(label, valueRestriction, infoY, 20);
        } else if (grade == 3) {
            // Grade 3 draws two prerequisite lines and grade 4 draws three, each one text height
            // apart.
            String label1;
            if (skills[selectedIdx].offsetX == 23) {
                label1 = game.findNpcById2(21).label + "40";
            } else if (skills[selectedIdx].offsetX == 24) {
                label1 = game.findNpcById2(22).label + "40";
            } else {
                label1 = game.findNpcById2(skills[selectedIdx].offsetX - 1).label + "40";
            }

            g.setColor(0);
            g.drawString(label1, valueRestriction, infoY, 20);

            if (skills[selectedIdx].offsetX == 7) {
                label = game.findNpcById2(21).label + "40";
            } else if (skills[selectedIdx].offsetX == 19) {
                label = game.findNpcById2(22).label + "40";
            } else if (skills[selectedIdx].offsetX == 111) {
                label = game.findNpcById2(121).label + "40";
            } else if (skills[selectedIdx].offsetX == 23) {
                label = game.findNpcById2(6).label + "40";
            } else if (skills[selectedIdx].offsetX == 24) {
                label = game.findNpcById2(18).label + "40";
            } else {
                label = game.findNpcById2(skills[selectedIdx].offsetX - 2).label + "40";
            }

            g.drawString(label, valueRestriction, infoY + textHeight, 20);
        } else {
            label = game.findNpcById2(skills[selectedIdx].offsetX - 1).label + "60";
            g.setColor(0);
            g.drawString(label, valueRestriction, infoY, 20);

            g.drawString(game.findNpcById2(skills[selectedIdx].offsetX - 2).label + "60",
                    valueRestriction, infoY + textHeight, 20);

            if (skills[selectedIdx].offsetX == 8) {
                label = game.findNpcById2(21).label + "60";
            } else if (skills[selectedIdx].offsetX == 20) {
                label = game.findNpcById2(22).label + "60";
            } else if (skills[selectedIdx].offsetX == 112) {
                label = game.findNpcById2(121).label + "60";
            } else {
                label = game.findNpcById2(skills[selectedIdx].offsetX - 3).label + "60";
            }

            g.drawString(label, valueRestriction, infoY + (textHeight << 1), 20);
        }

        // Text wider than skillDescColor goes through Tools.scrollText; shorter text is drawn in a
        // single drawString.
        if (selectedIdx >= 0) {
            Skill skillInfo = game.findNpcById2(skills[selectedIdx].offsetX);
            if (skillInfo != null) {
                String desc = skillInfo.text;
                if (desc != null) {
                    if (Tools.getStringWidth(desc) > skillDescColor) {
                        Tools.scrollText(g, desc, Tools.boxY, Tools.cardX + Tools.rowGap * textHeight + lineOffset,
                                skillDescColor, 3, 0);
                    } else {
                        g.drawString(desc, Tools.boxY, Tools.cardX + Tools.rowGap * textHeight + lineOffset, 20);
                    }
                }
            } else {
                // A skill id unknown to findNpcById2 is only logged; the description grid is still
                // drawn.
                Tools.logDebug("learn skill CAN NOT find " + skills[selectedIdx].offsetX);
            }

            MainCanvas.drawGridRows(g, 0xe3b869, 2, Tools.boxY, Tools.rowGap * textHeight + Tools.cardX, skillDescColor, Tools.cellSize);
        }

        // While guide flag 9 is set, every frame forces state 2 and reshows hint 1. The hint stays
        // until handleInput clears the flag.
        if (GameEngine.getHero().guideFlags[9]) {
            state = 2;
            MessageDialog.getInstance().showMessage(hints[1]);
        }

        if (state == 1 || state == 2) {
            MessageDialog.getInstance().drawDialog(g);
        }
    }

    @Override
    public void drawFocusedItem(CanvasGraphics g, int itemIdx, int x, int y, int w, int h, int data) {
        // The focused row gets a small frame on top of the background that drawItem fills.
        MainCanvas.drawFrameSmall(g, x, y, w);
    }

    @Override
    public void drawFocusedItemIn(CanvasGraphics g, int itemIdx, int x, int y, int w, int h, int data, ButtonGroup listBox) {
    }

    @Override
    public ClickResult pollEvent() {
        return null;
    }

    @Override
    public void drawItem(CanvasGraphics g, int index, int x, int y, int w, int h, int data) {
        // Every row background is a solid fill; the row text is drawn by drawItemIn.
        g.setColor(0xfdde8c);
        g.fillRect(x, y, w, h);
    }

    @Override
    public void drawItemIn(CanvasGraphics g, int index, int x, int y, int w, int h, int data, ButtonGroup listBox) {
        // Centers the text vertically. >> binds looser than -, so this is (cellSize - fontHeight)
        // / 2 + y; for example, cell 30 and font 20 give y + 5.
        int cellYOffset = (Tools.cellSize - Tools.getFontHeight() >> 1) + y;
        // Rows the hero cannot learn right now are drawn gray. This runs learnBlockReason for each
        // drawn row on every frame.
        if (learnBlockReason(index) == 0) {
            g.setColor(0);
        } else {
            g.setColorRgb(127, 127, 127);
        }

        g.drawString(game.findNpcById2(skills[index].offsetX).label, x, cellYOffset, 20);
        // The level is placed at the shared levelColumnX rather than relative to x, so it lines up
        // under the level header.
        g.drawString("Lv" + Integer.toString(skills[index].offsetY),
                levelColumnX + 10, cellYOffset, 20);
    }

    /** A skill's description (the 68 answer to 106) goes to the skill that the list shows. */
    public void setText(int id, String text) {
        // Stores the text on the object findNpcById2 returns for the id. drawPanel and the fetch
        // checks in handleInput and initList read it from there.
        game.findNpcById2(id).text = text;
    }

    public void initList() {
        // Resets to the list state so a dialog left open from an earlier visit does not take
        // input.
        state = 0;
        // Shows rowGap - 3 rows at a time out of skillCount items. skills[0] must exist, because
        // its description is checked just below.
        skillList = new ButtonGroup(Tools.arrowY, Tools.cellSize + Tools.cardX,
                LearnSkillPanel.listWidth, Tools.cellSize, Tools.rowGap - 3, skillCount, 20);
        skillList.setRenderer(this);

        // Fetches the first row's description only when it is not cached yet.
        if (game.findNpcById2(skills[0].offsetX).text == null) {
            game.requestSkillInfo(skills[0].offsetX);
        }

        // Levels and costs must be current before the first draw, since drawItemIn, drawPanel and
        // learnBlockReason read them.
        updateCosts();
    }

    public boolean handleInput() {
        if (state == 0) {
            game.flushBuffer();
            ClickResult selection = skillList.handleKey(MainCanvas.getInstance().heroState);

            // Type 2 tries to learn selection.value, type 1 makes handleInput return true, and
            // types 3 to 5 only fetch the description of selection.value if it is missing.
            if (selection.type == 2) {
                int selectedIndex = selection.value;
                TouchKeyView.touchX = -1000;
                Tools.logDebug("leanskill press ok!!!");

                // The reason is taken before any request. The description is fetched even when
                // learning is refused, so drawPanel can show it.
                int blockReason = learnBlockReason(selectedIndex);
                if (game.findNpcById2(skills[selectedIndex].offsetX).text == null) {
                    game.requestSkillInfo(skills[selectedIndex].offsetX);
                }

                if (blockReason == 0) {
                    // This only sends the request. The level changes when onDialogResult is called
                    // with a nonzero index.
                    game.sendWordOneThirty(skills[selectedIndex].offsetX);
                } else {
                    String errorMsg = "";
                    // Each refusal code from learnBlockReason maps to its own message and moves
                    // input to the message dialog.
                    if (blockReason == 1) {
                        state = 1;
                        errorMsg = "等级不够，请升级后再来学。";
                    } else if (blockReason == 2) {
                        state = 1;
                        errorMsg = "根基未牢，不能学习此技能。";
                    } else if (blockReason == 3) {
                        state = 1;
                        errorMsg = "金钱不够，不能学习。";
                    } else if (blockReason == 4) {
                        state = 1;
                        errorMsg = "潜能不够，不能学习。";
                    }
                    MessageDialog.getInstance().showMessage(errorMsg);
                }
            } else if (selection.type == 1) {
                return true;
            } else if (selection.type == 3 || selection.type == 4 || selection.type == 5) {
                if (game.findNpcById2(skills[selection.value].offsetX).text == null) {
                    game.requestSkillInfo(skills[selection.value].offsetX);
                }
            }
        } else if (state == 1) {
            // Either dialog closes on result type 1 or 2 and returns input to the list.
            ClickResult action = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            if (action.type == 2 || action.type == 1) {
                state = 0;
            }
        } else if (state == 2) {
            ClickResult action = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            if (action.type == 2 || action.type == 1) {
                state = 0;
                // Clearing flag 9 stops drawPanel from reopening the hint, so the message below is
                // sent once per hint.
                if (GameEngine.getHero().guideFlags[9]) {
                    GameEngine.getHero().guideFlags[9] = false;
                    game.sendByteInt145((byte) 0x10, 1);
                }
            }
        }

        // Returns true only when the list reports type 1; every other path returns false.
        return false;
    }
}
