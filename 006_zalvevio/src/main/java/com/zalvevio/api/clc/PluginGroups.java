package com.zalvevio.api.clc;

/**
 * Names of plugin groups.
 */
public class PluginGroups
{

	/**
	 * Each plugin group is named by a plain string; this one is "free".
	 */
	public static final String FREE = "free";
	
}
