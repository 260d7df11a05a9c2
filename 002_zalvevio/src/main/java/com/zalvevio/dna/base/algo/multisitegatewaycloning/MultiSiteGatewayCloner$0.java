/*
 * Filter over fragment sets that rejects a set when any of its marked fragments comes from a
 * sequence in the target list. It loops over every target and every fragment, so the cost grows
 * with both sizes. An empty target list accepts every set.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;

import java.util.List;

class MultiSiteGatewayCloner$0 implements Filter<FragmentSet> {
    final List targets;
    final MultiSiteGatewayCloner outer;

    MultiSiteGatewayCloner$0(MultiSiteGatewayCloner multisitegatewaycloner, List the0) {
        super();
        this.outer = multisitegatewaycloner;
        this.targets = the0;
    }

    // Rejects the set if a marked fragment comes from one of the target sequences
    public boolean accept(FragmentSet fragments) {
        boolean flag = MultiSiteGatewayCloner.guard;
        for (NucleotideSequence sequence : (List<NucleotideSequence>) targets) {
            for (Fragment fragment : fragments) {
                if (flag) {
                    return fragment.marked;
                }
                // Compares by reference, so a fragment matches a target only if it is the same
                // object, not just an equal sequence.
                if (fragment.sequence == sequence && fragment.marked) {
                    return false;
                }
            }
            if (flag) {
                return true;
            }
        }
        return true;
    }
}
