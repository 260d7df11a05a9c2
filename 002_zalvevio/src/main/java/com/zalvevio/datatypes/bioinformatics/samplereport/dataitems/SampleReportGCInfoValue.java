/*
 * Public-field holder that SampleReportGCInfoImpl.writeReplace fills with name, count and GC
 * percentage.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractValue;

public class SampleReportGCInfoValue extends AbstractValue {
	private static final long serialVersionUID = 1L;
	public String name;
	public int count;
	public double perc;
}
