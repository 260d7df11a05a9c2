package com.zalvevio.data.bioinformatics.tree;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of PhyloTreeImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PhyloTreeValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Object root;
}
