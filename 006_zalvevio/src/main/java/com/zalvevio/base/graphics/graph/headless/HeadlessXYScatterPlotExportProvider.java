/*
 * Builds headless drawing-node providers for XY scatter plots. supports accepts only XYScatterPlot
 * objects, and createPlotDrawingNodesProvider wraps the plot and font ratio in a private
 * environment that it passes to XYScatterPlotDrawingNodesProvider. The environment builds one
 * scatter settings object up front and a new per-series setting on each request. Those settings
 * extend the generic headless defaults but replace both axis ranges with a pair derived from each
 * axis's scale type and preferred range. They also turn on the x = y line and the Pearson
 * correlation label.
 */
package com.zalvevio.base.graphics.graph.headless;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlot;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.xy.XYScatterPlotCommons;
import com.zalvevio.api.clc.graphics.xy.XYScatterPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.xy.XYScatterPlotSettings;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.awt.Color;
import java.text.NumberFormat;

/**
 * Used to get PlotDrawingNodes (and other related classes) for export of a plot.
 * <p>
 * This export provider is designed with headless export in mind.
 */
public class HeadlessXYScatterPlotExportProvider extends HeadlessPlotExportProviderBase {

    @Override
    public boolean supports(ClcObject clcObject) {
        // Subclasses of XYScatterPlot also match, since this is an instanceof test.
        return clcObject instanceof XYScatterPlot;
    }

    @Override
    protected AbstractPlotDrawingNodesProvider<?> createPlotDrawingNodesProvider(Plot plot,
                                                                                 float fontAdjustmentRatio) {
        XYScatterPlotDrawingNodesProvider.XYScatterPlotDrawingNodesProviderEnvironment env = new HeadlessXYScatterPlotDrawingNodesProviderEnvironment(
                plot, fontAdjustmentRatio);

        return new XYScatterPlotDrawingNodesProvider(env);
    }

    private static class HeadlessXYScatterPlotDrawingNodesProviderEnvironment
            extends HeadlessDrawingNodesProviderEnvironment
            implements XYScatterPlotDrawingNodesProvider.XYScatterPlotDrawingNodesProviderEnvironment {
        private final XYScatterPlotSettings xyScatterPlotSettings;

        public HeadlessXYScatterPlotDrawingNodesProviderEnvironment(Plot plot, float fontAdjustmentRatio) {
            super(plot, fontAdjustmentRatio);

            // Built once here, so every getPlotSettings call returns the same object, with ranges
            // fixed when the environment was created.
            xyScatterPlotSettings = new HeadlessXYScatterPlotSettings(plot);
        }

        @Override
        public XYScatterPlotSettings getPlotSettings() {
            return xyScatterPlotSettings;
        }

        @Override
        public SinglePlotSettingWithDot getSinglePlotSetting(int plotIndex) {
            // A new setting is made on every call; nothing is cached per index.
            return new HeadlessSingleXYScatterPlotSetting(plotIndex);
        }
    }

    private static class HeadlessXYScatterPlotSettings
            extends HeadlessPlotSettings
            implements XYScatterPlotSettings {
        private final NumberFormat numberFormat;
        private final AxisRange horRange;
        private final AxisRange verRange;

        public HeadlessXYScatterPlotSettings(Plot plot) {
            super(plot);

            numberFormat = XYScatterPlotCommons.getDefaultFormatter();

            // The pair's left becomes the horizontal range and its right the vertical range. The
            // getters below return these fields instead of the superclass's preferred ranges.
            Pair<AxisRange, AxisRange> defaultRange =
                    XYScatterPlotCommons.getDefaultRange(
                            plot.getAxisPropertiesX().getScaleType(),
                            plot.getPreferredAxisRangeX(),
                            plot.getAxisPropertiesY().getScaleType(),
                            plot.getPreferredAxisRangeY()
                    );
            horRange = defaultRange.left();
            verRange = defaultRange.right();
        }

        /**
         * Both this flag and the correlation label below are fixed to true, so headless scatter
         * exports always draw the diagonal and the label.
         */
        @Override
        public boolean isDrawXEqualsYLine() {
            return true;
        }

        @Override
        public boolean isDrawPearsonCorrelationLabel() {
            return true;
        }

        @Override
        public NumberFormat getNumberFormat() {
            return numberFormat;
        }

        @Override
        public AxisRange getHorRange() {
            return horRange;
        }

        @Override
        public AxisRange getVerRange() {
            return verRange;
        }
    }

    private static class HeadlessSingleXYScatterPlotSetting extends HeadlessSinglePlotSettingWithDot {
        public HeadlessSingleXYScatterPlotSetting(int index) {
            super(index);
        }

        @Override
        public Color getColor() {
            // Every series gets the same default dot color, which overrides the per-index color
            // chosen in the superclass; the dot type still varies with the index.
            return XYScatterPlotCommons.DEFAULT_DOT_COLOR;
        }
    }
}
