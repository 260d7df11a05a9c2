/*
 * Creates workflow handlers by passing the given channel to the shared WorkflowFactory instance
 * and returning the handler that factory builds.
 */
package com.zalvevio.progene.base.workflow.channel.create;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.create.WorkflowCreateFacade;
import com.zalvevio.plugins.workflow.WorkflowFactory;

public class WorkflowCreateFacadeImpl implements WorkflowCreateFacade {
  public WorkflowHandler createWorkflowHandler(Channel<?> channel){
    return WorkflowFactory.getInstance().createWorkflowHandler(channel);
  }
}
