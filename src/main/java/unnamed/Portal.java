/*
 * Plain data: a portal's id and the tile where it stands.
 */
package unnamed;

/**
 * A portal object standing on a map tile; walking onto its tile enters it by id.
 */
class Portal
{
    int id;
    int tileX;
    int tileY;
}
