package com.zalvevio.api.base.math.misc;

import java.util.Arrays;

/**
 * Class for using byte arrays as keys in collections.
 * <p>
 * This class defines an ordering compatible with its {@code equals()}
 * method, as follows:
 * <ul>
 * <li>
 * Arrays are compared elementwise.
 * <li>
 * If one array is a prefix of the other, the shorter array
 * compares less than the longer one.
 * </ul>
 * <p>
 * This object is not a value object, i.e. the byte array is not copied
 * and may be modified after the {@code ByteArrayKey} object is constructed.
 */
public class ByteArrayKey implements Comparable<ByteArrayKey> {
  private final byte[] data;
  
  public ByteArrayKey(final byte[] B) {
    // Rejecting null here means equals, hashCode and compareTo never see null data.
    if(B==null) {
      throw new NullPointerException();
    }
    data=B;
  }
  
  @Override
  public boolean equals(final Object O) {
    return (O instanceof ByteArrayKey) && Arrays.equals(data,((ByteArrayKey)O).data);
  }
  
  @Override
  public int hashCode() {
    return Arrays.hashCode(data);
  }
  
  @Override
  public int compareTo(final ByteArrayKey BAK) {
    final byte[] bk=BAK.data;
    
    // Bytes compare as signed values, so {-1} orders before {0}.
    for(int i=0; i<data.length; i++) {
      // All shared bytes match and the other array is shorter, so it is a prefix of this one.
      if(i==bk.length) {
        return 1;
      }
      
      if(data[i] < bk[i]) {
        return -1;
      }
      
      if(bk[i] < data[i]) {
        return 1;
      }
    }
    
    // No byte differed, so equal lengths mean equal arrays; otherwise this array is the shorter
    // prefix, e.g. {1,2} orders before {1,2,3}.
    return data.length==bk.length?0:-1;
  }
  
  /**
   * Accessor method for the data field of this
   * {@code ByteArrayKey} object.
   * <p>
   * While this method returns a reference to the inner byte array,
   * if this byte array is modified, a correct implementation of
   * this {@code ByteArrayKey} object as key in a hashmap or tree map
   * should always be removed and added again, after the array was
   * modified.
   * 
   * @return a reference to the byte array of this object
   */
  public byte[] getByteArray() {
    return data;
  }

  @Override
  public String toString() {
    return Arrays.toString(data);
  }
}
