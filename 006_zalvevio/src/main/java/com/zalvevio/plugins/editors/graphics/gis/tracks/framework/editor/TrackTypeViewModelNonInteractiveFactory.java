/*
 * Supplies NonInteractiveTrackTypeViewModel instances through the TrackTypeViewModelFactory hook
 * by passing all four arguments straight to its constructor; TrackTypeViewModels calls this
 * whenever a track type has no existing model.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class TrackTypeViewModelNonInteractiveFactory implements TrackTypeViewModelFactory{

	@Override
	public TrackTypeViewModel createTrackTypeViewModel(
			TrackEditorListenerSupport editorListenerSupport,
			TrackType<?> trackType,
			TrackViewModelRegistry trackViewModelRegistry,
			TrackSessionViewModelRegistry trackSessionViewModelRegistry) {
		return new NonInteractiveTrackTypeViewModel(editorListenerSupport, trackType, trackViewModelRegistry, trackSessionViewModelRegistry);
	}
}
