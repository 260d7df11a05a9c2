package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.data.bioinformatics.structure.rnasecondary.NonstructuralNucleotideRnaStructureElementValue;

/**
 * An <tt>NonstructuralNucleotideRnaStructureElement</tt> is a single nucleotide that is not part of a structure.
 * 
 */
// TODO: Just clone, equality, and other field- and super class specific methods are usable. Do not use.
public final class NonstructuralNucleotideRnaStructureElement extends AbstractUnpairedNucleotideRnaStructureElement {
    private static final long serialVersionUID = -5497368464894370972L;

    /**
     * The energy contribution is always 0 because the nucleotide is not part of any structure.
     */
    public NonstructuralNucleotideRnaStructureElement(int position) {
        super(0, position);
    }

    /**
     * Copy constructor used by clone; the element has no fields of its own.
     */
    private NonstructuralNucleotideRnaStructureElement(NonstructuralNucleotideRnaStructureElement original) {
        super(original);
    }

    @Override
    public Object clone() {
        return new NonstructuralNucleotideRnaStructureElement(this);
    }

    public String toString() {
        return "Non-structural nucleotide[" + super.toString() + "]";
    }

    public NonstructuralNucleotideRnaStructureElement() {
    }

    /**
     * Serialization writes a NonstructuralNucleotideRnaStructureElementValue that holds only
     * superclass state.
     */
    public Object writeReplace() {
        NonstructuralNucleotideRnaStructureElementValue producedInstance = new NonstructuralNucleotideRnaStructureElementValue();
        super.writeReplace(producedInstance);

        return producedInstance;
    }

    /**
     * state must be a NonstructuralNucleotideRnaStructureElementValue, or the cast throws
     * ClassCastException.
     */
    public void restoreState(Object state) {
        NonstructuralNucleotideRnaStructureElementValue instance = (NonstructuralNucleotideRnaStructureElementValue) state;
        super.restoreState(instance);
    }
}
