/*
 * Installs notification channel plugins. For each plugin class entry it creates an instance
 * through the no-argument constructor and registers it with the notification manager singleton.
 * Reflective failures propagate to the caller through the throws clause.
 */
package com.zalvevio.server.plugin;

import com.zalvevio.api.base.plugin.PluginClassEntry;
import com.zalvevio.api.base.plugin.PluginRegistrant;
import com.zalvevio.api.clientserver.notification.NotificationChannelPlugin;
import com.zalvevio.server.ServerApplication;
import com.zalvevio.server.managers.notification.NotificationManagerImpl;

public class PluginRegistrantNotificationChannel extends PluginRegistrant<NotificationChannelPlugin> {

	public PluginRegistrantNotificationChannel(Class<NotificationChannelPlugin> pluginClass) {
		super(pluginClass);
	}

	public PluginRegistrantNotificationChannel(Class<NotificationChannelPlugin> pluginClass, ServerApplication serverApplication) {
		super(pluginClass);
	}

	public void installPlugin(PluginClassEntry<NotificationChannelPlugin> pluginClassEntry) throws Exception {
		Class<NotificationChannelPlugin> pluginClass = pluginClassEntry.getPluginClass();
		// The class needs an accessible no-argument constructor; a new instance is created on each
		// call.
		NotificationChannelPlugin plugin = pluginClass.getDeclaredConstructor().newInstance();
		NotificationManagerImpl.getInstance().registerNotificationChannel(plugin);
	}

	

}
