/*
 * Represents one Sankey element identified by a stack combination plus an element combination.
 * Caption, colour key and cross-stack equivalence all come from the element combination alone. As
 * a result, elements with the same values in different stacks share a caption and a colour, and
 * are treated as equivalent. Equality and hashing use both combinations, so those same elements
 * stay distinct objects.
 */
package com.zalvevio.api.clc.graphics.sankey.stackpergroupvalue;

import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalenceDefinition;
import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalentElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;

import java.util.Objects;

public class StackPerGroupValueSankeyPlotElement implements SankeyPlotElement, CrossStackEquivalentElement {

    private final StackGroupValueCombination stackGroupValueCombination;
    private final ElementGroupValueCombination elementGroupValueCombination;

    public StackPerGroupValueSankeyPlotElement(StackGroupValueCombination stackGroupValueCombination, ElementGroupValueCombination elementGroupValueCombination) {
        this.stackGroupValueCombination = stackGroupValueCombination;
        this.elementGroupValueCombination = elementGroupValueCombination;
    }

    /**
     * The stack combination is not part of the caption, so elements in different stacks with equal
     * element values show the same text.
     */
    public String getGroupValueCaption() {
        return elementGroupValueCombination.getCaption();
    }

    public ElementGroupValueCombination getElementGroupValueCombination() {
        return elementGroupValueCombination;
    }

    @Override
    public String getCaption() {
        return getGroupValueCaption();
    }

    /**
     * Returns the element combination itself. That is what lets the accessor and ordering helpers
     * match this element with its counterparts in other stacks.
     */
    @Override
    public CrossStackEquivalenceDefinition getEquivalenceDefinition() {
        return elementGroupValueCombination;
    }

    /**
     * Colouring keys on the caption text, so two element combinations that join to the same
     * caption share a colour even when their value lists differ.
     */
    @Override
    public String getKeyForColoring() {
        return getGroupValueCaption();
    }

    @Override
    public int hashCode() {
        // Uses both combinations, consistent with `equals`.
        return Objects.hash(stackGroupValueCombination, elementGroupValueCombination);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StackPerGroupValueSankeyPlotElement that) {
            return this.stackGroupValueCombination.equals(that.stackGroupValueCombination)
                    && this.elementGroupValueCombination.equals(that.elementGroupValueCombination);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return getCaption();
    }
}
