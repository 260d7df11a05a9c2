/*
 * Wraps a WorkflowElementBean as a workflow element, reading and writing ids, names, versions and
 * parameters straight through to the bean. Identity is the bean's unique id: equality and hash
 * code use only it, so wrappers over beans with the same id are interchangeable as keys, for
 * example in the validation result's map. It also copies multiplicity and types from a template
 * handler onto a handler and a group of related handlers.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.Collection;
import java.util.Map;

public final class BaseWorkflowElement implements WorkflowElement {
	
	

    private final WorkflowElementBean workflowElementBean;
    public BaseWorkflowElement(final WorkflowElementBean workflowElementBean) {
        this.workflowElementBean = workflowElementBean;
    }
    
	public void updateHandler(WorkflowHandler handler, WorkflowHandler template,
			Collection<WorkflowHandler> self) {
		// A missing template or handler makes the whole call a no-op, so the self handlers are
		// left untouched too; otherwise self must not be null.
		if (template == null || handler == null) return;
		updateHandler(handler,template);
		for (WorkflowHandler target : self){
			updateHandler(target, template);
		}
		
	}

	private void updateHandler(WorkflowHandler target, WorkflowHandler template) {
		target.setMultiplicity(template.getMultiplicity());
		target.setTypes(template.getTypes());
	}

	public WorkflowElement createCopy() {
		return new BaseWorkflowElement(new WorkflowElementBean(workflowElementBean));
	}
    	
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
		// An element flagged as both input and output is not internal either.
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
	public void setParameters(Object params) {
		// params must be a WorkflowElementBeanParameter; anything else fails the cast with
		// ClassCastException.
		workflowElementBean.setParameters((WorkflowElementBeanParameter) params);
	}
    /**
     * {@inheritDoc}
     */
    @Override
	public String getClassKey() {
        return workflowElementBean.getClassKey();
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public String getName() {
        // Trimmed, unlike toString, which uses the raw bean name.
        return workflowElementBean.getName().trim();
    }



    @Override
    public boolean equals(final Object obj) {
    	if (!(obj instanceof BaseWorkflowElement)) {
    		return false;
    	}
    	
        return ((BaseWorkflowElement) obj).getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
        // Uses only the unique id, matching equals; for example, an id hash of 1 gives 32 + 42 =
        // 74.
        return 32 +  (getUniqueId().hashCode() * 42);
    }
    
    @Override
    public String toString() {
    	return workflowElementBean.getName() + " (Command ID " + workflowElementBean.getCommandId() + ')';  
    }

	@Override
	public Map<String, WorkflowRole> getParametersByRole() {
		return workflowElementBean.getParameterByRole();
	}

	@Override
	public Map<String, String> getParameterNames() {
		return workflowElementBean.getParameterNames();
	}

	public void setParameterNames(Map<String, String> names) {
		workflowElementBean.setParameterNames(names);
	}

	public void setParametersByRole(Map<String, WorkflowRole> parameterRoles) {
		workflowElementBean.setParameterByRole(parameterRoles);
	}

}
