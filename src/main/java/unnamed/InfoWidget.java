/*
 * Loads a screen layout of Elements from an asset and draws it. The stream holds a short count,
 * then for each element a type byte followed by that element's own data, which the matching
 * Element class reads itself before init is called.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InfoWidget {
    public Element[] elements;

    public InfoWidget(SlotDrawer gameHandler, SpriteLoader context, String assetPath) {
        load(assetPath, context, gameHandler);
    }

    public void load(String assetPath, SpriteLoader context, SlotDrawer gameHandler) {
        try {
            // If the asset cannot be opened, elements is left unassigned.
            InputStream inputStream = Tools.openVipAsset(assetPath);
            if (inputStream != null) {
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                int count = dataInputStream.readShort();
                elements = new Element[count];

                for (int i = 0; i < count; ++i) {
                    switch (dataInputStream.readByte()) {
                        case 0:
                            // LevelSprite gets its handler before read and init run on it.
                            elements[i] = new LevelSprite();
                            ((LevelSprite) elements[i]).setHandler(gameHandler);
                            break;
                        case 1:
                            elements[i] = new RectElement();
                            break;
                        case 2:
                            elements[i] = new Hitbox();
                            break;
                        case 3:
                            elements[i] = new TextElement();
                            break;
                        case 4:
                            elements[i] = new ImageElement();
                            break;
                    }
                    elements[i].read(dataInputStream);
                    elements[i].init(context);
                }

                dataInputStream.close();
            }
        } catch (IOException e) {
            // An IOException part way through leaves the earlier entries of elements already built
            // and initialised.
            e.printStackTrace();
        }
    }

    public void draw(CanvasGraphics graphics) {
        int loop = elements.length;
        for (int i = 0; i < loop; ++i) {
            // The clip is reset to the full screen before each element, so a clip set by one
            // element does not affect the next.
            graphics.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            elements[i].draw(graphics);
        }
    }
}
