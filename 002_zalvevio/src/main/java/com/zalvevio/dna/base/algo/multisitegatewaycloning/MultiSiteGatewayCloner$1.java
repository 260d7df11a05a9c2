/*
 * Filter that accepts a fragment set only when the owning cloner's right set and left set for it
 * contain the same elements, as judged by CollectionTools.containsSameElements.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning;

class MultiSiteGatewayCloner$1 implements Filter<FragmentSet> {
    final MultiSiteGatewayCloner outer;

    MultiSiteGatewayCloner$1(MultiSiteGatewayCloner multisitegatewaycloner) {
        super();
        this.outer = multisitegatewaycloner;
    }

    public boolean accept(FragmentSet fragments) {
        return CollectionTools.containsSameElements(this.outer.rightSetOf(fragments), this.outer.leftSetOf(fragments));
    }
}
