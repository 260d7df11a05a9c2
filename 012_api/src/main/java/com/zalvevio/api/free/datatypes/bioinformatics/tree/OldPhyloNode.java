/*
 * Holds a tree node's sequence name, branch length and child list, and converts it both ways with
 * PhyloNodeValue: writeReplace substitutes a PhyloNodeValue when serializing, and restoreState
 * reads one back.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.tree;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.tree.PhyloNodeValue;

import java.io.ObjectStreamException;
import java.util.List;

/**
* Class for serializing a phylogenetic tree in the old format
*/

public final class OldPhyloNode implements Replaceable
{
    String seqName;
    double branchLength;
    List<OldPhyloNode> children;

    public Object writeReplace() throws ObjectStreamException
    {
        PhyloNodeValue value = new PhyloNodeValue();
        value.seqName = seqName;
        value.branchLength = branchLength;
        // Only the list reference is assigned, so the node and the value share one list.
        value.children = children;
        return value;
    }

    public void restoreState(Object obj)
    {
        // Any object other than a PhyloNodeValue causes a ClassCastException here.
        PhyloNodeValue value = (PhyloNodeValue)obj;
        seqName = value.seqName;
        branchLength = value.branchLength;
        children = value.children;
    }
}
