/*
 * Parses a forge option tree recursively from a packet. Each child gets the label read just before
 * it, so a parent can list its options by label. Leaves have no options array, and an empty
 * follow-up string is stored as null so isEmpty can test it.
 */
package unnamed;

/**
 * One level of a ForgeRecipe option tree: a title and footer text, the label it is listed
 * under in its parent, its options (null for a leaf), the follow-up text a leaf shows, and the
 * callback id a leaf sends back when needsCallback is 1.
 */
class MenuNode {
    public String title;
    public String footer;
    public String label;
    public String followUp;
    public byte needsCallback;
    public int callbackId;
    public MenuNode[] options;

    /** True when the node has no follow-up text to show in place of its options. */
    public boolean isEmpty() {
        return this.followUp == null;
    }

    /**
     * Reads a node and, depth first, its options: title, footer, follow-up (an empty string for
     * none), needsCallback byte, callbackId int, option count byte, then per option its label
     * followed by the option's own node.
     */
    static MenuNode read(PacketReader reader) {
        // Example: a root with two leaves reads title, footer, follow-up, flag, id and count 2,
        // then label A followed by leaf A's fields, then label B followed by leaf B's fields.
        MenuNode node = new MenuNode();
        node.title = reader.readString();
        node.footer = reader.readString();
        node.followUp = reader.readString();
        if (node.followUp != null && node.followUp.length() == 0) {
            node.followUp = null;
        }
        node.needsCallback = reader.readByte();
        node.callbackId = reader.readInt();
        // The count is a signed byte, so zero or a negative value leaves options null.
        int count = reader.readByte();
        if (count > 0) {
            node.options = new MenuNode[count];
            for (int i = 0; i < count; i++) {
                String label = reader.readString();
                // The child is read first and labelled afterwards, because read creates the node.
                node.options[i] = read(reader);
                node.options[i].label = label;
            }
        }
        return node;
    }
}
