/*
 * Drawing callbacks a dialog list can call; each returns an int.
 */
package unnamed;

public interface ListCallback {
   int draw2(CanvasGraphics graphics, int x, int y);

   int drawWith(CanvasGraphics graphics, int x, int y, int width);
}
