/*
 * Screen element that draws one text string, either as a single line in a stored colour or wrapped
 * over several lines.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TextElement implements Element {
    int x, y, align, duration, extraX, extraY;
    String text;

    boolean hasExtra;

    @Override
    public void draw(CanvasGraphics graphics) {
        if (hasExtra) {
            // The wrapped path also uses duration as the colour, with extraX as the wrap width and
            // extraY as the line height.
            Tools.drawWrappedLines(graphics, text, x, y, extraX, duration, extraY);
        } else {
            graphics.setColor(duration);
            graphics.drawString(text, x, y, 20);
        }
    }

    @Override
    public void init(SpriteLoader context) {

    }

    @Override
    public void read(DataInputStream dataInputStream) throws IOException {
        // MainCanvas offsets are added at read time, so offsets that change afterwards do not move
        // this text.
        x = dataInputStream.readShort() + MainCanvas.offsetX;
        y = dataInputStream.readShort() + MainCanvas.offsetY;
        align = dataInputStream.readShort();
        duration = dataInputStream.readInt();
        text = dataInputStream.readUTF();
        // hasExtra must be set before read: it decides whether two more shorts are consumed, and a
        // mismatch misaligns every later element in the stream.
        if (hasExtra) {
            extraX = dataInputStream.readShort();
            extraY = dataInputStream.readShort();
        }
    }
}
