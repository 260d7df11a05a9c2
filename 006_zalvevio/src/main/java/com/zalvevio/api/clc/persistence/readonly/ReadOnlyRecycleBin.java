/*
 * Read-only view of a RecycleBin. Count, size and the bin's user id come from the wrapped bin,
 * empty() does nothing, and all other behaviour is inherited from ReadOnlyPersistenceContainer.
 */
package com.zalvevio.api.clc.persistence.readonly;

import com.zalvevio.api.base.persistence.model.RecycleBin;

public class ReadOnlyRecycleBin extends ReadOnlyPersistenceContainer implements RecycleBin {

    public ReadOnlyRecycleBin(RecycleBin wrapped, ReadOnlyPersistenceModel parent) {
        super(wrapped, parent);
    }

    @Override
    public int count() {
        return ((RecycleBin)wrapped).count();
    }

    /**
     * Ignores the request, so the wrapped bin keeps its contents.
     */
    @Override
    public void empty() {
    }

    @Override
    public long size() {
        return ((RecycleBin)wrapped).size();
    }

    @Override
    public String getRecycleBinUserId() {
        return ((RecycleBin)wrapped).getRecycleBinUserId();
    }
}
