/*
 * Declares what a statistical comparison track renderer offers: setting its height, preparing
 * feature rendering settings, highlighting one item and drawing a list of item infos into a
 * drawing result.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.expression;

import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;

import java.util.List;

public interface StatisticalComparisonTrackSessionRenderer extends TrackSessionRenderer<StatisticalComparisonTrackSessionRenderer> {

    void setHeight(double height);

    void initFeatureRendering(FeatureRenderSettings settings, boolean selected, boolean highQualityLabels);

    void highlightItem(StatisticalComparisonTrackItemInfo featureInfo);

    DrawingResult drawItems(List<StatisticalComparisonTrackItemInfo> featureInfoList);

}
