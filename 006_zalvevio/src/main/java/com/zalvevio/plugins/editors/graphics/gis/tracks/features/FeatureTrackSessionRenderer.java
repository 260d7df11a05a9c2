/*
 * Joins the generic track session renderer type with the feature drawing operations.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;

public interface FeatureTrackSessionRenderer extends TrackSessionRenderer<FeatureTrackSessionRenderer>, FeatureRendering {
}
