package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.util.ClassTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of TrackSessionViewModelRegistry.
 * 
 * Entries are registered per view model interface. A lookup for a concrete view model class first tries the
 * class itself, then the interfaces between it and TrackSessionViewModel, and finally forwards the request to
 * the optional parent registry.
 */
public class DefaultTrackSessionViewModelRegistry implements TrackSessionViewModelRegistry
{
  /** Optional parent registry to which unmatched requests will be forwarded */
  private final TrackSessionViewModelRegistry parent;
  
  /** Map from view model class to registry entry */
  private final Map<Class<?>, TrackSessionViewModelRegistryEntry<?>> map = new HashMap<>();
  
  /**
   * Create a registry with no parent. Note that an empty registry will not be useful, at least not for 
   * clients interested in booting up a view
   */
  public DefaultTrackSessionViewModelRegistry() {
    this(null);
  }

  /**
   * Create a registry with the given parent registry. This allows clients to build up any level of indirection/inheritance
   * @param parent Optional parent registry to which unmatched requests will be forwarded
   */
  public DefaultTrackSessionViewModelRegistry(final TrackSessionViewModelRegistry parent) {
    this.parent = parent;
  }
  
  /**
   * Only interfaces can be registered. A concrete class is resolved through the interfaces between
   * it and TrackSessionViewModel.
   */
  @Override
  public <T extends TrackSessionViewModel> void register(final Class<T> clazz, final TrackSessionViewModelRegistryEntry<T> registryEntry) 
  {
    // Currently only support interfaces
    if (!clazz.isInterface()) {
      throw new IllegalArgumentException("Only interfaces may be registered, and " + clazz + " is not an interface");
    }

    // Re-registering replaces the entry, but concrete classes already cached by findFactory keep
    // the previous one.
    map.put(clazz, registryEntry);
  }
  
  @Override
  public boolean isRegistered(final Class<? extends TrackSessionViewModel> clazz) 
  {
    // Checks this registry first, then the parent chain. findFactory may add to the cache here as
    // well.
    return findFactory(clazz) != null || (parent != null && parent.isRegistered(clazz));
  }

  @Override
  public Widget createBoundWidget(final TrackType<?> trackType, final TrackSessionViewModel model, final BindingManager manager) {
    return createBoundWidgetInner(trackType, model, manager);
  }

  @Override
  public void load(final TrackType<?> trackType, final TrackSessionViewModel model, final State state) {
    loadInner(trackType, model, state);
  }
  
  private <T extends TrackSessionViewModel> void loadInner(final TrackType<?> trackType, final T model, final State state) {
    // The cast ties T to the model's runtime class so the found entry can accept the model.
    final TrackSessionViewModelRegistryEntry<T> factory = findFactory((Class<T>)model.getClass());
    if (factory != null) {
      factory.load(trackType, model, state);
    } else if (parent != null) {
      parent.load(trackType, model, state);
    } else {
      // With no entry here and no parent, an unregistered type throws rather than returning null.
      throw new IllegalArgumentException("ViewModel type is not registered: " + model.getClass());
    }
  }

  @Override
  public State save(final TrackType<?> trackType, final TrackSessionViewModel model) {
    return saveInner(trackType, model);
  }
  
  private <T extends TrackSessionViewModel> State saveInner(final TrackType<?> trackType, final T model) 
  {
    final TrackSessionViewModelRegistryEntry<T> factory = findFactory((Class<T>)model.getClass());
    if (factory != null) {
      return factory.save(trackType, model);
    } else if (parent != null) {
      return parent.save(trackType, model);
    } else {
      throw new IllegalArgumentException("ViewModel type is not registered: " + model.getClass());
    }
  }

  private <T extends TrackSessionViewModel> Widget createBoundWidgetInner(final TrackType<?> trackType, final T model, final BindingManager manager)
  {
    final TrackSessionViewModelRegistryEntry<T> factory = findFactory((Class<T>)model.getClass());
    if (factory != null) {
      return factory.createBoundWidget(trackType, model, manager);
    } else if (parent != null) {
      return parent.createBoundWidget(trackType, model, manager);
    } else {
      throw new IllegalArgumentException("ViewModel type is not registered: " + model.getClass());
    }
  }

  @Override
  public <T extends TrackSessionViewModel> T createDefaultViewModel(final TrackType<?> trackType, final Class<T> clazz)
  {
    final TrackSessionViewModelRegistryEntry<T> factory = findFactory(clazz);
    if (factory != null) {
      // The cast is unchecked; the entry for clazz is trusted to create an instance of clazz.
      return (T)factory.createDefaultViewModel(trackType);
      
    } else if (parent != null) {
      return parent.createDefaultViewModel(trackType, clazz);
      
    } else {
      throw new IllegalArgumentException("ViewModel type is not registered: " + clazz);
    }
  }

  private <T extends TrackSessionViewModel> TrackSessionViewModelRegistryEntry<T> findFactory(final Class<T> clss)
  {
    // First, check if the clss is registered
    TrackSessionViewModelRegistryEntry<?> factory = map.get(clss);
    if (factory != null) {
      return (TrackSessionViewModelRegistryEntry<T>)factory;
    }
    
    // Check if the clss has an interface that is registered:
    List<Class<?>> ifcs = ClassTools.getInterfacesBetween(clss, TrackSessionViewModel.class);
    for (Class<?> ifc:ifcs) {
      TrackSessionViewModelRegistryEntry<?> f = map.get(ifc);
      if (f != null) {
        // Only hits are cached; a class with no match is searched again on every call.
        map.put(clss,f); // Add to map so we don't have to compute next time
        return (TrackSessionViewModelRegistryEntry<T>)f;
      }
    }
    
    // Null tells callers to forward to the parent or throw.
    return null;
  }
}
