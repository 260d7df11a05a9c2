package com.zalvevio.api.clientserver.plugin.settings;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;

import java.lang.reflect.Field;

/**
 * Helper class for annotations to be processed. To set settings context, the
 * object being appued to is looked at, finds a field with
 * {@link PluginSettingsContext} annotation and apply an object to it.
 *
 */
public class SettingsAnnotationHelper {

	/**
	 * Tries to write settings context to {@link PluginSettingsContext}
	 * annotated field of instance by looking for a field
	 * 
	 * @param instance
	 * @param settingsApi
	 */
	public static void applyPluginSettingsContext(Object instance,
			SettingsApiPlugin settingsApi) {
		write(instance, settingsApi);
	}

	/**
	 * Tries to transfer settings context to {@link PluginSettingsContext}
	 * annotated field of destinationInstance, from source Instance. If settings
	 * context is ont found on source, this method ends silenty.
	 * 
	 * @param sourceInstance
	 *            Source object
	 * @param destinationInstance
	 *            destination object to apply
	 */
	public static void transferPluginSettingsContext(Object sourceInstance,
			Object destinationInstance) {

		SettingsApiPlugin sap = read(sourceInstance);
		write(destinationInstance, sap);
	}

	private static void write(Object instance, SettingsApiPlugin settingsApi) {
		if (instance == null || settingsApi == null) {
			return;
		}
		try {
			for (Field field : instance.getClass().getFields()) {
				PluginSettingsContext psc = field
						.getAnnotation(PluginSettingsContext.class);
				if (psc != null
						&& field.getType().isAssignableFrom(
								SettingsApiPlugin.class)) {
					field.setAccessible(true);
					field.set(instance, settingsApi);
					return;
				}
			}

		} catch (Exception e) {
			ClcLogger.Root.info("Could not set PluginSettingsContext for '"
					+ instance + "'.", e);
		}
	}

	private static SettingsApiPlugin read(Object instance) {
		try {
			for (Field field : instance.getClass().getFields()) {
				PluginSettingsContext psc = field
						.getAnnotation(PluginSettingsContext.class);
				if (psc != null
						&& field.getType().isAssignableFrom(
								SettingsApiPlugin.class)) {
					field.setAccessible(true);
					return (SettingsApiPlugin) field.get(instance);
				}
			}

		} catch (Exception e) {
			ClcLogger.Root.info("Could not get PluginSettingsContext for '"
					+ instance + "'.", e);
		}
		return null;
	}

}
