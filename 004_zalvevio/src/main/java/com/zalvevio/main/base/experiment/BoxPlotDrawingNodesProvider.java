/*
 * Builds the drawing nodes for a box plot: a frame with a category axis along the bottom and a
 * continuous vertical axis, plus a content node that draws one composite node per series. Series
 * index i is centred at x = i + 1, and its box spans i + 0.75 to i + 1.25. For each series,
 * getPlot collects median and mean lines, the box edges and sides, whiskers with caps and outlier
 * points. Each of these is a small DataSeries drawn against the shared category range and vertical
 * range. Every inner method casts the environment to BoxPlotEnvironment, so the provider only
 * works with that kind of environment.
 */
package com.zalvevio.main.base.experiment;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.BoxPlot;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.BoxPlotCommons;
import com.zalvevio.api.clc.graphics.graph.BoxPlotHorizontalAxisNode;
import com.zalvevio.api.clc.graphics.graph.BoxPlotNode;
import com.zalvevio.api.clc.graphics.graph.BoxPlotSettings;
import com.zalvevio.api.clc.graphics.graph.CompoundGraphContentNode;
import com.zalvevio.api.clc.graphics.graph.ContinuousAxisNode;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;
import com.zalvevio.api.clc.graphics.graph.VerticalPointNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class BoxPlotDrawingNodesProvider extends AbstractPlotDrawingNodesProvider<BoxPlotDrawingNodesProvider.BoxPlotEnvironment> {

    
    public BoxPlotDrawingNodesProvider(BoxPlotEnvironment environment) {
        super(environment);
    }

    
    @Override
    public AbstractPlotFrameNode createFrameNode(final Plot plot) {
        return new AbstractPlotFrameNode(environment, plot) {
            
            @Override
            protected AxisNode createHorizontalAxisNode() {
                // BoxPlotEnvironment extends BoxPlotHorizontalAxisNodeEnvironment, so this cast
                // holds for any environment this provider was built with.
                BoxPlotHorizontalAxisNode.BoxPlotHorizontalAxisNodeEnvironment env = (BoxPlotHorizontalAxisNode.BoxPlotHorizontalAxisNodeEnvironment) BoxPlotDrawingNodesProvider.this.environment;
                return new BoxPlotHorizontalAxisNode(plot, true, env);
            }

            
            @Override
            protected AxisNode createVerticalAxisNode() {
                BoxPlotEnvironment env = (BoxPlotEnvironment) BoxPlotDrawingNodesProvider.this.environment;
                // The vertical axis reads the same settings range that the content node uses for
                // clipping and scaling, so the ticks line up with the drawn values.
                AxisRange verticalRange = env.getPlotSettings().getVerRange();
                return new ContinuousAxisNode(plot, false, BoxPlotDrawingNodesProvider.this.environment, verticalRange);
            }
        };
    }
    
    @Override
    public AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode, final Plot plot) {
        return new AbstractPlotContentNode(plot, environment, frameNode) {
            
            private final AxisRange categoryRange;
            private AxisRange verticalRange;

            { //Instance initialiser block
                // Pads the category range by 5% of the span between the first box's left edge and
                // the last box's right edge; e.g. 3 series give left(0)=0.75 and right(2)=3.25, so
                // delta=2.5 and the range is 0.625 to 3.375.
                double leftBorder = left(0);
                double rightBorder = right(plot.getSeriesCount() - 1);
                double delta = rightBorder - leftBorder;
                categoryRange = AxisRange.createNonEmptyRange(leftBorder - 0.05 * delta, rightBorder + 0.05 * delta);
                // Not final because outlierPoints reassigns it from the settings before building
                // the point node.
                verticalRange = ((BoxPlotEnvironment) BoxPlotDrawingNodesProvider.this.environment).getPlotSettings().getVerRange();
            }
                

            // The box edges sit a quarter unit either side of the series centre i + 1, so each box
            // is half a category wide; e.g. index 0 spans 0.75 to 1.25.
            private double left(int plotIndex) {
                return plotIndex + 1 - 0.25;
            }
            
            private double right(int plotIndex) {
                return plotIndex + 1 + 0.25;
            }
            
            private double[] bounds(int plotIndex) {
                return new double[] {left(plotIndex), right(plotIndex)};
            }
                  
            // Order of additions sets the order of the child nodes in the composite: median and
            // mean lines, then box edges and sides, then whiskers with caps, then outliers.
            @Override
            protected ChildDrawingNode getPlot(int plotIndex) {
                final BoxPlotSettings environment2 = ((BoxPlotEnvironment) BoxPlotDrawingNodesProvider.this.environment).getPlotSettings();
                final int boxWidthPercentile = environment2.getBoxWidthPercentile();
                List<ChildDrawingNode> compoundList = new ArrayList<>();
                final BoxPlot boxPlot = (BoxPlot) plot;

                // This local shadows the field of the same name and is used only for the median
                // and mean visibility checks below.
                AxisRange verticalRange = environment2.getVerRange();


                // The median line is added only when the median lies strictly inside the visible
                // range; a median equal to the range minimum or maximum is left out.
                if (environment2.getShowMedianLine() && verticalRange.getMin() < boxPlot.getMedian(plotIndex) && verticalRange.getMax() > boxPlot.getMedian(plotIndex))
                    compoundList.add(medianLine(plotIndex));

                if (environment2.getShowMeanLine() && verticalRange.getMin() < boxPlot.getMean(plotIndex) && verticalRange.getMax() > boxPlot.getMean(plotIndex))
                    compoundList.add(meanLine(plotIndex));
                
                // Draw box
                compoundList.add(percentileLine(plotIndex, 100-boxWidthPercentile));
                // With the default 25, these are horizontal edges at the 75th and 25th
                // percentiles, and the two percentileBox calls add the vertical sides at the box's
                // left and right x.
                compoundList.add(percentileLine(plotIndex, boxWidthPercentile));
                compoundList.add(percentileBox(plotIndex, boxWidthPercentile, left(plotIndex)));
                compoundList.add(percentileBox(plotIndex, boxWidthPercentile, right(plotIndex)));
                
                //Draw box whiskers
                Pair<Double,Double> padding = BoxPlotCommons.getWhiskers(boxPlot, boxWidthPercentile, environment2.getWhiskersRangeFactor(), plotIndex);
                // Percentile arrays are indexed by whole percent, so boxWidthPercentile and 100 -
                // boxWidthPercentile must both be valid indices. The lower whisker runs from
                // padding.left() up to this percentile and is drawn only when it is strictly below
                // it; e.g. 25th = 10 and padding.left() = 4 give a segment from 4 to 10 with a cap
                // at 4.
                double yTopBorder = boxPlot.getPercentiles(plotIndex)[boxWidthPercentile];
                double yBottomBorder = padding.left();
                if (yBottomBorder < yTopBorder) {
                    compoundList.add(whiskerBox(plotIndex, yBottomBorder, yTopBorder));
                    compoundList.add(whiskerCap(plotIndex, yBottomBorder));
                }
                // The upper whisker runs from the opposite percentile up to padding.right(), and
                // is again skipped when it has zero or negative length.
                double yBottomBorder2 = boxPlot.getPercentiles(plotIndex)[100-boxWidthPercentile];
                double yTopBorder2 = padding.right();
                if (yBottomBorder2 < yTopBorder2) {
                    compoundList.add(whiskerBox(plotIndex, yBottomBorder2, yTopBorder2));
                    compoundList.add(whiskerCap(plotIndex, yTopBorder2));
                }
                
                // Draw outliers
                if (environment2.getShowOutliers()) {
                    // The lower and upper whisker ends bound the outlier search; a null result
                    // means there are no outliers, and nothing is added.
                    ChildDrawingNode pointsNode = outlierPoints(plotIndex, yBottomBorder, yTopBorder2);
                    if (pointsNode != null)
                        compoundList.add(pointsNode);
                }
                
                // Return a composite of all the nodes together
                return new CompoundGraphContentNode(compoundList);
            }

            // Draws a horizontal segment at the median across the full box width, using the
            // series' default line style.
            private ChildDrawingNode medianLine(int plotIndex) {
                SinglePlotSetting setting = ((BoxPlotEnvironment) BoxPlotDrawingNodesProvider.this.environment).getSinglePlotSetting(plotIndex);

                BoxPlot boxPlot = (BoxPlot) plot;  
                final double[] leftAndRight = bounds(plotIndex);
                final double[] yValues = new double[] {boxPlot.getMedian(plotIndex), boxPlot.getMedian(plotIndex)};
                DataSeries dataSeries = new DataSeries("", "", "", leftAndRight, yValues);
                return new BoxPlotNode(dataSeries, categoryRange, verticalRange, setting, BoxPlotDrawingNodesProvider.this.environment);
            }

            // Same segment as medianLine but at the mean, drawn with LineType.LONG_DASH so the two
            // lines can be told apart.
            private ChildDrawingNode meanLine(int plotIndex) {
                SinglePlotSetting setting = ((BoxPlotEnvironment) BoxPlotDrawingNodesProvider.this.environment).getSinglePlotSetting(plotIndex);

                BoxPlot boxPlot = (BoxPlot) plot;
                final double[] leftAndRight = bounds(plotIndex);
                final double[] yValues = new double[] {boxPlot.getMean(plotIndex), boxPlot.getMean(plotIndex)};
                DataSeries dataSeries = new DataSeries("", "", "", leftAndRight, yValues);
                return new BoxPlotNode(dataSeries, categoryRange, verticalRange, setting, BoxPlotDrawingNodesProvider.this.environment, LineType.LONG_DASH);
            }

            // Draws one vertical side of the box at x, from the boxWidthPercentile value to the
            // 100 - boxWidthPercentile value.
            private ChildDrawingNode percentileBox(int plotIndex, int boxWidthPercentile, double x) {
                SinglePlotSetting setting = ((BoxPlotEnvironment) BoxPlotDrawingNodesProvider.this.environment).getSinglePlotSetting(plotIndex);
                
                BoxPlot boxPlot = (BoxPlot) plot;
                double yTopBorder = boxPlot.getPercentiles(plotIndex)[boxWidthPercentile];
                double yBottomBorder = boxPlot.getPercentiles(plotIndex)[100-boxWidthPercentile];

                // Clip the box side to the visible vertical range
                yTopBorder = Math.max(yTopBorder, verticalRange.getMin());
                // The first endpoint is raised to at least the range minimum and the second is
                // lowered to at most the range maximum; e.g. a range of 0 to 50 with percentiles
                // -5 and 60 gives a side from 0 to 50.
                yBottomBorder = Math.min(yBottomBorder, verticalRange.getMax());

                final double[] leftAndRight = {x, x};
                final double[] yValues = {yTopBorder, yBottomBorder};
                DataSeries dataSeries = new DataSeries("", "", "", leftAndRight, yValues); 
                return new BoxPlotNode(dataSeries, categoryRange, verticalRange, setting, BoxPlotDrawingNodesProvider.this.environment);
            }
            
            private ChildDrawingNode percentileLine(int plotIndex, int percentile) {
                SinglePlotSetting setting = ((BoxPlotEnvironment) BoxPlotDrawingNodesProvider.this.environment).getSinglePlotSetting(plotIndex);

                BoxPlot boxPlot = (BoxPlot) plot;
                // A percentile above the visible maximum is pulled down to it; e.g. a 75th
                // percentile of 60 with a maximum of 50 draws the edge at 50.
                double yValue = Math.min(boxPlot.getPercentiles(plotIndex)[percentile], verticalRange.getMax());
                final double[] leftAndRight = bounds(plotIndex);
                final double[] yValues = new double[] {yValue, yValue};
                DataSeries dataSeries = new DataSeries("", "", "", leftAndRight, yValues);
                return new BoxPlotNode(dataSeries, categoryRange, verticalRange, setting, BoxPlotDrawingNodesProvider.this.environment);
            }

            private ChildDrawingNode whiskerBox(int plotIndex, double yTopBorder, double yBottomBorder) {
                SinglePlotSetting setting = ((BoxPlotEnvironment) BoxPlotDrawingNodesProvider.this.environment).getSinglePlotSetting(plotIndex);

                // Whiskers are vertical segments at the series centre x = plotIndex + 1.
                final double[] leftAndRight = {plotIndex + 1, plotIndex + 1};
                final double[] yValues = {yTopBorder, yBottomBorder};
                DataSeries dataSeries = new DataSeries("", "", "", leftAndRight, yValues);
                
                return new BoxPlotNode(dataSeries, categoryRange, verticalRange, setting, BoxPlotDrawingNodesProvider.this.environment);
            }
            
            private ChildDrawingNode whiskerCap(int plotIndex, double yValue) {
                SinglePlotSetting setting = ((BoxPlotEnvironment) BoxPlotDrawingNodesProvider.this.environment).getSinglePlotSetting(plotIndex);

                // Caps are 0.2 units wide and centred on the series; that is narrower than the
                // 0.5-wide box.
                final double[] leftAndRight = {plotIndex + 0.9, plotIndex + 1.1};
                final double[] yValues = {yValue, yValue};
                DataSeries dataSeries = new DataSeries("", "", "", leftAndRight, yValues);
                return new BoxPlotNode(dataSeries, categoryRange, verticalRange, setting, BoxPlotDrawingNodesProvider.this.environment);
            }
            
            private ChildDrawingNode outlierPoints(int plotIndex, double topY, double bottomY) {
                SinglePlotSetting setting = ((BoxPlotEnvironment) BoxPlotDrawingNodesProvider.this.environment).getSinglePlotSetting(plotIndex);
                final BoxPlot bp = (BoxPlot) plot;
                // All outliers share the series centre x, so they stack vertically in one column.
                final double[] yData = BoxPlotCommons.getOutliers(bp, topY, bottomY, plotIndex);
                if (yData.length == 0)
                    return null;
                
                final double[] xData = new double[yData.length];
                Arrays.fill(xData, plotIndex + 1);

                DataSeries dataSeries = new DataSeries("", "", "", xData, yData);
                // This writes the field, so every node that later reads verticalRange, in this
                // series and in later ones, uses the freshly read settings range.
                this.verticalRange = ((BoxPlotEnvironment) BoxPlotDrawingNodesProvider.this.environment).getPlotSettings().getVerRange();
                return new VerticalPointNode(dataSeries, categoryRange, verticalRange, setting, BoxPlotDrawingNodesProvider.this.environment) {
                    @Override
                    protected int getYStep(double verDataToPixelRatio) {
                        return 1;
                    }

                    @Override
                    public String getToolTip(int index) {
                        // The tooltip falls back to the series name when the plot has no long
                        // sample names.
                        String[] labels = bp.getLongSampleNames();
                        DataSeries data = bp.getSeries(plotIndex);
                        if (labels == null)
                            return data.getName();
                        
                        // Names of all samples whose value equals this outlier, at most five shown
                        List<String> namesForGivenOutlier = IntStream.range(0, data.getLength()).filter(i -> data.getY(i) == yData[index] && labels.length > i).mapToObj(i -> labels[i]).collect(Collectors.toList());
                        // With six or more matches, only the first five names are joined, followed
                        // by "...".
                        if (namesForGivenOutlier.size() <= 5)
                            return String.join(", ", namesForGivenOutlier);
                        else
                            return String.join(", ", namesForGivenOutlier.subList(0, 5)) + "...";
                    }
                };
            }            
        }; // End of anonymous class
    }

    /**
     * Narrows getPlotSettings to BoxPlotSettings and joins the provider and horizontal-axis
     * environment contracts, so a single object can serve both the frame and the content nodes.
     */
    public interface BoxPlotEnvironment extends PlotDrawingNodesProviderEnvironment, BoxPlotHorizontalAxisNode.BoxPlotHorizontalAxisNodeEnvironment {
        @Override
        BoxPlotSettings getPlotSettings();
    }
}
