/*
 * Maps track types and track interfaces to registry entries and forwards each view-model query for
 * a track type to the entry found for it, falling back to an optional parent registry and
 * otherwise throwing IllegalArgumentException. Lookup within this registry tries the exact track
 * type first, then the track's interface, then the interfaces between it and Track. Because the
 * local lookup includes interface matches, an interface registered here takes precedence over a
 * type-specific entry held by the parent. Registries are chained by passing a parent to the
 * constructor.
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

public final class DefaultTrackViewModelRegistry implements TrackViewModelRegistry {

    /**
     * Creates a root registry with no parent, so unresolved track types end in
     * IllegalArgumentException.
     */
    public DefaultTrackViewModelRegistry() {
        this(null);
    }

    public DefaultTrackViewModelRegistry(final TrackViewModelRegistry parent) {
        this.parent = parent;
    }

    /**
     * Consulted only when this registry has no matching entry of its own; null ends the chain.
     */
    private final TrackViewModelRegistry parent;
    private final Map<Class<?>, TrackViewModelRegistryEntry> interfaceMap = new HashMap<>();
    private final Map<TrackType<?>, TrackViewModelRegistryEntry> typeMap = new HashMap<>();

    @Override
    public void register(final Class<?> trackInterface, final TrackViewModelRegistryEntry factory) {
        // Only interfaces are accepted because getFactory looks entries up by the track's
        // interface and its super-interfaces; a null argument fails here with
        // NullPointerException.
        if (!trackInterface.isInterface()) {
            throw new IllegalArgumentException("Only track interfaces may be registered, and " + trackInterface + " is not an interface.");
        }
        // A second registration for the same interface replaces the first.
        interfaceMap.put(trackInterface, factory);
    }

    @Override
    public void register(final TrackType<?> trackType,
                         final TrackViewModelRegistryEntry factory) {
        // Replaces any entry already registered for this type; no interface check applies here.
        typeMap.put(trackType, factory);
    }

    @Override
    public boolean isRegistered(final Class<?> trackInterface) {
        // True if registered here or anywhere up the parent chain.
        if (interfaceMap.containsKey(trackInterface)) {
            return true;
        } else if (parent != null && parent.isRegistered(trackInterface)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRegistered(final TrackType<?> trackType) {
        // Checks this type map, then the whole parent chain for the type, then the track's own
        // interface through isRegistered(Class), which walks the parents again.
        if (typeMap.containsKey(trackType)) {
            return true;
        } else if (parent != null && parent.isRegistered(trackType)) {
            return true;
        } else if (isRegistered(trackType.getTrackInterface())) {
            return true;
        }
        return false;
    }


    @Override
    public Granularity getDefaultGranularityThreshold(final TrackType<?> trackType) {
        // Same pattern in all the methods below: a local entry, found by type or interface, wins;
        // the parent is asked only when there is none; with neither, the type is reported as
        // unknown.
        final TrackViewModelRegistryEntry vmre = getFactory(trackType);
        if (vmre!=null) {
            return vmre.getDefaultGranularityThreshold(trackType);
        } else if (parent!=null) {
            return parent.getDefaultGranularityThreshold(trackType);
        }
        throw new IllegalArgumentException("Unknown track type: " + trackType);
    }

    @Override
    public HeightModel getDefaultHeightModel(final TrackType<?> trackType) {
        final TrackViewModelRegistryEntry vmre = getFactory(trackType);
        if (vmre!=null) {
            return vmre.getDefaultHeightModel(trackType);
        } else if (parent!=null) {
            return parent.getDefaultHeightModel(trackType);
        }
        throw new IllegalArgumentException("Unknown track type: " + trackType);
    }

    @Override
    public List<TrackSessionViewModel> createDefaultViewModels(final TrackType<?> trackType, final TrackSessionViewModelRegistry vmre) {
        final TrackViewModelRegistryEntry f = getFactory(trackType);
        if (f!=null) {
            return f.createDefaultViewModels(trackType, vmre);
        } else if (parent!=null) {
            return parent.createDefaultViewModels(trackType, vmre);
        }
        throw new IllegalArgumentException("Unknown track type: " + trackType);
    }

    @Override
    public Widget createBoundWidget(final TrackType<?> trackType, TrackSessionViewModelRegistry registry, Collection<TrackSessionViewModel> vmList, BindingManager bm) {
        final TrackViewModelRegistryEntry f = getFactory(trackType);
        if (f!=null) {
            return f.createBoundWidget(trackType, registry, vmList, bm);
        } else if (parent!=null) {
            return parent.createBoundWidget(trackType, registry, vmList, bm);
        }
        throw new IllegalArgumentException("Unknown track type: " + trackType);
    }

    @Override
    public void load(final TrackType<?> trackType, final TrackSessionViewModelRegistry vmRegistry, final Collection<TrackSessionViewModel> vmList, final State state) {
        final TrackViewModelRegistryEntry f = getFactory(trackType);
        if (f!=null) {
            f.load(trackType, vmRegistry, vmList, state);
        } else if (parent!=null) {
            parent.load(trackType, vmRegistry, vmList, state);
        } else {
            throw new IllegalArgumentException("Unknown track type: " + trackType);
        }
    }

    @Override
    public State save(final TrackType<?> trackType, final TrackSessionViewModelRegistry vmRegistry, final Collection<TrackSessionViewModel> vmList) {
        final TrackViewModelRegistryEntry f = getFactory(trackType);
        if (f!=null) {
            return f.save(trackType, vmRegistry, vmList);
        } else if (parent!=null) {
            return parent.save(trackType, vmRegistry, vmList);
        } else {
            throw new IllegalArgumentException("Unknown track type: " + trackType);
        }
    }

    /**
     * Resolves an entry in this registry only, never the parent: exact type entry first, then the
     * entry for the track interface, then the first match among its super-interfaces; null when
     * nothing matches.
     */
    private TrackViewModelRegistryEntry getFactory(final TrackType<?> trackType) {
        final TrackViewModelRegistryEntry vmreForType = typeMap.get(trackType);
        if (vmreForType != null) {
            return  vmreForType;
        }

        // search interfaces for track type
        final TrackViewModelRegistryEntry vmreForInterface = interfaceMap.get(trackType.getTrackInterface());
        if (vmreForInterface != null) {
            return vmreForInterface;
        }
        // Searches the interfaces ClassTools.getInterfacesBetween returns for the track interface
        // and Track, in list order, so an entry on a more general track interface can serve a more
        // specific one.
        final List<Class<? extends Track>> interfaces = ClassTools.getInterfacesBetween(trackType.getTrackInterface(), Track.class);
        for (final Class<? extends Track> track : interfaces) {
            final TrackViewModelRegistryEntry vmre = interfaceMap.get(track);
            if (vmre != null) {
                return vmre;
            }
        }
        // unknown track type
        return null;
    }
}
