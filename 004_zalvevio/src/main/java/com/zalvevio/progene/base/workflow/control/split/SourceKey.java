/*
 * Hash key that identifies a connection by where it leaves: its source element plus the class key
 * of its output handler. Keys over different connections are equal when both parts match. A hash
 * map keyed by SourceKey therefore holds one entry for all connections leaving the same output of
 * the same element. That entry keeps the connection of the first key stored, since HashMap does
 * not replace an existing key.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SourceKey
{
    private final WorkflowConnection connection;

    public SourceKey(WorkflowConnection connection)
    {
        this.connection = connection;
    }

    public WorkflowConnection getConnection()
    {
        return connection;
    }

    public WorkflowElement getSource()
    {
        return connection.getSource();
    }

    public WorkflowHandler getOutputHandler()
    {
        return connection.getOutputReference();
    }

    private String getOutputClassKey()
    {
        WorkflowHandler h = getOutputHandler();
        // A connection without an output handler yields null, which EqualsBuilder and
        // HashCodeBuilder both accept, so such connections from one source share a key.
        return h != null ? h.getClassKey() : null;
    }

    @Override
    public int hashCode()
    {
        ControlWorkflowAsserts.assertConnectionOutputChannelIsForSource();
        return new HashCodeBuilder().append(getSource())
                .append(getOutputClassKey())
                .toHashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof SourceKey)
        {
            SourceKey s = (SourceKey) o;
            return new EqualsBuilder().append(getSource(), s.getSource())
                    .append(getOutputClassKey(), s.getOutputClassKey())
                    .isEquals();
        }
        return false;
    }

    @Override
    public String toString()
    {
        return getSource().getUniqueId() + "[" + getOutputClassKey() + "]: " + connection;
    }
}
