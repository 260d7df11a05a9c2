package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.clc.graphics.GraphicsUtils;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.LinkedList;

/**
 * Records move and line commands and strokes them as one outline. Each command remembers whether
 * it follows the node's scale.
 */
@SuppressWarnings("all")
public final class PathNode extends ChildDrawingNode {
  private boolean canScale = true;

  private LinkedList<PathNode.PathCommand> path;

  private Color color;

  private Stroke stroke = new BasicStroke(1.0f);

  private final static int MOVE = 0;

  private final static int LINE = 1;

  public PathNode() {
    this.path = new LinkedList();
  }

  public void moveTo(final double x, final double y) {
    // The canScale flag is copied into the command now, so setCanScale only affects commands added
    // after it.
    this.path.add(new PathNode.PathCommand(x, y, PathNode.MOVE, this.canScale));
  }

  public void lineTo(final double x, final double y) {
    this.path.add(new PathNode.PathCommand(x, y, PathNode.LINE, this.canScale));
  }

  public void clearPath() {
    this.path.clear();
  }

  /**
   * Draws a line to the point with the coordinates being the specified distance and angle from the current position
   * @param distance
   *    the length of the straight line
   * @param angleDegrees
   *    the angle of the end point from the current position
   */
  public void lineToPolar(final double distance, final double angleDegrees) {
    Point2D pnt = GraphicsUtils.toCartesian(
        this.getCurrentPoint(), 
        angleDegrees, 
        distance);
    this.lineTo(pnt.getX(), pnt.getY());
  }

  /**
   * Moves to the point with the coordinates being the specified distance and angle from the current position
   * @param distance
   *    the length of the straight line
   * @param angleDegrees
   *    the angle of the end point from the current position
   */
  public void moveToPolar(final double distance, final double angleDegrees) {
    Point2D pnt = GraphicsUtils.toCartesian(
        this.getCurrentPoint(), 
        angleDegrees, 
        distance);
    this.moveTo(pnt.getX(), pnt.getY());
  }

  /**
   * Gets the current position.
   * When a path is (re)created using moveTo/lineTo, the point of the last command is the current point.
   * @return 
   *    the current position
   */
  public Point2D getCurrentPoint() {
    // LinkedList.getLast throws NoSuchElementException on an empty path, so moveTo must come
    // before any polar call or getCurrentPoint.
    PathNode.PathCommand cmd = this.path.getLast();
    return new Point2D.Double(cmd.getX(), cmd.getY());
  }

  @Override
  public void setScale(final double scaleX, final double scaleY) {
    super.setScale(scaleX, scaleY);
  }

  public void setColor(final Color color) {
    this.color = color;
  }

  public void setStroke(final Stroke stroke) {
    this.stroke = stroke;
  }

  /**
   * Closes the path by drawing a line back to the first point of the path
   */
  public void closePath() {
    // Needs a non-empty path. The start point is joined with an ordinary line command, which takes
    // the current canScale flag.
    final PathNode.PathCommand firstCmd = this.path.getFirst();
    this.lineTo(firstCmd.getX(), firstCmd.getY());
  }

  public void setCanScale(final boolean canScale) {
    this.canScale = canScale;
  }

  @Override
  protected DrawingResult internalDraw(final Graphics2D g2d, final boolean inDrawingThread, final DrawingLayer layer, final double xStart, final double yStart, final double xEnd, final double yEnd) {
    // The color starts out null, so nothing is drawn until setColor is called. A null stroke also
    // skips drawing.
    if ((this.stroke == null) || (this.color == null)) {
      return DrawingResult.NORMAL;
    }
    final GeneralPath gp = new GeneralPath();
    for (final PathNode.PathCommand cmd : this.path) {
      // Unscalable commands keep absolute coordinates. With scaleX 2, a point x 10 draws at 20 if
      // scalable and at 10 otherwise.
      final double localScaleX = cmd.getCanScale() ? this.scaleX : 1;
      final double localScaleY = cmd.getCanScale() ? this.scaleY : 1;
      if (cmd.command == PathNode.MOVE) {
        gp.moveTo((float) ((cmd.getX()) * localScaleX), (float) ((cmd.getY()) * localScaleY));
      } else if (cmd.command == PathNode.LINE) {
        gp.lineTo((float) ((cmd.getX()) * localScaleX), (float) ((cmd.getY()) * localScaleY));
      }
    }
    g2d.setColor(this.color);
    g2d.setStroke(this.stroke);
    g2d.draw(gp);
    return DrawingResult.NORMAL;
  }

  private class PathCommand {
    private double x;

    private double y;

    private int command;

    private boolean canScale = true;

    public PathCommand(final double x, final double y, final int command, final boolean canScale) {
      this.x = x;
      this.y = y;
      this.command = command;
      this.canScale = canScale;
    }

    public double getX() {
      return this.x;
    }

    public double getY() {
      return this.y;
    }

    public boolean getCanScale() {
      return this.canScale;
    }
  }
}
