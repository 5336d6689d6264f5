/*
 * A mutable record with no behaviour of its own; whoever creates, moves or ages the text sets its
 * fields directly.
 */
package unnamed;

/**
 * A short text that rises over the world for a few frames (GameEngine's floatingTexts): kind 0 a
 * hit's damage, 1 a tip, 2 a pop-up gain. x and y are map pixels; life counts the frames left, and a
 * slot with life 0 is free.
 */
public class FloatingText {
    public int kind;
    public String text;
    public int x;
    public int y;
    public int life;
}
