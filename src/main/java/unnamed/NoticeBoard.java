/*
 * Keeps the latest notices in two parallel fixed arrays, with a count of how many are filled and a
 * visibility flag.
 */
package unnamed;

/**
 * The system notices the server posts (GameEngine.postNotice): kept newest last, at most
 * MAX_NOTICES of them, and shown or hidden as a whole.
 */
class NoticeBoard {
    private static final int MAX_NOTICES = 20;

    private final int[] kinds = new int[MAX_NOTICES];
    private final String[] texts = new String[MAX_NOTICES];
    private int count;
    private boolean visible;

    public void add(int kind, String text) {
        // When full, the oldest notice is shifted out: with 20 stored, entries 1 to 19 move to 0
        // to 18 and the new one goes to 19.
        if (this.count == MAX_NOTICES) {
            System.arraycopy(this.kinds, 1, this.kinds, 0, MAX_NOTICES - 1);
            System.arraycopy(this.texts, 1, this.texts, 0, MAX_NOTICES - 1);
            this.count--;
        }
        this.kinds[this.count] = kind;
        this.texts[this.count] = text;
        this.count++;
    }

    public void show() {
        this.visible = true;
    }

    public void hide() {
        this.visible = false;
    }
}
