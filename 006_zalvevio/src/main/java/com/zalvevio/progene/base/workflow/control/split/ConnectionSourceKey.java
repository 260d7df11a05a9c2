package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;

/**
 * Key to connections based on their source.
 */
class ConnectionSourceKey {

    /**
     * Connections with an equal WorkflowConnectionSource give equal keys, so a map holds one entry
     * per source.
     */
    private final WorkflowConnectionSource sourceEquality;

    public ConnectionSourceKey(WorkflowConnection connection) {
        this.sourceEquality = new WorkflowConnectionSource(connection);
    }
    /**
     * Returns the connection (which is one of the connections used by this equality check if there are many).
     * @return connection (for information)
     */
    public WorkflowConnection getConnection() {
        // The connection this key was built from. For a map key, that is the connection of the
        // first insertion.
        return sourceEquality.getConnection();
    }
    /**
     * Returns the source.
     * @return source
     */
    public WorkflowElement getSource() {
        return sourceEquality.getSource();
    }
    /**
     * Returns the output (may be null).
     * @return output (nullable)
     */
    public WorkflowHandler getOutputReference() {
        return sourceEquality.getOutputReference();
    }

    @Override
    public int hashCode() {
        // Delegates entirely to the source, in step with equals().
        return sourceEquality.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ConnectionSourceKey) {
            ConnectionSourceKey that = (ConnectionSourceKey) obj;
            return this.sourceEquality.equals(that.sourceEquality);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return sourceEquality.toString();
    }

    
    
}
