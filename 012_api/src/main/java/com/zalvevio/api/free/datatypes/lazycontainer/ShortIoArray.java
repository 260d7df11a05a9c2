/*
 * Stores a short-valued IoArray in blocks managed by AbstractIoArray, mirroring the long version,
 * with a default value that is returned for cells that no block holds. ShortSession caches one
 * block in [low, high) and moves to another block on out-of-range indices. Its arithmetic methods
 * take int operands and narrow the result back to short on store. Aggregation keeps the minimum
 * and maximum as short but accumulates the sum as long. Serialization uses ShortIoArrayValue,
 * which carries eagerBlocks and defaultValue.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.data.bioinformatics.lazycontainer.ShortIoArrayValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Map;

final class ShortIoArray extends AbstractIoArray<short[]> implements IoArray.Short {
    
    private short defaultValue;

    ShortIoArray(int length, int blockSize, short defaultValue) {
        super(length, blockSize);
        this.defaultValue = defaultValue;
    }
    
    ShortIoArray(int blockSize, short[] toUse, int offset, int length) {
        // The default stays 0 with this constructor.
        super(blockSize, toUse, offset, length);
    }
    
    /** {@inheritDoc} */
    @Override
    public IoArray.Session.Short createSession() {
        return new ShortSession(0, length());
    }
    
    /** {@inheritDoc} */
    @Override
    public IoArray.Session.Short createSession(int start, int end) {
        return new ShortSession(start, end);
    }

    /** {@inheritDoc} */
    @Override
    Class<?> getComponentType() {
        return short.class;
    }
    
    /** {@inheritDoc} */
    @Override
    void fillDefault(short[] block, int start, int count, boolean isNewBlock) {
        // New blocks are initialized to zero anyway
        if (isNewBlock && defaultValue == 0) { return; }
        // A reused block, or any block when the default is nonzero, has [start, start + count)
        // overwritten with the default.
        Arrays.fill(block, start, start + count, defaultValue);
    }
    
    /** {@inheritDoc} */
    @Override
    void initializeAggregates(Map<Aggregate, Number> aggregates) {
        // The minimum and maximum start as boxed Short identity values, but the sum is a Long, so
        // a short block can be summed without overflow.
        aggregates.put(Aggregate.MINIMUM, Short.MAX_VALUE);
        aggregates.put(Aggregate.MAXIMUM, Short.MIN_VALUE);
        aggregates.put(Aggregate.SUM, 0L);
    }
    
    /** {@inheritDoc} */
    @Override
    void updateAggregates(Map<Aggregate, Number> aggregates, short[] block, int blockStart, int blockCount) {
        // The map must have been initialized first, or get(...) returns null and the call throws
        // NullPointerException. The minimum and maximum are read back through shortValue.
        short minValue = aggregates.get(Aggregate.MINIMUM).shortValue();
        short maxValue = aggregates.get(Aggregate.MAXIMUM).shortValue();
        long sumValue = aggregates.get(Aggregate.SUM).longValue();
        if (block == BLOCK_OF_DEFAULTS) {
            minValue = (short)Math.min(minValue, defaultValue);
            maxValue = (short)Math.max(maxValue, defaultValue);
            // Both factors are widened to long before multiplying. For example, default 1000 over
            // blockStart 0 and blockCount 3 adds 3000. blockCount is an exclusive end index.
            sumValue += (long)defaultValue * (long)(blockCount - blockStart);
        } else {
            for (int i = blockStart; i < blockCount; i++) {
                short value = block[i];
                if (value < minValue) { minValue = value; }
                if (value > maxValue) { maxValue = value; }
                // Each short is widened into the long sum, so a single block cannot overflow it.
                sumValue += value;
            }
        }
        aggregates.put(Aggregate.MINIMUM, minValue);
        aggregates.put(Aggregate.MAXIMUM, maxValue);
        aggregates.put(Aggregate.SUM, sumValue);
    }

    private final class ShortSession extends AbstractIoArray<short[]>.AbstractSession implements IoArray.Session.Short {
        
        private short defaultValue;

        ShortSession(int start, int count) {
            super(start, count);
            // The array's default is captured when the session is created.
            defaultValue = ShortIoArray.this.defaultValue;
        }
        
        /** {@inheritDoc} */
        @Override
        public IoArray.Short getIoArray() {
            return ShortIoArray.this;
        }
        
        /** {@inheritDoc} */
        @Override
        public short get(int index) {
            // In-range indices read the cached block directly. get does no bounds check of its
            // own.
            if (index < low || high <= index) {
                return getOutOfBlock(index);
            }
            return block[index - low];
        }
        
        private short getOutOfBlock(int index) {
            // Without eager blocks and with no block created for the index, the default is
            // returned without creating a block.
            if (eagerBlocks == null && ! blockCreatedFor(index)) {
                return defaultValue;
            }
            moveBlock(index);
            return block[index - low];
        }

        /** {@inheritDoc} */
        @Override
        public void set(int index, short value) {
            // The bounds are the session length, end - start.
            IndexOutOfBoundsExceptions.checkIndex(index, end - start);
            if (index < low || high <= index) {
                moveBlock(index);
            }
            block[index - low] = value;
            isDirty = true;
        }

        /** {@inheritDoc} */
        @Override
        public void add(int index, int value) {
            IndexOutOfBoundsExceptions.checkIndex(index, end - start);
            if (index < low || high <= index) {
                moveBlock(index);
            }
            // The compound assignment narrows silently: 30000 plus 10000 stores -25536. Adding 0
            // leaves the dirty flag unchanged.
            block[index - low] += value;
            isDirty |= (value != 0);
        }

        /** {@inheritDoc} */
        @Override
        public void mult(int index, int value) {
            IndexOutOfBoundsExceptions.checkIndex(index, end - start);
            if (index < low || high <= index) {
                moveBlock(index);
            }
            // Products wrap on narrowing, so 200 × 200 stores -25536. Multiplying by 1 leaves the
            // flag unchanged.
            block[index - low] *= value;
            isDirty |= (value != 1);
        }

        /** {@inheritDoc} */
        @Override
        public void div(int index, int value) {
            IndexOutOfBoundsExceptions.checkIndex(index, end - start);
            if (index < low || high <= index) {
                moveBlock(index);
            }
            // A divisor of 0 throws ArithmeticException after the block has moved in. Dividing by
            // 1 leaves the flag unchanged.
            block[index - low] /= value;
            isDirty |= (value != 1);
        }
    }

    // Boilerplate code
    
    public ShortIoArray() {}
    
    public void restoreState(Object stateReceiver) throws ObjectStreamException {
        ShortIoArrayValue state = (ShortIoArrayValue)stateReceiver;
        // Superclass state is restored before eagerBlocks and the default, the same order
        // writeReplace uses.
        super.restoreStateAbstractIoArray(state);
        eagerBlocks = state.eagerBlocks;
        defaultValue = state.defaultValue;
    }
    
    /** {@inheritDoc} */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Copies superclass state plus eagerBlocks and defaultValue into the value object that is
        // written in place of this array.
        ShortIoArrayValue stateProvider = new ShortIoArrayValue();
        super.writeReplaceAbstractIoArray(stateProvider);
        stateProvider.eagerBlocks = eagerBlocks;
        stateProvider.defaultValue = defaultValue;
        return stateProvider;
    }
}
