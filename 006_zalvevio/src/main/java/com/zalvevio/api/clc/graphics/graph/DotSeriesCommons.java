/*
 * Maps a series index to a visible dot type, shifting it by 8 and wrapping it over VISIBLE_DOTS.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.editors.graph.DotType;

public class DotSeriesCommons {

    public static DotType getDotType(final int index) {
        return DotType.VISIBLE_DOTS.get(SingleSeriesCommons.flooredPositiveDivisorModulo(index + 8, DotType.VISIBLE_DOTS.size()));
    }

}
