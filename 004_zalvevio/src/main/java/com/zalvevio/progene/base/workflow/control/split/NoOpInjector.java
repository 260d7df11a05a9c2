/*
 * Connection injector that reports no injected begin-controls for any connection; the shared
 * INSTANCE serves every caller, and each call returns an immutable empty set.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;

import java.util.Collection;
import java.util.Collections;

public class NoOpInjector implements ConnectionInjector
{
    public static final ConnectionInjector INSTANCE = new NoOpInjector();

    @Override
    public Collection<InjectedBeginControlInfo> getInjectedControls(WorkflowConnection connection)
    {
        return Collections.emptySet();
    }
}
