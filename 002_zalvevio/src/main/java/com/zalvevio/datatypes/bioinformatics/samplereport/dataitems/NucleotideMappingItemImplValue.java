/*
 * Serializable AbstractValue holding one package-private array of counts; it has no methods.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractValue;

public class NucleotideMappingItemImplValue extends AbstractValue{

	private static final long serialVersionUID=1;
	
	long[] counts;
}
