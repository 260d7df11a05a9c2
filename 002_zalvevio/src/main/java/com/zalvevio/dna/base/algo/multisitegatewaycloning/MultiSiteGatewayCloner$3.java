/*
 * Filter that accepts only fragment sets holding more than one fragment.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning;

class MultiSiteGatewayCloner$3 implements Filter<FragmentSet> {
    final MultiSiteGatewayCloner outer;

    MultiSiteGatewayCloner$3(MultiSiteGatewayCloner multisitegatewaycloner) {
        super();
        this.outer = multisitegatewaycloner;
    }

    public boolean accept(FragmentSet fragments) {
        int n = fragments.getFragments().size();
        if (!MultiSiteGatewayCloner.guard) {
            // Turns the count into 1 or 0, so the low-bit test that follows acts as "more than
            // one". For example, a size of 4 becomes 1 and is accepted.
            n = n > 1 ? 1 : 0;
        }
        return (n & 1) != 0;
    }
}
