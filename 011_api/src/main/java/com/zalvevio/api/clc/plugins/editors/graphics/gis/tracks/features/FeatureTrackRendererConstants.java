/*
 * Holds fixed numeric defaults as public static constants; DEFAULT_LAYER_HEIGHT is computed at
 * class load as 10.0 plus the larger of 0.0 and 4.0, giving 14.0.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.features;

public class FeatureTrackRendererConstants {
    public static final double DEFAULT_HALF_BOX_HEIGHT = 5.0;
    public static final double DEFAULT_ARROW_EXT = 0.0;
    public static final double DEFAULT_CONNECTOR_EXT = 4.0;
    public static final double DEFAULT_LAYER_HEIGHT = 10.0 + Math.max(0.0, 4.0);
    public static final double DEFAULT_SPACING = 2.0;
    public static final int TOOLTIP_ADD_X = 15;
    public static final int TOOLTIP_ADD_Y = 15;

}
