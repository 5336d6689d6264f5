/*
 * Skill screen for the hero: five category tabs, a four-column list of the hero's skills in the
 * chosen category, and a description panel for the highlighted one. selectedIndex counts only
 * skills of the current category, so each step maps it back to a position in the hero's attribute
 * list by counting matches. update reads touch hits and flag bits from GameEngine, changes
 * category or selection, and asks the engine for a skill's description when its Skill has no text;
 * draw only renders the current state. update returns true to its caller when flag 262144 or
 * 131072 is set.
 */
package unnamed;

public class SkillMenu {

    private GameEngine owner;
    /**
     * Index 0-4 into categoryNames, compared with getSkillCategory results.
     */
    private int category;
    static final String[] categoryNames = new String[]{
        "攻击", //*<攻击技能#0>
        "负面", //*<负面技能#1>
        "辅助", //*<辅助技能#2>
        "生活", //*<生活技能#3>
        "被动" //*<被动技能#4>

    };
    /**
     * Position among the current category's skills, not an attribute index; -1 when the category
     * has none.
     */
    private int selectedIndex;

    SkillMenu(GameEngine owner) {
        this.owner = owner;
        category = 0;
        refreshSelection();
    }

    /**
     * Selects the first skill of the current category, or -1 if there is none, and requests its
     * description when the Skill has no text.
     */
    private void refreshSelection() {
        Role role = GameEngine.getHero();
        selectedIndex = -1;
        int index = -1;
        for (int i = 0; i < role.getAttrPairCount(); i++) {
            int skillId = role.getAttrId(i);
            if (owner.getSkillCategory(skillId) == category) {
                selectedIndex = 0;
                index = i;
                break;
            }
        }
        if (index >= 0) {
            int skillId = role.getAttrId(index);
            if (owner.findNpcById2(skillId).text == null) {
                owner.requestSkillInfo(skillId);
            }
        }
    }

