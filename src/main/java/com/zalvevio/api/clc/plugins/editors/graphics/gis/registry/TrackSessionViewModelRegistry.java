/*
 * Registry that maps each view model interface to a TrackSessionViewModelRegistryEntry through
 * register; isRegistered asks whether an interface has one. The other methods match the entry's in
 * name and in what they return (a default model, a bound widget, a loaded or a saved State), and
 * like the entry's each takes the track type, with createDefaultViewModel also taking the class of
 * the model it returns.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

/**
 * Registry of the entries that handle each type (interface) of session view model.
 */
public interface TrackSessionViewModelRegistry {

    /**
     * Registers the entry for a view model interface.
     */
    <T extends TrackSessionViewModel> void register(Class<T> viewModelType, TrackSessionViewModelRegistryEntry<T> entry);

    boolean isRegistered(Class<? extends TrackSessionViewModel> viewModelType);

    <T extends TrackSessionViewModel> T createDefaultViewModel(TrackType<?> trackType, Class<T> viewModelType);

    Widget createBoundWidget(TrackType<?> trackType, TrackSessionViewModel viewModel, BindingManager bindingManager);

    void load(TrackType<?> trackType, TrackSessionViewModel viewModel, State state);

    State save(TrackType<?> trackType, TrackSessionViewModel viewModel);
}
