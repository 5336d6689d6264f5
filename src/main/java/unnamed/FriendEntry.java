/*
 * Plain record shared by all player and guild lists. Fields that a list does not use keep their
 * defaults of 0 or null.
 */
package unnamed;

/**
 * One entry of the game's player lists: friends, guild members and guilds, nearby players,
 * the hot list, the arena and bounty lists. Each list fills the fields it shows.
 */
class FriendEntry {
    /** Id of the player, member or guild the entry stands for. */
    public int id;
    public String name;
    public int level;
    public int status;
    public int value;
    public int kind;
    public int reward;
    public int location;
    public int cost;
    public int role;
    public int element;
    public int timeLeft;
    public String title;
    public int amount;
    public int earth;
    public int friendship;
    public String text;
    public int extra;
    public int claimed;
    public int power;
    public int grade;
    public int titleId;
    public int contribution;
    public int flags;

    FriendEntry() {
    }

    /**
     * Shortcut for lists that only carry an id and a name.
     */
    FriendEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
