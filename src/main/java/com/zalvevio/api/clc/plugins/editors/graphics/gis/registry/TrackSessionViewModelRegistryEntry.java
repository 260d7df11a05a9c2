package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

/**
 * Creates, saves, loads and edits the session view models of one type.
 *
 * @param <T> the view model type
 */
public interface TrackSessionViewModelRegistryEntry<T extends TrackSessionViewModel> {

    T createDefaultViewModel(TrackType<?> trackType);

    State save(TrackType<?> trackType, T viewModel);

    void load(TrackType<?> trackType, T viewModel, State state);

    /**
     * A widget bound to the view model, or null when the model has nothing to edit.
     */
    Widget createBoundWidget(TrackType<?> trackType, T viewModel, BindingManager bindingManager);
}
