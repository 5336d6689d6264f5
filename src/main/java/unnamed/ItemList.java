/*
 * Growable array of TextTag entries that starts at ten slots and grows by ten whenever it is full,
 * with count holding how many entries are in use.
 */
package unnamed;

public class ItemList
{

    public ItemList()
    {
        dirty = false;
    }

    public void addItem(TextTag menuitem)
    {
        // Storage is allocated on the first add, not in the constructor.
        if(items == null)
        {
            items = new TextTag[10];
            count = 0;
            capacity = 10;
        }
        // When full, entries are copied into an array ten larger. For example, the 11th add grows
        // capacity from 10 to 20.
        if(count == capacity)
        {
            TextTag menuitems[] = items;
            items = null;
            items = new TextTag[capacity + 10];
            capacity += 10;
            for(int i = 0; i < count; i++)
                items[i] = menuitems[i];

        }
        items[count++] = menuitem;
    }

    String name;
    byte rarity;
    byte category;
    byte quality;
    byte tier;
    boolean isBound;
    boolean isLocked;
    public TextTag items[];
    public int count;
    private int capacity;
    public boolean dirty;
}
