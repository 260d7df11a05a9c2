/*
 * Collects the runtime class of each preference plugin it is handed into a shared set, which the
 * plugin-listing algorithm later checks to mark preferences as installed.
 */
package com.zalvevio.plugins.actions.debugactions.plugins;

import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.framework.preferences.PreferenceVisitor;

import java.util.Set;

class InstalledPluginVisitor implements PreferenceVisitor {
	final ListLoadedPlugins.PluginListAlgo owner;
	final Set installed;
	InstalledPluginVisitor(final ListLoadedPlugins.PluginListAlgo owner, final Set installed) {
		this.owner = owner;
		this.installed = installed;
	}
	@Override
	public void visit(final PreferencePlugin plug) {
		installed.add(plug.getClass());
	}
}
