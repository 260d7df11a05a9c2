package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 *
 * A abstract base for all TrackSessionRenderers.
 * <br>
 * This renderer implements the SequentialChildNode pattern
 * and is capable of rendering a helpful indication that something failed.
 * <br>
 */
public abstract class AbstractTrackSessionNode<R extends TrackSessionRenderer<R>> extends SequentialChildNode implements TrackSessionRenderer<R> {

    /**
     * Layout, rendering and end-of-drawing are all delegated to this model. The raw casts below
     * are what let this node be passed back to it.
     */
    private final TrackSessionRendererPresentationModel<R> model;

    /**
     * During drawing, we overwrite this with the real graphics.
     */
    protected Graphics2D g2d;

    /**
     * The start position of the data we need to paint.
     */
    protected int start;

    /**
     * The end position of the data we need to paint.
     */
    protected int end;

    /**
     * True if we should draw an outline.
     */
    protected boolean drawOutline;

    /**
     * The drawing layer we paint on.
     */
    protected DrawingLayer drawingLayer;

    /**
     * The offset we should use for our painting.
     */
    protected double offset;

    public AbstractTrackSessionNode(final TrackSessionRendererPresentationModel<R> model, final RendererConfiguration config) {
        super(config.getLetterPositionProvider(), config.getLinePositionProvider());
        this.model = model;
    }

    @Override
    public final void doLayout() {
        // Subclass setup runs first, so the model's layout already sees it.
        doLayoutInner();
        ((TrackSessionRendererPresentationModel) model).layout(this);
    }

    /**
     * Override if you need additional layout setup.
     */
    protected void doLayoutInner() {

    }

    @Override
    protected final DrawingResult internalDraw(final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer, final int start, final int end, final double offset) {
        // These are stored before delegating to the model, so callbacks made during render (the
        // coordinate helpers, renderSessionFailure) use this pass's range, offset and graphics.
        // They are only meaningful while a draw is in progress.
        this.g2d = g2d;
        this.start = start;
        this.end = end;
        this.offset = offset;
        this.drawOutline = drawOutline;
        this.drawingLayer = drawingLayer;

        return ((TrackSessionRendererPresentationModel) model).render(this, drawOutline, drawingLayer, start, end);
    }

    /**
     * Translate from canvas coordinates to genomic coordinates.
     *
     * @param x the canvas coordinate
     * @return the coordinate in genomic terms
     */
    protected final int canvas2Pos(final double x) {
        // Any x outside the provider's coordinate span gives -1, so callers must check for it
        // before using the result.
        if (x < currentPositionProvider.getStartCoordinate(scaleX) || (currentPositionProvider.getEndCoordinate(scaleX) < x)) {
            return -1;
        }
        // The query point moves left by half a position width. With a width of 10, x = 25 is
        // looked up at 20.
        return currentPositionProvider.getPosition(x - 0.5 * currentPositionProvider.getPositionWidth(scaleX), scaleX);
    }

    /**
     * Translate from genomic coordinates to canvas coordinates.
     *
     * @param pos the genomic coordinate
     * @param rpd the direction
     * @return the canvas coordinate
     */
    protected final double pos2Canvas(final int pos, final RenderPosition.RenderPositionDirection rpd) {
        // Provider coordinates are absolute. Subtracting the offset makes them relative to the
        // current painting origin.
        return currentPositionProvider.getCoordinate(pos, rpd, scaleX) - offset;
    }

    /**
     * Translate residue genomic coordinates to canvas coordinates.
     *
     * @param pos the genomic coordinate
     * @return the canvas coordinate
     */
    protected final double residue2Canvas(final int pos) {
        return currentPositionProvider.getCenterCoordinate(pos, scaleX) - offset;
    }

    /**
     * Translate from a length in genomic coordinates to a length in canvas coordinates.
     *
     * @param length the genomic length
     * @return the canvas length
     */
    protected final double length2Canvas(final double length) {
        // This is a length, not a location, so no offset is applied.
        return currentPositionProvider.getPositionWidth(scaleX) * length;
    }

    @Override
    public final DrawingResult renderSessionFailure(final String message) {
        // Fills the whole start..end range of the current draw pass, from minY to maxY.
        final float startX = (float)(currentPositionProvider.getCoordinate(start, scaleX) - offset);
        final float endX = (float)(currentPositionProvider.getCoordinate(end, scaleX) - offset);
        final GeneralPath gp = new GeneralPath();
        final float minY = (float)getMinY();
        final float maxY = (float)getMaxY();
        gp.moveTo(startX, minY);
        gp.lineTo(startX, maxY);
        gp.lineTo(endX, maxY);
        gp.lineTo(endX, minY);
        g2d.setColor(Color.LIGHT_GRAY);
        g2d.fill(gp);
        g2d.setColor(Color.BLACK);
        final Font oldFont = g2d.getFont();
        float fontSize = g2d.getFont().getSize2D();
        // Shrink the font until the message fits the failed area
        while (fontSize > 2 && g2d.getFontMetrics().stringWidth(message) > endX - startX) {
            g2d.setFont(g2d.getFont().deriveFont(fontSize));
            fontSize -= 1.0f;
        }
        final int messageWidth = g2d.getFontMetrics().stringWidth(message);
        final int messageHeight = g2d.getFontMetrics().getHeight();
        // The message is centered in the failed area. messageWidth / 2 is integer division, so an
        // odd width loses half a unit.
        final float x = startX + (endX - startX) / 2 - messageWidth / 2;
        // drawString places text by its baseline, so adding the ascent turns the centered top edge
        // into a baseline.
        final float y = minY + (maxY - minY) / 2 - messageHeight / 2 + g2d.getFontMetrics().getAscent();
        g2d.drawString(message, x, y);
        // The caller's font is restored. The color is left as black.
        g2d.setFont(oldFont);
        return DrawingResult.NORMAL;
    }

    @Override
    protected void drawingDone() {
        ((TrackSessionRendererPresentationModel) model).renderingDone(this);
    }

    @Override
    public void cleanup() {
        // The model is cleaned up before the node's own cleanup.
        model.cleanup();
        super.cleanup();
    }

}
