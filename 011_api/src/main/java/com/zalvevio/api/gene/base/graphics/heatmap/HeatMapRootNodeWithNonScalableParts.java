/*
 * Reports the width and height of a node's parts that do not scale.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

public interface HeatMapRootNodeWithNonScalableParts {

    double getNonScalableWidth();

    double getNonScalableHeight();
}
