/*
 * Holds a process-wide singleton of the toolkit that hands out the session renderer, session
 * view-model and view-model registries. The static initializer creates it by reflection from a
 * class name; a failure is only logged, and getInstance then returns null.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.logging.ClcLogger;

/**
 * Entry point for the track rendering framework.
 */
public abstract class TrackRenderingToolkit {
    private static TrackRenderingToolkit instance = null;

    static {
        try {
            instance = (TrackRenderingToolkit) Class.forName("com.zalvevio.plugins.editors.graphics.f").newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.plugins.editors.graphics.gis.tracks.framework.registry.TrackRenderingToolkitImpl'", e);
        }
    }

    public static TrackRenderingToolkit getInstance() {
        return instance;
    }

    public abstract TrackSessionRendererRegistry getSessionRendererRegistry();
    public abstract TrackSessionViewModelRegistry getSessionViewModelRegistry();
    public abstract TrackViewModelRegistry getViewModelRegistry();
}
