package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of NonTrackExpressionEntryImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class NonTrackExpressionEntryValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] annotations;
    public double expression;
    public String name;
    public Integer totalCount;
}
