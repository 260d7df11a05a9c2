/*
 * Supplies a new DefaultMatchColorModel as the default view model for any track type and is
 * reached through the INSTANCE singleton; the interactive subclass adds the editing widgets.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.match.DefaultMatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

/**
 * Non-interactive registry entry for the default match color model.
 * <p>
 * See also the {@link MatchColorModelInteractiveRegistryEntry}, which adds
 * interactivity.
 * 
 */
public class MatchColorModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<MatchColorModel> {

    /**
     * Singleton instance.
     */
    public static final MatchColorModelNonInteractiveRegistryEntry INSTANCE = new MatchColorModelNonInteractiveRegistryEntry();

    /**
     * Protected so the interactive subclass can extend it while other code uses INSTANCE.
     */
    protected MatchColorModelNonInteractiveRegistryEntry() {
    }

    @Override
    public MatchColorModel createDefaultViewModel(final TrackType<?> trackType) {
        // Ignores trackType and returns a fresh model on each call.
        return new DefaultMatchColorModel();
    }
}
