/*
 * Presents a list of int-indexed byte sub-arrays as one byte array addressed by long indices;
 * index i lives in sub-array i / subArrayLength at offset i % subArrayLength. A provider-backed
 * array starts with one sub-array and grows on demand as sessions write further out. An array
 * built over an existing list has no provider and a fixed length. All access goes through
 * sessions, each keeping one sub-array session open for the range it last touched, and writes
 * raise the shared length to the highest index written plus one.
 */
package com.zalvevio.datatypes;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Non-thread-safe 'Long' array of bytes.
 * Tries to mirror {@link IoArray.Byte} with the IoArray replaced by a LongIoByteArray.
 */
final class LongIoByteArray {

  interface SubArrayProvider {
    IoArray.Byte createSubArray(int length);
  }

  interface Session {
    byte get(long index);
    Session set(long index, byte value);
    long length();
    long maxLength();
    void close();
    Session arrayCopy(long srcOffset, byte[] dst, int dstOffset, int count);
    Session arrayCopy(byte[] src, int srcOffset, long dstOffest, int count);
  }

  /**
   * 2^30 bytes, the default sub-array length.
   */
  private static final int GIGA = 1024 * 1024 * 1024;
  private final int subArrayLength;
  private final List<IoArray.Byte> subArrays;
  private long length;
  private final long maxLength;
  private final SubArrayProvider provider;

  LongIoByteArray(SubArrayProvider provider) { this(GIGA, provider); }

  LongIoByteArray(int subArrayLength, SubArrayProvider provider) {
    Null.check(provider);
    this.subArrayLength = subArrayLength;
    this.subArrays = new ArrayList<IoArray.Byte>();
    this.length = 0;
    this.provider = provider;
    // The first sub-array is created up front, so a new session always has one to open.
    subArrays.add(provider.createSubArray(subArrayLength));
    // The sub-array index is an int, which bounds the number of sub-arrays; with the default 2^30
    // length this allows about 2^61 bytes.
    maxLength = ((long) Integer.MAX_VALUE) * subArrayLength;
  }

  /**
   * Creates an array over existing sub-arrays. It has no provider and
   * cannot grow beyond the combined length of the given sub-arrays.
   */
  LongIoByteArray(List<IoArray.Byte> subArrays) {
    this.subArrays = subArrays;
    subArrayLength = subArrays.get(0).length();
    int n = subArrays.size();
    // The list must not be empty, and every sub-array but the last must have the first one's
    // length; for example, sub-arrays of 1024, 1024 and 300 bytes give a length of 2348.
    this.length = (long) (n - 1) * subArrayLength +
                      subArrays.get(n - 1).length();
    this.provider = null;
    maxLength = this.length;
  }

  List<IoArray.Byte> subArrays() { return subArrays; }

  public long length() { return length; }

  public long maxLength() { return maxLength; }

  public Session createSession() {
    return new Session() {

      private int arrayIndex = 0;
      private IoArray.Session.Byte arraySession =
        subArrays.get(0).createSession();
      // [start,end) is the index range covered by arraySession.
      private long start = 0;
      // The initial range is sub-array 0's own length, which in the list constructor can be
      // shorter than subArrayLength when it is the only sub-array.
      private long end = arraySession.length();

      public byte get(long index) {
        if( index < start || end <= index ) accessSubArrayContaining(index);
        return arraySession.get((int)(index - start));
      }

      public Session set(long index, byte value) {
        if( index < start || end <= index ) accessSubArrayContaining(index);
        arraySession.set((int)(index - start), value);
        // Length is a high-water mark: setting index 5000 in an empty array makes it 5001, and
        // skipped positions keep whatever the sub-arrays hold.
        if( length < index + 1 ) length = index + 1;
        return this;
      }

      public long length() { return length; }

      public long maxLength() { return maxLength; }

      public Session arrayCopy(byte[] src, int srcOffset, long dstOffset, int count) {
        // Bounds are checked against maxLength rather than length, so a copy can extend the array.
        checkArraycopyParameters(src.length, srcOffset, maxLength, dstOffset, count);
        for(int done = 0; done < count; ) {
          accessSubArrayContaining(dstOffset + done);
          // Each pass copies up to the end of the current sub-array. For example, with 1024-byte
          // sub-arrays, dstOffset 1000 and count 100 copy 24 bytes into sub-array 0, then 76 bytes
          // from offset 0 of sub-array 1.
          int doHere = (int) Math.min(count - done, end - (dstOffset + done));
          arraySession.arrayCopy(src, srcOffset + done,
                                 (int)(dstOffset - start + done), doHere);
          done += doHere;
        }
        if( length < dstOffset + count ) length = dstOffset + count;
        return this;
      }

      public Session arrayCopy(long srcOffset, byte[] dst, int dstOffset, int count) {
        checkArraycopyParameters(maxLength, srcOffset, dst.length, dstOffset, count);
        for(int done = 0; done < count; ) {
          accessSubArrayContaining(srcOffset + done);
          int doHere = (int) Math.min(count - done, end - (srcOffset + done));
          arraySession.arrayCopy((int)(srcOffset - start + done), dst,
                                 dstOffset + done, doHere);
          done += doHere;
        }
        return this;
      }

      private void accessSubArrayContaining(long index) {
        IndexOutOfBoundsExceptions.checkIndex(index, maxLength);
        // For example, with subArrayLength 1024, index 2500 maps to sub-array 2 with range
        // [2048,3072).
        int newArrayIndex = (int)(index / subArrayLength);
        if( arrayIndex != newArrayIndex ) {
          arraySession.close();
          arrayIndex = newArrayIndex;
          // Jumping ahead creates every missing sub-array in between, so the list has no gaps. In
          // an array with no provider, indices below maxLength fall in existing sub-arrays, so the
          // loop does not run there.
          while( subArrays.size() <= arrayIndex )
            subArrays.add(provider.createSubArray(subArrayLength));
          arraySession = subArrays.get(arrayIndex).createSession();
          start = (long) arrayIndex * subArrayLength;
          // Capping at maxLength makes end match the shorter last sub-array of a fixed-length
          // array.
          end = Math.min(maxLength, start + subArrayLength);
        }
      }

      public void close() { arraySession.close(); }

      private final void checkArraycopyParameters(
          long srcLength, long srcOffset, long dstLength, long dstOffset, int count) {
        // All checks run before any byte moves, so a rejected copy leaves both sides untouched.
        if( count < 0 )
          throw new IllegalArgumentException("count cannot be negative: " + count);
        if( dstOffset < 0 || dstLength < dstOffset )
          throw new IndexOutOfBoundsException("dstOffset (" + dstOffset +
                                              ") out of bounds: " + "[0.." + dstLength + "]");
        if( dstLength < dstOffset + count )
          throw new IllegalArgumentException(
              "dstOffset (" + dstOffset + ") + count (" + count +
              ") exceeds dst length (" + dstLength + ")");
        if( srcOffset < 0 || srcLength < srcOffset )
          throw new IndexOutOfBoundsException("srcOffset (" + srcOffset +
                                              ") out of bounds: " + "[0.." + srcLength + "]");
        if( srcLength < srcOffset + count )
          throw new IllegalArgumentException(
              "srcOffset (" + srcOffset + ") + count (" + count +
              ") exceeds src length (" + srcLength + ")");
      }
    };
  }

}
