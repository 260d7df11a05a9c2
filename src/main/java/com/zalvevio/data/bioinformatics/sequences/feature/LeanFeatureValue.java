package com.zalvevio.data.bioinformatics.sequences.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Feature: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LeanFeatureValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] annotations;
    public long id;
    public String name;
    public Region region;
    public String type;
}
