/*
 * Maps TrackSession classes to renderer factories and creates a renderer for a session from the
 * closest registered factory for the session's runtime class. The lookup tries the exact class
 * first. It then tries the TrackSession sub-interfaces that class declares, then moves to the
 * superclass and repeats. Only when nothing matches locally is the call handed to the parent
 * registry, and with no parent the result is null. Registering a session type again replaces its
 * factory.
 */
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
 * Default implementation of the {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionRendererRegistry} interface.
 *
 * The registry will do a best-match-lookup for the renderer responsible for drawing the given session.
 *
 * Instances of this class may delegate to a parent instance, if input query is not found.
 */
public final class DefaultTrackSessionRendererRegistry implements TrackSessionRendererRegistry {


    /**
     * Optional fallback registry; null ends the delegation chain.
     */
    private final TrackSessionRendererRegistry parent;
    private final Map<Class<? extends TrackSession<?>>, RendererFactory<?,?>> map = new HashMap<Class<? extends TrackSession<?>>, RendererFactory<?,?>>();



    public DefaultTrackSessionRendererRegistry() {
        this(null);
    }

    public DefaultTrackSessionRendererRegistry(TrackSessionRendererRegistry parent) {
        this.parent = parent;
    }






    @Override
    public <R extends TrackSessionRenderer<R>,P extends TrackSessionRendererPresentationModel<R>> void register(Class<? extends TrackSession<?>> sessionType, RendererFactory<R,P> rendererFactory) {
        if (sessionType == null) {
            throw new NullPointerException("null sessionType");
        }
        if (rendererFactory == null) {
            throw new NullPointerException("null rendererFactory");
        }
        map.put(sessionType, rendererFactory);
    }


    @Override
    public TrackSessionRenderer<?> createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context, TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider, RendererConfiguration rendererConfiguration) {
        // session must be non-null, because its runtime class is read before anything else.
        RendererFactory<?,?> factory = getBestFromRegistry(session.getClass());
        if (factory == null) {
            if (parent != null) {
                return parent.createRenderer(activeContext, context, session, viewModelProvider, rendererConfiguration);
            } else {
                return null;
            }
        } else {
            return factory.createRenderer(activeContext, context, session, viewModelProvider, rendererConfiguration);
        }
    }


    private RendererFactory<?,?> getBestFromRegistry(Class<?> key) {
        RendererFactory<?,?> value = map.get(key);
        if (value != null) {
            return value;
        } else {
            Class<?>[] interfaces = key.getInterfaces();
            for (Class<?> interfaze : interfaces) {
                // Interfaces that do not extend TrackSession cannot be keys, since register only
                // takes TrackSession types, so they are not searched.
                if (TrackSession.class.isAssignableFrom(interfaze)) {
                    value = getBestFromRegistry(interfaze);
                    if (value != null) {
                        return value;
                    }
                }
            }

            if (key.getSuperclass() != null) {
                return getBestFromRegistry(key.getSuperclass());
            } else {
                // Results are not cached, so each createRenderer call walks the hierarchy again.
                return null;
            }
        }
    }


}
