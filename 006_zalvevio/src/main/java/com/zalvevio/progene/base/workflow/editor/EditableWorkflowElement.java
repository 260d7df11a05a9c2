/*
 * Declares an editable workflow node that also has a location and a number and points to at most
 * one group through its single group setter. It exposes input, output and parameter handlers, and
 * can be copied, configured and checked for validity. Validity is read both as a boolean and as an
 * ElementState, which adds the reason the element is not valid.
 */
package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.plugins.workflow.WorkflowElementAdapter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface EditableWorkflowElement extends WorkflowElement, WorkflowLocatable, WorkflowNumbered {

    void setClassKey(String classKey);

    Map<String, String> getOriginalNames();

    void setWorkflowGroup(EditableWorkflowGroup workflowGroup);

    EditableWorkflowGroup getWorkflowGroup();

    EditableWorkflowElement createCopy();

    /**
     * Takes the workflow's connections together with a Target strategy, so the caller decides how
     * each finding is handled.
     */
    void checkConnections(Collection<EditableWorkflowConnection> connections, Target<String> strategy);

    List<EditableWorkflowHandler> getOutputHandlers();

    Collection<EditableWorkflowHandler> getParameterHandlers();

    List<EditableWorkflowHandler> getInputHandlers();

    WorkflowElementBeanParameterInternal configure();

    boolean canBeConfigured();

    /**
     * Both finders look up a handler by its input or output name.
     */
    EditableWorkflowHandler findInputHandler(String inputName);

    EditableWorkflowHandler findOutputHandler(String outputName);

    /**
     * Returns true if the element is valid
     */
    boolean isValid();

    /**
     * Returns the state of the element
     */
    ElementState getValidState();

    void setVersionNoEdit(double version);

    void adopt(WorkflowElementAdapter<?, ?> adapter);

    void checkValidity();

    String getToolTip();

    /**
     * Counts against the given connection collection for one handler, so the result depends on
     * which connections the caller passes in.
     */
    int missingIncomingConnections(Collection<EditableWorkflowConnection> connections, EditableWorkflowHandler handler);

    boolean haveParametersChanged();

    Map<String, WorkflowRole> getParametersByRoleIgnoreIsValid();

    Map<String, String> getParameterNamesIgnoreIsValid();
    
    WorkflowElementBeanParameterInternal getParameters();
}
