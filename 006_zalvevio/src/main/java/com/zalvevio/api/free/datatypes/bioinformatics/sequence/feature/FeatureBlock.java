/*
 * Java serialization writes a FeatureBlock as a newly constructed FeaturesBlockValue. restoreState
 * ignores the value it is handed.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.DependentObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.feature.FeaturesBlockValue;

import java.io.ObjectStreamException;

/**
 * A features block
 */
public final class FeatureBlock extends DependentObject implements Replaceable
{
    private static final long serialVersionUID = 1L;

    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        // Nothing from this block is passed into the value before it is returned in its place.
        FeaturesBlockValue fbv = new FeaturesBlockValue();
        return fbv;
    }

    @Override
    public void restoreState(Object value)
    {
    }
}
