/*
 * Holds the settings a sub-workflow splitter reads: a sub-workflow post-processor, an accessor for
 * algorithm parameters, a warning receiver, a control-info injector and an optional
 * execution-number provider that overrides the default one. Every field except the overriding
 * provider starts with a default object, so a freshly created environment can be used without
 * calling any setter. The setters replace a value in place, so the object is mutable and is meant
 * to be configured before it is handed to a splitter.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.StaticAlgoParametersAccessor;
import com.zalvevio.progene.base.workflow.control.split.inject.ControlInfoInjector;
import com.zalvevio.progene.base.workflow.control.split.inject.EmptyControlInfoInjector;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

public class DefaultSubWorkflowSplitterEnvironment implements SubWorkflowSplitterEnvironment {

	private SubWorkflowPostProcessor subWorkflowPostProcessor = SubWorkflowPostProcessor.VOID_INSTANCE;
	private AlgoParametersAccessor algoParametersAccessor = new StaticAlgoParametersAccessor();
	private WarningReceiver warningReceiver = WarningReceiver.getDefault();
	private ControlInfoInjector controlInfoInjector = EmptyControlInfoInjector.NULL_INSTANCE;
	/**
	 * Unlike the other fields this one has no default object, so the getter returns null until a
	 * provider is set.
	 */
	private ExecutionNumberProvider overridingExecutionNumberProvider = null;

	@Override
	public SubWorkflowPostProcessor getSubWorkflowPostProcessor() {
		return subWorkflowPostProcessor;
	}

	public void setSubWorkflowPostProcessor( SubWorkflowPostProcessor subWorkflowPostProcessor ) {
		this.subWorkflowPostProcessor = subWorkflowPostProcessor;
	}

	@Override
	public AlgoParametersAccessor getAlgoParametersAccessor() {
		return algoParametersAccessor;
	}

	public void setAlgoParametersAccessor( AlgoParametersAccessor algoParametersAccessor ) {
		this.algoParametersAccessor = algoParametersAccessor;
	}

	@Override
	public WarningReceiver getWarningReceiver() {
		return warningReceiver;
	}

	public void setWarningReceiver( WarningReceiver warningReceiver ) {
		this.warningReceiver = warningReceiver;
	}

	@Override
	public ControlInfoInjector getControlInfoInjector() {
		return controlInfoInjector;
	}
	
	public void setControlInfoInjector( ControlInfoInjector controlInfoInjector ) {
		this.controlInfoInjector = controlInfoInjector;
	}
	
	@Override
	public ExecutionNumberProvider getOverridingExecutionNumberProvider() {
		return overridingExecutionNumberProvider;
	}
	
	public void setOverridingExecutionNumberProvider( ExecutionNumberProvider overridingExecutionNumberProvider ) {
		this.overridingExecutionNumberProvider = overridingExecutionNumberProvider;
	}

	/**
	 * Static factory that gives the same result as the no-argument constructor: an environment
	 * holding the defaults above, which the setters can then change one by one.
	 */
	public static DefaultSubWorkflowSplitterEnvironment create() {
		return new DefaultSubWorkflowSplitterEnvironment();
	}

}
