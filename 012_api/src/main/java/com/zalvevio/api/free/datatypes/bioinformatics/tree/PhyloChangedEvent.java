package com.zalvevio.api.free.datatypes.bioinformatics.tree;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;

/**
 * Event indicating phylo node has been changed.
 */
public final class PhyloChangedEvent implements PhyloEvent
{
    /** Permutation that expresses the changes in mapping between leaf positions and indexes. */
    private Permutation permutation = null;


    public PhyloChangedEvent()
    {
    }

    public PhyloChangedEvent(Permutation permutation)
    {
        this.permutation = permutation;
    }

    /**
     * The first permutation is stored as is. Later ones are joined after the existing one, so call
     * order matters.
     */
    public void addPermutation(Permutation permutation)
    {
        if (this.permutation == null)
        {
            this.permutation = permutation;
        } else
        {
            this.permutation = PermutationTools.getJoint(this.permutation, permutation);
        }
    }

    /**
     * Get the permutation of leaves.
     */
    public Permutation getPermutation()
    {
        return permutation;
    }

    public String toString()
    {
        // Reports only whether a permutation is present, not its contents.
        String s = super.toString();
        s += " " + (permutation == null ? "null" : "present");
        return s;
    }
}
