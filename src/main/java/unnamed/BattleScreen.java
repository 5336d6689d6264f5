package unnamed;

import java.util.Vector;

/**
 * The battle scene. GameEngine builds one from the battle start packet (21), hands it the
 * battle sub-commands (22), the round results (23) and battle chat, and draws it every frame;
 * draw() also runs the scene: the command menu of the player's unit, the playback of a round's
 * actions over the BattleUnits, and the end of the battle, which hands control back to
 * GameEngine.endBattle() and then starts a battle kept in pendingRecord.
 * Units are addressed by their battle id (a byte, also used in the actions' target lists); allies
 * stand on the left, enemies on the right.
 */
class BattleScreen {
    /** Action kinds, as sent in a command and read in a round result. */
    static final byte ACT_ATTACK = 1;
    static final byte ACT_SKILL = 2;
    static final byte ACT_DEFEND = 3;
    static final byte ACT_FLEE = 4;
    static final byte ACT_FLEE_FAILED = 5;

    private static final byte PHASE_INPUT = 0;
    private static final byte PHASE_TARGET = 1;
    private static final byte PHASE_WAIT = 2;
    private static final byte PHASE_PLAY = 3;
    private static final byte PHASE_END = 4;

    private static final String[] menuTexts = {"攻击", "防御", "逃跑"};
    private static final byte[] menuActions = {ACT_ATTACK, ACT_DEFEND, ACT_FLEE};

    /** Status icons: five 9-pixel cells for statusA, then one cell per statusB bit. */
    public Picture stateImage;
    /** A battle start that arrived while this battle was still shown; started when it ends. */
    public PacketReader pendingRecord;

    private GameEngine engine;
    private byte battleType;
    private int battleId;
    private boolean allowSkip;
    private BattleUnit[] units = new BattleUnit[20];
    private byte phase;
    private boolean finished;
    private int menuIndex;
    private int targetIndex;
    private Vector actions = new Vector();
    private int actionIndex;
    private int step;
    private int stepFrames;
    private byte outcome;
    private boolean watching;
    private String resultText;
    private int endFrames;
    private byte guideMode;
    private byte guideRole;
    private short cursorX;
    private short cursorY;
    /** Numbers floating over the units hit in the current action. */
    private int[] hitValues = new int[20];
    private int[] hitFrames = new int[20];

    BattleScreen(GameEngine engine, byte battleType, int battleId) {
        this.engine = engine;
        this.battleType = battleType;
        this.battleId = battleId;
        this.stateImage = ImageManager.getInstance().getByName("/res/pic/state.png");
    }

    /**
     * Unit list of the battle start: a count byte, then one unit record each (see readUnit).
     * allowSkip lets the player cut a round's playback short with the right soft key.
     */
    public void readData(PacketReader reader, boolean allowSkip) {
        this.allowSkip = allowSkip;
        byte count = reader.readByte();
        for (int i = 0; i < count; i++) {
            readUnit(reader);
        }
        placeUnits();
    }

    /**
     * One unit: byte battle id, byte side (1 = enemy), byte type (0 monster, 1 player, 2 pet),
     * int id, string name, short level, int hp, int maxHp, int mp, int maxMp, and for a player
     * byte female (1), byte look variant and byte weapon level.
     */
    private void readUnit(PacketReader reader) {
        byte pos = reader.readByte();
        boolean enemy = reader.readByte() == 1;
        byte type = reader.readByte();
        int id = reader.readInt();
        String name = reader.readString();
        BattleUnit unit = new BattleUnit(id, type, type, name, enemy);
        unit.tag = reader.readShort();
        int hp = reader.readInt();
        unit.setHp(reader.readInt(), hp);
        unit.mp = reader.readInt();
        unit.maxMp = reader.readInt();
        if (type == 1) {
            unit.female = reader.readByte() == 1;
            unit.variant = reader.readByte();
            unit.weaponLevel = reader.readByte();
        }
        unit.bind(engine, this);
        unit.loadAnim();
        if (pos >= 0 && pos < units.length) {
            units[pos] = unit;
        }
    }

    /**
     * Two columns of five per side; the first five of a side stand in the front column.
     */
    private void placeUnits() {
        int[] sideCount = new int[2];
        int rowH = MainCanvas.screenHeight / 8;
        for (int i = 0; i < units.length; i++) {
            BattleUnit unit = units[i];
            if (unit == null) {
                continue;
            }
            int side = unit.isEnemy ? 1 : 0;
            int k = sideCount[side]++;
            int col = (k / 5) % 2;
            int row = k % 5;
            int dx = 60 + col * 50 + (row % 2) * 12;
            int x = unit.isEnemy ? MainCanvas.screenWidth / 2 + dx : MainCanvas.screenWidth / 2 - dx;
            unit.setPosition(x, MainCanvas.screenHeight / 4 + rowH + row * rowH);
        }
    }

