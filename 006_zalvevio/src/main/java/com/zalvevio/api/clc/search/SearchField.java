/*
 * Names a search field by a type string. QUERY is the catch-all "All Fields" field, and hasType
 * matches a type name exactly, including case.
 */
package com.zalvevio.api.clc.search;

public class SearchField {

	public static final SearchField QUERY = new SearchField("All Fields");
	
	private final String fieldType;
	
	public SearchField(String fieldType) {
		this.fieldType = fieldType;
	}
	
	public String toString() {
		return fieldType;
	}
	
	/**
	 * Returns null here, because this class defines no field values.
	 */
	public String[] getSearchFieldsValues() {
		return null;
	}

    public boolean hasType(String type) {
        return fieldType.equals(type);
    }
	
}
