/*
 * Holds the feature indices of a clustering-collection element and persists them through
 * ClusterFeaturesDataValue. writeReplace puts the array reference into a value object, and the
 * static REPLACER builds a new instance from it. restoreState always throws, so restoration goes
 * through the replacer.
 */
package com.zalvevio.main.base.data.clusteringcollection;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.rnaseq.datatypes.clusteringcollection.ClusterFeaturesDataValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * Image data for ClusteringCollection element.
 *
 */
class ClusterFeaturesData implements Replaceable {

    public final static Replacer<ClusterFeaturesDataValue> REPLACER = new ClusterFeaturesDataReplacer();

    private final int[] featureIndices;

    public ClusterFeaturesData(int[] indices) {
        // The array is kept by reference, not copied.
        this.featureIndices = indices;
    }
    
    public int[] getFeatureIndices() {
        return featureIndices;
    }

    public boolean sameContentsAs(ClusterFeaturesData that) {
        // Compares element by element, and two null arrays count as equal.
        return Arrays.equals(this.featureIndices, that.featureIndices);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final ClusterFeaturesDataValue v = new ClusterFeaturesDataValue();
        // The value object shares this array rather than getting a copy.
        v.featureIndices = featureIndices;
        return v;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // Only REPLACER restores this type.
        throw new UnsupportedOperationException("Expected replacer");
    }
    
    @Override
    public String toString() {
        return Arrays.toString(featureIndices);
    }

    private static class ClusterFeaturesDataReplacer extends AbstractReplacer<ClusterFeaturesDataValue> {

        public ClusterFeaturesDataReplacer() {
            super(ClusterFeaturesData.class, ClusterFeaturesDataValue.class);
        }

        @Override
        public Replaceable getReplacementFor(ClusterFeaturesDataValue value) {
            return new ClusterFeaturesData(value.featureIndices);
        }

    }

}
