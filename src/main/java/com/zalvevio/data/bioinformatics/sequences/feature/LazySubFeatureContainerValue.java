package com.zalvevio.data.bioinformatics.sequences.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import java.util.List;

/**
 * Saved state of LazySubFeatureContainer: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazySubFeatureContainerValue extends SubFeatureContainerValue {

    private static final long serialVersionUID = 1L;

    public List<Feature> featureList_eager;
    public boolean featureList_isEager;
    public int featureList_objId;
    public String featureList_uniqueId;
}
