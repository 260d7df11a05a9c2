/*
 * Connects one Algo to a workflow element by feeding input data into its input channels or object
 * parameters, and by attaching output data handlers to its output channels. Each output wiring
 * method adds a specialised handler from the result handler provider (intermediate, workflow
 * output or copy), or an input-modifying handler. It then adds a CollectionDataHandler that is
 * registered in the shared outputCache under the element's output handler id, so collected objects
 * stay reachable from outside. Channels are located by findChannel, which takes the only channel
 * when there is one and otherwise matches type name and class key. Intermediate handlers are
 * attached once per element and handler class key.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.algorithm.CollectingParameterValidationHandler;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputDataHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowElementWiring;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.progene.base.workflow.util.WorkflowProgeneBaseTool;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AlgoChannelBasedWiring extends WorkflowElementWiring<ClcObject> {

	private final Algo algo;
	/**
	 * Shared with the caller and keyed by getUniqueOutputHandlerId; each value holds what one
	 * output channel collected.
	 */
	private final Map<String, CollectionDataHandler<ClcObject>> outputCache;
	private final WorkflowResultHandlerProvider resultHandlerProvider;
	private final ApplicationContext applicationContext;
	/**
	 * Entries are the element's unique id followed directly by the handler's class key.
	 */
	private final Set<String> wiredIntermediateChannels;

	AlgoChannelBasedWiring(final Algo algo,
			final WorkflowResultHandlerProvider resultHandlerProvider,
			final Map<String, CollectionDataHandler<ClcObject>> outputCache,
			ApplicationContext applicationContext) {
		this.algo = algo;
		this.resultHandlerProvider = resultHandlerProvider;
		this.outputCache = outputCache;
		this.applicationContext = applicationContext;
		wiredIntermediateChannels = CreateSet.<String>of();
	}

	public AlgoParameterValidationBeans wireParameter(
			final WorkflowElement element,
			final WorkflowHandler inputReference,
			final Collection<ClcObject> inputData) {

		// Looks for the parameter key whose unique key equals the input reference's class key; a
		// null result is reported as a Missing validation error.
		Collection<Key<?>> keys = Keys.getAllKeys(algo, algo.getParameters());
		Key<?> filter = IterableTools.filter(keys, new Filter<Key<?>>() {

			@Override
			public boolean doesInclude(Key<?> object) {
				return object.getUniqueKey().equals(inputReference.getClassKey());
			}
		});
		if (filter == null) {
			AlgoParameterValidationBeans result = createValidationErrorBean(inputReference.getClassKey(),"Internal error. Unable to find the key " + inputReference.getClassKey(),
				ParameterValidationType.Missing);
			return result;
		}
		if (filter instanceof ClcObjectKey) {
			ClcObjectKey k = (ClcObjectKey) filter;
			// Merging as a set means an object both in the incoming data and already on the key is
			// kept once; the key's objects are then replaced by the union and validated.
			Set<ClcObject> s = CreateSet.asUnionOf(inputData,k.getClcObjects(applicationContext));
			k.putClcObjects(CreateList.from(s));
			
			CollectingParameterValidationHandler validationHandler = new CollectingParameterValidationHandler();
			k.validateCurrent(validationHandler, applicationContext);
			return validationHandler.validations();
		}
		// Reached when a key matched but is not a ClcObjectKey, so it cannot take objects.
		AlgoParameterValidationBeans result = createValidationErrorBean(inputReference.getClassKey(),"Internal error. Key " + inputReference.getClassKey() + " was not an object key.",
				ParameterValidationType.Inconsistency);
		return result;
	}

	public void wireInputModifyingHandler(
			final WorkflowElement element,
			final WorkflowHandler handler, final List<ClcObject> data) {
		addOutputHandler(handler, new InputModifyingDataHandler());
		addGeneralDataHandler(element, handler);
	}

	public void wireIntermediates(
			final WorkflowElement element, final WorkflowHandler handler,
			final PersistenceContainer container,
			final List<ClcObject> data) {
		// Set.add returns false for an element and handler pair seen before, so the intermediate
		// handler is attached once while the general data handler is still added on every call.
		if (wiredIntermediateChannels.add(element.getUniqueId() + handler.getClassKey())) { // No need for handling equivalent intermediate channels more than once.
			addOutputHandler(handler, resultHandlerProvider.getIntermediateHandler(container, data));
		}
		addGeneralDataHandler(element, handler);
	}

	private void addGeneralDataHandler(WorkflowElement element, WorkflowHandler handler) {
		CollectionDataHandler<ClcObject> dataHandler = new CollectionDataHandler<ClcObject>();

		String uniqueOutputHandlerId = getUniqueOutputHandlerId(element,
				handler);

		// When this id already has a handler, the new one starts with a copy of its collected
		// objects, so earlier results carry over; the map entry is then replaced by the new
		// handler.
		if (outputCache.containsKey(uniqueOutputHandlerId)) {
			CollectionDataHandler<ClcObject> existingHandler = outputCache
					.get(uniqueOutputHandlerId);
			dataHandler = new CollectionDataHandler<ClcObject>(existingHandler.getCollected());
		}

		outputCache.put(uniqueOutputHandlerId, dataHandler);

		addOutputHandler(handler, dataHandler);
	}

	public void wireWorkflowOutput(
			final WorkflowElement element,
			final WorkflowConnection workflowConnection,
			final WorkflowHandler handler, boolean mixed,
			final List<ClcObject> data) {
		// The specialised handler is added to the channel before the general collecting handler.
		addOutputHandler(handler, resultHandlerProvider.getOutputHandler(mixed, workflowConnection, data));
		addGeneralDataHandler(element, handler);
	}

	public void wireInputModifyingCopyHandler(
			final WorkflowElement element,
			final WorkflowConnection workflowConnection,
			final WorkflowHandler handler, final List<ClcObject> data) {
		addOutputHandler(handler, resultHandlerProvider.getCopyOutputHandler(workflowConnection, data));
		addGeneralDataHandler(element, handler);
	}

	/**
	 * Always returns true; a channel that cannot be found raises IllegalArgumentException from
	 * findChannel instead.
	 */
	public boolean setInput(@SuppressWarnings("unused") WorkflowElement element, final WorkflowHandler inputHandler, final Collection<ClcObject> data) {
		InputChannel<ClcObject> inputChannel = (InputChannel<ClcObject>) findChannel(inputHandler, algo.getInputChannels());
		InputChannels.putCollection(inputChannel, data);
		return true;
	}

	private void addOutputHandler(final WorkflowHandler outputHandler,
			final OutputDataHandler<ClcObject> handler) {
		OutputChannel<? extends ClcObject> outputChannel = findChannel(outputHandler, algo.getOutputChannels());
		outputChannel.addHandler(handler);
	}

	private <T extends Channel<? extends ClcObject>> T findChannel(
			final WorkflowHandler reference, Collection<T> toFind) {
		// With exactly one channel the reference is not consulted, so even a null or mismatching
		// reference is accepted.
		if (toFind.size() == 1) {
			return toFind.iterator().next();
		}
		if (reference == null) {
			throw new IllegalArgumentException("No workflow handler given");
		}
		// A channel matches only when its type's name equals this type and its class key equals
		// the reference's class key.
		String type = WorkflowProgeneBaseTool.firstType(reference);
		String classKey = reference.getClassKey();
		for (T channel : toFind) {
			String curType = channel.getType().getName();
			String curClassKey = channel.getClassKey();
			if (curType.equals(type) && curClassKey.equals(classKey)) {
				return channel;
			}
		}
		// The message names the first channel as a sample, for example "No channel matching A and
		// k. Had 2, e.g. B and j".
		String msg = "No channel matching " + type + " and " + classKey;
		if (toFind.size() > 0) {
			T any = toFind.iterator().next();
			msg += ". Had " + toFind.size() + ", e.g. " + any.getType().getName() + " and " + any.getClassKey();
		}
		throw new IllegalArgumentException(msg);
	}

	/**
	 * Builds a result holding a single bean whose key ids contain only the given class key.
	 */
	private static AlgoParameterValidationBeans createValidationErrorBean(String classKey, String msg, ParameterValidationType type) {
		AlgoParameterValidationBean bean = new AlgoParameterValidationBean();
		bean.setKeyIDs(CreateSet.of(classKey));
		bean.setValidationType(type);
		bean.setValidation(msg);
		AlgoParameterValidationBeans result = new AlgoParameterValidationBeans();
		result.setValidations(CreateList.of(bean));
		return result;
	}
}
