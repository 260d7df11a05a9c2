/*
 * Creates and caches the connection endpoints of an empty sub workflow tied to one element
 * factory. getConnectionSource turns sources that are output controls into end-control sources,
 * cached per ConnectedSourceKey, and passes input-control sources to getBeginControlSource.
 * getConnectionTarget turns input-control targets into begin-control targets, cached per
 * ConnectionTargetKey unless begin controls are injected, and passes output-control targets to
 * getEndControlTarget. Any other element raises SplitFailureException. createEmptySubWorkflow
 * builds the final sub workflow from the same key and factory element.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EmptySubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlInEmptyConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalEndControlInEmptyConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to take care of connections to or from empty sub workflows.
 *
 */
class EmptySubWorkflowBuilder extends ControlConnectionFactory {
	
	private final SubWorkflowKey key;
	private final Node2 elementFactory;
	/**
	 * Equal source keys share one end control. The map size also numbers new controls.
	 */
	private final Map<ConnectedSourceKey, EndControlInEmptyConnectionSource> endControlSources =
		new HashMap<ConnectedSourceKey, EndControlInEmptyConnectionSource>();
	/**
	 * Only begin controls created without injected begin controls are cached here.
	 */
	private final Map<ConnectionTargetKey, BeginControlInEmptySubWorkflowConnectionTarget> beginControlTargets =
		new HashMap<ConnectionTargetKey, BeginControlInEmptySubWorkflowConnectionTarget>();
	private int startControlCount = 0;
	
	public EmptySubWorkflowBuilder(SubWorkflowKey key, Node2 elementFactory, SplitContext splitContext) {
		super(key, splitContext);
		this.key = key;
		this.elementFactory = elementFactory;
	}
	
	/**
	 * SubWorkflowGraphBuilder uses this to keep one empty builder per factory.
	 */
	public boolean matchesElement(Node2 otherFactory) {
		return elementFactory.equals(otherFactory);
	}
	
	@Override
	public ConnectionSource getConnectionSource(WorkflowConnection connection) {
		AlgoParametersAccessor accessor = settings.getParametersAccessor();
		final WorkflowElement source = connection.getSource();
		if (isOutputControlElement(source)) {
			ConnectedSourceKey sourceKey = new ConnectedSourceKey(connection, accessor);
			EndControlInEmptyConnectionSource endControlSource = endControlSources.get(sourceKey);
			if (endControlSource == null) {
				final ControlWorkflowOutputInfo info = createOutputInfo(source);
				// The size is read before the put below, so the first end control is
				// "end-control-1" and the second is "end-control-2".
				final String controlName = "end-control-" + (endControlSources.size() + 1);
				final WorkflowElement element = elementFactory.getElement();
				final String classKey = ControlConnections.getInputClassKeyIfBeginControl(connection, accessor, settings.getControlInfo());
				endControlSource = new OriginalEndControlInEmptyConnectionSource(key, controlName, element, classKey, info);
				// After this put, later connections with an equal source key get this same object
				// back.
				endControlSources.put(sourceKey, endControlSource);
			}
			return endControlSource;
		} else if (isInputControlElement(source)) {
			return getBeginControlSource(connection);
		} else {
			throw new SplitFailureException("Only expected this where the source is a control, got " + source);
		}
	}
	
	@Override
	public ConnectionTarget getConnectionTarget(WorkflowConnection connection) {
		final WorkflowElement target = connection.getTarget();
		if (isInputControlElement(target)) {
			final Collection<InjectedBeginControlInfo> injected = settings.getConnectionInjector().getInjectedBeginControls(connection);
			
			// Injected begin controls skip the cache: each call creates a new begin control that
			// carries them, so such targets are never shared.
			if (injected.size() > 0) {
				return createBeginControl(target, injected);

			} else {
				ConnectionTargetKey targetKey = new ConnectionTargetKey(connection);
				BeginControlInEmptySubWorkflowConnectionTarget beginControl = beginControlTargets.get(targetKey);
				if (beginControl == null) {
					// An empty injection set is passed so that the cached, shared target carries
					// no injected controls.
					beginControl = createBeginControl(target, Collections.<InjectedBeginControlInfo>emptySet());
					beginControlTargets.put(targetKey, beginControl);
				}
				return beginControl;
			}
		} else if (isOutputControlElement(target)) {
			return getEndControlTarget(connection);
		} else {
			throw new SplitFailureException("Only expected this where the target is a control, got " + target);
		}
	}

	/**
	 * Shared by both target paths, so cached and injected begin controls are built the same way on
	 * the factory's element.
	 */
	private BeginControlInEmptySubWorkflowConnectionTarget createBeginControl(WorkflowElement target, Collection<InjectedBeginControlInfo> injected) {
		ControlWorkflowInputInfo info = createInputInfo(target);
		final String controlName = "start-control-" + (startControlCount + 1);
		final WorkflowElement element = elementFactory.getElement();
		return new BeginControlInEmptySubWorkflowConnectionTarget(key, controlName, element, info, injected);
	}

	public EmptySubWorkflow createEmptySubWorkflow() {
		// Uses the same key as every endpoint created above.
		return new EmptySubWorkflow(key, elementFactory.getElement());
	}
}
