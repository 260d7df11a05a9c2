package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;

/**
 * @param <C> type of data in the column
 */
public interface Column<C> {

    int getLength();

    Object[] toArray();

    /**
     * The seed fixes the runtime element type of the returned array, since an array of C cannot be
     * created from the erased type.
     */
    C[] toArray(C[] seed);

    MovableObjectIterator<C> getMovableObjectIterator();
}
