/*
 * Fixed feature switches, each returning a constant: update by metadata and appending are off,
 * column names are case sensitive, and explicit include-from-file follows the metadata switch.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

public class UpdateSequenceAttributesInListFlags {
	public static boolean isSupportUpdateByMetadata() {
		return false;
	}
	
	public static boolean isExplicitParameterForIncludeFromFile() {
		return isSupportUpdateByMetadata();
	}
	
	public static boolean isSupportAppendAttributes() {
		return false;
	}
	
	public static boolean isColumnNamesCaseSensitive() {
		return true;
	}
	
	public static boolean isTreatSetterWithoutGetterAsUnset() {
		return true;
	}
	
}
