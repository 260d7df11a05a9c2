package com.zalvevio.plugins.editors.graphics.gis.tracks.failure;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;

/**
 * Renderer used for showing a track load failure.
 * 
 */
public interface FailedTrackSessionRenderer extends TrackSessionRenderer<FailedTrackSessionRenderer> {

}
