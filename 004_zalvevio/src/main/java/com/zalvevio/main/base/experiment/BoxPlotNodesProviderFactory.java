/*
 * Export provider for BoxPlot objects: it builds a BoxPlotDrawingNodesProvider over a headless
 * environment. That environment holds settings computed once from the plot and one dot colour per
 * series. The settings fix the box at the 25th and 75th percentiles, the whisker factor at 1.5 and
 * the median line on, with no mean line and no legend. The vertical range fits the outliers when
 * the plot shows them, and otherwise fits whiskers built with those same 25 and 1.5 values.
 */
package com.zalvevio.main.base.experiment;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.BoxPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.BoxPlotCommons;
import com.zalvevio.api.clc.graphics.graph.BoxPlotSettings;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.base.AbstractPlotExportProvider;
import com.zalvevio.base.HeadlessPlotEnvironment;
import com.zalvevio.base.PlotSettingsAdapter;

import java.awt.Color;

public class BoxPlotNodesProviderFactory extends AbstractPlotExportProvider {
    @Override
    public boolean supports(ClcObject object) {
        return object instanceof BoxPlot;
    }

    @Override
    protected AbstractPlotDrawingNodesProvider<?> createDrawingNodesProvider(ApplicationContext context, Plot plot) {
        // The environment constructor casts the plot to BoxPlot, so this relies on supports having
        // accepted only BoxPlot objects.
        BoxPlotProviderEnvironment environment = new BoxPlotProviderEnvironment(context, plot);
        return new BoxPlotDrawingNodesProvider(environment);
    }

    private static class BoxPlotProviderEnvironment extends HeadlessPlotEnvironment implements BoxPlotDrawingNodesProvider.BoxPlotEnvironment {

        private final BoxPlotSettings plotSettings4;
        private final Color[] dotColors;

        public BoxPlotProviderEnvironment(ApplicationContext context, Plot plot) {
            super(context, plot);
            this.plotSettings4 = new DefaultBoxPlotSettings((BoxPlot) plot);
            // Colours are indexed by series index; getSinglePlotSetting looks them up by
            // plotIndex.
            this.dotColors = BoxPlotCommons.getDefaultColors((BoxPlot) plot);
        }

        @Override
        public BoxPlotSettings getPlotSettings() {
            return plotSettings4;
        }

        @Override
        public SinglePlotSetting getSinglePlotSetting(final int plotIndex) {
            // Builds a new SinglePlotSetting on each call, using the shared default dot type and
            // this series' colour.
            return new SinglePlotSetting() {
                @Override
                public DotType getDotType() {
                    return BoxPlotCommons.DEFAULT_DOT_TYPE;
                }
                @Override
                public Color getDotColor() {
                    // plotIndex must fall within the colours array that getDefaultColors returned
                    // for this plot.
                    return BoxPlotProviderEnvironment.this.dotColors[plotIndex];
                }
            };
        }
    }

    private static class DefaultBoxPlotSettings extends PlotSettingsAdapter implements BoxPlotSettings {

        private final AxisRange horizontalRange;
        private final AxisRange verticalRange;
        private final boolean showOutliers;

        public DefaultBoxPlotSettings(BoxPlot plot) {
            super(plot);
            this.horizontalRange =BoxPlotCommons.calculateHorizontalAxis(plot);
            // Showing outliers widens the vertical range to include them; otherwise it fits the
            // whiskers at the 25th percentile with factor 1.5.
            if (plot.showOutliers())
                this.verticalRange = BoxPlotCommons.calculateVerticalAxisRangeByOutliers(plot);
            else
                this.verticalRange = BoxPlotCommons.calculateVerticalAxisRangeByWhiskers(plot, 25, 1.5);
            this.showOutliers = plot.showOutliers();
        }

        @Override
        public AxisRange getHorRange() {
            return horizontalRange;
        }

        @Override
        public AxisRange getVerRange() {
            return verticalRange;
        }

        @Override
        public int getBoxWidthPercentile() {
            // A value of 25 places the box edges at the 25th and 75th percentiles.
            return 25;
        }

        @Override
        public boolean getShowMedianLine() {
            return true;
        }

        @Override
        public boolean getShowMeanLine() {
            return false;
        }

        @Override
        public double getWhiskersRangeFactor() {
            return 1.5;
        }

        @Override
        public boolean getShowOutliers() {
            return this.showOutliers;
        }

        @Override
        public boolean isShowLegend() {
            return false;
        }
    }
}
