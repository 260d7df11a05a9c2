/*
 * Builds a track renderer for a given tracklet.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

public interface TrackRendererFactory {

	public TrackRenderer createRenderer(Tracklet<?> tracklet);

}
