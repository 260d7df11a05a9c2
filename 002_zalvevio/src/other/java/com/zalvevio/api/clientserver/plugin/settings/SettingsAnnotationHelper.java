/*
 * Injects a plugin settings API into the first public field marked PluginSettingsContext whose
 * type can hold it, or copies that field's value from one object to another. Only fields returned
 * by getFields, which are the public ones including inherited ones, are searched. Reflection
 * failures are logged at info level and swallowed, so callers are never told that nothing was set.
 */
package com.zalvevio.api.clientserver.plugin.settings;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;

import java.lang.reflect.Field;

public class SettingsAnnotationHelper {
    
    public static void applyPluginSettingsContext(Object target, SettingsApiPlugin api) {
        write(target, api);
    }

    /**
     * If the source has no matching field, read returns null and write then does nothing, so the
     * destination keeps its current value.
     */
    public static void transferPluginSettingsContext(Object source, Object destination) {
        SettingsApiPlugin api = read(source);
        write(destination, api);
    }

    private static void write(Object target, SettingsApiPlugin api) {
        try {
            // A null target or API leaves the target unchanged.
            if (target == null || api == null) {
                return;
            }
            Class<?> tc = target.getClass();
            Field[] fields = tc.getFields();
            for (Field field : fields) {
                PluginSettingsContext annotation = field.getAnnotation(PluginSettingsContext.class);
                try {
                    // The field's type must be SettingsApiPlugin or a supertype of it, such as
                    // Object; fields of narrower types are skipped.
                    if (annotation != null && field.getType().isAssignableFrom(SettingsApiPlugin.class)) {
                        field.setAccessible(true);
                        field.set(target, api);
                        return;
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        } catch (Exception e) {
            ClcLogger.Root.info("Could not set PluginSettingsContext for '" + target + "'.", e);
        }
    }
    
    private static SettingsApiPlugin read(Object target) {
        try {
            // A null target throws here; the catch below logs it and the method returns null.
            Class<?> tc = target.getClass();
            Field[] fields = tc.getFields();
            for (Field field : fields) {
                PluginSettingsContext annotation = field.getAnnotation(PluginSettingsContext.class);
                try {
                    if (annotation != null && field.getType().isAssignableFrom(SettingsApiPlugin.class)) {
                        field.setAccessible(true);
                        return (SettingsApiPlugin) field.get(target);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        } catch (Exception e) {
            ClcLogger.Root.info("Could not get PluginSettingsContext for '" + target + "'.", e);
        }
        return null;
    }    

}
