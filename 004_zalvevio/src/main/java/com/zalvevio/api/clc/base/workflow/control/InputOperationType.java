/*
 * Operation types a ControlWorkflowInputInfo can carry; ITERATE is the only one.
 */
package com.zalvevio.api.clc.base.workflow.control;

public enum InputOperationType {
	
	ITERATE;
}
