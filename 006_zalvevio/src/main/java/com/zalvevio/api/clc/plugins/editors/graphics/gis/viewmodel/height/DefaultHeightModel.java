package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height;

/**
 * Default values for the HeightModel.
 */
public class DefaultHeightModel extends AbstractHeightModel {

    /** Default value for the min height. */
    public static final double DEFAULT_MIN_HEIGHT =  20;

    /** Default value for the max height. */
    public static final double DEFAULT_MAX_HEIGHT = Double.POSITIVE_INFINITY;

    /** Default value for the height. */
    public static final double DEFAULT_HEIGHT =  60;

    /**
     * Constant values that no property can change. The default 60 lies within the bounds of min 20
     * and max infinity.
     */
    @Override
    public double getHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    public double getMinHeight() {
        return DEFAULT_MIN_HEIGHT;
    }

    /**
     * Positive infinity means the height has no upper bound.
     */
    @Override
    public double getMaxHeight() {
        return DEFAULT_MAX_HEIGHT;
    }

}
