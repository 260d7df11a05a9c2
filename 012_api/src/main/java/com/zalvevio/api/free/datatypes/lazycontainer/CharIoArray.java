/*
 * Char variant of the block-backed lazy array. Sessions read, set and do in-place arithmetic on
 * one current block at a time, and the array can fold blocks into minimum, maximum and sum
 * aggregates over the unsigned 0 to 65535 range. Writes and arithmetic check the index against end
 * - start and move to the block holding it if needed. They mark the session dirty when the value
 * can change. The state, including eagerBlocks, goes out through writeReplace as a
 * CharIoArrayValue and is read back by restoreState.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray.Session;
import com.zalvevio.data.bioinformatics.lazycontainer.CharIoArrayValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Map;

final class CharIoArray extends AbstractIoArray<char[]> implements IoArray.Char {
  
  private char defaultValue;

  CharIoArray(int length, int blockSize, char defaultValue) {
    super(length, blockSize);
    this.defaultValue = defaultValue;
  }
  
  CharIoArray(int blockSize, char[] first, int length, int firstFrom) {
    super(blockSize, first, length, firstFrom);
  }

  @Override
  public Session.Char createSession() {
    return new CharSession(0, length());
  }

  @Override
  public Session.Char createSession(int from, int to) {
    return new CharSession(from, to);
  }

  @Override
  Class<?> getComponentType() {
    return char.class;
  }

  @Override
  void fillDefault(char[] block, int blockOffset, int length, boolean blockIsNew) {
    // Java zero-initializes new arrays, so a new block skips the fill when the default is char 0.
    if (blockIsNew && defaultValue == 0) return;
    Arrays.fill(block, blockOffset, blockOffset + length, defaultValue);
  }

  @Override
  void initializeAggregates(Map<Aggregate, Number> map) {
    // Char values are unsigned, so the minimum starts at the largest char, 65535, and the maximum
    // at 0. Both are kept as Integer because the map holds Number.
    map.put(Aggregate.MINIMUM, 65535);
    map.put(Aggregate.MAXIMUM, 0);
    map.put(Aggregate.SUM, 0L);
  }

  @Override
  void updateAggregates(Map<Aggregate, Number> map, char[] block, int from,
      int to) {
    char min = (char) map.get(Aggregate.MINIMUM).intValue();
    char max = (char) map.get(Aggregate.MAXIMUM).intValue();
    long sum = map.get(Aggregate.SUM).longValue();
    
    // A range backed by the shared block of defaults is not read; it adds the default to - from
    // times, e.g. 5 entries of 'A' (65) add 325 to the sum.
    if (block == BLOCK_OF_DEFAULTS) {
      min = (char) Math.min(min, defaultValue);
      max = (char) Math.max(max, defaultValue);
      sum += (to - from) * (long) defaultValue;
    } else {
      for (int i = from; i < to; i++) {
        char value = block[i];
        if (value < min) min = value;
        if (max < value) max = value;
        sum += value;
      }
    }
    
    // Casting to int keeps the stored values as Integer, matching what initializeAggregates put in
    // and what intValue reads on the next call.
    map.put(Aggregate.MINIMUM, (int) min);
    map.put(Aggregate.MAXIMUM, (int) max);
    map.put(Aggregate.SUM, sum);
  }

  private final class CharSession extends AbstractSession implements Session.Char {
    
    /**
     * Taken from the array once at construction and used for reads of blocks that were never
     * created.
     */
    private char defaultValue;

    CharSession(int from, int to) {
      super(from, to);
      defaultValue = CharIoArray.this.defaultValue;
    }

    @Override
    public IoArray.Char getIoArray() {
      return CharIoArray.this;
    }

    @Override
    public char get(int i) {
      if (i < low || high <= i) {
        return getOutOfBlock(i);
      } else {
        return block[i - low];
      }
    }
    
    private char getOutOfBlock(int i) {
      // With no eager blocks and no block created for i, the default is returned without loading
      // anything. Otherwise the read below relies on moveBlock leaving i inside [low, high).
      if (eagerBlocks == null && !blockCreatedFor(i)) {
        return defaultValue;
      } else {
        moveBlock(i);
        return block[i - low];
      }
    }

    @Override
    public void set(int i, char value) {
      IndexOutOfBoundsExceptions.checkIndex(i, end - start);
      if (i < low || high <= i) moveBlock(i);
      block[i - low] = value;
      isDirty = true;
    }
    
    @Override
    public void add(int i, int value) {
      IndexOutOfBoundsExceptions.checkIndex(i, end - start);
      if (i < low || high <= i) moveBlock(i);
      block[i - low] += value; // compound assignment narrows to char implicitly
      // Adding zero leaves the dirty flag unchanged. Other amounts wrap, e.g. adding -1 to 0
      // stores 65535.
      isDirty |= (value != 0);
    }

    @Override
    public void mult(int i, int value) {
      IndexOutOfBoundsExceptions.checkIndex(i, end - start);
      if (i < low || high <= i) moveBlock(i);
      block[i - low] *= value;
      // Multiplying by 1 leaves the dirty flag as it was. Products past 65535 keep only their low
      // 16 bits, e.g. 300 times 300 stores 24464.
      isDirty |= (value != 1);
    }

    @Override
    public void div(int i, int value) {
      IndexOutOfBoundsExceptions.checkIndex(i, end - start);
      if (i < low || high <= i) moveBlock(i);
      // The division is done in int, so a zero divisor throws ArithmeticException before anything
      // is stored.
      block[i - low] /= value;
      isDirty |= (value != 1);
    }
    
  }
  
  public CharIoArray() { }
  
  public void restoreState(Object state) throws ObjectStreamException {
    CharIoArrayValue value = (CharIoArrayValue) state;
    super.restoreStateAbstractIoArray(value);
    // eagerBlocks is restored after the base fields, the same order in which writeReplace writes
    // it out.
    eagerBlocks = value.eagerBlocks;
    defaultValue = value.defaultValue;
  }
  
  @Override
  public Object writeReplace() throws ObjectStreamException {
    CharIoArrayValue value = new CharIoArrayValue();
    super.writeReplaceAbstractIoArray(value);
    value.eagerBlocks = eagerBlocks;
    value.defaultValue = defaultValue;
    return value;
  }

}
