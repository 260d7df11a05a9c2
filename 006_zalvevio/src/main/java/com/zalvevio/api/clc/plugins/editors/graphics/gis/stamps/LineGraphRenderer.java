package com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps;

import com.zalvevio.api.clc.graphics.components.HighlightTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to draw a line graph - possibly with breaks.
 */
public class LineGraphRenderer {

    /**
     * The graph type; currently continuous and step.
     */
    public enum GraphTypeEnum {
        /**
         * A continuous graph.
         */
        CONTINUOUS,
        /**
         * A step graph.
         */
        STEP
    };

    public static final Stroke GRAPH_STROKE_DEFAULT = new BasicStroke(.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final Graphics2D g2d;
    private final GraphTypeEnum type;
    private final double graphHeight;
    /**
     * Each NaN break ends a segment here. finalize closes every segment to the baseline
     * separately.
     */
    private final List<GeneralPath> completedPaths = new ArrayList<GeneralPath>();
    private GeneralPath curPath = new GeneralPath();
    private boolean pathStarted = false;;

    /**
     * Create a LineGraphRenderer.
     *
     * @param g2d the Graphics2D graphics connection
     * @param type the type; either continuous or step
     * @param graphHeight the height (of the viewport)
     */
    public LineGraphRenderer(final Graphics2D g2d, final GraphTypeEnum type, final double graphHeight) {
        this.g2d = g2d;
        this.type = type;
        this.graphHeight = graphHeight;
    }

    /**
     * Draw to point.
     *
     * @param x the x coordinate
     * @param y the y coordinate. If Float.NaN we interrupt the graph
     */
    public void drawTo(final float x, final float y) {
        // A NaN y ends the current segment. Repeated NaNs add no empty paths.
        if (Float.isNaN(y)) {
            if (pathStarted) {
                completedPaths.add(curPath);
                curPath = new GeneralPath();
                pathStarted = false;
            }
            return;
        }
        if (!pathStarted) {
            // Each segment starts at y = 0, so closing it later encloses the area down to the
            // baseline.
            curPath.moveTo(x, 0);
            pathStarted = true;
        }
        switch (type) {
            case CONTINUOUS:
                curPath.lineTo(x, y);
                break;
            case STEP:
                // A step goes horizontal, then vertical: from (x0, y0) to (x1, y1) it passes
                // through (x1, y0).
                curPath.lineTo(x, (float)curPath.getCurrentPoint().getY());
                curPath.lineTo(x, y);
                break;
        }

    }

    /**
     * Return the last y coordinate.
     *
     * @return the y coordinate of the last drawn point
     */
    public float getLastY() {
        // The path has no current point until a non-NaN point has been drawn since the last break,
        // and getCurrentPoint then returns null.
        return (float)curPath.getCurrentPoint().getY();
    }

    /**
     * Complete the the graph.
     * <p/>
     * This method does the graphic work and closes off the graph.
     *
     * @param lineColor the color of the line; null for no line
     * @param fillColor the color of the fill; null for no fill
     * @param clearFirst true if a translucent fill should be painted on a white background
     * @param highlight true if there should also be a highlighting of the graph.
     *
     */
    public void finalize(final Color lineColor, final Color fillColor, final boolean clearFirst, final boolean highlight) {
        // First handle the clipping
        final Shape clip = g2d.getClip();
        final Rectangle2D clipBounds = clip.getBounds2D();
        // The existing clip keeps its x extent, but y is limited to 0..graphHeight.
        clipBounds.setFrame(clipBounds.getMinX(), 0, clipBounds.getWidth(), graphHeight);
        g2d.clip(clipBounds);
        if (pathStarted) {
            completedPaths.add(curPath);
        }
        for (final GeneralPath path : completedPaths) {
            final Color originalGraphicsColor = g2d.getColor();
            // Each segment is closed straight down to the baseline at its last x.
            path.lineTo((float)path.getCurrentPoint().getX(), 0);
            path.closePath();
            if (fillColor != null) {
                // Painting white first stops content behind a translucent fill from showing
                // through.
                if (clearFirst && fillColor.getAlpha() < 255) {
                    g2d.setColor(Color.WHITE);
                    g2d.fill(path);
                }
                g2d.setColor(fillColor);
                g2d.fill(path);
            }
            if (lineColor != null) {
                g2d.setColor(lineColor);
                g2d.draw(path);
            }
            if (highlight) {
                HighlightTools.highlight(g2d, path);
            }
            g2d.setColor(originalGraphicsColor);
        }
        g2d.setClip(clip);
    }

}
