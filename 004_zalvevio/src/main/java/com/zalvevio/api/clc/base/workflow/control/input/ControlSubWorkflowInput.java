/*
 * Generic holder of one value fed into a control sub-workflow, read back through getValue.
 */
package com.zalvevio.api.clc.base.workflow.control.input;

public interface ControlSubWorkflowInput<T>
{

	public T getValue();

}
