/*
 * Base class for the sources of injected begin-control infos, each tied to a sub-workflow and a
 * nesting level. Subclasses report whether injection is possible and supply the infos, and
 * fetching them may fail with WorkflowGraphException.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

import java.util.Collection;

abstract class InjectionSource {

    public static final int DEFAULT_LEVEL = 0;

    private final SubWorkflow subWorkflow;
    private final int level;

    public InjectionSource(SubWorkflow subWorkflow, int level) {
        this.subWorkflow = subWorkflow;
        this.level = level;
    }
    public SubWorkflow getSubWorkflow() {
        return subWorkflow;
    }
    public abstract boolean isInjectable();
    public abstract Collection<InjectedBeginControlInfo> getInjectedInfos() throws WorkflowGraphException;
    /**
     * Level 0 is the default; any higher level, such as 1, counts as nested.
     */
    public boolean isNested() {
        return level > DEFAULT_LEVEL;
    }
    @Override
    public abstract String toString();
}
