/*
 * Public-field carrier that TrimInputObjectImpl serializes in place of itself, with untyped pre
 * and post counts and a name.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractValue;

public class TrimInputObjectValue extends AbstractValue {
	private static final long serialVersionUID = 1L;
	public Object fdpre;
	public Object fdpost;
	public String name;
}
