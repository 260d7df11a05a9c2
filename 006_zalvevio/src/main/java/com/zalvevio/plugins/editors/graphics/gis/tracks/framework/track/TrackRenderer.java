/*
 * Contract for a track view that exposes its presentation model and accepts replaceable session,
 * metadata and action button children, with cleanup.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;

public interface TrackRenderer extends Cleanupable {

	public TrackRendererPresentationModel getModel();

	public void setTrackMetadataRenderer(TrackMetadataRenderer metadataRenderer);

	public void setTrackActionButtonsNode(TrackActionButtonsNode actionButtonsNode);

	public void setTrackSessionRenderer(TrackSessionRenderer<?> renderer);
}
