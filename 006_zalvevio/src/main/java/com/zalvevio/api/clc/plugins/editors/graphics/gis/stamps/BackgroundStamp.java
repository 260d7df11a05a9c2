package com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.components.HighlightTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * A utility class to stamp background shapes for various node types.
 * <p>
 * This utility class has convenience methods for stamping or highlighting the
 * areas.
 * </p>
 * <p>
 * An instance of a {@code BackgroundStamp} can be reused.
 * </p>
 */
public class BackgroundStamp {

    private final static Stroke BACK_STROKE = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    /**
     * The rectangle is reused by every method, so one instance stamps one area at a time.
     */
    private final Rectangle2D box = new Rectangle2D.Double();

    /**
     * Stamp an area from a node.
     *
     * @param g2d the {@code Graphics2D}
     * @param parent the parent node for this data node
     * @param start the start of the data area
     * @param end the end of the data area
     * @param offset the offset into the canvas
     * @param lineColor the line color
     * @param fillColor the fill color
     */
    public void stampDataArea(final Graphics2D g2d, final SequentialChildNode parent, final int start, final int end, final double offset, final Color lineColor, final Color fillColor) {
        // With neither color there is nothing to paint.
        if (lineColor == null && fillColor == null) {
            return;
        }
        final double minY = parent.getMinY();
        final double maxY = parent.getMaxY();
        // Positions become canvas x values relative to the offset, the same way the track nodes
        // convert them.
        final double minX = parent.getCurrentPositionProvider().getCoordinate(start, parent.getScaleX()) - offset;
        final double maxX = parent.getCurrentPositionProvider().getCoordinate(end, parent.getScaleX()) - offset;
        stamp(g2d, minX, minY, maxX, maxY, lineColor, fillColor);
    }

    /**
     * Stamp a metadata area from a node.
     *
     * @param g2d the {@code Graphics2D}
     * @param parent the parent node for this data node
     * @param child the child of the parent node
     * @param lineColor the line color
     * @param fillColor the fill color
     * @param markerColor not used
     */
    public void stampMetadataAreaOfChild(final Graphics2D g2d, final SequentialChildNode parent, final SequentialChildNode child, final Color lineColor, final Color fillColor, final Color markerColor) {
        if (lineColor == null && fillColor == null && markerColor == null) {
            return;
        }
        // The child's band is widened by 2 above and 2 below.
        final double minY = child.getOffsetY() + child.getMinY() - 2;
        final double maxY = child.getOffsetY() + child.getMaxY() + 2;
        final double minX = parent.getMinX() - 2;
        // The metadata area runs from 2 left of the parent's minX up to x = 0, where the data area
        // begins.
        final double maxX = 0;
        stamp(g2d, minX, minY, maxX, maxY, lineColor, fillColor);
    }

    /**
     * Stamp a complete area from a node and its child.
     *
     * @param g2d the {@code Graphics2D}
     * @param parent the parent node for this data node
     * @param child the child of the parent node
     * @param start the start of the total area
     * @param end the end of the total area
     * @param offset the offset into the canvas
     * @param lineColor the line color
     * @param fillColor the fill color
     */
    public void stampFullAreaOfChild(final Graphics2D g2d, final SequentialChildNode parent, final SequentialChildNode child, final int start, final int end, final double offset, final Color lineColor, final Color fillColor) {
        if (lineColor == null && fillColor == null) {
            return;
        }
        final double minY = child.getOffsetY() + child.getMinY() - 2;
        final double maxY = child.getOffsetY() + child.getMaxY() + 2;
        final double minX = parent.getMinX() - 2;
        // The right edge extends 7 beyond the end position.
        final double maxX = parent.getCurrentPositionProvider().getCoordinate(end, parent.getScaleX()) - offset + 7;
        stamp(g2d, minX, minY, maxX, maxY, lineColor, fillColor);
    }

    /**
     * Highlight a metadata area.
     *
     * @param g2d the {@code Graphics2D}
     * @param parent the parent node for this data node
     * @param child the child of the parent node
     */
    public void highlightMetadataAreaOfChild(final Graphics2D g2d, final SequentialChildNode parent, final SequentialChildNode child) {
        final double minY = child.getOffsetY() + child.getMinY() - 2;
        final double maxY = child.getOffsetY() + child.getMaxY() + 2;
        final double minX = parent.getMinX() - 2;
        // Stopping at -0.5 keeps the highlight just left of the data origin.
        final double maxX = -.5;
        // The caller's clip is saved, intersected with the box so the highlight cannot spill
        // outside it, and then restored.
        final Shape clip = g2d.getClip();
        box.setRect(minX, minY, maxX - minX, maxY - minY);
        g2d.clip(box);
        HighlightTools.highlight(g2d, box, 1.0f);
        g2d.setClip(clip);
    }

    /**
     * Highlight at the top of an child.
     *
     * @param g2d the {@code Graphics2D}
     * @param parent the parent node for this data node
     * @param child the child of the parent node
     * @param start the start of the total area
     * @param end the end of the total area
     * @param offset the offset into the canvas
     * @param color the highlight color
     * @param highlightHeight the height of the highlighted area
     */
    public void highlightChildTop(final Graphics2D g2d, final SequentialChildNode parent, final SequentialChildNode child, final int start, final int end, final double offset, final Color color, final double highlightHeight) {
        // This is a band highlightHeight tall lying directly above the child's top edge.
        final double minY = child.getOffsetY() + child.getMinY() - highlightHeight;
        final double maxY = child.getOffsetY() + child.getMinY();
        final double minX = parent.getMinX();
        final double maxX = parent.getCurrentPositionProvider().getCoordinate(end, parent.getScaleX()) - offset;
        stamp(g2d, minX, minY, maxX, maxY, color, color);
    }

    /**
     * Highlight at the bottom of an child.
     *
     * @param g2d the {@code Graphics2D}
     * @param parent the parent node for this data node
     * @param child the child of the parent node
     * @param start the start of the total area
     * @param end the end of the total area
     * @param offset the offset into the canvas
     * @param color the highlight color
     * @param highlightHeight the height of the highlighted area
     */
    public void highlightChildBottom(final Graphics2D g2d, final SequentialChildNode parent, final SequentialChildNode child, final int start, final int end, final double offset, final Color color, final double highlightHeight) {
        // This is a band highlightHeight tall lying directly below the child's bottom edge.
        final double minY = child.getOffsetY() + child.getMaxY();
        final double maxY = child.getOffsetY() + child.getMaxY() + highlightHeight;
        final double minX = parent.getMinX();
        final double maxX = parent.getCurrentPositionProvider().getCoordinate(end, parent.getScaleX()) - offset;
        stamp(g2d, minX, minY, maxX, maxY, color, color);
    }

    // Private stamping method
    private void stamp(final Graphics2D g2d, final double minX, final double minY, final double maxX, final double maxY, final Color lineColor, final Color fillColor) {
        // The stroke and color are left set on the graphics after stamping.
        g2d.setStroke(BACK_STROKE);
        box.setRect(minX, minY, maxX - minX, maxY - minY);
        if (fillColor != null) {
            g2d.setColor(fillColor);
            g2d.fill(box);
        }
        if (lineColor != null) {
            g2d.setColor(lineColor);
            // The outline is grown by half a unit on each side, so the 1-unit stroke sits around
            // the fill. A fill from 10 to 20 is outlined from 9.5 to 20.5, a width of 11.
            box.setRect(minX - .5, minY - .5, maxX - minX + 1, maxY - minY + 1);
            g2d.draw(box);
        }
    }

}
