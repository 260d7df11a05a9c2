/*
 * Hash key that makes two connections equal only when both their source side and their target side
 * are equal, as judged by WorkflowConnectionSource and WorkflowConnectionTarget. This lets
 * connections that repeat the same endpoints share one entry in a map or set.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;

import java.util.Objects;

/**
 * Key to connections from control to control.
 */
class ConnectionControlToControlKey {

    private final WorkflowConnectionSource sourceEquality;
    private final WorkflowConnectionTarget targetEquality;

    public ConnectionControlToControlKey(WorkflowConnection connection) {
        this.sourceEquality = new WorkflowConnectionSource(connection);
        this.targetEquality = new WorkflowConnectionTarget(connection);
    }

    @Override
    public int hashCode() {
        // Hashes both parts, consistent with equals requiring both to match.
        return Objects.hash(this.sourceEquality, this.targetEquality);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ConnectionControlToControlKey) {
            ConnectionControlToControlKey that = (ConnectionControlToControlKey) obj;
            return this.sourceEquality.equals(that.sourceEquality) && this.targetEquality.equals(that.targetEquality);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return this.sourceEquality.toString() + " -> " + this.targetEquality.toString();
    }
    
}
