/*
 * Builds column filters that tally forward and reverse reads at a column and report done when the
 * strands are unbalanced. init resets each filter. Matches and deletions both count through
 * handle. isDone then tests each strand against minCount and against minFraction of the total. The
 * factory holds only these thresholds, runs one round, needs no gap and returns a null result.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilterFactory;

public class DirectionFilterFactory implements ColumnFilterFactory {
    /**
     * Kept unadjusted so createCopy can rebuild the factory without subtracting 1e-9 a second
     * time.
     */
    private double origMinFraction;
    private double minFraction;
    private int minCount;

    public DirectionFilterFactory(double minFraction, int minCount) {
        this.origMinFraction = minFraction;
        // The 1e-9 slack lets a strand share exactly at the threshold pass despite rounding.
        this.minFraction = minFraction-1e-9;
        this.minCount = minCount;
    }

    
    public void setMappingIndex(int index) {
    }

    public ColumnFilterFactory createCopy() {
        return new DirectionFilterFactory(origMinFraction, minCount);
    }

    public class DirectionFilter implements ColumnFilter {
        private int forwardCount;
        private int reverseCount;

        
        public void init(int pos, int index, int maxInsert, byte mainSymbol) {
            forwardCount = 0;
            reverseCount = 0;
        }

        private void handle(PositionInfo info) {

            // Tallies only events where getRemainingAlignmentsAtPosition() returns 1.
            if (info.getRemainingAlignmentsAtPosition() == 1) {
                if (info.isReverse()) {
                    ++reverseCount;
                } else {
                    ++forwardCount;
                }
            }
        }

        public void handleMatch(PositionInfo info, int round) {
            handle(info);
        }

        
        public void handleDelete(PositionInfo info, int round) {
            handle(info);
        }

        
        public void done(int round) {
        }

        public boolean isDone() {
            // Checked first so the fraction tests below never divide by zero. Take minCount 2 and
            // minFraction 0.1: forward 18 with reverse 2 passes every test, while forward 19 with
            // reverse 1 fails the reverse count test.
            if (forwardCount == 0 && reverseCount == 0) {
                return true;
            }

            if (forwardCount < minCount) {
                return true;
            }

            if (reverseCount < minCount) {
                return true;
            }

            if (forwardCount/(double)(forwardCount+reverseCount) < minFraction) {
                return true;
            }

            if (reverseCount/(double)(forwardCount+reverseCount) < minFraction) {
                return true;
            }

            return false;
        }

        
        public int getRoundCount() {
            return DirectionFilterFactory.this.getRoundCount();
        }
    }

    
    public int getRoundCount() {
        return 1;
    }

    
    public boolean requireOneGap() {
        return false;
    }

    
    public ColumnFilter createColumnFilter() {
        return new DirectionFilter();
    }

    
    public void init(int start, int end, boolean skipLastInsert) {
    }

    public IteratorResult getResult() {
        return null;
    }
}
