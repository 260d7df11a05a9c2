/*
 * Registry entry that gives unresolved tracks a minimal set of view-model defaults through one
 * shared instance. It creates no view models and no bound widget. It saves an empty State and
 * ignores the state passed to load. The only defaults that carry values are the fixed height model
 * and the ONE granularity threshold.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.unresolved;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.AbstractHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UnresolvedViewModelRegistryEntry implements TrackViewModelRegistryEntry {
    /**
     * The constructor is private, so every caller uses this one instance.
     */
    public static final UnresolvedViewModelRegistryEntry INSTANCE = new UnresolvedViewModelRegistryEntry();

    private UnresolvedViewModelRegistryEntry() {
    }

    @Override
    public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType,
            TrackSessionViewModelRegistry sessionRegistry) {
        // A new, empty, mutable list is returned on each call, so one caller's additions do not
        // show up in another call's result.
        return new ArrayList<TrackSessionViewModel>();
    }

    @Override
    public Widget createBoundWidget(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels,
            BindingManager bindingManager) {
        return null;
    }

    @Override
    public Granularity getDefaultGranularityThreshold(TrackType<?> trackType) {
        return Granularity.ONE;
    }

    @Override
    public HeightModel getDefaultHeightModel(TrackType<?> trackType) {
        // A new anonymous model is built on each call. Its height starts at 20, which is also its
        // minimum, and its maximum is 40.
        return new AbstractHeightModel() {
            @Override
            public double getMinHeight() {
                return 20;
            }

            @Override
            public double getMaxHeight() {
                return 40;
            }

            @Override
            public double getHeight() {
                return 20;
            }
        };
    }

    @Override
    public State save(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels) {
        // The returned State is empty, which matches load, since load reads nothing from its
        // state.
        return new State();
    }

    @Override
    public void load(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels, State state) {
    }

}
