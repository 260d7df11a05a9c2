/*
 * Finds the strongest tandem repeat in a byte sequence by trying every unit length from 1 up to a
 * maximum. For each unit length, the private findRepeat scans for the longest run of positions
 * whose byte equals the byte one unit further on. The public findRepeat keeps the best unit length
 * and packages it as a Repeat holding the unit bytes, the copy count and the start.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.math.misc.DoubleInt;

import java.util.Arrays;

public final class RepeatFinder {
    public static class Repeat {
        private final byte[] sequence;
        private final int count;
        private final int startPos;

        private Repeat(byte[] sequence, int count, int startPos) {
            this.sequence = sequence;
            this.count = count;
            this.startPos = startPos;
        }

        public int repeatUnitSize() {
            return sequence.length;
        }

        /**
         * Copy count times unit length; the count is already rounded down, so endPos can fall
         * before the end of the matched stretch.
         */
        public int repeatSize() {
            return sequence.length * count;
        }

        public int startPos() {
            return startPos;
        }

        public int endPos() {
            return startPos + repeatSize();
        }

        /**
         * Returns the stored array itself, which findRepeat copied out of the input.
         */
        public byte[] sequence() {
            return sequence;
        }

        @Override
        public String toString() {
            return "Repeat [repeatUnitSize()=" + repeatUnitSize() + ", repeatSize()=" + repeatSize() + ", startPos()=" + startPos() + ", endPos()=" + endPos() + "]";
        }        
    }

    public static Repeat findRepeat(byte[] seq, int maxRepeatLength) {
        DoubleInt bestPositions = null;
        int bestOffset = 0;
        int bestLength = 0;
        int bestRepeatCount = 0;
        int bestStartPos = 0;
        for (int i = 1; i <= maxRepeatLength; i++) {
            DoubleInt pos = findRepeat(i, seq);
            if (pos != null) {
                int length = pos.n2 - pos.n1;
                int repeatCount = (length) / i;
                int startPos = pos.n1;
                // A unit length wins if it gives more copies or a longer run than the best so far,
                // so a later, longer unit can replace a shorter one that had more copies; on a
                // full tie the smaller unit stays.
                if (repeatCount > bestRepeatCount || (length) > bestLength) {
                    bestPositions = pos;
                    bestRepeatCount = repeatCount;
                    bestOffset = i;
                    bestLength = length;
                    bestStartPos = startPos;
                }
            }
        }
        if (bestPositions == null) {
            return null;
        }
        byte[] sequence = Arrays.copyOfRange(seq, bestPositions.n1, bestPositions.n1 + bestOffset);
        return new Repeat(sequence, bestRepeatCount, bestStartPos);
    }

    /**
     * Returns [start, start + run) for the longest run of indices where seq[index] equals
     * seq[index + offset], or null when no index matches. For "ACACAC" with offset 2, indices 0..3
     * all match, giving (0, 4), which the caller turns into unit "AC" with 4 / 2 = 2 copies
     * starting at 0.
     */
    private static DoubleInt findRepeat(int offset, byte[] seq) {
        int start = 0;
        int length = 0;
        int startMax = -1;
        int lengthMax = -1;
        boolean matching = false;
        int n = seq.length - offset;
        for (int index = 0; index < n; index++) {
            if (seq[index] == seq[index + offset]) {
                if (matching) {
                    length++;
                } else {
                    matching = true;
                    length = 1;
                    start = index;
                }
            } else if (matching) {
                if (length > lengthMax) {
                    lengthMax = length;
                    startMax = start;
                }
                matching = false;
            }
        }
        if (matching && length > lengthMax) {
            lengthMax = length;
            startMax = start;
        }
        return lengthMax == -1 ? null : new DoubleInt(startMax, startMax + lengthMax);
    }
}
