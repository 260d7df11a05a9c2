package com.zalvevio.data.bioinformatics.tree;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of PhyloTreeImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PhyloTreeWithNodesValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double[] branchLengths;
    public Object parentNodeIndex;
    public String[] seqNames;
}
