/*
 * Holds per-slot fields. The constructor sets only id, and the other fields stay zero or null
 * until something assigns them.
 */
package unnamed;

class Slot {
    public int count;

    public int index;
    
    public byte flag;
    public Item owner;

    public Hero icon;

    public int id;
    
    Slot(int i){
        this.id = i;
        
    }
}
