package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of MatchListTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MatchListTrackletValue3 extends AbstractClcObjectTrackletValue {

    private static final long serialVersionUID = 1L;

    public int coverageStatsDataId;
    public String coverageStatsDataUniqueId;
    public Object reference;
}
