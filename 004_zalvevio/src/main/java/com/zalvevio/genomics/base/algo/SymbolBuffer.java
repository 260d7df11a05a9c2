/*
 * Fixed-capacity byte buffer that builds a sequence from both ends, used to assemble merged
 * symbols and qualities during traceback. Capacity never grows, so the caller must size it for the
 * final length; writing past it makes System.arraycopy or the array store throw.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class SymbolBuffer {

  public SymbolBuffer(int size) {
    data = new byte[size];
  }

  public byte[] toArray() {
    // A full buffer returns its internal array itself; otherwise the result is a copy trimmed to
    // length.
    if (length == data.length) {
      return data;
    }
    byte[] copy = new byte[length];
    System.arraycopy(data, 0, copy, 0, length);
    return copy;
  }

  public void append( byte[] array) {
    System.arraycopy( array, 0, data, length, array.length );
    length += array.length;
  }

  public void append( byte[] array, int start, int end ) {
    int _length = end-start;
    System.arraycopy( array, start, data, length, _length );
    length += _length;
  }

  public void append( byte b1 ) {
    data[length++] = b1;
  }

  public void prepend( byte b1 ) {
    // Each prepend shifts all current content one place right, so building n symbols this way
    // costs on the order of n squared byte moves.
    System.arraycopy( data, 0, data, 1, length);
    length += 1;
    data[0] = b1;
  }

  public void prepend( final byte[] array, final int start, final int end ) {
    final int _length = end-start;
    // Existing content moves right first, then array[start, end) fills the space freed at the
    // front.
    System.arraycopy( data, 0, data, _length, length);
    System.arraycopy(array,start,data,0, _length  );
    length += _length;
  }
  /**
   * Insert the symbols of array before the current symbols in the buffer
   * @param array the symbols to insert
   */
  public void prepend( final byte[] array ) {
    System.arraycopy( data, 0, data, array.length, length);
    System.arraycopy(array,0,data,0, array.length  );
    length += array.length;
  }

  public String toDnaString() {
    return AlphabetTools.convertToString(toArray(), AlphabetTools.getDnaAlphabet());
  }



  private int length;
  private final byte[] data;
}
