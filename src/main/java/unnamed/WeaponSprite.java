/*
 * Extends RoleSprite with the appearance state of another character and chooses the picture layers
 * that state needs. update applies a batch of speed, ride, weapon, armour and flag values and
 * reloads only the parts that changed, or everything when the ride id differs. loadItem and
 * pushMove pick the base picture, shadow, armour, phoenix and weapon-effect layers from an id
 * looked up on the map. The overridden getters hand these fields to the superclass under the names
 * it draws with.
 */
package unnamed;

class WeaponSprite extends RoleSprite {
    /**
     * Fields are read through getters under other names: level is the weapon id, kind the body
     * type, grade the power level, quality the appearance id, damage the weapon kind, spare and
     * durability the armour id and tier, and armor picks the armour suffix.
     */
    public byte kind;
    public short level;
    public byte grade;
    public byte attack;
    public short reserved;
    public short bodyArmorId;
    public byte armor;
    /**
     * Bits: 0x1 status icon, 0x2 prefix icon, 0x4 extra icon, 0x8 wedding, 0x10 wing.
     */
    public byte flags;
    public short quality;
    public String title;
    public byte damage;
    public short spare;
    public byte durability;
    public boolean selected;
    // Another player's record (applyPlayerUpdate, applyEquipUpdate): its rarity text, whether its
    // icon shows, effect type, tier, item id, bonuses, ranged flag, label, effect power (the wire
    // byte times 4) and stance.
    public String rarity;
    public boolean showIcon;
    public byte effectType;
    public byte tier;
    public byte itemId;
    public byte hpBonus;
    public short mpBonus;
    public short effectTier;
    public boolean isRanged;
    public String label;
    public int effectPower;
    public byte stance;
    public boolean dirty = false;
    public boolean cached = false;
    // Another player on the map: its data (34) is asked for once, while cached is still false.
    public boolean infoRequested;
    // The seek marker over this player's name (drawPlayerName) and its name drawn highlighted;
    // nothing in this build sets them.
    public boolean markerEnabled;
    public boolean markerForced;
    public boolean markerHidden;
    public boolean highlighted;
    // Character-select slot state (MainCanvas.charSlots): deletion request and hours left, the
    // focus animation tick, and the state a freshly created slot is given.
    public byte deleteState;
    public byte state;
    public long deleteTime;
    public int focusTick;
    public byte serverId;
    public long spareLong;

    public WeaponSprite(GameEngine screen, int id) {
        super(screen, id, null);
    }

    /**
     * Asked the first time a title is needed while titles are shown. No packet carries another
     * role's title, so it is marked empty and not asked again.
     */
    public void requestTitle() {
        this.title = "";
    }

    /** One frame of the running step: its second half, or the next queued step. */
    public void advanceFrame() {
        flushPendingMove();
        applyQueuedMove();
    }

    @Override
    public int getWeaponEffectType() {
        return this.attack;
    }

    @Override
    public int getAppearanceId() {
        return this.quality;
    }

    @Override
    public int getWeaponKind() {
        return this.damage;
    }

    /**
     * The armour id counts only while quality is positive; otherwise 0 is reported even if spare
     * holds an id.
     */
    @Override
    public int getArmorId() {
        if (this.quality <= 0)
            return 0;
        return this.spare;
    }

    @Override
    public int getArmorTier() {
        return this.durability;
    }

    public boolean hasStatusIcon() {
        // Masking bit 0 gives 0 or 1, so == 1 is the same test as != 0.
        return (this.flags & 0x1) == 1;
    }

    public boolean hasPrefixIcon() {
        return (this.flags & 0x2) != 0;
    }

