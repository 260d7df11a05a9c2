/*
 * Holds the dot plot color gradients shared across the package, each blending smoothly between the
 * colors listed. Four run from white to one color; the other runs white to blue and back to white.
 */
package com.zalvevio.api.clc.graphics.dotplot;

import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.graphics.components.SmoothColorGradient;

import java.awt.Color;

public class DotPlotCommons {

    /**
     * A public array, so any caller can replace its entries for every user.
     */
    public static final ColorGradient[] GRADIENTS = new ColorGradient[]{
            new SmoothColorGradient(new Color[]{Color.WHITE, Color.BLUE}),
            new SmoothColorGradient(new Color[]{Color.WHITE, Color.BLUE, Color.WHITE}),
            new SmoothColorGradient(new Color[]{Color.WHITE, Color.BLACK}),
            new SmoothColorGradient(new Color[]{Color.WHITE, Color.RED}),
            new SmoothColorGradient(new Color[]{Color.WHITE, Color.GREEN})
    };

    public static final int DEFAULT_COLOR_GRADIENT_INDEX = 8;
    
}
