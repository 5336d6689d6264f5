/*
 * A path-graph cell with up to four neighbour links. addChild fills the children in order and
 * counts them; a fifth call overflows the four-slot array.
 */
package unnamed;

/**
 * Node of TileMap's path graph: one walkable cell linked to at most its four neighbours
 * (left, right, up, down). flags 1 marks a map info point, which findPath uses only as an end.
 */
class QuadNode
{

    QuadNode(TileMap tilemap, int x, int y)
    {
        map = tilemap;
        cellX = x;
        cellY = y;
        children = new QuadNode[4];
    }

    void addChild(QuadNode quadnode)
    {
        children[childCount++] = quadnode;
    }

    QuadNode children[];
    final TileMap map;
    QuadNode parent;
    int childCount;
    int cellX;
    int cellY;
    int flags;
}
