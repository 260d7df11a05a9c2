/*
 * Presents a list of clustering groups as a Sankey plot with one stack per group, in list order.
 * Each stack's elements are that group's clusters that have at least one feature. Element size is
 * the cluster's feature count, and flows between elements are continuous amounts worked out by a
 * ClusteringCollectionDiscreteMembersFlowHelper from the features the clusters share. The stacks
 * are built once in the constructor, and freshness is judged by comparing the group list with the
 * one held in an up-to-date state object. Details text for elements and flows lists feature names
 * through the same formatter.
 */
package com.zalvevio.main.base.data.clusteringcollection.sankey;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowSegmentDefinition;
import com.zalvevio.api.clc.graphics.sankey.DefaultSankeyPlotStack;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFlowType;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotStack;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotUpToDateState;
import com.zalvevio.api.clc.graphics.sankey.support.SankeyPlotDetailsTools;
import com.zalvevio.api.main.base.data.clusteringcollection.Cluster;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollection;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringFeature;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Accesses a list of clustering groups as a Sankey plot.
 */
public class ClusteringCollectionAsSankeyPlotAccessor implements SankeyPlotAccessor {
    private final List<? extends ClusteringGroup> clusteringGroups;
    private final List<? extends SankeyPlotStack> stacks;
    private final ClusteringCollectionDiscreteMembersFlowHelper flowHelper;

    public ClusteringCollectionAsSankeyPlotAccessor(ClusteringCollection clustering,
            List<? extends ClusteringGroup> clusteringGroups) {
        // The helper receives this accessor before the groups and stacks fields are assigned. The
        // helper only stores the reference here, and flow queries reach the stacks later through
        // it.
        this.flowHelper = new ClusteringCollectionDiscreteMembersFlowHelper(this);
        this.clusteringGroups = clusteringGroups;
        // An empty list is rejected, so a constructed accessor always has at least one stack. A
        // stack can still have no elements if none of its group's clusters has features.
        if (clusteringGroups.isEmpty()) {
            throw new IllegalArgumentException("There must be at least one group");
        }
        this.stacks = createStacks(clustering, clusteringGroups);
    }

    @Override
    public SankeyPlotUpToDateState getUpToDateState() {
        // Captures the group list this accessor was built from. isUpToDate later compares a held
        // state's list with equals, and a state of any other type never matches.
        return new ClusteringCollectionUpToDateState(clusteringGroups);
    }

    @Override
    public boolean isUpToDate(SankeyPlotUpToDateState upToDateState) {
        if (upToDateState instanceof ClusteringCollectionUpToDateState) {
            ClusteringCollectionUpToDateState cast = (ClusteringCollectionUpToDateState) upToDateState;
            return cast.getClusteringGroups().equals(clusteringGroups);
        }
        return false;
    }

    @Override
    public List<? extends SankeyPlotStack> getStacks() {
        return stacks;
    }

    @Override
    public double getSizeOfElement(SankeyPlotElement element) {
        ClusterSankeyPlotElement elm = (ClusterSankeyPlotElement) element;
        // Size equals feature count, so a cluster with 12 features gives an element of size 12.
        // Clusters with 0 features were left out in createStacks.
        return elm.getFeatureCount();
    }

    @Override
    public SankeyPlotFlowType getFlowType() {
        return SankeyPlotFlowType.CONTINUOUS;
    }

    @Override
    public double getContinuousFlow(ContinuousFlowDefinition flowDefinition) throws IllegalArgumentException {
        // The helper reads each element's members as that cluster's feature set.
        return flowHelper.getContinuousFlow(flowDefinition);
    }

    @Override
    public boolean isDetailsForElementsSupported() {
        return true;
    }

    @Override
    public String getDetailsForElement(SankeyPlotElement element) {
        ClusterSankeyPlotElement clusterElement = (ClusterSankeyPlotElement) element;
        Collection<? extends ClusteringFeature> features = clusterElement.getFeatures();
        return SankeyPlotDetailsTools.formatElementDetails(element, formatFeatures(features));
    }