    private void drawSkillList(CanvasGraphics g) {
        MainCanvas.drawDialogAtPosition(g, "人物技能", "确定", "返回");
        MainCanvas.drawBackground(g);
        drawCategories(g);

        int y = Tools.cardX;
        int textOffset = 0;
        int bgWidth = 0;
        int bgHeight = 0;
        int frameWidth = 0;
        int listX = 0;
        int levelx = 0;
        int gradex = 0;
        int starX = 0;
        // Mode 1 uses the small layout; mode 0 and any other mode use the large one, and only mode
        // 0 adds offsetX on wide screens.
        if (MainCanvas.layoutMode == 0) {
            listX = 134;
            levelx = 235;
            gradex = 146;
            starX = 343;
            textOffset = 10;
            bgHeight = 180;
            bgWidth = 420;
            frameWidth = 106;
            if (MainCanvas.isWideScreen) {
                listX = MainCanvas.offsetX + listX;
            }
        } else if (MainCanvas.layoutMode == 1) {
            listX = 97;
            levelx = 131;
            gradex = 79;
            starX = 191;
            textOffset = 5;
            bgHeight = 119;
            bgWidth = 243;
            frameWidth = 62;
        } else {
            listX = 134;
            levelx = 235;
            gradex = 146;
            starX = 343;
            textOffset = 10;
            bgHeight = 180;
            bgWidth = 420;
            frameWidth = 106;

        }

        // skill list
        int frameHeight = Tools.cellSize;
        // Column headers sit frameWidth apart; in mode 1 they start at 97, 159, 221 and 283.
        owner.drawWideBanner(g, listX, y, "名称", frameWidth - 6, 20, 0xffffff);
        owner.drawWideBanner(g, listX + frameWidth, y, "等级", frameWidth - 6, 20, 0xffffff);
        owner.drawWideBanner(g, listX + frameWidth + frameWidth, y, "目标", frameWidth - 6, 20, 0xffffff);
        owner.drawWideBanner(g, listX + frameWidth + frameWidth + frameWidth, y, "消耗", frameWidth - 6, 20, 0xffffff);
        y += Tools.cellSize;



        MainCanvas.drawGridRows(g, 0xE3B869,
                7, listX, y,
                bgWidth, frameHeight);//bg


        // draw skill list content
        int selectedSkill = -1;
        int printIndex = 0;
        int itemY = y;
        Role role = GameEngine.getHero();
        g.setColorRgb(0xd8, 0x92, 0x09);
        g.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         // The highlight frame is drawn before the text, on row selectedIndex.
         if (selectedIndex > -1) {
            MainCanvas.drawFrameSmall(g, listX,
                    itemY + frameHeight * selectedIndex, bgWidth);
        }
          g.setColor(0x000000);
         // Centers text vertically in a row: a 30-pixel row with a 20-pixel font adds 5.
         itemY = itemY + ((frameHeight - Tools.getFontHeight()) >> 1);
        g.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        // Only skills of the current category get a row; printIndex counts drawn rows, so the row
        // equal to selectedIndex gives selectedSkill, the attribute index used for the
        // description.
        for (int i = 0; i < role.getAttrPairCount(); i++) {
            int skillId = role.getAttrId(i);
            int skillValue = role.getAttrValue(i);
            Skill textTag = owner.findNpcById2(skillId);

            String skillNameString = textTag.label;
            int skillLevel = skillValue;
            if (owner.getSkillCategory(skillId) == category) {
                g.drawString(skillNameString, listX + textOffset, itemY, 20);
                g.drawString(Integer.toString(skillLevel), listX + gradex, itemY, 20);
                // calcAttrPrice fills the last column and calcAttrRank the third.
                int needValue = role.calcAttrPrice(i);
                int needLevel = role.calcAttrRank(i);
                g.drawString(Integer.toString(needLevel),
                        listX + levelx, itemY, 20);
                g.drawString(Integer.toString(needValue), listX + starX, itemY, 20);

                itemY += Tools.cellSize;
                if (printIndex == selectedIndex) {
                    selectedSkill = i;
                }
                printIndex++;
            }
        }
        // 技能效果
        g.setColor(0);
        int centerX = Tools.cardHeight;
        int centerY = Tools.cardX;
        owner.drawInfoBanner(g, centerX,
                centerY,
                "技能介绍", 20);
        int skillEffectY = Tools.cardX;
        int skillEffectX = Tools.cardHeight;

        MainCanvas.drawGridRows(g, 0xE3B869,
        7, skillEffectX, skillEffectY + Tools.cellSize,
        bgHeight, frameHeight);//bg

        // Description text starts one row below the banner and is centered in that row like the
        // list.
        skillEffectY =
                Tools.cardX + frameHeight +
                ((frameHeight - Tools.getFontHeight()) >> 1);
        // draw skill effect text
        if (selectedSkill >= 0) {
            int id = role.getAttrId(selectedSkill);
            Skill skillText = owner.findNpcById2(id);
            // The panel stays empty while the Skill has no text; refreshSelection and update
            // request it in that case.
            if (skillText.text != null) {
                Tools.drawWrappedLines(g, skillText.text,
                        skillEffectX,
                        skillEffectY,
                        bgHeight, 0, frameHeight);
            }
        }
    }

    /**
     * Five tabs stacked hintWidth apart from (hintX, hintY); the current category uses the
     * highlight color.
     */
    private void drawCategories(CanvasGraphics g) {
        int x = Tools.hintX;
        int y = Tools.hintY;
        int i = 0;
        for (; i < 5; i++) {
            if (i==category) {
                 g.setColor(0x4FFDFF);
            } else {
                g.setColor(0xA8A8A8);
            }
            owner.drawLabelBox(g, x, y,
                    categoryNames[i], 20);
            y += Tools.hintWidth;
        }
    }

    public void draw(CanvasGraphics g) {
        drawSkillList(g);
    }

