/*
 * Adapts a WorkflowBean to the Workflow interface, building wrappers for elements, inputs, outputs
 * and connections on first access and caching them. Scalar properties such as name and versions
 * are read from the bean on every call. Building connections resolves each endpoint by id against
 * the element, input and output caches, so those are built first. setConnections and
 * setWorkflowInputs update both the cache and the bean through WorkflowSerializer, the
 * forceRefresh methods drop one cache so the next getter rebuilds it from the bean, and the two
 * migrations change only the caches.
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
    /**
     * Null means not built yet; each getter fills its own field on first call and returns the same
     * collection afterwards.
     */
    private Collection<BaseWorkflowElement> inputs, elements, outputs;
    private Collection<BaseWorkflowConnection> connections;

    /**
     * Applied once each time the element cache is built.
     */
    private final WorkflowElementOrdering<BaseWorkflowElement> workflowOrder;

    public BaseWorkflow(WorkflowBean workflowBean) {
        this(workflowBean, new WorkflowElementOrdering<BaseWorkflowElement>());
    }

    public BaseWorkflow(final WorkflowBean workflowBean, final WorkflowElementOrdering<BaseWorkflowElement> workflowOrder) {
        this.workflowBean = workflowBean;
        this.workflowOrder = workflowOrder;
    }

    @Override
    public Workflow createCopy() {
        // The copy gets a copied bean, a fresh default ordering and empty caches, so its wrappers
        // are built anew.
        return new BaseWorkflow(new WorkflowBean(this.workflowBean));
    }

    @Override
    public void setWorkflowApiVersion(double apiVersion){
    	this.workflowBean.setApiVersion(apiVersion);
    }

    @Override
    public double getWorkflowApiVersion() {
    	return this.workflowBean.getApiVersion();
    }

    @Override
    public double getVersion() {
        return workflowBean.getVersion();
    }

    @Override
    public Collection<? extends WorkflowConnection> getWorkflowConnections() {
        if (connections == null) {
            // Mapping each connection bean calls the element, input and output getters, so those
            // caches exist by the time this cache does.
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

    @Override
    public int size() {
        // Counts only the middle elements, not inputs or outputs, and builds that cache if needed.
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
            // The unordered list is stored before orderElements(this) runs, so a read of this
            // workflow's elements during ordering sees it instead of starting a second build; the
            // ordered result then replaces it.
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
    public void setName(String text) {
        this.workflowBean.setName(text);
    }

    @Override
    public String toString() {
        return this.workflowBean.getName();
    }

    public void setConnections(Collection<? extends WorkflowConnection> connections) {
        // Unchecked cast: the caller must pass BaseWorkflowConnection instances, or a later read
        // expecting that type fails with ClassCastException.
        this.connections = (Collection<BaseWorkflowConnection>) connections;
        // Joins the element, input and output beans into one set to pass to the export.
        Collection<WorkflowElementBean> paramBeans = new HashSet<WorkflowElementBean>();
        paramBeans.addAll(workflowBean.getWorkflowElements());
        paramBeans.addAll(workflowBean.getWorkflowInputs());
        paramBeans.addAll(workflowBean.getWorkflowOutputs());
        new WorkflowSerializer().exportConnections(this, workflowBean, paramBeans, connections);
    }

    public void setWorkflowInputs(Collection<? extends WorkflowElement> inputs) {
        // Same unchecked cast rule; the bean's inputs are then replaced by the exported beans.
        this.inputs = (Collection<BaseWorkflowElement>) inputs;
        workflowBean.setWorkflowInputs(new WorkflowSerializer().exportElements(this, this.inputs));
    }

    public WorkflowBean getWorkflowBean() {
        return this.workflowBean;
    }

    public void forceRefreshElements() {
        // The next getWorkflowElements call rebuilds from the bean and reorders; cached
        // connections keep pointing at the old element objects until forceRefreshConnections is
        // also called.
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

    private final Mapper<WorkflowConnectionBean, BaseWorkflowConnection> asConnection =
        new Mapper<WorkflowConnectionBean, BaseWorkflowConnection>() {
        @Override
        public BaseWorkflowConnection getMappingOf(final WorkflowConnectionBean workflowConnectionBean) {
            // Rebuilt for each connection bean, but from cached lists once the three getters have
            // run.
            final List<BaseWorkflowElement> allElements = CreateList.asConcatenationOf(getWorkflowElements(), getWorkflowInputs(), getWorkflowOutputs());
            final WorkflowElementBean sourceElement = workflowConnectionBean.getSource();
            if (sourceElement == null) {
                throw new IllegalArgumentException("Missing source on " + workflowConnectionBean);
            }
            // The source is looked up by bean id across elements, inputs and outputs together.
            final BaseWorkflowElement source = IterableTools.filter(allElements, elementFilter(sourceElement));
            final WorkflowElementBean targetElement = workflowConnectionBean.getTarget();
            if (targetElement == null) {
                throw new IllegalArgumentException("Missing target on " + workflowConnectionBean);
            }
            final BaseWorkflowElement target = IterableTools.filter(allElements, elementFilter(targetElement));
            return new BaseWorkflowConnection(workflowConnectionBean, source, target);
        }

        /**
         * Matches the element whose unique id equals the id of the given bean.
         */
        private Filter<BaseWorkflowElement> elementFilter(final WorkflowElementBean compare) {
            return new Filter<BaseWorkflowElement>() {
                @Override
                public boolean doesInclude(final BaseWorkflowElement element) {
                    return element.getUniqueId().equals(compare.getId());
                }
            };
        }
    };

    /**
     * Each call wraps a bean in a new object, so a rebuild after a forceRefresh yields new
     * wrappers.
     */
    private static final Mapper<WorkflowElementBean, BaseWorkflowElement> AS_ELEMENT =
        new Mapper<WorkflowElementBean, BaseWorkflowElement>() {
        @Override
        public BaseWorkflowElement getMappingOf(final WorkflowElementBean elementBean) {
            return new BaseWorkflowElement(elementBean);
        }
    };

    /**
     * Moves the given elements from the workflow elements to the workflow
     * inputs, unless the workflow already has inputs.
     *
     * @param filesAtEnd The elements that should become inputs.
     * @return Returns {@code true} if the workflow was migrated, {@code false}
     * if it already was migrated.
     */
    public boolean migrateFrom11To12(
        final Collection<BaseWorkflowElement> filesAtEnd
    ) {
        // Calling the getter builds the input cache, so the addAll below works on the cached list.
        if (this.getWorkflowInputs().size() > 0) {
            return false;
        }
        // Example: no inputs and elements [A, B, C] with filesAtEnd [C] leave inputs [C] and
        // elements [A, B] and return true; a second call returns false. Only the caches change, so
        // a forceRefresh rebuilds them from the unchanged bean.
        this.inputs.addAll(filesAtEnd);
        this.elements.removeAll(filesAtEnd);
        return true;
    }

    /**
     * Moves the given elements from the workflow elements to the workflow
     * outputs, unless the workflow already has outputs.
     * 
     * @param filesAtEnd The elements that should become outputs.
     * @return Returns {@code true} if the workflow was migrated, {@code false}
     * if it already was migrated.
     */
    public boolean migrateFrom12To13(
        final Collection<BaseWorkflowElement> filesAtEnd
    ) {
        // Same pattern as the inputs migration, but moves the given elements into the outputs.
        if (this.getWorkflowOutputs().size() > 0) {
            return false;
        }
        this.outputs.addAll(filesAtEnd);
        this.elements.removeAll(filesAtEnd);
        return true;
    }
}
