/*
 * Wraps a workflow element bean and exposes its identity, flags, version, parameters and parameter
 * maps through the WorkflowElement interface, with most getters and setters passing straight to
 * the bean. Identity is the bean id: equals and hashCode use only the unique id, so two wrappers
 * over different beans with the same id count as the same element in sets and maps. updateHandler
 * copies the main descriptive properties of a new handler onto an existing handler and every
 * handler of its connections, keeping them in step after the element's handler changes.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * @see WorkflowElement
 */
public final class BaseWorkflowElement implements WorkflowElement {

    private final WorkflowElementBean workflowElementBean;

    public BaseWorkflowElement(final WorkflowElementBean workflowElementBean) {
	this.workflowElementBean = workflowElementBean;
    }

    @Override
    public void updateHandler(final WorkflowHandler handler, final WorkflowHandler newHandler, final Collection<WorkflowHandler> connectionHandlers) {
	// Nothing happens when either handler is null; when both are set, connectionHandlers must not
	// be null, since the loop would throw on it.
	if (newHandler != null && handler != null) {
	    updateHandler(handler, newHandler);
	    for (final WorkflowHandler workflowHandler : connectionHandlers) {
		updateHandler(workflowHandler, newHandler);
	    }
	}
    }

    /**
     * Only transfers the most relevant properties, leaving other properties out-of-sync.
     */
    private void updateHandler(final WorkflowHandler handler, final WorkflowHandler newHandler) {
	// Only multiplicity, types, name and description are copied, so other handler properties such
	// as the connected type or class key stay as they were.
	handler.setMultiplicity(newHandler.getMultiplicity());
	handler.setTypes(newHandler.getTypes());
	handler.setName(newHandler.getName());
	handler.setDescription(newHandler.getDescription());
    }

    /**
     * The bean will be cloned.
     */
    @Override
    public WorkflowElement createCopy() {
	// The new element is built from a bean constructed from this one, so later setVersion or
	// setParameters calls on the copy go to that new bean.
	return new BaseWorkflowElement(new WorkflowElementBean(workflowElementBean));
    }

    @Override
    public void setVersion(final double version) {
	workflowElementBean.setVersion(version);
    }

    @Override
    public double getVersion() {
	return workflowElementBean.getVersion();
    }

    @Override
    public boolean isInput() {
	return workflowElementBean.isInput();
    }

    @Override
    public boolean isOutput() {
	return workflowElementBean.isOutput();
    }

    /**
     * A workflow element is internal if it is not an input or an output.
     */
    public boolean isInternal() {
	// An element flagged as both input and output is not internal either; only elements with both
	// flags false count.
	return !isOutput() && !isInput();
    }

    @Override
    public String getCommandId() {
	return workflowElementBean.getCommandId();
    }

    @Override
    public String getDescription() {
	return workflowElementBean.getDescription();
    }

    @Override
    public String getUniqueId() {
	return workflowElementBean.getId();
    }

    @Override
    public WorkflowElementBeanParameter getParameters() {
	return workflowElementBean.getParameters();
    }

    @Override
    public void setParameters(final Object parameter) {
	// Throws ClassCastException for any argument that is not a WorkflowElementBeanParameter, so
	// only that bean type can be stored.
	workflowElementBean.setParameters((WorkflowElementBeanParameter)parameter);
    }

    @Override
    public String getClassKey() {
	return workflowElementBean.getClassKey();
    }

    @Override
    public String getName() {
	// Trimmed here, whereas toString uses the raw bean name, so the two can differ by surrounding
	// whitespace.
	return workflowElementBean.getName().trim();
    }

    @Override
    public boolean equals(final Object obj) {
	if (!(obj instanceof BaseWorkflowElement)) {
	    return false;
	}
	final BaseWorkflowElement other = (BaseWorkflowElement)obj;
	// Equality depends only on the unique id; the other bean fields are ignored, and a null id on
	// this element makes the call throw.
	return other.getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
	// Derived from the same id as equals, keeping the two consistent; an id whose String hash is 1
	// gives 32 + 42 = 74.
	return 32 + getUniqueId().hashCode() * 42;
    }

    @Override
    public String toString() {
	final String commandId = workflowElementBean.getCommandId();
	// The command id is appended only when it is not blank, e.g. name "Trim" with id "trim" gives
	// "Trim (Command ID trim)", and with an empty id just "Trim".
	return workflowElementBean.getName() + (StringUtils.isBlank(commandId) ? "" : " (Command ID " + commandId + ")");
    }

    @Override
    public Map<String, WorkflowRole> getParametersByRole() {
	return workflowElementBean.getParameterByRole();
    }

    @Override
    public Map<String, String> getParameterNames() {
	return workflowElementBean.getParameterNames();
    }

    @Override
    public void setParameterNames(final Map<String, String> names) {
	workflowElementBean.setParameterNames(names);
    }

    @Override
    public void setParametersByRole(final Map<String, WorkflowRole> map) {
	workflowElementBean.setParameterByRole(map);
    }

    /**
     * This is the bean holding most information for this element.
     *
     * @return the bean
     */
    public WorkflowElementBean getWorkflowElementBean() {
	return workflowElementBean;
    }

}
