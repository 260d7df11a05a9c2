package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of TrackSessionRendererRegistry. Basically a map from track session
 * type to renderer factory. When a renderer is requested, the specified session type is sought
 * in the registry. If a factory is found, it is used to create the corresponding renderer. Otherwise
 * the request is forwarded to the parent registry, or null is returned if there is none.
 */
public final class DefaultTrackSessionRendererRegistry implements TrackSessionRendererRegistry
{
  /** Optional parent registry for hierarchal composition of registry; may be null */
  private final TrackSessionRendererRegistry                                           parent;
  
  /** Map from session type to renderer factory */
  private final Map<Class<? extends TrackSession<?>>, RendererFactory<?,?>>  map = new HashMap<Class<? extends TrackSession<?>>, RendererFactory<?,?>>();

  /**
   * Create a new registry with no parent
   */
  public DefaultTrackSessionRendererRegistry()
  {
    this(null);
  }
  
  /**
   * Create a new registry with the given parent
   * @param parent TrackSessionRendererRegistry that is used to locate renderer if none can be found here; may be null
   */
  public DefaultTrackSessionRendererRegistry(final TrackSessionRendererRegistry parent) {
    this.parent = parent;
  }
  
  @Override
  public <R extends TrackSessionRenderer<R>,P extends TrackSessionRendererPresentationModel<R>> void register(final Class<? extends TrackSession<?>> trackSessionType, final RendererFactory<R,P> rendererFactory) 
  {
    // HashMap accepts null keys and values, and a null factory would later be indistinguishable
    // from "not registered", so both are rejected here.
    if (trackSessionType == null) throw new NullPointerException("null sessionType");
    if (rendererFactory == null) throw new NullPointerException("null rendererFactory");
    // Registering the same session type again replaces the earlier factory.
    map.put(trackSessionType, rendererFactory);
  }

  @Override
  public TrackSessionRenderer<?> createRenderer(final ActiveRenderingContext activeContext, 
      final BackgroundRenderingContext backgroundContext, 
      final TrackSession<?> session, 
      final TrackSessionViewModelProvider trackViewModelProvider, 
      final RendererConfiguration configuration) 
  {
    // Try to locate a renderer factory in the registry
    final RendererFactory<?,?> factory = getBestFromRegistry(session.getClass());
    // If none was found, forward request to parent (if any) otherwise return null
    if (factory == null) {
      if (parent != null) {
        // The parent receives the original session and does its own hierarchy search.
        return parent.createRenderer(activeContext, backgroundContext, session, trackViewModelProvider, configuration);
      } else {
        return null;
      }
    } else {
      // Create the renderer with the found factory
      return factory.createRenderer(activeContext, backgroundContext, session, trackViewModelProvider, configuration);
    }
  }

  /**
   * Return a renderer factory that matches the given session class. If none can be found for the given class,
   * we try the interfaces - depth first. If that fails to find a match, we will go up the class
   * hierarchy.
   * 
   * @param  trackSessionClass input session class to search for
   * @return A matching renderer factory or null if none were found
   */
  private RendererFactory<?,?> getBestFromRegistry(Class<?> trackSessionClass) {
    // Search order: exact class, then each TrackSession interface depth first, then the
    // superclass. If class B extends A and implements S, with factories for both A and S, the
    // factory for S is used. Results are not cached, so the search repeats on every call.
    RendererFactory<?,?> factory = map.get(trackSessionClass);
    if (factory != null) {
      return factory;
    } 
    // Try the interfaces
    
    for (Class<?> cls:trackSessionClass.getInterfaces()) {
      // Interfaces that are not TrackSession subtypes are skipped, since none of their supertypes
      // can be a registered session type.
      if (TrackSession.class.isAssignableFrom(cls)) {
        factory = getBestFromRegistry(cls);
        if (factory != null) {
          return factory;
        }
      }
    }
    // Try the parent class
    final Class<?> superclazz = trackSessionClass.getSuperclass();
    // Interfaces and Object have no superclass, which ends the recursion.
    if (superclazz != null) {
      return getBestFromRegistry(superclazz);
    } else {
      return null;
    }
  }
}
