/*
 * Byte variant of the block-backed lazy array. Sessions read, set and do in-place arithmetic on
 * one current block over an index range. The array folds blocks into minimum, maximum and sum
 * aggregates. Every session method checks its index against the session length end - start before
 * moving any block. The state, including eagerBlocks, goes out through writeReplace as a
 * ByteIoArrayValue and is read back by restoreState.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray.Session;
import com.zalvevio.data.bioinformatics.lazycontainer.ByteIoArrayValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Map;

final class ByteIoArray extends AbstractIoArray<byte[]> implements IoArray.Byte {
  
  private byte defaultValue;
  
  ByteIoArray(int length, int blockSize, byte defaultValue) {
    super(length, blockSize);
    this.defaultValue = defaultValue;
  }  
  
  ByteIoArray(int blockSize, byte[] first, int length, int firstFrom) {
    super(blockSize, first, length, firstFrom);
  }

  @Override
  public Session.Byte createSession() {
    return new ByteSession(0, length());
  }

  @Override
  public Session.Byte createSession(int from, int to) {
    return new ByteSession(from, to);
  }

  @Override
  Class<?> getComponentType() {
    return byte.class;
  }

  @Override
  void fillDefault(byte[] block, int blockOffset, int length, boolean blockIsNew) {
    // Java zero-initializes new arrays, so a new block skips the fill when the default is 0.
    if (blockIsNew && defaultValue == 0) return;
    Arrays.fill(block, blockOffset, blockOffset + length, defaultValue);
  }

  @Override
  void initializeAggregates(Map<Aggregate, Number> map) {
    // The start values are the byte extremes, so the first value seen replaces both. The sum is a
    // Long so it can hold totals beyond the byte range.
    map.put(Aggregate.MINIMUM, Byte.MAX_VALUE);
    map.put(Aggregate.MAXIMUM, Byte.MIN_VALUE);
    map.put(Aggregate.SUM, 0L);
  }

  @Override
  void updateAggregates(Map<Aggregate, Number> map, byte[] block, int from,
      int to) {
    byte min = map.get(Aggregate.MINIMUM).byteValue();
    byte max = map.get(Aggregate.MAXIMUM).byteValue();
    long sum = map.get(Aggregate.SUM).longValue();
    
    // The shared block of defaults is not read; its range counts as to - from copies of the
    // default, with the product taken in long. For example, from 2 to 6 with default 3 adds 12 to
    // the sum and compares 3 once against min and max.
    if (block == BLOCK_OF_DEFAULTS) {
      min = (byte) Math.min(min, defaultValue);
      max = (byte) Math.max(max, defaultValue);
      sum += (to - from) * (long) defaultValue;
    } else {
      for (int i = from; i < to; i++) {
        byte value = block[i];
        if (value < min) {
          min = value;
        }
        if (max < value) {
          max = value;
        }
        sum += value;
      }
    }
    
    // Autoboxing stores min and max as Byte and the sum as Long, which the next call reads back
    // with byteValue and longValue.
    map.put(Aggregate.MINIMUM, min);
    map.put(Aggregate.MAXIMUM, max);
    map.put(Aggregate.SUM, sum);
  }

  private final class ByteSession extends AbstractSession implements Session.Byte {
    
    private byte defaultValue;
    
    ByteSession(int from, int to) {
      super(from, to);
      defaultValue = ByteIoArray.this.defaultValue;
    }

    @Override
    public IoArray.Byte getIoArray() {
      return ByteIoArray.this;
    }

    @Override
    public byte get(int i) {
      IndexOutOfBoundsExceptions.checkIndex(i, end - start);
      
      if (i < low || high <= i) {
        return getOutOfBlock(i);
      } else {
        return block[i - low];
      }
    }
    
    private byte getOutOfBlock(int i) {
      // An index whose block was never created, when there are no eager blocks, reads as the
      // default without loading anything. Otherwise the read below relies on moveBlock leaving i
      // inside [low, high).
      if (eagerBlocks == null && !blockCreatedFor(i)) {
        return defaultValue;
      } else {
        moveBlock(i);
        return block[i - low];
      }
    }

    @Override
    public void set(int i, byte value) {
      IndexOutOfBoundsExceptions.checkIndex(i, end - start);
      if (i < low || high <= i) moveBlock(i);
      block[i - low] = value;
      isDirty = true;
    }
    
    @Override
    public void add(int i, int value) {
      IndexOutOfBoundsExceptions.checkIndex(i, end - start);
      if (i < low || high <= i) moveBlock(i);
      // The compound assignment wraps within byte range, e.g. 120 plus 10 stores -126.
      block[i - low] += value;
      // Adding zero leaves the dirty flag as it was, even though the block may still have moved.
      isDirty |= (value != 0);
    }

    @Override
    public void mult(int i, int value) {
      IndexOutOfBoundsExceptions.checkIndex(i, end - start);
      if (i < low || high <= i) moveBlock(i);
      block[i - low] *= value;
      isDirty |= (value != 1);
    }

    @Override
    public void div(int i, int value) {
      IndexOutOfBoundsExceptions.checkIndex(i, end - start);
      if (i < low || high <= i) moveBlock(i);
      // The division is done in int, so a zero divisor throws ArithmeticException before anything
      // is stored. Quotients truncate toward zero, e.g. -7 / 2 stores -3.
      block[i - low] /= value;
      isDirty |= (value != 1);
    }
    
  }
  
  public ByteIoArray() { }
  
  public void restoreState(Object state) throws ObjectStreamException {
    ByteIoArrayValue value = (ByteIoArrayValue) state;
    super.restoreStateAbstractIoArray(value);
    eagerBlocks = value.eagerBlocks;
    defaultValue = value.defaultValue;
  }
  
  @Override
  public Object writeReplace() throws ObjectStreamException {
    ByteIoArrayValue value = new ByteIoArrayValue();
    super.writeReplaceAbstractIoArray(value);
    value.eagerBlocks = eagerBlocks;
    value.defaultValue = defaultValue;
    return value;
  }

}
