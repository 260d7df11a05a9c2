/*
 * Gives workflow elements an execution number and a class key, plus a unique id derived from both
 * and a transient editor location. Every change to the class key or the execution number rebuilds
 * the id, so the three stay consistent.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.progene.base.workflow.editor.WorkflowNumbered;
import com.zalvevio.progene.base.workflow.editor.WorkflowLocatable;

abstract class AbstractWorkflowNumbered extends AbstractClcObject implements
        WorkflowNumbered, WorkflowLocatable {

    private static final long serialVersionUID = 1L;
    protected int executionNumber = 1;
    /**
     * The constructor overwrites this with an id built while classKey is still null.
     */
    protected String uniqueId = "";
    protected String classKey;
    /**
     * Transient, so the location is lost on serialization.
     */
    private transient DoubleDouble coordinates;

    protected AbstractWorkflowNumbered() {
        uniqueId = createUniqueId();
    }

    @Override
    public DoubleDouble getLocation() {
        return coordinates;
    }

    @Override
    public void setLocation(DoubleDouble d) {
        coordinates = d;
    }

    protected final String createUniqueId() {
        return WorkflowElementUniqueIdUtils.getUniqueId(classKey, executionNumber);
    }

    public final void setClassKey(String classKey) {
        this.classKey = classKey;
        uniqueId = createUniqueId();
    }

    @Override
    public final void setExecutionNumber(int index) {
        executionNumber = index;
        uniqueId = createUniqueId();
    }

    @Override
    public final String getUniqueId() {
        // Regenerates the id from the current class key and number if it was cleared.
        if (uniqueId == null) {
            uniqueId = createUniqueId();
        }
        return uniqueId;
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
