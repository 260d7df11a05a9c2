/*
 * Something with a settable two-value position and a cell id.
 */
package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.math.misc.DoubleDouble;

public interface WorkflowLocatable {
    void setLocation(DoubleDouble location);

    DoubleDouble getLocation();

    String getCellId();
}
