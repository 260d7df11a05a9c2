/*
 * Handles the view models of one kind of track: it gives the defaults (a granularity threshold, a
 * height model and a list of session view models) and builds a widget for, loads, or saves a
 * collection of those models. The four methods that deal with session view models also take the
 * TrackSessionViewModelRegistry to work with, and TrackViewModelRegistry declares these same six
 * methods with the same parameters.
 */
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
 * Knows the view models a kind of track is shown with, and saves, loads and edits them.
 */
public interface TrackViewModelRegistryEntry {

    Granularity getDefaultGranularityThreshold(TrackType<?> trackType);

    HeightModel getDefaultHeightModel(TrackType<?> trackType);

    List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry);

    Widget createBoundWidget(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels, BindingManager bindingManager);

    void load(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels, State state);

    State save(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels);
}
