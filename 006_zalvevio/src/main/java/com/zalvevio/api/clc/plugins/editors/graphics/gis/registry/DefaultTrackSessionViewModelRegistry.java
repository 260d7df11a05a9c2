/*
 * Maps TrackSessionViewModel interfaces to registry entries and routes save, load, widget creation
 * and default view model creation to the entry found for a view model's type. Lookup tries the
 * exact class first, then the interfaces between it and TrackSessionViewModel, and caches a hit
 * under the looked-up class. A type with no local entry goes to the parent registry. With no
 * parent, these calls throw IllegalArgumentException, while isRegistered returns false. The public
 * methods pass through private generic helpers so that the entry's type parameter lines up with
 * the view model.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.util.ClassTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of the view model registry interface.
 *
 * Instances of this class may delegate to a parent instance, if input query is not found.
 *
 *  todo add get(session viewModel type), make session viewmodel interfaces final, allowing specialization only through this registry, abandon lots of method, create simpler renderers
 */
public class DefaultTrackSessionViewModelRegistry implements TrackSessionViewModelRegistry {


    private final TrackSessionViewModelRegistry parent;

    /**
     * Holds the registered interfaces plus any concrete classes that findFactory adds as a cache,
     * so its keys are not only interfaces.
     */
    private final Map<Class<?>, TrackSessionViewModelRegistryEntry<?>> map = new HashMap<Class<?>, TrackSessionViewModelRegistryEntry<?>>();





    public DefaultTrackSessionViewModelRegistry() {
        this(null);
    }

    public DefaultTrackSessionViewModelRegistry(TrackSessionViewModelRegistry parent) {
        this.parent = parent;
    }



    @Override
    @SuppressWarnings({"unchecked", "unused"})
    public <T extends TrackSessionViewModel> void register(Class<T> viewModelType, TrackSessionViewModelRegistryEntry<T> factory) {
        // Only interface keys can be reached by the interface scan in findFactory, so classes are
        // refused here.
        if (!viewModelType.isInterface()) {
            throw new IllegalArgumentException("Only interfaces may be registered, and " + viewModelType + " is not an interface");
        }
        // Registering an interface again replaces its entry. Classes already cached with the old
        // entry keep the old entry.
        map.put(viewModelType, factory);
    }


    @Override
    public boolean isRegistered(Class<? extends TrackSessionViewModel> viewModelType) {
        // The local lookup runs first and fills the cache on a hit; the parent is asked only on a
        // local miss.
        return findFactory(viewModelType) != null || (parent != null && parent.isRegistered(viewModelType));
    }


    @Override
    public Widget createBoundWidget(TrackType<?> trackType, TrackSessionViewModel viewModel, BindingManager bindingManager) {
        return createBoundWidgetInner(trackType, viewModel, bindingManager);
    }

    @Override
    public void load(TrackType<?> trackType, TrackSessionViewModel trackSessionViewModel, State state) {
        loadInner(trackType, trackSessionViewModel, state);
    }


    @SuppressWarnings({"unchecked", "ToArrayCallWithZeroLengthArrayArgument"})
    private <T extends TrackSessionViewModel> void loadInner(TrackType<?> trackType, T viewModel, State state) {
        // The key is the runtime class, so a concrete view model is resolved through its
        // interfaces; the cast only aligns the generics.
        TrackSessionViewModelRegistryEntry<T> factory = findFactory((Class<T>) viewModel.getClass());
        if (factory != null) {
            factory.load(trackType, viewModel, state);
        } else if (parent != null) {
            parent.load(trackType, viewModel, state);
        } else {
            // Reached only when there is no local entry and no parent.
            throw new IllegalArgumentException("ViewModel type is not registered: " + viewModel.getClass());
        }
    }



    @Override
    public State save(TrackType<?> trackType, TrackSessionViewModel trackSessionViewModel) {
        return saveInner(trackType, trackSessionViewModel);
    }


    @SuppressWarnings({"unchecked", "ToArrayCallWithZeroLengthArrayArgument"})
    private <T extends TrackSessionViewModel> State saveInner(TrackType<?> trackType, T viewModel) {
        // Same resolution order as loadInner, returning the State that the entry produces.
        TrackSessionViewModelRegistryEntry<T> factory = findFactory((Class<T>) viewModel.getClass());
        if (factory != null) {
            return factory.save(trackType, viewModel);
        } else if (parent != null) {
            return parent.save(trackType, viewModel);
        } else {
            throw new IllegalArgumentException("ViewModel type is not registered: " + viewModel.getClass());
        }
    }


    @SuppressWarnings({"unchecked", "ToArrayCallWithZeroLengthArrayArgument"})
    private <T extends TrackSessionViewModel> Widget createBoundWidgetInner(TrackType<?> trackType, T viewModel, BindingManager bindingManager) {
        // Same resolution order; an entry may return null, as
        // AbstractTrackSessionViewModelRegistryEntry does.
        TrackSessionViewModelRegistryEntry<T> factory = findFactory((Class<T>) viewModel.getClass());
        if (factory != null) {
            return factory.createBoundWidget(trackType, viewModel, bindingManager);
        } else if (parent != null) {
            return parent.createBoundWidget(trackType, viewModel, bindingManager);
        } else {
            throw new IllegalArgumentException("ViewModel type is not registered: " + viewModel.getClass());
        }
    }

    @SuppressWarnings({"ToArrayCallWithZeroLengthArrayArgument", "unchecked"})
    @Override
    public <T extends TrackSessionViewModel> T createDefaultViewModel(TrackType<?> trackType, Class<T> viewModelType) {
        // The requested type itself is the key, typically a registered interface, because no view
        // model instance exists yet.
        TrackSessionViewModelRegistryEntry<T> factory = findFactory(viewModelType);
        if (factory != null) {
            return factory.createDefaultViewModel(trackType);
        } else if (parent != null) {
            return parent.createDefaultViewModel(trackType, viewModelType);
        } else {
            throw new IllegalArgumentException("ViewModel type is not registered: " + viewModelType);
        }
    }


    @SuppressWarnings({"ToArrayCallWithZeroLengthArrayArgument", "unchecked"})
    private <T extends TrackSessionViewModel> TrackSessionViewModelRegistryEntry<T> findFactory(Class<T> type) {
        TrackSessionViewModelRegistryEntry<T> factory = (TrackSessionViewModelRegistryEntry<T>) map.get(type);
        if (factory != null) {
            return factory;
        } else {
            // The scan follows the order that ClassTools.getInterfacesBetween yields, and the
            // first interface with an entry wins.
            for (Class key : ClassTools.getInterfacesBetween(type, TrackSessionViewModel.class)) {
                TrackSessionViewModelRegistryEntry<T> factory1 = (TrackSessionViewModelRegistryEntry<T>) map.get(key);
                if (factory1 != null) {
                    // Caching example: a class implementing registered interface X is stored under
                    // its own class on first lookup, so later calls succeed at map.get without
                    // scanning.
                    map.put(type, factory1);
                    return factory1;
                }
            }
            return null;
        }
    }
}
