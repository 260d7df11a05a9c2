package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;

/**
 * Key to connections based on their target.
 */
class ConnectionTargetKey {

    /**
     * Connections with an equal WorkflowConnectionTarget give equal keys, so several connections
     * into one input collapse to one key.
     */
    private final WorkflowConnectionTarget targetEquality;
    
    public ConnectionTargetKey(WorkflowConnection connection) {
        this.targetEquality = new WorkflowConnectionTarget(connection);
    }
    /**
     * Returns the connection (which is one of the connections used by this equality check if there are many).
     * @return connection (for information)
     */
    public WorkflowConnection getConnection() {
        // The connection this key was built from. For a map key, that is the connection of the
        // first insertion.
        return this.targetEquality.getConnection();
    }
    /**
     * Returns the target.
     * @return target
     */
    public WorkflowElement getTarget() {
        return this.targetEquality.getTarget();
    }
    /**
     * Returns the input (may be null).
     * @return input (nullable)
     */
    public WorkflowHandler getInputReference() {
        return this.targetEquality.getInputReference();
    }
    @Override
    public int hashCode() {
        // Delegates entirely to the target, in step with equals().
        return this.targetEquality.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ConnectionTargetKey) {
            ConnectionTargetKey that = (ConnectionTargetKey) obj;
            return this.targetEquality.equals(that.targetEquality);
        } else {
            return false;
        }
    }
    
    @Override
    public String toString() {
        return this.targetEquality.toString();
    }
    
}
