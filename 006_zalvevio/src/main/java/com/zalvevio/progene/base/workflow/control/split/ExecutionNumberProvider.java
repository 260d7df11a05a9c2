/*
 * Issues new execution numbers, one sequence for inputs and one for outputs.
 */
package com.zalvevio.progene.base.workflow.control.split;

public interface ExecutionNumberProvider {
	
	int issueNewInputElementExecutionNumber();
	
	int issueNewOutputElementExecutionNumber();
	
}
