/*
 * Holds a count and an index per axis plus a scale factor per axis, all set once by the
 * constructor and only read back through getters.
 */
package com.zalvevio.api.clc.graphics.framework.print;

public class SVGParameters {
  private int countX = 1;
  private int countY = 1;
  private int indexX = 0;
  private int indexY = 0;
  private double scaleX = 1.0;
  private double scaleY = 1.0;

  /**
   * Nothing ties an index to its count, so an index at or past the count is stored as is.
   */
  public SVGParameters(int countX, int countY, int indexX, int indexY, double scaleX, double scaleY) {
    this.countX = countX;
    this.countY = countY;
    this.indexX = indexX;
    this.indexY = indexY;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }

  public int getCountX() {
    return countX;
  }

  public int getCountY() {
    return countY;
  }

  public int getIndexX() {
    return indexX;
  }

  public int getIndexY() {
    return indexY;
  }

  public double getScaleX() {
    return scaleX;
  }

  public double getScaleY() {
    return scaleY;
  }
}
