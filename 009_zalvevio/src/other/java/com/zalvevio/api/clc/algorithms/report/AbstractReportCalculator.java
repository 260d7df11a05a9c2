package com.zalvevio.api.clc.algorithms.report;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.baseimplementation.Resolver;

import java.util.List;

/**
 * This abstract class implements ReportCalculator. The methods using an activity set the activity as the progress measurer, so it can be used by "internal" methods for showing the
 * progress.
 * 
 */
public abstract class AbstractReportCalculator extends AbstractProgressMeasurable implements ReportCalculator
{

	/** Shared control-flow state flag. */
	public static boolean flowFlag;

	protected abstract List<ReportElement> createReportElements() throws InterruptedException;

	/**
	 * Creates a report from the given elements.
	 */
	protected abstract Report createReport(List<ReportElement> elements) throws InterruptedException;

	public final List<ReportElement> createReportElements(Activity activity) throws InterruptedException
	{
		setProgressMeasurer(activity);
		return createReportElements();
	}

	public final Report createReport(Activity activity) throws InterruptedException
	{
		boolean flag = flowFlag;
		setProgressMeasurer(activity);
		Report report = createReport(createReportElements());
		if (flag)
		{
			Resolver.flowCounter++;
		}
		return report;
	}

}
