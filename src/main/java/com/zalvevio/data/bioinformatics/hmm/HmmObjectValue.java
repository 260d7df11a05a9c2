package com.zalvevio.data.bioinformatics.hmm;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of GeneralHmmObject: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HmmObjectValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object hmm;
}
