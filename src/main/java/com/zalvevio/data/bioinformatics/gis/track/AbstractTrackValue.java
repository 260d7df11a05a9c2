package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.Map;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractTrackValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Map<String, String> classifications;
    public Genome genome;
    public Map tracklets;
    public int trackletsId;
    public String trackletsUniqueId;
    public TrackType type;
}
