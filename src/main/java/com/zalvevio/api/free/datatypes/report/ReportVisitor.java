package com.zalvevio.api.free.datatypes.report;

/**
 * SCOPE: Free
 * <p>
 * Visits a report and its elements (see {@link ReportElement#accept(ReportVisitor)}).
 */
public interface ReportVisitor {

	/**
	 * Called for the report, before its elements.
	 */
	void visit(Report report);

	/**
	 * Called for each element of the report, in order.
	 */
	void visit(ReportElement element);
}
