/*
 * Checks whether the count of symbols in a byte array, taken whole or from either end, falls
 * within an inclusive range.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class ClampTools
{

    public static boolean hasGcendClamp(int min, int max, byte[] syms) {
        int gcCount = 0;
        for (int j = 0; j < syms.length; j++) {
            // Each symbol is mapped through the DNA alphabet's synonym before it is tested.
            byte b = AlphabetTools.getDnaAlphabet().getSynonym(syms[j]);
            // count the bases whose synonym is 1 or 2
            if (b == 1 || b == 2)
                gcCount++;
        }
        // Both bounds inclusive: with min 1 and max 2, a count of 3 returns false.
        if (gcCount >= min && gcCount <= max)
            return true;
        return false;
    }

    /**
     * Uses the last length symbols; length must not exceed syms.length or indexing fails.
     */
    public static boolean hasGc3endClamp(int min, int max, int length, byte[] syms) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = syms[syms.length - length + i];
        }
        return hasGcendClamp(min, max, b);
    }

    /**
     * Uses the first length symbols, under the same length limit.
     */
    public static boolean hasGc5endClamp(int min, int max, int length, byte[] syms) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = syms[i];
        }
        return hasGcendClamp(min, max, b);
    }
}
