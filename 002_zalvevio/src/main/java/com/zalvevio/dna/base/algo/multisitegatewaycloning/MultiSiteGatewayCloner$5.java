/*
 * Comparator that counts the marked fragments in each set so that sets with more marked fragments
 * sort first.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning;

import java.util.Comparator;

class MultiSiteGatewayCloner$5 implements Comparator<FragmentSet> {
    final MultiSiteGatewayCloner outer;

    MultiSiteGatewayCloner$5(MultiSiteGatewayCloner multisitegatewaycloner) {
        super();
        this.outer = multisitegatewaycloner;
    }

    // Orders sets by descending number of marked fragments
    public int compare(FragmentSet fs0, FragmentSet fs1) {
        boolean flag = MultiSiteGatewayCloner.guard;
        int marked0 = 0;
        int marked1 = 0;
        for (Fragment f : fs0) {
            if (flag) {
                marked1 = f.marked ? 1 : 0;
                break;
            }
            if (f.marked) {
                marked0++;
            }
        }
        for (Fragment f : fs1) {
            if (flag) {
                return f.marked ? 1 : 0;
            }
            if (f.marked) {
                marked1++;
            }
        }
        // Subtracting in this order gives a descending sort. For example, 3 marked against 1
        // marked returns -2, so the first set is placed earlier.
        return marked1 - marked0;
    }
}
