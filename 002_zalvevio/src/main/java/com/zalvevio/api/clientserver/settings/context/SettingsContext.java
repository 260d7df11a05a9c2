/*
 * Tells the settings code the caller's user id and whether the caller is an admin.
 */
package com.zalvevio.api.clientserver.settings.context;

public interface SettingsContext {

	boolean isAdmin();

	String getUserId();

}
