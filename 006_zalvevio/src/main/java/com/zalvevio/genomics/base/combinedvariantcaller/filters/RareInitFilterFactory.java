/*
 * Decides, from a column's consensus and top two symbol counts, whether the column can be closed,
 * and manages the error context's base counts. Each init works on a clone with base counts reset,
 * and InitResult merges them into the shared original when allDone runs, mirroring how
 * RareCountFilterFactory handles non-base counts.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.ColumnFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.util.ForcedVariantsUtil;

import java.util.List;

public class RareInitFilterFactory extends AbstractInitFilterFactory {

    private int minCount;
    private double minFrequency;
    private int mappingIndex;
    private final ForcedVariantsUtil.ForcedVariantsPositions forcedVariants;

    public RareInitFilterFactory(ErrorContext context, int minCount, double minFrequency, List<VariantFilter> filterList, List<MappingVariant>[] fullSnpLists, ForcedVariantsUtil.ForcedVariantsPositions forcedVariants) {
        super(context, filterList, fullSnpLists);
        // Higher settings are treated as 0.05; createCopy passes the capped value, which the cap
        // leaves unchanged.
        if (minFrequency > 0.05) {
            minFrequency = 0.05;
        }
        this.minCount = minCount;
        this.minFrequency = minFrequency;
        this.forcedVariants = forcedVariants;
    }

    @Override
    public ColumnFilterFactory createCopy() {
        return new RareInitFilterFactory(originalContext, minCount, minFrequency, filterList, fullSnpLists, forcedVariants);
    }

    @Override
    public ColumnFilter createColumnFilter() {
        return new RareInitFilter();
    }

    @Override
    public void setMappingIndex(int index) {
        super.setMappingIndex(index);
        this.mappingIndex = index;
    }

    private class RareInitFilter extends AbstractInitFilter {

        private RareInitFilter() {
            super();
        }

        @Override
        protected boolean calcIsDone(byte consensus, int total, int max, int second) {
            if (consensus == 4) {
                return false;
            }
            if ((second >= total * minFrequency) && (second >= minCount)) {
                return false;
            }

            final int position = this.getPosition();
            if (forcedVariants.isForcedPosition(mappingIndex, consensus, position)) {
                return false;
            }

            return true;
        }

        @Override
        protected void addCountDone(byte consensus) {
        }

    }

    @Override
    public void init(int start, int end, boolean skipLastInsert) {
        super.init(start, end, skipLastInsert);
        try {
            context = originalContext.clone();
        } catch (CloneNotSupportedException e) {
            // Should never happen
            throw new IllegalArgumentException(e);
        }
        // Only base counts are zeroed, so InitResult merges just this run's base counts.
        context.resetBaseCounts();
    }

    private class InitResult implements IteratorResult {

        private ErrorContext context;
        private IteratorResult result;

        public InitResult(ErrorContext context, IteratorResult superResult) {
            this.context = context;
            this.result = superResult;
        }

        @Override
        public void allDone() {
            originalContext.transferBaseCounts(context);
            result.allDone();
        }

    }

    @Override
    public IteratorResult getResult() {
        return new InitResult(context, super.getResult());
    }

}
