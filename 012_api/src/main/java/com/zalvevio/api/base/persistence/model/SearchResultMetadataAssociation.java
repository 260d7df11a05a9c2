/*
 * Immutable pair of a row reference and a role, both set once in the constructor and read through
 * public final fields.
 */
package com.zalvevio.api.base.persistence.model;

public final class SearchResultMetadataAssociation {
    public final String rowReference;
    public final String role;

    public SearchResultMetadataAssociation(final String rowReference, final String role) {
	super();
	this.rowReference = rowReference;
	this.role = role;
    }

    @Override
    public String toString() {
	// Null fields appear as the text null in this string.
	return "SearchResultMetadataAssociation [rowReference=" + rowReference + ", role=" + role + "]";
    }
}
