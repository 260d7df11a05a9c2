package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.SimpleMoleculeReferenceValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

/**
 * Simple implementation of the MoleculeReference interface.
 * Instances of this class have no specific knowledge about correctly maintaining
 * references to Molecule objects. They simply reference the same Molecule object
 * forever.
 */
public class SimpleMoleculeReference implements MoleculeReference, Replaceable {

    private Molecule molecule;

    /**
     * Create a reference.
     * @param molecule The molecule this reference should point to. The molecule can not be replaced with another.
     */
    public SimpleMoleculeReference(final Molecule molecule) {
        this.molecule = molecule;
    }

    /** No-argument constructor used when restoring state. */
    public SimpleMoleculeReference() {
        // NOP
    }

    @Override
    public void setIndexFrozen(final boolean value) {
        // NOP
    }

    @Override
    public Molecule getMolecule() {
        return molecule;
    }

    @Override
    public void restoreState(final Object obj) throws ObjectStreamException {
        final SimpleMoleculeReferenceValue s = (SimpleMoleculeReferenceValue)obj;
        // The restored molecule is taken as is from the stored value.
        molecule = (Molecule)s.molecule;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final SimpleMoleculeReferenceValue s = new SimpleMoleculeReferenceValue();
        s.molecule = molecule;
        return s;
    }

    @Override
    public boolean references(final Molecule m) {
        // This is identity, not equals, so an equal but separate copy of the molecule does not
        // match.
        return molecule == m;
    }
}
