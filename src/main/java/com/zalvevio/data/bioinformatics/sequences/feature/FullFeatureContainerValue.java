package com.zalvevio.data.bioinformatics.sequences.feature;

import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of AbstractFeatureContainer: its writeReplace fills these fields and its restoreState reads them back.
 */
public class FullFeatureContainerValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int length;
    public Map subContainerMap;
}
