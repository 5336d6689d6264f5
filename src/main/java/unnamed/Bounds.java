/*
 * Holds a rectangle as short offsets and int sizes.
 */
package unnamed;

class Bounds
{
    short offsetX;
    short offsetY;
    int sizeX;
    int sizeY;
}
