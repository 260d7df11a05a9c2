/*
 * Base giving workflow elements a class key, an execution number, a unique id derived from both,
 * and a canvas location. The id is recomputed whenever the class key or execution number changes
 * through the setters, and regenerated if it has become null. `getId` returns the same value as
 * `getUniqueId`. The location is transient and is not kept by serialization.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.progene.base.workflow.editor.WorkflowLocatable;
import com.zalvevio.progene.base.workflow.editor.WorkflowNumbered;

abstract class AbstractWorkflowNumbered extends AbstractClcObject implements WorkflowNumbered, WorkflowLocatable {
    private static final long serialVersionUID = 1L;
    protected int executionNumber = 1;
    protected String uniqueId = "";
    protected String classKey;
    private transient DoubleDouble coordinates;

    protected AbstractWorkflowNumbered() {
        // Field initializers run before this, so the first id is derived with a null class key and
        // execution number 1; `setClassKey` recomputes it.
        this.uniqueId = createUniqueId();
    }

    @Override
    public DoubleDouble getLocation() {
        return coordinates;
    }

    @Override
    public void setLocation(DoubleDouble coords) {
        coordinates = coords;
    }

    protected final String createUniqueId() {
        return WorkflowElementUniqueIdUtils.getUniqueId(classKey, executionNumber);
    }

    public final void setClassKey(String classKey) {
        this.classKey = classKey;
        this.uniqueId = createUniqueId();
    }

    @Override
    public final void setExecutionNumber(int nr) {
        this.executionNumber = nr;
        // Direct writes to the field, as in `restoreState`, skip this recomputation and must set
        // `uniqueId` themselves.
        this.uniqueId = createUniqueId();
    }

    @Override
    public final String getUniqueId() {
        // A null id is regenerated lazily from the current class key and execution number.
        if (this.uniqueId == null) {
            this.uniqueId = createUniqueId();
        }
        return this.uniqueId;
    }

    @Override
    public final String getId() {
        return getUniqueId();
    }

    @Override
    public String getClassKey() {
        return classKey;
    }
}
