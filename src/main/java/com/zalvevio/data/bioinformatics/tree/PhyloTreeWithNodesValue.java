package com.zalvevio.data.bioinformatics.tree;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of PhyloTreeImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PhyloTreeWithNodesValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public double[] branchLengths;
    public int[] parentNodeIndex;
    public String[] seqNames;
}
