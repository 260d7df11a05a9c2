/*
 * Immutable record of one finished workflow element run: the command output, the element, and the
 * session id that the execution proxy returned for the run.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;

final class ServerWorkflowJobResult {

    private final ServerCommandOutput algoOutput;
    private final WorkflowElement element;
    private final String executionId;

    ServerWorkflowJobResult( final ServerCommandOutput algoOutput, final WorkflowElement element, final String executionId ) {
        this.algoOutput = algoOutput;
        this.element = element;
        this.executionId = executionId;
    }

    public ServerCommandOutput getAlgoOutput() {
        return algoOutput;
    }

    public WorkflowElement getElement() {
        return element;
    }

    public String getExecutionId() {
        return executionId;
    }

    /**
     * Equality and hashing use only element and executionId, so algoOutput is ignored. For
     * example, two results for the same element and session id are equal even when their outputs
     * differ. A null field matches only another null field and hashes as 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((element == null) ? 0 : element.hashCode());
        result = prime * result + ((executionId == null) ? 0 : executionId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        ServerWorkflowJobResult other = (ServerWorkflowJobResult)obj;
        if ( element == null ) {
            if ( other.element != null )
                return false;
        } else if ( !element.equals(other.element) )
            return false;
        if ( executionId == null ) {
            if ( other.executionId != null )
                return false;
        } else if ( !executionId.equals(other.executionId) )
            return false;
        return true;
    }


}
