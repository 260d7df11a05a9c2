/*
 * Hash key that identifies a connection by where it arrives: its target element plus the class key
 * of its input handler. Keys over different connections are equal when both parts match. A hash
 * map keyed by TargetKey therefore holds one entry for all connections into the same input of the
 * same element, and that entry keeps the connection of the first key stored.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TargetKey
{
    private final WorkflowConnection connection;

    public TargetKey(WorkflowConnection connection)
    {
        this.connection = connection;
    }

    public WorkflowConnection getConnection()
    {
        return connection;
    }

    public WorkflowElement getTarget()
    {
        return connection.getTarget();
    }

    public WorkflowHandler getInputHandler()
    {
        return connection.getInputReference();
    }

    private String getInputClassKey()
    {
        WorkflowHandler h = getInputHandler();
        // A connection with no input handler gives null, which EqualsBuilder and HashCodeBuilder
        // both accept, so such connections into one target share a key.
        return h != null ? h.getClassKey() : null;
    }

    @Override
    public int hashCode()
    {
        ControlWorkflowAsserts.assertConnectionInputChannelIsForTarget();
        return new HashCodeBuilder().append(getTarget())
                .append(getInputClassKey())
                .toHashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof TargetKey)
        {
            TargetKey s = (TargetKey) o;
            return new EqualsBuilder().append(getTarget(), s.getTarget())
                    .append(getInputClassKey(), s.getInputClassKey())
                    .isEquals();
        }
        return false;
    }

    @Override
    public String toString()
    {
        return getTarget().getUniqueId() + "[" + getInputClassKey() + "]: " + connection;
    }
}
