/*
 * Builds the drawing nodes for a composite plot, where each series can be drawn as a line,
 * histogram, XY scatter, horizontal line or vertical line. The provider pairs a continuous-axis
 * frame node with a content node. The content node reads each series' plot type from the accessor
 * and its look from the environment's per-series settings, both keyed by the same series index.
 * getPlot builds one node per series, getOverlay merges the point nodes into one overlay, and
 * legend entries are drawn per type with the series' colour, dot type and stroke.
 */
package com.zalvevio.api.clc.graphics.composite;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotSeriesSetting;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotType;
import com.zalvevio.api.clc.datatypes.graph.composite.HistogramSeriesChecks;
import com.zalvevio.api.clc.datatypes.graph.composite.HistogramSeriesSetting;
import com.zalvevio.api.clc.datatypes.graph.composite.HorizontalLineSeriesSetting;
import com.zalvevio.api.clc.datatypes.graph.composite.LineSeriesSetting;
import com.zalvevio.api.clc.datatypes.graph.composite.VerticalLineSeriesSetting;
import com.zalvevio.api.clc.datatypes.graph.composite.XYScatterSeriesSetting;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.common.ContinuousAxisPlotFrameNode;
import com.zalvevio.api.clc.graphics.composite.histogram.HistogramSeriesNode;
import com.zalvevio.api.clc.graphics.composite.line.HorizontalLineSeriesNode;
import com.zalvevio.api.clc.graphics.composite.line.LineDotSeriesNode;
import com.zalvevio.api.clc.graphics.composite.line.VerticalLineSeriesNode;
import com.zalvevio.api.clc.graphics.composite.xy.XYSeriesNode;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.MultiplePointOverlayNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PointNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class CompositePlotDrawingNodesProvider extends AbstractPlotDrawingNodesProvider<CompositePlotDrawingNodesProvider.CompositePlotDrawingNodesProviderEnvironment> {
    public CompositePlotDrawingNodesProvider(final CompositePlotDrawingNodesProviderEnvironment environment) {
        super(environment);
    }

    /**
     * Every series type shares the same frame node, built from the environment and the accessor.
     */
    @Override
    public AbstractPlotFrameNode createFrameNode(PlotAccessor plotAccessor) {
        return new ContinuousAxisPlotFrameNode(environment, plotAccessor);
    }

    /**
     * The accessor must be a CompositePlotAccessor, or this cast throws ClassCastException; the
     * content node needs its series settings to choose node types.
     */
    @Override
    public AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode, PlotAccessor plotAccessor) {
        return new CompositePlotContentNode(frameNode, (CompositePlotAccessor) plotAccessor);
    }

    /**
     * Supplies per-series display settings, looked up by the same index as the accessor's series
     * and series settings.
     */
    public static interface CompositePlotDrawingNodesProviderEnvironment extends PlotDrawingNodesProviderEnvironment {
        public CompositePlotSinglePlotSetting getSinglePlotSetting(int seriesIndex);
    }


    private class CompositePlotContentNode extends AbstractPlotContentNode {
        /**
         * Kept with its composite type so getSeriesSetting can be called without casting the
         * accessor each time.
         */
        private final CompositePlotAccessor compositePlotAccessor;

        public CompositePlotContentNode(final AbstractPlotFrameNode frameNode, final CompositePlotAccessor compositePlotAccessor) {
            super(compositePlotAccessor, environment, frameNode);
            this.compositePlotAccessor = compositePlotAccessor;
        }

        /**
         * Gathers every child that is a PointNode, in series order, into one
         * MultiplePointOverlayNode; if no child is a PointNode, the superclass overlay is used
         * instead.
         */
        @Override
        protected ChildDrawingNode getOverlay(final ChildDrawingNode[] plots) {
            final List<PointNode> pointNodes = new ArrayList<PointNode>();
            for (final ChildDrawingNode forSeries : plots) {
                if (forSeries instanceof PointNode) {
                    pointNodes.add((PointNode) forSeries);
                }
            }

            if (pointNodes.size() > 0) {
                return new MultiplePointOverlayNode(pointNodes, environment);
            } else {
                return super.getOverlay(plots);
            }
        }

        /**
         * Builds the node for one series. The data and the per-series look come from the index,
         * both axis ranges come from the shared plot settings, and the series setting's plot type
         * picks the builder. A type outside the five cases reaches the IllegalArgumentException,
         * while a null plot type makes the switch itself throw NullPointerException.
         */
        @Override
        protected ChildDrawingNode getPlot(final int index) {
            DataSeries ds = compositePlotAccessor.getSeries(index);
            CompositePlotSinglePlotSetting singlePlotSetting = environment.getSinglePlotSetting(index);
            AxisRange horRange = environment.getPlotSettings().getHorRange();
            final AxisRange verRange = environment.getPlotSettings().getVerRange();

            CompositePlotSeriesSetting seriesSetting = compositePlotAccessor.getSeriesSetting(index);
            CompositePlotType plotType = seriesSetting.getPlotType();
            switch (plotType) {
            case LINE:
                // NB: using empty cast as a test on the object is done in switch
                return getLinePlotNode(ds, horRange, verRange, singlePlotSetting, (LineSeriesSetting) seriesSetting);
            case HISTOGRAM:
                // NB: using empty cast as a test on the object is done in switch
                return getHistogramPlotNode(ds, horRange, verRange, singlePlotSetting, (HistogramSeriesSetting) seriesSetting, index);
            case XY_SCATTER:
                // NB: using empty cast as a test on the object is done in switch
                return getXYScatterPlotNode(ds, horRange, verRange, singlePlotSetting, (XYScatterSeriesSetting) seriesSetting);
            case HORIZONTAL_LINE:
                // NB: using empty cast as a test on the object is done in switch
                return getHorizontalLineNode(ds, horRange, verRange, singlePlotSetting, (HorizontalLineSeriesSetting) seriesSetting);
            case VERTICAL_LINE:
                // NB: using empty cast as a test on the object is done in switch
                return getVerticalLineNode(ds, horRange, verRange, singlePlotSetting, (VerticalLineSeriesSetting) seriesSetting);
            }
            throw new IllegalArgumentException("Unsupported plot type " + plotType);
        }

        /**
         * The series colour is set before the switch, so every legend shape is drawn in it. A LINE
         * series draws both its line and its dot, and a type not listed draws nothing.
         */
        @Override
        protected void internalDrawLegendForSeries(final Graphics2D g2d, int index) {
            Color color = getColor(index);
            g2d.setColor(color);

            CompositePlotSeriesSetting seriesSetting = compositePlotAccessor.getSeriesSetting(index);
            CompositePlotType plotType = seriesSetting.getPlotType();
            switch (plotType) {
            case LINE:
                drawLegendByHorizontalLine(g2d, index);
                drawLegendByDotType(g2d, index);
                break;
            case HISTOGRAM:
                // The histogram is a polygon shape, so a filled box is used as legend
                drawLegendByBox(g2d);
                break;
            case XY_SCATTER:
                drawLegendByDotType(g2d, index);
                break;
            case HORIZONTAL_LINE:
                drawLegendByHorizontalLine(g2d, index);
                break;
            case VERTICAL_LINE:
                drawLegendByVerticalLine(g2d, index);
                break;
            }

        }

        /**
         * An 8 by 8 square centred on the origin, spanning -4 to 4 on both axes.
         */
        private void drawLegendByBox(final Graphics2D g2d) {
            final Rectangle2D rectangle = new Rectangle2D.Double(-4, -4, 8, 8);
            g2d.fill(rectangle);
        }

        /**
         * The shape is delegated to the DotType from the series' settings.
         */
        private void drawLegendByDotType(final Graphics2D g2d, int index) {
            final DotType dotType = getDotType(index);
            dotType.draw(g2d);
        }

        /**
         * A 30-unit line from x = -15 to 15 along y = 0, drawn with the series stroke.
         */
        private void drawLegendByHorizontalLine(final Graphics2D g2d, int index) {
            final Line2D line = new Line2D.Double(-15, 0, 15, 0);
            drawLine(g2d, line, index);
        }

        /**
         * An 8-unit line from y = -4 to 4, the same height as the histogram legend box.
         */
        private void drawLegendByVerticalLine(final Graphics2D g2d, int index) {
            final Line2D line = new Line2D.Double(0, -4, 0, 4);
            drawLine(g2d, line, index);
        }

        private Color getColor(final int seriesIndex) {
            final CompositePlotSinglePlotSetting singlePlotSetting = environment.getSinglePlotSetting(seriesIndex);
            return singlePlotSetting.getColor();
        }

        private DotType getDotType(final int seriesIndex) {
            final CompositePlotSinglePlotSetting singlePlotSetting = environment.getSinglePlotSetting(seriesIndex);
            return singlePlotSetting.getDotType();
        }

        /**
         * The stroke is built from the series' line type and width. When createStroke returns null
         * nothing is drawn, so a LINE legend then shows only its dot. The previous stroke is
         * restored afterwards, so later drawing on the same Graphics2D keeps its stroke.
         */
        private void drawLine(final Graphics2D g2d, Line2D line, int index) {
            final CompositePlotSinglePlotSetting singlePlotSetting = environment.getSinglePlotSetting(index);
            LineType lineType = singlePlotSetting.getLineType();
            LineWidth lineWidth = singlePlotSetting.getLineWidth();

            Stroke stroke = lineType.createStroke(lineWidth);
            if (stroke != null) {
                final Stroke oldStroke = g2d.getStroke();
                g2d.setStroke(stroke);
                g2d.draw(line);
                g2d.setStroke(oldStroke);
            }
        }

        /**
         * Takes only the data, both ranges and the per-series look; the line series setting is not
         * passed on.
         */
        private ChildDrawingNode getLinePlotNode(DataSeries ds, AxisRange horRange, AxisRange verRange,
                CompositePlotSinglePlotSetting singlePlotSetting, LineSeriesSetting seriesSetting) {
            return new LineDotSeriesNode(ds, horRange, verRange, singlePlotSetting);
        }

        /**
         * Finds this series' position among the histogram series alone, and how many histogram
         * series there are, counting in series order. For example, with types LINE, HISTOGRAM,
         * XY_SCATTER, HISTOGRAM and index 3, the result is position 1 of 2. The histogram type is
         * worked out once from the whole accessor and passed to the node with these counts.
         */
        private ChildDrawingNode getHistogramPlotNode(DataSeries ds, AxisRange horRange, AxisRange verRange,
                CompositePlotSinglePlotSetting singlePlotSetting, HistogramSeriesSetting seriesSetting, int index) {
            // Stays -1 only if the series at index is not a histogram, which the switch in getPlot
            // rules out.
            int thisHistogramSeriesIndex = -1;
            int histogramSeriesCount = 0;
            final int seriesCount = compositePlotAccessor.getSeriesCount();
            final HistogramSeriesChecks.HistogramType histogramType = HistogramSeriesChecks.determineHistogramType(compositePlotAccessor);
            for (int i = 0; i < seriesCount; i++) {
                final CompositePlotSeriesSetting otherSeriesSetting = compositePlotAccessor.getSeriesSetting(i);
                if (CompositePlotType.HISTOGRAM == otherSeriesSetting.getPlotType()) {
                    if (index == i) {
                        thisHistogramSeriesIndex = histogramSeriesCount;
                    }
                    histogramSeriesCount++;
                }
            }

            return new HistogramSeriesNode(compositePlotAccessor, ds, singlePlotSetting, thisHistogramSeriesIndex, histogramSeriesCount, histogramType, horRange, verRange);
        }

        /**
         * Unlike the line builder, this passes the XY scatter series setting on to the node.
         */
        private ChildDrawingNode getXYScatterPlotNode(DataSeries ds, AxisRange horRange, AxisRange verRange,
                CompositePlotSinglePlotSetting singlePlotSetting, XYScatterSeriesSetting seriesSetting) {
            return new XYSeriesNode(ds, horRange, verRange, singlePlotSetting, seriesSetting);
        }

        /**
         * Takes only the data and the per-series look; the axis ranges and the series setting are
         * not passed on.
         */
        private ChildDrawingNode getHorizontalLineNode(DataSeries ds, AxisRange horRange, AxisRange verRange,
                CompositePlotSinglePlotSetting singlePlotSetting, HorizontalLineSeriesSetting seriesSetting) {
            return new HorizontalLineSeriesNode(ds, singlePlotSetting);
        }

        /**
         * As in the horizontal case, only the data and the per-series look reach the node.
         */
        private ChildDrawingNode getVerticalLineNode(DataSeries ds, AxisRange horRange, AxisRange verRange,
                CompositePlotSinglePlotSetting singlePlotSetting, VerticalLineSeriesSetting seriesSetting) {
            return new VerticalLineSeriesNode(ds, singlePlotSetting);
        }
    }
}
