package com.zalvevio.data.bioinformatics.table;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MultiValueTableCellNumberStrings: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MultiValueTableCellNumberStringsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String[] numberStrings;
}
