/*
 * Contract for renderable symbols: fill, outline, highlight by matching objects, and hit testing
 * against a rectangle, where the shown implementations return null for a miss.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols;

import java.awt.geom.Rectangle2D;
import java.util.List;

public interface Symbol {
    public void fill(SymbolRenderer r);

    public void draw(SymbolRenderer r);

    public void highlight(SymbolRenderer r, List<?> objects);

    public List<Symbol> isInside(SymbolRenderer r, Rectangle2D p);

}
