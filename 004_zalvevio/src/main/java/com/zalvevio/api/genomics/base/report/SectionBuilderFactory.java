package com.zalvevio.api.genomics.base.report;

import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;

/**
 *  A functional interface for creating {@link SectionBuilder} instances.
 */
public interface SectionBuilderFactory {
	
	/**
	 * Creates a new instance of {@link SectionBuilder}.
	 *
	 * @param builder data container
	 * @param collapsed are the groups collapsed?
	 * @param alwaysShowTables should we always include table? (even if 0 rows)
	 * @param disableDynamicElements should we disable generation of dynamic elements?
	 */
	SectionBuilder createInstance(ReportElementContainerBuilder builder, boolean collapsed, boolean alwaysShowTables, boolean disableDynamicElements);

}
