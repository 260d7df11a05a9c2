/*
 * Stores a page as a grid of rectangles together with a scale factor, and derives the page size
 * from that grid.
 */
package com.zalvevio.api.clc.graphics.framework.print;

import java.awt.geom.Rectangle2D;

public class PageView {
  /**
   * Indexed as [col][row]. Each column array is assumed to be as long as the first one.
   */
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
   * Reads the length of the first column, so an empty grid throws ArrayIndexOutOfBoundsException.
   */
  public int getVerticalRectangleCount() {
    return rectangles[0].length;
  }

  public Rectangle2D getRectangle(int col, int row) {
    return rectangles[col][row];
  }

  public double getScale() {
    return scale;
  }

  /**
   * Sums the widths along row 0. For example, two columns 100 and 50 wide give a width of 150.
   */
  public double getWidth() {
    double w = 0;
    for (int i = 0; i < getHorizontalRectangleCount(); i++) {
      Rectangle2D rectangle2D = getRectangle(i, 0);
      w += rectangle2D.getWidth();
    }
    return w;
  }

  /**
   * Sums the heights down column 0, in the same way as getWidth.
   */
  public double getHeight() {
    double h = 0;
    for (int i = 0; i < getVerticalRectangleCount(); i++) {
      Rectangle2D rectangle2D = getRectangle(0, i);
      h += rectangle2D.getHeight();
    }
    return h;
  }
}
