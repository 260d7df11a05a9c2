package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.clc.base.workflow.control.WorkflowOutputPathFunction;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowDuplicatedOutputHandler;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSource;
import com.zalvevio.api.clc.base.workflow.log.WorkflowLogCombiner;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowIdTool;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.UrlHelper;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Handles the results of one workflow element run as a server process. The wiring registers the
 * element's output handlers (by unique handler id) with their kind; when the element's process
 * has finished, its outputs that go to workflow outputs are named and placed in the workflow
 * destination as the output element's settings say, get workflow history and result metadata,
 * and the element's own log is merged into the workflow log. Downstream elements read the
 * element's outputs per handler id.
 */
final class ServerWorkflowOutputHandler {

    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Workflow, ServerWorkflowOutputHandler.class);

    private final WorkflowElement element;
    private final AlgoLog algoLog;
    private final CLCServerApplicationSession session;
    private final Workflow workflow;
    private final WorkflowInputNameSource<ClcUrlParameter> nameSource;
    private final List<ClcUrlParameter> elementInputs;
    private final List<ClcUrlParameter> workflowInputs;
    private final PersistenceContainer destination;
    private final WorkflowOutputPathFunction outputPathFunction;
    private final WorkflowResultMetadataHandler metadataHandler;
    private final WorkflowDuplicatedOutputHandler duplicatedOutputHandler;

    /**
     * Handler id -> kind of output, in the order the wiring registered them.
     */
    private final Map<String, OutputType> outputTypes = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Handler id -> output channel of the finished process.
     */
    private final Map<String, ServerAlgoChannelOutput> channelsByHandlerId = new HashMap<>();
    /**
     * Reference given by the process -> reference after the object was placed in the destination.
     */
    private final Map<ClcUrlParameter, ClcUrlParameter> placedReferences = new HashMap<>();
    /**
     * Output element name -> references of the objects placed for it.
     */
    private final Map<String, List<ClcUrlParameter>> postedToOutput = new HashMap<>();

    private volatile String processId;
    private volatile ServerCommandOutput output;
    private volatile boolean completed = false;

    ServerWorkflowOutputHandler(WorkflowElement element,
                                AlgoLog algoLog,
                                CLCServerApplicationSession session,
                                Workflow workflow,
                                WorkflowInputNameSource<ClcUrlParameter> nameSource,
                                List<ClcUrlParameter> elementInputs,
                                List<ClcUrlParameter> workflowInputs,
                                PersistenceContainer destination,
                                WorkflowOutputPathFunction outputPathFunction,
                                WorkflowResultMetadataHandler metadataHandler,
                                WorkflowDuplicatedOutputHandler duplicatedOutputHandler) {
        this.element = element;
        this.algoLog = algoLog;
        this.session = session;
        this.workflow = workflow;
        this.nameSource = nameSource;
        this.elementInputs = elementInputs;
        this.workflowInputs = workflowInputs;
        this.destination = destination;
        this.outputPathFunction = outputPathFunction;
        this.metadataHandler = metadataHandler;
        this.duplicatedOutputHandler = duplicatedOutputHandler;
    }

    void addOutput(String handlerId, OutputType outputType) {
        outputTypes.put(handlerId, outputType);
    }

    void setProcessId(String processId) {
        this.processId = processId;
    }

    Optional<String> getProcessId() {
        return Optional.ofNullable(processId);
    }

    boolean isCompleted() {
        return completed;
    }

    ServerCommandOutput getOutput() {
        return output;
    }

    /**
     * Empty until the element's process has finished, or when the process gave nothing on the
     * handler's channel.
     */
    List<ClcUrlParameter> getOutputUrls(String handlerId) {
        synchronized (channelsByHandlerId) {
            ServerAlgoChannelOutput channel = channelsByHandlerId.get(handlerId);
            if (channel == null) {
                return CreateList.of();
            }
            return CreateList.from(channel.getChannelOutputObjectReferences());
        }
    }

    /**
     * Empty when nothing was placed for an output element of that name.
     */
    List<ClcUrlParameter> getOutputsPostedTo(String outputElementName) {
        synchronized (placedReferences) {
            List<ClcUrlParameter> posted = postedToOutput.get(outputElementName);
            return posted == null ? CreateList.of() : CreateList.from(posted);
        }
    }

    /**
     * Points the references of the output's channels at the objects as placed in the destination.
     */
    void updateOutput(ServerCommandOutput commandOutput) {
        if (!(commandOutput instanceof ServerCommandAlgoOutput)) {
            return;
        }
        synchronized (placedReferences) {
            for (ServerAlgoChannelOutput channel : (List<ServerAlgoChannelOutput>) ((ServerCommandAlgoOutput) commandOutput).getServerAlgoOutputChannels()) {
                List<ClcUrlParameter> references = channel.getChannelOutputObjectReferences();
                for (int i = 0; i < references.size(); i++) {
                    ClcUrlParameter placed = placedReferences.get(references.get(i));
                    if (placed != null) {
                        references.set(i, placed);
                    }
                }
                Set<ClcUrlParameter> persisted = channel.getPersistedAndNonDirtySubset();
                if (persisted != null) {
                    for (Map.Entry<ClcUrlParameter, ClcUrlParameter> entry : placedReferences.entrySet()) {
                        if (persisted.remove(entry.getKey())) {
                            persisted.add(entry.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the output of the element's finished process. Channels are matched to the registered
     * handler ids by their class key; outputs for workflow outputs (and copies) are then placed,
     * intermediates stay where the process put them.
     */
    void setOutput(ServerCommandOutput commandOutput) {
        this.output = commandOutput;
        if (commandOutput instanceof ServerCommandAlgoOutput) {
            ServerCommandAlgoOutput algoOutput = (ServerCommandAlgoOutput) commandOutput;
            synchronized (channelsByHandlerId) {
                for (ServerAlgoChannelOutput channel : (List<ServerAlgoChannelOutput>) algoOutput.getServerAlgoOutputChannels()) {
                    for (WorkflowConnection connection : WorkflowTool.findConnectionForSource(workflow, element)) {
                        WorkflowHandler handler = connection.getOutputReference();
                        if (handler != null && handler.getClassKey().equals(channel.getClassKey())) {
                            channelsByHandlerId.put(WorkflowIdTool.toUniqueId(element, handler, true), channel);
                        }
                    }
                }
            }
            placeOutputs();
            mergeElementLog(algoOutput);
        }
        this.completed = true;
    }

    private void placeOutputs() {
        Map<String, OutputType> types;
        synchronized (outputTypes) {
            types = new LinkedHashMap<>(outputTypes);
        }
        for (Map.Entry<String, OutputType> entry : types.entrySet()) {
            if (entry.getValue() == OutputType.INTERMEDIATE) {
                continue;
            }
            ServerAlgoChannelOutput channel;
            synchronized (channelsByHandlerId) {
                channel = channelsByHandlerId.get(entry.getKey());
            }
            if (channel == null) {
                continue;
            }
            for (WorkflowConnection connection : WorkflowTool.findConnectionForSource(workflow, element)) {
                WorkflowHandler handler = connection.getOutputReference();
                if (handler == null || !entry.getKey().equals(WorkflowIdTool.toUniqueId(element, handler, true))
                        || !WorkflowBaseTool.isOutputAction(connection.getTarget())) {
                    continue;
                }
                String pattern = getOutputPattern(connection.getTarget());
                for (ClcUrlParameter reference : CreateList.from(channel.getChannelOutputObjectReferences())) {
                    placeOutput(reference, connection, pattern);
                }
            }
        }
    }

    /**
     * The output element's name pattern, preceded by the path the output path function gives for
     * it (e.g. "a/b" and "{name}" give "a/b/{name}").
     */
    private String getOutputPattern(WorkflowElement outputElement) {
        String pattern = ServerWorkflowTool.resolveOutputName(outputElement, nameSource, session);
        Optional<Path> precedingPath = outputPathFunction.getPrependingPath(outputElement);
        if (precedingPath.isPresent()) {
            return precedingPath.get().resolve(pattern).toString();
        }
        return pattern;
    }

    /**
     * An object already given to another output is copied first, with history telling so, as one
     * object cannot stand in two outputs. A failure is logged and leaves the object where the
     * process put it.
     */
    private void placeOutput(ClcUrlParameter reference, WorkflowConnection connection, String pattern) {
        PersistenceStructure structure = ServerWorkflowTool.getPersistenceStructure(reference, session);
        if (structure == null) {
            LOG.warn("Could not find output " + reference + " of " + element.getName());
            return;
        }
        try {
            ClcObject object = structure.getObject();
            if (duplicatedOutputHandler.hasBeenPostedToAnyOutput(object)) {
                ClcObject copy = object.createObject();
                duplicatedOutputHandler.addHistoryExplainingCopy(object, copy, connection);
                structure = ServerWorkflowTool.insertCommand(session, destination, workflow).run(copy);
                if (structure == null) {
                    return;
                }
                object = structure.getObject();
            }
            ModelService.beginSessionOnThread(session);
            try {
                object.startNoUndoBlock();
                WorkflowBaseTool.addWorkflowAnnotations(object, workflow);
                WorkflowBaseTool.cloneHistoryFromInputObjects(object,
                        ServerWorkflowTool.getPersistenceObjects(elementInputs, session), new OriginalInputPredicate());
                metadataHandler.addMetadata(object, connection);
                object.endNoUndoBlock();
                object.save();
            } finally {
                ModelService.endSessionOnThread();
            }
            ServerWorkflowTool.relocateAndRename(pattern, structure, destination, session);
            duplicatedOutputHandler.recordPostedToOutput(element, object);
            ClcUrlParameter placed = UrlHelper.createClcUrlParameter(structure, session);
            synchronized (placedReferences) {
                placedReferences.put(reference, placed);
                postedToOutput.computeIfAbsent(connection.getTarget().getName(), name -> CreateList.of()).add(placed);
            }
        } catch (PersistenceException | AuthenticationFailureException | RuntimeException e) {
            LOG.warn("Failed to place output " + reference + " of " + element.getName(), e);
        }
    }

    /**
     * The element's own log is merged into the workflow log with the element's name in front of
     * each entry, and then removed.
     */
    private void mergeElementLog(ServerCommandAlgoOutput algoOutput) {
        ClcUrlParameter logReference = algoOutput.getLogObjRef();
        if (logReference == null || algoLog == null) {
            return;
        }
        PersistenceStructure structure = ServerWorkflowTool.getPersistenceStructure(logReference, session);
        if (structure == null || !(structure.getObject() instanceof AlgoLog)) {
            return;
        }
        final AlgoLog elementLog = (AlgoLog) structure.getObject();
        synchronized (algoLog) {
            WorkflowLogCombiner combiner = new WorkflowLogCombiner(algoLog);
            combiner.addLog(new WorkflowLogCombiner.IncomingLog() {
                @Override
                public String getEntryPrefix() {
                    return element.getName() + ": ";
                }

                @Override
                public AlgoLog getLog() {
                    return elementLog;
                }
            });
            combiner.writeEntries();
        }
        ServerWorkflowTool.deleteCommand(session).run(structure);
        algoOutput.setLogObjRef(null);
    }

    /**
     * History is cloned only from objects that are among the workflow's inputs.
     */
    private class OriginalInputPredicate implements Predicate<ClcObject> {
        private final Collection<ClcObject> originals = ServerWorkflowTool.getPersistenceObjects(workflowInputs, session);

        @Override
        public boolean isSatisfiedBy(ClcObject object) {
            return originals.contains(object);
        }
    }
}
