package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.SimpleAtomReferenceValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

/**
 * Simple implementation of the AtomReference interface.
 * Instances of this class have no specific knowledge about correctly maintaining
 * references to Molecule objects. They simply reference the same Atom object
 * forever.
 */
public class SimpleAtomReference implements AtomReference, Replaceable {

    private Atom atom;

    /**
     * Create a reference.
     * @param atom The atom this reference should point to. The atom can not be replaced with another.
     */
    public SimpleAtomReference(final Atom atom) {
        // The atom is never reassigned except by restoreState, so get always returns this same
        // object.
        this.atom = atom;
    }

    /** No-argument constructor used when restoring state. */
    public SimpleAtomReference() {
        // NOP
    }

    @Override
    public Atom get() {
        return atom;
    }

    @Override
    public void restoreState(final Object obj) throws ObjectStreamException {
        final SimpleAtomReferenceValue s = (SimpleAtomReferenceValue)obj;
        // The restored atom is whatever object the stored value holds; no lookup in a molecule
        // takes place.
        atom = (Atom)s.atom;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final SimpleAtomReferenceValue s = new SimpleAtomReferenceValue();
        s.atom = atom;
        return s;
    }

}
