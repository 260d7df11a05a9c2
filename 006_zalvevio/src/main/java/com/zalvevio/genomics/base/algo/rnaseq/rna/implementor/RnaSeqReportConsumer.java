/*
 * A callback that receives a Report through onReport.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.free.datatypes.report.Report;

public interface RnaSeqReportConsumer {
    public void onReport(Report labReport);
}
