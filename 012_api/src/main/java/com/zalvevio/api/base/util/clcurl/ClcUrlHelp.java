/*
 * Provides one static method, getFullHelp, which always returns an empty string.
 */
package com.zalvevio.api.base.util.clcurl;

public class ClcUrlHelp {
    public static String getFullHelp() {
	return "";
    }
}
