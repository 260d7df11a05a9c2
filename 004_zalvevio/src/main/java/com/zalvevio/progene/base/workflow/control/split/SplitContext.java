/*
 * Supplies what a split run needs: the workflow definition, parameter access, a log handler for
 * control info, and the connection injector; getInjectionPoint defaults to null.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.progene.base.workflow.control.LogHandler;

public interface SplitContext
{
    WorkflowTransform getDefinition();

    AlgoParametersAccessor getParametersAccessor();

    LogHandler getControlInfo();

    ConnectionInjector getConnectionInjector();

    /**
     * May be null if not supported.
     */
    default ExecutionNumberSource getInjectionPoint()
    {
        return null;
    }
}
