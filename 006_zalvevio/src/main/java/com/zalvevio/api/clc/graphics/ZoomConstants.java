package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.base.math.misc.NumericTools;

/**
 * Shared zoom step factors, kept in one place so views zoom by the same steps.
 */
public class ZoomConstants {

    // These should probably be used unless you have special needs
    public static final double ZOOM_IN_FACTOR = NumericTools.SQRT2;
    public static final double ZOOM_OUT_FACTOR = NumericTools.SQRT_HALF;
}
