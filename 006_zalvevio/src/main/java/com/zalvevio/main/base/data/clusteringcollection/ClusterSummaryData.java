/*
 * Holds the summary of one cluster: its group index, cluster index and feature count. writeReplace
 * copies the three ints into a ClusterSummaryDataValue, and the static REPLACER builds a new
 * instance from those fields. restoreState always throws, so reading back goes only through the
 * replacer.
 */
package com.zalvevio.main.base.data.clusteringcollection;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.rnaseq.datatypes.clusteringcollection.ClusterSummaryDataValue;

import java.io.ObjectStreamException;

/**
 * Image data for ClusteringCollection element.
 *
 */
public class ClusterSummaryData implements Replaceable {

    public final static Replacer<ClusterSummaryDataValue> REPLACER = new ClusterSummaryDataReplacer();

    private final int clusteringGroupIndex;
    private final int clusterIndex;
    private final int featureCount;

    public ClusterSummaryData(
            int clusteringGroupIndex,
            int clusterIndex,
            int featureCount) {
        this.clusteringGroupIndex = clusteringGroupIndex;
        this.clusterIndex = clusterIndex;
        this.featureCount = featureCount;
    }

    public int getClusteringGroupIndex() {
        return clusteringGroupIndex;
    }

    public int getClusterIndex() {
        return clusterIndex;
    }

    public int getFeatureCount() {
        return featureCount;
    }

    /**
     * Equal only when all three fields match.
     */
    public boolean sameContentsAs(ClusterSummaryData that) {
        return clusteringGroupIndex == that.clusteringGroupIndex
                && clusterIndex == that.clusterIndex
                && featureCount == that.featureCount;
    }

    @Override
    public String toString() {
        // For example, clusterIndex 2, clusteringGroupIndex 0 and featureCount 15 give "For
        // cluster 2 in group 0: Feature count = 15".
        final StringBuilder r = new StringBuilder();
        r.append("For cluster ");
        r.append(clusterIndex);
        r.append(" in group ");
        r.append(clusteringGroupIndex);
        r.append(": Feature count = ");
        r.append(featureCount);
        return r.toString();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final ClusterSummaryDataValue v = new ClusterSummaryDataValue();
        v.clusteringGroupIndex = clusteringGroupIndex;
        v.clusterIndex = clusterIndex;
        v.featureCount = featureCount;
        return v;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // Only REPLACER restores this type.
        throw new UnsupportedOperationException("Expected replacer");
    }

    private static class ClusterSummaryDataReplacer extends AbstractReplacer<ClusterSummaryDataValue> {

        public ClusterSummaryDataReplacer() {
            super(ClusterSummaryData.class, ClusterSummaryDataValue.class);
        }

        @Override
        public Replaceable getReplacementFor(ClusterSummaryDataValue value) {
            // The arguments follow the constructor's order of group index, cluster index, then
            // feature count.
            return new ClusterSummaryData(value.clusteringGroupIndex, value.clusterIndex, value.featureCount);
        }
    }
}
