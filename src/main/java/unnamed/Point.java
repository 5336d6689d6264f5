/*
 * Holds an x, y pair, narrowing the int constructor arguments to short.
 */
package unnamed;

class Point {
    public short posX;
    public short posY;

    Point(int nX, int nY) {
        this.posX = (short) nX;
        this.posY = (short) nY;
    }
}
