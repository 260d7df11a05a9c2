/*
 * A batch holding exactly one input object: it is named after that object, returns it as a
 * one-element unmodifiable list, and always reports being determined by a singleton input object.
 */
package com.zalvevio.progene.base.workflow.input;

import java.util.Collections;
import java.util.List;

/**
 * Constant single input object batch;
 */
public class SingletonWorkflowInputObjectBatch implements WorkflowInputObjectBatch {

    private final WorkflowInputObject object;

    public SingletonWorkflowInputObjectBatch(WorkflowInputObject object) {
        this.object = object;
    }

    @Override
    public String getName() {
        return this.object.getName();
    }

    @Override
    public List<? extends WorkflowInputObject> getObjects() {
        return Collections.singletonList(object);
    }

    @Override
    public boolean isDeterminedBySingletonInputObject() {
        return true;
    }

}
