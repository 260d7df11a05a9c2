/*
 * Wraps a connection to serve as a hash key for its source side: equality and hash code depend
 * only on the source element and the class key of the output reference, not on the target or the
 * connection object. Two connections leaving element A through output references with the same
 * class key therefore collapse to one key, which lets a map group connections by the output they
 * leave from.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Identifies the source of a connection by its source element and the class key
 * of its output reference, for use as a map key.
 */
public class WorkflowConnectionSource {
	
	private final WorkflowConnection connection;

	public WorkflowConnectionSource(WorkflowConnection connection) {
		this.connection = connection;
	}
	
	public WorkflowConnection getConnection() {
		return connection;
	}
	
	public WorkflowElement getSource() {
		return connection.getSource();
	}
	
	public WorkflowHandler getOutputReference() {
		return connection.getOutputReference();
	}
	
	/**
	 * Returns null when the connection has no output reference, and EqualsBuilder treats two nulls
	 * as equal, so reference-less connections from the same source are equal keys.
	 */
	private String getOutputReferenceClassKey( ) {
		WorkflowHandler outputReference = getOutputReference();
		if (outputReference != null) {
			return outputReference.getClassKey();
		} else {
			return null;
		}
	}
	
	@Override
	public int hashCode() {
		ControlWorkflowAsserts.assertConnectionOutputChannelIsForSource();

		return new HashCodeBuilder()
				.append(getSource())
				.append(getOutputReferenceClassKey())
				.toHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof WorkflowConnectionSource that) {
			return new EqualsBuilder()
					.append(this.getSource(), that.getSource())
					.append(this.getOutputReferenceClassKey(), that.getOutputReferenceClassKey())
					.isEquals();
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return getSource().getUniqueId() + "[" + getOutputReferenceClassKey() + "]: " + connection;
	}
	
}
