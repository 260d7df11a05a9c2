/*
 * Hash key that groups connections by their source. When SplitInternalUtils yields a non-null
 * target channel class key for the connection, that key is part of the identity as well. So one
 * source feeding two different channel class keys gives two distinct keys, while a source with no
 * such key collapses to a single source-only key.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

import java.util.Objects;

/**
 * Key to connections based on their source and, in some special cases, their target.
 */
class ConnectionSourceWithToChannelKey {

    private final WorkflowConnectionSource sourceEquality;
    private final String targetChannelClassKey;
    private final boolean alsoConsiderTarget;

    public ConnectionSourceWithToChannelKey(WorkflowConnection connection, AlgoParametersAccessor algoParametersAccessor) {
        SplitInternalUtils.assertOnlyCareAboutChannelForBeginControl();
        this.sourceEquality = new WorkflowConnectionSource(connection);
        this.targetChannelClassKey = SplitInternalUtils.getOriginalToChannelClassKeyIfBeginControl(connection, algoParametersAccessor, WarningReceiver.LOGGING);
        // A null channel class key makes this a source-only key.
        this.alsoConsiderTarget = this.targetChannelClassKey != null;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: both parts are hashed only when both are compared.
        if (alsoConsiderTarget) {
            return Objects.hash(sourceEquality, targetChannelClassKey);
        } else {
            return sourceEquality.hashCode();            
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ConnectionSourceWithToChannelKey) {
            ConnectionSourceWithToChannelKey that = (ConnectionSourceWithToChannelKey) obj;
            // Keys of different modes never match, so a source-only key and a key with a channel
            // class key stay distinct even for the same source.
            if (this.alsoConsiderTarget != that.alsoConsiderTarget) {
                return false;
            }
            boolean bySource = this.sourceEquality.equals(that.sourceEquality);
            if (alsoConsiderTarget) {
                return bySource && this.targetChannelClassKey.equals(that.targetChannelClassKey);
            } else {
                return bySource;
            }
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.sourceEquality);
        if (this.alsoConsiderTarget) {
            // The channel class key is shown only when it takes part in equality.
            sb.append(" (connected to ").append(this.targetChannelClassKey).append(")");
        }
        return sb.toString();
    }
    
}
