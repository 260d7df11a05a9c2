/*
 * An unpaired nucleotide in a multi-loop, holding its position and energy contribution. The
 * unpaired-nucleotide base class provides most of the behaviour. This class adds a prefixed
 * toString, cloning through a copy constructor, and conversion to and from a serialisable value
 * object.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopNucleotideRnaStructureElementValue;

public final class MultiLoopNucleotideRnaStructureElement extends AbstractUnpairedNucleotideRnaStructureElement {
    private static final long serialVersionUID = -3422600237067161225L;
    private static final String toStringPrefix;

    // decode the string constant
    static {
        // The prefix is computed once, here, by XORing each character with the five-entry key in
        // turn.
        final char[] chars = "".toCharArray();
        final int[] key = { 115, 102, 111, 84, 32 };
        for (int pos = 0; pos < chars.length; pos++) {
            chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
        }
        toStringPrefix = new String(chars).intern();
    }

    public MultiLoopNucleotideRnaStructureElement(final int position, final int energyContribution) {
        super(position, energyContribution);
    }

    /**
     * The copy constructor is the only path clone uses, so cloning never goes through
     * Object.clone.
     */
    private MultiLoopNucleotideRnaStructureElement(final MultiLoopNucleotideRnaStructureElement other) {
        super(other);
    }

    @Override
    public Object clone() {
        return new MultiLoopNucleotideRnaStructureElement(this);
    }

    @Override
    public String toString() {
        return MultiLoopNucleotideRnaStructureElement.toStringPrefix + super.toString() + "";
    }

    /**
     * The no-argument form leaves all state to be filled later by restoreState.
     */
    @Deprecated
    public MultiLoopNucleotideRnaStructureElement() {
    }

    @Deprecated
    public Object writeReplace() {
        // Serialisation writes a MultiLoopNucleotideRnaStructureElementValue, filled by the base
        // class, in place of this object.
        final MultiLoopNucleotideRnaStructureElementValue value = new MultiLoopNucleotideRnaStructureElementValue();
        super.writeReplace(value);
        return value;
    }

    @Deprecated
    public void restoreState(final Object o) {
        // The argument must be a MultiLoopNucleotideRnaStructureElementValue; any other type
        // throws ClassCastException.
        super.restoreState((MultiLoopNucleotideRnaStructureElementValue)o);
    }
}
