/*
 * Exports composite plots without a screen by giving the shared composite drawing provider an
 * environment that reads per-series styling from the plot. The base class calls
 * createPlotDrawingNodesProvider, and the provider asks the environment for one setting per series
 * index. Each setting answers colour, dot and line queries from the plot's stored series setting,
 * and falls back to a default when a value was never set.
 */
package com.zalvevio.base.graphics.graph.headless;

import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlot;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotSeriesSetting;
import com.zalvevio.api.clc.datatypes.graph.composite.SeriesSettingWithColor;
import com.zalvevio.api.clc.datatypes.graph.composite.SeriesSettingWithDot;
import com.zalvevio.api.clc.datatypes.graph.composite.SeriesSettingWithLine;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.composite.CompositePlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.composite.CompositePlotSinglePlotSetting;
import com.zalvevio.api.clc.graphics.function.FunctionSeriesCommons;
import com.zalvevio.api.clc.graphics.graph.DotSeriesCommons;
import com.zalvevio.api.clc.graphics.graph.PlotDrawingNodesProvider;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.awt.Color;

public class HeadlessCompositePlotExportProvider extends HeadlessPlotExportProviderBase {
   @Override
   public boolean supports(final ClcObject object) {
      return object instanceof CompositePlot;
   }

   @Override
   protected PlotDrawingNodesProvider createPlotDrawingNodesProvider(final Plot plot, final float fontAdjustmentRatio) {
      // The cast matches supports, which accepts only CompositePlot; any other Plot reaching this
      // point would fail with ClassCastException.
      final HeadlessCompositePlotDrawingNodesProviderEnvironment env = new HeadlessCompositePlotDrawingNodesProviderEnvironment((CompositePlot) plot, fontAdjustmentRatio);
      return new CompositePlotDrawingNodesProvider(env);
   }

   private static class HeadlessCompositePlotDrawingNodesProviderEnvironment extends HeadlessDrawingNodesProviderEnvironment implements CompositePlotDrawingNodesProvider.CompositePlotDrawingNodesProviderEnvironment {
      private final CompositePlot compositePlot;

      public HeadlessCompositePlotDrawingNodesProviderEnvironment(final CompositePlot plot, final float fontAdjustmentRatio) {
         // super wraps the same plot in generic headless plot settings, while this field keeps the
         // composite type for the per-series lookups.
         super(plot, fontAdjustmentRatio);
         this.compositePlot = plot;
      }

      @Override
      public CompositePlotSinglePlotSetting getSinglePlotSetting(final int plotIndex) {
         final CompositePlotSeriesSetting seriesSetting = compositePlot.getSeriesSetting(plotIndex);
         return new HeadlessCompositePlotSinglePlotSetting(seriesSetting, plotIndex);
      }
   }

   private static class HeadlessCompositePlotSinglePlotSetting implements CompositePlotSinglePlotSetting {
      private final CompositePlotSeriesSetting seriesSetting;
      private final int seriesIndex;

      public HeadlessCompositePlotSinglePlotSetting(final CompositePlotSeriesSetting seriesSetting, final int seriesIndex) {
         this.seriesSetting = seriesSetting;
         this.seriesIndex = seriesIndex;
      }

      @Override
      public Color getColor() {
         final SeriesSettingWithColor colorSeriesSetting = getSeriesSetting(SeriesSettingWithColor.class);
         if (colorSeriesSetting.isColorSet()) {
            return colorSeriesSetting.getColor();
         } else {
            // An unset colour is taken from the series index: series 2 with no stored colour, for
            // example, gets FunctionSeriesCommons.getColor(2).
            return FunctionSeriesCommons.getColor(seriesIndex);
         }
      }

      @Override
      public DotType getDotType() {
         final SeriesSettingWithDot dotSeriesSetting = getSeriesSetting(SeriesSettingWithDot.class);
         if (dotSeriesSetting.isDotTypeSet()) {
            return dotSeriesSetting.getDotType();
         } else {
            // The dot type falls back to an index-based default in the same way.
            return DotSeriesCommons.getDotType(seriesIndex);
         }
      }

      @Override
      public LineWidth getLineWidth() {
         final SeriesSettingWithLine lineSeriesSetting = getSeriesSetting(SeriesSettingWithLine.class);
         if (lineSeriesSetting.isLineWidthSet()) {
            return lineSeriesSetting.getLineWidth();
         } else {
            // Unlike colour and dot type, an unset line width or line type uses one constant for
            // every series, whatever its index.
            return FunctionSeriesCommons.DEFAULT_LINE_WIDTH;
         }
      }

      @Override
      public LineType getLineType() {
         final SeriesSettingWithLine lineSeriesSetting = getSeriesSetting(SeriesSettingWithLine.class);
         if (lineSeriesSetting.isLineTypeSet()) {
            return lineSeriesSetting.getLineType();
         } else {
            return FunctionSeriesCommons.DEFAULT_LINE_TYPE;
         }
      }

      /**
       * Narrows the stored series setting to the capability a getter needs. If the setting lacks
       * that interface, for example when getLineType is asked of a setting with no line options,
       * this throws an IllegalArgumentException that names both types, instead of a bare
       * ClassCastException.
       */
      private <T> T getSeriesSetting(final Class<T> expectedType) {
         if (!expectedType.isInstance(seriesSetting)) {
            throw new IllegalArgumentException("Series setting of type " + seriesSetting.getClass().getName() + " does not implement " + expectedType.getName());
         }

         return expectedType.cast(seriesSetting);
      }
   }
}
