package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.math.misc.DoubleDouble;

/**
 * An object that can be located.
 */
public interface WorkflowLocatable {
    /**
     * Set the location of the locatable.
     * @param location the location
     */
    void setLocation(DoubleDouble location);

    /**
     * Get the location of the locatable.
     * @return the location
     */
    DoubleDouble getLocation();

    /**
     * Get the cell id.
     * @return the id of the cell.
     */
    String getCellId();
}
