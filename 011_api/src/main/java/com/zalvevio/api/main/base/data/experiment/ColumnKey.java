package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

/**
 * Generic interface for column keys.
 * 
 * @param <T> Type of the column values.
 */
public interface ColumnKey<T> extends Named, Described {

    /**
     * Get type of column values.
     * 
     * @return type of column values.
     */
    public Class<T> getType();

}
