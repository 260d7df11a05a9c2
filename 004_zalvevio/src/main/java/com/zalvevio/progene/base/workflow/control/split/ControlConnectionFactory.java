package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.CollectControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.InputOperationType;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.IterateControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.IterateFailureMode;
import com.zalvevio.api.clc.base.workflow.control.OutputOperationType;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithToChannel;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlAsConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalEndControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;
import com.zalvevio.progene.base.workflow.control.ControlActions;
import com.zalvevio.progene.base.workflow.control.LogHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Base class that creates and caches connection sources for begin-control elements
 * and connection targets for end-control elements of a sub-workflow.
 *
 */
abstract class ControlConnectionFactory
{
	protected final SubWorkflowKey subWorkflowKey;
	protected final SplitContext settings;
	
	/**
	 * Both caches belong to this factory. An equal key returns the same object, so generated
	 * element ids count the distinct endpoints created so far.
	 */
	private final Map<ConnectedSourceKey, BeginControlAsConnectionSource> beginControlSources = new HashMap<>();
	private final Map<ConnectionTargetKey, EndControlAsConnectionTarget> endControlTargets = new HashMap<>();
	
	
	public ControlConnectionFactory (SubWorkflowKey subWorkflowKey, SplitContext settings)
	{
		this.subWorkflowKey = subWorkflowKey;
		this.settings = settings;
	}
	
	
	/**
	 * Creates the control workflow output info for an end-control element.
	 * 
	 * @param element the original workflow end-element to get the info for.
	 * @return the new created output info.
	 * @throws SplitFailureException if the element's operation type is not supported.
	 * 
	 */
	protected ControlWorkflowOutputInfo createOutputInfo (WorkflowElement element)
	{
		EndControlType elementType = EndControlType.requireFromElement(element, settings.getParametersAccessor());
		OutputOperationType operationType = elementType.getOperationType();
		try
		{
			// Only COLLECT is supported. Any other operation type throws SplitFailureException,
			// which is unchecked because no throws clause is declared.
			switch (operationType)
			{
			case COLLECT: 
				return new CollectControlWorkflowOutputInfo();
				
			default:
				throw new SplitFailureException("Need to implement support for " + elementType);
			}
		}
		catch (SplitFailureException e)
		{
			throw wrapException(e);
		}
	}
	
	
	/**
	 * Creates the control workflow input info for a begin-control element.
	 * 
	 * @param element the original workflow begin-element to get the info for.
	 * @return the new created input info.
	 * @throws SplitFailureException if the element's operation type is not supported.
	 * 
	 */
	protected ControlWorkflowInputInfo createInputInfo (WorkflowElement element)
	{
		BeginControl elementType = BeginControl.require(element);
		InputOperationType operationType = elementType.getOperationType();
		// Only ITERATE is supported. Its channel mode and failure mode are read from the element's
		// algorithm parameters.
		switch (operationType)
		{
		case ITERATE:
			IterateParameters parameters = new IterateParameters(getElementParameters(element));
			IterateChannelMode channelMode = parameters.getChannelMode();
			IterateFailureMode failureMode = parameters.failureMode.get();
			return new IterateControlWorkflowInputInfo(channelMode, failureMode);
			
		default:
			throw new SplitFailureException("Need to implement support for " + elementType);
		}
	}
	
	
	protected AlgoParameters getElementParameters (WorkflowElement element)
	{
		return settings.getParametersAccessor().getAlgoParameters(element);
	}
	
	
	/**
	 * Gets the connection source for a connection coming from a begin-control element,
	 * reusing an already created source for an equal key.
	 * 
	 * @param originalConnection the connection to get source-info for.
	 * @return information about the source end-point.
	 */
	protected ConnectionSource getBeginControlSource (WorkflowConnection originalConnection)
	{
		AlgoParametersAccessor algoParametersAccessor = settings.getParametersAccessor();
		// When the target is a begin-control, the key includes its input class key. So one
		// begin-control output feeding different begin-control inputs gets separate sources.
		ConnectedSourceKey connectionKey = new ConnectedSourceKey(originalConnection, algoParametersAccessor);
		WorkflowElement originalSource = originalConnection.getSource();
		
		BeginControlAsConnectionSource result = beginControlSources.get(connectionKey);
		if (result == null)
		{
			// The input info is built only on a cache miss. If this throws, the cache is left
			// unchanged.
			ControlWorkflowInputInfo inputInfo = createInputInfo(originalSource);
			// Ids are numbered from the cache size, so the third new source is named
			// "control-input-as-source-3". Entries are never removed, so ids stay unique within
			// this factory.
			String elementId = "control-input-as-source-" + (beginControlSources.size()+1);
        	String inputClassKey;
        	String connectedClassKey;
            LogHandler errorReporter = settings.getControlInfo();
            // The source is expected to be a begin-control element. A mismatch is only logged, and
            // the class key is still used.
            inputClassKey = ControlConnections.getSourceOutputClassKey(originalConnection, algoParametersAccessor, errorReporter);
            // Connections into output control actions get the placeholder channel name instead of
            // a target class key.
            if (ControlActions.isOutput(originalConnection.getTarget()))
        	{
        		connectedClassKey = ConnectionSourceWithToChannel.ORIGINAL_TO_CHANNEL_NAME_IRRELEVANT;
        	}
        	else
        	{
            	connectedClassKey = ControlConnections.getTargetInputClassKey(originalConnection, algoParametersAccessor, errorReporter);
        	}
            
            result = new BeginControlAsConnectionSource(this.subWorkflowKey, elementId, originalSource, inputClassKey, connectedClassKey, inputInfo);
            
    		this.beginControlSources.put(connectionKey, result);
		}
		
		return result;
	}
	
	
	/**
	 * Gets the connection target for a connection going to an end-control element,
	 * reusing an already created target for an equal key.
	 * 
	 * @param originalConnection the connection to get target-info for.
	 * @return information about the target end-point.
	 */
	protected ConnectionTarget getEndControlTarget (WorkflowConnection originalConnection)
	{
		WorkflowElement originalTarget = originalConnection.getTarget();
		
		// Targets are keyed by the target end only, so every connection into the same end-control
		// handler shares one target.
		ConnectionTargetKey connectionKey = new ConnectionTargetKey(originalConnection);
		EndControlAsConnectionTarget result = endControlTargets.get(connectionKey);
		if (result == null)
		{
			ControlWorkflowOutputInfo outputInfo = createOutputInfo(originalTarget);
			// Ids are numbered from the cache size, so the second new target is named
			// "control-output-as-target-2".
			String elementId = "control-output-as-target-" + (endControlTargets.size()+1);
			result = new OriginalEndControlConnectionTarget(subWorkflowKey, elementId, originalTarget, outputInfo);
        		
			this.endControlTargets.put(connectionKey, result);
		}
		
		return result;
	}
	
	
	protected static boolean isInputControlElement (WorkflowElement element)
	{
		return BeginControl.isBeginControl(element);
	}
	
	
	protected static boolean isOutputControlElement (WorkflowElement element)
	{
		return EndControlType.isEndControl(element);
	}
	
	
	private static SplitFailureException wrapException (SplitFailureException failure)
	{
		return failure;
	}
}
