/*
 * Wires workflow elements onto server algorithm commands, acting on each element's algorithm
 * parameters. Every output-like wiring (input-modifying, copy, intermediates and workflow output)
 * adds one destination to the element's command and registers the output with
 * outputHandlerProvider under a COPY, INTERMEDIATE or OUTPUT type. setInput puts input object
 * references on the channel that matches the handler, and wireParameter validates object-valued
 * parameters into validation beans instead of throwing. finish gives the last element the workflow
 * destination when nothing else was added to it.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.algorithm.CollectingParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowElementWiring;
import com.zalvevio.api.server.transformation.ClientAlgoParameterTransformer;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;

import java.util.Collection;
import java.util.List;

final class ServerWorkflowElementWiring extends WorkflowElementWiring<ClcUrlParameter> {

    private final ApplicationContext applicationContext;
    private final ServerWorkflowOutputHandlerProvider outputHandlerProvider;
    /**
     * Supplies the workflow-level destination that is used for outputs and copies.
     */
    private final WorkflowCommandParameters commandParameters;

    ServerWorkflowElementWiring(final ApplicationContext applicationContext,
                                final WorkflowCommandParameters commandParameters,
                                final ServerWorkflowOutputHandlerProvider outputHandlerProvider) {
        this.applicationContext = applicationContext;
        this.commandParameters = commandParameters;
        this.outputHandlerProvider = outputHandlerProvider;
    }

    /**
     * Takes the same path as a workflow output with no connection and deleteOriginals false, so it
     * is registered as OUTPUT under the workflow destination.
     */
    @Override
    public void wireInputModifyingHandler(final WorkflowElement element,
                                          final WorkflowHandler handler,
                                          final List<ClcUrlParameter> urls) {
        // This is just treated as WorkflowElement output
        wireWorkflowOutput(element, null, handler, false, urls);
    }

    @Override
    public void wireInputModifyingCopyHandler(final WorkflowElement element,
                                              final WorkflowConnection connection,
                                              final WorkflowHandler handler,
                                              final List<ClcUrlParameter> personalInputs) {
        // Copies go to the workflow destination like normal outputs but are registered with the
        // COPY type.
        addDestination(element, handler, commandParameters.getServerWorkflowDestination());
        registerOutput(element, getUniqueOutputHandlerId(element, handler), OutputType.COPY, personalInputs);
    }

    /**
     * Returns validation beans for a handler's object parameter. It finds the element's algorithm
     * parameter bean by the handler's class key, fills it with the connected values, builds the
     * internal key and validates it. Each failure path becomes a single validation error rather
     * than an exception.
     */
    @Override
    public AlgoParameterValidationBeans wireParameter(final WorkflowElement element,
                                                      final WorkflowHandler handler,
                                                      final Collection<ClcUrlParameter> connectableParameter) {

        final ServerCommandReference reference = ((WorkflowElementBeanParameterExternal) element.getParameters()).getWorkflowCommandReference();
        if (reference instanceof ServerCommandAlgoReference) {
            final ServerCommandAlgoParameters algoParameters =
                        (ServerCommandAlgoParameters) ((ServerCommandAlgoReference) reference).getCommandParameters();
            final AlgoParameterBean algoParameterBean = (AlgoParameterBean) algoParameters.getAlgoBeanParameters().get(handler.getClassKey());
            if (algoParameterBean == null) {
                return validationError(handler.getClassKey(), "Internal error. Unable to find the key " +
                        handler.getClassKey() + " for element " + element.getName(), ParameterValidationType.Missing);
            }
            final AlgoParameters parameters = new AlgoParameters();
            // This sets the values on the bean held in the element's command parameters, not on a
            // copy, so the connected values remain on the element after validation.
            algoParameterBean.setValues(CreateList.from(connectableParameter));
            try {
                // A fresh AlgoParameters is used, so the key is created and validated apart from
                // any other parameters of the algorithm.
                final Key key = ClientAlgoParameterTransformer.createInternalAlgoParameterKeyFrom(parameters, handler.getClassKey(), algoParameterBean);
                final CollectingParameterValidationHandler collector = new CollectingParameterValidationHandler();
                // Only object parameters can be connected. The values are put into the key before
                // validateCurrent, so validation sees the connected objects, and the collected
                // results are returned as they are.
                if (key instanceof ClcObjectKey) {
                    final ClcObjectKey objectKey = (ClcObjectKey) key;
                    objectKey.putAll(ClientAlgoParameterTransformer.createFrom(connectableParameter));
                    key.validateCurrent(collector, applicationContext);
                    return collector.validations();
                } else {
                    return validationError(handler.getClassKey(), "Internal error. Expected " +
                            handler.getClassKey() + " to point to an object parameter in element " + element.getName(), ParameterValidationType.Inconsistency);
                }
            } catch (IllegalArgumentException e) {
                return validationError(handler.getClassKey(), e.getMessage(), ParameterValidationType.Invalid);
            }
        } else {
            return validationError(handler.getClassKey(), "Internal error. Element " + element.getName() +
                    " did not reference an algorithm known by the server.", ParameterValidationType.Invalid);
        }
    }

    @Override
    public void wireIntermediates(final WorkflowElement element,
                                  final WorkflowHandler handler,
                                  final PersistenceContainer container,
                                  final List<ClcUrlParameter> intermediates) {
        // Intermediates are sent to the given container rather than the workflow destination. The
        // destination is named after the container and addressed by its object URL.
        final ClcUrlParameter url = new ClcUrlParameter(
                container.getName(), ClcUrlFactory.getObjectUrl(container).asString());
        addDestination(element, handler, url);
        registerOutput(element, getUniqueOutputHandlerId(element, handler), OutputType.INTERMEDIATE, intermediates);
    }

    @Override
    public void wireWorkflowOutput(final WorkflowElement element,
                                   final WorkflowConnection connection,
                                   final WorkflowHandler handler,
                                   final boolean deleteOriginals,
                                   final List<ClcUrlParameter> newResults) {
        addDestination(element, handler, commandParameters.getServerWorkflowDestination());
        registerOutput(element, getUniqueOutputHandlerId(element, handler), OutputType.OUTPUT, newResults);
    }

    /**
     * The output handler is looked up or created per element and result list, and each call
     * records one handler id with its output type on it.
     */
    private void registerOutput(final WorkflowElement element,
                                final String handlerId,
                                final OutputType outputType,
                                final List<ClcUrlParameter> results) {
        outputHandlerProvider.getOrCreateHandler(element, results).addOutput(handlerId, outputType);
    }

    /**
     * Returns true when a channel matches the handler and receives the values, and false when the
     * element has no matching input channel, in which case nothing is changed.
     */
    @Override
    public boolean setInput(final WorkflowElement element,
                            final WorkflowHandler handler,
                            final Collection<ClcUrlParameter> inputValues) {
        final ServerAlgoChannelInput input = (ServerAlgoChannelInput) WorkflowExecutionHelper.findMatchingChannel(
                ServerWorkflowTool.getAlgoParameters(element).getServerAlgoInputChannels(), handler);
        try {
            if (input != null) {
                input.setChannelInputObjectReferences(CreateList.from(inputValues));
                return true;
            } else {
                return false;
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
    }

    /**
     * Checked once, on the element that ends the workflow.
     */
    @Override
    public void finish(final WorkflowElement lastElement) {
        final ServerCommandReference referenceToJob = ServerWorkflowTool.getCommandReference(lastElement);
        final ServerCommandAlgoParameters algoParameters = (ServerCommandAlgoParameters) referenceToJob.getCommandParameters();
        final List<ServerAlgoDestination> destinations = algoParameters.getServerAlgoDestinations();
        // Make sure at least the workflow destination is registered
        if (destinations.isEmpty()) {
            final ServerAlgoDestination destination = new ServerAlgoDestination();
            destination.setDestination(commandParameters.getServerWorkflowDestination());
            // A fresh output channel is used because there is no handler here from which to pick a
            // channel.
            destination.setChannel(new ServerAlgoChannelOutput());
            destinations.add(destination);
        }
    }

    /**
     * Adds a destination for the handler's output channel to the element's
     * command parameters.
     */
    private void addDestination(
            final WorkflowElement element,
            final WorkflowHandler handler,
            final ClcUrlParameter url) {
        final ServerAlgoDestination destination = new ServerAlgoDestination();
        destination.setDestination(url);
        final ServerCommandReference reference = ServerWorkflowTool.getCommandReference(element);
        // The channel is chosen by the handler's class key from the command's output channels. If
        // none matches, an empty channel is used.
        destination.setChannel(findOutputChannel(handler, (ServerCommandAlgoOutput) reference.getCommandOutputType()));
        final ServerCommandAlgoParameters algoParameters =
                (ServerCommandAlgoParameters) reference.getCommandParameters();
        algoParameters.getServerAlgoDestinations().add(destination);
    }

    private ServerAlgoChannelOutput findOutputChannel(
            final WorkflowHandler handler,
            final ServerCommandAlgoOutput output) {
        // Returns the first channel whose class key equals the handler's. The raw-list cast lets
        // the declared element type be iterated as ServerAlgoChannelOutput.
        for (final ServerAlgoChannelOutput channel : (List<ServerAlgoChannelOutput>) (List) output.getServerAlgoOutputChannels()) {
            try {
                if (channel.getClassKey().equals(handler.getClassKey())) {
                    return channel;
                }
            } catch (IllegalArgumentException e) {
                throw passThrough(e);
            }
        }
        return new ServerAlgoChannelOutput();
    }

    /**
     * Builds a result holding one validation error tied to the given parameter name, so callers
     * can return failures in the same shape as successful validation.
     */
    private static AlgoParameterValidationBeans validationError(final String parameterName,
                                                                final String message,
                                                                final ParameterValidationType type) {
        final AlgoParameterValidationBean error = new AlgoParameterValidationBean();
        error.setKeyIDs(CreateSet.of(parameterName));
        error.setValidationType(type);
        error.setValidation(message);
        final AlgoParameterValidationBeans validations = new AlgoParameterValidationBeans();
        validations.setValidations(CreateList.of(error));
        return validations;
    }

    private static IllegalArgumentException passThrough(IllegalArgumentException e) {
        return e;
    }
}
