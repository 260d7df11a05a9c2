package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

/**
 * Slightly opinionated implementation of {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistryEntry}.
 *
 * Save and load methods are naive param-passers, assuming that all work has been already done by loose
 * coupling through the session view models methods. Create bound widget returns always {@code null}.
 *
 * @param <T> a {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel} subtype
 */
public abstract class AbstractTrackSessionViewModelRegistryEntry<T extends TrackSessionViewModel> implements TrackSessionViewModelRegistryEntry<T> {


    /**
     * The track type is ignored; the saved state comes entirely from the view model's own save.
     */
    @Override
    public State save(TrackType<?> trackType, T viewModel) {
        return viewModel.save();
    }

    @Override
    public void load(TrackType<?> trackType, T viewModel, State state) {
        // The state is handed straight to the view model, so it must be the same shape that the
        // view model's save produced.
        viewModel.load(state);
    }

    @Override
    public Widget createBoundWidget(TrackType<?> trackType, T viewModel, BindingManager bindingManager) {
        // Always null. The interactive widget factory drops null widgets, so models served by such
        // an entry add nothing to the panel.
        return null;
    }
}
