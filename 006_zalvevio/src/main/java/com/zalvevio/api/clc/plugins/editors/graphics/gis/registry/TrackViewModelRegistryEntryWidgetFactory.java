package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Collection;

/**
 * A widget creator.
 * <p>
 * It has several input parameters, but implementors are allowed to ignore them if not needed.
 */
public interface TrackViewModelRegistryEntryWidgetFactory {
    /**
     * Create a bound widget from the specified parameters.
     *
     * @param type the data type
     * @param registry the registry
     * @param allViewModels all the view models
     * @param bindingManager the binding manager
     * @param widgetId the WidgetId
     * @param classes any possible extra classes to handle it
     * @return a Widget
     */
    public Widget createBoundWidget(final TrackType<?> type, final TrackSessionViewModelRegistry registry, final Collection<TrackSessionViewModel> allViewModels, final BindingManager bindingManager, final WidgetId widgetId, final Class<?>[] classes);
}
