/*
 * Saves, loads and builds the widget for all of a track's session view models by handing each one
 * that is not excluded by ignoredModelTypes to a TrackSessionViewModelRegistry. save writes one
 * child State per view model, keyed by its id, and load reads back the child with the same id, so
 * ids must match between the two calls. The bound widget comes from the injected widget factory,
 * which receives the same ignored types.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.util.ClassTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Collection;

/**
 * Basic implementation of {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntry}.
 */
public abstract class AbstractTrackViewModelRegistryEntry implements TrackViewModelRegistryEntry {

    private final WidgetId wid;
    private final TrackViewModelRegistryEntryWidgetFactory widgetFactory;
    /**
     * save and load both check these with ClassTools.isInstanceOfAny, so a view model that is an
     * instance of any of them is neither saved nor loaded here.
     */
    private final Class<?>[] ignoredModelTypes;


    /**
     * A track model should be a pure delegates for the session view models registry and its entries.
     *
     * @param widgetFactory a widget factory for bound widgets
     * @param ignoredModelTypes view models that should not be redirected to the session registry
     */
    public AbstractTrackViewModelRegistryEntry(WidgetId wid, TrackViewModelRegistryEntryWidgetFactory widgetFactory, Class<?>... ignoredModelTypes) {
        this.ignoredModelTypes = ignoredModelTypes;
        this.wid = wid;
        this.widgetFactory = widgetFactory;
    }

    @Override
    public Granularity getDefaultGranularityThreshold(TrackType<?> trackType) {
        // The same default applies to every track type unless a subclass overrides this method.
        return Granularity.ONE;
    }

    @Override
    public State save(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels) {
        State state = new State();
        for (TrackSessionViewModel viewModel : viewModels) {
            if (ClassTools.isInstanceOfAny(viewModel, ignoredModelTypes)) {
                continue;
            }
            // The session registry picks the entry by the view model's type and returns its State,
            // which is stored under the view model's id.
            state.put(viewModel.getId(), sessionRegistry.save(trackType, viewModel));
        }
        return state;
    }

    @Override
    public void load(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels, State state) {
        for (TrackSessionViewModel viewModel : viewModels) {
            if (ClassTools.isInstanceOfAny(viewModel, ignoredModelTypes)) {
                continue;
            }
            // Reads the child saved under the same id as in save.
            sessionRegistry.load(trackType, viewModel, state.getChild(viewModel.getId()));
        }
    }

    @Override
    public Widget createBoundWidget(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels, BindingManager bindingManager) {
        // The ignored types are passed on so the widget factory can skip the same view models that
        // save and load skip.
        return widgetFactory.createBoundWidget(trackType, sessionRegistry, viewModels, bindingManager, wid, ignoredModelTypes);
    }
}
