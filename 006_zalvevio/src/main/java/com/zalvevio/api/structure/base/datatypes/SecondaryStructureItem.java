package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.SecondaryStructureItemValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.Map;

/**
 * A SecondaryStructureItem has a type and is defined by the starting
 * residue and the end residue in that range.
 */
public class SecondaryStructureItem implements Replaceable {

    private static final long serialVersionUID = 1L;
    private Residue from;
    private Residue to;
    private SecondaryStructureType type;

    /**
     * The possible types of secondary structure.
     */
    public enum SecondaryStructureType {

        /**
         * H: An alpha helix.
         */
        HELIX('H', 0),

        /**
         * E: A beta sheet.
         */
        SHEET('E', 1),

        /**
         * C: A coil.
         */
        COIL('C', 2),

        /**
         * X: "Missing residues".
         */
        MISSING_RESIDUES('X', 3);

        private final char oneLetter;
        private final int index;

        /**
         * The letter and index are fixed per constant; the indices run 0 to 3 in declaration
         * order.
         */
        SecondaryStructureType(final char character, final int index) {
            oneLetter = character;
            this.index = index;
        }

        public char getLetter() {
            return oneLetter;
        }

        // The number of this type.
        public int getIndex() {
            return index;
        }
    }

    /** No-argument constructor used when restoring state. */
    public SecondaryStructureItem() {
        // NOP
    }

    /**
     * Constructor.
     * @param from The first Residue in the structure item.
     * @param to The last Residue in the structure item.
     * @param type The type of the secondary structure.
     */
    public SecondaryStructureItem(final Residue from, final Residue to,
                                  final SecondaryStructureType type) {
        // from and to are both part of the range, the first and the last residue.
        this.from = from;
        this.to = to;
        this.type = type;
    }

    /**
     * Copy constructor.
     * Preconditions: oldToNewResidues contains mapping from oldResidues in ssi to new residues in some other molecule.
     * @param ssi The source item.
     * @param oldToNewResidues Old (source) residues mapped to corresponding new residues of a target molecule.
     */
    public SecondaryStructureItem(final SecondaryStructureItem ssi, final Map<Residue, Residue> oldToNewResidues) {

        // Both ends are checked before anything is assigned, so a failed remap leaves no partly
        // copied item.
        if (oldToNewResidues.containsKey(ssi.from) && oldToNewResidues.containsKey(ssi.to)) {
            from = oldToNewResidues.get(ssi.from);
            to = oldToNewResidues.get(ssi.to);
            type = ssi.type;
        } else {
            throw new IllegalArgumentException("Could not remap residues in SecondaryStructureItem constructor.");
        }
    }


    @Override
    public String toString() {
        return "SecondaryStructureItem: " + from + " - " + to + " " + type;
    }

    public Residue getFrom() {
        return from;
    }

    public Residue getTo() {
        return to;
    }

    public SecondaryStructureType getType() {
        return type;
    }

    @Override
    public void restoreState(final Object value) throws ObjectStreamException {
        final SecondaryStructureItemValue v = (SecondaryStructureItemValue)value;
        from = (Residue)v.from;
        to = (Residue)v.to;
        // The type is stored by constant name, so renaming a SecondaryStructureType constant makes
        // older stored items fail to restore.
        type = SecondaryStructureType.valueOf(v.type);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final SecondaryStructureItemValue v = new SecondaryStructureItemValue();
        v.from = from;
        v.to = to;
        // This stores the enum name that restoreState reads back with valueOf.
        v.type = type.name();
        return v;
    }
}
