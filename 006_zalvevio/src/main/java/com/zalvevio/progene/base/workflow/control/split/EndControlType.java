/*
 * Lists the two kinds of end-control element and maps a workflow element to its kind by the
 * element's class key. Each kind carries an output operation type, the class key it matches, and a
 * flag telling whether the element is kept during splitting. isEndControl checks only the class
 * key. tryGetEndControlType can also report a distribute element as COLLECT when an assert switch
 * is on and the element's parameters ask for a simple collect. getEndControlType throws when
 * nothing matches.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.OutputOperationType;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeParameters;

import java.util.Arrays;
import java.util.Collection;

public enum EndControlType {
	
	COLLECT( OutputOperationType.COLLECT, "workflow_control_collect", false ),
	/**
	 * Also reports OutputOperationType.COLLECT; it differs from COLLECT only by its class key and
	 * by being kept during splitting.
	 */
	DISTRIBUTE( OutputOperationType.COLLECT, "workflow_control_distribute", true );

	private final OutputOperationType outputOperationType;
	private final String elementClassKey;
	private final boolean preserveInSplit;
	
	EndControlType( OutputOperationType outputOperationType, String elementClassKey, boolean preserveInSplit ) {
		this.outputOperationType = outputOperationType;
		this.elementClassKey = elementClassKey;
		this.preserveInSplit = preserveInSplit;
	}
	
	public OutputOperationType getOutputOperationType() {
		return outputOperationType;
	}
	
	public String getElementClassKey() {
		return elementClassKey;
	}
	
	public boolean isPreserveInSplit() {
		return preserveInSplit;
	}
	
	/**
	 * Returns a fixed-size list over values() in declaration order, so the lookups below test
	 * COLLECT before DISTRIBUTE.
	 */
	public static Collection<EndControlType> getAll() {
		return Arrays.asList( values() );
	}
	
	/**
	 * Parameters are not consulted here, so a distribute element counts as an end control whatever
	 * its settings are.
	 */
	public static boolean isEndControl( WorkflowElement element ) {
		String classKey = element.getClassKey();
		for( EndControlType each : getAll() ) {
			if( each.getElementClassKey().equals( classKey ) ) {
				return true;
			}
		}
		return false;
	}
	
	public static EndControlType tryGetEndControlType( WorkflowElement element, AlgoParametersAccessor algoParametersAccessor ) {

		String classKey = element.getClassKey();
		// Parameters are read only when the switch is on and the element is a distribute; for
		// example, a distribute set to act as a simple collect yields COLLECT, so
		// isPreserveInSplit reports false for it.
		if( ControlWorkflowAsserts.assertSingleChannelDistributeNotPreserved() && "workflow_control_distribute".equals( element.getClassKey() ) ) {
			AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters( element );
			DistributeParameters p = new DistributeParameters( algoParameters );
			if( p.isDistributeAsSimpleCollect() ) {
				return COLLECT;
			}
		}
		
		for( EndControlType each : getAll() ) {
			if( each.getElementClassKey().equals( classKey ) ) {
				return each;
			}
		}
		// Any class key not listed above gives null rather than an exception.
		return null;
	}

	public static EndControlType getEndControlType( WorkflowElement element, AlgoParametersAccessor algoParametersAccessor ) {
		EndControlType endControlType = tryGetEndControlType( element, algoParametersAccessor );
		if( endControlType == null ) {
			throw new IllegalArgumentException( "Not an end-control: " + element.getName() );
		} else {
			return endControlType;
		}
	}

}
