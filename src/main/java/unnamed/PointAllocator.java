/*
 * PointAllocator asks the player how to spend free attribute and element points, then acts on the
 * answer. The constructor opens the first dialog, with auto, manual and later options. update
 * first reads that choice, and for auto it opens a confirmation dialog that suggests a split. Once
 * confirmed, distributePoints sends one request per point. Both tables are indexed by hero.element
 * - 1, so the element must be 1 to 5.
 */
package unnamed;

public class PointAllocator {
    public static final String[] elementNames = { "金", "木", "水", "火", "土" };
    public static final String[][] attributeNames = { { "灵力", "耐力" }, { "力量", "敏捷" }, { "灵力", "体力" }, { "灵力", "敏捷" }, { "力量", "耐力" } };
    private GameEngine game;
    /**
     * 0 means the first option dialog is open, 1 means the auto-assign confirmation is open.
     */
    private int state;

    public PointAllocator(GameEngine game) {
        this.game = game;
        String[] options = { "自动配点", "手动配点", "稍后再说" };
        Role hero = GameEngine.getHero();
        int attributePoints = hero.getFreePoints();
        int affinityPoints = hero.getFreeElementPoints();
        StringBuffer buffer = new StringBuffer().append("您目前还有未分配的");
        buffer.append(attributePoints).append("属性点和").append(affinityPoints).append("相性点。");
        MessageDialog.getInstance().showOptions("系统配点", options, buffer.toString(),null);
        state = 0;
    }

    /**
     * The hero's counts are read again here, not taken from the message shown earlier. Attribute
     * points are spent in rounds of five: four requests with one code and one with another, both
     * chosen by element. A remainder under 5 is left unspent. For example, element index 1 with 12
     * points gives two rounds of four sends of 2 and one send of 3, leaving 2 points.
     */
    private void distributePoints() {
        int attributePoints = GameEngine.getHero().getFreePoints();
        int affinityPoints = GameEngine.getHero().getFreeElementPoints();
        int element = GameEngine.getHero().element - 1;
        int rounds;
        int n;
        if (element == 1 || element == 4) {
            for (rounds = attributePoints / 5; rounds > 0; rounds--) {
                for (n = 0; n < 4; n++)
                    game.sendByteEighteen(2);
                game.sendByteEighteen(element == 1 ? 3 : 5);
            }
        } else {
            for (rounds = attributePoints / 5; rounds > 0; rounds--) {
                for (n = 0; n < 4; n++)
                    game.sendByteEighteen(4);
                if (element == 0)
                    game.sendByteEighteen(5);
                else if (element == 2)
                    game.sendByteEighteen(1);
                else
                    game.sendByteEighteen(3);
            }
        }
        // Every free element point sends one request for the hero's own element.
        for (rounds = affinityPoints; rounds > 0; rounds--)
            game.sendByteEighteenTwo(element + 1);
    }

    public void render(CanvasGraphics g) {
        MessageDialog.getInstance().drawDialog(g);
    }

    public boolean update() {

        if (state == 0) {
            ClickResult key = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            if(key.type == 2){
                // 0 is auto assign, 1 is manual and 2 is later, matching the options order in the
                // constructor.
                switch(key.value){
                    case 0:
                        Role hero = GameEngine.getHero();
                        state = 1;
                        StringBuffer message = new StringBuffer();
                        message.append("[c1]点击[c0]属性/相性后面的[c1]加号按钮[c0]进行加点，根据您的职业，建议您[c1]加");
                        int mainPoints = 0, secondaryPoints = 0;
                        if(hero.getFreePoints() > 0) {
                            // The suggestion puts four fifths on the first attribute, rounded down
                            // to whole fives. With 12 points that is 8 and 4. With 3 points, 3/5*4
                            // is 0, so all 3 go to the first attribute.
                            mainPoints = hero.getFreePoints() / 5 * 4;
                            if(mainPoints == 0)
                                mainPoints = hero.getFreePoints();
                            secondaryPoints = hero.getFreePoints() - mainPoints;
                            if(mainPoints != 0) {
                                message.append(new StringBuilder(String.valueOf(mainPoints)).append("点").append(attributeNames[hero.element - 1][0]).toString());
                                message.append("[c0]");
                            }
                            if(secondaryPoints != 0) {
                                message.append(",");
                                message.append("[c1]");
                                message.append(new StringBuilder(String.valueOf(secondaryPoints)).append("点").append(attributeNames[hero.element - 1][1]).toString());
                                message.append("[c0]");
                            }
                        }


                        if(hero.getFreeElementPoints() > 0) {
                            message.append(",");
                            message.append("[c1]");
                            message.append(new StringBuilder(String.valueOf(hero.getFreeElementPoints())).append("点").append(elementNames[hero.element - 1]).append("相。").toString());
                            message.append("[c0]");
                        }
                        MessageDialog.getInstance().showOptionsWithLabels("自动加点",null,new String[]{"确认加点","取消"},message.toString(),null);
                        break;

                    case 1:
                        Tools.logDebug("point assign press manual ----");
                        // The manual option hands control to the step controller and ends this
                        // allocator at once.
                        game.initStepController();
                        return true;


                    case 2:
                        return true;



                }
            } else if (key.type == 1){
                return  true;
            }

        }
        else if (state == 1) {
            ClickResult key = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
            if(key.type == 2){
                // Attribute points are only spent in full rounds, so they need at least 5 to be
                // sent when there are no affinity points.
                if (GameEngine.getHero().getFreePoints() >= 5 || GameEngine.getHero().getFreeElementPoints() > 0) {
                    distributePoints();
                    game.queueMessage("分配成功");
                }
                // Confirming returns true even when nothing was sent, so the dialog closes either
                // way.
                return true;
            }else if(key.type == 1){
                return true;
            }
        }

        return false;
    }
}
