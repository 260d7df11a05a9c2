package com.zalvevio.main.base.data.clusteringcollection;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.rnaseq.datatypes.clusteringcollection.ClusteringGroupDataValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Stored description of one clustering group: its name, the value domain items it uses, and its
 * cluster count. Its clusters are numbered 0 to clusterCount - 1.
 */
class ClusteringGroupData implements Replaceable {

    public static final Replacer<ClusteringGroupDataValue> REPLACER = new ClusteringGroupDataReplacer();

    private final String name;

    // values domain items this clustering is based on
    private final int[] valueDomainItemIndices;

    private final int clusterCount;

    /**
     * Constructor receiving the values domain item indices and
     * the cluster count.
     * @param name the name
     * @param valueDomainItemIndices the values domain item indices that
     * this clustering group is based on
     * @param clusterCount the number of clusters in this clustering group
     */
    public ClusteringGroupData(String name, int[] valueDomainItemIndices, int clusterCount) {
        this.name = name;
        this.valueDomainItemIndices = valueDomainItemIndices;
        this.clusterCount = clusterCount;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored array itself, so callers must not modify it.
     */
    public int[] getValueDomainItemIndices() {
        return valueDomainItemIndices;
    }

    public int getClusterCount() {
        return clusterCount;
    }

    /**
     * Checks whether this object has the same contents as another object.
     *
     * @param that the object to compare with
     * @return {@code true} if the objects have the same contents
     */
    public boolean sameContentsAs(ClusteringGroupData that) {
        // Arrays.equals compares indices element by element, so the same items in a different
        // order count as different.
        return Objects.equals(name, that.name)
                && Arrays.equals(valueDomainItemIndices, that.valueDomainItemIndices)
                && clusterCount == that.clusterCount;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ClusteringGroupDataValue value = new ClusteringGroupDataValue();
        value.name = name;
        // The array is shared with the value object, not copied.
        value.valueDomainItemIndices = valueDomainItemIndices;
        value.clusterCount = clusterCount;
        return value;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        // Reading back goes through REPLACER, which builds a new object instead.
        throw new UnsupportedOperationException("Expected replacer");
    }

    @Override
    public String toString() {
        return name;
    }

    private static class ClusteringGroupDataReplacer extends AbstractReplacer<ClusteringGroupDataValue> {

        public ClusteringGroupDataReplacer() {
            super(ClusteringGroupData.class, ClusteringGroupDataValue.class);
        }

        @Override
        public Replaceable getReplacementFor(ClusteringGroupDataValue value) {
            // Rebuilds from the stored fields, using the value's array as it is.
            return new ClusteringGroupData(value.name, value.valueDomainItemIndices, value.clusterCount);
        }

    }

}
