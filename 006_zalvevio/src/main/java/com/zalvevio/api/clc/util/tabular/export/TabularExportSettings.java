/*
 * Immutable pair of a chosen file filter and an error mode, built by calling begin(), then any
 * optional setters, then finish(). The builder defaults the error mode to SHOW_POPUP and leaves
 * the filter null unless it is set.
 */
package com.zalvevio.api.clc.util.tabular.export;

import com.zalvevio.api.base.io.ClcFileFilter;

public class TabularExportSettings {

	public enum ErrorMode {
		/**
		 * Catch error and show a popup
		 */
		SHOW_POPUP,
		/**
		 * Throw {@link TabularExportException}
		 */
		THROW_EXCEPTION,
	}

	private final ClcFileFilter chosenFileFilter;
	private final ErrorMode errorMode;

	/**
	 * Private, so instances come only from Builder.finish().
	 */
	private TabularExportSettings(ClcFileFilter chosenFileFilter, ErrorMode errorMode) {
		this.chosenFileFilter = chosenFileFilter;
		this.errorMode = errorMode;
	}

	public ClcFileFilter getChosenFileFilter() {
		return chosenFileFilter;
	}

	public ErrorMode getErrorMode() {
		return errorMode;
	}

	public static Builder begin() {
		return new Builder();
	}

	public static class Builder {

		private ClcFileFilter chosenFileFilter;
		private ErrorMode errorMode = ErrorMode.SHOW_POPUP;

		public Builder chosenFileFilter(ClcFileFilter chosenFileFilter) {
			this.chosenFileFilter = chosenFileFilter;
			return this;
		}

		public Builder errorMode(ErrorMode errorMode) {
			this.errorMode = errorMode;
			return this;
		}

		/**
		 * Each call makes a new settings object from the builder's current values, so one builder
		 * can produce several settings objects.
		 */
		public TabularExportSettings finish() {
			return new TabularExportSettings(chosenFileFilter, errorMode);
		}

	}

}
