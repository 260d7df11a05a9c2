package com.zalvevio.data.bioinformatics.sequences.feature;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of LazySubFeatureContainer: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazySubFeatureContainerValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List featureList_eager;
    public boolean featureList_isEager;
    public int featureList_objId;
    public String featureList_uniqueId;
}
