package com.zalvevio.api.clc.referencedata;

/**
 * <p>A marker used to group reference data events.</p> 
 * 
 * <p>Instances are passed both to the group start and to the group end notification
 * to identify the start/end of a group.</p>
 * 
 */

public interface ReferenceDataEventGroup {

	/**
	 * Start and end markers are matched by equals and hashCode.
	 */
	public int hashCode();

	public boolean equals( Object o );
}
