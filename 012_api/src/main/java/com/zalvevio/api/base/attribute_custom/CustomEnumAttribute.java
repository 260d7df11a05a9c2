/*
 * An attribute whose valid values form an editable list of strings.
 */
package com.zalvevio.api.base.attribute_custom;

public interface CustomEnumAttribute extends CustomAttribute {

	String[] getValidValues();

	void addValueDefinition(String valueDefinition);

	void removeValueDefinition(String valueDefinition);

}
