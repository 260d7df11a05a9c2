/*
 * Keeps text entries grouped by metadata field and draws them right-aligned to the left of x = 0,
 * stacked downwards from y = 0. A layout runs as clearLayout, then setField or addField, then
 * doneLayout. doneLayout measures the entries and computes minX, the leftmost extent including the
 * margin. Before drawing, the presentation model may update the contents, which are then measured
 * again. If the text grew further left, the model is told and REVALIDATED is returned without
 * drawing. Every access to the contents map locks it.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Render track metadata in quadrant number 2.
 */
public class TrackMetadataNode extends AbstractTrackMetadataNode {

    private static final double TRIANGLE_HEIGHT = 3;

    private static final double TRIANGLE_WIDTH = 6;

    /**
     * Approximate context used only for measuring; drawing builds the glyphs again with the
     * Graphics2D's own context.
     */
    private final FontRenderContext frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;

    private final TrackMetadataRendererPresentationModel model;

    private final MapOfLists<TrackMetadataLayoutModel.Fields, StringInfo> contents = MapOfLists.createEmpty();

    private boolean valid = true;

    private double xMargin;

    private double minX;

    private double height;

    public TrackMetadataNode(TrackMetadataRendererPresentationModel model) {
        this.model = model;
    }

    @Override
    public double getMinX() {
        return minX;
    }

    @Override
    public void doLayout(double height) {
        boolean changed = this.height == height;
        this.height = height;
        if (changed) {
            // the height is used during rendering of contents, so let the
            // presentation model reinstall the contents
            model.layout(this);
        }
    }

    @Override
    public void clearLayout(double xMargin) {
        synchronized (contents) {
            contents.clear();
        }
        this.xMargin = xMargin;
        // With no entries, minX stays at -xMargin, which is also what validate yields for empty
        // contents.
        this.minX = -xMargin;
        this.valid = true;
    }

    @Override
    public void setField(TrackMetadataLayoutModel.Fields field, String text, Font font, Color color) {
        // Null text removes the field and invalidates only if entries were actually removed. Other
        // text replaces all of the field's entries with a single one, whereas addField appends.
        if (text == null) {
            List<StringInfo> removedEntry = null;
            synchronized (contents) {
                removedEntry = contents.remove(field);
            }
            if (removedEntry != null) {
                // invalidate if some content actually was removed
                invalidate();
            }
        } else {
            synchronized (contents) {
                contents.clear(field);
                contents.add(field, new StringInfo(text, font, color));
            }
            invalidate();
        }
    }

    @Override
    public void addField(TrackMetadataLayoutModel.Fields field, String text, Font font, Color color) {
        synchronized (contents) {
            contents.add(field, new StringInfo(text, font, color));
        }
        invalidate();
    }

    /** {@inheritDoc} */
    @Override
    public void doneLayout() {
        validate();
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        if (!DrawingLayer.isTopMost(drawingLayer)) {
            return DrawingResult.NORMAL;
        }
        // Nothing is drawn unless the visible area reaches x = -1 or further left, where the text
        // sits.
        if (-1 < minX) {
            return DrawingResult.NORMAL;
        }

        model.render(this);

        double oldMinX = getMinX();
        validate();
        if (getMinX() < oldMinX) {
            // the contents grew to the left, so notify the model and let it lay out again
            model.sizeChangedDuringRendering(this);
            return DrawingResult.REVALIDATED;
        }

        boolean skippedText = false;
        synchronized (contents) {
            for (TrackMetadataLayoutModel.Fields field : contents.asMap().keySet()) {
                for (StringInfo info : contents.get(field)) {
                    // Entries whose baseline lies below height - 3 are skipped so they do not
                    // overlap the overflow arrow. Only non-empty ones count as hidden text.
                    if (info.y > height - TRIANGLE_HEIGHT) {
                        // skip drawing text that does not fit above the arrow
                        if (info.text.length() > 0) {
                            skippedText = true;
                        }
                        continue;
                    }
                    g2d.setColor(info.color);
                    GlyphVector drawableGlypVector = info.font.createGlyphVector(g2d.getFontRenderContext(), info.text);
                    g2d.drawGlyphVector(drawableGlypVector, (float) info.x, (float) info.y);
                }
            }
        }
        // if some text did not fit, notify the user by drawing a small arrow
        // at the bottom of the label
        if (skippedText) {
            GeneralPath path = new GeneralPath();
            // The arrow points down, with its apex at the bottom edge in the middle of the visible
            // x range and its base 3 units higher and 6 units wide.
            double centerX = (minX + (maxX - minX) / 2);
            path.moveTo(centerX, height);
            path.lineTo(centerX - TRIANGLE_HEIGHT, height - TRIANGLE_HEIGHT);
            path.lineTo(centerX + TRIANGLE_HEIGHT, height - TRIANGLE_HEIGHT);
            path.clone();

            g2d.setColor(Color.BLACK);
            g2d.fill(path);
        }

        return DrawingResult.NORMAL;
    }

    @Override
    protected void drawingDone() {
        model.renderingDone(this);
    }

    /**
     * Each entry's right edge lies 5 units left of 0, and its baseline is the running sum of
     * logical heights. E.g. entries 50 wide and 12 high, then 80 wide and 10 high, get x = -55, y
     * = 12 and x = -85, y = 22. minX is then -85, or -95 with xMargin 10.
     */
    private void validate() {
        if (this.valid) {
            return;
        }
        minX = 0;
        double y = 0;
        synchronized (contents) {
            for (TrackMetadataLayoutModel.Fields field : contents.asMap().keySet()) {
                for (StringInfo info : contents.get(field)) {
                    info.glyphs = info.font.createGlyphVector(frc, info.text);
                    Rectangle2D bounds = info.glyphs.getLogicalBounds();
                    info.x = -bounds.getWidth() - 5;
                    if (info.x < minX) {
                        minX = info.x;
                    }
                    y += bounds.getHeight();
                    info.y = y;
                }
            }
        }
        minX -= xMargin;
    }

    private void invalidate() {
        this.valid = false;
    }

    private static final class StringInfo {

        final String text;
        final Font font;
        final Color color;
        GlyphVector glyphs;
        double x;
        double y;

        StringInfo(String text, Font font, Color color) {
            this.text = text;
            this.font = font;
            this.color = color;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void cleanup() {
        // The presentation model is cleaned up before the node's own cleanup runs.
        model.cleanup();
        super.cleanup();
    }

}
