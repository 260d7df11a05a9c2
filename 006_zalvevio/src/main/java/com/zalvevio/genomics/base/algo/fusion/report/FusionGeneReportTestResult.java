/*
 * Thin subclass that hands its report straight to the base test-result type and adds no state or
 * behaviour.
 */
package com.zalvevio.genomics.base.algo.fusion.report;

import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.genomics.base.fusion.util.ReportTestResultBase;

public class FusionGeneReportTestResult extends ReportTestResultBase
{
	public FusionGeneReportTestResult(Report report)
	{
		super(report);
	}
}
