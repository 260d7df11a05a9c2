/*
 * Shared colour gradients for dot plot shading, each starting from white; the second goes white to
 * blue and back to white, and the others fade to one colour.
 */
package com.zalvevio.api.clc.graphics.dotplot;

import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.graphics.components.SmoothColorGradient;

import java.awt.Color;

public class DotPlotCommons
{
  public static final ColorGradient[] GRADIENTS = new ColorGradient[] {
      SmoothColorGradient.ofColors(Color.WHITE, Color.BLUE),
      SmoothColorGradient.ofColors(Color.WHITE, Color.BLUE, Color.WHITE),
      SmoothColorGradient.ofColors(Color.WHITE, Color.BLACK),
      SmoothColorGradient.ofColors(Color.WHITE, Color.RED),
      SmoothColorGradient.ofColors(Color.WHITE, Color.GREEN),
  };
}
