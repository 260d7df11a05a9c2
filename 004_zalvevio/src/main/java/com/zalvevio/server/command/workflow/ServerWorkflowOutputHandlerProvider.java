/*
 * Keeps one ServerWorkflowOutputHandler per workflow element, keyed by the element's unique id, so
 * a handler created when an element runs can be found again later from the same element. The
 * constructor captures the shared workflow, session, log, persistence container, path function and
 * metadata handler once. getOrCreateHandler passes all of these, plus the input URLs given for
 * that element, into each new handler. A single WorkflowDuplicatedOutputHandler is built here and
 * handed to every handler this provider creates. The handler map is wrapped as synchronized.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.WorkflowOutputPathFunction;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowDuplicatedOutputHandler;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSource;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandler;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ServerWorkflowOutputHandlerProvider {
    private final WorkflowInputNameSource<ClcUrlParameter> nameSource;
    private final AlgoLog algoLog;
    /**
     * Keyed by WorkflowElement.getUniqueId(); the synchronized wrapper guards each single get or
     * put call.
     */
    private final Map<String, ServerWorkflowOutputHandler> handlers;
    private final CLCServerApplicationSession session;
    private final Workflow workflow;
    private final List<ClcUrlParameter> inputUrls;
    private final PersistenceContainer persistenceContainer;
    private final WorkflowOutputPathFunction outputPathFunction;
    private final WorkflowResultMetadataHandler metadataHandler;
    private final WorkflowDuplicatedOutputHandler duplicatedOutputHandler;

    ServerWorkflowOutputHandlerProvider(Workflow workflow,
                                        WorkflowInputNameSource<ClcUrlParameter> nameSource,
                                        AlgoLog algoLog,
                                        CLCServerApplicationSession session,
                                        List<ClcUrlParameter> inputUrls,
                                        PersistenceContainer persistenceContainer,
                                        WorkflowOutputPathFunction outputPathFunction,
                                        WorkflowResultMetadataHandler metadataHandler,
                                        ApplicationContext context)
    {
        this.workflow = workflow;
        this.nameSource = nameSource;
        this.algoLog = algoLog;
        this.session = session;
        this.inputUrls = inputUrls;
        this.persistenceContainer = persistenceContainer;
        this.handlers = Collections.synchronizedMap(new HashMap<>());
        this.outputPathFunction = outputPathFunction;
        this.metadataHandler = metadataHandler;
        // Created once per provider, so all handlers from this provider share this
        // duplicated-output handler instance.
        this.duplicatedOutputHandler = new WorkflowDuplicatedOutputHandler(context);
    }

    ServerWorkflowOutputHandler getHandler(WorkflowElement e)
    {
        // Returns null when no handler has been created for this element's id yet;
        // ServerWorkflowWiring turns that null into an empty input list.
        return handlers.get(e.getUniqueId());
    }

    Collection<ServerWorkflowOutputHandler> getHandlers()
    {
        // This is the live values view of the synchronized map; iterating it while handlers are
        // being added requires holding the map's lock.
        return handlers.values();
    }

    ServerWorkflowOutputHandler getOrCreateHandler(WorkflowElement e, List<ClcUrlParameter> inputUrls)
    {
        // An existing handler is returned as is, so repeated calls for the same element id yield
        // the same instance and the inputUrls argument of later calls is not used.
        ServerWorkflowOutputHandler handler = getHandler(e);
        if (handler != null)
        {
            return handler;
        }
        else
        {
            // The handler receives two input lists: the per-element inputUrls argument and the
            // provider-wide list given to the constructor.
            handler = new ServerWorkflowOutputHandler(e, algoLog, session, workflow, nameSource, inputUrls,
                    this.inputUrls, persistenceContainer, outputPathFunction, metadataHandler, duplicatedOutputHandler);
            handlers.put(e.getUniqueId(), handler);
            return handler;
        }
    }
}
