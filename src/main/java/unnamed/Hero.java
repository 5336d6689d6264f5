/*
 * Holds one pet or hero record: raw stats, attribute points, equipment ids and a list of learned
 * skills. Each skill is a Point whose posX is the id and whose posY is the level. Skill queries
 * take an index into that list, which indexOfSkill finds. refreshVisibleSkills builds a second
 * list holding the indexes of skills with ids below 160, and the getVisible methods read through
 * it. Skill cost, skill tier, the getCooldown table value and the evaluate grade are computed on
 * demand from these fields and from the NpcData set by setStats.
 */
package unnamed;

class Hero {

    public Picture icon;

    public short frameIndex;

    public short group;

    public Item moveSet;

    public byte kind;

    public boolean visible;

    /**
     * Created with room for 20 skills on the first setSkillLevel; only the first skillCount slots
     * are live.
     */
    private Point[] skills;

    private int skillCount;

    /**
     * Holds indexes into skills, not skill ids; only refreshVisibleSkills fills it.
     */
    private int[] visibleSkills;

    private int visibleCount;

    private NpcData stats;

    public String name;

    public byte flags;

    public byte rank;

    public byte element;

    public short level;

    public int power;

    public int hp;

    public int exp;

    public int weight;

    public int serial;

    public int agility;

    public int speed;

    public int mana;

    public short tier;

    public int gold;

    public int defense;

    public int luck;

    public int turns;

    /**
     * Indexed 0 to 4; spendPoint takes a 1-based stat number, while setPoint takes the 0-based
     * slot.
     */
    public short[] points = new short[5];

    public short pointsLeft;

    /**
     * Per-stat trained values, read 1-based by getPoint and summed by evaluate.
     */
    public short[] trained = new short[5];

    public short[] limits = new short[5];

    public short stamina;

    public short[] costs = new short[5];

    public short[] caps = new short[5];

    public boolean ready;

    public short code;

    // Bank pet record values that no panel shows yet.
    public int mp;

    public int attack;

    public int hitRate;

    public int dodge;

    public short growth;

    public int loyalty;

    public byte generation;

    public byte talent;
    // The rest of the record (GameEngine.readEntityState): online, job, experience to the next level,
    // money, PK state, honour, fashion (id and item), facing, the five equipment ids and the mount.
    public boolean online;
    public byte job;
    public int maxExp;
    public int money;
    public byte pkState;
    public int honor;
    public short fashionId;
    public Item fashionItem;
    /** The look the worn fashion item gives (its Item.appearance), 0 without one. */
    public int fashionAppearance;
    public byte direction;
    public short[] equipIds = new short[5];
    public short mountId;
    public short[] shortcutIds = new short[5];

    public Hero() {
        this.ready = false;
    }

    // True for one of the player's own pets.
    public boolean isSelf() {
        Role hero = GameEngine.getHero();
        // Compares references, so only this exact object found in the hero's bag counts, not an
        // equal copy.
        for (int i = 0; hero != null && i < hero.getPetCount(); i++) {
            if (hero.getBagItem(i) == this) {
                return true;
            }
        }
        return false;
    }

    public Hero(int code) {
        this.code = (short) code;
        this.ready = false;
    }

    public int getHp() {
        return this.hp;
    }

    /**
     * Does nothing when no points remain; stat 1 raises points[0].
     */
    public void spendPoint(int stat) {
        if (this.pointsLeft != 0) {
            this.points[stat - 1]++;
            --this.pointsLeft;
        }
    }

    public void setPoint(int stat, int value) {
        this.points[stat] = (short) value;
    }

    public void setStats(NpcData stats) {
        this.stats = stats;
    }

