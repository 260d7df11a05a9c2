/*
 * Maps a Sequence back to the AssemblySequenceCluster that contains it, by reading the sequence's
 * container object and rejecting sequences held by anything else.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

final class AssemblySequenceCluster$2 implements Mapper<Sequence, AssemblySequenceCluster> {

  public AssemblySequenceCluster getMappingOf( Sequence sequence )
  {
    // The type check comes first so the cast below cannot fail. A null container also fails
    // instanceof and is rejected here.
    if ( !( sequence.getContainerObject() instanceof AssemblySequenceCluster ) ) {
      throw new IllegalArgumentException( strings[ 1 ] + sequence + strings[ 0 ] );
    }
    return (AssemblySequenceCluster) sequence.getContainerObject();
  }
  
  // XOR-obfuscated string constants
  private static final String[] strings = { decode( "" ), decode( "" ) };

  /**
   * Each character is XORed with one of five keys, chosen by its index modulo 5, and the result is
   * interned.
   */
  private static String decode( String encoded )
  {
    char[] chars = encoded.toCharArray();
    for ( int i = 0; i < chars.length; i++ ) {
      int key;
      switch ( i % 5 ) {
        case 0 : key = 68; break;
        case 1 : key = 122; break;
        case 2 : key = 13; break;
        case 3 : key = 121; break;
        default: key = 31; break;
      }
      chars[ i ] = (char) ( chars[ i ] ^ key );
    }
    return new String( chars ).intern();
  }
}
