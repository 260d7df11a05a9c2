/*
 * Replaces every "%" in a wizard name with "Percentage"; for example, "GC %" becomes "GC
 * Percentage".
 */
package com.zalvevio.api.clc.report.summary.support;

public class SummaryNames {
	
	public static String getNameForReport( String nameForWizard ) {
		return nameForWizard.replace( "%", "Percentage" );
	}

}
