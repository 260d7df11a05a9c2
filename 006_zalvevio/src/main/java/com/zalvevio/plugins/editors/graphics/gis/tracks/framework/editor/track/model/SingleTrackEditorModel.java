/*
 * Narrows the track editor contract to an editor built around one track, exposing that track and
 * the side panel model that configures it.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.model;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.SingleTrackSidePanelModel;

public interface SingleTrackEditorModel extends TrackEditorModel {
	Track<?> getTrack();

	SingleTrackSidePanelModel getSidePanelModel();
}
