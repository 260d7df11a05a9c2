package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.plugins.workflow.WorkflowElementAdapter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * All the things required to define an object that is an element in an editable workflow model.
 */
public interface EditableWorkflowElement extends WorkflowElement,
                                                 WorkflowLocatable,
                                                 WorkflowNumbered {

    /**
     * Sets the class key of this element.
     *
     * @param key the key.
     */
    void setClassKey(String key);

    /**
     * Gets the original names of the elements.
     *
     * @return a map of original names.
     */
    Map<String, String> getOriginalNames();

    /**
     * Set workflow group of this element.
     * @param workflowGroup the workflow group
     */
    void setWorkflowGroup(EditableWorkflowGroup workflowGroup);

    /**
     * Get the workflow group this object is in.
     *
     * @return the workflow group or null if no such
     */
    EditableWorkflowGroup getWorkflowGroup();

    /**
     * Create a copy of this workflow element.
     *
     * @return a copy of the element.
     */
    @Override
    EditableWorkflowElement createCopy();

    /**
     * Check that the connections are valid.
     *
     * @param connections the connections
     * @param targetName  the target name
     */
    void checkConnections(Collection<EditableWorkflowConnection> connections, Target<String> targetName);

    /**
     * Gets the output handlers.
     *
     * @return the output handlers
     */
    List<EditableWorkflowHandler> getOutputHandlers();


    /**
     * Gets the parameter handlers of this element.
     *
     * @return the parameter handlers of the element.
     */
    Collection<EditableWorkflowHandler> getParameterHandlers();

    /**
     * Gets the input handlers.
     *
     * @return the input handlers
     */
    List<EditableWorkflowHandler> getInputHandlers();

    /**
     * Configure the element.
     *
     * @return a configuration object, or null if the element was not
     * configured
     */
    WorkflowElementBeanParameterInternal configure();

    /**
     * Check if the element can be configured.
     *
     * @return true if the element can be configured
     */
    boolean canBeConfigured();

    /**
     * Get an input handler by name if the named handler exists.
     * @param name the name of the handler
     * @return the handler or null if none.
     */
    EditableWorkflowHandler findInputHandler(String name);

    /**
     * Find the output handler by that name.
     * @param name the name.
     * @return the handler or null
     */
    EditableWorkflowHandler findOutputHandler(String name);

    /**
     * Check if an element is a valid version of the element.
     *
     * @return true if it is a known valid version
     */
    boolean isValid();

    /**
     * Check if an element is workflow compatible. See {@link ElementValidState}.
     * @return how valid the element is.
     */
    ElementValidState getValidState();

    /**
     * Adopt the description of the wrapped object.
     * @param wrapped the wrapped object
     */
    void adopt(WorkflowElementAdapter<?, ?> wrapped);

    /**
     * @return the tool tip
     */
    String getToolTip();

    /**
     * How many connections are missing for the given handler.
     * @param allConnections  all the connections.
     * @param outputHandler the handler.
     * @return the number of connections.
     */
    int missingIncomingConnections(Collection<EditableWorkflowConnection> allConnections, EditableWorkflowHandler outputHandler);

    /**
     * Checks if the parameters of this element has been changed since when the element was created.
     *
     * @return true if parameter values has changed
     */
    boolean haveParametersChanged();
}
