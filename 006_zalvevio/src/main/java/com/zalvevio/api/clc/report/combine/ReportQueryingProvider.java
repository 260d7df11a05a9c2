/*
 * Supplies a ReportQuerying for a given Report.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.free.datatypes.report.Report;

public interface ReportQueryingProvider {
	
	ReportQuerying forReport(Report report);
	
}
