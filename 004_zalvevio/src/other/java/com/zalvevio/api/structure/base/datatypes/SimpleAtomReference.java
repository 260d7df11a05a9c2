package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.SimpleAtomReferenceValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

/**
 * An {@link AtomReference} that relies solely on the referenced object; no
 * additional state is necessary.
 */
public class SimpleAtomReference implements AtomReference, Replaceable {
    /**
     * Stays null after the no-arg constructor until restoreState sets it.
     */
    private Atom atom;

    /**
     * Constructs a reference directly to the given atom.
     */
    public SimpleAtomReference( Atom atom ) {
        this.atom = atom;
    }

    /**
     * De-serialization constructor; the atom is to be set later.
     */
    public SimpleAtomReference() {
    }

    @Override
    public Atom get() {
        return atom;
    }

    /**
     * Method invoked after deserialization.
     *
     * @param replacement The replacement object deserialized.
     */
    @Override
    public void restoreState( Object replacement ) throws ObjectStreamException {
        SimpleAtomReferenceValue replacer = (SimpleAtomReferenceValue) replacement;
        // After this, get() returns the atom held by the value object.
        atom = (Atom) replacer.atom;
    }

    /**
     * Method invoked before serialization.
     *
     * @return an object of a class that implements {@link Replaceable}
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        SimpleAtomReferenceValue replacer = new SimpleAtomReferenceValue();
        // The atom is the only state written.
        replacer.atom = atom;
        return replacer;
    }
}
