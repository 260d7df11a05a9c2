package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

/**
 * Creates the renderer of a track session, or the renderer that tells that a session could not be
 * made.
 */
public interface TrackSessionRendererFactory {

    TrackSessionRenderer<?> createRenderer(TrackSession<?> session);

    TrackSessionRenderer<?> createSessionFailedRenderer(Tracklet<?> tracklet, TrackDataAccessException e);
}
