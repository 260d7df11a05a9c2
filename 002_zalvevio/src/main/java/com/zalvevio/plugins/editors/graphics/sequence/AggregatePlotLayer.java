/*
 * Draws a numeric track under a sequence as a line plot, box plot or colour band. Label drawing is
 * left to the superclass, and the data comes from subclasses. internalDraw lets LabelledGraphLayer
 * paint the labels first. It then picks a step size from the horizontal scale, snaps the visible
 * range to whole steps, clips to the sequence end and dispatches on the info provider's show mode.
 * Subclasses supply the sample count and value range, and may override getSampleValue,
 * getMidValue, getBarColor and fillAggregates, whose fallbacks give NaN, the range midpoint, grey,
 * and fixed minimum/midpoint/maximum values.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.PlotInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

abstract class AggregatePlotLayer extends LabelledGraphLayer {

  /**
   * Used for the isPdf check in drawColorBlocks and returned by getEditor for the label layer's
   * font and layout lookups.
   */
  private final SequenceTypeEditor editor;
  /**
   * Height, show mode, colour and supported aggregates are reread from this provider's model on
   * every draw, so model changes show on the next repaint.
   */
  private final PlotInfoProvider infoProvider;

  AggregatePlotLayer(SequenceTypeEditor editor, PositionProvider startProvider, PositionProvider endProvider, PlotInfoProvider infoProvider) {
    // The range handed to RangeBand is 0 to the graph height as it is at construction;
    // internalDraw reads the current height from the model instead.
    super(startProvider, endProvider, 0, infoProvider.getInfoProviderModel().getGraphHeight().getHeight());
    this.editor = editor;
    this.infoProvider = infoProvider;
  }

  @Override
  protected DrawingResult internalDraw(Graphics2D g2, boolean printing, DrawingLayer layer, int from, int to, double horizontalOffset) {
    // Labels are painted before any early return, so they appear even when the band is empty or
    // only filled.
    super.internalDraw(g2, printing, layer, from, to, horizontalOffset);
    if (from == to) {
      return DrawingResult.NORMAL;
    }
    // When scaleX is under 0.0001 the band is only filled through fillBand and no plot is drawn.
    if (getScaleX() < 0.0001) {
      fillBand(g2, from, to, horizontalOffset);
      return DrawingResult.NORMAL;
    }

    float height = this.infoProvider.getInfoProviderModel().getGraphHeight().getHeight();
    InfoProviderConstants.ShowMode mode = this.infoProvider.getInfoProviderModel().getShowMode();
    if (mode == InfoProviderConstants.ShowMode.MODE_LINE_PLOT || mode == InfoProviderConstants.ShowMode.MODE_BOX_PLOT) {
      // light gray background box
      g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      // The path is left open; Graphics2D.fill closes it implicitly, giving the rectangle between
      // the from and to coordinates over the full height.
      GeneralPath box = new GeneralPath();
      box.moveTo((float) (currentPositionProvider.getCoordinate(from, scaleX) - horizontalOffset), height);
      box.lineTo((float) (currentPositionProvider.getCoordinate(to, scaleX) - horizontalOffset), height);
      box.lineTo((float) (currentPositionProvider.getCoordinate(to, scaleX) - horizontalOffset), 0);
      box.lineTo((float) (currentPositionProvider.getCoordinate(from, scaleX) - horizontalOffset), 0);
      g2.setColor(new Color(0.9f, 0.9f, 0.9f));
      g2.fill(box);
    }

    // Each step spans at least 1 coordinate unit when printing or 0.2 on screen. For example,
    // scaleX 0.05 gives ceil(4) = 4 samples per step on screen and 20 in print, and any scaleX of
    // 0.2 or more gives 1 on screen.
    int stepSize = 0;
    if (printing) {
      stepSize = (int) Math.ceil(1 / scaleX);
    } else {
      stepSize = (int) Math.ceil(0.2 / scaleX);
    }
    // Rounds from-1 down to a multiple of stepSize so steps fall on the same indices at any scroll
    // position; from 10 with step 4 gives 8. Integer division truncates toward zero, so the result
    // is -1 only when stepSize is 1 and from is 0, which the clamp catches.
    int minIndex = ((from - 1) / stepSize) * stepSize;
    if (minIndex < 0) {
      minIndex = 0;
    }
    // Rounds to up to a multiple of stepSize (to 21 with step 4 gives 24); if that reaches the
    // sample count it steps back once, here to 20.
    int maxIndex = ((to + stepSize - 1) / stepSize) * stepSize;
    if (maxIndex >= getSampleCount()) {
      maxIndex -= stepSize;
    }
    // The clip is added to the graphics state so line and box shapes cannot run past the
    // sequence's end coordinate.
    applyClip(g2, horizontalOffset);
    // With stepSize 1 each step holds one sample, and the empty set sends drawAggregateLines down
    // its single-line branch.
    Set<Aggregate> currentAggregates = stepSize == 1 ? EnumSet.noneOf(Aggregate.class) : this.infoProvider.getInfoProviderModel().getSupportedAggregates();
    if (mode == InfoProviderConstants.ShowMode.MODE_BOX_PLOT) {
      drawBoxes(g2, minIndex, maxIndex, horizontalOffset, stepSize);
    } else if (mode == InfoProviderConstants.ShowMode.MODE_LINE_PLOT) {
      drawAggregateLines(g2, minIndex, maxIndex, horizontalOffset, stepSize, currentAggregates);
    } else if (mode == InfoProviderConstants.ShowMode.MODE_COLORS) {
      drawColorBlocks(g2, minIndex, maxIndex, horizontalOffset, stepSize);
    }

    // top and bottom border lines
    g2.setColor(Color.BLACK);
    g2.setStroke(new BasicStroke(1f));
    GeneralPath box = new GeneralPath();
    box.moveTo((float) (currentPositionProvider.getCoordinate(from, scaleX) - horizontalOffset), height);
    box.lineTo((float) (currentPositionProvider.getCoordinate(to, scaleX) - horizontalOffset), height);

    box.moveTo((float) (currentPositionProvider.getCoordinate(from, scaleX) - horizontalOffset), 0);
    box.lineTo((float) (currentPositionProvider.getCoordinate(to, scaleX) - horizontalOffset), 0);
    g2.draw(box);

    return DrawingResult.NORMAL;
  }

  /**
   * Each step adds one vertex at that step's centre. Every path starts and ends on the baseline at
   * the first and last centre, so filling closes along the bottom edge. A value v maps to
   * height*(1-(v-min)/range); with min 0, max 10 and height 40, a value of 7.5 lands at y 10.
   */
  private void drawAggregateLines(Graphics2D g2, int fromSampleIndex, int toSampleIndex, double horizontalOffset, int stepSize, Set<Aggregate> currentAggregates) {
    float height = this.infoProvider.getInfoProviderModel().getGraphHeight().getHeight();
    Color base = this.infoProvider.getInfoProviderModel().getGraphColor();
    g2.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    float min = getMinValue();
    float range = getMaxValue() - min;
    // The three-line form needs minimum, average and maximum all supported; otherwise one line
    // through getMidValue is drawn.
    if (!currentAggregates.containsAll(EnumSet.of(Aggregate.MINIMUM, Aggregate.AVERAGE, Aggregate.MAXIMUM))) {
      GeneralPath line = new GeneralPath();
      line.moveTo((float) (currentPositionProvider.getCenterCoordinate(fromSampleIndex, scaleX) - horizontalOffset), height);
      for (int i = fromSampleIndex; i <= toSampleIndex; i += stepSize) {
        float dp = (getMidValue(i, stepSize) - min) / range;
        float y = height * (1 - dp);
        line.lineTo((float) (currentPositionProvider.getCenterCoordinate(i, scaleX) - horizontalOffset), y);
      }
      line.lineTo((float) (currentPositionProvider.getCenterCoordinate(toSampleIndex, scaleX) - horizontalOffset), height);
      g2.setColor(base);
      g2.fill(line);
      g2.setColor(Color.BLACK);
      g2.draw(line);
    } else {
      GeneralPath minLine = new GeneralPath();
      GeneralPath avgLine = new GeneralPath();
      GeneralPath maxLine = new GeneralPath();
      minLine.moveTo((float) (currentPositionProvider.getCenterCoordinate(fromSampleIndex, scaleX) - horizontalOffset), height);
      avgLine.moveTo((float) (currentPositionProvider.getCenterCoordinate(fromSampleIndex, scaleX) - horizontalOffset), height);
      maxLine.moveTo((float) (currentPositionProvider.getCenterCoordinate(fromSampleIndex, scaleX) - horizontalOffset), height);

      // One map is reused, and fillAggregates overwrites its entries on each step.
      Map<Aggregate, Float> vals = new EnumMap<Aggregate, Float>(Aggregate.class);
      for (int i = fromSampleIndex; i <= toSampleIndex; i += stepSize) {
        fillAggregates(i, i + stepSize, vals);
        float minP = (vals.get(Aggregate.MINIMUM) - min) / range;
        float avgP = (vals.get(Aggregate.AVERAGE) - min) / range;
        float maxP = (vals.get(Aggregate.MAXIMUM) - min) / range;
        float minX = (float) (currentPositionProvider.getCenterCoordinate(i, scaleX) - horizontalOffset);
        float minY = height * (1 - minP);
        float avgY = height * (1 - avgP);
        float maxY = height * (1 - maxP);
        minLine.lineTo(minX, minY);
        avgLine.lineTo(minX, avgY);
        maxLine.lineTo(minX, maxY);
      }
      minLine.lineTo((float) (currentPositionProvider.getCenterCoordinate(toSampleIndex, scaleX) - horizontalOffset), height);
      avgLine.lineTo((float) (currentPositionProvider.getCenterCoordinate(toSampleIndex, scaleX) - horizontalOffset), height);
      maxLine.lineTo((float) (currentPositionProvider.getCenterCoordinate(toSampleIndex, scaleX) - horizontalOffset), height);


      // The maximum area is filled brighter first and the minimum area is painted over it in the
      // base colour, so the band between them stays lighter; the average is only stroked.
      g2.setColor(base.brighter());
      g2.fill(maxLine);
      g2.setColor(base);
      g2.fill(minLine);
      g2.setColor(Color.BLACK);
      g2.draw(maxLine);
      g2.draw(minLine);
      g2.setColor(Color.GRAY);
      g2.draw(avgLine);
    }
  }

  /**
   * Clips to the sequence's horizontal extent, from its start to getEndCoordinate shifted by the
   * scroll offset, with a vertical span of ±20000 so the band height never limits it.
   */
  private void applyClip(Graphics2D g2, double horizontalOffset) {
    Rectangle2D rect = new Rectangle2D.Double(-horizontalOffset, -20000, currentPositionProvider.getEndCoordinate(scaleX), 40000);
    g2.clip(rect);
  }

  /**
   * Fills one gradient block per step, from the centre of i to the centre of i+stepSize, blending
   * getBarColor(i, stepSize) into getBarColor(i+1, stepSize). A step whose end would pass to is
   * not drawn. Antialiasing is switched off for the blocks and its previous hint is restored
   * afterwards.
   */
  private void drawColorBlocks(Graphics2D g2, int i, int to, double horizontalOffset, int stepSize) {
    float height = this.infoProvider.getInfoProviderModel().getGraphHeight().getHeight();
    Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    while (true) {
      if (i + stepSize > to) {
        break;
      }
      final float x1 = (float) (currentPositionProvider.getCenterCoordinate(i, scaleX) - horizontalOffset);
      final float x2 = (float) (currentPositionProvider.getCenterCoordinate(i + stepSize, scaleX) - horizontalOffset);
      Color col1 = getBarColor(i, stepSize);
      Color col2 = getBarColor(i + 1, stepSize);
      // When editor.isPdf() is true the gradient is built from solid strips 0.5 wide instead of a
      // GradientPaint. A strip's weight p for col1 is the distance from its midpoint to x2 over
      // the block width; with x1 0 and x2 2, the first strip is centred at 0.25 and gets p 0.875,
      // so it is mostly col1.
      if (editor.isPdf()) {
        float[] rgb1 = col1.getColorComponents(null);
        float[] rgb2 = col2.getColorComponents(null);
        float step = 0.5f;
        for (float f = x1; f < x2; f += step) {
          float x3 = f + step;
          // Shortens the last strip so it stops at x2.
          if (x3 > x2) {
            x3 = x2;
          }
          float p = ((x2 - (f + x3) / 2) / (x2 - x1));
          g2.setColor(new Color(rgb1[0] * p + rgb2[0] * (1 - p), rgb1[1] * p + rgb2[1] * (1 - p), rgb1[2] * p + rgb2[2] * (1 - p)));
          GeneralPath path = new GeneralPath();
          path.moveTo(f, 0);
          path.lineTo(f, height);
          path.lineTo(x3, height);
          path.lineTo(x3, 0);
          path.closePath();
          g2.fill(path);
        }
      } else {
        g2.setPaint(new GradientPaint(x1, 0, col1, x2, 0, col2));
        GeneralPath path = new GeneralPath();
        path.moveTo(x1, 0);
        path.lineTo(x1, height);
        path.lineTo(x2, height);
        path.lineTo(x2, 0);
        path.closePath();
        g2.fill(path);
      }
      i += stepSize;

    }
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
  }

  /**
   * Draws one filled, outlined bar per step, from the sample's value down to the baseline, inset
   * by one scaleX at each side. NaN samples are skipped, so with the fallback getSampleValue
   * nothing is drawn.
   */
  private void drawBoxes(Graphics2D g2, int v, int maxIndex, double horizontalOffset, int stepSize) {
    float height = infoProvider.getInfoProviderModel().getGraphHeight().getHeight();
    Color base = infoProvider.getInfoProviderModel().getGraphColor();
    g2.setStroke(new BasicStroke(0.5f));
    float sW = (float) this.scaleX;
    float min = getMinValue();
    float max = getMaxValue();
    while (v <= maxIndex) {
      float y = getSampleValue(v, stepSize);
      if (Float.isNaN(y)) {
        v += stepSize;
        continue;
      }
      float p = (y - min) / (max - min);
      y = height * (1 - p);
      // With the half-unit shift, a value equal to the minimum lands at height+0.5 and is skipped
      // below, as is any value under the minimum; such samples get no bar.
      y += 0.5f;
      if (y > height) {
        v += stepSize;
        continue;
      }
      float boxX1 = (float) (currentPositionProvider.getCoordinate(v, RenderPosition.DIRECTION_FORWARD, scaleX) - horizontalOffset) + sW;
      float boxX2 = (float) (currentPositionProvider.getCoordinate(v + stepSize, RenderPosition.DIRECTION_BACKWARD, scaleX) - horizontalOffset) - sW;
      GeneralPath sampleL = new GeneralPath();
      sampleL.moveTo(boxX1, y);
      sampleL.lineTo(boxX2, y);
      sampleL.lineTo(boxX2, height);
      sampleL.lineTo(boxX1, height);
      sampleL.closePath();
      g2.setColor(base);
      g2.fill(sampleL);
      g2.setColor(Color.BLACK);
      g2.draw(sampleL);
      v += stepSize;
    }
  }

  protected float getSampleValue(int v, int sampleCount) {
    // The NaN fallback is read by drawBoxes as no value.
    return Float.NaN;
  }

  protected float getMidValue(int i, int stepSize) {
    // The fallback keeps the single line flat at the middle of the value range.
    return (getMinValue() + getMaxValue()) / 2;
  }

  protected Color getBarColor(int startIndex, int endIndex) {
    // The fallback paints every position grey, giving a uniform colour band.
    return Color.GRAY;
  }

  /**
   * The fallback writes the range minimum, midpoint and maximum. Overrides must put all three
   * keys, since drawAggregateLines unboxes each one and a missing key would give null.
   */
  protected void fillAggregates(int fromSampleIndex, int toSampleIndex, Map<Aggregate, Float> values) {
    values.put(Aggregate.MINIMUM, getMinValue());
    values.put(Aggregate.AVERAGE, (getMinValue() + getMaxValue()) / 2);
    values.put(Aggregate.MAXIMUM, getMaxValue());
  }

  /**
   * Limits maxIndex in internalDraw.
   */
  protected abstract int getSampleCount();

  @Override
  protected final SequenceTypeEditor getEditor() {
    return this.editor;
  }

  @Override
  protected final InfoProviderConstants.GraphHeight getGraphHeight() {
    return this.infoProvider.getInfoProviderModel().getGraphHeight();
  }

  /**
   * Together with getMaxValue, fixes the linear value-to-height mapping and the label texts.
   */
  protected abstract float getMinValue();

  protected abstract float getMaxValue();

  @Override
  protected final boolean hasLabels() {
    // Labels are off for a flat graph and for the colour band, which paints full-height blocks
    // rather than values at heights.
    return this.infoProvider.getInfoProviderModel().getGraphHeight() != InfoProviderConstants.GraphHeight.FLAT && this.infoProvider.getInfoProviderModel().getShowMode() != InfoProviderConstants.ShowMode.MODE_COLORS;
  }

  @Override
  protected final String getMinLabel() {
    return this.infoProvider.getInfoProviderModel().getFormattedValue(getMinValue());
  }

  @Override
  protected final String getMaxLabel() {
    return this.infoProvider.getInfoProviderModel().getFormattedValue(getMaxValue());
  }

  @Override
  protected boolean isInside(double x, double y) {
    // A hit also needs x between 0 and the sequence's end coordinate, the same horizontal extent
    // applyClip uses while drawing.
    return super.isInside(x, y) && x >= 0 && x <= currentPositionProvider.getEndCoordinate(scaleX);
  }
}
