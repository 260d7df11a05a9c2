/*
 * One shared state that the default isUpToDate always accepts as current.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

public class ImmutableHeatMapUpToDateState implements HeatMapUpToDateState{
  public final static HeatMapUpToDateState IMMUTABLE = new ImmutableHeatMapUpToDateState();
}
