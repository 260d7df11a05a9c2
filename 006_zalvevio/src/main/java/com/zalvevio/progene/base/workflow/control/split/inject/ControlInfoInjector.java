package com.zalvevio.progene.base.workflow.control.split.inject;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;

import java.util.Collection;

/**
 * Implementations choose per connection which extra begin control infos to add;
 * EmptyControlInfoInjector.NULL_INSTANCE adds none.
 */
public interface ControlInfoInjector {

  /**
   * Can give a collection of BeginControlInfos that are NOT part
   * of the source WorkflowHandlers, but are 'injected' underneath
   * the source handlers.
   * <br>The beginControlInfos returned here are used to supplement the beginControlInfos
   * of the connectionToControl's source handlers in the up hierarchy.
   */
  Collection<InjectedBeginControlInfo> getBeginControlInfos(WorkflowConnection connectionToControl);
}
