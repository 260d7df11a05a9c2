/*
 * Builds a loop from a cursor placed just after a stem's opening unit, reading a unit and a child
 * stem in turn until it reaches that stem's closing unit, so the loop always holds one more unit
 * than child stems. Each child stem shares the cursor and consumes its own units and inner loop
 * before this loop reads its next unit.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A loop in a secondary structure. This loop is fully enclosed in a stem.
 * 
 * @see RnaSecondaryStructureStemElement
 * 
 */
public final class RnaSecondaryStructureLoopElement
        extends
            AbstractRnaSecondaryStructureElement
{

    private final RnaSecondaryStructureStemElement parent;

    private final List<RnaSecondaryStructureElement> children;

    private final List<RnaSecondaryStructureUnit> units;

    private final int size;

    public RnaSecondaryStructureLoopElement(
            final RnaSecondaryStructureStemElement enterExitStem,
            final RnaSecondaryStructureCursor cursor)
    {
        List<RnaSecondaryStructureElement> children =
                new ArrayList<RnaSecondaryStructureElement>();
        List<RnaSecondaryStructureUnit> units =
                new ArrayList<RnaSecondaryStructureUnit>();
        // The unit just before the loop is the enclosing stem's opening unit; meeting its match
        // ends the loop.
        RnaSecondaryStructureUnit prev = cursor.getPrev();
        int size = 0;
        // A unit is read before any end check, so the cursor must have a next unit here.
        do {
            RnaSecondaryStructureUnit unit = cursor.getNext();
            units.add(unit);
            size += unit.getSize();
            cursor.stepNext();
            // Stops before the enclosing stem's closing unit, which the stem constructor reads
            // next, or at the end of the sequence.
            if (!cursor.hasNext() || cursor.getNext() == prev.getMatch()) {
                break;
            }

            // Anything else opens a child stem, which moves the cursor past its closing unit so
            // the next pass reads the following loop unit.
            RnaSecondaryStructureStemElement childStem =
                    new RnaSecondaryStructureStemElement(this, cursor);
            children.add(childStem);
        } while (true);
        this.parent = enterExitStem;
        this.size = size;
        this.units = Collections.unmodifiableList(units);
        this.children = Collections.unmodifiableList(children);
    }

    public int getSize() {
        return size;
    }

    public RnaSecondaryStructureUnit getUnit(final int unitIndex) {
        return units.get(unitIndex);
    }

    public List<RnaSecondaryStructureUnit> getUnits() {
        return units;
    }

    public RnaSecondaryStructureElement getParent() {
        return parent;
    }

    public List<RnaSecondaryStructureElement> getChildren() {
        return children;
    }

    /**
     * Views the loop from the given neighbour: from the enclosing stem the children are as stored;
     * from a child stem, that stem's slot holds the enclosing stem instead. For children [A, B],
     * getChildren(B) gives [A, parent].
     */
    public List<RnaSecondaryStructureElement> getChildren(
            final RnaSecondaryStructureElement parent) {
        if (parent == this.parent) {
            return children;
        }
        int index = children.indexOf(parent);
        if (index < 0) {
            throw new IllegalArgumentException("Illegal parent " + parent);
        }

        List<RnaSecondaryStructureElement> result =
                new ArrayList<RnaSecondaryStructureElement>(children);
        result.set(index, this.parent);
        return Collections.unmodifiableList(result);
    }

    public void callBack(
            final RnaSecondaryStructureElementCallBackIterator callBack)
    {
        callBack.handleElement(this);
        Iterator<RnaSecondaryStructureElement> it = children.iterator();
        while (it.hasNext()) {
            it.next().callBack(callBack);
        }
    }

    public void callBack(final RnaSecondaryStructureUnitCallBackIterator callBack)
    {
        // Visits unit 0, child 0, unit 1, child 1 and so on; the last unit has no child after it.
        int n = units.size();
        for(int i=0; i<n; ++i) {
            callBack.handleUnit(this, i, units.get(i));
            if(i<children.size()) {
                children.get(i).callBack(callBack);
            }
        }
    }

    @Override
    public String toString() {
        return "Loop(" + getSize() + ")" + children;
    }

}
