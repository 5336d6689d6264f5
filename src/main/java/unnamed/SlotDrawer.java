/*
 * Declares one callback that draws a slot by id at three short coordinates.
 */
package unnamed;

public interface SlotDrawer {
    void draw(CanvasGraphics g, int slotId, short x, short y, short z);
}
