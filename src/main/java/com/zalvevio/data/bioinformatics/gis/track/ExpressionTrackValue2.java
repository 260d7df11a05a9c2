package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of ExpressionTrackImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ExpressionTrackValue2 extends AbstractTrackValue {

    private static final long serialVersionUID = 1L;

    public int nonTrackExpressionEntriesId;
    public String nonTrackExpressionEntriesUniqueId;
    public String view;
}
