/*
 * Stores a long-valued IoArray in blocks managed by AbstractIoArray, with a default value that is
 * returned for cells that no block holds. Reading and writing go through LongSession objects. A
 * session caches one block in the index range [low, high) and calls moveBlock when an index falls
 * outside that range. Writes that can change a value set the session's dirty flag. The array also
 * gives the superclass default filling and minimum, maximum and sum aggregation. Its state is
 * serialized as a LongIoArrayValue that carries eagerBlocks and defaultValue.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.data.bioinformatics.lazycontainer.LongIoArrayValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Map;

final class LongIoArray extends AbstractIoArray<long[]> implements IoArray.Long {
    
    private long defaultValue;

    LongIoArray(int length, int blockSize, long defaultValue) {
        super(length, blockSize);
        this.defaultValue = defaultValue;
    }
    
    LongIoArray(int blockSize, long[] toUse, int offset, int length) {
        // This constructor leaves defaultValue at 0.
        super(blockSize, toUse, offset, length);
    }
    
    /** {@inheritDoc} */
    @Override
    public IoArray.Session.Long createSession() {
        return new LongSession(0, length());
    }
    
    /** {@inheritDoc} */
    @Override
    public IoArray.Session.Long createSession(int start, int end) {
        return new LongSession(start, end);
    }

    /** {@inheritDoc} */
    @Override
    Class<?> getComponentType() {
        return long.class;
    }
    
    /** {@inheritDoc} */
    @Override
    void fillDefault(long[] block, int start, int count, boolean isNewBlock) {
        // New blocks are initialized to zero anyway
        if (isNewBlock && defaultValue == 0) { return; }
        // A reused block, or any block when the default is nonzero, gets the range [start, start +
        // count) overwritten; for example, start 4 and count 3 fill indices 4, 5 and 6.
        Arrays.fill(block, start, start + count, defaultValue);
    }
    
    /** {@inheritDoc} */
    @Override
    void initializeAggregates(Map<Aggregate, Number> aggregates) {
        // These are identity starting values: MAX_VALUE as the minimum so that any real value
        // replaces it, MIN_VALUE as the maximum, and 0 for the sum. If no block is folded in,
        // these values remain.
        aggregates.put(Aggregate.MINIMUM, Long.MAX_VALUE);
        aggregates.put(Aggregate.MAXIMUM, Long.MIN_VALUE);
        aggregates.put(Aggregate.SUM, 0L);
    }
    
    /** {@inheritDoc} */
    @Override
    void updateAggregates(Map<Aggregate, Number> aggregates, long[] block, int blockStart, int blockCount) {
        // Reads the running totals, folds in one block and writes them back. The map must already
        // have been set up by initializeAggregates, or get(...).longValue() throws
        // NullPointerException.
        long minValue = aggregates.get(Aggregate.MINIMUM).longValue();
        long maxValue = aggregates.get(Aggregate.MAXIMUM).longValue();
        long sumValue = aggregates.get(Aggregate.SUM).longValue();
        // Identity comparison against the shared placeholder for blocks that hold only the
        // default. The default enters min and max once, and the sum adds default × (blockCount -
        // blockStart). For example, blockStart 2, blockCount 10 and default 5 add 40. The long sum
        // can overflow silently.
        if (block == BLOCK_OF_DEFAULTS) {
            minValue = Math.min(minValue, defaultValue);
            maxValue = Math.max(maxValue, defaultValue);
            sumValue += defaultValue * (blockCount - blockStart);
        } else {
            // blockCount is an exclusive end index, not a length.
            for (int i = blockStart; i < blockCount; i++) {
                long value = block[i];
                if (value < minValue) { minValue = value; }
                if (value > maxValue) { maxValue = value; }
                sumValue += value;
            }
        }
        aggregates.put(Aggregate.MINIMUM, minValue);
        aggregates.put(Aggregate.MAXIMUM, maxValue);
        aggregates.put(Aggregate.SUM, sumValue);
    }

    private final class LongSession extends AbstractIoArray<long[]>.AbstractSession implements IoArray.Session.Long {
        
        private long defaultValue;

        LongSession(int start, int count) {
            super(start, count);
            // The default is copied when the session is created, so a later change to the array's
            // default does not reach existing sessions.
            defaultValue = LongIoArray.this.defaultValue;
        }
        
        /** {@inheritDoc} */
        @Override
        public IoArray.Long getIoArray() {
            return LongIoArray.this;
        }
        
        /** {@inheritDoc} */
        @Override
        public long get(int index) {
            // The fast path reads the cached block at offset index - low. Unlike the writers, get
            // performs no bounds check of its own.
            if (index < low || high <= index) {
                return getOutOfBlock(index);
            }
            return block[index - low];
        }
        
        private long getOutOfBlock(int index) {
            // When there are no eager blocks and no block has been created for the index, the
            // default is returned without loading or creating a block.
            if (eagerBlocks == null && ! blockCreatedFor(index)) {
                return defaultValue;
            }
            moveBlock(index);
            return block[index - low];
        }

        /** {@inheritDoc} */
        @Override
        public void set(int index, long value) {
            // Indices are checked against the session length, end - start.
            IndexOutOfBoundsExceptions.checkIndex(index, end - start);
            if (index < low || high <= index) {
                moveBlock(index);
            }
            block[index - low] = value;
            isDirty = true;
        }

        /** {@inheritDoc} */
        @Override
        public void add(int index, long value) {
            IndexOutOfBoundsExceptions.checkIndex(index, end - start);
            if (index < low || high <= index) {
                moveBlock(index);
            }
            block[index - low] += value;
            // Adding 0 leaves the flag unchanged; |= keeps any dirtiness from earlier writes.
            isDirty |= (value != 0);
        }

        /** {@inheritDoc} */
        @Override
        public void mult(int index, long value) {
            IndexOutOfBoundsExceptions.checkIndex(index, end - start);
            if (index < low || high <= index) {
                moveBlock(index);
            }
            block[index - low] *= value;
            // Multiplying by 1 is treated as no change; multiplying by 0 does mark the session
            // dirty.
            isDirty |= (value != 1);
        }

        /** {@inheritDoc} */
        @Override
        public void div(int index, long value) {
            IndexOutOfBoundsExceptions.checkIndex(index, end - start);
            if (index < low || high <= index) {
                moveBlock(index);
            }
            // Dividing by 0 throws ArithmeticException after the block has been moved in. Dividing
            // by 1 leaves the flag unchanged.
            block[index - low] /= value;
            isDirty |= (value != 1);
        }
    }

    // Boilerplate code
    
    public LongIoArray() {}
    
    public void restoreState(Object stateReceiver) throws ObjectStreamException {
        LongIoArrayValue state = (LongIoArrayValue)stateReceiver;
        // Superclass state is restored first, then the fields that writeReplace adds, in the same
        // order.
        super.restoreStateAbstractIoArray(state);
        eagerBlocks = state.eagerBlocks;
        defaultValue = state.defaultValue;
    }
    
    /** {@inheritDoc} */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Captures superclass state together with eagerBlocks and defaultValue, so restoreState
        // can rebuild the array.
        LongIoArrayValue stateProvider = new LongIoArrayValue();
        super.writeReplaceAbstractIoArray(stateProvider);
        stateProvider.eagerBlocks = eagerBlocks;
        stateProvider.defaultValue = defaultValue;
        return stateProvider;
    }
}
