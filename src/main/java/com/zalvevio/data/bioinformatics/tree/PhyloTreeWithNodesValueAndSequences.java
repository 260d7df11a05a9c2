package com.zalvevio.data.bioinformatics.tree;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of PhyloTreeImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PhyloTreeWithNodesValueAndSequences extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double[] branchLengths;
    public int[] parentNodeIndex;
    public String[] seqNames;
    public Object[] seqs;
}
