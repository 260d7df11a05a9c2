/*
 * Renderer contract for unresolved track sessions, which adds only a way for layout to set the
 * height.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.unresolved;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;

public interface UnresolvedTrackSessionRenderer extends TrackSessionRenderer<UnresolvedTrackSessionRenderer> {
    void setHeight(double height);
}
