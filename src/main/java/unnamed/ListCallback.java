package unnamed;

/**
 * Drawing hooks a list uses for custom content.
 */
public interface ListCallback {
   int draw2(Graphics graphics, int x, int y);

   int drawWith(Graphics graphics, int x, int y, int width);
}
