package com.zalvevio.rna.editors.rnasecondary.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A stem element in an RNA Secondary structure.
 * 
 */
public final class RnaSecondaryStructureStemElement
        extends
            AbstractRnaSecondaryStructureElement
{

    /**
     * The non-null parent element
     */
    private final RnaSecondaryStructureElement parent;

    /**
     * The middle loop, built in the constructor and never null.
     */
    private final RnaSecondaryStructureLoopElement child;

    /**
     * List of units of this stem. This list contains exactly the opening
     * and closing units.
     */
    private final List<RnaSecondaryStructureUnit> units;

    /**
     * The size of the opening unit.
     */
    private final int size;

    public RnaSecondaryStructureStemElement(
            final RnaSecondaryStructureElement enterExitElement,
            final RnaSecondaryStructureCursor cursor)
    {
        List<RnaSecondaryStructureUnit> units =
                new ArrayList<RnaSecondaryStructureUnit>(2);
        RnaSecondaryStructureUnit openingUnit = cursor.getNext();
        units.add(openingUnit);
        // Only the opening unit's size is counted.
        size = cursor.getNext().getSize();
        // Set before the loop is built, since the loop receives this stem.
        parent = enterExitElement;
        cursor.stepNext();
        // The loop consumes units up to this stem's closing unit, leaving the cursor just before
        // it.
        child = new RnaSecondaryStructureLoopElement(this, cursor);
        units.add(cursor.getNext());
        cursor.stepNext();
        this.units = Collections.unmodifiableList(units);
    }

    /**
     * Get the signal size of this stem element. 
     * 
     * @return the signal size
     * 
     */
    public int getSize() {
        return size;
    }

    /**
     * Get the immutable list of units in this stem element. The list is
     * exactly two units, representing the opening and closing wing of the
     * stem.
     * 
     * @return the list of units
     * 
     */
    public List<RnaSecondaryStructureUnit> getUnits() {
        return units;
    }

    /**
     * Get the opening unit of this stem.
     * 
     * @return the opening ("left") unit of the stem
     * 
     */
    public RnaSecondaryStructureUnit getOpeningUnit() {
        return units.get(0);
    }

    /**
     * Get the closing unit of this stem.
     * 
     * @return the closing ("right") unit of the stem
     * 
     */
    public RnaSecondaryStructureUnit getClosingUnit() {
        return units.get(1);
    }

    /**
     * Get the position in the opposite unit of the stem that matches the
     * given sequence offset in the unit at <b>unitIndex</b>.
     */
    public int getMatchPosition(final int unitIndex,
            final int sequenceIndex)
    {
        // unitIndex must be 0 or 1, and 1 - unitIndex picks the other unit. For example, if the
        // opposite unit ends at 20, offset 3 maps to 17.
        return units.get(1 - unitIndex).getSequencePositionEnd() -
                sequenceIndex;
    }

    /**
     * Get the middle loop of this stem.
     * 
     * @return the middle loop
     * 
     */
    public RnaSecondaryStructureLoopElement getMiddleLoop() {
        return child;
    }

    public RnaSecondaryStructureElement getParent() {
        return parent;
    }

    public RnaSecondaryStructureElement getOpposite(
            final RnaSecondaryStructureElement element)
    {
        // Returns the neighbour on the other side of the stem from element, which must be the
        // parent or the middle loop.
        return getChildren(element).get(0);
    }

    public List<RnaSecondaryStructureElement> getChildren() {
        return Collections
                .singletonList((RnaSecondaryStructureElement) child);
    }

    public List<RnaSecondaryStructureElement> getChildren(
            final RnaSecondaryStructureElement parent) {
        if (parent == this.parent) {
            return Collections
                    .singletonList((RnaSecondaryStructureElement) child);
        }
        else if (parent == child) {
            // Entered from the middle loop, the only element ahead is the stem's parent.
            return Collections
                    .singletonList((RnaSecondaryStructureElement) this.parent);
        }
        throw new IllegalArgumentException("Illegal parent " + parent);
    }

    public void callBack(
            final RnaSecondaryStructureElementCallBackIterator callBack)
    {
        callBack.handleElement(this);
        child.callBack(callBack);
    }

    public void callBack(final RnaSecondaryStructureUnitCallBackIterator callBack)
    {
        // Units are reported in sequence order, with the loop's units between opening and closing.
        callBack.handleUnit(this, 0, getOpeningUnit());
        child.callBack(callBack);
        callBack.handleUnit(this, 1, getClosingUnit());
    }

    @Override
    public String toString() {
        return "Stem(" + getSize() + ")[" + child + "]";
    }

}
