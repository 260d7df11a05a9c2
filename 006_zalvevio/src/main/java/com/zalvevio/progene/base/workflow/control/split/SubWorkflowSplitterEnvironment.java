/*
 * Supplies the collaborators a splitter draws on: post-processor, parameter accessor, warning
 * receiver and control-info injector.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.progene.base.workflow.control.split.inject.ControlInfoInjector;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

public interface SubWorkflowSplitterEnvironment {
	
	SubWorkflowPostProcessor getSubWorkflowPostProcessor();

	AlgoParametersAccessor getAlgoParametersAccessor();
	
	WarningReceiver getWarningReceiver();
	
	ControlInfoInjector getControlInfoInjector();
	
	/**
	 * Implementations that do not override this return null, so callers must treat null as no
	 * overriding provider.
	 */
	default public ExecutionNumberProvider getOverridingExecutionNumberProvider() {
		return null;
	}
	
}
