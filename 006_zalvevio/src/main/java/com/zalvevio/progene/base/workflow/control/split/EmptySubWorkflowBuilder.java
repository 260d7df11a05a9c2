/*
 * Builds the empty sub-workflow that replaces a single control node, handing out connection
 * endpoints for each original connection that touches that node. getOrCreateSource handles
 * connections that leave the control: end-control sources are cached by source and to-channel key,
 * and begin-control sources are delegated to the base class. getOrCreateTarget handles connections
 * that enter the control: begin-control targets are cached by target key unless the injector
 * supplies infos, and end-control targets are delegated to the base class. Any element that is not
 * a control raises SubWorkflowBuilderException, and finish wraps the owner and the control node's
 * element.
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
import com.zalvevio.progene.base.workflow.control.split.inject.ControlInfoInjector;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class EmptySubWorkflowBuilder extends SubWorkflowBuilderBase {

	private final SubWorkflowKey owner;
	private final WorkflowGraph.WorkflowNode controlNode;
	/**
	 * Caches that let connections with equal keys receive the same endpoint object instead of a
	 * duplicate.
	 */
	private final Map<ConnectionSourceWithToChannelKey, EndControlInEmptyConnectionSource> controlOutputSources = new HashMap<>();
	private final Map<ConnectionTargetKey, BeginControlInEmptySubWorkflowConnectionTarget> controlInputTargets = new HashMap<>();
	/**
	 * Used to number the identifiers of the start-control targets.
	 */
	private int controlInputTargetsCount = 0;

	public EmptySubWorkflowBuilder(SubWorkflowKey owner, WorkflowGraph.WorkflowNode controlNode, SubWorkflowSplitterEnvironment environment) {
		super( owner, environment );
		this.owner = owner;
		this.controlNode = controlNode;
	}
	
	/**
	 * Compares with equals, so a caller can find the builder that belongs to a given control node.
	 */
	public boolean isFor(WorkflowGraph.WorkflowNode thatControlNode) {
		return controlNode.equals( thatControlNode );
	}
	
	public ConnectionSource getOrCreateSource(WorkflowConnection connection) {
		AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
		WorkflowElement originalSource = connection.getSource();
		if( isEndControl( originalSource ) ) {
			ConnectionSourceWithToChannelKey key = new ConnectionSourceWithToChannelKey( connection, algoParametersAccessor );
			EndControlInEmptyConnectionSource controlOutputSource = controlOutputSources.get( key );
			if( controlOutputSource == null ) {
				ControlWorkflowOutputInfo info = getControlOutputInfo( originalSource );
				// The number comes from the map size before the put, so the first new source is
				// "end-control-1" and the second is "end-control-2"; entries are never removed
				// here, so names do not repeat within one builder.
				String identifier = "end-control-" + ( controlOutputSources.size() + 1 );
				WorkflowElement originalControlElement = controlNode.getElement();
				WarningReceiver warningReceiver = environment.getWarningReceiver();
				// Computed only when a source is first created, so later connections with an equal
				// key reuse the value from the first one.
				String originalToChannelClassKey = SplitInternalUtils.getOriginalToChannelClassKeyIfBeginControl( connection, algoParametersAccessor, warningReceiver );
				controlOutputSource = new OriginalEndControlInEmptyConnectionSource( owner, identifier, originalControlElement, originalToChannelClassKey, info );
				controlOutputSources.put( key, controlOutputSource );
			}
			return controlOutputSource;
		} else if( isBeginControl( originalSource ) ) {
			return getOrCreateControlInputAsSource( connection );
		} else {
			throw new SubWorkflowBuilderException( "Only expected this where the source is a control, got " + originalSource );
		}
	}
	
	public ConnectionTarget getOrCreateTarget(WorkflowConnection connection) {
		WorkflowElement originalTarget = connection.getTarget();
		if( isBeginControl( originalTarget ) ) {
			ControlInfoInjector controlInfoInjector = environment.getControlInfoInjector();
			Collection<InjectedBeginControlInfo> beginControlInfos = controlInfoInjector.getBeginControlInfos( connection );
			// With injected infos, every call creates a new begin-control, so two such connections
			// to the same target get separate endpoints.
			if( beginControlInfos.size() > 0 ) { //injection
				//always create a new begin-control carrying the injected infos
				return createBeginControlTarget( originalTarget, beginControlInfos );
			} else { //non-injection: one begin-control per connection target
				// Without injection, connections with an equal target key share one cached
				// begin-control target.
				ConnectionTargetKey key = new ConnectionTargetKey( connection );
				BeginControlInEmptySubWorkflowConnectionTarget controlInputTarget = controlInputTargets.get( key );
				if( controlInputTarget == null ) {
					// An empty set marks the target as carrying no injected infos.
					controlInputTarget = createBeginControlTarget( originalTarget, Collections.emptySet() );
					controlInputTargets.put( key, controlInputTarget );
				}
				return controlInputTarget;
			}
		} else if( isEndControl( originalTarget ) ) {
			return getOrCreateControlOutputAsTarget( connection );
		} else {
			throw new SubWorkflowBuilderException( "Only expected this where the target is a control, got " + originalTarget );
		}
	}
	
	/**
	 * Shared by both branches of getOrCreateTarget: reads the input info from the original target
	 * element and names the result "start-control-" followed by the counter plus one.
	 */
	private BeginControlInEmptySubWorkflowConnectionTarget createBeginControlTarget(WorkflowElement originalTarget, Collection<InjectedBeginControlInfo> beginControlInfos) {
		ControlWorkflowInputInfo info = getControlInputInfo( originalTarget );
		String identifier = "start-control-" + ( controlInputTargetsCount + 1 );
		WorkflowElement originalControlElement = controlNode.getElement();
		return new BeginControlInEmptySubWorkflowConnectionTarget( owner, identifier, originalControlElement, info, beginControlInfos );
	}
	
	public EmptySubWorkflow finish() {
		return new EmptySubWorkflow( owner, controlNode.getElement() );
	}

}
