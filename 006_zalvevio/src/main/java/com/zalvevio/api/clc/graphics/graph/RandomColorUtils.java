package com.zalvevio.api.clc.graphics.graph;

import java.awt.Color;

/**
 * Utility class for generating colors from a string, for example a string representing a data series name.
 */
public class RandomColorUtils {


    private static final float GOLDEN_RATIO_CONJUGATE = 0.618033988749895f;


    /**
     * Generates a color from a string, combined with additional number.
     * This is used to generate colors for data series for plots when color is not provided in data model.
     * @param name A name A string - for example a data series name.
     * @param existingMembersCount Number that is added to generate many similar data series .
     */
    public static Color getRandomColor(String name, int existingMembersCount) {
        // The low 16 bits of the hash are scaled into 0..1; 0xffff gives exactly 1.0. A null name
        // throws here.
        float hue = ((name.hashCode()) & 0xffff) / (float) ((1 << 16) - 1);

        // Each extra member shifts the hue by about 0.618. getHSBColor uses only the fractional
        // part, so count 2 adds 1.236, the same as 0.236.
        hue = hue + existingMembersCount * GOLDEN_RATIO_CONJUGATE;
        float saturation = 0.95f;
        float brightness = 0.85f;

        return Color.getHSBColor(hue, saturation, brightness);
    }
}
