/*
 * Holds the average values of a clustering-collection element and persists them through
 * ClusterAggregatedValuesDataValue. writeReplace copies the array reference into a value object,
 * and the static REPLACER rebuilds an instance from such a value. Since restoreState throws,
 * reading back depends only on the replacer.
 */
package com.zalvevio.main.base.data.clusteringcollection;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.rnaseq.datatypes.clusteringcollection.ClusterAggregatedValuesDataValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * Image data for ClusteringCollection element.
 *
 */
class ClusterAggregatedValuesData implements Replaceable {

    /**
     * Maps a stored ClusterAggregatedValuesDataValue back to a new instance by using its
     * averageValues array.
     */
    public final static Replacer<ClusterAggregatedValuesDataValue> REPLACER = new ClusterAggregatedValuesDataReplacer();

    private final double[] averageValues;

    public ClusterAggregatedValuesData(double[] averageValues) {
        // The array is stored without copying, so later changes by the caller show through
        // getAverageValues.
        this.averageValues = averageValues;
    }
    
    public double[] getAverageValues() {
        return averageValues;
    }

    public boolean sameContentsAs(ClusterAggregatedValuesData that) {
        // Compares element by element, and two null arrays count as equal.
        return Arrays.equals(averageValues, that.averageValues);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final ClusterAggregatedValuesDataValue v = new ClusterAggregatedValuesDataValue();
        v.averageValues = averageValues;
        return v;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // State is restored only through REPLACER, never through this method.
        throw new UnsupportedOperationException("Expected replacer");
    }
    
    @Override
    public String toString() {
        return Arrays.toString(averageValues);
    }

    private static class ClusterAggregatedValuesDataReplacer extends AbstractReplacer<ClusterAggregatedValuesDataValue> {

        public ClusterAggregatedValuesDataReplacer() {
            super(ClusterAggregatedValuesData.class, ClusterAggregatedValuesDataValue.class);
        }

        @Override
        public Replaceable getReplacementFor(ClusterAggregatedValuesDataValue value) {
            return new ClusterAggregatedValuesData(value.averageValues);
        }

    }

}
