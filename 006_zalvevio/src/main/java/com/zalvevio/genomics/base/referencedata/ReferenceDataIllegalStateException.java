package com.zalvevio.genomics.base.referencedata;

/**
 * Indicates that something cannot currently be done
 *
 */
public class ReferenceDataIllegalStateException extends IllegalStateException {

	private static final long serialVersionUID = 1L;

	/**
	 * This is unchecked. ReferenceDataJobs throws it for lock-ownership and job-state violations.
	 */
	public ReferenceDataIllegalStateException(String s) {
		super(s);
	}

}
