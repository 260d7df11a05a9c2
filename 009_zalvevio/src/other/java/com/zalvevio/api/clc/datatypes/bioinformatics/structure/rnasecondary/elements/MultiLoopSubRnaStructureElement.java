/*
 * A sub-structure element for a multi-loop, built from the base pair that closes it together with
 * two fixed labels passed on to the SubRnaStructureElement constructor.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

public final class MultiLoopSubRnaStructureElement extends SubRnaStructureElement {
    private static final String[] STRINGS;

    // decode the string constants
    static {
        final String[] encoded = { "", "" };
        final int[] key = { 113, 37, 108, 54, 12 };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    public MultiLoopSubRnaStructureElement(final BasePairRnaStructureElement parent) {
        // STRINGS is filled by the static block, which runs before any constructor, so both labels
        // are ready here.
        super(parent, STRINGS[0], STRINGS[1]);
    }
}
