package com.zalvevio.baseimplementation;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Comparator;

/**
 * Compares variants according to their alternative symbols, symbol by symbol
 * in order. If the first runs past the end of the second, it is greater;
 * otherwise, once no differing symbol is found, it is smaller.
 *
 */
class AlternativeSymbolComparator implements Comparator<Variant> {

    @Override
    public int compare(Variant first, Variant second) {
        byte[] a1 = first.getSequenceAlteration().getAlternativeSymbols();
        byte[] a2 = second.getSequenceAlteration().getAlternativeSymbols();

        int len = a2.length;
        int i =0;
        // compare symbol by symbol
        while (i < a1.length) {
            byte m1 = a1[i];
            // The first is longer than the second and agrees on every shared position. For
            // example, ACG against AC gives 1.
            if (i >= len) {
                return 1;
            }
            byte m2 = a2[i];
            if (m1 != m2) {
                // Bytes compare as signed values.
                return (m1 > m2 ? 1 : -1);
            }
            i++;
        }
        return -1;
    }

}
