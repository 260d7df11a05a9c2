package com.zalvevio.api.free.datatypes.bioinformatics.dotplot;

/**
 * A DotPlotcalculator that when given two sequences returns a dot plot that:
 * <ul>
 * <li> Has dimension (length(s) ,length(r)
 * <li> Has score values (x,y) properly scaled score of the sub sequences s' and
 * r'.
 * <li> Here s' is of length k, and begins at x and consists of the first k
 * residues of s[x,n-1] and the same for r'.
 * <li> The similarity is the sum of the pairwise score values of the residues
 * in s' and r'
 * </ul>
 * <p>
 * This pattern is implemented using an abstract rather than an object (since the
 * implementing classes will often want to perform additional tasks in their
 * constructors).
 *
 */
public abstract class MovingAverageStringDotPlotCalculator implements DotPlotCalculator {

    private final String horizontalString;
    private final String verticalString;
    private final int windowLength;
    private final String horizontalName;
    private final String verticalName;

    public MovingAverageStringDotPlotCalculator(
            final String horizontalString,
            final String verticalString,
            final int windowLength,
            final String horizontalName,
            final String verticalName) {

        this.horizontalString = horizontalString;
        this.verticalString = verticalString;
        this.windowLength = windowLength;
        this.horizontalName = horizontalName;
        this.verticalName = verticalName;
    }

    @Override
    public int getMinimumLimit() {
        return 0;
    } // minimum score is 0 ...

    @Override
    public int getMaximumLimit() {
        // This default assumes each residue pair scores 0 or 1. Subclasses with other per-pair
        // scores must override both limits.
        return windowLength;
    } // maximum score is windowlength * 1 ...

    @Override
    public final Object getHorizontalObject() {
        return horizontalString;
    }

    @Override
    public final Object getVerticalObject() {
        return verticalString;
    }

    @Override
    public final String getHorizontalName() {
        return horizontalName;
    }

    @Override
    public final String getVerticalName() {
        return verticalName;
    }

    @Override
    public final int getWidth() {
        return horizontalString.length();
    }

    public final int getWindowlength() {
        return windowLength;
    }

    @Override
    public final int getHeight() {
        return verticalString.length();
    }

    @Override
    public final int getDataWidth() {
        // Number of full windows along the horizontal string. For example, a length of 10 with a
        // window of 3 gives 8 windows, starting at 0..7.
        return horizontalString.length() - windowLength + 1;
    }

    @Override
    public final int getDataHeight() {
        return verticalString.length() - windowLength + 1;
    }

    @Override
    public final int getScore(final int x, final int y) {
        int score = 0;
        for (int i = 0; i < windowLength; i++) {
            // Precondition: x and y are at most their data width or height minus 1, otherwise
            // charAt throws.
            score += getScore(horizontalString.charAt(x + i), verticalString.charAt(y + i));
        }
        return score;
    }

    @Override
    public final int propagateScore(final int lastScore, final int x, final int y) {
        // subtract last value in left column
        int result = lastScore;
        // The window at (x,y) shares all but one pair with the window at (x-1,y-1). Drop pair
        // (x-1,y-1) and add pair (x+k-1,y+k-1), so each step costs two lookups instead of k.
        // Requires x and y to be at least 1.
        result -= getScore(horizontalString.charAt(x - 1), verticalString.charAt(y - 1));
        // add the first value in the right column
        result += getScore(horizontalString.charAt(x + windowLength - 1), verticalString.charAt(y + windowLength - 1));
        return result;
    }

    protected abstract int getScore(final char c1, final char c2);

}
