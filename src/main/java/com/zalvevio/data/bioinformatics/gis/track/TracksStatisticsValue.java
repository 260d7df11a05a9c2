package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;
import java.util.Map;
import java.util.Set;

/**
 * Saved state of TrackSetImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class TracksStatisticsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<String, Set<String>> blockNames;
}
