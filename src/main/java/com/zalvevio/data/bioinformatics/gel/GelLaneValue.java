package com.zalvevio.data.bioinformatics.gel;

import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelBand;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of GelLane: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GelLaneValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<GelBand> bands;
    public boolean isMarkerLane;
    public String name;
}
