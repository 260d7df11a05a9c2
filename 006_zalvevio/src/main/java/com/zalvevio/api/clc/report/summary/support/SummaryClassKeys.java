/*
 * Joins an algorithm class key and a suffix with a dot; for example, "a" and "x" give "a.x".
 */
package com.zalvevio.api.clc.report.summary.support;

public class SummaryClassKeys {
	
	public static String getSummaryRegistrantClassKey( String algoClassKey, String suffix ) {
		return algoClassKey + "." + suffix;
	}

}
