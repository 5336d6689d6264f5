/*
 * Runs one turn-based battle from server packets. readData fills a 20-slot unit array indexed by
 * battle id and lays the units out. start asks the player's command and then his pet's through a
 * menu, and sendCommand posts each one to the engine and waits for the server. readResult queues
 * the round's actions, and playStep replays them frame by frame (or skipRound applies them at
 * once). endRound then opens the next round or shows the outcome until finish returns control. The
 * phase field is the one state machine shared by update, draw and the sub-command handlers, so
 * update must run every frame for playback and the end countdown to move on.
 */
package unnamed;

import java.util.Vector;

/**
 * The battle scene. GameEngine builds one from the battle start packet (21), hands it the
 * battle sub-commands (22), the round results (23) and battle chat, draws it every frame and
 * runs it with update() (refresh() behind the chat panel): the command menu of the player's unit
 * and then of his pet, the playback of a round's actions over the BattleUnits, and the end of
 * the battle, which hands control back to GameEngine.endBattle() and then starts a battle kept in
 * pendingRecord.
 * Units are addressed by their battle id (a byte, also used in the actions' target lists); allies
 * stand on the left, enemies on the right.
 */
class BattleScreen {
    /** Action kinds, as sent in a command and read in a round result. */
    static final byte ACT_ATTACK = 1;
    static final byte ACT_SKILL = 2;
    static final byte ACT_DEFEND = 3;
    static final byte ACT_FLEE = 4;
    /**
     * Only a failed flee shows a tip during playback; a successful flee (ACT_FLEE) removes the
     * actor once its hits are resolved.
     */
    static final byte ACT_FLEE_FAILED = 5;
    static final byte ACT_ITEM = 6;

    /**
     * Flow: INPUT leads to TARGET, SKILL or ITEM; sendCommand returns to INPUT for the pet or
     * moves to WAIT; readResult sets PLAY; endRound sets END or opens the next round in INPUT or
     * WAIT.
     */
    private static final byte PHASE_INPUT = 0;
    private static final byte PHASE_TARGET = 1;
    private static final byte PHASE_WAIT = 2;
    private static final byte PHASE_PLAY = 3;
    private static final byte PHASE_END = 4;
    private static final byte PHASE_SKILL = 5;
    private static final byte PHASE_ITEM = 6;

    /** 自动 asks the server for auto rounds (22 sub 11); 聊天 opens the chat panel's battle tab. */
    private static final String[] menuTexts = {"攻击", "技能", "物品", "防御", "逃跑", "自动", "聊天"};
    /**
     * Parallel to menuTexts by index; the two 0 entries are not commands, and choose() tells them
     * apart by their text.
     */
    private static final byte[] menuActions = {ACT_ATTACK, ACT_SKILL, ACT_ITEM, ACT_DEFEND, ACT_FLEE, 0, 0};

    /** Status icons: five 9-pixel cells for statusA, then one cell per statusB bit. */
    public Picture stateImage;
    /** A battle start that arrived while this battle was still shown; started when it ends. */
    public PacketReader pendingRecord;

    private GameEngine engine;
    private byte battleType;
    private int battleId;
    private boolean allowSkip;
    /**
     * Indexed by battle id; readUnit drops ids outside 0..19, and a player's pet sits five slots
     * after him.
     */
    private BattleUnit[] units = new BattleUnit[20];
    private byte phase;
    private boolean finished;
    private int menuIndex;
    /**
     * Battle id of the chosen enemy, or -1 when no enemy is alive, in which case nothing is sent.
     */
    private int targetIndex;
    /** The unit whose command is asked: the player's, then his pet's. */
    private int actorPos;
    /** Skill id or bag slot of the command being given. */
    private int commandValue;
    private byte commandKind;
    /** The skills or bag items offered in PHASE_SKILL / PHASE_ITEM, and their names. */
    private int[] choiceValues;
    private String[] choiceTexts;
    /**
     * BattleAction list of the current round; actionIndex is the action being played, step its
     * stage 0..3, and stepFrames the frames spent in that stage.
     */
    private Vector actions = new Vector();
    private int actionIndex;
    private int step;
    private int stepFrames;
    /**
     * Last byte of the round result; 0 means another round follows, any other value leads to
     * PHASE_END.
     */
    private byte outcome;
    /**
     * Set by readResult from alternateMode; while true no menu is drawn and no command is asked.
     */
    private boolean watching;
    private String resultText;
    /**
     * Frames spent in PHASE_END; update finishes the battle once this passes 40.
     */
    private int endFrames;
    private byte guideMode;
    private byte guideRole;
    private short cursorX;
    private short cursorY;
    /** Numbers floating over the units hit in the current action. */
    private int[] hitValues = new int[20];
    /**
     * Frames left to show each unit's number; set to 20 by applyHits and counted down in drawHits,
     * indexed by battle id like units.
     */
    private int[] hitFrames = new int[20];

