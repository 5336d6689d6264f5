/*
 * Holds a named group of item entries, created with an id and a looping flag; the entry array is
 * allocated on the first add and holds at most 100 entries.
 */
package unnamed;

class SpriteGroup {
    public int id;
    public String name;
    public boolean looping;
    public boolean flipped;
    public boolean visible;
    public ItemList[] entries;
    public int entryCount;
    public int cursor;
    public int total;

    SpriteGroup(int id, String name, boolean looping) {
        this.cursor = 0;
        this.id = id;
        this.name = name;
        this.looping = looping;
    }

    /**
     * Adds past the hundredth entry are ignored, and isFull lets callers check first. The int
     * arguments are narrowed to bytes, so 300 is stored as 44. Note the parameter order: locked
     * comes before bound.
     */
    public void addEntry(String name, int rarity, int category, int quality, int tier, boolean locked, boolean bound) {
        if (this.entries == null) {
            this.entries = new ItemList[100];
            this.entryCount = 0;
        }

        if (this.entryCount < 100) {
            ItemList entry = new ItemList();
            entry.name = name;
            entry.rarity = (byte) rarity;
            entry.category = (byte) category;
            entry.quality = (byte) quality;
            entry.tier = (byte) tier;
            entry.isBound = bound;
            entry.isLocked = locked;
            this.entries[this.entryCount] = entry;
            ++this.entryCount;
        }
    }

    public boolean isFull() {
        return this.entryCount >= 100;
    }
}
