/*
 * Holds the two string property keys, "file" and "ignoreUsageCache", under which import plugin
 * settings are looked up.
 */
package com.zalvevio.api.clc.base.importer;

public class ImportPluginPropertyKeys {
	
	public static final String CLC_IMPORTER_FILE = "file";
	public static final String CLC_IMPORTER_IGNORE_USAGE_CACHE = "ignoreUsageCache";
}
