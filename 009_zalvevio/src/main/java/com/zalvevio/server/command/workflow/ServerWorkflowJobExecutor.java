/*
 * Runs each workflow element job by launching that element's server algorithm through the
 * child-process proxy and polling until the process finishes. While no result has been stored yet,
 * the element is fed the workflow's source objects. After that, each element's inputs come from
 * the stored outputs of its upstream elements along the workflow connections, converted through
 * TypeRegistry when the channel types differ. Finished outputs get history copied from their
 * inputs and the source, are saved, and are recorded by element unique id. That map feeds later
 * input gathering and is exposed by getResults, and every job is finished however it ends.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.algorithm.AlgoExecutionValidationException;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.plugins.workflow.ConnectionJob;
import com.zalvevio.plugins.workflow.ThreadedJobLauncher;
import com.zalvevio.plugins.workflow.TypeRegistry;
import com.zalvevio.server.command.master.ChildProcessRegisterExecutionProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Job launcher that runs each workflow element as a server algorithm
 */
@SuppressWarnings("rawtypes")
class ServerWorkflowJobExecutor extends ThreadedJobLauncher<ConnectionJob> {

    private final ChildProcessRegisterExecutionProxy executionProxy;
    private final Workflow workflow;
    /**
     * Keyed by element unique id. It is written only after a run completes without exceptions and
     * is read by gatherInputObjects to find upstream outputs.
     */
    private final Map<String, ServerWorkflowJobResult> results = new HashMap<String, ServerWorkflowJobResult>();
    private final ClcUrlParameter destination;
    private final List<ClcUrlParameter> source;
    private final IntermediateResultHandler intermediateResultHandler;

    ServerWorkflowJobExecutor(ChildProcessRegisterExecutionProxy executionProxy, Workflow workflow,
            WorkflowCommandParameters parameters, IntermediateResultHandler intermediateResultHandler) {
        super();
        this.executionProxy = executionProxy;
        this.workflow = workflow;
        this.intermediateResultHandler = intermediateResultHandler;
        destination = parameters.getServerWorkflowDestination();
        source = parameters.getServerWorkflowSource();
    }

    /**
     * A read-only view, so later writes by running jobs still show through it.
     */
    Map<String, ServerWorkflowJobResult> getResults() {
        return Collections.unmodifiableMap(results);
    }

