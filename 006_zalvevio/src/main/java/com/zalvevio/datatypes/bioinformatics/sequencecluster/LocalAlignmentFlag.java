/*
 * Names two bit positions in a byte of per-alignment flags and reads or writes one bit at a time;
 * for example, setting REFERENCE_CONVERSION on 0 gives 2.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

enum LocalAlignmentFlag {
    READ_CONVERSION(0),
    REFERENCE_CONVERSION(1);

    private final int bit;


    LocalAlignmentFlag(int bit) {
        this.bit = bit;
    }

    boolean isSet(byte flags) {
        long flagBit = (1L << bit);
        return (flags & flagBit) != 0L;
    }

    byte changeFlag(byte flags, boolean flagValue) {
        long flagBit = (1L << bit);
        if (flagValue)
            return (byte)(flags | flagBit);
        else
            return (byte)(flags & ~flagBit);
    }

    
}
