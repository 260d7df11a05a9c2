/*
 * Stores a fixed-length boolean array in blocks that are only filled when touched. Sessions read
 * and write it, each over an index range and holding one current block. A read inside the current
 * block goes straight to the array; any other read returns the default or moves to the block that
 * holds the index. A write moves to the needed block if necessary and marks the session dirty. The
 * state goes out through writeReplace as a BooleanIoArrayValue and comes back through
 * restoreState.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray.Session;
import com.zalvevio.data.bioinformatics.lazycontainer.BooleanIoArrayValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Map;

final class BooleanIoArray extends AbstractIoArray<boolean[]>
implements IoArray.Boolean {
  
  private boolean defaultValue;
  
  BooleanIoArray(int length, int blockSize, boolean defaultValue) {
    super(length, blockSize);
    this.defaultValue = defaultValue;
  }
  
  BooleanIoArray(int blockSize, boolean[] first, int length, int firstFrom) {
    super(blockSize, first, length, firstFrom);
  }
  
  @Override
  public Session.Boolean createSession() {
    return new BooleanSession(0, length());
  }

  @Override
  public Session.Boolean createSession(int from, int to) {
    return new BooleanSession(from, to);
  }

  @Override
  void initializeAggregates(Map<Aggregate, Number> map) {
  }

  @Override
  void updateAggregates(Map<Aggregate, Number> map, boolean[] block, int from,
      int to) {
    // Boolean arrays keep no minimum, maximum or sum, so initializeAggregates leaves the map empty
    // and any call here fails.
    throw new UnsupportedOperationException();
  }

  @Override
  Class<?> getComponentType() {
    return boolean.class;
  }

  @Override
  void fillDefault(boolean[] block, int blockOffset, int length, boolean blockIsNew) {
    // A newly allocated Java array is already all false, so a new block needs the fill only when
    // the default is true.
    if (blockIsNew && !defaultValue) return;
    Arrays.fill(block, blockOffset, blockOffset + length, defaultValue);
  }
  
  private final class BooleanSession extends AbstractSession implements Session.Boolean {
    
    /**
     * Copied once when the session is built, so a later restoreState on the array does not change
     * what this session returns for untouched blocks.
     */
    private boolean defaultValue;
    
    BooleanSession(int from, int to) {
      super(from, to);
      defaultValue = BooleanIoArray.this.defaultValue;
    }

    @Override
    public IoArray.Boolean getIoArray() {
      return BooleanIoArray.this;
    }

    @Override
    public boolean get(int i) {
      if (i < low || high <= i) {
        return getOutOfBlock(i);
      } else {
        return block[i - low];
      }
    }
    
    private boolean getOutOfBlock(int i) {
      // With no eager blocks and no block ever created for i, the default is returned without
      // creating or loading a block. Otherwise the read below relies on moveBlock leaving i inside
      // [low, high).
      if (eagerBlocks == null && !blockCreatedFor(i)) {
        return defaultValue;
      } else {
        moveBlock(i);
        return block[i - low];
      }
    }

    @Override
    public void set(int i, boolean value) {
      IndexOutOfBoundsExceptions.checkIndex(i, end - start);
      if (i < low || high <= i) {
        moveBlock(i);
      }
      block[i - low] = value;
      isDirty = true;
    }
    
  }
  
  public BooleanIoArray() { }
  
  public void restoreState(Object state) throws ObjectStreamException {
    BooleanIoArrayValue value = (BooleanIoArrayValue) state;
    super.restoreStateAbstractIoArray(value);
    defaultValue = value.defaultValue;
  }
  
  @Override
  public Object writeReplace() throws ObjectStreamException {
    BooleanIoArrayValue value = new BooleanIoArrayValue();
    super.writeReplaceAbstractIoArray(value);
    value.defaultValue = defaultValue;
    return value;
  }

}
