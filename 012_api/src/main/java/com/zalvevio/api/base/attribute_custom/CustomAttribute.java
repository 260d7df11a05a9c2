/*
 * Contract for a user-defined attribute: an editable description, sort key and derivable and
 * hidden flags, a type label, a check of a string value, and ordering plus identity.
 */
package com.zalvevio.api.base.attribute_custom;

import com.zalvevio.api.base.framework.Identifiable;

public interface CustomAttribute extends Identifiable, Comparable<CustomAttribute> {

	String getDescription();

	void setDescription(String description);

	int getSortKey();

	void setSortKey(int sortKey);

	boolean validate(String value);

	String getAttributeType();

	boolean isDerivable();

	void setDerivable(boolean derivable);

	boolean isHidden();

	void setHidden(boolean hidden);
	
	@Override
	int hashCode();

	@Override
	boolean equals(Object obj);

}
