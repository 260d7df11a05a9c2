/*
 * Builds the drawing nodes for a box plot: a frame and a content node. The frame pairs a
 * horizontal axis with one labelled position per series and a continuous vertical axis bounded by
 * the configured vertical range. The content node turns each series into one compound node made of
 * line segments and, optionally, outlier points. These are the median and mean lines, the box
 * edges from percentile p to 100 − p, whiskers with end notches, and outliers, all read through
 * the plot accessor, which must also be a BoxPlotAccessor. Series i is centred at x = i + 1, and
 * every segment shares the content node's horizontal range and its vertical range field.
 */
package com.zalvevio.api.clc.graphics.graph.boxplot;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.CompoundGraphContentNode;
import com.zalvevio.api.clc.graphics.graph.ContinuousAxisNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.graph.VerticalPointNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class BoxPlotDrawingNodesProvider
    extends AbstractPlotDrawingNodesProvider<BoxPlotDrawingNodesProvider.BoxPlotDrawingNodesProviderEnvironment> {

  /**
   * Narrows getSinglePlotSetting and getPlotSettings to the box plot types, so the content node
   * can read box options and dot settings without casts.
   */
  public interface BoxPlotDrawingNodesProviderEnvironment
      extends PlotDrawingNodesProviderEnvironment, BoxPlotHorizontalAxisNode.BoxPlotHorizontalAxisNodeEnvironment {

    @Override
    SinglePlotSettingWithDot getSinglePlotSetting(int seriesIndex);

    @Override
    BoxPlotSettings getPlotSettings();
  }

  public BoxPlotDrawingNodesProvider(BoxPlotDrawingNodesProviderEnvironment environment) {
    super(environment);
  }

  @Override
  public AbstractPlotFrameNode createFrameNode(final PlotAccessor plotAccessor) {
    return new AbstractPlotFrameNode(environment, plotAccessor) {

      @Override
      protected AxisNode createHorizontalAxisNode() {
        return new BoxPlotHorizontalAxisNode(plotAccessor, environment);
      }

      @Override
      protected AxisNode createVerticalAxisNode() {
        // The vertical axis takes the settings' vertical range as it is when the frame is created.
        return new ContinuousAxisNode(plotAccessor, false, environment,
            environment.getPlotSettings().getVerRange());
      }
    };
  }

  @Override
  public AbstractPlotContentNode createContentNode(final AbstractPlotFrameNode frameNode,
      final PlotAccessor plotAccessor) {

    return new AbstractPlotContentNode(plotAccessor, environment, frameNode) {

      // Each box is 0.5 x units wide around its centre at seriesIndex + 1, so neighbouring boxes,
      // one unit apart, leave a 0.5 gap.
      private final static double BOX_WIDTH = 0.5;
      private final AxisRange horRange;
      // Not final: getOutliers reloads it from the settings, and the segment helpers read whatever
      // value it holds at that moment.
      private AxisRange verRange;

      {
        // With 3 series, xMin = 0.75 and xMax = 3.25, so rangeX = 2.5 and the 5% margin gives a
        // horizontal range of 0.625 to 3.375.
        double xMin = getLeftX(0);
        double xMax = getRightX(plotAccessor.getSeriesCount() - 1);
        double rangeX = xMax - xMin;
        // this range includes the boxes plus a margin on each side
        horRange = AxisRange.createNonEmptyRange(xMin - 0.05 * rangeX, xMax + 0.05 * rangeX);
        verRange = environment.getPlotSettings().getVerRange();
      }

      private double getLeftX(int seriesIndex) {
        // For series 0 this gives 0.75, and getRightX gives 1.25.
        return seriesIndex + 1 - BOX_WIDTH / 2;
      }

      private double getRightX(int seriesIndex) {
        return seriesIndex + 1 + BOX_WIDTH / 2;
      }

      private double[] getXBoundaries(int seriesIndex) {
        return new double[] { getLeftX(seriesIndex), getRightX(seriesIndex) };
      }

      @Override
      protected ChildDrawingNode getPlot(int seriesIndex) {
        BoxPlotSettings plotSettings = environment.getPlotSettings();
        // create lower/upper percentile boxes
        int p = plotSettings.getBoxWidthPercentile(); // e.g. 25th Percentile
        List<ChildDrawingNode> nodes = new ArrayList<>();
        // Throws ClassCastException unless the accessor handed to createContentNode also
        // implements BoxPlotAccessor.
        BoxPlotAccessor bp = (BoxPlotAccessor) plotAccessor;
        // This local shadows the field and is read fresh from the settings on each call. The
        // bounds are strict, so a median or mean exactly on a range edge gets no line.
        AxisRange verRange = plotSettings.getVerRange();
        // add median line if applicable and median in visible range
        if (plotSettings.getShowMedianLine() && verRange.getMin() < bp.getMedian(seriesIndex)
            && verRange.getMax() > bp.getMedian(seriesIndex)) {
          nodes.add(getMedianLine(seriesIndex));
        }
        // add mean line if applicable and mean in visible range
        if (plotSettings.getShowMeanLine() && verRange.getMin() < bp.getMean(seriesIndex)
            && verRange.getMax() > bp.getMean(seriesIndex)) {
          nodes.add(getMeanLine(seriesIndex));
        }
        nodes.add(getHorizontalLine(seriesIndex, 100 - p)); // upper horizontal
        nodes.add(getHorizontalLine(seriesIndex, p)); // lower horizontal
        nodes.add(getVerticalLine(seriesIndex, p, getLeftX(seriesIndex))); // left vertical
        nodes.add(getVerticalLine(seriesIndex, p, getRightX(seriesIndex))); // right vertical

        // draw whiskers and notches if applicable
        DoubleDouble whiskers = bp.getWhiskers(p, plotSettings.getWhiskersRangeFactor(), seriesIndex);
        // draw lower whisker and notch if it has a positive length
        double lwTop = bp.getPercentiles(seriesIndex)[p];
        double lwBottom = whiskers.d1;
        // Example: 25th percentile 10, 75th percentile 20, whiskers 5 and 20. The lower whisker is
        // drawn from 5 to 10 with a notch at 5, and the upper one is skipped because 20 < 20 is
        // false.
        if (lwBottom < lwTop) {
          nodes.add(addWhiskerNode(seriesIndex, lwBottom, lwTop));
          nodes.add(addWhiskerNotchNode(seriesIndex, lwBottom));
        }
        // draw upper whisker and notch if it has a positive length
        double uwBottom = bp.getPercentiles(seriesIndex)[100 - p];
        double uwTop = whiskers.d2;
        if (uwBottom < uwTop) {
          nodes.add(addWhiskerNode(seriesIndex, uwBottom, uwTop));
          nodes.add(addWhiskerNotchNode(seriesIndex, uwTop));
        }

        // add outliers if applicable
        if (plotSettings.getShowOutliers()) {
          ChildDrawingNode outliers = getOutliers(seriesIndex, whiskers);
          // getOutliers returns null when the series has no outliers, so nothing is added then.
          if (outliers != null) {
            nodes.add(outliers);
          }
        }
        return new CompoundGraphContentNode(nodes);
      }

      private ChildDrawingNode getMedianLine(int seriesIndex) {
        SinglePlotSettingWithDot plotSetting = environment.getSinglePlotSetting(seriesIndex);
        BoxPlotAccessor bpAccessor = (BoxPlotAccessor) plotAccessor;
        double[] xvals = getXBoundaries(seriesIndex);
        double[] yvals = { bpAccessor.getMedian(seriesIndex), bpAccessor.getMedian(seriesIndex) };
        DataSeries ds = new DataSeries("", "", "", xvals, yvals);
        // A horizontal segment across the full box width at the median.
        return new BoxPlotNode(ds, horRange, verRange, plotSetting);
      }

      private ChildDrawingNode getMeanLine(int seriesIndex) {
        SinglePlotSettingWithDot plotSetting = environment.getSinglePlotSetting(seriesIndex);
        BoxPlotAccessor bpAccessor = (BoxPlotAccessor) plotAccessor;
        double[] xvals = getXBoundaries(seriesIndex);
        double[] yvals = { bpAccessor.getMean(seriesIndex), bpAccessor.getMean(seriesIndex) };
        DataSeries ds = new DataSeries("", "", "", xvals, yvals);
        // Same segment as the median line but at the mean and with a long dash, so the two can be
        // told apart.
        return new BoxPlotNode(ds, horRange, verRange, plotSetting, LineType.LONG_DASH);
      }

      private ChildDrawingNode getVerticalLine(int seriesIndex, int p, double x) {
        SinglePlotSettingWithDot plotSetting = environment.getSinglePlotSetting(seriesIndex);
        BoxPlotAccessor bpAccessor = (BoxPlotAccessor) plotAccessor;
        double y1 = bpAccessor.getPercentiles(seriesIndex)[p];
        double y2 = bpAccessor.getPercentiles(seriesIndex)[100 - p];
        // shorten the line if box edge outside visible range
        y1 = Math.max(y1, verRange.getMin());
        y2 = Math.min(y2, verRange.getMax());
        double[] xvals = { x, x };
        double[] yvals = { y1, y2 };
        DataSeries ds = new DataSeries("", "", "", xvals, yvals);
        return new BoxPlotNode(ds, horRange, verRange, plotSetting);
      }

      private ChildDrawingNode getHorizontalLine(int seriesIndex, int p) {
        SinglePlotSettingWithDot plotSetting = environment.getSinglePlotSetting(seriesIndex);
        BoxPlotAccessor bpAccessor = (BoxPlotAccessor) plotAccessor;
        double y = bpAccessor.getPercentiles(seriesIndex)[p];
        // Only the upper bound is clamped: a 75th percentile of 120 with a range maximum of 100 is
        // drawn at 100.
        y = Math.min(y, verRange.getMax());
        double[] xvals = getXBoundaries(seriesIndex);
        double[] yvals = { y, y };
        DataSeries ds = new DataSeries("", "", "", xvals, yvals);
        return new BoxPlotNode(ds, horRange, verRange, plotSetting);
      }

      private ChildDrawingNode addWhiskerNode(int seriesIndex, double y1, double y2) {
        SinglePlotSettingWithDot plotSetting = environment.getSinglePlotSetting(seriesIndex);
        // Whiskers run vertically through the box centre.
        double[] xvals = { seriesIndex + 1, seriesIndex + 1 };
        double[] yvals = new double[2];
        yvals[0] = y1;
        yvals[1] = y2;
        DataSeries ds1 = new DataSeries("", "", "", xvals, yvals);
        BoxPlotNode node = new BoxPlotNode(ds1, horRange, verRange, plotSetting);
        return node;
      }

      private ChildDrawingNode addWhiskerNotchNode(int seriesIndex, double y) {
        SinglePlotSettingWithDot plotSetting = environment.getSinglePlotSetting(seriesIndex);
        // The notch is 0.2 wide around the centre: for series 0 it spans 0.9 to 1.1, inside the
        // box's 0.75 to 1.25.
        double[] xvals = { seriesIndex + 0.9, seriesIndex + 1.1 };
        double[] yvals = new double[2];
        yvals[0] = yvals[1] = y;
        DataSeries ds1 = new DataSeries("", "", "", xvals, yvals);
        BoxPlotNode node = new BoxPlotNode(ds1, horRange, verRange, plotSetting);
        return node;
      }

      /**
       * Creates the node drawing the outliers of a series, or {@code null} if there are none.
       *
       * @param seriesIndex the series index
       * @param whiskers the lower and upper whisker ends
       * @return the outlier node or {@code null}
       */
      private ChildDrawingNode getOutliers(int seriesIndex, DoubleDouble whiskers) {
        SinglePlotSettingWithDot plotSetting = environment.getSinglePlotSetting(seriesIndex);
        BoxPlotAccessor bp = (BoxPlotAccessor) plotAccessor;
        // Outliers are the points beyond the whisker ends passed in.
        double[] yData = bp.getOutliers(whiskers, seriesIndex); // y values

        if (yData.length == 0) { // no outliers
          return null;
        }

        double[] xData = new double[yData.length];
        // All outliers are stacked on the box centre line.
        Arrays.fill(xData, seriesIndex + 1);
        DataSeries ods = new DataSeries("", "", "", xData, yData);
        // Updates the shared field, so this node and any segments built after it use the current
        // settings range.
        verRange = environment.getPlotSettings().getVerRange();
        return new VerticalPointNode(ods, horRange, verRange, plotSetting, environment) {
          @Override
          protected int getYStep(double scaleY) {
            return 1; // don't skip draw any outlier
          }

          @Override
          public String getToolTip(int closest) {
            // Without point names the tooltip is just the series name.
            String[] pointNames = bp.getPointNames();
            DataSeries data = bp.getSeries(seriesIndex);
            if (pointNames == null) {
              return data.getName();
            } else {
              // Scans the whole series, not only the outliers, and matches by exact y equality, so
              // several points with the same value all contribute names. Indices beyond the end of
              // pointNames are skipped.
              List<String> matchingPointNames =
                  IntStream.range(0, data.getLength())
                      .filter(i -> data.getY(i) == yData[closest] && pointNames.length > i).mapToObj(i -> pointNames[i])
                      .collect(Collectors.toList());
              // Example: seven matching points A to G give "A, B, C, D, E...".
              if (matchingPointNames.size() <= 5) {
                // list with at most 5 points
                return String.join(", ", matchingPointNames);
              } else {
                // truncated list
                return String.join(", ", matchingPointNames.subList(0, 5)) + "...";
              }
            }
          };
        };
      }

    };
  }
}
