package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Collection;

/**
 * Widget factory that ignores all of its inputs and builds no widget at all.
 */
public class TrackViewModelNonInteractiveRegistryEntryWidgetFactory implements TrackViewModelRegistryEntryWidgetFactory {

    public TrackViewModelNonInteractiveRegistryEntryWidgetFactory() {
    }

    @Override
    public Widget createBoundWidget(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels, BindingManager bindingManager, WidgetId wid, Class<?>[] ignoredModelTypes) {
        // AbstractTrackViewModelRegistryEntry passes this null straight on, so its callers must
        // accept a missing widget.
        return null;
    }
}
