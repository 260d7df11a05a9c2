/*
 * Holds three settings for importing metadata from a tabular file: a date format, a date-time
 * format and whether the first column is the key. Callers get instances only through the Builder
 * returned by begin(), which starts from the public defaults; each setter overrides one value and
 * finish() copies the current values into a new immutable settings object.
 */
package com.zalvevio.progene.base.metadata.importsource;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;

public class TabularFileMetadataSettings {

	/**
	 * The date defaults take their format strings from MetadataColumnType's default parse formats,
	 * so unchanged builders parse dates the same way that type does.
	 */
	public static final String DEFAULT_DATE_FORMAT             = MetadataColumnType.DateParseFormat.getDefault().getFormat();
	public static final String DEFAULT_DATE_TIME_FORMAT = MetadataColumnType.DateTimeParseFormat.getDefault().getFormat();
	public static final boolean DEFAULT_FIRST_COLUMN_IS_KEY    = true;

	private final String dateFormat;
	private final String dateTimeFormat;
	private final boolean firstColumnIsKey;

	/**
	 * Private so that every instance comes from Builder.finish().
	 */
	private TabularFileMetadataSettings(String dateFormat, String dateTimeFormat, boolean firstColumnIsKey) {
		this.dateFormat = dateFormat;
		this.dateTimeFormat = dateTimeFormat;
		this.firstColumnIsKey = firstColumnIsKey;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public boolean isFirstColumnIsKey() {
		return firstColumnIsKey;
	}

	public static Builder begin() {
		return new Builder();
	}

	public static class Builder {

		private String dateFormat = DEFAULT_DATE_FORMAT;
		private String dateTimeFormat = DEFAULT_DATE_TIME_FORMAT;
		private boolean firstColumnIsKey = DEFAULT_FIRST_COLUMN_IS_KEY;

		public Builder dateFormat(String dateFormat) {
			this.dateFormat = dateFormat;
			return this;
		}

		public Builder dateTimeFormat(String dateTimeFormat) {
			this.dateTimeFormat = dateTimeFormat;
			return this;
		}

		public Builder firstColumnIsKey(boolean firstColumnIsKey) {
			this.firstColumnIsKey = firstColumnIsKey;
			return this;
		}

		/**
		 * The builder keeps its state after this call, so calling it again gives a separate object
		 * with the same values. Values are not checked, so a null passed to a setter is stored as
		 * null.
		 */
		public TabularFileMetadataSettings finish() {
			return new TabularFileMetadataSettings(dateFormat, dateTimeFormat, firstColumnIsKey);
		}

	}

}
