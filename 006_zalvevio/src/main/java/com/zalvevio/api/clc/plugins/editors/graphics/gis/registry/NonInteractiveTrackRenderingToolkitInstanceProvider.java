/*
 * Loads one TrackRenderingToolkit by reflection from a class name when this class is initialized,
 * and hands that same instance to every caller of getTrackRenderingToolkit. If the class cannot be
 * found or constructed, the error is logged and null is kept for the rest of the run.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

import com.zalvevio.api.base.logging.ClcLogger;

public class NonInteractiveTrackRenderingToolkitInstanceProvider {

    private static final String REFLECTION_CLASS =
            "com.zalvevio.plugins.editors.graphics.gis.tracks.framework.registry.NonInteractiveTrackRenderingToolkit";

    private static final TrackRenderingToolkit TRACK_RENDERING_TOOLKIT = createTrackRenderingToolkit();

    private static TrackRenderingToolkit createTrackRenderingToolkit() {
        TrackRenderingToolkit trackRenderingToolkit = null;
        try {
            // The named class must have a no-argument constructor and implement
            // TrackRenderingToolkit.
            trackRenderingToolkit = (TrackRenderingToolkit) Class.forName(REFLECTION_CLASS)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e){
            ClcLogger.Core.error("Problem instantiating "+REFLECTION_CLASS,e);
        }
        return trackRenderingToolkit;
    }

    /**
     * Returns the instance created at class initialization, or null if that failed.
     */
    public static TrackRenderingToolkit getTrackRenderingToolkit() {
        return TRACK_RENDERING_TOOLKIT;
    }



}
