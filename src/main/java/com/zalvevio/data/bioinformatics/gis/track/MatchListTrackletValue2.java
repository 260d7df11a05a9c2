package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.datatypes.bioinformatics.gis.track.IntStatsData;

/**
 * Saved state of MatchListTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MatchListTrackletValue2 extends AbstractClcObjectTrackletValue {

    private static final long serialVersionUID = 1L;

    public IntStatsData coverageStatsData;
    public Object reference;
}
