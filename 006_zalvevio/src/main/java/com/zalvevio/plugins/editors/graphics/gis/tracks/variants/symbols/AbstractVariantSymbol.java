/*
 * Adds a user object, a child list that is empty by default, and hit testing and highlighting that
 * recurse into the children. isInside returns the chain from the innermost hit symbol up to this
 * one. drawText fits text into the bounds of boxShape, which calls the uncached shape hook.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols;

import com.zalvevio.api.base.tools.ColorTools;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AbstractVariantSymbol extends AbstractSymbol implements VariantSymbol {

    private Object userObject;

    /**
     * Highlights this symbol only when its user object is among objects. It then recurses into
     * every child, whether or not this symbol matched.
     */
    @Override
    public void highlight(SymbolRenderer r, List<?> objects) {
        if (getUserObject() != null) {
            if (objects.contains(getUserObject())) {
                highlight(r);
            }
        }
        for (Symbol s : children()) {
            s.highlight(r, objects);
        }
    }

    public Color getOutlineColor(Color fillColor) {
        return ColorTools.getOutlineColor(fillColor);
    }


    /**
     * Children are tested first, in list order. The first hit returns that child's list with this
     * symbol appended, so the list runs from innermost to outermost. This symbol's own fill shape
     * is tested only when no child hits, and null means a miss.
     */
    public List<Symbol> isInside(SymbolRenderer r, Rectangle2D p) {
        for (Symbol c : children()) {
            List<Symbol> s = c.isInside(r, p);
            if (s != null) {
                s.add(this);
                return s;
            }
        }

        Shape fillShape = getFillShape(r);
        if (fillShape != null && fillShape.intersects(p)) {
            // Copied into an ArrayList because the Arrays.asList view is fixed-size, and every
            // enclosing symbol appends itself to it.
            return new ArrayList<Symbol>(Arrays.asList(this));
        }
        return null;
    }

    public List<? extends Symbol> children() {
        return Collections.emptyList();
    }

    @Override
    public Object getUserObject() {
        return userObject;
    }

    @Override
    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    @Override
    public abstract boolean isDimmed();

    public void drawText(SymbolRenderer r) {
        drawText(r, boxShape(r).getBounds2D());
    }

    /**
     * Calls shape(r) directly, so the getFillShape cache is bypassed.
     */
    public Shape boxShape(SymbolRenderer r) {
        return shape(r);
    }

    public void drawText(SymbolRenderer r, Rectangle2D fitInto) {
    }

}
