/*
 * Holds a feature's name and serializes through a value object: writeReplace copies the name into
 * a ClusteringFeatureDataValue, and the nested replacer, registered by the plugin, rebuilds a
 * ClusteringFeatureData from such a value. restoreState throws, so rebuilding goes only through
 * the replacer.
 */
package com.zalvevio.main.base.data.clusteringcollection;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.rnaseq.datatypes.clusteringcollection.ClusteringFeatureDataValue;

import java.io.ObjectStreamException;
import java.util.Objects;

class ClusteringFeatureData implements Replaceable {

    public static final Replacer<ClusteringFeatureDataValue> REPLACER = new ClusteringFeatureDataReplacer();

    private final String name;

    public ClusteringFeatureData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean sameContentsAs(ClusteringFeatureData that) {
        // Objects.equals treats two null names as equal; the class keeps identity-based equals, so
        // content comparison uses this method.
        return Objects.equals(name, that.name);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ClusteringFeatureDataValue value = new ClusteringFeatureDataValue();
        value.name = name;
        return value;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        throw new UnsupportedOperationException("Expected replacer");
    }

    @Override
    public String toString() {
        return name;
    }

    private static class ClusteringFeatureDataReplacer extends AbstractReplacer<ClusteringFeatureDataValue> {

        public ClusteringFeatureDataReplacer() {
            super(ClusteringFeatureData.class, ClusteringFeatureDataValue.class);
        }

        @Override
        public Replaceable getReplacementFor(ClusteringFeatureDataValue value) {
            return new ClusteringFeatureData(value.name);
        }

    }

}
