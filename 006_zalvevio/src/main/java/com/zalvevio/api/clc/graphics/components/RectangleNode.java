/*
 * Draws an axis-aligned rectangle from two x and two y coordinates, which are multiplied by the
 * inherited scaleX and scaleY only when paths are built. A closed GeneralPath for the fill is
 * cached in boxPath. Each coordinate setter and invalidateShapes clear it, and validateShapes
 * rebuilds it only when it is null. internalDraw optionally switches to XOR mode, fills the cached
 * path, then strokes each enabled edge as its own segment so every side can have its own color.
 * isInside tests a point against the unscaled coordinates.
 */
package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

/**
 *
 * Title: RectangleNode<br>
 * Description: RectangleNode is a shape node that is drawn as a rectangle.
 *
 */

public class RectangleNode extends ChildDrawingNode {

  /**
   * Coordinates are kept in unscaled units; scaling is applied only when a path is built.
   */
  private double startX, startY, endX, endY;

  /**
   * Creates new rectangle node for the given coordinates.
   *
   */
  public RectangleNode(double startX, double endX, double startY, double endY) {
    // The argument order is startX, endX, startY, endY rather than x/y pairs; new RectangleNode(0,
    // 10, 2, 5) spans x 0..10 and y 2..5.
    this.startX = startX;
    this.endX = endX;
    this.startY = startY;
    this.endY = endY;
  }

  /**
   * Each coordinate setter drops the cached fill path so the next validateShapes rebuilds it from
   * the new value; the edges need no reset because internalDraw builds them fresh from the
   * coordinates on every draw.
   */
  public void setStartX(double startX){
  	this.startX = startX;
  	boxPath = null;
  }

  public void setEndX(double endX){
  	this.endX = endX;
  	boxPath = null;
  }

  public void setStartY(double startY){
  	this.startY = startY;
  	boxPath = null;
  }

  public void setEndY(double endY){
  	this.endY = endY;
  	boxPath = null;
  }

  @Override
  public void invalidateShapes(boolean xChanged, boolean yChanged) {
    boxPath = null;
  }

  /**
   * Cached fill outline in scaled units; null means it must be rebuilt by validateShapes.
   */
  private GeneralPath boxPath = null;
  @Override
  protected void validateShapes() {
    if (boxPath == null) {
      boxPath = new GeneralPath();
      // Corners run start/start, start/end, end/end, end/start, and closePath joins back to the
      // first; with both scales 2, x 1..3 and y 0..4 the path visits (2,0), (2,8), (6,8), (6,0).
      boxPath.moveTo((float) (startX * scaleX), (float) (startY * scaleY));
      boxPath.lineTo((float) (startX * scaleX), (float) (endY * scaleY));
      boxPath.lineTo((float) (endX * scaleX), (float) (endY * scaleY));
      boxPath.lineTo((float) (endX * scaleX), (float) (startY * scaleY));
      boxPath.closePath();
    }
  }

  /**
   * A null value leaves out the matching step: no XOR mode, no fill, the stroke already on the
   * Graphics2D, or the color already set for that edge.
   */
  private Color xorColor = null;
  private Color fillColor = null;
  private Stroke stroke = null;
  private Color topFrameColor = null;
  private Color bottomFrameColor = null;
  private Color leftFrameColor = null;
  private Color rightFrameColor = null;
  /**
   * All four edges are drawn unless switched off through the frame setters.
   */
  private boolean topFrame = true;
  private boolean bottomFrame = true;
  private boolean leftFrame = true;
  private boolean rightFrame = true;

  public void setFillColor(Color fillColor) {
    this.fillColor = fillColor;
  }

  public void setXorColor(Color xorColor) {
    this.xorColor = xorColor;
  }

  public void setStroke(Stroke stroke) {
    this.stroke = stroke;
  }

  public void setTopFrameColor(Color topFrameColor) {
    this.topFrameColor = topFrameColor;
  }

  public void setBottomFrameColor(Color bottomFrameColor) {
    this.bottomFrameColor = bottomFrameColor;
  }

