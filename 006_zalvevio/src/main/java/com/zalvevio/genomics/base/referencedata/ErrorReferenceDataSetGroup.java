/*
 * Represents a failed group as an empty group that keeps its caption and carries the given
 * exception, which getException returns.
 */
package com.zalvevio.genomics.base.referencedata;

import java.util.Collections;

/**
 * A {@link ReferenceDataSetGroup} which indicates an error
 *
 */
public class ErrorReferenceDataSetGroup extends DefaultReferenceDataSetGroup {

	private final Exception exception;
	
	public ErrorReferenceDataSetGroup(String caption, Exception e) {
		super(caption, Collections.emptySet());
		this.exception = e;
	}

	public Exception getException() {
		return exception;
	}
}
