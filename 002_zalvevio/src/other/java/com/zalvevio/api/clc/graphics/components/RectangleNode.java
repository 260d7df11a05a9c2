package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

/**
 * Rectangle given by two opposite corners, with optional fill, frame color, stroke and XOR mode.
 * Its outline is cached in boxPath.
 */
@SuppressWarnings("all")
public class RectangleNode extends ChildDrawingNode {
  private double startX;

  private double startY;

  private double endX;

  private double endY;

  //path describing the rectangle
  private GeneralPath boxPath = null;

  /**
   * Create a rectangle with the corners defined by (startX, startY) and (endX, endY).
   * These may not necessarily be the top left and bottom right corners, but they are
   * opposite corners of the rectangle
   * @param startX The x-coordinate of one corner
   * @param endX The x-coordinate of the other corner
   * @param startY The y-coordinate of one corner
   * @param endY The y-coordinate of the other corner
   */
  public RectangleNode(final double startX, final double endX, final double startY, final double endY) {
    this.startX = startX;
    this.endX = endX;
    this.startY = startY;
    this.endY = endY;
  }

  public void setStartX(final double x) {
    this.startX = x;
    // Changing any corner drops the cached outline so validateShapes builds it again.
    this.boxPath = null;
  }

  public void setEndX(final double x) {
    this.endX = x;
    this.boxPath = null;
  }

  public void setStartY(final double y) {
    this.startY = y;
    this.boxPath = null;
  }

  public void setEndY(final double y) {
    this.endY = y;
    this.boxPath = null;
  }

  @Override
  protected void invalidateShapes(final boolean delegateToChildren, final boolean delegateToRootDrawingLayer) {
    // The delegate flags are ignored here; only the cached outline is dropped, so a scale change
    // also rebuilds it.
    this.boxPath = null;
  }

  @Override
  protected void validateShapes() {
    // The outline is built once, in scaled coordinates. With startX 10 and scaleX 3 the edge lies
    // at 30.
    if (this.boxPath == null) {
      this.boxPath = new GeneralPath();
      this.boxPath.moveTo((float) (this.startX * this.scaleX), (float) (this.startY * this.scaleY));
      this.boxPath.lineTo((float) (this.startX * this.scaleX), (float) (this.endY * this.scaleY));
      this.boxPath.lineTo((float) (this.endX * this.scaleX), (float) (this.endY * this.scaleY));
      this.boxPath.lineTo((float) (this.endX * this.scaleX), (float) (this.startY * this.scaleY));
      this.boxPath.closePath();
    }
  }

  /**
   * Sets the color used to draw the stroke of the rectangle.
   * @param frameColor The frame color 
   */
  public void setFrameColor(final Color frameColor) {
    this.frameColor = frameColor;
  }

  /**
   * Sets the color used to fill the rectangle with.
   * @param fillColor The fill color
   */
  public void setFillColor(final Color fillColor) {
    this.fillColor = fillColor;
  }

  /**
   * Sets the color used for the XOR paint mode on the Graphics context while drawing.
   * If null, the rectangle is drawn in normal paint mode.
   * @param xorColor The color used for the XOR paint mode
   */
  public void setXorColor(final Color xorColor) {
    this.xorColor = xorColor;
  }

  public void setStroke(final Stroke stroke) {
    this.stroke = stroke;
  }

  @Override
  protected DrawingResult internalDraw(final Graphics2D g2d, final boolean inDrawingThread, final DrawingLayer layer, final double xStart, final double yStart, final double xEnd, final double yEnd) {
    // XOR mode covers both fill and outline and is switched back to paint mode at the end, so
    // later drawing is unaffected.
    if (this.xorColor != null) {
      g2d.setXORMode(this.xorColor);
    }

    if (this.fillColor != null) {
      g2d.setColor(this.fillColor);
      // boxPath must already be built by validateShapes before drawing.
      g2d.fill(this.boxPath);
    }

    // With no frame color the outline reuses the current color: the fill color if filled,
    // otherwise whatever the context already held.
    if (this.frameColor != null) {
      g2d.setColor(this.frameColor);
    }

    if (this.stroke != null) {
      g2d.setStroke(this.stroke);
    }

    // The outline is drawn even when no frame color or stroke is set.
    g2d.draw(this.boxPath);

    if (this.xorColor != null) {
      g2d.setPaintMode();
    }
    return DrawingResult.NORMAL;
  }

  @Override
  protected boolean isInside(final double x, final double y) {
    // Uses the unscaled corners with strict comparisons, so points on an edge are outside. A hit
    // is only possible when start coordinates are below end coordinates.
    return (this.startX < x) && (x < this.endX) && (this.startY < y) && (y < this.endY);
  }

  //color used for the XOR paint mode
  private Color xorColor = null;

  //color used to fill the rectangle
  private Color fillColor = null;

  //color used for drawing the border of the rectangle
  private Color frameColor = null;

  //stroke used to draw the outline
  private Stroke stroke = null;
}
