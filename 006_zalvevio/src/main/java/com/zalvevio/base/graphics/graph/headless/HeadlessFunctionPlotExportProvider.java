/*
 * Exports function plots without a screen through the shared function-plot drawing provider. The
 * environment swaps in function-plot settings, built from the same plot, that add the histogram
 * flag. It also gives each series a colour chosen only by its index.
 */
package com.zalvevio.base.graphics.graph.headless;

import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.function.FunctionPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.function.FunctionPlotSettings;
import com.zalvevio.api.clc.graphics.function.FunctionSeriesCommons;
import com.zalvevio.api.clc.graphics.function.SingleFunctionPlotSetting;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.awt.Color;

public class HeadlessFunctionPlotExportProvider extends HeadlessPlotExportProviderBase {
   @Override
   public boolean supports(final ClcObject object) {
      return object instanceof FunctionPlot;
   }

   @Override
   protected AbstractPlotDrawingNodesProvider<?> createPlotDrawingNodesProvider(final Plot plot, final float fontAdjustmentRatio) {
      // The cast matches supports, which accepts only FunctionPlot.
      final HeadlessFunctionPlotDrawingNodesProviderEnvironment env = new HeadlessFunctionPlotDrawingNodesProviderEnvironment((FunctionPlot) plot, fontAdjustmentRatio);
      return new FunctionPlotDrawingNodesProvider(env);
   }

   private static class HeadlessFunctionPlotDrawingNodesProviderEnvironment extends HeadlessDrawingNodesProviderEnvironment implements FunctionPlotDrawingNodesProvider.FunctionPlotDrawingNodesProviderEnvironment {
      private final FunctionPlotSettings functionPlotSettings;

      public HeadlessFunctionPlotDrawingNodesProviderEnvironment(final FunctionPlot plot, final float fontAdjustmentRatio) {
         // super also builds generic settings from the plot. getPlotSettings below returns the
         // function-specific ones instead, so providers reading through that getter never see the
         // generic copy.
         super(plot, fontAdjustmentRatio);
         functionPlotSettings = new HeadlessFunctionPlotSettings(plot);
      }

      @Override
      public FunctionPlotSettings getPlotSettings() {
         return functionPlotSettings;
      }

      @Override
      public SingleFunctionPlotSetting getSinglePlotSetting(final int plotIndex) {
         return new HeadlessSingleFunctionPlotSetting(plotIndex);
      }
   }

   private static class HeadlessFunctionPlotSettings extends HeadlessPlotSettings implements FunctionPlotSettings {
      private final FunctionPlot functionPlot;

      public HeadlessFunctionPlotSettings(final FunctionPlot plot) {
         super(plot);
         this.functionPlot = plot;
      }

      @Override
      public boolean isShowAsHistogram() {
         // The flag is read from the plot on each call, so it follows the plot's current histogram
         // state.
         return functionPlot.isHistogram();
      }
   }

   private static class HeadlessSingleFunctionPlotSetting implements SingleFunctionPlotSetting {
      private final Color color;

      public HeadlessSingleFunctionPlotSetting(final int index) {
         // The colour is fixed from the index at construction: index 0 and index 1 get
         // FunctionSeriesCommons.getColor(0) and getColor(1). Unlike composite plots, there are no
         // per-series overrides.
         this.color = FunctionSeriesCommons.getColor(index);
      }

      @Override
      public Color getColor() {
         return color;
      }
   }
}
