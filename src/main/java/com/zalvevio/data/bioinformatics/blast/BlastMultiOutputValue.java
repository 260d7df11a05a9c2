package com.zalvevio.data.bioinformatics.blast;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of BlastMultiOutput: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BlastMultiOutputValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Object[] blastResults;
}
