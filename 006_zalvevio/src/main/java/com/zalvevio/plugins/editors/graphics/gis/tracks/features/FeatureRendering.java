/*
 * Drawing operations a feature renderer exposes: height, setup from render settings, drawing a
 * FeatureInfo list and highlighting one feature.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;

import java.util.List;

public interface FeatureRendering {
    public void setHeight(final double height);
    /**
     * Sets the render settings and the collapsible and relabel flags used by the drawFeatures
     * calls that follow.
     */
    public void initFeatureRendering(final FeatureRenderSettings frs, boolean collapsible, final boolean relabelAllowed);
    public DrawingResult drawFeatures(final List<FeatureInfo> featureInfos);
    public void highlightFeature(final FeatureInfo featureInfo);

}
