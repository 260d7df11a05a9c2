package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.progene.base.workflow.control.LogHandler;

import org.slf4j.Logger;

/**
 * Helpers for reading class keys of connections to and from begin-control elements.
 *
 */
class ControlConnections 
{
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, ControlConnections.class);
	
	
	/** Intentionally empty. */
	public static void ensureLoaded ()
	{
	}
	
	
	/** Gets the input class key of the connection if it targets a begin-control element, else null. */
	public static String getInputClassKeyIfBeginControl (WorkflowConnection connection, AlgoParametersAccessor algoParametersAccessor, LogHandler errorReporter)
	{
		// Only the target's begin-control status decides the result. A non-null return is the
		// input handler class key at that target.
		if (BeginControl.find(connection.getTarget()) != null)
		{
			ensureLoaded();
			return connection.getInputReference().getClassKey();
		}
		else
		{
			return null;
		}
	}
	
	
	/** Gets the input class key of the handler that the connection targets. */
	public static String getTargetInputClassKey (WorkflowConnection connection, AlgoParametersAccessor algoParametersAccessor, LogHandler errorReporter)
	{
		WorkflowElement target = connection.getTarget();
		// A target that is not begin-control is only logged through the reporter, and the class
		// key is returned regardless.
		if (!isBeginControl(target, algoParametersAccessor))
		{
			errorReporter.log(logger, "Expected connection to begin-control, got " + connection);
		}
		return connection.getInputReference().getClassKey();
	}
	
	
	/** Gets the output class key of the handler that the connection sources. */
	public static String getSourceOutputClassKey (WorkflowConnection connection, AlgoParametersAccessor algoParametersAccessor, LogHandler errorReporter)
	{
		WorkflowElement source = connection.getSource();
		if (!isBeginControl(source, algoParametersAccessor))
		{
			// A source that is not begin-control is only logged through the reporter, and the
			// class key is returned regardless.
			errorReporter.log(logger, "Expected connection from begin-control, got " + connection);
		}
		return connection.getOutputReference().getClassKey();
	}
	
	
	/** Check if the given workflow element is a begin-control element. */
	public static boolean isBeginControl (WorkflowElement element, AlgoParametersAccessor algoParametersAccessor)
	{
		return BeginControl.find(element) != null;
	}
}
