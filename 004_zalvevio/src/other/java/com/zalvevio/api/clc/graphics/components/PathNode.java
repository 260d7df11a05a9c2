/*
 * Builds and draws a polyline from a list of move and line commands. Callers append points with
 * moveTo, lineTo or their polar forms, which start from the last stored point. internalDraw then
 * replays the list into a GeneralPath, multiplying each point by the inherited scale unless
 * scaling was switched off when that point was added.
 */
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

public final class PathNode extends ChildDrawingNode {

    private Color color;
    /**
     * Defaults to a one-pixel BasicStroke. Setting it to null stops internalDraw from drawing
     * anything.
     */
    private Stroke stroke = new BasicStroke(1);

    /**
     * Coordinates are kept unscaled, so a later scale change needs no rebuild; scaling happens at
     * draw time.
     */
    private LinkedList<PathCommand> path;
    /**
     * Read when each command is created, so setCanScale only affects commands added after the
     * call.
     */
    private boolean canScale = true;


    private static final int MOVE = 0;
    private static final int LINE = 1;

    public PathNode() {
        path = new LinkedList<PathNode.PathCommand>();
    }

    public void moveTo(double x, double y) {
        path.add(new PathCommand(x, y, MOVE,canScale));
    }

    public void lineTo(double x, double y) {
        path.add(new PathCommand(x, y, LINE,canScale));
    }

    public void clearPath() {
        path.clear();
    }

    /**
     * The new point comes from GraphicsUtils.toCartesian, using the current point, the angle and
     * the length. getCurrentPoint throws NoSuchElementException on an empty path, so a moveTo must
     * come first.
     */
    public void lineToPolar(double length, double degrees) {
        Point2D point = GraphicsUtils.toCartesian(getCurrentPoint(), degrees, length);
        lineTo(point.getX(), point.getY());
    }

    public void moveToPolar(double length, double degrees) {
        Point2D point = GraphicsUtils.toCartesian(getCurrentPoint(), degrees, length);
        moveTo(point.getX(), point.getY());
    }

    /**
     * Returns a fresh copy of the last command's coordinates, so changing the result leaves the
     * path alone.
     */
    public Point2D getCurrentPoint() {
        final PathCommand lastCommand = path.getLast();
        final Point2D currentPoint = new Point2D.Double(lastCommand.getX(), lastCommand.getY());
        return currentPoint;
    }

    @Override
    public void setScale(double scaleX, double scaleY) {
        super.setScale(scaleX, scaleY);
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    /**
     * Adds a LINE back to the first point instead of using GeneralPath.closePath. The path must
     * not be empty, because getFirst throws otherwise.
     */
    public void closePath() {
        PathCommand fpc = path.getFirst();
        lineTo(fpc.getX(), fpc.getY());
    }

    /**
     * One stored point plus its MOVE or LINE kind, and whether draw-time scaling applies to it.
     */
    private class PathCommand {
        private double x,y;
        private int command;
        private boolean canScale=true; //if this command can be scaled

        public PathCommand(double x, double y, int command,boolean canScale) {

            this.x = x;
            this.y = y;
            this.command = command;
            this.canScale=canScale;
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
    }

    public void setCanScale(boolean canScale){
        this.canScale=canScale;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2,
                                         boolean firstDraw,
                                         DrawingLayer currentLayer,
                                         double minX,
                                         double maxX,
                                         double minY,
                                         double maxY) {
        // color starts as null, so nothing is drawn until setColor has been called.
        if (stroke!=null && color != null) {
            GeneralPath gp = new GeneralPath();

            for (PathCommand pathCommand : path) {
                // Example: with scale (2, 3), a scalable point (10, 20) is drawn at (20, 60),
                // while an unscalable one stays at (10, 20).
                double sx=pathCommand.getCanScale()?scaleX:1;
                double sy=pathCommand.getCanScale()?scaleY:1;

                // GeneralPath rejects a lineTo before any moveTo, so the first command in the list
                // should be a MOVE.
                if (pathCommand.command == MOVE) {
                    gp.moveTo((float) (pathCommand.getX()*sx),
                              (float) (pathCommand.getY()*sy));
                } else if (pathCommand.command == LINE) {
                    gp.lineTo((float) (pathCommand.getX()*sx),
                              (float) (pathCommand.getY()*sy));
                }
            }

            g2.setColor(color);
            g2.setStroke(stroke);
            g2.draw(gp);
        }

        return DrawingResult.NORMAL;
    }
}
