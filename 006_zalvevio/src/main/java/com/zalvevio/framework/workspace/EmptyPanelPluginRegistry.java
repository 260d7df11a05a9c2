/*
 * Holds a process-wide static set of empty-panel plugins. Registering an equal plugin twice keeps
 * one entry, and getPlugins returns a read-only live view that reflects later registrations.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.framework.workspace.EmptyPanelPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EmptyPanelPluginRegistry {

	private static final Set<EmptyPanelPlugin> PLUGINS = new HashSet<EmptyPanelPlugin>();

	public static void register(EmptyPanelPlugin plugin) {
		PLUGINS.add(plugin);
	}

	public static Collection<EmptyPanelPlugin> getPlugins() {
		return Collections.unmodifiableCollection(PLUGINS);
	}
}
