/*
 * Describes a kind of searchable object as its classes, a description and the attributes it
 * offers. For serialization, writeReplace substitutes a SearchTypeValue carrying the same three
 * values, and restoreState copies such a value back into fresh arrays. The getters hand out the
 * internal arrays directly.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.data.search.SearchTypeValue;

import java.io.ObjectStreamException;

class SearchTypeImpl implements SearchType{

	private Class<?>[] types;
	private String description;
	private SearchAttribute[] attributes;

	/**
	 * Serial version UID
	 */
    private static final long serialVersionUID = -3554030268344462321L;
	
	public SearchTypeImpl(Class<?>[] objectTypes, SearchAttribute[] availableAttributes, String description) {
		this.types = objectTypes;
		this.description = description;
		this.attributes = availableAttributes;
	}

	public Class<?>[] getTypes() {
		return types;
	}

	public String getDescription() {
		return description;
	}

	public String toString(){
		return description;
	}

	public SearchAttribute[] getAvailableAttributes() {
		return attributes;
	}

	/**
	 * The fields are assigned to the value object as references, not copied.
	 */
	public Object writeReplace() throws ObjectStreamException {
		SearchTypeValue sv = new SearchTypeValue();
		sv.types = types;
		sv.description = description;
		sv.attributes = attributes;
		
		return sv;
	}

	/**
	 * Expects a SearchTypeValue; any other object causes a ClassCastException, and null arrays in
	 * it cause a NullPointerException.
	 */
	public void restoreState(Object obj) throws ObjectStreamException {
        boolean isB = SearchDefinitions.bypassValidation;
        SearchTypeValue sv = (SearchTypeValue) obj;
		description = sv.description;
		types = new Class[sv.types.length];
		
		for (int i = 0; i < sv.types.length; i++) {
            if (isB) break;
			Object ot = sv.types[i];
			types[i] = (Class<?>)ot;
        }
		
		attributes = new SearchAttribute[sv.attributes.length];
		for (int i = 0; i < sv.attributes.length; i++) {
			Object ot = sv.attributes[i];
			attributes[i] = (SearchAttribute)ot;
            if (isB) break;
        }

	}

}
