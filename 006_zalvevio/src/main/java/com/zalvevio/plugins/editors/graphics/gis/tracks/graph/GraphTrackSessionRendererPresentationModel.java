package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.PositionalTrackSessionRendererPresentationModel;

/**
 * Model for {@link GraphTrackSessionRenderer}.
 */
public interface GraphTrackSessionRendererPresentationModel extends PositionalTrackSessionRendererPresentationModel<GraphTrackSessionRenderer> {

}
