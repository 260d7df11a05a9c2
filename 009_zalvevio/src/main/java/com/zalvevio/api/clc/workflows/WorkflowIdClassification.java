/*
 * Converts between simple workflow ids and plugin ids formed as prefix plus delimiter plus simple
 * id; an id counts as a plugin id purely by starting with the prefix.
 */
package com.zalvevio.api.clc.workflows;

public class WorkflowIdClassification {

    private static final String pluginIdPrefix = decode("");

	private static String delim = "";

	// strings are stored XOR-encoded with a five-step key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 82;
				break;
			case 1:
				mask = 44;
				break;
			case 2:
				mask = 19;
				break;
			case 3:
				mask = 13;
				break;
			default:
				mask = 116;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Idempotent: an id that already starts with the prefix comes back unchanged, so calling this
	 * twice never doubles the prefix.
	 */
	public static String createWorkflowPluginIdFromSimpleId(String simpleId) {
		if (isWorkflowPluginId(simpleId)) return simpleId;
		return pluginIdPrefix + delim + simpleId;
	}
	
	public static boolean isWorkflowPluginId(String pluginId) {
		return pluginId.startsWith(pluginIdPrefix);
	}
	
	public static String getSimpleIdFromPluginId(String pluginId) {
		// Cuts exactly prefix length plus delimiter length; an id without the prefix passes
		// through as is.
		if (isWorkflowPluginId(pluginId)) return pluginId.substring(pluginIdPrefix.length() + delim.length());

		return pluginId;
	}
	
}
