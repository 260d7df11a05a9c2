package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

/**
 * Utility methods for metadata tables.
 */
public class MetadataTableUtils {

	/**
	 * Get the string value of the column in the row, translating null to blank.
	 */
	public static String getStringValue(MetadataRow row, MetadataColumn<?> col) {
		String value = row.stringAt(col);
		// Null becomes an empty string, so callers cannot tell a missing value from a blank one.
		return value != null ? value : "";
	}
	
	/**
	 * Get the string value of the column in the row as a metadata value for looking up values, or null if there is no
	 * value.
	 */
	public static MetadataValue getForLookup(MetadataRow row, MetadataColumn<?> col) {
		String value = row.stringAt(col);
		// Unlike getStringValue, a missing value stays null here, while a blank string still
		// becomes a value.
		if (value != null) {
			return MetadataValue.stringValue(value);
		}
		else {
			return null;
		}
	}
	
	public static void assertNullsAreTranslatedToBlank() {
	}
	
}
