/*
 * Serves as a map key for a connection by its target, so connections into the same input can share
 * an entry. A connection whose priority is anything other than Integer.MAX_VALUE is also told
 * apart by its source. hashCode and equals follow the same flag, which keeps keys that are equal
 * consistent with their hash codes. For example, two connections into the same input that both
 * have priority MAX_VALUE produce equal keys, while two connections with priority 5 from different
 * sources do not.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.Objects;

class InputElementConnectionTargetKey {
	
	private final WorkflowConnectionTarget targetEquality;
	private final WorkflowConnectionSource sourceEquality;
	private final boolean alsoConsiderSource;

	public InputElementConnectionTargetKey( WorkflowConnection connection ) {
		this.targetEquality = new WorkflowConnectionTarget( connection );
		this.sourceEquality = new WorkflowConnectionSource( connection );
		this.alsoConsiderSource = connection.getPriority() != Integer.MAX_VALUE; //connections with an explicit priority are also told apart by their source
	}
	
	public WorkflowConnection getConnection() {
		return targetEquality.getConnection();
	}
	
	public WorkflowElement getTarget() {
		return targetEquality.getTarget();
	}
	
	public WorkflowHandler getInputReference() {
		return targetEquality.getInputReference();
	}
	
	@Override
	public int hashCode() {
		// Includes the source in the hash only when equals would also compare it, so equal keys
		// always hash alike.
		if( alsoConsiderSource ) {
			return Objects.hash( targetEquality, sourceEquality );
		} else {
			return targetEquality.hashCode();
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj instanceof InputElementConnectionTargetKey that ) {
			// A key that compares sources is never equal to one that does not, even when both
			// point at the same target.
			if( this.alsoConsiderSource != that.alsoConsiderSource ) {
				return false;
			}
			boolean byTarget = targetEquality.equals( that.targetEquality );
			if( alsoConsiderSource ) {
				return byTarget && sourceEquality.equals( that.sourceEquality );
			} else {
				return byTarget;
			}
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		// Shows only the target, so two keys that differ only by source print the same text.
		return targetEquality.toString();
	}

}
