/*
 * Rewrites a mutable structure in place by inserting virtual units and matches, then returns that
 * same object. The outer link units come first, then the main stem just inside them, then fixes
 * that insert single units at cursors found by scanning from the start.
 */
package com.zalvevio.rna.editors.rnasecondary.model;

final class RnaSecondaryStructureRegularizer
{

    public static RnaSecondaryStructure regularize(
            final MutableRnaSecondaryStructure structure) {
        // ensureMainStem steps one unit in from each end, so it relies on ensureLinks running
        // first.
        ensureLinks(structure);
        ensureMainStem(structure);
        ensureMiddleLoops(structure);
        turnBulgesIntoLoops(structure);
        separateStems(structure);
        return structure;
    }

    static void ensureLinks(final MutableRnaSecondaryStructure structure) {
        boolean insertAtStart = false;
        boolean insertAtEnd = false;

        RnaSecondaryStructureCursor start =
                structure.getCursorBeforeStart();
        RnaSecondaryStructureCursor end =
                structure.getCursorAfterEnd();

        // Quick check...
        if (!start.hasNext() || start.getNext().isOpeningMatch()) {
            // An empty structure, or one starting with an opening match, gets a unit before it.
            insertAtStart = true;
        }
        // The end also gets one if the structure is empty, holds a single unit, or ends with a
        // closing match.
        if (!end.hasPrev() || end.getPrev() == start.getNext() || end
                .getPrev().isClosingMatch()) {
            insertAtEnd = true;
        }

        // If only one side was flagged, the first opening and last closing units are found; when
        // they are not each other's match, units go at both ends.
        if (!insertAtStart || !insertAtEnd) {
            // Is the structure valid? Find the first opening unit
            RnaSecondaryStructureCursor afterStart = start.getClone();
            while (afterStart.hasNext() &&
                    !afterStart.getNext().isOpeningMatch()) {
                afterStart.moveToAfter(afterStart.getNext());
            }

            // Find the last closing unit
            RnaSecondaryStructureCursor beforeEnd = end.getClone();
            while (beforeEnd.hasPrev() &&
                    !beforeEnd.getPrev().isClosingMatch()) {
                beforeEnd.moveToBefore(beforeEnd.getPrev());
            }

            if (afterStart.hasNext() &&
                    afterStart.getNext().getMatch() != beforeEnd.getPrev()) {
                insertAtStart = true;
                insertAtEnd = true;
            }
        }

        if (insertAtStart) {
            structure.insertVirtualUnit(start);
        }

        if (insertAtEnd) {
            structure.insertVirtualUnit(end);
        }
    }

    static void ensureMainStem(final MutableRnaSecondaryStructure structure) {
        RnaSecondaryStructureCursor start = structure.getCursorBeforeStart();
        start.stepNext();
        RnaSecondaryStructureCursor end = structure.getCursorAfterEnd();
        end.stepPrev();

        // The units one in from each end must be a pair to form the main stem; otherwise a virtual
        // match is inserted inside them.
        if (start.getNext().getMatch() != end.getPrev()) {
            structure.insertVirtualMatchInside(start, end);
        }
    }

    static void ensureMiddleLoops(final MutableRnaSecondaryStructure structure) {
        RnaSecondaryStructureCursor cursor =
                structure.getCursorBeforeStart();
        while (cursor.hasNext()) {
            if (cursor.hasPrev() && cursor.hasNext() &&
                    cursor.getPrev().getMatch() == cursor.getNext()) {
                // A pair with nothing between them gets a unit there, since the loop constructor
                // reads a unit before checking for the closing match.
                structure.insertVirtualUnit(cursor);
            }
            cursor.stepNext();
        }
    }

    static void turnBulgesIntoLoops(
            final MutableRnaSecondaryStructure structure)
    {
        RnaSecondaryStructureCursor cursor =
                structure.getCursorBeforeStart();
        while (cursor.hasNext()) {
            if (cursor.getNext().isOpeningMatch()) {
                // Examine if we have a bulge
                RnaSecondaryStructureCursor left = cursor.getClone();
                left.stepNext();

                RnaSecondaryStructureCursor right = cursor.getClone();
                right.moveToBefore(cursor.getNext().getMatch());

                // If only the left inner unit is unpaired, a unit goes at right; the next check
                // mirrors this.
                if (left.getNext().getMatch() == null &&
                        right.getPrev().getMatch() != null) {
                    // Left bulge between a match and a mismatch
                    structure.insertVirtualUnit(right);
                }

                if (left.getNext().getMatch() != null &&
                        right.getPrev().getMatch() == null) {
                    // Right bulge between a match and a mismatch
                    structure.insertVirtualUnit(left);
                }

                if (left.getNext().getMatch() != null &&
                        left.getNext().getMatch() != right.getPrev()) {
                    // Inner paired unit does not continue this stem; insert
                    // units on both sides.
                    structure.insertVirtualUnit(left);
                    structure.insertVirtualUnit(right);
                }
            }
            cursor.stepNext();
        }
    }

    static void separateStems(final MutableRnaSecondaryStructure structure) {
        RnaSecondaryStructureCursor cursor =
                structure.getCursorBeforeStart();
        while (cursor.hasNext()) {
            // A closing match followed directly by an opening match marks neighbouring stems; a
            // unit between them gives the loop a unit after the first stem.
            if (cursor.hasPrev() && cursor.getPrev().isClosingMatch() &&
                    cursor.hasNext() && cursor.getNext().isOpeningMatch()) {
                structure.insertVirtualUnit(cursor);
            }
            cursor.stepNext();
        }
    }

}
