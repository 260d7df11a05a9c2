/*
 * Declares the single creation hook that builds a TrackTypeViewModel for one track type from the
 * editor listener support and the track and session view-model registries.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public interface TrackTypeViewModelFactory {
	public TrackTypeViewModel createTrackTypeViewModel(TrackEditorListenerSupport editorListenerSupport,TrackType<?> trackType,TrackViewModelRegistry trackViewModelRegistry, TrackSessionViewModelRegistry trackSessionViewModelRegistry);
}
