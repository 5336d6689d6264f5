/*
 * A bare four-int record; what the fields mean depends on whether TileMap or PathGraph filled it.
 */
package unnamed;

/**
 * A marked point on a map. In TileMap's map infos kind and level are the tile X and Y and posY
 * the map the point leads to; in PathGraph's links posX and posY are the two linked maps and kind
 * and level the tile of the exit.
 */
class FrameData
{
    int kind;
    int level;
    int posX;
    int posY;
}
