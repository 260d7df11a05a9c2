package com.zalvevio.api.clc.base.importer;

/**
 * Keys for the available import plugins.
 */
public class ImportPluginKeys {

    /**
     * Import plugin for all clc native format imports.
     */
    public static final String CLC = "clc";
    /**
     * Import plugin for traces.
     */
    public static final String TRACE = "trace";
}
