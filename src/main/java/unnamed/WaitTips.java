/*
 * Holds the loading tip table as four rows, all pointing to the same GameConstants.tipMessages
 * array, so a change made through any one row shows in all four.
 */
package unnamed;

/**
 * Wait tips shown while loading (MainCanvas.randomizeWaitTip picks from lines[1..3] three times out
 * of four). The first commit holds no tip lines of its own for these rows, so each row is the
 * game's one tip list, GameConstants.tipMessages.
 */
public class WaitTips {

    public static String[][] lines = {GameConstants.tipMessages, GameConstants.tipMessages,
            GameConstants.tipMessages, GameConstants.tipMessages};
}
