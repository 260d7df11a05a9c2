package com.zalvevio.data.bioinformatics.gel;

import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelLane;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.ArrayList;
import java.util.List;

/**
 * Saved state of Gel: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GelValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public ArrayList<GelLane> lanes;
    public float maxBand;
    public int minBandLength;
    public List<Integer> userMarkers;
}
