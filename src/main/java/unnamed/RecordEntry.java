/*
 * Mutable record of an id, type, flag, level, Hero and Item.
 */
package unnamed;

class RecordEntry {

    public int id;
    public byte type;
    public byte flag;
    public short level;
    public Hero info;
    public Item owner;
}
