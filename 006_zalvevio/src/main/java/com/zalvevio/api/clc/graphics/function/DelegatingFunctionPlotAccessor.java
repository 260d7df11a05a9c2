/*
 * Forwards the two function-specific flags to the accessor that subclasses return from
 * getDelegate. The remaining accessor methods come from DelegatingPlotAccessor.
 */
package com.zalvevio.api.clc.graphics.function;

import com.zalvevio.api.clc.graphics.graph.DelegatingPlotAccessor;

public abstract class DelegatingFunctionPlotAccessor extends DelegatingPlotAccessor implements FunctionPlotAccessor {
  protected abstract FunctionPlotAccessor getDelegate();

  public boolean isHistogram() {
    return getDelegate().isHistogram();
  }

  public boolean isDrawDiscrete() {
    return getDelegate().isDrawDiscrete();
  }
}
