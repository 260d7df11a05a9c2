/*
 * Resolves a track type to a registry entry and forwards granularity, height model, default view
 * model creation, widget building, load and save to it. Entries are registered either for one
 * TrackType instance or for a track interface. Lookup prefers the TrackType entry, then the
 * track's own interface, then the interfaces between that interface and Track. Every forwarding
 * method delegates to the parent registry when no local entry is found, and throws
 * IllegalArgumentException when there is no parent. Unlike the session view model registry, hits
 * are not cached.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.util.ClassTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of the {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistry}
 * interface, storing factories in maps.
 */
public final class DefaultTrackViewModelRegistry implements TrackViewModelRegistry {


    private final TrackViewModelRegistry parent;

    /**
     * Entries keyed by track interface; register(Class, ...) admits only interfaces.
     */
    private final Map<Class<?>, TrackViewModelRegistryEntry> interfaceMap = new HashMap<Class<?>, TrackViewModelRegistryEntry>();

    /**
     * Entries keyed by TrackType instance, matched through HashMap's use of equals and hashCode;
     * the TrackType entry takes precedence over interfaceMap in getFactory.
     */
    private final Map<TrackType<?>, TrackViewModelRegistryEntry> typeMap = new HashMap<TrackType<?>, TrackViewModelRegistryEntry>();


    /**
     * Create a registry with no delegate instance.
     */
    public DefaultTrackViewModelRegistry() {
        this(null);
    }


    /**
     * Create a registry with a delegate instance.
     *
     * @param parent a parent delegate
     */
    public DefaultTrackViewModelRegistry(TrackViewModelRegistry parent) {
        this.parent = parent;
    }


    @SuppressWarnings("unused")
    @Override
    public void register(Class<?> trackType, TrackViewModelRegistryEntry factory) {
        // The check comes before the put, so a rejected class leaves the map unchanged.
        if (!trackType.isInterface()) {
            throw new IllegalArgumentException("Only track interfaces may be registered, and " + trackType + " is not an interface.");
        }
        // Re-registering the same interface replaces its entry.
        interfaceMap.put(trackType, factory);
    }


    @Override
    public void register(TrackType<?> trackType, TrackViewModelRegistryEntry factory) {
        // Re-registering an equal TrackType replaces its entry.
        typeMap.put(trackType, factory);
    }


    @Override
    public boolean isRegistered(Class<?> trackInterface) {
        // Only the exact key counts here. An interface that getFactory would resolve only through
        // its super-interface scan reports false.
        return interfaceMap.containsKey(trackInterface) || (parent != null && parent.isRegistered(trackInterface));
    }


    @Override
    public boolean isRegistered(TrackType<?> trackType) {
        // Checks run in this order: the exact TrackType locally, the TrackType in the parent
        // chain, then the track interface locally and in the parents through isRegistered(Class).
        return typeMap.containsKey(trackType) ||
                (parent != null && parent.isRegistered(trackType)) ||
                isRegistered(trackType.getTrackInterface());
    }


    @Override
    public Granularity getDefaultGranularityThreshold(TrackType<?> trackType) {
        // Every forwarding method below uses the same order: local entry, else parent, else
        // exception.
        TrackViewModelRegistryEntry factory = getFactory(trackType);
        if (factory != null) {
            return factory.getDefaultGranularityThreshold(trackType);
        } else {
            if (parent != null) {
                return parent.getDefaultGranularityThreshold(trackType);
            } else {
                throw new IllegalArgumentException("Unknown track type: " + trackType);
            }
        }
    }


    @Override
    public HeightModel getDefaultHeightModel(TrackType<?> trackType) {
        // Same resolution order as getDefaultGranularityThreshold.
        TrackViewModelRegistryEntry factory = getFactory(trackType);
        if (factory != null) {
            return factory.getDefaultHeightModel(trackType);
        } else {
            if (parent != null) {
                return parent.getDefaultHeightModel(trackType);
            } else {
                throw new IllegalArgumentException("Unknown track type: " + trackType);
            }
        }
    }


    @Override
    public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry) {
        // The session registry is handed through so the entry can build the individual session
        // view models.
        TrackViewModelRegistryEntry factory = getFactory(trackType);
        if (factory != null) {
            return factory.createDefaultViewModels(trackType, sessionRegistry);
        } else {
            if (parent != null) {
                return parent.createDefaultViewModels(trackType, sessionRegistry);
            } else {
                throw new IllegalArgumentException("Unknown track type: " + trackType);
            }
        }
    }


    @Override
    public Widget createBoundWidget(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels, BindingManager bindingManager) {
        // Same resolution order; the result may be null when the entry's widget factory builds
        // nothing.
        TrackViewModelRegistryEntry factory = getFactory(trackType);
        if (factory != null) {
            return factory.createBoundWidget(trackType, sessionRegistry, viewModels, bindingManager);
        } else {
            if (parent != null) {
                return parent.createBoundWidget(trackType, sessionRegistry, viewModels, bindingManager);
            } else {
                throw new IllegalArgumentException("Unknown track type: " + trackType);
            }
        }
    }


    @Override
    public void load(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels, State state) {
        // Same resolution order; load must resolve to the entry that produced the State in save.
        TrackViewModelRegistryEntry factory = getFactory(trackType);
        if (factory != null) {
            factory.load(trackType, sessionRegistry, viewModels, state);
        } else {
            if (parent != null) {
                parent.load(trackType, sessionRegistry, viewModels, state);
            } else {
                throw new IllegalArgumentException("Unknown track type: " + trackType);
            }
        }
    }


    @Override
    public State save(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry, Collection<TrackSessionViewModel> viewModels) {
        // Same resolution order as load, so the same entry reads and writes a track's state.
        TrackViewModelRegistryEntry factory = getFactory(trackType);
        if (factory != null) {
            return factory.save(trackType, sessionRegistry, viewModels);
        } else {
            if (parent != null) {
                return parent.save(trackType, sessionRegistry, viewModels);
            } else {
                throw new IllegalArgumentException("Unknown track type: " + trackType);
            }
        }
    }


    /**
     * Lookup example: a TrackType whose track interface is A, where A extends B and only B is
     * registered. typeMap misses, interfaceMap.get(A) misses, and the scan returns B's entry.
     */
    private TrackViewModelRegistryEntry getFactory(TrackType<?> trackType) {
        TrackViewModelRegistryEntry factory = typeMap.get(trackType);
        if (factory != null) {
            return factory;
        } else {
            factory = interfaceMap.get(trackType.getTrackInterface());
            if (factory != null) {
                return factory;
            } else {
                // The scan follows ClassTools.getInterfacesBetween order, and the first registered
                // interface wins.
                for (Class key : ClassTools.getInterfacesBetween(trackType.getTrackInterface(), Track.class)) {
                    TrackViewModelRegistryEntry factory1 = interfaceMap.get(key);
                    if (factory1 != null) {
                        return factory1;
                    }
                }

                // null makes the calling method try the parent or throw.
                return null;
            }
        }
    }
}
