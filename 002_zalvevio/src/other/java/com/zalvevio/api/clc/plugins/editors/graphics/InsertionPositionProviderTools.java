/*
 * Static helpers that read a track's InsertionSource annotation to decide whether the track can
 * supply insertions. They also decide whether it is offered in the side panel (OPTIONAL) or always
 * included (ALWAYS_INCLUDED). The annotation is found by a breadth-first search over the track's
 * class, interfaces and superclasses. A do-nothing provider comes from an implementation class
 * loaded by name when this class initialises.
 */
package com.zalvevio.api.clc.plugins.editors.graphics;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.InsertionSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.Arrays;
import java.util.LinkedList;

import org.slf4j.Logger;

public abstract class InsertionPositionProviderTools {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, InsertionPositionProviderTools.class.getSimpleName());
    /**
     * If loading fails, the error is logged and instance stays null, so
     * getNothingInsertionProvider then throws NullPointerException.
     */
    private static InsertionPositionProviderToolsInjector instance = createInstance();

    private static InsertionPositionProviderToolsInjector createInstance() {
        try {
            // The class must have a public no-argument constructor and implement the injector
            // interface; any exception, such as class not found or a failed cast, is caught.
            return (InsertionPositionProviderToolsInjector) Class.forName("com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProviderToolsInjectorImpl").newInstance();
        } catch (Exception e) {
            LOGGER.error("Could not instantiate insertions position provider tools dependency injection", e);
            return null;
        }
    }

    // Breadth-first search through the class, its interfaces and superclasses
    private static InsertionSource getInsertionSourceAnnotation(Track<?> track) {
        LinkedList lc = new LinkedList();
        lc.add(track.getClass());

        Class c;
        do {
            if (lc.isEmpty()) {
                // An empty queue means no type in the hierarchy carries the annotation.
                return null;
            }

            c = (Class) lc.removeFirst();
            InsertionSource a = (InsertionSource) c.getAnnotation(InsertionSource.class);
            if (a != null) {
                return a;
            }

            // A type reachable by several paths can be queued and checked more than once. Object
            // adds nothing further.
            if (c != Object.class) {
                lc.addAll(Arrays.asList(c.getInterfaces()));
                if (c.getSuperclass() != null) {
                    lc.add(c.getSuperclass());
                }
            }
        } while (true);
    }

    public static boolean canTrackDefineInsertions(Track<?> track) {
        return getInsertionSourceAnnotation(track) != null;
    }

    public static boolean showTrackInSidePanel(Track<?> track) {
        InsertionSource annotation = getInsertionSourceAnnotation(track);
        if (annotation != null) {
            // An unannotated track is never shown in the side panel.
            return annotation.value() == InsertionSource.Inclusion.OPTIONAL;
        } else {
            return false;
        }
    }

    public static boolean alwaysGetInsertionsFromTrack(Track<?> track) {
        InsertionSource annotation = getInsertionSourceAnnotation(track);
        if (annotation != null) {
            return annotation.value() == InsertionSource.Inclusion.ALWAYS_INCLUDED;
        } else {
            return false;
        }
    }

    public static InsertionPositionProvider getNothingInsertionProvider() {
        return instance.getNothingInsertionProvider();
    }

    public interface InsertionPositionProviderToolsInjector {
        InsertionPositionProvider getNothingInsertionProvider();
    }
}
