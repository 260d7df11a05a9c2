/*
 * Stores an IoArray of arbitrary objects using the same block and session scheme as the primitive
 * arrays, with a default element for cells that no block holds. It also keeps the element Class,
 * which getComponentType reports to the superclass. Sessions offer only get and set. Aggregation
 * is not supported: initializeAggregates leaves the map untouched and updateAggregates throws.
 * Serialization writes ObjectIoArrayValue, which carries eagerBlocks, defaultValue and
 * componentType.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.data.bioinformatics.lazycontainer.ObjectIoArrayValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Map;

final class ObjectIoArray<E> extends AbstractIoArray<E[]> implements IoArray.Object<E> {
    
    private E defaultValue;
    private Class<E> componentType;

    ObjectIoArray(int length, int blockSize, E defaultValue, Class<E> componentType) {
        super(length, blockSize);
        this.defaultValue = defaultValue;
        this.componentType = componentType;
    }
    
    ObjectIoArray(int blockSize, E[] toUse, int offset, int length) {
        super(blockSize, toUse, offset, length);
        // The component type is taken from the runtime class of toUse; for example, a String[]
        // gives String.class. The default stays null in this case.
        componentType = (Class<E>)toUse.getClass().getComponentType();
    }
    
    /** {@inheritDoc} */
    @Override
    public IoArray.Session.Object<E> createSession() {
        return new ObjectSession(0, length());
    }
    
    /** {@inheritDoc} */
    @Override
    public IoArray.Session.Object<E> createSession(int start, int end) {
        return new ObjectSession(start, end);
    }
    
    /** {@inheritDoc} */
    @Override
    Class<?> getComponentType() {
        return componentType;
    }
    
    /** {@inheritDoc} */
    @Override
    void fillDefault(E[] block, int start, int count, boolean isNewBlock) {
        // New blocks are initialized to null anyway
        if (isNewBlock && defaultValue == null) { return; }
        // A reused block, or any block when the default is non-null, has [start, start + count)
        // set to the same default instance; the element is shared, not copied.
        Arrays.fill(block, start, start + count, defaultValue);
    }
    
    /** {@inheritDoc} */
    @Override
    void initializeAggregates(Map<Aggregate, Number> aggregates) {
        // Ignore
    }
    
    /** {@inheritDoc} */
    @Override
    void updateAggregates(Map<Aggregate, Number> aggregates, E[] block, int blockStart, int blockCount) {
        // Any aggregation request on an object array fails here.
        throw new UnsupportedOperationException();
    }

    private final class ObjectSession extends AbstractIoArray<E[]>.AbstractSession implements IoArray.Session.Object<E> {
        
        private E defaultValue;

        ObjectSession(int start, int count) {
            super(start, count);
            // The default is captured once, when the session is created.
            defaultValue = ObjectIoArray.this.defaultValue;
        }
        
        /** {@inheritDoc} */
        @Override
        public IoArray.Object<E> getIoArray() {
            return ObjectIoArray.this;
        }
        
        /** {@inheritDoc} */
        @Override
        public E get(int index) {
            if (index < low || high <= index) {
                return getOutOfBlock(index);
            }
            return block[index - low];
        }
        
        private E getOutOfBlock(int index) {
            // When no eager blocks exist and no block covers the index, the default is returned
            // without creating a block.
            if (eagerBlocks == null && ! blockCreatedFor(index)) {
                return defaultValue;
            }
            moveBlock(index);
            return block[index - low];
        }

        /** {@inheritDoc} */
        @Override
        public void set(int index, E value) {
            IndexOutOfBoundsExceptions.checkIndex(index, end - start);
            if (index < low || high <= index) {
                moveBlock(index);
            }
            block[index - low] = value;
            // Every set marks the session dirty, even when the same reference is stored again.
            isDirty = true;
        }
    }
    
    // Boilerplate code
    
    public ObjectIoArray() {}
    
    public void restoreState(Object stateReceiver) throws ObjectStreamException {
        ObjectIoArrayValue state = (ObjectIoArrayValue)stateReceiver;
        super.restoreStateAbstractIoArray(state);
        // These casts are unchecked, so state with a mismatched element type is not detected here
        // but only later, when elements are used.
        eagerBlocks = (E[][])state.eagerBlocks;
        defaultValue = (E)state.defaultValue;
        componentType = (Class<E>) state.componentType;
    }
    
    /** {@inheritDoc} */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        // componentType is saved along with the default so a restored array can report the same
        // element class.
        ObjectIoArrayValue stateProvider = new ObjectIoArrayValue();
        super.writeReplaceAbstractIoArray(stateProvider);
        stateProvider.eagerBlocks = eagerBlocks;
        stateProvider.defaultValue = defaultValue;
        stateProvider.componentType = componentType;
        return stateProvider;
    }
}