    public boolean update() {
        boolean interrupt = false;
        Role role = GameEngine.getHero();
        int itemY = 0;
        int bgWidth = 0;
        int listX = 0;
        int frameHeight = Tools.cellSize;
        // Same list origin as drawSkillList so the hit rectangles line up with drawn rows; itemY
        // is the first row below the headers.
        if (MainCanvas.layoutMode == 0) {
            listX = 134;
            itemY = Tools.cardX + frameHeight;
            bgWidth = 420;
            if (MainCanvas.isWideScreen) {
                listX = MainCanvas.offsetX + listX;
            }

        } else if (MainCanvas.layoutMode == 1) {
            listX = 97;
            itemY = Tools.cardX + frameHeight;
            bgWidth = 243;
        }else{
            listX = 134;
            itemY = Tools.cardX + frameHeight;
            bgWidth = 420;
        }

        // Hit boxes match the tab positions in drawCategories; picking a new category resets the
        // selection through refreshSelection.
        for (int i = 0; i < 5; i++) {
            if (owner.hitTest(Tools.hintX, Tools.hintY + Tools.hintWidth * i, Tools.itemWidth, Tools.itemHeight, false)) {
                if (category != i) {
                    category = i;
                    refreshSelection();
                }
                break;
            }
        }



        int itemHeight = frameHeight;
        int selection = -1;
        int categoryCnt = 0;
        // A tap on row i only counts if it differs from selectedIndex and i is below the category
        // count, which is counted inside this loop only on such a hit.
        for (int i = 0; i < role.getAttrPairCount(); i++) {
            if (owner.hitTest(listX, itemY + i * itemHeight, bgWidth, itemHeight, false)) {
                if (selectedIndex != i) {
                    for (int j = 0; j < role.getAttrPairCount(); j++) {
                        int rankId = role.getAttrId(j);
                        if (owner.getSkillCategory(rankId) == category) {
                            categoryCnt++;
                        }
                    }
                    Tools.logDebug("skilld gonext = " + i);
                    if (i < categoryCnt) {
                        selection = i;
                    }
                }

            }
        }


        // Flag checks are exclusive: 262144 or 131072 ends with true, 4096 moves up, and 32768 or
        // a row tap moves down or jumps.
        if ((owner.hasFlag(262144)) || (owner.hasFlag(131072))) {
            interrupt = true;

        } else if (owner.hasFlag(4096)) {
            // Moving up from row 0 does nothing.
            if (selectedIndex > 0) {

                selectedIndex--;
                int skillIndex = -1;
                int cnt = 0;
                for (int i = 0; i < role.getAttrPairCount(); i++) {
                    int rankId = role.getAttrId(i);
                    if (owner.getSkillCategory(rankId) == category) {
                        if (cnt == selectedIndex) {
                            skillIndex = i;
                            break;
                        }
                        cnt++;
                    }
                }

                if (skillIndex != -1) {
                    int skillId = role.getAttrId(skillIndex);

                    Skill tag = owner.findNpcById2(skillId);
                    if (tag != null && tag.text == null) {
                        owner.requestSkillInfo(skillId);
                    }
                }
            }
        } else if (selection != -1 || owner.hasFlag(32768)) {
            // keeps adding to the count taken during the hit test
            for (int i = 0; i < role.getAttrPairCount(); i++) {
                int rankId = role.getAttrId(i);
                if (owner.getSkillCategory(rankId) == category) {
                    categoryCnt++;
                }
            }

            // A tap applies when selection is below categoryCnt - 1; otherwise a step applies
            // while selectedIndex is below it. With 4 skills and no tap, 32768 moves selectedIndex
            // from 2 to 3 but not from 3.
            if ((selection != -1 && selection < categoryCnt - 1) || selectedIndex < categoryCnt - 1) {

                int cnt = 0;
                if (selection != -1) {
                    selectedIndex = selection;
                } else {
                    selectedIndex++;
                }
                int skillIndex = -1;
                // Maps selectedIndex back to an attribute index by counting category matches.
                for (int i = 0; i < role.getAttrPairCount(); i++) {
                    int skillId = role.getAttrId(i);
                    if (owner.getSkillCategory(skillId) == category) {
                        if (cnt == selectedIndex) {
                            skillIndex = i;
                            break;
                        }
                        cnt++;
                    }
                }
                if (skillIndex != -1) {
                    int skillId = role.getAttrId(skillIndex);
                    Skill tag = owner.findNpcById2(skillId);
                    if (tag.text == null) {
                        owner.requestSkillInfo(skillId);

                    }
                }
            }
        }

        return interrupt;
    }
}
