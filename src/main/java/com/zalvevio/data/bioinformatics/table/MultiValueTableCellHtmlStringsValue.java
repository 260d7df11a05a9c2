package com.zalvevio.data.bioinformatics.table;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MultiValueTableCellHtmlStrings: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MultiValueTableCellHtmlStringsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String[] htmlStrings;
}
