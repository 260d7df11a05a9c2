/*
 * Presents a WorkflowBean as a Workflow, building element, input, output and connection wrappers
 * lazily and caching them until a forceRefresh call clears a cache. Connections are resolved by
 * matching the bean endpoints' ids against the unique ids of all elements, inputs and outputs, so
 * building them also builds those three caches. setConnections and setWorkflowInputs replace a
 * cache and write the new state back into the bean through WorkflowSerializer. The migration
 * methods move given elements out of the element cache into the input or output cache.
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
import java.util.List;

public final class BaseWorkflow implements Workflow {

	private final WorkflowBean workflowBean;
	private Collection<BaseWorkflowConnection> connections;
	private Collection<BaseWorkflowElement> elements;
	private Collection<BaseWorkflowElement> inputs;
	private Collection<BaseWorkflowElement> outputs;
	/**
	 * Applied only when the element cache is built, so the cached elements come back in this
	 * order.
	 */
	private final WorkflowElementOrdering<BaseWorkflowElement> workflowOrder;

	public BaseWorkflow(WorkflowBean workflowBean) {
		this(workflowBean, new WorkflowElementOrdering<BaseWorkflowElement>());
	}

	public BaseWorkflow(WorkflowBean workflowBean, WorkflowElementOrdering<BaseWorkflowElement> elementOrdering) {
		this.workflowBean = workflowBean;
		workflowOrder = elementOrdering;
	}

	@Override
	public Workflow createCopy() {
		// Copies the bean but uses a default ordering instead of this one; the copy builds its own
		// caches on first use.
		return new BaseWorkflow(new WorkflowBean(workflowBean));
	}

	@Override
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
	public Collection<BaseWorkflowConnection> getWorkflowConnections() {
		if (connections == null)
			connections = IterableTools.getMappedList(workflowBean.getWorkflowConnections(), asConnection);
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

	@Override
	public int size() {
		// Counts only the plain elements; inputs and outputs are not included.
		return getWorkflowElements().size();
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
			// Assigned before ordering, so if orderElements reads this workflow's elements it gets
			// this unordered list instead of recursing.
			elements = IterableTools.getMappedList(workflowBean.getWorkflowElements(), AS_ELEMENT);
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

	@Override
	public void setName(String newName) {
		workflowBean.setName(newName);
	}

	@Override
	public String toString() {
		return workflowBean.getName();
	}

	public void setConnections(Collection<? extends WorkflowConnection> workflowConnections) {
		// Unchecked cast: callers must pass BaseWorkflowConnection instances, or later reads of
		// the cache fail with ClassCastException.
		connections = (Collection<BaseWorkflowConnection>) workflowConnections;
		// Union of all element beans so the serializer can find each connection's endpoints
		// wherever they sit; the HashSet drops beans that appear in more than one list.
		Collection<WorkflowElementBean> allWorkflowElementBeans = new HashSet<WorkflowElementBean>();
		allWorkflowElementBeans.addAll(workflowBean.getWorkflowElements());
		allWorkflowElementBeans.addAll(workflowBean.getWorkflowInputs());
		allWorkflowElementBeans.addAll(workflowBean.getWorkflowOutputs());
		new WorkflowSerializer().exportConnections(this, workflowBean, allWorkflowElementBeans, workflowConnections);
	}

	public void setWorkflowInputs(Collection<? extends WorkflowElement> workflowInputs) {
		inputs = (Collection<BaseWorkflowElement>) workflowInputs;
		// Replaces the bean's inputs with beans exported from the new cache, keeping bean and
		// cache in step.
		workflowBean.setWorkflowInputs(new WorkflowSerializer().exportElements(this, inputs));
	}

	public WorkflowBean getWorkflowBean() {
		return workflowBean;
	}

	/**
	 * Each forceRefresh only clears a cache; the next getter rebuilds it from the bean as new
	 * wrapper objects.
	 */
	public void forceRefreshElements() {
		elements = null;
	}

	public void forceRefreshInputs() {
		inputs = null;
	}

	public void forceRefreshOutputs() {
		outputs = null;
	}

	public void forceRefreshConnections() {
		connections = null;
	}

	/**
	 * An instance field rather than a static one, because it resolves endpoints against this
	 * workflow's own element caches.
	 */
	private final Mapper<WorkflowConnectionBean, BaseWorkflowConnection> asConnection = new Mapper<WorkflowConnectionBean, BaseWorkflowConnection>() {
		public BaseWorkflowConnection getMappingOf(final WorkflowConnectionBean connectionBean) {
			// Rebuilt for every connection mapped; elements, inputs and outputs are searched
			// together.
			final List<BaseWorkflowElement> all = CreateList.asConcatenationOf(getWorkflowElements(), getWorkflowInputs(), getWorkflowOutputs());
			final WorkflowElementBean connectionSource = connectionBean.getSource();
			if (connectionSource == null)
				throw new IllegalArgumentException("Missing source on " + connectionBean);
			// An endpoint matches when its unique id equals the bean endpoint's id.
			final BaseWorkflowElement source = (BaseWorkflowElement) IterableTools.filter(all, elementFilter(connectionSource));

			final WorkflowElementBean connectionTarget = connectionBean.getTarget();
			if (connectionTarget == null)
				throw new IllegalArgumentException("Missing target on " + connectionBean);
			final BaseWorkflowElement target = (BaseWorkflowElement) IterableTools.filter(all, elementFilter(connectionTarget));

			return new BaseWorkflowConnection(connectionBean, source, target);
		}

		private Filter<BaseWorkflowElement> elementFilter(final WorkflowElementBean compare) {
			return new Filter<BaseWorkflowElement>() {

				public boolean doesInclude(BaseWorkflowElement object) {
					return object.getUniqueId().equals(compare.getId());
				}
			};
		}
	};
	/**
	 * Stateless, so a single shared mapper serves all instances.
	 */
	private static final Mapper<WorkflowElementBean, BaseWorkflowElement> AS_ELEMENT = new Mapper<WorkflowElementBean, BaseWorkflowElement>() {
		public BaseWorkflowElement getMappingOf(WorkflowElementBean source) {
			return new BaseWorkflowElement(source);
		}
	};

	/**
	 * Runs only when the workflow has no inputs yet; for example, passing a and b adds both to the
	 * inputs cache, removes them from the elements cache and returns true, while any later call
	 * returns false.
	 */
	public boolean migrateFrom11To12(Collection<BaseWorkflowElement> inputs) {
		Collection<BaseWorkflowElement> workflowInputs = getWorkflowInputs();
		if (workflowInputs.size() > 0) {
            return false;
        }
		this.inputs.addAll(inputs);
		elements.removeAll(inputs);
		return true;
	}

	public boolean migrateFrom12To13(Collection<BaseWorkflowElement> outputs) {
		// Same pattern as the inputs migration, applied to the outputs cache.
		Collection<BaseWorkflowElement> workflowOutputs = getWorkflowOutputs();
		if (workflowOutputs.size() > 0) {
            return false;
        }
		this.outputs.addAll(outputs);
		elements.removeAll(outputs);
		return true;
	}

	@Override
	public String getBuildId() {
		return workflowBean.getBuildId();
	}
}
