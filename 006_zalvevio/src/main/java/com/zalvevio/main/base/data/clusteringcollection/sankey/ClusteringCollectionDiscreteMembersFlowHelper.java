package com.zalvevio.main.base.data.clusteringcollection.sankey;

import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.clc.graphics.sankey.support.DiscreteMembersContinuousFlowHelper;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringFeature;

import java.util.Set;

/**
 * Helper class for the {@link ClusteringCollectionAsSankeyPlotAccessor}, calculating common members between cluster
 * elements.
 */
public class ClusteringCollectionDiscreteMembersFlowHelper
        extends DiscreteMembersContinuousFlowHelper<ClusteringFeature> {
    private final SankeyPlotAccessor accessor;

    /**
     * Creates a new flow helper.
     *
     * @param accessor containing Sankey plot accessor, cannot be {@code null}
     */
    public ClusteringCollectionDiscreteMembersFlowHelper(SankeyPlotAccessor accessor) {
        // Stored as given; elements are read through it when flows are computed.
        this.accessor = accessor;
    }

    @Override
    protected SankeyPlotAccessor getAccessor() {
        return accessor;
    }

    @Override
    protected Set<? extends ClusteringFeature> getMembers(SankeyPlotElement element) {
        // Elements are always ClusterSankeyPlotElement when they come from the accessor. The
        // element's cached set is returned, and it must not be modified.
        return ((ClusterSankeyPlotElement) element).getFeaturesSet();
    }
}
