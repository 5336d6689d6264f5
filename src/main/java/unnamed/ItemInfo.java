/*
 * Plain holder for an item's id, name, description, position, level and flags; both constructors
 * start it hidden, and only the second sets the id.
 */
package unnamed;

public class ItemInfo {
    public byte level;
    public short posX;
    public short posY;
    public boolean enabled;
    public String name;
    public String description;
    public boolean locked = false;
    public boolean visible;
    public short id;

    public ItemInfo() {
        this.visible = false;
    }

    public ItemInfo(int itemId) {
        this.id = (short) itemId;
        this.visible = false;
    }

    public boolean isVisible() {
        return this.visible;
    }
}
