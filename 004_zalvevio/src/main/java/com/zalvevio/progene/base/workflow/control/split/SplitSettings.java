/*
 * Holds the split configuration in mutable fields that are read through the SplitContext getters.
 * Each getter is paired with a setter of a different name, for example getDefinition with setMode
 * and getInjectionPoint with setExecutionNumberSource. Fields start with defaults: the identity
 * transform, a StaticAlgoParametersAccessor, the current LogHandler and the no-op injector.
 * create() returns a new instance with these defaults.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.StaticAlgoParametersAccessor;
import com.zalvevio.progene.base.workflow.control.LogHandler;

/**
 * Default implementation of the {@link SplitContext} interface.
 * 
 * Basically a set-able bean.
 *
 */
public class SplitSettings implements SplitContext 
{
	private WorkflowTransform mode = WorkflowTransform.IDENTITY;
	private AlgoParametersAccessor algoParametersAccessor = new StaticAlgoParametersAccessor();
	/**
	 * LogHandler.current() is read once, when the settings object is built, and not each time
	 * getControlInfo is called.
	 */
	private LogHandler errorReporter = LogHandler.current();
	private ConnectionInjector strategy = NoOpInjector.INSTANCE;
	/**
	 * Null by default, so getInjectionPoint returns null unless setExecutionNumberSource was
	 * called. ExecutionNumberCounter is one implementation that fits here.
	 */
	private ExecutionNumberSource executionNumberSource = null;
	
	
	@Override
	public WorkflowTransform getDefinition() 
	{
		return mode;
	}
	
	
	public void setMode (WorkflowTransform mode)
	{
		this.mode = mode;
	}


	@Override
	public AlgoParametersAccessor getParametersAccessor() 
	{
		return algoParametersAccessor;
	}
	
	
	public void setAlgoParametersAccessor (AlgoParametersAccessor algoParametersAccessor)
	{
		this.algoParametersAccessor = algoParametersAccessor;
	}


	@Override
	public LogHandler getControlInfo() 
	{
		return errorReporter;
	}
	
	
	public void setErrorReporter (LogHandler errorReporter)
	{
		this.errorReporter = errorReporter;
	}


	@Override
	public ConnectionInjector getConnectionInjector() 
	{
		return strategy;
	}
	
	
	public void setStrategy (ConnectionInjector strategy)
	{
		this.strategy = strategy;
	}


	@Override
	public ExecutionNumberSource getInjectionPoint() {
		return executionNumberSource;
	}
	
	
	public void setExecutionNumberSource (ExecutionNumberSource executionNumberSource)
	{
		this.executionNumberSource = executionNumberSource;
	}
	
	
	public static SplitSettings create ()
	{
		return new SplitSettings();
	}
}
