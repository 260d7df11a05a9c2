/*
 * Sums one strand's counts in a VariantInfo over the six symbols -1 through 4 to give forward or
 * reverse read coverage.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantInfo;

public class ReadCoverages {

    static public int getForwardReadCoverage(VariantInfo info) {
        int sum = 0;
        for (byte curSymbol = -1; curSymbol <= 4; curSymbol++) {
            int toAdd = info.getForwardCount(curSymbol);
            sum += toAdd;
        }
        return sum;
    }

    static public int getReverseReadCoverage(VariantInfo info) {
        int sum = 0;
        // Uses the same symbol range as the forward sum, so both strands total the same symbols.
        for (byte curSymbol = -1; curSymbol <= 4; curSymbol++) {
            int toAdd = info.getReverseCount(curSymbol);
            sum += toAdd;
        }
        return sum;
    }

}
