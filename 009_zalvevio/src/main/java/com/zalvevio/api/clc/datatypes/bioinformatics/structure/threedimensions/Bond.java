package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.BondValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;

/**
 *
 * This class represents a covalent bond between two atoms.
 *
 */

public class Bond extends StructureNode implements Replaceable {

    public static final int UNKNOWN_BOND = 0;
    public static final int COVALENT_BOND = 1;
    public static final int SINGLE_BOND = 2;
    public static final int DOUBLE_BOND = 3;
    public static final int TRIPLE_BOND = 4;
    public static final int QUADRUPLE_BOND = 5;
    public static final int AROMATIC_BOND = 6;
    public static final int POLYMERIC_BOND = 7;
    public static final int DELOCALIZED_DOUBLE_BOND = 8;
    public static final int PI_BOND = 9;
    public static final int BACKBONE = 10;

    private int bondtype;
    private Atom atom1;
    private Atom atom2;
    private static final String[] stringTable;

    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // the first character is decoded before the length is checked
            do {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 32;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    default:
                        mask = 84;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        stringTable = decoded;
    }

    public Bond(StructureNode newParent, Atom atom1, Atom atom2) {
        super(newParent, null, 1);
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.id = atom1.getId() + stringTable[2] + atom2.getId();
        this.nodesWithAppearance = new ArrayList();
    }

    public Bond() {
    }

    public Atom getAtom1() {
        return atom1;
    }

    public Atom getAtom2() {
        return atom2;
    }

    /**
     * Returns a text describing the bond by the ids of its atoms
     */
    public String toString() {
        return stringTable[1] + atom1.getId() + stringTable[0] + atom2.getId();
    }

    /**
     * Returns the center of the bond
     */
    public double getCenterX() {
        return (atom1.getX() + atom2.getX()) / 2.0;
    }

    /**
     * Returns the center of the bond
     */
    public double getCenterY() {
        return (atom1.getY() + atom2.getY()) / 2.0;
    }

    /**
     * Returns the center of the bond
     */
    public double getCenterZ() {
        return (atom1.getZ() + atom2.getZ()) / 2.0;
    }

    /**
     * Overwrite method from StructureNode
     * Returns the sequence position of the first atom
     */
    public int getSeqNum() {
        return atom1.getSeqNum();
    }

    /**
     * Sets the bond type
     */
    public void setBondType(int bondtype) {
        this.bondtype = bondtype;

    }

    ////////////////////////////////////////////////
    //
    // implementation of Replaceable interface
    //
    ////////////////////////////////////////////////
    /**
     * Returns an object compatible with the currently running system containing the relevant data of this object.
     */
    public Object writeReplace() throws ObjectStreamException {
        BondValue value = new BondValue();
        value.children = this.children;
        value.type = this.type;
        value.id = this.id;
        value.description = this.description;
        value.app = this.app;
        value.bondtype = this.bondtype;
        value.a1 = this.atom1;
        value.a2 = this.atom2;
        return value;
    }

    /**
     * Restores the data of this object using the given state.
     */
    public void restoreState(Object state) throws ObjectStreamException {
        BondValue value = (BondValue) state;
        this.children = value.children;
        this.type = value.type;
        this.id = value.id;
        this.description = value.description;
        this.app = (NodeAppearance) value.app;
        this.bondtype = value.bondtype;
        this.atom1 = (Atom) value.a1;
        this.atom2 = (Atom) value.a2;

        this.nodesWithAppearance = new ArrayList();
    }
    //////////////////////////////////////////////////////////

    /**
     * Overwritten method from StructureNode
     * Returns a text
     */
    public String makeText(String indentString, boolean printLargeHeaders) {
        return indentString + this.toString();
    }

    /**
     * Verify the Bond.
     *
     * @throws StructureException if the Bond is illegal
     */
    public void verify() throws StructureException {
        if (this.getType() != COVALENT_BOND) {
            throw new StructureException(stringTable[3]);
        }
        if (this.parent == null || !(this.parent instanceof NodeCollection || this.parent instanceof Subunit || this.parent instanceof AbstractLinkage)) {
            throw new StructureException(stringTable[5]);
        }
        if (this.children != null && this.children.size() > 1) {
            throw new StructureException(stringTable[7]);
        }
        if (bondtype == 0) {
            throw new StructureException(stringTable[6]);
        }
        if (atom1 == null || atom2 == null) {
            throw new StructureException(stringTable[4]);
        }
    }

    public Atom getAtomRecursive(int id) {
        return null;
    }
}
