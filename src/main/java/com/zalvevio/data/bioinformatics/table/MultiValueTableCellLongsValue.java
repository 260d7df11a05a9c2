package com.zalvevio.data.bioinformatics.table;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MultiValueTableCellLongs: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MultiValueTableCellLongsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public long[] longs;
}