    /**
     * The units stay empty until readData, and start must follow it because openRound looks the
     * hero up among the units.
     */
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
        // The count is a signed byte, so a value above 127 reads as negative and the loop reads no
        // units.
        byte count = reader.readByte();
        for (int i = 0; i < count; i++) {
            readUnit(reader);
        }
        // placeUnits recounts every slot from index 0, so units joining later (loadBattleData)
        // re-lay the whole field.
        placeUnits();
    }

    /**
     * One unit: byte battle id, byte side (1 = enemy), byte type (0 monster, 1 player, 2 pet),
     * int id (a monster's or pet's picture), string name, short level, int hp, int maxHp, int mp, int maxMp, and for a player
     * byte female (1), byte look variant and byte weapon level.
     */
    private void readUnit(PacketReader reader) {
        byte pos = reader.readByte();
        boolean enemy = reader.readByte() == 1;
        byte type = reader.readByte();
        int id = reader.readInt();
        String name = reader.readString();
        BattleUnit unit = new BattleUnit(id, type, type, name, enemy);
        // The short after the name (the level) is kept in tag.
        unit.tag = reader.readShort();
        int hp = reader.readInt();
        // hp comes before maxHp on the wire, while setHp takes maxHp first; the reads stay in wire
        // order.
        unit.setHp(reader.readInt(), hp);
        unit.mp = reader.readInt();
        unit.maxMp = reader.readInt();
        // Only players carry the three look bytes; reading them for other types would put the
        // reader out of step.
        if (type == 1) {
            unit.female = reader.readByte() == 1;
            unit.variant = reader.readByte();
            unit.weaponLevel = reader.readByte();
        }
        unit.bind(engine, this);
        unit.loadAnim();
        // An out-of-range id is still read in full, which keeps the reader in step, but the unit
        // is not stored.
        if (pos >= 0 && pos < units.length) {
            units[pos] = unit;
        }
    }

    /**
     * Two columns of five per side; the first five of a side stand in the front column.
     */
    private void placeUnits() {
        // Per-side counters; k is the unit's rank among its own side in battle-id order.
        int[] sideCount = new int[2];
        int rowH = MainCanvas.screenHeight / 8;
        for (int i = 0; i < units.length; i++) {
            BattleUnit unit = units[i];
            if (unit == null) {
                continue;
            }
            int side = unit.isEnemy ? 1 : 0;
            int k = sideCount[side]++;
            // k=3 gives col 0, row 3, dx = 60+0+12 = 72; k=7 gives col 1, row 2, dx = 60+50+0 =
            // 110. Odd rows are staggered 12 pixels outward, and the column wraps after ten, so an
            // 11th unit shares the front column with the first.
            int col = (k / 5) % 2;
            int row = k % 5;
            int dx = 60 + col * 50 + (row % 2) * 12;
            int x = unit.isEnemy ? MainCanvas.screenWidth / 2 + dx : MainCanvas.screenWidth / 2 - dx;
            // y = H/4 + rowH*(row+1); for H=320 (rowH 40), row 0 stands at 120 and row 4 at 280.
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
        menuIndex = 0;
        askCommand(findHeroPos());
    }

    /**
     * Asks the command of the unit at pos when it stands alive, else of the pet if pos was the
     * player's; otherwise the round result is awaited.
     */
    private void askCommand(int pos) {
        // A pos of -1 (hero or pet absent) fails here. A dead hero falls through to his pet; the
        // pet's pos never equals the hero's, so the recursion stops at PHASE_WAIT.
        if (pos >= 0 && !units[pos].isDead()) {
            actorPos = pos;
            phase = PHASE_INPUT;
        } else if (pos >= 0 && pos == findHeroPos()) {
            askCommand(findPetPos());
        } else {
            phase = PHASE_WAIT;
        }
    }

    private int findHeroPos() {
        for (int i = 0; i < units.length; i++) {
            // The hero is the player-type unit whose unitId equals the player's roleId; -1 when he
            // is not in this battle.
            if (units[i] != null && units[i].type == 1 && units[i].unitId == GameEngine.player.roleId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A player's pet (type 2) stands five places after him.
     */
    private int findPetPos() {
        // Hero at 2 gives 7, but only when slot 7 holds a type-2 unit; a hero at 15 or above has
        // no pet slot.
        int pos = findHeroPos() + 5;
        return findHeroPos() >= 0 && pos < units.length && units[pos] != null && units[pos].type == 2 ? pos : -1;
    }

    public BattleUnit findUnitById(int id) {
        // Ids come from packet bytes and may be negative or above 19; both give null.
        if (id >= 0 && id < units.length) {
            return units[id];
        }
        return null;
    }

    /**
     * Sub-command 1: units that join the battle, in the layout of the start packet.
     */
    public void loadBattleData(PacketReader reader) {
        // Keeps the allowSkip given at the start.
        readData(reader, allowSkip);
    }

    /**
     * Sub-command 2: the unit leaves the battle.
     */
    public void removeUnit(int id) {
        if (id >= 0 && id < units.length) {
            // Clearing the slot also stops its hit number, since drawHits skips empty slots.
            units[id] = null;
        }
    }

    /**
     * Sub-command 3: the server asks for the next round's command, once this round's are given.
     */
    public void resume() {
        // In any other phase the call is ignored, so a command being chosen or a round in playback
        // is not cut off.
        if (phase == PHASE_WAIT) {
            openRound();
        }
    }

    /**
     * Sub-command 6: the unit's defend stance ends.
     */
    public void resetGuard(int id) {
        BattleUnit unit = findUnitById(id);
        // Dead units keep their state.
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
                // Every player unit with that id gets the tip.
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
        // The previous round's actions are dropped before the new ones are read.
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
        // Playback restarts at the first action, stage 0. Setting PHASE_PLAY replaces whatever
        // phase was on, including a menu still open.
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
        // drawResult shows this line under the outcome text.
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
        // The guard makes endBattle run once even when abort and finish meet; update also returns
        // early once finished is set.
        if (!finished) {
            finished = true;
            engine.endBattle();
        }
    }

    /**
     * Afterwards draw only paints the background, because every slot is null.
     */
    public void dispose() {
        for (int i = 0; i < units.length; i++) {
            units[i] = null;
        }
        actions.removeAllElements();
        stateImage = null;
    }

    /**
     * Draws the scene. viewOnly draws it behind another screen or while it is only watched,
     * without the command menu.
     */
    public void draw(CanvasGraphics g, boolean viewOnly) {
        // Draw order is background, units, hit numbers, then tips, so tips sit on top of the
        // numbers.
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
        // Once finished, only the scene is drawn, with no result text or menu.
        if (finished) {
            return;
        }
        if (phase == PHASE_END) {
            drawResult(g);
        } else if (!viewOnly && !watching && phase != PHASE_PLAY && phase != PHASE_WAIT) {
            drawMenu(g);
            if (guideMode != 0) {
                // The arrow is drawn at the cursor from setCursor, labelled with the highlighted
                // menu entry.
                engine.drawGuideArrow2(g, cursorX, cursorY, menuTexts[menuIndex]);
            }
        }
    }

    /**
     * Advances the scene by one frame (the first commit's MapLayer.update). viewOnly reads no
     * input: the player's commands are then not asked for.
     */
    public void update(boolean viewOnly) {
        if (finished) {
            return;
        }
        if (phase == PHASE_PLAY) {
            // The skip key is read only with input allowed and allowSkip set; otherwise one
            // playback step runs per frame.
            if (!viewOnly && allowSkip && engine.hasFlag(262144)) {
                skipRound();
            } else {
                playStep();
            }
        } else if (phase == PHASE_END) {
            endFrames++;
            // endFrames is raised first, so the result closes on the 41st frame at the latest, or
            // earlier on the confirm keys.
            if (endFrames > 40 || (!viewOnly && engine.hasFlag(65536 | 131072))) {
                finish();
            }
        } else if (!viewOnly && !watching && phase != PHASE_WAIT) {
            // Trace of one auto round: the hero's attack moves actorPos to the live pet and stays
            // in INPUT, then the next frame sends the pet's attack and reaches WAIT. autoTurn
            // drops only then, so one count covers both commands.
            if (phase == PHASE_INPUT && GameEngine.player.autoTurn > 0) {
                // One auto round: the player's attack, then his pet's.
                commandKind = ACT_ATTACK;
                commandValue = 0;
                sendCommand(firstEnemy());
                if (phase == PHASE_WAIT) {
                    GameEngine.player.autoTurn--;
                }
            } else {
                updateMenu();
            }
        }
    }

    /**
     * Runs the battle behind the chat panel: rounds play on, with no input and no end until the
     * panel is closed; skip applies a round at once.
     */
    public void refresh(boolean skip) {
        // Only playback advances here; a PHASE_END result stays up until update runs again.
        if (phase == PHASE_PLAY) {
            if (skip) {
                skipRound();
            } else {
                playStep();
            }
        }
    }

    private void updateMenu() {
        // Integer width per entry: a width of 240 gives 34 pixels each, 238 in all.
        int boxW = MainCanvas.screenWidth / menuTexts.length;
        // Same bar top as drawMenu's screenHeight - boxH.
        int boxY = MainCanvas.screenHeight - Tools.lineHeight - 8;
        if (phase == PHASE_INPUT) {
            if (engine.hasFlag(8192)) {
                // Adding the length before the modulo keeps it non-negative, so 0 wraps to 6.
                menuIndex = (menuIndex + menuTexts.length - 1) % menuTexts.length;
            } else if (engine.hasFlag(16384)) {
                menuIndex = (menuIndex + 1) % menuTexts.length;
            }
            boolean chosen = engine.hasFlag(65536 | 131072);
            // A tap selects and confirms an entry in one step; when boxes overlap, the last one
            // hit wins.
            for (int i = 0; i < menuTexts.length; i++) {
                if (engine.hitTest(i * boxW, boxY, boxW, Tools.lineHeight + 8, false)) {
                    menuIndex = i;
                    chosen = true;
                }
            }
            if (chosen) {
                choose(menuActions[menuIndex]);
            }
        } else if (phase == PHASE_SKILL || phase == PHASE_ITEM) {
            // The back key returns to the main menu without sending anything.
            if (engine.hasFlag(262144)) {
                phase = PHASE_INPUT;
                return;
            }
            int rowH = Tools.lineHeight + 8;
            for (int i = 0; i < choiceValues.length; i++) {
                // Rows stack upward from the menu bar, row i at boxY-(i+1)*rowH, as drawMenu
                // paints them.
                if (engine.hitTest(0, boxY - (i + 1) * rowH, MainCanvas.screenWidth / 3, rowH, false)) {
                    commandValue = choiceValues[i];
                    if (phase == PHASE_ITEM) {
                        sendCommand(actorPos);
                    } else {
                        // A skill still needs an enemy target; an item is used on the acting unit
                        // itself.
                        targetIndex = firstEnemy();
                        phase = PHASE_TARGET;
                    }
                }
            }
        } else {
            // PHASE_TARGET: choosing the enemy for an attack or skill.
            if (engine.hasFlag(262144)) {
                phase = PHASE_INPUT;
                return;
            }
            // Each key pair steps the target; nextEnemy skips empty, allied and dead slots.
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
            // targetIndex stays -1 when no enemy is alive, so no command is sent.
            if (chosen && targetIndex >= 0) {
                sendCommand(targetIndex);
            }
        }
    }

    /**
     * A menu entry: attack picks a target, skill and item first list what the unit can use;
     * defend and flee are sent at once.
     */
    private void choose(byte kind) {
        commandKind = kind;
        // Reset so attack, defend and flee carry 0 as their value.
        commandValue = 0;
        if (kind == ACT_ATTACK) {
            targetIndex = firstEnemy();
            phase = PHASE_TARGET;
        } else if (kind == ACT_SKILL) {
            listSkills();
            phase = PHASE_SKILL;
        } else if (kind == ACT_ITEM) {
            listItems();
            phase = PHASE_ITEM;
        } else if (kind != 0) {
            sendCommand(actorPos);
        } else if (menuTexts[menuIndex].equals("自动")) {
            engine.sendByteEleven22();
        } else {
            engine.pushNavigation(GameEngine.screenMode);
            engine.startLoading();
        }
    }

    /**
     * The player's skills (his skill list, 27), or the battle pet's when the pet's command is asked.
     */
    private void listSkills() {
        Vector ids = new Vector();
        Role hero = GameEngine.player;
        // The hero's skills come from his attribute pairs; the pet's come from the bag entry at
        // the battle-pet index, read until the first id at or below 0 or 20 entries.
        if (actorPos == findHeroPos()) {
            for (int i = 0; i < hero.getAttrPairCount(); i++) {
                ids.addElement(new Integer(hero.getAttrId(i)));
            }
        } else if (hero.getBattlePetIndex() >= 0) {
            Hero pet = hero.getBagItem(hero.getBattlePetIndex());
            for (int i = 0; i < 20 && pet.getSkillId(i) > 0; i++) {
                ids.addElement(new Integer(pet.getSkillId(i)));
            }
        }
        // Null names make setChoices look up a label for each skill id.
        setChoices(ids, null);
    }

    /**
     * The bag's consumables (item types 13 and up); the command carries the bag slot.
     */
    private void listItems() {
        Vector slots = new Vector();
        Vector names = new Vector();
        // Slot count is packageLevel*18+54, so packageLevel 1 scans 72 slots.
        for (int slot = 0; slot < GameEngine.player.packageLevel * 18 + 54; slot++) {
            Item item = GameEngine.player.getPackItem(slot);
            if (item != null && engine.getItemInfo(item.itemId).level >= 13) {
                slots.addElement(new Integer(slot));
                names.addElement(engine.getItemInfo(item.itemId).name + " x" + item.count);
            }
        }
        setChoices(slots, names);
    }

    private void setChoices(Vector values, Vector names) {
        choiceValues = new int[values.size()];
        choiceTexts = new String[values.size()];
        for (int i = 0; i < choiceValues.length; i++) {
            choiceValues[i] = ((Integer) values.elementAt(i)).intValue();
            if (names != null) {
                choiceTexts[i] = (String) names.elementAt(i);
            } else {
                // When the lookup fails or has no label, the id itself is shown as text.
                Skill skill = engine.findNpcById2(choiceValues[i]);
                choiceTexts[i] = skill != null && skill.label != null ? skill.label : "" + choiceValues[i];
            }
        }
    }

    private int firstEnemy() {
        // Starting from -1 going forward checks slot 0 first.
        return nextEnemy(-1, 1);
    }

    private int nextEnemy(int from, int dir) {
        for (int n = 1; n <= units.length; n++) {
            // The double modulo keeps the index in 0..19 for negative values: from 0, dir -1, n 1
            // gives (-1+20)%20 = 19. The loop visits every slot once and ends on from itself, so a
            // lone enemy is found again.
            int i = ((from + dir * n) % units.length + units.length) % units.length;
            if (units[i] != null && units[i].isEnemy && !units[i].isDead()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Command of the unit whose turn it is: kind, battle id, the unit, target, skill id or bag
     * slot. After the player's command his pet's is asked.
     */
    private void sendCommand(int target) {
        // The last value is always 0 here.
        engine.sendSixValues22(commandKind, battleId, actorPos, target, commandValue, 0);
        int pet = findPetPos();
        // actorPos != pet means the hero just gave his command. After the pet's command, or when
        // no live pet exists, the screen waits for the server.
        if (actorPos != pet && pet >= 0 && !units[pet].isDead()) {
            actorPos = pet;
            phase = PHASE_INPUT;
            menuIndex = 0;
        } else {
            phase = PHASE_WAIT;
        }
    }

    private void drawMenu(CanvasGraphics g) {
        int boxW = MainCanvas.screenWidth / menuTexts.length;
        int boxH = Tools.lineHeight + 8;
        int boxY = MainCanvas.screenHeight - boxH;
        for (int i = 0; i < menuTexts.length; i++) {
            // The highlighted entry is drawn brighter.
            g.setColor(i == menuIndex ? 0x805020 : 0x302010);
            g.fillRect(i * boxW + 1, boxY, boxW - 2, boxH);
            g.setColor(0xffffff);
            g.drawString(menuTexts[i], i * boxW + (boxW - Tools.getStringWidth(menuTexts[i])) / 2, boxY + 4, 20);
        }
        if (phase == PHASE_SKILL || phase == PHASE_ITEM) {
            for (int i = 0; i < choiceTexts.length; i++) {
                g.setColor(0x203040);
                g.fillRect(0, boxY - (i + 1) * boxH, MainCanvas.screenWidth / 3, boxH - 1);
                g.setColor(0xffffff);
                g.drawString(choiceTexts[i], 8, boxY - (i + 1) * boxH + 4, 20);
            }
        }
        // A green frame marks the acting unit; in target choice a yellow one marks the target.
        if (actorPos >= 0 && units[actorPos] != null) {
            BattleUnit u = units[actorPos];
            g.setColor(0x00ff00);
            g.drawRect(u.posX - 20, u.posY - u.getHeight(), 40, u.getHeight());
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
        // All actions are played, so the round ends.
        if (actionIndex >= actions.size()) {
            endRound();
            return;
        }
        BattleAction action = (BattleAction) actions.elementAt(actionIndex);
        BattleUnit actor = findUnitById(action.actorId);
        stepFrames++;
        // An actor no longer present (removed, or never stored) skips its action; this also closes
        // a fled actor's action the frame after its removal.
        if (actor == null) {
            nextAction();
            return;
        }
        switch (step) {
            case 0:
                // The actor receives the action as battleData before its animation starts.
                actor.battleData = action;
                actor.reduceMp(action.mpCost);
                // The dash happens only when the first target exists; otherwise the attack plays
                // in place.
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
                // Stage 1 waits until the actor's state is 0 or 4, or for at most 30 frames, then
                // applies the hits.
                if (actor.state == 0 || actor.state == 4 || stepFrames > 30) {
                    applyHits(action);
                    step = 2;
                    stepFrames = 0;
                }
                break;
            case 2:
                // The numbers show for 10 frames before deaths are resolved.
                if (stepFrames > 10) {
                    for (int i = 0; i < action.count; i++) {
                        BattleUnit target = findUnitById(action.tileIds[i]);
                        // The actor is skipped, so a self-targeted defend or item does not reset
                        // or kill it here.
                        if (target != null && target != actor) {
                            target.checkDeath();
                            if (target.isDead()) {
                                target.die();
                            } else if (target.state == 2) {
                                target.reset();
                            }
                        }
                    }
                    // The attacker runs back; a fleeing actor leaves once its hits are resolved.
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
                // Stage 3 waits while the actor's state is 1 or 8, for at most 30 frames.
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
            // Positive values are damage and negative values healing; 0 changes nothing but still
            // shows as "+0".
            if (value > 0) {
                // The hit animation starts only from state 0, so a unit hit again mid-animation
                // just loses hp.
                if (target.state == 0) {
                    target.startHit();
                }
                target.damage(value);
            } else if (value < 0) {
                target.heal(-value);
            }
            // The target's statusB is replaced by the action's flag byte.
            target.statusB = action.tileFlags[i];
            hitValues[id] = value;
            // The number floats for 20 frames; drawHits counts it down.
            hitFrames[id] = 20;
        }
    }

    /**
     * Applies what is left of the round at once.
     */
    private void skipRound() {
        // Playback continues from the current actionIndex, so fully played actions are not applied
        // again.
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
                // A score of 0 goes through heal(0).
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
        // Living units are reset so no animation is left halfway.
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && !units[i].isDead()) {
                units[i].reset();
            }
        }
        endRound();
    }

    private void endRound() {
        actions.removeAllElements();
        // A non-zero outcome shows the result; otherwise the next round's command is asked.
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
                // Damage shows as red "-N", healing as green "+N".
                String text = hitValues[i] > 0 ? "-" + hitValues[i] : "+" + (-hitValues[i]);
                g.setColor(hitValues[i] > 0 ? 0xff3030 : 0x30ff30);
                // The number rises one pixel per frame: 20 above the unit's top at hitFrames 20,
                // 39 at hitFrames 1.
                g.drawString(text, u.posX - Tools.getStringWidth(text) / 2, u.posY - u.getHeight() - 20 - (20 - hitFrames[i]), 20);
                hitFrames[i]--;
            }
        }
    }

    private void drawResult(CanvasGraphics g) {
        // Outcome 3, or any other non-zero value, gives the third text.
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
        // The kept battle is taken and cleared before endBattle, so it is started once.
        PacketReader next = pendingRecord;
        pendingRecord = null;
        engine.endBattle();
        if (next != null) {
            engine.loadBattle(next);
        }
    }
}
