/*
 * Passes each report from the RNA-seq computation straight to the RnaSeqReportReceiver given at
 * construction.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.rnaseq.report.RnaSeqReportReceiver;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqReportConsumer;

class RnaSeqReportReceiverAsReportConsumer implements RnaSeqReportConsumer {

	private final RnaSeqReportReceiver reportReceiver;

	public RnaSeqReportReceiverAsReportConsumer(RnaSeqReportReceiver reportReceiver) {
		this.reportReceiver = reportReceiver;
	}

	@Override
	public void onReport(Report report) {
		// Forwards without copying or filtering, so the receiver gets the same report object.
		reportReceiver.onReport(report);
	}

}
