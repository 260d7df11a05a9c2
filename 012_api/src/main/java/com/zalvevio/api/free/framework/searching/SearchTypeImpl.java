/*
 * Holds what can be searched: a set of classes, the attributes offered for them and a display
 * description. For serialization writeReplace moves the fields into a SearchTypeValue, and
 * restoreState rebuilds typed arrays from the Object arrays it gets back.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.data.search.SearchTypeValue;

import java.io.ObjectStreamException;

class SearchTypeImpl implements SearchType {
	private Class<?>[] types;
	private String description;
	private SearchAttribute[] attributes;
	private static final long serialVersionUID = -3554030268344462321L;

	public SearchTypeImpl(Class<?>[] types, SearchAttribute[] availableAttributes, String description) {
		// The arrays are stored and later returned as given, without copies.
		this.types = types; 
		this.description = description; 
		this.attributes = availableAttributes;
	}
	
	public Class<?>[] getTypes() {
		return types;
	}

	public String getDescription() {
		return this.description;
	}

	public String toString() {
		return this.description;
	}

	public SearchAttribute[] getAvailableAttributes() {
		return attributes;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		com.zalvevio.data.search.SearchTypeValue val = new com.zalvevio.data.search.SearchTypeValue();
		val.types = this.types;
		val.description = this.description;
		val.attributes = this.attributes;
		return val;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		com.zalvevio.data.search.SearchTypeValue val = (com.zalvevio.data.search.SearchTypeValue)value;
		this.description = val.description;
		Object[] types = val.types;
		// The loops cast each element into new Class and SearchAttribute arrays. A wrong element
		// type throws ClassCastException, and a null array throws NullPointerException.
		this.types = new Class[types.length];
		for(int i = 0; i < types.length; i++) {
			this.types[i] = (Class<?>)types[i]; 
		}
		Object[] attribs = val.attributes;
		this.attributes = new SearchAttribute[attribs.length];
		for(int i = 0; i < attribs.length; i++) {
			this.attributes[i] = (SearchAttribute)attribs[i];
		}
	}
}
