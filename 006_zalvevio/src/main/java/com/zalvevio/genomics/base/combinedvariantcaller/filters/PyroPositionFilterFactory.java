/*
 * Finds, over three rounds, reads whose gap or extra symbol at a column sits next to a run of that
 * same symbol in the read, and in filterInfo rewrites their symbols to the column's reference
 * symbol. All column filters of one factory share globalLastFilter, which links each filter to the
 * one that last handled the same read, so each column sees the previous column for that read.
 * basicAlignmentStart clears that link. Round 0 passes each read's match state back to the
 * previous column. Round 1 counts matches and such candidates among reads with matching
 * neighbours, and round 2 marks the reads to rewrite.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.PositionFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.RegionPositionFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.StatePositionFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.StatePositionFilterFactory;

import org.eclipse.collections.impl.list.mutable.primitive.BooleanArrayList;

public class PyroPositionFilterFactory implements StatePositionFilterFactory, RegionPositionFilterFactory {
    /**
     * Length of the run of identical read symbols needed on one side of the position.
     */
    private final int minLength;
    /**
     * Least fraction of matches among flanked matches plus candidates for a candidate to be
     * rewritten.
     */
    private final double minFrequency;
    /**
     * Filter that handled the current read at the preceding column; null after each basic
     * alignment start.
     */
    private PyroPositionFilter globalLastFilter;

    public PyroPositionFilterFactory(int minLength, double minFrequency) {
        this.minLength = minLength;
        this.minFrequency = minFrequency;
    }

    @Override
    public PositionFilterFactory createCopy() {
        return new PyroPositionFilterFactory(minLength, minFrequency);
    }

    @Override
    public int getRoundCount() {
        return 3;
    }

    @Override
    public StatePositionFilter createPositionFilter() {
        return new PyroPositionFilter();
    }

    private class PyroPositionFilter implements StatePositionFilter {
        private byte mainSymbol;

        private boolean isMatch;
        /**
         * True when both the read and the column are gaps; such columns are skipped when looking
         * at neighbours.
         */
        private boolean isRefDel;
        private PyroPositionFilter lastFilter;

        /**
         * Per read, by arrival order, whether the next column that is not gap-gap matched; filled
         * in round 0 by that following column.
         */
        private BooleanArrayList nextIsMatch = new BooleanArrayList();
        /**
         * Round 2 decision per read, read back in the same order by filterInfo.
         */
        private BooleanArrayList adjustPosition = new BooleanArrayList();
        private int alignmentIndex;

        private int matchCount;
        private int couldBeMatchCount;

        public PyroPositionFilter() {

        }

        @Override
        public void init(int position, int subPosition, int maxInsert, byte mainSymbol) {
            this.mainSymbol = mainSymbol;
            this.alignmentIndex = 0;
            this.nextIsMatch = new BooleanArrayList();
            this.adjustPosition = new BooleanArrayList();
            this.matchCount = 0;
            this.couldBeMatchCount = 0;
        }

        private boolean getLastIsMatch() {
            PyroPositionFilter f = lastFilter;
            // Skips gap-gap columns so the nearest other column decides; having no earlier column
            // counts as a mismatch.
            while (f != null && f.isRefDel)
                f = f.lastFilter;

            if (f != null) {
                return f.isMatch;
            }
            return false;
        }

        private boolean getNextIsMatch() {
            if (nextIsMatch.size() > alignmentIndex)
                return nextIsMatch.get(alignmentIndex);
            return false;
        }

        private void setNextIsMatch(boolean isMatch) {
            // alignmentIndex has already moved past this read, so padding to alignmentIndex - 1
            // with false puts the value in this read's slot.
            while (nextIsMatch.size() < alignmentIndex - 1)
                nextIsMatch.add(false);
            nextIsMatch.add(isMatch);
            // A gap-gap column forwards the value back, so the column before the run also learns
            // it.
            if (isRefDel && lastFilter != null)
                lastFilter.setNextIsMatch(isMatch);
        }

        /**
         * Only a read gap at a symbol column or a read symbol at a gap column qualifies; that
         * symbol must then repeat minLength times just before or just after the read position,
         * e.g. with minLength 3 and the symbol at pos-1 to pos-3 the first loop ends at i = 4 and
         * returns true.
         */
        private boolean couldBeMatch(PositionInfo info) {
            byte alt2 = info.getAlternativeSymbol2();
            // check for conflicts in the symbol
            if (mainSymbol != -1 && alt2 != -1 && mainSymbol != alt2)
                return false;
            if (mainSymbol == -1 && alt2 == -1)
                return false;

            byte[] symbols = info.getReadSymbols();
            int pos = info.getReadPosition();
            byte origSymbol = mainSymbol != -1 ? mainSymbol : alt2;
            byte symbol = info.getReadOrientedSymbol(origSymbol);
            if (info.isReverse()) {
                // Mirrors the position within the segment for reverse reads, one less when the
                // read has a symbol here.
                pos = info.getSegmentStart() + info.getSegmentEnd() - pos;
                if (info.getSymbol() != -1) {
                    pos--;
                }
            }

            if (pos - info.getSegmentStart() >= minLength) {
                int i;
                for (i = 1; i <= minLength && symbols[pos - i] == symbol; i++) {
                }
                if (i == minLength + 1)
                    return true;
            }
            // For a read gap, the forward scan starts one position earlier.
            if (info.getSymbol() == -1)
                pos--;
            if (pos < info.getSegmentEnd() - minLength) {
                int i;
                for (i = 1; i <= minLength && symbols[pos + i] == symbol; i++) {
                }
                if (i == minLength + 1)
                    return true;
            }
            return false;
        }

        private void handle(PositionInfo info, int round) {
            byte symbol = info.getAlternativeSymbol2();
            isMatch = symbol == mainSymbol;
            isRefDel = isMatch && symbol == -1;
            // Links to the filter that handled this read just before in this round.
            lastFilter = PyroPositionFilterFactory.this.globalLastFilter;
            if (round == 0) {
                // Gap-gap columns report nothing themselves; the next column's value reaches past
                // them through setNextIsMatch.
                if (lastFilter != null && !isRefDel)
                    lastFilter.setNextIsMatch(isMatch);
            } else {
                boolean lastMatch = getLastIsMatch();
                boolean nextMatch = getNextIsMatch();
                if (round == 1) {
                    if (lastMatch && nextMatch) {
                        if (isMatch) {
                            matchCount++;
                        } else {
                            if (couldBeMatch(info))
                                couldBeMatchCount++;
                        }
                    }
                } else {
                    // 1e-6 tolerates rounding at the boundary: 8 matches and 2 candidates give
                    // 0.8, which passes a minFrequency of 0.8; with no counts the ratio is NaN and
                    // the test fails.
                    boolean curAdjustPosition = lastMatch && nextMatch && !isMatch && couldBeMatch(info) && ((double) matchCount / (couldBeMatchCount + matchCount)) > minFrequency - 1e-6;
                    adjustPosition.add(curAdjustPosition);
                }
            }
            PyroPositionFilterFactory.this.globalLastFilter = this;
            alignmentIndex++;
        }

        @Override
        public void handleMatch(PositionInfo info, int round) {
            handle(info, round);
        }

        @Override
        public void handleDelete(PositionInfo info, int round) {
            handle(info, round);
        }

        @Override
        public void done(int round) {
            // Resets so the next round walks the reads from index 0 again.
            alignmentIndex = 0;
        }

        @Override
        public int getRoundCount() {
            return PyroPositionFilterFactory.this.getRoundCount();
        }

        @Override
        public void filterInfo(PositionInfo info) {
            // Reads are taken in the same order as in round 2; the index wraps around the recorded
            // decisions.
            if (adjustPosition.get(alignmentIndex % adjustPosition.size())) {
                info.setAlternativeSymbol12(mainSymbol);
            }
            alignmentIndex++;
        }
    }

    @Override
    public void basicAlignmentStart(AlignmentInfo info, int round) {
        globalLastFilter = null;
    }

    @Override
    public void scatteredAlignmentStart(AlignmentInfo info, int round) {
    }
}
