/*
 * Declares how a report is built from an Activity: one method returns only the ReportElement list,
 * the other a whole Report, and either may throw InterruptedException.
 */
package com.zalvevio.api.clc.algorithms.report;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.List;

public interface ReportCalculator
{

	public List<ReportElement> createReportElements(Activity process) throws InterruptedException;

	public Report createReport(Activity process) throws InterruptedException;

}
