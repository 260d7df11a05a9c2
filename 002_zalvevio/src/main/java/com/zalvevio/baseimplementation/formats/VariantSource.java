/*
 * Declares a named supplier of variants that hands them out as an iterator over lists of Variant
 * objects, along with a count.
 */
package com.zalvevio.baseimplementation.formats;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;
import java.util.List;

public interface VariantSource {

	public String getSourceName();
	
	public Iterator<List<Variant>> getVariantLists();
	
	public Integer getCount();
	

}
