package com.zalvevio.api.clc.plugins.editors.graphics.gis.context;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.util.concurrent.Executor;

/**
 * Where a renderer runs its work in the background, and whom it tells about that work.
 */
public interface BackgroundRenderingContext {

    Executor getExecutor();

    /**
     * True when rendering must finish in the calling thread (for example when printing or
     * exporting).
     */
    boolean isSynchronous();

    Activity startBackgroundActivity(String activityName);

    void backgroundActivityEnded(Activity activity);

    void stopBackgroundActivity(Activity activity);

    void handleException(Activity activity, TrackDataAccessException e);

    /**
     * Called with the objects that were rendered, when reportRendering is true.
     */
    void objectsRendered(Object... objects);

    boolean reportRendering();
}
