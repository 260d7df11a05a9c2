package com.zalvevio.rna.editors.rnasecondary.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A link element. Such a link will always have two units, representing the
 * opening and closing brackets, and wraps a stem element as the only child.
 * This child, known as the main stem, is considered mandatory. This is unique
 * among all other elements in the secondary structure; means a link element
 * has <i>exactly one</i> child and no other elements. The link element is the
 * root element of every secondary structure model.
 * 
 */
public final class RnaSecondaryStructureLinkElement
        extends
            AbstractRnaSecondaryStructureElement
{

    /**
     * Immutable list of units. This list has always two elements: Opening and
     * closing units.
     */
    private final List<RnaSecondaryStructureUnit> units;

    /**
     * Reference to the main stem element. This will never change for this
     * element.
     */
    private final RnaSecondaryStructureStemElement mainStem;

    /**
     * The total size of the opening and closing units.
     */
    private final int size;

    /**
     * Create a new link element by traveling a given secondary structure
     * cursor. The cursor must be placed before an opening unit, and it will
     * be stepped to the position after the closing unit.
     * 
     */
    public RnaSecondaryStructureLinkElement(
            final RnaSecondaryStructureCursor cursor) {
        // The cursor must sit before the opening unit. Two units are always stored.
        List<RnaSecondaryStructureUnit> units =
                new ArrayList<RnaSecondaryStructureUnit>(2);
        RnaSecondaryStructureUnit openingUnit = cursor.getNext();
        units.add(openingUnit);
        // Size adds the opening and closing unit sizes, unlike a stem, which counts only its
        // opening unit.
        int size = cursor.getNext().getSize();
        cursor.stepNext();
        // The stem consumes the cursor through its own closing unit, so this must come before the
        // link's closing unit is read.
        mainStem = new RnaSecondaryStructureStemElement(this, cursor);
        // The cursor now sits before the link's closing unit.
        units.add(cursor.getNext());
        size += cursor.getNext().getSize();
        cursor.stepNext();
        this.units = Collections.unmodifiableList(units);
        this.size = size;
    }

    /**
     * Get the total signal size of the link.
     * 
     * @return the size
     * 
     */
    public int getSize() {
        return size;
    }

    /**
     * Get the immutable list of units of this link.
     * 
     * @return the units
     * 
     */
    public List<RnaSecondaryStructureUnit> getUnits() {
        return units;
    }

    /**
     * Get the opening unit of this link element.
     * 
     * @return the opening unit
     * 
     */
    public RnaSecondaryStructureUnit getOpeningUnit() {
        return units.get(0);
    }

    /**
     * Get the closing unit of this link element.
     * 
     * @return the closing unit
     * 
     */
    public RnaSecondaryStructureUnit getClosingUnit() {
        return units.get(1);
    }

    /**
     * Get the main stem of this link element.
     * 
     * @return the main stem
     * 
     */
    public RnaSecondaryStructureStemElement getMainStem() {
        return mainStem;
    }

    /**
     * Always {@code null } for link elements.
     * 
     * @return {@code null}
     * 
     */
    public RnaSecondaryStructureElement getParent() {
        // The link is the root, so getIndexOfChild returns -1 for it.
        return null;
    }

    /**
     * Get immutable list containing the main stem as the only element.
     * 
     * @return list containing the main stem
     * 
     */
    public List<RnaSecondaryStructureElement> getChildren() {
        return Collections
                .singletonList((RnaSecondaryStructureElement) mainStem);
    }

    public void callBack(
            final RnaSecondaryStructureElementCallBackIterator callBack)
    {
        // Pre-order: the link is reported before anything below it.
        callBack.handleElement(this);
        mainStem.callBack(callBack);
    }

    public void callBack(final RnaSecondaryStructureUnitCallBackIterator callBack)
    {
        // Units are reported in sequence order: opening (index 0), everything in the main stem,
        // then closing (index 1).
        callBack.handleUnit(this, 0, getOpeningUnit());
        mainStem.callBack(callBack);
        callBack.handleUnit(this, 1, getClosingUnit());
    }

    /**
     * Get immutable list containing the main stem, if <b>parent</b>
     * is <code>null</code>, or an empty list if <b>parent</b> is the
     * main stem itself.
     * 
     * @return list containing the main stem
     * 
     */
    @Override
    public List<RnaSecondaryStructureElement> getChildren(
            final RnaSecondaryStructureElement parent) {
        // A null entry parent is what the subtree iterator passes for the root, whose getParent()
        // is null.
        if (parent == null) {
            return Collections
                    .singletonList((RnaSecondaryStructureElement) mainStem);
        }
        else if (parent == mainStem) {
            // Entered from the main stem, nothing lies beyond the link.
            return Collections.emptyList();
        }
        else {
            throw new IllegalArgumentException("Illegal parent " + parent);
        }
    }

    @Override
    public String toString() {
        return "Link(" + getSize() + ")[" + mainStem + "]";
    }

}
