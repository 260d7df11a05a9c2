/*
 * Callbacks a presentation model offers for a track metadata renderer: layout, rendering, a size
 * change during rendering and completion, plus background rendering context and cleanup.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;

public interface TrackMetadataRendererPresentationModel extends BackgroundRenderingContext, Cleanupable {

	  void layout(TrackMetadataRenderer renderer);

	  void render(TrackMetadataRenderer renderer);

	  void sizeChangedDuringRendering(TrackMetadataRenderer renderer);

	  void renderingDone(TrackMetadataRenderer renderer);

}
