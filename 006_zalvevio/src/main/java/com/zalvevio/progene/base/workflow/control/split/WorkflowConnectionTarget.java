/*
 * Wraps a connection as a hash key for its target side, mirroring WorkflowConnectionSource:
 * equality and hash code use only the target element and the input reference's class key.
 * Connections entering element B through input references with the same class key, say from
 * different sources, compare equal, so a map keyed by this class gathers the connections arriving
 * at one input.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Identifies the target of a connection by its target element and the class key
 * of its input reference, for use as a map key.
 */
public class WorkflowConnectionTarget {

	private final WorkflowConnection connection;

	public WorkflowConnectionTarget(WorkflowConnection connection) {
		this.connection = connection;
	}

	public WorkflowConnection getConnection() {
		return connection;
	}
	
	public WorkflowElement getTarget() {
		return connection.getTarget();
	}
	
	public WorkflowHandler getInputReference() {
		return connection.getInputReference();
	}
	
	/**
	 * A missing input reference yields a null key; two such connections into the same target are
	 * equal.
	 */
	private String getInputReferenceClassKey() {
		WorkflowHandler inputReference = getInputReference();
		if (inputReference != null) {
			return inputReference.getClassKey();
		} else {
			return null;
		}
	}
	
	@Override
	public int hashCode() {
		ControlWorkflowAsserts.assertConnectionInputChannelIsForTarget();
		
		// Hash code uses the same two fields as equals, so equal keys always hash alike.
		return new HashCodeBuilder()
				.append(getTarget())
				.append(getInputReferenceClassKey())
				.toHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof WorkflowConnectionTarget)
		{
			WorkflowConnectionTarget that = (WorkflowConnectionTarget) obj;
			return new EqualsBuilder()
					.append(this.getTarget(), that.getTarget())
					.append(this.getInputReferenceClassKey(), that.getInputReferenceClassKey())
					.isEquals();
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return getTarget().getUniqueId() + "[" + getInputReferenceClassKey() + "]: " + connection;
	}
	
}
