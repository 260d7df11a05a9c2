/*
 * Base for drawable symbols: paint fills then draws, and fill, draw and highlight each hand the
 * renderer a shape that comes from getFillShape, which builds the shape once through the shape
 * hook and caches it.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.List;

public abstract class AbstractSymbol implements Symbol {

    /**
     * Cache for shape(r). It is set on the first non-null result and then reused, even if a later
     * call passes a renderer with different metrics.
     */
    private Shape shape;

    public void fill(SymbolRenderer r) {
        r.fill(getFillShape(r));
    }

    public void draw(SymbolRenderer r) {
        r.draw(getDrawShape(r));
    }

    protected Shape shape(SymbolRenderer r) {
        return null;
    }

    public Shape getFillShape(SymbolRenderer r) {
        if (shape == null) {
            shape = shape(r);
        }
        return shape;
    }

    public Shape getDrawShape(SymbolRenderer r) {
        return getFillShape(r);
    }

    public Shape getHighlightShape(SymbolRenderer r) {
        return getDrawShape(r);
    }


    public void paint(SymbolRenderer r) {
        fill(r);
        draw(r);
    }

    /**
     * No-op here; variant symbols override it to match user objects.
     */
    public void highlight(SymbolRenderer r, List<?> objects) {
    }

    protected void highlight(SymbolRenderer r) {
        r.highlight(getHighlightShape(r));
    }

    /**
     * Null means no hit.
     */
    public List<Symbol> isInside(SymbolRenderer r, Rectangle2D p) {
        return null;
    }


}
