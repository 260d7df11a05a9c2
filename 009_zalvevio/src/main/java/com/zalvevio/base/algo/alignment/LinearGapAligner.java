/*
 * Charges every gap step the same fixed gapScore wherever it falls, while diagonal steps add
 * nothing beyond the matrix score.
 */
package com.zalvevio.base.algo.alignment;

public class LinearGapAligner extends AbstractGapAligner {

    private int gapScore;

    public LinearGapAligner(AlignmentMatrix m, int gapScore) {
        super(m);
        this.gapScore = gapScore;
    }

    @Override
    protected int getGapScore(int row, int column, int state) {
        return state == 0 ? 0 : gapScore;
    }

}
