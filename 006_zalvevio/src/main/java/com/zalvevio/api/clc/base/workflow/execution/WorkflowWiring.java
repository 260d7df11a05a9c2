/*
 * Wires one workflow element for execution: it gathers the data arriving on the element's incoming
 * connections, hands that data to an element wiring as parameters or inputs, then connects each of
 * the element's handlers to outputs, in-place modifications or intermediate containers. wire
 * drives the sequence. It collects input through collectAllInput and getElementInputData, applies
 * it per handler in setInput, then groups connections by handler in collectByHandler so the
 * handler-level wireOutput can pick one wiring call per connection. The execution process handler
 * must be set through setExecutionProcessHandler before wire runs, because input collection and
 * INPUT handling both go through it. Intermediate containers are found or created under the shared
 * intermediate location, one per element name.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class WorkflowWiring<T> {

	protected final Workflow workflow;
	/**
	 * May be null; then getIntermediateContainer(node) returns null, and that null is passed on to
	 * wireIntermediates.
	 */
	protected final PersistenceContainer intermediateLocation;

	/**
	 * Set after construction by setExecutionProcessHandler; it decides what data each source
	 * provides and how input is adjusted before it is set.
	 */
	private WorkflowExecutionProcessHandler workflowProcessHandler;

	protected WorkflowWiring(Workflow workflow, PersistenceContainer intermediateLocation) {
		this.workflow = workflow;
		this.intermediateLocation = intermediateLocation;
	}

	protected PersistenceContainer getIntermediateContainer(WorkflowElement node) throws PersistenceException {
		if (intermediateLocation == null) {
			return null;
		}
		return getIntermediateContainer(intermediateLocation, node);
	}

	/**
	 * Reuses the child of il named after the node and creates one only when none exists, so
	 * repeated calls for the same node yield the same container rather than duplicates.
	 */
	public static PersistenceContainer getIntermediateContainer(PersistenceContainer il, WorkflowElement node) throws PersistenceException {
		String name = node.getName();
		PersistenceContainer pc = checkForExistence(il, node, name);
		if (pc != null) {
			return pc;
		}
		return doCreateElementIntermediateContainer(il, name);
	}

	/**
	 * Scans every child of il, and any structure with a matching name is cast to a container;
	 * returns null when no name matches.
	 */
	private static PersistenceContainer checkForExistence(PersistenceContainer il, WorkflowElement node, String name) throws PersistenceException {
		Iterator<PersistenceStructure> list = il.list();
		while (list.hasNext()) {
			PersistenceStructure ps = list.next();
			if (ps.getName().equals(name)) {
				return (PersistenceContainer) ps;
			}
		}
		return null;
	}

	private static PersistenceContainer doCreateElementIntermediateContainer(PersistenceContainer il, String name) throws PersistenceException {
		return il.createContainerBefore(name, null, null);
	}

	/**
	 * A workflow-output connection from this handler to an output action rules out an intermediate
	 * at once; otherwise the answer rests on satisfyAllNonEmpty judging that every connection has
	 * a non-modifying output reference.
	 */
	private boolean isIntermediateResult(WorkflowElement node, WorkflowHandler outputHandler) {
		Collection<WorkflowConnection> source = WorkflowTool.findConnectionForSource(workflow, node, outputHandler);
		for (WorkflowConnection workflowConnection : source) {
			if (workflowConnection.isWorkflowOutput()) {
				if (WorkflowBaseTool.isOutputAction(workflowConnection.getTarget())) {
					return false;
				}
			}
		}

		return WorkflowBaseTool.satisfyAllNonEmpty(source, new Predicate<WorkflowConnection>() {
			@Override
			public boolean isSatisfiedBy(WorkflowConnection t) {
				return !t.getOutputReference().isModifying();
			}
		});
	}

	/**
	 * True only when the list holds at least one workflow-output connection and at least one
	 * other; for example, output plus intermediate gives true, while two outputs give false.
	 */
	private boolean isOutputAndIntermediate(List<WorkflowConnection> connections) {
		return IterableTools.satisfyAny(connections, checkConnections(true)) && IterableTools.satisfyAny(connections, checkConnections(false));
	}

	private Predicate<WorkflowConnection> checkConnections(boolean shallBeOutput) {
		return new Predicate<WorkflowConnection>() {
			@Override
			public boolean isSatisfiedBy(WorkflowConnection t) {
				if (!shallBeOutput) {
					return !t.isWorkflowOutput();
				}
				return t.isWorkflowOutput();
			}
		};
	}

	/**
	 * Chooses one wiring call per connection in a fixed order: a modifying output reference wins,
	 * then a workflow output to an output action (copy or direct), and only otherwise an
	 * intermediate. The mixed flag tells wireWorkflowOutput whether this handler also feeds
	 * non-output connections.
	 */
	private void wireOutput(WorkflowElement node, WorkflowHandler handler, List<WorkflowConnection> connections, WorkflowElementWiring<T> wiring, List<T> data) throws PersistenceException {
		boolean mixed = isOutputAndIntermediate(connections);
		for (WorkflowConnection connection : connections) {
			if (connection.getOutputReference() != null && connection.getOutputReference().isModifying()) {
				wiring.wireInputModifyingHandler(node, handler, data);
			} else if (connection.isWorkflowOutput() && WorkflowBaseTool.isOutputAction(connection.getTarget())) {
				if (WorkflowBaseTool.isCopyOutput(workflow, connection)) {
					wiring.wireInputModifyingCopyHandler(node, connection, handler, data);
				} else {
					wiring.wireWorkflowOutput(node, connection, handler, mixed, data);
				}
			} else {
				// The container is fetched once per connection, but the lookup by name means later
				// calls reuse the first one created.
				if (isIntermediateResult(node, handler)) {
					wiring.wireIntermediates(node, handler, getIntermediateContainer(node), data);
				}
			}
		}
	}

	/**
	 * Groups the connections that need output-side wiring by handler. Incoming connections whose
	 * input handler modifies data in place are keyed by that input handler, and outgoing
	 * connections are keyed by their output handler; outgoing ones without an output reference are
	 * skipped.
	 */
	private MapOfLists<WorkflowHandler, WorkflowConnection> collectByHandler(WorkflowElement node) {
		MapOfLists<WorkflowHandler, WorkflowConnection> map = MapOfLists.createEmpty();
		Collection<WorkflowConnection> targetConnections = WorkflowTool.findConnectionForTarget(workflow, node);
		for (WorkflowConnection workflowConnection : targetConnections) {
			WorkflowHandler inputReference = workflowConnection.getInputReference();
			if (inputReference != null && inputReference.isModifying()) {
				map.add(inputReference, workflowConnection);
			}
		}

		Collection<WorkflowConnection> connectionSource = WorkflowTool.findConnectionForSource(workflow, node);
		for (WorkflowConnection workflowConnection : connectionSource) {
			WorkflowHandler outputReference = workflowConnection.getOutputReference();
			if (outputReference == null) {
				continue;
			}
			map.add(outputReference, workflowConnection);
		}
		return map;
	}

	/**
	 * Returns false without wiring outputs when the collected input does not validate or when any
	 * handler ends up with no input; informNoInput runs in both cases and may throw instead.
	 * Synchronized, so each wiring instance wires one element at a time.
	 */
	final synchronized boolean wire(WorkflowElementJob job, WorkflowElementWiring<T> elementWiring) throws AlgoException, PersistenceException {
		WorkflowInputCollector<T> collector = getInput(job, elementWiring);
		if (!collector.validates()) {
			return false;
		}
		WorkflowElement node = job.getTarget();
		// A set, so an item set on two handlers reaches output wiring only once.
		Set<T> allSetInputs = CreateSet.<T> of();
		Map<WorkflowHandler, Set<T>> mappedData = collector.getMappedData();
		for (Map.Entry<WorkflowHandler, Set<T>> entry : mappedData.entrySet()) {
			Collection<T> setInput = setInput(job, elementWiring, node, entry);
			if (setInput.isEmpty()) {
				// Stops before any output wiring, but inputs already set for earlier handlers in
				// this loop stay set.
				informNoInput(node);
				return false;
			}
			allSetInputs.addAll(setInput);
		}

		wireOutput(node, CreateList.from(allSetInputs), elementWiring);

		elementWiring.finish(node);
		return true;
	}

	/**
	 * Returns what was actually set for the handler. Parameters are set as collected, and each
	 * validation failure becomes one line of an AlgoWarningException. Inputs first pass through
	 * the process handler, which may change them, and a refused setInput raises AlgoException.
	 * Empty input is returned untouched so the caller treats it as missing.
	 */
	private Collection<T> setInput(WorkflowElementJob job, WorkflowElementWiring<T> elementWiring, WorkflowElement node, Map.Entry<WorkflowHandler, Set<T>> entry) throws AlgoException {
		WorkflowHandler handler = entry.getKey();
		Set<T> input = entry.getValue();
		if (input.isEmpty()) {
			return input;
		}
		switch (handler.getConnectedType()) {
			case PARAMETER:
				AlgoParameterValidationBeans wiringResult = elementWiring.wireParameter(node, handler, input);
				Collection<AlgoParameterValidationBean> validations = wiringResult.getValidations();
				if (!validations.isEmpty()) {
					String name = handler.getName();
					List<String> warnings = validations.stream().map(validation -> "Failed to set parameter \"" + name + "\" for element \"" + node.getName() + "\": " + validation.getValidation()).collect(Collectors.toList());
					throw new AlgoWarningException(warnings);
				} else {
					return input;
				}
			case INPUT:
				Collection<T> inputToSet = workflowProcessHandler.handleInput(input, job);
				if (elementWiring.setInput(node, handler, inputToSet)) {
					return inputToSet;
				}
				throw new AlgoException("Failed to set the input for element \"" + node.getName() + "\"");
			default:
				throw new IllegalArgumentException("Failed to set the input for element \"" + node.getName() + "\": " + handler.getConnectedType());
		}
	}

	/**
	 * Reports missing input through informNoInput but leaves the decision to stop to wire.
	 */
	private WorkflowInputCollector<T> getInput(WorkflowElementJob job, WorkflowElementWiring<T> elementWiring) throws AlgoWarningException {
		WorkflowInputCollector<T> inputForElement = new WorkflowInputCollector<T>();
		collectAllInput(job, inputForElement);
		WorkflowElement node = job.getTarget();
		if (!inputForElement.validates()) {
			informNoInput(node);
		}
		return inputForElement;
	}

	protected void informNoInput(WorkflowElement node) throws AlgoWarningException {
	}

	/**
	 * Visits incoming connections in priority order. Each source's data is wrapped in a lazy
	 * Source, so the process handler can either read it through getElementInputData or supply data
	 * of its own; the result is recorded under the connection's input handler.
	 */
	protected void collectAllInput(WorkflowElementJob job, WorkflowInputCollector<T> inputCollector) {
		WorkflowElement target = job.getTarget();
		List<WorkflowConnection> list = getTargetConnectionsSorted(target);
		for (final WorkflowConnection connection : list) {
			final WorkflowElement source = connection.getSource();
			Source<List<T>> elementInputSource = new Source<List<T>>() {
				@Override
				public List<T> get() {
					WorkflowHandler outputReference = connection.getOutputReference();
					List<T> elementInputData = getElementInputData(source, outputReference);
					return elementInputData;
				}
			};
			List<T> inputData = workflowProcessHandler.getInputData(source, job, elementInputSource);
			inputCollector.collect(connection.getInputReference(), inputData);
		}
	}

	private List<WorkflowConnection> getTargetConnectionsSorted(WorkflowElement node) {
		Collection<WorkflowConnection> cT = WorkflowTool.findConnectionForTarget(workflow, node);
		List<WorkflowConnection> list = CreateList.from(cT);
		Collections.sort(list, WorkflowBaseTool.COMPARE_PRIORITY);
		return list;
	}

	/**
	 * Supplies the data that an upstream element produced on the given output handler, in the data
	 * type T this wiring works with.
	 */
	protected abstract List<T> getElementInputData(WorkflowElement source, WorkflowHandler outputReference);

	/**
	 * Runs the handler-level wiring for every handler group; data is the combined input set
	 * gathered in wire.
	 */
	private void wireOutput(WorkflowElement node, List<T> data, WorkflowElementWiring<T> elementWiring) throws PersistenceException {
		MapOfLists<WorkflowHandler, WorkflowConnection> handlerAndConnections = collectByHandler(node);

		for (Iterator<Map.Entry<WorkflowHandler, List<WorkflowConnection>>> iterator = handlerAndConnections.iterator(); iterator.hasNext();) {
			Map.Entry<WorkflowHandler, List<WorkflowConnection>> entry = iterator.next();
			WorkflowHandler handler = entry.getKey();
			List<WorkflowConnection> connections = entry.getValue();
			wireOutput(node, handler, connections, elementWiring, data);
		}
	}

	final void setExecutionProcessHandler(WorkflowExecutionProcessHandler workflowInputSetter) {
		this.workflowProcessHandler = workflowInputSetter;
	}

}
