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

/**
 * Column data lives in an IoList behind a lazy reference and is loaded only when checked out.
 */
abstract class AbstractLazyColumn<E, L> extends AbstractColumn<E> implements Replaceable, LazyReferenceUser, Cleanupable {

    private static final long serialVersionUID = 2655689331760221256L;

    private LazyReference<IoList<L>> listLazyReference;
    /**
     * The parent is not serialized, so after restore it stays null until setLazyReferenceParent is
     * called.
     */
    private transient LazyReference<?> parent;

    public AbstractLazyColumn(final LazyReference<?> parent, final int blockSize, final int columnId) {
        super(columnId);
        this.parent = parent;
        // A fresh unique id is used, so a new column never shares stored data with another column.
        listLazyReference = new ListLazyReference(blockSize);
    }

    /* implements LazyReferenceUser */
    @Override
    public final List<LazyReference<?>> getLazyChildren() {
        // The list reference is the only lazy child, so discarding it covers all of this column's
        // data.
        return Collections.<LazyReference<?>>singletonList(listLazyReference);
    }

    /* implements Cleanupable */
    @Override
    public final void cleanup() {
        listLazyReference.discardWithChildren();
    }

    public final LazyReference<?> getLazyReferenceParent() {
        return parent;
    }

    /* implements LazyReferenceUser */
    @Override
    public final void setLazyReferenceParent(final LazyReference<?> parent) {
        this.parent = parent;
    }

    /**
     * Use this to access the list contained in this Column. Every call to this method, as the name indicates, must be
     * followed by a call to checkInList, as failure to do so, may lead to all sorts of unexpected behaviours...
     * @return The list containing the objects of this Column
     * @see #checkInList(com.zalvevio.api.free.datatypes.lazycontainer.IoList)
     */
    protected final IoList<L> checkOutList() {
        return listLazyReference.checkOut();
    }

    /**
     * Call this method as soon as the list previously checked out with checkOutList is no longer accessed.
     * @param list The list previously checked out using checkOutList
     * @see #checkOutList()
     */
    protected final void checkInList(final IoList<L> list) {
        listLazyReference.checkIn(list);
    }

    private final class ListLazyReference extends LazyReference<IoList<L>> {

        private static final long serialVersionUID = 6000124001984652888L;

        private int blockSize;

        ListLazyReference(final int blockSize) {
            super(AbstractLazyColumn.this, LazyReference.getNewUniqueId());
            this.blockSize = blockSize;
        }

        /**
         * Restore path: the stored unique id and id are reused so that the reference points at the
         * data already saved.
         */
        ListLazyReference(final String uniqueId, final int id) {
            super(AbstractLazyColumn.this, uniqueId);
            setId(id);
        }

        /* implements LazyReference */
        @Override
        public IoList<L> createObject() {
            final DefaultIoList<L> list = new DefaultIoList<L>(blockSize);
            // Linking the list back to this reference ties its lifecycle to the reference.
            list.setLazyReferenceParent(this);
            return list;
        }
    }

    /**
     * Used for restore only. The fields are filled by restoreStateAbstractLazyColumn.
     */
    AbstractLazyColumn() {}

    protected final void restoreStateAbstractLazyColumn(final AbstractLazyColumnValue state) throws ObjectStreamException {
        super.restoreStateAbstractColumn(state);
        // dataUniqueId and dataId must be the pair written by writeReplaceAbstractLazyColumn, or
        // the column loses its data.
        listLazyReference = new ListLazyReference(state.dataUniqueId, state.dataId);
    }

    protected final void writeReplaceAbstractLazyColumn(final AbstractLazyColumnValue state) throws ObjectStreamException {
        super.writeReplaceAbstractColumn(state);
        // The id and unique id are saved together, because restore needs both to rebuild the
        // reference.
        state.dataId = listLazyReference.getId();
        state.dataUniqueId = listLazyReference.getUniqueId();
    }
}
