/*
 * Wraps a WorkflowElementBean and exposes it through the WorkflowElement interface, so every
 * getter and setter here reads or writes that one bean, and the element holds no state of its own.
 * createCopy builds a new bean with the bean's copy constructor, so the copy and the original hold
 * separate bean objects. Equality and hashing use only the bean id. updateHandler copies
 * multiplicity and types from a current handler onto other handlers.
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
 * A base workflow element
 */
public final class BaseWorkflowElement implements WorkflowElement {

    /** the internal workflow element bean */
    private final WorkflowElementBean workflowElementBean;

    /**
     * Instantiates a new BaseWorkflowElement
     *
     * @param workflowElementBean     the workflow element bean
     */
    public BaseWorkflowElement(WorkflowElementBean workflowElementBean) {
        // The bean is kept by reference, so changes made through this element's setters show up in
        // the object that getWorkflowElementBean returns, and the other way round.
        this.workflowElementBean = workflowElementBean;
    }

    /**
     * Copies multiplicity and types from currentHandler onto handler and then onto each entry of
     * newHandlers; if handler or currentHandler is null, nothing changes and newHandlers is not
     * iterated.
     */
    @Override
    public void updateHandler(
            WorkflowHandler handler,
            WorkflowHandler currentHandler,
            Collection<WorkflowHandler> newHandlers) {
        if (currentHandler != null && handler != null) {
            updateHandler(handler, currentHandler);
            for (WorkflowHandler ahandler : newHandlers) {
                updateHandler(ahandler, currentHandler);
            }
        }
    }

    /**
     * Updates the handler to be the same as the one given
     */
    private void updateHandler(WorkflowHandler target, WorkflowHandler source) {
        // Only target is changed and source is only read, so the argument order in the public
        // updateHandler decides which handler wins.
        target.setMultiplicity(source.getMultiplicity());
        target.setTypes(source.getTypes());
    }

    @Override
    public WorkflowElement createCopy() {
        // The copy gets its own bean object, so setVersion or setParameters on the copy goes to
        // that new bean and not to this element's bean.
        return new BaseWorkflowElement(new WorkflowElementBean(workflowElementBean));
    }

    @Override
    public void setVersion(double version) {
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

    public boolean isInternal() {
        // An element is internal when both bean flags are false; a bean with isInput true and
        // isOutput false gives false.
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
        // The bean id serves as the unique id, and equals and hashCode depend on it.
        return workflowElementBean.getId();
    }

    @Override
    public WorkflowElementBeanParameter getParameters() {
        return workflowElementBean.getParameters();
    }

    @Override
    public void setParameters(Object o) {
        // The argument is cast, so passing an object that is not a WorkflowElementBeanParameter
        // throws ClassCastException.
        workflowElementBean.setParameters((WorkflowElementBeanParameter) o);
    }

    @Override
    public String getClassKey() {
        return this.workflowElementBean.getClassKey();
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public String getName() {
        // The name is trimmed here, while toString uses the untrimmed bean name.
        return workflowElementBean.getName().trim();
    }

    /**
    * Method <code>equals</code> tests <code>o</code> for equality.
    *
    * @param o the Object to test
    * @return true if they are equal
    */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseWorkflowElement)) {
            return false;
        }
        // Only the unique id is compared, so two elements whose beans report the same id are equal
        // even if their version or name differ.
        return  ((BaseWorkflowElement) o).getUniqueId().equals(getUniqueId());
    }

    /**
    * Method <code>hashCode</code> returns a hashvalue for the element.
    *
    * @return the generated hashcode
    */
    @Override
    public int hashCode() {
        // Uses only the unique id, which keeps it consistent with equals; for an id whose hash is
        // h the result is 32 + 42·h, with int overflow wrapping.
        return 32 + getUniqueId().hashCode() * 42;
    }

    /**
    * Method <code>toString</code> returns a readable representation of the
    * workflowelement.
    *
    * @return the generated string
    */
    @Override
    public String toString() {
        String commandid = workflowElementBean.getCommandId();
        // For name "Trim" and command id "abc" this gives "Trim (Command ID abc)"; a null or blank
        // command id gives just the name.
        return workflowElementBean.getName() +
                (StringUtils.isBlank(commandid) ? "" : " (Command ID " + commandid + ')');
    }

    @Override
    public Map<String, WorkflowRole> getParametersByRole() {
        // The bean's accessor is the singular getParameterByRole.
        return workflowElementBean.getParameterByRole();
    }

    @Override
    public Map<String, String> getParameterNames() {
        return workflowElementBean.getParameterNames();
    }

    @Override
    public void setParameterNames(Map<String, String> names) {
        workflowElementBean.setParameterNames(names);
    }

    @Override
    public void setParametersByRole(Map<String, WorkflowRole> workflowRole) {
        workflowElementBean.setParameterByRole(workflowRole);
    }

    /** Return the bean for this element */
    public WorkflowElementBean getWorkflowElementBean() {
        // Returns the live bean, not a copy.
        return workflowElementBean;
    }
}
