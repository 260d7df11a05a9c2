package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractPositionalTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.BackgroundStamp;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.ScaleStamp;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * Implementation of the graph track session renderer.
 *
 */
public final class GraphTrackSessionNode extends AbstractPositionalTrackSessionNode<GraphTrackSessionRenderer> implements GraphTrackSessionRenderer {

  private final BackgroundStamp backgroundStamp = new BackgroundStamp();

  private final ScaleStamp scaleStamp = new ScaleStamp();

  // variables used only under graph rendering
  private LineGraphRenderer graphRenderer;
  /**
   * Set by graphInitialize and read by the draw and finalize calls. graphInitialize must run
   * first, or graphRenderer is still null.
   */
  private boolean graphIsNegativeValues;
  private AffineTransform originalTransform;
  private double positiveHeightFactor;
  private double negativeHeightFactor;

  public GraphTrackSessionNode(GraphTrackSessionRendererPresentationModel model, RendererConfiguration config) {
    super(model, config);
  }

  @Override
  public boolean hasScales() {
    return true;
  }

  /**
   * Maps the track height to a y range from 0 to height.
   */
  @Override
  public void setHeight(double height) {
    setMinY(0);
    setMaxY(height);
  }

  @Override
  public void drawScale(String min, String max) {
    scaleStamp.stamp(g2d, this, min, max);
  }

  @Override
  public void drawBackground(Color fgColor, Color bgColor) {
    backgroundStamp.stampDataArea(g2d, this, start, end, offset, fgColor, bgColor);
  }

  /* GRAPH */
  /**
   * Starts the drawing of a line graph.
   *
   * @param type the type of graph, see {@link LineGraphRenderer.GraphTypeEnum}
   */
  @Override
  public void graphInitialize(LineGraphRenderer.GraphTypeEnum type, double minYValue, double maxYValue, boolean isNegativeValues) {
    // establish the canvas drawing parameters:

    // use the lowest and highest value to determine the share of the track height for positive and negative values
    graphSetHeightFactors(minYValue, maxYValue);

    graphIsNegativeValues = isNegativeValues;

    // initialize the line drawing
    graphRenderer = new LineGraphRenderer(g2d, LineGraphRenderer.GraphTypeEnum.CONTINUOUS, getHeightFactor() * getMaxY());
  }

  @Override
  public void graphDrawToPos(int pos, RenderPosition.RenderPositionDirection rpd, double y) {
    graphRenderer.drawTo((float) pos2Canvas(pos, rpd), (float) getGraphY(y));
  }

  @Override
  public void graphDrawToResidue(int pos, double y) {
    graphRenderer.drawTo((float) residue2Canvas(pos), (float) getGraphY(y));
  }

  @Override
  public void graphFinalize(Color fgColor, Color bgColor, boolean clearFirst, boolean highlight) {
    // finalize the graph rendering

    originalTransform = g2d.getTransform();

    // With negative values the y values are already negated in getGraphY, so only a shift is
    // applied, with no flip.
    if (graphIsNegativeValues) {
      // shift the zero-line down to the bottom of the positive part of the track
      g2d.translate(0, getMaxY() - getHeightFactor() * getMaxY());
    } else {
      // shift the zero-line down and flip the y-axis so that positive values go upwards
      g2d.translate(0, getHeightFactor() * getMaxY());
      g2d.scale(1, -1);
    }

    graphRenderer.finalize(fgColor, bgColor, clearFirst, highlight);

    // Restores the transform so later drawing on g2d is not shifted or flipped.
    g2d.setTransform(originalTransform);
  }

  //***************************
  //  GRAPH TRACK HELP METHODS
  //***************************

  /**
   * Uses graphIsNegativeValues, negativeHeightFactor and the maximum y to determine the correct graph y-index
   *
   * @param y       the y value
   * @return the y value transformed into the displayed range
   */
  private double getGraphY(double y) {
    if (Double.isNaN(y)) {
      return Double.NaN;
    }

    // Infinite values are clamped to the top of the track or to 0 before offsetting.
    if (y == Double.POSITIVE_INFINITY) {
      y = getMaxY();
    } else if (y == Double.NEGATIVE_INFINITY) {
      y = 0;
    }

    // Subtracts the negative share of the height. For example, maxY 100 and negativeHeightFactor
    // 0.25 turn y 60 into 35.
    double offsetY = y - negativeHeightFactor * getMaxY();
    double graphY = graphIsNegativeValues ? -offsetY : offsetY;
    return graphY;
  }

  /**
   * Get the scaling factor between 0 and 1.
   *
   * @return the height scaling factor
   */
  private double getHeightFactor() {
    // The factor picked here also sets the zero line used by the renderer and by graphFinalize.
    return graphIsNegativeValues ? negativeHeightFactor : positiveHeightFactor;
  }

  /**
   * Sets the positive and negative height factors from the range of values.
   */
  private void graphSetHeightFactors(double minYValue, double maxYValue) {
    //Check these first, these will fall through the other Double tests.
    if (Double.isInfinite(minYValue) || Double.isInfinite(maxYValue)) {
      // Infinite bounds split the track evenly between positive and negative values.
      positiveHeightFactor = 0.5;
      negativeHeightFactor = 0.5;
      //Check before positive.
    } else if (maxYValue < 0) {
      positiveHeightFactor = 0;
      negativeHeightFactor = 1;
    } else if (minYValue >= 0) {
      positiveHeightFactor = 1;
      negativeHeightFactor = 0;
    } else {
      double yRange = maxYValue - minYValue;
      if (yRange == 0) {
        positiveHeightFactor = 0.5;
        negativeHeightFactor = 0.5;
      } else {
        // The two shares sum to 1. For example, min -25 and max 75 give a range of 100, so the
        // positive share is 0.75 and the negative share is 0.25.
        positiveHeightFactor = Math.max(0, maxYValue) / yRange;
        negativeHeightFactor = Math.max(0, -minYValue) / yRange;
      }
    }
  }
}
