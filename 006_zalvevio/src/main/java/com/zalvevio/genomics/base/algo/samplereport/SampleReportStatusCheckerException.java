/*
 * Checked exception carrying only a message, thrown when a sample report's summary table lacks its
 * value column.
 */
package com.zalvevio.genomics.base.algo.samplereport;

/**
 * Thrown by {@link SampleReportStatusChecker}
 */
public class SampleReportStatusCheckerException extends Exception {

	private static final long serialVersionUID = 1L;

	public SampleReportStatusCheckerException(String message) {
		super(message);
	}

}
