/*
 * HashSet of fragment sets that refuses any set already covered by a member it holds. Adding a set
 * that covers existing members does not remove those members, so what the set ends up holding
 * depends on the order of insertion.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning;

import java.util.HashSet;

class MultiSiteGatewayCloner$6 extends HashSet<FragmentSet> {
    private static final long serialVersionUID = 6942007617431248459L;
    final MultiSiteGatewayCloner outer;

    MultiSiteGatewayCloner$6(MultiSiteGatewayCloner multisitegatewaycloner) {
        super();
        this.outer = multisitegatewaycloner;
    }

    // Adds the set only if no set already present covers it
    @Override
    public boolean add(FragmentSet fs) {
        boolean flag = MultiSiteGatewayCloner.guard;
        for (FragmentSet that : this) {
            boolean covered = that.covers(fs);
            if (flag) {
                return covered;
            }
            if (covered) {
                return false;
            }
        }
        // The loop only reaches here when no member covers fs. Because addAll from
        // AbstractCollection goes through add, bulk inserts are filtered the same way.
        return super.add(fs);
    }
}
