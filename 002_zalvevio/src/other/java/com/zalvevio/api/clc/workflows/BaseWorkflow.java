/*
 * Adapts a WorkflowBean to the Workflow interface, building element, input, output and connection
 * wrappers from the bean on first request and caching them. Names, ids and versions are read from
 * the bean on each call, while the cached collections are not rebuilt when the bean changes.
 * Connections resolve their endpoints by unique id among the cached elements, inputs and outputs.
 * setConnections and setWorkflowInputs update both cache and bean; the migrate methods edit only
 * the caches.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowElementOrdering;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;

import java.util.Collection;
import java.util.HashSet;

public final class BaseWorkflow implements Workflow {

	
    
    private final WorkflowBean workflowBean;
	/**
	 * Decides the order of the element list; applied once, when elements are first built.
	 */
	private final WorkflowElementOrdering<BaseWorkflowElement> workflowOrder;
	private Collection<BaseWorkflowConnection> connections;
	private Collection<BaseWorkflowElement> elements;
	private Collection<BaseWorkflowElement> inputs;
	private Collection<BaseWorkflowElement> outputs;

    public BaseWorkflow(final WorkflowBean workflowBean) {
    	this(workflowBean, new WorkflowElementOrdering<BaseWorkflowElement>());
    }
    
    public BaseWorkflow(final WorkflowBean workflowBean, WorkflowElementOrdering<BaseWorkflowElement> ordering) {
        this.workflowBean = workflowBean;
        this.workflowOrder = ordering;
    }

	public Workflow createCopy() {
		// Only the bean is copied, so the copy starts with a new default ordering and empty
		// caches.
		return new BaseWorkflow(new WorkflowBean(workflowBean));
	}

	public void setWorkflowApiVersion(double version) {
		workflowBean.setApiVersion(version);
	}

    @Override
	public double getWorkflowApiVersion() {
    	return workflowBean.getApiVersion();
	}
	
    @Override
    public double getVersion() {
    	return workflowBean.getVersion();
    }

    @Override
	public Collection<? extends WorkflowConnection> getWorkflowConnections() {
    	// Built lazily; mapping each bean also builds elements, inputs and outputs.
    	if (connections == null) {
    		connections = IterableTools.getMappedList(workflowBean.getWorkflowConnections(), asConnection);
    	}
		return connections;
	}
    
    @Override
    public String getName() {
        return workflowBean.getName();
    }

    @Override
    public String getUniqueId() {
        return workflowBean.getId();
    }

    public int size() {
        return getInternalElements().size();
    }

    @Override
    public String getClassKey() {
        return workflowBean.getClassKey();
    }
    
    @Override
    public String getDescription() {
        return workflowBean.getDescription();
    }

    @Override
	public Collection<BaseWorkflowElement> getWorkflowElements() {
    	if (elements == null) {
    		// Assigned before ordering, so while orderElements(this) runs, any getWorkflowElements
    		// call returns this unordered list instead of rebuilding.
    		elements = IterableTools.getMappedList(workflowBean.getWorkflowElements(), AS_ELEMENT);
    		// The ordered result replaces the field and is what later calls return.
    		elements = workflowOrder.orderElements(this);
    	}
		return elements;
	}

    @Override
	public Collection<BaseWorkflowElement> getWorkflowInputs() {
    	if (inputs == null) {
    		inputs = IterableTools.getMappedList(workflowBean.getWorkflowInputs(), AS_ELEMENT);
    	}
    	
		return inputs;
	}

    @Override
	public Collection<BaseWorkflowElement> getWorkflowOutputs() {
    	if (outputs == null) {
    		outputs = IterableTools.getMappedList(workflowBean.getWorkflowOutputs(), AS_ELEMENT);
    	}
		return outputs;
	}

	public Collection<BaseWorkflowElement> getInternalElements() {
		return getWorkflowElements();
	}
	
    public void setName(String name) {
    	workflowBean.setName(name);
    }
    
    @Override
    public String toString() {
    	return workflowBean.getName();
    }

    public void setConnections(Collection< ? extends WorkflowConnection> connectionz) {
    	connections = (Collection<BaseWorkflowConnection>) connectionz;
    	
    	// Every element bean from the internal, input and output lists is gathered for the
    	// serializer, the same three groups that connection endpoints are resolved from.
    	Collection objects = new HashSet();
    	objects.addAll(workflowBean.getWorkflowElements());
    	objects.addAll(workflowBean.getWorkflowInputs());
    	objects.addAll(workflowBean.getWorkflowOutputs());
	    
	    new WorkflowSerializer().exportConnections(this, workflowBean, objects, connectionz);
    }

	public void setWorkflowInputs(Collection<? extends WorkflowElement> elmz) {
    	inputs = (Collection<BaseWorkflowElement>) elmz;
    	workflowBean.setWorkflowInputs(new WorkflowSerializer().exportElements(this, inputs));
	}

	private final Mapper<WorkflowConnectionBean, BaseWorkflowConnection> asConnection = new Mapper<WorkflowConnectionBean, BaseWorkflowConnection>() {
		@Override
		public BaseWorkflowConnection getMappingOf(final WorkflowConnectionBean con) {

			// Rebuilt for each connection mapped; source and target are matched by unique id
			// against the bean's source and target ids.
			Collection<BaseWorkflowElement> elements = CreateList.asConcatenationOf(getWorkflowElements(), getWorkflowInputs(), getWorkflowOutputs());
			BaseWorkflowElement sourceE = IterableTools.filter(elements, elementFilter(con.getSource()));
			BaseWorkflowElement targetE = IterableTools.filter(elements, elementFilter(con.getTarget()));

			return new BaseWorkflowConnection(con, sourceE, targetE);
		}

		private Filter<BaseWorkflowElement> elementFilter(final WorkflowElementBean compare) {
			return new Filter<BaseWorkflowElement>() {
				@Override
				public boolean doesInclude(BaseWorkflowElement object) {
					return object.getUniqueId().equals(compare.getId());
				}
			};
		}
	};
	/**
	 * Static because it needs no workflow state; each build creates new wrappers, which are equal
	 * to earlier ones through their unique ids.
	 */
	private static final Mapper<WorkflowElementBean, BaseWorkflowElement> AS_ELEMENT= new Mapper<WorkflowElementBean, BaseWorkflowElement>() {
		@Override
		public BaseWorkflowElement getMappingOf(final WorkflowElementBean elm) {
			return new BaseWorkflowElement(elm);
		}
	};
	
	public boolean migrateFrom11To12(Collection<BaseWorkflowElement> elms) {
		// Calling getWorkflowInputs first ensures the inputs cache exists before addAll; only the
		// cached lists change, not the bean.
		if (getWorkflowInputs().size() > 0) return false;
		inputs.addAll(elms);
		elements.removeAll(elms);
		return true;
	}
	
	public boolean migrateFrom12To13(Collection<BaseWorkflowElement> elms) {
		if (getWorkflowOutputs().size() > 0) return false;
		outputs.addAll(elms);
		elements.removeAll(elms);
		return true;
	}
}
