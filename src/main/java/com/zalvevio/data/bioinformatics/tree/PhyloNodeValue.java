package com.zalvevio.data.bioinformatics.tree;

import com.zalvevio.api.free.datatypes.bioinformatics.tree.OldPhyloNode;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of OldPhyloNode: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PhyloNodeValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double branchLength;
    public List<OldPhyloNode> children;
    public String seqName;
}
