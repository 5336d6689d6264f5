package unnamed;

/**
 * Plain data holder for one battle action: the actor, its kind, and per target (tileIds) the
 * hit point change (tileScores) and status bits (tileFlags); its array fields have no length
 * checks here.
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
    byte actorId;
    int mpCost;
}
