package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Collection;
import java.util.List;

/**
 * Registry of the view model entries of each kind of track: by track interface, or by a single
 * track type.
 */
public interface TrackViewModelRegistry {

    /**
     * Registers an entry for every track type whose track interface is, or extends, the given
     * interface.
     */
    void register(Class<?> trackInterface, TrackViewModelRegistryEntry entry);

    void register(TrackType<?> trackType, TrackViewModelRegistryEntry entry);

    boolean isRegistered(Class<?> trackInterface);

    boolean isRegistered(TrackType<?> trackType);

    Granularity getDefaultGranularityThreshold(TrackType<?> trackType);

    HeightModel getDefaultHeightModel(TrackType<?> trackType);

    List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry);

    Widget createBoundWidget(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels, BindingManager bindingManager);

    void load(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels, State state);

    State save(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels);
}
