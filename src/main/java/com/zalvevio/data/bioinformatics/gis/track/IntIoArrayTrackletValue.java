package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.datatypes.bioinformatics.gis.track.IntStatsData;

/**
 * Saved state of IntIoArrayTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class IntIoArrayTrackletValue extends AbstractLazyTrackletValue {

    private static final long serialVersionUID = 1L;

    public IntStatsData statsData;
}
