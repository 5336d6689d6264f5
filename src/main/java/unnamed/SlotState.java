/*
 * Holds a sprite and three byte flags for one slot of a TileMap.
 */
package unnamed;

class SlotState {
    Animation sprite;
    byte flagA;
    byte flagB;
    byte flagC;
    final TileMap owner;

    SlotState(TileMap map) {
        this.owner = map;
    }
}
