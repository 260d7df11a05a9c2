package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ExpressionTrackImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ExpressionTrackValue2 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int nonTrackExpressionEntriesId;
    public String nonTrackExpressionEntriesUniqueId;
    public String view;
}
