/*
 * Binds one workflow element's data for execution and is specialised by subclasses that supply
 * element output data through getElementInputData. wire() collects the data arriving on the
 * element's incoming connections in priority order, hands it to each input or parameter handler,
 * then wires every output handler and calls finish on the wiring tool. Outputs go to workflow
 * outputs, to modifying handlers or to intermediate containers created under an optional
 * persistence container. setExecutionProcessHandler must be called before wire(), since collecting
 * and setting input both go through that handler.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class WorkflowWiring<T> {
	private final Workflow workflow;
	/**
	 * When null, no intermediate containers are looked up or created.
	 */
	protected final PersistenceContainer intermediateLocation;
	/**
	 * Supplies and transforms input data; it is null until setExecutionProcessHandler is called.
	 */
	private WorkflowExecutionProcessHandler workflowProcessHandler;

	/**
	 * Initialises the base class
	 * 
	 * @param workflow
	 *            the workflow to be wired
	 * @param intermediateContainer
	 *            the optional container where to drop intermediate results
	 */
	protected WorkflowWiring(Workflow workflow, PersistenceContainer intermediateContainer) {
		this.workflow = workflow;
		intermediateLocation = intermediateContainer;
	}

	/**
	 * Returns the child container named after the element, creating it if no child of that name
	 * exists.
	 */
	protected PersistenceContainer getIntermediateContainer(WorkflowElement element) throws PersistenceException {
		if (intermediateLocation == null)
			return null;

		String name = element.getName();

		PersistenceContainer container = checkForExistence(element, name);
		if (container != null)
			return container;

		return doCreateElementIntermediateContainer(name);
	}

	private PersistenceContainer checkForExistence(WorkflowElement element, String name) throws PersistenceException {
		// Linear scan; the first structure whose name matches is returned.
		for (Iterator<PersistenceStructure> iterator = intermediateLocation.list(); iterator.hasNext();) {
			PersistenceStructure structure = iterator.next();
			if (structure.getName().equals(name)) {
				return (PersistenceContainer) structure;
			}
		}

		return null;
	}

	private PersistenceContainer doCreateElementIntermediateContainer(String name) throws PersistenceException {
		return intermediateLocation.createContainerBefore(name, null, null);
	}

	private boolean isIntermediateResult(WorkflowElement element, WorkflowHandler handler) {
		// Looks at every connection leaving this element through the given handler.
		Collection<WorkflowConnection> connections = WorkflowTool.findConnectionForSource(workflow, element, handler);
		for (WorkflowConnection connection : connections) {
			// Feeding a workflow output action means the result is a final output, not an
			// intermediate one.
			if (connection.isWorkflowOutput() && WorkflowBaseTool.isOutputAction(connection.getTarget()))
				return false;
		}
		// Otherwise the result counts as intermediate when every connection uses a non-modifying
		// output handler.
		return WorkflowBaseTool.satisfyAllNonEmpty(connections, new Predicate<WorkflowConnection>() {
			@Override
			public boolean isSatisfiedBy(WorkflowConnection item) {
				return !item.getOutputReference().isModifying();
			}
		});
	}

	private boolean isOutputAndIntermediate(List<WorkflowConnection> connections) {
		// True only for a mix: [workflow output, link to another element] gives true, while two
		// workflow outputs give false.
		if (IterableTools.satisfyAny(connections, checkConnections(true))
				&& IterableTools.satisfyAny(connections, checkConnections(false)))
			return true;

		return false;
	}

	private Predicate<WorkflowConnection> checkConnections(final boolean shallBeOutput) {
		return new Predicate<WorkflowConnection>() {
			@Override
			public boolean isSatisfiedBy(WorkflowConnection item) {
				if (!shallBeOutput)
					return !item.isWorkflowOutput();
				return item.isWorkflowOutput();
			}
		};
	}

	private void wireOutput(WorkflowElement element, WorkflowHandler handler,
			List<WorkflowConnection> targetConnections, WorkflowElementWiring<T> client, List<T> output) {
		boolean needsOutputAndIntermediate = isOutputAndIntermediate(targetConnections);

		for (WorkflowConnection connection : targetConnections) {
			if (connection.getOutputReference() != null && connection.getOutputReference().isModifying()) {
				client.wireInputModifyingHandler(element, handler, output);
			} else if (connection.isWorkflowOutput() && WorkflowBaseTool.isOutputAction(connection.getTarget())) {
				if (WorkflowBaseTool.isCopyOutput(workflow, connection)) {
					client.wireInputModifyingCopyHandler(element, connection, handler, output);
				} else {
					// The flag tells the client that the same handler also feeds non-output
					// connections.
					client.wireWorkflowOutput(element, connection, handler, needsOutputAndIntermediate, output);
				}
			} else if (isIntermediateResult(element, handler)) {
				try {
					client.wireIntermediates(element, handler, getIntermediateContainer(element), output);
				} catch (PersistenceException pe) {
					// The failure is logged, not thrown, so the remaining connections still get
					// wired.
					ClcLogger.Workflow.error("failed to get intermediate container", pe);
				}
			}
		}
	}

	/**
	 * Groups two kinds of connections by handler: incoming ones whose input handler modifies data,
	 * under that handler, and all outgoing ones with an output handler, under that handler.
	 */
	private MapOfLists<WorkflowHandler, WorkflowConnection> collectByHandler(WorkflowElement element) {
		MapOfLists<WorkflowHandler, WorkflowConnection> byHandler = MapOfLists
				.<WorkflowHandler, WorkflowConnection>createEmpty();
		for (WorkflowConnection targetConnection : WorkflowTool.findConnectionForTarget(workflow, element)) {
			WorkflowHandler source = targetConnection.getInputReference();
			if (source != null && source.isModifying()) {
				byHandler.add(source, targetConnection);
			}
		}

		for (WorkflowConnection sourceConnection : WorkflowTool.findConnectionForSource(workflow, element)) {
			WorkflowHandler source = sourceConnection.getOutputReference();
			if (source != null) {
				byHandler.add(source, sourceConnection);
			}
		}
		return byHandler;
	}

	/**
	 * Runs the actual wiring for the input as well as the output
	 * 
	 * @param job
	 *            the job with the the parameters
	 * @param wiringTool
	 *            the tool enabling binding of the parameter value
	 * @return true if successful
	 * @throws AlgoException
	 */
    final synchronized boolean wire(WorkflowElementJob job, WorkflowElementWiring<T> wiringTool) throws AlgoException {
		WorkflowInputCollector<T> inputCollector = getInput(job, wiringTool);

		if (!inputCollector.validates()) {
			return false;
		}

		WorkflowElement targetElement = job.getTarget();
        // A set, so data delivered to several handlers is passed to output wiring once.
        java.util.Set<T> allInput = com.zalvevio.api.base.util.CreateSet.<T>of();
        for (java.util.Map.Entry<WorkflowHandler, Set<T>> entry : inputCollector.getMappedData().entrySet()) {
			Collection<T> item = setInput(job, wiringTool, targetElement, entry);
			if (item.isEmpty()) {
				informNoInput(targetElement);
				return false;
			}
			allInput.addAll(item);
		}

		wireOutput(targetElement, CreateList.from(allInput), wiringTool);
		wiringTool.finish(targetElement);
		return true;
	}

	private Collection<T> setInput(WorkflowElementJob job, WorkflowElementWiring<T> wiringTool, WorkflowElement targetElement, Map.Entry<WorkflowHandler, Set<T>> inputForIn)
			throws AlgoException {
		WorkflowHandler connectedIn = inputForIn.getKey();
		Set<T> input = inputForIn.getValue();
		// An empty set returned here makes wire() return false.
		if (input.isEmpty()) {
			informNoInput(targetElement);
			return input;
		}

		switch (connectedIn.getConnectedType()) {
		case INPUT:
			// The process handler may transform the data before the tool binds it to the input.
			Collection<T> inputForParameter = workflowProcessHandler.handleInput(input, job);
			if (wiringTool.setInput(targetElement, connectedIn, inputForParameter)) {
				return inputForParameter;
			}
			throw new AlgoException("Failed to set the input for " + targetElement.getName());
		case PARAMETER:
			Collection<AlgoParameterValidationBean> errors = wiringTool.wireParameter(targetElement, connectedIn, input).getValidations();
            if (!errors.isEmpty()) {
				final String inputId = connectedIn.getName();
				// A handler named k with one validation v produces the message Parameter "k": v;
				// all messages are thrown together.
				List<String> messages = errors.stream().map(error -> {
					return "Parameter \"" + inputId + "\": " + error.getValidation();
				}).collect(Collectors.toList());
				throw new AlgoWarningException(messages);
			}
			return input;
		}
		// Reached only for a connected type other than INPUT or PARAMETER, as both cases return or
		// throw.
		throw new IllegalArgumentException("Unknown connection type: " + connectedIn.getConnectedType());
	}

	private WorkflowInputCollector<T> getInput(WorkflowElementJob job, WorkflowElementWiring<T> client) throws AlgoWarningException {
		WorkflowInputCollector<T> inputHandler = new WorkflowInputCollector<T>();
		collectAllInput(job, inputHandler);
		WorkflowElement targetElement = job.getTarget();
		// The unvalidated collector is still returned; wire() checks validates() again and stops
		// there.
		if (!inputHandler.validates()) {
			informNoInput(targetElement);
		}
		return inputHandler;
	}

	/**
	 * Does nothing here, so missing input only makes wire() return false; an override may throw
	 * instead.
	 */
	protected void informNoInput(WorkflowElement targetElement) throws AlgoWarningException {

	}

	protected void collectAllInput(WorkflowElementJob job, WorkflowInputCollector<T> inputHandler) {
		for (final WorkflowConnection connection : getTargetConnectionsSorted(job.getTarget())) {
			final WorkflowElement source = connection.getSource();
			// The source's output data is fetched only through this provider, which the process
			// handler receives.
			Source<List<T>> provider = new Source<List<T>>() {
				@Override
				public List<T> get() {
					WorkflowHandler handler = connection.getOutputReference();
					return getElementInputData(source, handler);
				}
			};
			List<T> inputData = workflowProcessHandler.getInputData(source, job, provider);
			// Data is filed under the target's input handler for this connection, in priority
			// order.
			inputHandler.collect(connection.getInputReference(), inputData);
		}
	}

	private List<WorkflowConnection> getTargetConnectionsSorted(WorkflowElement target) {
		List<WorkflowConnection> connections = CreateList.from(WorkflowTool.findConnectionForTarget(workflow, target));
		Collections.sort(connections, WorkflowBaseTool.COMPARE_PRIORITY);
		return connections;
	}

	protected abstract List<T> getElementInputData(WorkflowElement element, WorkflowHandler handler);

    private void wireOutput(WorkflowElement targetElement, List<T> allInput, WorkflowElementWiring<T> wiringTool) {
        // Iterates handler-to-connections entries from collectByHandler and wires each handler's
        // connections with the full merged input.
        for (java.util.Map.Entry<WorkflowHandler, java.util.List<WorkflowConnection>> entry : collectByHandler(targetElement)) {
			wireOutput(targetElement, entry.getKey(), entry.getValue(), wiringTool, allInput);
		}
	}

	final void setExecutionProcessHandler(WorkflowExecutionProcessHandler processHandler) {
		this.workflowProcessHandler = processHandler;
	}
}
