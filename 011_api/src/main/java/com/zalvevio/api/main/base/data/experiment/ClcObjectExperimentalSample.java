package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * @param <C> Type of free data objects
 */
public interface ClcObjectExperimentalSample<C extends ClcObject> extends ExperimentalSample {

    /**
     * Tells whether this experimental sample has row objects.
     * 
     * @return Whether this experimental sample has row objects.
     */
    public boolean hasRowObjects();

    /**
     * Get row object at row.
     * 
     * @param row Row of the row data object.
     * @return Row object at row.
     */
    public C getRowObject(int row);
}
