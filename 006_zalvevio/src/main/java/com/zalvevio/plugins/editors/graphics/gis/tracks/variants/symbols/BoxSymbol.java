/*
 * Draws a box from leftX to rightX around the centre line cy. It is filled with its colour, or the
 * renderer's dimmed version of it, outlined in a colour derived from that fill, and labelled with
 * its symbol text. The renderer's halfHeight sets the box height. isReplacement picks the
 * renderer's replacement drawing or its skip-insertions drawing for the text.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class BoxSymbol extends AbstractVariantSymbol {
    double leftX, rightX, cy;
    private Color fillColor;
    private final boolean dimmed;
    private String symbol;

    public BoxSymbol(double leftX, double rightX, double cy, Color fillColor, boolean dimmed, String symbol, boolean isReplacement, int boxPositions) {
        this.leftX = leftX;
        this.rightX = rightX;
        this.cy = cy;
        this.fillColor = fillColor;
        this.dimmed = dimmed;
        this.symbol = symbol;
        this.isReplacement = isReplacement;
        this.boxPositions = boxPositions;
    }

    @Override
    protected Shape shape(SymbolRenderer r) {
        double left, right;
        left = leftX;
        right = rightX;
        // Pads the box 1 to each side, 2 above and 1 below the ±halfHeight band. With leftX 10,
        // rightX 20, cy 50 and halfHeight 4, it yields x 9, y 44, width 12 and height 11, so the
        // bottom sits at 55.
        Rectangle2D.Double box = new Rectangle2D.Double(left - 1, cy - r.halfHeight - 2, right - leftX + 2, (2.0f * r.halfHeight) + 3.0f);

        return box;
    }

    @Override
    public List<Symbol> isInside(SymbolRenderer r, Rectangle2D p) {
        return super.isInside(r, p);
    }

    public double getStartX() { return leftX; }

    public double getEndX() { return rightX; }

    public double getCenterY() { return cy; }

    @Override
    public Shape getSpecialShape(SymbolRenderer r, ShapeTypes parameter) {
        // OpenLeft yields only the right edge line and OpenRight only the left edge line.
        // OpenLeftRight yields null, which the caller treats as nothing to draw, and Full gives
        // the whole box.
        switch (parameter) {
            case Full:
                return getDrawShape(r);
            case OpenLeft:
                return new Line2D.Double(rightX, cy - r.halfHeight, rightX, cy + r.halfHeight);
            case OpenRight:
                return new Line2D.Double(leftX, cy - r.halfHeight, leftX, cy + r.halfHeight);
            case OpenLeftRight:
                return null;
        }
        // Reached for a constant the cases above do not handle.
        throw new IllegalArgumentException(parameter.toString());
    }

    public void fill(SymbolRenderer r) {
        r.fill(getFillShape(r), isDimmed() ? r.dimmed(fillColor) : fillColor);
    }

    /**
     * The outline is drawn before the text, so the label sits on top of it.
     */
    public void draw(SymbolRenderer r) {
        Color outlineColor = getOutlineColor(fillColor);
        r.draw(getDrawShape(r), isDimmed(), outlineColor);
        drawText(r);
    }

    @Override
    public void highlight(SymbolRenderer r, List<?> objects) {
        super.highlight(r, objects);
    }

    @Override
    public void drawText(SymbolRenderer r, Rectangle2D fitInto) {
        // An empty label draws nothing.
        if (symbol.equals("")) {
            return;
        }
        if (isReplacement) {
            // Both branches pass the left edge of fitInto as the start x, together with
            // boxPositions.
            r.drawTextReplacement(symbol, fitInto, (float) fitInto.getMinX(), boxPositions);
        } else {
            r.drawTextSkipInsertions(symbol, fitInto, (float) fitInto.getMinX(), boxPositions);
        }
    }


    public boolean isDimmed() {
        return dimmed;
    }

    public Color getFillColor() {
        return fillColor;
    }

    private final boolean isReplacement;
    private final int boxPositions;


}
