/*
 * RnaSeqReportConsumer that discards every report; NULL_INSTANCE is a shared stateless instance
 * for callers that need no report handling.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.free.datatypes.report.Report;

public class NullRnaSeqReportConsumer implements RnaSeqReportConsumer {
	
	public static final RnaSeqReportConsumer NULL_INSTANCE = new NullRnaSeqReportConsumer();

	@Override
	public void onReport(Report report) {
		// just swallow
	}

}
