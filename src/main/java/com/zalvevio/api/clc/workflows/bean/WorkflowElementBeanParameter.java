package com.zalvevio.api.clc.workflows.bean;

import java.io.Serializable;

/**
 * The parameters a workflow element bean carries; subclasses decide their form.
 */
public abstract class WorkflowElementBeanParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A copy that shares no mutable state with this instance.
     */
    public abstract WorkflowElementBeanParameter createCopy();
}
