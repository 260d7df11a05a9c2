package com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 *
 *  Provides the shapes and text rendering of the variant symbols.
 */

public interface VariantSymbol extends Symbol {    
    
    /**
     * Returns a shape for filling.
     * @see SymbolRenderer#fill(java.awt.Shape)
     */
    public Shape getFillShape(SymbolRenderer renderer);
    /**
     * Starting point in the x direction.
     */
    public double getStartX();
    /**
     * End point in the x direction.
     */
    public double getEndX();
    /**
     * Center of the y
     */
    public double getCenterY();
    /**
     * Possibly returns a shape for rendering in a special way. (for instance an insertion line/arrow).
     */
    public Shape getSpecialShape(SymbolRenderer renderer, ShapeTypes shapeType);
    
    /**
     * Returns a shape for drawing.
     * @see SymbolRenderer#draw(java.awt.Shape) 
     */
    public Shape getDrawShape(SymbolRenderer renderer);    
    
    /**
     * Returns a shape for highlighting.
     * @see SymbolRenderer#highlight(java.awt.Shape)
     */
    public Shape getHighlightShape(SymbolRenderer renderer);
    
    /**
     * Callers can pass this as the dimmed flag of SymbolRenderer.draw and drawThin, which then use
     * a paler color.
     */
    public boolean isDimmed();
    
    public void drawText(SymbolRenderer renderer);
    /**
     * The height of fitInto limits the font size, as in SymbolRenderer.drawText.
     */
    public void drawText(SymbolRenderer renderer, Rectangle2D fitInto);
    
    public Object getUserObject();
    public void setUserObject(Object userObject);
    public Color getFillColor();
}
