/*
 * Builds the package-private custom attribute classes behind the CustomAttribute and
 * CustomEnumAttribute interfaces. It also names the type labels that their getAttributeType
 * methods return.
 */
package com.zalvevio.api.base.attribute_custom;

public class CustomAttributeFactory {

	/**
	 * Each constant is the exact string some attribute's getAttributeType returns. For integer and
	 * decimal attributes, the plain or bounded label is chosen by which constructor was used.
	 */
	public static final String BOOLEANTYPE = "Checkbox";
	public static final String STRINGTYPE = "Text";
	public static final String INTEGERTYPE = "Number";
	public static final String BOUNDEDINTEGERTYPE = "Bounded number";
	public static final String FLOATTYPE = "Decimal number";
	public static final String BOUNDEDFLOATTYPE = "Bounded decimal number";
	public static final String STRINGENUMTYPE = "List";
	public static final String HYPERLINKTYPE = "Hyper Link";
	
	public static CustomAttribute createBooleanAttribute(String description, String classKey) {
		return new CustomBooleanAttribute(description, classKey);
	}
	
	public static CustomAttribute createHyperLinkAttribute(String description, String classKey) {
		return new CustomHyperLinkAttribute(description, classKey);
	}

	public static CustomAttribute createStringAttribute(String description, String classKey) {
		return new CustomStringAttribute(description, classKey);
	}

	/**
	 * Unbounded: accepts any int, and its type is INTEGERTYPE.
	 */
	public static CustomAttribute createIntegerAttribute(String description, String classKey) {
		return new CustomIntegerAttribute(description, classKey);
	}

	/**
	 * Bounded: throws IllegalArgumentException when minValue exceeds maxValue. Equal bounds are
	 * allowed, so (5, 5) accepts only "5".
	 */
	public static CustomAttribute createIntegerAttribute(String description, String classKey, Integer minValue, Integer maxValue) {
		return new CustomIntegerAttribute(description, classKey, minValue, maxValue);
	}

	public static CustomAttribute createFloatAttribute(String description, String classKey) {
		return new CustomFloatAttribute(description, classKey);
	}

	public static CustomAttribute createFloatAttribute(String description, String classKey, Float minValue, Float maxValue) {
		return new CustomFloatAttribute(description, classKey, minValue, maxValue);
	}

	/**
	 * Returns the enum interface so callers can edit the allowed values; a null array leaves the
	 * value list unset.
	 */
	public static CustomEnumAttribute createStringEnumAttribute(String description, String classKey, String[] values) {
		return new CustomStringEnumAttribute(description, classKey, values);
	}

}
