package com.zalvevio.data.bioinformatics.sequences.feature;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of FeatureBin: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SubFeatureContainerValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int endPosition;
    public int featureCount;
    public Object leftChild;
    public Object rightChild;
    public int startPosition;
}
