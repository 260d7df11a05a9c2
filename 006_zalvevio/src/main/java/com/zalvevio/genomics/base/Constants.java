package com.zalvevio.genomics.base;

/**
 * Plugin group names; free plugins sit in a group apart from the genomics ones.
 */
public class Constants {
    /**
     * Plugin group of the genomics application.
     */
    public static final String PLUGIN_GROUP = "genomics";

    /**
     * Plugin group of the free version of the genomics application.
     */
    public static final String PLUGIN_GROUP_FREE = "free";
}
