/*
 * Models one item instance: its template id, its lazily attached definition and icon, and the
 * per-instance values filled from server records. Attributes grow in a doubling array counted by
 * attributeCount. Extra attributes live in a separate array sized by the server's count. Stacking
 * follows the definition when one is attached and the instance type otherwise. draw and
 * getQualityPrefix turn quality and level into the name's colour and prefix.
 */
package unnamed;

/**
 * An item in the bag, the equipment slots, the shop, a mail or a trade: the template id, the
 * definition looked up from it (ItemManager), the icon, and the per-instance values the server
 * sends (GameScreen.readItem): type, quality, level, stats, durability, attributes.
 */
class Item {

    /** One attribute of an item: an effect id (GameConstants.effectNames[attrId - 1]) and its value. */
    static class Attribute {
        public byte attrId;
        public short attrValue;
        public int extra;

        Attribute(int attrId, int attrValue) {
            // Values are narrowed, so only byte-range ids and short-range values come through
            // unchanged.
            this.attrId = (byte) attrId;
            this.attrValue = (short) attrValue;
        }
    }

    /** Id of the item's definition (ItemManager.getItem). */
    public int itemId;
    /** The item's definition, looked up lazily from itemId. */
    public ItemInfo template;
    /** The item's icon, loaded lazily from the definition. */
    public Picture image;
    /** Description text built by buildDescription, drawn in the detail views. */
    public RichText description;

    public int type;
    public int quality;
    public int level;
    public int count;
    public int flags;
    public boolean locked;
    public boolean bound;
    /** Set once the server has sent the item's details (readItem). */
    public boolean loaded;

    public int attack;
    public int defense;
    public int hp;
    public int mp;
    public int speed;
    public int job;
    public int star;
    public int enhanceLevel;
    public int durability;
    public int price;
    public int subType;
    public int limitType;
    public int limitValue;
    public String text;
    public String ownerName;

    public Attribute[] attributes;
    public byte attributeCount;
    /** The immortal ("仙") attributes, sized by setExtraAttribute. */
    public Attribute[] extraAttributes;
    /** The attribute list is split into bands: base, bonus and gem attributes. */
    public int baseAttrCount;
    public int bonusAttrCount;
    public int gemAttrCount;
    /** Planted resources (BountyScreen's planting list): growth rate in percent and minutes left to harvest. */
    public byte growth;
    public int timeLeft;
    /** The look a fashion item gives its wearer (copied to Hero.fashionAppearance); no record sets it, so 0. */
    public int appearance;

    /**
     * The short overload widens to int, so both constructors store the same id.
     */
    Item(short itemId) {
        this.itemId = itemId;
    }

    Item(int itemId) {
        this.itemId = itemId;
    }

    public int getItemId() {
        return this.itemId;
    }

    public boolean isBound() {
        return this.bound;
    }

    public boolean isTradable() {
        return !this.bound;
    }

    public boolean isInfoReady() {
        return this.loaded;
    }

    public boolean hasText() {
        return this.description != null;
    }

    /** Quest items (type 18) carry no values and cannot be traded or mailed. */
    public boolean isTask() {
        return this.type == 18;
    }

    public boolean hasAttributes() {
        return this.attributeCount > 0;
    }

    /**
     * Consumables and other non-equipment types (13 and up) pile up in one bag slot. The type is
     * byte 2 of the definition record, which ItemInfo keeps in its level field.
     */
    public boolean isStackable() {
        // Example: a definition with level 15 stacks. With no definition yet, the instance type
        // decides, so type 12 does not stack.
        return this.template != null ? this.template.level >= 13 : this.type >= 13;
    }

    public boolean matchesStack(Item other) {
        // Stacks merge only with the same id and binding and while this stack is under 20; a count
        // of 19 accepts another, a count of 20 refuses.
        return other != null && other.itemId == this.itemId && other.bound == this.bound && this.isStackable() && this.count < 20;
    }

    public boolean isEmpty() {
        // A zero or negative count both mean the slot is spent.
        return this.count <= 0;
    }

    /** Item 1804 keeps the HP it has left to restore (shown as 剩余血量). */
    public boolean isHpItem() {
        return this.itemId == 1804;
    }

    public void clearAttributes() {
        this.attributeCount = 0;
        this.attributes = null;
        this.extraAttributes = null;
    }

    public void addAttribute(byte attrId, short attrValue) {
        // The array starts at 8 entries and doubles when full: the 9th attribute grows it to 16,
        // copying the first 8 across.
        if (this.attributes == null) {
            this.attributes = new Attribute[8];
        } else if (this.attributeCount == this.attributes.length) {
            Attribute[] grown = new Attribute[this.attributeCount * 2];
            System.arraycopy(this.attributes, 0, grown, 0, this.attributeCount);
            this.attributes = grown;
        }
        this.attributes[this.attributeCount++] = new Attribute(attrId, attrValue);
    }

    public void setExtraAttribute(byte count, int index, byte attrId, short attrValue) {
        // A differing count reallocates the array and drops earlier entries; with the same count,
        // entries are overwritten by index.
        if (this.extraAttributes == null || this.extraAttributes.length != count) {
            this.extraAttributes = new Attribute[count];
        }
        this.extraAttributes[index] = new Attribute(attrId, attrValue);
    }

    /** Builds the description text from the item's values and definition, wrapped to width. */
    public void buildDescription(int width) {
        String text = GameEngine.buildItemText(this);
        // When buildItemText yields null, any earlier description is kept.
        if (text != null) {
            this.description = new RichText(text, width);
        }
    }

    /** Flips the item's lock; the server is told separately. */
    public void tick() {
        this.locked = !this.locked;
    }

    /** Sets the colour for the item's quality and returns the level text put before its name. */
    public String getQualityPrefix(CanvasGraphics g) {
        // draw is called only for its side effect of setting the colour. Level 0 gives an empty
        // prefix; level 5 gives "5级".
        this.draw(g);
        return this.level > 0 ? this.level + "级" : "";
    }

    /**
     * Sets the colour the item's name is drawn in, from the RichText palette: black for plain
     * items, blue for quality 1 (蓝装), green for 2 (绿装), purple above.
     */
    public void draw(CanvasGraphics g) {
        // Quality 0 or below is black, and every quality from 3 up shares purple.
        if (this.quality <= 0) {
            g.setColor(0);
        } else if (this.quality == 1) {
            g.setColor(0x0000FF);
        } else if (this.quality == 2) {
            g.setColor(0x00B500);
        } else {
            g.setColor(0x9400D3);
        }
    }
}
