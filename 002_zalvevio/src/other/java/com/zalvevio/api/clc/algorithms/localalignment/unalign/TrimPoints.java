package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;

/**
 * Indicate start- and end-points in a local alignment
 * for trimming the sequences.
 */
public final class TrimPoints {
    /**
     * Immutable shared instance with both trims zero.
     */
    private static final TrimPoints NO_TRIM = new TrimPoints(0, 0);

    /**
     * Both counts are local-alignment columns, trimmed from the 5' and 3' ends.
     */
    private final int fivePrimeAlign;
    private final int threePrimeAlign;

    /**
     * Values are not checked here; BasicLocalAlignmentTrimmer rejects trims that leave no column.
     */
    public TrimPoints(int fivePrimeAlign, int threePrimeAlign) {
        this.fivePrimeAlign = fivePrimeAlign;
        this.threePrimeAlign = threePrimeAlign;
    }

    /**
     * Check if some sort of trimming is needed
     *
     * @return If there's no trimming to do
     */
    public boolean nothingToTrim() {
        return fivePrimeAlign == 0 && threePrimeAlign == 0;
    }

    /**
     * Returns a trim points for an alignment where no trimming is to occur
     *
     * @return Trim points
     */
    public static TrimPoints noTrim() {
        return NO_TRIM;
    }

    /*
     * Move the cursor to be used for trim-points calculations
     * Do this by:
     * - instantiate 5'-trim as enough bases to move the cursor
     *   to startMainPos
     * - instantiate 3'-trim as enough bases to move the cursor
     *   away from the endMainPos
     */

    /**
     * Instantiate a trim points given the specified main positions.
     * They must adhere to:
     * 0 <= startMainPos < endMainPos <= main.getLength()
     *
     * @param startMainPos Main position from which trim points are to start
     * @param endMainPos Main position from which trim points are to end
     * @return Trim points
     */
    public static TrimPoints fromMainPos(LocalCursor cursor, int startMainPos, int endMainPos) {
        // Moves the cursor, so callers cannot rely on its position afterwards.
        int startAlignPos;

        // Starting exactly at the cursor's main start means no 5' trim.
        if (startMainPos == cursor.mainStart())
            startAlignPos = 0;
        else {
            if (cursor.mainEnd() <= startMainPos)
                throw new IllegalArgumentException("The startMainPos is after the cursor's main end");
            // Stops on the last main position to cut and trims every column up to and including
            // it: if that is column 4, five columns are trimmed.
            cursor.moveToMain(startMainPos-1);
            startAlignPos = cursor.localAlignmentPosition()+1;
        }

        int endAlignPos;
        if (endMainPos == cursor.mainEnd())
            endAlignPos = 0;
        else {
            if (endMainPos <= cursor.mainStart())
                throw new IllegalArgumentException("The endMainPos is not after the cursor's main start");
            cursor.moveToMain(endMainPos);
            // The column at endMainPos and all later ones are trimmed: length 100 with that column
            // at 80 trims 20.
            endAlignPos = cursor.length()-cursor.localAlignmentPosition();
        }

        return new TrimPoints(startAlignPos, endAlignPos);
    }

    /**
     * Instantiate a trim points given the specified match positions.
     * They must adhere to:
     * 0 <= startMatchPos < endMatchPos <= match.getLength()
     *
     * @param startMatchPos Match position from which trim points are to start
     * @param endMatchPos Match position from which trim points are to end
     * @return Trim points
     */
    public static TrimPoints fromMatchPos(LocalCursor cursor, int startMatchPos, int endMatchPos) {
        int startAlignPos;

        if (startMatchPos == cursor.matchStart())
            startAlignPos = 0;
        else {
            if (cursor.matchEnd() <= startMatchPos)
                throw new IllegalArgumentException("The startMatchPos is after the cursor's match end");
            // Same scheme as fromMainPos on match coordinates: every column up to and including
            // startMatchPos - 1 is trimmed.
            cursor.moveToMatch(startMatchPos - 1);
            startAlignPos = cursor.localAlignmentPosition()+1;
        }

        int endAlignPos;
        if (endMatchPos == cursor.matchEnd())
            endAlignPos = 0;
        else {
            if (endMatchPos <= cursor.matchStart())
                throw new IllegalArgumentException("The endMatchPos is not after the cursor's match start");
            cursor.moveToMatch(endMatchPos);
            // Trims the column at endMatchPos and all later ones, as in fromMainPos.
            endAlignPos = cursor.length() - cursor.localAlignmentPosition();
        }

        return new TrimPoints(startAlignPos, endAlignPos);
    }


    /**
     * Get the 5'-end trim point
     * @return 5'-end trim point
     */
    public int getFivePrimeTrim() {
        return fivePrimeAlign;
    }

    /**
     * Get the 3'-end trim point
     * @return 3'-end trim point
     */
    public int getThreePrimeTrim() {
        return threePrimeAlign;
    }

    @Override
    public String toString() {
        return "TrimPoints [fivePrimeAlign=" + fivePrimeAlign + ", threePrimeAlign=" + threePrimeAlign + "]";
    }
}
