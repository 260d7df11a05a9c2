/*
 * Stateless WorkflowCreateFacade implementation that builds a workflow handler for a given output
 * channel by delegating to the instance returned by WorkflowFactory.getInstance.
 */
package com.zalvevio.progene.base.workflow.channel.create;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.create.WorkflowCreateFacade;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.plugins.workflow.WorkflowFactory;

@ClcObfuscationExclude
public class WorkflowCreateFacadeImpl implements WorkflowCreateFacade {

    @Override
    public WorkflowHandler createWorkflowHandler(Channel<?> outputChannel) {
        // Nothing is cached; each call asks the factory anew.
        return WorkflowFactory.getInstance().createWorkflowHandler(outputChannel);
    }
}
