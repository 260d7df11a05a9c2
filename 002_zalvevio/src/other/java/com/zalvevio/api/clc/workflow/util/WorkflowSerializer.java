/*
 * Converts a workflow into serializable bean objects and reads or writes them through IOUtil.
 * serialize(Workflow) first copies header fields with fillWorkflowBean, then exports elements,
 * inputs and outputs into separate bean lists. It then builds connection beans that refer to those
 * element beans by unique id. Reference data is added only for installable workflows written into
 * an InstalledWorkflowBean, and deserialize casts whatever object is read back to WorkflowBean.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowIdClassification;
import com.zalvevio.api.clc.workflows.bean.InstalledWorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collection;

public class WorkflowSerializer {
    public final WorkflowBean deserialize(Path path) {
        // The stored object must be a WorkflowBean, otherwise the cast throws ClassCastException.
        WorkflowBean construct = (WorkflowBean) IOUtil.readObject(path.toFile());
        return construct;
    }

    public final WorkflowBean deserialize(File workflowPackage) {
        return deserialize(workflowPackage.toPath());
    }

    public final boolean serialize(Workflow workflow, File directory) {
        // Both writers build an InstalledWorkflowBean, so the written object carries reference
        // data whenever the workflow is installable.
        return IOUtil.saveObject(serialize(workflow), directory);
    }

    public final void serialize(Workflow workflow, OutputStream stream) {
        InstalledWorkflowBean serialized = serialize(workflow);
        IOUtil.streamObject(serialized, stream);
    }

    public final InstalledWorkflowBean serialize(final Workflow workflow) {
        return serialize(workflow, fillWorkflowBean(new InstalledWorkflowBean(), workflow));
    }

    /**
     * Elements, inputs and outputs are exported as three independent lists. Connections look up
     * their endpoints in the concatenation of all three, so an endpoint found in any of the lists
     * is resolved.
     */
    public final <T extends WorkflowBean> T serialize(Workflow workflow, T newConstruct) {
        Collection<WorkflowElementBean> workflowElements = exportElements(workflow, workflow.getWorkflowElements());
        newConstruct.setWorkflowElements(workflowElements);

        Collection<WorkflowElementBean> inputs = exportElements(workflow, workflow.getWorkflowInputs());
        newConstruct.setWorkflowInputs(inputs);

        Collection<WorkflowElementBean> outputs = exportElements(workflow, workflow.getWorkflowOutputs());
        newConstruct.setWorkflowOutputs(outputs);

        Collection<WorkflowElementBean> allExportedBeans = CreateList.asConcatenationOf(workflowElements, inputs,
                outputs);
        exportConnections(workflow, newConstruct, allExportedBeans, workflow.getWorkflowConnections());
        // Both checks are needed: the workflow must supply reference data and the bean must have a
        // field to hold it. A plain WorkflowBean passed in by the caller gets none.
        if (workflow instanceof InstallableWorkflow && newConstruct instanceof InstalledWorkflowBean) {
            InstallableWorkflow maybeInstallable = (InstallableWorkflow) workflow;
            ((InstalledWorkflowBean) newConstruct).setReferenceData(maybeInstallable.getReferenceData());
        }
        return newConstruct;
    }

    public Collection<WorkflowElementBean> exportElements(Workflow workflow,
            Collection<? extends WorkflowElement> workflowElements) {
        Collection<WorkflowElementBean> exportedItems = CreateList.of();
        for (WorkflowElement element : workflowElements) {
            exportedItems.add(exportElement(element));
        }
        return exportedItems;
    }

    /**
     * Copies the element's fields one by one. Parameters must be a WorkflowElementBeanParameter
     * and are stored as the copy made by createCopy, while the element name is written both as
     * name and as server command name.
     */
    public WorkflowElementBean exportElement(WorkflowElement workflowElement) {
        WorkflowElementBean newWorkflowConstruct = new WorkflowElementBean();
        newWorkflowConstruct.setClassKey(workflowElement.getClassKey());
        newWorkflowConstruct.setId(workflowElement.getUniqueId());
        newWorkflowConstruct.setDescription(workflowElement.getDescription());
        newWorkflowConstruct.setName(workflowElement.getName());
        newWorkflowConstruct.setParameters(((WorkflowElementBeanParameter) workflowElement.getParameters()).createCopy());
        newWorkflowConstruct.setInput(workflowElement.isInput());
        newWorkflowConstruct.setOutput(workflowElement.isOutput());
        newWorkflowConstruct.setCommandId(workflowElement.getCommandId());
        newWorkflowConstruct.setServerCommandName(workflowElement.getName());
        newWorkflowConstruct.setVersion(workflowElement.getVersion());
        newWorkflowConstruct.setParameterByRole(workflowElement.getParametersByRole());
        newWorkflowConstruct.setParameterNames(workflowElement.getParameterNames());

        return newWorkflowConstruct;
    }

    public void exportConnections(
            Workflow workflow, WorkflowBean newConstruct, Collection<WorkflowElementBean> allExportedBeans,
            Collection<? extends WorkflowConnection> workflowConnections) {
        Collection<WorkflowConnectionBean> connections = CreateList.of();
        // One connection bean is created per connection, in the iteration order of the given
        // collection, with none skipped.
        for (WorkflowConnection connection : workflowConnections) {
            connections.add(exportConnection(allExportedBeans, connection));
        }
        newConstruct.setWorkflowConnections(connections);
    }

    public WorkflowConnectionBean exportConnection(Collection<WorkflowElementBean> allExportedBeans,
            WorkflowConnection connection) {
        WorkflowConnectionBean newWorkflowConstruct = new WorkflowConnectionBean();
        // Source and target are resolved by matching the connection endpoints' unique ids against
        // the ids written by exportElement, so the element beans must exist before their
        // connections are exported.
        newWorkflowConstruct.setSource(IterableTools.filter(allExportedBeans,
                sourceElement(connection)));
        newWorkflowConstruct.setTarget(IterableTools.filter(allExportedBeans,
                targetElement(connection)));
        // Handler beans are created only for handlers present on the connection; a missing
        // reference leaves the corresponding bean field unset.
        WorkflowHandler outputReference = connection.getOutputReference();
        if (outputReference != null) {
            WorkflowHandlerBean sourceChannelReference = createHandlerBean(outputReference);
            newWorkflowConstruct.setOutputChannelReference(sourceChannelReference);
        }
        WorkflowHandler inputReference = connection.getInputReference();
        if (inputReference != null) {
            WorkflowHandlerBean targetChannelReference = createHandlerBean(inputReference);
            newWorkflowConstruct.setInputChannelReference(targetChannelReference);
        }
        newWorkflowConstruct.setWorkflowInput(connection.isWorkflowInput());
        newWorkflowConstruct.setWorkflowOutput(connection.isWorkflowOutput());
        newWorkflowConstruct.setPriority(connection.getPriority());

        return newWorkflowConstruct;
    }

    private Filter<WorkflowElementBean> targetElement(final WorkflowConnection connection) {
        return new Filter<WorkflowElementBean>() {

            @Override
            public boolean doesInclude(WorkflowElementBean item) {
                return connection.getTarget().getUniqueId().equals(item.getId());
            }
        };
    }

    /**
     * Stores the handler's class key as its id and the multiplicity and connected type as strings,
     * so both of those values must be non-null here.
     */
    private WorkflowHandlerBean createHandlerBean(WorkflowHandler handler) {
        WorkflowHandlerBean newWorkflowConstruct = new WorkflowHandlerBean();
        newWorkflowConstruct.setId(handler.getClassKey());
        newWorkflowConstruct.setTypes(handler.getTypes());
        newWorkflowConstruct.setName(handler.getName());
        newWorkflowConstruct.setDescription(handler.getDescription());
        newWorkflowConstruct.setMultiplicity(handler.getMultiplicity().toString());
        newWorkflowConstruct.setModifying(handler.isModifying());
        newWorkflowConstruct.setConnectedType(handler.getConnectedType().toString());

        return newWorkflowConstruct;
    }

    private Filter<WorkflowElementBean> sourceElement(final WorkflowConnection connection) {
        return new Filter<WorkflowElementBean>() {

            @Override
            public boolean doesInclude(WorkflowElementBean item) {
                return connection.getSource().getUniqueId().equals(item.getId());
            }
        };
    }

    public final <T extends WorkflowBean> T fillWorkflowBean(T newConstruct, Workflow workflow) {
        newConstruct.setClassKey(workflow.getClassKey());
        newConstruct.setDescription(workflow.getDescription());
        newConstruct.setName(workflow.getName());
        newConstruct.setVersion(workflow.getVersion());
        newConstruct.setApiVersion(workflow.getWorkflowApiVersion());
        // The workflow's simple unique id is turned into a plugin id before storing; the other
        // header fields are copied unchanged.
        newConstruct.setId(WorkflowIdClassification.createWorkflowPluginIdFromSimpleId(workflow.getUniqueId()));
        return newConstruct;
    }

}
