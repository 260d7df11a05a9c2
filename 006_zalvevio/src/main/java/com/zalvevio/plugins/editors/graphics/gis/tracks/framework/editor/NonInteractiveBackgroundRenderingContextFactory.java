/*
 * Builds a background rendering context for non-interactive use. Each call to create starts its
 * own executor, with threads capped at the number of available processors and a queue of 1024, and
 * getExecutor hands that executor out. The context reports itself as synchronous and gives each
 * background activity a new ProgressMeasurer named after it. Stopping an activity first sets its
 * progress to complete, rendering reports are switched off, and rendered-object notices are
 * ignored.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.concurrent.StandardThreadExecutor;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.AbstractBackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;

import java.util.concurrent.Executor;

/**
 * A factory class for non-interactive rendering contexts
 */
public class NonInteractiveBackgroundRenderingContextFactory {
    
    /**
     * Factory method for the rendering context.
     */
    public static BackgroundRenderingContext create() {
        final StandardThreadExecutor executor = new StandardThreadExecutor();
        executor.setNamePrefix("Tracks rendering-");
        executor.setMaxThreads(Runtime.getRuntime().availableProcessors());
        executor.setMaxQueueSize(1024);
        // The executor is started before the context exists, so it is already running when a
        // caller gets it from getExecutor.
        executor.start();

        return new AbstractBackgroundRenderingContext() {
            @Override
            public Executor getExecutor() {
                return executor;
            }

            @Override
            public boolean isSynchronous() {
                return true;
            }

            @Override
            public Activity startBackgroundActivity(String name) {
                ProgressMeasurer pm = new ProgressMeasurer();
                pm.setCurrentActivity(name);
                return pm;
            }

            @Override
            public void stopBackgroundActivity(Activity activity) {
                // Mark the activity as complete before stopping it.
                activity.setProgress(1.0);
                
                activity.stopProcess();
            }

            @Override
            public boolean reportRendering() {
                return false;
            }

            @Override
            public void objectsRendered(Object ... objects) {
            }
        };
    }

}
