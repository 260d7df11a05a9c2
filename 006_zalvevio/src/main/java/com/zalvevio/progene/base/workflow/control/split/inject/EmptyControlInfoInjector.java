/*
 * Supplies a ControlInfoInjector that injects nothing, so callers keep only the begin control
 * infos of the connection's own source handlers.
 */
package com.zalvevio.progene.base.workflow.control.split.inject;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;

import java.util.Collection;
import java.util.Collections;

public class EmptyControlInfoInjector implements ControlInfoInjector {

  public static final ControlInfoInjector NULL_INSTANCE = new EmptyControlInfoInjector();

  @Override
  public Collection<InjectedBeginControlInfo> getBeginControlInfos(WorkflowConnection connectionToControl) {
    // Every connection gets the JDK's shared immutable empty set, so callers must not add to the
    // result.
    return Collections.emptySet();
  }
}
