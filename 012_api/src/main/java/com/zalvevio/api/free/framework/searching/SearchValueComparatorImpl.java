/*
 * Pairs a display description with an operator identifier, for example contains and like.
 * SearchExpressionHelper matches the identifier against the SearchDefinitions operators, while the
 * description is what users see, also through toString. writeReplace and restoreState move both
 * strings through a SearchValueComparatorValue.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.data.search.SearchValueComparatorValue;

import java.io.ObjectStreamException;

class SearchValueComparatorImpl implements SearchValueComparator {
	private String description, identifier;
	private static final long serialVersionUID = -337785770008387885L;

	public SearchValueComparatorImpl(String description, String identifier) {
		this.description = description; this.identifier = identifier;
	}
	
	public String getComparatorDescription() {
		return this.description;
	}

	public String getIdentifier() {
		// Matched with String.equals, so it must equal an operator constant exactly.
		return this.identifier;
	}

	public String toString() {
		return this.getComparatorDescription();
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		com.zalvevio.data.search.SearchValueComparatorValue value = new com.zalvevio.data.search.SearchValueComparatorValue();
		value.description = this.description;
		value.identifier = this.identifier;
		return value;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		com.zalvevio.data.search.SearchValueComparatorValue val = (com.zalvevio.data.search.SearchValueComparatorValue)value;
		this.description = val.description;
		this.identifier = val.identifier;
	}
	
}
