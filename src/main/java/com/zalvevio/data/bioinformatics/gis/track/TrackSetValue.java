package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of TrackSetImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class TrackSetValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Genome genome;
    public int tracksId;
    public String tracksUniqueId;
}
