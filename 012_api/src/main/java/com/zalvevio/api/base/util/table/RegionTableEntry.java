package com.zalvevio.api.base.util.table;

import com.zalvevio.api.base.tools.TableSorterObject;
import com.zalvevio.data.streams.BytePackable;

/**
 * An entry exposing a fast way to check if the entry contains a position. Concrete classes should override
 * {@link #equals(Object)} and {@link #hashCode()}.
 * 
 */
public abstract class RegionTableEntry<T> implements BytePackable, TableSorterObject<T> {

    private static final long serialVersionUID = -3808204800449931473L;

    /**
     * @param pos
     *            a position
     * @return if the position is included in the table entry
     */
    public abstract boolean contains(int pos);

    /**
     * Abstract so that every subclass must supply equals and hashCode, as the class comment asks,
     * and keep them consistent.
     */
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

}
