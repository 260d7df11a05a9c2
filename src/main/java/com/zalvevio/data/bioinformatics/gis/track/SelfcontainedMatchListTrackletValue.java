package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of MatchListTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SelfcontainedMatchListTrackletValue extends AbstractClcObjectTrackletValue {

    private static final long serialVersionUID = 1L;

    public Object coverageStatsData;
    public Object referenceSequence;
}
