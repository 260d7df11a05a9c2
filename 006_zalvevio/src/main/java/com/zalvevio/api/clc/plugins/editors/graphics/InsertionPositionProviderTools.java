/*
 * Checks each track's class, its interfaces and its superclasses for an InsertionSource
 * annotation, and from that decides whether the track can define insertions at all, whether it is
 * optional and so listed in the side panel, or whether its insertions are always included. A
 * separate injector, loaded once by class name when this class initializes, supplies the provider
 * returned by getNothingInsertionProvider.
 */
package com.zalvevio.api.clc.plugins.editors.graphics;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.InsertionSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.Arrays;
import java.util.LinkedList;

import org.slf4j.Logger;

public abstract class InsertionPositionProviderTools
{

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "InsertionPositionProviderTools");
    /**
     * Set once during class initialization; it is null when the reflective construction in
     * createInstance fails.
     */
    private static InsertionPositionProviderToolsInjector instance = createInstance();

    private static InsertionPositionProviderToolsInjector createInstance()
    {
        try {
            // The named class needs a no-argument constructor and must implement
            // InsertionPositionProviderToolsInjector; a missing class, a failing constructor or a
            // failed cast all end in the catch block below.
            return (InsertionPositionProviderToolsInjector) Class.forName("com.zalvevio.plugins.editors.graphics.InsertionPositionProviderToolsInjectorImpl").getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LOGGER.error("Could not instantiate insertions position provider tools dependency injection", e);
            return null;
        }
    }

    private static InsertionSource getInsertionSourceAnnotation(Track<?> track) {
        // Breadth-first search through the track's class, its interfaces and super classes for an InsertionSource annotation.
        LinkedList<Class<?>> types = new LinkedList<Class<?>>(); // use linked list to ensure that the first proper inner most class and its interfaces are found before generalizing.
        types.add(track.getClass());
        while (!types.isEmpty()) {
            Class<?> type = types.removeFirst();
            InsertionSource annotation = type.getAnnotation(InsertionSource.class); // looks at both inherited and directly added annotations
            if (annotation != null) {
                return annotation;
            }

            // Object has no supertypes to queue. A type reachable by several paths can be queued
            // more than once, which only repeats a lookup.
            if (type != Object.class) {
                types.addAll(Arrays.asList(type.getInterfaces()));
                if (type.getSuperclass() != null) {  // the super class is null for interface types
                    types.add(type.getSuperclass());
                }
            }
        }
        return null;
    }

    public static boolean canTrackDefineInsertions(Track<?> track) {
        InsertionSource annotation = getInsertionSourceAnnotation(track);
        return annotation != null;
    }

    public static boolean showTrackInSidePanel(Track<?> track){
        InsertionSource annotation = getInsertionSourceAnnotation(track);
        if (annotation != null) {
            // A track with any other Inclusion value, or with no annotation, is not shown in the
            // side panel.
            return annotation.value() == InsertionSource.Inclusion.OPTIONAL;
        }
        return false;
    }

    public static boolean alwaysGetInsertionsFromTrack(Track<?> track){
        InsertionSource annotation = getInsertionSourceAnnotation(track);
        if (annotation != null) {
          return annotation.value() == InsertionSource.Inclusion.ALWAYS_INCLUDED;
        }
        return false;
    }

    public static InsertionPositionProvider getNothingInsertionProvider() {
      return instance.getNothingInsertionProvider();
    }

    public interface InsertionPositionProviderToolsInjector {

        InsertionPositionProvider getNothingInsertionProvider();
    }

}
