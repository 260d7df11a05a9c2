package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of a column: AbstractColumn fills these fields and reads them back.
 */
public class AbstractColumnValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int length;
}
