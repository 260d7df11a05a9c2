/*
 * Registry entry for band tracks, used through the single INSTANCE. Its default view models hold
 * only a FontModel, and it offers no settings widget. Its default height model allows 10 to 40
 * with a default of 18. The granularity threshold is Granularity.ONE. Save writes an empty State
 * and load reads nothing, so no band-specific settings are kept between sessions.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.band;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.AbstractHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultBandViewModelRegistryEntry implements TrackViewModelRegistryEntry {

    public static final DefaultBandViewModelRegistryEntry INSTANCE = new DefaultBandViewModelRegistryEntry();

    private DefaultBandViewModelRegistryEntry() {
    }

    @Override
    public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry) {
        List<TrackSessionViewModel> result = new ArrayList<TrackSessionViewModel>();
        // Only a font model is created here; the height model comes from getDefaultHeightModel
        // instead.
        result.add(sessionRegistry.createDefaultViewModel(trackType, FontModel.class));
        return result;
    }

    @Override
    public Widget createBoundWidget(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry,
                                    Collection<TrackSessionViewModel> viewModels, BindingManager bindingManager) {
        // Returns null, so band tracks get no bound settings widget from this entry.
        return null;
    }

    @Override
    public Granularity getDefaultGranularityThreshold(TrackType<?> trackType) {
        return Granularity.ONE;
    }

    @Override
    public HeightModel getDefaultHeightModel(TrackType<?> trackType) {
        // A new model on each call; getHeight returns the constant 18, inside the 10 to 40 bounds
        // it reports.
        return new AbstractHeightModel() {
            @Override
            public double getMinHeight() {
                return 10;
            }

            @Override
            public double getMaxHeight() {
                return 40;
            }

            @Override
            public double getHeight() {
                return 18;
            }
        };
    }

    @Override
    public State save(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels) {
        // Nothing is written, which matches load ignoring its state.
        return new State();
    }

    @Override
    public void load(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels, State state) {
    }
}
