/*
 * Holds one search condition: an attribute, a comparator and a value, which SearchExpressionHelper
 * turns into a single query clause. For serialization writeReplace puts the three parts into a
 * SearchDescriptorValue, and restoreState casts them back to their interface types.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.data.search.SearchDescriptorValue;

import java.io.ObjectStreamException;

class SearchDescriptorImpl implements SearchDescriptor {
	private SearchAttribute att;
	private SearchValueComparator comp;
	private SearchValue val;
	private static final long serialVersionUID = 4033388135654239173L;

	public SearchDescriptorImpl(SearchAttribute attrib, SearchValueComparator comp, SearchValue val) {
		this.att = attrib; this.comp = comp; this.val = val;

	}
	
	public SearchAttribute getAttribute() {
		return this.att;
	}

	public SearchValueComparator getComparator() {
		return this.comp;
	}

	public SearchValue getValue() {
		return this.val;
	}

	public String getHumanRepresentation() {
		// Joins the three parts with spaces, for example Name contains report. A null attribute,
		// comparator or value throws NullPointerException.
		return att.getDescription() + " " + comp.getComparatorDescription() + " " + val.getValue();
	}

	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		com.zalvevio.data.search.SearchDescriptorValue val = new com.zalvevio.data.search.SearchDescriptorValue();
		val.att = this.att;
		val.comp = this.comp;
		val.val = this.val;
		return val;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		com.zalvevio.data.search.SearchDescriptorValue val = (com.zalvevio.data.search.SearchDescriptorValue)value;
		this.att = (SearchAttribute)val.att;
		this.comp = (SearchValueComparator)val.comp;
		this.val = (SearchValue)val.val;
	}

}
