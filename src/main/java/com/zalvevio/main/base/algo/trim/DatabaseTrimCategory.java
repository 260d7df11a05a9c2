package com.zalvevio.main.base.algo.trim;

/**
 * How strong a vector hit must be before {@link DatabaseTrimmer} trims it: a weak limit trims on
 * every hit, a strong one only on the best hits.
 */
public enum DatabaseTrimCategory {

    WEAK(DatabaseTrimmer.CATEGORY_WEAK),
    MODERATE(DatabaseTrimmer.CATEGORY_MODERATE),
    STRONG(DatabaseTrimmer.CATEGORY_STRONG);

    private final int score;

    private DatabaseTrimCategory(int score) {
        this.score = score;
    }

    /**
     * @return the category limit that {@link DatabaseTrimmer} compares hit categories against.
     */
    public int getScore() {
        return score;
    }

    @Override
    public String toString() {
        return DatabaseTrimmer.getCategoryNames()[score];
    }
}
