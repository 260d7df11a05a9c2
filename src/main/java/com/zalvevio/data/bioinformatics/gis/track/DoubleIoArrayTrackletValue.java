package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.datatypes.bioinformatics.gis.track.DoubleStatsData;

/**
 * Saved state of DoubleIoArrayTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DoubleIoArrayTrackletValue extends AbstractLazyTrackletValue {

    private static final long serialVersionUID = 1L;

    public DoubleStatsData statsData;
}
