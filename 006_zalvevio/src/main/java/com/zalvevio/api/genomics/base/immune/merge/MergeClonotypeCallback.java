package com.zalvevio.api.genomics.base.immune.merge;

import java.util.Collection;

/**
 * This is called with the clonotype that is kept and the clonotypes merged into it.
 */
public interface MergeClonotypeCallback<C extends MergeableClonotype> {
    /** Absorb all clonotypes.
     * 
     * @param target The clonotype to merge the others into
     * @param absorbed The clonotypes to merge into the target one
     */
    void absorb(C target, Collection<C> absorbed);
}
