/*
 * Contract for screen elements loaded from a binary stream: read their fields, then init against a
 * SpriteLoader, then draw.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public interface Element {

    public abstract void read(DataInputStream dataInputStream) throws IOException;

    public abstract void draw(CanvasGraphics g);

    public abstract void init(SpriteLoader context);
}
