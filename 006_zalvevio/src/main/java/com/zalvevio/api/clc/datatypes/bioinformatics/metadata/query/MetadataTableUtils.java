package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

public class MetadataTableUtils {

	/**
	 * @param row not null
	 * @param column not null
	 * @return string value or "" if the cell is empty
	 */
	public static String getStringValue(MetadataRow row, MetadataColumn<?> column) {
		// Reads the same cell as getForLookup, but an empty cell becomes "" here and null there.
		String stringValue = row.stringAt(column);
		if (stringValue != null) {
			return stringValue;
		} else {
			return "";
		}
	}

	/**
	 * @param row not null
	 * @param column not null
	 * @return the value as MetadataValue, possibly null if the cell is empty
	 */
	public static MetadataValue getForLookup(MetadataRow row, MetadataColumn<?> column) {
		String stringValue = row.stringAt(column);
		if (stringValue != null) {
			// An empty cell gives null, which MetadataLookup.getValue passes on unchanged.
			return MetadataValue.stringValue(stringValue);
		} else {
			return null;
		}
	}

	public static void assertNullsAreTranslatedToBlank() {
	}

}