    @Override
    protected void innerExecute(ConnectionJob job) throws Exception {
        try {
            WorkflowElement element = job.getTarget2();
            ServerCommandReference workflowCommandReference = ((WorkflowElementBeanParameterExternal) element.getParameters()).getWorkflowCommandReference();
            ServerCommandAlgoParameters commandParameters = ((ServerCommandAlgoParameters)workflowCommandReference.getCommandParameters());
            List<ClcUrlParameter> inputObjects = new ArrayList<ClcUrlParameter>();

            // An empty map also covers the case where earlier jobs ended without storing a result.
            // In this branch inputObjects stays empty, so history below is cloned from the source
            // alone.
            if (results.isEmpty()) {
                List<ServerAlgoChannelInput> serverAlgoInputChannels = commandParameters.getServerAlgoInputChannels();
                // The source goes on the first existing input channel, or on a newly appended
                // channel when the algorithm declares none.
                if (serverAlgoInputChannels.size() > 0) {
                    serverAlgoInputChannels.get(0).setChannelInputObjectReferences(source);
                } else {
                    ServerAlgoChannelInput algoChannelInput = new ServerAlgoChannelInput();
                    algoChannelInput.setChannelInputObjectReferences(source);
                    serverAlgoInputChannels.add(algoChannelInput);
                }
            } else {
                inputObjects = gatherInputObjects(element);
            }

            ServerAlgoDestination serverDestination = new ServerAlgoDestination();
            serverDestination.setDestination(destination);
            // The destination is appended to the command's existing destination list rather than
            // replacing it.
            commandParameters.getServerAlgoDestinations().add(serverDestination);
            String sessionId = executionProxy.execute(workflowCommandReference);
            ClcProcessReflection sessionProcess = executionProxy.getSessionProcess(sessionId);
            // The loop ends only through a return or an exception, refreshing the process snapshot
            // every 3000 ms.
            while (true) {
                if ( sessionProcess.isDone() || job.isStarted() ) {
                    List<?> processExceptions = sessionProcess.getProcessExceptions();
                    if ( !processExceptions.isEmpty() ) {
                        // Only the first process exception is inspected. A validation exception
                        // ends the job quietly with no stored result, so downstream elements get
                        // nothing from this element. Any other exception becomes a
                        // RuntimeException that the outer catch reports on the job.
                        ThinException e = (ThinException) processExceptions.iterator().next();
                        if (e.getExceptionClassName().equals(AlgoExecutionValidationException.class.getName())) {
                            return;
                        }
                        throw new RuntimeException(e.getMessage());
                    }
                    ServerCommandOutput processOutput = executionProxy.getProcessOutput(sessionId);
                    if (processOutput instanceof ServerCommandAlgoOutput) {
                        List<ClcUrlParameter> outputObjects = new ArrayList<ClcUrlParameter>();
                        List<ServerAlgoChannelOutput> serverAlgoOutputChannels = ((ServerCommandAlgoOutput) processOutput).getServerAlgoOutputChannels();

                        for ( final ServerAlgoChannelOutput output : serverAlgoOutputChannels ) {
                            outputObjects.addAll(output.getChannelOutputObjectReferences());
                        }

                        // Both lists are converted once and serve as the history sources for every
                        // output object.
                        List<ClcObject> inputClcObjects = WorkflowServerTool.getClcObjectsFrom(inputObjects);
                        List<ClcObject> sourceClcObjects = WorkflowServerTool.getClcObjectsFrom(source);

                        for ( final ClcUrlParameter output : outputObjects ) {
                            ClcObject clcObject = WorkflowServerTool.getClcObjectsFrom(output);
                            // Output references that resolve to no object are skipped, neither
                            // updated nor saved.
                            if ( clcObject != null ) {
                                WorkflowBaseTool.cloneHistoryFromInputObjects(clcObject, sourceClcObjects, inputClcObjects);
                                clcObject.save();
                            }
                        }
                    }
                    // A result is stored even when the output is not algorithm output, but
                    // gatherInputObjects ignores such entries.
                    results.put(element.getUniqueId(), new ServerWorkflowJobResult(processOutput, element, sessionId));
                    return;
                } else {
                    try {
                        // An interrupt is swallowed and polling continues.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                    sessionProcess = executionProxy.getSessionProcess(sessionId);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            job.reportError2(e);
        } finally {
            job.finish();
        }
    }

    private List<ClcUrlParameter> gatherInputObjects(WorkflowElement element) {
        // The command parameters are modified in place and channels are later filled with addAll.
        // Without this clearing, references already on a channel would stay next to the new ones.
        for ( final ServerAlgoChannelInput inputChannel : (List<ServerAlgoChannelInput>) getAlgoParameters(element).getServerAlgoInputChannels() ) {
           inputChannel.getChannelInputObjectReferences().clear();
        }

        String elementId = element.getUniqueId();
        List<ClcUrlParameter> list = new ArrayList<ClcUrlParameter>();

        // Every connection whose target is this element contributes. An upstream element with no
        // stored result, or with output that is not algorithm output, contributes nothing.
        for ( final WorkflowConnection connection : workflow.getWorkflowConnections() ) {
            String targetId = connection.getTarget().getUniqueId();
            if (targetId.equals(elementId)) {
                ServerWorkflowJobResult result = results.get(connection.getSource().getUniqueId());
                if (result != null) {
                    if (result.getAlgoOutput() instanceof ServerCommandAlgoOutput) {
                        List<ServerAlgoChannelOutput> channels = ((ServerCommandAlgoOutput)result.getAlgoOutput()).getServerAlgoOutputChannels();
                        list.addAll(transferChannelOutputs(element, connection, channels));
                    }
                }
            }
        }

        return list;
    }

    private List<ClcUrlParameter> transferChannelOutputs(WorkflowElement element,
            WorkflowConnection<? extends WorkflowElement> connection, List<ServerAlgoChannelOutput> outputChannels) {
        // Channels are matched by the connection's input and output references. If either side has
        // no match, nothing is transferred.
        ServerAlgoChannelInput input = (ServerAlgoChannelInput) WorkflowExecutionHelper.findMatchingChannel( getAlgoParameters(element).getServerAlgoInputChannels(), connection.getInputReference() );
        ServerAlgoChannelOutput output = WorkflowExecutionHelper.findMatchingChannel( outputChannels, connection.getOutputReference() );
        if ( output == null || input == null) {
            return Collections.emptyList();
        }

        try {
            // Channel types are loaded by class name. When no conversion is needed, the references
            // pass straight through. If a class cannot be loaded, the error is printed, an empty
            // list is returned and the input channel gets nothing.
            Class inputType = Class.forName( input.getOutputType() );
            Class outputType = Class.forName( output.getOutputType() );
            if ( !TypeRegistry.needsConversion(outputType, inputType) ) {
                List<ClcUrlParameter> channelOutputObjectReferences = output.getChannelOutputObjectReferences();
                input.getChannelInputObjectReferences().addAll(channelOutputObjectReferences);
                return channelOutputObjectReferences;
            }

            return convertChannelObjects( input, output, inputType, outputType );
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    private List<ClcUrlParameter> convertChannelObjects( ServerAlgoChannelInput input, ServerAlgoChannelOutput output, Class inputType, Class outputType ) {
        // The output objects are loaded, converted from the output type to the input type, and
        // each converted object is registered with the intermediate result handler to get a URL
        // parameter. Objects that map to null are dropped.
        List<ClcUrlParameter> convertedResults = toUrlParameters( TypeRegistry.convert(outputType, inputType, WorkflowServerTool.getClcObjectsFrom(output.getChannelOutputObjectReferences())) );
        input.getChannelInputObjectReferences().addAll(convertedResults);
        return convertedResults;
    }

    private List<ClcUrlParameter> toUrlParameters(Collection<ClcObject> intermediateResults) {
        return IterableTools.getMappedAndNullFilteredList(intermediateResults, intermediateResultMapper);
    }

    /**
     * The mapper reads intermediateResultHandler when it is called, not when it is created. Field
     * initializers run before the constructor body, but the mapper is only invoked after the
     * constructor has assigned the handler.
     */
    private final Mapper<ClcObject, ClcUrlParameter> intermediateResultMapper = new Mapper<ClcObject, ClcUrlParameter>() {
        @Override
        public ClcUrlParameter getMappingOf( ClcObject clcObject ) {
            return intermediateResultHandler.addIntermediateResult(clcObject);
        }
    };

    /**
     * Same cast chain as innerExecute, plus a cast to ServerCommandAlgoReference. Elements with
     * other parameter types throw ClassCastException.
     */
    private static ServerCommandAlgoParameters getAlgoParameters(WorkflowElement element) {
        return (ServerCommandAlgoParameters) ((ServerCommandAlgoReference)((WorkflowElementBeanParameterExternal) element.getParameters()).
                getWorkflowCommandReference()).
                getCommandParameters();
    }

}
