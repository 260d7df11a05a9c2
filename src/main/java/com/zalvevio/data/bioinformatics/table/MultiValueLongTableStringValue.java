package com.zalvevio.data.bioinformatics.table;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MultiValueLongTableString: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MultiValueLongTableStringValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] longTableStrings;
    public String separator;
}
