/*
 * Holds one set of print layout settings (pages to fit across and down, page width and height,
 * scale, and whether several pages may share a sheet), fixed by the constructor and only read back
 * through getters afterwards.
 */
package com.zalvevio.api.clc.graphics.framework.print;

public class PrintParameters {
  private int fitPagesX;
  private int fitPagesY;
  private double pageWidth;
  private double pageHeight;
  private double scale;
  private boolean allowMultiplePagesPerSheet;

  /**
   * Each argument is stored as given with no range check, so zero or negative counts or sizes pass
   * through unchanged to callers.
   */
  public PrintParameters(int fitPagesX, int fitPagesY, double pageWidth, double pageHeight, double scale, boolean allowMultiplePagesPerSheet) {
    this.fitPagesX = fitPagesX;
    this.fitPagesY = fitPagesY;
    this.pageWidth = pageWidth;
    this.pageHeight = pageHeight;
    this.scale = scale;
    this.allowMultiplePagesPerSheet = allowMultiplePagesPerSheet;
  }

  public int getFitPagesX() {
    return fitPagesX;
  }

  public int getFitPagesY() {
    return fitPagesY;
  }

  public double getPageHeight() {
    return pageHeight;
  }

  public double getPageWidth() {
    return pageWidth;
  }

  public double getScale() {
    return scale;
  }

  public boolean isAllowMultiplePagesPerSheet() {
    return allowMultiplePagesPerSheet;
  }
}
