package com.zalvevio.datatypes.bioinformatics.sequencecluster;

/**
 * Flags describing a pair of matches, each stored as a single bit of a flag byte.
 */
enum OrientationFlag {

  SWAPPED(0),

  LEFT_REVERSED(1),

  RIGHT_REVERSED(2),

  LEFT_READ_CONVERSION(3),

  RIGHT_READ_CONVERSION(4),
  
  LEFT_REFERENCE_CONVERSION(5),

  /**
   * Bit indexes 0 to 6 all fit in one byte, and bit 7 stays unused.
   */
  RIGHT_REFERENCE_CONVERSION(6), ;

  private final int bitIndex;

  private OrientationFlag(int bitIndex){
    this.bitIndex = bitIndex;
  }

  boolean isSet(byte flags){
    final long mask = (1L << bitIndex);
    return (flags & mask) != 0;
  }

  /**
   * Returns the changed byte. For example, setting RIGHT_REVERSED on 0x01 gives 0x05.
   */
  byte withFlag(byte flags, boolean set){
    final long mask = (1L << bitIndex);
    if(set){
      flags = (byte) (flags | mask);
    } else {
      flags = (byte) (flags & ~mask);
    }
    return flags;
  }

}
