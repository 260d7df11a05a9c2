/*
 * Builds column filters that count the reads covering a column and report done once that coverage
 * falls outside minCoverage to maxCoverage. Every copy from createCopy carries the same bounds.
 * The factory keeps no per-region state, so init and setMappingIndex do nothing and getResult
 * returns null. It asks for one round and requires a gap.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilterFactory;

public class CoverageFilterFactory implements ColumnFilterFactory {
    private int minCoverage;
    private int maxCoverage;

    public CoverageFilterFactory(int minCoverage, int maxCoverage) {
        this.minCoverage = minCoverage;
        this.maxCoverage = maxCoverage;
    }

    
    public void setMappingIndex(int index) {
    }

    public ColumnFilterFactory createCopy() {
        return new CoverageFilterFactory(minCoverage, maxCoverage);
    }

    public int getRoundCount() {
        return 1;
    }

    public boolean requireOneGap() {
        return true;
    }

    public class CoverageFilter implements ColumnFilter {
        /**
         * Reset to 0 by init for each column, then raised only by handleMatch and handleDelete.
         */
        private int coverage;

        
        public void init(int pos, int index, int maxInsert, byte mainSymbol) {
            coverage = 0;
        }

        public void handleMatch(PositionInfo info, int round) {
            // Counts only events where getRemainingAlignmentsAtPosition() returns 1. Deletions are
            // counted under the same condition as matches.
            if (info.getRemainingAlignmentsAtPosition() == 1) {
                ++coverage;
            }
        }

        
        public void handleDelete(PositionInfo info, int round) {
            if (info.getRemainingAlignmentsAtPosition() == 1) {
                ++coverage;
            }
        }

        
        public void done(int round) {
        }

        public boolean isDone() {
            // A maxCoverage of -1 turns off the upper bound. With min 5 and max 100, coverage 3 or
            // 120 gives true and 50 gives false.
            if (maxCoverage != -1 && coverage > maxCoverage) {
                return true;
            }

            if (coverage < minCoverage) {
                return true;
            }

            return false;
        }

        
        public int getRoundCount() {
            return CoverageFilterFactory.this.getRoundCount();
        }
    }

    
    public ColumnFilter createColumnFilter() {
        return new CoverageFilter();
    }

    
    public void init(int start, int end, boolean skipLastInsert) {
    }

    public IteratorResult getResult() {
        return null;
    }
}
