package com.zalvevio.data.bioinformatics.sequences.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of LazyFeatureBlock: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazyFeatureBlockValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public ArrayList<Feature> features;
}
