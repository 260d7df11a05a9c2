/*
 * Holds a two-dimensional array of values for a clustering-collection element and persists it
 * through ClusterValuesDataValue. writeReplace passes the array reference into a value object, and
 * the static REPLACER wraps it back into a new instance. restoreState always throws, so only the
 * replacer restores it.
 */
package com.zalvevio.main.base.data.clusteringcollection;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.rnaseq.datatypes.clusteringcollection.ClusterValuesDataValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * Image data for ClusteringCollection element.
 *
 */
class ClusterValuesData implements Replaceable {

    public final static Replacer<ClusterValuesDataValue> REPLACER = new ClusterValuesDataReplacer();

    private final double[][] values;

    public ClusterValuesData(double[][] values) {
        // The outer and inner arrays are kept by reference.
        this.values = values;
    }
    
    public double[][] getValues() {
        return values;
    }

    public boolean sameContentsAs(ClusterValuesData that) {
        // deepEquals compares the nested rows element by element, not the row references.
        return Arrays.deepEquals(this.values, that.values);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final ClusterValuesDataValue v = new ClusterValuesDataValue();
        v.values = values;
        return v;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // Only REPLACER restores this type.
        throw new UnsupportedOperationException("Expected replacer");
    }
    
    @Override
    public String toString() {
        // For example, {{1.0, 2.0}, {3.0}} prints as "[[1.0, 2.0], [3.0]]".
        return Arrays.deepToString(values);
    }

    private static class ClusterValuesDataReplacer extends AbstractReplacer<ClusterValuesDataValue> {

        public ClusterValuesDataReplacer() {
            super(ClusterValuesData.class, ClusterValuesDataValue.class);
        }

        @Override
        public Replaceable getReplacementFor(ClusterValuesDataValue value) {
            return new ClusterValuesData(value.values);
        }

    }

}