    public void setEquipId(int slot, short id) {
        this.equipIds[slot] = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWeight() {
        return this.weight;
    }

    /**
     * Returns -1 only before any skill was set. The index is not checked against skillCount, so
     * callers must stay below getSkillCount.
     */
    public int getSkillId(int index) {
        int id = -1;
        if (this.skills != null) {
            Point skill = this.skills[index];
            id = (int) skill.posX;
        }

        return id;
    }

    /**
     * Updates the level of an existing skill id or appends a new one. The array holds at most 20
     * distinct skills, and a 21st throws ArrayIndexOutOfBoundsException.
     */
    public void setSkillLevel(int id, int value) {
        if (this.skills == null) {
            this.skills = new Point[20];
        }

        int index = this.indexOfSkill(id);
        if (index >= 0) {
            Point skill = this.skills[index];
            skill.posY = (short) value;
        } else {
            this.skills[this.skillCount] = new Point(id, value);
            ++this.skillCount;
        }

    }

    public int getDefense() {
        return this.defense;
    }

    /**
     * Maps a visible position to its skills index, then to the id; returns -1 if
     * refreshVisibleSkills has never found a skill.
     */
    public int getVisibleSkillId(int index) {
        int id = -1;
        if (this.visibleSkills != null) {
            id = this.getSkillId(this.visibleSkills[index]);
        }

        return id;
    }

    /**
     * Levels 120 and up give 1. Below that the value is Role.levelExpTable at level - 1, halved
     * unless isSpecial, so level must be at least 1. Example: level 10 with code 5 gives
     * levelExpTable[9] / 2.
     */
    public int getCooldown() {
        int result;
        if (this.level >= 120) {
            result = 1;
        } else if (this.isSpecial()) {
            result = Role.levelExpTable[this.level - 1];
        } else {
            result = Role.levelExpTable[this.level - 1] / 2;
        }

        return result;
    }

    /**
     * Linear search returning the first slot whose id matches, or -1.
     */
    public int indexOfSkill(int id) {
        int result = -1;

        for (int i = 0; i < this.skillCount; ++i) {
            Point skill = this.skills[i];
            if (skill.posX == id) {
                result = i;
                break;
            }
        }

        return result;
    }

    public int getSerial() {
        return this.serial;
    }

    public int getSkillExp(int index) {
        Point skill = this.skills[index];
        return skill.posY;
    }

    public int getMana() {
        return this.mana;
    }

    /**
     * Picks a linear formula by id band and by the id's position within groups of four. Example:
     * id 6 at level 10 gives type (6 - 1) % 4 + 1 = 2, so 10 * 18 + 60 = 240. Id 53 at level 5
     * gives type 3, so 5 * 65 + 90 = 415.
     */
    public int getSkillCost(int index) {
        Point skill = this.skills[index];
        int id = skill.posX;
        short skillLevel = skill.posY;
        int cost;

        if (id < 21) {
            id--;
            int type = id % 4 + 1;

            if (type == 1) {
                cost = skillLevel * 6 + 25;
            } else if (type == 2) {
                cost = skillLevel * 18 + 60;
            } else if (type == 3) {
                cost = skillLevel * 30 + 90;
            } else {
                cost = skillLevel * 20 + 120;
            }
        } else if (id < 71) {
            id -= 51;
            int type = id % 4 + 1;

            if (type == 1) {
                cost = skillLevel * 15 + 100;
            } else if (type == 2) {
                cost = skillLevel * 35 + 90;
            } else if (type == 3) {
                cost = skillLevel * 65 + 90;
            } else {
                cost = skillLevel * 40 + 240;
            }
        } else if (id < 121) {
            id -= 101;
            int type = id % 4 + 1;

            if (type == 1) {
                cost = skillLevel * 15 + 100;
            } else if (type == 2) {
                cost = skillLevel * 35 + 90;
            } else if (type == 3) {
                cost = skillLevel * 65 + 90;
            } else {
                cost = skillLevel * 40 + 240;
            }
        } else {
            // The square is computed in integers before the double division; level 7 gives 49 /
            // 3.5 = 14, so the cost is 314.
            cost = (int) (skillLevel * skillLevel / 3.5) + 300;
        }

        return cost;
    }

    public int getAgility() {
        return this.agility;
    }

    public int getVisibleSkillCost(int index) {
        return this.getSkillCost(this.visibleSkills[index]);
    }

    public int getSpeed() {
        return this.speed;
    }

    /**
     * Only ids up to 24 can rise above tier 1. Ids 2, 6, 10 and so on reach tier 2 at level 30.
     * Ids 3, 7, 11 and so on reach tier 2 at 30 and tier 3 at 60.
     */
    public int getSkillTier(int index) {
        int middleTier = 2;
        Point skill = this.skills[index];
        int id = skill.posX;
        if (id <= 24) {
            if ((id - 1) % 4 == 1) {
                skill = this.skills[index];
                if (skill.posY >= 30) {
                    return middleTier;
                }
            } else {
                id -= 1;
                if (id % 4 == 2) {
                    skill = this.skills[index];
                    if (skill.posY >= 60) {
                        return 3;
                    }

                    skill = this.skills[index];
                    if (skill.posY >= 30) {
                        return middleTier;
                    }
                }
            }
        }

        return 1;
    }

    public int getLuck() {
        return this.luck;
    }

    /**
     * Needs setStats to have been called; reads the stat's end value from NpcData.
     */
    public int getStat(int stat) {
        return this.stats.getEndValue(stat);
    }

    public int getPoint(int stat) {
        return this.trained[stat - 1];
    }

    public boolean isReady() {
        return this.ready;
    }

    public int getSkillCount() {
        return this.skillCount;
    }

    public int getVisibleCount() {
        return this.visibleCount;
    }

    /**
     * Rebuilds from scratch on each call; call it again after clearSkills or setSkillLevel so the
     * visible list matches skills.
     */
    public void refreshVisibleSkills() {
        this.visibleCount = 0;

        for (int i = 0; i < this.skillCount; ++i) {
            Point skill = this.skills[i];
            if (skill.posX < 160) {
                if (this.visibleSkills == null) {
                    this.visibleSkills = new int[20];
                }

                this.visibleSkills[this.visibleCount++] = i;
            }
        }

    }

    /**
     * Only the count is reset; old Point objects stay in the array until new skills overwrite
     * them.
     */
    public void clearSkills() {
        this.skillCount = 0;
    }

    public NpcData getStats() {
        return this.stats;
    }

    /**
     * Sums, over the five stats, trained points minus the NpcData start value, and compares the
     * sum with getTotalDelta in steps of 20 percent. Example: a total of 100 and a sum of 45 falls
     * below 60 but not below 40, giving grade 3; a sum of 80 or more gives 5.
     */
    public int evaluate() {
        int grade = 5;
        int total = this.stats.getTotalDelta();
        int spent = 0;

        for (int i = 0; i < 5; ++i) {
            spent = spent + this.trained[i] - this.stats.getStartValue(i + 1);
        }

        if (spent < total * 0.2) {
            grade = 1;
        } else if (spent < total * 0.4) {
            grade = 2;
        } else if (spent < total * 0.6) {
            grade = 3;
        } else if (spent < total * 0.8) {
            grade = 4;
        }

        return grade;
    }

    /**
     * Flag bit 4 decides both isPlayable and isLocked, which are always opposites; isMarked reads
     * bit 8.
     */
    public boolean isPlayable() {
        return (this.flags & 4) != 4;
    }

    public boolean isLocked() {
        return (this.flags & 4) == 4;
    }

    /**
     * True only for codes 100 to 103; getCooldown uses it to skip the halving.
     */
    public boolean isSpecial() {
        boolean result = false;
        if (this.code != 100 && this.code != 101 && this.code != 102 && this.code != 103) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public boolean isMarked() {
        return (this.flags & 8) == 8;
    }
}
