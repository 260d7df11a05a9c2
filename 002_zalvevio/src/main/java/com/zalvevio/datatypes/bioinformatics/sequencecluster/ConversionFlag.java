package com.zalvevio.datatypes.bioinformatics.sequencecluster;

/**
 * Conversion flags, each stored as a single bit of a flag byte.
 */
enum ConversionFlag {
  READ_CONVERSION(0),

  REFERENCE_CONVERSION(1), ;

  private final int bitIndex;
  
  private ConversionFlag(int bitIndex){
    this.bitIndex = bitIndex;
  }
  
  /**
   * Bit index 1 gives mask 0x02, so flags 0x03 has it set and 0x01 does not.
   */
  boolean isSet(byte flags){
    final long mask = (1L << bitIndex);
    return (flags & mask) != 0;
  }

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
