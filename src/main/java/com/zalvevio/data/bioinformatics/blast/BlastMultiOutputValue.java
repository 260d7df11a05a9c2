package com.zalvevio.data.bioinformatics.blast;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of BlastMultiOutput: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BlastMultiOutputValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] blastResults;
}
