/*
 * Groups a non-empty list of variant symbols into one symbol. Its fill shape is the union of the
 * children's fill shapes. Its draw shape is a path built from the edges each child offers after
 * comparing it with its neighbours, and that path is drawn thin under an outline of the union.
 * Start, centre, fill colour and dimming come from the first child and the end from the last, so
 * the extents are meaningful when the list is ordered by position.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.List;

public class ClusterSymbol extends AbstractVariantSymbol {

    @Override
    public List<VariantSymbol> children() {
        return subelements;
    }

    private List<VariantSymbol> subelements;
    /**
     * Cached result of path(r), built once by getDrawShape.
     */
    private Shape path;
    private Color fillColor;

    public ClusterSymbol(List<VariantSymbol> subsymbols, Color fillColor) {
        // Null or empty lists are rejected, because the accessors read get(0).
        if (subsymbols == null || subsymbols.isEmpty())
            throw new IllegalArgumentException();
        this.subelements = subsymbols;
        this.fillColor = fillColor;
    }

    @Override
    public boolean isDimmed() {
        return subelements.get(0).isDimmed();
    }

    @Override
    protected Shape shape(SymbolRenderer r) {
        // Children with a null fill shape are skipped. If every child is skipped, an empty Area is
        // returned instead of null.
        Area a = null;
        for (VariantSymbol s : subelements) {
            Shape shape = s.getFillShape(r);
            if (shape == null)
                continue;
            if (a == null)
                a = new Area(shape);
            else {
                a.add(new Area(shape));
            }
        }
        if (a == null)
            a = new Area();
        return a;
    }

    protected Shape path(SymbolRenderer r) {


        Path2D.Double a = null;
        double lastX = -1;
        int n = subelements.size();

        for (int i = 0; i < n; i++) {
            VariantSymbol prev = (i - 1 >= 0 ? subelements.get(i - 1) : null);
            VariantSymbol s = subelements.get(i);
            VariantSymbol next = (i + 1 < n ? subelements.get(i + 1) : null);

            // A child is open on a side when it has no neighbour there or the neighbour shares
            // that boundary. For boxes [0,10], [10,20] and [20,30], the first is OpenLeft and gets
            // its right edge at 10. The middle is Full and the last is OpenRight, getting its left
            // edge at 20.
            boolean openLeft = prev == null || prev.getStartX() == s.getStartX();
            boolean openRight = next == null || next.getEndX() == s.getEndX();

            ShapeTypes shapeType;

            if (openLeft && openRight)
                shapeType = ShapeTypes.OpenLeftRight;
            else if (openLeft)
                shapeType = ShapeTypes.OpenLeft;
            else if (openRight)
                shapeType = ShapeTypes.OpenRight;
            else
                shapeType = ShapeTypes.Full;

            if (next != null && next.getStartX() == s.getEndX())
                next = null;

            // skip symbols starting too close to the previous one
            if (s.getStartX() - lastX < 0.5) {
                continue;
            }

            Shape shape = s.getSpecialShape(r, shapeType);
            // OpenLeftRight boxes return null and add nothing.
            if (shape == null) {
                continue;
            }

            if (a == null) {
                a = new Path2D.Double(shape);
            } else {
                a.append(shape, false);
            }

            // lastX moves only when a shape was appended, so skipped children do not shift the
            // threshold.
            lastX = s.getStartX();

        }
        // Null if no child contributed a shape.
        return a;
    }

    @Override
    public Shape getDrawShape(SymbolRenderer r) {
        if (path == null)
            path = path(r);
        return path;
    }

    @Override
    public void draw(SymbolRenderer r) {
        // Draws the thin path, then the outline of the union, then each child's text. The
        // children's own draw is not called.
        Shape shape = getFillShape(r);
        Shape path = getDrawShape(r);
        r.drawThin(path, isDimmed());
        r.draw(shape, isDimmed(), getOutlineColor(fillColor));
        for (VariantSymbol e : children())
            e.drawText(r);
    }

    public double getStartX() { return subelements.get(0).getStartX(); }

    public double getCenterY() { return subelements.get(0).getCenterY(); }

    public double getEndX() {
        return subelements.get((subelements.size() - 1)).getEndX();
    }

    @Override
    public void fill(SymbolRenderer r) {
        // Each child fills with its own colour. The cluster's fillColor is used only for the
        // outline.
        for (VariantSymbol s : subelements)
            s.fill(r);
    }

    @Override
    public Shape getSpecialShape(SymbolRenderer r, ShapeTypes parameter) {
        // The requested edge type is ignored; the whole path is returned.
        return getDrawShape(r);
    }

    @Override
    public Shape getHighlightShape(SymbolRenderer r) {
        Shape fillShape = getFillShape(r);
        // Combines the union and the path, and starts from an empty path when there is no fill
        // shape.
        Path2D.Double p = (fillShape != null ? new Path2D.Double(fillShape) : new Path2D.Double());

        Shape drawShape = getDrawShape(r);
        if (drawShape != null) {
            p.append(drawShape, false);
        }
        return p;
    }

    @Override
    public Color getFillColor() {
        return subelements.get(0).getFillColor();
    }


}
