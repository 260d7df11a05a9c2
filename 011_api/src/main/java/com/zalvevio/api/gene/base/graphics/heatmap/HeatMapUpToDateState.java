/*
 * Marker type with no methods, passed back to isUpToDate to test data freshness.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

public interface HeatMapUpToDateState {
}
