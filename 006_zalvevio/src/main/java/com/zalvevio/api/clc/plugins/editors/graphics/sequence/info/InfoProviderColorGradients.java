/*
 * Builds color gradient models whose endpoint labels depend on the gradient type.
 * beginColorGradientModel returns an unfinished builder, so callers can configure it further
 * before calling finish. createColorGradientModel finishes it at once.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;

public class InfoProviderColorGradients {

    public enum InfoProviderGradientType {
        MIN_MAX,
        MAX_MIN,
        PERCENTAGE,
        ZERO_TO_ONE,
        QUALITY_SCORES,
        STARTS_ENDS
    }


    public static ColorGradientModel createColorGradientModel(InfoProviderGradientType gradientType) {
        return beginColorGradientModel(gradientType).finish();
    }


    public static ColorGradientModel.Builder beginColorGradientModel(InfoProviderGradientType gradientType) {
        ColorGradientModel.Builder builder = ColorGradientModel.begin();

        // Each enum constant picks one labelling call. QUALITY_SCORES, for example, gets the
        // integer range 0 to 64. A constant without a case would get the builder's defaults.
        switch (gradientType) {
            case MIN_MAX:
                builder.minMaxString();
                break;
            case MAX_MIN:
                builder.startEndString("max", "min");
                break;
            case PERCENTAGE:
                builder.percentage();
                break;
            case ZERO_TO_ONE:
                builder.startEndInteger(0L, 1L);
                break;
            case QUALITY_SCORES:
                builder.startEndInteger(0L, 64L);
                break;
            case STARTS_ENDS:
                builder.startEndString("starts", "ends");
                break;
        }

        return builder;
    }
}