  public void setLeftFrameColor(Color leftFrameColor) {
    this.leftFrameColor = leftFrameColor;
  }

  public void setRightFrameColor(Color rightFrameColor) {
    this.rightFrameColor = rightFrameColor;
  }

  public void setFrameColor(Color frameColor) {
    setTopFrameColor(frameColor);
    setBottomFrameColor(frameColor);
    setLeftFrameColor(frameColor);
    setRightFrameColor(frameColor);
  }

  public void setTopFrame(boolean topFrame) {
    this.topFrame = topFrame;
  }

  public void setBottomFrame(boolean bottomFrame) {
    this.bottomFrame = bottomFrame;
  }

  public void setLeftFrame(boolean leftFrame) {
    this.leftFrame = leftFrame;
  }

  public void setRightFrame(boolean rightFrame) {
    this.rightFrame = rightFrame;
  }

  public void setVerticalFrame(boolean verticalFrame) {
    setLeftFrame(verticalFrame);
    setRightFrame(verticalFrame);
  }

  public void setHorizontalFrame(boolean horizontalFrame) {
    setTopFrame(horizontalFrame);
    setBottomFrame(horizontalFrame);
  }

  public void setFrame(boolean frame) {
    setVerticalFrame(frame);
    setHorizontalFrame(frame);
  }

  @Override
  protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
    if (xorColor != null) {
      g2d.setXORMode(xorColor);
    }
    if (fillColor != null) {
      g2d.setColor(fillColor);
      // The fill uses the cached boxPath from validateShapes, not the current coordinates, so it
      // reflects the coordinates as they were when the path was last rebuilt.
      g2d.fill(boxPath);
    }
    if (stroke != null) {
      g2d.setStroke(stroke);
    }
    // An edge whose color is null inherits whatever color g2d last had, which may be the fill
    // color or an earlier edge's color; with only topFrameColor set to red and no fill, all four
    // edges draw red.
    if (topFrame) {
      if (topFrameColor != null) {
        g2d.setColor(topFrameColor);
      }
      GeneralPath topPath = new GeneralPath();
      topPath.moveTo((float) (startX * scaleX), (float) (startY * scaleY));
      topPath.lineTo((float) (endX * scaleX), (float) (startY * scaleY));
      g2d.draw(topPath);
    }
    if (bottomFrame) {
      if (bottomFrameColor != null) {
        g2d.setColor(bottomFrameColor);
      }
      GeneralPath bottomPath = new GeneralPath();
      bottomPath.moveTo((float) (startX * scaleX), (float) (endY * scaleY));
      bottomPath.lineTo((float) (endX * scaleX), (float) (endY * scaleY));
      g2d.draw(bottomPath);
    }

    if (leftFrame) {
      if (leftFrameColor != null) {
        g2d.setColor(leftFrameColor);
      }
      GeneralPath leftPath = new GeneralPath();
      leftPath.moveTo((float) (startX * scaleX), (float) (startY * scaleY));
      leftPath.lineTo((float) (startX * scaleX), (float) (endY * scaleY));
      g2d.draw(leftPath);
    }
    if (rightFrame) {
      if (rightFrameColor != null) {
        g2d.setColor(rightFrameColor);
      }
      GeneralPath rightPath = new GeneralPath();
      rightPath.moveTo((float) (endX * scaleX), (float) (startY * scaleY));
      rightPath.lineTo((float) (endX * scaleX), (float) (endY * scaleY));
      g2d.draw(rightPath);
    }


    // Switches back to paint mode so later drawing on the same Graphics2D is not XORed.
    if (xorColor != null) {
      g2d.setPaintMode();
    }
    return DrawingResult.NORMAL;
  }

  @Override
protected boolean isInside(double x, double y) {
  // Strict comparisons put points on the border outside, and the test only matches when start is
  // below end: with startX 10 and endX 0 no x is inside.
  return startX < x && x < endX && startY < y && y < endY;
}
}
