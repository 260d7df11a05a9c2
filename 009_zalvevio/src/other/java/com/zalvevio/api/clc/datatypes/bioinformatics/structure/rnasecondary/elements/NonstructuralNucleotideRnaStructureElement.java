/*
 * An unpaired nucleotide that is not part of any structure, carrying only an energy contribution.
 * Like the other unpaired elements, it relies on its base class and adds a prefixed toString,
 * cloning through a copy constructor, and conversion to and from a serialisable value object.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.data.bioinformatics.structure.rnasecondary.NonstructuralNucleotideRnaStructureElementValue;

public final class NonstructuralNucleotideRnaStructureElement extends AbstractUnpairedNucleotideRnaStructureElement {
    private static final long serialVersionUID = -5497368464894370972L;
    private static final String toStringPrefix;

    // decode the string constant
    static {
        final char[] chars = "".toCharArray();
        final int[] key = { 41, 104, 97, 48, 15 };
        for (int pos = 0; pos < chars.length; pos++) {
            chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
        }
        toStringPrefix = new String(chars).intern();
    }

    public NonstructuralNucleotideRnaStructureElement(final int energyContribution) {
        // The position passed to the base class is always 0, so only the energy contribution
        // differs between instances.
        super(0, energyContribution);
    }

    /**
     * clone builds its copy only through this constructor.
     */
    private NonstructuralNucleotideRnaStructureElement(final NonstructuralNucleotideRnaStructureElement other) {
        super(other);
    }

    @Override
    public Object clone() {
        return new NonstructuralNucleotideRnaStructureElement(this);
    }

    @Override
    public String toString() {
        return NonstructuralNucleotideRnaStructureElement.toStringPrefix + super.toString() + "";
    }

    @Deprecated
    public NonstructuralNucleotideRnaStructureElement() {
    }

    @Deprecated
    public Object writeReplace() {
        // Serialisation writes a NonstructuralNucleotideRnaStructureElementValue, filled by the
        // base class, in place of this object.
        final NonstructuralNucleotideRnaStructureElementValue value = new NonstructuralNucleotideRnaStructureElementValue();
        super.writeReplace(value);
        return value;
    }

    @Deprecated
    public void restoreState(final Object o) {
        // A value of any other type than NonstructuralNucleotideRnaStructureElementValue throws
        // ClassCastException.
        super.restoreState((NonstructuralNucleotideRnaStructureElementValue)o);
    }
}
