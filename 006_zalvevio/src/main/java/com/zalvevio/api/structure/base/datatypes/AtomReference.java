package com.zalvevio.api.structure.base.datatypes;

/**
 * Reference to an atom, resolved through {@link #get()}.
 *
 * @see Molecule
 */
public interface AtomReference {
    /**
     * Resolves the reference to the atom it designates.
     */
    public Atom get();
}
