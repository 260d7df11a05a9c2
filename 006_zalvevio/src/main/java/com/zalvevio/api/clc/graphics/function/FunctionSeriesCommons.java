/*
 * Holds the default series styling: a fixed palette of twelve line colours plus the default line
 * width, line type and dot type. SingleFunctionPlotSetting uses these constants for its defaults.
 */
package com.zalvevio.api.clc.graphics.function;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;

import java.awt.Color;

public class FunctionSeriesCommons {
  private static final Color[] FACTORY_LINE_COLORS = new Color[]{
      ColorTools.BLUE, ColorTools.BLACK, ColorTools.RED, ColorTools.CYAN, ColorTools.GREEN, ColorTools.GRAY,
      ColorTools.MAGENTA, ColorTools.ORANGE, ColorTools.LIGHT_GRAY, ColorTools.PINK, ColorTools.YELLOW, ColorTools.DARK_GRAY
  };
  public static final LineWidth DEFAULT_LINE_WIDTH = LineWidth.MEDIUM;
  public static final LineType DEFAULT_LINE_TYPE = LineType.LINE;
  public static final DotType DEFAULT_DOT_TYPE = DotType.NONE;

  /**
   * Wraps around the palette. Index 13 gives 13 % 12 = 1, which is BLACK. A negative index gives a
   * negative remainder and throws ArrayIndexOutOfBoundsException.
   */
  public static Color getColor(int index) {
    return FACTORY_LINE_COLORS[index % FACTORY_LINE_COLORS.length];
  }

  public static int getColorCount() {
    return FACTORY_LINE_COLORS.length;
  }
}
