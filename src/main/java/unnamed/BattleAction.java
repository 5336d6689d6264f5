package unnamed;

/**
 * Plain data holder for one battle setup; its array fields have no length checks here.
 */
class BattleAction {
    byte sideCount;
    byte difficulty;
    byte gridSize;
    byte layout;
    byte[] tileIds;
    byte[] tileFlags;
    int[] tileScores;
    int count;
    short timeLimit;
    byte[] spawnIds;
    int[] xPositions;
    int[] yPositions;
    byte[] rowTypes;
    byte kind;
    byte bossIndex;
    String title;
    BattleUnit[] entities;
    byte fillMode;
    byte colorIndex;
}
