package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.clc.graphics.framework.ClcMouseWheelEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Handles picking y-axis bounds.
 *
 */
public class GraphBounds {

  /**
   * The factor with which to zoom in and out
   */
  private static final double ZOOM_FACTOR = Math.sqrt(2);

  /**
   * Full data range on the y axis; NaN until the owner assigns it. A NaN display bound below means
   * the whole range is shown.
   */
  public double minY;
  public double maxY;

  private double displayMinY;
  private double displayMaxY;

  private HeightModel heightModel;

  public GraphBounds(HeightModel heightModel) {
    this.heightModel = heightModel;
    minY = Double.NaN;
    maxY = Double.NaN;

    displayMinY = Double.NaN;
    displayMaxY = Double.NaN;
  }

  /**
   * Gets the current graph mapped y position to be shown in the min y pos of the current viewable graph.
   *
   * @return the current graph mapped y position to be shown in the min y pos of the current viewable graph
   */
  public double getDisplayMinY() {
    // NaN means not zoomed, so the full range is used.
    if (Double.isNaN(displayMinY)) {
      return minY;
    } else {
      return displayMinY;
    }
  }

  /**
   * Gets the current graph mapped y position to be shown in the max y pos of the current viewable graph.
   *
   * @return the current graph mapped y position to be shown in the max y pos of the current viewable graph
   */
  public double getDisplayMaxY() {
    if (Double.isNaN(displayMaxY)) {
      return maxY;
    } else {
      return displayMaxY;
    }
  }

  /**
   * Gets a mapped canvas y value for a heat map y value. If the first parameter is NaN or Infinite, the same value will
   * be returned.
   *
   * @param heatValue a heat map y value to be mapped to the canvas y value
   * @return a mapped canvas y value for a heat map y value
   */
  public double getDrawY(double heatValue) {
    if (Double.isNaN(heatValue) || Double.isInfinite(heatValue)) {
      return heatValue;
    }

    double heatFactor = heightModel.getHeight();
    double heatMaxMinDiff = (getDisplayMaxY() - getDisplayMinY());

    double heightFactor = heatFactor / heatMaxMinDiff;

    // Scales by pixels per y unit. For example, height 200 and displayed range 0 to 50 give 4, so
    // with minY 0 a value of 10 maps to 40.
    double derivedY = ((heatValue - minY) * heightFactor);

    return derivedY;
  }

  /**
   * Sets the graph visible y min max values.
   *
   * @param minYValue the min y to be shown in the current view
   * @param maxYValue the max y to be shown in the current view
   */
  private void setZoom(double minYValue, double maxYValue) {
    // A window at least as wide as the full range resets to unzoomed. Otherwise the window keeps
    // its width and is shifted back inside minY to maxY.
    if ((maxYValue - minYValue) >= (maxY - minY)) {
      displayMinY = Double.NaN;
      displayMaxY = Double.NaN;
    } else if (minYValue < minY) {
      displayMinY = minY;
      displayMaxY = minY + (maxYValue - minYValue);
    } else if (maxYValue > maxY) {
      displayMinY = maxY - (maxYValue - minYValue);
      displayMaxY = maxY;
    } else {
      displayMinY = minYValue;
      displayMaxY = maxYValue;
    }
  }

  /**
   * Handles a mouse wheel event.
   *
   * @param e the mouse wheel event
   */
  public void handleMouseWheelMoved(MouseWheelEvent e) {
    double minYValue = getDisplayMinY();
    double maxYValue = getDisplayMaxY();

    // Canvas y grows downwards, so this is the fraction from the bottom. For example, y 50 on
    // height 200 gives 0.75. zoomY is the value under the cursor, which stays fixed while zooming.
    double zoomPos = 1 - (((ClcMouseWheelEvent) e).getDoubleY() / heightModel.getHeight());
    double zoomY = minYValue + (maxYValue - minYValue) * zoomPos;

    // No rotation leaves the window unchanged.
    if (e.getWheelRotation() == 0) {
      return;
    } else if (e.getWheelRotation() < 0) {
      // Negative rotation narrows the window around zoomY by the square root of two. Positive
      // rotation widens it by the same factor.
      minYValue = zoomY + (minYValue - zoomY) / ZOOM_FACTOR;
      maxYValue = zoomY + (maxYValue - zoomY) / ZOOM_FACTOR;
    } else {
      minYValue = zoomY + (minYValue - zoomY) * ZOOM_FACTOR;
      maxYValue = zoomY + (maxYValue - zoomY) * ZOOM_FACTOR;
    }

    setZoom(minYValue, maxYValue);
  }

  /**
   * Handles a dragging mouse event.
   *
   * @param e the dragging mouse event
   * @param dragX the number of pixels the current view has been dragged horizontally
   * @param dragY the number of pixels the current view has been dragged vertically
   */
  public void handleDrag(MouseEvent e, double dragX, double dragY) {
    double minYValue = getDisplayMinY();
    double maxYValue = getDisplayMaxY();
    // Y units per pixel. For example, a range of 100 over 200 pixels moves 0.5 per dragged pixel.
    double fraction = (maxYValue - minYValue) / heightModel.getHeight();
    setZoom(minYValue + dragY * fraction, maxYValue + dragY * fraction);
  }
}
