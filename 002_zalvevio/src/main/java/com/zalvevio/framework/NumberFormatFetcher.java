/*
 * Resolves the number format for table values from the user's tabular format preference for the
 * default locale. When no shared workbench exists or no plugin with that id is registered, it
 * falls back to the inherited default format.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.util.table.TabularNumberFormatPreferenceFetcher;
import com.zalvevio.api.free.gui.components.TabularNumberFormatPreference;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatFetcher extends TabularNumberFormatPreferenceFetcher {

	public NumberFormat getNumberFormat() {
		Locale ll = Locale.getDefault();
		if (WorkbenchManager.getSharedInstance() == null) {
			return getDefaultNumberFormat();
		}
		TabularNumberFormatPreference pl = ((TabularNumberFormatPreference) WorkbenchManager.getSharedInstance()
				.getPreferenceManager().getPluginById("tabular_floating_point_format"));
		if (pl == null) {
			return getDefaultNumberFormat();
		}
		return pl.getNumberFormat(ll);
	}

}
