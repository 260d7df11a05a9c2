package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;

import java.util.Collection;

/**
 * Defines how a connection in the definition is mapped to any injected nodes corresponding to it.
 */
public interface ConnectionInjector
{
    /**
     * Returns the injected begin controls for one definition connection; an empty result means
     * none.
     */
    Collection<InjectedBeginControlInfo> getInjectedControls(WorkflowConnection connection);
}
