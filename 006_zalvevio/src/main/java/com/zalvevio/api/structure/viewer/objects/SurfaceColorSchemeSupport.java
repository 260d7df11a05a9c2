package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.viewer.editors.ColorScheme;

/**
 * SurfaceColorSchemeSupport is for Object3D instances with settings for surface drawing.
 */
public interface SurfaceColorSchemeSupport {
    /**
     * Set the ColorScheme for the surface drawing
     * @param surfaceColorScheme the surface color scheme
     */
    void setSurfaceColorScheme(ColorScheme surfaceColorScheme);

    /**
     * May return null when the object has no surface settings.
     */
    ColorScheme getSurfaceColorScheme();

    /**
     * Set the alpha value of the surface
     * @param surfaceAlpha the alpha value, in the [0,1] range
     */
    void setSurfaceAlpha(float surfaceAlpha);

    /**
     * Alpha in the [0,1] range.
     */
    float getSurfaceAlpha();

    boolean isSurfaceVisible();
}
