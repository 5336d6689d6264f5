package unnamed;

/**
 * Per-NPC record of a score, an active flag, a maximum level and five paired start/end values,
 * addressed with 1-based indices.
 */
class NpcData {
    private boolean active;
    private short maxLevel;

    public boolean isReady() {
        return true;
    }

    public void setScore(int score) {
        // The score is truncated to a short, so values outside the short range wrap.
        this.score = (short) score;
    }

    public void setActive(int i) {
        active = i == 1;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Sums end minus start over all five slots, e.g. starts {1,2,0,0,0} and ends {4,2,0,0,0} give
     * 3.
     */
    public int getTotalDelta() {
        int amount = 0;
        for (int i = 0; i < 5; i++) {
            amount += endValues[i] - startValues[i];
        }
        return amount;
    }

    public void setStartValue(int i, int v) {
        // Index i runs from 1 to 5: setStartValue(1, v) writes startValues[0].
        startValues[i - 1] = (short) v;
    }

    public int getStartValue(int i) {
        return startValues[i - 1];
    }

    public void setEndValue(int i, int v) {
        endValues[i - 1] = (short) v;
    }

    public int getEndValue(int i) {
        return endValues[i - 1];
    }

    private short[] startValues = new short[5];
    private short[] endValues = new short[5];
    private short score;

    public NpcData(int maxLevel) {
        this.maxLevel = (short) maxLevel;
    }

    public int getScore() {
        return score;
    }
}
