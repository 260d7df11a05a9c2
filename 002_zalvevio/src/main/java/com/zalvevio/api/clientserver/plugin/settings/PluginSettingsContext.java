package com.zalvevio.api.clientserver.plugin.settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Context to use as a field annotation for plugins so that access to plugin setting api is automatically available.
 * 
 * Use <code>SettingsAnnotationHelper</code> for tagging plugin.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})  
public @interface PluginSettingsContext {

}
