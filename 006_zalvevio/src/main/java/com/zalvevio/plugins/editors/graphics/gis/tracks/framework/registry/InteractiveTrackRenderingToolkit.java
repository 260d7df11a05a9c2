package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.registry;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchStackModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchColorModelInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchStackModelInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchViewModelInteractiveRegistryEntry;

/**
 * A <code>TrackRenderingToolkit</code> suitable for an interactive <code>TrackPanel</code>.
 * <p>The specific <code>PresentationModels</code> provided will support the graphical interactive elements.
 *
 */
public class InteractiveTrackRenderingToolkit extends AbstractTrackRenderingToolkit {

    /**
     * Sole constructor.
     * <p>Registers the particular <code>PresentationModels</code>
     * for <code>MatchStackModel</code> and <code>MatchColorModel</code>
     * as well as the <code>MatchViewModel</code>, which specifically support the graphical interactive elements.
     */
    public InteractiveTrackRenderingToolkit() {
        // These calls run after the base constructor, so this toolkit ends up with entries for
        // AggregationModel, MatchStackModel and MatchColorModel. The INSTANCE entries are shared
        // by every interactive toolkit.
        sessionViewModelRegistry.register(MatchStackModel.class, MatchStackModelInteractiveRegistryEntry.INSTANCE);
        sessionViewModelRegistry.register(MatchColorModel.class, MatchColorModelInteractiveRegistryEntry.INSTANCE);

        // This entry goes into the track-level registry, keyed by MatchTrack.class, not into the
        // session registry.
        viewModelRegistry.register(MatchTrack.class, MatchViewModelInteractiveRegistryEntry.INSTANCE);
    }

}