    @Override
    public boolean isDetailsForFlowsSupported() {
        return true;
    }

    @Override
    public ClusterSankeyPlotElement getElement(int stackIndex, int elementIndex) {
        // Narrows the element type returned by the interface default. Every element in the stacks
        // is a ClusterSankeyPlotElement, so the cast holds.
        return (ClusterSankeyPlotElement) SankeyPlotAccessor.super.getElement(stackIndex, elementIndex);
    }

    @Override
    public boolean hasPossiblyFlowAt(int leftStackIndex, int leftElementIndex, int rightStackIndex,
            int rightElementIndex) {
        ClusterSankeyPlotElement leftElement = getElement(leftStackIndex, leftElementIndex);
        ClusterSankeyPlotElement rightElement = getElement(rightStackIndex, rightElementIndex);
        // Uses the count of shared features, which each left element caches per right element, so
        // repeated checks of the same pair do not rescan features.
        return leftElement.hasFeaturesInCommonWith(rightElement);
    }

    @Override
    public String getDetailsForContinuousFlow(ContinuousFlowSegmentDefinition flowDefinition) {
        ClusterSankeyPlotElement leftElement = getElement(flowDefinition.getLeftStackIndex(),
                flowDefinition.getLeftElementIndex());
        ClusterSankeyPlotElement rightElement = getElement(flowDefinition.getRightStackIndex(),
                flowDefinition.getRightElementIndex());
        // Features come from the helper for this particular segment, not from the element pair's
        // full common set.
        Collection<? extends ClusteringFeature> commonFeatures = flowHelper.getMembersInFlowSegment(flowDefinition);
        return SankeyPlotDetailsTools.formatFlowDetails(leftElement, rightElement, formatFeatures(commonFeatures));
    }

    private String formatFeatures(Collection<? extends ClusteringFeature> features) {
        // Feature names are passed to a shared formatter, which decides how many are listed.
        return StringTools.enumerateExamples(features, feature -> feature.getName());
    }

    private static List<? extends SankeyPlotStack> createStacks(ClusteringCollection clustering,
            List<? extends ClusteringGroup> clusteringGroups) {
        List<SankeyPlotStack> result = new ArrayList<>(clusteringGroups.size());
        for (ClusteringGroup clusteringGroup : clusteringGroups) {
            int clusterCount = clusteringGroup.getClusterCount();
            List<ClusterSankeyPlotElement> elements = new ArrayList<>(clusterCount);
            // Clusters without features are skipped, so element index and cluster index can
            // differ. For example, feature counts 3, 0 and 2 give elements 0 and 1 holding cluster
            // indexes 0 and 2, and the second element still keeps cluster index 2 for equality.
            for (int clusterIndex = 0; clusterIndex < clusterCount; clusterIndex++) {
                Cluster cluster = clusteringGroup.getCluster(clusterIndex);
                if (cluster.getFeatureInClusterCount() > 0) {
                    ClusterSankeyPlotElement element = new ClusterSankeyPlotElement(clustering, clusteringGroup,
                            clusterIndex, cluster);
                    // Only add elements with at least one member
                    elements.add(element);
                }
            }
            result.add(new DefaultSankeyPlotStack(clusteringGroup.getName(), elements));
        }
        return result;
    }

    /**
     * Holds only the group list; equality of that list decides whether the plot is up to date.
     */
    private static class ClusteringCollectionUpToDateState implements SankeyPlotUpToDateState {
        private final List<? extends ClusteringGroup> clusteringGroups;

        public ClusteringCollectionUpToDateState(List<? extends ClusteringGroup> clusteringGroups) {
            this.clusteringGroups = clusteringGroups;
        }

        public List<? extends ClusteringGroup> getClusteringGroups() {
            return clusteringGroups;
        }
    }
}
