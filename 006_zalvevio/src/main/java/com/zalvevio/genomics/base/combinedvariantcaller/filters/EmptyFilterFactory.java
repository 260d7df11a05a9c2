/*
 * Supplies a column filter that ignores every event and never reports done, so it passes each
 * column through while taking up the configured number of rounds. The factory has no region state:
 * init and setMappingIndex do nothing, getResult returns null and no gap is required.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilterFactory;

public class EmptyFilterFactory implements ColumnFilterFactory {
    private int roundCount;
    public EmptyFilterFactory(int roundCount) {
        this.roundCount = roundCount;
    }

    
    public int getRoundCount() {
        return roundCount;
    }

    
    public boolean requireOneGap() {
        return false;
    }

    
    public void setMappingIndex(int index) {
    }

    
    public ColumnFilter createColumnFilter() {
        return new EmptyFilter();
    }

    
    public void init(int start, int end, boolean skipLastInsert) {
    }

    public IteratorResult getResult() {
        return null;
    }

    
    public ColumnFilterFactory createCopy() {
        // Returns the same instance, since roundCount is set once in the constructor and is the
        // only state.
        return this;
    }

    private class EmptyFilter implements ColumnFilter {
        
        public void init(int pos, int index, int maxInsert, byte mainSymbol) {
        }

        public void handleMatch(PositionInfo info, int round) {
        }

        
        public void handleDelete(PositionInfo info, int round) {
        }

        
        public void done(int round) {
        }

        
        public int getRoundCount() {
            return EmptyFilterFactory.this.getRoundCount();
        }

        public boolean isDone() {
            // Always false, so this filter never signals done.
            return false;
        }
    }
}
