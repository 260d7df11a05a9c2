/*
 * Keeps the BLAST outputs of a BlastOutputList behind a lazy reference to a ClcObjectIoList whose
 * owner is that same BlastOutputList. createObject builds the list with the owner and
 * BlastOutputList.BLOCK_SIZE, then registers this reference as the list's lazy parent.
 * setContextOn gives a list the owner as its transient context.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;

/**
 * The reference a {@link BlastOutputList} keeps its BLAST outputs behind.
 */
final class BoListLazyReference extends LazyReference<ClcObjectIoList<BlastOutput>> {
    private static final long serialVersionUID = 1L;

    private final BlastOutputList parent;

    BoListLazyReference(BlastOutputList parent, String uniqueId) {
        super(parent, uniqueId);
        this.parent = parent;
    }

    /**
     * The number of BLAST outputs in the list.
     */
    int getSizeList() {
        // Nothing is cached here: each call goes through checkOut and asks the returned list for
        // its size.
        return checkOut().size();
    }

    @Override
    public synchronized void setContextOn(ClcObjectIoList<BlastOutput> list) throws PersistenceExceptionUnchecked {
        list.setTransientContext(parent, null);
    }

    @Override
    protected ClcObjectIoList<BlastOutput> createObject() {
        ClcObjectIoList<BlastOutput> list = new ClcObjectIoList<BlastOutput>(parent, null, BlastOutputList.BLOCK_SIZE);
        list.setLazyReferenceParent(this);
        return list;
    }
}
