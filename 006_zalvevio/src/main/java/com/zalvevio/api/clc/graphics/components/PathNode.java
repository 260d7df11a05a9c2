package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.util.GraphicsUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.LinkedList;

/**
 * Drawing node that draws a path built from move and line commands.
 */

public final class PathNode extends ChildDrawingNode {

  /** Create new line node */
  public PathNode() {
    // Commands are kept in insertion order and replayed in that order when drawn.
    path = new LinkedList<PathCommand>();
  }

  /**
   * Stroke to draw with. Can be <code>null</code> in which case nothing will
   * be drawn.
   */
  private Stroke stroke = new BasicStroke(1f);

  /**
   * Moves to the given position without drawing.
   *
   */
  public void moveTo(double x, double y) {
    // Each command records the canScale setting in force now, so a later setCanScale call does not
    // change it.
    path.add(new PathCommand(x, y, MOVE, canScale));
  }

  /**
   * Instructs to move to the given position while drawing.
   *
   */
  public void lineTo(double x, double y) {
    path.add(new PathCommand(x, y, LINE, canScale));
  }

  /**
   * Clears the contained path.
   *
   */
  public void clearPath() {
    path.clear();
  }

  /**
   * Draws a line to the given position.
   * Position is computed based on the current position and the given angle.
   * The new position is moved by 'length' units from the current position.
   *
   */
  public void lineToPolar(double length, double angle) {
    // Needs at least one command in the path; on an empty path getCurrentPoint throws
    // NoSuchElementException.
    Point2D p = GraphicsUtils.toCartesian(getCurrentPoint(), angle, length);
    lineTo(p.getX(), p.getY());
  }

  /**
   * Move to the given position.
   * Position is computed based on the current position and the given angle.
   * The new position is moved by 'length' units from the current position.
   *
   */
  public void moveToPolar(double length, double angle) {
    Point2D p = GraphicsUtils.toCartesian(getCurrentPoint(), angle, length);
    moveTo(p.getX(), p.getY());
  }

  /**
   * Gets the last point of the current path.
   *
   */
  public Point2D getCurrentPoint() {
    // Returns the unscaled coordinates of the last command, whether move or line. Throws
    // NoSuchElementException when the path is empty.
    PathCommand pc = path.getLast();
    return new Point2D.Double(pc.getX(), pc.getY());
  }

  @Override
  public void setScale(double scaleX, double scaleY) {
    super.setScale(scaleX, scaleY);
  }

  /**
   * Color to draw with. Can be <code>null</code> in which case nothing will
   * be drawn.
   */
  private Color color;

  /**
   * Controls whether or not scaling is performed for commands added from now on.
   */
  private boolean canScale = true;

  /**
   * Sets the color to draw with (or <code>null</code> to not draw anything).
   *
   */
  public void setColor(Color color) {
    this.color = color;
  }

  /**
   * Sets the stroke to draw with (or <code>null</code> to not draw anything).
   *
   */
  public void setStroke(Stroke stroke) {
    this.stroke = stroke;
  }

  /**
   * Draws a line back to the first point, so the path starts and ends in the
   * same point.
   *
   */
  public void closePath() {
    // Throws NoSuchElementException on an empty path. The closing line takes the current canScale
    // setting, not the first command's.
    PathCommand pc = path.getFirst();
    lineTo(pc.getX(), pc.getY());
  }

  /**
   * Sets whether scaling should be performed for subsequently added commands.
   *
   */
  public void setCanScale(boolean canScale) {
    this.canScale = canScale;
  }

  @Override
  protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
    if (stroke != null && color != null) {
      GeneralPath p = new GeneralPath();
      // The first command must be a move, because GeneralPath throws IllegalPathStateException for
      // a line with no starting point.
      for (PathCommand pc : path) {
        // Commands added while canScale was false keep their raw coordinates. For example, with
        // scaleX 2, x = 3 is drawn at 6 only if its command can scale.
        double tmpX = pc.getCanScale() ? scaleX : 1;
        double tmpY = pc.getCanScale() ? scaleY : 1;
        if (pc.command == MOVE) {
          p.moveTo((float) (pc.getX() * tmpX), (float) (pc.getY() * tmpY));
        } else if (pc.command == LINE) {
          p.lineTo((float) (pc.getX() * tmpX), (float) (pc.getY() * tmpY));
        }
      }
      g2d.setColor(color);
      g2d.setStroke(stroke);
      g2d.draw(p);
    }
    return DrawingResult.NORMAL;
  }

  /**
   * The current path.
   */
  private LinkedList<PathCommand> path;

  /**
   * Internal class for handling commands.
   */
  private class PathCommand {
    public PathCommand(double x, double y, int command, boolean canScale) {
      this.x = x;
      this.y = y;
      this.command = command;
      this.canScale = canScale;
    }

    public double getX() {
      return x;
    }

    public double getY() {
      return y;
    }

    public boolean getCanScale() {
      return canScale;
    }

    private double x, y;
    private int command;
    private boolean canScale = true;
  }

  /** Move command */
  private static final int MOVE = 0;

  /** Draw line command */
  private static final int LINE = 1;
}
