/*
 * Names seven bit positions within one flags byte and tests or rewrites a single one of them.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

/**
 * Single-bit flags of a paired-end local alignment, stored together in one byte.
 */
enum PairedEndLocalAlignmentFlag {
    
    SWAPPED(0),
    LEFT_REVERSED(1),
    RIGHT_REVERSED(2),
    LEFT_READ_CONVERSION(3),
    RIGHT_READ_CONVERSION(4),
    LEFT_REFERENCE_CONVERSION(5),
    RIGHT_REFERENCE_CONVERSION(6);
    
    private final int bit;

    private PairedEndLocalAlignmentFlag(int bit) {
        this.bit = bit;
    }

    boolean isSet(byte flags) {
        long flagBit = 1L << bit;
        return (flags & flagBit) != 0;
    }
    
    /**
     * Returns a new byte. Example: LEFT_REVERSED uses mask 2, so setting it on 5 gives 7.
     */
    byte changeFlag(byte flags, boolean flagValue) {
        long flagBit = 1L << bit;
        if(flagValue) {
            return (byte) (flags | flagBit);
        } else {
            return (byte) (flags & ~(flagBit));
        }    
    }

}
