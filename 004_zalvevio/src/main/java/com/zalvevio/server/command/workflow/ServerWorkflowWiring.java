/*
 * Server-side WorkflowWiring over ClcUrlParameter inputs. It opens a model session for the server
 * session around the intermediate-folder lookup. Before the base class collects a job's inputs, it
 * empties the target element's channel object references. It supplies an element's input data from
 * the output URLs held by that element's ServerWorkflowOutputHandler, found through the shared
 * provider. An element with no handler in the provider contributes an empty list.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowElementJob;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputCollector;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowWiring;
import com.zalvevio.api.clc.workflow.util.WorkflowIdTool;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ModelService;

import java.util.List;

class ServerWorkflowWiring extends WorkflowWiring<ClcUrlParameter> {

    private final ServerWorkflowOutputHandlerProvider outputHandlerProvider;
    private final CLCServerApplicationSession session;

    ServerWorkflowWiring(Workflow workflow, ServerWorkflowOutputHandlerProvider outputHandlerProvider, PersistenceContainer intermediateOutputFolder, CLCServerApplicationSession session) {
        super(workflow, intermediateOutputFolder);
        this.outputHandlerProvider = outputHandlerProvider;
        this.session = session;
    }

    @Override
    protected PersistenceContainer getIntermediateContainer(WorkflowElement element) throws PersistenceException {
        // An authentication failure becomes PersistenceException and the base lookup is skipped;
        // once opened, the session is ended in finally.
        try {
            ModelService.beginSessionOnThread(session);
        } catch (AuthenticationFailureException e) {
            throw new PersistenceException(e);
        }
        try {
            return super.getIntermediateContainer(element);
        } finally {
            ModelService.endSessionOnThread();
        }
    }

    @Override
    protected void collectAllInput(WorkflowElementJob job, WorkflowInputCollector<ClcUrlParameter> urlCollector) {
        // Each channel's reference list is emptied before the base collection runs, so any
        // references present afterwards come from that collection step. The raw-list cast treats
        // the channels as ServerAlgoChannelInput.
        for (ServerAlgoChannelInput channelInput : (List<ServerAlgoChannelInput>) (List) ServerWorkflowTool.getAlgoParameters(job.getTarget()).getServerAlgoInputChannels()) {
            channelInput.getChannelInputObjectReferences().clear();
        }
        super.collectAllInput(job, urlCollector);
    }

    @Override
    protected List<ClcUrlParameter> getElementInputData(WorkflowElement e, WorkflowHandler workflowHandler) {
        ServerWorkflowOutputHandler handler = outputHandlerProvider.getHandler(e);
        if (handler != null) {
            // The handler is found by the element itself; its output URLs are then selected by a
            // unique id built from the element and the workflow handler.
            return handler.getOutputUrls(WorkflowIdTool.toUniqueId(e, workflowHandler, true));
        } else {
            // No handler was created for this element, so an empty list is returned rather than
            // null.
            return CreateList.of();
        }
    }
}
