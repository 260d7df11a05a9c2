package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of TrackListImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class TrackListImplValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Genome genome;
    public List<String> trackIds;
}
