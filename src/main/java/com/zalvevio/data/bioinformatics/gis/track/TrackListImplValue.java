package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of TrackListImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class TrackListImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object genome;
    public List<String> trackIds;
}