    public boolean hasExtraIcon() {
        return (this.flags & 0x4) != 0;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    public boolean isMarkerHidden() {
        return this.markerHidden;
    }

    /**
     * Speed comes first: with a ride, baseSpeed is four times speed (speed 10 gives 40), without
     * one it is 32. The same ride id reloads only the parts that changed; a new ride id overwrites
     * every value and runs reloadAll. reloadEffects runs in both cases.
     */
    public void update(int rideId, int speed, int petLevel, int equipLevel, int newLevel, int newKind, int newBodyArmorId, int newArmor, int newFlags) {
        if (rideId != 0) {
            this.baseSpeed = 4 * speed;
        } else {
            this.baseSpeed = 32;
        }

        updateSpeed();
        if (this.ridePetId == rideId) {
            if ((this.rideEquipId != petLevel) || (this.rideEquipLevel != equipLevel)) {
                this.rideEquipId = petLevel;
                this.rideEquipLevel = equipLevel;
                reloadPetAnims();
            }

            // kind is stored only alongside a level change; a new kind with the same level is
            // ignored.
            if (newLevel != this.level) {
                this.level = ((short) newLevel);
                this.kind = ((byte) newKind);
                reloadWeaponLayers();
            }

            // bits 0x08 and 0x10 of the flags affect the layers
            if ((newBodyArmorId != this.bodyArmorId) || (newArmor != this.armor) || ((newFlags & 0x18) != (this.flags & 0x18))) {
                this.bodyArmorId = ((short) newBodyArmorId);
                this.armor = ((byte) newArmor);
                this.flags = ((byte) newFlags);
                releaseLayers();
            }
            
            // Stored again so bits 0x1, 0x2 and 0x4 update even when no layer reload was needed.
            this.flags = ((byte) newFlags);
        } else {
            this.ridePetId = rideId;
            this.rideEquipId = petLevel;
            this.rideEquipLevel = equipLevel;
            this.level = ((short) newLevel);
            this.kind = ((byte) newKind);
            this.bodyArmorId = ((short) newBodyArmorId);
            this.armor = ((byte) newArmor);
            this.flags = ((byte) newFlags);

            reloadAll();
            
        }
        
        reloadEffects();
    }

    /**
     * weaponKind is stored on every call, but layers are rebuilt only when the id, armour id or
     * tier differs. bottomImage and weaponLayer are cleared first; an id of 0 or less stops there
     * with nothing loaded.
     */
    public void loadItem(int id, int weaponKind, int armorId, int armorTier) {
        this.damage = ((byte) weaponKind);
        if ((this.quality != id) || (this.spare != armorId) || (this.durability != armorTier)) {
            this.spare = ((short) armorId);
            this.durability = ((byte) armorTier);
            this.bottomImage = null;
            this.weaponLayer = null;

            this.quality = ((short) id);
            if (this.quality > 0) {
                // The map's NpcData for this id drives the choice: when ready, max levels 100 to
                // 103 select a named picture set and any other level the numbered btm picture;
                // when not ready, a plain btm image is loaded from resources instead.
                NpcData npcData = this.map.findItemSlot(this.quality);

                this.shadowLayer = null;
                this.armorLayer = null;

                if (npcData.isReady()) {
                    if ((npcData.getMaxLevel() != 100) && (npcData.getMaxLevel() != 101) && (npcData.getMaxLevel() != 102) && (npcData.getMaxLevel() != 103)) {
                        this.shadowLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));
                        this.mainLayer = SpriteCache.getInstance().loadPicture(new StringBuilder().append("btm").append(npcData.getScore()).toString(), new StringBuilder().append("btm").append(npcData.getScore()).toString());
                    } else {
                        String str = "";
                        if (npcData.getMaxLevel() == 100) {
                            str = "r_calabash";
                        } else if (npcData.getMaxLevel() == 101) {
                            str = "r_wolf";
                        } else if (npcData.getMaxLevel() == 102) {
                            str = "r_kylin";
                        } else if (npcData.getMaxLevel() == 103) {
                            str = "r_phnx";
                        }
                        this.shadowLayer = SpriteCache.getInstance().loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));

                        String str2 = null;
                        String str1;
                        // Level 103 with an armour id and tier 5 or more picks a suffix from the
                        // armour's posX: below 40 none, 40-69 _40, 70-89 _70, 90 and up _90. posX
                        // 75 gives r_phnx_70 plus phenixEff_70 and phenixLight_70; with no suffix
                        // both extra layers are cleared.
                        if (npcData.getMaxLevel() == 103) {
                            str1 = "r_phnx";
                            str2 = null;

                            if ((getArmorId() > 0) && (getArmorTier() >= 5)) {
                                ItemInfo itemDef = ItemManager.getInstance().getItem(getArmorId());

                                if (itemDef.posX < 40) {
                                    str1 = "r_phnx";
                                    str2 = null;
                                } else if ((itemDef.posX >= 40) && (itemDef.posX < 70)) {
                                    str1 = new StringBuilder().append(str).append("_40").toString();
                                    str2 = "_40";
                                } else if ((itemDef.posX >= 70) && (itemDef.posX < 90)) {
                                    str1 = new StringBuilder().append(str).append("_70").toString();
                                    str2 = "_70";
                                } else if (itemDef.posX >= 90) {
                                    str1 = new StringBuilder().append(str).append("_90").toString();
                                    str2 = "_90";
                                }
                            }

                            this.mainLayer = SpriteCache.getInstance().loadPicture(str1, str);

                            if (str2 != null) {
                                this.phenixBurst = SpriteCache.getInstance().loadPicture(new StringBuilder().append("phenixEff").append(str2).toString(), "phenixEff");
                                this.phenixLight = SpriteCache.getInstance().loadPicture(new StringBuilder().append("phenixLight").append(str2).toString(), "phenixLight");
                            } else {
                                this.phenixBurst = null;
                                this.phenixLight = null;
                            }
                        } else {
                            // Levels 100-102 add an armour layer when posX is 40 or more: below 70
                            // leather, else armour, then tier below 3 gives _n, below 5 _b, else
                            // _g. posX 55 at tier 4 on level 101 gives r_wolf_leather_b, with the
                            // tierless r_wolf_leather passed as the second argument.
                            str1 = Tools.passThrough(str);
                            this.mainLayer = SpriteCache.getInstance().loadPicture(str1, Tools.identityText(str));

                            if (getArmorId() > 0) {
                                // this.spare and getArmorId agree here, since quality is already
                                // positive.
                                ItemInfo itemDef = ItemManager.getInstance().getItem(this.spare);
                                String str3;
                                if (itemDef.posX >= 40) {
                                    if (itemDef.posX < 70) {
                                        str3 = new StringBuilder().append(str).append("_leather").toString();
                                    } else {
                                        str3 = new StringBuilder().append(str).append("_armour").toString();
                                    }

                                    String str4;
                                    if (this.durability < 3) {
                                        str4 = new StringBuilder().append(str3).append("_n").toString();
                                    } else if (this.durability < 5) {
                                        str4 = new StringBuilder().append(str3).append("_b").toString();
                                    } else {
                                        str4 = new StringBuilder().append(str3).append("_g").toString();
                                    }

                                    str1 = Tools.passThrough(str4);
                                    this.armorLayer = SpriteCache.getInstance().loadPicture(str1, Tools.identityText(str3));
                                }
                            }
                        }
                    }

                } else {
                    this.bottomImage = ImageManager.getInstance().getByName(new StringBuilder().append("/res/pic/btm").append(npcData.getScore()).append(".png").toString());
                }

