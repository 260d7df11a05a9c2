/*
 * Draws an insertion marker at cx. It is a triangle near the centre line cy with a stem down to cy
 * + halfHeight, plus a box from cx to cxEnd when the two differ. Sizes come from the renderer's
 * arrow, scaleX, triangledip and halfHeight. Start and end both report cx, so grouping code treats
 * the marker as a point. Text is fitted into the bounds of the box alone.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class InsertionSymbol extends AbstractVariantSymbol {
    private double cx;
    private double cy;
    private Color fillColor;
    private final boolean dimmed;
    private double cxEnd;

    private String symbol;
    private final int boxPositions;

    public InsertionSymbol(double cx, double cxEnd, double cy, Color fillColor, boolean dimmed, String symbol, int boxPositions) {
        this.cx = cx;
        this.cxEnd = cxEnd;
        this.cy = cy;
        this.fillColor = fillColor;
        this.dimmed = dimmed;
        this.symbol = symbol;
        this.boxPositions = boxPositions;
    }

    @Override
    protected Shape shape(SymbolRenderer r) {
        Path2D.Double p = new Path2D.Double();
        // Half width is arrow times scaleX, with a floor of 2. For example, arrow 3 and scaleX 0.5
        // give 1.5, which becomes 2.
        float arrowHalfWidth = (float) Math.max(2, r.arrow * r.scaleX);
        // The apex is at cy - halfWidth/2 + triangledip - 2. Both base corners share cy -
        // halfHeight - arrow + triangledip - 2 and sit halfWidth either side of cx.
        p.moveTo(cx, cy - arrowHalfWidth / 2.0 + r.triangledip - 2);
        p.lineTo(cx - arrowHalfWidth, cy - r.halfHeight - r.arrow + r.triangledip - 2);
        p.lineTo(cx + arrowHalfWidth, cy - r.halfHeight - r.arrow + r.triangledip - 2);
        p.closePath();
        // closePath returns the current point to the apex, so the stem starts there.
        p.lineTo(cx, cy + r.halfHeight);
        if (cxEnd != cx) {
            drawBox(r, p, arrowHalfWidth);
        }
        return p;
    }

    private void drawBox(SymbolRenderer r, Path2D.Double p, float arrowHalfWidth) {
        // Starts at the apex and slants to cx + halfWidth at the top edge. It then runs to cxEnd,
        // down to cy + halfHeight + 1, and back to cx before closing.
        p.moveTo(cx, cy - arrowHalfWidth / 2.0 + r.triangledip - 2);
        p.lineTo(cx + arrowHalfWidth, cy - r.halfHeight - 2);

        p.lineTo(cxEnd, cy - r.halfHeight - 2);
        p.lineTo(cxEnd, cy + r.halfHeight + 1);

        p.lineTo(cx, cy + r.halfHeight + 1);
        p.closePath();
    }

    /**
     * A half width of 0 turns the slant into a vertical edge at cx, giving a plain box. When cxEnd
     * equals cx, its bounds have zero width.
     */
    @Override
    public Shape boxShape(SymbolRenderer r) {
        Path2D.Double p = new Path2D.Double();
        drawBox(r, p, 0.0f);
        return p;
    }

    public double getStartX() { return cx; }

    /**
     * Returns cx rather than cxEnd.
     */
    public double getEndX() { return cx; }

    public double getCenterY() { return cy; }

    @Override
    public Shape getSpecialShape(SymbolRenderer r, ShapeTypes parameter) {
        return getDrawShape(r);
    }

    public void fill(SymbolRenderer r) {
        r.fill(getFillShape(r), isDimmed() ? r.dimmed(fillColor) : fillColor);
    }

    public void draw(SymbolRenderer r) {
        // When dimmed, the renderer erases along the shape before the dimmed outline is drawn.
        if (isDimmed()) {
            r.drawErase(getDrawShape(r));
        }
        r.draw(getDrawShape(r), isDimmed(), getOutlineColor(fillColor));
        drawText(r);
    }

    @Override
    public void highlight(SymbolRenderer r, List<?> objects) {
        super.highlight(r, objects);
    }

    public boolean isDimmed() {
        return dimmed;
    }

    @Override
    public void drawText(SymbolRenderer r, Rectangle2D fitInto) {
        if (symbol.equals("")) {
            return;
        }
        // The left edge of the box bounds is passed as the start x.
        r.drawTextInsertion(symbol, fitInto, (float) fitInto.getMinX(), boxPositions);

    }

    @Override
    public Color getFillColor() {
        return fillColor;
    }

}
