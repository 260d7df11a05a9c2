package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

/**
 * An editable workflow connection interface.
 *
 * The connection connects two workflow handlers.
 */
@ClcObfuscationExclude
public interface EditableWorkflowConnection extends WorkflowConnection {

    /**
     * Get the actual target of this connection
     *
     * @return the target handler
     */
    @Override
    EditableWorkflowHandler getInputReference();

    /**
     * Get the origin of the connection.
     *
     * @return the origin handler
     */
    @Override
    EditableWorkflowHandler getOutputReference();

    /**
     * Get the actual source of this connection
     *
     * @return the source element
     */
    @Override
    EditableWorkflowElement getSource();

    /**
     * Get the target of this connection.
     *
     * @return the target element
     */
    @Override
    EditableWorkflowElement getTarget();

    /**
     * Set the priority of a connection. Some algorithms have redundant inputs which are used if the
     * others are absent. This keeps track of the priority of this connection.
     *
     * @param priority the priority of this connection
     */
    void setPriority(int priority);

}