                // Weapon kinds 4 and 5 get an effect layer; any other kind leaves weaponLayer
                // null.
                if (this.damage == 4) {
                    this.weaponLayer = SpriteCache.getInstance().loadPicture("weaponb", "wpeffect");
                } else if (this.damage == 5) {
                    this.weaponLayer = SpriteCache.getInstance().loadPicture("weaponp", "wpeffect");
                }
            }
        }
    }

    @Override
    public boolean isWedding() {
        return (this.flags & 0x8) != 0;
    }

    @Override
    public boolean hasWing() {
        return (this.flags & 0x10) != 0;
    }

    @Override
    public int getBodyArmorId() {
        return this.bodyArmorId;
    }

    @Override
    public int getWeaponId() {
        return this.level;
    }

    /**
     * Reloads only when the id changes, keeping the current armour id and tier; a new weaponKind
     * with the same id updates damage but keeps the existing weaponLayer.
     */
    public void pushMove(int id, int weaponKind) {
        this.damage = ((byte) weaponKind);
        if (this.quality != id)
            loadItem(id, weaponKind, this.spare, this.durability);
    }

    @Override
    public int getBodyType() {
        // A level of 0 reports body type 0 whatever kind holds.
        if (this.level == 0) {
            return 0;
        }
        return this.kind;
    }

    @Override
    public int getPowerLevel() {
        return this.grade;
    }

    @Override
    public String getArmorSuffix() {
        // armor 0 gives _n, 1 gives _b, and any other value _g.
        String str = "_g";
        if (this.armor == 0)
            str = "_n";
        else if (this.armor == 1)
            str = "_b";
        return str;
    }
}
