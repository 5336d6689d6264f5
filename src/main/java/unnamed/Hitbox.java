/*
 * Describes a coloured line read from a stream as four shorts for the two end points and an int
 * colour. MainCanvas offsets are added at read time, so draw strokes the line as stored; init does
 * nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Hitbox implements Element {
    int left;
    int top;
    int right;
    int bottom;
    int value;

    @Override
    public void draw(CanvasGraphics g) {
        g.setColor(this.value);
        g.drawLine(this.left, this.top, this.right, this.bottom);
    }

    @Override
    public void init(SpriteLoader pix) {
    }

    @Override
    public void read(DataInputStream ds) throws IOException {
        this.left = ds.readShort() + MainCanvas.offsetX;
        this.top = ds.readShort() + MainCanvas.offsetY;
        this.right = ds.readShort() + MainCanvas.offsetX;
        this.bottom = ds.readShort() + MainCanvas.offsetY;
        this.value = ds.readInt();
    }
}
