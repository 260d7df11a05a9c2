/*
 * Supplies a position filter that rewrites the second alternative symbol of a PositionInfo.
 * Nothing is kept between calls, so createCopy returns the same factory and init ignores its
 * arguments.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.PositionFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.PositionFilterFactory;

public class OverlapPositionFilterFactory implements PositionFilterFactory {
    
    public PositionFilterFactory createCopy() {
        return this;
    }

    
    public PositionFilter createPositionFilter() {
        return new OverlapPostitionFilter();
    }

    private static class OverlapPostitionFilter implements PositionFilter {

        
        public void init(int pos, int index, int maxInsert, byte mainSymbol) {
        }

        
        public void filterInfo(PositionInfo info) {
            // A value other than 1 takes precedence: such a position gets -2 even when it is a
            // conflict. A conflict gets 4 only otherwise.
            if (info.getRemainingAlignmentsAtPosition() != 1) {
                info.setAlternativeSymbol2((byte)-2);
            } else if (info.isConflict()) {
                info.setAlternativeSymbol2((byte)4);
            }
        }
    }
}
