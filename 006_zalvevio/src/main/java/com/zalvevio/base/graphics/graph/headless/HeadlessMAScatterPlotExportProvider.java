/*
 * Exports MA scatter plots without a screen through the shared MA scatter drawing provider. Its
 * settings keep every generic headless plot setting but one: the y = 0 line is always drawn.
 * Per-series settings come from the base environment's dot-capable factory.
 */
package com.zalvevio.base.graphics.graph.headless;

import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.ma.MAScatterPlotDrawingNodesProvider;
import com.zalvevio.api.free.datatypes.ClcObject;

public class HeadlessMAScatterPlotExportProvider extends HeadlessPlotExportProviderBase {
   @Override
   public boolean supports(final ClcObject object) {
      return object instanceof MAScatterPlot;
   }

   @Override
   protected AbstractPlotDrawingNodesProvider<?> createPlotDrawingNodesProvider(final Plot plot, final float fontAdjustmentRatio) {
      final MAScatterPlotDrawingNodesProvider.MAScatterPlotDrawingNodesProviderEnvironment env = new HeadlessMAScatterPlotDrawingNodesProviderEnvironment(plot, fontAdjustmentRatio);
      return new MAScatterPlotDrawingNodesProvider(env);
   }

   private static class HeadlessMAScatterPlotDrawingNodesProviderEnvironment extends HeadlessDrawingNodesProviderEnvironment implements MAScatterPlotDrawingNodesProvider.MAScatterPlotDrawingNodesProviderEnvironment {
      private final HeadlessMAScatterPlotSettings maScatterPlotSettings;

      public HeadlessMAScatterPlotDrawingNodesProviderEnvironment(final Plot plot, final float fontAdjustmentRatio) {
         // super already builds generic settings from the plot. This field holds the variant that
         // draws the zero line, and getPlotSettings returns it instead.
         super(plot, fontAdjustmentRatio);
         maScatterPlotSettings = new HeadlessMAScatterPlotSettings(plot);
      }

      @Override
      public PlotSettings getPlotSettings() {
         return maScatterPlotSettings;
      }

      @Override
      public SinglePlotSettingWithDot getSinglePlotSetting(int plotIndex) {
         return getSinglePlotSettingWithDot(plotIndex);
      }
   }

   private static class HeadlessMAScatterPlotSettings extends HeadlessPlotSettings {
      public HeadlessMAScatterPlotSettings(final Plot plot) {
         super(plot);
      }

      @Override
      public boolean isDrawYEqualsZeroLine() {
         return true;
      }
   }
}
