package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MatchListTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SelfcontainedMatchListTrackletValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object coverageStatsData;
    public Object referenceSequence;
}
