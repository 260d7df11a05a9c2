package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

/**
 * ViewModel for a track type that offers no property sheet, for a specific kind of
 * {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track}
 */
public class NonInteractiveTrackTypeViewModel extends AbstractTrackTypeViewModel {
    public NonInteractiveTrackTypeViewModel(TrackEditorListenerSupport listenerSupport, TrackType<?> trackType,
            TrackViewModelRegistry trackRegistry, TrackSessionViewModelRegistry trackSessionRegistry) {
        super(listenerSupport, trackType, trackRegistry, trackSessionRegistry);
    }

    /**
     * Always null, so callers must cope with a track type that has no property sheet.
     */
    @Override
    public Widget createPropertySheet() {
        return null; // No property sheet.
    }
}