    /**
     * Opens the first round.
     */
    public void start() {
        finished = false;
        openRound();
    }

    /**
     * The player gives a command when his own unit stands in the battle; otherwise the round
     * result is awaited.
     */
    private void openRound() {
        BattleUnit hero = findHeroUnit();
        if (hero != null && !hero.isDead()) {
            phase = PHASE_INPUT;
            menuIndex = 0;
        } else {
            phase = PHASE_WAIT;
        }
    }

    private BattleUnit findHeroUnit() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].type == 1 && units[i].unitId == GameEngine.player.roleId) {
                return units[i];
            }
        }
        return null;
    }

    private int findHeroPos() {
        BattleUnit hero = findHeroUnit();
        for (int i = 0; i < units.length; i++) {
            if (units[i] == hero) {
                return i;
            }
        }
        return -1;
    }

    public BattleUnit findUnitById(int id) {
        if (id >= 0 && id < units.length) {
            return units[id];
        }
        return null;
    }

    /**
     * Sub-command 1: units that join the battle, in the layout of the start packet.
     */
    public void loadBattleData(PacketReader reader) {
        readData(reader, allowSkip);
    }

    /**
     * Sub-command 2: the unit leaves the battle.
     */
    public void removeUnit(int id) {
        if (id >= 0 && id < units.length) {
            units[id] = null;
        }
    }

    /**
     * Sub-command 3: the server asks for the next round's command.
     */
    public void resume() {
        if (phase != PHASE_END && phase != PHASE_PLAY) {
            openRound();
        }
    }

    /**
     * Sub-command 6: the unit's defend stance ends.
     */
    public void resetGuard(int id) {
        BattleUnit unit = findUnitById(id);
        if (unit != null && !unit.isDead()) {
            unit.resetState();
        }
    }

    /**
     * Sub-command 7: guide mode and the guided unit; a guide mode other than 0 shows the guide
     * arrow at the cursor set by setCursor.
     */
    public void setGuideModes(byte mode, byte role) {
        guideMode = mode;
        guideRole = role;
    }

    public void setCursor(short x, short y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Battle chat of a player shows as a tip over his unit.
     */
    public void applyChatTo(int fromId, String fromName, String text) {
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].type == 1 && units[i].unitId == fromId) {
                units[i].setTip(fromName + ":" + text);
            }
        }
    }

    /**
     * Round result (packet 23): a count byte, then per action byte actor id, byte kind, int mp
     * spent, byte target count and per target byte id, int hp change (damage above 0, healing
     * below) and byte status bits; then byte outcome: 0 the battle goes on, 1 won, 2 lost, 3 ended
     * otherwise. In alternate (watching) mode no command is asked for afterwards.
     */
    public void readResult(PacketReader reader, boolean alternateMode) {
        actions.removeAllElements();
        byte count = reader.readByte();
        for (int i = 0; i < count; i++) {
            BattleAction action = new BattleAction();
            action.actorId = reader.readByte();
            action.kind = reader.readByte();
            action.mpCost = reader.readInt();
            action.count = reader.readByte();
            action.tileIds = new byte[action.count];
            action.tileScores = new int[action.count];
            action.tileFlags = new byte[action.count];
            for (int j = 0; j < action.count; j++) {
                action.tileIds[j] = reader.readByte();
                action.tileScores[j] = reader.readInt();
                action.tileFlags[j] = reader.readByte();
            }
            actions.addElement(action);
        }
        outcome = reader.readByte();
        watching = alternateMode;
        actionIndex = 0;
        step = 0;
        stepFrames = 0;
        phase = PHASE_PLAY;
    }

    /**
     * The battle's rewards (flag update 1): int experience and int money.
     */
    public void onBattleResult(PacketReader reader) {
        int exp = reader.readInt();
        int money = reader.readInt();
        resultText = "经验+" + exp + " 金钱+" + money;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Ends the battle at once, without its result (battle abort, or a new battle in alternate
     * mode).
     */
    public void abort() {
        if (!finished) {
            finished = true;
            engine.endBattle();
        }
    }

    public void dispose() {
        for (int i = 0; i < units.length; i++) {
            units[i] = null;
        }
        actions.removeAllElements();
        stateImage = null;
    }

    /**
     * Draws the scene and advances it by one frame. viewOnly draws it behind another screen: the
     * menu is left out and no input is read.
     */
    public void draw(CanvasGraphics g, boolean viewOnly) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                units[i].draw(g);
            }
        }
        drawHits(g);
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                units[i].drawTip(g);
            }
        }
        if (finished) {
            return;
        }
        if (phase == PHASE_PLAY) {
            if (!viewOnly && allowSkip && engine.hasFlag(262144)) {
                skipRound();
            } else {
                playStep();
            }
        } else if (phase == PHASE_END) {
            drawResult(g);
            endFrames++;
            if (endFrames > 40 || (!viewOnly && engine.hasFlag(65536 | 131072))) {
                finish();
            }
        } else if (!viewOnly && !watching && (phase == PHASE_INPUT || phase == PHASE_TARGET)) {
            if (GameEngine.player.autoTurn > 0) {
                GameEngine.player.autoTurn--;
                sendCommand(ACT_ATTACK, firstEnemy());
            } else {
                updateMenu();
                drawMenu(g);
                if (guideMode != 0) {
                    engine.drawGuideArrow2(g, cursorX, cursorY, menuTexts[menuIndex]);
                }
            }
        }
    }

    private void updateMenu() {
        int boxW = MainCanvas.screenWidth / menuTexts.length;
        int boxY = MainCanvas.screenHeight - Tools.lineHeight - 8;
        if (phase == PHASE_INPUT) {
            if (engine.hasFlag(8192)) {
                menuIndex = (menuIndex + menuTexts.length - 1) % menuTexts.length;
            } else if (engine.hasFlag(16384)) {
                menuIndex = (menuIndex + 1) % menuTexts.length;
            }
            boolean chosen = engine.hasFlag(65536 | 131072);
            for (int i = 0; i < menuTexts.length; i++) {
                if (engine.hitTest(i * boxW, boxY, boxW, Tools.lineHeight + 8, false)) {
                    menuIndex = i;
                    chosen = true;
                }
            }
            if (chosen) {
                if (menuActions[menuIndex] == ACT_ATTACK) {
                    targetIndex = firstEnemy();
                    phase = PHASE_TARGET;
                } else {
                    sendCommand(menuActions[menuIndex], findHeroPos());
                }
            }
        } else {
            if (engine.hasFlag(262144)) {
                phase = PHASE_INPUT;
                return;
            }
            if (engine.hasFlag(8192 | 4096)) {
                targetIndex = nextEnemy(targetIndex, -1);
            } else if (engine.hasFlag(16384 | 32768)) {
                targetIndex = nextEnemy(targetIndex, 1);
            }
            boolean chosen = engine.hasFlag(65536 | 131072);
            for (int i = 0; i < units.length; i++) {
                BattleUnit u = units[i];
                if (u != null && u.isEnemy && !u.isDead()
                        && engine.hitTest(u.posX - 20, u.posY - u.getHeight(), 40, u.getHeight(), false)) {
                    targetIndex = i;
                    chosen = true;
                }
            }
            if (chosen && targetIndex >= 0) {
                sendCommand(ACT_ATTACK, targetIndex);
            }
        }
    }

    private int firstEnemy() {
        return nextEnemy(-1, 1);
    }

    private int nextEnemy(int from, int dir) {
        for (int n = 1; n <= units.length; n++) {
            int i = ((from + dir * n) % units.length + units.length) % units.length;
            if (units[i] != null && units[i].isEnemy && !units[i].isDead()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Command of the player's unit: kind, battle id, own unit, target.
     */
    private void sendCommand(int kind, int target) {
        engine.sendSixValues22(kind, battleId, findHeroPos(), target, 0, 0);
        phase = PHASE_WAIT;
    }

    private void drawMenu(CanvasGraphics g) {
        int boxW = MainCanvas.screenWidth / menuTexts.length;
        int boxH = Tools.lineHeight + 8;
        int boxY = MainCanvas.screenHeight - boxH;
        for (int i = 0; i < menuTexts.length; i++) {
            g.setColor(i == menuIndex ? 0x805020 : 0x302010);
            g.fillRect(i * boxW + 1, boxY, boxW - 2, boxH);
            g.setColor(0xffffff);
            g.drawString(menuTexts[i], i * boxW + (boxW - Tools.getStringWidth(menuTexts[i])) / 2, boxY + 4, 20);
        }
        if (phase == PHASE_TARGET && targetIndex >= 0 && units[targetIndex] != null) {
            BattleUnit u = units[targetIndex];
            g.setColor(0xffff00);
            g.drawRect(u.posX - 20, u.posY - u.getHeight(), 40, u.getHeight());
        }
    }

    /**
     * One action is played in steps: the actor moves or casts, the targets are hit and their
     * numbers shown, then the actor returns. Steps wait for the animations, at most 30 frames.
     */
    private void playStep() {
        if (actionIndex >= actions.size()) {
            endRound();
            return;
        }
        BattleAction action = (BattleAction) actions.elementAt(actionIndex);
        BattleUnit actor = findUnitById(action.actorId);
        stepFrames++;
        if (actor == null) {
            nextAction();
            return;
        }
        switch (step) {
            case 0:
                actor.battleData = action;
                actor.reduceMp(action.mpCost);
                if (action.kind == ACT_ATTACK && action.count > 0 && findUnitById(action.tileIds[0]) != null) {
                    actor.dashForward();
                } else if (action.kind == ACT_SKILL) {
                    actor.startCast();
                } else if (action.kind == ACT_DEFEND) {
                    actor.startDefend();
                } else if (action.kind == ACT_FLEE_FAILED) {
                    actor.setTip("逃跑失败");
                }
                step = 1;
                stepFrames = 0;
                break;
            case 1:
                if (actor.state == 0 || actor.state == 4 || stepFrames > 30) {
                    applyHits(action);
                    step = 2;
                    stepFrames = 0;
                }
                break;
            case 2:
                if (stepFrames > 10) {
                    for (int i = 0; i < action.count; i++) {
                        BattleUnit target = findUnitById(action.tileIds[i]);
                        if (target != null && target != actor) {
                            target.checkDeath();
                            if (target.isDead()) {
                                target.die();
                            } else if (target.state == 2) {
                                target.reset();
                            }
                        }
                    }
                    if (action.kind == ACT_ATTACK) {
                        actor.retreat();
                    } else if (action.kind == ACT_FLEE) {
                        removeUnit(action.actorId);
                    }
                    step = 3;
                    stepFrames = 0;
                }
                break;
            default:
                if (actor.state != 1 && actor.state != 8 || stepFrames > 30) {
                    nextAction();
                }
                break;
        }
    }

    private void nextAction() {
        actionIndex++;
        step = 0;
        stepFrames = 0;
    }

    private void applyHits(BattleAction action) {
        for (int i = 0; i < action.count; i++) {
            int id = action.tileIds[i];
            BattleUnit target = findUnitById(id);
            if (target == null) {
                continue;
            }
            int value = action.tileScores[i];
            if (value > 0) {
                if (target.state == 0) {
                    target.startHit();
                }
                target.damage(value);
            } else if (value < 0) {
                target.heal(-value);
            }
            target.statusB = action.tileFlags[i];
            hitValues[id] = value;
            hitFrames[id] = 20;
        }
    }

    /**
     * Applies what is left of the round at once.
     */
    private void skipRound() {
        for (; actionIndex < actions.size(); actionIndex++) {
            BattleAction action = (BattleAction) actions.elementAt(actionIndex);
            BattleUnit actor = findUnitById(action.actorId);
            if (actor != null) {
                actor.reduceMp(action.mpCost);
            }
            for (int i = 0; i < action.count; i++) {
                BattleUnit target = findUnitById(action.tileIds[i]);
                if (target == null) {
                    continue;
                }
                if (action.tileScores[i] > 0) {
                    target.damage(action.tileScores[i]);
                } else {
                    target.heal(-action.tileScores[i]);
                }
                target.statusB = action.tileFlags[i];
                target.checkDeath();
                if (target.isDead()) {
                    target.die();
                }
            }
            if (action.kind == ACT_FLEE) {
                removeUnit(action.actorId);
            }
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && !units[i].isDead()) {
                units[i].reset();
            }
        }
        endRound();
    }

    private void endRound() {
        actions.removeAllElements();
        if (outcome != 0) {
            phase = PHASE_END;
            endFrames = 0;
        } else {
            openRound();
        }
    }

    private void drawHits(CanvasGraphics g) {
        for (int i = 0; i < units.length; i++) {
            if (hitFrames[i] > 0 && units[i] != null) {
                BattleUnit u = units[i];
                String text = hitValues[i] > 0 ? "-" + hitValues[i] : "+" + (-hitValues[i]);
                g.setColor(hitValues[i] > 0 ? 0xff3030 : 0x30ff30);
                g.drawString(text, u.posX - Tools.getStringWidth(text) / 2, u.posY - u.getHeight() - 20 - (20 - hitFrames[i]), 20);
                hitFrames[i]--;
            }
        }
    }

    private void drawResult(CanvasGraphics g) {
        String text = outcome == 1 ? "战斗胜利" : (outcome == 2 ? "战斗失败" : "战斗结束");
        int y = MainCanvas.screenHeight / 2 - Tools.lineHeight;
        g.setColor(0xffff00);
        g.drawString(text, (MainCanvas.screenWidth - Tools.getStringWidth(text)) / 2, y, 20);
        if (resultText != null) {
            g.drawString(resultText, (MainCanvas.screenWidth - Tools.getStringWidth(resultText)) / 2, y + Tools.lineHeight, 20);
        }
    }

    /**
     * Hands control back to the engine, then starts the battle that was kept meanwhile.
     */
    private void finish() {
        finished = true;
        PacketReader next = pendingRecord;
        pendingRecord = null;
        engine.endBattle();
        if (next != null) {
            engine.loadBattle(next);
        }
    }
}
