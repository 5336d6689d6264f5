/*
 * Keeps the player's own character state: level and experience, currencies, combat stats, the item
 * pack, nine equipment slots, a six-slot warehouse, the pet bag, up to 20 tasks and a list of
 * attribute pairs. Packet handlers fill it through the setters and panels read it back through the
 * getters. Pet changes go through setBagSlot into refreshBagSlots, which picks the ride and the
 * pet drawn beside the hero, loads their sprite layers and places the pet's box; queueStep then
 * moves that box toward the next tile each step. Task, skill and attribute changes call the map
 * object to send requests, so that object must be set before most methods run.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class Role extends RoleSprite {
   /**
    * Experience needed to leave each level, indexed by level - 1. Its 119 entries cover levels 1
    * to 119; addExp and getMaxExp stop reading it at level 120. Leaving level 1 takes 40 points.
    */
   public static final int[] levelExpTable = new int[]{40, 108, 133, 188, 285, 436, 653, 948, 1333, 1820, 2421, 3148, 4013, 5028, 6205, 7556, 9093, 10828, 12773, 14940, 17341, 19988, 22893, 26068, 29525, 33276, 37333, 41708, 46413, 51460, 56861, 62628, 68773, 75308, 82245, 89596, 97373, 105588, 114253, 123380, 132981, 143068, 153653, 164748, 176366, 197697, 220398, 244509, 270068, 297115, 325689, 355830, 387575, 420965, 456039, 492835, 531393, 571753, 613952, 658031, 704029, 751984, 801936, 853925, 908002, 1113822, 1331073, 1560006, 1800874, 2053927, 2319418, 2597597, 2888717, 3193030, 3510786, 3842237, 4187635, 4547231, 4921278, 5310026, 5713727, 6600000, 7700000, 8900000, 10000000, 12000000, 14000000, 16000000, 19000000, 22000000, 26000000, 30000000, 35000000, 41000000, 48000000, 56000000, 65000000, 75000000, 87000000, 100000000, 17315339, 18091170, 18887490, 19704548, 20542598, 21401890, 22282677, 23185209, 24109738, 25056517, 26025795, 27017826, 28032861, 29071150, 30132947, 31218501, 32328066, 33461892, 34620231};
   public static final String[] monthNames = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
   public boolean enabled;
   public byte style;
   public byte grade;
   public byte relationState;
   /**
    * addSlotId fills it in order at slotCursor, and removeSlotId only looks at index 0. Nothing in
    * this class allocates it, so it must be assigned before addSlotId runs.
    */
   public short[] shortSlots;
   public int score;
   public int rank;
   public int[] values;
   public boolean busy;
   public int counter;
   public long timestamp;
   public boolean[] options;
   /**
    * resetRole clears entry 6 of this array; it must be allocated before that call.
    */
   public boolean[] uiFlags;
   public int status;
   private int guildId;
   private String guildName;
   private byte displayMode;
   private int attrX;
   private int attrY;
   private int attrZ;
   public Picture avatarImage;
   public Picture iconImage;
   public byte portraitId;
   public int expPoints;
   public short statusPrimary;
   public short statusSecondary;
   public int gold;
   public int money;
   public int points;
   public int credits;
   /**
    * Pack capacity is (packageLevel + 2) * 18 + packageSlots slots, so level 1 with 3 extra slots
    * gives 57. packageExtraSlots is the number of seconds until the extra slots expire, and
    * moveOffset passes it to setExpireMessages.
    */
   public int packageLevel;
   public int packageSlots;
   public int packageExtraSlots;
   /**
    * timeEnd is a number of seconds that applyMove passes to setExpireMessages kind 2; the message
    * is only made when both values are positive.
    */
   public int timeStart;
   public int timeEnd;
   /**
    * The pet-slot count and its remaining seconds, from setAvExpire; the message is only made when
    * both are positive.
    */
   public int petSlotCount;
   public int petSlotSeconds;
   public String warehouseExpireMsg;
   public String storeExpireMsg;
   public String petExpireMsg;
   private int roleId2;
   private String roleName;
   private byte roleKind;
   private byte retireState;
   private boolean skillsLoaded;
   /**
    * The next free index in shortSlots for addSlotId; nothing here resets it.
    */
   private int slotCursor;
   private int strength;
   private int agility;
   private int stamina;
   private int intellect;
   private int spirit;
   private int luck;
   private short rankId;
   /**
    * Its length comes from setPackLevel. packCount is one past the highest index ever filled, kept
    * by setPackItem, movePackItem and clearPackSlot.
    */
   private Item[] packSlots;
   private int packCount;
   /**
    * Pets. The array is made with eight entries on first use and is kept packed in [0, bagCount).
    * Flag bit 1 marks the pet drawn beside the hero, bit 2 the battle pet and bit 8 the ride.
    */
   private Hero[] bagItems;
   private int bagCount;
   private int taskCount;
   /**
    * Top-left of the following pet's box as drawn (posX, posY) and where it is heading (destX,
    * destY). stepTowardTarget closes the gap; setPositionBounds jumps straight to the destination.
    */
   private short posX;
   private short posY;
   private short destX;
   private short destY;
   private short stepDelay;
   private short extraSpeed;
   private short extraPower;
   /**
    * Added to every attribute value in getAttrValueWithBonus and calcAttrRank, but not in
    * getAttrValue or calcAttrPrice.
    */
   private short levelBonus;
   /**
    * Attribute pairs: posX holds the attribute id and posY its value. pushMove creates up to 20 of
    * them, and attrPairCount says how many are in use.
    */
   private Point[] attrPairs;
   private int attrPairCount;
   private int freePoints;
   /**
    * At most 20 tasks, packed in [0, taskCount) by removeTask.
    */
   private TaskInfo[] tasks = new TaskInfo[20];
   // The task list once the server has sent a task; null until then (GameEngine.ensureTaskData asks for it).
   public TaskInfo[] mapData;
   /**
    * Six resistances, read and written by index through getResistance and setResistance.
    */
   private short[] extraStats = new short[6];
   /**
    * Filled by readSkills in packet order. Entries whose id was not positive stay null.
    */
   private RewardData[] skillSlots = new RewardData[10];
   public boolean inBattle = false;
   /** Shown on the bond items 463/464 (ShopPanel); no packet read here sets it. */
   public String spouseName;
   /** Bank level: the bank's deposit and withdraw limits grow with its square (BountyScreen). */
   public int bankLevel;
   /** Auto battles left, shown beside the auto-seek setting (AutoSettingPanel). */
   public int autoBattleCount;
   private boolean admin;
   private int counterRate;
   private int comboRate;
   private int parryRate;
   // Server settings pushed through GameEngine.applyStatusFlag (ids 0, 1, 2, 6) and toggled back by
   // the settings page and the task panel.
   public boolean taskTrackingEnabled;
   public short trackedTaskIndex;
   public boolean autoTaskInteraction;
   public boolean taskArrowEnabled;
   // Settings 3, 4 and 5: the map and tile the mission path leads to; a null position means none.
   public int missionMapId;
   public int[] missionPathPos;
   // Settings 7 to 18 (guide and tutorial switches), indexed by setting id - 7.
   public boolean[] guideFlags = new boolean[12];
   // The guide's step (closeInteract's tip at step 3) and the server's 83 switches (145 mode 1):
   // nothing in this build sets the step or reads the switches.
   public int guideStep;
   // The guide phase onLevelUp acts on (10 and 16).
   public int phaseCode;
   // Stops the walk at a guard NPC's side (GameEngine.checkGuardNpc); no setting of this build turns it on.
   public boolean guardCheckEnabled;
   public boolean[] switchFlags;
   // Title list: names, states (0 not owned, 1 owned, 2 worn) and descriptions.
   public String[] titles;
   public int[] titleStates;
   public String[] titleNames;
   // Timed treasure chest: minutes to wait, counted from chestStartTime.
   public int chestMinutes;
   public long chestStartTime;
   public boolean chestReady;
   // A timed chest is waiting (role update 47 with a time): the HUD's chest icon takes touches.
   public boolean hasGift;
   public boolean treasurePending;
   public boolean treasureShown;
   public byte firstBuffType;
   public int firstBuffTime;
   public byte secondBuffType;
   public int secondBuffTime;
   public byte thirdBuffType;
   public int thirdBuffTime;
   // When each of the three timed buffs ends (System.currentTimeMillis), set by startBuffTimer.
   public long[] buffEndTimes = new long[3];
   public int guildContribution;
   public int honor;
   public int reputation;
   public int merit;
   public int prestige;
   public int vipLevel;
   public int vipExp;
   public int storageSize;
   public int petLimit;
   public int pkValue;
   public int serviceState;
   public String statusText;
   public int petState;
   public int activityFlags;
   public String signature;
   public byte autoTurn;
   public short level;
   public short mapId;
   public byte element;
   public byte camp;
   public boolean autoSeek;
   // The follow marker over the hero's name shows while autoSeek is on, unless the hero is
   // hidden and its name is not forced on; nothing in this build sets either.
   public boolean isNameShown;
   public boolean hidden;
   // Name-tag icons of the hero, the same bits as another player's flags (WeaponSprite): 1 the
   // status icon left of the name, 2 the icon above it. Nothing in this build sets them.
   public byte iconFlags;
   // A second path graph is loaded for the hero (loadAssetsStep 9); nothing in this build sets it.
   public boolean hasSecondAnimation;
   // The task that auto-seek walks to (154 type 2), and the role whose mount the player asked for.
   public short autoSeekTaskId;
   public int pendingMountId;
   public boolean showTileGrid;
   public int hp;
   public int maxHp;
   public int mp;
   public int maxMp;
   public short targetIndex = -1;
   public boolean moving = false;
   public boolean dead = false;
   /**
    * Both arrays are indexed by a 1-based skill number minus one; setBaseStat writes skill 1 into
    * skillLevels[0].
    */
   public short[] skillLevels = new short[5];
   public short[] skillPoints = new short[5];
   /**
    * Nine equipment slots. Slot 1 is read as the body armour (getBodyArmorId), and slot 4 as the
    * weapon by getWeaponId, getPowerLevel and refreshEquip.
    */
   private Item[] equipSlots = new Item[9];
   private Slot[] warehouseSlots = new Slot[6];
   private boolean locked = false;
   /**
    * Index into bagItems of the pet drawn beside the hero, or -1 for none. refreshBagSlots sets
    * it; setBagSlot and removeBagItem clear it.
    */
   private byte selectedItem = -1;
   /**
    * Bit 1 answers isWedding and bit 2 answers hasWing; isLayerVisible writes both.
    */
   private int appearanceFlags = 0;

   public Role(GameEngine engine, int id, String name) {
      super(engine, id, name);
   }

   private void incrementLevel() {
      ++this.level;
   }

   // moves the drawn position towards the target position by at most 16 pixels per axis
   private void stepTowardTarget() {
      // Each axis is handled on its own. With posX 100 and destX 70: 100 >= 86, so posX becomes
      // 84; the next call finds 84 below 86 and snaps to 70.
      if(this.posX > this.destX) {
         if(this.posX >= this.destX + 16) {
            this.posX -= 16;
         } else {
            this.posX = this.destX;
         }
      } else if(this.posX < this.destX) {
         if(this.posX <= this.destX - 16) {
            this.posX += 16;
         } else {
            this.posX = this.destX;
         }

         this.stepDelay = 6;
      }

      if(this.posY > this.destY) {
         if(this.posY >= this.destY + 16) {
            this.posY -= 16;
         } else {
            this.posY = this.destY;
         }
      } else if(this.posY < this.destY) {
         if(this.posY <= this.destY - 16) {
            this.posY += 16;
         } else {
            this.posY = this.destY;
         }
      }

   }

   public void setLevel(int level) {
      this.level = (short)level;
   }

   public void setExp(int expPoints) {
      this.expPoints = expPoints;
   }

   public void setPortraitId(int portraitId) {
      this.portraitId = (byte)portraitId;
   }

   @Override
   public int getWeaponEffectType() {
      // power is the enhance level of the weapon in slot 4, with 0 when the slot is empty.
      int power = this.getPowerLevel();
      int count8 = 0;
      int count7 = 0;
      int count5 = 0;
      int count3 = 0;

      // A piece counts toward every tier its level reaches, so a level-8 piece counts for 8, 7, 5
      // and 3. Empty slots and pieces below level 3 count for none.
      for(int slot = 0; slot < 9; ++slot) {
         if(this.equipSlots[slot] != null) {
            if(this.equipSlots[slot].level >= 8) {
               ++count8;
               ++count7;
               ++count5;
               ++count3;
            } else if(this.equipSlots[slot].level >= 7) {
               ++count7;
               ++count5;
               ++count3;
            } else if(this.equipSlots[slot].level >= 5) {
               ++count5;
               ++count3;
            } else if(this.equipSlots[slot].level >= 3) {
               ++count3;
            }
         }
      }

      // The highest tier wins. Power 10 with seven pieces at level 7 or more gives 3. Power 12
      // with six level-8 pieces but seven at level 7 also gives 3. Power below 5 gives 0 whatever
      // is worn.
      return power < 5?0:(power >= 12 && count8 >= 7?4:(power >= 10 && count7 >= 7?3:(power >= 8 && count5 >= 7?2:(power >= 5 && count3 >= 5?1:0))));
   }

   public void setSilver(int money) {
      this.money = money;
   }

   public void setGold(int gold) {
      this.gold = gold;
   }

   public void setIngot(int credits) {
      this.credits = credits;
   }

   @Override
   public int getAppearanceId() {
      // Gives the selected pet's code. With no bag, no selection, a selection outside the array or
      // an empty entry, it gives 0.
      return this.bagItems != null && this.selectedItem != -1 && this.selectedItem < this.bagItems.length && this.bagItems[this.selectedItem] != null?(int)this.bagItems[this.selectedItem].code:0;
   }

   public void setPoints(int points) {
      this.points = points;
   }

   @Override
   public int getWeaponKind() {
      // This getter and the two after it index bagItems by selectedItem without further checks, so
      // selectedItem must point at a filled entry whenever it is not -1.
      return this.selectedItem != -1?this.bagItems[this.selectedItem].evaluate():0;
   }

   public void setHitRate(int attrX) {
      this.attrX = attrX;
   }

   @Override
   public int getArmorId() {
      return this.selectedItem != -1?(int)this.bagItems[this.selectedItem].group:0;
   }

   public void setDodgeRate(int attrY) {
      this.attrY = attrY;
   }

   @Override
   public int getArmorTier() {
      return this.selectedItem != -1?(int)this.bagItems[this.selectedItem].kind:0;
   }

   public void setCritRate(int attrZ) {
      this.attrZ = attrZ;
   }

   public void setSpeed(int agility) {
      this.agility = agility;
   }

   public void setDefense(int stamina) {
      this.stamina = stamina;
   }

   public void setAttack(int strength) {
      this.strength = strength;
   }

   public boolean isBagFull() {
      // Scans the whole capacity from the last slot down, and one empty slot means not full. At
      // level 0 with no extra slots that is slots 35 to 0.
      for(int slot = (this.packageLevel + 2) * 18 + this.packageSlots - 1; slot >= 0; --slot) {
         if(this.packSlots[slot] == null) {
            return false;
         }
      }

      return true;
   }

   public int getRankId() {
      return this.rankId;
   }

   public void setMagicAttack(int intellect) {
      this.intellect = intellect;
   }

   public int getAttrPairCount() {
      return this.attrPairCount;
   }

   /**
    * At most one level is gained per call, even if the amount covers several thresholds; the
    * surplus stays in expPoints until the next call. The level is 1-based and
    * indexes the table as level - 1. Level 0 would index -1 and throw.
    */
   public void addExp(int amount) {
      this.expPoints += amount;
      if(this.level < 120 && this.expPoints >= levelExpTable[this.level - 1]) {
         this.expPoints -= levelExpTable[this.level - 1];
         this.incrementLevel();
         // onLevelUp runs after the level has gone up, so it sees the new level.
         this.map.onLevelUp();
      }

   }

   public int getFreePoints() {
      return this.freePoints;
   }

   // The HUD's "+" tip stands while the role, or its fighting pet, has points to assign.
   public boolean hasRoleTip() {
      return this.getFreePoints() > 0 || this.getFreeElementPoints() > 0;
   }

   public boolean hasPetTip() {
      int index = this.getBattlePetIndex();
      // index comes from getBattlePetIndex, which only returns filled indexes below bagCount or
      // -1.
      return index >= 0 && this.getBagItem(index).pointsLeft > 0;
   }

   public Item getEquip(int slot) {
      return this.equipSlots[slot];
   }

   public int getMagicDefense() {
      return this.spirit;
   }

   public int indexOfItem(int typeId) {
      for(int slot = 0; slot < this.packCount; ++slot) {
         // The loop is bounded by packCount but also stops at the pack capacity, so an item stored
         // past the capacity is reported as absent. The first slot holding the id wins.
         if(slot >= (this.packageLevel + 2) * 18 + this.packageSlots) {
            return -1;
         }

         if(this.packSlots[slot] != null && this.packSlots[slot].itemId == typeId) {
            return slot;
         }
      }

      return -1;
   }

   public int getLuck() {
      return this.luck;
   }

   public Item getPackItem(int slot) {
      // Indexes at or above packCount give null without touching the array.
      return slot >= this.packCount?null:this.packSlots[slot];
   }

   public int getMoney() {
      return this.money;
   }

   public int getElementValue(int skill) {
      // skill is 1-based, so skill 1 reads skillPoints[0].
      return this.skillPoints[skill - 1];
   }

   public int getGold() {
      return this.gold;
   }

   public void setDisplayMode(int mode) {
      this.displayMode = (byte)mode;
   }

   public int getCredits() {
      return this.credits;
   }

   public void setExtraSpeed(int value) {
      this.extraSpeed = (short)value;
   }

   public int getPoints() {
      return this.points;
   }

   public void setExtraPower(int value) {
      this.extraPower = (short)value;
   }

   public int getExpPoints() {
      return this.expPoints;
   }

   /**
    * The task list stays packed in the range [0, taskCount). Removing a task shifts later ones
    * down. The vacated last entry is cleared.
    */
   public void removeTask(int taskId) {
      // Finds the first task with the id by a linear search; index -1 means none was found, and
      // then the list stays as it was.
      int index = 0;

      while(true) {
         if(index >= this.taskCount) {
            index = -1;
            break;
         }

         if(this.tasks[index].getId() == taskId) {
            break;
         }

         ++index;
      }

      if(index != -1) {
         // With three tasks and the first one removed: tasks[0] takes tasks[1], tasks[1] takes
         // tasks[2], tasks[2] is set to null and taskCount becomes 2.
         for(; index < this.taskCount - 1; ++index) {
            this.tasks[index] = this.tasks[index + 1];
         }

         this.tasks[this.taskCount - 1] = null;
         --this.taskCount;
      }
   }

   public int getMaxExp() {
      // At level 120 or above it gives 1 instead of reading past the table's 119 entries; below
      // that it gives the threshold addExp uses.
      return this.level >= 120?1:levelExpTable[this.level - 1];
   }

   public void finishTask(int taskId) {
      for(int index = 0; index < this.taskCount; ++index) {
         // Only the first task with the id is handled. After reset, checkTask asks for its details
         // again if the task is not ready.
         if(this.tasks[index].getId() == taskId) {
            this.tasks[index].reset();
            this.checkTask(this.tasks[index]);
            break;
         }
      }

   }

   public int getStatusPrimary() {
      return this.statusPrimary;
   }

   public TaskInfo getTask(int index) {
      return this.tasks[index];
   }

   public int getFreeElementPoints() {
      return this.statusSecondary;
   }

   public void refreshBag(int unused) {
      this.refreshBagSlots();
   }

   public void setRetireState(byte retireState) {
      Tools.logDebug("role RetireState = " + (int)retireState);
      this.retireState = retireState;
   }

   public void setWarehouseSlot(int index, int id, int flag, int count, int amount) {
      // Flag 0 makes an item slot whose item carries count. Any other flag makes a pet slot whose
      // Hero takes its stats from the map's record for the id. amount is stored on the slot itself
      // in both cases.
      Slot slot = new Slot(id);
      slot.flag = (byte)flag;
      slot.count = amount;
      this.warehouseSlots[index] = slot;
      if(flag == 0) {
         this.warehouseSlots[index].owner = new Item(id);
         this.warehouseSlots[index].owner.count = (byte)count;
      } else {
         this.warehouseSlots[index].icon = new Hero(id);
         NpcData tracker = this.map.findItemSlot(id);
         this.warehouseSlots[index].icon.setStats(tracker);
      }

   }

   public void setExpireMessages(int kind, long seconds) {
      Date date = new Date();
      // The expiry moment is now plus the given number of seconds.
      date.setTime(System.currentTimeMillis() + 1000L * seconds);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      // Calendar field 2 is MONTH, which counts from 0, hence the + 1; field 5 is DAY_OF_MONTH and
      // field 11 is HOUR_OF_DAY, all in the default time zone.
      int month = calendar.get(2) + 1;
      int day = calendar.get(5);
      int hour = calendar.get(11);
      // Kind 1 fills the pack-slot message (from moveOffset), kind 2 the warehouse message (from
      // applyMove) and kind 3 the pet-slot message (from setAvExpire). Each message holds the
      // month, day and hour of expiry; other kinds change nothing.
      switch(kind) {
      case 1:
         this.warehouseExpireMsg = "该行囊格将于" + month + "月" + day + "日" + hour + "时失效";
         break;
      case 2:
         this.storeExpireMsg = "该仓库格将于" + month + "月" + day + "日" + hour + "时失效";
         break;
      case 3:
         this.petExpireMsg = "该宠物格将于" + month + "月" + day + "日" + hour + "时失效";
         break;
      default:
         break;
      }

   }

   public void setBagItem(int index, Hero hero) {
      // The bag is made with eight entries on the first call. bagCount rises by one on each call,
      // so callers must fill indexes in order from 0 for the count to match the filled entries.
      if(this.bagItems == null) {
         this.bagItems = new Hero[8];
         this.bagCount = 0;
      }

      this.bagItems[index] = hero;
      this.bagCount++;
   }

   // Asks the server for the task list (53, sub-request 6).
   public void requestTaskList() {
      this.map.requestTaskList();
   }

   public void addTask(int taskId, String info) {
      // At most 20 tasks; a further one is dropped without notice. mapData refers to the same
      // array, so later changes to tasks show through it.
      if(this.taskCount < 20) {
         TaskInfo task = new TaskInfo(taskId, info);
         this.tasks[this.taskCount++] = task;
         this.mapData = this.tasks;
         this.checkTask(task);
      }

   }

   public void setRoleInfo(int roleId2, String roleName, int roleKind, int relationState) {
      this.roleId2 = roleId2;
      this.roleName = roleName;
      this.roleKind = (byte)roleKind;
      this.relationState = (byte)relationState;
   }

   public void setEquip(int slot, Item item) {
      this.equipSlots[slot] = item;
   }

   // The role record's equipment ids (slots 0-5): an empty id empties the slot; the equipment
   // packet (7) then brings each item's values.
   public void setEquipSlot(int slot, int itemId) {
      this.setEquip(slot, itemId > 0 ? new Item(itemId) : null);
   }

   public void checkTask(TaskInfo task) {
      // A null task or a task that is already ready sends nothing; otherwise its id is sent to
      // request the details.
      if(task != null && !task.isReady()) {
         Tools.logDebug("taskd t req infotask !!!");
         this.map.sendShortValue38(task.getId());
      }

   }

   public void readSkills(PacketReader reader) {
      // Format: a count byte, then for each skill a short id, a level byte and a rank byte. Every
      // entry is read even when it is skipped, so the reader stays aligned with the packet.
      byte count = reader.readByte();

      for(int index = 0; index < count; ++index) {
         short value = reader.readShort();
         byte level = reader.readByte();
         byte rank = reader.readByte();
         // Only positive ids fill a slot, and the slot index follows entry order. The count must
         // therefore be at most 10, the size of skillSlots.
         if(value > 0) {
            this.skillSlots[index] = new RewardData();
            this.skillSlots[index].value = (short)value;
            this.skillSlots[index].level = (byte)level;
            this.skillSlots[index].rank = (byte)rank;
         }
      }

      this.skillsLoaded = true;
   }

   public void setLocked(boolean locked) {
      this.locked = locked;
   }

   // stacks stackable items onto earlier slots and moves the rest into free earlier slots
   public void arrangePack() {
      // Walks from the last slot of capacity down to 0, so items only move toward lower indexes
      // and each slot is visited once. Every local move is also reported to the server with
      // sendTwoByteAction(from, to).
      int slot = (this.packageLevel + 2) * 18 + this.packageSlots - 1;
      Item other = null;

      for(; slot >= 0; --slot) {
         Item item = this.packSlots[slot];
         if(item != null) {
            ItemInfo info = item.template;
            // An item that does not stack is only relocated; a stackable one is first merged into
            // earlier stacks.
            if(!item.isStackable()) {
               int freeSlot = -1;

               // This scan runs to slot - 1 without stopping, so freeSlot ends as the highest
               // empty index below slot, not the lowest.
               for(int index = 0; index < slot; ++index) {
                  other = this.packSlots[index];
                  if(other == null) {
                     freeSlot = index;
                  }
               }

               if(freeSlot >= 0) {
                  this.packSlots[freeSlot] = this.packSlots[slot];
                  this.packSlots[slot] = null;
                  this.map.sendTwoByteAction(slot, freeSlot);
               }
            } else {
               while(item.count > 0) {
                  // Looks for the first earlier stack that matchesStack accepts; target -1 means
                  // there is none.
                  int target = 0;

                  while(true) {
                     if(target >= slot) {
                        target = -1;
                        break;
                     }

                     other = this.packSlots[target];
                     if(other != null && other.matchesStack(item)) {
                        break;
                     }

                     ++target;
                  }

                  if(target == -1) {
                     break;
                  }

                  this.map.sendTwoByteAction(slot, target);
                  // A stack holds 20. Moving 5 onto 12 gives 17 and empties this slot. Moving 15
                  // onto 12 fills it to 20 and leaves 7 for the next matching stack.
                  int room = 20 - other.count;
                  if(item.count <= room) {
                     other.count += item.count;
                     item.count = 0;
                     this.packSlots[slot] = null;
                     break;
                  }

                  other.count = 20;
                  item.count -= room;
               }

               // When the stack was fully merged, its slot is emptied and item.count is 0, so
               // nothing is moved.
               if(item.count > 0) {
                  int freeSlot = -1;

                  for(int index = 0; index < slot; ++index) {
                     other = this.packSlots[index];
                     if(other == null) {
                        freeSlot = index;
                     }
                  }

                  if(freeSlot >= 0) {
                     this.packSlots[freeSlot] = this.packSlots[slot];
                     this.packSlots[slot] = null;
                     this.map.sendTwoByteAction(slot, freeSlot);
                  }
               }
            }
         }
      }

   }

   public byte getRetireState() {
      return this.retireState;
   }

   public String getRoleName() {
      return this.roleName;
   }

   public boolean isLocked() {
      return this.locked;
   }

   public boolean hasRoleId() {
      return this.roleId2 != 0;
   }

   public int getGuildRank() {
      return this.roleKind;
   }

   public boolean isSkillsLoaded() {
      return this.skillsLoaded;
   }

   public int getGuildId() {
      return this.guildId;
   }

   // The hero's own shop (ShopPanel mode 3): its owner id is the role's, the id its panel tests.
   public String shopName;

   public int getShopId() {
      return this.roleId;
   }

   // the safety-lock password (ItemSelector, PetPanel, MainCanvas test it before locking)
   public String getLockPassword() {
      return this.guildName;
   }

   public boolean isDisabled() {
      return false;
   }

   public boolean isBusy() {
      return this.busy;
   }

   public void resetRole() {
      GameEngine.autoPathPoints = null;
      this.map.resetState();
      this.autoSeek = false;
      this.uiFlags[6] = false;
      this.map.sendSetting((byte)25, 0);
   }

   public void releaseRideEffects() {
      if(this.rideAnim != null) {
         this.rideAnim.releaseSheet();
      }

      if(this.phenixEffect != null) {
         this.phenixEffect.releaseSheet();
      }

      if(this.ridePhenixLight != null) {
         this.ridePhenixLight.releaseSheet();
      }

   }

   public void releaseMainEffects() {
      if(this.mainLayer != null) {
         this.mainLayer.releaseSheet();
      }

      if(this.phenixBurst != null) {
         this.phenixBurst.releaseSheet();
      }

      if(this.phenixLight != null) {
         this.phenixLight.releaseSheet();
      }

   }

   public int getLevel() {
      return this.level;
   }

   public void clearPackSlot(int slot) {
      this.packSlots[slot] = null;

      // packCount shrinks to one past the highest item left. With packCount 5, slot 4 cleared and
      // slot 2 the last filled, it becomes 3; an empty pack gives 0.
      for(int index = this.packCount - 1; index >= 0; --index) {
         if(this.packSlots[index] != null) {
            this.packCount = index + 1;
            return;
         }
      }

      this.packCount = 0;
   }

   public void clearEquip(int slot) {
      this.equipSlots[slot] = null;
      this.refreshEquip(slot);
   }

   public boolean hasBagShield() {
      int index = this.getBattlePetIndex();
      // Same test as hasPetTip, but it reads bagItems directly instead of going through
      // getBagItem.
      return index != -1 && this.bagItems[index].pointsLeft > 0;
   }

   public int getResistance(int index) {
      return this.extraStats[index];
   }

   public boolean hasStatus() {
      return this.statusPrimary > 0 || this.statusSecondary > 0;
   }

   public int getHitRate() {
      return this.attrX;
   }

   public void updateEquip(int slot) {
      this.packSlots[slot].tick();
   }

   public int getDodgeRate() {
      return this.attrY;
   }

   public void clearWarehouseSlot(int index) {
      // Unlike resetWarehouseSlot, this one does nothing while the warehouse array is null.
      if(this.warehouseSlots != null) {
         this.warehouseSlots[index] = null;
      }

   }

   public int getCritRate() {
      return this.attrZ;
   }

   public int getCounterRate() {
      return this.counterRate;
   }

   public int getComboRate() {
      return this.comboRate;
   }

   public int getParryRate() {
      return this.parryRate;
   }

   // The role status (107): counter, combo and parry rates, shown on the status sheet.
   public void setStatusRates(int counterRate, int comboRate, int parryRate) {
      this.counterRate = counterRate;
      this.comboRate = comboRate;
      this.parryRate = parryRate;
   }

   public boolean isAdmin() {
      return this.admin;
   }

   public void resetWarehouseSlot(int index) {
      this.warehouseSlots[index] = null;
   }

   public int getAttack() {
      return this.strength;
   }

   public Slot getWarehouseSlot(int index) {
      return this.warehouseSlots[index];
   }

   public int getSpeed() {
      return this.agility;
   }

   public void refreshEquip(int slot) {
      // Nothing is reloaded until the body animation exists. Slot 4 is the weapon slot, so only a
      // weapon change reloads the weapon layers before the others are released and rebuilt.
      if(this.bodyAnim != null) {
         if(slot == 4) {
            this.reloadWeaponLayers();
         }

         this.releaseLayers();
         this.reloadEffects();
      }

   }

   public int getMagicAttack() {
      return this.intellect;
   }

   public RewardData getSkill(int index) {
      return this.skillSlots[index];
   }

   public int getDefense() {
      return this.stamina;
   }

   public void setGuildId(int guildId) {
      this.guildId = guildId;
   }

   public int getFirstSkillLevel() {
      return this.skillLevels[0];
   }

   public int getFifthSkillLevel() {
      return this.skillLevels[4];
   }

   public int getSecondSkillLevel() {
      return this.skillLevels[1];
   }

   public int getThirdSkillLevel() {
      return this.skillLevels[2];
   }

   public int getFourthSkillLevel() {
      return this.skillLevels[3];
   }

   public int getExtraSpeed() {
      return this.extraSpeed;
   }

   public int getExtraPower() {
      return this.extraPower;
   }

   public int getPetCount() {
      return this.bagCount;
   }

   public int getMaxTasks() {
      // Three tasks plus one per ten levels, capped at 8: level 25 gives 5, and level 50 or more
      // gives 8.
      int count = this.level / 10 + 3;
      return count <= 8?count:8;
   }

   public int getTaskCount() {
      return this.taskCount;
   }

   public int getBattlePetIndex() {
      // Bit 2 marks the battle pet, and the first pet holding it wins.
      for(int index = 0; index < this.bagCount; ++index) {
         if((this.bagItems[index].flags & 2) == 2) {
            return index;
         }
      }

      return -1;
   }

   public Hero findDefenseBag() {
      // Bit 8 is the same bit refreshBagSlots uses to choose the ride.
      for(int index = 0; index < this.bagCount; ++index) {
         if((this.bagItems[index].flags & 8) == 8) {
            return this.bagItems[index];
         }
      }

      return null;
   }

   public void refreshBagSlots() {
      // top stays 0 when facing is not 2, 4, 6 or 8.
      int top = 0;

      // The first pet with bit 8 becomes the ride. If the loop reaches the last pet without
      // finding one, the ride is cleared with setRide(0, 0, 0, 8). With no pets the loop does not
      // run and the ride is left as it was.
      for(int index = 0; index < this.bagCount; ++index) {
         if(this.bagItems[index] != null && (this.bagItems[index].flags & 8) == 8) {
            this.setRide(this.bagItems[index].code, this.bagItems[index].group, this.bagItems[index].kind, this.bagItems[index].frameIndex);
            break;
         }

         if(index == this.bagCount - 1) {
            this.setRide(0, 0, 0, 8);
         }
      }

      // setBagSlot raises dirtyFlag when a ride bit changed. The full reload then happens once
      // here and the flag is cleared.
      if(GameEngine.dirtyFlag == 1) {
         this.reloadAll();
      }

      GameEngine.dirtyFlag = 0;
      int selected = 0;

      // The first pet with bit 1 becomes selectedItem, the pet drawn beside the hero. With none,
      // selectedItem is not changed here and no layers are loaded.
      while(true) {
         if(selected >= this.bagCount) {
            selected = -1;
            break;
         }

         if((this.bagItems[selected].flags & 1) == 1) {
            break;
         }

         ++selected;
      }

      if(selected != -1) {
         this.selectedItem = (byte)selected;
         Hero hero = this.bagItems[selected];
         NpcData tracker = this.map.findItemSlot(hero.code);
         int height;
         int width;
         // A ready record uses animated layers and a fixed 40 by 70 box. Otherwise a static
         // picture is loaded and its own size becomes the box.
         if(tracker.isReady()) {
            this.shadowLayer = null;
            this.armorLayer = null;
            if(hero.isSpecial()) {
               // Codes 100 to 103 are mounts with their own named sprites. Other special pets get
               // a shadow plus the picture named after the record's score.
               if(hero.code != 100 && hero.code != 101 && hero.code != 102 && hero.code != 103) {
                  Tools.logDebug("--- role load  m_apetShadow !");
                  this.shadowLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));
                  this.mainLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough("btm" + tracker.getScore()), Tools.identityText("btm" + tracker.getScore()));
               } else {
                  String mountName = "";
                  if(hero.code == 100) {
                     mountName = "r_calabash";
                  } else if(hero.code == 101) {
                     mountName = "r_wolf";
                  } else if(hero.code == 102) {
                     mountName = "r_kylin";
                  } else if(hero.code == 103) {
                     mountName = "r_phnx";
                  }

                  this.shadowLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));
                  if(hero.code == 103) {
                     String pictureName;
                     String suffix;
                     // For code 103 the picture depends on posX of the item named by getArmorId,
                     // and only when the tier is at least 5. Below 40 it stays plain; 40 to 69
                     // uses _40, 70 to 89 _70, and 90 and up _90.
                     if(this.getArmorId() > 0 && this.getArmorTier() >= 5) {
                        ItemInfo info = ItemManager.getInstance().getItem(this.getArmorId());
                        if(info.posX < 40) {
                           pictureName = "r_phnx";
                           suffix = null;
                        } else if(info.posX >= 40 && info.posX < 70) {
                           pictureName = mountName + "_40";
                           suffix = "_40";
                        } else if(info.posX >= 70 && info.posX < 90) {
                           pictureName = mountName + "_70";
                           suffix = "_70";
                        } else if(info.posX >= 90) {
                           pictureName = mountName + "_90";
                           suffix = "_90";
                        } else {
                           pictureName = "r_phnx";
                           suffix = null;
                        }
                     } else {
                        pictureName = "r_phnx";
                        suffix = null;
                     }

                     this.mainLayer = SpriteCache.getInstance().loadPicture(pictureName, mountName);
                     // Only the suffixed pictures load the burst and light layers; the plain
                     // picture clears both, so old effects never linger.
                     if(suffix != null) {
                        this.phenixBurst = SpriteCache.getInstance().loadPicture("phenixEff" + suffix, "phenixEff");
                        this.phenixLight = SpriteCache.getInstance().loadPicture("phenixLight" + suffix, "phenixLight");
                     } else {
                        this.phenixBurst = null;
                        this.phenixLight = null;
                     }
                  } else {
                     this.mainLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough(mountName), Tools.identityText(mountName));
                     if(this.getArmorId() > 0) {
                        ItemInfo info = ItemManager.getInstance().getItem(this.getArmorId());
                        // The other mounts add an armour layer once posX reaches 40: leather below
                        // 70, armour from 70 on. Tier below 3 adds _n, below 5 _b, otherwise _g,
                        // so posX 75 at tier 4 gives mountName_armour_b.
                        if(info.posX >= 40) {
                           String baseName;
                           if(info.posX < 70) {
                              baseName = mountName + "_leather";
                           } else {
                              baseName = mountName + "_armour";
                           }

                           String fullName = this.getArmorTier() < 3?baseName + "_n":(this.getArmorTier() < 5?baseName + "_b":baseName + "_g");
                           this.armorLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough(fullName), Tools.identityText(baseName));
                        }
                     }
                  }
               }
            } else {
               String name = "btm" + tracker.getScore();
               this.mainLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough(name), Tools.identityText(name));
            }

            height = 70;
            width = 40;
         } else {
            this.bottomImage = ImageManager.getInstance().getByName("/res/pic/btm" + tracker.getScore() + ".png");
            width = this.bottomImage.getWidth();
            height = this.bottomImage.getHeight();
         }

         this.weaponLayer = null;
         // Kinds 4 and 5 add a weapon effect layer; any other kind leaves none, since the layer
         // was cleared just above.
         int kind = hero.evaluate();
         if(kind == 4) {
            this.weaponLayer = SpriteCache.getInstance().loadPicture("weaponb", "wpeffect");
         } else if(kind == 5) {
            this.weaponLayer = SpriteCache.getInstance().loadPicture("weaponp", "wpeffect");
         }

         int left;
         // Facing 2 with tile (10, 5) and a 40 by 70 box gives left 320 - 20 = 300 and top 160 -
         // 70 + 32 = 122. Facing 4 puts the box one tile to the right of the hero's tile, and
         // facing 6 one box width plus a tile to the left.
         if(this.facing == 2) {
            left = this.tileX * 32 - width / 2;
            top = this.tileY * 32 - height + 32;
         } else if(this.facing == 4) {
            left = this.tileX * 32 + 32;
            top = this.tileY * 32 - height;
         } else if(this.facing == 6) {
            top = this.tileY * 32 - height;
            left = this.tileX * 32 - width - 32;
         } else if(this.facing == 8) {
            left = this.tileX * 32 - width / 2;
            top = this.tileY * 32 - height - 32;
         } else {
            left = 0;
         }

         // Sets both the drawn and the target position, so the pet appears at once instead of
         // gliding in.
         this.setPositionBounds(left, top);
      }

   }

   public TaskInfo findActiveTask() {
      // Scans all 20 entries, skipping nulls, for the first task with an id from 1 to 6 or from
      // 201 to 212, or null if there is none.
      for(int index = 0; index < this.tasks.length; ++index) {
         if(this.tasks[index] != null && (this.tasks[index].getId() >= 1 && this.tasks[index].getId() <= 6 || this.tasks[index].getId() >= 201 && this.tasks[index].getId() <= 212)) {
            return this.tasks[index];
         }
      }

      return null;
   }

   public Slot[] getWarehouse() {
      return this.warehouseSlots;
   }

   public void refreshAll() {
      if(this.bodyAnim != null) {
         this.releaseLayers();
         this.reloadWeaponLayers();
         this.reloadEffects();
      }

   }

   public int renameTask(int taskId, String info) {
      // Returns the index of the updated task, or -1 when no task has the id.
      for(int index = 0; index < this.taskCount; ++index) {
         if(this.tasks[index].getId() == taskId) {
            this.tasks[index].parseInfo(info);
            return index;
         }
      }

      return -1;
   }

   public void placeInScene(int mapId, int x, int y, int direction) {
      this.mapId = (short)mapId;
      this.setTileAndChain(x, y, direction);
   }

   public void setPackItem(int slot, Item item) {
      // An index past the array is ignored. Otherwise packCount grows to cover the slot: packCount
      // 3 and slot 7 give 8. Storing null never lowers packCount; clearPackSlot does that.
      if(slot < this.packSlots.length) {
         this.packSlots[slot] = item;
         if(slot >= this.packCount) {
            this.packCount = slot + 1;
         }
      }

   }

   public void setGuildName(String guildName) {
      this.guildName = guildName;
   }

   @Override
   public boolean isWedding() {
      return (this.appearanceFlags & 1) != 0;
   }

   @Override
   public void queueStep(int direction, int step) {
      // The default box is 40 by 70, as in refreshBagSlots for a ready record.
      int height = 70;
      int width = 40;
      int top = 0;
      // The tile is read before super.queueStep runs, so nextX and nextY start from the tile held
      // before the base step.
      int nextX = this.tileX;
      int nextY = this.tileY;
      super.queueStep(direction, step);
      this.map.onRoleMoved();
      // The input lock is lifted only once the hero has actually changed tile.
      if(this.map.inputLocked && (this.prevTileX != this.tileX || this.prevTileY != this.tileY)) {
         this.map.inputLocked = false;
      }

      if(this.selectedItem != -1) {
         NpcData tracker = this.map.findItemSlot(this.bagItems[this.selectedItem].code);
         // A record that is not ready means the static picture is in use, so its size replaces the
         // default box. A missing record keeps the default.
         if(tracker != null && !tracker.isReady()) {
            width = this.bottomImage.getWidth();
            height = this.bottomImage.getHeight();
         }

         // Direction 2 lowers Y, 8 raises it, 4 lowers X and 6 raises it. The box is then placed
         // against that tile with the same formulas refreshBagSlots uses for facing.
         switch(direction) {
         case 2:
            --nextY;
            break;
         case 4:
            --nextX;
            break;
         case 6:
            ++nextX;
            break;
         case 8:
            ++nextY;
            break;
         default:
            break;
         }

         int left;
         if(direction == 2) {
            left = nextX * 32 - width / 2;
            top = nextY * 32 - height + 32;
         } else if(direction == 4) {
            left = nextX * 32 + 32;
            top = nextY * 32 - height;
         } else if(direction == 6) {
            top = nextY * 32 - height;
            left = nextX * 32 - width - 32;
         } else if(direction == 8) {
            left = nextX * 32 - width / 2;
            top = nextY * 32 - height - 32;
         } else {
            left = 0;
         }

         // Only the destination is set here, and stepTowardTarget moves the drawn box by at most
         // 16 pixels per call, so a 32-pixel gap takes two calls to close.
         this.setTargetPosition(left, top);
         this.stepTowardTarget();
      }

   }

   public void replaceEquip(int slot, Item item) {
      this.equipSlots[slot] = null;
      this.equipSlots[slot] = item;
      this.refreshEquip(slot);
   }

   @Override
   public boolean hasWing() {
      return (this.appearanceFlags & 2) != 0;
   }

   public boolean isHidden() {
      return this.hidden;
   }

   public boolean showsTopIcon() {
      return (this.iconFlags & 2) != 0;
   }

   public boolean hasExtraIcon() {
      return (this.iconFlags & 1) != 0;
   }

   @Override
   public int getBodyArmorId() {
      return this.equipSlots[1] != null?this.equipSlots[1].getItemId():0;
   }

   public void isLayerVisible(int appearanceFlags) {
      // Stores the wedding (bit 1) and wing (bit 2) bits and rebuilds every layer so the change
      // shows at once.
      this.appearanceFlags = appearanceFlags;
      this.reloadAll();
   }

   @Override
   public int getWeaponId() {
      return this.equipSlots[4] != null?this.equipSlots[4].getItemId():0;
   }

   public void setLevelBonus(int value) {
      this.levelBonus = (short)value;
   }

   public void pushMove(int attrId, int value) {
      // Inserts or updates a pair: an existing id gets its value replaced, and a new id is
      // appended. The array is made with 20 entries on first use, so at most 20 different ids fit.
      if(this.attrPairs == null) {
         this.attrPairs = new Point[20];
      }

      for(int index = 0; index < this.attrPairCount; ++index) {
         if(this.attrPairs[index].posX == attrId) {
            this.attrPairs[index].posY = (short)value;
            return;
         }
      }

      this.attrPairs[this.attrPairCount] = new Point(attrId, value);
      ++this.attrPairCount;
   }

   @Override
   public int getBodyType() {
      return this.equipSlots[4] != null?(int)this.equipSlots[4].itemId:0;
   }

   public void setPackLevel(int packageLevel) {
      Tools.logDebug("<Role>openPackage:" + packageLevel);
      this.packageLevel = packageLevel;
      if(this.packSlots != null) {
         // Allocates packageLevel * 18 + 54 entries, 18 more than the capacity with no extra
         // slots; level 1 gives 72. Items below packCount are copied across, so resizing keeps
         // their indexes.
         Item[] slots = new Item[this.packageLevel * 18 + 36 + 18];

         for(int index = 0; index < this.packCount; ++index) {
            slots[index] = this.packSlots[index];
         }

         this.packSlots = null;
         this.packSlots = slots;
         return;
      }

      this.packSlots = new Item[this.packageLevel * 18 + 36 + 18];
   }

   public void moveOffset(int packageSlots, int packageExtraSlots) {
      // The expiry message is only made when both values are positive. The pack is then rebuilt at
      // the current level so the array follows the new settings.
      this.packageSlots = packageSlots;
      this.packageExtraSlots = packageExtraSlots;
      if(packageSlots > 0 && packageExtraSlots > 0) {
         this.setExpireMessages(1, (long)packageExtraSlots);
      }

      this.setPackLevel(this.packageLevel);
   }

   @Override
   public int getPowerLevel() {
      return this.equipSlots[4] != null?(int)this.equipSlots[4].enhanceLevel:0;
   }

   public void applyMove(int timeStart, int timeEnd) {
      this.timeStart = timeStart;
      this.timeEnd = timeEnd;
      if(timeStart > 0 && timeEnd > 0) {
         this.setExpireMessages(2, (long)timeEnd);
      }

   }

   public boolean hasPackLevel(int level) {
      return this.packageLevel >= level;
   }

   public void addSlotId(int id) {
      this.shortSlots[this.slotCursor++] = (short)id;
   }

   public void setAvExpire(int petSlotCount, int petSlotSeconds) {
      this.petSlotCount = petSlotCount;
      this.petSlotSeconds = petSlotSeconds;
      if(petSlotCount > 0 && petSlotSeconds > 0) {
         this.setExpireMessages(3, (long)petSlotSeconds);
      }

   }

   public void setTitleId(int titleId) {
      this.badgeId = (short)titleId;
   }

   public void movePackItem(int equipSlot, int packSlot) {
      // An empty equipment slot writes null into the pack slot. packCount only ever grows here.
      this.packSlots[packSlot] = this.equipSlots[equipSlot];
      if(this.packSlots[packSlot] != null && packSlot >= this.packCount) {
         this.packCount = packSlot + 1;
      }

      this.equipSlots[equipSlot] = null;
   }

   public void setTitleBadge(int titleId) {
      this.badgeId = (short)titleId;
      // The badge sprite is loaded once and kept for later title changes.
      if(this.badgeAnim == null) {
         this.badgeAnim = SpriteCache.getInstance().loadPicture("badge", "badge");
      }

   }

   public void setBaseStat(int skill, int level) {
      this.skillLevels[skill - 1] = (short)level;
   }

   public void removeSlotId(int id) {
      // Only index 0 is checked: when it holds the id it is marked -1; any other position is left
      // alone.
      if(this.shortSlots != null && 0 < this.shortSlots.length && this.shortSlots[0] == id) {
         this.shortSlots[0] = -1;
      }

   }

   public void setBaseStatBonus(int skill, int value) {
      this.skillPoints[skill - 1] = (short)value;
   }

   public int indexOfAttr(int attrId) {
      // Before any attribute has arrived, this sends the request for attributes
      // (sendOptionTwentySeven) and reports -1, as getAttrId, getAttrValue and
      // getAttrValueWithBonus also do.
      if(this.attrPairs != null) {
         for(int index = 0; index < this.attrPairCount; ++index) {
            if(this.attrPairs[index].posX == attrId) {
               return index;
            }
         }

         return -1;
      }

      this.map.sendOptionTwentySeven();
      return -1;
   }

   public void setPositionBounds(int x, int y) {
      // Moving the position and the destination together means stepTowardTarget has nothing to
      // close afterwards.
      this.posX = (short)x;
      this.posY = (short)y;
      this.destX = (short)x;
      this.destY = (short)y;
   }

   public void setRankId(int rankId) {
      this.rankId = (short)rankId;
   }

   public void setTargetPosition(int x, int y) {
      this.destX = (short)x;
      this.destY = (short)y;
   }

   public int getAttrId(int index) {
      if(this.attrPairs != null) {
         // Indexes outside the array and empty entries give -1.
         if(index >= 0 && index < this.attrPairs.length && this.attrPairs[index] != null) {
            return this.attrPairs[index].posX;
         }
      } else {
         this.map.sendOptionTwentySeven();
      }

      return -1;
   }

   public void setBagSlot(int slot, int flags) {
      int index = 0;
      // The selection and both pictures are dropped first; refreshBagSlots picks and loads them
      // again at the end.
      this.selectedItem = -1;
      this.bottomImage = null;
      this.iconImage = null;
      // Bits 1, 2 and 8 are each held by one pet. Before slot takes a bit, the first pet holding
      // it loses that bit (masks 254, 253 and 247 clear only that bit). Giving slot 2 flags 3
      // clears bits 1 and 2 from whichever pets had them.
      if((flags & 1) == 1) {
         for(int other = 0; other < this.bagCount; ++other) {
            if((this.bagItems[other].flags & 1) == 1) {
               this.bagItems[other].flags = (byte)(this.bagItems[other].flags & 254);
               break;
            }
         }
      }

      if((flags & 2) == 2) {
         for(int other = 0; other < this.bagCount; ++other) {
            if((this.bagItems[other].flags & 2) == 2) {
               this.bagItems[other].flags = (byte)(this.bagItems[other].flags & 253);
               break;
            }
         }
      }

      if((flags & 8) == 8) {
         for(; index < this.bagCount; ++index) {
            if((this.bagItems[index].flags & 8) == 8) {
               this.bagItems[index].flags = (byte)(this.bagItems[index].flags & 247);
               // A pet losing the ride bit marks the layers for a full reload in refreshBagSlots.
               GameEngine.dirtyFlag = 1;
               break;
            }
         }
      }

      byte oldFlags = this.bagItems[slot].flags;
      this.bagItems[slot].flags = (byte)flags;
      // XOR keeps only the bits that changed. Old flags 9 and new flags 1 differ in bit 8, so the
      // layers are reloaded.
      if(((oldFlags ^ this.bagItems[slot].flags) & 8) != 0) {
         GameEngine.dirtyFlag = 1;
      }

      this.refreshBagSlots();
   }

   public int getAttrValueWithBonus(int index) {
      if(this.attrPairs != null) {
         // The index is checked against the array length, not attrPairCount. A value of 40 with a
         // levelBonus of 5 gives 45.
         if(index >= 0 && index < this.attrPairs.length) {
            return this.attrPairs[index].posY + this.levelBonus;
         }
      } else {
         this.map.sendOptionTwentySeven();
      }

      return -1;
   }

   public void setResistance(int index, int value) {
      this.extraStats[index] = (short)value;
   }

   public int getAttrValue(int index) {
      if(this.attrPairs != null) {
         if(index >= 0 && index < this.attrPairs.length) {
            return this.attrPairs[index].posY;
         }
      } else {
         this.map.sendOptionTwentySeven();
      }

      return -1;
   }

   public boolean hasSkillLevel(int skill, int level) {
      return this.skillLevels[skill - 1] >= level;
   }

   public int calcAttrPrice(int index) {
      // The price uses the bare value, without levelBonus.
      int attrId = this.attrPairs[index].posX;
      short value = this.attrPairs[index].posY;
      int price;
      // Ids 1 to 20 fall into four groups by (id - 1) % 4 + 1. Id 6 with value 10 is group 2 and
      // costs 10 * 14 + 26 = 166.
      if(attrId < 21) {
         --attrId;
         int group = attrId % 4 + 1;
         price = group == 1?value * 6 + 25:(group == 2?value * 14 + 26:(group == 3?value * 20 + 76:value * 20 + 120));
      } else if(attrId != 21 && attrId != 22) {
         if(attrId == 23) {
            price = value * 15 + 30;
         } else if(attrId == 24) {
            price = value * 18 + 22;
         } else if(attrId < 71) {
            attrId -= 51;
            int group = attrId % 4 + 1;
            price = group == 1?value * 15 + 100:(group == 2?value * 35 + 90:(group == 3?value * 65 + 90:value * 40 + 240));
         } else if(attrId < 121) {
            attrId -= 101;
            int group = attrId % 4 + 1;
            price = group == 1?value * 15 + 100:(group == 2?value * 35 + 90:(group == 3?value * 65 + 90:value * 40 + 240));
         } else {
            // Id 121 is linear. Any higher id is quadratic: value 10 costs 10 * 10 / 5 + 1 = 21.
            price = attrId == 121?value * 80 + 120:value * value / 5 + 1;
         }
      } else {
         // Ids 21 and 22 share one price: value 10 costs 75.
         price = value * 5 + 25;
      }

      return price;
   }

   public int calcAttrRank(int index) {
      int rankTwo = 2;
      short attrId = this.attrPairs[index].posX;
      // The rank uses the value plus levelBonus, so value 50 with a bonus of 15 is ranked as 65.
      int value = this.attrPairs[index].posY + this.levelBonus;
      switch(attrId) {
      // These ids, which are 2 more than a multiple of 4 in each range, only reach rank 2, and
      // only once the value is at least 30.
      case 2:
      case 6:
      case 10:
      case 14:
      case 18:
      case 52:
      case 56:
      case 60:
      case 64:
      case 68:
      case 102:
      case 106:
      case 110:
      case 114:
      case 118:
         if(value >= 30) {
            return rankTwo;
         }
         break;
      // These ids climb through three steps: 30 gives 2, 60 gives 3 and 90 gives 4. Id 7 at 65
      // gives 3.
      case 3:
      case 7:
      case 11:
      case 15:
      case 19:
      case 53:
      case 57:
      case 61:
      case 65:
      case 69:
      case 103:
      case 107:
      case 111:
      case 115:
      case 119:
         if(value >= 90) {
            return 4;
         }

         if(value >= 60) {
            return 3;
         }

         if(value >= 30) {
            return rankTwo;
         }
         break;
      default:
         break;
      }

      // Every other id, and any value below the first step, is rank 1.
      return 1;
   }

   public void removeBagItem(int index) {
      // Removing the pet drawn beside the hero clears selectedItem. A marked pet also drops the
      // ride id and reloads every layer before its entry is removed.
      if((this.bagItems[index].flags & 1) == 1) {
         this.selectedItem = -1;
      }

      if(this.bagItems[index].isMarked()) {
         this.ridePetId = 0;
         this.reloadAll();
      }

      this.bagItems[index] = null;

      // Later pets shift down one index, so the bag stays packed in [0, bagCount) and the last old
      // entry is left in place.
      for(; index < this.bagCount - 1; ++index) {
         this.bagItems[index] = this.bagItems[index + 1];
      }

      --this.bagCount;
   }

   public Hero getBagItem(int index) {
      // The bounds are checked against the array length, not bagCount, so an index between
      // bagCount and 7 gives whatever entry is stored there.
      return this.bagItems != null && index >= 0 && index < this.bagItems.length?this.bagItems[index]:null;
   }

   public void setFreePoints(int freePoints) {
      this.freePoints = freePoints;
   }

   /**
    * The profession decides the role's element (1 to 5), which names its affinity and picks the
    * attributes PointAllocator favours.
    */
   public void setProfession(int profession) {
      this.element = (byte)profession;
   }

   public void setCamp(int camp) {
      this.camp = (byte)camp;
   }

   public void setMapId(int mapId) {
      this.mapId = (short)mapId;
   }

   public int getHp() {
      return this.hp;
   }

   public void setHp(int hp) {
      this.hp = hp;
   }

   public int getMaxHp() {
      return this.maxHp;
   }

   public void setMaxHp(int maxHp) {
      this.maxHp = maxHp;
   }

   public int getMp() {
      return this.mp;
   }

   public void setMp(int mp) {
      this.mp = mp;
   }

   public int getMaxMp() {
      return this.maxMp;
   }

   public void setMaxMp(int maxMp) {
      this.maxMp = maxMp;
   }

   public void setMagicDefense(int spirit) {
      this.spirit = spirit;
   }

   public void setLuck(int luck) {
      this.luck = luck;
   }

   public int getAttribute(int index) {
      // Indexes 1 to 4 map to the first four skill levels; any other index, including 0 or 5,
      // gives the fifth.
      return index == 1?this.getFirstSkillLevel():(index == 2?this.getSecondSkillLevel():(index == 3?this.getThirdSkillLevel():(index == 4?this.getFourthSkillLevel():this.getFifthSkillLevel())));
   }

   public void setStatusPrimary(int value) {
      this.statusPrimary = (short)value;
   }

   @Override
   public String getArmorSuffix() {
      // Counts equipped pieces by level: pieces at level 5 or more count toward both tiers, and
      // pieces at level 3 or 4 count toward the lower one.
      int count5 = 0;
      int count3 = 0;

      for(int slot = 0; slot < 9; ++slot) {
         if(this.equipSlots[slot] != null) {
            if(this.equipSlots[slot].level >= 5) {
               ++count5;
               ++count3;
            } else if(this.equipSlots[slot].level >= 3) {
               ++count3;
            }
         }
      }

      // Five pieces at level 5 or more give _g. Four at level 5 plus one at level 3 give _b, and
      // fewer than five at level 3 or more give _n.
      return count5 >= 5?"_g":(count3 >= 5?"_b":"_n");
   }

   public void setFreeBonusPoints(int value) {
      this.statusSecondary = (short)value;
   }

   public boolean isLeader() {
      // A role outside any chain is never the leader.
      return this.chain != null && this.getLeader() == this;
   }

   public void setContribution(int value) {
      this.guildContribution = value;
   }

   public void setHonor(int value) {
      this.honor = value;
   }

   public void setReputation(int value) {
      this.reputation = value;
   }

   public void setMerit(int value) {
      this.merit = value;
   }

   public void setPrestige(int value) {
      this.prestige = value;
   }

   public void setVipLevel(int value) {
      this.vipLevel = value;
   }

   public void setVipExp(int value) {
      this.vipExp = value;
   }

   public void setStorageSize(int value) {
      this.storageSize = value;
   }

   public void setPetLimit(int value) {
      this.petLimit = value;
   }

   public void setPkValue(int value) {
      this.pkValue = value;
   }

   public void setServiceState(int value) {
      this.serviceState = value;
   }

   public void setStatusText(String text) {
      this.statusText = text;
   }

   public void setPetState(int value) {
      this.petState = value;
   }

   // Starts the timer of buff 1, 2 or 3: it ends the given seconds from now.
   public void startBuffTimer(int buff, long seconds) {
      this.buffEndTimes[buff - 1] = System.currentTimeMillis() + seconds * 1000L;
   }

   public void setActivityFlags(int value) {
      this.activityFlags = value;
   }

   public void setSignature(String text) {
      this.signature = text;
   }
}
