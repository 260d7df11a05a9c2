/*
 * Assigns fill colours by colouring key. Each new key gets the next colour of a fixed 25-entry
 * palette, and the choice is remembered, so the same key always gets the same colour from this
 * instance. Colours therefore depend on the order in which keys are first seen.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.base.tools.ColorTools;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class RoundRobinDefaultSankeyPlotColorProvider implements DefaultSankeyPlotColorProvider {
    private static final Color[] FACTORY_COLORS = new Color[]{
            ColorTools.BLUE,
            ColorTools.CYAN,
            ColorTools.GREEN,
            ColorTools.MAGENTA,
            ColorTools.ORANGE,
            ColorTools.PINK,
            ColorTools.PINK_COMPLEMENT,
            ColorTools.RED,
            ColorTools.YELLOW,
            ColorTools.OLIVE_GREEN,
            ColorTools.BROWN,
            ColorTools.BRIGHT_GREEN,
            ColorTools.LIGHT_BLUE,
            ColorTools.GRAY_BLUE,
            ColorTools.GRAY_GREEN,
            ColorTools.LIGHT_GREEN,
            ColorTools.LIGHT_RED,
            ColorTools.PURPLE,
            ColorTools.LIGHT_PURPLE,
            ColorTools.GOLD,
            ColorTools.PURPLE_BLUE,
            ColorTools.SAND,
            ColorTools.TURQUOISE,
            ColorTools.WARM_YELLOW,
            ColorTools.LIGHT_YELLOW
    };

    private final Map<String, Color> keyToColor = new HashMap<>();

    @Override
    public Color getDefaultColor(SankeyPlotColorable colorable) {
        String key = colorable.getKeyForColoring();
        Color color = keyToColor.get(key);
        if (color == null) {
            // The map size counts the keys seen so far, so the first key gets BLUE and the 26th
            // wraps around to BLUE again.
            color = FACTORY_COLORS[keyToColor.size() % FACTORY_COLORS.length];
            keyToColor.put(key, color);
        }
        return color;
    }
}
