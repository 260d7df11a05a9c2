package com.zalvevio.api.clc.util.tabular;

import java.util.Locale;

/**
 * Settings for a general tabular import job, the purpose of the settings is to turn an unformatted resource into a {@link com.zalvevio.api.free.datatypes.ClcTableModel}
 * 
 * Note that the interpretation to data types in the underlying table model is no concern of what is done with this settings. This is added later as a some workflow, when actually preparing to add this data to an existing {@link com.zalvevio.api.free.datatypes.ClcObject}
 * 
 */
public class TabularImportSettings {

	private final boolean ignoreHeaders;
	private final Locale csvLocale;
	private final boolean preserveDates;

	/**
	 * The constructor is private, so only Builder.finish creates instances and their fields never
	 * change afterwards.
	 */
	private TabularImportSettings(boolean ignoreHeaders, Locale csvLocale, boolean preserveDates) {
		this.ignoreHeaders = ignoreHeaders;
		this.csvLocale = csvLocale;
		this.preserveDates = preserveDates;
	}

	/**
	 * @return Whether non-compatible column headers should be replaced by some default name
	 */
	public boolean isIgnoreHeaders() {
		return ignoreHeaders;
	}


	/**
	 * @return The preferred locale when reading CSV files, allowing interpretation of decimal points, etc. 
	 * 	Null indicates that the default locale of the system should be used, falling back to {@link Locale#US}
	 */
	public Locale getCsvLocale() {
		return csvLocale;
	}

	/**
	 * @return Whether dates should be preserved, i.e. not vanish into unusability after re-saving in Excel
	 */
	public boolean isPreserveDates() {
		return preserveDates;
	}

	/**
	 * Starting point for a builder to access this class.
	 * @return builder instance
	 */
	public static Builder begin() {
		return new Builder();
	}

	/**
	 * A factory for the importer settings
	 */
	public static class Builder {

		/**
		 * By default headers are kept, a null locale means the system default with a US fallback,
		 * and dates are preserved.
		 */
		private boolean ignoreHeaders = false;
		private Locale csvLocale = null;
		private boolean preserveDates = true;

		public Builder ignoreHeaders(boolean ignoreHeaders) {
			this.ignoreHeaders = ignoreHeaders;
			return this;
		}

		public Builder csvLocale(Locale csvLocale) {
			this.csvLocale = csvLocale;
			return this;
		}


		public Builder preserveDates(boolean preserveDates) {
			this.preserveDates = preserveDates;
			return this;
		}

		/**
		 * Create a new settings object
		 * @return the instance which is created
		 */
		public TabularImportSettings finish() {
			// Each call returns a new object, so a builder can be reused and later setter calls do
			// not affect settings already finished.
			return new TabularImportSettings(ignoreHeaders, csvLocale, preserveDates);
		}
	}
}
