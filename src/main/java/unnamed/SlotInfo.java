/*
 * Pairs a fixed Item with a mutable flag byte and count.
 */
package unnamed;

class SlotInfo
{

    SlotInfo(Item item)
    {
        this.item = item;
    }

    public byte flag;
    public short count;
    final Item item;
}
