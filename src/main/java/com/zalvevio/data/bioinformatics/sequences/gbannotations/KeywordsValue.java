package com.zalvevio.data.bioinformatics.sequences.gbannotations;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Keywords: its writeReplace fills these fields and its restoreState reads them back.
 */
public class KeywordsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String keywords;
}
