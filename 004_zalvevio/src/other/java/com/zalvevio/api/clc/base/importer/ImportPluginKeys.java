/*
 * Holds the "clc" string used as an import plugin key.
 */
package com.zalvevio.api.clc.base.importer;

public class ImportPluginKeys {
	
	public static final String CLC = "clc";
}
