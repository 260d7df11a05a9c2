/*
 * Extends the RNA-Seq output handler with a flag for whether to create a report, and a callback
 * that receives it.
 */
package com.zalvevio.api.genomics.base.rnaseq.report;

import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqOutputHandler;

public interface RnaSeqReportReceiver extends RnaSeqOutputHandler {
	boolean isCreateReport();

	void onReport(Report report);
}
