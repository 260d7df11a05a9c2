/*
 * Joins a list of variant symbols with connector lines. Its draw shape holds one segment per gap,
 * from a child's end to the next child's start, and it has no fill shape of its own. Filling,
 * drawing and hit testing handle insertion children in a separate pass: they are painted after the
 * others so they lie on top, and they are tested before them. A highlight lays a secondary
 * highlight over the connectors and the children's highlight shapes, then repaints the group.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinkageGroupSymbol extends AbstractVariantSymbol {

    @Override
    public List<VariantSymbol> children() {
        return subelements;
    }

    /**
     * Stored as given. getStartX, getCenterY, getEndX and getFillColor need at least one element.
     */
    List<VariantSymbol> subelements;
    private Shape path;

    public LinkageGroupSymbol(List<VariantSymbol> subclusters) {
        subelements = subclusters;
    }

    private Shape path(SymbolRenderer r) {


        VariantSymbol last = null;
        Path2D.Double p = new Path2D.Double();
        for (VariantSymbol e : subelements) {
            if (last != null) {
                double prevX = last.getEndX();
                double thisX = e.getStartX();
                // A connector is drawn only when the next child starts strictly right of the
                // previous end. For example, an end at 20 and a start at 30 give the segment from
                // (20, cy) to (30, cy), while touching or overlapping children get none.
                if (thisX > prevX) {
                    p.moveTo(prevX, last.getCenterY());
                    p.lineTo(thisX, e.getCenterY());
                }
            }
            last = e;
        }
        // Empty rather than null when there are no gaps.
        return p;
    }

    @Override
    public Shape getDrawShape(SymbolRenderer r) {
        if (path == null)
            path = path(r);
        return path;
    }

    public double getStartX() { return subelements.get(0).getStartX(); }

    public double getCenterY() { return subelements.get(0).getCenterY(); }

    public double getEndX() {
        return subelements.get((subelements.size() - 1)).getEndX();
    }

    @Override
    public void fill(SymbolRenderer r) {
        // Non-insertions are filled first and insertions second, so insertions are painted over
        // them.
        for (VariantSymbol s : subelements) {
            if (s instanceof InsertionSymbol) {
                continue;
            }
            s.fill(r);
        }
        for (VariantSymbol s : subelements) {
            if (s instanceof InsertionSymbol) {
                s.fill(r);
            }
        }
    }

    @Override
    public void draw(SymbolRenderer r) {
        for (VariantSymbol s : subelements) {
            if (s instanceof InsertionSymbol) {
                continue;
            }
            s.draw(r);
        }
        for (VariantSymbol s : subelements) {
            if (s instanceof InsertionSymbol) {
                s.draw(r);
            }
        }
        // Draws the connector path last, through the base draw.
        super.draw(r);
    }

    @Override
    protected Shape shape(SymbolRenderer r) {
        // With no fill shape, getFillShape returns null on every call.
        return null;
    }

    @Override
    public Shape getSpecialShape(SymbolRenderer r, ShapeTypes parameter) {
        return getDrawShape(r);
    }

    /**
     * Reached from the object-matching highlight when the user object matches. The group is
     * repainted over the secondary highlight.
     */
    @Override
    public void highlight(SymbolRenderer r) {
        r.secondaryHighlight(getHighlightShape(r));
        paint(r);
    }

    @Override
    public Shape getHighlightShape(SymbolRenderer r) {
        // Combines the connectors with each child's non-null highlight shape.
        Shape drawShape = null;
        Path2D.Double p = new Path2D.Double();

        drawShape = getDrawShape(r);
        if (drawShape != null) {
            p.append(drawShape, false);
        }
        for (VariantSymbol s : subelements) {
            Shape ss = s.getHighlightShape(r);
            if (ss != null)
                p.append(ss, false);
        }

        return p;
    }

    @Override
    public List<Symbol> isInside(SymbolRenderer r, Rectangle2D p) {
        // Insertions are tested first, so they win over the boxes they overlap.
        for (Symbol c : children()) {
            if (!(c instanceof InsertionSymbol)) {
                continue;
            }
            List<Symbol> s = c.isInside(r, p);
            if (s != null) {
                s.add(this);
                return s;
            }
        }

        for (Symbol c : children()) {
            if (c instanceof InsertionSymbol) {
                continue;
            }
            List<Symbol> s = c.isInside(r, p);
            if (s != null) {
                s.add(this);
                return s;
            }
        }

        // self
        Shape fillShape = getFillShape(r);
        // shape returns null here, so a group with no child hit yields null.
        if (fillShape != null && fillShape.intersects(p)) {
            return new ArrayList<Symbol>(Arrays.asList(this));
        }

        return null;
    }


    /**
     * Any caller that asks a group for dimming, such as a ClusterSymbol whose first child is a
     * group, gets this exception.
     */
    @Override
    public boolean isDimmed() {
        throw new UnsupportedOperationException("Linkage groups has do dim option");
    }

    @Override
    public Color getFillColor() {
        // Taken from the first child.
        return subelements.get(0).getFillColor();
    }

}
