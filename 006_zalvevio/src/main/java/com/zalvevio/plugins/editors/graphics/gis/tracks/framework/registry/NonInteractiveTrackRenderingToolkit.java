package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.registry;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchStackModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchColorModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchStackModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchViewModelNonInteractiveRegistryEntry;

/**
 * A <code>TrackRenderingToolkit</code> not supporting interactive elements.
 * <p>The specific <code>PresentationModels</code> provided are not suitable for interactive elements since the renderer is not supposed to handle
 * events from those elements.
 *
 */
public class NonInteractiveTrackRenderingToolkit extends AbstractTrackRenderingToolkit {

    /**
     * Sole constructor.
     * <p>Registers the particular <code>PresentationModels</code>
     * for <code>MatchStackModel</code> and <code>MatchColorModel</code>
     * as well as the <code>MatchViewModel</code>, which are not suitable for interactive elements since the renderer is not supposed to handle
     * events from those elements.
     */
    public NonInteractiveTrackRenderingToolkit() {
        // Uses the same keys as the interactive toolkit, so the two toolkits differ only in which
        // entries are registered. The INSTANCE entries are shared across toolkits.
        sessionViewModelRegistry.register(MatchStackModel.class, MatchStackModelNonInteractiveRegistryEntry.INSTANCE);
        sessionViewModelRegistry.register(MatchColorModel.class, MatchColorModelNonInteractiveRegistryEntry.INSTANCE);

        // This is a track-level entry keyed by MatchTrack.class, matching the interactive
        // toolkit's key.
        viewModelRegistry.register(MatchTrack.class, MatchViewModelNonInteractiveRegistryEntry.INSTANCE);
    }

}
