package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.util.ClassTools;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.PanelWidget;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Collection;

/**
 * Builds one panel widget for a track by asking the session registry for a bound widget for each
 * view model, skipping ignored types and null results.
 */
public class TrackViewModelInteractiveRegistryEntryWidgetFactory implements TrackViewModelRegistryEntryWidgetFactory{

    public TrackViewModelInteractiveRegistryEntryWidgetFactory() {
    }

    @Override
    public Widget createBoundWidget(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels, BindingManager bindingManager, WidgetId wid, Class<?>[] ignoredModelTypes) {
        // The panel takes the widget id supplied by the registry entry.
        PanelWidget.PanelWidgetBuilder builder = PanelWidget.build(wid);
        for (TrackSessionViewModel viewModel : viewModels) {
            if (!ClassTools.isInstanceOfAny(viewModel, ignoredModelTypes)) {
                Widget w = sessionRegistry.createBoundWidget(trackType, viewModel, bindingManager);
                // Entries such as AbstractTrackSessionViewModelRegistryEntry return null, which
                // adds nothing to the panel.
                if (w != null) {
                    builder.addAtoms(w);
                }
            }
        }
        // With no view models, or with all of them ignored, an empty panel is returned.
        return builder.done();
    }
}
