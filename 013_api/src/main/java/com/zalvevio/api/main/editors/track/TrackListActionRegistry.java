/*
 * Registers default track-list actions with a registry class that lives in the plugin layer and is
 * reached only through reflection. The static initializer loads that class through the plugin
 * class loader and resolves its static `registerGenericTrack` method once. If either step fails,
 * loading this class fails. Each later call to `registerDefaultActions` reuses the cached
 * `Method`.
 */
package com.zalvevio.api.main.editors.track;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;

public final class TrackListActionRegistry {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, TrackListActionRegistry.class);
    private static final Class<?> REGISTRY;
    private static final Method REGISTER_DEFAULT_ACTION_METHOD;
    
    static {
        try {
            // Passing `true` runs the registry's static initializer now, so a broken plugin class
            // shows up when this class loads.
            REGISTRY = Class.forName("com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackActionButtonsModelRegistry", true,
                                     ApplicationContext.PLUGIN_CLASS_LOADER);
            REGISTER_DEFAULT_ACTION_METHOD = REGISTRY.getMethod("registerGenericTrack", String.class, Function.class, Predicate.class );
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
            // The exception thrown here surfaces as an `ExceptionInInitializerError`, so every
            // later use of this class fails too.
            throw new RuntimeException("Unable to properly initialize TrackListActionRegistry: " + e.getMessage()); 
        }
    }

    private TrackListActionRegistry() {
        //private constructor to enforce static class
        
    }
    
    
    public static <T> void registerDefaultActions(String classKey, Function<T, Region> getItem, Predicate<Tracklet<T>> isEmpty){
       
        try {
            // The null receiver makes this a static call. The generic types of `getItem` and
            // `isEmpty` are erased at runtime, so only their raw `Function` and `Predicate` types
            // are matched. Failures are logged as warnings, not rethrown, so callers carry on
            // without the actions.
            TrackListActionRegistry.REGISTER_DEFAULT_ACTION_METHOD.invoke(null, classKey, getItem, isEmpty);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
            LOGGER.warn("Failed to register default actions for class key {}: {}", classKey, e.getMessage());
        }

    }
    
}
