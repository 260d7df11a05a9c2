/*
 * Base for an experiment column whose values live in a lazily loaded IoList held by a
 * LazyReference rather than in ordinary fields. Subclasses borrow the list with checkOutList and
 * hand it back with checkInList. The column owns that one reference and reports it as its only
 * lazy child. When serialized, it stores just the reference's id and unique id, so the restored
 * column reattaches to the same stored list.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.AbstractColumn;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.AbstractLazyColumnValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

abstract class AbstractLazyColumn<E, L> extends AbstractColumn<E>
implements Replaceable, LazyReferenceUser, Cleanupable
{
    //Fields
    //------------------------------------------------------------------------------------------------------------------
    private static final long serialVersionUID = 2655689331760221256L;
    /**
     * Transient, so after deserialization it is null until setLazyReferenceParent supplies it.
     */
    private transient LazyReference<?> parent;
    private LazyReference<IoList<L>> listLazyReference;
    
    
    
    
    //Constructor
    //------------------------------------------------------------------------------------------------------------------
    public AbstractLazyColumn(LazyReference<?> lazyReferenceParent, int blockSize, int length) {
        super(length);
        parent = lazyReferenceParent;
        listLazyReference = new ListLazyReference(blockSize);
    }
    
    
    
    //Methods
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public final List<LazyReference<?>> getLazyChildren() {
        // Returns a new immutable single-element list on each call, so callers cannot add children
        // through it.
        return Collections.<LazyReference<?>>singletonList(listLazyReference);
    }
    
    
    @Override
    public final void cleanup() {
        listLazyReference.discardWithChildren();
    }
    
    
    public final LazyReference<?> getLazyReferenceParent() {
        return parent;
    }
    
    
    @Override
    public final void setLazyReferenceParent(LazyReference<?> lazyReferenceParent) {
        parent = lazyReferenceParent;
    }

    
    protected final IoList<L> checkOutList() {
        return listLazyReference.checkOut();
    }
    
    
    protected final void checkInList(IoList<L> list) {
        listLazyReference.checkIn(list);
    }
    
    
    
    /**
     * Reference owned by the enclosing column; the object it loads is a DefaultIoList whose block
     * size comes from the first constructor.
     */
    private final class ListLazyReference extends LazyReference<IoList<L>> {
        private static final long serialVersionUID = 6000124001984652888L;
        private int blockSize;
        
        
        ListLazyReference(int blockSize) {
            super(AbstractLazyColumn.this, LazyReference.getNewUniqueId());
            this.blockSize = blockSize;
        }
        
        
        /**
         * Restores a reference to previously stored data by keeping the saved unique id and
         * numeric id instead of drawing a new unique id.
         */
        ListLazyReference(String uniqueId, int id) {
            super(AbstractLazyColumn.this, uniqueId);
            setId(id);
        }
        
        
        @Override
        public IoList<L> createObject() {
            DefaultIoList<L> lru = new DefaultIoList<L>(blockSize);
            // Links the new list back to this reference as its lazy parent.
            lru.setLazyReferenceParent(this);
            return lru;
        }
    }
    
    
    
    //Replaceable
    //------------------------------------------------------------------------------------------------------------------
    AbstractLazyColumn() {}
    
    
    protected final void restoreStateAbstractLazyColumn(AbstractLazyColumnValue value) throws ObjectStreamException {
        super.restoreStateAbstractColumn(value);
        // Rebuilds the reference from the saved ids so it points at the data recorded by
        // writeReplaceAbstractLazyColumn.
        listLazyReference = new ListLazyReference(value.dataUniqueId, value.dataId);
    }
    
    
    protected final void writeReplaceAbstractLazyColumn(AbstractLazyColumnValue value) throws ObjectStreamException
    {
        super.writeReplaceAbstractColumn(value);
        value.dataId = listLazyReference.getId();
        value.dataUniqueId = listLazyReference.getUniqueId();
    }
}
