package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

import java.util.Collection;

/**
 * Represents the "other side" of a dependency within a control workflow
 */
abstract class DownstreamDependency {

    /**
     * Level 0 means not nested, and any positive level counts as nested.
     */
    public static final int NO_NESTING_LEVEL = 0;
    private final SubWorkflow subWorkflow;
    private final int nestingLevel;

    public DownstreamDependency(final SubWorkflow subWorkflow, final int nestingLevel) {
        this.subWorkflow = subWorkflow;
        this.nestingLevel = nestingLevel;
    }

    public SubWorkflow getSubWorkflow() {
        return subWorkflow;
    }

    /**
     * whether this dependency targets the start of a control
     */
    public abstract boolean isStartOfControl();
    
    /**
     * only for "start of iterate-control"
     */
    public abstract Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos() throws ControlWorkflowUnexpectedExecutionException;
    
    public boolean isNested() {
        return nestingLevel > NO_NESTING_LEVEL;
    }
    
    @Override
    public abstract String toString();
}
