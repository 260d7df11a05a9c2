/*
 * Adds feature tracing to the Sankey drawing environment: by default nothing is traced and
 * getFeatureTraceColor throws, so implementations that return traced features must also override
 * the colour method.
 */
package com.zalvevio.plugins.editors.graphics.clusteringcollection.sankey;

import com.zalvevio.api.clc.graphics.sankey.SankeyPlotDrawingEnvironment;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringFeature;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;

public interface ClusteringCollectionSankeyPlotDrawingEnvironment extends SankeyPlotDrawingEnvironment {

    public default Collection<? extends ClusteringFeature> getFeaturesToTrace() {
        return Collections.emptySet();
    }

    public default Color getFeatureTraceColor(ClusteringFeature feature) {
        throw new UnsupportedOperationException("This must be overridden if supporting feature tracing");
    }
}
