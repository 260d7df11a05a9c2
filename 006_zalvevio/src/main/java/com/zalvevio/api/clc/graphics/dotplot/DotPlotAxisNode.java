/*
 * Draws one axis of a dot plot, either horizontal or vertical, as a child drawing node with tick
 * marks, shortened tick labels, sub-axis titles and an axis title node. An orientation provider
 * chosen in the constructor supplies the length, pixel scale, name, title placement and tick
 * drawing for that side, and it also listens for name changes. The constructor splits the axis
 * into sub-axes, and each one gets its own continuous axis layout sized by its share of the full
 * length. invalidateShapes sets a flag that validateShapes acts on by rebuilding layouts and the
 * title, while internalDraw measures the space the axis uses and reports changes to the child size
 * tracker.
 */
package com.zalvevio.api.clc.graphics.dotplot;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithIsInteractive;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithPlotMutationContext;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.ContinuousAxisLayout;
import com.zalvevio.api.clc.graphics.graph.EditableStringNode;
import com.zalvevio.api.clc.graphics.graph.StringNode;
import com.zalvevio.api.clc.graphics.graph.TextNode;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlot;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlotAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlotListener;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DynamicDotPlotAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.MutableDotPlotAccessor;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class DotPlotAxisNode extends ChildDrawingNode
{
  /**
   * Gap in pixels between the plot edge and the start of each tick line.
   */
  private static final int SPACE_BETWEEN_TICK_AND_PLOT = 5;
  private static final int TICK_LINE_LENGTH = 5;
  private final DotPlotAccessor dpAccessor;
  private final DotPlotAxisNodeEnvironment environment;
  private final boolean isHorizontal;
  private final List<DotPlotSubAxis> subAxes;
  private StringNode titleNode;
  /**
   * Space in pixels last measured for ticks and sub-axis titles, not counting the axis title;
   * updateAxisSize keeps it current and the providers use it to place the title.
   */
  private double axisSize = 0.0;
  /**
   * Set by invalidateShapes when this axis's own dimension changed, and cleared by validateShapes
   * once the layouts are rebuilt.
   */
  private boolean changed = false;
  private final OrientationDependentProvider odp;
  private ChildSizeTracker childSizeTracker;

  public DotPlotAxisNode(DotPlotAccessor dpAccessor, DotPlotAxisNodeEnvironment environment, boolean isHorizontal, ChildSizeTracker childSizeTracker)
  {
    this.dpAccessor = dpAccessor;
    this.environment = environment;
    this.isHorizontal = isHorizontal;
    this.childSizeTracker = childSizeTracker;

    List<Pair<String, Integer>> subAxesInfo;
    if (isHorizontal) {
      subAxesInfo = dpAccessor.getHorizontalSubAxes();
      odp = new HorizontalProvider();
    } else {
      subAxesInfo = dpAccessor.getVerticalSubAxes();
      odp = new VerticalProvider();
    }

    // Only dynamic accessors report name changes, so only they get the provider as a listener;
    // cleanup removes it again.
    if (dpAccessor instanceof DynamicDotPlotAccessor) {
      ((DynamicDotPlotAccessor) dpAccessor).addDotPlotListener(odp);
    }

    if (subAxesInfo.isEmpty()) {
      // With no sub-axes given, one sub-axis named after the axis and spanning the full length is
      // used, so its fraction is 1.
      subAxesInfo = List.of(Pair.of(odp.getName(), (int) odp.getMax()));
    }

    this.subAxes = new ArrayList<>();
    for (Pair<String, Integer> axisInfo : subAxesInfo) {
      // Share of the full axis length, e.g. a 300-long sub-axis on a 1000-wide plot gives 0.3, a
      // range of 0 to 300 and a layout over 0.3 of the scale.
      double fraction = axisInfo.right() / odp.getMax();
      AxisScaleType scaleType = AxisScaleType.LINEAR;
      ContinuousAxisLayout axis = new ContinuousAxisLayout(AxisRange.createNonEmptyRange(0, fraction * odp.getMax()), "axis", scaleType);
      axis.setMinimumMajorTickInterval(1);
      axis.setMinTickSpacing(10);
      axis.calc(fraction * odp.getScale());
      this.subAxes.add(new DotPlotSubAxis(axisInfo.left(), fraction, axis));
    }

    addChildren();
  }

  @Override
  public void cleanup()
  {
    super.cleanup();
    if (dpAccessor instanceof DynamicDotPlotAccessor) {
      ((DynamicDotPlotAccessor) dpAccessor).removeDotPlotListener(odp);
    }
  }

  /**
   * Binary search for the tick whose coordinate first reaches coor; growing tells whether
   * coordinates rise with the tick index. Example with tick i at 10·i, maxTick 10 and coor 25:
   * index 5 maps to 50, which is above 25, so higher becomes 5; index 3 maps to 30 while tick 2
   * maps to 20 below 25, so the result is 3.
   */
  private int findTickForCoor(int maxTick, double coor, Function<Integer, Double> tickToCoor, boolean growing)
  {
    // Coordinates outside the span of ticks 1 to maxTick are clamped to the first or last tick
    // before the search starts.
    if (growing) {
      if (tickToCoor.apply(1) >= coor) {
        return 1;
      }
      if (tickToCoor.apply(maxTick) <= coor) {
        return maxTick;
      }
    } else {
      if (tickToCoor.apply(1) <= coor) {
        return 1;
      }
      if (tickToCoor.apply(maxTick) >= coor) {
        return maxTick;
      }
    }
    int lower = 1;
    int higher = maxTick;
    int index = lower + (higher - lower) / 2;
    while (lower + 1 < higher) {
      if ((tickToCoor.apply(index) >= coor) && (tickToCoor.apply(index - 1) < coor)) {
        return index;
      }
      boolean isUpperHalf;
      if (growing) {
        isUpperHalf = (tickToCoor.apply(index) > coor);
      } else {
        isUpperHalf = (tickToCoor.apply(index) < coor);
      }
      if (isUpperHalf) {
        higher = index;
        index = lower + (higher - lower) / 2;
      } else {
        lower = index;
        index = lower + (higher - lower) / 2;
      }
    }
    // Once lower and higher are adjacent, higher is the closest tick at or past coor.
    return higher;
  }

  @Override
  protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY)
  {
    // With several view bounds, each bound whose region misses this axis is skipped so nothing is
    // drawn there.
    if (environment.hasMultipleViewBounds() && !odp.isAxisInsideBounds(minX, maxX, minY, maxY)) {
      return DrawingResult.NORMAL;
    }

    double offsetX = minX;
    double offsetY = minY;

    AffineTransform prevTransform = g2d.getTransform();
    g2d.translate(offsetX, offsetY);
    Font prevFont = g2d.getFont();
    Font font = environment.getFont();
    g2d.setFont(font);
    // The vertical axis starts at the plot bottom (scaleY) and runs upward, which is why its
    // direction below is -1.
    double axisOffset = isHorizontal ? 0 : scaleY;
    double largestAxisSize = 0;
    for (int axisIndex = 0; axisIndex < subAxes.size(); axisIndex++) {
      ContinuousAxisLayout axis = subAxes.get(axisIndex).axis;
      double fraction = subAxes.get(axisIndex).fraction;

      int extra = 0;
      String suffix = "";
      // Large tick intervals get shortened labels, e.g. with an interval above 999 the label 25000
      // loses its last three characters and becomes 25k.
      if (axis.getMajorTickInterval() >= 999999) {
        extra = 6;
        suffix = "M";
      } else if (axis.getMajorTickInterval() > 999) {
        extra = 3;
        suffix = "k";
      }

      int maxTick = axis.getTickCount();
      double finalAxisOffset = axisOffset;
      double axisDirection = isHorizontal ? 1 : -1;
      // Maps a tick index to a pixel coordinate on this sub-axis, counted from where the previous
      // sub-axis ended.
      Function<Integer, Double> tickToCoor = i1 -> (finalAxisOffset + axisDirection * axis.getPosition(i1) * odp.getScale() * fraction);
      double startCoor = isHorizontal ? minX : maxY;
      double stopCoor = isHorizontal ? maxX : minY;
      // Only ticks inside the visible range from startTick up to stopTick (exclusive) are drawn.
      int startTick = findTickForCoor(maxTick, startCoor, tickToCoor, isHorizontal);
      int stopTick = findTickForCoor(maxTick, stopCoor, tickToCoor, isHorizontal);

      float maxTickSpace = 0.0f;
      for (int i = startTick; i < stopTick; i++) {
        if (axis.isMajor(i)) {
          double tickPos = tickToCoor.apply(i);
          String s = axis.getString(i);
          s = s.substring(0, s.length() - extra) + suffix;
          // Draw ticks and labels
          GlyphVector drawableGlyphVector = font.createGlyphVector(g2d.getFontRenderContext(), s);
          // drawTick returns the space that tick and label take away from the plot, and the
          // largest value sets how far out the sub-axis title goes.
          maxTickSpace = Math.max(maxTickSpace, (float) odp.drawTick(g2d, drawableGlyphVector, tickPos, offsetX, offsetY));
        }
      }

      // Sub-axis titles are drawn only when the axis has more than one part; a single part relies
      // on the axis title node.
      if (subAxes.size() > 1) {
        // Draw axis title
        AffineTransform prevTransformRot = g2d.getTransform();
        GlyphVector drawableGlyphVector = font.createGlyphVector(g2d.getFontRenderContext(), subAxes.get(axisIndex).title);
        double width = drawableGlyphVector.getLogicalBounds().getWidth();
        double height = drawableGlyphVector.getLogicalBounds().getHeight();
        float posX;
        float offsetFromPlot;
        if (isHorizontal) {
          // Centres the title between the sub-axis start and the coordinate of tick maxTick-1.
          posX = (float) (axisOffset + (tickToCoor.apply(maxTick-1) - axisOffset) / 2.0);
          offsetFromPlot = (float) (maxTickSpace + height);
          largestAxisSize = Math.max(largestAxisSize, offsetFromPlot);
        } else {
          double plotOrigenOffsetX = -offsetX;
          double plotOrigenOffsetY = scaleY - offsetY;
          // Turns the drawing a quarter turn about the plot's bottom-left corner so that the
          // vertical sub-axis title runs upward beside its ticks.
          g2d.rotate(-Math.PI / 2.0, plotOrigenOffsetX, plotOrigenOffsetY);
          posX = (float) (scaleY - (axisOffset + (tickToCoor.apply(maxTick-1) - axisOffset) / 2.0));
          offsetFromPlot = -maxTickSpace - TICK_LINE_LENGTH;
          largestAxisSize = Math.max(largestAxisSize, height + maxTickSpace);
        }
        g2d.drawGlyphVector(drawableGlyphVector, (float) (posX - 0.5 * width - offsetX), (float) (scaleY + offsetFromPlot - offsetY));
        g2d.setTransform(prevTransformRot);
      } else {
        largestAxisSize = Math.max(largestAxisSize, Math.abs(maxTickSpace));
      }
      // The next sub-axis begins where this one ends.
      axisOffset = tickToCoor.apply(maxTick-1);
    }
    // Font and transform are put back so that later nodes draw with the caller's graphics state.
    g2d.setFont(prevFont);
    g2d.setTransform(prevTransform);
    // A size change makes the framework redraw with the title moved to fit the new space.
    if (updateAxisSize(largestAxisSize)) {
      return DrawingResult.INVALIDATED;
    }
    return DrawingResult.NORMAL;
  }

  @Override
  protected void invalidateShapes(boolean changeX, boolean changeY)
  {
    super.invalidateShapes(changeX, changeY);
    // A horizontal axis only depends on width changes and a vertical axis only on height changes.
    changed |= isHorizontal ? changeX : changeY;
  }

  @Override
  protected void validateShapes()
  {
    if (changed) {
      for (DotPlotSubAxis subAxis : subAxes) {
        // Rebuilds each layout for the new pixel length of its sub-axis before the title is
        // rebuilt.
        subAxis.axis.calc(odp.getScale() * subAxis.fraction);
      }
      addChildren();
      changed = false;
    }
    super.validateShapes();
  }

  public double getAxisSize()
  {
    // The total space the axis needs outside the plot is the tick area plus the title; titleNode
    // is always set by the constructor's call to addChildren.
    return axisSize + titleNode.getHeight();
  }

  private boolean updateAxisSize(double axisSize)
  {
    // Changes of one pixel or less are ignored, so small measurement differences do not trigger
    // repeated redraws.
    if (Math.abs(this.axisSize - axisSize) > 1.0) {
      this.axisSize = axisSize;
      odp.setParams(titleNode);
      childSizeTracker.sizeOfChildChanged(this);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Replaces every child with a new title node, which is editable only when the accessor can be
   * changed.
   */
  private void addChildren()
  {
    removeAllChildren();

    String title = odp.getName();
    if (dpAccessor instanceof MutableDotPlotAccessor) {
      titleNode = new EditableStringNode(title, 0.5, 0.5, environment) {

        @Override
        public void handleUpdate()
        {
          ApplicationContext applicationContext = DotPlotAxisNode.this.environment.getPlotMutationContext().getApplicationContext();
          // Edits to the title are written back to the dot plot as the axis name.
          DotPlotAxisNode.this.odp.setName(getString(), applicationContext);
        }
      };
    } else {
      titleNode = new StringNode(title, 0.5, 0.5, environment);
    }
    // Keeps the title font in step with the environment's font when layout settings change.
    environment.addLayoutSettingListener(() -> {
      Font font = environment.getFont();
      titleNode.setFont(font);
    });
    odp.setParams(titleNode);
    titleNode.setActive(environment.isInteractive());
    addChild(titleNode);
  }

  /**
   * Holds everything that differs between the two orientations, so the drawing code above needs no
   * orientation checks beyond the sub-axis layout.
   */
  private interface OrientationDependentProvider extends DotPlotListener
  {
    double getMax();
    double getScale();
    String getName();
    void setName(String value, ApplicationContext applicationContext);
    String getHistoryTitle();
    void setParams(StringNode title);
    boolean isAxisInsideBounds(double minX, double maxX, double minY, double maxY);
    double drawTick(Graphics2D g2d, GlyphVector drawableGlyphVector, double tickPos, double offsetX, double offsetY);
  }

  private class HorizontalProvider implements OrientationDependentProvider
  {
    @Override
    public double getMax()
    {
      return dpAccessor.getWidth();
    }

    @Override
    public double getScale()
    {
      return scaleX;
    }

    @Override
    public String getName()
    {
      return dpAccessor.getHorizontalName();
    }

    @Override
    public void setName(String name, ApplicationContext applicationContext)
    {
      ((MutableDotPlotAccessor) dpAccessor).setHorizontalName(name, applicationContext);
    }

    @Override
    public String getHistoryTitle()
    {
      return "Set X-title";
    }

    @Override
    public void setParams(StringNode title)
    {
      // Anchors the title at the horizontal centre of the bottom edge and pushes it below the
      // ticks by the measured axis size.
      title.setScalableOffset(0.5, 1);
      title.setOffset(0, axisSize + title.getHeight());
    }

    @Override
    public void titleChanged(DotPlot plot)
    {
    }

    @Override
    public void verticalNameChanged(DotPlot plot)
    {
    }

    @Override
    public void horizontalNameChanged(DotPlot plot)
    {
      titleNode.setString(plot.getHorizontalName());
    }

    @Override
    public boolean isAxisInsideBounds(double minX, double maxX, double minY, double maxY)
    {
      // True when the view reaches more than a pixel below the plot bottom and overlaps the plot
      // width by more than a pixel.
      return maxY > scaleY + 1 && maxX > 1 && minX < scaleX - 1;
    }

    @Override
    public double drawTick(Graphics2D g2d, GlyphVector drawableGlyphVector, double tickPos, double offsetX, double offsetY)
    {
      double width = drawableGlyphVector.getLogicalBounds().getWidth();
      double height = drawableGlyphVector.getLogicalBounds().getHeight();
      // Tick line runs from 5 to 10 pixels below the plot, with the label centred under its end.
      g2d.drawLine((int) (tickPos - offsetX), (int) (scaleY + SPACE_BETWEEN_TICK_AND_PLOT - offsetY), (int) (tickPos - offsetX), (int) (scaleY + SPACE_BETWEEN_TICK_AND_PLOT + TICK_LINE_LENGTH - offsetY));
      g2d.drawGlyphVector(drawableGlyphVector, (float) (tickPos - (0.5 * width) - offsetX), (float) (scaleY + SPACE_BETWEEN_TICK_AND_PLOT + TICK_LINE_LENGTH + height - offsetY));
      // Returns the vertical space taken: gap plus tick length plus label height.
      return SPACE_BETWEEN_TICK_AND_PLOT + TICK_LINE_LENGTH + height;
    }
  }

  private class VerticalProvider implements OrientationDependentProvider
  {
    @Override
    public double getMax()
    {
      return dpAccessor.getHeight();
    }

    @Override
    public double getScale()
    {
      return scaleY;
    }

    @Override
    public String getName()
    {
      return dpAccessor.getVerticalName();
    }

    @Override
    public void setName(String name, ApplicationContext applicationContext)
    {
      ((MutableDotPlotAccessor) dpAccessor).setVerticalName(name, applicationContext);
    }

    @Override
    public String getHistoryTitle()
    {
      return "Set Y-title";
    }

    @Override
    public void setParams(StringNode title)
    {
      // Anchors the title at the vertical middle of the left edge, moves it left of the tick
      // labels and turns it to read upward.
      title.setScalableOffset(0, 0.5);
      title.setOffset(-axisSize - title.getHeight(), 0);
      title.setRotationAngle(-90);
    }

    @Override
    public void titleChanged(DotPlot plot)
    {
    }

    @Override
    public void verticalNameChanged(DotPlot plot)
    {
      titleNode.setString(plot.getVerticalName());
    }

    @Override
    public void horizontalNameChanged(DotPlot plot)
    {
    }

    @Override
    public boolean isAxisInsideBounds(double minX, double maxX, double minY, double maxY)
    {
      // True when the view reaches more than a pixel left of the plot and overlaps the plot height
      // by more than a pixel.
      return minX < -1 && maxY > 1 && minY < scaleY - 1;
    }

    @Override
    public double drawTick(Graphics2D g2d, GlyphVector drawableGlyphVector, double tickPos, double offsetX, double offsetY)
    {
      double width = drawableGlyphVector.getLogicalBounds().getWidth();
      double height = drawableGlyphVector.getLogicalBounds().getHeight();
      int extraHorizontalSpace = 4;
      g2d.drawLine((int) (-SPACE_BETWEEN_TICK_AND_PLOT - offsetX), (int) (tickPos - offsetY), (int) (-SPACE_BETWEEN_TICK_AND_PLOT - TICK_LINE_LENGTH - offsetX), (int) (tickPos - offsetY));
      // Right-aligns the label 4 pixels left of the tick line and centres it vertically on the
      // tick.
      g2d.drawGlyphVector(drawableGlyphVector, (float) (-SPACE_BETWEEN_TICK_AND_PLOT - TICK_LINE_LENGTH - extraHorizontalSpace - width - offsetX), (float) (tickPos + (0.5 * height) - offsetY));
      // Returns the horizontal space taken, set by the label width.
      return SPACE_BETWEEN_TICK_AND_PLOT + TICK_LINE_LENGTH + extraHorizontalSpace + width;
    }
  }

  public interface DotPlotAxisNodeEnvironment extends DrawingNodeEnvironment, EditableStringNode.EditableStringNodeEnvironment, TextNode.TextNodeEnvironment,
      DrawingNodeEnvironmentWithIsInteractive, DrawingNodeEnvironmentWithPlotMutationContext
  {
    /**
     * When true, internalDraw skips any view bound that does not touch this axis.
     */
    boolean hasMultipleViewBounds();
  }
}
