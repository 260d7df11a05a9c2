/*
 * Judges the strand balance of a variant, either from per-symbol counts in VariantInfo or from a
 * MappingVariant's totals. Both entry points go through accept. The shared PairedReversalObserver
 * can switch the check off.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.PairedReversalObserver;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantInfo;

public class DirectionVariantFilter implements VariantFilter, Filter<MappingVariant> {
    private double minFraction;
    private PairedReversalObserver pairedObserver;

    public DirectionVariantFilter(double minFraction, PairedReversalObserver pairedObserver) {
        this.minFraction = minFraction;
        this.pairedObserver = pairedObserver;
    }

    
    public boolean acceptVariant(VariantInfo info, byte symbol) {
        int forwardCount = info.getForwardCount(symbol);
        int reverseCount = info.getReverseCount(symbol);

        return accept(forwardCount, reverseCount);
    }

    
    public boolean doesInclude(MappingVariant variantL) {
        return accept(variantL.getForwardCount(), variantL.getReverseCount());
    }

    public boolean accept(int forwardCount, int reverseCount) {
        // While the observer reports that only forward reads were seen, every variant is accepted.
        if (pairedObserver.getState() == PairedReversalObserver.PairedReversalState.ONLY_SEEN_FORWARD_READS) {
            return true;
        }

        int count = forwardCount+reverseCount;
        // Both shares must reach minFraction. With 0.2, forward 8 and reverse 2 pass. When both
        // counts are zero the shares are NaN, so the variant is rejected.
        return forwardCount/(double)count >= minFraction && reverseCount/(double)count >= minFraction;
    }
}
