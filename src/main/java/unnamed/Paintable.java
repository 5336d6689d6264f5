/*
 * Declares one method that draws something at an x, y position.
 */
package unnamed;

public interface Paintable {
    void draw(CanvasGraphics canvasGraphics, int x, int y);
}
