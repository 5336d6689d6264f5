/*
 * Holds one forge option tree. read parses the whole tree and resets node to the root, so
 * navigation always restarts with a fresh recipe.
 */
package unnamed;

/**
 * The option tree of one forge (仙器制作) conversation, sent by the server in reply code 37:
 * base is the tree's root, node the level the player is at (BountyScreen.selectEntry moves it
 * down one option).
 */
class ForgeRecipe {
    public MenuNode base;
    public MenuNode node;

    ForgeRecipe() {
    }

    public void read(PacketReader reader) {
        this.base = MenuNode.read(reader);
        this.node = this.base;
    }
}
