/*
 * Wraps a grid of rectangles indexed [horizontal][vertical] together with a scale, and derives the
 * grid's total width and height by summing rectangle sizes along column 0 and row 0.
 */
package com.zalvevio.api.clc.graphics.framework.print;

import java.awt.geom.Rectangle2D;

public class PageView {
  private Rectangle2D[][] rectangles;
  private double scale;

  public PageView(Rectangle2D[][] rectangles, double scale) {
    this.rectangles = rectangles;
    this.scale = scale;
  }

  public int getHorizontalRectangleCount() {
    return rectangles.length;
  }

  /**
   * Reads the length of rectangles[0], so an empty outer array throws
   * ArrayIndexOutOfBoundsException.
   */
  public int getVerticalRectangleCount() {
    return rectangles[0].length;
  }

  public Rectangle2D getRectangle(int i, int j) {
    return rectangles[i][j];
  }

  public double getScale() {
    return scale;
  }

  /**
   * Sums widths at j = 0 only; three rectangles of width 200 there give 600, whatever the other
   * entries hold.
   */
  public double getWidth() {
    double width = 0.0;
    for (int i = 0; i < getHorizontalRectangleCount(); i++) {
      width += getRectangle(i, 0).getWidth();
    }
    return width;
  }

  /**
   * Sums heights at i = 0 only.
   */
  public double getHeight() {
    double height = 0.0;
    for (int j = 0; j < getVerticalRectangleCount(); j++) {
      height += getRectangle(0, j).getHeight();
    }
    return height;
  }

}
