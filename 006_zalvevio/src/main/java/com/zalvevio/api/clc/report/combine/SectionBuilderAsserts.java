/*
 * Holds static assertion hooks named after rules for building sections. Each body is empty, so a
 * call has no effect.
 */
package com.zalvevio.api.clc.report.combine;

public class SectionBuilderAsserts {
	
	public static void assertOnlyAddsToFirstElementWhenCombiningPlots() {}
	
	public static void assertElementTitleWhenMultiple() {}
	
	public static void assertElementIdentifierWhenMultiple() {}
	
	public static void assertSingleSampleWhenTransposed() {}
	
	public static void assertFirstRowIsReportWhenTransposed() {}
	
	public static void assertFirstCellIsSampleIdentifier() {}
	
}
