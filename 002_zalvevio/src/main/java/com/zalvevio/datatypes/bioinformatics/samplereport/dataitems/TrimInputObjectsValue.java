/*
 * Carrier serialized in place of TrimInputObjectsImpl; its raw List holds the input objects
 * unchanged.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractValue;

import java.util.List;

public class TrimInputObjectsValue extends AbstractValue {
	private static final long serialVersionUID = 1L;
	public List objects;
}
