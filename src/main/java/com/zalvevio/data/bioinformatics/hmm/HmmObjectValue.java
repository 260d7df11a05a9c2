package com.zalvevio.data.bioinformatics.hmm;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of GeneralHmmObject: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HmmObjectValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Object hmm;
}
