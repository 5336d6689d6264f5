/*
 * Reads a slot element's four shorts from the widget stream, shifting the position by the canvas
 * offset, and leaves drawing to a SlotDrawer supplied later. init does nothing. setHandler must be
 * called before draw, because draw calls the handler directly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Widget element (InfoWidget type 0) whose content the screen draws itself: draw hands the slot
 * id and box to the SlotDrawer the widget was loaded with.
 */
public class LevelSprite implements Element {
    int slotId;
    short x;
    short y;
    // width of the slot's box or the anchor of what the handler draws there, per slot
    short extra;
    SlotDrawer handler;

    public void setHandler(SlotDrawer handler) {
        this.handler = handler;
    }

    @Override
    public void draw(CanvasGraphics g) {
        // x and y already include the canvas offset added in read, so the handler receives shifted
        // coordinates.
        handler.draw(g, slotId, x, y, extra);
    }

    @Override
    public void init(SpriteLoader context) {
    }

    @Override
    public void read(DataInputStream dataInputStream) throws IOException {
        // short slot id, short x, short y, short width/anchor; the position is moved by the
        // canvas offset like the other positioned elements.
        slotId = dataInputStream.readShort();
        x = (short) (dataInputStream.readShort() + MainCanvas.offsetX);
        y = (short) (dataInputStream.readShort() + MainCanvas.offsetY);
        extra = dataInputStream.readShort();
    }
}
