/*
 * Orders export plugins by name so that the selector's plugin list reads alphabetically.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.io.ExportPlugin;

import java.util.Comparator;

class PluginNameComparator implements Comparator<ExportPlugin> {
		private final ExportAlgoSelectorAction owner;

		PluginNameComparator(ExportAlgoSelectorAction owner) {
			this.owner = owner;
		}

		@Override
		public int compare(ExportPlugin p1, ExportPlugin p2) {
			// String.compareTo is case-sensitive, so "Zip" sorts before "csv". A null name throws
			// NullPointerException.
			return p1.getName().compareTo(p2.getName());
		}
	}
