/*
 * Adds histogram and discrete-drawing flags to PlotAccessor. Both are false unless an
 * implementation overrides them.
 */
package com.zalvevio.api.clc.graphics.function;

import com.zalvevio.api.clc.graphics.graph.PlotAccessor;

public interface FunctionPlotAccessor extends PlotAccessor {
  default boolean isHistogram() {
    return false;
  }

  default boolean isDrawDiscrete() {
    return false;
  }
}
