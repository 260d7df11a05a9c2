/*
 * Supplies the number format for tabular values. With no shared workbench, or no plugin registered
 * under "tabular_floating_point_format", it falls back to the default format; otherwise that
 * plugin builds the format for the JVM's default locale.
 */
package com.zalvevio.framework.preference;

import com.zalvevio.api.base.util.table.TabularNumberFormatPreferenceFetcher;
import com.zalvevio.api.free.gui.components.TabularNumberFormatPreference;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Implementation of TabularNumberFormatPreferenceFetcher for the Workbench
 */
public class TabularNumberFormatPreferenceFetcherImpl extends TabularNumberFormatPreferenceFetcher
{

	@Override
	public NumberFormat getNumberFormat()
	{
		final Locale locale = Locale.getDefault();

		if(WorkbenchManager.getSharedInstance() == null)
		{
			return getDefaultNumberFormat();
		}
		else
		{
			// The cast assumes the plugin under that ID is a TabularNumberFormatPreference.
			final TabularNumberFormatPreference p = (TabularNumberFormatPreference)WorkbenchManager.getSharedInstance().getPreferenceManager().getPluginById("tabular_floating_point_format");

			return p == null ? getDefaultNumberFormat() : p.getNumberFormat(locale);
		}
	}
}
