/*
 * Record of a name, a count and a GC percentage, read through the SampleReportGCInfo getters and
 * given no setters. For serialization, writeReplace copies the fields into a
 * SampleReportGCInfoValue, and the static REPLACER turns such a value back into an instance
 * through the private constructor. equals and hashCode both use all three fields.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.SampleReportGCInfo;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

public class SampleReportGCInfoImpl implements SampleReportGCInfo, Replaceable{
	private String name;
	private int count;
	private double gcPerc;
	
	public SampleReportGCInfoImpl(String name, int count, double gcPerc) {
		this.name = name;
		this.count = count;
		this.gcPerc = gcPerc;
		
	}
	
	/**
	 * Used by REPLACER to rebuild an instance from its serialized value; the value's perc maps
	 * back to gcPerc.
	 */
	private SampleReportGCInfoImpl(SampleReportGCInfoValue v){
		this.name = v.name;
		this.count = v.count;
		this.gcPerc = v.perc;
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getCount() {
		return this.count;
	}

	@Override
	public double getGcPerc() {
		return this.gcPerc;
	}

	public Object writeReplace() throws ObjectStreamException {
		SampleReportGCInfoValue value = new SampleReportGCInfoValue();
		value.name = this.name;
		value.count = this.count;
		value.perc = this.gcPerc;
		return value;
	}

	/**
	 * Does nothing, unlike the other replaceable classes here, which throw.
	 */
	@Override
	public void restoreState(Object arg0) throws ObjectStreamException {
		
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SampleReportGCInfoImpl other = (SampleReportGCInfoImpl) obj;
		// Throws NullPointerException if this name is null; the percentages are compared with ==.
		return this.name.equals(other.name) &&
			this.count == other.count &&
			this.gcPerc == other.gcPerc;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result +	this.name.hashCode();
		result = prime * result +	this.count;
		// Double.valueOf(...).hashCode mixes the bits of the percentage into the result.
		return prime * result +	Double.valueOf(this.gcPerc).hashCode();
	}
	
	public static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportGCInfoValue>(SampleReportGCInfoImpl.class, SampleReportGCInfoValue.class) {
		@Override
		public Replaceable getReplacementFor(SampleReportGCInfoValue object) {
			SampleReportGCInfoValue vObj = (SampleReportGCInfoValue)object;
			return new SampleReportGCInfoImpl(vObj);
		}
	};
}
