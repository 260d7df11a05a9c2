/*
 * Narrows ControlSubWorkflowInput to the original-input kind without adding any members.
 */
package com.zalvevio.api.clc.base.workflow.control.input;

public interface OriginalInputControlSubWorkflowInput<T> extends ControlSubWorkflowInput<T>
{

}
